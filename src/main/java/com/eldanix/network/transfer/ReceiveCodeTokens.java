package com.eldanix.network.transfer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Mints one-time receive codes and derives their sha-256 hash and display
 * fingerprint.
 */
@Component
public class ReceiveCodeTokens {

    static final String PREFIX = "layers_rc_";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Mints a fresh {@code layers_rc_…} code from 256 bits of randomness. */
    public String mint() {
        // 32 bytes give 256 bits. Unpadded URL-safe Base64 encodes them as 43 characters, so a
        // minted code is 53 characters including the 10-character prefix.
        byte[] material = new byte[32];
        RANDOM.nextBytes(material);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(material);
    }

    /** sha-256 of the trimmed code (hex). */
    public String hash(String rawCode) {
        // A null code yields a null hash instead of an exception.
        if (rawCode == null) {
            return null;
        }
        try {
            // Trimming makes pasted whitespace hash the same as the minted code. The Base64
            // alphabet itself never contains whitespace.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(rawCode.trim().getBytes(StandardCharsets.UTF_8));
            return TransferPayloadFactory.hex(digest);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** First 12 chars of the hash, or the hash itself when shorter. */
    public String fingerprintOfHash(String hash) {
        // A null or short hash is returned unchanged.
        return hash != null && hash.length() >= 12 ? hash.substring(0, 12) : hash;
    }
}
