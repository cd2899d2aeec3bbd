/*
 * Carries a custom field option with its label, numeric icon, color, sort index, sync version,
 * soft-delete fields and the permissions and roles attached to it.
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
 * Sync wire shape of a custom field option; parentId is the owning custom field.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldOptionSyncDTO {
	private UUID id;
	private UUID parentId;
	private String label;
	/**
	 * Icon is a Long here, while the other sync shapes hold it as a String.
	 */
	private Long icon;
	private String color;
	/**
	 * Primitive int and boolean, so missing values read as 0 and false, unlike the boxed fields of
	 * PrioritySyncDTO.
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
