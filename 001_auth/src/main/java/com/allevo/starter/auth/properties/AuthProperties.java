/*
 * Binds settings under the banana.auth prefix, with defaults for token lifetimes, client
 * credentials, a Redis key prefix and a token-generation flag.
 */
package com.allevo.starter.auth.properties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "banana.auth")
@ToString
@EqualsAndHashCode
public class AuthProperties {
    private static final Logger log = LoggerFactory.getLogger(AuthProperties.class);
    /**
     * 180000 seconds is 50 hours; the refresh default of 280000 seconds is about 77.8 hours.
     */
    @Getter
    @Setter
    public int accessTokenValiditySeconds = 180000;
    @Getter
    @Setter
    public int refreshTokenValiditySeconds = 280000;
	@Getter
    @Setter
    private String clientId = "banana";
    @Getter
    @Setter
    private String clientSecret = "CLIENT_SECRET_PLACEHOLDER";
    @Getter
    @Setter
    private String redisPrefix = "banana";
    @Getter
	@Setter
    private boolean generateToken = false;
}
