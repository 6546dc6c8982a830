/*
 * Unchecked exception that carries an IStatusCode and an optional message; getCode reads the code
 * from it.
 */
package com.allevo.starter.exception;

import com.allevo.starter.entity.IStatusCode;

public class BusinessException extends RuntimeException {

    private IStatusCode statusCode;

    private String message;

    /**
     * Leaves message null, so getMessage returns null here.
     */
    public BusinessException(IStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public BusinessException(IStatusCode statusCode, String message) {
        super(statusCode.getCode());
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getCode() {
        return this.statusCode.getCode();
    }

    public IStatusCode getStatusCode() {
        return this.statusCode;
    }

    /**
     * Returns the separate message field rather than the code passed to super.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

}
