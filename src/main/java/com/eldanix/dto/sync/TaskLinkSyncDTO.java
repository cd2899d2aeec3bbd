/*
 * Plain data holder; Lombok generates accessors, equals, hashCode, toString and a constructor
 * taking all eleven fields in declared order.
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
public class TaskLinkSyncDTO {
    private UUID id;
    private UUID sourceTaskId;
    private UUID targetTaskId;
    private String linkType;
    /**
     * Primitive, so it defaults to false and its getter is isDeleted().
     */
    private boolean deleted;
    private Long version;
    private Date createdAt;
    private Date updatedAt;
    private List<PermissionDTO> permissions;
    private List<RoleDTO> roles;
    private Date deletedAt;
}
