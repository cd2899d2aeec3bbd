/*
 * Submits a signed Disk file together with its signatures to the CryptoPro Archive, lists the
 * containers made for a file, and fetches a container's zip package. Each public entry point first
 * checks availability and then that the caller can see the attachment. Submission hashes the
 * content and reuses a live container for the same hash; otherwise it gathers the signatures
 * recorded for that hash, converts them to DER, creates a container and stores an
 * ArchiveSubmission row. That row is the shared state: the row is saved first and then refreshed
 * straight away, and later list calls re-poll it when its recheck interval has passed.
 */
package com.eldanix.esign.archive;

import com.eldanix.esign.AttachmentSignature;
import com.eldanix.esign.AttachmentSignatureRepository;
import com.eldanix.esign.ESignService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Архив КриптоПро: сдача подписанного документа вместе с его подписями
 * в контейнер Архива, получение zip-пакета контейнера и отслеживание
 * статуса контейнера.
 *
 * <p>Доступно, только если клиент настроен ({@code configured()}) и для
 * пользователя включён флаг {@code cryptopro-archive}.
 */
@Service
@lombok.AllArgsConstructor
public class CryptoProArchiveService {

    /**
     * Key passed to the feature-flag service in availableFor; the flag is evaluated per user with
     * no extra context.
     */
    public static final String FLAG_KEY = "cryptopro-archive";

    /** Интервал перепроверки контейнеров в промежуточном статусе. */
    static final Duration TRANSIENT_RECHECK = Duration.ofSeconds(10);
    /** Интервал перепроверки контейнеров в установившемся статусе. */
    static final Duration SETTLED_RECHECK = Duration.ofHours(1);

    /**
     * Zero-padded day.month.year, used only in the container name built by submit.
     */
    private static final DateTimeFormatter NAME_DATE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final CryptoProArchiveClient client;
    private final com.eldanix.service.FeatureFlagService featureFlags;
    private final AttachmentSignatureRepository signatures;
    private final ArchiveSubmissionRepository submissions;
    private final com.eldanix.service.AttachmentService attachmentService;
    private final com.eldanix.service.AccessManager accessManager;
    private final com.eldanix.audit.AuditService audit;

    /**
     * A null user is rejected before the flag is evaluated, so the flag service is never asked
     * about a null id.
     */
    public boolean availableFor(UUID userId) {
        return client.configured() && userId != null
                && featureFlags.evaluate(FLAG_KEY, userId, null).enabled();
    }

    /**
     * Archive settings are exposed only when the feature is on for this user; temporaryDays
     * appears only for the "Temporary" save type.
     */
    public java.util.Map<String, Object> status(UUID userId) {
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        boolean on = availableFor(userId);
        out.put("enabled", on);
        if (on) {
            CryptoProArchiveClient.Settings s = client.settings();
            out.put("storageId", s.storageId());
            out.put("saveType", s.saveType());
            if ("Temporary".equals(s.saveType())) out.put("temporaryDays", s.temporaryDays());
            out.put("isThumbprint", s.isThumbprint());
        }
        return out;
    }

