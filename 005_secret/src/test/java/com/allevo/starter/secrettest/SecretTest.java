/*
 * Runs the secret starter end to end against a full Spring Boot context with a mock servlet layer.
 * Two RSA key pairs are made when the class loads. The server private key and the client public
 * key reach the application as properties. Each request encrypts a value with the server public
 * key through RsaTool.pEn, sending the client part in the "client" header and the body part as a
 * parameter or the request body. Encrypted responses come back as a JSON string of two parts
 * joined by "&&", which only the client private key opens. The last test checks the
 * auto-configured SecretService bean in isolation with ApplicationContextRunner.
 */
package com.allevo.starter.secrettest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.allevo.starter.secret.annotation.GetDeCode;
import com.allevo.starter.secret.annotation.PostDeCode;
import com.allevo.starter.secret.annotation.ReturnEnCode;
import com.allevo.starter.secret.config.SecretAutoConfiguration;
import com.allevo.starter.secret.config.SecretService;
import com.allevo.starter.secret.properties.SecretClientProperties;
import com.allevo.starter.secret.utils.RsaTool;
import com.allevo.starter.secret.vo.EnCodeVO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest
@AutoConfigureMockMvc
class SecretTest {

    /**
     * The application holds this pair's private key, and the tests encrypt request values with its
     * public key.
     */
    static final KeyPair SERVER = keyPair();
    /**
     * The application holds this pair's public key, and the tests decrypt responses with its
     * private key.
     */
    static final KeyPair CLIENT = keyPair();

