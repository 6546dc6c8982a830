/*
 * Null, empty or unpadded input fails: the pattern needs a non-empty multiple of four characters,
 * so abc= matches but abc does not.
 */
package com.allevo.starter.secret.utils;

import java.util.regex.Pattern;

public class Base64Coded {

    private static final Pattern BASE64 =
            Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");

    /**
     * 是否为Base64格式
     */
    public static boolean ifBase64(String value) {
        return value != null && BASE64.matcher(value).matches();
    }
}
