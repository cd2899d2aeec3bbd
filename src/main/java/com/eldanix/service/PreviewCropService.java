/*
 * Stores and reads one normalized crop rectangle per preview and aspect ratio. Both methods use
 * the same aspect normalization, so "16x9" and "16:9" address the same row. upsert clamps the
 * rectangle into the unit square before saving, then returns it with the update time in epoch
 * seconds.
 */
package com.eldanix.service;

import com.eldanix.dto.video.PreviewCropDTO;
import com.eldanix.model.PreviewCrop;
import com.eldanix.repository.PreviewCropRepository;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads and stores per-preview crop metadata ({@link PreviewCrop}).
 */
@Service
@AllArgsConstructor
public class PreviewCropService {

    private final PreviewCropRepository repo;

    /**
     * Returns the stored crop for a preview image + aspect, if present.
     */
    public Optional<PreviewCropDTO> get(UUID previewId, String aspect) {
        if (previewId == null) return Optional.empty();
        // A null or blank aspect returns empty rather than matching a row stored under an empty
        // key.
        if (aspect == null || aspect.isBlank()) return Optional.empty();

        String normalizedAspect = normalizeAspect(aspect);
        return repo.findByPreviewIdAndAspect(previewId, normalizedAspect)
                .map(c -> new PreviewCropDTO(
                        c.getPreviewId(),
                        c.getAspect(),
                        c.getX(),
                        c.getY(),
                        c.getW(),
                        c.getH(),
                        epoch(c.getUpdatedAt())
                ));
    }

    /**
     * Upserts a crop rectangle (normalized coordinates, clamped to 0..1).
     */
    @Transactional
    public PreviewCropDTO upsert(UUID previewId, String aspect, double x, double y, double w, double h) {
        if (previewId == null) throw new IllegalArgumentException("previewId is required");
        aspect = normalizeAspect(aspect);
        // normalizeAspect turns null into an empty string, so a null aspect is rejected here as
        // well.
        if (aspect.isBlank()) throw new IllegalArgumentException("aspect is required");

        // clamp01 turns NaN and infinities into 0; a width or height of 0 is then raised to the
        // 0.01 minimum below.
        x = clamp01(x);
        y = clamp01(y);
        w = clamp01(w);
        h = clamp01(h);

        // Keep a sane minimum crop size
        if (w < 0.01) w = 0.01;
        if (h < 0.01) h = 0.01;

        // Ensure rect fits into the normalized space
        if (x + w > 1.0) x = 1.0 - w;
        // Shifts the rectangle back rather than shrinking it: x 0.95 with w 0.2 becomes x 0.8, so
        // the rectangle ends at 1.0.
        if (y + h > 1.0) y = 1.0 - h;

        if (x < 0.0) x = 0.0;
        if (y < 0.0) y = 0.0;

        PreviewCrop entity = repo.findByPreviewIdAndAspect(previewId, aspect).orElse(null);
        Date now = new Date();

        // The id and creation time are set only on insert. An update keeps them and changes just
        // the rectangle and updatedAt.
        if (entity == null) {
            entity = new PreviewCrop();
            entity.setId(UUID.randomUUID());
            entity.setPreviewId(previewId);
            entity.setAspect(aspect);
            entity.setCreatedAt(now);
        }

        entity.setX(x);
        entity.setY(y);
        entity.setW(w);
        entity.setH(h);
        entity.setUpdatedAt(now);

        repo.save(entity);

        return new PreviewCropDTO(
                previewId,
                aspect,
                x, y, w, h,
                epoch(now)
        );
    }

    private static double clamp01(double v) {
        if (!Double.isFinite(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    private static String normalizeAspect(String aspect) {
        if (aspect == null) return "";
        String v = aspect.trim();
        // Only the letter x is replaced. Other separators and inner spaces, as in "16 : 9", pass
        // through unchanged.
        return v.replace('x', ':').replace('X', ':');
    }

    private static long epoch(Date d) {
        // Truncates to whole seconds; a missing date becomes 0.
        return d == null ? 0L : d.getTime() / 1000L;
    }
}
