package com.eldanix.teamplan;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Letter factory for the service email sent when a team's trial of the full plan is about to end.
 */
final class TrialEndingLetter {

    /** The loop name of this letter. */
    static final String LETTER = "team-trial";

    private TrialEndingLetter() {}

    /**
     * Reduces a language tag to one of the three letter languages ({@code ru}, {@code es},
     * {@code en}). {@code null}-safe; anything unknown becomes {@code en}.
     */
    static String lang(String raw) {
        if (raw == null) return "en";
        // Trimming and lowercasing with Locale.ROOT makes the prefix test independent of the
        // default locale. Any tag that starts with a known code counts, so " RU-ru" and "es-419"
        // reduce to ru and es.
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.startsWith("ru")) return "ru";
        if (v.startsWith("es")) return "es";
        return "en";
    }

    /** The ISO date ({@code yyyy-MM-dd}, UTC) the trial lapses, or empty for {@code null}. */
    static String date(Instant at) {
        // The calendar date is taken in UTC, so an instant late in the UTC day prints that UTC day
        // even where the reader's local date has already moved on.
        return at == null ? "" : DateTimeFormatter.ISO_LOCAL_DATE.format(at.atOffset(java.time.ZoneOffset.UTC));
    }

    /**
     * The subject line, using the same language reduction as {@link #letter}.
     */
    static String subject(String lang, String date) {
        // The tag is reduced again here, so callers may pass a raw tag. Passing an already reduced
        // code gives the same result.
        return switch (lang(lang)) {
            case "ru" -> "Layers: пробный месяц команды кончается " + date;
            case "es" -> "Layers: la prueba de su equipo termina el " + date;
            default -> "Layers: your team trial ends on " + date;
        };
    }

    /**
     * Build the service letter with a button leading to the plans page.
     */
    static ReminderTexts.Letter letter(String date, String plansUrl, String lang, SendLinkMail.Brand brand) {
        String l = lang(lang);
        // The positions are fixed: heading, paragraph, button label, then the why line. Every
        // language must fill the same four slots, because t[0] to t[3] are read below.
        String[] t = switch (l) {
            case "ru" -> new String[] {
                    "Пробный месяц полного тарифа кончается " + date + ".",
                    "Чтобы оставить запись звонков, место на каждого и файлы без ограничения размера — выберите тариф."
                            + " Без оплаты пространство вернётся на бесплатный тариф: все файлы и документы останутся на месте.",
                    "Выбрать тариф",
                    "Это служебное письмо: пробный месяц бывает один раз, и мы пишем за 3 дня до его конца." };
            case "es" -> new String[] {
                    "La prueba del plan completo de su equipo termina el " + date + ".",
                    "Para conservar la grabación de llamadas, el espacio por persona y los archivos sin límite de"
                            + " tamaño, elija un plan. Sin pago, el espacio vuelve al plan gratuito: todos sus archivos y"
                            + " documentos se quedan donde están.",
                    "Elegir un plan",
                    "Es un correo de servicio: la prueba es única y avisamos 3 días antes de que termine." };
            default -> new String[] {
                    "Your team's free month of the full plan ends on " + date + ".",
                    "To keep call recording, storage for every member and files without a size limit, choose a plan."
                            + " Without payment the workspace goes back to the free plan: all your files and documents"
                            + " stay where they are.",
                    "Choose a plan",
                    "This is a service email: the free month happens once, and we write 3 days before it ends." };
        };
        // The subject gets the same reduced language and date as the heading, so the two always
        // agree.
        return ReminderTexts.MailBuilder.loop(l, LETTER, brand)
                .service().subject(ReminderTexts.Subject.of(subject(l, date)))
                .heading(t[0]).p(t[1]).button(t[2], plansUrl).why(t[3])
                .letter();
    }
}
