/*
 * Holds one string bound under banana.secret.client, in the form RsaTool.pEn takes as its
 * publicKey.
 */
package com.allevo.starter.secret.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 客户端公钥：Base64编码的X.509 RSA公钥，用于加密响应
 */
@Data
@ConfigurationProperties(prefix = "banana.secret.client")
public class SecretClientProperties {
    private String publicKey;
}
