/*
 * Signs text with HMAC-SHA1 keyed by the UTF-8 bytes of secretKey and returns the 20-byte result
 * as unwrapped Base64, 28 characters long. Null arguments fail with a NullPointerException.
 */
package com.lorvato.express;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MQTT password signature: Base64 of HmacSHA1(key = secretKey, data = text).
 */
public class MacSignature {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String macSignature(String text, String secretKey) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(UTF8), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
    }
}