    /**
     * «Сдать в Архив». Дедуп по sha256 контента: если эта версия уже лежит
     * в живом (не FAILED/DELETED) контейнере — возвращается он же, без
     * повторной сдачи.
     */
    public java.util.Map<String, Object> submit(UUID attachmentId, UUID userId,
                                                HttpServletRequest request) throws Exception {
        // Availability is checked before the attachment lookup, so a disabled feature answers 404
        // FEATURE_DISABLED whatever the attachment id.
        requireAvailable(userId);
        Attachment file = visibleAttachment(attachmentId, userId);
        // Any name ending in ".sig", in any case, is treated as a signature file and refused.
        if (isSignatureFile(file)) {
            throw new ESignService.ESignException(HttpStatus.BAD_REQUEST,
                    "ERR_ARCHIVE_SIGNATURE_FILE",
                    "Сдаётся сам документ, а не файл подписи");
        }
        if (!ParentType.FOLDER.name().equalsIgnoreCase(file.getParentType())
                || file.getParentId() == null) {
            throw new ESignService.ESignException(HttpStatus.BAD_REQUEST,
                    "ERR_ARCHIVE_NOT_DISK", "Сдавать в Архив можно файлы Диска");
        }
        // Сдавать может только тот, у кого есть право на изменение папки файла.
        if (ParentType.FOLDER.name().equalsIgnoreCase(file.getParentType())
                && file.getParentId() != null
                && !accessManager.hasPermission(userId.toString(), file.getParentId(),
                AccessRight.EDIT)) {
            throw new ESignService.ESignException(HttpStatus.FORBIDDEN,
                    "ERR_ARCHIVE_NO_EDIT", "Нет права на изменение этой папки");
        }

        // content enforces the archive's size limit; the hash below identifies this exact version
        // of the file.
        byte[] data = content(file);
        String hash = sha256(data);

        // Дедуп: эта же версия уже в живом контейнере — вернуть его.
        for (ArchiveSubmission prev : submissions
                .findTop20ByAttachmentIdOrderBySubmittedAtDesc(file.getId())) {
            ArchiveStatus st = ArchiveStatus.of(prev.getStatus());
            if (hash.equals(prev.getFileSha256()) && !st.failed()
                    && st != ArchiveStatus.DELETED) {
                java.util.Map<String, Object> out = view(prev);
                out.put("submitted", false);
                out.put("alreadySubmitted", true);
                return out;
            }
        }

        // Подписи текущей версии файла (совпадает sha256), приведённые к DER.
        // Нет ни одной — 409.
        List<UUID> used = new ArrayList<>();
        List<byte[]> sigs = new ArrayList<>();
        // Up to 200 newest signature rows are read. Rows signed over a different hash belong to
        // other versions and are skipped. Signature content is loaded even if its attachment was
        // deleted.
        for (AttachmentSignature row :
                signatures.findTop200ByAttachmentIdOrderBySignedAtDesc(file.getId())) {
            if (!hash.equals(row.getFileSha256())) continue;
            if (row.getSignatureAttachmentId() == null) continue;
            java.util.Optional<byte[]> sig = attachmentService
                    .loadAttachmentContentIncludingDeleted(
                            row.getSignatureAttachmentId());
            // Missing or empty signature content is skipped silently rather than failing the
            // submission.
            if (sig.isEmpty() || sig.get().length == 0) continue;
            sigs.add(toDer(sig.get()));
            used.add(row.getId());
        }
        // 409 when no usable signature matched the current content hash.
        if (sigs.isEmpty()) {
            throw new ESignService.ESignException(HttpStatus.CONFLICT,
                    "ERR_ARCHIVE_NOT_SIGNED",
                    "У текущей версии файла нет подписи — сначала подпишите файл");
        }

        // The date is taken in the archive's configured zone, and the same value is passed to the
        // client with the submission.
        LocalDate today = LocalDate.now(client.settings().zone());
        // For example "report.pdf" gives "report.pdf — A4 Office, " followed by the formatted
        // date, cut to 255 characters.
        String containerName = truncate(
                nz(file.getOriginalFileName()) + " — A4 Office, " + today.format(NAME_DATE), 255);

        String containerId;
        try {
            containerId = client.submit(new CryptoProArchiveClient.Submission(
                    containerName,
                    nz(file.getOriginalFileName()).isBlank() ? "document" : file.getOriginalFileName(),
                    file.getContentType(), data, sigs, today));
        } catch (CryptoProArchiveClient.ArchiveException e) {
            // Client failures become 502 responses that keep the client's message and details.
            throw new ESignService.ESignException(HttpStatus.BAD_GATEWAY,
                    "ERR_ARCHIVE_SERVICE", e.getMessage(), e.details());
        }

        CryptoProArchiveClient.Settings s = client.settings();
        // Each UUID is 36 characters, so with commas up to 27 ids fit in the 1024-character limit.
        ArchiveSubmission row = submissions.save(ArchiveSubmission.builder()
                .attachmentId(file.getId())
                .containerId(containerId)
                .containerName(containerName)
                .storageId(s.storageId())
                .isThumbprint(truncate(s.isThumbprint(), 64))
                .signatureIds(truncate(String.join(",",
                        used.stream().map(UUID::toString).toList()), 1024))
                .fileSha256(hash)
                .fileSize((long) data.length)
                .userId(userId)
                .submittedAt(Instant.now())
                .saveType(s.saveType())
                .build());

        // Первая сверка статуса сразу (даёт signatureUpdateDate/архивный срок).
        refresh(row, userId, request, false);

        java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
        details.put("containerId", containerId);
        details.put("storageId", s.storageId());
        details.put("saveType", s.saveType());
        details.put("signatureIds", used);
        details.put("fileSha256", hash);
        details.put("isThumbprint", s.isThumbprint());
        audit.logESignArchive("ARCHIVE_SUBMIT", userId, file.getId(), request, details);

        java.util.Map<String, Object> out = view(row);
        out.put("submitted", true);
        out.put("alreadySubmitted", false);
        return out;
    }

