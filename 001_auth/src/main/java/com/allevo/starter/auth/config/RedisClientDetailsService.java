/*
 * Each client is one field of a single Redis hash, written and read as a whole Java-serialized
 * object, so adding or updating the same id overwrites it and the last write wins.
 */
package com.allevo.starter.auth.config;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;

/**
 * Keeps client details in a Redis hash keyed by client id; an unknown client loads as null.
 */
public class RedisClientDetailsService implements ClientDetailsService {

    private static final String CLIENT_DETAILS_KEY = "oauth_client_details";

    /**
     * Built here rather than injected, so hash values fall back to RedisTemplate's default JDK
     * serialization and come back as ClientDetails objects that the cast in loadClientByClientId
     * accepts.
     */
    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisClientDetailsService(RedisConnectionFactory connectionFactory) {
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        // Needed because this template is not a Spring bean; it sets the default serializer and
        // checks that a connection factory is present.
        redisTemplate.afterPropertiesSet();
    }

    @Override
    public ClientDetails loadClientByClientId(String clientId) {
        return (ClientDetails) redisTemplate.opsForHash().get(CLIENT_DETAILS_KEY, clientId);
    }

    public void addClientDetails(ClientDetails clientDetails) {
        redisTemplate.opsForHash().put(CLIENT_DETAILS_KEY, clientDetails.getClientId(), clientDetails);
    }

    public void updateClientDetails(ClientDetails clientDetails, int accessTokenValiditySeconds,
                                    int refreshTokenValiditySeconds) {
        // Works on a copy, so the caller's object is untouched; tokens issued before the write
        // keep the expiry they already got.
        BaseClientDetails details = new BaseClientDetails(clientDetails);
        details.setAccessTokenValiditySeconds(accessTokenValiditySeconds);
        details.setRefreshTokenValiditySeconds(refreshTokenValiditySeconds);
        addClientDetails(details);
    }
}
