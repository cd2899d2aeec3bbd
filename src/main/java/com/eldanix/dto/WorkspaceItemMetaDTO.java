package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.dto.sync.CommentSyncDTO;
import com.eldanix.dto.sync.CustomFieldSyncDTO;
import com.eldanix.dto.sync.ItemStatusSyncDTO;
import com.eldanix.dto.sync.ProjectStatusSyncDTO;
import com.eldanix.dto.sync.SprintStatusSyncDTO;
import com.eldanix.dto.sync.TagSyncDTO;
import com.eldanix.dto.sync.TaskAttributeValueSyncDTO;
import com.eldanix.dto.sync.TaskLinkSyncDTO;
import com.eldanix.dto.sync.TaskTypeSyncDTO;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object aggregating a {@link com.eldanix.dto.WorkspaceItemDTO} with its related metadata.
 *
 * @property item The primary {@link com.eldanix.dto.WorkspaceItemDTO}.
 * @property permissions List of permissions for this item.
 * @property groups List of associated groups.
 * @property comments (Optional) sync snapshots of comments.
 * @property attachments (Optional) sync snapshots of attachments.
 * @property taskLinks (Optional) sync snapshots of task links.
 * @property projectStatuses (Optional) project statuses.
 * @property sprintStatuses (Optional) sprint statuses.
 * @property itemStatuses (Optional) item statuses.
 * @property taskTypes (Optional) task types.
 * @property tags (Optional) tags.
 * @property customFields (Optional) custom fields.
 * @property taskAttributeValues (Optional) task attribute values.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkspaceItemMetaDTO {

    /**
     * These constraints apply only when a Bean Validation validator checks the object; the
     * generated constructors and setters accept null.
     */
    @NotNull(message = "Workspace item cannot be null")
    @JsonProperty("item")
    private WorkspaceItemDTO item;

    /**
     * Null is rejected but an empty list passes; the maximum is inclusive, so 100 entries are
     * accepted and 101 fail.
     */
    @NotNull(message = "Permissions list cannot be null")
    @Size(max = 100, message = "Permissions list cannot exceed 100 items")
    private List<PermissionDTO> permissions;

    /**
     * Same rule as permissions with a lower cap: 0 to 50 entries are accepted.
     */
    @NotNull(message = "Groups list cannot be null")
    @Size(max = 50, message = "Groups list cannot exceed 50 items")
    private List<GroupDTO> groups;

    /**
     * From here on the lists carry no constraints, so each may be null or of any size and readers
     * must handle null.
     */
    private List<CommentSyncDTO> comments;

    private List<AttachmentSyncDTO> attachments;

    private List<TaskLinkSyncDTO> taskLinks;

    private List<ProjectStatusSyncDTO> projectStatuses;

    private List<SprintStatusSyncDTO> sprintStatuses;

    private List<ItemStatusSyncDTO> itemStatuses;

    private List<TaskTypeSyncDTO> taskTypes;

    private List<TagSyncDTO> tags;

    private List<CustomFieldSyncDTO> customFields;

    private List<TaskAttributeValueSyncDTO> taskAttributeValues;
}
