package com.eldanix.desktop.editor;

import com.eldanix.desktop.sync.DesktopAttachmentDownloadService;
import com.eldanix.desktop.sync.DesktopAttachmentUploadService;
import com.eldanix.model.Attachment;
import com.eldanix.repository.AttachmentRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Local-file checkout/save for the Desktop Open-in-Editor flow. An editor session works on the LOCAL
 * flat-layout file, and a save marks the single attachment for upload via
 * {@link DesktopAttachmentUploadService#enqueueLocalContentReplace}.
 */
@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopEditorCheckoutService {

    private final AttachmentRepository attachmentRepository;
    private final DesktopActiveServerResolver serverResolver;
    private final DesktopAttachmentDownloadService downloadService;
    private final DesktopAttachmentUploadService uploadService;
    private final DesktopEditorSessionService sessions;

    /**
     * Checks out the LOCAL flat file for an in-place editor session, downloading it first if it is not
     * on disk yet.
     *
     * @throws EditorCheckoutException with a distinct failure for no-server / not-found / content-unavailable
     *                                 / empty file.
     */
    public Checkout checkout(String serverUrlOrNull, UUID attachmentId) {
        // The attachment is checked before the server is resolved, so a missing attachment is
        // reported ahead of NO_SERVER.
        Attachment attachment = requireAttachment(attachmentId);
        String serverUrl = resolveServerUrl(serverUrlOrNull);

        Path flat = downloadService.flatPathFor(attachment.getFileName(), attachmentId);
        // Downloads only when the flat file is missing. An existing local file is used as is,
        // never refreshed.
        if (!Files.isRegularFile(flat)) {
            downloadService.downloadNow(serverUrl, attachmentId, attachment.getFileName());
        }
        // Checked again because the download can return without producing the file.
        if (!Files.isRegularFile(flat)) {
            throw new EditorCheckoutException(EditorCheckoutException.Failure.CONTENT_UNAVAILABLE);
        }
        // Size is checked before the session opens, so an empty or unreadable file leaves no
        // session behind.
        long size = sizeOf(flat);
        sessions.open(attachmentId, serverUrl, flat);
        return new Checkout(attachmentId, serverUrl, attachment.getFileName(), flat.toString(), size,
                attachment.getContentType());
    }

    /**
     * Editor save → enqueue a replace of the server copy with the local flat file. Uses the open session's
     * server when there is one. Returns the size of the saved file and whether the replace was enqueued.
     */
    public Changed markChanged(String serverUrlOrNull, UUID attachmentId) {
        Attachment attachment = requireAttachment(attachmentId);
        // Prefers the server the session was checked out from, so a save goes back there even if
        // the active server has changed.
        String serverUrl = sessions.get(attachmentId)
                .map(DesktopEditorSessionService.Session::serverUrl)
                .filter(url -> url != null && !url.isBlank())
                .orElseGet(() -> resolveServerUrl(serverUrlOrNull));

        Path flat = downloadService.flatPathFor(attachment.getFileName(), attachmentId);
        if (!Files.isRegularFile(flat)) {
            throw new EditorCheckoutException(EditorCheckoutException.Failure.CONTENT_UNAVAILABLE);
        }
        long size = sizeOf(flat);
        // The replace is enqueued even without a live session. touch then just returns false,
        // which is ignored.
        boolean queued = uploadService.enqueueLocalContentReplace(serverUrl, attachmentId);
        sessions.touch(attachmentId);
        return new Changed(attachmentId, size, queued);
    }

    /** Releases a checkout. Does not touch the local file. */
    public boolean release(UUID attachmentId) {
        return sessions.release(attachmentId);
    }

    private Attachment requireAttachment(UUID attachmentId) {
        // A null id maps to not-found rather than reaching the repository.
        if (attachmentId == null) {
            throw new EditorCheckoutException(EditorCheckoutException.Failure.ATTACHMENT_NOT_FOUND);
        }
        Attachment attachment = attachmentRepository.findById(attachmentId).orElse(null);
        // Soft-deleted attachments and ones without a file name count as not found. The flat path
        // is derived from the file name.
        if (attachment == null || attachment.isDeleted()
                || attachment.getFileName() == null || attachment.getFileName().isBlank()) {
            throw new EditorCheckoutException(EditorCheckoutException.Failure.ATTACHMENT_NOT_FOUND);
        }
        return attachment;
    }

    private String resolveServerUrl(String serverUrlOrNull) {
        return serverResolver.resolve(serverUrlOrNull)
                .orElseThrow(() -> new EditorCheckoutException(EditorCheckoutException.Failure.NO_SERVER));
    }

    private static long sizeOf(Path file) {
        try {
            long size = Files.size(file);
            // A zero-byte file is rejected. This exception is not an IOException, so it passes the
            // catch below unchanged.
            if (size <= 0) {
                throw new EditorCheckoutException(EditorCheckoutException.Failure.LOCAL_FILE_EMPTY);
            }
            return size;
        } catch (IOException e) {
            throw new EditorCheckoutException(EditorCheckoutException.Failure.CONTENT_UNAVAILABLE);
        }
    }

    public record Checkout(UUID attachmentId, String serverUrl, String fileName, String path, long size,
                           String contentType) {
    }

    /** size = the saved flat file size; queued = whether the replace was enqueued. */
    public record Changed(UUID attachmentId, long size, boolean queued) {
    }
}
