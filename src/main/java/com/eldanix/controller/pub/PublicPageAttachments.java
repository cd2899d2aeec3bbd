package com.eldanix.controller.pub;

import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AttachmentService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Visibility of attachments embedded in a page (attachments whose parent is the page): through
 * the page's public link, gated by {@link PublicItemGate} (publication, expiry, PIN/OTP), or for
 * a member who may view the page's content. Also issues and checks the signed, short-lived viewer
 * tokens the office viewer (WOPI) presents for such an attachment.
 */
@Component
public class PublicPageAttachments {

    /** How long a viewer token stays valid. */
    static final Duration VIEWER_TTL = Duration.ofHours(4);

    private static final UUID ANONYMOUS = new UUID(0L, 0L);
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();

    /** Result of a public open: found with the attachment, throttled PIN, or nothing (404). */
    public record Opened(boolean found, boolean throttled, long retryAfterSeconds, Attachment attachment) {
        static Opened notFound() { return new Opened(false, false, 0L, null); }
    }

    private final EntityManager entityManager;
    private final AttachmentService attachmentService;
    private final PublicItemGate gate;
    private final byte[] key;

    public PublicPageAttachments(EntityManager entityManager,
                                 AttachmentService attachmentService,
                                 PublicItemGate gate,
                                 @Value("${layers.page-attachments.viewer-secret:${app.jwtSecret}}") String secret) {
        this.entityManager = entityManager;
        this.attachmentService = attachmentService;
        this.gate = gate;
        // The prefix keeps this MAC key apart from other keys derived from the same secret.
        this.key = ("page-attachment-viewer:" + secret).getBytes(StandardCharsets.UTF_8);
    }

    /** Opens an attachment through the page's public link with the given PIN/OTP. */
    public Opened open(UUID pageId, UUID attachmentId, String pin, String otp) {
        Optional<WorkspaceItem> page = livePage(pageId);
        Optional<Attachment> file = embedded(pageId, attachmentId);
        if (page.isEmpty() || file.isEmpty()) return Opened.notFound();
        PublicItemGate.Verdict verdict = gate.check(page.get(), pin, otp);
        return switch (verdict.status()) {
            case OPEN -> new Opened(true, false, 0L, file.get());
            case THROTTLED -> new Opened(false, true, verdict.retryAfterSeconds(), null);
            default -> Opened.notFound();
        };
    }

    /** The attachment when the member may view its content on this page. */
    public Optional<Attachment> openForMember(UUID pageId, UUID attachmentId, UUID userId) {
        if (userId == null || livePage(pageId).isEmpty()) return Optional.empty();
        return embedded(pageId, attachmentId)
                .filter(att -> attachmentService.canViewAttachmentContent(att, userId));
    }

    /** Viewer token for an anonymous viewer who passed the page gate. */
    public String publicViewerToken(UUID pageId, UUID attachmentId) {
        return issue(pageId, attachmentId, ANONYMOUS);
    }

    /** Viewer token bound to a member. */
    public String memberViewerToken(UUID pageId, UUID attachmentId, UUID userId) {
        return issue(pageId, attachmentId, userId);
    }

    /**
     * The attachment a valid viewer token grants, re-checked now: the page must still be published
     * (anonymous token) or the member must still be able to view it.
     */
    public Optional<Attachment> byViewerToken(UUID pageId, UUID attachmentId, String token) {
        Optional<UUID> user = verify(token, pageId, attachmentId);
        if (user.isEmpty()) return Optional.empty();
        if (!ANONYMOUS.equals(user.get())) return openForMember(pageId, attachmentId, user.get());
        Optional<WorkspaceItem> page = livePage(pageId);
        if (page.isEmpty() || gate.publicationRoot(page.get()) == null) return Optional.empty();
        return embedded(pageId, attachmentId);
    }

    private Optional<WorkspaceItem> livePage(UUID pageId) {
        if (pageId == null) return Optional.empty();
        return entityManager.<WorkspaceItem>findWorkspaceItemById(pageId, ParentType.PAGE)
                .filter(page -> !page.isDeleted());
    }

    private Optional<Attachment> embedded(UUID pageId, UUID attachmentId) {
        if (attachmentId == null) return Optional.empty();
        return attachmentService.findAttachmentById(attachmentId)
                .filter(att -> !att.isDeleted())
                .filter(att -> pageId.equals(att.getParentId()))
                .filter(att -> ParentType.PAGE.name().equalsIgnoreCase(att.getParentType()));
    }

    private String issue(UUID pageId, UUID attachmentId, UUID userId) {
        ByteBuffer b = ByteBuffer.allocate(56);
        putUuid(b, pageId);
        putUuid(b, attachmentId);
        putUuid(b, userId);
        b.putLong(Instant.now().plus(VIEWER_TTL).getEpochSecond());
        byte[] body = b.array();
        return ENC.encodeToString(body) + "." + ENC.encodeToString(mac(body));
    }

    /** The user id the token was issued to, when it is genuine, unexpired and for this page and file. */
    private Optional<UUID> verify(String token, UUID pageId, UUID attachmentId) {
        if (token == null || token.length() > 120) return Optional.empty();
        int dot = token.indexOf('.');
        if (dot <= 0) return Optional.empty();
        byte[] body;
        byte[] sig;
        try {
            body = DEC.decode(token.substring(0, dot));
            sig = DEC.decode(token.substring(dot + 1));
        } catch (IllegalArgumentException broken) {
            return Optional.empty();
        }
        if (body.length != 56 || !MessageDigest.isEqual(sig, mac(body))) return Optional.empty();
        ByteBuffer b = ByteBuffer.wrap(body);
        UUID page = new UUID(b.getLong(), b.getLong());
        UUID file = new UUID(b.getLong(), b.getLong());
        UUID user = new UUID(b.getLong(), b.getLong());
        if (!page.equals(pageId) || !file.equals(attachmentId)) return Optional.empty();
        if (Instant.now().getEpochSecond() > b.getLong()) return Optional.empty();
        return Optional.of(user);
    }

    private static void putUuid(ByteBuffer b, UUID id) {
        b.putLong(id.getMostSignificantBits());
        b.putLong(id.getLeastSignificantBits());
    }

    private byte[] mac(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(body), 16);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
