/*
 * Builds the subject and HTML body for three localized reminder emails that ask a user to install
 * the mobile app. lang reduces a raw locale tag to "en", "es" or "ru". mail uses that code and an
 * ordinal to pick the subject, intro, button, hint and unsubscribe label from texts, builds the
 * greeting with hello, and wraps everything in the layout markup. Every value is HTML-escaped
 * exactly once: the first name in hello and the other inserted values in layout.
 */
package com.eldanix.cards;

import java.util.Locale;

/** Localized copy for the three install-reminder emails: the missed call from Babulya, the weekly
 * Sherlock scam, and a last reminder. */
final class CardInstallMailTexts {

    /**
     * subject is plain text and is never escaped; html is a complete standalone document ready to
     * send.
     */
    record Mail(String subject, String html) {}

    private CardInstallMailTexts() {}

    /**
     * Matches on a case-insensitive prefix, so "EN-gb" gives "en" and "es_MX" gives "es". Null,
     * "de" or any other tag falls back to "ru".
     */
    static String lang(String raw) {
        if (raw == null) return "ru";
        String l = raw.toLowerCase(Locale.ROOT);
        if (l.startsWith("en")) return "en";
        if (l.startsWith("es")) return "es";
        return "ru";
    }

    /**
     * lang should be a value returned by lang(); any other string is handled as Russian in both
     * texts and hello. Ordinals 1 and 2 select the first two emails, and any other number, such as
     * 0, 3 or a negative, selects the last reminder.
     */
    static Mail mail(String lang, int ordinal, String appName, String firstName,
                     String installUrl, String unsubscribeUrl) {
        // A null or blank app name becomes "Layers", and other names are trimmed, so "  Foo "
        // becomes "Foo".
        String app = appName == null || appName.isBlank() ? "Layers" : appName.trim();
        // The app name goes into the intro unescaped because layout escapes the whole intro, so a
        // name such as "A&B" appears once as "A&amp;B".
        String[] t = texts(lang, ordinal, app);
        String hi = hello(lang, firstName);
        // The indices follow the order documented on texts; the subject t[0] goes straight into
        // the record as plain text.
        return new Mail(t[0], layout(hi, t[1], t[2], installUrl, t[3], t[4], unsubscribeUrl));
    }

    /** {subject, text intro, button, hint after button, unsubscribe label}. */
    private static String[] texts(String lang, int ordinal, String app) {
        // The outer default covers "ru" and every unrecognised code, and each inner default covers
        // every ordinal except 1 and 2.
        return switch (lang) {
            case "en" -> switch (ordinal) {
                case 1 -> new String[]{
                    "Granny can't reach you",
                    "I wanted to call you this evening for a minute and show you your day — but I don't have your phone yet. Install " + app + " and I'll call tonight.",
                    "Install the app", afterEn(), "Don't send these emails"};
                case 2 -> new String[]{
                    "Sherlock: this week's scam, straight to your phone",
                    "Every week Sherlock breaks down one new scam that is going around right now. In the app it arrives as a notification, so it doesn't get lost in your inbox.",
                    "Get it on my phone", afterEn(), "Don't send these emails"};
                default -> new String[]{
                    "Your cards are still waiting for your phone",
                    "This is my last reminder. Granny's evening call, your day and voice practice on the go all live in the " + app + " app. Whenever you're ready — it takes a minute.",
                    "Install the app", afterEn(), "Don't send these emails"};
            };
            case "es" -> switch (ordinal) {
                case 1 -> new String[]{
                    "La Abuelita no puede llamarte",
                    "Quería llamarte esta tarde un minuto y mostrarte tu día, pero todavía no tengo tu teléfono. Instala " + app + " y te llamo esta noche.",
                    "Instalar la aplicación", afterEs(), "No enviarme estos correos"};
                case 2 -> new String[]{
                    "Sherlock: la estafa de la semana, directo a tu teléfono",
                    "Cada semana Sherlock explica una estafa nueva que circula ahora mismo. En la aplicación llega como notificación y no se pierde en el correo.",
                    "Recibirla en mi teléfono", afterEs(), "No enviarme estos correos"};
                default -> new String[]{
                    "Tus tarjetas siguen esperando tu teléfono",
                    "Es mi último recordatorio. La llamada de la Abuelita, tu día y la práctica de voz en el camino viven en la aplicación " + app + ". Cuando quieras: es un minuto.",
                    "Instalar la aplicación", afterEs(), "No enviarme estos correos"};
            };
            default -> switch (ordinal) {
                case 1 -> new String[]{
                    "Бабуля не может до тебя дозвониться",
                    "Хотела вечером позвонить тебе на минутку и показать твой день, а телефона твоего у меня всё нет. Поставь " + app + " — и я позвоню уже сегодня.",
                    "Поставить приложение", afterRu(), "Не присылать такие письма"};
                case 2 -> new String[]{
                    "Шерлок: схема мошенников недели — сразу на телефон",
                    "Каждую неделю Шерлок разбирает одну новую схему, которой обманывают прямо сейчас. В приложении она придёт уведомлением и не потеряется в почте.",
                    "Получать на телефон", afterRu(), "Не присылать такие письма"};
                default -> new String[]{
                    "Твои карточки всё ещё ждут телефон",
                    "Это последнее напоминание. Вечерний звонок Бабули, твой день и тренировки голосом в дороге живут в приложении " + app + ". Когда захочешь — это минута.",
                    "Поставить приложение", afterRu(), "Не присылать такие письма"};
            };
        };
    }

