/*
 * Turns an owner's choice of text, link, task, page or file into the JSON bytes that get sealed,
 * plus a title and, for a file, the raw bytes. build checks the input for the chosen type and
 * loads tasks, pages and attachments through their repositories, treating soft-deleted rows as
 * absent. It then writes an insertion-ordered map with the shared ObjectMapper. The static SHA-256
 * and hex helpers are public; TransferService uses sha256Hex to hash the same plaintext it signs.
 */
package com.eldanix.network.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Page;
import com.eldanix.model.ProjectTask;
import com.eldanix.network.contact.ContactException;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.service.ContentStorageService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the plaintext that goes inside a sealed transfer envelope from what the owner picked to
 * send: a text, a link, a task, a page snapshot or a file. The plaintext is a JSON object
 * {@code {contentType, title, ...}}; for a FILE it describes the file ({@code fileName,
 * contentType, size, sha256}) and the bytes travel separately as a sealed blob.
 */
@Component
public class TransferPayloadFactory {

    /**
     * Character cap on message text and link labels; longer input is truncated, not rejected.
     */
    private static final int MAX_TEXT = 20_000;

    private final TaskRepository tasks;
    private final PageRepository pages;
    private final AttachmentRepository attachments;
    private final ContentStorageService storage;
    private final ObjectMapper json;

    /** Largest file sent as one blob. */
    @Value("${network.transfer.file.maxBytes:52428800}")
    private long maxFileBytes;

    public TransferPayloadFactory(TaskRepository tasks, PageRepository pages, AttachmentRepository attachments,
                                  ContentStorageService storage, ObjectMapper json) {
        this.tasks = tasks;
        this.pages = pages;
        this.attachments = attachments;
        this.storage = storage;
        this.json = json;
    }

    /** What the owner picked; which fields matter depends on the content type. */
    public record Source(String text, String url, UUID taskId, UUID pageId, UUID attachmentId) {
    }

    /** A file's bytes with the name and type they carry. */
    public record FileBlob(String fileName, String contentType, byte[] bytes) {
    }

    /** The payload to seal, a display title, and for FILE the blob to send beside it. */
    public record Built(String title, byte[] plaintext, FileBlob file) {
    }

    /**
     * Every failure is a ContactException: invalid for bad or missing input, notFound for a
     * missing or soft-deleted row. The title always ends up both in the returned Built and under
     * "title" in the JSON.
     */
    public Built build(TransferItem.ContentType type, Source source) {
        // A null source acts like an empty one, so each branch fails with its own "missing"
        // message instead of a NullPointerException.
        Source s = source == null ? new Source(null, null, null, null, null) : source;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("contentType", type.name());
        String title;
        FileBlob file = null;
        switch (type) {
            case MESSAGE -> {
                String text = text(s.text(), "нужен текст сообщения");
                title = firstLine(text);
                p.put("text", text);
            }
            case LINK -> {
                String url = s.url() == null ? null : s.url().trim();
                if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    throw ContactException.invalid("нужна ссылка http(s)");
                }
                // A blank label is stored as null, and the title falls back to the URL itself.
                String label = s.text() == null || s.text().isBlank() ? null : cut(s.text().trim(), MAX_TEXT);
                title = label == null ? url : firstLine(label);
                p.put("url", url);
                p.put("text", label);
            }
            case TASK -> {
                if (s.taskId() == null) throw ContactException.invalid("нужен taskId");
                ProjectTask task = tasks.findById(s.taskId()).filter(t -> !t.isDeleted())
                        .orElseThrow(() -> ContactException.notFound("задача не найдена"));
                title = task.getTitle();
                p.put("task", mapOf("title", task.getTitle(), "description", task.getDescription(),
                        "dueDate", task.getDueDate() == null ? null : task.getDueDate().toInstant().toString()));
            }
            case PAGE_SNAPSHOT -> {
                if (s.pageId() == null) throw ContactException.invalid("нужен pageId");
                Page page = pages.findById(s.pageId()).filter(x -> !x.isDeleted())
                        .orElseThrow(() -> ContactException.notFound("страница не найдена"));
                title = page.getTitle();
                p.put("page", mapOf("title", page.getTitle(), "text", page.getPlainText()));
            }
            case FILE -> {
                if (s.attachmentId() == null) throw ContactException.invalid("нужен attachmentId");
                Attachment a = attachments.findById(s.attachmentId()).filter(x -> !x.isDeleted())
                        .orElseThrow(() -> ContactException.notFound("файл не найден"));
                // The size check uses the stored file size, so an oversized file is rejected
                // before any bytes are loaded.
                if (a.getFileSize() > maxFileBytes) {
                    throw ContactException.invalid("файл больше допустимого для передачи");
                }
                byte[] bytes = fileBytes(a);
                title = a.getOriginalFileName();
                file = new FileBlob(a.getOriginalFileName(), a.getContentType(), bytes);
                p.put("file", mapOf("fileName", a.getOriginalFileName(), "contentType", a.getContentType(),
                        "size", bytes.length, "sha256", sha256Hex(bytes)));
            }
            // Any content type without a branch here, such as one that is only received, is
            // refused.
            default -> throw ContactException.invalid("этот тип содержимого отсюда не отправляется");
        }
        // Put last, so "title" follows the type-specific fields in the ordered JSON.
        p.put("title", title);
        try {
            // Serialization failures of any kind become a single invalid error.
            return new Built(title, json.writeValueAsBytes(p), file);
        } catch (Exception e) {
            throw ContactException.invalid("содержимое не сериализуется");
        }
    }

    private byte[] fileBytes(Attachment a) {
        // For LOCAL storage only the last path element of the stored name is passed on, e.g.
        // "a/b/x.bin" becomes "x.bin"; other storage types get the stored name unchanged.
        String ref = a.getStorageType() == FileStorageType.LOCAL
                ? Paths.get(a.getFileName()).getFileName().toString() : a.getFileName();
        try {
            // An empty result becomes notFound, while an IOException while reading becomes
            // invalid.
            return storage.loadFileBytes(ref, a.getStorageType())
                    .orElseThrow(() -> ContactException.notFound("содержимое файла не найдено"));
        } catch (java.io.IOException e) {
            throw ContactException.invalid("содержимое файла не читается");
        }
    }

    private static String text(String raw, String missing) {
        // Null and whitespace-only input both fail with the caller's message; otherwise the value
        // is trimmed and then capped at MAX_TEXT.
        if (raw == null || raw.isBlank()) throw ContactException.invalid(missing);
        return cut(raw.trim(), MAX_TEXT);
    }

    private static String firstLine(String text) {
        // Text before the first line break, e.g. "Hi\nthere" gives "Hi", capped at 200 characters;
        // empty text gives "".
        String line = text.lines().findFirst().orElse("");
        return cut(line, 200);
    }

    private static String cut(String s, int max) {
        // Counts UTF-16 chars; it expects a non-null string.
        return s.length() <= max ? s : s.substring(0, max);
    }

    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Reads alternating key/value arguments; an odd trailing key is dropped and null values
        // are kept.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    /** SHA-256 of the bytes, lowercase hex. */
    public static String sha256Hex(byte[] bytes) {
        try {
            // Any checked failure is wrapped as IllegalStateException, so callers need no try
            // block.
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** SHA-256 of a string's UTF-8 bytes, lowercase hex. */
    public static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lowercase hex of the bytes. */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask strips sign extension: byte 0xAB is -85, (b >> 4) & 0xF is 10 and b & 0xF
            // is 11, giving "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
