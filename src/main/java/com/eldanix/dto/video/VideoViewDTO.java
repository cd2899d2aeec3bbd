/*
 * Groups a video's status, subtitle tracks and chapters into one bean.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoViewDTO {

    private VideoStatusDTO status;

    /**
     * Only null is omitted from JSON; an empty list is still written as an empty array.
     */
    private List<VideoSubtitleTrackDTO> subtitles;

    private List<VideoChapterDTO> chapters;
}
