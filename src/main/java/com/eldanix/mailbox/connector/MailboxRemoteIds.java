/*
 * Maps a remote message id to the lower-case hex SHA-256 digest of its UTF-8 bytes, always 64
 * characters, so equal ids give equal hashes.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class MailboxRemoteIds {

    private MailboxRemoteIds() {
    }

    public static String hash(String remoteId) {
        // Null or blank ids are rejected with MAILBOX_FIELD_INVALID instead of being hashed.
        if (remoteId == null || remoteId.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(remoteId.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
