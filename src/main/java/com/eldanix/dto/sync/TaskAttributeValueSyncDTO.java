/*
 * Carries one attribute value for syncing: its parent by type and ID, a custom field key, the
 * value as text, a deleted flag, timestamps, and permission and role lists.
 */
package com.eldanix.dto.sync;

import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskAttributeValueSyncDTO {
  private UUID id;
  private String parentType;
  private UUID parentId;
  private String customFieldId;
  private String value;
  private boolean deleted;
  /**
   * Boxed, so unlike deleted it can be null.
   */
  private Long version;
  private Date createdAt;
  private Date updatedAt;
  private List<PermissionDTO> permissions;
  private List<RoleDTO> roles;
  private Date deletedAt;
}
