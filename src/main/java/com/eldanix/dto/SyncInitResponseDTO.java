package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.dto.sync.CommentSyncDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the init sync: the user, the active workspace with its ACL, the user's permissions,
 * the workspace groups and the comments/attachments whose parent is the workspace.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncInitResponseDTO {
    private UserDTO user;

    /**
     * Read back as a WorkspaceDTO, since the client stores it only when it is one.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
            property = "type", visible = true, defaultImpl = WorkspaceDTO.class)
    @JsonSubTypes({@JsonSubTypes.Type(value = WorkspaceDTO.class, name = "WORKSPACE")})
    private WorkspaceItemDTO workspace;

    private List<PermissionDTO> permissions;

    private List<GroupDTO> groups;

    private List<CommentSyncDTO> comments;

    private List<AttachmentSyncDTO> attachments;
}
