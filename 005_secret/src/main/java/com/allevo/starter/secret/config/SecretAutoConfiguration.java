/*
 * Spring Boot configuration that binds SecretServerProperties and SecretClientProperties. It scans
 * the com.allevo.starter.secret package, so the response advice and the GET aspect become beans.
 * It also exposes a SecretService bean holding both property objects.
 */
package com.allevo.starter.secret.config;

import com.allevo.starter.secret.properties.SecretClientProperties;
import com.allevo.starter.secret.properties.SecretServerProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({SecretServerProperties.class, SecretClientProperties.class})
@ConditionalOnClass(SecretService.class)
@ComponentScan("com.allevo.starter.secret")
public class SecretAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SecretAutoConfiguration.class);
    @Resource
    private SecretServerProperties secretServerProperties;
    @Resource
    private SecretClientProperties secretClientProperties;

    public SecretAutoConfiguration() {
        // Logs each time the configuration class is instantiated.
        log.info(SecretAutoConfiguration.class.toString() + "load");
    }

    @Bean
    @ConditionalOnMissingBean(SecretService.class)
    public SecretService secretService() {
        return new SecretService(secretClientProperties, secretServerProperties);
    }

}
