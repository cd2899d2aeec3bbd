/*
 * Request bodies for the mailbox API, each a plain record: connecting and updating an account,
 * catch-up sync, calendar replies, sending, drafts, read and flag state, snoozing, labels, bulk
 * actions and folder changes. None of the records has a compact constructor, so no value is
 * checked or trimmed here, and any reference or boxed component can arrive as null. Update, Sync,
 * Send and SaveDraft add shorter constructors that reach the canonical one, directly or through
 * other short forms, and fill each omitted trailing component with null. The rest of the code
 * therefore sees every instance with its full set of components, and null is the only marker of an
 * absent value.
 */
package com.eldanix.mailbox;

import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.model.MailboxTlsMode;
import com.eldanix.model.calendar.CalendarInviteeResponse;

import java.time.Instant;
import java.util.UUID;

public final class MailboxRequests {

    /**
     * Private so the holder is never instantiated; only its nested records are used.
     */
    private MailboxRequests() {
    }

    /**
     * Full connection settings for a new account: provider and auth type, login name and
     * credential, IMAP and SMTP endpoints each with its own TLS mode, and an EWS URL. Ports are
     * boxed Integers, so an omitted port arrives as null, not as zero, and must be checked before
     * unboxing.
     */
    public record Connection(
            String email,
            String displayName,
            MailboxProvider provider,
            MailboxAuthType authType,
            String username,
            String credential,
            String imapHost,
            Integer imapPort,
            MailboxTlsMode imapTlsMode,
            String smtpHost,
            Integer smtpPort,
            MailboxTlsMode smtpTlsMode,
            String ewsUrl) {
    }

    /** A folder-wide read-state change, targeted by folder name. */
    public record FolderSeen(String folderName) {
    }

    /**
     * Changes to an existing account's connection; unlike Connection it has no provider or auth
     * type, and it adds the name of the Sent folder as its last component.
     */
    public record Update(
            String email,
            String displayName,
            String username,
            String credential,
            String imapHost,
            Integer imapPort,
            MailboxTlsMode imapTlsMode,
            String smtpHost,
            Integer smtpPort,
            MailboxTlsMode smtpTlsMode,
            String ewsUrl,
            String sentFolderName) {

        /** An update without a Sent folder name. */
        public Update(String email, String displayName, String username,
                      String credential, String imapHost, Integer imapPort,
                      MailboxTlsMode imapTlsMode, String smtpHost, Integer smtpPort,
                      MailboxTlsMode smtpTlsMode, String ewsUrl) {
            // Passes sentFolderName as null, so a caller using the eleven-field form produces the
            // same record as one that sends a null folder name.
            this(email, displayName, username, credential, imapHost, imapPort,
                    imapTlsMode, smtpHost, smtpPort, smtpTlsMode, ewsUrl, null);
        }
    }

    /**
     * Bounded catch-up binding. {@code folders} lists further folders to
     * sync; {@code backfill} is optional.
     */
    public record Sync(Instant since, Integer limit, java.util.List<MailboxFolderRole> folders,
                       Boolean backfill) {
        /**
         * Keeps only the window and the limit; folders and backfill become null, not an empty list
         * or false.
         */
        public Sync(Instant since, Integer limit) {
            this(since, limit, null, null);
        }

        /**
         * Adds the extra folders; backfill stays null, and because it is a Boolean, reading it as
         * a boolean without a null check would throw a NullPointerException.
         */
        public Sync(Instant since, Integer limit, java.util.List<MailboxFolderRole> folders) {
            this(since, limit, folders, null);
        }
    }

    /**
     * Reply to a calendar invitation; nothing here rejects a null response.
     */
    public record Respond(CalendarInviteeResponse response) {
    }

