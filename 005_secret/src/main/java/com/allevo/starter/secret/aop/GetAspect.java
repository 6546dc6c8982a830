/*
 * Decrypts and converts controller arguments before the call, for methods marked GetDeCode or for
 * methods in a class marked with it. Each non-null String argument that passes
 * Base64Coded.ifBase64 is decrypted by RsaTool.pDe, using the request's "client" header and the
 * server private key. The decrypted text is then parsed to the parameter's declared type. Other
 * arguments are re-parsed from their toString form. The rewritten argument array is then passed to
 * proceed.
 */
package com.allevo.starter.secret.aop;

import com.allevo.starter.secret.annotation.GetDeCode;
import com.allevo.starter.secret.properties.SecretServerProperties;
import com.allevo.starter.secret.utils.Base64Coded;
import com.allevo.starter.secret.utils.RsaTool;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Slf4j
@Aspect
@Order(-99999)
@Component
public class GetAspect {

    @Resource
    private SecretServerProperties secretServerProperties;

    /**
     * GET接口参数解密
     *
     * @see GetDeCode
     */
    @Around("@annotation(getDeCode)")
    public Object Interceptor(ProceedingJoinPoint joinPoint, GetDeCode getDeCode) throws Throwable {
        if (getDeCode.inDecode()) {
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            Class<?>[] types = signature.getMethod().getParameterTypes();
            String privateKey = secretServerProperties.getPrivateKey();
            //获取请求头：client
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                    .currentRequestAttributes()).getRequest();
            // The "client" header is passed to RsaTool.pDe together with each ciphertext; it is
            // null when the request does not send the header.
            String client = request.getHeader("client");

            // Converted values are written into this array, which is handed to proceed at the end.
            Object[] values = joinPoint.getArgs();
            for (int i = 0; i < joinPoint.getArgs().length; i++) {
                // Parameter types and arguments share indices, so types[i] is the declared type of
                // argument i.
                Class<?> type = types[i];
                // Null arguments are skipped and stay null.
                if (joinPoint.getArgs()[i] == null) {
                    continue;
                }
                String value = joinPoint.getArgs()[i].toString();
                // Only String arguments recognised by Base64Coded.ifBase64 are decrypted; all
                // other arguments take the else branch.
                if (joinPoint.getArgs()[i] instanceof String && Base64Coded.ifBase64(value)) {
                    // Decrypted text is parsed according to the declared type, matched by class
                    // name without regard to case. For example, text "42" for an int parameter
                    // becomes Integer 42, while non-numeric text throws NumberFormatException out
                    // of the aspect.
                    if (type.getName().equalsIgnoreCase(Long.class.getName()) || type.getName().equalsIgnoreCase(long.class.getName())) {
                        values[i] = Long.parseLong(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(byte.class.getName()) || type.getName().equalsIgnoreCase(Byte.class.getName())) {
                        values[i] = Byte.parseByte(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(short.class.getName()) || type.getName().equalsIgnoreCase(Short.class.getName())) {
                        values[i] = Short.parseShort(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(int.class.getName()) || type.getName().equalsIgnoreCase(Integer.class.getName())) {
                        values[i] = Integer.parseInt(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(float.class.getName()) || type.getName().equalsIgnoreCase(Float.class.getName())) {
                        values[i] = Float.parseFloat(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(double.class.getName()) || type.getName().equalsIgnoreCase(Double.class.getName())) {
                        values[i] = Double.parseDouble(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(boolean.class.getName()) || type.getName().equalsIgnoreCase(Boolean.class.getName())) {
                        // Boolean.parseBoolean never throws; any text other than "true" in any
                        // letter case yields false.
                        values[i] = Boolean.parseBoolean(RsaTool.pDe(client, value, privateKey));
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(String.class.getName())) {
                        // String parameters receive the decrypted text as it is; declared types
                        // not listed here keep the original argument.
                        values[i] = RsaTool.pDe(client, value, privateKey);
                        log.info(value + "：=" + values[i]);
                    }
                } else {
                    // Arguments that are not decrypted go through the same type switch on their
                    // toString value. For example, Integer 7 gives "7" and parses back to Integer
                    // 7.
                    if (type.getName().equalsIgnoreCase(Long.class.getName()) || type.getName().equalsIgnoreCase(long.class.getName())) {
                        values[i] = Long.parseLong(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(byte.class.getName()) || type.getName().equalsIgnoreCase(Byte.class.getName())) {
                        values[i] = Byte.parseByte(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(short.class.getName()) || type.getName().equalsIgnoreCase(Short.class.getName())) {
                        values[i] = Short.parseShort(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(int.class.getName()) || type.getName().equalsIgnoreCase(Integer.class.getName())) {
                        values[i] = Integer.parseInt(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(float.class.getName()) || type.getName().equalsIgnoreCase(Float.class.getName())) {
                        values[i] = Float.parseFloat(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(double.class.getName()) || type.getName().equalsIgnoreCase(Double.class.getName())) {
                        values[i] = Double.parseDouble(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(boolean.class.getName()) || type.getName().equalsIgnoreCase(Boolean.class.getName())) {
                        values[i] = Boolean.parseBoolean(value);
                        log.info(value + "：=" + values[i]);
                    } else if (type.getName().equalsIgnoreCase(String.class.getName())) {
                        values[i] = value;
                        log.info(value + "：=" + values[i]);
                    }
                }
            }
            // Proceeds with the possibly rewritten array; slots that were never reassigned still
            // hold the original arguments.
            return joinPoint.proceed(values);
        } else {
            // With inDecode false, the original arguments pass through without any conversion.
            return joinPoint.proceed();
        }

    }

    /**
     * 类上标注GetDeCode时，对未单独标注的方法同样解密
     */
    @Around("@within(getDeCode) && !@annotation(com.allevo.starter.secret.annotation.GetDeCode)")
    public Object classInterceptor(ProceedingJoinPoint joinPoint, GetDeCode getDeCode) throws Throwable {
        return Interceptor(joinPoint, getDeCode);
    }

}
