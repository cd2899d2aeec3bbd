/*
 * Carries an item status of a parent of the given type, with its pattern, group, sort index, sync
 * version, soft-delete fields, permissions and roles.
 */
package com.eldanix.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Sync wire shape of an item status.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemStatusSyncDTO {
	private UUID id;
	private String parentType;
	private UUID parentId;
	private String name;
	private String icon;
	private String pattern;
	private String group;
	/**
	 * The all-args constructor follows this field order, so moving a field changes what positional
	 * calls set.
	 */
	private int orderIndex;
	private boolean deleted;
	private Long version;
	private Date createdAt;
	private Date updatedAt;
	private List<PermissionDTO> permissions;
	private List<RoleDTO> roles;
	private Date deletedAt;
}
