/*
 * Enum of folder roles, with OTHER for any other folder.
 */
package com.eldanix.mailbox.model;

public enum MailboxFolderRole {
    INBOX,
    SENT,
    DRAFTS,
    TRASH,
    JUNK,
    ARCHIVE,
    OTHER
}
