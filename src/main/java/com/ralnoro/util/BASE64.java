package com.ralnoro.util;

import java.util.Base64;

/**
 * Standard base64 (RFC 4648), as used in "data:" URLs.
 */
public final class BASE64 {

    private BASE64() {
    }

    /**
     * Decodes standard base64 text.
     *
     * @param value the base64 text.
     * @return the decoded bytes, or <code>null</code> if the value is not
     *         base64.
     */
    public static byte[] decode(String value) {
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encodes bytes as standard base64 with padding.
     *
     * @param bytes the bytes to encode.
     * @return the base64 text.
     */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

}