    /**
     * Makes a 2048-bit RSA pair. The checked exception is wrapped because the static field
     * initializers above cannot throw it.
     */
    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the key's default binary encoding into standard Base64. The properties and RsaTool
     * both take keys in this string form.
     */
    static String base64(java.security.Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * Runs before the context starts, so the generated keys are bound into the starter's
     * properties.
     */
    @DynamicPropertySource
    static void keys(DynamicPropertyRegistry registry) {
        registry.add("banana.secret.server.private-key", () -> base64(SERVER.getPrivate()));
        registry.add("banana.secret.client.public-key", () -> base64(CLIENT.getPublic()));
    }

    @RestController
    static class SecretController {
        /**
         * Only name is sent encrypted. id and active go as plain text and still bind as Long and
         * Boolean. note is never sent, so it prints as "null". The request method is echoed to
         * show the request still reads as GET.
         */
        @GetDeCode
        @GetMapping("/get")
        public String get(String name, Long id, Boolean active, String note, HttpServletRequest request) {
            return name + ":" + id + ":" + active + ":" + note + ":" + request.getMethod();
        }

        @GetDeCode
        @GetMapping("/fail")
        public String fail() {
            throw new IllegalStateException("fail");
        }

        /**
         * Same failure as /fail but with inDecode turned off, so both settings are checked for
         * letting the controller's exception through.
         */
        @GetDeCode(inDecode = false)
        @GetMapping("/fail-plain")
        public String failPlain() {
            throw new IllegalStateException("fail-plain");
        }

        @PostDeCode
        @PostMapping("/post")
        public String post(@RequestBody Map<String, String> body) {
            return body.get("name");
        }

        @ReturnEnCode
        @GetMapping("/out")
        public Map<String, String> out() {
            return Collections.singletonMap("name", "carol");
        }
    }

    /**
     * The annotations sit only on the type and none are on the methods. The test relies on the
     * class-level ones covering both handlers.
     */
    @GetDeCode
    @PostDeCode
    @ReturnEnCode
    @RestController
    static class ClassAnnotatedController {
        @GetMapping("/class/get")
        public Map<String, String> get(String name) {
            return Collections.singletonMap("name", name);
        }

        @PostMapping("/class/post")
        public Map<String, String> post(@RequestBody Map<String, String> body) {
            // Echoes the decrypted map, so the test can check the same content after it is
            // encrypted again for the client.
            return body;
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({SecretController.class, ClassAnnotatedController.class})
    static class App {
    }

    @Autowired
    private MockMvc mockMvc;

    /**
     * This is the live bean the application reads. One test changes its public key and must
     * restore it, because later tests share the context.
     */
    @Autowired
    private SecretClientProperties secretClientProperties;

    /**
     * The body is a JSON string literal. It is unquoted first, then split on "&&". For a body of
     * "\"A&&B\"", parts is [A, B]. The decrypted text is read as a JSON map.
     */
    static Map<String, Object> decodeForClient(String json) throws Exception {
        String[] parts = new ObjectMapper().readValue(json, String.class).split("&&");
        return new ObjectMapper().readValue(RsaTool.pDe(parts[0], parts[1], base64(CLIENT.getPrivate())), Map.class);
    }

    @Test
    void getParametersAreDecrypted() throws Exception {
        EnCodeVO name = RsaTool.pEn("alice", base64(SERVER.getPublic()));
        mockMvc.perform(get("/get").header("client", name.getClientBase64()).param("name", name.getBodyBase64())
                        .param("id", "1234").param("active", "true"))
                .andExpect(content().string("alice:1234:true:null:GET"));
    }

    @Test
    void controllerErrorsReachTheCaller() {
        // MockMvc rethrows an exception the handler does not handle, wrapped in another exception,
        // so the root cause message is compared.
        assertThatThrownBy(() -> mockMvc.perform(get("/fail"))).hasRootCauseMessage("fail");
        assertThatThrownBy(() -> mockMvc.perform(get("/fail-plain"))).hasRootCauseMessage("fail-plain");
    }

    @Test
    void annotationsOnTheClassApplyToItsMethods() throws Exception {
        EnCodeVO name = RsaTool.pEn("dave", base64(SERVER.getPublic()));
        // Both the class-level decoding and encoding apply, so the reply has to be opened with the
        // client private key.
        String json = mockMvc.perform(get("/class/get").header("client", name.getClientBase64())
                .param("name", name.getBodyBase64())).andReturn().getResponse().getContentAsString();
        assertThat(decodeForClient(json)).containsEntry("name", "dave");

        EnCodeVO body = RsaTool.pEn("{\"name\":\"erin\"}", base64(SERVER.getPublic()));
        // The encrypted body part is sent as the raw request content with a JSON content type.
        json = mockMvc.perform(post("/class/post").header("client", body.getClientBase64())
                .contentType(MediaType.APPLICATION_JSON).content(body.getBodyBase64())).andReturn().getResponse().getContentAsString();
        assertThat(decodeForClient(json)).containsEntry("name", "erin");
    }

    @Test
    void postBodyIsDecrypted() throws Exception {
        EnCodeVO body = RsaTool.pEn("{\"name\":\"bob\"}", base64(SERVER.getPublic()));
        // /post has no @ReturnEnCode, so the decrypted name comes back as plain text.
        mockMvc.perform(post("/post").header("client", body.getClientBase64())
                        .contentType(MediaType.APPLICATION_JSON).content(body.getBodyBase64()))
                .andExpect(content().string("bob"));
    }

    @Test
    void responseIsEncryptedForTheClient() throws Exception {
        // The request carries nothing encrypted. Only the response is encoded.
        String json = mockMvc.perform(get("/out")).andReturn().getResponse().getContentAsString();
        String[] parts = new ObjectMapper().readValue(json, String.class).split("&&");

        String text = RsaTool.pDe(parts[0], parts[1], base64(CLIENT.getPrivate()));
        assertThat(new ObjectMapper().readValue(text, Map.class)).containsEntry("name", "carol");
        // The server private key must fail on the same parts, which shows the reply is tied to the
        // client key pair.
        assertThatThrownBy(() -> RsaTool.pDe(parts[0], parts[1], base64(SERVER.getPrivate())))
                .isInstanceOf(Exception.class);

        String publicKey = secretClientProperties.getPublicKey();
        // An unusable client key must give a 500 without the plain value "carol" appearing in the
        // body. The finally block puts the real key back for the other tests.
        secretClientProperties.setPublicKey("not a key");
        try {
            mockMvc.perform(get("/out")).andExpect(status().isInternalServerError())
                    .andExpect(content().string(not(containsString("carol"))));
        } finally {
            secretClientProperties.setPublicKey(publicKey);
        }
    }

    @Test
    void secretServiceHoldsBothPropertiesUnlessTheApplicationHasOne() {
        // Loads only SecretAutoConfiguration. The property values are plain words rather than
        // keys, because this test checks only what gets bound.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SecretAutoConfiguration.class))
                .withPropertyValues("banana.secret.server.private-key=private", "banana.secret.client.public-key=public");
        runner.run(context -> {
            SecretService service = context.getBean(SecretService.class);
            assertThat(service.getSecretServerProperties().getPrivateKey()).isEqualTo("private");
            assertThat(service.getSecretClientProperties().getPublicKey()).isEqualTo("public");
        });
        // A SecretService supplied by the application must win, so the context returns that same
        // instance instead of building its own.
        SecretService own = new SecretService(null, null);
        runner.withBean(SecretService.class, () -> own)
                .run(context -> assertThat(context.getBean(SecretService.class)).isSameAs(own));
    }
}
