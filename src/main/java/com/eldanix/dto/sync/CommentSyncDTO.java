package com.eldanix.dto.sync;

import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wire shape for {@code Comment} rows on the sync endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommentSyncDTO {

    /**
     * The all-args constructor follows this field order, so moving a field can shift positional
     * arguments of the same type unnoticed.
     */
    private UUID id;

    private String text;

    /** Type of the parent resource. */
    private String parentType;

    /** Id of the parent resource. */
    private UUID parentId;

    private UUID authorId;

    private boolean deleted;

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    private Date deletedAt;

    private List<PermissionDTO> permissions;

    private List<RoleDTO> roles;

    private String resolution;

    private UUID resolvedByUserId;

    private String commentType;

    private Date resolvedAt;

    private boolean edited;
}
