package com.eldanix.dto.video;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO used when updating cover crop metadata for a video.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CoverCropUpdateDTO {
    private String aspect;
    /**
     * Boxed Double fields may be null; no range is checked here.
     */
    private Double x;
    private Double y;
    private Double w;
    private Double h;
}
