/*
 * Reason given for a report, stored by name in Report.reason.
 */
package com.eldanix.model;

public enum ReportReason {
    OTHER
}
