package com.eldanix.network.compute;

import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.AttachmentVersionService;
import com.eldanix.service.ContentStorageService;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Copies a borrowed job's media into the host's normal attachment storage and
 * registers it as an attachment and a video asset owned by
 * {@link ExternalNodeMedia#OWNER_ID}.
 */
@Service
@RequiredArgsConstructor
public class NetworkComputeMedia {

    private static final Logger log = LoggerFactory.getLogger(NetworkComputeMedia.class);

    private final AttachmentRepository attachmentRepository;
    private final VideoAssetRepository videoAssetRepository;
    private final ContentStorageService contentStorageService;

    /**
     * Optional. When present, the attachment's versions are purged alongside
     * the bytes it points at.
     */
    @Autowired(required = false)
    private AttachmentVersionService attachmentVersionService;

    /**
     * What the borrower gave us, in a form the rest of the app already knows
     * how to handle.
     *
     * @param attachmentId the stored file
     * @param videoId      the video asset registered for that file
     */
    public record StoredMedia(UUID attachmentId, UUID videoId, long bytes) {}

    /**
     * Writes the bytes to storage and registers them as an attachment and a
     * video asset owned by {@link ExternalNodeMedia#OWNER_ID}.
     */
    @Transactional
    public StoredMedia store(UUID jobId, byte[] bytes, String originalFileName, String contentType) throws IOException {
        // A null or blank name falls back to "<jobId>.bin". Otherwise the name is trimmed. The
        // same name goes on both the attachment and the video asset.
        String safeName = originalFileName == null || originalFileName.isBlank() ? jobId + ".bin" : originalFileName.trim();
        String extension = extensionOf(safeName);

        // The name is upper-cased with Locale.ROOT so valueOf matches the enum constant under any
        // default locale. An unknown name throws before any bytes are written.
        FileStorageType storageType = FileStorageType.valueOf(contentStorageService.saveFileStorageType().toUpperCase(Locale.ROOT));
        String storedPath = contentStorageService.saveFileBytes(bytes, extension, storageType);
        Path full = Paths.get(storedPath).normalize();

        Date now = new Date();

        Attachment attachment = new Attachment();
        attachment.setId(UUID.randomUUID());
        attachment.setVersion(0L);
        attachment.setOriginalFileName(safeName);
        attachment.setContentType(contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType);
        attachment.setFileSize(bytes.length);
        attachment.setStorageType(storageType);
        // For S3 the path column holds the bucket and the file name holds the whole key returned
        // by saveFileBytes. For other storage the path is the parent directory, or "" when the
        // stored path has none, and the file name is its last segment.
        attachment.setStoragePath(storageType == FileStorageType.S3
                ? contentStorageService.getS3Bucket()
                : (full.getParent() == null ? "" : full.getParent().toString()));
        attachment.setFileName(storageType == FileStorageType.S3 ? storedPath : full.getFileName().toString());
        attachment.setParentType("NETWORK_COMPUTE_JOB");
        attachment.setParentId(jobId);
        attachment.setOwnerId(ExternalNodeMedia.OWNER_ID);
        attachment.setCreatedAt(now);
        attachment.setUpdatedAt(now);
        attachment.setDeleted(false);
        // A live attachment carries the epoch as deletedAt, not null.
        attachment.setDeletedAt(new Date(0));
        Attachment savedAttachment = attachmentRepository.save(attachment);

        VideoAsset asset = new VideoAsset();
        asset.setId(UUID.randomUUID());
        asset.setSourceAttachmentId(savedAttachment.getId());
        asset.setOwnerId(ExternalNodeMedia.OWNER_ID);
        asset.setParentId(jobId);
        asset.setParentType("NETWORK_COMPUTE_JOB");
        asset.setOriginalFileName(safeName);
        asset.setContentType(savedAttachment.getContentType());
        // The asset keeps the extension without its dot, so ".mp4" becomes "mp4" and "" stays "".
        asset.setExt(extension.startsWith(".") ? extension.substring(1) : extension);
        asset.setBytesTotal(bytes.length);
        asset.setBytesReceived(bytes.length);
        asset.setUploadStartedAt(now);
        asset.setUploadUpdatedAt(now);
        // The bytes are already stored, so the asset starts out READY in
        // upload-only mode with autogeneration disabled.
        asset.setPipelineMode(VideoPipelineMode.UPLOAD_ONLY);
        asset.setState(VideoState.READY);
        asset.setAutogenDisabled(Boolean.TRUE);
        asset.setChaptersDisabled(Boolean.FALSE);
        asset.setCreatedAt(now);
        asset.setUpdatedAt(now);
        VideoAsset savedAsset = videoAssetRepository.save(asset);

        // The reported size is the length of the input array.
        return new StoredMedia(savedAttachment.getId(), savedAsset.getId(), bytes.length);
    }

    /**
     * Deletes the video asset and the attachment with its stored bytes, but
     * only records that belong to external-node media.
     */
    @Transactional
    public void purge(UUID sourceAttachmentId, UUID videoId) {
        // The asset is removed before the attachment. Both lookups are filtered through
        // ExternalNodeMedia.isExternalNodeMedia, so records it rejects are left as they are. A
        // null id skips that part.
        if (videoId != null) {
            videoAssetRepository.findById(videoId)
                    .filter(ExternalNodeMedia::isExternalNodeMedia)
                    .ifPresent(videoAssetRepository::delete);
        }

        if (sourceAttachmentId == null) return;

        Optional<Attachment> found = attachmentRepository.findById(sourceAttachmentId)
                .filter(ExternalNodeMedia::isExternalNodeMedia);
        if (found.isEmpty()) return;

        Attachment attachment = found.get();
        // Versions are purged only when the optional service is present, and before the bytes and
        // the record.
        if (attachmentVersionService != null) {
            attachmentVersionService.deleteAllForAttachment(attachment.getId());
        }
        try {
            // For S3 the file name is the full object key, as written by store.
            contentStorageService.permanentlyDeleteFileBytes(attachment.getFileName(), attachment.getStorageType());
        } catch (Exception e) {
            // The record is dropped even when the bytes could not be removed.
            log.warn(
                    "Could not remove borrowed media bytes; dropping the record anyway. attachmentId={} errorType={}",
                    attachment.getId(),
                    e.getClass().getSimpleName()
            );
        }
        attachmentRepository.delete(attachment);
    }

    /**
     * Returns the extension with its dot, taken from the last dot. It returns "" when there is no
     * dot, the name ends in a dot, or the result would be longer than 12 characters. For example
     * "clip.mp4" gives ".mp4" and "archive." gives "".
     */
    private static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) return "";
        String ext = fileName.substring(dot);
        return ext.length() > 12 ? "" : ext;
    }
}
