/*
 * Bundles ten lists of sync records into one object. Lombok supplies accessors, value-based equals
 * and hashCode, toString and both constructors.
 */
package com.eldanix.dto.sync;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NonWorkspaceEntitiesSyncDTO {
	/**
	 * Unset lists stay null after the no-args constructor, and the all-args constructor takes the
	 * lists in declaration order.
	 */
	private List<CommentSyncDTO> comments;
	private List<AttachmentSyncDTO> attachments;
	private List<TaskLinkSyncDTO> taskLinks;
	private List<ProjectStatusSyncDTO> projectStatuses;
	private List<SprintStatusSyncDTO> sprintStatuses;
	private List<TaskTypeSyncDTO> taskTypes;
	private List<TagSyncDTO> tags;
	private List<CustomFieldSyncDTO> customFields;
	private List<FieldOptionSyncDTO> fieldOptions;
	private List<TaskAttributeValueSyncDTO> taskAttributeValues;
}
