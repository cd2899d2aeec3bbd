package com.eldanix.mailbox.model;

/** Purpose of a compose upload (inline image vs staged draft attachment). */
public enum MailboxComposeAttachmentKind {
    INLINE_IMAGE,
    DRAFT_ATTACHMENT
}
