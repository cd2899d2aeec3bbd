/*
 * Keeps one workspace focus per server. The local repository row, keyed by the normalized server
 * URL, is the durable copy, and each update or clear is mirrored to the server through the remote
 * focus client. Local writes happen first and remote failures are swallowed, so focus keeps
 * working offline. Reads only ever consult the local row.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.DesktopFocusContext;
import com.eldanix.desktop.model.DesktopFocusContextRepository;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopWorkspaceFocusService {
    private final DesktopFocusContextRepository repo;
    private final DesktopRemoteFocusClient remoteClient;

    public Optional<DesktopFocusStateDTO> get(String serverUrl) {
        String base = normalizeServerUrl(serverUrl);
        if (base == null) {
            return Optional.empty();
        }
        return repo.findByServerUrl(base).map(this::toDto);
    }

    public DesktopFocusStateDTO update(DesktopFocusUpdateRequestDTO req) {
        if (req == null || req.getServerUrl() == null || req.getServerUrl().isBlank()) {
            throw new IllegalArgumentException("serverUrl is required");
        }
        String base = normalizeServerUrl(req.getServerUrl());
        UUID workspaceId = req.getWorkspaceId();
        UUID itemId = req.getItemId();
        // Reuses this server's existing row or starts a new one. Both ids are overwritten, so a
        // null workspaceId or itemId in the request clears the stored value.
        DesktopFocusContext ctx = repo.findByServerUrl(base).orElseGet(() -> DesktopFocusContext.builder()
                .serverUrl(base)
                .build());
        ctx.setWorkspaceId(workspaceId);
        ctx.setItemId(itemId);
        ctx.setUpdatedAt(Instant.now());
        DesktopFocusContext saved = repo.save(ctx);
        try {
            // A null workspace means no focus, so the server is told to clear rather than being
            // sent a push.
            if (workspaceId != null) {
                remoteClient.pushFocus(base, workspaceId, itemId);
            } else {
                remoteClient.clearFocus(base);
            }
        } catch (Exception ignored) {
            // Offline / server unavailable; the local state is still saved.
        }
        return toDto(saved);
    }

    public void clear(String serverUrl) {
        String base = normalizeServerUrl(serverUrl);
        if (base == null) {
            return;
        }
        // Local delete and remote clear are guarded separately, so a failure in one does not stop
        // the other.
        try {
            repo.deleteByServerUrl(base);
        } catch (Exception ignored) {
            // ignore
        }
        try {
            remoteClient.clearFocus(base);
        } catch (Exception ignored) {
            // ignore
        }
    }

    private DesktopFocusStateDTO toDto(DesktopFocusContext c) {
        Date updated = c.getUpdatedAt() == null ? null : Date.from(c.getUpdatedAt());
        return new DesktopFocusStateDTO(c.getServerUrl(), c.getWorkspaceId(), c.getItemId(), updated);
    }

    private static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        String s = serverUrl.trim();
        if (s.isEmpty()) {
            return null;
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return Objects.requireNonNull(s);
    }
}
