/*
 * Adds one lookup to the stock Redis token store. It runs on a fresh connection that
 * try-with-resources closes, and returns the stored bytes as they are, or null when the key is
 * absent.
 */
package com.allevo.starter.auth.config;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.security.oauth2.provider.token.store.redis.JdkSerializationStrategy;
import org.springframework.security.oauth2.provider.token.store.redis.RedisTokenStore;

/**
 * RedisTokenStore that also reads the raw refresh token stored under an access token.
 */
public class MyRedisTokenStore extends RedisTokenStore {

    private static final String ACCESS_TO_REFRESH = "access_to_refresh:";

    private final RedisConnectionFactory connectionFactory;

    /**
     * This is the strategy the parent uses by default, which writes string keys as UTF-8, so keys
     * built here byte-match the parent's.
     */
    private final JdkSerializationStrategy serializationStrategy = new JdkSerializationStrategy();

    public MyRedisTokenStore(RedisConnectionFactory connectionFactory) {
        super(connectionFactory);
        this.connectionFactory = connectionFactory;
    }

    public byte[] readAccessToRefresh(String accessToken) {
        try (RedisConnection conn = connectionFactory.getConnection()) {
            return conn.get(serializationStrategy.serialize(ACCESS_TO_REFRESH + accessToken));
        }
    }
}
