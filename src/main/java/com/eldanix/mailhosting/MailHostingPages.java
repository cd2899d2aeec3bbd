/*
 * Renders three standalone HTML pages for the backup-address link as it opens in a browser: an
 * auto-submitting confirmation form, a success page and an invalid-link page. Each page passes its
 * title and body to page, which adds the shared head and styles. page escapes the title but
 * inserts the body as is, so any value put into a body must be escaped first, as confirmForm does
 * with the token.
 */
package com.eldanix.mailhosting;

/** Static HTML for the interactive pages (the confirm link lands in a browser). */
final class MailHostingPages {

    private MailHostingPages() {
    }

    /**
     * The token sits inside a double-quoted value attribute, so it is escaped there. The script
     * posts the form as soon as it loads, and the button lets the user submit by hand if the
     * script does not run.
     */
    static String confirmForm(String token) {
        return page("Подтверждение запасной почты",
                "<form id=\"f\" method=\"post\" action=\"/v1/register/mailbox/recovery/verify\">"
                        + "<input type=\"hidden\" name=\"token\" value=\"" + MailHostingLetters.escape(token) + "\">"
                        + "<p>Подтверждаем запасную почту…</p>"
                        + "<button type=\"submit\">Подтвердить запасную почту</button></form>"
                        + "<script>document.getElementById('f').submit();</script>");
    }

    static String confirmed() {
        return page("Запасная почта подтверждена",
                "<h1>Запасная почта подтверждена</h1>"
                        + "<p>Теперь через неё можно восстановить пароль. Эту страницу можно закрыть.</p>");
    }

    /**
     * One page covers both a used and an expired link, so it does not tell the visitor which of
     * the two happened.
     */
    static String invalid() {
        return page("Ссылка недействительна",
                "<h1>Ссылка недействительна</h1>"
                        + "<p>Она уже использована или устарела. Отправьте письмо ещё раз в настройках профиля.</p>");
    }

    /**
     * The body is concatenated without escaping, unlike the title.
     */
    private static String page(String title, String body) {
        return "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\"><title>" + MailHostingLetters.escape(title) + "</title>"
                + "<style>body{font-family:Arial,Helvetica,sans-serif;max-width:480px;margin:15vh auto;"
                + "padding:0 16px;color:#1a1a1a;line-height:1.5}"
                + "h1{font-size:22px}button{background:#4c6ef5;color:#fff;border:0;border-radius:6px;"
                + "padding:10px 18px;font-size:15px;cursor:pointer}</style></head>"
                + "<body>" + body + "</body></html>";
    }
}
