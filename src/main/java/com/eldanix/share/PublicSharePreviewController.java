/*
 * Serves a public GET that turns a signed preview token into a rendered attachment snapshot. The
 * mailer's preview tokens check the token against the current time and yield an attachment id.
 * That id is looked up and kept only if the attachment is not deleted, and the result goes to
 * snapshot rendering with the optional width. A bad signature, an expired token and a removed file
 * all produce the same 404 body, so a caller cannot tell them apart.
 */
package com.eldanix.share;

import com.eldanix.controller.pub.PageAttachmentSnapshots;
import com.eldanix.model.Attachment;
import com.eldanix.service.AttachmentService;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Публичное превью снимка вложения по подписанному токену из письма.
 * Для неверного, просроченного токена или удалённого вложения отвечает 404.
 */
@RestController
@Profile("server")
@RequestMapping(PublicSharePreviewController.PATH)
public class PublicSharePreviewController {

    public static final String PATH = "/v1/public/share-preview";

    private final SharedWithYouMailer mailer;
    private final AttachmentService attachments;
    private final PageAttachmentSnapshots snapshots;

    public PublicSharePreviewController(SharedWithYouMailer mailer,
                                        AttachmentService attachments,
                                        PageAttachmentSnapshots snapshots) {
        this.mailer = mailer;
        this.attachments = attachments;
        this.snapshots = snapshots;
    }

    @GetMapping("/{token}")
    public ResponseEntity<Object> preview(@PathVariable String token,
                                          @RequestParam(value = "w", required = false) Integer width) {
        // verify gives an empty Optional for any malformed, forged or expired token, and flatMap
        // through live adds the deleted or unknown attachment case to that same empty result.
        Optional<Attachment> file = mailer.previewTokens().verify(token, Instant.now())
                .flatMap(this::live);
        if (file.isEmpty()) {
            // no-store keeps the 404 out of caches, so a later request with the same URL is
            // checked again rather than served a stored failure.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "ERR_PREVIEW_UNAVAILABLE"));
        }
        // When the w parameter is absent, width reaches the renderer as null.
        return snapshots.render(file.get(), width, null);
    }

    private Optional<Attachment> live(UUID id) {
        // An attachment found but flagged deleted is treated exactly like one that does not exist.
        return attachments.findAttachmentById(id).filter(a -> !a.isDeleted());
    }
}
