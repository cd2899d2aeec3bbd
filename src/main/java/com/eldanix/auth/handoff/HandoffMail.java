/*
 * Builds the two emails of the sign-in-by-link flow in Russian, English or Spanish. The sign-in
 * link letter is assembled through ReminderTexts.MailBuilder. The new-device notice is assembled
 * by hand as escaped HTML plus a plain-text twin using SendLinkMail helpers. Both pick a
 * per-language string array and read it by index, share greeting and the brand fallback, and
 * expect lang to be already normalised by lang(), because any other value falls through to the
 * Russian branch.
 */
package com.eldanix.auth.handoff;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * Письма сценария входа по ссылке ({@code handoff}): ссылка для входа и уведомление о входе
 * с нового устройства.
 */
final class HandoffMail {

    /**
     * Subject, HTML body and plain-text body of the new-device notice; the sign-in link letter is
     * returned as ReminderTexts.Letter instead.
     */
    record Mail(String subject, String html, String text) {}

    /**
     * Renders instants in UTC whatever the server zone is, as day.month.year hours:minutes
     * followed by the literal UTC; DateTimeFormatter is immutable, so one shared instance serves
     * all threads.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    /**
     * Identifier handed to MailBuilder.loop when the sign-in link letter is built.
     */
    static final String LETTER = "handoff";

    private HandoffMail() {}

    /**
     * Matching is by prefix after lower-casing with Locale.ROOT, so "EN-GB" gives "en" and "es-MX"
     * gives "es", while null, "" or "de" give "ru"; ROOT keeps the case mapping independent of the
     * default locale.
     */
    static String lang(String requested) {
        if (requested == null) return "ru";
        String tag = requested.toLowerCase(Locale.ROOT);
        if (tag.startsWith("en")) return "en";
        if (tag.startsWith("es")) return "es";
        return "ru";
    }

    /**
     * Письмо со ссылкой для входа.
     *
     * @param target куда ведёт адрес: телефон, браузер или десктоп — это меняет и срок жизни
     *               (браузеру отпущено длиннее), и предупреждение, и приглашение скачать
     * @param stores прямые адреса; нужны только телефону, и показываются либо все, либо ни одного
     */
    static ReminderTexts.Letter signInLink(String lang, SendLinkMail.Brand brand, String firstName,
            String email, String url, String target, Map<String, String> stores) {
        SendLinkMail.Brand b = brand(brand);
        String app = b.name();
        boolean desktop = "desktop".equals(target);
        boolean web = "web".equals(target);
        // Any target that is neither "desktop" nor "web", including null, is treated as a phone.
        boolean mobile = !desktop && !web;
        // Only the wording depends on this value here: a web target reads 15 minutes, the others
        // read 10.
        int minutes = web ? 15 : 10;
        // Every branch must keep the same order, because the code below reads by position: 0
        // subject with app name, 1 instruction, 2 button label, 3 lifetime note, 4 store prompt, 5
        // reason for the email, 6 ignore-it note, 7 subject without app name.
        String[] t = switch (lang) {
            case "en" -> new String[]{"Your sign-in link for " + app,
                    web ? "Open the link in the browser where you edited the document. It signs "
                            + "you in and saves that copy to your Drive." :
                            desktop ? "Open this link on the computer where " + app + " is installed." :
                                    "Open this email on your phone and tap the button. " + app
                            + " opens already signed in — no password.",
                    "Sign in to " + app,
                    "The link works once and for " + minutes + " minutes.",
                    "Don't have the app yet? Get it here:",
                    "You received this email because someone asked for a sign-in link to " + app
                            + " for " + email + ".",
                    "If it wasn't you, do nothing: without a tap on the button nobody signs in.",
                    "Your sign-in link",
            };
            case "es" -> new String[]{"Su enlace para entrar en " + app,
                    web ? "Abra el enlace en el navegador donde editó el documento. Iniciará la "
                            + "sesión y guardará esa copia en su Disco." :
                            desktop ? "Abra este enlace en el ordenador donde está instalado " + app + "." :
                                    "Abra este correo en su teléfono y pulse el botón. " + app
                            + " se abrirá con la sesión iniciada, sin contraseña.",
                    "Entrar en " + app,
                    "El enlace funciona una sola vez y durante " + minutes + " minutos.",
                    "¿Todavía no tiene la aplicación? Descárguela:",
                    "Recibe este correo porque alguien pidió un enlace para entrar en " + app
                            + " para " + email + ".",
                    "Si no fue usted, no haga nada: sin pulsar el botón nadie entrará.",
                    "Su enlace para entrar",
            };
            default -> new String[]{"Ссылка для входа в " + app,
                    web ? "Откройте ссылку в том браузере, где вы правили документ. Она выполнит "
                            + "вход и сохранит эту копию в ваш Диск." :
                            desktop ? "Откройте эту ссылку на компьютере, где установлен " + app + "." :
                                    "Откройте это письмо на телефоне и нажмите кнопку — " + app
                            + " откроется уже со входом, без пароля.",
                    "Войти в " + app,
                    "Ссылка работает один раз и " + minutes + " минут.",
                    "Приложения ещё нет? Установите его:",
                    "Вы получили это письмо, потому что для адреса " + email
                            + " запросили ссылку для входа в " + app + ".",
                    "Если это были не вы — ничего не делайте: без нажатия на кнопку вход не произойдёт.",
                    "Ссылка для входа",
            };
        };
        // Store links are shown only for a phone target with a non-null map; otherwise an empty
        // map makes the store block below disappear.
        Map<String, String> shown = mobile && stores != null ? stores : Map.of();
        var m = ReminderTexts.MailBuilder.loop(lang, LETTER, b).service()
                .subject(subject(t[0], t[7]))
                .p(greeting(lang, firstName)).p(t[1])
                .button(t[2], url)
                .small(t[3]);
        // The store prompt is written only when at least one link follows it; links appear in the
        // map's own iteration order.
        if (!shown.isEmpty()) {
            m.small(t[4]);
            shown.forEach(m::link);
        }
        // The ignore-it note stays in the body, while the reason text goes to the why section.
        return m.small(t[6]).why(t[5]).letter();
    }

