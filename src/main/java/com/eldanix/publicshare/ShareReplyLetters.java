/*
 * Builds localised e-mails for a share's creator: a reply letter from the recipient (of) and a
 * letter asking the creator to confirm their address (confirm). Each picks a string array from a
 * lookup table by base language code, falling back to English. Each turns the slug into a readable
 * document name with docName. Each returns the same content twice: as HTML with every inserted
 * value passed through esc, and as plain text with raw values. The only state is the two immutable
 * tables, so calls need no order.
 */
package com.eldanix.publicshare;

import java.util.Locale;
import java.util.Map;

import org.springframework.web.util.HtmlUtils;

/**
 * Builds the e-mails sent to a share's creator: the recipient's reply
 * to a shared document, and the confirmation letter for the creator's
 * address.
 *
 * Subjects/bodies are localised by the given language code; unknown
 * or missing languages fall back to English.
 */
final class ShareReplyLetters {

    private ShareReplyLetters() {}

    /** A letter: subject + HTML body + a plain-text alternative. */
    record Letter(String subject, String html, String text) {}

    // index: 0 agree, 1 question, 2 disagree, 3 recipient fallback,
    //        4 "Reply about «{doc}»", 5 "Question:",
    //        6 "All replies are in your …"
    private static final Map<String, String[]> WORDS = Map.of(
            "en", new String[]{"Agree — sign", "I have a question", "Disagree",
                    "The recipient", "Reply about “{doc}”", "Question:",
                    "All replies are in your Layers Drive"},
            "ru", new String[]{"Согласен — подписать", "Есть вопрос", "Не согласен",
                    "Получатель", "Ответ по документу «{doc}»", "Вопрос:",
                    "Все ответы — в вашем Диске Layers"},
            "es", new String[]{"De acuerdo — firmar", "Tengo una pregunta", "No estoy de acuerdo",
                    "El destinatario", "Respuesta sobre «{doc}»", "Pregunta:",
                    "Todas las respuestas están en su Drive de Layers"},
            "pt", new String[]{"Concordo — assinar", "Tenho uma pergunta", "Não concordo",
                    "O destinatário", "Resposta sobre “{doc}”", "Pergunta:",
                    "Todas as respostas estão no seu Drive do Layers"},
            "id", new String[]{"Setuju — tanda tangani", "Ada pertanyaan", "Tidak setuju",
                    "Penerima", "Balasan tentang “{doc}”", "Pertanyaan:",
                    "Semua balasan ada di Drive Layers Anda"});

    /**
     * Null maps to English. Otherwise the code is trimmed, lower-cased with the root locale and
     * cut at the first dash, so "pt-BR" becomes "pt". A leading dash (dash == 0) is not cut, so
     * "-pt" is looked up as is and falls back to English.
     */
    private static String[] words(String lang) {
        if (lang == null) return WORDS.get("en");
        String base = lang.trim().toLowerCase(Locale.ROOT);
        int dash = base.indexOf('-');
        if (dash > 0) base = base.substring(0, dash);
        return WORDS.getOrDefault(base, WORDS.get("en"));
    }

    /** Human document name from the share slug: the last path segment,
     *  dashes/underscores/dots folded to spaces. */
    static String docName(String slug) {
        if (slug == null || slug.isBlank()) return "";
        // With no slash, lastIndexOf gives -1, so the +1 keeps the whole slug.
        String last = slug.substring(slug.lastIndexOf('/') + 1);
        // Runs of separators become one space, so "docs/nda_v2.final" becomes "nda v2 final" and
        // "a--b" becomes "a b".
        return last.replaceAll("[-_.]+", " ").trim();
    }