    /**
     * Контейнеры файла со статусами. Неудалённые перечитываются у Архива,
     * если истёк интервал перепроверки (10с промежуточные, 1ч установившиеся).
     */
    public java.util.Map<String, Object> list(UUID attachmentId, UUID userId,
                                              HttpServletRequest request) {
        // Each listed row may be polled. A polling error is shown as statusError next to the
        // stored values instead of failing the whole list.
        requireAvailable(userId);
        Attachment file = visibleAttachment(attachmentId, userId);
        List<java.util.Map<String, Object>> entries = new ArrayList<>();
        for (ArchiveSubmission row :
                submissions.findTop20ByAttachmentIdOrderBySubmittedAtDesc(file.getId())) {
            String error = refreshIfDue(row, userId, request);
            java.util.Map<String, Object> v = view(row);
            if (error != null) v.put("statusError", error);
            entries.add(v);
        }
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("attachmentId", file.getId());
        out.put("fileName", file.getOriginalFileName());
        out.put("submissions", entries);
        return out;
    }

    /** «Получить файл из Архива»: zip пакет контейнера. Контейнер должен
     *  принадлежать ЭТОМУ файлу — иначе 404 (нет IDOR «чужой containerId»). */
    public Package download(UUID attachmentId, String containerId,
                            UUID userId, HttpServletRequest request) {
        // The row is found by both this attachment's id and the container id, so a container
        // belonging to another file gives 404.
        requireAvailable(userId);
        Attachment file = visibleAttachment(attachmentId, userId);
        ArchiveSubmission row = submissions
                .findFirstByAttachmentIdAndContainerId(file.getId(), containerId)
                .orElseThrow(() -> new ESignService.ESignException(HttpStatus.NOT_FOUND,
                        "ERR_ARCHIVE_NOT_FOUND",
                        "Этот файл не сдавался в Архив с таким контейнером"));
        byte[] zip;
        try {
            zip = client.packageZip(row.getContainerId());
        } catch (CryptoProArchiveClient.ArchiveException e) {
            throw new ESignService.ESignException(HttpStatus.BAD_GATEWAY,
                    "ERR_ARCHIVE_SERVICE", e.getMessage(), e.details());
        }
        java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
        details.put("containerId", row.getContainerId());
        details.put("bytes", zip.length);
        audit.logESignArchive("ARCHIVE_GET", userId, file.getId(), request, details);
        // For example "report.pdf" is downloaded as "report.pdf.archive.zip"; a blank name becomes
        // "document.archive.zip".
        String base = nz(file.getOriginalFileName()).isBlank()
                ? "document" : file.getOriginalFileName();
        return new Package(zip, base + ".archive.zip");
    }

