package com.eldanix.mailbox;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Provider-independent mailbox API views.
 */
public final class MailboxMessageViews {

    /**
     * This class holds view records only, and the private constructor keeps it from being
     * instantiated.
     */
    private MailboxMessageViews() {}

    /**
     * The result of a read-state change. {@code remoteApplied} tells whether
     * the provider mailbox also holds the new state.
     */
    public record SeenResult(UUID messageId, boolean seen, boolean remoteApplied) {
    }

    /**
     * The result of a folder-wide read-state change. {@code marked} counts
     * the messages the action changed; {@code remoteApplied} as in
     * {@link SeenResult}.
     */
    public record FolderSeenResult(UUID accountId, String folderName, int marked,
                                   boolean remoteApplied) {
    }

    /**
     * The result of a flag change. remoteApplied has the same meaning as in SeenResult.
     */
    public record FlagResult(UUID messageId, boolean flagged, boolean remoteApplied) {
    }

    /**
     * The result of moving one message into folderName.
     */
    public record MoveResult(UUID messageId, String folderName,
                             String remoteId, boolean needsResync) {
    }

    /** A queued send. */
    public record SendAccepted(Long taskId, String clientId) {
    }

    /** A scheduled send still waiting for its time. */
    public record ScheduledLetter(Long taskId, String subject,
                                  String to, Instant sendAt) {
    }

    /** One outbox row — never the payload itself. */
    public record OutboxLetter(
            Long taskId,
            String subject,
            String to,
            String state,
            int attempts,
            Instant nextAttemptAt,
            String failureKind,
            String failureReason,
            String failureReply,
            Instant createdAt) {
    }

    /** An attachment of an outbox letter. */
    public record OutboxAttachment(
            UUID attachmentId,
            String name,
            String contentType,
            long sizeBytes,
            String url) {
    }

    /**
     * An outbox letter reopened for editing: its header plus its
     * attachments.
     */
    public record OutboxLetterForEdit(
            Long taskId,
            List<String> to,
            List<String> cc,
            List<String> bcc,
            String subject,
            String body,
            String bodyHtml,
            List<OutboxAttachment> attachments) {
    }
}
