package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.repository.VideoAssetRepository;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * When an uploaded attachment turns out to be a video, a video asset row is
 * written for it. The video points back at its attachment.
 *
 * The row arrives already complete: the file is already stored, so it is
 * marked as fully received and ready.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UploadedVideoAssetRegistrar {

    private final VideoAssetRepository videoAssetRepository;

    /**
     * Registers the attachment as a video when it is one, doing nothing
     * otherwise. Non-video attachments are recognised by their type and never
     * touch the database.
     *
     * @return the existing asset when this attachment was registered before,
     *         otherwise the newly saved one; empty when nothing was registered
     */
    public Optional<VideoAsset> registerIfVideo(Attachment attachment) {
        // An attachment that has no id yet is skipped without a database call.
        if (attachment == null || attachment.getId() == null) {
            return Optional.empty();
        }
        final String contentType = attachment.getContentType();
        // Lowercased with Locale.ROOT so that "Video/MP4" counts as video under any default
        // locale.
        final boolean isVideo = contentType != null
                && contentType.toLowerCase(Locale.ROOT).startsWith("video/");
        if (!isVideo) {
            return Optional.empty();
        }
        if (attachment.getStoragePath() == null || attachment.getStoragePath().isBlank()) {
            // No stored file to point at.
            return Optional.empty();
        }

        // A repeat call for the same attachment returns the row saved before instead of inserting
        // a second one.
        final Optional<VideoAsset> existing = videoAssetRepository
                .findTopBySourceAttachmentId(attachment.getId());
        if (existing.isPresent()) {
            return existing;
        }

        // A negative reported size is clamped to 0, for example -1 becomes 0.
        final long size = Math.max(0L, attachment.getFileSize());
        final Date now = new Date();

        final VideoAsset video = new VideoAsset();
        video.setId(UUID.randomUUID());
        video.setSourceAttachmentId(attachment.getId());
        video.setOwnerId(attachment.getOwnerId());
        video.setParentId(attachment.getParentId());
        video.setParentType(attachment.getParentType());
        video.setOriginalFileName(attachment.getOriginalFileName());
        video.setContentType(contentType);
        video.setExt(extensionOf(attachment));

        // Reported as fully received AND fully sized, since the file is
        // already stored in full.
        video.setBytesTotal(size);
        video.setBytesReceived(size);

        // Falls back to the current time when the attachment has no creation time.
        video.setUploadStartedAt(attachment.getCreatedAt() == null ? now : attachment.getCreatedAt());
        video.setUploadUpdatedAt(now);
        video.setPipelineMode(VideoPipelineMode.UPLOAD_ONLY);
        video.setState(VideoState.READY);
        video.setCreatedAt(now);
        video.setUpdatedAt(now);

        final VideoAsset saved = videoAssetRepository.save(video);
        log.info("Registered a video asset for an uploaded file. videoId={} sourceAttachmentId={} bytes={}",
                saved.getId(), attachment.getId(), size);
        return Optional.of(saved);
    }

    /**
     * Keeps the lowercased letters and digits after the last dot: "Clip.M-P4" gives "mp4". No dot,
     * a trailing dot, or nothing left after stripping gives "bin". A blank original name has no
     * dot and also gives "bin".
     */
    private static String extensionOf(Attachment attachment) {
        // Prefer the stored file name and fall back to the original.
        String name = attachment.getFileName();
        if (name == null || name.isBlank()) {
            name = attachment.getOriginalFileName();
        }
        if (name == null) {
            return "bin";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "bin";
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return ext.isBlank() ? "bin" : ext;
    }
}
