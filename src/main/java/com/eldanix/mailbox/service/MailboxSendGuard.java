package com.eldanix.mailbox.service;

import com.eldanix.mailbox.model.MailboxAccount;

/**
 * Проверка, вызываемая перед отправкой письма с почтового ящика.
 */
public interface MailboxSendGuard {

    /** Вызывается перед отправкой; может отклонить её исключением. */
    void beforeSend(MailboxAccount account, int recipientCount);
}
