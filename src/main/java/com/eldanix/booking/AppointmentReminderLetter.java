package com.eldanix.booking;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

/**
 * The appointment reminder letter: merges the client name, the service, the date (in the given time zone),
 * the specialist, the organization, the address and a cancel/reschedule link, in Russian, Spanish or
 * English, and builds the {@code .ics} calendar event for the booked slot.
 */
public final class AppointmentReminderLetter {

    /** The letter kind passed to the mail builder. */
    public static final String LETTER = "booking";

    /** The input for rendering a reminder letter. */
    public record Letter(String lang, ReminderTexts.Sender from, String organization,
                         String clientName, String offering, String specialist, String address,
                         Instant startAt, Instant endAt, ZoneId zone, String manageUrl, String unsubscribeUrl) {}

    private AppointmentReminderLetter() {}

    /**
     * Normalise a language preference to one of the languages a reminder can be written in
     * ("ru"/"es"/"en"); a missing or other preference falls back to English.
     */
    public static String lang(String value) {
        // A prefix match, so "ru-RU" gives "ru", "es_MX" gives "es", and "fr" or blank gives "en".
        if (value == null || value.isBlank()) return "en";
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("ru")) return "ru";
        if (v.startsWith("es")) return "es";
        return "en";
    }

    public static ReminderTexts.Subject subject(String lang) {
        return switch (lang(lang)) {
            case "ru" -> new ReminderTexts.Subject("Напоминание о записи — {name}", "Напоминание о записи");
            case "es" -> new ReminderTexts.Subject("Recordatorio de su cita — {name}", "Recordatorio de su cita");
            default -> new ReminderTexts.Subject("Reminder of your appointment — {name}", "Reminder of your appointment");
        };
    }

    /**
     * Render the reminder letter. {@code manageUrl} is the cancel/reschedule link and {@code unsubscribeUrl}
     * is the stop-this-reminder link in the footer.
     */
    public static ReminderTexts.Letter render(Letter l, SendLinkMail.Brand brand) {
        // A null brand falls back to Brand.DEFAULT, whose name fills the "why" and "made with"
        // lines.
        SendLinkMail.Brand b = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
        String lang = lang(l.lang());
        String when = when(lang, l.startAt(), l.zone());
        String[] t = texts(lang, l.clientName(), b.name());
        // A blank service name becomes the generic word at index 9, so the heading never ends with
        // an empty name.
        String offering = blank(l.offering()) ? t[9] : l.offering().trim();
        var m = ReminderTexts.MailBuilder.loop(lang, LETTER, b)
                .person(l.from(), l.organization())
                .subject(subject(lang))
                .heading(t[0] + " " + offering)
                .p(t[1])
                .p(t[2] + " " + when);
        // The specialist, organization and address paragraphs are left out when blank; the ones
        // present keep this order.
        if (!blank(l.specialist())) m.p(t[3] + " " + l.specialist().trim());
        if (!blank(l.organization())) m.p(t[4] + " " + l.organization().trim());
        if (!blank(l.address())) m.p(t[5] + " " + l.address().trim());
        return m.button(t[6], l.manageUrl())
                .small(t[7])
                .why(t[8])
                .unsubscribe(l.unsubscribeUrl(), t[10])
                .madeWith(t[11])
                .signup(null)
                .letter();
    }

    /** The day/time as a human reads it in the given zone, e.g. "January 5, 2026, 6:00 PM (Europe/Madrid)". */
    static String when(String lang, Instant at, ZoneId zone) {
        // A null zone renders in UTC, and the zone id is always appended so the reader knows which
        // clock the time is in.
        ZoneId z = zone == null ? ZoneOffset.UTC : zone;
        String pattern = switch (lang(lang)) {
            case "ru" -> "d MMMM yyyy, HH:mm";
            case "es" -> "d 'de' MMMM 'de' yyyy, HH:mm";
            default -> "MMMM d, yyyy, h:mm a";
        };
        // The locale comes from the normalised language, so month names match the chosen pattern.
        java.time.format.DateTimeFormatter date = DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(lang(lang))).withZone(z);
        return date.format(at) + " (" + z.getId() + ")";
    }

    /**
     * The reminder's user-facing strings, indexed. Index layout (as used in {@link #render}):
     *
     * <pre>
     *   0  heading lead-in (before the service name)
     *   1  greeting paragraph
     *   2  &quot;When&quot; time label
     *   3  &quot;With&quot; specialist label
     *   4  &quot;Where&quot; organization label
     *   5  &quot;Address&quot; label
     *   6  manage-button text
     *   7  small calendar-attachment note
     *   8  &quot;why you received this&quot; line (takes the brand)
     *   9  generic fallback for a blank service
     *   10 unsubscribe-footer link text
     *   11 &quot;made with&quot; line (takes the brand)
     * </pre>
     */
    private static String[] texts(String lang, String client, String brand) {
        // A blank client name selects a greeting without a name instead of one with an empty name.
        String c = blank(client) ? null : client.trim();
        // Switches on the raw value, so callers must pass an already normalised language. render
        // does this; "RU" here would fall to English.
        return switch (lang) {
            case "ru" -> new String[]{
                "Напоминаем о записи:",
                c == null ? "Здравствуйте!" : c + ", здравствуйте!",
                "Когда:", "Специалист:", "Где:", "Адрес:",
                "Перенести или отменить",
                "Событие для календаря — во вложении (.ics). Если планы изменились, перенесите или отмените запись — так время достанется кому-то ещё.",
                "Вы получили это письмо, потому что записались на приём через " + brand + ". Ответ на письмо уйдёт заведению.",
                "приём",
                "Не напоминать об этой записи",
                "Сделано в " + brand + " · своя страница записи"};
            case "es" -> new String[]{
                "Le recordamos su cita:",
                c == null ? "Hola:" : "Hola, " + c + ":",
                "Cuándo:", "Profesional:", "Dónde:", "Dirección:",
                "Cambiar o cancelar",
                "El evento para su calendario va adjunto (.ics). Si sus planes cambian, cambie o cancele la cita para que otra persona pueda usar ese horario.",
                "Recibe este correo porque reservó una cita a través de " + brand + ". Si responde, la respuesta le llegará al establecimiento.",
                "cita",
                "No recordarme esta cita",
                "Hecho con " + brand + " · su propia página de reservas"};
            default -> new String[]{
                "Reminder of your appointment:",
                c == null ? "Hello," : "Hello " + c + ",",
                "When:", "With:", "Where:", "Address:",
                "Reschedule or cancel",
                "The calendar event is attached (.ics). If your plans change, reschedule or cancel so someone else can take the time.",
                "You received this email because you booked an appointment via " + brand + ". Replying to it reaches the business.",
                "appointment",
                "Stop reminders for this appointment",
                "Made with " + brand + " · your own booking page"};
        };
    }

    /**
     * withZone is needed because an Instant has no date fields of its own; the trailing Z marks
     * the times as UTC.
     */
    private static final DateTimeFormatter ICS_UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * A minimal RFC 5545 VCALENDAR/VEVENT for the booked slot, built by hand with CRLF line endings; a missing
     * end defaults to one hour after the start, and text values are escaped per the RFC text rules.
     */
    public static byte[] ics(UUID appointmentId, String summary, String location,
                             Instant startAt, Instant endAt, String description, Instant now) {
        StringBuilder v = new StringBuilder();
        v.append("BEGIN:VCALENDAR\r\n")
         .append("PRODID:-//Layers//Booking reminder//EN\r\n")
         .append("VERSION:2.0\r\n")
         .append("METHOD:PUBLISH\r\n")
         .append("BEGIN:VEVENT\r\n");
        // Lines with variable content go through fold; the fixed lines above are already under 75
        // octets.
        fold(v, "UID:" + appointmentId + "@appointments.example");
        // now and startAt must not be null, because the formatter rejects null.
        fold(v, "DTSTAMP:" + ICS_UTC.format(now));
        fold(v, "DTSTART:" + ICS_UTC.format(startAt));
        fold(v, "DTEND:" + ICS_UTC.format(endAt == null ? startAt.plusSeconds(3600) : endAt));
        fold(v, "SUMMARY:" + text(summary));
        if (!blank(location)) fold(v, "LOCATION:" + text(location));
        if (!blank(description)) fold(v, "DESCRIPTION:" + text(description));
        v.append("STATUS:CONFIRMED\r\n")
         .append("END:VEVENT\r\n")
         .append("END:VCALENDAR\r\n");
        // Encoded as UTF-8, the same encoding fold uses to count octets.
        return v.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * RFC 5545 §3.1 line folding: a content line is limited to 75 octets, and any longer one is folded by
     * inserting CRLF + a single space. The fold breaks only on a code-point boundary, never inside a
     * multi-byte UTF-8 character.
     */
    private static void fold(StringBuilder out, String line) {
        int limit = 75; // the first line carries no leading space; continuation lines do (counted below)
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        // A line within 75 octets is written unchanged.
        if (bytes.length <= limit) { out.append(line).append("\r\n"); return; }
        StringBuilder cur = new StringBuilder();
        int octets = 0;
        for (int i = 0; i < line.length(); ) {
            // Reading whole code points keeps a surrogate pair, such as a 4-octet emoji, on one
            // line.
            int cp = line.codePointAt(i);
            String piece = new String(Character.toChars(cp));
            int pieceOctets = piece.getBytes(StandardCharsets.UTF_8).length;
            if (octets + pieceOctets > limit) {   // this char won't fit - emit the current line, start a folded one
                out.append(cur).append("\r\n ");
                cur.setLength(0);
                octets = 0;
                // Example: a 200-octet ASCII line becomes 75 octets, then a space plus 74, then a
                // space plus 51.
                limit = 74;                      // continuation lines start with one leading space
            }
            cur.appendCodePoint(cp);
            octets += pieceOctets;
            i += Character.charCount(cp);
        }
        out.append(cur).append("\r\n");
    }

    private static String text(String value) {
        // A null value gives an empty text, so SUMMARY is still written, just with no value.
        if (value == null) return "";
        // The backslash is escaped first, so the backslashes added before ; and , are not doubled
        // again. "a,b;c" becomes "a\,b\;c". CR is dropped and LF becomes the two characters \n, so
        // a CRLF turns into a single \n.
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r", "").replace("\n", "\\n");
    }

    private static boolean blank(String v) { return v == null || v.isBlank(); }
}
