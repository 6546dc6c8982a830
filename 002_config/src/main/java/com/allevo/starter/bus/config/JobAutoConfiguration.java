/*
 * Registers an XXL-JOB executor bean from the banana.job settings, but only when the executor
 * class is on the classpath and banana.job.enabled equals "true". Spring injects the bound
 * JobProperties into the field, the bean method copies each setting onto a new executor, then
 * Spring calls start after creation and destroy at shutdown. Any application-defined
 * XxlJobSpringExecutor bean replaces this one.
 */
package com.allevo.starter.bus.config;

import com.allevo.starter.bus.properties.JobProperties;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * Title: BananaJob自动配置类
 * </p>
 * <p>
 * Description: 实现BananaJob自动配置类
 * </p>
 */
@Configuration
@EnableConfigurationProperties(JobProperties.class)
//类路径下存在该类时才会初始化
@ConditionalOnClass(XxlJobSpringExecutor.class)
@ConditionalOnProperty(prefix = "banana.job", name = "enabled", havingValue = "true")
public class JobAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(JobAutoConfiguration.class);

    @Resource
    private JobProperties jobProperties;

    public JobAutoConfiguration() {
        // Logs the class's toString followed directly by "load", with no space between them.
        log.info(JobAutoConfiguration.class.toString() + "load");
    }

    /**
     * start runs only after every setter below has been applied; destroy stops the executor when
     * the context closes.
     */
    @Bean(initMethod = "start", destroyMethod = "destroy")
    @ConditionalOnMissingBean(value = XxlJobSpringExecutor.class)
    public XxlJobSpringExecutor xxlJobExecutor() {
        XxlJobSpringExecutor xxlJobSpringExecutor = new XxlJobSpringExecutor();
        // Values pass through unchanged, with no defaults or checks here, so an unset property
        // reaches the executor as whatever the getter returns.
        xxlJobSpringExecutor.setAdminAddresses(jobProperties.getAdminAddress());
        xxlJobSpringExecutor.setAppName(jobProperties.getAppName());
        xxlJobSpringExecutor.setIp(jobProperties.getIp());
        xxlJobSpringExecutor.setPort(jobProperties.getPort());
        xxlJobSpringExecutor.setAccessToken(jobProperties.getAccessToken());
        xxlJobSpringExecutor.setLogPath(jobProperties.getLogPath());
        xxlJobSpringExecutor.setLogRetentionDays(jobProperties.getLogRetentionDays());
        return xxlJobSpringExecutor;
    }

}
