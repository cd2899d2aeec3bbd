/*
 * Carries one video chapter as JSON, leaving out any field that is null.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoChapterDTO {
    private Integer idx;
    private Double startSec;
    private String title;
    private Boolean auto;
    private VideoChapterThumbDTO thumb;

    /**
     * Sets only the three core fields, so auto and thumb stay null and are omitted from JSON.
     */
    public VideoChapterDTO(int idx, double startSec, String title) {
        this.idx = idx;
        this.startSec = startSec;
        this.title = title;
    }
}
