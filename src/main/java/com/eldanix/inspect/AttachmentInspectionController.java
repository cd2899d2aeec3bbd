/*
 * Serves the inspection result for one attachment's content, and only when the attachment exists
 * and the caller may view that content. A file that is too large is answered from the size check
 * alone, so its bytes are never loaded. Otherwise the content is loaded and handed to the
 * inspection service, which may answer from its hash-keyed cache. Every returned result is written
 * to the admin audit log before the controller returns it.
 */
package com.eldanix.inspect;

import com.eldanix.config.AdminOpsAuditService;
import com.eldanix.model.Attachment;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;

import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/attachments")
public class AttachmentInspectionController {
    private final AttachmentService attachments;
    private final DocumentInspectionService inspections;
    private final AdminOpsAuditService audit;

    public AttachmentInspectionController(
            AttachmentService attachments,
            DocumentInspectionService inspections,
            AdminOpsAuditService audit) {
        this.attachments = attachments;
        this.inspections = inspections;
        this.audit = audit;
    }

    @GetMapping("/{attachmentId}/inspection")
    public DocumentInspectionResult inspect(@PathVariable UUID attachmentId, @CurrentUser UserPrincipal user) throws Exception {
        Attachment attachment = attachments.findAttachmentById(attachmentId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        // A missing user gets 403, not 401, and this check also guards the user.getId() call in
        // the audit entry below.
        if (user == null || !attachments.canViewAttachmentContent(attachment, user.getId())) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        // An empty optional means the size is within the limit. A rejection is an 'unknown' result
        // with one archive-limit finding.
        DocumentInspectionResult result = inspections.rejectBySize(attachment.getFileSize()).orElse(null);
        if (result == null) {
            byte[] bytes = attachments.loadAttachmentContentIncludingDeleted(attachmentId, false)
                    .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
            result = inspections.inspect(attachment.getOriginalFileName(), bytes);
        }
        // The audit entry records each finding's category and location but not its detail, along
        // with the risk level. It is logged as SUCCESS even when the result is 'unknown'.
        audit.log(
                user.getId().toString(),
                "DOCUMENT_INSPECTION",
                "ATTACHMENT",
                attachmentId.toString(),
                "SUCCESS",
                result.riskLevel(),
                null,
                null,
                Map.of("findings", result.findings().stream()
                        .map(value -> Map.of("category", value.category(), "location", value.location()))
                        .toList()),
                null,
                null);
        return result;
    }
}
