/*
 * Issues and checks stateless preview tokens. The 24-byte body holds the attachment id as two
 * longs, followed by the expiry in epoch seconds. It is signed with HMAC-SHA256 cut to 16 bytes.
 * Both parts are URL-safe base64 without padding, joined by a dot: 32 + 1 + 22 = 55 characters.
 * verify undoes issue step by step and returns the id only if every check passes.
 */
package com.eldanix.share;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Токены превью для писем без состояния на сервере: id вложения и срок
 * действия, подписанные усечённым HMAC-SHA256 под своим секретом.
 * Токен живёт {@link #TTL_SECONDS} секунд (30 дней).
 */
public final class SharePreviewTokens {

    static final long TTL_SECONDS = 30L * 24 * 60 * 60;

    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();

    private final byte[] key;

    public SharePreviewTokens(String secret) {
        if (secret == null || secret.isBlank()) {
            throw new IllegalArgumentException("secret");
        }
        // The fixed prefix makes the MAC key differ from the raw secret string.
        this.key = ("share-preview:" + secret).getBytes(StandardCharsets.UTF_8);
    }

    public String issue(UUID attachmentId, Instant now) {
        ByteBuffer b = ByteBuffer.allocate(24);
        b.putLong(attachmentId.getMostSignificantBits());
        b.putLong(attachmentId.getLeastSignificantBits());
        // Expiry is issue time plus 2,592,000 seconds; issued at second 1000, the token holds
        // 2593000.
        b.putLong(now.getEpochSecond() + TTL_SECONDS);
        byte[] body = b.array();
        return ENC.encodeToString(body) + "." + ENC.encodeToString(mac(body));
    }

    public Optional<UUID> verify(String token, Instant now) {
        // Real tokens are 55 characters, so the 80 cap rejects oversized input before any
        // decoding.
        if (token == null || token.length() > 80) {
            return Optional.empty();
        }
        int dot = token.indexOf('.');
        // Rejects a token with no dot, or with an empty body before it.
        if (dot <= 0) {
            return Optional.empty();
        }
        byte[] body;
        byte[] sig;
        try {
            body = DEC.decode(token.substring(0, dot));
            sig = DEC.decode(token.substring(dot + 1));
        } catch (IllegalArgumentException broken) {
            return Optional.empty();
        }
        // The length check guards the three getLong reads below; isEqual compares in constant time
        // and fails on a signature of the wrong length.
        if (body.length != 24 || !MessageDigest.isEqual(sig, mac(body))) {
            return Optional.empty();
        }
        ByteBuffer b = ByteBuffer.wrap(body);
        UUID id = new UUID(b.getLong(), b.getLong());
        // The token still passes during its expiry second and is refused only after it.
        if (now.getEpochSecond() > b.getLong()) {
            return Optional.empty();
        }
        return Optional.of(id);
    }

    private byte[] mac(byte[] body) {
        try {
            // A Mac holds state, so each call builds its own instead of sharing one across
            // threads.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(body), 16);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
