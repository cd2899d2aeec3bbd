/*
 * Walks a failure's cause chain, following JavaMail's chained next exception where present, and
 * returns the code for the first recognised exception type. Authentication refusals are further
 * split by the server's wording, and anything unrecognised becomes the generic connection failure.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;

import jakarta.mail.AuthenticationFailedException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/** Maps a failed IMAP/SMTP exchange onto the error code shown to the user. */
public final class MailboxFailureCause {

    private MailboxFailureCause() {
    }

    public static MailboxErrorCode of(Throwable failure) {
        // The outermost recognised link wins. For example, an SSLException wrapping a
        // SocketTimeoutException yields MAILBOX_TLS_FAILED, because the SSLException is tested
        // first.
        for (Throwable cause = failure; cause != null; cause = next(cause)) {
            if (cause instanceof AuthenticationFailedException) {
                return authentication(cause.getMessage());
            }
            if (cause instanceof UnknownHostException) {
                return MailboxErrorCode.MAILBOX_HOST_UNKNOWN;
            }
            if (cause instanceof ConnectException) {
                return MailboxErrorCode.MAILBOX_CONNECTION_REFUSED;
            }
            if (cause instanceof SocketTimeoutException) {
                return MailboxErrorCode.MAILBOX_CONNECTION_TIMEOUT;
            }
            if (cause instanceof SSLException) {
                return MailboxErrorCode.MAILBOX_TLS_FAILED;
            }
        }
        return MailboxErrorCode.MAILBOX_CONNECTION_FAILED;
    }

    // The server's refusal text tells the known reasons apart (Gmail, Outlook, Yandex, Mail.ru wordings).
    private static MailboxErrorCode authentication(String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        // Checks run top to bottom, so a message that mentions both an app password and disabled
        // IMAP maps to MAILBOX_APP_PASSWORD_REQUIRED.
        if (text.contains("application-specific password") || text.contains("app password")
                || text.contains("application password")) {
            return MailboxErrorCode.MAILBOX_APP_PASSWORD_REQUIRED;
        }
        if (text.contains("webalert") || text.contains("web login") || text.contains("log in via your web browser")) {
            return MailboxErrorCode.MAILBOX_WEB_LOGIN_REQUIRED;
        }
        if (text.contains("basicauthblocked") || text.contains("basic authentication is disabled")
                || text.contains("basic auth")) {
            return MailboxErrorCode.MAILBOX_BASIC_AUTH_DISABLED;
        }
        // Both words are needed: text saying only "disabled" without "imap" falls through to
        // MAILBOX_AUTH_FAILED.
        if ((text.contains("imap") && (text.contains("disabled") || text.contains("not enabled")))) {
            return MailboxErrorCode.MAILBOX_IMAP_DISABLED;
        }
        return MailboxErrorCode.MAILBOX_AUTH_FAILED;
    }

    private static Throwable next(Throwable cause) {
        // For a MessagingException, the chained next exception takes precedence over getCause. A
        // link that returns itself ends the walk instead of repeating the same object forever.
        Throwable next = cause instanceof jakarta.mail.MessagingException messaging && messaging.getNextException() != null
                ? messaging.getNextException() : cause.getCause();
        return next == cause ? null : next;
    }
}