    /**
     * Send request with seventeen components in this order; record construction is positional, so
     * adding or reordering a component means changing every delegating constructor below. Files
     * can come three ways: inline Base64 in attachments, attachmentIds and diskAttachmentIds.
     */
    public record Send(
            java.util.List<String> to,
            java.util.List<String> cc,
            java.util.List<String> bcc,
            String subject,
            String body,
            String bodyHtml,
            java.util.List<Attachment> attachments,
            UUID replyToMessageId,
            UUID forwardOfMessageId,
            Instant sendAt,
            UUID identityId,
            String clientId,
            java.util.List<UUID> attachmentIds,
            java.util.List<UUID> diskAttachmentIds,
            Long replacesOutboxTaskId,
            String draftRemoteId,
            Boolean requestReadReceipt) {

        /**
         * Sixteen arguments ending in the String draftRemoteId; requestReadReceipt becomes null.
         * The next constructor also takes sixteen arguments but ends in a Boolean, so the static
         * type of the last argument picks between them and a bare null there needs a cast to
         * compile.
         */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    String bodyHtml, java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, Instant sendAt,
                    UUID identityId, String clientId,
                    java.util.List<UUID> attachmentIds, java.util.List<UUID> diskAttachmentIds,
                    Long replacesOutboxTaskId, String draftRemoteId) {
            this(to, cc, bcc, subject, body, bodyHtml, attachments,
                    replyToMessageId, forwardOfMessageId, sendAt, identityId,
                    clientId, attachmentIds, diskAttachmentIds, replacesOutboxTaskId,
                    draftRemoteId, null);
        }

