/*
 * Wrapper Booleans let each inheritance flag also be absent (null).
 */
package com.eldanix.payload.request;

import lombok.Data;

@Data
public class InheritanceFlagsRequest {
    private Boolean inheritAccess;
    private Boolean inheritRoles;
}
