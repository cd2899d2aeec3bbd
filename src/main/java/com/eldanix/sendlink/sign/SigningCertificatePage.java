/*
 * Renders a one-page PDF certificate of signing. render picks the label language, builds an XHTML
 * page with html, and passes it to OpenHTMLtoPDF with a bundled Latin font and, when the
 * constructor found one, a CJK font file. Labels come from the static TEXT table through label and
 * both, which fall back to English and put the English text first; methodLabel and makeOwn add
 * wording for the signing method and the footer link. Caller-supplied strings pass through xml
 * before they enter the markup. The only instance state is the optional CJK font path, which is
 * fixed at construction and read by render.
 */
package com.eldanix.sendlink.sign;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Generates a branded one-page certificate of signing as PDF via OpenHTML.
 */
public final class SigningCertificatePage {
    /**
     * Family name under which render registers the Latin font. It is also listed first in the
     * page's body font-family, and the two strings must match for the font to be used.
     */
    private static final String FONT = "Liberation Sans";
    /**
     * Absolute classpath path, with a leading slash, to a TrueType file inside the PDFBox jar;
     * latinFont reads it.
     */
    private static final String FONT_RESOURCE = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    /**
     * Family name for the optional CJK font. The CSS lists it second, and it is registered only
     * when a font file was found.
     */
    private static final String CJK_FONT = "Layers CJK";
    /**
     * The zone is required because an Instant has no calendar fields, so formatting it with this
     * pattern without withZone would throw. The output ends with a literal " UTC".
     */
    private static final DateTimeFormatter UTC =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    /** @param devSeal true when signed with a development certificate; the page then shows
     *      a test-seal notice instead of the seal line. */
    public record Data(String documentName, String sha256Before,
                       String senderName, String senderOrganization,
                       String signerName, String signerEmail, boolean emailVerified,
                       Instant signedAt, String ip, String userAgent,
                       String method, String lang, String agreementText,
                       String journalId, String verificationUrl, boolean devSeal,
                       boolean madeWithLayers, String makeOwnUrl) {
        /** Constructor without makeOwnUrl - the footer link is omitted. */
        public Data(String documentName, String sha256Before,
                       String senderName, String senderOrganization,
                       String signerName, String signerEmail, boolean emailVerified,
                       Instant signedAt, String ip, String userAgent,
                       String method, String lang, String agreementText,
                       String journalId, String verificationUrl, boolean devSeal,
                       boolean madeWithLayers) {
            // Passing null for makeOwnUrl makes html skip the footer link, because html renders
            // the link only for a non-null, non-blank URL.
            this(documentName, sha256Before, senderName, senderOrganization,
                signerName, signerEmail, emailVerified, signedAt, ip, userAgent,
                method, lang, agreementText, journalId, verificationUrl, devSeal,
                madeWithLayers, null);
        }
    }

    /**
     * lang is the normalized requested language, not the language used for labels. cjkFallback is
     * true when a Japanese page was drawn in English because no CJK font was available.
     */
    public record Rendered(byte[] pdf, String lang, boolean cjkFallback) {}

    /**
     * Null when no usable CJK font file was given; render and hasCjkFont only need to check for
     * null.
     */
    private final Path cjkFont;

    public SigningCertificatePage(Path cjkFont) {
        // A null path, a missing file or a directory is dropped here, so render never hands
        // anything but a regular file to the renderer.
        this.cjkFont = cjkFont != null && Files.isRegularFile(cjkFont) ? cjkFont : null;
    }

    /**
     * True only when the constructor accepted a regular font file; when false, render turns
     * Japanese pages into English ones.
     */
    public boolean hasCjkFont() {
        return cjkFont != null;
    }

