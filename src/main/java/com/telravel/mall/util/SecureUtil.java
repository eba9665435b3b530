/*
 * Encrypts UTF-8 text with AES and returns Base64 without line breaks; the key's UTF-8 bytes must
 * be 16, 24 or 32 long, otherwise init throws.
 */
package com.telravel.mall.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureUtil {

    /**
     * AES加密 (16字节密钥), 返回Base64
     */
    public static String aesEncrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
