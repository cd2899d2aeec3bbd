/*
 * Builds the localized e-mails of the signing flow: the signing invitation, the one-time code, the
 * all-signed notice, a signer's reply to the sender and the signatures-reset notice. Each builder
 * picks a phrase set for the language, falling back to English, and fills its numbered
 * placeholders with f. It returns a subject, an HTML body and a plain-text body with the same
 * content, and user-supplied values are HTML-escaped with esc only on the HTML side. The
 * all-signed notice exists twice: completed returns a ready Letter, while completedLoop feeds
 * ReminderTexts.MailBuilder with texts from the COMPLETED table. The phrase tables are immutable
 * static maps shared by all calls.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.sign.SignAgreementTexts;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.web.util.HtmlUtils;

/**
 * Static-only holder of letter builders; every method is static and package-private or private,
 * and no state is kept between calls.
 */
final class EnvelopeLetters {

    private EnvelopeLetters() {
    }

    /**
     * The subject and text are plain strings and are never escaped; html is a body fragment whose
     * dynamic parts were already passed through esc, so a caller must not escape it again.
     */
    record Letter(String subject, String html, String text) {
    }

    /**
     * The record is filled positionally, so every language entry must list its eighteen phrases in
     * exactly this order; swapping two arguments compiles but puts the wrong sentence in the mail.
     * Phrases with {0} or {1} are filled by f, and the argument order is fixed by each builder
     * below.
     */
    private record Words(String sender, String inviteSubject, String hello, String inviteLine,
                         String review, String honest, String unsubscribe,
                         String codeSubject, String codeLine, String codeFrom, String codeNote,
                         String signedSubject, String signedLine, String signedBy, String verify,
                         String resetSubject, String resetOwner, String resetSigner) {
    }

    // Дефолт — английский: его берёт words(), если языка нет в WORDS.
    private static final Words EN = new Words(
            "The sender",
            "{0} sent you a document to sign: {1}",
            "Hello, {0}.",
            "{0} asks you to sign “{1}”. The signature fields are already marked.",
            "Review and sign",
            "The sender will see that you opened the document. This is a simple "
                    + "electronic signature; the document itself does not change, only the signature fields.",
            "Stop emails about this document",
            "Your signing code: {0}",
            "Your code to sign “{0}”",
            " from {0}",
            "The code is valid for 10 minutes. If you did not request it, simply do not enter it.",
            "Signed: {0}",
            "Everyone has signed “{0}”. The final PDF with every signature in its place is attached.",
            "Signed by:",
            "Verify the signatures and the document",
            "Document changed — signatures reset: {0}",
            "“{0}” changed after it was sent for signature. The signatures were reset "
                    + "and the signers were notified. Send it for signature again.",
            "{0} changed “{1}” after sending it. Signatures on the previous version "
                    + "were reset; the new version will be sent separately.");

