/*
 * Tracks downloaded attachment versions in the local cache, keeping one repository row per server
 * URL, attachment and version key. It builds cache paths and version keys and records rows, but
 * never reads or writes cache files itself. touch refreshes access time, while
 * findSupersededVersions and forgetEntry let callers find and drop rows for other versions. Server
 * URLs are normalized before every lookup and save.
 */
package com.eldanix.desktop.download;

import com.eldanix.config.ExternalConfig;
import com.eldanix.desktop.model.DesktopAttachmentCacheEntry;
import com.eldanix.desktop.model.DesktopAttachmentCacheEntryRepository;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Best-effort local cache metadata for downloaded attachment versions.
 *
 * Cache layout (under the file storage location):
 *   desktop-cache/{serverKey}/attachments/{attachmentId}/{versionKey}/{safeFileName}
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopAttachmentCacheService {

    private final ExternalConfig externalConfig;
    private final DesktopAttachmentCacheEntryRepository repo;

    public Path cacheRoot() {
        return Path.of(externalConfig.getFileStorageLocation(), "desktop-cache");
    }

    public String serverKey(String serverUrl) {
        // Use a stable hash to avoid long/unsafe directories.
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl).toLowerCase(Locale.ROOT);
        // Hex hash of the normalized, lowercased URL, so URLs differing only in case map to one
        // directory.
        return Integer.toHexString(s.hashCode());
    }

    public String versionKey(Long attachmentVersion, Long updatedAtEpochMs) {
        // Version wins over timestamp: (7, 12345) gives "v7", (null, 12345) gives "t12345", and
        // (0, null) gives "v0".
        if (attachmentVersion != null && attachmentVersion > 0) return "v" + attachmentVersion;
        if (updatedAtEpochMs != null && updatedAtEpochMs > 0) return "t" + updatedAtEpochMs;
        return "v0";
    }

    /**
     * Returns true if we have cached files for this attachment only for versions other than the given one.
     */
    public boolean hasOnlyOtherVersions(String serverUrl, UUID attachmentId, String versionKey) {
        if (serverUrl == null || attachmentId == null || versionKey == null) return false;
        try {
            var list = repo.findByServerUrlAndAttachmentIdOrderByDownloadedAtDesc(
                    DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl), attachmentId);
            // With no rows this returns false; true needs at least one row and none with the given
            // key. Rows whose key is null count as other versions here, and repository errors give
            // false.
            if (list == null || list.isEmpty()) return false;
            for (var e : list) {
                if (e == null) continue;
                if (versionKey.equals(e.getVersionKey())) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public Path targetPath(String serverUrl, UUID attachmentId, String versionKey, String safeFileName) {
        return cacheRoot()
                .resolve(serverKey(serverUrl))
                .resolve("attachments")
                .resolve(String.valueOf(attachmentId))
                .resolve(versionKey)
                .resolve(safeFileName);
    }

    public void recordCached(
            String serverUrl,
            UUID attachmentId,
            String versionKey,
            String safeFileName,
            String contentType,
            long bytes,
            Path absolutePath
    ) {
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl);
        // Stored relative to cacheRoot(), so absolutePath is expected to lie under that root.
        Path rel = cacheRoot().relativize(absolutePath);

        Instant now = Instant.now();
        // Upsert keyed by normalized URL, attachment and version key. downloadedAt keeps its first
        // value, while lastAccessAt and the other fields are overwritten on each call.
        DesktopAttachmentCacheEntry e = repo.findByServerUrlAndAttachmentIdAndVersionKey(s, attachmentId, versionKey)
                .orElseGet(DesktopAttachmentCacheEntry::new);

        e.setServerUrl(s);
        e.setAttachmentId(attachmentId);
        e.setVersionKey(versionKey);
        e.setFileName(safeFileName);
        e.setContentType(contentType);
        // Negative sizes are stored as 0.
        e.setBytes(Math.max(0L, bytes));
        e.setRelativePath(rel.toString());
        if (e.getDownloadedAt() == null) e.setDownloadedAt(now);
        e.setLastAccessAt(now);

        repo.save(e);
    }

    /**
     * Returns all cached entries for this attachment with a different versionKey than currentVersionKey.
     */
    public List<DesktopAttachmentCacheEntry> findSupersededVersions(
            String serverUrl,
            UUID attachmentId,
            String currentVersionKey
    ) {
        if (serverUrl == null || attachmentId == null || currentVersionKey == null) return List.of();
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl);
        List<DesktopAttachmentCacheEntry> all = repo.findByServerUrlAndAttachmentIdOrderByDownloadedAtDesc(s, attachmentId);
        if (all == null || all.isEmpty()) return List.of();
        List<DesktopAttachmentCacheEntry> superseded = new ArrayList<>();
        for (DesktopAttachmentCacheEntry e : all) {
            if (e == null) continue;
            String vk = e.getVersionKey();
            // Unlike hasOnlyOtherVersions, rows with a null key are skipped here. Results keep the
            // repository's newest-first order, and repository errors propagate.
            if (vk == null) continue;
            if (!currentVersionKey.equals(vk)) {
                superseded.add(e);
            }
        }
        return superseded;
    }

    public void forgetEntry(DesktopAttachmentCacheEntry entry) {
        if (entry == null) return;
        try {
            // Removes only the metadata row; this method does not touch the cached file.
            repo.delete(entry);
        } catch (Exception ignored) {
            // best-effort
        }
    }

    public void touch(String serverUrl, UUID attachmentId, String versionKey) {
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl);
        // Does nothing when no row exists for that key; it never creates one.
        repo.findByServerUrlAndAttachmentIdAndVersionKey(s, attachmentId, versionKey).ifPresent(e -> {
            e.setLastAccessAt(Instant.now());
            repo.save(e);
        });
    }
}
