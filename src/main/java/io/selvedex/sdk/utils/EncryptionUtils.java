/*
 * Encodes protocol bodies as Base64 of their UTF-8 bytes, and passes hidden values through
 * unchanged.
 */
package io.selvedex.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's body encoding.
 */
public final class EncryptionUtils {
    private EncryptionUtils() {
    }

    /**
     * The body encoding of octet-stream requests, checksums and the ping frame: Base64 (no line
     * breaks) of the UTF-8 text, which the back end reverses.
     */
    public static String encrypt(String plain) {
        // NO_WRAP keeps the output on one line, so it can go out as a single body or frame; e.g.
        // "hi" encodes to "aGk=".
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Not a decoder: the value it is given is hidden on purpose and is passed on as it is.
     */
    public static String decode(String hidden) {
        return hidden;
    }
}
