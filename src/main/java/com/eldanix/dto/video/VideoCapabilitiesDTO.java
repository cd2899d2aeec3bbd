/*
 * Describes upload and processing limits as a mode, an availability flag and three Limits blocks
 * for upload-only, full and effective settings, all serialized without null fields.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Aggregated view of environment capabilities for video upload / processing.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoCapabilitiesDTO {

    private String processingMode;
    private Boolean processingAvailable;
    private String effectivePipelineMode;
    private Limits uploadOnly;
    private Limits full;
    private Limits effective;

    /**
     * Shares the outer Lombok and NON_NULL setup; every field is boxed, so any may be absent from
     * output.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Limits {
        private Long   maxBytes;
        private List<String> allowedExt;
        private Boolean allowAnyExt;
        private Long   recommendedChunkBytes;
        private List<String> notes;
    }
}
