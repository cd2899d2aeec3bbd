/*
 * Enum of three delivery outcomes: accepted, rejected or bounced.
 */
package com.eldanix.mailbox.model;

public enum MailboxDeliveryStatus {
    ACCEPTED,
    REJECTED,
    BOUNCED
}
