/*
 * Encrypts controller response bodies marked with ReturnEnCode. Spring calls supports first to
 * select handlers annotated on the method or on the class. beforeBodyWrite then serialises the
 * body to pretty-printed JSON and encrypts it with RsaTool.pEn and the configured public key. It
 * returns the two Base64 parts joined by "&&" in place of the original object.
 */
package com.allevo.starter.secret.aop;

import com.allevo.starter.secret.annotation.ReturnEnCode;
import com.allevo.starter.secret.properties.SecretClientProperties;
import com.allevo.starter.secret.utils.RsaTool;
import com.allevo.starter.secret.vo.EnCodeVO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.AnnotatedElement;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@Slf4j
@ControllerAdvice
public class EncodeResponseBodyAdvice implements ResponseBodyAdvice {

    @Resource
    private SecretClientProperties secretClientProperties;

    @Override
    public boolean supports(MethodParameter methodParameter, Class converterType) {
        AnnotatedElement annotatedElement = methodParameter.getAnnotatedElement();
        ReturnEnCode returnEnCode = AnnotationUtils.findAnnotation(annotatedElement, ReturnEnCode.class);
        // The method-level annotation is checked first, then the containing class, so a
        // class-level ReturnEnCode covers that class's handler methods.
        if (returnEnCode != null || AnnotationUtils.findAnnotation(methodParameter.getContainingClass(), ReturnEnCode.class) != null) {
            return true;
        }
        return false;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter, MediaType mediaType, Class converterType, ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        boolean encode = false;
        // The method annotation takes precedence over the class one, so a method with
        // outEncode=false inside an encrypting class is returned in plain form.
        ReturnEnCode returnEnCode = methodParameter.hasMethodAnnotation(ReturnEnCode.class)
                ? methodParameter.getMethodAnnotation(ReturnEnCode.class)
                : AnnotationUtils.findAnnotation(methodParameter.getContainingClass(), ReturnEnCode.class);
        if (returnEnCode != null) {
            encode = returnEnCode.outEncode();
        }
        if (encode) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The body is serialised with a fresh default ObjectMapper, not the application's
                // configured one, so custom Jackson settings do not apply here.
                String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
                String publicKey = secretClientProperties.getPublicKey();
                EnCodeVO enCodeVO = RsaTool.pEn(result, publicKey);
                log.info(result + "：=" + enCodeVO.getBodyBase64());
                // The result is a single String of the form clientBase64&&bodyBase64, which
                // replaces the original body object.
                return enCodeVO.getClientBase64() + "&&" + enCodeVO.getBodyBase64();
            } catch (Exception e) {
                e.printStackTrace();
                log.error("对方法method :【" + methodParameter.getMethod().getName() + "】返回数据进行解密出现异常：" + e.getMessage());
                // A failure in serialising or encrypting is rethrown as
                // HttpMessageNotWritableException rather than returning the plain body.
                throw new HttpMessageNotWritableException(e.getMessage(), e);
            }
        } else {
            return body;
        }
    }
}
