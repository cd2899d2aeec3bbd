/*
 * Resolves a drive item id, whether a file attachment or a folder, to the published root that
 * makes it public, returned as a DriveRef carrying the root's id, owner and creation instant.
 * published() looks the id up as an attachment first and as a folder second. Files pass a
 * parent-type check and a public-access lookup in file(). Both paths that end at a folder root go
 * through folderRoot(), which accepts only a live, public Folder.
 */
package com.eldanix.sendlink;

import com.eldanix.controller.pub.PublicItemGate;
import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AttachmentService;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * {@link SendLinkLoop.Drive} поверх диска Layers.
 *
 * <p>Файл или папка считаются опубликованными, только если над ними есть публичный корень.
 */
public class DrivePublications implements SendLinkLoop.Drive {

    /** Родители вложений, которые относятся к диску. */
    static final Set<String> DRIVE_PARENTS = Set.of("FOLDER", "WORKSPACE");

    private final AttachmentService attachments;
    private final EntityManager items;
    private final PublicItemGate gate;

    public DrivePublications(AttachmentService attachments, EntityManager items, PublicItemGate gate) {
        this.attachments = attachments;
        this.items = items;
        this.gate = gate;
    }

    @Override
    public Optional<SendLinkLoop.DriveRef> published(UUID itemId) {
        if (itemId == null) {
            return Optional.empty();
        }
        // An id that matches an attachment is settled by file() alone; even when file() returns
        // empty, the folder lookup below is not tried.
        Optional<Attachment> file = attachments.findAttachmentById(itemId);
        if (file.isPresent()) {
            return file(file.get());
        }
        Optional<WorkspaceItem> folder = items.findWorkspaceItemById(itemId, ParentType.FOLDER);
        if (folder.isEmpty() || folder.get().isDeleted()) {
            return Optional.empty();
        }
        // Папка засчитывается через опубликованный корень, которому она принадлежит.
        return folderRoot(gate.publicationRoot(folder.get()));
    }

    /** Файл — сам, либо под той папкой, которую расшарили. */
    private Optional<SendLinkLoop.DriveRef> file(Attachment a) {
        if (a.isDeleted() || a.getParentType() == null) {
            return Optional.empty();
        }
        // The parent type is trimmed and upper-cased before matching, so " folder " counts as
        // "FOLDER" and is accepted.
        if (!DRIVE_PARENTS.contains(a.getParentType().trim().toUpperCase(Locale.ROOT))) {
            return Optional.empty();
        }
        AttachmentService.AttachmentPublicAccess access = attachments.resolvePublicAccess(a);
        // A null access result, a non-viewable file and a missing root id all end the same way, as
        // not published.
        if (access == null || !access.publiclyViewable() || access.publicRootId() == null) {
            return Optional.empty();
        }
        // Опубликован сам файл — объявляется он; иначе — опубликованная папка-корень.
        if (access.publicRootId().equals(a.getId())) {
            // For a self-published file the owner comes from getOwnerId(); folder roots use
            // getCreatedBy() instead.
            return Optional.of(new SendLinkLoop.DriveRef(a.getId(), a.getOwnerId(), at(a.getCreatedAt())));
        }
        // A root id with no matching folder becomes null here, and folderRoot() rejects null.
        return folderRoot(items.findWorkspaceItemById(access.publicRootId(), ParentType.FOLDER).orElse(null));
    }

    private static Optional<SendLinkLoop.DriveRef> folderRoot(WorkspaceItem root) {
        // A null root fails the instanceof test first, so isDeleted() and isPublic() are never
        // called on null.
        if (!(root instanceof Folder) || root.isDeleted() || !root.isPublic()) {
            return Optional.empty();
        }
        return Optional.of(new SendLinkLoop.DriveRef(root.getId(), root.getCreatedBy(), at(root.getCreatedAt())));
    }

    /** Вложение лежит на диске (в папке или рабочем пространстве). */
    public static boolean isDriveFile(Attachment a) {
        // Uses the same normalisation as file(), but does not check deletion or public access.
        return a != null
                && a.getParentType() != null
                && DRIVE_PARENTS.contains(a.getParentType().trim().toUpperCase(Locale.ROOT));
    }

    /**
     * A missing creation date yields a null Instant in the DriveRef rather than an error.
     */
    private static Instant at(java.util.Date d) {
        return d == null ? null : d.toInstant();
    }
}
