/*
 * DecodeRequestBodyAdvice passes this value to RsaTool.pDe as the private key for every decrypted
 * request.
 */
package com.allevo.starter.secret.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务端私钥：Base64编码的PKCS#8 RSA私钥，用于解密请求
 */
@Data
@ConfigurationProperties(prefix = "banana.secret.server")
public class SecretServerProperties {
    private String privateKey;
}
