package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sync wire shape of a role; roleType carries the RoleType enum name.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleDTO {
    private UUID id;

    private UUID workspaceItemId;

    private UUID userId;

    private UUID groupId;

    private String roleType;

    private Long version;

    private boolean deleted;

    private Date createdAt;

    private Date updatedAt;

    private Date deletedAt;
}
