/*
 * Holder pairing the client and server secret properties, built by SecretAutoConfiguration.
 */
package com.allevo.starter.secret.config;

import com.allevo.starter.secret.properties.SecretClientProperties;
import com.allevo.starter.secret.properties.SecretServerProperties;

import lombok.Data;

@Data
public class SecretService {
    private SecretClientProperties secretClientProperties;
    private SecretServerProperties secretServerProperties;
    public SecretService(SecretClientProperties secretClientProperties, SecretServerProperties secretServerProperties) {
        this.secretClientProperties = secretClientProperties;
        this.secretServerProperties = secretServerProperties;
    }

    /**
     * The private no-arg constructor limits outside code to the two-argument constructor.
     */
    private SecretService() {

    }
}
