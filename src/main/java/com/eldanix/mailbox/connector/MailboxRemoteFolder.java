/*
 * A remote folder with total and unread counts. The five-argument constructor sets the delimiter
 * to '\0', and the four-argument one also sets specialUse to false.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.model.MailboxFolderRole;

public record MailboxRemoteFolder(
    String name,
    MailboxFolderRole role,
    long total,
    long unread,
    boolean specialUse,
    char delimiter
) {

    public MailboxRemoteFolder(String name, MailboxFolderRole role, long total,
                               long unread, boolean specialUse) {
        this(name, role, total, unread, specialUse, '\0');
    }

    public MailboxRemoteFolder(String name, MailboxFolderRole role, long total, long unread) {
        this(name, role, total, unread, false, '\0');
    }
}
