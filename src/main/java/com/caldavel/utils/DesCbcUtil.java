/*
 * Encrypts UTF-8 text with DES in CBC mode with PKCS5 padding and returns the result as
 * single-line Base64. Any failure comes back as null.
 */
package com.caldavel.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES/CBC/PKCS5Padding 加密，结果为 Base64（不换行）
 */
public class DesCbcUtil {

    /**
     * @param data 明文（UTF-8）
     * @param key  密钥，取前 8 个字节
     * @param iv   向量，8 个字节
     * @return 密文的 Base64，加密失败时为 null
     */
    public static String encode(String data, String key, String iv) {
        try {
            // DESKeySpec needs at least 8 key bytes and uses the first 8. A shorter key throws,
            // and the catch below turns that into null.
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            // Padding always adds 1 to 8 bytes. A 5-byte input gives 8 bytes of ciphertext, and 8
            // bytes of input give 16.
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
