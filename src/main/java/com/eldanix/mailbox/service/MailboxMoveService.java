package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxMessageViews;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxRemoteIds;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.util.Date;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Moves a message to another folder, and restores messages from Trash to their origin. */
@Service
@Profile("server")
public class MailboxMoveService {

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxConnectorRegistry connectors;
    private final MailboxCredentialCrypto crypto;
    private final MailboxFolderService folders;

    public MailboxMoveService(
            MailboxAccountService accountService,
            MailboxMessageRepository messages,
            MailboxConnectorRegistry connectors,
            MailboxCredentialCrypto crypto,
            MailboxFolderService folders
    ) {
        this.accountService = accountService;
        this.messages = messages;
        this.connectors = connectors;
        this.crypto = crypto;
        this.folders = folders;
    }

    /**
     * Moves a message the user owns. Moving to its current folder returns before any server call.
     * The last result flag is true when the row was dropped as stale or the connector returned no
     * id.
     */
    @Transactional
    public MailboxMessageViews.MoveResult move(UUID userId, UUID messageId, String toFolder, MailboxFolderRole toRole) {
        if (toFolder == null || toFolder.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailboxMessage local = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        if (toFolder.equals(local.getFolderName())) {
            return new MailboxMessageViews.MoveResult(messageId, toFolder, local.getRemoteId(), false);
        }
        MailboxAccount account = accountService.requireConnected(userId, local.getAccountId());
        String newRemoteId;
        try {
            newRemoteId = connectors.require(account.getProvider()).moveMessage(
                    account, crypto.decrypt(account), local.getFolderName(), local.getRemoteId(), toFolder);
        } catch (MailboxException failure) {
            // Only not-found means a stale row; every other failure propagates and rolls back.
            if (failure.code() != MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND) {
                throw failure;
            }
            // The message is already gone on the server, so this row is stale: drop it.
            messages.delete(local);
            // Flushed so the delete reaches the database before the method returns inside the
            // transaction.
            messages.flush();
            return new MailboxMessageViews.MoveResult(messageId, toFolder, local.getRemoteId(), true);
        }
        // A blank id counts as none: the old remote id and hash stay.
        boolean serverNamedNewId = newRemoteId != null && !newRemoteId.isBlank();
        String hash = serverNamedNewId
                ? MailboxRemoteIds.hash(newRemoteId)
                : local.getRemoteIdHash();
        // Drop any other row that already mirrors the message in the destination folder.
        if (hash != null) {
            messages.findByAccountIdAndFolderNameAndRemoteIdHash(local.getAccountId(), toFolder, hash)
                    .filter(stale -> !messageId.equals(stale.getId()))
                    .ifPresent(stale -> {
                        messages.delete(stale);
                        // Flushed so the delete runs before the moved row is updated to the same
                        // folder and hash.
                        messages.flush();
                    });
        }
        // Moving to Trash remembers where the message came from, the restore target.
        MailboxFolderRole landedRole = toRole == null ? MailboxFolderRole.OTHER : toRole;
        // Must run before the folder fields change, since it copies the current folder as origin.
        rememberOrigin(local, landedRole);
        local.setFolderName(toFolder);
        local.setFolderRole(landedRole);
        // Any move clears snooze state.
        local.setSnoozedUntil(null);
        local.setSnoozeResurfacedAt(null);
        // Adopt the id the server assigned to the moved message, if it named one.
        if (serverNamedNewId) {
            local.setRemoteId(newRemoteId);
            local.setRemoteIdHash(hash);
        }
        local.setUpdatedAt(new Date());
        messages.save(local);
        return new MailboxMessageViews.MoveResult(messageId, toFolder, local.getRemoteId(), !serverNamedNewId);
    }

    /**
     * Restore back to where the message came from. When the recorded origin is gone or
     * unknown, fall back to Inbox.
     */
    @Transactional
    public MailboxMessageViews.MoveResult restore(UUID userId, UUID messageId) {
        MailboxMessage local = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // Only messages whose stored role is Trash can be restored.
        if (local.getFolderRole() != com.eldanix.mailbox.model.MailboxFolderRole.TRASH) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_IN_TRASH);
        }
        String target = local.getPreviousFolderName();
        com.eldanix.mailbox.model.MailboxFolderRole targetRole = local.getPreviousFolderRole();
        // A recorded origin no longer in the account's folder list is discarded; its role goes
        // with it.
        if (target != null && !target.isBlank()
                && !folderStillExists(userId, local, target)) {
            target = null;
        }
        if (target == null || target.isBlank()) {
            targetRole = com.eldanix.mailbox.model.MailboxFolderRole.INBOX;
            // Falling back to Inbox uses the Inbox role, not the recorded one.
            target = folders.nameForRole(userId, local.getAccountId(), targetRole);
        }
        if (target == null || target.isBlank()) {
            // Not even an Inbox to land in.
            throw new MailboxException(MailboxErrorCode.MAILBOX_RESTORE_TARGET_UNKNOWN);
        }
        // Moving out of Trash leaves the recorded origin fields unchanged.
        return move(userId, messageId, target, targetRole);
    }

    /** The recorded origin must still be a live folder of the account, compared by name. */
    private boolean folderStillExists(UUID userId, MailboxMessage message, String name) {
        return folders.list(userId, message.getAccountId()).stream()
                .anyMatch(folder -> name.equals(folder.name()));
    }

    /** Remember the stored origin only when landing in Trash; out of Trash keeps it. */
    private static void rememberOrigin(MailboxMessage message, MailboxFolderRole landedRole) {
        // Moving between two differently named Trash folders overwrites the origin with the first
        // Trash folder.
        if (landedRole != MailboxFolderRole.TRASH) {
            return;
        }
        message.setPreviousFolderName(message.getFolderName());
        message.setPreviousFolderRole(message.getFolderRole());
    }
}
