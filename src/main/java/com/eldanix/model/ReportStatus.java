/*
 * Processing state of a report, stored by name in Report.status.
 */
package com.eldanix.model;

public enum ReportStatus {
    RECEIVED
}