    /**
     * Texts of the letter asking the creator to confirm the address
     * replies are sent to.
     * index: 0 subject, 1 body line, 2 button, 3 footnote.
     */
    private static final Map<String, String[]> CONFIRM = Map.of(
            "en", new String[]{"Confirm your email to get replies",
                    "You shared “{doc}” on Layers and asked us to email you the recipient’s reply. Confirm that this is your address.",
                    "Confirm my email", "If this wasn’t you, ignore this email — nothing will be sent to you."},
            "ru", new String[]{"Подтвердите почту, чтобы получать ответы",
                    "Вы отправили «{doc}» через Layers и попросили присылать ответ получателя на почту. Подтвердите, что это ваш адрес.",
                    "Подтвердить почту", "Если это были не вы, просто не нажимайте — писем не будет."},
            "es", new String[]{"Confirme su correo para recibir respuestas",
                    "Compartió «{doc}» en Layers y pidió recibir la respuesta del destinatario por correo. Confirme que es su dirección.",
                    "Confirmar mi correo", "Si no fue usted, ignore este mensaje: no le enviaremos nada."},
            "pt", new String[]{"Confirme seu e-mail para receber respostas",
                    "Você compartilhou “{doc}” no Layers e pediu para receber a resposta do destinatário por e-mail. Confirme que este é o seu endereço.",
                    "Confirmar meu e-mail", "Se não foi você, ignore este e-mail — nada será enviado."},
            "id", new String[]{"Konfirmasi email untuk menerima balasan",
                    "Anda membagikan “{doc}” di Layers dan meminta balasan penerima dikirim lewat email. Konfirmasi bahwa ini alamat Anda.",
                    "Konfirmasi email saya", "Jika ini bukan Anda, abaikan email ini — tidak ada yang akan dikirim."});

    static Letter confirm(String lang, String slug, String url) {
        // Language is resolved here by split rather than by words. "en-US" gives "en", and an
        // empty or unknown code falls back to the English texts.
        String base = lang == null ? "en" : lang.trim().toLowerCase(Locale.ROOT).split("-")[0];
        String[] w = CONFIRM.getOrDefault(base, CONFIRM.get("en"));
        String line = w[1].replace("{doc}", docName(slug));
        // The URL is escaped for the href attribute. The plain-text part below keeps it raw.
        String html = "<p>" + esc(line) + "</p>"
                + "<p style=\"margin:24px 0\"><a href=\"" + esc(url) + "\" "
                + "style=\"background:#2f6fed;color:#fff;text-decoration:none;"
                + "padding:12px 22px;border-radius:8px;font-weight:bold;display:inline-block\">"
                + esc(w[2]) + "</a></p>"
                + "<p style=\"color:#666;font-size:12px\">" + esc(w[3]) + "</p>";
        // The subject is plain text, so it is not HTML-escaped.
        return new Letter(w[0], html, line + "\n\n" + w[2] + ": " + url + "\n\n" + w[3] + "\n");
    }

    static Letter of(String lang, String answer, String name, String question,
                     String slug, String driveUrl) {
        String[] w = words(lang);
        // answer must be non-null, because a switch on a null String throws NullPointerException.
        // Any value other than "agree" or "question" gets the disagree label.
        String label = switch (answer) {
            case "agree" -> w[0];
            case "question" -> w[1];
            default -> w[2];
        };
        // A null or blank name is replaced by the localised "The recipient" word.
        String who = (name == null || name.isBlank()) ? w[3] : name;
        String doc = docName(slug);
        String subject = who + ": «" + label + "»"
                + (question == null ? "" : " — " + question);
        // Subjects longer than 180 chars are cut to 180 and given an ellipsis, so the result is at
        // most 181 chars. The body still carries the full question.
        if (subject.length() > 180) subject = subject.substring(0, 180) + "…";

        String about = w[4].replace("{doc}", doc);
        StringBuilder html = new StringBuilder()
                .append("<p style=\"color:#666;font-size:13px\">").append(esc(about)).append("</p>")
                .append("<p style=\"font-size:18px\"><b>").append(esc(who))
                .append("</b>: «").append(esc(label)).append("»</p>");
        StringBuilder text = new StringBuilder()
                .append(about).append("\n\n").append(who).append(": «").append(label).append("»\n");
        // Only a null question drops the question line. An empty string still adds the "Question:"
        // label.
        if (question != null) {
            html.append("<p><b>").append(esc(w[5])).append("</b> ").append(esc(question)).append("</p>");
            text.append("\n").append(w[5]).append(" ").append(question).append("\n");
        }
        // Without a drive URL, both the HTML and the text end after the answer or the question.
        if (driveUrl != null) {
            html.append("<p style=\"color:#666;font-size:12px\"><a href=\"")
                    .append(esc(driveUrl)).append("\">").append(esc(w[6])).append("</a></p>");
            text.append("\n").append(w[6]).append(": ").append(driveUrl).append("\n");
        }
        return new Letter(subject, html.toString(), text.toString());
    }

    /**
     * Null becomes an empty string instead of being passed to HtmlUtils, so optional values can be
     * inserted without checks.
     */
    private static String esc(String v) {
        return v == null ? "" : HtmlUtils.htmlEscape(v);
    }
}
