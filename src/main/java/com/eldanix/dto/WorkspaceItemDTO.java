package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.model.ParentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Common wire shape of every workspace item (workspace, page, folder, form, project, sprint,
 * milestone, flow, task). The concrete DTOs extend it with their own fields; {@code type} names
 * the kind of item ("PAGE", "PROJECT", ...).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceItemDTO {
    private UUID id;

    private String name;

    private UUID parentId;

    private ParentType parentType;

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    private boolean deleted;

    private Date deletedAt;

    private String type;

    private String additionalData;

    private List<WorkspaceItemDTO> children = new ArrayList<>();

    /** Comma-separated AccessMethod names. */
    private String accessMethods;

    private boolean inheritAccess = true;

    private boolean inheritRoles = true;

    private UUID createdBy;

    private UUID updatedBy;

    private UUID rootId;

    private UUID publicRootId;

    /** Lombok generates isPublic()/setPublic(), so the JSON property is "public". */
    private boolean isPublic;

    private List<PermissionDTO> permissions;

    private List<RoleDTO> roles;
}
