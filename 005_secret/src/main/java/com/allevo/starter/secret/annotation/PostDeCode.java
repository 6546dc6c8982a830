/*
 * Runtime marker for a controller method or class, carrying an inDecode flag that defaults to
 * true; the Spring @Mapping meta-annotation marks it as a web mapping annotation.
 */
package com.allevo.starter.secret.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.Mapping;

/**
 * 注解：POST接口解密，适用于Controller接口解密使用
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Mapping
@Documented
public @interface PostDeCode {
    boolean inDecode() default true;

}
