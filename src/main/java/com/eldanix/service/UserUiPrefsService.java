package com.eldanix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;
import com.eldanix.model.UserUiPref;
import com.eldanix.repository.UserUiPrefRepository;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server-side store for small per-user UI preferences (header layout, chrome flags). Stored per
 * {@code (user, prefKey)} as raw JSON text.
 */
@Service
public class UserUiPrefsService {

    /** A single preference value is small JSON (a few flags, a short layout); cap it hard. */
    private static final int MAX_VALUE_BYTES = 16 * 1024;

    private final UserUiPrefRepository repository;
    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;

    public UserUiPrefsService(
            UserUiPrefRepository repository,
            ObjectMapper objectMapper,
            LoggingService loggingService) {
        this.repository = repository;
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
    }

    /**
     * Every preference row for the user whose key starts with {@code prefix} (blank = all).
     *
     * @return ordered map of {@code prefKey} to its parsed JSON value; rows whose stored text is
     *     not valid JSON are returned as their raw text
     */
    @Transactional(readOnly = true)
    public Map<String, Object> getAll(UUID userId, String prefix) {
        // A null user reads as no preferences rather than failing, unlike put, which rejects it.
        if (userId == null) {
            return Map.of();
        }
        List<UserUiPref> rows =
                prefix == null || prefix.isBlank()
                        ? repository.findByUserId(userId)
                        : repository.findByUserIdAndPrefKeyStartingWith(userId, prefix);
        Map<String, Object> out = new LinkedHashMap<>();
        for (UserUiPref row : rows) {
            out.put(row.getPrefKey(), parseOrRaw(row.getPrefValue()));
        }
        return out;
    }

    /** Upsert one preference. The value must be valid JSON within {@link #MAX_VALUE_BYTES}. */
    @Transactional
    public void put(UUID userId, String prefKey, String rawJsonValue) {
        if (userId == null) {
            throw new IllegalArgumentException("userId required");
        }
        if (prefKey == null || prefKey.isBlank() || prefKey.length() > 191) {
            throw new IllegalArgumentException("prefKey required (max 191 chars)");
        }
        // A null value is stored as the JSON literal null, so it passes the JSON check and reads
        // back as a null entry, not a missing key.
        String value = rawJsonValue == null ? "null" : rawJsonValue;
        // The limit counts UTF-8 bytes, not chars: 6,000 three-byte characters are 18,000 bytes
        // and are rejected.
        if (value.getBytes(StandardCharsets.UTF_8).length > MAX_VALUE_BYTES) {
            throw new IllegalArgumentException("value too large");
        }
        // The value is parsed only to validate it; the caller's original text is what gets stored.
        try {
            objectMapper.readTree(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("value must be valid JSON");
        }

        // Looking up first makes a repeated put update the same row and keep its id.
        Optional<UserUiPref> existing = repository.findByUserIdAndPrefKey(userId, prefKey);
        UserUiPref row =
                existing.orElseGet(
                        () ->
                                UserUiPref.builder()
                                        .id(UUID.randomUUID())
                                        .userId(userId)
                                        .prefKey(prefKey)
                                        .build());
        row.setPrefValue(value);
        row.setUpdatedAt(new Date());
        repository.save(row);
    }

    /** Remove one preference. Idempotent: a missing row is not an error. */
    @Transactional
    public void remove(UUID userId, String prefKey) {
        // Null arguments are a silent no-op here, unlike put.
        if (userId == null || prefKey == null) {
            return;
        }
        repository.deleteByUserIdAndPrefKey(userId, prefKey);
    }

    private Object parseOrRaw(String value) {
        if (value == null) {
            return null;
        }
        try {
            return objectMapper.readValue(value, Object.class);
        } catch (Exception e) {
            // An unreadable stored value is logged and returned as raw text so one bad row does
            // not fail the whole read.
            loggingService.logException(e);
            return value;
        }
    }
}
