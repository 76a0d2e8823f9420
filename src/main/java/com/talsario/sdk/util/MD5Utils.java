/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the digest as hex text.
 */
package com.talsario.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5签名
 */
public class MD5Utils {

    /**
     * @return 字符串UTF-8字节的MD5，32位小写十六进制
     */
    public static String getMD5String(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x formats a byte as unsigned and pads it, so 10 gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
