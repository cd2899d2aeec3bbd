/*
 * Stores download preferences keyed by a normalized server URL plus a workspace id, using the
 * repository, and is active only under the desktop profile. Each public method normalizes the URL
 * first, so a stored row and a later lookup match even when one side had outer spaces or trailing
 * slashes. When nothing is stored, reads fall back to 50 MiB (52,428,800 bytes) and 200 MiB
 * (209,715,200 bytes), and upsert seeds new rows with the same numbers.
 */
package com.eldanix.desktop.download;

import com.eldanix.desktop.model.DesktopWorkspaceDownloadPrefs;
import com.eldanix.desktop.model.DesktopWorkspaceDownloadPrefsRepository;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopWorkspaceDownloadPrefsService {

    private final DesktopWorkspaceDownloadPrefsRepository repo;

    /**
     * Has three outcomes: a blank URL or null id gives ON_DEMAND defaults, a missing row gives
     * DOCS_AUTO defaults, and otherwise the stored values are returned. Both fallbacks stamp
     * updatedAt with the current time, so that value changes on every call.
     */
    public DesktopWorkspaceDownloadPrefsDTO getEffective(String serverUrl, UUID workspaceId) {
        String s = normalizeServerUrl(serverUrl);
        if (s.isBlank() || workspaceId == null) {
            return DesktopWorkspaceDownloadPrefsDTO.builder()
                    .serverUrl(s)
                    .workspaceId(workspaceId)
                    .mode(DesktopWorkspaceDownloadPrefs.Mode.ON_DEMAND)
                    .autoDocsMaxBytes(50L * 1024L * 1024L)
                    .askAboveBytes(200L * 1024L * 1024L)
                    .updatedAt(Instant.now())
                    .build();
        }

        DesktopWorkspaceDownloadPrefs p = repo.findByServerUrlAndWorkspaceId(s, workspaceId).orElse(null);
        if (p == null) {
            return DesktopWorkspaceDownloadPrefsDTO.builder()
                    .serverUrl(s)
                    .workspaceId(workspaceId)
                    .mode(DesktopWorkspaceDownloadPrefs.Mode.DOCS_AUTO)
                    .autoDocsMaxBytes(50L * 1024L * 1024L)
                    .askAboveBytes(200L * 1024L * 1024L)
                    .updatedAt(Instant.now())
                    .build();
        }

        return DesktopWorkspaceDownloadPrefsDTO.builder()
                .serverUrl(p.getServerUrl())
                .workspaceId(p.getWorkspaceId())
                .mode(p.getMode())
                .autoDocsMaxBytes(p.getAutoDocsMaxBytes())
                .askAboveBytes(p.getAskAboveBytes())
                .updatedAt(p.getUpdatedAt())
                .build();
    }

    /**
     * Returns an empty list for a blank URL; otherwise it maps rows in the order the repository
     * query yields them, with no re-sorting here.
     */
    public List<DesktopWorkspaceDownloadPrefsDTO> list(String serverUrl) {
        String s = normalizeServerUrl(serverUrl);
        if (s.isBlank()) return List.of();
        return repo.findByServerUrlOrderByUpdatedAtDesc(s)
                .stream()
                .map(p -> DesktopWorkspaceDownloadPrefsDTO.builder()
                        .serverUrl(p.getServerUrl())
                        .workspaceId(p.getWorkspaceId())
                        .mode(p.getMode())
                        .autoDocsMaxBytes(p.getAutoDocsMaxBytes())
                        .askAboveBytes(p.getAskAboveBytes())
                        .updatedAt(p.getUpdatedAt())
                        .build())
                .toList();
    }

    /**
     * Creates or edits the row for this URL and workspace, applying only the fields the request
     * sets; a blank URL or null id is rejected with IllegalArgumentException.
     */
    public DesktopWorkspaceDownloadPrefsDTO upsert(DesktopWorkspaceDownloadPrefsUpdateRequestDTO req) {
        String s = normalizeServerUrl(req.getServerUrl());
        UUID ws = req.getWorkspaceId();
        if (s.isBlank() || ws == null) {
            throw new IllegalArgumentException("serverUrl/workspaceId required");
        }

        DesktopWorkspaceDownloadPrefs p = repo.findByServerUrlAndWorkspaceId(s, ws)
                .orElseGet(() -> DesktopWorkspaceDownloadPrefs.builder()
                        .serverUrl(s)
                        .workspaceId(ws)
                        .mode(DesktopWorkspaceDownloadPrefs.Mode.DOCS_AUTO)
                        .autoDocsMaxBytes(50L * 1024L * 1024L)
                        .askAboveBytes(200L * 1024L * 1024L)
                        .build());

        if (req.getMode() != null) p.setMode(req.getMode());
        // Limits of zero or below are ignored, so sending 0 keeps the current value, or for a new
        // row the seeded 50 MiB or 200 MiB.
        if (req.getAutoDocsMaxBytes() != null && req.getAutoDocsMaxBytes() > 0) {
            p.setAutoDocsMaxBytes(req.getAutoDocsMaxBytes());
        }
        if (req.getAskAboveBytes() != null && req.getAskAboveBytes() > 0) {
            p.setAskAboveBytes(req.getAskAboveBytes());
        }
        p.setUpdatedAt(Instant.now());

        // The DTO is built from the instance the repository returns, so it reflects the saved
        // state.
        p = repo.save(p);
        return DesktopWorkspaceDownloadPrefsDTO.builder()
                .serverUrl(p.getServerUrl())
                .workspaceId(p.getWorkspaceId())
                .mode(p.getMode())
                .autoDocsMaxBytes(p.getAutoDocsMaxBytes())
                .askAboveBytes(p.getAskAboveBytes())
                .updatedAt(p.getUpdatedAt())
                .build();
    }

    /**
     * Does nothing for a blank URL or null id; after a delete, getEffective reports DOCS_AUTO
     * defaults again.
     */
    public void reset(String serverUrl, UUID workspaceId) {
        String s = normalizeServerUrl(serverUrl);
        if (s.isBlank() || workspaceId == null) return;
        repo.deleteByServerUrlAndWorkspaceId(s, workspaceId);
    }

    /**
     * Maps null to an empty string, trims outer whitespace, then strips every trailing slash, so "
     * srv// " becomes "srv" and "/" becomes blank, which callers treat as missing.
     */
    static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null) return "";
        String s = serverUrl.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
