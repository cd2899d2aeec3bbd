package com.eldanix.publicpages;

import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The number "Открыто: N" of the public mirror — for the owner/editor, not the whole world
 * (see {@link PublicOpenCounter}).
 *
 * <p>Permission follows the rights on the item: attachment/folder — {@link
 * AttachmentService#canEditAttachment}, other items — EDIT right in
 * {@link AccessManager}. Not enough rights → 404, not 403: we do not confirm that the
 * material exists at all.
 */
@RestController
@Profile("server")
@RequestMapping("/v1/public-opens")
public class PublicOpensController {

    private final PublicOpenCounter counter;
    private final AccessManager access;
    private final AttachmentService attachments;

    public PublicOpensController(PublicOpenCounter counter,
                                 AccessManager access,
                                 AttachmentService attachments) {
        this.counter = counter;
        this.access = access;
        this.attachments = attachments;
    }

    @GetMapping("/{itemId}")
    public ResponseEntity<Object> opens(@PathVariable UUID itemId,
                                        @CurrentUser UserPrincipal currentUser) {
        // An authenticated principal without an id is treated as anonymous.
        if (currentUser == null || currentUser.getId() == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Unauthorized", "code", "ERR_JWT"));
        }
        // Missing items and items without the right return the same 404 body, so the two cannot be
        // told apart.
        if (!canSee(itemId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(Map.of("error", "Not found", "code", "ERR_NOT_FOUND"));
        }
        PublicOpenCounter.Summary s = counter.summary(itemId);
        // A LinkedHashMap keeps the key order and accepts the null lastDay, which Map.of would
        // reject.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("total", s.total());
        body.put("last7Days", s.last7Days());
        // lastDay is ISO yyyy-MM-dd, or null when the item was never opened.
        body.put("lastDay", s.lastDay() == null ? null : s.lastDay().toString());
        return ResponseEntity.ok(body);
    }

    boolean canSee(UUID itemId, UUID userId) {
        // A file/folder — the attachment's own edit check.
        Optional<Attachment> file = attachments.findAttachmentById(itemId);
        // An id that exists as an attachment is decided only by the attachment check and never
        // falls through to AccessManager.
        if (file.isPresent()) {
            return attachments.canEditAttachment(file.get(), userId);
        }
        // Any other item — EDIT right; a check failure is also a 404.
        return access.hasPermission(userId.toString(), itemId, AccessRight.EDIT);
    }
}
