package com.eldanix.dto.video;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 409 body of a chunk upload whose offset is not the one the server expects; the client resumes
 * from expectedOffset.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoUploadOffsetMismatchDTO {
    private boolean success;
    private String code;
    private String message;
    private Long expectedOffset;
}
