package com.eldanix.mailbox.connector;

/** Folder names as stored and compared locally. */
public final class MailboxFolderNames {

    private MailboxFolderNames() {
    }

    /**
     * A server's full folder name as kept locally. INBOX is case-insensitive in IMAP (RFC 3501), and
     * servers variously report "Inbox" or "inbox"; it is always kept as "INBOX", so the same folder
     * never appears under two names. Other names are kept as sent; null becomes an empty name.
     */
    public static String fromServer(String fullName) {
        if (fullName == null) {
            return "";
        }
        return fullName.equalsIgnoreCase("INBOX") ? "INBOX" : fullName;
    }
}
