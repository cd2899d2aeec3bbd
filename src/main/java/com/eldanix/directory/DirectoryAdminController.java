/*
 * Exposes a POST endpoint that runs directory synchronization, but only once
 * AdminAuthController.me accepts the request's admin session. Any non-2xx reply from that check
 * goes back to the caller unchanged. On success the sync result is returned with a success flag.
 */
package com.eldanix.directory;

import com.eldanix.config.AdminAuthController;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Административный запуск синхронизации каталога. Доступен только при
 * действующей сессии администратора (см. {@link AdminAuthController#me}).
 */
@RestController
@RequestMapping("/api/admin/directory")
public class DirectoryAdminController {

    private final DirectorySyncService sync;
    private final AdminAuthController adminAuth;

    public DirectoryAdminController(DirectorySyncService sync, AdminAuthController adminAuth) {
        this.sync = sync;
        this.adminAuth = adminAuth;
    }

    @PostMapping("/sync")
    public ResponseEntity<?> sync(HttpServletRequest request) {
        ResponseEntity<?> me = adminAuth.me(request);
        if (!me.getStatusCode().is2xxSuccessful()) {
            return me;
        }
        // The sync runs inside the request, so the response is sent only after sync() returns.
        DirectorySyncService.SyncResult result = sync.sync();
        return ResponseEntity.ok(Map.of("success", true, "result", result));
    }
}
