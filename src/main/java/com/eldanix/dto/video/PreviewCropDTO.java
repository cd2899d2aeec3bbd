/*
 * Mutable crop rectangle for one preview image, keyed by previewId; Jackson omits null fields when
 * serializing.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Crop region of a preview image.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PreviewCropDTO {
    private UUID previewId;
    private String aspect;
    /**
     * Boxed Doubles with no range checks here, so any value, including null, is accepted.
     */
    private Double x;
    private Double y;
    private Double w;
    private Double h;
    private Long updatedAt;
}
