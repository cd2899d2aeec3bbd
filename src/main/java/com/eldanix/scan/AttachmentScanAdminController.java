/*
 * Exposes admin-only HTTP endpoints for the quarantine: one lists INFECTED scan events newest
 * first, the other marks an attachment clean again. Each handler checks NetworkAdminGuard first
 * and answers 403 with an empty body when the request is not an admin's. Release delegates to
 * AttachmentScanService.release.
 */
package com.eldanix.scan;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.repository.AttachmentScanEventRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/admin/scan/quarantine")
public class AttachmentScanAdminController {
    private final AttachmentScanEventRepository events; private final AttachmentScanService scans; private final NetworkAdminGuard admin;
    public AttachmentScanAdminController(AttachmentScanEventRepository events, AttachmentScanService scans, NetworkAdminGuard admin){this.events=events;this.scans=scans;this.admin=admin;}

    @GetMapping public ResponseEntity<?> list(HttpServletRequest request){ if(!admin.isAdmin(request))return ResponseEntity.status(HttpStatus.FORBIDDEN).build(); return ResponseEntity.ok(events.findByScanStateOrderByCreatedAtDesc(AttachmentScanState.INFECTED)); }

    /**
     * A null admin id is passed, so the stored release event has no actor or releasedBy. An
     * unknown id or a concurrent content change raises an exception from the service, so the
     * success body below is not sent.
     */
    @PostMapping("/{attachmentId}/release") public ResponseEntity<?> release(HttpServletRequest request, @PathVariable UUID attachmentId){ if(!admin.isAdmin(request))return ResponseEntity.status(HttpStatus.FORBIDDEN).build(); scans.release(attachmentId,null); return ResponseEntity.ok(Map.of("attachmentId",attachmentId,"state","CLEAN")); }
}
