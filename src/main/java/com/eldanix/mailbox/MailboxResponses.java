/*
 * Response views for the mailbox API: account settings, connection tests, removal and sync counts,
 * message headers and bodies, attachment lists, folders, drafts, addresses and recipient
 * suggestions. Only Account has mapping logic; it copies a MailboxAccount field by field and takes
 * its shared-access value from the caller. Every other record holds what its caller passes, and
 * its boxed components such as the ports and totalCount can be null.
 */
package com.eldanix.mailbox;

import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxBodyState;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.model.MailboxTlsMode;
import com.eldanix.model.calendar.CalendarInviteeResponse;

import java.time.Instant;
import java.util.UUID;

public final class MailboxResponses {

    /**
     * Private so the holder is never instantiated.
     */
    private MailboxResponses() {
    }

    /**
     * Settings view of one account. It has no credential component, so mapping an account through
     * it never copies the credential, and sharedAccess comes from the caller, not from the
     * account.
     */
    public record Account(
            UUID accountId,
            String email,
            String displayName,
            MailboxProvider provider,
            MailboxAuthType authType,
            MailboxAccountStatus status,
            Instant lastSyncAt,
            String lastErrorCode,
            String username,
            String imapHost,
            Integer imapPort,
            MailboxTlsMode imapTlsMode,
            String smtpHost,
            Integer smtpPort,
            MailboxTlsMode smtpTlsMode,
            String ewsUrl,
            String sharedAccess,
            String sentFolderName) {

        /**
         * Same as from(value, null), so sharedAccess stays null.
         */
        public static Account from(MailboxAccount value) {
            return from(value, null);
        }

        public static Account from(MailboxAccount value, String sharedAccess) {
            // Arguments follow the component order; lastSyncAt goes through toInstant, and a null
            // timestamp stays null instead of throwing.
            return new Account(
                    value.getId(),
                    value.getEmail(),
                    value.getDisplayName(),
                    value.getProvider(),
                    value.getAuthType(),
                    value.getStatus(),
                    value.getLastSyncAt() == null ? null : value.getLastSyncAt().toInstant(),
                    value.getLastErrorCode(),
                    value.getUsername(),
                    value.getImapHost(),
                    value.getImapPort(),
                    value.getImapTlsMode(),
                    value.getSmtpHost(),
                    value.getSmtpPort(),
                    value.getSmtpTlsMode(),
                    value.getEwsUrl(),
                    sharedAccess,
                    value.getSentFolderName());
        }
    }

    /**
     * The record does not tie ok and code together; each is set independently.
     */
    public record ConnectionTest(boolean ok, String code) {
    }

    /** What a disconnect removed or cancelled. */
    public record Removal(
            UUID accountId,
            com.eldanix.mailbox.model.MailboxMessageDisposition messages,
            int messagesRemoved,
            int invitationsRemoved,
            int pendingSendsCancelled,
            boolean accountRemoved) {
    }

    /**
     * Sync counters: messages fetched, created and updated, and calendar items processed; nothing
     * here keeps created plus updated at or below fetched.
     */
    public record SyncResult(int fetched, int created, int updated,
                             int calendarProcessed) {
    }

    /**
     * Header of one message, with thirty-nine positional components, so inserting one shifts every
     * canonical constructor call. seen, flagged, hasAttachments, hasCalendar, answered and
     * readReceiptRequested are primitives and never null; calendar, snooze, unsubscribe and
     * delivery components can be null.
     */
    public record MessageHeader(
            UUID messageId,
            UUID accountId,
            String subject,
            java.util.List<Address> from,
            java.util.List<Address> recipients,
            Instant receivedAt,
            Instant sentAt,
            boolean hasCalendar,
            String calendarMethod,
            String calendarUid,
            MailboxBodyState bodyState,
            UUID calendarInvitationId,
            Instant calendarStartAt,
            Instant calendarEndAt,
            Address calendarOrganizer,
            String calendarLocation,
            CalendarInviteeResponse calendarResponse,
            boolean seen,
            boolean flagged,
            boolean hasAttachments,
            String folderName,
            MailboxFolderRole folderRole,
            /** The Message-ID header. */
            String internetMessageId,
            /** The In-Reply-To header. */
            String inReplyTo,
            /** The References header. */
            String referencesHeader,
            java.util.List<String> labels,
            String senderAvatarUrl,
            /** Total messages in the folder, when known. */
            Long totalCount,
            java.util.List<Address> to,
            java.util.List<Address> cc,
            String bodyPreview,
            Delivery delivery,
            String calendarTitle,
            /** The letter's advertised unsubscription, or null. */
            MailboxUnsubscribe unsubscribe,
            /** While the letter is snoozed: when it comes back. */
            Instant snoozedUntil,
            Instant snoozeResurfacedAt,
            boolean answered,
            boolean readReceiptRequested,
            Instant readReceiptSentAt) {
    }

    /**
     * Delivery state of a message as four values passed through unchecked: status, host, time and
     * detail.
     */
    public record Delivery(String status, String host, Instant at, String detail) {
    }

    /**
     * Full message: the same MessageHeader plus text and HTML bodies, a content type and
     * attachment metadata; nothing here requires either body to be present.
     */
    public record MessageBody(
            MessageHeader header,
            String textBody,
            String htmlBody,
            String contentType,
            java.util.List<Attachment> attachments) {
    }

    /**
     * Attachment metadata only, never content; contentId and inline are carried as given.
     */
    public record Attachment(
            UUID attachmentId,
            String fileName,
            String contentType,
            long sizeBytes,
            String contentId,
            boolean inline) {
    }

    /**
     * One row of the account-wide attachment list: the attachment plus
     * enough of its parent message to locate it.
     */
    public record MailboxAttachmentItem(
            UUID attachmentId,
            UUID messageId,
            String fileName,
            String contentType,
            long sizeBytes,
            String subject,
            java.util.List<Address> from,
            Instant receivedAt) {
    }

    /**
     * One page of attachment rows with the caller's paging numbers; hasMore is stored, not derived
     * here from page, limit and total.
     */
    public record MailboxAttachmentPage(
            java.util.List<MailboxAttachmentItem> items,
            int page,
            int limit,
            long total,
            boolean hasMore) {
    }

    /**
     * Folder with message counts; total and unread are longs, and nothing here keeps unread at or
     * below total.
     */
    public record Folder(
            String name,
            MailboxFolderRole role,
            long total,
            long unread,
            boolean specialUse,
            boolean primary) {

        /** A folder that is neither special-use nor primary. */
        public Folder(String name, MailboxFolderRole role, long total, long unread) {
            // Shorter form: specialUse and primary are both false.
            this(name, role, total, unread, false, false);
        }
    }

    /** The remote id of the saved draft. */
    public record DraftSaved(String remoteId) {
    }

    /** One staged compose attachment and the URL to fetch it by. */
    public record ComposeAttachmentSaved(UUID attachmentId, String url) {
    }

    /**
     * An email address with a display name that may be null; the same type serves senders,
     * recipients and the calendar organizer.
     */
    public record Address(String email, String name) {
    }

    /**
     * Id, name, type and size of a file, with no content and no URL.
     */
    public record DiskAttachment(UUID attachmentId, String name, String contentType, long sizeBytes) {
    }

    /**
     * A recipient-autocomplete candidate. {@code workspaceMember} marks the
     * address of a workspace member.
     */
    public record AddressSuggestion(String email, String name, boolean workspaceMember) {
    }
}
