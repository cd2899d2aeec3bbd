/*
 * Keeps two in-memory Caffeine caches: one lists single revoked tokens, the other holds a
 * revocation timestamp per user. Both are bounded in size and age, so entries can drop out through
 * eviction or expiry and are not kept across restarts.
 */
package com.eldanix.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TokenBlacklistService {

    private final Cache<String, Long> blacklistedTokens;
    private final Cache<UUID, Long> revokedAtByUser;

    public TokenBlacklistService(
            @Value("${security.tokens.blacklist.max-size:50000}") long blacklistMaxSize,
            @Value("${security.tokens.blacklist.expire-after-days:30}") long blacklistExpireAfterDays,
            @Value("${security.tokens.revoke.max-size:200000}") long revokeMaxSize,
            @Value("${security.tokens.revoke.expire-after-days:30}") long revokeExpireAfterDays
    ) {
        // Blacklist entries expire a fixed time after being written. User timestamps expire only
        // after going unread that long, because each read renews them.
        this.blacklistedTokens = Caffeine.newBuilder()
                .maximumSize(blacklistMaxSize)
                .expireAfterWrite(Duration.ofDays(blacklistExpireAfterDays))
                .build();

        this.revokedAtByUser = Caffeine.newBuilder()
                .maximumSize(revokeMaxSize)
                .expireAfterAccess(Duration.ofDays(revokeExpireAfterDays))
                .build();
    }

    public void blacklistToken(String token) {
        if (token == null || token.isBlank()) return;
        // Stores 0, which isTokenBlacklisted treats as having no own expiry, so the entry lasts
        // until the cache drops it.
        blacklistedTokens.put(token, 0L);
    }

    public void blacklistToken(String token, long expiresAtEpochMillis) {
        if (token == null || token.isBlank()) return;
        blacklistedTokens.put(token, expiresAtEpochMillis);
    }

    public boolean isTokenBlacklisted(String token) {
        if (token == null || token.isBlank()) return false;
        Long expiresAt = blacklistedTokens.getIfPresent(token);
        if (expiresAt == null) return false;
        // 0 marks an entry without its own expiry
        if (expiresAt != 0 && expiresAt < System.currentTimeMillis()) {
            blacklistedTokens.invalidate(token);
            return false;
        }
        return true;
    }

    public void storeTokenForUser(UUID userId, String token) {}

    public void blacklistAllTokensForUser(UUID userId) {
        if (userId == null) return;
        // Records the current time in milliseconds. getTokensRevokedAt returns it, or 0 when the
        // user has no entry.
        revokedAtByUser.put(userId, System.currentTimeMillis());
    }

    public long getTokensRevokedAt(UUID userId) {
        if (userId == null) return 0L;
        Long ts = revokedAtByUser.getIfPresent(userId);
        return ts != null ? ts : 0L;
    }
}
