package com.eldanix.mailbox.connector;

/** The bytes of one attachment with its file name and content type. */
public record MailboxAttachmentContent(String fileName, String contentType, byte[] content) {
}
