/*
 * Carries a link between a user, a workspace and a workspace item, with soft-delete state,
 * timestamps and a version, and Jackson skips unknown JSON properties on reading.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteDTO {
    private UUID id;

    private UUID userId;

    private UUID workspaceId;

    private UUID workspaceItemId;

    /**
     * Primitive, so a JSON body that leaves it out reads as false.
     */
    private boolean deleted;

    private Date createdAt;

    private Date updatedAt;

    private Date deletedAt;

    private Long version;

    private String type;
}
