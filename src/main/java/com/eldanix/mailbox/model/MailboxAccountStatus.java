/*
 * Enum of the three status values a mailbox account can hold.
 */
package com.eldanix.mailbox.model;

public enum MailboxAccountStatus {
    ACTIVE,
    ERROR,
    DISCONNECTED
}
