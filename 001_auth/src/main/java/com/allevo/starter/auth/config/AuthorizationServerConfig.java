/*
 * Sets up an OAuth2 authorization server on a single Redis connection factory. It builds a token
 * store, a client details service, token services that join the two, and a RedisTemplate with
 * FastJSON values. When the client service bean is first created, it seeds one client from
 * AuthProperties, with the secret hashed by the shared PasswordEncoder, unless Redis already holds
 * that id. Token lifetimes come from the stored client. The configure overrides hand these beans
 * to the framework's endpoints and client authentication, and a post-processor gives exception
 * translation filters a custom access-denied handler.
 */
package com.allevo.starter.auth.config;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.allevo.starter.auth.endpoint.CustomAccessDeniedHandler;
import com.allevo.starter.auth.properties.AuthProperties;
import com.allevo.starter.auth.service.impl.JPAUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.web.access.ExceptionTranslationFilter;

/**
 * Authorization server whose tokens and clients are kept in Redis; creates the beans that
 * AuthServiceImpl injects. Its redisTemplate replaces Spring Boot's.
 */
@Configuration
@EnableAuthorizationServer
@AutoConfigureBefore(RedisAutoConfiguration.class)
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

    /**
     * Shared by the token store, the client service and the template, so all three work on the
     * same Redis.
     */
    @Autowired
    private RedisConnectionFactory redisConnectionFactory;

    @Autowired
    private AuthProperties authProperties;

    /**
     * The seeded secret is hashed with this encoder, and configure(security) checks client secrets
     * with it, so both must be the same encoder.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    @Bean
    public MyRedisTokenStore tokenStore() {
        return new MyRedisTokenStore(redisConnectionFactory);
    }

    /**
     * Stores the configured client at start when Redis does not hold it yet.
     */
    @Bean
    public RedisClientDetailsService redisClientDetailsService() {
        RedisClientDetailsService service = new RedisClientDetailsService(redisConnectionFactory);
        // Only an absent id is seeded, so an entry already in Redis keeps its secret and validity
        // when the properties change.
        if (service.loadClientByClientId(authProperties.getClientId()) == null) {
            // The comma lists are split into the scope {all} and the grant types {password,
            // refresh_token}.
            BaseClientDetails client = new BaseClientDetails(authProperties.getClientId(), null, "all",
                    "password,refresh_token", null);
            client.setClientSecret(passwordEncoder.encode(authProperties.getClientSecret()));
            client.setAccessTokenValiditySeconds(authProperties.getAccessTokenValiditySeconds());
            client.setRefreshTokenValiditySeconds(authProperties.getRefreshTokenValiditySeconds());
            service.addClientDetails(client);
        }
        return service;
    }

    @Bean
    public DefaultTokenServices defaultTokenServices() {
        DefaultTokenServices tokenServices = new DefaultTokenServices();
        tokenServices.setTokenStore(tokenStore());
        // Without this no refresh token is issued, so the refresh_token grant has nothing to
        // redeem.
        tokenServices.setSupportRefreshToken(true);
        // With this set, lifetimes are read from the requesting client's stored validity when each
        // token is issued.
        tokenServices.setClientDetailsService(redisClientDetailsService());
        return tokenServices;
    }

    /**
     * Hash values read back as JSON objects, whose toString() is their JSON.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate() {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        FastJsonRedisSerializer<Object> serializer = new FastJsonRedisSerializer<>(Object.class);
        // As a bean, this template gets afterPropertiesSet from Spring, unlike the one
        // RedisClientDetailsService builds for itself.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        redisTemplate.setValueSerializer(serializer);
        redisTemplate.setHashValueSerializer(serializer);
        return redisTemplate;
    }

    /**
     * AuthorizationServerSecurityConfigurer would set an access denied handler only after the
     * exception translation filter is built, so the handler is set on that filter here.
     */
    @Bean
    public static BeanPostProcessor accessDeniedHandlerPostProcessor() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Each ExceptionTranslationFilter that goes through bean initialization gets the
                // handler; every other bean passes through unchanged.
                if (bean instanceof ExceptionTranslationFilter) {
                    ((ExceptionTranslationFilter) bean).setAccessDeniedHandler(new CustomAccessDeniedHandler());
                }
                return bean;
            }
        };
    }

    @Override
    public void configure(AuthorizationServerSecurityConfigurer security) {
        security.passwordEncoder(passwordEncoder);
    }

    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        clients.withClientDetails(redisClientDetailsService());
    }

    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
        // The endpoints and the token services hold the same store bean.
        endpoints.tokenStore(tokenStore()).tokenServices(defaultTokenServices())
                .userDetailsService(new JPAUserDetailsService());
    }
}
