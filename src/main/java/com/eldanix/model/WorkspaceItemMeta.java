package com.eldanix.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A workspace item with the permissions on it and the groups those permissions name.
 */
@Getter
@Setter
@AllArgsConstructor
public class WorkspaceItemMeta {
	private WorkspaceItem item;
	private List<Permission> permissions;
	private List<Group> groups;
}
