/*
 * Finds the crop of a preview for one aspect string, or lists all crops of a preview.
 */
package com.eldanix.repository;

import com.eldanix.model.PreviewCrop;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PreviewCropRepository extends JpaRepository<PreviewCrop, UUID> {
    Optional<PreviewCrop> findByPreviewIdAndAspect(UUID previewId, String aspect);
    List<PreviewCrop> findByPreviewId(UUID previewId);
}
