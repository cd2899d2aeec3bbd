/*
 * Enumerates three license states with no data or behavior attached.
 */
package com.eldanix.model;

public enum UserLicenseStatus {
    ACTIVE,
    EXPIRED,
    REVOKED
}
