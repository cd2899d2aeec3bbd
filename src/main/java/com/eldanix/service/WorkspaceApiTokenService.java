/*
 * Issues, checks and manages workspace API tokens. Each token is a fixed prefix plus 32 random
 * letters and digits. Only its SHA-256 hex hash and a short visible prefix are stored, and the raw
 * value goes back to the caller once in CreateTokenResult. Validation hashes the presented value,
 * looks the hash up through the repository and rejects revoked or expired rows before stamping the
 * last-used time. Scopes are normalized on creation, so every stored scope list starts with read.
 * Revocation and the owner lookup check the workspace id, and both listings return only
 * non-revoked tokens of one workspace.
 */
package com.eldanix.service;

import com.eldanix.model.WorkspaceApiToken;
import com.eldanix.repository.WorkspaceApiTokenRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сервис для управления API-токенами целого воркспейса.
 * Токены имеют префикс "layers_ws_".
 */
@Service
public class WorkspaceApiTokenService {

    private static final String TOKEN_PREFIX = "layers_ws_";
    /**
     * 32 characters drawn from a 62-symbol alphabet give roughly 190 bits of randomness.
     */
    private static final int RANDOM_LENGTH = 32;
    /**
     * One shared instance serves every call to generateRandomString.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final WorkspaceApiTokenRepository repository;

    public WorkspaceApiTokenService(WorkspaceApiTokenRepository repository) {
        this.repository = repository;
    }

    // ==================== Генерация ====================

    /**
     * Создать новый токен (возвращает raw-значение, видимое один раз).
     * @return пара [rawToken, entity]
     */
    @Transactional
    public CreateTokenResult generateToken(UUID workspaceId, UUID userId, String name, String scopes, Integer expiresInDays) {
        // A null, zero or negative day count becomes null, which the overload below treats as no
        // expiry; for example 30 becomes a 30-day Duration, while 0 leaves expiresAt unset.
        Duration expiresIn = (expiresInDays != null && expiresInDays > 0)
                ? Duration.ofDays(expiresInDays)
                : null;
        return generateToken(workspaceId, userId, name, scopes, expiresIn);
    }

    @Transactional
    public CreateTokenResult generateToken(UUID workspaceId, UUID userId, String name, String scopes, Duration expiresIn) {
        // Only the hash of the full prefixed value is persisted, so the raw token cannot be read
        // back later, and validateToken must hash the same full string to find the row.
        String randomPart = generateRandomString(RANDOM_LENGTH);
        String rawToken = TOKEN_PREFIX + randomPart;
        String tokenHash = sha256(rawToken);
        // Визуальный префикс для отображения
        String visiblePrefix = rawToken.substring(0, Math.min(12, rawToken.length()));

        WorkspaceApiToken entity = new WorkspaceApiToken();
        entity.setId(UUID.randomUUID());
        entity.setWorkspaceId(workspaceId);
        entity.setUserId(userId);
        entity.setName(name);
        entity.setTokenPrefix(visiblePrefix);
        entity.setTokenHash(tokenHash);
        entity.setScopes(normalizeScopes(scopes));
        entity.setCreatedAt(new Date());
        entity.setIsRevoked(false);

        // A zero or negative Duration is ignored like null, so the token gets no expiresAt and
        // validateToken never treats it as expired.
        if (expiresIn != null && !expiresIn.isZero() && !expiresIn.isNegative()) {
            Date expiresAt = new Date(System.currentTimeMillis() + expiresIn.toMillis());
            entity.setExpiresAt(expiresAt);
        }

        // If save throws, the exception leaves the method and the caller never receives the raw
        // token.
        repository.save(entity);

        return new CreateTokenResult(rawToken, entity);
    }

    private static final Set<String> KNOWN_SCOPES = Set.of("read", "write", "admin");

