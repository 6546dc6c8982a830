/*
 * Decrypts request bodies before Spring's message converters read them, for handlers whose
 * PostDeCode annotation has inDecode true. The client header carries the RSA-wrapped AES key, and
 * RsaTool.pDe opens it with the server private key to decrypt the Base64 body. The plaintext
 * replaces the body as a new UTF-8 stream, and any decryption failure becomes
 * HttpMessageNotReadableException.
 */
package com.allevo.starter.secret.aop;

import com.allevo.starter.secret.annotation.PostDeCode;
import com.allevo.starter.secret.properties.SecretServerProperties;
import com.allevo.starter.secret.utils.RsaTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@Slf4j
@ControllerAdvice
public class DecodeRequestBodyAdvice extends RequestBodyAdviceAdapter {

    @Resource
    private SecretServerProperties secretServerProperties;

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // A method annotation wins outright: inDecode false on a method turns decoding off even
        // when the class is annotated.
        PostDeCode postDeCode = methodParameter.hasMethodAnnotation(PostDeCode.class)
                ? methodParameter.getMethodAnnotation(PostDeCode.class)
                : AnnotationUtils.findAnnotation(methodParameter.getContainingClass(), PostDeCode.class);
        return postDeCode != null && postDeCode.inDecode();
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        //获取请求头：client
        String client = inputMessage.getHeaders().getFirst("client");
        // The whole body is read into a string; an IOException here is outside the try and
        // propagates unchanged.
        String body = StreamUtils.copyToString(inputMessage.getBody(), StandardCharsets.UTF_8);
        try {
            // Trimmed because the basic Base64 decoder rejects whitespace such as a trailing
            // newline; a missing client header also fails inside pDe and reaches the catch.
            String text = RsaTool.pDe(client, body.trim(), secretServerProperties.getPrivateKey());
            log.info(body + "：=" + text);
            return new HttpInputMessage() {
                @Override
                public InputStream getBody() {
                    // A new stream is made on each call, so the converter can read the plaintext
                    // whenever it asks.
                    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public HttpHeaders getHeaders() {
                    return inputMessage.getHeaders();
                }
            };
        } catch (Exception e) {
            log.error("对方法method :【" + parameter.getMethod().getName() + "】请求数据进行解密出现异常：" + e.getMessage());
            throw new HttpMessageNotReadableException(e.getMessage(), e, inputMessage);
        }
    }
}
