package com.eldanix.mailbox.service;

import com.eldanix.mailbox.connector.ImapMailboxConnector;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxProvider;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Своя копия исходящего письма в «Отправленных» — для ящиков, которые её сами не кладут.
 *
 * <p>Решаем по SMTP-хосту ящика: если за ним стоит провайдер из списка, он сохраняет копию сам,
 * иначе кладём её через IMAP APPEND.</p>
 *
 * <p>Письмо к этому моменту уже ушло, поэтому ошибка проглатывается, но пишется в лог.</p>
 */
@Service
@Profile("server")
public class MailboxSentCopyService {

    private static final Logger log = LoggerFactory.getLogger(MailboxSentCopyService.class);

    /** Домены провайдеров, которые кладут отправленное сами. */
    private static final List<String> SAVES_ITSELF = List.of(
            "gmail.com", "googlemail.com",
            "office365.com", "outlook.com",
            "yandex.ru", "yandex.net", "yandex.com",
            "mail.ru");

    private final ImapMailboxConnector imap;

    public MailboxSentCopyService(ImapMailboxConnector imap) {
        this.imap = imap;
    }

    /**
     * @return результат APPEND; {@code null} — копии нет (не IMAP/SMTP-ящик, провайдер сохраняет сам
     * или сохранить не удалось)
     */
    public ImapMailboxConnector.Appended saveQuietly(
            MailboxAccount account, String credential, byte[] mime) {
        // A null account also yields null, without logging.
        if (account == null || account.getProvider() != MailboxProvider.IMAP_SMTP) {
            return null; // копию кладём только для IMAP/SMTP-ящиков
        }
        if (savesItself(account.getSmtpHost())) {
            return null;
        }
        try {
            return imap.appendSent(account, credential, mime);
        } catch (Exception e) {
            // Письмо УЖЕ ушло: падение этого шага не должно выглядеть как «не отправлено».
            log.warn("mailbox: sent copy not saved for account {}: {}",
                    account.getId(), e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Matching is by whole host or subdomain: "smtp.gmail.com" matches, but "notgmail.com" does
     * not, because of the leading dot. A null host returns false, so a copy is appended.
     */
    static boolean savesItself(String smtpHost) {
        if (smtpHost == null) return false;
        String host = smtpHost.trim().toLowerCase(Locale.ROOT);
        for (String domain : SAVES_ITSELF) {
            // совпадение по целому хосту или по его поддоменам
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
