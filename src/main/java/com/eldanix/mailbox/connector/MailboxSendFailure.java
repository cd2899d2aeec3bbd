/*
 * Turns a failed send into a classified exception. of() walks the cause chain of the original
 * failure and takes the SMTP reply code either from the Angus SMTP exceptions or from a message
 * text that starts with a three-digit code; it also notes whether some recipients were already
 * accepted. reason() then picks a Reason from the enhanced status code and from keywords in the
 * reply text. The constructor maps the Kind to a rejected or deferred MailboxErrorCode.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;

import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.eclipse.angus.mail.smtp.SMTPSenderFailedException;

/**
 * Отказ почтового сервера при отправке письма: временный или постоянный,
 * с причиной, разобранной из кода и текста ответа SMTP.
 *
 * <p>Если кода ответа в цепочке исключений нет, отказ считается сетевым ({@link Reason#NETWORK})
 * и временным.
 */
public class MailboxSendFailure extends MailboxException {

    public enum Kind { TEMPORARY, PERMANENT }

    /**
     * reason() tests these in a fixed order and the first match wins; reason() never returns
     * NETWORK, which of() sets only when no code was found.
     */
    public enum Reason {
        /** Спам, фишинг, заражение, контент, считающийся нежелательным по любой причине. */
        PHISHING,
        /** Получатель неизвестен. */
        RECIPIENT_UNKNOWN,
        /** Переполнен ящик получателя. */
        MAILBOX_FULL,
        /** Домен получателя установить не удалось. */
        DOMAIN_NOT_FOUND,
        /** Ограничение скорости отправки. */
        RATE_LIMITED,
        /** Кода ответа сервера нет: обрыв соединения, таймаут и т. п. */
        NETWORK,
        /** Иная временная неудача. */
        DEFERRED,
        /** Иная постоянная неудача. */
        REJECTED
    }

    /**
     * Matches a whole message that begins, after optional whitespace, with a code from 200 to 599
     * followed by a space or hyphen; (?s) lets the tail span lines. For "550 5.1.1 User unknown",
     * group 1 is "550".
     */
    private static final Pattern REPLY = Pattern.compile("(?s)^\\s*([2-5]\\d\\d)[ -](.*)$");
    /**
     * Finds an enhanced status code such as 5.1.1; reason() keeps only the last two parts, so
     * 4.2.2 and 5.2.2 both become "2.2".
     */
    private static final Pattern ENHANCED = Pattern.compile("\\b([245])\\.(\\d{1,3})\\.(\\d{1,3})\\b");

    private final Kind kind;
    private final Reason reason;
    private final int smtpCode;
    private final String reply;
    private final boolean partiallySent;

    public MailboxSendFailure(Kind kind, Reason reason, int smtpCode, String reply,
                               boolean partiallySent, Throwable cause) {
        super(kind == Kind.PERMANENT ? MailboxErrorCode.MAILBOX_SEND_REJECTED
                : MailboxErrorCode.MAILBOX_SEND_DEFERRED, cause);
        this.kind = kind;
        this.reason = reason;
        this.smtpCode = smtpCode;
        this.reply = trim(reply);
        this.partiallySent = partiallySent;
    }

    public Kind kind() { return kind; }
    public Reason reason() { return reason; }
    public int smtpCode() { return smtpCode; }
    public String reply() { return reply; }
    public boolean partiallySent() { return partiallySent; }

