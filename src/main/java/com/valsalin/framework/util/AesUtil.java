/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, building the key the way
 * the class comment describes so results match the HEX and UNHEX forms in SQL. encryptMysql throws
 * on failure, while decryptMysql returns null for anything it cannot decrypt.
 */
package com.valsalin.framework.util;

import lombok.extern.slf4j.Slf4j;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * AES 加解密，与 MySQL 的 HEX(AES_ENCRYPT(value, key)) / AES_DECRYPT(UNHEX(value), key) 兼容：
 * AES-128/ECB/PKCS5Padding，密钥 UTF-8 字节按 16 字节异或折叠。
 */
@Slf4j
public class AesUtil {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * Folds the key into 16 bytes by XOR: byte i goes into slot i % 16, so a 20-byte key XORs
     * bytes 16 to 19 into slots 0 to 3, and a shorter key leaves the remaining slots zero; a null
     * key throws here.
     */
    private static SecretKeySpec mysqlKey(String key) {
        byte[] finalKey = new byte[16];
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < keyBytes.length; i++) {
            finalKey[i % 16] ^= keyBytes[i];
        }
        return new SecretKeySpec(finalKey, "AES");
    }

    /**
     * 加密，返回大写十六进制密文
     */
    public static String encryptMysql(String value, String key) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, mysqlKey(key));
            // Ciphertext is always a whole number of 16-byte blocks, so the hex is a multiple of
            // 32 characters, which decryptMysql checks.
            return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("AES加密失败", e);
        }
    }

    /**
     * 解密十六进制密文；非本算法密文返回 null，不抛异常
     */
    public static String decryptMysql(String value, String key) {
        // A length that is not a multiple of 32 hex characters cannot be whole AES blocks, so it
        // is rejected before any cipher work; a 10-character plain value returns null here.
        if (value == null || key == null || value.isEmpty() || value.length() % 32 != 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, mysqlKey(key));
            // Non-hex text or a wrong key usually fails hex parsing or the padding check and ends
            // in the catch below.
            return new String(cipher.doFinal(HexFormat.of().parseHex(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Logged at debug level only, since null is the expected result for a value that is
            // not ciphertext.
            log.debug("AES解密失败:{}", e.getMessage());
            return null;
        }
    }

    /**
     * Same as encryptMysql, including null in gives null out and upper-case hex out.
     */
    public static String aesEncrypt(String content, String key) {
        return encryptMysql(content, key);
    }
}
