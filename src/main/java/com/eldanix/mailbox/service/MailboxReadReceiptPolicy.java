/*
 * Stateless helper that decides which address, if any, a received message asks a read receipt to
 * go to. It returns that address normalized, or null whenever any check fails.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.connector.MailboxRemoteMessage;
import com.eldanix.mailbox.model.MailboxFolderRole;

import jakarta.mail.internet.InternetAddress;

import java.util.Locale;

/**
 * Решает, просил ли отправитель уведомление о прочтении своим сообщением.
 */
final class MailboxReadReceiptPolicy {

    private MailboxReadReceiptPolicy() {
    }

    /**
     * Уведомление разрешено только на явный адрес Disposition-Notification-To.
     * Неверный заголовок, несколько адресов или адрес, отличный от единственного
     * From, не разрешают отправку уведомления.
     */
    static String requestedAddress(MailboxRemoteMessage message) {
        // A message in the SENT folder never yields an address.
        if (message == null || message.folderRole() == MailboxFolderRole.SENT) {
            return null;
        }
        if (message.from() == null || message.from().size() != 1 || message.from().get(0) == null
                || message.serviceHeaders() == null) {
            return null;
        }
        String sender = normalize(message.from().get(0).email());
        String raw = message.serviceHeaders().get("disposition-notification-to");
        if (sender == null || raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // The strict flag makes parsing enforce address syntax; a parse failure is caught
            // below and yields null.
            InternetAddress[] requested = InternetAddress.parse(raw, true);
            if (requested.length != 1) {
                return null;
            }
            String address = normalize(requested[0].getAddress());
            return sender.equals(address) ? address : null;
        } catch (Exception invalid) {
            return null;
        }
    }

    /**
     * Blank input becomes null; otherwise the address is trimmed and lower-cased with Locale.ROOT,
     * so the result does not depend on the default locale.
     */
    private static String normalize(String address) {
        return address == null || address.isBlank()
                ? null : address.trim().toLowerCase(Locale.ROOT);
    }
}
