/*
 * Runtime marker for controller methods or classes whose arguments GetAspect decrypts and converts
 * before the call; setting inDecode to false makes the aspect pass the arguments through
 * untouched.
 */
package com.allevo.starter.secret.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解：Get接口解密，适用于Controller接口解密使用
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GetDeCode {
    boolean inDecode() default true;
}
