/*
 * Holds one video version's id, revision number, flags, file details, timestamps and state string
 * as a Lombok bean.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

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
public class VideoVersionSummaryDTO {

    private UUID versionId;
    private Long revisionNumber;
    /**
     * Boxed types allow null, which Jackson then omits instead of writing false or zero.
     */
    private Boolean active;
    private Boolean cancelled;

    private String originalFileName;
    private String contentType;
    private String ext;
    private Long bytesTotal;

    private Long createdAt;
    private Long activatedAt;
    private String state;
}
