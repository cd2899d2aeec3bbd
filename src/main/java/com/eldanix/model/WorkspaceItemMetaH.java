/*
 * Groups a hierarchy item with its permissions and groups. The constructor stores the lists it is
 * given, and deletedAt is set separately through its setter.
 */
package com.eldanix.model;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class WorkspaceItemMetaH {
	private HierarchyEntity item;
	private List<Permission> permissions;
	private List<Group> groups;
	private Date deletedAt;
	

	public WorkspaceItemMetaH(HierarchyEntity item, List<Permission> permissions, List<Group> groups) {
		this.item = item;
		this.permissions=permissions;
		this.groups = groups;
	}
}