    /** Тема с названием приложения; если она не проходит проверку, берётся тема без названия. */
    private static ReminderTexts.Subject subject(String withBrand, String plain) {
        try {
            return ReminderTexts.Subject.of(withBrand);
        } catch (IllegalArgumentException linkLikeBrand) {
            return ReminderTexts.Subject.of(plain);
        }
    }

    /** Письмо о входе с нового устройства. */
    static Mail newDevice(String lang, SendLinkMail.Brand brand, String firstName, String email,
            String deviceName, Instant when, String appBaseUrl) {
        String app = brand(brand).name();
        String at = WHEN.format(when);
        // A null or blank device name shows as an em dash; otherwise it is trimmed.
        String device = deviceName != null && !deviceName.isBlank() ? deviceName.trim() : "—";
        // Same positional contract as in signInLink: 0 subject, 1 sentence lead ending in ": ", 2
        // tail starting with ".", 3 button label, 4 not-you advice, 5 footer reason.
        String[] t = switch (lang) {
            case "en" -> new String[]{"New sign-in to " + app,
                    "Someone just signed in to " + app + " on a new device using the code from your computer: ",
                    ". If it was you, there is nothing to do.",
                    "Review my devices",
                    "Not you? Open Settings → Account → Devices, end that session and change your password.",
                    "You received this email because there was a sign-in to your " + app
                            + " account (" + email + ") from a new device.",
            };
            case "es" -> new String[]{"Nuevo inicio de sesión en " + app,
                    "Se acaba de iniciar sesión en " + app + " en un dispositivo nuevo con el código de su ordenador: ",
                    ". Si fue usted, no hace falta hacer nada.",
                    "Ver mis dispositivos",
                    "¿No fue usted? Abra Ajustes → Cuenta → Dispositivos, cierre esa sesión y cambie su contraseña.",
                    "Recibe este correo porque se inició sesión en su cuenta de " + app
                            + " (" + email + ") desde un dispositivo nuevo.",
            };
            default -> new String[]{"Вход в " + app + " с нового устройства",
                    "Только что выполнен вход в " + app + " на новом устройстве по коду с вашего компьютера: ",
                    ". Если это были вы — ничего делать не нужно.",
                    "Посмотреть мои устройства",
                    "Это были не вы? Откройте Настройки → Аккаунт → Устройства, завершите этот сеанс и смените пароль.",
                    "Вы получили это письмо, потому что в вашу учётную запись " + app
                            + " (" + email + ") вошли с нового устройства.",
            };
        };
        StringBuilder body = new StringBuilder();
        // Each text fragment goes through esc before it is wrapped, because the name, email and
        // device come from outside; only the device name is then wrapped in bold.
        body.append(p(SendLinkMail.esc(greeting(lang, firstName))));
        // Produces, for example, "...your computer: <b>Pixel</b>, 01.02.yyyy 09:05 UTC. If it was
        // you, there is nothing to do." The lead, the device and the time are joined without extra
        // spaces.
        body.append(p(SendLinkMail.esc(t[1]) + "<b>" + SendLinkMail.esc(device) + "</b>, "
                + SendLinkMail.esc(at) + SendLinkMail.esc(t[2])));
        body.append(SendLinkMail.button(appBaseUrl, t[3]));
        body.append(SendLinkMail.small(SendLinkMail.esc(t[4])));
        String footer = SendLinkMail.small(SendLinkMail.esc(t[5]));
        // The footer is passed separately from the body; the fourth argument is left null.
        String html = SendLinkMail.frame(lang, brand(brand), body.toString(), null, footer);
        // The plain-text version mirrors the HTML unescaped: the button becomes "label: url", and
        // "--" separates the footer.
        String text = greeting(lang, firstName) + "\n\n" + t[1] + device + ", " + at + t[2] + "\n\n"
                + t[3] + ": " + appBaseUrl + "\n\n" + t[4] + "\n\n--\n" + t[5] + "\n";
        return new Mail(t[0], html, text);
    }

    /** Приветствие под язык, с именем, если оно задано. */
    static String greeting(String lang, String firstName) {
        // A blank first name counts as absent, so the greeting drops the name rather than printing
        // "Hello, !".
        String name = firstName != null && !firstName.isBlank() ? firstName.trim() : null;
        return switch (lang) {
            case "en" -> name == null ? "Hello!" : "Hello, " + name + "!";
            case "es" -> name == null ? "¡Hola!" : "¡Hola, " + name + "!";
            default -> name == null ? "Здравствуйте!" : "Здравствуйте, " + name + "!";
        };
    }

    private static SendLinkMail.Brand brand(SendLinkMail.Brand brand) {
        return brand == null ? SendLinkMail.Brand.DEFAULT : brand;
    }

    /**
     * Wraps text that must already be escaped; no escaping happens here.
     */
    private static String p(String html) {
        return "<p>" + html + "</p>";
    }
}
