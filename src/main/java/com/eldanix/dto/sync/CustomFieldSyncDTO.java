/*
 * Carries one custom field record with its nested options, permissions and roles. Lombok generates
 * accessors, value-based equality, toString and both constructors.
 */
package com.eldanix.dto.sync;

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

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CustomFieldSyncDTO {
	private UUID id;
	private String parentType;
	private UUID parentId;
	private String name;
	private String fieldType;
	private int orderIndex;
	private boolean deleted;
	/**
	 * A Long, so version may be null, whereas orderIndex and deleted default to 0 and false after
	 * the no-args constructor.
	 */
	private Long version;
	private Date createdAt;
	private Date updatedAt;
	private List<FieldOptionSyncDTO> options;
	private List<PermissionDTO> permissions;
	private List<RoleDTO> roles;
	private Date deletedAt;
}
