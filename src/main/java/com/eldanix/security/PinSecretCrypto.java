/*
 * Each encrypt call draws a fresh IV, seals the PIN with the item id as associated data, and
 * prefixes the result. decrypt passes unprefixed values through unchanged, and only needs the key
 * when a value carries the prefix. With no key configured the bean still starts: encrypt then
 * fails, but legacy values can still be read.
 */
package com.eldanix.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts stored item PINs with AES-256-GCM under {@code security.pin.encryption-key} (BASE64, 32 bytes).
 * A stored value reads {@code enc:v1:<base64(iv + ciphertext)>}; the item id is bound in as associated
 * data, so a value cannot be moved to another item. Values without the prefix are legacy plaintext.
 */
@Component
public class PinSecretCrypto {

    private static final String PREFIX = "enc:v1:";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final byte[] key;
    private final SecureRandom random = new SecureRandom();

    /**
     * A missing or blank property leaves the key null. A malformed BASE64 string or any length
     * other than 32 bytes fails at startup instead.
     */
    public PinSecretCrypto(@Value("${security.pin.encryption-key:}") String base64Key) {
        byte[] k = null;
        if (base64Key != null && !base64Key.isBlank()) {
            k = Base64.getDecoder().decode(base64Key.trim());
            if (k.length != 32) {
                throw new IllegalStateException("security.pin.encryption-key must be 32 bytes (BASE64)");
            }
        }
        this.key = k;
    }

    public boolean isConfigured() {
        return key != null;
    }

    public boolean isEncrypted(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    public String encrypt(UUID itemId, String pin) {
        if (key == null) throw new IllegalStateException("PIN encryption key is not configured");
        try {
            // A new random 12-byte IV on every call, because GCM must never reuse an IV under one
            // key; the same PIN therefore encrypts differently each time.
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(aad(itemId));
            byte[] ct = cipher.doFinal(pin.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext, with doFinal appending the 16-byte
            // tag. A 4-byte PIN gives 12 + 4 + 16 = 32 bytes, which is 44 BASE64 characters.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PIN encryption failed", e);
        }
    }

    /** The clear PIN; legacy plaintext values come back unchanged. */
    public String decrypt(UUID itemId, String stored) {
        // A null value also comes back as null here, since isEncrypted is false for it.
        if (!isEncrypted(stored)) return stored;
        if (key == null) throw new IllegalStateException("PIN encryption key is not configured");
        try {
            byte[] all = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from the first IV_BYTES of the decoded array, mirroring the layout
            // written by encrypt.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            cipher.updateAAD(aad(itemId));
            // doFinal checks the tag, so a wrong key, altered bytes or a different item id all
            // fail and are rethrown below.
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Stored PIN cannot be decrypted", e);
        }
    }

    /**
     * Encrypt and decrypt must get the same item id, or the associated data differs and the tag
     * check fails.
     */
    private static byte[] aad(UUID itemId) {
        return ("pin:" + itemId).getBytes(StandardCharsets.UTF_8);
    }
}
