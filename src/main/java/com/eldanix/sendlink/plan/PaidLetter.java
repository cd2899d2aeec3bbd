package com.eldanix.sendlink.plan;

import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

/**
 * The payment receipt letter: built-in ru/es/en texts, other languages from the
 * loop mail tables.
 */
final class PaidLetter {

    private PaidLetter() {
    }

    /**
     * The letter language: {@link RenewalLetter#lang}, and where that falls back to "en",
     * the loop mail tables' language if they have it.
     */
    static String lang(String raw) {
        // Only a raw value that RenewalLetter maps to "en" is retried against the loop mail tables.
        // It is used only if they have that language, so null or unknown values still read in
        // English.
        String base = RenewalLetter.lang(raw);
        if (base.equals("en") && raw != null) {
            String loopLang = LoopMailTexts.lang(raw);
            return LoopMailTexts.has(loopLang) ? loopLang : "en";
        }
        return base;
    }

    /** The receipt mail's subject. */
    static String subject(boolean firstActivation, String lang) {
        String code = lang(lang);
        // Only "en", "es" and "ru" are built in. Any other code reaching here came from the
        // loop mail tables through lang().
        return switch (code) {
            case "ru" -> firstActivation ? "Layers Pro включён" : "Layers Pro: оплата получена";
            case "es" -> firstActivation ? "Layers Pro está activado" : "Layers Pro: pago recibido";
            case "en" -> firstActivation ? "Layers Pro is on" : "Layers Pro: payment received";
            default -> LoopMailTexts.f(code,
                    firstActivation ? "paid.subjectFirst" : "paid.subjectRenewed");
        };
    }

    /**
     * The receipt: the amount paid, what the plan grants, the invoice link when there is
     * one, the cancel note, and the link to the plan settings.
     */
    static ReminderTexts.Letter letter(boolean firstActivation, String amount, String invoiceUrl,
                                       String settingsUrl, String lang, SendLinkMail.Brand brand) {
        String code = lang(lang);
        // A blank invoice URL is treated as absent, so the letter has no invoice button.
        String invoice = invoiceUrl != null && !invoiceUrl.isBlank() ? invoiceUrl : null;
        // Rows: heading lead, status, four plan facts, invoice button, cancel note, settings, why.
        String[] text = switch (code) {
            case "en" -> new String[]{
                firstActivation ? "Layers Pro is on." : "Your Layers Pro plan is renewed.",
                "Paid",
                "Clean DOCX and PDF — no “Made with Layers” line",
                "Unlimited signatures and tracked sends",
                "How long they read and which pages",
                "Reminders to recipients",
                "Open the invoice",
                "Cancel in one click; we email you 3 days before each renewal",
                "Plan settings",
                "This is a service email about your payment."};
            case "es" -> new String[]{
                firstActivation ? "Layers Pro está activado." : "Su plan Layers Pro se renovó.",
                "Pagado",
                "DOCX y PDF limpios, sin la línea «Hecho con Layers»",
                "Firmas y envíos con seguimiento sin límite",
                "Cuánto tiempo leyeron y qué páginas",
                "Recordatorios a los destinatarios",
                "Ver la factura",
                "Cancele con un clic; le avisamos 3 días antes de cada renovación",
                "Ajustes del plan",
                "Es un correo de servicio sobre su pago."};
            case "ru" -> new String[]{
                firstActivation ? "Layers Pro включён." : "Тариф Layers Pro продлён.",
                "Оплачено",
                "Чистые DOCX и PDF — без строки «Сделано в Layers»",
                "Подписи и отправки с отслеживанием без ограничений",
                "Сколько читали и какие страницы",
                "Напоминания получателям",
                "Открыть счёт",
                "Отмена в один клик; за 3 дня до каждого продления напомним письмом",
                "Настройки тарифа",
                "Это служебное письмо об оплате."};
            default -> null;
        };
        if (text == null) {
            // Languages that are not built in are read from loop mail keys. The normalized invoice
            // URL is passed on.
            return other(firstActivation, amount, invoice, settingsUrl, code, brand);
        }
        // Sent under the renewal letter's template name.
        var b = ReminderTexts.MailBuilder.loop(code, RenewalLetter.LETTER, brand).service()
                .subject(ReminderTexts.Subject.of(subject(firstActivation, code)))
                .heading(text[0] + " " + text[1] + ": " + amount + ".");
        // Rows 2 to 5 are the four plan facts. The row order of each language array must match.
        for (int k = 2; k <= 5; k++) {
            b.p("• " + text[k]);
        }
        // With an invoice, the button opens it and settings becomes a plain link. Without one, the
        // button goes to settings. Either way, settings appears exactly once.
        b.button(invoice != null ? text[6] : text[8], invoice != null ? invoice : settingsUrl);
        // The cancel row has no final period, so one is added here.
        b.small(text[7] + ".");
        if (invoice != null) {
            b.link(text[8], settingsUrl);
        }
        return b.why(text[9]).letter();
    }

    private static ReminderTexts.Letter other(boolean firstActivation, String amount,
                                              String invoiceUrl, String settingsUrl,
                                              String lang, SendLinkMail.Brand brand) {
        // Here the amount is formatted per language by the loop mail tables, unlike the built-in
        // letters, which use it raw.
        String sum = LoopMailTexts.amount(lang, amount);
        var b = ReminderTexts.MailBuilder.loop(lang, RenewalLetter.LETTER, brand).service()
                .subject(ReminderTexts.Subject.of(subject(firstActivation, lang)))
                .heading(LoopMailTexts.f(lang,
                        firstActivation ? "paid.headingFirst" : "paid.headingRenewed", "amount", sum));
        for (String k : new String[]{"paid.clean", "paid.unlimited", "paid.analytics",
                "paid.reminders"}) {
            b.p("• " + LoopMailTexts.f(lang, k));
        }
        String settings = LoopMailTexts.f(lang, "paid.settings");
        b.button(invoiceUrl != null ? LoopMailTexts.f(lang, "paid.invoice") : settings,
                invoiceUrl != null ? invoiceUrl : settingsUrl);
        b.small(LoopMailTexts.f(lang, "paid.cancel"));
        if (invoiceUrl != null) {
            b.link(settings, settingsUrl);
        }
        return b.why(LoopMailTexts.f(lang, "paid.why")).letter();
    }
}