    /**
     * Each language has one hint, and all three emails in that language reuse it after the button.
     */
    private static String afterRu() { return "Пароль не понадобится: после установки нажми «Войти по ссылке на почту» или наведи камеру телефона на код на экране компьютера."; }
    private static String afterEn() { return "No password needed: after installing, tap “Email me a sign-in link”, or point your phone's camera at the code on your computer screen."; }
    private static String afterEs() { return "No necesitas contraseña: después de instalar, toca «Enviarme un enlace» o apunta la cámara del teléfono al código en la pantalla del ordenador."; }

    /**
     * The name is trimmed before escaping; a null or blank name gives the greeting without a name,
     * for example "Hi!" instead of "Hi, Ann!".
     */
    private static String hello(String lang, String firstName) {
        // The name is escaped here rather than in layout(); escaping it again there would turn
        // "&amp;" into "&amp;amp;".
        String name = firstName == null || firstName.isBlank() ? null : escape(firstName.trim());
        return switch (lang) {
            case "en" -> name == null ? "Hi!" : "Hi, " + name + "!";
            case "es" -> name == null ? "¡Hola!" : "¡Hola, " + name + "!";
            default -> name == null ? "Привет!" : "Привет, " + name + "!";
        };
    }

    /**
     * hi is inserted as given because hello has already escaped it, while text, url, button, hint
     * and the unsubscribe values are escaped here. In an href, escaping turns "?a=1&b=2" into
     * "?a=1&amp;b=2", which an HTML reader decodes back to the original URL.
     */
    private static String layout(String hi, String text, String button, String url,
                                 String hint, String unsubscribeLabel, String unsubscribeUrl) {
        return "<!doctype html><html><body style=\"margin:0;padding:0;background:#f4f4f5\">"
            + "<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" "
            + "style=\"background:#f4f4f5;padding:24px 0\"><tr><td align=\"center\">"
            + "<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" "
            + "style=\"max-width:480px;background:#ffffff;border-radius:12px;padding:28px;"
            + "font-family:-apple-system,Segoe UI,Roboto,Arial,sans-serif;color:#18181b\">"
            + "<tr><td style=\"font-size:20px;font-weight:600;padding-bottom:12px\">" + hi + "</td></tr>"
            + "<tr><td style=\"font-size:16px;line-height:24px;padding-bottom:24px\">" + escape(text) + "</td></tr>"
            + "<tr><td style=\"padding-bottom:20px\"><a href=\"" + escape(url) + "\" "
            + "style=\"display:inline-block;background:#18181b;color:#ffffff;text-decoration:none;"
            + "font-size:16px;font-weight:600;padding:14px 24px;border-radius:10px\">"
            + escape(button) + "</a></td></tr>"
            + "<tr><td style=\"font-size:14px;line-height:21px;color:#3f3f46;padding-bottom:24px\">"
            + escape(hint) + "</td></tr>"
            + "<tr><td style=\"font-size:12px;line-height:18px;color:#a1a1aa\">"
            + "<a href=\"" + escape(unsubscribeUrl) + "\" style=\"color:#a1a1aa\">" + escape(unsubscribeLabel) + "</a>"
            + "</td></tr></table></td></tr></table></body></html>";
    }

    /**
     * Replaces the four characters <, >, & and ", so "a<b&c" becomes "a&lt;b&amp;c". A single
     * quote passes through unchanged, and every attribute in layout uses double quotes. Null
     * returns an empty string rather than throwing.
     */
    static String escape(String value) {
        if (value == null) return "";
        // The initial capacity equals the input length, and the builder grows whenever an entity
        // replacement makes the output longer.
        StringBuilder out = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                // Because & is replaced here and not skipped, running escape twice produces
                // "&amp;amp;", so each value must pass through it only once.
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                default -> out.append(ch);
            }
        }
        return out.toString();
    }
}
