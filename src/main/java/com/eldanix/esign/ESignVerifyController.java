/*
 * Serves a public HTML page for one signature-journal record: verify looks the id up through find,
 * body renders the record's fields through row, and page wraps the markup in a full document with
 * cache, robots and CSP headers. A missing, malformed or unreadable id gives a 404 page instead of
 * an error. When the stored hash is a valid SHA-256 hex string, the page also includes an inline
 * script that hashes a file chosen by the visitor and compares it with that hash.
 */
package com.eldanix.esign;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Публичная страница проверки электронной подписи по записи журнала подписей.
 * Информационная: показывает только реквизиты записи (кто, когда, чей сертификат, хеш файла)
 * и даёт сверить SHA-256 своего файла в браузере. Подлинность сертификата здесь не проверяется.
 */
@RestController
public class ESignVerifyController {

    /**
     * Base path of the page; the mapping on verify appends /{id} to the same string.
     */
    public static final String PATH = "/v1/public/esign/verify";
    /**
     * Both formatters are fixed to UTC, so the printed dates do not depend on the server's default
     * zone.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC);

    /**
     * Allows only the page's own inline style and inline script, which body needs for the file
     * check. It blocks every other load, form submission, framing and base URL change.
     */
    static final String CSP = "default-src 'none'; style-src 'unsafe-inline'; "
            + "script-src 'unsafe-inline'; form-action 'none'; frame-ancestors 'none'; "
            + "base-uri 'none'";

    private final AttachmentSignatureRepository journal;

    public ESignVerifyController(AttachmentSignatureRepository journal) {
        this.journal = journal;
    }

    @GetMapping(value = "/v1/public/esign/verify/{id}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> verify(@PathVariable String id) {
        // find never throws, so only two outcomes reach this point: a record or empty.
        Optional<AttachmentSignature> row = find(id);
        if (row.isEmpty()) {
            return page(HttpStatus.NOT_FOUND, "<h1>Подпись не найдена</h1>"
                    + "<p>Ссылка неполная или запись подписи удалена.</p>");
        }
        return page(HttpStatus.OK, body(row.get()));
    }

    /**
     * Неверный формат UUID, пустой аргумент или сбой репозитория дают «не найдена»,
     * а не необработанную ошибку.
     */
    private Optional<AttachmentSignature> find(String raw) {
        try {
            // Surrounding whitespace is trimmed, so an id with a trailing space still resolves.
            return raw == null ? Optional.empty() : journal.findById(UUID.fromString(raw.trim()));
        } catch (IllegalArgumentException | NullPointerException e) {
            return Optional.empty();
        } catch (RuntimeException e) {
            // Any other runtime failure from the repository also maps to "not found".
            return Optional.empty(); // БД не ответила — страница остаётся цельной, не 500
        }
    }

    /**
     * Every record field passes through row, which HTML-escapes it. The hash is placed raw inside
     * the script only after the regex confirms it is exactly 64 lowercase hex characters, so it
     * cannot end the JS string. Example: an uppercase 64-character hash is lowercased and passes;
     * a 63-character value leaves out the whole check section.
     */
    static String body(AttachmentSignature r) {
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>Подпись найдена</h1>")
                .append("<p>Подпись фиксирует текст и дату.</p><dl>");
        row(sb, "Подписано", r.getSignedAt() == null ? null : WHEN.format(r.getSignedAt()));
        row(sb, "Подписант", r.getSignerName());
        row(sb, "Сертификат", r.getCertificateSerial());
        row(sb, "Издатель", r.getCertificateIssuer());
        if (r.getCertificateNotAfter() != null) {
            row(sb, "Действует до", DAY.format(r.getCertificateNotAfter()));
        }
        row(sb, "SHA-256 документа", r.getFileSha256());
        sb.append("</dl>");
        String sha = r.getFileSha256() == null ? "" : r.getFileSha256().trim().toLowerCase();
        if (sha.matches("[0-9a-f]{64}")) {
            sb.append("<h2>Проверить свой файл</h2>")
                    .append("<p>Выберите документ из письма: браузер посчитает его SHA-256 и сравнит")
                    .append(" с подписанным. Файл никуда не отправляется.</p>")
                    .append("<input id=\"f\" type=\"file\"><p id=\"r\" aria-live=\"polite\"></p>")
                    .append("<script>(function(){var want='").append(sha).append("';")
                    .append("document.getElementById('f').addEventListener('change',function(e){")
                    .append("var f=e.target.files[0],r=document.getElementById('r');if(!f)return;")
                    .append("f.arrayBuffer().then(function(b){return crypto.subtle.digest('SHA-256',b)})")
                    .append(".then(function(h){var x=Array.from(new Uint8Array(h)).map(function(v){")
                    .append("return v.toString(16).padStart(2,'0')}).join('');r.textContent=x===want?")
                    .append("'Совпадает: это тот самый подписанный документ.':")
                    .append("'Не совпадает: этот файл отличается от подписанного.'})})})();</script>");
        }
        return sb.toString();
    }

    /**
     * Null or blank values leave out the whole dt/dd pair, so missing fields leave no empty rows.
     */
    private static void row(StringBuilder sb, String label, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        sb.append("<dt>").append(HtmlUtils.htmlEscape(label)).append("</dt><dd>")
                .append(HtmlUtils.htmlEscape(value)).append("</dd>");
    }

    private static ResponseEntity<String> page(HttpStatus status, String body) {
        String html = "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\">"
                + "<title>Проверка подписи</title></head>"
                + "<body style=\"font:16px/1.5 system-ui,sans-serif;max-width:36rem;"
                + "margin:3rem auto;padding:0 1rem\">" + body + "</body></html>";
        // no-store and noindex keep the page out of caches and search indexes; the charset is set
        // explicitly to match the meta tag.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy", CSP)
                .header("X-Robots-Tag", "noindex")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }
}
