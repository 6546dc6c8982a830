/*
 * Offers three endpoints under /secret, each marked with one of the starter's annotations: decoded
 * GET parameters, a decoded POST body, or an encoded return value. The handlers do no cryptography
 * of their own and simply echo what they receive.
 */
package com.allevo.example;

import com.allevo.starter.secret.annotation.GetDeCode;
import com.allevo.starter.secret.annotation.PostDeCode;
import com.allevo.starter.secret.annotation.ReturnEnCode;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SecretController {

    @GetDeCode
    @GetMapping("/secret/get")
    public String get(String name, Long id) {
        return name + ":" + id;
    }

    @PostDeCode
    @PostMapping("/secret/post")
    public Map<String, Object> post(@RequestBody Map<String, Object> body) {
        return body;
    }

    @ReturnEnCode
    @GetMapping("/secret/out")
    public Map<String, String> out(String name) {
        return Collections.singletonMap("name", name);
    }
}
