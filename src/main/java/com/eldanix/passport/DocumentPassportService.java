/*
 * Issues, stores, reads back and verifies signed passports for attachment versions. Both issue
 * paths check the node switch and the scan state, then pass the bytes to issueAndStore. That
 * method inspects the content and builds a payload holding the hash, an inspection summary, the
 * scan status, the time and the node id. It signs the payload's canonical JSON through
 * PassportSignatureService and keeps one row per attachment and version number. The copied mapper
 * sorts properties and map keys, and it is used for signing, storing, decoding and verifying, so
 * the bytes that are signed can be rebuilt later from a decoded payload.
 */
package com.eldanix.passport;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.eldanix.cluster.InstanceIdProvider;
import com.eldanix.inspect.DocumentInspectionResult;
import com.eldanix.inspect.DocumentInspectionService;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.scan.AttachmentScanService;
import com.eldanix.service.AttachmentVersionService;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Паспорт каждой версии вложения.
 *
 * <p>Выпуск берёт байты версии, выполняет осмотр через
 * {@link DocumentInspectionService}, добавляет статус проверки
 * антивируса и подписывает пакет ключом узла.
 */
@Service
public class DocumentPassportService {

    /** Причина выключенного паспорта. */
    public static final String DISABLED_MESSAGE = "Паспорт выключен на узле (layers.passport.enabled=false)";

    /**
     * Thrown by requireEnabled when the node switch is off; because it extends
     * IllegalStateException, callers that catch that type also catch this one.
     */
    public static class PassportDisabledException extends IllegalStateException {
        public PassportDisabledException() {
            super(DISABLED_MESSAGE);
        }
    }

    /** Версия формата паспорта в подписываемом пакете */
    private static final int FORMAT_VERSION = 1;

    private final DocumentPassportRepository passports;
    private final AttachmentVersionService versions;
    private final AttachmentScanService scans;
    private final DocumentInspectionService inspections;
    private final PassportSignatureService signatures;
    private final InstanceIdProvider instance;
    private final ObjectMapper json;
    /**
     * Fixed at construction; an unset property resolves to "false", so the service is off by
     * default.
     */
    private final boolean enabled;