    /**
     * "read" всегда присутствует. Каждый остальной scope проверяется по списку
     * известных: неизвестный отвергается исключением.
     */
    public static String normalizeScopes(String scopes) {
        // Null or blank input yields just read. Otherwise the text is split on commas, and each
        // piece is trimmed and lower-cased, with empty pieces skipped. LinkedHashSet keeps
        // first-seen order without duplicates, so " Write, READ,,admin" becomes read,write,admin.
        if (scopes == null || scopes.isBlank()) return "read";
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        normalized.add("read");
        for (String raw : scopes.split(",")) {
            String value = raw.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) continue;
            // The message carries the trimmed original spelling, so "Delete" fails with
            // UNKNOWN_TOKEN_SCOPE: Delete, and generateToken saves nothing for that call.
            if (!KNOWN_SCOPES.contains(value)) {
                throw new IllegalArgumentException("UNKNOWN_TOKEN_SCOPE: " + raw.trim());
            }
            normalized.add(value);
        }
        return String.join(",", normalized);
    }

    /**
     * Pairs the raw token with the saved entity; the caller can read the raw value only here.
     */
    public record CreateTokenResult(String rawToken, WorkspaceApiToken entity) {}

    // ==================== Валидация ====================

    /**
     * Найти токен по raw-значению заголовка.
     * Возвращает WorkspaceApiToken если токен активен и не истёк, иначе empty.
     * Автоматически обновляет last_used_at при успешной валидации.
     */
    @Transactional
    public java.util.Optional<WorkspaceApiToken> validateToken(String rawToken) {
        // Values without the workspace prefix are rejected before any hashing or repository
        // lookup.
        if (rawToken == null || !rawToken.startsWith(TOKEN_PREFIX)) {
            return java.util.Optional.empty();
        }
        String tokenHash = sha256(rawToken);
        var opt = repository.findByTokenHash(tokenHash);
        if (opt.isEmpty()) return java.util.Optional.empty();
        WorkspaceApiToken token = opt.get();
        if (Boolean.TRUE.equals(token.getIsRevoked())) return java.util.Optional.empty();
        // The strict before-now check lets a token whose expiresAt equals the current millisecond
        // still pass; a null expiresAt means no expiry.
        if (token.getExpiresAt() != null && token.getExpiresAt().before(new Date())) {
            return java.util.Optional.empty();
        }
        // Обновляем last_used_at
        token.setLastUsedAt(new Date());
        // Every successful validation writes the row, so each accepted token costs one save in
        // addition to the lookup.
        repository.save(token);
        return java.util.Optional.of(token);
    }

    // ==================== Управление токенами ====================

    /**
     * Отозвать токен (revoke). Возвращает true если токен найден и отозван.
     */
    @Transactional
    public boolean revokeToken(UUID tokenId, UUID workspaceId) {
        var opt = repository.findById(tokenId);
        if (opt.isEmpty()) return false;
        WorkspaceApiToken token = opt.get();
        // A token from another workspace is reported exactly like a missing one, so callers cannot
        // tell the two apart; revoking an already revoked token still returns true.
        if (!token.getWorkspaceId().equals(workspaceId)) return false;
        token.setIsRevoked(true);
        repository.save(token);
        return true;
    }

    /**
     * Список активных токенов воркспейса.
     */
    public List<WorkspaceApiToken> listTokens(UUID workspaceId) {
        return repository.findByWorkspaceIdAndIsRevokedFalse(workspaceId);
    }

    /**
     * Активные токены воркспейса, которыми владеет данный участник.
     */
    public List<WorkspaceApiToken> listOwnTokens(UUID workspaceId, UUID userId) {
        // Filtering runs in memory over all active tokens of the workspace; tokens with no user id
        // are excluded, and a null userId argument matches nothing.
        return repository.findByWorkspaceIdAndIsRevokedFalse(workspaceId).stream()
                .filter(token -> token.getUserId() != null && token.getUserId().equals(userId))
                .toList();
    }

    /** Владелец токена, если токен принадлежит данному воркспейсу. */
    public java.util.Optional<UUID> ownerOf(UUID tokenId, UUID workspaceId) {
        // Empty when the id is unknown, belongs to another workspace or has a null user id, since
        // Optional.map turns a null result into empty.
        return repository.findById(tokenId)
                .filter(token -> token.getWorkspaceId() != null && token.getWorkspaceId().equals(workspaceId))
                .map(WorkspaceApiToken::getUserId);
    }

    // ==================== Хелперы ====================

    private static String generateRandomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each character uniformly from the alphabet above.
            sb.append(chars.charAt(SECURE_RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // The result is 64 lowercase hex characters, the form stored as tokenHash and searched
            // by findByTokenHash.
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected in practice.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
