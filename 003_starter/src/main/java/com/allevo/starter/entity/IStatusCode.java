/*
 * Contract for anything that supplies a status code as a string.
 */
package com.allevo.starter.entity;

public interface IStatusCode {
    String getCode();
}
