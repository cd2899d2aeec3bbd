package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One subtitle track of a video; url points at its WebVTT file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoSubtitleTrackDTO {
    private UUID id;
    private String lang;
    private String label;
    private String kind;
    private Boolean isDefault;
    private Boolean isDisabled;
    private String format;
    private String url;
}
