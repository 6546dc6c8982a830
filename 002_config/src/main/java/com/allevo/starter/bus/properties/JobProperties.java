/*
 * Plain holder of job executor settings, from the admin address, bind ip and port to the access
 * token and log retention; Lombok supplies the accessors that binding needs.
 */
package com.allevo.starter.bus.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from banana.job.* keys, such as banana.job.admin-address.
 */
@Data
@ConfigurationProperties(prefix = "banana.job")
public class JobProperties {
    private String adminAddress;
    private String appName;
    private String ip;
    private int port;
    private String accessToken;
    private String logPath;
    private int logRetentionDays;
}
