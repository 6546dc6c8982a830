/*
 * pEn and pDe are inverses. pEn returns the RSA-wrapped key as clientBase64 and the ciphertext as
 * bodyBase64. pDe takes those two values, in that order, with the matching PKCS#8 private key.
 * Each call builds its own Cipher objects, so calls share no state.
 */
package com.allevo.starter.secret.utils;

import com.allevo.starter.secret.vo.EnCodeVO;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * 内容用随机AES密钥加密，AES密钥用RSA公钥加密
 */
public class RsaTool {

    /**
     * PKCS#1 v1.5 padding caps RSA input at the key length minus 11 bytes, for example 245 bytes
     * for a 2048-bit key, so the 16-byte AES key fits.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    /**
     * No IV is used, and the ciphertext is the UTF-8 text padded to the next multiple of 16 bytes,
     * so 20 bytes become 32.
     */
    private static final String AES = "AES/ECB/PKCS5Padding";

    /**
     * 公钥加密
     */
    public static EnCodeVO pEn(String text, String publicKey) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        byte[] aesKey = keyGenerator.generateKey().getEncoded();

        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));

        EnCodeVO enCodeVO = new EnCodeVO();
        enCodeVO.setClientBase64(Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)));
        enCodeVO.setBodyBase64(Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        return enCodeVO;
    }

    /**
     * 私钥解密
     */
    public static String pDe(String client, String body, String privateKey) throws Exception {
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(client));

        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        // UTF-8 is used on both sides, so pDe returns exactly the text pEn was given.
        return new String(aes.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
    }
}
