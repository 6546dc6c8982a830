/*
 * Registers the auth starter's default beans: an IAuthService built from the bound AuthProperties,
 * and a BCrypt PasswordEncoder. Each is created only when the application has not defined its own
 * bean of that type.
 */
package com.allevo.starter.auth.config;

import com.allevo.starter.auth.properties.AuthProperties;
import com.allevo.starter.auth.service.IAuthService;
import com.allevo.starter.auth.service.impl.AuthServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@EnableConfigurationProperties(AuthProperties.class)
@ConditionalOnClass(IAuthService.class)
public class AuthAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AuthAutoConfiguration.class);

    @Autowired
    private AuthProperties authProperties;


    public AuthAutoConfiguration() {
        log.info(AuthAutoConfiguration.class.toString() + "load");
    }


    /**
     * Receives the injected authProperties, so values set under the banana.auth prefix reach
     * AuthServiceImpl; an application-defined IAuthService suppresses this one.
     */
    @Bean()
    @ConditionalOnMissingBean(IAuthService.class)
    public IAuthService authService() {
        return new AuthServiceImpl(authProperties);
    }

    /**
     * Uses BCryptPasswordEncoder's default strength; any other PasswordEncoder bean in the context
     * takes precedence.
     */
    @Bean
    @ConditionalOnMissingBean(PasswordEncoder.class)
    public PasswordEncoder encoder() {
        return new BCryptPasswordEncoder();
    }

}
