package com.eldanix.mailhosting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбирает delivery status notification (DSN, RFC 3464): для каждого
 * адресата берёт адрес, которому не доставилось, и код статуса.
 * 5.x.x — постоянный отказ, 4.x.x — временный.
 */
public final class DsnParser {

    /** Один адресат: куда не дошло и почему (или null, если код не удалось разобрать). */
    public record Failure(String recipient, String status) {

        /** 5.x.x — постоянный отказ. */
        public boolean permanent() {
            // A null status, meaning no code was found, counts as not permanent.
            return status != null && status.startsWith("5.");
        }
    }

    /** Поле на каждого адресата, в DSN их может быть несколько. */
    private static final Pattern RECIPIENT = Pattern.compile(
            "(?im)^Final-Recipient:\\s*rfc822;\\s*<?([^\\s<>]+@[^\\s<>]+)>?\\s*$"
    );
    private static final Pattern STATUS = Pattern.compile(
            "(?im)^Status:\\s*([245]\\.\\d{1,3}\\.\\d{1,3})"
    );

    private DsnParser() {}

    /**
     * Пусто — если текст пуст или в нём нет ни одного поля Final-Recipient.
     * Код статуса ищется в первой строке Status после адресата.
     */
    public static List<Failure> parse(String raw) {
        List<Failure> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        String text = raw.replace("\r\n", "\n");
        Matcher recipients = RECIPIENT.matcher(text);
        while (recipients.find()) {
            // Locale.ROOT keeps lowercasing independent of the server locale, e.g. the Turkish
            // dotless i.
            String recipient = recipients.group(1).toLowerCase(Locale.ROOT);
            Matcher status = STATUS.matcher(text);
            // The search starts where this recipient's match ends, so a Status line above it is
            // never taken. The code is null when no Status line follows.
            String code = status.find(recipients.end()) ? status.group(1) : null;
            out.add(new Failure(recipient, code));
        }
        return out;
    }
}
