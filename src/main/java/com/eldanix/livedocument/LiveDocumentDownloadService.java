/*
 * For an owner downloading their own supported attachment, picks object types from the file name
 * and extracted text, creates one live object per type, embeds labelled links to them through
 * LiveDocumentRenderer, marks each rendered and returns the decorated bytes as a download. Every
 * refusal returns null, and a failure after work has started also marks the transaction
 * rollback-only so its writes are undone.
 */
package com.eldanix.livedocument;

import com.eldanix.ai.assistant.AssistantFileContextService;
import com.eldanix.model.Attachment;
import com.eldanix.service.AttachmentService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
@RequiredArgsConstructor
public class LiveDocumentDownloadService {
    /**
     * 100 MiB cap, checked both against the stored file size and against the loaded byte length.
     */
    private static final long MAX_BYTES = 100L * 1024L * 1024L;
    /**
     * A number is either digit groups split by a space or no-break space, or plain digits, with an
     * optional one or two digit fraction after a dot or comma, followed by a currency mark; in "1
     * 250,50 руб." group 1 is "1 250,50" and group 2 is "руб.".
     */
    private static final Pattern AMOUNT = Pattern.compile("(?iu)(\\d{1,3}(?:[ \\u00a0]\\d{3})*(?:[.,]\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?)\\s*(₽|руб(?:\\.|ля|лей)?|RUB|USD|EUR|\\$|€)");
    private final LiveDocumentObjectService objects;
    private final AttachmentService attachments;
    private final AssistantFileContextService fileText;

    @Transactional
    public ResponseEntity<?> decorate(Attachment attachment, UUID ownerId) {
        // Decoration is only for the attachment's own owner; a disabled feature, a deleted
        // attachment or a different owner yields null.
        if (!objects.enabled() || attachment == null || ownerId == null || !ownerId.equals(attachment.getOwnerId()) || attachment.isDeleted()) return null;
        if (attachment.getFileSize() > MAX_BYTES) return null;
        String fileName = fileName(attachment);
        if (!LiveDocumentRenderer.supports(fileName)) return null;
        try {
            byte[] source = attachments.loadAttachmentContent(attachment.getId()).orElse(null);
            if (source == null || source.length == 0 || source.length > MAX_BYTES) return null;
            String text;
            // Unreadable text falls back to empty, so the type choice then rests on the file name
            // alone and no amount is found.
            try { text = fileText.extractForLiveDocument(attachment.getId()); } catch (Exception unreadable) { text = ""; }
            List<String> types = objectTypes(fileName, text);
            // When ask is unsupported it is dropped, so an invoice gets only a pay link.
            if (!objects.askSupported()) types = types.stream().filter(candidate -> !"ask".equals(candidate)).toList();
            Amount amount = amount(text);
            List<LiveDocumentContracts.Created> created = new ArrayList<>();
            List<LiveDocumentRenderer.Link> links = new ArrayList<>();
            for (String type : types) {
                // Only pay objects receive the detected amount and currency; every object is
                // created with source "download".
                LiveDocumentContracts.Created object = objects.create(ownerId, new LiveDocumentContracts.CreateRequest(type, attachment.getId().toString(), "download",
                        null, List.of(), "pay".equals(type) && amount != null ? amount.value() : null, "pay".equals(type) && amount != null ? amount.currency() : null, null));
                created.add(object);
                links.add(new LiveDocumentRenderer.Link(label(type), object.url(), type));
            }
            // Rendering happens after all objects exist so each link has its url, and objects are
            // marked rendered only once rendering succeeded.
            byte[] decorated = LiveDocumentRenderer.render(fileName, source, links);
            for (LiveDocumentContracts.Created object : created) objects.rendered(object.code(), ownerId);
            String contentType = attachment.getContentType();
            // A missing or blank content type falls back to application/octet-stream.
            MediaType media = MediaType.parseMediaType(contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(media);
            headers.setContentDisposition(ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build());
            // Each download embeds newly created objects, so the response must not be stored by
            // caches.
            headers.setCacheControl(CacheControl.noStore());
            headers.set("X-Layers-Live-Objects", "embedded");
            return ResponseEntity.ok().headers(headers).contentLength(decorated.length).body(new ByteArrayResource(decorated));
        } catch (Exception failed) {
            // Undoes objects created earlier in this call, since the caller gets null and no file
            // with their links.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return null;
        }
    }

    static List<String> objectTypes(String fileName) {
        return objectTypes(fileName, "");
    }

    static List<String> objectTypes(String fileName, String documentText) {
        // File name and text are joined with a newline and lowercased, so a keyword in either
        // counts; invoice words are checked first, so a document mentioning both an invoice and a
        // contract gets pay and ask.
        String lower = ((fileName == null ? "" : fileName) + "\n" + (documentText == null ? "" : documentText)).toLowerCase(Locale.ROOT);
        if (lower.contains("счет") || lower.contains("счёт") || lower.contains("invoice")) return List.of("pay", "ask");
        if (lower.contains("договор") || lower.contains("contract") || lower.contains("agreement")) return List.of("sign", "ask");
        return List.of("call", "write", "book", "ask");
    }

    static Amount amount(String text) {
        if (text == null || text.isBlank()) return null;
        Matcher matcher = AMOUNT.matcher(text);
        if (!matcher.find()) return null;
        try {
            // Group separators are removed and a comma becomes a dot: "1 250,50" becomes 1250.50.
            BigDecimal value = new BigDecimal(matcher.group(1).replace(" ", "").replace("\u00a0", "").replace(',', '.'));
            String mark = matcher.group(2).toUpperCase(Locale.ROOT);
            // "$" or USD maps to USD, EUR or "€" to EUR, and every rouble spelling to RUB; only
            // the first match in the text is used.
            String currency = mark.contains("$") || mark.contains("USD") ? "USD" : mark.contains("EUR") || mark.contains("€") ? "EUR" : "RUB";
            return value.signum() < 0 ? null : new Amount(value, currency);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    static String label(String type) {
        return switch (type) {
            case "call" -> "Позвонить мне";
            case "write" -> "Написать";
            case "book" -> "Записаться";
            case "pay" -> "Оплатить";
            case "sign" -> "Подписать";
            case "ask" -> "Спросить о документе";
            // Unknown types are shown under their raw name.
            default -> type;
        };
    }

    record Amount(BigDecimal value, String currency) {}

    private static String fileName(Attachment attachment) {
        // The original name is preferred, then the stored name, then "document".
        if (attachment.getOriginalFileName() != null && !attachment.getOriginalFileName().isBlank()) return attachment.getOriginalFileName();
        return attachment.getFileName() == null ? "document" : attachment.getFileName();
    }
}
