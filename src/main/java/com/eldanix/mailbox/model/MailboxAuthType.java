/*
 * Enum of the two authentication kinds: password or bearer token.
 */
package com.eldanix.mailbox.model;

public enum MailboxAuthType {
    PASSWORD,
    BEARER_TOKEN
}
