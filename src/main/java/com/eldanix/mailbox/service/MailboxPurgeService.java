/*
 * Permanently deletes trashed messages in a fixed order: first on the remote server through the
 * provider connector, then the local rows, then the folder's stored sync state. delete handles one
 * message in a transaction and refuses anything outside trash. emptyTrash loads the account's
 * whole local trash list, groups it by folder name and makes one remote delete call per folder. It
 * records a per-message outcome, so a failure in one folder only marks that folder's messages and
 * the other folders still proceed.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;
import com.eldanix.mailbox.repository.MailboxCalendarInvitationRepository;
import com.eldanix.mailbox.repository.MailboxFolderStateRepository;
import com.eldanix.mailbox.repository.MailboxMessageLabelRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Profile("server")
public class MailboxPurgeService {

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxAttachmentRepository attachments;
    private final MailboxMessageLabelRepository labels;
    private final MailboxCalendarInvitationRepository invitations;
    private final MailboxFolderStateRepository folderStates;
    private final MailboxConnectorRegistry connectors;
    /**
     * crypto.decrypt(account) produces the credential that is passed to the connector on every
     * remote call.
     */
    private final MailboxCredentialCrypto crypto;

    public MailboxPurgeService(MailboxAccountService accountService, MailboxMessageRepository messages,
                               MailboxAttachmentRepository attachments, MailboxMessageLabelRepository labels,
                               MailboxCalendarInvitationRepository invitations,
                               MailboxFolderStateRepository folderStates, MailboxConnectorRegistry connectors,
                               MailboxCredentialCrypto crypto) {
        this.accountService = accountService;
        this.messages = messages;
        this.attachments = attachments;
        this.labels = labels;
        this.invitations = invitations;
        this.folderStates = folderStates;
        this.connectors = connectors;
        this.crypto = crypto;
    }

    /**
     * Удаляет письмо из корзины навсегда: на удалённом сервере, затем локально.
     * Работает только для писем, уже лежащих в корзине.
     */
    @Transactional
    public void delete(UUID userId, UUID messageId) {
        // The lookup matches both message id and user id, so a message owned by another user fails
        // with the same not-found error as an id that does not exist.
        MailboxMessage local = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // The trash check comes before any account or connector call, so a message in any other
        // folder never reaches remote deletion.
        if (local.getFolderRole() != MailboxFolderRole.TRASH) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_IN_TRASH);
        }
        MailboxAccount account = accountService.requireConnected(userId, local.getAccountId());
        // Remote deletion runs before the local erase; if the connector throws, erase and
        // resyncFolderState are never reached and the local message stays in place.
        connectors.require(account.getProvider()).deleteMessages(account, crypto.decrypt(account),
                local.getFolderName(), List.of(local.getRemoteId()));
        erase(local);
        // The folder state is cleared only after the message rows are gone, so no stored state for
        // that folder survives the deletion.
        resyncFolderState(local.getAccountId(), local.getFolderName());
    }

    /**
     * Очищает корзину одним действием. На сервере удаляются пакетами по папке
     * только письма из локального списка корзины.
     */
    public MailboxBulkService.BulkResult emptyTrash(UUID userId, UUID accountId) {
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        // Pageable.unpaged() loads the whole local trash list at once, and only the remote ids in
        // this list are sent for deletion.
        List<MailboxMessage> doomed = messages.findByFolderRole(userId, accountId, MailboxFolderRole.TRASH,
                Pageable.unpaged());
        // LinkedHashMap keeps folders in first-seen order; e.g. a, b, c with folders "Trash",
        // "Deleted", "Trash" gives "Trash"→[a, c] and "Deleted"→[b], which means two remote calls.
        Map<String, List<MailboxMessage>> byFolder = new LinkedHashMap<>();
        for (MailboxMessage message : doomed) {
            byFolder.computeIfAbsent(message.getFolderName(), name -> new ArrayList<>()).add(message);
        }
        Map<UUID, MailboxBulkService.Outcome> outcomes = new LinkedHashMap<>();
        for (Map.Entry<String, List<MailboxMessage>> folder : byFolder.entrySet()) {
            List<String> remoteIds = folder.getValue().stream().map(MailboxMessage::getRemoteId).toList();
            try {
                // A single call carries every remote id of the folder, so if it throws, every
                // message of that folder is reported as failed.
                connectors.require(account.getProvider())
                        .deleteMessages(account, crypto.decrypt(account), folder.getKey(), remoteIds);
                // An exception from erase or resyncFolderState also lands in the catch blocks
                // below; putIfAbsent there keeps the messages already marked applied and fails
                // only the rest.
                for (MailboxMessage message : folder.getValue()) {
                    erase(message);
                    outcomes.put(message.getId(), new MailboxBulkService.Outcome(message.getId(), true, null));
                }
                resyncFolderState(accountId, folder.getKey());
            } catch (MailboxException known) {
                // The outcome carries the MailboxException's error code name as its reason.
                for (MailboxMessage message : folder.getValue()) {
                    outcomes.putIfAbsent(message.getId(),
                            new MailboxBulkService.Outcome(message.getId(), false, known.code().name()));
                }
            } catch (Exception unexpected) {
                for (MailboxMessage message : folder.getValue()) {
                    outcomes.putIfAbsent(message.getId(),
                            new MailboxBulkService.Outcome(message.getId(), false, "MAILBOX_UNKNOWN"));
                }
                // Only the account id and the exception's class name are logged, not the exception
                // message.
                log.warn("Очистка корзины не прошла по папке. accountId={} errorType={}",
                        accountId, unexpected.getClass().getSimpleName());
            }
        }
        // Every message of each folder gets an outcome on either the success or the catch path, so
        // outcomes.get never returns null here; the list follows the original trash order.
        List<MailboxBulkService.Outcome> ordered = new ArrayList<>(doomed.size());
        int applied = 0;
        for (MailboxMessage message : doomed) {
            MailboxBulkService.Outcome outcome = outcomes.get(message.getId());
            ordered.add(outcome);
            if (outcome.applied()) {
                applied++;
            }
        }
        // E.g. 3 trashed messages where one folder holding 1 of them fails gives applied 2, failed
        // 3 − 2 = 1.
        return new MailboxBulkService.BulkResult(applied, ordered.size() - applied, ordered);
    }

    /** Стирает локальные следы письма: вложения, ярлыки, приглашение, само письмо. */
    private void erase(MailboxMessage message) {
        // Attachments, labels and the invitation are removed before the message row itself.
        attachments.deleteByMessageId(message.getId());
        labels.deleteByMessageId(message.getId());
        // Invitations are looked up by the owning user and message id, and whatever is found is
        // deleted together.
        invitations.deleteAll(invitations.findByUserIdAndMessageId(message.getUserId(), message.getId()));
        messages.delete(message);
    }

    /**
     * Сбрасывает сохранённое состояние синхронизации папки после удаления писем.
     */
    private void resyncFolderState(UUID accountId, String folderName) {
        // If no state is stored for this account and folder, nothing happens.
        folderStates.findByAccountIdAndFolderName(accountId, folderName)
                .ifPresent(folderStates::delete);
    }
}
