package com.eldanix.mailbox.model;

/** Backend used by a mailbox account. */
public enum MailboxProvider { IMAP_SMTP, EWS }
