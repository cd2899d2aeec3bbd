/*
 * Builds three service letters for hosted mailboxes: welcome, backup-address confirmation and
 * password reset. Each builder first normalizes the brand and the language. It then fills a string
 * array with inline Russian, English or Spanish text, or with LoopMailTexts lookups for any other
 * language that lang kept. Finally it feeds that array by fixed index into a
 * ReminderTexts.MailBuilder chain. The confirmation and reset letters share the RECOVERY tag and
 * the doNotForward paragraph, and escape is the HTML escaper that MailHostingPages also calls.
 */
package com.eldanix.mailhosting;

import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.util.Map;

/**
 * Service letters for hosted mailboxes.
 *
 * <p>{@link #READY} tags the welcome letter, {@link #RECOVERY} both the
 * backup-confirmation and the password-reset letters.
 */
final class MailHostingLetters {

    static final String READY = "mailbox-ready";
    static final String RECOVERY = "mailbox-recovery";
    static final String DO_NOT_FORWARD = "Никому не пересылайте это письмо. Мы никогда не просим продиктовать содержимое писем.";

    private MailHostingLetters() {
    }

    /**
     * Null or blank input yields "ru", not the English fallback below. Any other value goes
     * through LoopMailTexts.lang first, so the checks below see its normalized code.
     */
    static String lang(String requested) {
        if (requested == null || requested.isBlank()) {
            return "ru";
        }
        String code = LoopMailTexts.lang(requested);
        // Languages with no texts of their own fall back to English.
        return code.equals("ru") || code.equals("es") || LoopMailTexts.has(code) ? code : "en";
    }

    /**
     * Callers pass vars as alternating name and value, as in "address", address, so the count of
     * vars is always even at the call sites below.
     */
    private static String localized(String lang, String key, String... vars) {
        return LoopMailTexts.f(lang, key, vars);
    }

    /**
     * Russian, English and Spanish carry their text inline, like the letter bodies. Any other code
     * that lang kept is looked up under mailbox.doNotForward, so that key must exist for it.
     */
    private static String doNotForward(String code) {
        return switch (code) {
            case "ru" -> "Никому не пересылайте это письмо. Мы никогда не просим продиктовать содержимое писем.";
            case "en" -> "Don't forward this email to anyone. We never ask you to read out an email.";
            case "es" -> "No reenvíe este correo a nadie. Nunca le pediremos que nos dicte su contenido.";
            default -> localized(code, "mailbox.doNotForward");
        };
    }

    /**
     * Null becomes DEFAULT, so each builder can call b.name() and pass b to MailBuilder.loop
     * without its own null check.
     */
    private static SendLinkMail.Brand brand(SendLinkMail.Brand brand) {
        return brand == null ? SendLinkMail.Brand.DEFAULT : brand;
    }

