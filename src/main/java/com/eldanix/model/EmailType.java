/*
 * Enumerates the kinds of email the delivery tasks can carry.
 */
package com.eldanix.model;

public enum EmailType {
    REGISTRATION,
    RESET_PASSWORD,
    RIGHTS_CHANGE,
    INVITATION,
    CONFIRM_INVITE,
    NOTIFICATION,
    CALENDAR,
    MAILBOX
}
