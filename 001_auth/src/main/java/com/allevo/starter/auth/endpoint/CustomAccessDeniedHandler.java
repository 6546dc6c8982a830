/*
 * Handles access-denied failures by serializing a FORBIDDEN BaseResponseBody, carrying the message
 * "no permission for this interface", as JSON straight into the response output stream.
 */
package com.allevo.starter.auth.endpoint;

import com.allevo.starter.entity.BaseResponseBody;
import com.allevo.starter.entity.CommonStatusCode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

public class CustomAccessDeniedHandler implements AccessDeniedHandler {
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException e) throws IOException, ServletException {
        // Any failure while serializing or writing becomes a bare ServletException, so the
        // original cause and message are not passed on.
        try {
            // A fresh ObjectMapper is built on every call.
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getOutputStream(), BaseResponseBody.from(CommonStatusCode.FORBIDDEN, "接口无权限"));
        } catch (Exception ex) {
            throw new ServletException();
        }
    }
}
