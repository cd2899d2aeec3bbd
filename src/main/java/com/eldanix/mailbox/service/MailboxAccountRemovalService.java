/*
 * Disconnects or deletes a user's external mailbox account inside one transaction. remove clears
 * the folder cache when that optional service is present, parses the caller's decision, and loads
 * the account only if it belongs to the user. It then abandons the account's queued deliveries
 * before branching. DELETE removes invitations, messages and the account row, and reports their
 * counts. Any other disposition keeps the messages, blanks the stored credentials and marks the
 * account DISCONNECTED. Both results carry the number of abandoned deliveries and whether the row
 * was removed.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.model.MailboxMessageDisposition;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxCalendarInvitationRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.repository.EmailDeliveryTaskRepository;

import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Удаление внешнего ящика пользователя.
 *
 * <p>При {@code DELETE} письма и приглашения ящика удаляются вместе с аккаунтом.
 * Иначе реквизиты стираются, аккаунт уходит в {@code DISCONNECTED}, а письма
 * остаются.
 */
@Service
@Profile("server")
public class MailboxAccountRemovalService {

  /**
   * This dependency is optional. Without such a bean the field stays null and the cache step is
   * skipped.
   */
  @Autowired(required = false)
  private MailboxFolderService folderService;

  private final MailboxAccountRepository accounts;
  private final MailboxMessageRepository messages;
  private final MailboxCalendarInvitationRepository invitations;
  private final EmailDeliveryTaskRepository deliveries;

  public MailboxAccountRemovalService(MailboxAccountRepository accounts,
                                      MailboxMessageRepository messages,
                                      MailboxCalendarInvitationRepository invitations,
                                      EmailDeliveryTaskRepository deliveries) {
    this.accounts = accounts;
    this.messages = messages;
    this.invitations = invitations;
    this.deliveries = deliveries;
  }

  @Transactional
  public MailboxResponses.Removal remove(UUID userId, UUID accountId, String messagesDecision) {
    // Сначала сбрасываем кэш папок ящика.
    if (folderService != null) {
      // This runs before the ownership check and outside the database work, so the cache entry is
      // dropped even if the lookup then fails or the transaction rolls back.
      folderService.forget(accountId);
    }
    final MailboxMessageDisposition disposition = MailboxMessageDisposition.parse(messagesDecision);
    // An account belonging to another user gives MAILBOX_ACCOUNT_NOT_FOUND, the same as an account
    // that does not exist.
    final MailboxAccount account = accounts.findByIdAndUserId(accountId, userId)
        .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));

    // Неотправленные письма ящика снимаются с очереди.
    final int cancelled = deliveries.abandonByMailboxAccount(
        accountId, MailboxErrorCode.MAILBOX_ACCOUNT_DISCONNECTED.name(), new Date());

    // Deliveries are already abandoned at this point for both branches, with
    // MAILBOX_ACCOUNT_DISCONNECTED recorded as the reason.
    if (disposition == MailboxMessageDisposition.DELETE) {
      // Invitations and then messages are deleted by account id before the account entity itself.
      // Their counts go into the response.
      final int deletedInvitations = invitations.deleteByAccountId(accountId);
      final int deletedMessages = messages.deleteByAccountId(accountId);
      accounts.delete(account);
      return new MailboxResponses.Removal(accountId, disposition,
          deletedMessages, deletedInvitations, cancelled, true);
    }

    wipeCredentials(account);
    // saveAndFlush writes the cleared credentials and new status to the database immediately,
    // within the current transaction.
    accounts.saveAndFlush(account);
    return new MailboxResponses.Removal(accountId, disposition, 0, 0, cancelled, false);
  }

  /** Стирает реквизиты и переводит аккаунт в {@code DISCONNECTED}. */
  private static void wipeCredentials(MailboxAccount account) {
    // Both credential columns are set to empty strings rather than null.
    account.setCredentialCiphertext("");
    account.setCredentialIv("");
    account.setStatus(MailboxAccountStatus.DISCONNECTED);
    // The last error is cleared, so the DISCONNECTED status is not shown together with an earlier
    // failure.
    account.setLastErrorCode(null);
    account.setUpdatedAt(new Date());
  }
}
