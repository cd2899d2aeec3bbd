package com.eldanix.mailbox.model;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;

import java.util.Locale;

/** What happens to a removed account's synchronized messages: kept locally, or deleted with it. */
public enum MailboxMessageDisposition {
    KEEP,
    DELETE;

    /** The caller must decide: a missing value fails with MAILBOX_MESSAGES_DECISION_REQUIRED. */
    public static MailboxMessageDisposition parse(String value) {
        if (value == null || value.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGES_DECISION_REQUIRED);
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
    }
}
