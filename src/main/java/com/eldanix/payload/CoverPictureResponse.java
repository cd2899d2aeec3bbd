package com.eldanix.payload;

import lombok.Data;

/**
 * Cover image metadata: the image URL and its vertical position.
 */
@Data
public class CoverPictureResponse {

    private String url;

    /**
     * Boxed, so it stays null when no position is set.
     */
    private Integer verticalPosition;
}
