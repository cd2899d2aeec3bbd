package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One mail backend (IMAP/SMTP, EWS). {@code credential} is the decrypted password or bearer token.
 * Operations a backend has no counterpart for fail with {@code MAILBOX_PROVIDER_NOT_SUPPORTED}.
 */
public interface MailboxConnector {

    /** Where a folder's sync stopped: its UIDVALIDITY and the highest UID taken. */
    record FolderCursor(String folderName, long uidValidity, long lastUid) {
    }

    /** Server flags of a message already known locally. */
    record FlagState(String folder, String remoteId, boolean seen, boolean flagged, boolean answered) {
    }

    /** One catch-up pass: new messages, the folder cursors after it and the flags of known messages. */
    record CaughtUp(List<MailboxRemoteMessage> messages, List<FolderCursor> cursors, List<FlagState> flags) {
        public CaughtUp(List<MailboxRemoteMessage> messages, List<FolderCursor> cursors) {
            this(messages, cursors, List.of());
        }
    }

    MailboxProvider provider();

    void test(MailboxAccount account, String credential);

    List<MailboxRemoteMessage> fetchHeaders(MailboxAccount account, String credential, Instant since,
            int limitPerFolder, Set<MailboxFolderRole> roles);

    /** Older messages than those held: by default the regular fetch, minus the remote ids already known per role. */
    default List<MailboxRemoteMessage> fetchOlder(MailboxAccount account, String credential, Instant since,
            int limitPerFolder, Set<MailboxFolderRole> roles, Map<MailboxFolderRole, Set<String>> known) {
        List<MailboxRemoteMessage> result = new ArrayList<>();
        for (MailboxRemoteMessage message : fetchHeaders(account, credential, since, limitPerFolder, roles)) {
            Set<String> held = known == null ? null : known.get(message.folderRole());
            if (held == null || !held.contains(message.remoteId())) {
                result.add(message);
            }
        }
        return result;
    }

    /** Cursor-based catch-up; null means the backend has none and the caller uses {@link #fetchHeaders}. */
    default CaughtUp catchUp(MailboxAccount account, String credential, Instant since, int limitPerFolder,
            Set<MailboxFolderRole> roles, Map<String, FolderCursor> known) {
        return null;
    }

    List<MailboxRemoteMessage> searchHeaders(MailboxAccount account, String credential, String query,
            String folderName, int limit);

    List<MailboxRemoteFolder> listFolders(MailboxAccount account, String credential);

    MailboxRemoteMessage fetchBody(MailboxAccount account, String credential, String folderName, String remoteId);

    byte[] fetchRaw(MailboxAccount account, String credential, String folderName, String remoteId);

    MailboxAttachmentContent fetchAttachment(MailboxAccount account, String credential, String folderName,
            String remoteId, String partPath);

    /** Stores a draft, replacing {@code replaceRemoteId} when given; returns the new remote id. */
    String saveDraft(MailboxAccount account, String credential, byte[] mime, String replaceRemoteId);

    void setSeen(MailboxAccount account, String credential, String folder, String remoteId, boolean seen);

    default void setSeenBatch(MailboxAccount account, String credential, String folder, List<String> remoteIds,
            boolean seen) {
        for (String remoteId : remoteIds) {
            setSeen(account, credential, folder, remoteId, seen);
        }
    }

    void setFlagged(MailboxAccount account, String credential, String folder, String remoteId, boolean flagged);

    default void setAnswered(MailboxAccount account, String credential, String folder, String remoteId) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_PROVIDER_NOT_SUPPORTED);
    }

    /** Moves a message; returns its remote id in the target folder. */
    String moveMessage(MailboxAccount account, String credential, String fromFolder, String remoteId, String toFolder);

    default String createFolder(MailboxAccount account, String credential, String parentFullName, String newName) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_PROVIDER_NOT_SUPPORTED);
    }

    default String renameFolder(MailboxAccount account, String credential, String fullName, String newName) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_PROVIDER_NOT_SUPPORTED);
    }

    default void deleteFolder(MailboxAccount account, String credential, String fullName) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_PROVIDER_NOT_SUPPORTED);
    }

    void deleteMessages(MailboxAccount account, String credential, String folder, List<String> remoteIds);
}
