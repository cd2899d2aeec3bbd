package com.eldanix.dto;

import com.eldanix.model.Preview;

import java.util.Date;
import java.util.UUID;

/**
 * A preview frame of an attachment, with the URLs it is served from. hoverUrl is null when the
 * preview has no hover clip. Storage paths are not exposed.
 */
public record PreviewDto(
        UUID id,
        UUID attachmentId,
        Integer orderNumber,
        String url,
        String hoverUrl,
        Date createdAt
) {
    public static PreviewDto from(Preview p) {
        String url = "/v1/previews/" + p.getId();
        return new PreviewDto(
                p.getId(),
                p.getAttachmentId(),
                p.getOrderNumber(),
                url,
                p.getHoverStoragePath() == null ? null : url + "/hover",
                p.getCreatedAt());
    }
}