        /**
         * Sixteen arguments ending in the Boolean requestReadReceipt; draftRemoteId becomes null.
         */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    String bodyHtml, java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, Instant sendAt,
                    UUID identityId, String clientId,
                    java.util.List<UUID> attachmentIds, java.util.List<UUID> diskAttachmentIds,
                    Long replacesOutboxTaskId, Boolean requestReadReceipt) {
            this(to, cc, bcc, subject, body, bodyHtml, attachments,
                    replyToMessageId, forwardOfMessageId, sendAt, identityId,
                    clientId, attachmentIds, diskAttachmentIds, replacesOutboxTaskId,
                    null, requestReadReceipt);
        }

        /**
         * Fifteen arguments: draftRemoteId and requestReadReceipt both become null.
         */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    String bodyHtml, java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, Instant sendAt,
                    UUID identityId, String clientId,
                    java.util.List<UUID> attachmentIds, java.util.List<UUID> diskAttachmentIds,
                    Long replacesOutboxTaskId) {
            // Two trailing nulls here give the seventeen arguments of the canonical constructor.
            this(to, cc, bcc, subject, body, bodyHtml, attachments,
                    replyToMessageId, forwardOfMessageId, sendAt, identityId,
                    clientId, attachmentIds, diskAttachmentIds, replacesOutboxTaskId, null, null);
        }

        /**
         * Fourteen arguments: replacesOutboxTaskId, draftRemoteId and requestReadReceipt become
         * null.
         */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    String bodyHtml, java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, Instant sendAt,
                    UUID identityId, String clientId,
                    java.util.List<UUID> attachmentIds, java.util.List<UUID> diskAttachmentIds) {
            this(to, cc, bcc, subject, body, bodyHtml, attachments,
                    replyToMessageId, forwardOfMessageId, sendAt, identityId,
                    clientId, attachmentIds, diskAttachmentIds, null, null, null);
        }

        /**
         * Thirteen arguments: diskAttachmentIds goes as null to the fourteen-argument form, which
         * nulls the last three, so four trailing components end up null.
         */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    String bodyHtml, java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, Instant sendAt,
                    UUID identityId, String clientId,
                    java.util.List<UUID> attachmentIds) {
            this(to, cc, bcc, subject, body, bodyHtml, attachments,
                    replyToMessageId, forwardOfMessageId, sendAt, identityId,
                    clientId, attachmentIds, null);
        }

        /**
         * Twelve arguments: attachmentIds becomes null and the call passes through the thirteen-
         * and fourteen-argument forms, so all five trailing components end up null.
         */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    String bodyHtml, java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, Instant sendAt,
                    UUID identityId, String clientId) {
            this(to, cc, bcc, subject, body, bodyHtml, attachments,
                    replyToMessageId, forwardOfMessageId, sendAt, identityId,
                    clientId, null);
        }

        /** Plain-text binding: the HTML part stays absent. */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    java.util.List<Attachment> attachments,
                    UUID replyToMessageId, UUID forwardOfMessageId, String clientId) {
            // Nine arguments: bodyHtml, sendAt and identityId become null, and the
            // thirteen-argument form then nulls every later component, so only the inline Base64
            // attachments can carry files.
            this(to, cc, bcc, subject, body, null, attachments,
                    replyToMessageId, forwardOfMessageId, null, null, clientId,
                    null);
        }

        /** Plain-text immediate send without a forwarded message. */
        public Send(java.util.List<String> to, java.util.List<String> cc,
                    java.util.List<String> bcc, String subject, String body,
                    java.util.List<Attachment> attachments,
                    UUID replyToMessageId, String clientId) {
            // Eight arguments: as the form above, with forwardOfMessageId also null.
            this(to, cc, bcc, subject, body, null, attachments,
                    replyToMessageId, null, null, null, clientId, null);
        }
    }

    /**
     * A file sent inside the request; contentBase64 holds its bytes as Base64 text, and nothing
     * here decodes it or checks its size.
     */
    public record Attachment(String name, String contentType, String contentBase64) {
    }

    /**
     * The two replace components name an existing message, one by local UUID and one by provider
     * remote id; either may be null.
     */
    public record SaveDraft(
            java.util.List<String> to,
            java.util.List<String> cc,
            java.util.List<String> bcc,
            String subject,
            String body,
            String bodyHtml,
            UUID replaceMessageId,
            String replaceRemoteId,
            java.util.List<UUID> attachmentIds) {

        /**
         * Eight arguments: attachmentIds becomes null.
         */
        public SaveDraft(java.util.List<String> to, java.util.List<String> cc,
                         java.util.List<String> bcc, String subject, String body,
                         String bodyHtml, UUID replaceMessageId, String replaceRemoteId) {
            this(to, cc, bcc, subject, body, bodyHtml, replaceMessageId,
                    replaceRemoteId, null);
        }

        /**
         * Six arguments: bodyHtml, replaceRemoteId and attachmentIds become null.
         */
        public SaveDraft(java.util.List<String> to, java.util.List<String> cc,
                         java.util.List<String> bcc, String subject, String body,
                         UUID replaceMessageId) {
            this(to, cc, bcc, subject, body, null, replaceMessageId, null, null);
        }

        /**
         * Seven arguments: keeps replaceRemoteId but nulls bodyHtml and attachmentIds.
         */
        public SaveDraft(java.util.List<String> to, java.util.List<String> cc,
                         java.util.List<String> bcc, String subject, String body,
                         UUID replaceMessageId, String replaceRemoteId) {
            this(to, cc, bcc, subject, body, null, replaceMessageId,
                    replaceRemoteId, null);
        }
    }

    /**
     * A Boolean rather than a boolean, so an omitted value arrives as null and unboxing it
     * unchecked would throw.
     */
    public record Seen(Boolean seen) {
    }

    /** Snooze the given messages until {@code until}. */
    public record Snooze(java.util.List<UUID> messageIds, Instant until) {
    }

    /**
     * Boxed like Seen: a null flagged value throws when unboxed.
     */
    public record Flagged(Boolean flagged) {
    }

    /** Label names for a message. */
    public record Labels(java.util.List<String> labels) {
    }

    /**
     * One bulk request for the list: which messages, which action, and the
     * action's parameters.
     */
    public record Bulk(
            java.util.List<UUID> messageIds,
            com.eldanix.mailbox.service.MailboxBulkService.Action action,
            String folder,
            MailboxFolderRole folderRole,
            java.util.List<String> labels) {
    }

    /** Move one message to a folder, by name or by role. */
    public record MoveTo(String folderName, MailboxFolderRole folderRole) {
    }

    /** Create a folder under {@code parent}. */
    public record CreateFolder(String name, String parent) {
    }

    /** Rename a folder by name. */
    public record RenameFolder(String name, String newName) {
    }
}
