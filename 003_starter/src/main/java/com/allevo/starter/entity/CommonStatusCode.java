/*
 * Enumerates string status codes, each exposed through IStatusCode's getCode so exceptions can
 * carry them.
 */
package com.allevo.starter.entity;

public enum CommonStatusCode implements IStatusCode {
    MISSING_REQUEST_BODY("4001"),
    MISSING_PARAM("4002"),
    ERROR("9999"),
    WRONG_PARAM("4003"),
    /**
     * These two carry three-digit codes, unlike the four-digit codes around them.
     */
    UNAUTHORIZED("401"),
    FORBIDDEN("403"),

    CREATE_TOKEN_ERROR("1001"),
    CLIENT_ID_IS_NULL("1002"),
    CLIENT_SECRET_PASS_ERROR("1003")
    ;

    private String code;

    CommonStatusCode(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