    /** Welcome letter for a newly created mailbox. */
    static ReminderTexts.Letter welcome(String lang, SendLinkMail.Brand brand,
                                        String name, String address, String startUrl,
                                        Map<String, String> storeLinks) {
        SendLinkMail.Brand b = brand(brand);
        String l = lang(lang);
        String product = b.name();
        // A null name becomes "" and trim turns an all-blank name into "" too, so "  " gets the
        // greeting without a name rather than "Hi   ,".
        String who = name == null ? "" : name.trim();
        // Every branch must give exactly eight entries in this order: subject, heading, greeting,
        // lead, steps, button label, app caption and why line. The builder below reads them by
        // index, so a missing or reordered entry shifts text or throws
        // ArrayIndexOutOfBoundsException.
        String[] t = switch (l) {
            case "ru" -> new String[]{
                    "Ваш почтовый ящик готов",
                    "Ваш ящик " + address + " готов",
                    who.isEmpty() ? "Здравствуйте!" : "Здравствуйте, " + who + "!",
                    "Это ваш почтовый ящик "
                            + address + ". Он же — ваш логин везде: в вебе, в A4 Студии и в мобильных приложениях. Ящик уже подключён в разделе «Почта» — ничего настраивать не нужно.",
                    "Первые шаги: откройте «Главное» — там всё, что ждёт вашего внимания; подтвердите запасную почту по ссылке из письма — через неё восстанавливается пароль; загляните в «Почту» — письма на этот адрес приходят туда.",
                    "С чего начать",
                    "Приложения " + product
                            + " для телефона:",
                    "Вы получили это письмо, потому что завели почтовый ящик "
                            + address
                            + " в " + product + "."};
            case "en" -> new String[]{
                    "Your mailbox is ready",
                    "Your mailbox " + address + " is ready",
                    who.isEmpty() ? "Hi," : "Hi " + who + ",",
                    "This is your mailbox "
                            + address + ". It is also your login everywhere: on the web, in A4 Studio and in the mobile apps. It is already connected in Mail — nothing to set up.",
                    "First steps: open Home — everything waiting for you is there; confirm your backup email with the link we sent — it is how you recover the password; have a look at Mail — messages to this address arrive there.",
                    "Where to start",
                    product + " apps for your phone:",
                    "You received this email because you created the mailbox " + address + " in " + product + "."};
            case "es" -> new String[]{
                    "Su buzón de correo está listo",
                    "Su buzón " + address + " está listo",
                    who.isEmpty() ? "¡Hola!" : "¡Hola, " + who + "!",
                    "Este es su buzón "
                            + address + ". También es su usuario en todas partes: en la web, en A4 Studio y en las aplicaciones móviles. Ya está conectado en «Correo»: no hay nada que configurar.",
                    "Primeros pasos: abra «Inicio», ahí está todo lo que espera su atención; confirme el correo de respaldo con el enlace que le enviamos, con él se recupera la contraseña; eche un vistazo a «Correo»: allí llegan los mensajes.",
                    "Por dónde empezar",
                    "Aplicaciones de " + product
                            + " para el móvil:",
                    "Recibe este correo porque creó el buzón "
                            + address
                            + " en " + product + "."};
            // Languages other than ru, en and es reach this branch only if lang() kept them, which
            // needs LoopMailTexts.has to be true. The keys below must exist for every such language.
            default -> new String[]{localized(l, "mailbox.subject"),
                    localized(l, "mailbox.heading", "address", address),
                    who.isEmpty() ? localized(l, "common.hi") : localized(l, "common.hiName", "name", who),
                    localized(l, "mailbox.lead", "address", address),
                    localized(l, "mailbox.steps"),
                    localized(l, "mailbox.button"), localized(l, "common.apps", "app", product),
                    localized(l, "mailbox.why", "address", address, "app", product)};
        };
        // The tag READY and the normalized language l, not the raw argument, go into the builder.
        // Subject, heading, three paragraphs and the start button are always added in this order.
        ReminderTexts.MailBuilder mail = ReminderTexts.MailBuilder.loop(l, READY, b)
                .service()
                .subject(ReminderTexts.Subject.of(t[0]))
                .heading(t[1])
                .p(t[2]).p(t[3]).p(t[4])
                .button(t[5], startUrl);
        // The app caption t[6] appears only when there is at least one store link, so a null or
        // empty map leaves no orphan caption. Each map entry goes to mail.link as a key and value
        // pair, in the map's own iteration order.
        if (storeLinks != null && !storeLinks.isEmpty()) {
            mail.small(t[6]);
            storeLinks.forEach(mail::link);
        }
        // The why line is added after the optional links, so it always closes the letter body
        // before letter() builds the result.
        return mail.why(t[7]).letter();
    }

