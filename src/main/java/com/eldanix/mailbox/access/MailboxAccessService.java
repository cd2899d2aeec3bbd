package com.eldanix.mailbox.access;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAttachment;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.shared.SharedMailbox;
import com.eldanix.mailbox.shared.SharedMailboxAccess;
import com.eldanix.mailbox.shared.SharedMailboxService;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolve o alcance de acesso a um recurso e valida o nível exigido.
 *
 * <p>Um requerente pode agir sobre o próprio inbox ou sobre um caixa compartilhada
 * conforme o {@link SharedMailboxAccess} concedido. O serviço devolve a conta, a
 * mensagem ou o dono da conta, usado para escopar queries.
 */
@Service
@Profile("server")
public class MailboxAccessService {

    private final MailboxAccountRepository accounts;
    private final MailboxMessageRepository messages;
    private final MailboxAttachmentRepository attachments;
    private final SharedMailboxService shared;

    public MailboxAccessService(MailboxAccountRepository accounts,
                                MailboxMessageRepository messages,
                                MailboxAttachmentRepository attachments,
                                SharedMailboxService shared) {
        this.accounts = accounts;
        this.messages = messages;
        this.attachments = attachments;
        this.shared = shared;
    }

    @Transactional(readOnly = true)
    public MailboxAccount requireRead(UUID userId, UUID accountId) {
        // Any granted level may read; having a grant is the whole check.
        return require(userId, accountId, level -> true);
    }

    @Transactional(readOnly = true)
    public MailboxAccount requireReply(UUID userId, UUID accountId) {
        return require(userId, accountId, SharedMailboxAccess::allowsReplying);
    }

    @Transactional(readOnly = true)
    public MailboxAccount requireManage(UUID userId, UUID accountId) {
        return require(userId, accountId, SharedMailboxAccess::allowsManaging);
    }

    /** Mensagem só existe se o requerente alcançar sua conta. */
    @Transactional(readOnly = true)
    public MailboxMessage requireMessageRead(UUID userId, UUID messageId) {
        return message(userId, messageId, level -> true);
    }

    @Transactional(readOnly = true)
    public MailboxMessage requireMessageReply(UUID userId, UUID messageId) {
        return message(userId, messageId, SharedMailboxAccess::allowsReplying);
    }

    /**
     * The message is loaded before access is checked, so its account id decides visibility.
     */
    private MailboxMessage message(UUID userId, UUID messageId, Predicate<SharedMailboxAccess> allowed) {
        MailboxMessage found = messages.findById(messageId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        try {
            // ACCESS_DENIED is rethrown unchanged, so a member lacking the level still learns the
            // message exists.
            require(userId, found.getAccountId(), allowed);
        } catch (MailboxException denied) {
            // A conta da qual a mensagem provém é invisível ao requerente, logo a
            // própria mensagem é inexistente (sem vazar sua existência).
            if (denied.code() == MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND);
            }
            throw denied;
        }
        return found;
    }

    /** Resolve o dono da conta para escopar uma query somente-leitura. */
    @Transactional(readOnly = true)
    public UUID readScope(UUID userId, UUID accountId) {
        // Returns the account owner's id, not the requester's, so queries on a shared mailbox run
        // under the owner.
        return requireRead(userId, accountId).getUserId();
    }

    /** Resolve o dono da conta para escopar uma ação de resposta. */
    @Transactional(readOnly = true)
    public UUID replyScope(UUID userId, UUID accountId) {
        return requireReply(userId, accountId).getUserId();
    }

    /** Resolve o dono da conta a partir de uma mensagem, para escopo somente-leitura. */
    @Transactional(readOnly = true)
    public UUID readScopeOfMessage(UUID userId, UUID messageId) {
        return requireMessageRead(userId, messageId).getUserId();
    }

    /** Resolve o dono da conta a partir de uma mensagem, para uma ação de resposta. */
    @Transactional(readOnly = true)
    public UUID replyScopeOfMessage(UUID userId, UUID messageId) {
        return requireMessageReply(userId, messageId).getUserId();
    }

    /** Resolve o dono da conta a partir de um anexo, para escopo somente-leitura. */
    @Transactional(readOnly = true)
    public UUID readScopeOfAttachment(UUID userId, UUID attachmentId) {
        // A missing attachment reports MESSAGE_NOT_FOUND, the same code as an unreachable message.
        UUID messageId = attachments.findById(attachmentId)
                .map(MailboxAttachment::getMessageId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        return readScopeOfMessage(userId, messageId);
    }

    /** Lê o nível sem lançar; o dono da conta tem sempre MANAGE. */
    @Transactional(readOnly = true)
    public Optional<SharedMailboxAccess> levelOf(UUID userId, UUID accountId) {
        // Mirrors require but returns empty where require would throw ACCOUNT_NOT_FOUND, and
        // applies no level predicate.
        MailboxAccount account = accounts.findById(accountId).orElse(null);
        if (account == null) {
            return Optional.empty();
        }
        if (owned(userId, account)) {
            return Optional.of(SharedMailboxAccess.MANAGE);
        }
        return shared.byAccount(accountId)
                .flatMap(mailbox -> shared.accessOf(mailbox.getId(), userId));
    }

    /**
     * Owner check runs first, so an owner needs no shared-mailbox row. A missing account, no
     * shared mailbox or no grant all throw ACCOUNT_NOT_FOUND, so a non-member cannot tell the
     * account exists. Only a member whose level fails the predicate gets ACCESS_DENIED.
     */
    private MailboxAccount require(UUID userId, UUID accountId, Predicate<SharedMailboxAccess> allowed) {
        MailboxAccount account = accounts.findById(accountId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
        if (owned(userId, account)) {
            return account;
        }
        SharedMailbox mailbox = shared.byAccount(accountId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
        SharedMailboxAccess access = shared.accessOf(mailbox.getId(), userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
        if (!allowed.test(access)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ACCESS_DENIED);
        }
        return account;
    }

    private static boolean owned(UUID userId, MailboxAccount account) {
        // A null requester never owns anything. Calling equals on userId avoids a null pointer
        // when the account has no owner id.
        return userId != null && userId.equals(account.getUserId());
    }
}
