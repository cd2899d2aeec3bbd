/*
 * Describes a chapter thumbnail's place in a sheet image; unset fields are left out of the JSON.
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
public class VideoChapterThumbDTO {
    private Boolean ready;
    private String sheetUrl;
    private Integer sheetIndex;
    private Integer x, y, w, h;
}
