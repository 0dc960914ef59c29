package com.dalvivia.appkiosk.model.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Ids for objects made on the device.
 */
public class GenerateID {

    private GenerateID() {
    }

    /**
     * A new random id.
     */
    public static String generate() {
        return UUID.randomUUID().toString();
    }

    /**
     * The MD5 of the text as 32 lower-case hex digits, so equal texts give equal ids.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One key for a pair of ids, e.g. a site in a category: "12" and "3" give "12_3".
     */
    public static String concat(String first, String second) {
        return first + "_" + second;
    }
}