    /** The security mail that asks to confirm a backup address set on a mailbox. */
    static ReminderTexts.Letter recoveryLink(String lang, SendLinkMail.Brand brand,
                                             String address, String link) {
        SendLinkMail.Brand b = brand(brand);
        String l = lang(lang);
        String product = b.name();
        // Five entries: subject, lead, button label, validity note and why line. The subject t[0]
        // is reused as the heading, so there is no separate heading entry and every index is one
        // lower than in welcome.
        String[] t = switch (l) {
            case "ru" -> new String[]{
                    "Подтвердите запасную почту",
                    "Этот адрес указан как запасная почта для "
                            + address + ". Через него восстанавливается пароль.",
                    "Подтвердить запасную почту",
                    "Ссылка действует 24 часа и срабатывает один раз.",
                    "Вы получили это письмо, потому что этот адрес указали запасной почтой ящика "
                            + address
                            + " в " + product + ". Если вы ничего не регистрировали — просто удалите письмо."};
            case "en" -> new String[]{
                    "Confirm your backup email",
                    "This address is set as the backup email for "
                            + address + ". It is how the password is recovered.",
                    "Confirm backup email",
                    "The link is valid for 24 hours and works once.",
                    "You received this email because this address was set as the backup for the mailbox "
                            + address
                            + " in " + product + ". If you didn't register anything, just delete it."};
            case "es" -> new String[]{
                    "Confirme su correo de respaldo",
                    "Esta dirección figura como correo de respaldo de "
                            + address + ". Con ella se recupera la contraseña.",
                    "Confirmar el correo de respaldo",
                    "El enlace es válido 24 horas y funciona una sola vez.",
                    "Recibe este correo porque esta dirección se indicó como respaldo del buzón "
                            + address
                            + " en " + product + ". Si no registró nada, elimine el correo."};
            default -> new String[]{localized(l, "recovery.subject"),
                    localized(l, "recovery.lead", "address", address),
                    localized(l, "recovery.button"),
                    localized(l, "recovery.validity"),
                    localized(l, "recovery.why", "address", address, "app", product)};
        };
        // After the button comes the validity note, then the doNotForward paragraph in the same
        // language, then the why line. The RECOVERY tag is shared with passwordReset.
        return ReminderTexts.MailBuilder.loop(l, RECOVERY, b)
                .service()
                .subject(ReminderTexts.Subject.of(t[0]))
                .heading(t[0])
                .p(t[1])
                .button(t[2], link)
                .small(t[3])
                .p(doNotForward(l))
                .why(t[4])
                .letter();
    }

    /** A reset link is a credential: short-lived, single use, never forwarded. */
    static ReminderTexts.Letter passwordReset(String lang, SendLinkMail.Brand brand,
                                              String address, String link) {
        SendLinkMail.Brand b = brand(brand);
        String l = lang(lang);
        // Six entries: subject, lead, button label, validity note, not-you note and why line. As
        // in recoveryLink, t[0] serves as both subject and heading.
        String[] t = switch (l) {
            case "ru" -> new String[]{
                    "Сброс пароля почтового ящика",
                    "Кто-то запросил сброс пароля для " + address + ".",
                    "Задать новый пароль",
                    "Ссылка действует 1 час и срабатывает один раз.",
                    "Если это были не вы — ничего не делайте, пароль останется прежним.",
                    "Письмо пришло сюда, потому что этот адрес указан запасной почтой для "
                            + address + "."};
            case "en" -> new String[]{
                    "Reset your mailbox password",
                    "Someone asked to reset the password for " + address + ".",
                    "Set a new password",
                    "The link is valid for 1 hour and works once.",
                    "If it wasn't you, do nothing — the password stays the same.",
                    "This email came here because this address is the backup email for " + address
                            + "."};
            case "es" -> new String[]{
                    "Restablecer la contraseña del buzón",
                    "Alguien pidió restablecer la contraseña de " + address + ".",
                    "Crear una contraseña nueva",
                    "El enlace es válido 1 hora y funciona una sola vez.",
                    "Si no fue usted, no haga nada: la contraseña seguirá igual.",
                    "Este correo llegó aquí porque esta dirección es el respaldo de "
                            + address + "."};
            default -> new String[]{localized(l, "reset.subject"),
                    localized(l, "reset.lead", "address", address),
                    localized(l, "reset.button"),
                    localized(l, "reset.validity"),
                    localized(l, "reset.notYou"),
                    localized(l, "reset.why", "address", address)};
        };
        // Unlike recoveryLink, a second small line, the not-you note t[4], follows the
        // doNotForward paragraph, so the why line moves to t[5].
        return ReminderTexts.MailBuilder.loop(l, RECOVERY, b)
                .service()
                .subject(ReminderTexts.Subject.of(t[0]))
                .heading(t[0])
                .p(t[1])
                .button(t[2], link)
                .small(t[3])
                .p(doNotForward(l))
                .small(t[4])
                .why(t[5])
                .letter();
    }

    /**
     * Turns null into "" and escapes the five characters that matter in HTML text and in quoted
     * attribute values, whether single or double quoted. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The input length is only a starting capacity; each escaped character adds several
        // characters and the builder grows as needed.
        StringBuilder out = new StringBuilder(s.length());
        // Each char is handled on its own. Surrogate pairs and other non-ASCII text match no case
        // and are copied unchanged.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
