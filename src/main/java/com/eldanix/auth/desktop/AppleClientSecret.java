/*
 * Builds the client secret JWT for Apple's token endpoint and caches it between calls. value()
 * reuses the cached token until it is within RENEW_BEFORE of expiring, then signs a new one with
 * the key that privateKey() reads from keyPath. The cached token and its expiry are shared state,
 * guarded by the synchronized value(). assertUsable() lets callers check the configuration before
 * any token is needed.
 */
package com.eldanix.auth.desktop;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

/**
 * The {@code client_secret} Apple's token endpoint wants: a JWT signed ES256 with the team's
 * Sign in with Apple key (.p8). It is made on first use and made again an hour before it runs out.
 */
final class AppleClientSecret {

    private static final String AUDIENCE = "https://appleid.apple.com";
    /**
     * With RENEW_BEFORE of one hour, a token signed at time T is reused until T plus 29 days and
     * 23 hours, then replaced.
     */
    private static final Duration LIFETIME = Duration.ofDays(30);
    private static final Duration RENEW_BEFORE = Duration.ofHours(1);

    private final String teamId;
    private final String keyId;
    private final String clientId;
    private final Path keyPath;

    private String value;
    /**
     * Because value starts null and expiresAt starts at EPOCH, the first call to value() always
     * signs a new token.
     */
    private Instant expiresAt = Instant.EPOCH;

    AppleClientSecret(String teamId, String keyId, String clientId, Path keyPath) {
        this.teamId = teamId;
        this.keyId = keyId;
        this.clientId = clientId;
        this.keyPath = keyPath;
    }

    /** Fails when the team id, key id or key file is missing. */
    void assertUsable() {
        // Only the team id, the key id and whether the key file can be read are checked; clientId
        // is not.
        if (teamId == null || teamId.isBlank()) throw new IllegalStateException("Apple team id is not configured");
        if (keyId == null || keyId.isBlank()) throw new IllegalStateException("Apple key id is not configured");
        if (keyPath == null || !Files.isReadable(keyPath)) {
            throw new IllegalStateException("Apple private key is not readable: " + keyPath);
        }
    }

    synchronized String value() throws Exception {
        Instant now = Instant.now();
        // A new token is signed when none exists yet or when now is past expiresAt minus one hour;
        // with expiresAt at 12:00, any call from just after 11:00 signs a new one.
        if (value == null || now.isAfter(expiresAt.minus(RENEW_BEFORE))) {
            Instant exp = now.plus(LIFETIME);
            value = Jwts.builder()
                    .setHeaderParam("kid", keyId)
                    .setIssuer(teamId)
                    .setIssuedAt(Date.from(now))
                    .setExpiration(Date.from(exp))
                    .setAudience(AUDIENCE)
                    .setSubject(clientId)
                    .signWith(privateKey(), SignatureAlgorithm.ES256)
                    .compact();
            // If signing throws, neither field is changed, so the previous token and its expiry
            // stay in place.
            expiresAt = exp;
        }
        return value;
    }

    private PrivateKey privateKey() throws Exception {
        // The key file is read again on every renewal. The BEGIN/END armour lines and all
        // whitespace are removed, which leaves only the base64 body of the PKCS#8 key.
        String pem = Files.readString(keyPath, StandardCharsets.UTF_8)
                .replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        // The key must be an EC key in PKCS#8 form; anything else throws from decode or
        // generatePrivate, and that exception propagates out of value().
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }
}
