/*
 * Carries a video's identifiers, a list of version summaries and two URL strings. Lombok generates
 * accessors, equality and both constructors, and Jackson omits null fields.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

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
public class VideoVersionListDTO {

    /**
     * Field order here fixes the parameter order of the generated all-args constructor.
     */
    private UUID videoId;
    private UUID activeVersionId;
    private UUID draftVersionId;

    private List<VideoVersionSummaryDTO> versions;

    private String initUrl;
    private String activeStatusUrl;
}
