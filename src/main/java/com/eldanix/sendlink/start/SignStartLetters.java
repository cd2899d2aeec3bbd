/*
 * Holds per-language wording for the confirmation-code e-mail and the signer's WhatsApp message in
 * two maps keyed by the same language codes, and formats them on demand. Every lookup first passes
 * through lang, which reduces a tag to its base language and falls back to English, so callers may
 * pass raw tags.
 */
package com.eldanix.sendlink.start;

import java.util.Locale;
import java.util.Map;

/**
 * The letters the flow sends: the confirmation code e-mail (HTML and text parts) and the
 * WhatsApp message to a signer, each in the supported languages with English as fallback.
 */
final class SignStartLetters {

    private SignStartLetters() {}

    /**
     * Subject, HTML body and plain-text body of one code e-mail.
     */
    record Letter(String subject, String html, String text) {}

    /** {@code %s} is the code. */
    private static final Map<String, String[]> CODE = Map.of(
            "en", new String[]{"%s is your Layers code",
                    "Enter this code on the page to send your document for signature. It works for 10 minutes.",
                    "If this wasn’t you, ignore this email — nothing will be sent."},
            "tl", new String[]{"%s ang iyong Layers code",
                    "Ilagay ang code na ito sa page para maipadala ang dokumento para pirmahan. Gumagana ito nang 10 minuto.",
                    "Kung hindi ikaw ito, huwag pansinin ang email na ito — walang ipapadala."},
            "ru", new String[]{"%s — ваш код Layers",
                    "Введите этот код на странице, чтобы отправить документ на подпись. Код действует 10 минут.",
                    "Если это были не вы, просто удалите письмо — ничего отправлено не будет."},
            "es", new String[]{"%s es su código de Layers",
                    "Introduzca este código en la página para enviar su documento a firmar. Vale 10 minutos.",
                    "Si no fue usted, ignore este correo: no se enviará nada."},
            "pt", new String[]{"%s é o seu código do Layers",
                    "Digite este código na página para enviar seu documento para assinatura. Vale por 10 minutos.",
                    "Se não foi você, ignore este e-mail — nada será enviado."},
            "id", new String[]{"%s adalah kode Layers Anda",
                    "Masukkan kode ini di halaman untuk mengirim dokumen Anda untuk ditandatangani. Berlaku 10 menit.",
                    "Jika ini bukan Anda, abaikan email ini — tidak ada yang akan dikirim."});

    /** {@code %1$s} signer, {@code %2$s} sender, {@code %3$s} title, {@code %4$s} url. */
    private static final Map<String, String> WHATSAPP = Map.of(
            "en", "Hi %1$s! %2$s asks you to sign “%3$s”. Open the link, read it and sign on your phone: %4$s",
            "tl", "Hi %1$s! Hinihiling ni %2$s na pirmahan mo ang “%3$s”. Buksan ang link, basahin at pumirma sa telepono: %4$s",
            "ru", "Здравствуйте, %1$s! %2$s просит подписать «%3$s». Откройте ссылку, прочитайте и подпишите на телефоне: %4$s",
            "es", "¡Hola, %1$s! %2$s le pide firmar «%3$s». Abra el enlace, léalo y firme en su teléfono: %4$s",
            "pt", "Olá, %1$s! %2$s pede que você assine “%3$s”. Abra o link, leia e assine no celular: %4$s",
            "id", "Halo %1$s! %2$s meminta Anda menandatangani “%3$s”. Buka tautan, baca, dan tanda tangani di ponsel: %4$s");

    /** Normalises a language tag to a supported language, mapping {@code fil} to {@code tl}
     *  and anything unknown to {@code en}. */
    static String lang(String raw) {
        if (raw == null) return "en";
        // Example: " PT_br " is trimmed and lower-cased to pt_br, then split on hyphen or
        // underscore to give pt; fil-PH gives fil, which becomes tl.
        String base = raw.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
        if (base.equals("fil")) base = "tl";
        // Support is decided by the CODE keys alone, so WHATSAPP must hold every key that CODE
        // has, or whatsapp would hand String.format a null pattern.
        return CODE.containsKey(base) ? base : "en";
    }

    static Letter code(String lang, String code) {
        String[] w = CODE.get(lang(lang));
        // The code replaces %s in the subject; Locale.ROOT keeps the formatting the same whatever
        // the server's default locale.
        String subject = String.format(Locale.ROOT, w[0], code);
        // The two sentences go through SignStartService.esc before being wrapped in paragraphs,
        // while the code is placed as it is in a large, spaced paragraph between them.
        String html = "<p>" + SignStartService.esc(w[1]) + "</p>"
                + "<p style=\"font-size:28px;letter-spacing:6px;font-weight:bold;margin:20px 0\">"
                + code + "</p>"
                + "<p style=\"color:#666;font-size:12px\">" + SignStartService.esc(w[2]) + "</p>";
        // The plain-text part repeats the same three pieces, unescaped and separated by blank
        // lines.
        return new Letter(subject, html, w[1] + "\n\n" + code + "\n\n" + w[2] + "\n");
    }

    static String whatsapp(String lang, String signer, String sender, String title, String url) {
        // Positional indexes let a translation put signer, sender, title and link in any order
        // while callers keep one argument order.
        return String.format(Locale.ROOT, WHATSAPP.get(lang(lang)),
                signer, sender, title, url);
    }
}
