/*
 * Reads and writes per-user AI settings stored as one row per user id, with find cached under
 * USER_AI_PROFILE_CACHE and each write evicting that user's entry. The boolean and key lookups
 * derive from find. When no row exists they fall back to false for privilege, empty for the OpenAI
 * key and true for smart paste. Each writer loads the row or builds one with matching defaults,
 * changes only its own fields, stamps updatedAt and saves.
 */
package com.eldanix.service;

import com.eldanix.model.UserAiProfile;
import com.eldanix.repository.UserAiProfileRepository;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class UserAiProfileService {

    public static final String USER_AI_PROFILE_CACHE = "userAiProfileById";

    private final UserAiProfileRepository repo;

    /**
     * Null ids are neither cached nor looked up.
     */
    @Cacheable(cacheNames = USER_AI_PROFILE_CACHE, key = "#userId", condition = "#userId != null")
    @Transactional(readOnly = true)
    public Optional<UserAiProfile> find(UUID userId) {
        if (userId == null) return Optional.empty();
        return repo.findById(userId);
    }

    @Transactional(readOnly = true)
    public boolean isPrivileged(UUID userId) {
        return find(userId).map(UserAiProfile::isPrivileged).orElse(false);
    }

    @Transactional(readOnly = true)
    public Optional<String> findUserOpenAiKey(UUID userId) {
        // The key is trimmed and a blank value counts as absent, so "  abc  " yields "abc" and "
        // " yields empty.
        return find(userId)
                .map(UserAiProfile::getOpenAiApiKey)
                .map(s -> s == null ? "" : s.trim())
                .filter(s -> !s.isBlank());
    }

    @Transactional(readOnly = true)
    public boolean hasUserOpenAiKey(UUID userId) {
        return findUserOpenAiKey(userId).isPresent();
    }

    @Transactional(readOnly = true)
    public boolean isSmartPasteEnabled(UUID userId) {
        return find(userId).map(UserAiProfile::isSmartPasteEnabled).orElse(true);
    }

    @CacheEvict(cacheNames = USER_AI_PROFILE_CACHE, key = "#userId", condition = "#userId != null")
    @Transactional
    public UserAiProfile updateOwn(UUID userId, String openAiApiKey, String mcpSecretKey) {
        if (userId == null) throw new IllegalArgumentException("userId is required");
        UserAiProfile p = repo.findById(userId).orElseGet(() -> newProfile(userId));

        // Both secrets are always overwritten, so passing null or blank for one of them clears its
        // stored value.
        String key = normalizeSecret(openAiApiKey);
        String mcp = normalizeSecret(mcpSecretKey);
        p.setOpenAiApiKey(key);
        p.setMcpSecretKey(mcp);
        p.setUpdatedAt(new Date());
        return repo.save(p);
    }

    @CacheEvict(cacheNames = USER_AI_PROFILE_CACHE, key = "#userId", condition = "#userId != null")
    @Transactional
    public UserAiProfile setPrivileged(UUID userId, boolean privileged) {
        if (userId == null) throw new IllegalArgumentException("userId is required");
        // A missing row is created, so privilege can be set for a user who has no profile yet.
        UserAiProfile p = repo.findById(userId).orElseGet(() -> newProfile(userId));
        p.setPrivileged(privileged);
        p.setUpdatedAt(new Date());
        return repo.save(p);
    }

    /**
     * Csak a funkciókapcsolókat írja; a jogosultságot nem érinti (az a {@code setPrivileged} dolga).
     */
    @CacheEvict(cacheNames = USER_AI_PROFILE_CACHE, key = "#userId", condition = "#userId != null")
    @Transactional
    public UserAiProfile patchFeatures(UUID userId, Boolean smartPasteEnabled) {
        if (userId == null) throw new IllegalArgumentException("userId is required");
        // A null smartPasteEnabled leaves the flag as it is, yet the row is still created if
        // missing, stamped and saved.
        UserAiProfile p = repo.findById(userId).orElseGet(() -> newProfile(userId));
        if (smartPasteEnabled != null) {
            p.setSmartPasteEnabled(smartPasteEnabled);
        }
        p.setUpdatedAt(new Date());
        return repo.save(p);
    }

    /**
     * These defaults match the read fallbacks, so creating a row changes no privilege or smart
     * paste answer.
     */
    private static UserAiProfile newProfile(UUID userId) {
        UserAiProfile n = new UserAiProfile();
        n.setUserId(userId);
        n.setPrivileged(false);
        n.setSmartPasteEnabled(true);
        Date now = new Date();
        n.setCreatedAt(now);
        n.setUpdatedAt(now);
        return n;
    }

    /**
     * Maps null or blank input to null and trims the rest; anything longer than 8192 characters
     * keeps only its first 8192.
     */
    private static String normalizeSecret(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isBlank()) return null;
        // hossz felső korlátja
        if (t.length() > 8192) t = t.substring(0, 8192);
        return t;
    }
}