    /**
     * Map.of fails at class initialization if a key repeats, and it accepts at most ten pairs.
     * Adding languages past that limit needs Map.ofEntries. Keys are compared against the value
     * returned by SignAgreementTexts.normalize, not against the raw language string.
     */
    private static final Map<String, Words> WORDS = Map.of(
            "en", EN,
            "ru", new Words(
                    "Отправитель",
                    "{0}: документ на подпись — {1}",
                    "Здравствуйте, {0}.",
                    "{0} просит вас подписать документ «{1}». Поля для подписи уже отмечены.",
                    "Посмотреть и подписать",
                    "Отправитель увидит, что вы открыли документ. Подпись — простая "
                            + "электронная; документ не меняется, меняются только поля подписи.",
                    "Отписаться от писем по этому документу",
                    "Код для подписи: {0}",
                    "Ваш код для подписи документа «{0}»",
                    " от {0}",
                    "Код действует 10 минут. Если вы не просили код, просто не вводите его.",
                    "Подписано: {0}",
                    "Документ «{0}» подписали все стороны. Итоговый PDF с подписями на своих местах — во вложении.",
                    "Подписали:",
                    "Проверить подписи и документ",
                    "Документ изменён — подписи сброшены: {0}",
                    "Файл «{0}» изменился после отправки на подпись. Подписи сброшены, подписантам ушло уведомление. Отправьте документ на подпись заново.",
                    "{0} изменил документ «{1}» после отправки. Подписи по прежней версии сброшены: подписывать нужно новую версию, её пришлют отдельно."),
            "es", new Words(
                    "El remitente",
                    "{0} le envió un documento para firmar: {1}",
                    "Hola, {0}.",
                    "{0} le pide que firme «{1}». Los campos de firma ya están marcados.",
                    "Revisar y firmar",
                    "El remitente verá que abrió el documento. Es una firma electrónica simple; "
                            + "el documento no cambia, solo los campos de firma.",
                    "Dejar de recibir correos sobre este documento",
                    "Su código de firma: {0}",
                    "Su código para firmar «{0}»",
                    " de {0}",
                    "El código es válido durante 10 minutos. Si no lo solicitó, simplemente no lo introduzca.",
                    "Firmado: {0}",
                    "Todas las partes han firmado «{0}». Adjuntamos el PDF final con cada firma en su lugar.",
                    "Firmado por:",
                    "Verificar las firmas y el documento",
                    "Documento cambiado — firmas anuladas: {0}",
                    "«{0}» cambió después de enviarlo a firmar. Las firmas se anularon y se avisó a los firmantes. Envíelo a firmar de nuevo.",
                    "{0} cambió «{1}» después de enviarlo. Las firmas de la versión anterior se anularon; la nueva versión se enviará aparte."),
            "de", new Words(
                    "Der Absender",
                    "{0} hat Ihnen ein Dokument zur Unterschrift gesendet: {1}",
                    "Hallo {0},",
                    "{0} bittet Sie, „{1}“ zu unterschreiben. Die Unterschriftsfelder sind bereits markiert.",
                    "Ansehen und unterschreiben",
                    "Der Absender sieht, dass Sie das Dokument geöffnet haben. Es handelt sich um eine einfache "
                            + "elektronische Signatur; das Dokument selbst ändert sich nicht, nur die Unterschriftsfelder.",
                    "Keine E-Mails mehr zu diesem Dokument",
                    "Ihr Signaturcode: {0}",
                    "Ihr Code zum Unterschreiben von „{0}“",
                    " von {0}",
                    "Der Code ist 10 Minuten gültig. Wenn Sie ihn nicht angefordert haben, geben Sie ihn einfach nicht ein.",
                    "Unterschrieben: {0}",
                    "Alle Parteien haben „{0}“ unterschrieben. Das fertige PDF mit jeder Unterschrift an ihrem Platz ist angehängt.",
                    "Unterschrieben von:",
                    "Unterschriften und Dokument prüfen",
                    "Dokument geändert – Unterschriften zurückgesetzt: {0}",
                    "„{0}“ wurde nach dem Versand zur Unterschrift geändert. Die Unterschriften wurden zurückgesetzt und die Unterzeichner benachrichtigt. Senden Sie das Dokument erneut zur Unterschrift.",
                    "{0} hat „{1}“ nach dem Versand geändert. Die Unterschriften der vorherigen Fassung wurden zurückgesetzt; die neue Fassung kommt separat."),
            "ja", new Words(
                    "送信者",
                    "{0} さんから署名依頼が届きました：{1}",
                    "{0} 様",
                    "{0} さんから「{1}」への署名を依頼されています。署名欄はすでに指定されています。",
                    "確認して署名する",
                    "書類を開いたことは送信者に通知されます。これは簡易な電子署名で、書類本体は変わらず、署名欄だけが入力されます。",
                    "この書類に関するメールの配信を停止する",
                    "署名用コード: {0}",
                    "「{0}」に署名するためのコード",
                    "（{0}）",
                    "コードの有効期限は10分です。心当たりがない場合は、入力しないでください。",
                    "署名完了：{0}",
                    "「{0}」はすべての当事者による署名が完了しました。各署名が所定の位置に入った最終版 PDF を添付します。",
                    "署名者：",
                    "署名と書類を検証する",
                    "書類が変更され、署名は取り消されました：{0}",
                    "「{0}」は署名依頼の送信後に変更されました。署名は取り消され、署名者に通知しました。もう一度署名依頼を送ってください。",
                    "{0} さんが送信後に「{1}」を変更しました。以前の版への署名は取り消されました。新しい版は別途送られます。"),
            "id", new Words(
                    "Pengirim",
                    "{0} mengirimi Anda dokumen untuk ditandatangani: {1}",
                    "Halo, {0}.",
                    "{0} meminta Anda menandatangani “{1}”. Kolom tanda tangan sudah ditandai.",
                    "Lihat dan tanda tangani",
                    "Pengirim akan melihat bahwa Anda membuka dokumen ini. Ini adalah tanda tangan elektronik "
                            + "sederhana; dokumennya tidak berubah, hanya kolom tanda tangan yang diisi.",
                    "Berhenti menerima email tentang dokumen ini",
                    "Kode tanda tangan Anda: {0}",
                    "Kode Anda untuk menandatangani “{0}”",
                    " dari {0}",
                    "Kode berlaku 10 menit. Jika Anda tidak memintanya, abaikan saja.",
                    "Sudah ditandatangani: {0}",
                    "Semua pihak sudah menandatangani “{0}”. PDF akhir dengan setiap tanda tangan di tempatnya terlampir.",
                    "Ditandatangani oleh:",
                    "Periksa tanda tangan dan dokumen",
                    "Dokumen berubah — tanda tangan dibatalkan: {0}",
                    "“{0}” berubah setelah dikirim untuk ditandatangani. Tanda tangan dibatalkan dan para penanda tangan sudah diberi tahu. Kirim ulang untuk ditandatangani.",
                    "{0} mengubah “{1}” setelah mengirimnya. Tanda tangan pada versi sebelumnya dibatalkan; versi baru akan dikirim terpisah."),
            "pt", new Words(
                    "O remetente",
                    "{0} enviou um documento para você assinar: {1}",
                    "Olá, {0}.",
                    "{0} pede que você assine “{1}”. Os campos de assinatura já estão marcados.",
                    "Ver e assinar",
                    "O remetente verá que você abriu o documento. É uma assinatura eletrônica simples; "
                            + "o documento não muda, só os campos de assinatura são preenchidos.",
                    "Parar de receber e-mails sobre este documento",
                    "Seu código de assinatura: {0}",
                    "Seu código para assinar “{0}”",
                    " de {0}",
                    "O código vale por 10 minutos. Se você não o pediu, simplesmente não o digite.",
                    "Assinado: {0}",
                    "Todas as partes assinaram “{0}”. O PDF final com cada assinatura no seu lugar está anexado.",
                    "Assinado por:",
                    "Verificar as assinaturas e o documento",
                    "Documento alterado — assinaturas anuladas: {0}",
                    "“{0}” foi alterado depois de enviado para assinatura. As assinaturas foram anuladas e os signatários avisados. Envie para assinatura novamente.",
                    "{0} alterou “{1}” depois de enviá-lo. As assinaturas da versão anterior foram anuladas; a nova versão será enviada à parte.")
    );

