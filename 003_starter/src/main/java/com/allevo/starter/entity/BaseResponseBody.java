/*
 * from() fills a new body with the status object's code and the given message; only getters are
 * generated, so outside code cannot change the fields afterwards.
 */
package com.allevo.starter.entity;

import lombok.Getter;

/**
 * 统一响应体：状态码与提示信息
 */
@Getter
public class BaseResponseBody {

    private String code;

    private String message;

    public static BaseResponseBody from(IStatusCode statusCode, String message) {
        BaseResponseBody body = new BaseResponseBody();
        body.code = statusCode.getCode();
        body.message = message;
        return body;
    }
}
