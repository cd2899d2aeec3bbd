package com.eldanix.share;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.util.Locale;

/**
 * "Someone shared X with you": the letter sent when a person gets access to one specific object
 * (a file, a folder, a page, a project, a form, a flow or a task).
 *
 * <p>The letter carries the sign-up return path and an unsubscribe link alongside the call to
 * action.
 *
 * <p>Composition only: this only forms the letter (texts + CTA); sending it happens elsewhere.
 */
public final class SharedWithYouLetter {

    /** Letter key passed to the mail builder. */
    public static final String LETTER = "shared";

    /** What was shared — heading + subject noun ("…shared a folder with you"). */
    public enum Kind { FILE, FOLDER, PAGE, PROJECT, FORM, FLOW, TASK }

    /** The granted right, in one plain phrase ("you {right}"). */
    public enum Access { VIEW, COMMENT, EDIT }

    /**
     * @param objectName the name of what was shared
     * @param url        the call to action
     * @param signup     true for a recipient without an account: the button and small print then
     *                   invite to create one
     * @param previewUrl preview image link, passed to the mail builder together with {@code url}
     * @param returnPath path the sign-up block sends the user back to
     * @param guestView  true when {@code url} is a read-only guest link — the letter then carries a
     *                   "just look" button and frames the account as edit/reply access
     */
    public record Letter(String lang, ReminderTexts.Sender from, Kind kind, String objectName,
                         Access access, String url, boolean signup, String previewUrl,
                         String returnPath, String unsubscribeUrl, boolean guestView) {
        /** Without the guest-view callout. */
        public Letter(String lang, ReminderTexts.Sender from, Kind kind, String objectName,
                      Access access, String url, boolean signup, String previewUrl,
                      String returnPath, String unsubscribeUrl) {
            // Letters built without the flag never get the guest callout.
            this(lang, from, kind, objectName, access, url, signup, previewUrl, returnPath, unsubscribeUrl, false);
        }
    }

    /**
     * Only static helpers are provided, so no instances are made.
     */
    private SharedWithYouLetter() {}

    /** "ru…" → ru, "es…" → es, everything else → en. */
    public static String lang(String l) {
        // Null or blank input falls back to English.
        if (l == null || l.isBlank()) return "en";
        // Matching is by prefix after trimming and lowercasing. For example, " RU-ru" and "ru_RU"
        // give ru, and "es-MX" gives es.
        String n = l.trim().toLowerCase(Locale.ROOT);
        if (n.startsWith("ru")) return "ru";
        if (n.startsWith("es")) return "es";
        return "en";
    }

    /**
     * The subject line: one variant with the {@code {name}} slot for the sender's name, one
     * without it.
     */
    public static ReminderTexts.Subject subject(String lang, String sharerName, Kind kind) {
        // A null kind is treated as FILE. FILE has no case of its own, so it takes the "document"
        // wording in every language.
        if (kind == null) kind = Kind.FILE;
        switch (lang(lang)) {
            case "ru" -> {
                String what = switch (kind) {
                    case FOLDER -> "папкой";
                    case PAGE -> "страницей";
                    case PROJECT -> "проектом";
                    case FORM -> "формой";
                    case FLOW -> "схемой";
                    case TASK -> "задачей";
                    default -> "документом";
                };
                // The first variant keeps the literal {name} slot; the second variant reads
                // without any name. The Russian verb is still chosen from sharerName, so a null
                // name gives the masculine form.
                return new ReminderTexts.Subject("{name} " + verbRu(sharerName) + " с вами " + what,
                        "С вами поделились " + what);
            }
            case "es" -> {
                String what = switch (kind) {
                    case FOLDER -> "una carpeta";
                    case PAGE -> "una página";
                    case PROJECT -> "un proyecto";
                    case FORM -> "un formulario";
                    case FLOW -> "un diagrama";
                    case TASK -> "una tarea";
                    default -> "un documento";
                };
                return new ReminderTexts.Subject("{name} ha compartido " + what + " con usted",
                        "Han compartido " + what + " con usted");
            }
            default -> {
                String what = switch (kind) {
                    case FOLDER -> "a folder";
                    case PAGE -> "a page";
                    case PROJECT -> "a project";
                    case FORM -> "a form";
                    case FLOW -> "a flow";
                    case TASK -> "a task";
                    default -> "a document";
                };
                return new ReminderTexts.Subject("{name} shared " + what + " with you",
                        "Someone shared " + what + " with you");
            }
        }
    }

