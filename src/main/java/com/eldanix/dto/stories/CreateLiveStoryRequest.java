/*
 * Mutable request body for creating a live story. Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package com.eldanix.dto.stories;

import lombok.Data;

@Data
public class CreateLiveStoryRequest {

    private String clientStoryId;
    private String privacy;
    private Integer expiresInHours;
    private String screenshotPolicy;
    private String channelId;
    private String livekitRoomName;
    private String title;
    private String publicLink;
}
