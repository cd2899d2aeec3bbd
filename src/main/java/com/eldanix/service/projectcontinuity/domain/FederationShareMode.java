/*
 * Share mode enum whose only constant is NAME_ONLY.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum FederationShareMode {
    NAME_ONLY
}
