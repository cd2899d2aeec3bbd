/*
 * Produces PNG snapshot responses for attachments through the document preview client. It returns
 * a JSON 404 marked no-store when previews are disabled, the name is unsupported, the file exceeds
 * 50 MiB, loading fails or no image comes back. Requested widths snap to three buckets and the
 * sheet name is trimmed and capped. Both then join the file id, size and update time in the cache
 * key. The attachment bytes are handed to the client as a supplier rather than loaded up front.
 */
package com.eldanix.controller.pub;

import com.eldanix.model.Attachment;
import com.eldanix.preview.DocumentPreviewClient;
import com.eldanix.service.AttachmentService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Server-rendered PNG snapshots for document attachments supported by the
 * preview renderer.
 */
@Component
public class PageAttachmentSnapshots {

    /** Thumbnail widths. */
    static final int[] WIDTHS = {640, 960, 1280};

    private final DocumentPreviewClient previews;
    private final AttachmentService attachmentService;

    public PageAttachmentSnapshots(DocumentPreviewClient previews, AttachmentService attachmentService) {
        this.previews = previews;
        this.attachmentService = attachmentService;
    }

    /** Snaps the requested width up to the nearest bucket; absent → the mid bucket, over-range → the largest. */
    static int widthFor(Integer requested) {
        // Null, zero or negative widths fall back to 960.
        if (requested == null || requested <= 0) return WIDTHS[1];
        // Picks the smallest bucket at least as wide as requested: 700 gives 960 and 640 gives
        // 640. Anything above 1280, such as 2000, falls through to 1280 below.
        for (int w : WIDTHS) if (w >= requested) return w;
        return WIDTHS[WIDTHS.length - 1];
    }

    /** Renders the attachment's snapshot PNG, or 404 when the renderer can't. */
    public ResponseEntity<Object> render(Attachment file, Integer requestedWidth, String requestedSheet) {
        // The original upload name is preferred when present; it is what the support check and the
        // renderer receive.
        String name = file.getOriginalFileName() != null ? file.getOriginalFileName() : file.getFileName();
        if (!previews.enabled() || !DocumentPreviewClient.supports(name)) {
            return unavailable();
        }
        // Files over 50 MiB are not rendered.
        if (file.getFileSize() > 52428800L) {
            return unavailable();
        }
        int width = widthFor(requestedWidth);
        String sheet = selectedSheet(requestedSheet);
        // Example key "id:1024:updatedAt:960:" for no sheet. Because size and update time are
        // included, a changed file produces a new key instead of reusing an older image.
        String cacheKey = file.getId() + ":" + file.getFileSize() + ":" + file.getUpdatedAt() + ":" + width + ":" + (sheet == null ? "" : sheet);
        Optional<byte[]> png;
        try {
            // An IOException while loading the bytes reaches this point wrapped by bytesOf and
            // becomes the same 404 as any other unavailable preview.
            png = previews.thumbnail(cacheKey, name, null, width, sheet, () -> bytesOf(file));
        } catch (UncheckedIOException e) {
            return unavailable();
        }
        if (png.isEmpty()) {
            return unavailable();
        }
        // Per-viewer PNGs must not be stored in shared caches.
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_PNG)
                .cacheControl(CacheControl.noCache().cachePrivate())
                .body(png.get());
    }

    private static String selectedSheet(String value) {
        if (value == null || value.isBlank()) return null;
        String trimmed = value.trim();
        // Sheet names are capped at 160 characters before they reach the cache key or the
        // renderer.
        return trimmed.substring(0, Math.min(160, trimmed.length()));
    }

    private byte[] bytesOf(Attachment file) {
        try {
            // Content that the attachment service cannot find is handed to the preview client as
            // null.
            return attachmentService.loadAttachmentContent(file.getId()).orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ResponseEntity<Object> unavailable() {
        // no-store keeps a failed render from being cached, so a later request retries.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .cacheControl(CacheControl.noStore())
                .body(Map.of("error", "Snapshot is not available", "code", "ERR_PREVIEW_UNAVAILABLE"));
    }
}
