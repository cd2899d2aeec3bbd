package com.eldanix.sendlink.plan;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.util.Locale;

/**
 * The renewal notice: the renewal date and the amount to be charged, with a link to
 * cancel. Texts in ru/es/en.
 */
final class RenewalLetter {

    /** The mail template name. */
    static final String LETTER = "renewal";

    private RenewalLetter() {
    }

    /**
     * Prefix match after trimming and lowercasing. For example, "RU_ru" gives "ru" and "es-MX"
     * gives "es"; null, blank or anything else gives "en". PaidLetter treats "en" as the signal to
     * try the loop mail tables.
     */
    static String lang(String raw) {
        if (raw == null) {
            return "en";
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("ru")) {
            return "ru";
        }
        if (v.startsWith("es")) {
            return "es";
        }
        return "en";
    }

    static String subject(String lang, String date) {
        // Normalizes again, so either a raw locale or a code works.
        return switch (lang(lang)) {
            case "ru" -> "Layers Pro: продление " + date;
            case "es" -> "Layers Pro: renovación el " + date;
            default -> "Layers Pro: renewal on " + date;
        };
    }

    /**
     * The renewal notice letter: the date and amount in the heading, the cancel note,
     * a button to the plan settings, and the service-mail reason.
     */
    static ReminderTexts.Letter letter(String amount, String date, String settingsUrl,
                                       String lang, SendLinkMail.Brand brand) {
        String code = lang(lang);
        // lang() returns only "en", "es" or "ru", so the default branch is reached only for "ru".
        String[] text = switch (code) {
            case "en" -> new String[]{
                "Your Layers Pro plan renews on " + date + ": " + amount + " will be charged.",
                "Don't need it? Cancel in one click — you keep access until the end of the paid period.",
                "Cancel the renewal",
                "This is a service email about your payment: it arrives 3 days before each charge."};
            case "es" -> new String[]{
                "Su plan Layers Pro se renueva el " + date + ": se cobrarán " + amount + ".",
                "¿No lo necesita? Cancele con un clic: mantiene el acceso hasta el final del periodo pagado.",
                "Cancelar la renovación",
                "Es un correo de servicio sobre su pago: llega 3 días antes de cada cobro."};
            default -> new String[]{
                "Тариф Layers Pro продлится " + date + ": спишем " + amount + ".",
                "Не нужен — отмените в один клик, доступ останется до конца оплаченного срока.",
                "Отменить продление",
                "Это служебное письмо об оплате: оно приходит за 3 дня до каждого списания."};
        };
        // The date and amount are inserted verbatim. The button leads to the plan settings, where
        // the renewal is cancelled.
        return ReminderTexts.MailBuilder.loop(code, LETTER, brand).service()
                .subject(ReminderTexts.Subject.of(subject(code, date)))
                .heading(text[0])
                .p(text[1])
                .button(text[2], settingsUrl)
                .why(text[3])
                .letter();
    }
}
