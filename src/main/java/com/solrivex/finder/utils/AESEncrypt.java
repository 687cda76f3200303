/*
 * Encrypts a string with a fixed key built into the class and returns the ciphertext as
 * single-line Base64.
 */
package com.solrivex.finder.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加密，UTF-8 明文，结果为 Base64（NO_WRAP）
 */
public class AESEncrypt {

    private static final String KEY = "finder2020aeskey";

    public static String encrypt(String content) throws Exception {
        // ECB uses no IV, so the same plaintext always yields the same ciphertext.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
