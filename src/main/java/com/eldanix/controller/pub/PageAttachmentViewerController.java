/*
 * Exposes two GET endpoints for one attachment embedded in a page: a viewer entry and a snapshot
 * PNG. Each first asks PublicPageAttachments.openForMember with the page, the attachment and the
 * caller's user id, which is null when there is no principal. An empty result becomes a no-store
 * 404. Otherwise the viewer endpoint delegates to the public page attachment controller's
 * viewerEntry, and the snapshot endpoint delegates to PageAttachmentSnapshots.render.
 */
package com.eldanix.controller.pub;

import com.eldanix.model.Attachment;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Member front end for page-embedded attachments. Visibility is resolved by
 * {@link PublicPageAttachments}; an attachment that does not resolve for the
 * page yields a plain 404.
 */
@RestController
@RequestMapping("/v1/pages/{pageId}/attachments/{attachmentId}")
public class PageAttachmentViewerController {

    private final PublicPageAttachments attachments;
    private final PublicPageAttachmentController entries;
    private final PageAttachmentSnapshots snapshots;

    public PageAttachmentViewerController(PublicPageAttachments attachments,
                                          PublicPageAttachmentController entries,
                                          PageAttachmentSnapshots snapshots) {
        this.attachments = attachments;
        this.entries = entries;
        this.snapshots = snapshots;
    }

    /** Viewer entry for a member, backed by a member viewer token. */
    @GetMapping("/viewer")
    public ResponseEntity<Object> viewer(@PathVariable UUID pageId,
                                         @PathVariable UUID attachmentId,
                                         @RequestParam(value = "ui-lang", required = false) String uiLang,
                                         @RequestParam(value = "sheet", required = false) String sheet,
                                         @CurrentUser UserPrincipal currentUser) {
        // The id is resolved once and reused both for the visibility check and by the token
        // supplier below, so both run for the same user.
        UUID userId = userIdOf(currentUser);
        Optional<Attachment> file = attachments.openForMember(pageId, attachmentId, userId);
        if (file.isEmpty()) return notFound();

        // Viewer entry assembly is shared with the public page attachment controller.
        return entries.viewerEntry(pageId, file.get(),
                () -> attachments.memberViewerToken(pageId, attachmentId, userId),
                uiLang,
                sheet);
    }

    /** Snapshot PNG behind the same visibility gate. */
    @GetMapping("/snapshot")
    public ResponseEntity<Object> snapshot(@PathVariable UUID pageId,
                                           @PathVariable UUID attachmentId,
                                           @RequestParam(value = "w", required = false) Integer width,
                                           @RequestParam(value = "sheet", required = false) String sheet,
                                           @CurrentUser UserPrincipal currentUser) {
        // Goes through the same openForMember check as the viewer, so a snapshot is never rendered
        // for an attachment the viewer would refuse.
        Optional<Attachment> file = attachments.openForMember(pageId, attachmentId, userIdOf(currentUser));
        if (file.isEmpty()) return notFound();
        return snapshots.render(file.get(), width, sheet);
    }

    private static UUID userIdOf(UserPrincipal user) {
        // A missing principal yields a null id; what a null id may open is decided by
        // openForMember.
        return user == null ? null : user.getId();
    }

    private static ResponseEntity<Object> notFound() {
        // The code ERR_NOT_FOUND lets callers tell a failed visibility check apart from the
        // snapshot renderer's ERR_PREVIEW_UNAVAILABLE, although both use status 404.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .cacheControl(CacheControl.noStore())
                .body(Map.of("error", "Not found", "code", "ERR_NOT_FOUND"));
    }
}