    public DocumentPassportService(DocumentPassportRepository passports,
                                   AttachmentVersionService versions,
                                   AttachmentScanService scans,
                                   DocumentInspectionService inspections,
                                   PassportSignatureService signatures,
                                   InstanceIdProvider instance,
                                   ObjectMapper json,
                                   @Value("${layers.passport.enabled:false}") String enabled) {
        this.passports = passports;
        this.versions = versions;
        this.scans = scans;
        this.inspections = inspections;
        this.signatures = signatures;
        this.instance = instance;
        this.enabled = parseEnabled(enabled);
        // The injected mapper is copied so that sorting is enabled only for this service and not
        // for other users of the shared mapper.
        this.json = json.copy()
                .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Only a trimmed, case-insensitive "true" enables the service: " TRUE " gives true, while
     * "yes", "1" and null give false.
     */
    static boolean parseEnabled(String value) {
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    private void requireEnabled() {
        if (!enabled) {
            throw new PassportDisabledException();
        }
    }

    /**
     * Выдаёт паспорт версии. Уже сохранённый паспорт этой версии
     * перезаписывается новым.
     */
    @Transactional
    public DocumentPassport issue(UUID attachmentId, long versionNumber) throws Exception {
        // The switch is checked before any storage read, so a disabled node does no I/O.
        requireEnabled();
        AttachmentVersion version = versions.require(attachmentId, versionNumber);
        // Паспорт выпускается только на вложение, доступное для чтения
        scans.assertReadable(version);
        // The stored bytes are hashed again and compared with the hash recorded on the version, so
        // content that changed in storage is never signed.
        byte[] content = versions.content(version);
        String sha = AttachmentVersionService.sha256(content);
        if (!sha.equals(version.getSha256())) {
            throw new IllegalStateException("Содержимое версии не совпадает с её SHA-256");
        }
        // The name, scan state and engine come from the stored version record, not from the
        // caller.
        return issueAndStore(attachmentId, versionNumber, version.getFileName(), content,
                version.getScanState().name(), version.getScanEngine());
    }

    /**
     * Выдаёт паспорт текущей версии по уже прочитанным байтам — без повторного
     * чтения хранилища. {@code REQUIRES_NEW} изолирует подпись в её собственной
     * транзакции, так что сбой подписи не помечает вызывающую транзакцию
     * rollback-only.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public DocumentPassport issueCurrent(Attachment attachment, byte[] content) throws Exception {
        // The null check runs before the switch check, so a null attachment fails with
        // NullPointerException even on a disabled node.
        Objects.requireNonNull(attachment, "attachment");
        requireEnabled();
        // Паспорт выпускается только на вложение, доступное для чтения
        scans.assertReadable(attachment);
        if (content == null || content.length == 0) {
            throw new IllegalArgumentException("Файл пуст");
        }
        // Версия паспорта = номер версии, которую представляют эти байты
        long versionNumber = versions.currentNumber(attachment.getId());
        // The original file name is preferred; the stored file name is used only when the original
        // is null.
        String fileName = attachment.getOriginalFileName() == null ? attachment.getFileName()
                : attachment.getOriginalFileName();
        // A null scan state is recorded as "DISABLED" so that the payload always carries a state
        // name.
        return issueAndStore(attachment.getId(), versionNumber, fileName, content,
                attachment.getScanState() == null ? "DISABLED" : attachment.getScanState().name(),
                attachment.getScanEngine());
    }

    /**
     * Осмотр, подпись пакета и сохранение паспорта версии.
     */
    private DocumentPassport issueAndStore(UUID attachmentId, long versionNumber, String originalFileName,
                                           byte[] content, String scanState, String scanEngine) throws Exception {
        // The hash is taken from the bytes that are inspected, so the payload describes exactly
        // this content.
        String sha = AttachmentVersionService.sha256(content);

        DocumentInspectionResult inspection = inspections.inspect(originalFileName, content);
        // Categories are de-duplicated and sorted so that the same findings in any order give the
        // same list, for example [B, A, B] becomes [A, B]. The count, however, keeps every
        // finding.
        List<String> categories = inspection.findings().stream()
                .map(DocumentInspectionResult.Finding::category)
                .distinct()
                .sorted()
                .toList();

        // Instant.now() makes each reissue produce a new payload and a new signature even when the
        // content is identical.
        DocumentPassportPayload payload = new DocumentPassportPayload(
                sha,
                versionNumber,
                new DocumentPassportPayload.InspectionSummary(
                        inspection.riskLevel(), inspection.findings().size(), categories),
                scanState,
                scanEngine,
                Instant.now(),
                instance.getNodeId(),
                FORMAT_VERSION);

        byte[] canonical = canonical(payload);
        // If signing throws, the method exits before the repository save, so no row is written.
        PassportSignatureService.Signed signed = signatures.sign(canonical);
        DocumentPassport passport = new DocumentPassport(payload, signed.algorithm(), signed.keyId(),
                signed.signatureBase64());

        // Существующая строка паспорта версии обновляется, иначе создаётся новая
        DocumentPassportRecord record = passports
                .findByAttachmentIdAndVersionNumber(attachmentId, versionNumber)
                .orElseGet(DocumentPassportRecord::new);
        record.setAttachmentId(attachmentId);
        record.setVersionNumber(versionNumber);
        // The stored JSON is written by the same sorting mapper that produces the canonical bytes.
        record.setPayloadJson(json.writeValueAsString(payload));
        record.setSignatureAlgorithm(passport.signatureAlgorithm());
        record.setKeyId(passport.keyId());
        record.setSignatureBase64(passport.signatureBase64());
        // createdAt is set to the payload's issue time, which is what latestForAttachment orders
        // by.
        record.setCreatedAt(payload.issuedAt());
        passports.save(record);
        return passport;
    }

    /**
     * Returns empty when no row exists; a row whose JSON cannot be parsed raises
     * IllegalStateException from decode.
     */
    public Optional<DocumentPassport> get(UUID attachmentId, long versionNumber) {
        return passports.findByAttachmentIdAndVersionNumber(attachmentId, versionNumber).map(this::decode);
    }

    /**
     * Ordering is by creation time, not by version number, so reissuing version 1 after version 2
     * makes version 1 the latest.
     */
    public Optional<DocumentPassport> latestForAttachment(UUID attachmentId) {
        return passports.findFirstByAttachmentIdOrderByCreatedAtDesc(attachmentId).map(this::decode);
    }

    /**
     * Сверяет переданный паспорт с предъявленным файлом. Основания
     * опровержения: не тот SHA-256 (файл не тот, что прошёл проверку) или
     * сфальсифицированная/искажённая подпись.
     */
    public Verification verify(DocumentPassport passport, String expectedSha256) {
        // The checks run in a fixed order (switch, presence, hash, signature), and the first one
        // that fails supplies the reason code.
        if (!enabled) {
            return new Verification(false, "PASSPORT_DISABLED");
        }
        if (passport == null || passport.payload() == null) {
            return new Verification(false, "PASSPORT_MISSING");
        }
        // Objects.equals compares exactly and is case-sensitive, so a null expected hash or a hash
        // in different letter case counts as a mismatch.
        if (!Objects.equals(passport.payload().sha256(), expectedSha256)) {
            return new Verification(false, "CONTENT_SHA256_MISMATCH");
        }
        try {
            // The canonical bytes are rebuilt from the payload as it was presented, so any changed
            // field changes the bytes and the signature no longer matches.
            boolean ok = signatures.verify(canonical(passport.payload()),
                    passport.signatureAlgorithm(), passport.keyId(), passport.signatureBase64());
            return new Verification(ok, ok ? "OK" : "SIGNATURE_INVALID");
        } catch (Exception e) {
            // Any exception from building the canonical bytes or from the signature call is
            // reported as PASSPORT_INVALID rather than thrown.
            return new Verification(false, "PASSPORT_INVALID");
        }
    }

    private DocumentPassport decode(DocumentPassportRecord row) {
        try {
            // Wraps parse failures so callers of get and latestForAttachment see one exception
            // type for a damaged row.
            DocumentPassportPayload payload = json.readValue(row.getPayloadJson(), DocumentPassportPayload.class);
            return new DocumentPassport(payload, row.getSignatureAlgorithm(), row.getKeyId(), row.getSignatureBase64());
        } catch (Exception e) {
            // Сохранённый payload_json не разбирается — строка паспорта повреждена
            throw new IllegalStateException("Повреждён паспорт версии", e);
        }
    }

    /** Канонические байты паспорта для подписи/проверки: свойства и ключи карт упорядочены. */
    private byte[] canonical(DocumentPassportPayload payload) throws Exception {
        // Depends on the two ordering features enabled in the constructor; serialising without
        // them could produce different bytes for the same payload.
        return json.writeValueAsBytes(payload);
    }

    /** Итог сверки паспорта с файлом. */
    public record Verification(boolean valid, String reason) {}
}