    /**
     * Any language whose normalized form is not a key here, including one with no entry yet, gets
     * the English set EN, so a lookup never yields null.
     */
    private static Words words(String lang) {
        return WORDS.getOrDefault(SignAgreementTexts.normalize(lang), EN);
    }

    // Подстановка {0}, {1}… в шаблон; null подставляется пустой строкой.
    // Экранирование в HTML — забота вызывающего.
    private static String f(String pattern, String... args) {
        String out = pattern;
        // Each index is replaced everywhere it occurs, in order {0}, {1} and so on. A placeholder
        // with no matching argument stays in the output literally, and an extra argument is
        // ignored. For example, f("Signed: {0}", "lease.pdf") yields "Signed: lease.pdf", while
        // "{name}" in COMPLETED is never touched by this method.
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", args[i] == null ? "" : args[i]);
        }
        return out;
    }

    /**
     * A null value becomes an empty string, so callers can pass optional names or URLs straight
     * into the HTML without their own null checks.
     */
    private static String esc(String v) {
        return v == null ? "" : HtmlUtils.htmlEscape(v);
    }

    /**
     * Both the URL and the label are escaped here, so callers pass raw values. The styling sits
     * inline on the elements, and the button is a plain link inside its own paragraph.
     */
    private static String button(String url, String label) {
        return "<p style=\"margin:24px 0\"><a href=\"" + esc(url)
                + "\" style=\"background:#2f6fed;color:#fff;text-decoration:none;padding:12px 22px;"
                + "border-radius:8px;font-weight:bold;display:inline-block\">" + esc(label) + "</a></p>";
    }

    /**
     * Unlike button, this wraps its argument as is: the caller must escape any text first, which
     * lets it also take a ready link fragment.
     */
    private static String small(String html) {
        return "<p style=\"color:#666;font-size:12px\">" + html + "</p>";
    }

    // Метка ссылки «сделать свой документ»: переведена на русский и испанский,
    // для остальных языков — английская.
    static String makeOwnLabel(String lang, boolean fromCatalog) {
        // A null language counts as English. The prefix test means "ru-RU" or "es_MX" also match,
        // and this method does not go through SignAgreementTexts.normalize the way words() does.
        // Every other language receives the English label, and fromCatalog only chooses between
        // the two phrasings in each branch.
        String l = lang == null ? "en" : lang.trim().toLowerCase(Locale.ROOT);
        if (l.startsWith("ru")) {
            return fromCatalog
                    ? "Сделать такой же свой"
                    : "Отправить свой документ на подпись";
        }
        if (l.startsWith("es")) {
            return fromCatalog ? "Hacer uno igual para mí" : "Enviar mi propio documento a firmar";
        }
        return fromCatalog
                ? "Make one like this for yourself"
                : "Send your own document for signature";
    }

    static Letter invite(String lang, String signerName, String senderName, String fileName,
                         String message, String url, String previewUrl, String unsubscribeUrl) {
        // Convenience form of the full invite that leaves out the make-your-own link by passing
        // makeOwnUrl as null.
        return invite(lang, signerName, senderName, fileName, message, url, previewUrl,
                unsubscribeUrl, null, false);
    }

    // makeOwnUrl != null — под кнопкой, над отпиской, добавляется ссылка
    // «сделать свой документ»; fromCatalog выбирает текст этой ссылки.
    static Letter invite(String lang, String signerName, String senderName, String fileName,
                         String message, String url, String previewUrl, String unsubscribeUrl,
                         String makeOwnUrl, boolean fromCatalog) {
        Words w = words(lang);
        // A null or blank sender name falls back to the language's generic sender word; that
        // fallback then appears in both the subject and the body line.
        String who = senderName != null && !senderName.isBlank() ? senderName : w.sender();
        String subject = f(w.inviteSubject(), who, fileName);
        // The greeting is empty rather than null when there is no usable signer name. The
        // emptiness checks below rely on that, and they drop the greeting from both bodies.
        String hello = signerName != null && !signerName.isBlank()
                ? f(w.hello(), signerName) : "";
        String line = f(w.inviteLine(), who, fileName);
        StringBuilder html = new StringBuilder();
        if (!hello.isEmpty()) {
            html.append("<p>").append(esc(hello)).append("</p>");
        }
        html.append("<p>").append(esc(line)).append("</p>");
        if (message != null && !message.isBlank()) {
            // The message is escaped before newlines become <br>, so the inserted tags stay real
            // markup while anything typed by the sender is shown as text. Reversing the two steps
            // would escape the <br> tags as well.
            html.append("<blockquote style=\"border-left:3px solid #ddd;margin:12px 0;padding:4px 12px;"
                    + "color:#333\">").append(esc(message).replace("\n", "<br>")).append("</blockquote>");
        }
        // When a preview image URL is given, the thumbnail is shown 280 pixels wide and links to
        // the same url as the button. Its alt text is the escaped file name.
        if (previewUrl != null) {
            html.append("<p><a href=\"").append(esc(url)).append("\"><img src=\"")
                    .append(esc(previewUrl)).append("\" width=\"280\" alt=\"")
                    .append(esc(fileName)).append("\" style=\"border:1px solid #ddd;border-radius:4px;"
                            + "max-width:280px\"></a></p>");
        }
        // The honest text is a fixed phrase from the table, but it is still escaped because
        // small() does not escape its input.
        html.append(button(url, w.review())).append(small(esc(w.honest())));
        // The label is computed only when a link target exists. Later, the null check on makeOwn
        // stands for both the HTML link and the text line.
        String makeOwn = makeOwnUrl == null ? null : makeOwnLabel(lang, fromCatalog);
        if (makeOwn != null) {
            html.append(small("<a href=\"" + esc(makeOwnUrl) + "\">" + esc(makeOwn) + " →</a>"));
        }
        if (unsubscribeUrl != null) {
            html.append(small("<a href=\"" + esc(unsubscribeUrl) + "\">"
                    + esc(w.unsubscribe()) + "</a>"));
        }
        // The plain-text body repeats the HTML sections in the same order, with each section
        // separated by a blank line and each link written as "label: url". For example, with no
        // greeting, no message and no optional links in English, it reads "… marked.\n\nReview and
        // sign: URL\n\nThe sender will see …\n".
        String text = (hello.isEmpty() ? "" : hello + "\n\n")
                + line + (message != null && !message.isBlank() ? "\n\n" + message : "")
                + "\n\n" + w.review() + ": " + url
                + "\n\n" + w.honest()
                + (makeOwn == null ? "" : "\n\n" + makeOwn + ": " + makeOwnUrl)
                + (unsubscribeUrl == null ? "" : "\n\n" + w.unsubscribe() + ": " + unsubscribeUrl) + "\n";
        return new Letter(subject, html.toString(), text);
    }

    /**
     * Builds the one-time code mail. The code goes into the subject as well as the body, and the
     * body shows it in large spaced type.
     */
    static Letter code(String lang, String code, String fileName, String senderName) {
        Words w = words(lang);
        // The "from" part is added only for a non-null senderName, and a colon always ends the
        // line. For example, in English with fileName "lease.pdf" and no sender, the line is "Your
        // code to sign “lease.pdf”:".
        String line = f(w.codeLine(), fileName)
                + (senderName == null ? "" : f(w.codeFrom(), senderName)) + ":";
        String html = "<p>" + esc(line) + "</p>"
                + "<p style=\"font-size:28px;letter-spacing:6px;font-weight:bold\">" + esc(code) + "</p>"
                + small(esc(w.codeNote()));
        return new Letter(f(w.codeSubject(), code), html, line + "\n\n" + code + "\n\n" + w.codeNote() + "\n");
    }

    /**
     * signers must not be null. An empty list still produces the "Signed by:" heading and an empty
     * list element. Each name is escaped in the HTML and prefixed with a dash in the text.
     */
    static Letter completed(String lang, String fileName, List<String> signers, String verifyUrl) {
        Words w = words(lang);
        String line = f(w.signedLine(), fileName);
        StringBuilder html = new StringBuilder("<p>").append(esc(line)).append("</p>")
                .append("<p>").append(esc(w.signedBy())).append("</p><ul>");
        StringBuilder text = new StringBuilder(line).append("\n\n").append(w.signedBy()).append("\n");
        for (String s : signers) {
            html.append("<li>").append(esc(s)).append("</li>");
            text.append("— ").append(s).append("\n");
        }
        html.append("</ul>");
        // Without a verification URL, both the button and the matching text line are left out;
        // nothing else in the letter depends on it.
        if (verifyUrl != null) {
            html.append(button(verifyUrl, w.verify()));
            text.append("\n").append(w.verify()).append(": ").append(verifyUrl).append("\n");
        }
        return new Letter(f(w.signedSubject(), fileName), html.toString(), text.toString());
    }

    // ─── «подписано всеми» — письмо через ReminderTexts.MailBuilder ───
    //   [0] тема от лица отправителя, [1] тема от сервиса, [2] кнопка,
    //   [3] «сделано в», [4] почему пришло подписанту, [5] почему пришло отправителю.
    private static final Map<String, String[]> COMPLETED = Map.of(
            "en", new String[]{"Signed by everyone: document from {name}", "Signed by everyone",
                    "Open the signed document", "Send your own document for signature — free",
                    "You received this email because you signed “{0}”, sent by {1} via {2}.",
                    "You sent “{0}” for signature in {2}."},
            "ru", new String[]{"Подписано всеми сторонами: документ от {name}", "Подписано всеми сторонами",
                    "Открыть подписанный документ", "Отправьте свой документ на подпись — бесплатно",
                    "Вы получили это письмо, потому что подписывали «{0}» — его прислал(а) {1} через {2}.",
                    "Вы отправили «{0}» на подпись в {2}."},
            "es", new String[]{"Firmado por todas las partes: documento de {name}", "Firmado por todas las partes",
                    "Abrir el documento firmado", "Envíe su propio documento a firmar: gratis",
                    "Recibe este correo porque firmó «{0}», enviado por {1} a través de {2}.",
                    "Envió «{0}» a firmar en {2}."},
            "de", new String[]{"Von allen unterschrieben: Dokument von {name}", "Von allen unterschrieben",
                    "Unterschriebenes Dokument öffnen", "Senden Sie Ihr eigenes Dokument zur Unterschrift – kostenlos",
                    "Sie erhalten diese E-Mail, weil Sie „{0}“ unterschrieben haben, gesendet von {1} über {2}.",
                    "Sie haben „{0}“ in {2} zur Unterschrift gesendet."},
            "ja", new String[]{"全員の署名が完了：{name} さんの書類", "全員の署名が完了",
                    "署名済みの書類を開く", "ご自身の書類も無料で署名依頼できます",
                    "{1} さんが {2} で送信した「{0}」に署名したため、このメールをお送りしています。",
                    "{2} で「{0}」の署名を依頼しました。"},
            "id", new String[]{"Sudah ditandatangani semua pihak: dokumen dari {name}", "Sudah ditandatangani semua pihak",
                    "Buka dokumen yang sudah ditandatangani", "Kirim dokumen Anda sendiri untuk ditandatangani — gratis",
                    "Anda menerima email ini karena menandatangani “{0}” yang dikirim oleh {1} melalui {2}.",
                    "Anda mengirim “{0}” untuk ditandatangani di {2}."},
            "pt", new String[]{"Assinado por todos: documento de {name}", "Assinado por todos",
                    "Abrir o documento assinado", "Envie seu próprio documento para assinatura — grátis",
                    "Você recebeu este e-mail porque assinou “{0}”, enviado por {1} via {2}.",
                    "Você enviou “{0}” para assinatura no {2}."});

    /**
     * A language is used only if it has both a COMPLETED row and a WORDS entry; otherwise it is
     * English. This guarantees COMPLETED.get never returns null in completedLoop and keeps both
     * tables in one language.
     */
    static String completedLang(String lang) {
        String l = SignAgreementTexts.normalize(lang);
        return COMPLETED.containsKey(l) && WORDS.containsKey(l) ? l : "en";
    }

    // {0} имя файла · {1} имя отправителя · {2} бренд.
    static ReminderTexts.Letter completedLoop(String lang, String fileName, List<String> signers,
                                              String openUrl, String verifyUrl,
                                              SendLinkMail.Brand brand, ReminderTexts.Sender from,
                                              String senderName, String unsubscribeUrl) {
        // Convenience form without the make-your-own link, so neither the signer mail nor the
        // sender mail carries it.
        return completedLoop(lang, fileName, signers, openUrl, verifyUrl, brand, from,
                senderName, unsubscribeUrl, null, false);
    }

    // Письмо подписанту (unsubscribeUrl != null) несёт «сделано в», отписку и,
    // если задан makeOwnUrl, ссылку «сделать свой документ»; письмо
    // отправителю — только строку о том, почему оно пришло.
    static ReminderTexts.Letter completedLoop(String lang, String fileName, List<String> signers,
                                              String openUrl, String verifyUrl,
                                              SendLinkMail.Brand brand, ReminderTexts.Sender from,
                                              String senderName, String unsubscribeUrl,
                                              String makeOwnUrl, boolean fromCatalog) {
        // The language is resolved once and reused for the phrase set, the COMPLETED row, the
        // builder and the make-own label, so a single mail never mixes languages.
        String l = completedLang(lang);
        Words w = words(l);
        String[] c = COMPLETED.get(l);
        String who = senderName != null && !senderName.isBlank() ? senderName : w.sender();
        ReminderTexts.MailBuilder b = ReminderTexts.MailBuilder
                .loop(l, "sign-completed", brand);
        // The presence of an unsubscribe URL alone decides the audience: with it, the mail goes to
        // a signer; without it, the mail is the sender's copy.
        boolean toSigner = unsubscribeUrl != null;
        // A given sender identity makes the mail appear from that person and enables the personal
        // subject c[0]. Without it, the service sends the mail and the personal subject part is
        // null, leaving only c[1].
        if (from != null) {
            b.person(from);
        } else {
            b.service();
        }
        b.subject(new ReminderTexts.Subject(from == null ? null : c[0], c[1]))
                .p(f(w.signedLine(), fileName))
                .p(w.signedBy());
        // Signer names are added as separate paragraphs with a dash prefix, mirroring the list in
        // completed().
        for (String s : signers) b.p("— " + s);
        b.button(c[2], openUrl);
        if (verifyUrl != null) b.link(w.verify(), verifyUrl);
        // The make-your-own link is offered only to signers and only when its URL is set. The
        // sender's copy never carries it, even if makeOwnUrl is passed.
        if (toSigner && makeOwnUrl != null) b.link(makeOwnLabel(l, fromCatalog), makeOwnUrl);
        if (toSigner) {
            // For signers, c[4] receives file name, sender or fallback, and brand name as {0}, {1}
            // and {2}. For the sender, c[5] gets the same arguments but uses only {0} and {2}. The
            // signer branch also adds the made-with line and the unsubscribe link.
            b.madeWith(c[3])
                    .why(f(c[4], fileName, who, brand.name()))
                    .unsubscribe(unsubscribeUrl, w.unsubscribe());
        } else {
            b.why(f(c[5], fileName, who, brand.name()));
        }
        return b.letter();
    }

    // ─── ответ подписанта — письмо отправителю.
    // {0} имя подписанта · {1} имя файла.
    private static final Map<String, String[]> REPLY = Map.of(
            "en", new String[]{"{0} agrees with “{1}”", "{0} has a question about “{1}”",
                    "{0} does not agree with “{1}”", "The signer", "Open Layers"},
            "ru", new String[]{"{0}: согласен(на) с «{1}»", "{0}: вопрос по «{1}»",
                    "{0}: не согласен(на) с «{1}»", "Подписант", "Открыть Layers"},
            "es", new String[]{"{0} está de acuerdo con «{1}»", "{0} tiene una pregunta sobre «{1}»",
                    "{0} no está de acuerdo con «{1}»", "El firmante", "Abrir Layers"});

    static Letter reply(String lang, String fileName, String signerName,
                        String answer, String question, String url) {
        // The lookup uses the same normalization as words(), but it falls back to the English row,
        // not to EN.
        String[] w = REPLY.getOrDefault(SignAgreementTexts.normalize(lang), REPLY.get("en"));
        String who = signerName != null && !signerName.isBlank() ? signerName : w[3];
        // Only the exact strings "agree" and "question" select rows 0 and 1; any other value,
        // including null or a different case, selects the disagree line at index 2. For example,
        // answer "Question" gives "… does not agree with …".
        int i = "agree".equals(answer) ? 0 : ("question".equals(answer) ? 1 : 2);
        // The same line serves as the subject and as the first paragraph of both bodies.
        String line = f(w[i], who, fileName);
        StringBuilder html = new StringBuilder("<p>").append(esc(line)).append("</p>");
        // The blockquote is skipped only for a null question; an empty string still produces an
        // empty quote in the HTML and a trailing blank line in the text.
        if (question != null) {
            html.append("<blockquote style=\"border-left:3px solid #ddd;margin:12px 0;padding:4px 12px\">")
                    .append(esc(question)).append("</blockquote>");
        }
        html.append(button(url, w[4]));
        // The text body gives the URL without the button label, unlike invite and completed.
        String text = line + (question == null ? "" : "\n\n" + question)
                + "\n\n" + url + "\n";
        return new Letter(line, html.toString(), text);
    }

    /**
     * One subject serves both audiences. toOwner picks the owner wording, which takes only the
     * file name, while the signer wording names the sender first, then the file.
     */
    static Letter reset(String lang, String fileName, String senderName, boolean toOwner) {
        Words w = words(lang);
        // The fallback name is computed even for the owner letter, where resetOwner does not use
        // it.
        String who = senderName != null && !senderName.isBlank() ? senderName : w.sender();
        String line = toOwner
                ? f(w.resetOwner(), fileName)
                : f(w.resetSigner(), who, fileName);
        return new Letter(f(w.resetSubject(), fileName), "<p>" + esc(line) + "</p>", line + "\n");
    }
}
