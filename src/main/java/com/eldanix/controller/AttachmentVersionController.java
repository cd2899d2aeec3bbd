/*
 * Exposes the stored versions of one attachment: listing them, downloading one version's bytes,
 * and restoring an old version as the current content. Access goes through readable, which loads
 * the attachment and requires view permission, and editable, which also requires edit permission.
 * Both throw 403 through ResponseStatusException. Before a version's bytes are read,
 * AttachmentScanService.assertReadable is called on that version. Results are shaped into the
 * VersionResponse record.
 */
package com.eldanix.controller;

import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.scan.AttachmentScanService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.AttachmentVersionService;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/attachments/{attachmentId}/versions")
public class AttachmentVersionController {
    private final AttachmentService attachments;
    private final AttachmentVersionService versions;
    private final AttachmentScanService scans;

    public AttachmentVersionController(AttachmentService attachments, AttachmentVersionService versions, AttachmentScanService scans) {
        this.attachments = attachments;
        this.versions = versions;
        this.scans = scans;
    }

    @GetMapping
    public List<VersionResponse> list(@PathVariable UUID attachmentId, @CurrentUser UserPrincipal user) {
        // Versions are listed by the id of the attachment that passed the permission check.
        Attachment attachment = readable(attachmentId, user);
        return versions.list(attachment.getId()).stream().map(VersionResponse::of).toList();
    }

    @GetMapping("/{number}/content")
    public ResponseEntity<byte[]> content(@PathVariable UUID attachmentId, @PathVariable long number, @CurrentUser UserPrincipal user) throws Exception {
        // The returned attachment is not used here. The call is made for its permission check,
        // which must pass before the version is looked up.
        readable(attachmentId, user);
        AttachmentVersion version = versions.require(attachmentId, number);
        // The scan gate runs before versions.content, so bytes are only fetched after it returns.
        scans.assertReadable(version);
        byte[] body = versions.content(version);
        // The length is taken from the byte array that forms the body, so the header matches what
        // is sent.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(body.length)
                .body(body);
    }

    @PostMapping("/{number}/restore")
    public VersionResponse restore(@PathVariable UUID attachmentId, @PathVariable long number, @CurrentUser UserPrincipal user) throws Exception {
        // Restoring needs edit rights, not just view rights.
        Attachment attachment = editable(attachmentId, user);
        AttachmentVersion source = versions.require(attachmentId, number);
        // The same scan gate as for downloads applies, so restoring cannot be used to fetch bytes
        // the content endpoint would refuse.
        scans.assertReadable(source);
        byte[] bytes = versions.content(source);
        // The old bytes become new current content under the attachment's present content type,
        // not a type stored with the version.
        Attachment restored = attachments.replaceAttachmentContent(attachmentId, bytes, attachment.getContentType(), user.getId(), null);
        // The hash is recomputed from the restored bytes rather than copied from the source
        // version.
        return VersionResponse.current(restored, AttachmentVersionService.sha256(bytes));
    }

    private Attachment readable(UUID id, UserPrincipal user) {
        // An unknown id makes orElseThrow raise NoSuchElementException, so a missing attachment
        // does not produce the 403 below.
        Attachment value = attachments.findAttachmentById(id).orElseThrow();
        // A null user is refused before any permission lookup runs.
        if (user == null || !attachments.canViewAttachmentContent(value, user.getId())) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        return value;
    }

    private Attachment editable(UUID id, UserPrincipal user) {
        // Calling readable first guarantees that user is non-null when getId is called on the next
        // line.
        Attachment value = readable(id, user);
        if (!attachments.canEditAttachment(value, user.getId())) throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        return value;
    }

    /**
     * of maps a stored version; current maps the attachment after a restore, so both endpoints
     * return the same shape.
     */
    public record VersionResponse(long number, long size, String sha256, String state, String engine, String threat, UUID createdBy, Instant createdAt, Instant scannedAt) {
        static VersionResponse of(AttachmentVersion v) {
            return new VersionResponse(v.getVersionNumber(), v.getFileSize(), v.getSha256(), v.getScanState().name(), v.getScanEngine(), v.getScanThreat(), v.getCreatedBy(), v.getCreatedAt(), v.getScannedAt());
        }
        static VersionResponse current(Attachment a, String sha) {
            // A null attachment version is reported as 0. createdBy is the attachment's owner, and
            // createdAt is its update time converted with toInstant.
            return new VersionResponse(a.getVersion() == null ? 0 : a.getVersion(), a.getFileSize(), sha, a.getScanState().name(), a.getScanEngine(), a.getScanThreat(), a.getOwnerId(), a.getUpdatedAt().toInstant(), a.getScannedAt());
        }
    }
}