    /** Разобрать ответ почтового сервера из цепочки {@code cause} исходного исключения. */
    public static MailboxSendFailure of(Throwable failure) {
        // An already classified failure is returned unchanged, so passing it through of() again
        // never reclassifies it.
        if (failure instanceof MailboxSendFailure already) {
            return already;
        }
        int code = 0;
        String text = null;
        boolean partial = false;
        Throwable current = failure;
        // The depth limit of 16 stops the walk on long or looping chains; the next == current
        // check below catches only an exception that points to itself.
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (current instanceof SendFailedException sendFailed
                    && sendFailed.getValidSentAddresses() != null
                    && sendFailed.getValidSentAddresses().length > 0) {
                // Письмо принято хотя бы для одного получателя.
                partial = true;
            }
            int found = returnCode(current);
            // Первый найденный код сохраняется, пока не встретится постоянный отказ (5xx).
            if (found >= 400 && (code == 0 || found >= 500)) {
                // Example: a chain holding 451 and then 550 ends with 550, because any 5xx
                // replaces the stored code, while a later 421 replaces neither 451 nor 550. text
                // always comes from the exception that supplied the kept code.
                code = found;
                text = current.getMessage();
            } else if (code == 0 && current.getMessage() != null) {
                // Only while no code is known are messages parsed as text, so "421 Service not
                // available" yields 421; 2xx and 3xx texts are ignored.
                Matcher reply = REPLY.matcher(current.getMessage());
                if (reply.matches()) {
                    int parsed = Integer.parseInt(reply.group(1));
                    if (parsed >= 400) {
                        code = parsed;
                        text = current.getMessage();
                    }
                }
            }
            Throwable next = current instanceof MessagingException messaging
                    && messaging.getNextException() != null
                    ? messaging.getNextException() : current.getCause();
            if (next == current) {
                break;
            }
            current = next;
        }
        if (code == 0) {
            // Кода ответа SMTP нет — считается сетевой ошибкой.
            return new MailboxSendFailure(Kind.TEMPORARY, Reason.NETWORK, 0,
                    failure == null ? null : failure.getMessage(), false, failure);
        }
        // Partial acceptance makes even a 4xx failure permanent: for example, 451 with one valid
        // sent address gives PERMANENT with partiallySent true.
        Kind kind = code >= 500 || partial ? Kind.PERMANENT : Kind.TEMPORARY;
        return new MailboxSendFailure(kind, reason(code, text), code, text, partial, failure);
    }

    /**
     * Checks run in order, so keywords beat the enhanced code: "550 5.1.1 spam detected" gives
     * PHISHING, not RECIPIENT_UNKNOWN. With null text only the code decides, giving REJECTED for
     * 5xx and DEFERRED otherwise.
     */
    static Reason reason(int code, String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        Matcher enhanced = ENHANCED.matcher(lower);
        // Only the first enhanced code in the text counts; with none, subject is empty and none of
        // the subject comparisons below can match.
        String subject = enhanced.find() ? enhanced.group(2) + "." + enhanced.group(3) : "";
        if (containsAny(lower, "phish", "фишинг", "spam", "спам", "suspicious", "подозр",
                "virus", "malware", "content rejected", "message content", "blocked by",
                "policy violation")) {
            return Reason.PHISHING;
        }
        if (containsAny(lower, "rate limit", "ratelimit", "too many", "слишком много")
                || (subject.equals("7.0") && code < 500)) {
            return Reason.RATE_LIMITED;
        }
        if (subject.equals("1.1") || containsAny(lower, "user unknown", "no such user", "does not exist",
                "unknown user", "recipient address rejected", "mailbox unavailable", "invalid recipient")) {
            return Reason.RECIPIENT_UNKNOWN;
        }
        if (subject.equals("2.2") || containsAny(lower, "quota", "mailbox full", "over quota")) {
            return Reason.MAILBOX_FULL;
        }
        if (subject.equals("1.2") || subject.equals("4.4")
                || containsAny(lower, "domain not found", "host not found", "name or service not known")) {
            return Reason.DOMAIN_NOT_FOUND;
        }
        return code >= 500 ? Reason.REJECTED : Reason.DEFERRED;
    }

    private static int returnCode(Throwable failure) {
        if (failure instanceof SMTPSendFailedException smtp) {
            return smtp.getReturnCode();
        }
        if (failure instanceof SMTPAddressFailedException addressFailed) {
            return addressFailed.getReturnCode();
        }
        if (failure instanceof SMTPSenderFailedException senderFailed) {
            return senderFailed.getReturnCode();
        }
        return 0;
    }

    /**
     * Plain case-sensitive substring test; reason() passes lowercased text, so every needle must
     * be lowercase.
     */
    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each run of CR and LF becomes one space, so "550-a\r\n550 b" becomes "550-a 550 b"; the
     * result is then cut to its first 1000 characters.
     */
    private static String trim(String value) {
        if (value == null) {
            return null;
        }
        String compact = value.replaceAll("[\\r\\n]+", " ").trim();
        return compact.length() <= 1000 ? compact : compact.substring(0, 1000);
    }
}
