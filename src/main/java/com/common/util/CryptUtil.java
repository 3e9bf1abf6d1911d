/*
 * Turns text into Base64 of AES-encrypted UTF-8 bytes and back, using one fixed key built when the
 * class loads. Each call gets its own Cipher, so instances share no changing state and both
 * methods can be called in any order.
 */
package com.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The store protocol's encryption of request parameters and replies: AES with the shared key, as Base64 text. */
public class CryptUtil {
    /**
     * AES accepts only 16, 24 or 32 key bytes; any other length makes cipher() fail in init.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "asappstore-ifc-k".getBytes(StandardCharsets.UTF_8), "AES");

    public String ifc_encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE)
                    .doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Encryption failures become an unchecked exception, so callers need no try block. A
            // null text throws NullPointerException at getBytes before the try can help.
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text isn't this protocol's encryption. */
    public String ifc_decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            // Bad Base64, wrong padding after decryption, and a null text all land here, so a null
            // return stands for every kind of failure.
            return null;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher is made for each call because a Cipher keeps state between init and
        // doFinal.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
