/*
 * Enumerates three license kinds with no data or behavior attached.
 */
package com.eldanix.model;

public enum UserLicenseKind {
    TRIAL,
    PAID,
    GRANT
}
