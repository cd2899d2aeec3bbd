/*
 * Holds one message as read from a remote mailbox folder: where it lives (folder, its role, remote
 * id), its headers and address lists, text and HTML bodies, an optional calendar payload, the
 * seen, flagged and answered flags, attachments and extra service headers. Each of the four
 * shorter constructors delegates to the canonical one and fills what it omits: answered and
 * flagged with null, cc and attachments with List.of(), and serviceHeaders with Map.of().
 * hasCalendar tells whether a usable calendar payload is present.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxFolderRole;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * There is no compact constructor, so every component is stored exactly as passed, nulls included;
 * the flags are Boolean, so each of them can be left null.
 */
public record MailboxRemoteMessage(String folder,
                                   MailboxFolderRole folderRole,
                                   String remoteId,
                                   String internetMessageId,
                                   String subject,
                                   List<MailboxResponses.Address> from,
                                   List<MailboxResponses.Address> to,
                                   List<MailboxResponses.Address> cc,
                                   Instant receivedAt,
                                   Instant sentAt,
                                   String contentType,
                                   String referencesHeader,
                                   String inReplyTo,
                                   String calendarPayload,
                                   String textBody,
                                   String htmlBody,
                                   Boolean seen,
                                   Boolean flagged,
                                   Boolean answered,
                                   List<MailboxRemoteAttachment> attachments,
                                   Map<String, String> serviceHeaders) {

    /** Без флага {@code answered}. */
    public MailboxRemoteMessage(String folder,
                                 MailboxFolderRole folderRole,
                                 String remoteId,
                                 String internetMessageId,
                                 String subject,
                                 List<MailboxResponses.Address> from,
                                 List<MailboxResponses.Address> to,
                                 List<MailboxResponses.Address> cc,
                                 Instant receivedAt,
                                 Instant sentAt,
                                 String contentType,
                                 String referencesHeader,
                                 String inReplyTo,
                                 String calendarPayload,
                                 String textBody,
                                 String htmlBody,
                                 Boolean seen,
                                 Boolean flagged,
                                 List<MailboxRemoteAttachment> attachments,
                                 Map<String, String> serviceHeaders) {
        // Only answered is dropped here, and it becomes null rather than false; serviceHeaders is
        // passed through, so it is still null if the caller passes null.
        this(folder, folderRole, remoteId, internetMessageId, subject, from, to, cc, receivedAt, sentAt,
                contentType, referencesHeader, inReplyTo, calendarPayload, textBody, htmlBody,
                seen, flagged, null, attachments, serviceHeaders);
    }

    /** Без флага {@code answered} и без служебных заголовков. */
    public MailboxRemoteMessage(String folder,
                                 MailboxFolderRole folderRole,
                                 String remoteId,
                                 String internetMessageId,
                                 String subject,
                                 List<MailboxResponses.Address> from,
                                 List<MailboxResponses.Address> to,
                                 List<MailboxResponses.Address> cc,
                                 Instant receivedAt,
                                 Instant sentAt,
                                 String contentType,
                                 String referencesHeader,
                                 String inReplyTo,
                                 String calendarPayload,
                                 String textBody,
                                 String htmlBody,
                                 Boolean seen,
                                 Boolean flagged,
                                 List<MailboxRemoteAttachment> attachments) {
        // Besides answered becoming null, serviceHeaders becomes the immutable empty Map.of(), so
        // messages built this way give an empty map rather than null.
        this(folder, folderRole, remoteId, internetMessageId, subject, from, to, cc, receivedAt, sentAt,
                contentType, referencesHeader, inReplyTo, calendarPayload, textBody, htmlBody,
                seen, flagged, null, attachments, Map.of());
    }

    /** Без копии, флагов и вложений. */
    public MailboxRemoteMessage(String folder,
                                 MailboxFolderRole folderRole,
                                 String remoteId,
                                 String internetMessageId,
                                 String subject,
                                 List<MailboxResponses.Address> from,
                                 List<MailboxResponses.Address> recipients,
                                 Instant receivedAt,
                                 Instant sentAt,
                                 String contentType,
                                 String referencesHeader,
                                 String inReplyTo,
                                 String calendarPayload,
                                 String textBody,
                                 String htmlBody,
                                 Boolean seen) {
        // The recipients parameter fills the to component. cc and attachments become immutable
        // empty lists, flagged and answered become null, and serviceHeaders becomes Map.of(). For
        // example, two recipients passed here give a to list of size two and an empty cc.
        this(folder, folderRole, remoteId, internetMessageId, subject, from, recipients, List.of(), receivedAt, sentAt, contentType,
                referencesHeader, inReplyTo, calendarPayload, textBody, htmlBody, seen, null, null, List.of(), Map.of());
    }

    /** Без копии и флагов, но с вложениями. */
    public MailboxRemoteMessage(String folder,
                                 MailboxFolderRole folderRole,
                                 String remoteId,
                                 String internetMessageId,
                                 String subject,
                                 List<MailboxResponses.Address> from,
                                 List<MailboxResponses.Address> recipients,
                                 Instant receivedAt,
                                 Instant sentAt,
                                 String contentType,
                                 String referencesHeader,
                                 String inReplyTo,
                                 String calendarPayload,
                                 String textBody,
                                 String htmlBody,
                                 Boolean seen,
                                 List<MailboxRemoteAttachment> attachments) {
        // Same mapping as the constructor above, except that attachments are kept as given instead
        // of being replaced by List.of().
        this(folder, folderRole, remoteId, internetMessageId, subject, from, recipients, List.of(), receivedAt, sentAt, contentType,
                referencesHeader, inReplyTo, calendarPayload, textBody, htmlBody, seen, null, null, attachments, Map.of());
    }

    /**
     * True only for a non-null payload that holds at least one non-whitespace character; null and
     * a payload of only spaces or line breaks both give false.
     */
    public boolean hasCalendar() {
        return calendarPayload != null && !calendarPayload.isBlank();
    }
}
