/*
 * Carries an access right, access type and method chain, with Lombok-generated accessors.
 */
package com.eldanix.payload.request;

import java.util.List;

import lombok.Data;

@Data
public class UpdatePermissionRequest {
    private String accessRight;
    private String accessType;
    private List<String> methodChain;
}