    /** The one-line statement of what happened. */
    static String heading(String lang, String sharerName, String objectName) {
        String who = who(lang, sharerName);
        // The same placeholder and trim rule as in render(), so the heading and the body show the
        // same object text.
        String obj = objectName == null || objectName.isBlank() ? "…" : objectName.trim();
        return switch (lang(lang)) {
            case "ru" -> who + " " + verbRu(sharerName) + " «" + obj + "»";
            case "es" -> who + " ha compartido «" + obj + "» con usted";
            default -> who + " shared “" + obj + "” with you";
        };
    }

    /** Body → preview → button → small print → reason → unsubscribe → sign-up. */
    public static ReminderTexts.Letter render(Letter l, SendLinkMail.Brand brand) {
        // A null brand falls back to the default brand. Its name appears in the body and the
        // reason line.
        SendLinkMail.Brand b = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
        String lang = lang(l.lang());
        // A missing sender gives a null name. The texts then use the generic "colleague" wording
        // and the masculine Russian verb.
        String sharer = l.from() == null ? null : l.from().name();
        String who = who(lang, sharer);
        // A blank or null object name becomes "…". heading() repeats this rule on the trimmed
        // value, so it sees the same text.
        String obj = l.objectName() == null || l.objectName().isBlank() ? "…" : l.objectName().trim();
        // lang is passed normalised because texts() switches on it directly.
        String[] t = texts(lang, who, sharer, obj, l.kind(), l.access(), b.name(), l.signup());
        if (l.guestView()) {
            // A guest link replaces the button and small print with the "just look" texts.
            // Line order kept: preamble, cta, (small), why.
            String[] g = guestViewTexts(lang, obj);
            // Slots 1 and 2 come from the guest callout, so the small print is never null here,
            // even when signup is false.
            t = new String[]{t[0], g[0], g[1], t[3]};
        }
        // Builder calls follow the order listed in the method comment: body, preview, button,
        // small print, reason, unsubscribe, then sign-up.
        ReminderTexts.MailBuilder m = ReminderTexts.MailBuilder.loop(lang, LETTER, b)
                .person(l.from())
                .subject(subject(lang, sharer, l.kind()))
                .heading(heading(lang, sharer, obj))
                .p(t[0])
                .preview(l.previewUrl(), l.url(), obj)
                .button(t[1], l.url())
                .small(t[2])
                .why(t[3])
                .unsubscribe(l.unsubscribeUrl(), unsubscribeLabel(lang))
                .signup(l.returnPath());
        return m.letter();
    }

    /**
     * The guest-link callout: the button label for opening without an account, then a line that
     * offers a free account for editing and replying.
     */
    static String[] guestViewTexts(String lang, String obj) {
        return switch (lang(lang)) {
            case "ru" -> new String[]{
                    "Открыть без регистрации",
                    "Посмотреть «" + obj + "» можно сразу, без аккаунта. Чтобы править и отвечать, создайте бесплатный аккаунт — кнопка на странице просмотра."};
            case "es" -> new String[]{
                    "Abrir sin registrarse",
                    "Puede ver «" + obj + "» ahora, sin cuenta. Para editar y responder, cree una cuenta gratuita: el botón está en la página."};
            default -> new String[]{
                    "Open — no account needed",
                    "You can view “" + obj + "” right away, without an account. To edit and reply, create a free account — the button is on the page."};
        };
    }

    /**
     * This label goes beside the unsubscribe link. It falls back to English like every other text
     * here.
     */
    static String unsubscribeLabel(String lang) {
        return switch (lang(lang)) {
            case "ru" -> "Не получать письма «С вами поделились»";
            case "es" -> "No recibir correos de «Han compartido con usted»";
            default -> "Stop “shared with you” emails";
        };
    }

    // ---- internals -------------------------------------------------------------

    private static String who(String lang, String sharerName) {
        // A non-blank name is used trimmed. Otherwise a localised "colleague" stands in.
        if (sharerName != null && !sharerName.isBlank()) return sharerName.trim();
        return switch (lang(lang)) {
            case "ru" -> "Коллега";
            case "es" -> "Un colega";
            default -> "A colleague";
        };
    }

