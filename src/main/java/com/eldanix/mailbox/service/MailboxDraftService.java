/*
 * Saves mail drafts to the remote mailbox through the account's provider connector, keeps the
 * local draft row pointed at the id the server returns, and removes drafts once they are sent.
 * save validates and size-limits both bodies, resolves inline images and attachments, and builds a
 * MIME message with the account as sender. It passes the bytes, the decrypted credentials and the
 * id of the draft being replaced to the connector, then adoptSavedRemoteId relinks the local row.
 * Local rows are found by account, folder name and MailboxRemoteIds.hash of the remote id, with
 * the drafts folder taken from its folder role.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxRemoteIds;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;
import com.eldanix.service.EmailDeliveryQueueService;

import jakarta.mail.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("server")
public class MailboxDraftService {

    private static final Logger log = LoggerFactory.getLogger(MailboxDraftService.class);
    /**
     * The limit is 524,288 String characters, not bytes. It is applied separately to the plain
     * body and to the HTML after inline resolution.
     */
    private static final int MAX_BODY = 512 * 1024;

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxConnectorRegistry connectors;
    private final MailboxCredentialCrypto crypto;
    private final MailboxComposeAttachmentService composeAttachments;
    private final MailboxFolderService folders;

    public MailboxDraftService(MailboxAccountService accountService,
                               MailboxMessageRepository messages,
                               MailboxConnectorRegistry connectors,
                               MailboxCredentialCrypto crypto,
                               MailboxComposeAttachmentService composeAttachments,
                               MailboxFolderService folders) {
        this.accountService = accountService;
        this.messages = messages;
        this.connectors = connectors;
        this.crypto = crypto;
        this.composeAttachments = composeAttachments;
        this.folders = folders;
    }

    @Transactional
    public MailboxResponses.DraftSaved save(UUID userId,
                                            UUID accountId,
                                            MailboxRequests.SaveDraft request) {
        if (request == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // A null body becomes empty, so only an oversized body is rejected before any sanitising
        // or lookups.
        String body = request.body() == null ? "" : request.body();
        if (body.length() > MAX_BODY) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
        }
        String bodyHtml = MailboxHtmlSanitizer.clean(request.bodyHtml());
        // The HTML is resolved before its size check because resolution rewrites it, so the limit
        // applies to the rewritten form. bodyHtml may still be null afterwards, which the check
        // allows.
        MailboxComposeAttachmentService.Resolved resolvedBody =
                composeAttachments.resolveInline(userId, bodyHtml);
        bodyHtml = resolvedBody.html();
        if (bodyHtml != null && bodyHtml.length() > MAX_BODY) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
        }
        // Attachments are resolved before the account is checked, so an attachment error can
        // surface even when the account is not connected.
        List<EmailDeliveryQueueService.Attachment> draftAttachments =
                composeAttachments.attachmentsForDraft(userId, request.attachmentIds());

        MailboxAccount account = accountService.requireConnected(userId, accountId);
        // A non-blank explicit remote id, trimmed, takes precedence. Otherwise the id comes from
        // the user's stored message named by replaceMessageId, or null when neither is given. For
        // example, replaceRemoteId "  " with a replaceMessageId set falls through to the lookup.
        String replaceRemoteId = request.replaceRemoteId() != null
                && !request.replaceRemoteId().isBlank()
                ? request.replaceRemoteId().trim()
                : remoteIdOfPrevious(userId, request.replaceMessageId());

        // inline-картинки тела идут в письмо вместе с вложениями черновика
        List<EmailDeliveryQueueService.Attachment> mimeAttachments =
                new java.util.ArrayList<>(resolvedBody.images());
        // Inline images come first in the MIME part list, followed by the draft's own attachments.
        mimeAttachments.addAll(draftAttachments);
        byte[] mime;
        // The empty-Properties Session only serves to build the message. Any exception during
        // building or serialising becomes MESSAGE_INVALID with the cause kept.
        try {
            mime = MailboxMimeWriter.bytes(MailboxMimeWriter.message(
                    Session.getInstance(new Properties()),
                    account.getEmail(),
                    account.getDisplayName(),
                    new MailboxMimeWriter.Recipients(
                            safe(request.to()), safe(request.cc()), safe(request.bcc())),
                    request.subject() == null ? "" : request.subject(),
                    body,
                    bodyHtml,
                    mimeAttachments,
                    null));
        } catch (Exception invalid) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_INVALID, invalid);
        }

        // The connector is chosen by the account's provider. Its returned id is passed back to the
        // caller unchanged, even when it is null or blank.
        String saved = connectors.require(account.getProvider())
                .saveDraft(account, crypto.decrypt(account), mime, replaceRemoteId);
        adoptSavedRemoteId(userId, accountId, request.replaceMessageId(),
                replaceRemoteId, saved);
        return new MailboxResponses.DraftSaved(saved);
    }

    /** Удаляет черновик после отправки — на сервере и в локальной копии; ошибки только логируются. */
    public void discardAfterSend(UUID userId, UUID accountId, String draftRemoteId) {
        // A null or blank id makes this a no-op.
        if (draftRemoteId == null || draftRemoteId.isBlank()) {
            return;
        }
        String remoteId = draftRemoteId.trim();
        try {
            MailboxAccount account = accountService.requireConnected(userId, accountId);
            String draftsFolder = folders.nameForRole(userId, accountId, MailboxFolderRole.DRAFTS);
            // Without a folder for the drafts role nothing is deleted, neither remotely nor
            // locally.
            if (draftsFolder == null) {
                return;
            }
            // The remote delete runs first; if it throws, the local row is left in place and the
            // failure is only logged by exception class name.
            connectors.require(account.getProvider()).deleteMessages(
                    account, crypto.decrypt(account), draftsFolder, List.of(remoteId));
            messages.findByAccountIdAndFolderNameAndRemoteIdHash(
                            accountId, draftsFolder, MailboxRemoteIds.hash(remoteId))
                    .ifPresent(messages::delete);
        } catch (RuntimeException failure) {
            log.warn("Черновик после отправки не изъят. accountId={} errorType={}",
                    accountId, failure.getClass().getSimpleName());
        }
    }

    /**
     * Если коннектор вернул для черновика новый идентификатор, он привязывается
     * к уже сохранённой записи черновика; другая запись в той же папке с этим
     * идентификатором удаляется.
     */
    private void adoptSavedRemoteId(UUID userId,
                                    UUID accountId,
                                    UUID replaceMessageId,
                                    String replaceRemoteId,
                                    String saved) {
        // Nothing changes when the server returned no id, no stored draft is found, or the stored
        // row already holds that id.
        if (saved == null || saved.isBlank()) {
            return;
        }
        MailboxMessage stored = storedDraft(userId, accountId, replaceMessageId, replaceRemoteId);
        if (stored == null || saved.equals(stored.getRemoteId())) {
            return;
        }
        String hash = MailboxRemoteIds.hash(saved);
        messages.findByAccountIdAndFolderNameAndRemoteIdHash(
                        accountId, stored.getFolderName(), hash)
                .filter(other -> !other.getId().equals(stored.getId()))
                .ifPresent(other -> {
                    // The flush writes the conflicting row's delete before the stored row takes
                    // over the same hash in the later save.
                    messages.delete(other);
                    messages.flush();
                });
        stored.setRemoteId(saved);
        stored.setRemoteIdHash(hash);
        stored.setUpdatedAt(new Date());
        messages.save(stored);
    }

    /**
     * Prefers the user's row named by replaceMessageId, but only if it belongs to this account; a
     * row from another account is ignored. Otherwise it falls back to a hash lookup in the drafts
     * folder, returning null when there is no remote id or no such folder.
     */
    private MailboxMessage storedDraft(UUID userId,
                                       UUID accountId,
                                       UUID replaceMessageId,
                                       String replaceRemoteId) {
        MailboxMessage byId = replaceMessageId == null
                ? null
                : messages.findByIdAndUserId(replaceMessageId, userId).orElse(null);
        if (byId != null && accountId.equals(byId.getAccountId())) {
            return byId;
        }
        if (replaceRemoteId == null || replaceRemoteId.isBlank()) {
            return null;
        }
        String draftsFolder = folders.nameForRole(userId, accountId, MailboxFolderRole.DRAFTS);
        if (draftsFolder == null) {
            return null;
        }
        return messages
                .findByAccountIdAndFolderNameAndRemoteIdHash(
                        accountId, draftsFolder, MailboxRemoteIds.hash(replaceRemoteId))
                .orElse(null);
    }

    /**
     * The lookup is by owner only, without an account check, and yields null when the row is
     * absent or has no remote id.
     */
    private String remoteIdOfPrevious(UUID userId, UUID replaceMessageId) {
        if (replaceMessageId == null) {
            return null;
        }
        return messages.findByIdAndUserId(replaceMessageId, userId)
                .map(MailboxMessage::getRemoteId)
                .orElse(null);
    }

    /**
     * Turns a null recipient list into an empty one before it reaches the MIME writer.
     */
    private static List<String> safe(List<String> values) {
        return values == null ? List.of() : values;
    }
}
