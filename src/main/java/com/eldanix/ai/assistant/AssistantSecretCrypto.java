package com.eldanix.ai.assistant;

import com.eldanix.mailbox.security.MailboxMasterKeySource;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Encrypts stored secrets (provider keys, connection tokens, codes behind links) with AES-256-GCM
 * under a key derived from the node key ({@link MailboxMasterKeySource}). A stored value reads
 * {@code enc:v1:<base64url(iv + ciphertext)>}; the scope string is bound in as associated data, so
 * a value decrypts only under the scope it was encrypted with. {@code null} stays {@code null}.
 * An unreadable value or a missing node key gives a {@link ResponseStatusException}.
 */
@Component
public class AssistantSecretCrypto {

    private static final String PREFIX = "enc:v1:";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final byte[] LABEL = "assistant-secret-crypto".getBytes(StandardCharsets.UTF_8);

    private final MailboxMasterKeySource keys;
    private final SecureRandom random = new SecureRandom();

    public AssistantSecretCrypto(MailboxMasterKeySource keys) {
        this.keys = keys;
    }

    public boolean isEncrypted(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    public String encrypt(UUID id, String value) {
        return encrypt(String.valueOf(id), value);
    }

    public String decrypt(UUID id, String stored) {
        return decrypt(String.valueOf(id), stored);
    }

    public String encrypt(String scope, String value) {
        if (value == null) return null;
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
            byte[] ct = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Secret encryption failed", e);
        }
    }

    public String decrypt(String scope, String stored) {
        if (stored == null) return null;
        if (!isEncrypted(stored)) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Stored secret is not encrypted");
        }
        try {
            byte[] all = Base64.getUrlDecoder().decode(stored.substring(PREFIX.length()));
            if (all.length <= IV_BYTES) throw new IllegalArgumentException("too short");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Stored secret cannot be decrypted", e);
        }
    }

    /** A subkey of the node key, so these values never share a key with the mailbox passwords. */
    private SecretKeySpec key() throws GeneralSecurityException {
        byte[] node = keys.key();
        if (node == null) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Encryption key is not available");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(node, "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal(LABEL), "AES");
    }
}