    /**
     * Russian past tense of "shared": feminine when the first name ends in "а" or "я", except for
     * a few male names with those endings.
     */
    static String verbRu(String sharerName) {
        if (sharerName == null || sharerName.isBlank()) return "поделился";
        // Only the first word decides. For example, "  Анна Петрова" gives "анна", which ends in
        // "а" and so is feminine.
        String first = sharerName.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        // The exceptions are compared after lowercasing, so "Никита" and "НИКИТА" both stay
        // masculine.
        if (first.equals("никита") || first.equals("илья") || first.equals("кузьма")) return "поделился";
        return (first.endsWith("а") || first.endsWith("я")) ? "поделилась" : "поделился";
    }

    /**
     * Returns four lines in a fixed order that render() reads by index: 0 is the body, 1 the
     * button label, 2 the small print (null unless signup), and 3 the reason line. Expects lang to
     * be normalised already; any other value gets the English texts.
     */
    private static String[] texts(String lang, String who, String sharerName, String obj,
                                  Kind kind, Access access, String brand, boolean signup) {
        if (kind == null) kind = Kind.FILE;
        // A null access grants the plainest wording, view only.
        if (access == null) access = Access.VIEW;
        return switch (lang) {
            case "ru" -> {
                String what = switch (kind) {
                    case FOLDER -> "папке";
                    case PAGE -> "странице";
                    case PROJECT -> "проекту";
                    case FORM -> "форме";
                    case FLOW -> "схеме";
                    case TASK -> "задаче";
                    default -> "документу";
                };
                String right = switch (access) {
                    case COMMENT -> "можете просматривать и комментировать";
                    case EDIT -> "можете просматривать и править";
                    default -> "можете просматривать";
                };
                String open = switch (kind) {
                    case FOLDER -> "Открыть папку";
                    case PAGE -> "Открыть страницу";
                    case PROJECT -> "Открыть проект";
                    case FORM -> "Открыть форму";
                    case FLOW -> "Открыть схему";
                    case TASK -> "Открыть задачу";
                    default -> "Открыть документ";
                };
                // Derives the gender of "opened" from verbRu, so both Russian verbs always agree.
                // No name gives "поделился", which pairs with "открыл".
                String verb = "поделилась".equals(verbRu(sharerName)) ? "открыла" : "открыл";
                // When there is no sender name, the Russian reply line names "the sender" rather
                // than repeating "Коллега".
                yield new String[]{
                        "Вы получили доступ к " + what + " в " + brand + ": вы " + right + ".",
                        signup ? "Создать аккаунт и открыть" : open,
                        signup ? "Аккаунт бесплатный. После регистрации вы сразу попадёте в «" + obj + "»." : null,
                        "Вы получили это письмо, потому что " + who + " " + verb + " вам доступ в "
                                + brand + ". Ответ на это письмо получит "
                                + (sharerName != null && !sharerName.isBlank() ? who : "отправитель") + "."};
            }
            // Kind does not change the Spanish body or the Spanish button, which is always
            // "Abrir".
            case "es" -> {
                String right = switch (access) {
                    case COMMENT -> "puede verlo y comentarlo";
                    case EDIT -> "puede verlo y editarlo";
                    default -> "puede verlo";
                };
                yield new String[]{
                        "Ahora tiene acceso en " + brand + ": " + right + ".",
                        signup ? "Crear una cuenta y abrir" : "Abrir",
                        signup ? "La cuenta es gratuita. Tras registrarse irá directamente a «" + obj + "»." : null,
                        "Recibe este correo porque " + who + " le dio acceso en " + brand
                                + ". Si responde, la respuesta le llegará a " + who + "."};
            }
            default -> {
                String right = switch (access) {
                    case COMMENT -> "you can view and comment";
                    case EDIT -> "you can view and edit";
                    default -> "you can view";
                };
                String open = switch (kind) {
                    case FOLDER -> "Open the folder";
                    case PAGE -> "Open the page";
                    case PROJECT -> "Open the project";
                    case FORM -> "Open the form";
                    case FLOW -> "Open the flow";
                    case TASK -> "Open the task";
                    default -> "Open the document";
                };
                yield new String[]{
                        "You now have access in " + brand + ": " + right + ".",
                        signup ? "Create an account and open" : open,
                        signup ? "The account is free. After signing up you go straight to “" + obj + "”." : null,
                        "You received this email because " + who + " gave you access in " + brand
                                + ". Replying to it reaches " + who + "."};
            }
        };
    }
}
