package com.eldanix.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Minting and hashing the bearer tokens that authorise another node's inbound work.
 *
 * <p>Only a SHA-256 of each token is stored, and the token itself is minted from
 * {@code SecureRandom}, so the stored hashes alone cannot be used to authenticate. The one cost is that
 * a forgotten token cannot be shown again; the operator revokes and re-approves instead.
 */
@Component
public class ComputeGrantTokens {

    /** Recognisable prefix that tells one of these tokens apart from any other opaque string. */
    static final String PREFIX = "layers_nc_";

    /**
     * One shared generator serves every mint.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Mint a fresh token from 32 random bytes. */
    public String mint() {
        byte[] material = new byte[32];
        RANDOM.nextBytes(material);
        // Thirty-two bytes encode to 43 URL-safe characters without padding, so with the
        // 10-character prefix a token is 53 characters long.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(material);
    }

    /**
     * SHA-256 of the trimmed token, as hex, for storage and comparison. Deterministic by design: the
     * same token always maps to the same key, which is what makes it usable as a lookup index.
     */
    public String hash(String rawToken) {
        // Null passes through as null; the service rejects null or blank tokens before hashing.
        if (rawToken == null) {
            return null;
        }
        try {
            // Trimming before digesting makes tokens that differ only by surrounding whitespace
            // hash the same, at mint and at check time alike.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(rawToken.trim().getBytes(StandardCharsets.UTF_8));
            return NodeCardSigner.toHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * A short, non-reversible handle for a token — the first twelve chars of its hash. Safe to show in
     * the UI and to write into the journal, where you need to tell one grant from another without being
     * able to reconstruct anything you could authenticate with.
     */
    public String fingerprintOfHash(String hash) {
        // Null is returned as null, and a hash shorter than 12 characters is returned whole.
        return (hash == null || hash.length() < 12) ? hash : hash.substring(0, 12);
    }

    /** Convenience: fingerprint a raw token directly. */
    public String fingerprintOfToken(String rawToken) {
        return fingerprintOfHash(hash(rawToken));
    }
}
