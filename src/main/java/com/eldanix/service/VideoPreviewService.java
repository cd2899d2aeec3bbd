/*
 * Manages preview images for a video's source attachment: uploading preview candidates, uploading
 * a cover, and choosing an existing preview as the cover. Each entry point loads the VideoAsset
 * and requires EDIT on its parent. Previews are keyed by sourceAttachmentId and numbered after the
 * highest existing non-negative orderNumber. Files are written to a temp file, moved to the path
 * PathHelper gives, handed to the shared-storage publisher, and then recorded as Preview rows; a
 * cover is also linked through coverPreviewId on the asset.
 */
package com.eldanix.service;

import com.eldanix.exception.UnsupportedCoverFormatException;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Preview;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.preview.PreviewSharedStoragePublisher;
import com.eldanix.util.ImageSignature;
import com.eldanix.util.PathHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class VideoPreviewService {

    private final VideoAssetRepository videoRepo;
    private final PreviewRepository previewRepo;
    private final PathHelper pathHelper;
    private final AccessManager accessManager;
    private final PreviewSharedStoragePublisher previewSharedStoragePublisher;

    public List<Preview> uploadPreviewCandidates(UUID videoId, UUID userId, List<MultipartFile> files) throws IOException {
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found"));

        // ACL: require parent edit
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }

        // The access check runs before this early return, so a caller without access still gets
        // SecurityException for an empty list.
        if (files == null || files.isEmpty()) return List.of();

        // Determine starting order_number from existing previews
        List<Preview> existing = previewRepo.findByAttachmentIdOrderByOrderNumber(v.getSourceAttachmentId());
        // Existing orders 0, 1 and 4 give 5; no previews, or only null or negative orders, give 0.
        int nextOrder = existing.stream()
                .map(Preview::getOrderNumber)
                .filter(n -> n != null && n >= 0)
                .max(Integer::compareTo)
                .map(n -> n + 1)
                .orElse(0);

        List<Preview> created = new ArrayList<>();
        for (MultipartFile f : files) {
            // Null or empty parts are skipped without using up an order number.
            if (f == null || f.isEmpty()) continue;
            String ct = f.getContentType();
            // Only the declared type's "image/" prefix is checked; a non-image part stops the
            // loop, while earlier parts in the batch stay written and saved.
            if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new IllegalArgumentException("Preview must be an image");
            }

            String fmt = guessImageFmt(ct, f.getOriginalFilename());
            var dst = pathHelper.preview(v.getSourceAttachmentId(), nextOrder, fmt).toAbsolutePath().normalize();
            Files.createDirectories(dst.getParent());

            // Bytes go to a temp file first and are moved into place afterwards; REPLACE_EXISTING
            // overwrites any file already at that order's path.
            Path tmp = Files.createTempFile("preview-", ".tmp");
            try {
                try (InputStream in = f.getInputStream()) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file no longer exists, so this deletes only
                // what a failed copy or move left behind.
                Files.deleteIfExists(tmp);
            }

            // The file is published before its Preview row is saved.
            previewSharedStoragePublisher.tryPublishPreviewFile(dst);

            Preview p = new Preview();
            p.setId(UUID.randomUUID());
            p.setAttachmentId(v.getSourceAttachmentId());
            p.setOrderNumber(nextOrder);
            p.setStoragePath(dst.toString());
            p.setHoverStoragePath(null);
            p.setCreatedAt(new Date());
            previewRepo.save(p);
            created.add(p);
            // Advances only after a file is saved, so the orders in one batch are consecutive.
            nextOrder++;
        }
        return created;
    }

    public Preview uploadCover(UUID videoId, UUID userId, MultipartFile file) throws IOException {
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found"));
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("file is required");
        }

        List<Preview> existing = previewRepo.findByAttachmentIdOrderByOrderNumber(v.getSourceAttachmentId());
        int nextOrder = existing.stream()
                .map(Preview::getOrderNumber)
                .filter(n -> n != null && n >= 0)
                .max(Integer::compareTo)
                .map(n -> n + 1)
                .orElse(0);

        // coverExtension reads the header through its own stream, and the copy below opens a fresh
        // stream, so the whole file is still written.
        String fmt = coverExtension(file);
        var dst = pathHelper.preview(v.getSourceAttachmentId(), nextOrder, fmt).toAbsolutePath().normalize();
        Files.createDirectories(dst.getParent());

        Path tmp = Files.createTempFile("cover-", ".tmp");
        try {
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }

        previewSharedStoragePublisher.tryPublishPreviewFile(dst);

        Preview p = new Preview();
        p.setId(UUID.randomUUID());
        p.setAttachmentId(v.getSourceAttachmentId());
        p.setOrderNumber(nextOrder);
        p.setStoragePath(dst.toString());
        p.setHoverStoragePath(null);
        p.setCreatedAt(new Date());
        previewRepo.save(p);

        // The new cover replaces any earlier coverPreviewId, and the earlier preview row and file
        // are left in place.
        v.setCoverPreviewId(p.getId());
        v.setUpdatedAt(new Date());
        videoRepo.save(v);
        return p;
    }

    public void selectCover(UUID videoId, UUID userId, UUID previewId) {
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found"));
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
        if (previewId == null) throw new IllegalArgumentException("previewId is required");

        Preview p = previewRepo.findById(previewId)
                .orElseThrow(() -> new IllegalArgumentException("Preview not found"));
        // A preview can become the cover only if it was stored under this video's source
        // attachment.
        if (!v.getSourceAttachmentId().equals(p.getAttachmentId())) {
            throw new SecurityException("Preview does not belong to this video");
        }

        v.setCoverPreviewId(previewId);
        v.setUpdatedAt(new Date());
        videoRepo.save(v);
    }

    /**
     * Picks the cover file extension from the image's magic bytes rather than
     * the client-supplied Content-Type; HEIC/HEIF and unknown formats are rejected.
     */
    private static String coverExtension(MultipartFile file) throws IOException {
        byte[] head;
        try (InputStream in = file.getInputStream()) {
            // A file shorter than 16 bytes gives a shorter array, and detect receives only what
            // was read.
            head = in.readNBytes(16);
        }
        ImageSignature.Format format = ImageSignature.detect(head);
        // HEIF is tested before the general check so that it gets its own message.
        if (format == ImageSignature.Format.HEIF) {
            throw new UnsupportedCoverFormatException(
                    "HEIC/HEIF covers are not supported: use JPEG, PNG, WebP or GIF");
        }
        if (format.coverExtension() == null) {
            throw new UnsupportedCoverFormatException("Cover must be a JPEG, PNG, WebP or GIF image");
        }
        return format.coverExtension();
    }

    /**
     * The content type takes priority over the file name: "image/gif" with "x.png" gives "png",
     * and "image/gif" with "x.gif" matches nothing and gives "jpg".
     */
    private static String guessImageFmt(String contentType, String originalFilename) {
        String ct = contentType.toLowerCase(Locale.ROOT);
        if (ct.contains("png")) return "png";
        if (ct.contains("webp")) return "webp";
        if (ct.contains("jpg") || ct.contains("jpeg")) return "jpg";
        String fn = originalFilename != null ? originalFilename.toLowerCase(Locale.ROOT) : "";
        if (fn.endsWith(".png")) return "png";
        if (fn.endsWith(".webp")) return "webp";
        return "jpg";
    }

}
