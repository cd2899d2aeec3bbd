/*
 * Request body holding a list of chapters, each needing a start second and a title.
 */
package com.eldanix.dto.video;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class VideoChaptersPutRequestDTO {
    @Valid @NotNull
    private List<VideoChapterInput> chapters = new ArrayList<>();

    @Data
    public static class VideoChapterInput {
        @NotNull private Double startSec;
        @NotNull
        private String title;
    }
}
