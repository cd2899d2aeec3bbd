package com.eldanix.mailbox.automation;

import java.util.Locale;
import java.util.Map;

/**
 * Classifica uma mensagem como comunicação automatizada ou de lote a partir dos
 * seus headers RFC 5322 colhidos. Predicados puros e empilháveis (sem estado).
 */
public final class MailAutomatedMail {

    private MailAutomatedMail() {
    }

    /** Auto-gerado: Auto-Submitted diferente de "no", ou X-Autoreply/X-Autorespond, ou remetente MAILER-DAEMON ou vazio. */
    public static boolean automated(String senderEmail, Map<String, String> headers) {
        // Null headers count as empty. Lookup is exact, so header names must already be lowercase
        // keys.
        Map<String, String> h = headers == null ? Map.of() : headers;
        String autoSubmitted = value(h, "auto-submitted");
        // Values are lowercased, so "No" and "NO" also mean not automated. Any value beginning
        // with "no" passes.
        if (autoSubmitted != null && !autoSubmitted.startsWith("no")) {
            return true;
        }
        if (value(h, "x-autoreply") != null || value(h, "x-autorespond") != null) {
            return true;
        }
        String sender = senderEmail == null ? "" : senderEmail.trim().toLowerCase(Locale.ROOT);
        // Only the literal "<>" or a mailer-daemon address counts. A null or blank sender returns
        // false.
        return sender.equals("<>") || sender.startsWith("mailer-daemon@");
    }

    /** Newsletter/lote: Precedence bulk/list/junk, ou List-Id presente, ou List-Unsubscribe presente. */
    public static boolean bulk(Map<String, String> headers) {
        Map<String, String> h = headers == null ? Map.of() : headers;
        String precedence = value(h, "precedence");
        if (precedence != null
                && (precedence.startsWith("bulk")
                        || precedence.startsWith("list")
                        || precedence.startsWith("junk"))) {
            return true;
        }
        return value(h, "list-id") != null || value(h, "list-unsubscribe") != null;
    }

    private static String value(Map<String, String> headers, String name) {
        String found = headers.get(name);
        if (found == null) {
            return null;
        }
        String trimmed = found.trim().toLowerCase(Locale.ROOT);
        // A blank header value is treated the same as an absent header.
        return trimmed.isEmpty() ? null : trimmed;
    }
}
