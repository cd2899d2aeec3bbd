/*
 * Carries the metadata needed to start an attachment upload: a named file of known size, attached
 * to a parent identified by its id and type.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.Data;

@Data
public class AttachmentInitRequest {
    @NotBlank(message = "parentId is required")
    private String parentId;

    @NotBlank(message = "parentType is required")
    private String parentType;

    @NotBlank(message = "originalFileName is required")
    private String originalFileName;

    private String contentType; // optional

    @NotNull(message = "bytesTotal is required")
    @Positive(message = "bytesTotal must be > 0")
    private Long bytesTotal;

    /**
     * These three fields have no constraints and may be null.
     */
    private String deviceId;
    private Boolean isPublic;
    private Long durationMs;
}
