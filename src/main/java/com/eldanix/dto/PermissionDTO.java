/*
 * Carries one permission on a workspace item, with user and group ids, a version, soft-delete
 * fields and an ordered list of access methods.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.model.AccessMethod;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sync wire shape of a permission; accessRight and accessType carry the enum names.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PermissionDTO {
    private UUID id;

    private UUID workspaceItemId;

    private UUID userId;

    private UUID groupId;

    private String accessRight;

    private String accessType;

    private Long version;

    /**
     * Primitive flag that defaults to false; deletedAt stays null unless it is set.
     */
    private boolean deleted;

    private Date createdAt;

    private Date updatedAt;

    private Date deletedAt;

    private List<AccessMethod> methodChain;
}
