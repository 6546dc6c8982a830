/*
 * Output of RsaTool.pEn; pDe takes these as client and body.
 */
package com.allevo.starter.secret.vo;

import lombok.Data;

/**
 * clientBase64：RSA加密后的AES密钥；bodyBase64：AES加密后的内容
 */
@Data
public class EnCodeVO {
    private String clientBase64;
    private String bodyBase64;
}
