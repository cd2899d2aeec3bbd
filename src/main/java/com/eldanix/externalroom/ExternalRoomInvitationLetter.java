/*
 * Builds the localized invitation email that asks an outside recipient to review and approve a
 * document in a room. render normalizes the language code and prepares the inviter label, the
 * document name and the expiry date. It takes six text fragments from texts by position and passes
 * them, with the letter's note and URLs, through one chain of ReminderTexts mail builder calls. No
 * state is kept; every member is static, and unknown language codes fall back to English.
 */
package com.eldanix.externalroom;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Pure rendering of the invite letter an external party gets for a room.
 *
 * <p>A room letter asks for an action (read and approve), so the subject and
 * the button are calls to action rather than passive descriptions.
 */
public final class ExternalRoomInvitationLetter {

    /** Letter kind passed to the mail builder. */
    public static final String LETTER = "room";

    /**
     * @param ownerOrganization inviter's organisation, nullable.
     * @param expiresAt link expiry; null leaves the date empty.
     */
    public record Letter(
            String lang,
            ReminderTexts.Sender owner,
            String ownerOrganization,
            String fileName,
            ExternalRoom.Permission permission,
            Instant expiresAt,
            String note,
            String url,
            String previewUrl,
            String unsubscribeUrl) {}

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private ExternalRoomInvitationLetter() {
    }

    /**
     * Reduces any language value to "en", "ru" or "es" by prefix after trimming and lowercasing,
     * so " RU-ru " gives "ru", "es_MX" gives "es", and null, blank or "de" give "en".
     */
    public static String lang(String value) {
        if (value == null || value.isBlank()) {
            return "en";
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("ru")) {
            return "ru";
        }
        if (v.startsWith("es")) {
            return "es";
        }
        return "en";
    }

    /**
     * Returns two subject templates, the first with a {name} placeholder and the second without
     * one. The code is normalized first, so any unsupported value gets the English pair.
     */
    public static ReminderTexts.Subject subject(String lang) {
        return switch (lang(lang)) {
            case "ru" -> new ReminderTexts.Subject(
                    "{name} просит вас согласовать документ",
                    "Вас просят согласовать документ");
            case "es" -> new ReminderTexts.Subject(
                    "{name} le pide revisar y aprobar un documento",
                    "Le piden revisar y aprobar un documento");
            default -> new ReminderTexts.Subject(
                    "{name} asks you to review and approve a document",
                    "You are asked to review and approve a document");
        };
    }

    public static ReminderTexts.Letter render(Letter l, SendLinkMail.Brand brand) {
        // A null brand falls back to DEFAULT, whose name also appears in the "why" sentence.
        SendLinkMail.Brand b = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
        String lang = lang(l.lang());
        // A missing owner leaves only the organisation or the generic sender label to show.
        String who = who(lang, l.owner() == null ? null : l.owner().name(), l.ownerOrganization());
        // A null or blank file name becomes an ellipsis, which then appears in the heading and as
        // the preview label.
        String doc = l.fileName() == null || l.fileName().isBlank() ? "…" : l.fileName().trim();

        // The positions used below must match the order documented on texts; reordering either
        // side would put, for example, the button label into the heading.
        String[] t = texts(lang, who, doc, l.permission(), until(lang, l.expiresAt()), b.name());
        return ReminderTexts.MailBuilder.loop(lang, LETTER, b)
                .person(l.owner(), l.ownerOrganization())
                .subject(subject(lang))
                .heading(t[0])
                .p(t[1])
                .quote(l.note())
                .preview(l.previewUrl(), l.url(), doc)
                .button(t[2], l.url())
                .small(t[3])
                .why(t[4])
                .unsubscribe(l.unsubscribeUrl(), t[5])
                .signup(null)
                .letter();
    }

    /** The inviter as shown: "name (organisation)", whichever part exists, else a generic sender label. */
    static String who(String lang, String name, String organization) {
        String n = name == null ? "" : name.trim();
        String o = organization == null ? "" : organization.trim();
        // Both parts appear only when both are present and differ after trimming: name "A" and
        // organisation "B" give "A (B)", while "A" and "A" give just "A".
        if (!n.isEmpty() && !o.isEmpty() && !o.equals(n)) {
            return n + " (" + o + ")";
        }
        if (!n.isEmpty()) {
            return n;
        }
        if (!o.isEmpty()) {
            return o;
        }
        // Normalizes again here, so callers other than render may pass a raw language value.
        return switch (lang(lang)) {
            case "ru" -> "Отправитель";
            case "es" -> "El remitente";
            default -> "The sender";
        };
    }

