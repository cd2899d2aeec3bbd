/*
 * Two ownership roles, OWNER and MIRROR, held as plain constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum FederationOwnership {
    OWNER,
    MIRROR
}
