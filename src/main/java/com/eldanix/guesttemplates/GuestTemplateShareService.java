package com.eldanix.guesttemplates;

import com.eldanix.controller.pub.PublicViewPermissions;
import com.eldanix.linkexpiry.PublicLinkExpiryService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Makes a user's copy of a guest template public: a fresh copy of the template file, or an existing
 * attachment or page the user has PUBLISH rights on.
 */
@Service
public class GuestTemplateShareService {
    private final GuestTemplateCopyService copies;
    private final AttachmentService attachments;
    private final EntityManager entityManager;
    private final AccessManager accessManager;

    public GuestTemplateShareService(GuestTemplateCopyService copies,
                                     AttachmentService attachments,
                                     EntityManager entityManager,
                                     AccessManager accessManager) {
        this.copies = copies;
        this.attachments = attachments;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
    }

    /**
     * May stay null when no such bean exists. It is passed as is into
     * PublicViewPermissions.ensure.
     */
    @Autowired(required = false)
    private PublicLinkExpiryService publicLinkExpiry;

    /** Sets the optional link expiry service by hand. */
    void setPublicLinkExpiry(PublicLinkExpiryService publicLinkExpiry) {
        this.publicLinkExpiry = publicLinkExpiry;
    }

    private PublicLinkExpiryService linkExpiry() {
        return publicLinkExpiry;
    }

    /** The shared entity, its type, and the workspace of a fresh copy (null otherwise). */
    public record Shared(UUID entityId, ParentType type, UUID workspaceId) {}

    /** The named entity does not exist or is deleted. */
    public static class NotFoundException extends RuntimeException {}

    /** The user may not publish the named entity. */
    public static class NotYoursException extends RuntimeException {}

    /** No entity was named and the template cannot be shared as a fresh file copy. */
    public static class PageFirstException extends RuntimeException {}

    /**
     * Shares the user's copy. With no {@code entityId} the template file is copied first; otherwise the named
     * attachment or page is checked for PUBLISH rights, a page is made public if it is not yet, and public view
     * permissions are ensured.
     */
    public Shared share(UUID userId, GuestTemplateCatalog.Template template, boolean wantsPage, UUID entityId, String parentType)
            throws Exception {
        // With no entity named, only a file template not requested as a page can be shared, by
        // copying it first.
        if (entityId == null) {
            // Only a file template can be copied and shared in one step.
            if (wantsPage || !template.isFile()) throw new PageFirstException();
            var copy = copies.copy(userId, template);
            PublicViewPermissions.ensure(accessManager, linkExpiry(), copy.attachmentId(), false, false, userId);
            return new Shared(copy.attachmentId(), ParentType.ATTACHMENT, copy.workspaceId());
        }
        // parentType is read only when an entity is named. Matching is case-insensitive, and null
        // or other values throw IllegalArgumentException.
        ParentType type = parseType(parentType);
        if (type == ParentType.ATTACHMENT) {
            // A deleted attachment is treated the same as a missing one.
            var file = attachments.findAttachmentById(entityId)
                .filter(a -> !a.isDeleted())
                .orElseThrow(NotFoundException::new);
            if (!canPublish(userId, file)) throw new NotYoursException();
            PublicViewPermissions.ensure(accessManager, linkExpiry(), file.getId(), false, false, userId);
            return new Shared(file.getId(), ParentType.ATTACHMENT, null);
        }
        var page = entityManager.findWorkspaceItemById(entityId, ParentType.PAGE)
            .filter(w -> !w.isDeleted())
            .orElseThrow(NotFoundException::new);
        // Pages need PUBLISH on the page itself. Unlike attachments, there is no fallback to a
        // parent.
        if (!accessManager.hasPermission(userId.toString(), page.getId(), AccessRight.PUBLISH)) {
            throw new NotYoursException();
        }
        // Only a page that is not yet public is written back, so re-sharing a public page leaves
        // its public root unchanged.
        if (!page.isPublic()) {
            page.setPublic(true);
            page.setPublicRootId(page.getId());
            entityManager.updateWorkspaceItem(page, userId, UUID.randomUUID());
        }
        // View permissions are ensured on every share, including for pages that were already
        // public.
        PublicViewPermissions.ensure(accessManager, linkExpiry(), page.getId(), false, false, userId);
        return new Shared(page.getId(), ParentType.PAGE, null);
    }

    /** PUBLISH rights on the file itself, or on the real parent it belongs to. */
    private boolean canPublish(UUID userId, Attachment file) {
        // PUBLISH on the attachment suffices. Otherwise PUBLISH on its real parent does, and an
        // attachment with no resolvable parent is refused.
        if (accessManager.hasPermission(userId.toString(), file.getId(), AccessRight.PUBLISH)) return true;
        return attachments.resolveRealParentForAttachment(file)
            .map(parent -> accessManager.hasPermission(userId.toString(), parent.getId(), AccessRight.PUBLISH))
            .orElse(false);
    }

    private static ParentType parseType(String parentType) {
        if ("ATTACHMENT".equalsIgnoreCase(parentType)) return ParentType.ATTACHMENT;
        if ("PAGE".equalsIgnoreCase(parentType)) return ParentType.PAGE;
        throw new IllegalArgumentException("parentType");
    }
}
