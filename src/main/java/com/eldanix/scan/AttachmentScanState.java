/*
 * Scan lifecycle states shared by attachments, versions and audit events.
 */
package com.eldanix.scan;

public enum AttachmentScanState { PENDING, CLEAN, INFECTED, ERROR, TOO_LARGE, DISABLED }
