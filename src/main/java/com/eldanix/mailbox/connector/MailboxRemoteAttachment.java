/*
 * Attachment metadata from readParts; partPath is a dot path that partAt resolves.
 */
package com.eldanix.mailbox.connector;

public record MailboxRemoteAttachment(String partPath, String fileName, String contentType, long sizeBytes,
                                      String contentId, boolean inline) {
}
