/*
 * Issues, rotates and revokes refresh tokens that are stored only as SHA-256 hashes in session
 * rows keyed by user and device, so the raw token reaches the caller once and is never saved.
 * Issuing revokes the device's open rows before saving a fresh one. Rotating finds the row by the
 * presented token's hash, revokes it and saves a successor whose rotatedFromId points back, which
 * builds a chain per device. A revoked token presented inside the grace window is redirected to
 * the chain's live successor. Past that window, every open row of the user is revoked and marked
 * compromised.
 */
package com.eldanix.security;

import com.eldanix.model.RefreshTokenSession;
import com.eldanix.repository.RefreshTokenSessionRepository;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RefreshTokenService {

    private final RefreshTokenSessionRepository repository;

    public static class InvalidRefreshTokenException extends RuntimeException {
        public InvalidRefreshTokenException(String message) {
            super(message);
        }
    }

    public static class RefreshTokenReplayException extends RuntimeException {
        public RefreshTokenReplayException(String message) {
            super(message);
        }
    }

    public RefreshTokenService(RefreshTokenSessionRepository repository) {
        this.repository = repository;
    }

    public record IssueResult(String refreshToken, Date expiresAt, UUID userId, String deviceId) {}
    public record RotateResult(String refreshToken, Date expiresAt, UUID userId, String deviceId) {}

    private final SecureRandom secureRandom = new SecureRandom();

    @Value("${security.refresh-token.ttl-days:30}")
    private long refreshTtlDays;

    @Value("${security.refresh-token.bytes:64}")
    private int refreshTokenBytes;

    @Value("${security.refresh-token.pepper:}")
    private String refreshTokenPepper;

    @Value("${security.refresh-token.rotation-grace-seconds:60}")
    private long rotationGraceSeconds;

    @Transactional
    public IssueResult issue(UUID userId, String deviceId, HttpServletRequest request) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is required");
        }

        String normalizedDeviceId = normalizeDeviceId(deviceId);
        Date now = new Date();
        // Lifetime in milliseconds, kept in long arithmetic; with the default 30 days this adds 30
        // × 86,400,000 = 2,592,000,000 ms to now.
        Date expiresAt = new Date(now.getTime() + refreshTtlDays * 24L * 60L * 60L * 1000L);

        // Earlier open sessions for the same user and device stop working once the new one is
        // issued; they are not marked compromised.
        revokeByUserAndDeviceInternal(userId, normalizedDeviceId, now, false);

        String rawToken = generateRawToken();
        RefreshTokenSession session = new RefreshTokenSession();
        session.setUserId(userId);
        session.setDeviceId(normalizedDeviceId);
        session.setTokenHash(hash(rawToken));
        session.setCreatedAt(now);
        session.setLastUsedAt(now);
        session.setExpiresAt(expiresAt);
        session.setIpAddress(resolveClientIp(request));
        session.setUserAgent(resolveUserAgent(request));

        repository.save(session);
        return new IssueResult(rawToken, expiresAt, userId, normalizedDeviceId);
    }

    @Transactional
    public RotateResult rotate(String refreshToken, HttpServletRequest request) {
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new InvalidRefreshTokenException("refresh token is empty");
        }

        // Lookup is by hash of the presented value, so the same hash function must be used here as
        // when the row was saved.
        String tokenHash = hash(refreshToken);
        Optional<RefreshTokenSession> opt = repository.findByTokenHash(tokenHash);
        if (opt.isEmpty()) {
            throw new InvalidRefreshTokenException("refresh token not found");
        }

        RefreshTokenSession current = opt.get();
        Date now = new Date();

        // A compromised row is refused even inside the grace window, so a chain flagged by replay
        // detection cannot be revived.
        if (current.isCompromised()) {
            throw new RefreshTokenReplayException("refresh token chain compromised");
        }

        // With the default 60 s grace the limit is 60,000 ms. A token revoked 30 s ago takes the
        // successor path below, while one revoked 61 s ago revokes every open session of the user
        // and flags them compromised.
        if (current.getRevokedAt() != null) {
            long sinceRevokeMs = now.getTime() - current.getRevokedAt().getTime();
            if (sinceRevokeMs > rotationGraceSeconds * 1000L) {
                revokeAllForUserInternal(current.getUserId(), now, true);
                throw new RefreshTokenReplayException("refresh token replay detected");
            }

            // The live successor is rotated again, so the late caller gets a fresh token and the
            // successor itself becomes revoked.
            RefreshTokenSession live = findLiveSuccessor(current, now);
            if (live == null) {
                throw new InvalidRefreshTokenException("refresh token already rotated");
            }
            return rotateSession(live, now, request);
        }

        // A null expiry is treated as never expiring, matching findLiveSuccessor.
        if (current.getExpiresAt() != null && current.getExpiresAt().before(now)) {
            throw new InvalidRefreshTokenException("refresh token expired");
        }

        return rotateSession(current, now, request);
    }

    /**
     * Revokes the given row and saves its successor in the same transaction as the caller. The new
     * expiry counts from now, not from the old expiry, so each rotation grants a full TTL again.
     */
    private RotateResult rotateSession(RefreshTokenSession current, Date now, HttpServletRequest request) {
        String newToken = generateRawToken();
        Date newExpiresAt = new Date(now.getTime() + refreshTtlDays * 24L * 60L * 60L * 1000L);

        current.setRevokedAt(now);
        current.setLastUsedAt(now);
        repository.save(current);

        RefreshTokenSession rotated = new RefreshTokenSession();
        rotated.setUserId(current.getUserId());
        rotated.setDeviceId(current.getDeviceId());
        rotated.setTokenHash(hash(newToken));
        rotated.setCreatedAt(now);
        rotated.setLastUsedAt(now);
        rotated.setExpiresAt(newExpiresAt);
        rotated.setRotatedFromId(current.getId());
        rotated.setIpAddress(resolveClientIp(request));
        rotated.setUserAgent(resolveUserAgent(request));

        repository.save(rotated);
        return new RotateResult(newToken, newExpiresAt, current.getUserId(), current.getDeviceId());
    }

    /**
     * Follows rotatedFromId links forward, at most 16 hops, and returns the first row that is
     * neither revoked nor expired. It returns null when the chain ends or is longer than 16 rows.
     */
    private RefreshTokenSession findLiveSuccessor(RefreshTokenSession from, Date now) {
        RefreshTokenSession node = from;
        for (int i = 0; i < 16; i++) {
            RefreshTokenSession next = repository.findByRotatedFromId(node.getId()).orElse(null);
            if (next == null) {
                return null;
            }

            boolean alive = next.getRevokedAt() == null
                    && (next.getExpiresAt() == null || next.getExpiresAt().after(now));
            if (alive) {
                return next;
            }
            node = next;
        }
        return null;
    }

    @Transactional
    public int revokeByUserAndDevice(UUID userId, String deviceId) {
        // Unlike issue, a null or blank device here revokes nothing and returns 0 instead of
        // matching the empty device id.
        if (userId == null || deviceId == null || deviceId.isBlank()) {
            return 0;
        }
        return revokeByUserAndDeviceInternal(userId, normalizeDeviceId(deviceId), new Date(), false);
    }
    @Transactional
    public int revokeByRefreshToken(UUID userId, String refreshToken) {
        if (refreshToken == null || refreshToken.isBlank()) {
            return 0;
        }

        Optional<RefreshTokenSession> opt = repository.findByTokenHash(hash(refreshToken));
        if (opt.isEmpty()) {
            return 0;
        }

        RefreshTokenSession session = opt.get();
        // A null userId skips the ownership check, so any matching token is revoked.
        if (userId != null && !userId.equals(session.getUserId())) {
            return 0;
        }

        // Already revoked rows return 0, so the result counts only rows this call changed.
        if (session.getRevokedAt() != null) {
            return 0;
        }

        session.setRevokedAt(new Date());
        repository.save(session);
        return 1;
    }

    @Transactional
    public int revokeAllForUser(UUID userId) {
        if (userId == null) {
            return 0;
        }
        return revokeAllForUserInternal(userId, new Date(), false);
    }

    /**
     * Shared by issue and the public revoke, both with markCompromised false.
     * revokeAllForUserInternal does the same per user, and the replay path calls it with true.
     */
    private int revokeByUserAndDeviceInternal(UUID userId, String deviceId, Date now, boolean markCompromised) {
        List<RefreshTokenSession> sessions = repository.findByUserIdAndDeviceIdAndRevokedAtIsNull(userId, deviceId);
        if (sessions.isEmpty()) {
            return 0;
        }

        for (RefreshTokenSession s : sessions) {
            s.setRevokedAt(now);
            if (markCompromised) {
                s.setCompromised(true);
            }
        }
        repository.saveAll(sessions);
        return sessions.size();
    }

    private int revokeAllForUserInternal(UUID userId, Date now, boolean markCompromised) {
        List<RefreshTokenSession> sessions = repository.findByUserIdAndRevokedAtIsNull(userId);
        if (sessions.isEmpty()) {
            return 0;
        }

        for (RefreshTokenSession s : sessions) {
            s.setRevokedAt(now);
            if (markCompromised) {
                s.setCompromised(true);
            }
        }
        repository.saveAll(sessions);
        return sessions.size();
    }

    private String generateRawToken() {
        // At least 32 random bytes are used even if configured lower. The default 64 bytes encode
        // to 86 URL-safe Base64 characters without padding.
        byte[] bytes = new byte[Math.max(32, refreshTokenBytes)];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Hashes the token followed by a colon and the pepper, with a null pepper read as empty, then
     * returns the SHA-256 digest as 64 lowercase hex characters.
     */
    private String hash(String refreshToken) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String raw = refreshToken + ":" + Objects.requireNonNullElse(refreshTokenPepper, "");
            byte[] hash = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static String normalizeDeviceId(String deviceId) {
        return deviceId == null ? "" : deviceId.trim();
    }

    private static String resolveClientIp(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        return ClientIpResolver.resolve(request);
    }

    private static String resolveUserAgent(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String ua = request.getHeader("User-Agent");
        // A missing or blank header is stored as null rather than an empty string.
        return (ua == null || ua.isBlank()) ? null : ua.trim();
    }
}
