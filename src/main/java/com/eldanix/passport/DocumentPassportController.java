/*
 * Serves passport issue, lookup and verification over HTTP. Each handler first calls
 * requireEnabled; the attachment-scoped routes then call readable to load the attachment and check
 * view access before delegating to DocumentPassportService. Issuing also needs edit rights. verify
 * works on a passport and hash from the request body without any user check, while latest hashes
 * the attachment's stored content and reports whether its newest passport still matches.
 */
package com.eldanix.passport;

import com.eldanix.model.Attachment;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.AttachmentVersionService;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Signed Document Passport endpoints. A passport is bound to a concrete attachment version
 * (sha256 + version number), so checking it against another file's hash fails at
 * {@code /passports/verify}. All endpoints answer 503 while the feature is off on this node.
 */
@RestController
public class DocumentPassportController {

    private final AttachmentService attachments;
    private final DocumentPassportService passports;

    public DocumentPassportController(AttachmentService attachments,
                                      DocumentPassportService passports) {
        this.attachments = attachments;
        this.passports = passports;
    }

    /**
     * Checks run in order: disabled node 503, then 404 or 403 from readable, then the edit check,
     * so a viewer who cannot edit gets 403.
     */
    @PostMapping("/v1/attachments/{attachmentId}/versions/{version}/passport")
    public DocumentPassport issue(@PathVariable UUID attachmentId,
                                  @PathVariable long version,
                                  @CurrentUser UserPrincipal user) throws Exception {
        requireEnabled();
        Attachment att = readable(attachmentId, user);
        if (!attachments.canEditAttachment(att, user.getId())) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        try {
            // A NoSuchElementException from the service becomes 404 rather than a server error.
            return passports.issue(attachmentId, version);
        } catch (NoSuchElementException e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Returns only the passport stored for exactly this version; view access is enough.
     */
    @GetMapping("/v1/attachments/{attachmentId}/versions/{version}/passport")
    public DocumentPassport get(@PathVariable UUID attachmentId,
                                @PathVariable long version,
                                @CurrentUser UserPrincipal user) {
        requireEnabled();
        readable(attachmentId, user);
        return passports.get(attachmentId, version)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    }

    /** Verify a passport against a concrete version sha256; needs no current user. */
    @PostMapping("/v1/passports/verify")
    public DocumentPassportService.Verification verify(@RequestBody VerifyRequest request) {
        // Only the node switch is checked here; the answer is the service's verdict on the given
        // passport and sha256.
        requireEnabled();
        return passports.verify(request.passport(), request.sha256());
    }

    @GetMapping("/v1/attachments/{attachmentId}/passport")
    public Map<String, Object> latest(@PathVariable UUID attachmentId,
                                      @CurrentUser UserPrincipal user) throws Exception {
        requireEnabled();
        readable(attachmentId, user);
        DocumentPassport p = passports.latestForAttachment(attachmentId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        // The content comes from loadAttachmentContent for the attachment as a whole, not from the
        // passport's version, so status says whether the newest passport matches what is stored
        // now.
        byte[] bytes = attachments.loadAttachmentContent(attachmentId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        DocumentPassportService.Verification v = passports.verify(p,
                AttachmentVersionService.sha256(bytes));
        // status is "VALID" on success, otherwise the reason string from the service's verdict.
        return Map.of(
                "passport", p,
                "status", v.valid() ? "VALID" : v.reason()
        );
    }

    /**
     * Called first by every endpoint, so a disabled node answers 503 before any lookup or
     * permission check.
     */
    private void requireEnabled() {
        if (!passports.enabled()) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                    "Паспорт выключен на узле (layers.passport.enabled=false)");
        }
    }

    /**
     * An unknown attachment gives 404; a null user or one without view rights gives 403. Returns
     * the entity so callers can run further checks on it.
     */
    private Attachment readable(UUID id, UserPrincipal user) {
        Attachment att = attachments.findAttachmentById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        if (user == null || !attachments.canViewAttachmentContent(att, user.getId())) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        return att;
    }

    /**
     * Request body for /v1/passports/verify: the passport as returned by issue or get, and the
     * sha256 to compare it against.
     */
    public record VerifyRequest(DocumentPassport passport, String sha256) {
    }
}
