/*
 * Enum of two message states: headers only, or body cached.
 */
package com.eldanix.mailbox.model;

public enum MailboxBodyState {
    HEADERS,
    BODY_CACHED
}