    public Rendered render(Data d) {
        // The language is normalized before any comparison, so the "ja" test below and the
        // returned lang both see the normalized code.
        String lang = SignAgreementTexts.normalize(d.lang());
        // Only Japanese depends on the CJK font here. For example, lang "ja" with no font gives
        // fallback true and labelLang "en", while "ru" without the font stays "ru".
        boolean fallback = "ja".equals(lang) && cjkFont == null;
        String labelLang = fallback ? "en" : lang;
        String agreement = d.agreementText();
        // On fallback the caller's agreement text is replaced as well, since it would be Japanese
        // with no font to draw it. A null or blank text is likewise replaced by the standard
        // wording for the label language.
        if (fallback || agreement == null || agreement.isBlank()) {
            agreement = SignAgreementTexts.text(labelLang);
        }
        String html = html(d, labelLang, agreement, fallback);
        // The PDF is collected in memory; toByteArray copies the bytes out before
        // try-with-resources closes the stream.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // The Latin font is passed as a supplier of a classpath stream, so the renderer opens
            // it when it needs it rather than here.
            builder.useFont(SigningCertificatePage::latinFont, FONT);
            if (cjkFont != null) {
                // Registering the font under CJK_FONT lets the second family in the CSS resolve;
                // without it the page has only the Latin face.
                builder.useFont(cjkFont.toFile(), CJK_FONT);
            }
            // No base URI is given; the page's only image is an inline data URI, so nothing has to
            // be resolved against one.
            builder.withHtmlContent(html, null);
            builder.toStream(out);
            builder.run();
            return new Rendered(out.toByteArray(), lang, fallback);
        } catch (IOException e) {
            // Both failure kinds are rethrown unchecked with the same message and the cause kept:
            // an IOException becomes UncheckedIOException, and any runtime failure from the
            // renderer becomes IllegalStateException.
            throw new UncheckedIOException("signing certificate pdf", e);
        } catch (RuntimeException e) {
            throw new IllegalStateException("signing certificate pdf", e);
        }
    }

    /**
     * Builds the whole page as one XHTML string. It uses no instance state, so it runs without any
     * font loaded. lang here is the label language chosen by render, and cjkFallback adds the
     * English note that explains the switch.
     */
    static String html(Data d, String lang, String agreement, boolean cjkFallback) {
        StringBuilder h = new StringBuilder();
        // The inline stylesheet sets A4 pages with 16mm margins. The mono class serves hash, IP,
        // user-agent and journal values, and word-wrap lets long unbroken strings break inside
        // their cell.
        h.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"UTF-8\"/><style>")
            .append("@page{size:A4;margin:16mm}")
            .append("body{font-family:'").append(FONT).append("','").append(CJK_FONT).append("';font-size:9.5pt;color:#111}")
            .append("h1{font-size:16pt;margin:0 0 4pt 0}.sub{color:#555;margin:0 0 10pt 0}")
            .append("table{border-collapse:collapse;width:100%}")
            .append("th{text-align:left;width:34%;font-weight:bold;vertical-align:top}")
            .append("th,td{border-bottom:.5pt solid #bbb;padding:4pt 4pt}")
            .append(".mono{font-family:monospace;font-size:8.5pt;word-wrap:break-word}")
            .append(".dev{border:1.5pt solid #b00;color:#b00;padding:6pt;margin:0 0 10pt 0;font-weight:bold}")
            .append(".made{margin-top:24pt;text-align:center;color:#888;font-size:8pt}")
            .append(".verify{margin-top:12pt}.verify img{width:74pt;height:74pt}")
            .append(".verify p{margin:6pt 0 0;font-size:8.5pt;word-wrap:break-word}")
            .append(".agree{border:.5pt solid #999;padding:6pt;margin:10pt 0}.note{color:#555;font-size:8.5pt}")
            .append("</style></head><body>");

        // The title is always English first; for another language the local title follows after "
        // / ", for example "Certificate of signing / Сертификат подписания" for "ru". Unlike both,
        // this does not check whether the two titles are equal.
        h.append("<h1>").append(xml(label("title", "en")));
        if (!"en".equals(lang)) {
            h.append(" / ").append(xml(label("title", lang)));
        }
        h.append("</h1><p class=\"sub\">Layers</p>");

        // The red dev box and the seal note further down depend on the same flag, so exactly one
        // of them appears.
        if (d.devSeal()) {
            h.append("<div class=\"dev\">").append(xml(both("dev", lang))).append("</div>");
        }

        h.append("<table>");
        // Each row label goes through both, so a non-English page shows "English / local", and row
        // prints a dash for any null or blank value.
        row(h, both("document", lang), d.documentName(), false);
        row(h, both("sha256Before", lang), d.sha256Before(), true);
        // The sender is the name joined with the organization. A null name with organization "Org"
        // gives "Org", name "N" with "Org" gives "N, Org", and a blank organization leaves the
        // name alone.
        String sender = d.senderName() == null ? "" : d.senderName();
        if (d.senderOrganization() != null && !d.senderOrganization().isBlank()) {
            sender = sender.isBlank() ? d.senderOrganization() : sender + ", " + d.senderOrganization();
        }
        row(h, both("sender", lang), sender, false);
        row(h, both("signer", lang), d.signerName(), false);
        String email = d.signerEmail() == null ? "" : d.signerEmail();
        // A verified address gets the confirmed note. Otherwise the not-verified note is added
        // only for methods starting with "no_email": a blank address gives just the note, and a
        // non-blank one is followed by " — " and the note. Other unverified methods show the
        // address alone.
        if (d.emailVerified()) {
            email += " — " + both("emailVerified", lang);
        } else if (d.method() != null && d.method().startsWith("no_email")) {
            email = (email.isBlank() ? "" : email + " — ") + both("emailNotVerified", lang);
        }
        row(h, both("email", lang), email, false);
        // A null time falls through to row's dash.
        row(h, both("signedAt", lang), d.signedAt() == null ? "" : UTC.format(d.signedAt()), false);
        row(h, both("ip", lang), d.ip(), true);
        row(h, both("userAgent", lang), d.userAgent(), true);
        row(h, both("method", lang), methodLabel(d.method(), lang), false);
        row(h, both("journal", lang), d.journalId(), true);
        h.append("</table>");

        // The agreement text is escaped, and its newlines survive xml, but normal XHTML
        // white-space handling still collapses them in layout.
        h.append("<div class=\"agree\"><b>").append(xml(both("agreement", lang)))
            .append(":</b><br/>").append(xml(agreement)).append("</div>");

        if (cjkFallback) {
            // This note is always in English and is read straight from the English table, the only
            // table that holds this key.
            h.append("<p class=\"note\">").append(xml(TEXT.get("en").get("cjkFallback"))).append("</p>");
        }
        h.append("<p class=\"note\">").append(xml(both("note", lang))).append("</p>");
        if (!d.devSeal()) {
            h.append("<p class=\"note\">").append(xml(both("seal", lang))).append("</p>");
        }

        if (d.verificationUrl() != null && !d.verificationUrl().isBlank()) {
            // The QR PNG bytes are base64-encoded into a data URI. The 256 goes to
            // VerificationQr.png, while the CSS draws the image 74pt square regardless.
            String qr = Base64.getEncoder().encodeToString(VerificationQr.png(d.verificationUrl(), 256));
            h.append("<div class=\"verify\">")
                .append("<img alt=\"QR\" src=\"data:image/png;base64,").append(qr).append("\"/>")
                .append("<p><b>Signed in Layers — verify:</b><br/>")
                .append(xml(d.verificationUrl())).append("</p></div>");
        }

        if (d.makeOwnUrl() != null && !d.makeOwnUrl().isBlank()) {
            // Both the href attribute and the link text go through xml, whose quote escaping keeps
            // the URL from closing the attribute value.
            h.append("<p class=\"note\"><b>").append(xml(makeOwn(lang))).append(":</b> ")
                .append("<a href=\"").append(xml(d.makeOwnUrl())).append("\">")
                .append(xml(d.makeOwnUrl())).append("</a></p>");
        }

        if (d.madeWithLayers()) {
            h.append("<p class=\"made\">Made with Layers · paperwork.example</p>");
        }
        h.append("</body></html>");
        return h.toString();
    }

    private static void row(StringBuilder h, String label, String value, boolean mono) {
        // The label and value are escaped here, and mono adds the monospace class to the value
        // cell only.
        h.append("<tr><th>").append(xml(label)).append("</th><td")
            .append(mono ? " class=\"mono\"" : "").append(">")
            .append(xml(value == null || value.isBlank() ? "—" : value))
            .append("</td></tr>");
    }

    /** Readable wording for the audit method and signature kind; unknown parts are shown as is. */
    private static String methodLabel(String method, String lang) {
        // A null method is shown as the email-code method.
        if (method == null) return both("methodEmailCode", lang);
        // With a limit of 2 the split happens only at the first "+". For example,
        // "email_code+drawn" gives the email-code label, "; " and the drawn label, while "a+b+c"
        // keeps "b+c" as the raw second part.
        String[] parts = method.split("\\+", 2);
        String how = switch (parts[0]) {
            case "email_code" -> both("methodEmailCode", lang);
            case "no_email" -> both("methodNoEmail", lang);
            // This label is a fixed English string for every language.
            case "qualified" -> "CryptoPro (qualified)";
            default -> parts[0];
        };
        // Without a "+" only the method part is returned, with no "; ".
        if (parts.length < 2) return how;
        String kind = switch (parts[1]) {
            case "drawn" -> both("signatureDrawn", lang);
            case "typed" -> both("signatureTyped", lang);
            case "image" -> both("signatureImage", lang);
            default -> parts[1];
        };
        return how + "; " + kind;
    }

    /** English label, followed by the local one after a slash when it differs. */
    static String both(String key, String lang) {
        // For "ru", key "userAgent" is "User-Agent" in both tables, so the result is just
        // "User-Agent", while key "ip" gives "IP address / IP-адрес".
        String en = label(key, "en");
        if ("en".equals(lang)) return en;
        String local = label(key, lang);
        return local.equals(en) ? en : en + " / " + local;
    }

    /** The "make your own document like this" line, localized; English terminates
     *  the chain for unknown languages, matching {@link #label}. */
    static String makeOwn(String lang) {
        String en = "Make your own document like this";
        // Only ru, es and de have wording here. Any other language, including ja, id and pt that
        // TEXT does cover, and null, gets the English line alone.
        String local = switch (lang == null ? "en" : lang) {
            case "ru" -> "Сделать такой же свой документ";
            case "es" -> "Hacer un documento igual";
            case "de" -> "Eigenes Dokument wie dieses erstellen";
            default -> en;
        };
        return local.equals(en) ? en : en + " / " + local;
    }

    static String label(String key, String lang) {
        // An unknown language uses the English table, and a key absent from the chosen table, such
        // as cjkFallback outside English, falls back to the English value.
        Map<String, String> t = TEXT.getOrDefault(lang, TEXT.get("en"));
        return t.getOrDefault(key, TEXT.get("en").get(key));
    }

    /**
     * Immutable label tables keyed by language code. English is the fallback for label and holds
     * every key the page asks for; none of the other tables holds cjkFallback.
     */
    private static final Map<String, Map<String, String>> TEXT = Map.of(
        "en", Map.ofEntries(
            Map.entry("title", "Certificate of signing"),
            Map.entry("seal", "Electronic seal by Layers (not qualified)."),
            Map.entry("dev", "Test seal — not for users. Signed with a development certificate."),
            Map.entry("document", "Document"),
            Map.entry("sha256Before", "SHA-256 of the original file"),
            Map.entry("sender", "Sender"),
            Map.entry("signer", "Signer"),
            Map.entry("email", "Email"),
            Map.entry("emailVerified", "email confirmed by code"),
            Map.entry("signedAt", "Signed at (UTC)"),
            Map.entry("ip", "IP address"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "Method"),
            Map.entry("methodEmailCode", "one-time code sent to email (email_code)"),
            Map.entry("emailNotVerified", "email not verified — signed without email confirmation"),
            Map.entry("methodNoEmail", "no code: the signer had no email; the sender forwarded the link (no_email)"),
            Map.entry("signatureDrawn", "signature drawn by hand"),
            Map.entry("signatureTyped", "signature typed in handwriting style"),
            Map.entry("signatureImage", "photo of a handwritten signature"),
            Map.entry("journal", "Audit log ID"),
            Map.entry("agreement", "Electronic signature agreement accepted"),
            Map.entry("note", "The SHA-256 of the final file is kept in the audit log. The PDF is sealed by the server; any later change breaks the seal."),
            Map.entry("cjkFallback", "The Japanese agreement text shown to the signer is stored in the audit log; this page is in English because no CJK font is installed on the server.")),
        "ru", Map.ofEntries(
            Map.entry("title", "Сертификат подписания"),
            Map.entry("seal", "Электронная печать Layers (не квалифицированная)."),
            Map.entry("dev", "Тестовая печать, не для пользователей: подписано сертификатом разработки."),
            Map.entry("document", "Документ"),
            Map.entry("sha256Before", "SHA-256 исходного файла"),
            Map.entry("sender", "Отправитель"),
            Map.entry("signer", "Подписант"),
            Map.entry("email", "Почта"),
            Map.entry("emailVerified", "почта подтверждена кодом"),
            Map.entry("signedAt", "Время подписи (UTC)"),
            Map.entry("ip", "IP-адрес"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "Способ"),
            Map.entry("methodEmailCode", "одноразовый код на почту (email_code)"),
            Map.entry("emailNotVerified", "почта не подтверждалась — подписано без подтверждения почты"),
            Map.entry("methodNoEmail", "без кода: у подписанта нет почты, ссылку переслал отправитель (no_email)"),
            Map.entry("signatureDrawn", "подпись нарисована от руки"),
            Map.entry("signatureTyped", "подпись напечатана рукописным шрифтом"),
            Map.entry("signatureImage", "фото подписи от руки"),
            Map.entry("journal", "Идентификатор журнала"),
            Map.entry("agreement", "Принято соглашение о простой ЭП"),
            Map.entry("note", "SHA-256 итогового файла хранится в журнале. PDF запечатан сервером; любое последующее изменение нарушит печать.")),
        "de", Map.ofEntries(
            Map.entry("title", "Signaturzertifikat"),
            Map.entry("seal", "Elektronisches Siegel von Layers (nicht qualifiziert)."),
            Map.entry("dev", "Testsiegel — nicht für Nutzer: mit einem Entwicklungszertifikat signiert."),
            Map.entry("document", "Dokument"),
            Map.entry("sha256Before", "SHA-256 der Originaldatei"),
            Map.entry("sender", "Absender"),
            Map.entry("signer", "Unterzeichner"),
            Map.entry("email", "E-Mail"),
            Map.entry("emailVerified", "E-Mail per Code bestätigt"),
            Map.entry("signedAt", "Unterzeichnet am (UTC)"),
            Map.entry("ip", "IP-Adresse"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "Verfahren"),
            Map.entry("methodEmailCode", "Einmalcode per E-Mail (email_code)"),
            Map.entry("emailNotVerified", "E-Mail nicht bestätigt – ohne E-Mail-Bestätigung unterschrieben"),
            Map.entry("methodNoEmail", "ohne Code: keine E-Mail, Link vom Absender weitergeleitet (no_email)"),
            Map.entry("signatureDrawn", "Unterschrift von Hand gezeichnet"),
            Map.entry("signatureTyped", "Unterschrift in Handschrift getippt"),
            Map.entry("signatureImage", "Foto einer handschriftlichen Unterschrift"),
            Map.entry("journal", "Protokoll-ID"),
            Map.entry("agreement", "Vereinbarung zur elektronischen Signatur akzeptiert"),
            Map.entry("note", "Der SHA-256 der endgültigen Datei wird im Protokoll gespeichert. Das PDF ist vom Server versiegelt; jede spätere Änderung bricht das Siegel.")),
        "es", Map.ofEntries(
            Map.entry("title", "Certificado de firma"),
            Map.entry("seal", "Sello electrónico de Layers (no cualificado)."),
            Map.entry("dev", "Sello de prueba — no para usuarios: firmado con un certificado de desarrollo."),
            Map.entry("document", "Documento"),
            Map.entry("sha256Before", "SHA-256 del archivo original"),
            Map.entry("sender", "Remitente"),
            Map.entry("signer", "Firmante"),
            Map.entry("email", "Correo"),
            Map.entry("emailVerified", "correo confirmado con código"),
            Map.entry("signedAt", "Firmado el (UTC)"),
            Map.entry("ip", "Dirección IP"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "Método"),
            Map.entry("methodEmailCode", "código de un solo uso enviado al correo (email_code)"),
            Map.entry("emailNotVerified", "correo no verificado: firmado sin confirmar el correo"),
            Map.entry("methodNoEmail", "sin código: el firmante no tenía correo; el remitente reenvió el enlace (no_email)"),
            Map.entry("signatureDrawn", "firma dibujada a mano"),
            Map.entry("signatureTyped", "firma escrita con letra manuscrita"),
            Map.entry("signatureImage", "foto de una firma manuscrita"),
            Map.entry("journal", "ID del registro"),
            Map.entry("agreement", "Acuerdo de firma electrónica aceptado"),
            Map.entry("note", "El SHA-256 del archivo final se guarda en el registro. El PDF está sellado por el servidor; cualquier cambio posterior rompe el sello.")),
        "ja", Map.ofEntries(
            Map.entry("title", "署名証明書"),
            Map.entry("seal", "Layers による電子シール（適格電子シールではありません）。"),
            Map.entry("dev", "テスト用の印影です（利用者向けではありません）。開発用証明書で署名されています。"),
            Map.entry("document", "書類"),
            Map.entry("sha256Before", "元ファイルの SHA-256"),
            Map.entry("sender", "送信者"),
            Map.entry("signer", "署名者"),
            Map.entry("email", "メールアドレス"),
            Map.entry("emailVerified", "コードによりメール確認済み"),
            Map.entry("signedAt", "署名日時（UTC）"),
            Map.entry("ip", "IP アドレス"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "方法"),
            Map.entry("methodEmailCode", "メールで送信したワンタイムコード（email_code）"),
            Map.entry("emailNotVerified", "メール未確認 — メール確認なしで署名"),
            Map.entry("methodNoEmail", "コードなし：署名者にメールがなく、送信者がリンクを転送（no_email）"),
            Map.entry("signatureDrawn", "手書きで描いた署名"),
            Map.entry("signatureTyped", "手書き風に入力した署名"),
            Map.entry("signatureImage", "手書き署名の写真"),
            Map.entry("journal", "監査ログ ID"),
            Map.entry("agreement", "電子署名に関する同意"),
            Map.entry("note", "最終ファイルの SHA-256 は監査ログに保存されます。PDF はサーバーにより封印されており、その後の変更は封印を破ります。")),
        "id", Map.ofEntries(
            Map.entry("title", "Sertifikat penandatanganan"),
            Map.entry("seal", "Segel elektronik Layers (tidak berkualifikasi)."),
            Map.entry("dev", "Segel uji — bukan untuk pengguna. Ditandatangani dengan sertifikat pengembangan."),
            Map.entry("document", "Dokumen"),
            Map.entry("sha256Before", "SHA-256 file asli"),
            Map.entry("sender", "Pengirim"),
            Map.entry("signer", "Penanda tangan"),
            Map.entry("email", "Email"),
            Map.entry("emailVerified", "email dikonfirmasi dengan kode"),
            Map.entry("signedAt", "Waktu tanda tangan (UTC)"),
            Map.entry("ip", "Alamat IP"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "Metode"),
            Map.entry("methodEmailCode", "kode sekali pakai dikirim ke email (email_code)"),
            Map.entry("emailNotVerified", "email tidak diverifikasi — ditandatangani tanpa konfirmasi email"),
            Map.entry("methodNoEmail", "tanpa kode: penanda tangan tidak punya email; pengirim meneruskan tautannya (no_email)"),
            Map.entry("signatureDrawn", "tanda tangan digambar dengan tangan"),
            Map.entry("signatureTyped", "tanda tangan diketik bergaya tulisan tangan"),
            Map.entry("signatureImage", "foto tanda tangan tulisan tangan"),
            Map.entry("journal", "ID log audit"),
            Map.entry("agreement", "Persetujuan tanda tangan elektronik diterima"),
            Map.entry("note", "SHA-256 file akhir disimpan di log audit. PDF disegel oleh server; setiap perubahan berikutnya merusak segel.")),
        "pt", Map.ofEntries(
            Map.entry("title", "Certificado de assinatura"),
            Map.entry("seal", "Selo eletrônico da Layers (não qualificado)."),
            Map.entry("dev", "Selo de teste — não para usuários. Assinado com um certificado de desenvolvimento."),
            Map.entry("document", "Documento"),
            Map.entry("sha256Before", "SHA-256 do arquivo original"),
            Map.entry("sender", "Remetente"),
            Map.entry("signer", "Signatário"),
            Map.entry("email", "E-mail"),
            Map.entry("emailVerified", "e-mail confirmado por código"),
            Map.entry("signedAt", "Assinado em (UTC)"),
            Map.entry("ip", "Endereço IP"),
            Map.entry("userAgent", "User-Agent"),
            Map.entry("method", "Método"),
            Map.entry("methodEmailCode", "código de uso único enviado ao e-mail (email_code)"),
            Map.entry("emailNotVerified", "e-mail não verificado — assinado sem confirmação de e-mail"),
            Map.entry("methodNoEmail", "sem código: o signatário não tinha e-mail; o remetente encaminhou o link (no_email)"),
            Map.entry("signatureDrawn", "assinatura desenhada à mão"),
            Map.entry("signatureTyped", "assinatura digitada em letra cursiva"),
            Map.entry("signatureImage", "foto de uma assinatura à mão"),
            Map.entry("journal", "ID do registro de auditoria"),
            Map.entry("agreement", "Acordo de assinatura eletrônica aceito"),
            Map.entry("note", "O SHA-256 do arquivo final fica no registro de auditoria. O PDF é selado pelo servidor; qualquer alteração posterior rompe o selo.")));

    private static InputStream latinFont() {
        // Class.getResourceAsStream returns null if the resource is not on the classpath, and each
        // call opens a new stream.
        return SigningCertificatePage.class.getResourceAsStream(FONT_RESOURCE);
    }

    /**
     * Strips control characters except newline and tab, carriage return included, because XML 1.0
     * forbids most of them and OpenHTML parses the page as XHTML. "&" must be replaced first, or
     * the entities added after it would be escaped twice. Example: "a<b & c" becomes "a&lt;b &amp;
     * c". Null becomes "".
     */
    private static String xml(String value) {
        if (value == null) {
            return "";
        }
        // Quotes and apostrophes are escaped too, because the same helper fills attribute values
        // such as the link href.
        return value
            .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;");
    }
}
