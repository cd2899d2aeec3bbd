/*
 * Moves large JSON text columns out of the database into file storage and resolves them back. Each
 * maybeExternalize method returns either the original string or a marker from
 * ExternalPayloadMarker after writing the UTF-8 bytes through ContentStorageService under a key
 * derived from the row id; any refusal or storage failure keeps the text inline. resolveIfExternal
 * reverses this through an optional Caffeine cache keyed by marker string, which init builds once
 * from config.
 */
package com.eldanix.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.config.ExternalConfig;
import com.eldanix.exception.ExternalPayloadLoadException;
import com.eldanix.model.FileStorageType;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Externalizes very large TEXT columns (e.g. Changes → change_log.data, Versions History → versions_history.snapshot_json)
 * to local filesystem or S3 and returns a small marker string to store in DB instead.
 *
 * Marker format (stored in DB):
 * - `__EXTERNAL_PAYLOAD__|LOCAL|<relativeKeyPath>`
 * - `__EXTERNAL_PAYLOAD__|S3|<s3ObjectKeyPath>`
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class ExternalLargeTextStorageService {
    private static final String CHANGELOG_KEY_PREFIX = "changelog-";
    private static final String VERSION_HISTORY_KEY_PREFIX = "versionshistory-";

    private final ExternalConfig config;
    private final ContentStorageService contentStorageService;

    /**
     * Optional shared read-cache for resolved external payloads (json strings), keyed by marker.
     * Null when the large-text read cache is disabled in config.
     */
    private volatile Cache<String, String> resolvedPayloadCache;

    /**
     * Runs once after injection; while the cache field is null, reads go straight to storage.
     */
    @PostConstruct
    public void init() {
        if (!config.isExternalReadCacheLargeTextEnabled()) {
            resolvedPayloadCache = null;
            return;
        }
        // Both limits are floored at 1, so zero or negative config yields a 1-byte cache or a
        // 1-second TTL.
        long maxBytes = Math.max(1L, config.getExternalReadCacheLargeTextMaxBytes());
        Duration ttl = Duration.ofSeconds(Math.max(1L, config.getExternalReadCacheLargeTextTtlSeconds()));

        // Entries are weighed by approximate string memory and expire after the TTL passes without
        // a read or write.
        resolvedPayloadCache = Caffeine.newBuilder()
                .expireAfterAccess(ttl)
                .maximumWeight(maxBytes)
                .weigher((String k, String v) -> weighString(v))
                .build();
    }

    public String maybeExternalizeChangeLogData(UUID changeLogId, String dataJson) {
        if (dataJson == null) return null;
        // Already-externalized values pass through, so calling this twice never nests markers.
        if (ExternalPayloadMarker.isMarker(dataJson)) return dataJson;
        if (!config.isSyncChangelogPayloadExternalEnabled()) return dataJson;
        if (changeLogId == null) return dataJson;

        byte[] bytes = dataJson.getBytes(StandardCharsets.UTF_8);
        // The threshold compares UTF-8 bytes, not characters; shorter text stays in the row.
        if (bytes.length < config.getSyncChangelogPayloadExternalMinBytes()) return dataJson;

        FileStorageType storageType = effectiveStorageType(config.getSyncChangelogPayloadExternalStorageType());
        // S3 is used only when AWS is enabled; otherwise a warning is logged and the data stays
        // inline.
        if (storageType == FileStorageType.S3 && !config.isUseAws()) {
            log.warn("sync.changelog.payload.external.enabled=true but use.aws=false; keeping change_log.data in DB");
            return dataJson;
        }

        // The key depends only on the id, e.g. changelog-<uuid>.json, so the same row always
        // targets the same object.
        String key = buildChangeLogKey(changeLogId);
        try {
            contentStorageService.saveFileBytesAs(bytes, key, storageType);
            return ExternalPayloadMarker.build(storageType, key);
        } catch (Exception e) {
            log.warn("Failed to externalize change_log.data for id={} to {} (keeping in DB): {}", changeLogId, storageType, e.toString());
            return dataJson;
        }
    }

    /**
     * Same steps as maybeExternalizeChangeLogData, using the versions-history switch, threshold,
     * storage type and key prefix.
     */
    public String maybeExternalizeVersionHistorySnapshot(UUID versionHistoryId, String snapshotJson) {
        if (snapshotJson == null) return null;
        if (ExternalPayloadMarker.isMarker(snapshotJson)) return snapshotJson;
        if (!config.isVersionsHistorySnapshotExternalEnabled()) return snapshotJson;
        if (versionHistoryId == null) return snapshotJson;

        byte[] bytes = snapshotJson.getBytes(StandardCharsets.UTF_8);
        if (bytes.length < config.getVersionsHistorySnapshotExternalMinBytes()) return snapshotJson;

        FileStorageType storageType = effectiveStorageType(config.getVersionsHistorySnapshotExternalStorageType());
        if (storageType == FileStorageType.S3 && !config.isUseAws()) {
            log.warn("versions.history.snapshot.external.enabled=true but use.aws=false; keeping versions_history.snapshot_json in DB");
            return snapshotJson;
        }

        String key = buildVersionHistorySnapshotKey(versionHistoryId);
        try {
            contentStorageService.saveFileBytesAs(bytes, key, storageType);
            return ExternalPayloadMarker.build(storageType, key);
        } catch (Exception e) {
            log.warn("Failed to externalize versions_history.snapshot_json for id={} to {} (keeping in DB): {}", versionHistoryId, storageType, e.toString());
            return snapshotJson;
        }
    }

    /**
     * If the input is an external marker, loads and returns the real payload string.
     * Otherwise returns the input as-is.
     */
    public String resolveIfExternal(String maybeMarkerOrJson) {
        if (maybeMarkerOrJson == null) return null;
        Optional<ExternalPayloadMarker.Pointer> pointerOpt = ExternalPayloadMarker.parse(maybeMarkerOrJson);
        // Anything that is not a well-formed marker, including a prefixed value with an unknown
        // storage type or empty key, is returned unchanged.
        if (pointerOpt.isEmpty()) return maybeMarkerOrJson;

        // Read once so the whole call uses one cache reference.
        Cache<String, String> cache = this.resolvedPayloadCache;
        if (cache != null) {
            String cached = cache.getIfPresent(maybeMarkerOrJson);
            if (cached != null) {
                return cached;
            }
        }

        ExternalPayloadMarker.Pointer pointer = pointerOpt.get();
        try {
            Optional<byte[]> bytesOpt = contentStorageService.loadFileBytes(pointer.key(), pointer.storageType());
            // A missing object is an error rather than an empty payload, since the row holds only
            // the marker.
            if (bytesOpt.isEmpty()) {
                throw new ExternalPayloadLoadException("External payload not found for marker: " + maybeMarkerOrJson);
            }
            String payload = new String(bytesOpt.get(), StandardCharsets.UTF_8);
            if (cache != null) {
                cache.put(maybeMarkerOrJson, payload);
            }
            return payload;
        } catch (ExternalPayloadLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new ExternalPayloadLoadException("Failed to load external payload for marker: " + maybeMarkerOrJson, e);
        }
    }

    private static int weighString(String value) {
        // Counts two bytes per char plus 64, e.g. 1,000 chars weigh 2,064 and null weighs 64; huge
        // strings clamp to Integer.MAX_VALUE so the int cast cannot go negative.
        if (value == null) return 64;
        long bytes = (long) value.length() * 2L + 64L;
        if (bytes > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) bytes;
    }

    private FileStorageType effectiveStorageType(String configuredStorageType) {
        // Order: the per-column setting, else the global storage type, else LOCAL; names are
        // trimmed and matched case-insensitively.
        String candidate = configuredStorageType == null ? "" : configuredStorageType.trim();
        if (candidate.isBlank()) {
            candidate = config.getStorageType() == null ? "LOCAL" : config.getStorageType().trim();
        }
        try {
            return FileStorageType.valueOf(candidate.toUpperCase());
        } catch (IllegalArgumentException e) {
            String fallback = (config.getStorageType() == null ? "LOCAL" : config.getStorageType().trim()).toUpperCase();
            log.warn("Invalid storageType '{}'; falling back to file.storage.type={}", candidate, fallback);
            return FileStorageType.valueOf(fallback);
        }
    }

    private String buildChangeLogKey(UUID changeLogId) {
        return CHANGELOG_KEY_PREFIX + changeLogId + ".json";
    }

    private String buildVersionHistorySnapshotKey(UUID versionHistoryId) {
        return VERSION_HISTORY_KEY_PREFIX + versionHistoryId + ".json";
    }
}