    // ---------------- статус ----------------

    private String refreshIfDue(ArchiveSubmission row, UUID userId, HttpServletRequest request) {
        ArchiveStatus st = ArchiveStatus.of(row.getStatus());
        // DELETED containers are never polled again.
        if (st == ArchiveStatus.DELETED) return null;
        Duration every = st.settled() ? SETTLED_RECHECK : TRANSIENT_RECHECK;
        Instant last = row.getStatusCheckedAt();
        // A row never checked is polled at once. Otherwise, for a transient status checked at time
        // T, a call at T+5s is skipped, while at T+10s isAfter is false and the poll runs.
        if (last != null && last.plus(every).isAfter(Instant.now())) return null;
        return refresh(row, userId, request, true);
    }

    /**
     * Returns null on success or the client's error message. On error the row is neither changed
     * nor saved, so statusCheckedAt does not advance and the next list call retries at once.
     */
    private String refresh(ArchiveSubmission row, UUID userId, HttpServletRequest request,
                           boolean auditChange) {
        Map<String, Object> doc;
        try {
            doc = client.document(row.getContainerId());
        } catch (CryptoProArchiveClient.ArchiveException e) {
            return e.getMessage();
        }
        Integer before = row.getStatus();
        // A missing or non-numeric status is stored as null.
        Integer now = intOrNull(doc.get("status"));
        row.setStatus(now);
        row.setStatusCheckedAt(Instant.now());
        row.setSignatureUpdateDate(meaningfulDate(doc.get("signatureUpdateDate")));
        row.setArchiveUntilDate(meaningfulDate(doc.get("archiveUntilDate")));
        submissions.save(row);
        // Only status changes are audited, and only when auditChange is set; null to null counts
        // as no change.
        if (auditChange && !java.util.Objects.equals(before, now)) {
            java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
            details.put("containerId", row.getContainerId());
            details.put("from", before);
            details.put("to", now);
            audit.logESignArchive("ARCHIVE_STATUS", userId, row.getAttachmentId(), request, details);
        }
        return null;
    }

    /**
     * The signature count is the number of comma-separated ids stored. "archived" is true for
     * ARCHIVED and also NEEDS_UPDATE.
     */
    private java.util.Map<String, Object> view(ArchiveSubmission row) {
        ArchiveStatus st = ArchiveStatus.of(row.getStatus());
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("containerId", row.getContainerId());
        m.put("containerName", row.getContainerName());
        m.put("storageId", row.getStorageId());
        m.put("submittedAt", row.getSubmittedAt() == null ? null : row.getSubmittedAt().toString());
        m.put("submittedBy", row.getUserId());
        m.put("fileSha256", row.getFileSha256());
        m.put("signatures", row.getSignatureIds() == null || row.getSignatureIds().isBlank()
                ? 0 : row.getSignatureIds().split(",").length);
        m.put("status", row.getStatus());
        m.put("statusName", st.name());
        m.put("statusLabel", st.label());
        m.put("archived", st == ArchiveStatus.ARCHIVED || st == ArchiveStatus.NEEDS_UPDATE);
        m.put("failed", st.failed());
        m.put("statusCheckedAt", row.getStatusCheckedAt() == null ? null : row.getStatusCheckedAt().toString());
        m.put("signatureUpdateDate", row.getSignatureUpdateDate());
        m.put("archiveUntilDate", row.getArchiveUntilDate());
        m.put("saveType", row.getSaveType());
        return m;
    }

    // ---------------- guards ----------------

    private void requireAvailable(UUID userId) {
        if (!availableFor(userId)) {
            throw new ESignService.ESignException(HttpStatus.NOT_FOUND,
                    "FEATURE_DISABLED", "Not found");
        }
    }

