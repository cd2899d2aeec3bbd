/*
 * Stores one download decision per server URL and attachment id. Requests are validated and the
 * URL normalized before any lookup, and invalid input returns empty, null or nothing instead of
 * throwing.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;
import com.eldanix.desktop.model.DesktopAttachmentDownloadDecisionRepository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopAttachmentDecisionService {

    private final DesktopAttachmentDownloadDecisionRepository repo;

    public Optional<DesktopAttachmentDownloadDecision.Decision> getDecision(String serverUrl, UUID attachmentId) {
        String base = normalize(serverUrl);
        // A blank URL or null id gives an empty result without querying the repository.
        if (base.isBlank() || attachmentId == null) return Optional.empty();
        return repo.findByServerUrlAndAttachmentId(base, attachmentId)
                .map(DesktopAttachmentDownloadDecision::getDecision);
    }

    public DesktopAttachmentDecisionDTO upsert(DesktopAttachmentDecisionUpdateRequestDTO req) {
        // Id, URL and decision are required; any missing one returns null, which the controller
        // turns into a bad request.
        if (req == null || req.attachmentId() == null) return null;
        String base = normalize(req.serverUrl());
        if (base.isBlank()) return null;
        DesktopAttachmentDownloadDecision.Decision d = req.decision();
        if (d == null) return null;

        // Reuses the existing row for this server and attachment, so an upsert replaces the
        // earlier decision and note.
        DesktopAttachmentDownloadDecision row = repo.findByServerUrlAndAttachmentId(base, req.attachmentId())
                .orElseGet(DesktopAttachmentDownloadDecision::new);

        row.setServerUrl(base);
        row.setWorkspaceId(req.workspaceId());
        row.setAttachmentId(req.attachmentId());
        row.setDecision(d);
        row.setNote(safeNote(req.note()));
        // Setting a decision counts as using it; updatedAt is not set here.
        row.setLastUsedAt(Instant.now());

        repo.save(row);
        return toDto(row);
    }

    /**
     * Only refreshes the last-use time of an existing decision and never creates one.
     */
    public void touchUsed(String serverUrl, UUID attachmentId) {
        String base = normalize(serverUrl);
        if (base.isBlank() || attachmentId == null) return;
        DesktopAttachmentDownloadDecision row = repo.findByServerUrlAndAttachmentId(base, attachmentId).orElse(null);
        if (row == null) return;
        row.setLastUsedAt(Instant.now());
        repo.save(row);
    }

    public List<DesktopAttachmentDecisionDTO> list(String serverUrl) {
        String base = normalize(serverUrl);
        if (base.isBlank()) return List.of();
        // Newest-updated decisions come first.
        return repo.findByServerUrlOrderByUpdatedAtDesc(base).stream().map(this::toDto).toList();
    }

    public void delete(String serverUrl, UUID attachmentId) {
        String base = normalize(serverUrl);
        if (base.isBlank() || attachmentId == null) return;
        repo.deleteByServerUrlAndAttachmentId(base, attachmentId);
    }

    private DesktopAttachmentDecisionDTO toDto(DesktopAttachmentDownloadDecision row) {
        return new DesktopAttachmentDecisionDTO(
                row.getServerUrl(),
                row.getWorkspaceId(),
                row.getAttachmentId(),
                row.getDecision(),
                row.getNote(),
                row.getUpdatedAt(),
                row.getLastUsedAt()
        );
    }

    private static String normalize(String serverUrl) {
        String s = serverUrl == null ? "" : serverUrl.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Line breaks become spaces and the text is trimmed; blank notes become null and longer notes
     * are cut to 1000 characters.
     */
    private static String safeNote(String note) {
        if (note == null) return null;
        String s = note.replaceAll("\r|\n", " ").trim();
        if (s.isBlank()) return null;
        if (s.length() > 1000) s = s.substring(0, 1000);
        return s;
    }
}