    /**
     * Returns an empty string when there is no expiry; texts checks for that to choose the
     * sentence without a date.
     */
    static String until(String lang, Instant expiresAt) {
        if (expiresAt == null) {
            return "";
        }
        String l = lang(lang);
        // Day, full month name and four-digit year in each language's usual order.
        // Locale.forLanguageTag supplies month names in that language.
        String pattern = switch (l) {
            case "ru" -> "d MMMM yyyy";
            case "es" -> "d 'de' MMMM 'de' yyyy";
            default -> "MMMM d, yyyy";
        };
        // Formats in UTC, so the printed day can differ from the recipient's local date when the
        // expiry falls near midnight.
        return java.time.format.DateTimeFormatter
                .ofPattern(pattern, Locale.forLanguageTag(l))
                .withZone(ZoneOffset.UTC)
                .format(expiresAt);
    }

    /**
     * Index: 0 heading, 1 body, 2 button, 3 small, 4 why, 5 unsubscribe label.
     */
    private static String[] texts(String lang, String who, String doc, ExternalRoom.Permission permission,
                                  String until, String brand) {
        // A null permission is treated as VIEW. VIEW, and any constant other than TRACKED_EDIT or
        // COMMENT, gets the plain read-and-approve body.
        ExternalRoom.Permission p = permission == null ? ExternalRoom.Permission.VIEW : permission;
        // Expects a code already normalized by lang, as render passes it; any other value takes
        // the English branch.
        return switch (lang) {
            // Russian and Spanish headings quote the document name in «» guillemets, while English
            // uses curly quotes.
            case "ru" -> new String[]{
                    who + " просит вас согласовать «" + doc + "»",
                    switch (p) {
                        case TRACKED_EDIT -> "В комнате согласования вы можете читать документ, править его в режиме исправлений, оставлять комментарии и согласовать.";
                        case COMMENT -> "В комнате согласования вы можете читать документ, оставлять комментарии и согласовать.";
                        default -> "В комнате согласования вы можете прочитать документ и согласовать его.";
                    },
                    "Войти в комнату",
                    (until.isEmpty() ? "Ссылка ваша личная" : "Ссылка ваша личная, действует до " + until)
                            + ". Регистрироваться не нужно. Владелец комнаты увидит, что вы вошли.",
                    "Вы получили это письмо, потому что " + who
                            + " пригласил(а) вас согласовать документ через " + brand
                            + ". Ответ на письмо уйдёт отправителю.",
                    "Не получать письма со ссылками на документы"};
            case "es" -> new String[]{
                    who + " le pide revisar y aprobar «" + doc + "»",
                    switch (p) {
                        case TRACKED_EDIT -> "En la sala de aprobación puede leer el documento, editarlo con control de cambios, comentar y aprobarlo.";
                        case COMMENT -> "En la sala de aprobación puede leer el documento, comentarlo y aprobarlo.";
                        default -> "En la sala de aprobación puede leer el documento y aprobarlo.";
                    },
                    "Entrar en la sala",
                    (until.isEmpty() ? "El enlace es solo para usted" : "El enlace es solo para usted y funciona hasta el " + until)
                            + ". No hace falta registrarse. El propietario de la sala verá que usted entró.",
                    "Recibe este correo porque " + who
                            + " le invitó a aprobar un documento a través de " + brand
                            + ". Si responde, la respuesta le llegará al remitente.",
                    "No recibir correos con enlaces a documentos"};
            default -> new String[]{
                    who + " asks you to review and approve “" + doc + "”",
                    switch (p) {
                        case TRACKED_EDIT -> "In the approval room you can read the document, edit it with tracked changes, comment and approve it.";
                        case COMMENT -> "In the approval room you can read the document, comment and approve it.";
                        default -> "In the approval room you can read the document and approve it.";
                    },
                    "Enter the room",
                    (until.isEmpty() ? "This link is just for you" : "This link is just for you and works until " + until)
                            + ". No sign-up needed. The room owner will see that you entered.",
                    "You received this email because " + who
                            + " invited you to approve a document via " + brand
                            + ". Replying to it reaches the sender.",
                    "Stop emails with links to documents"};
        };
    }
}
