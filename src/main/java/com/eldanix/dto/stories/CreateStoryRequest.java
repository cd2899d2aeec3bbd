/*
 * Mutable request body, via Lombok @Data, carrying the settings and items for a new story.
 */
package com.eldanix.dto.stories;

import java.util.List;

import lombok.Data;

@Data
public class CreateStoryRequest {
    private String clientStoryId;
    private String privacy;
    /**
     * Boxed, so an omitted value stays null.
     */
    private Integer expiresInHours;
    private String screenshotPolicy;
    private List<CreateStoryItemRequest> items;
}