    /**
     * Missing, deleted and not viewable attachments all give the same 404.
     */
    private Attachment visibleAttachment(UUID id, UUID userId) {
        return attachmentService.findAttachmentById(id)
                .filter(a -> !a.isDeleted())
                .filter(a -> attachmentService.canViewAttachment(a, userId))
                .orElseThrow(() -> new ESignService.ESignException(HttpStatus.NOT_FOUND,
                        "ERR_ITEM_NOT_FOUND", "Attachment not found"));
    }

    private byte[] content(Attachment file) throws Exception {
        CryptoProArchiveClient.Settings s = client.settings();
        // The recorded size is checked first so an oversized file is never loaded; the loaded
        // length is checked again against the same limit.
        if (file.getFileSize() > s.maxDocumentBytes()) throw tooLarge(s);
        byte[] data = attachmentService.loadAttachmentContent(file.getId())
                .orElseThrow(() -> new ESignService.ESignException(HttpStatus.NOT_FOUND,
                        "ERR_ARCHIVE_NO_CONTENT", "Содержимое файла недоступно"));
        if (data.length > s.maxDocumentBytes()) throw tooLarge(s);
        return data;
    }

    /**
     * 413 carrying the limit in megabytes under maxMb.
     */
    static ESignService.ESignException tooLarge(CryptoProArchiveClient.Settings s) {
        return new ESignService.ESignException(HttpStatus.PAYLOAD_TOO_LARGE,
                "ERR_ARCHIVE_TOO_LARGE",
                "Файл больше " + s.maxDocumentMb() + " МБ — столько принимает КриптоПро Архив",
                java.util.Map.of("maxMb", s.maxDocumentMb()));
    }

    // ---------------- helpers ----------------

    /** PKCS#7 → DER: PEM/base64-обёртка снимается; если DER получить
     *  не удалось — подпись возвращается как есть. */
    static byte[] toDer(byte[] sig) {
        // 0x30 is the ASN.1 SEQUENCE tag that starts a DER-encoded PKCS#7 structure, so such input
        // is returned unchanged.
        if (sig.length > 0 && sig[0] == 0x30) return sig;
        String text = new String(sig, StandardCharsets.US_ASCII);
        // Removes armor lines of the form -----BEGIN …----- and -----END …----- and all
        // whitespace, leaving only the base64 body.
        String b64 = text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
        try {
            byte[] der = Base64.getDecoder().decode(b64);
            // The decoded bytes are used only if they too start with 0x30; otherwise, and on
            // invalid base64, the original bytes are kept.
            return (der.length > 0 && der[0] == 0x30) ? der : sig;
        } catch (IllegalArgumentException e) {
            return sig;
        }
    }

    /** Пустая дата и заглушка 0001-01-01 отдаются клиенту как null;
     *  остальное обрезается до 40 символов. */
    static String meaningfulDate(Object o) {
        if (o == null) return null;
        // Non-string values are stored via their toString form, trimmed.
        String s = o.toString().trim();
        return s.isEmpty() || s.startsWith("0001-01-01") ? null : truncate(s, 40);
    }

    static boolean isSignatureFile(Attachment a) {
        String n = a.getOriginalFileName();
        return n != null && n.toLowerCase(java.util.Locale.ROOT).endsWith(".sig");
    }

    /**
     * Lowercase hex of the digest, always 64 characters; compared with stored hashes by exact
     * string equality.
     */
    static String sha256(byte[] data) throws Exception {
        return java.util.HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static Integer intOrNull(Object o) {
        // Numbers are narrowed with intValue, so 3.9 becomes 3. Strings are parsed after trimming,
        // and "abc" gives null.
        if (o instanceof Number n) return n.intValue();
        try {
            return o == null ? null : Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null becomes an empty string; other values are trimmed, so whitespace-only names count as
     * blank.
     */
    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Null passes through; a 300-character name keeps its first 255 characters.
     */
    private static String truncate(String s, int max) {
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }

    /** Пакет контейнера для скачивания. */
    public record Package(byte[] zip, String fileName) {
    }
}
