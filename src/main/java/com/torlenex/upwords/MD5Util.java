/*
 * Hashes a string with the platform MessageDigest and hex-encodes the result by hand. Each byte
 * becomes two characters, so the 16-byte MD5 digest always yields 32.
 */
package com.torlenex.upwords;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 helper used by RestMonkey.hashString (password and token hashes, avatar keys).
 */
public class MD5Util {

    /**
     * Index n holds the hex digit for the 4-bit value n, which is why the output is lowercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex MD5 digest of the UTF-8 bytes of input, e.g. "" gives
     * "d41d8cd98f00b204e9800998ecf8427e". Callers upper-case it themselves when needed.
     */
    public static String md5Hex(String input) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime must provide MD5.
            throw new RuntimeException(e);
        }

        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // The mask removes sign extension. Byte 0xAB is -85 in Java, and without the mask v
            // >>> 4 would index far past HEX. With it, v is 171, giving 'a' from 171 >>> 4 = 10
            // and 'b' from 171 & 15 = 11.
            int v = digest[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}
