/*
 * Body carrying the RoleType to set on a role.
 */
package com.eldanix.payload.request;

import com.eldanix.model.RoleType;

import lombok.Data;

@Data
public class UpdateRoleRequest {
    private RoleType roleType;
}
