package com.allevo.starter.mail.config;

import com.allevo.starter.mail.service.IMailService;
import com.allevo.starter.mail.service.impl.MailServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Applies only when IMailService is on the classpath; the bean below can be replaced by declaring
 * one of the same type.
 */
@Configuration
@ConditionalOnClass(IMailService.class)
public class MailAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MailAutoConfiguration.class);

    public MailAutoConfiguration() {
        log.info(MailAutoConfiguration.class.toString() + "load");
    }

    @Bean
    @ConditionalOnMissingBean(IMailService.class)
    public IMailService mailService() {
        return new MailServiceImpl();
    }
}
