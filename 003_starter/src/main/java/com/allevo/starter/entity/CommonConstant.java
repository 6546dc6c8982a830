/*
 * Holds one shared string constant for other code to reference by name.
 */
package com.allevo.starter.entity;

public class CommonConstant {
    public static final String ACCESS_TOKEN = "token";
}
