/*
 * Runs the signing flow for Drive files on top of the external signing client. requestEmailCode
 * issues and mails a per-file code. sign then checks visibility, the EDIT right and the code
 * (emailed or TOTP), hashes the content, obtains a detached signature, stores it as a sibling
 * attachment and writes a journal row plus an audit entry. verify re-hashes the current content
 * and asks the service to check each recent journalled signature whose hash still matches, while
 * signatureJournal and marks only read the journal. Failures are raised as ESignException carrying
 * the HTTP status and error code for the caller.
 */
package com.eldanix.esign;

import com.eldanix.audit.AuditService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import jakarta.servlet.http.HttpServletRequest;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Electronic signature of Drive files (CAdES-BES through the external signing service): the
 * signer confirms with an emailed code or a TOTP code, the detached signature is saved beside the
 * file as {@code <name>.sig} and journalled in {@code attachment_signatures}.
 */
@Service
public class ESignService {

    /** A domain failure with its own HTTP status, error code and optional details. */
    public static class ESignException extends RuntimeException {
        /**
         * HTTP status the failure is answered with; each throw site picks its own, such as 404 for
         * an unseen file, 429 for throttling, 502 for service errors and 503 when signing or mail
         * is off.
         */
        private final HttpStatus status;
        private final String code;
        /**
         * Extra machine-readable data; null when built with the three-argument constructor, and in
         * this class only the throttled email-code case fills it, with retryAfterSeconds.
         */
        private final Map<String, Object> details;

        public ESignException(HttpStatus status, String code, String message) {
            this(status, code, message, null);
        }

        public ESignException(HttpStatus status, String code, String message, Map<String, Object> details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }

        public HttpStatus status() {
            return status;
        }

        public String code() {
            return code;
        }

        public Map<String, Object> details() {
            return details;
        }
    }

    private final ESignClient client;
    private final AttachmentService attachments;
    private final AccessManager access;
    private final AttachmentSignatureRepository journal;
    private final SignConfirmation totp;
    private final SignEmailCodes emailCodes;
    private final UserRepository users;
    private final AuditService audit;
    /**
     * Looked up with getIfAvailable at call time, so the service works without a mail bean and
     * requestEmailCode answers 503 instead.
     */
    private final ObjectProvider<ReminderMailer> mail;
    /**
     * Also optional; without it, saved signature files get a null device id.
     */
    private final ObjectProvider<DeviceIdResolver> deviceIds;

    public ESignService(ESignClient client, AttachmentService attachments, AccessManager access,
                        AttachmentSignatureRepository journal, SignConfirmation totp, SignEmailCodes emailCodes,
                        UserRepository users, AuditService audit, ObjectProvider<ReminderMailer> mail,
                        ObjectProvider<DeviceIdResolver> deviceIds) {
        this.client = client;
        this.attachments = attachments;
        this.access = access;
        this.journal = journal;
        this.totp = totp;
        this.emailCodes = emailCodes;
        this.users = users;
        this.audit = audit;
        this.mail = mail;
        this.deviceIds = deviceIds;
    }

    /** Whether signing is on, and which confirmation methods the user has. */
    public Map<String, Object> status(UUID userId) {
        // Reports the enabled flag but, unlike the signing endpoints, does not fail when signing
        // is off. Email is listed for every user and totp only when hasTotp holds, so 2FA switched
        // on with a blank secret still gives just ["email"].
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", client.enabled());
        List<String> methods = new ArrayList<>();
        methods.add("email");
        if (hasTotp(user(userId))) methods.add("totp");
        out.put("methods", methods);
        return out;
    }

    /** Emails a 6-digit confirmation code for signing this file. */
    public Map<String, Object> requestEmailCode(UUID attachmentId, UUID userId) {
        // Checks run from general to specific: a disabled node, then an unseen file (404, deleted
        // files included), then the account's email, then the mailer; only after all of them pass
        // is a code issued.
        requireEnabled();
        Attachment file = visible(attachmentId, userId);
        User u = user(userId);
        if (u == null || u.getEmail() == null || u.getEmail().isBlank()) {
            throw new ESignException(HttpStatus.CONFLICT, "ERR_ESIGN_NO_EMAIL", "У учётной записи нет почты");
        }
        ReminderMailer m = mail.getIfAvailable();
        if (m == null) {
            throw new ESignException(HttpStatus.SERVICE_UNAVAILABLE, "ERR_ESIGN_MAIL", "Почта не настроена");
        }
        // The code is bound to both user and file, and confirm checks it with the same pair, so a
        // code requested for one file does not confirm signing another.
        SignEmailCodes.Issued issued = emailCodes.issue(userId, file.getId());
        // When throttled, the issuer's retryAfterSeconds goes back in the details so the client
        // knows how long to wait.
        if (!issued.issued()) {
            throw new ESignException(HttpStatus.TOO_MANY_REQUESTS, "ERR_ESIGN_CODE_THROTTLED",
                    "Код уже отправлен, повторите позже", Map.of("retryAfterSeconds", issued.retryAfterSeconds()));
        }
        String name = name(file);
        String subject = "Код подтверждения подписи: " + issued.code();
        String text = "Код для подписи файла «" + name + "»: " + issued.code()
                + "\nКод действует 10 минут. Если вы не подписываете файл, не сообщайте код никому.";
        // Only the HTML body escapes the file name, so a name containing markup characters is
        // shown as text; the plain-text body uses the name as it is.
        String html = "<p>Код для подписи файла «" + HtmlUtils.htmlEscape(name) + "»:</p>"
                + "<p style=\"font-size:24px;font-weight:bold;letter-spacing:4px\">" + issued.code() + "</p>"
                + "<p>Код действует 10 минут. Если вы не подписываете файл, не сообщайте код никому.</p>";
        try {
            m.send(u.getEmail(), subject, html, text, Map.of());
        } catch (RuntimeException e) {
            // A failed send calls consume for this user and file, so the code issued a moment ago
            // is not left pending for a mail that never arrived, and the failure is reported as
            // 503.
            emailCodes.consume(userId, file.getId());
            throw new ESignException(HttpStatus.SERVICE_UNAVAILABLE, "ERR_ESIGN_MAIL", "Письмо с кодом не ушло");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sent", true);
        // Only a masked address goes back to the client, together with the code lifetime taken
        // from SignEmailCodes.TTL in seconds.
        out.put("email", SignEmailCodes.maskEmail(u.getEmail()));
        out.put("ttlSeconds", SignEmailCodes.TTL.toSeconds());
        return out;
    }

    public Map<String, Object> sign(UUID attachmentId, UUID userId, String code, String method, String clientIp)
            throws Exception {
        // Overload for callers without a request; the audit entry then receives a null request.
        return sign(attachmentId, userId, code, method, clientIp, null);
    }

    /** Confirms the code, signs the current content and saves the detached signature beside the file. */
    public Map<String, Object> sign(UUID attachmentId, UUID userId, String code, String method, String clientIp,
                                    HttpServletRequest request) throws Exception {
        // Order matters: the .sig check and the EDIT check come before confirm, so a refused
        // request never reaches the code check, and confirm comes before any content is read or
        // sent out.
        requireEnabled();
        Attachment file = visible(attachmentId, userId);
        // Signature files are refused by name, case-insensitively under Locale.ROOT, so
        // "contract.PDF.SIG" is rejected too.
        if (name(file).toLowerCase(Locale.ROOT).endsWith(".sig")) {
            throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_SIGNATURE_FILE", "Файл подписи не подписывается");
        }
        if (!access.hasPermission(userId.toString(), file.getId(), AccessRight.EDIT)) {
            throw new ESignException(HttpStatus.FORBIDDEN, "ERR_ESIGN_NO_EDIT", "Нет права на изменение файла");
        }
        User u = user(userId);
        confirm(u, userId, file.getId(), code, method);

        // The hash is taken from exactly the bytes sent to the service, so the journal's
        // fileSha256 describes what was signed; verify later compares the then-current content
        // against it.
        byte[] content = content(file);
        String sha = sha256(content);
        Map<String, Object> resp;
        try {
            resp = client.sign(userId, u == null ? null : displayName(u), u == null ? null : u.getEmail(), content);
        } catch (ESignClient.ESignServiceException e) {
            throw new ESignException(HttpStatus.BAD_GATEWAY, "ERR_ESIGN_SERVICE", e.getMessage());
        }
        Object b64 = resp.get("signatureBase64");
        // The response must hold a non-blank String under signatureBase64; a missing key, a
        // non-string value or blank text all give 502.
        if (!(b64 instanceof String s) || s.isBlank()) {
            throw new ESignException(HttpStatus.BAD_GATEWAY, "ERR_ESIGN_SERVICE", "Сервис подписи не вернул подпись");
        }
        // Trimmed first because the basic Base64 decoder rejects surrounding whitespace or line
        // breaks.
        byte[] signature = Base64.getDecoder().decode(s.trim());
        // Stored as a new attachment in the same parent, named after the file plus .sig, e.g.
        // report.pdf gives report.pdf.sig unless saveBeside is handed another available name.
        UUID sigId = saveBeside(file, userId, name(file) + ".sig", signature);

        // Certificate data is optional: a missing or non-map value becomes an empty map, leaving
        // the certificate fields null.
        Map<?, ?> cert = resp.get("certificate") instanceof Map<?, ?> c ? c : Map.of();
        // signerName prefers the certificate subject and falls back to the user's display name.
        // Texts are cut to 255, 80, 512 and 64 characters. legallySignificant is set only for
        // Boolean.TRUE, so a string "true" from the service gives false.
        AttachmentSignature row = AttachmentSignature.builder()
                .attachmentId(file.getId())
                .signatureAttachmentId(sigId)
                .userId(userId)
                .signerName(cut(text(cert.get("subject")) != null ? text(cert.get("subject"))
                        : (u == null ? null : displayName(u)), 255))
                .certificateSerial(cut(text(cert.get("serial")), 80))
                .certificateIssuer(cut(text(cert.get("issuer")), 512))
                .certificateNotBefore(instant(cert.get("notBefore")))
                .certificateNotAfter(instant(cert.get("notAfter")))
                .fileSha256(sha)
                .fileSize((long) content.length)
                .signedAt(Instant.now())
                .mode(cut(text(resp.get("mode")), 64))
                .legallySignificant(Boolean.TRUE.equals(resp.get("legallySignificant")))
                .clientIp(cut(clientIp, 64))
                .build();
        journal.save(row);

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("signatureId", row.getId().toString());
        details.put("sha256", sha);
        // Any method other than "totp" is recorded as email, matching confirm, which takes the
        // email-code path for every other value, null included.
        details.put("method", "totp".equals(method) ? "totp" : "email");
        audit.logESign(userId, file.getId(), request, details);
        // Returns the same map view that verify and signatureJournal use, which leaves out
        // clientIp.
        return view(row);
    }

    /** Checks every journalled signature of the file against its current content. */
    public Map<String, Object> verify(UUID attachmentId, UUID userId, HttpServletRequest request) throws Exception {
        // Checks at most the ten newest journal rows.
        requireEnabled();
        Attachment file = visible(attachmentId, userId);
        byte[] content = content(file);
        String sha = sha256(content);
        List<Map<String, Object>> results = new ArrayList<>();
        boolean anyValid = false;
        for (AttachmentSignature row : journal.findTop10ByAttachmentIdOrderBySignedAtDesc(file.getId())) {
            Map<String, Object> r = view(row);
            // A row is valid only when its stored hash equals the current hash and its signature
            // file still loads, deleted or not; otherwise valid stays false and the service is not
            // called.
            boolean sameContent = sha.equals(row.getFileSha256());
            r.put("matchesCurrent", sameContent);
            boolean valid = false;
            Optional<byte[]> sig = row.getSignatureAttachmentId() == null ? Optional.empty()
                    : attachments.loadAttachmentContentIncludingDeleted(row.getSignatureAttachmentId());
            if (sameContent && sig.isPresent()) {
                try {
                    // The service checks the detached signature against the current bytes; only
                    // Boolean.TRUE under "valid" counts, and any error text it returns is copied
                    // into the row.
                    Map<String, Object> v = client.verify(content, sig.get());
                    valid = Boolean.TRUE.equals(v.get("valid"));
                    if (v.get("error") != null) r.put("error", text(v.get("error")));
                } catch (ESignClient.ESignServiceException e) {
                    // A service failure aborts the whole verification with 502 rather than marking
                    // just this row invalid.
                    throw new ESignException(HttpStatus.BAD_GATEWAY, "ERR_ESIGN_SERVICE", e.getMessage());
                }
            }
            r.put("valid", valid);
            // The file is valid when at least one checked signature is, while signed only means
            // the journal has rows, so a file edited after signing shows signed true and valid
            // false.
            anyValid |= valid;
            results.add(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("attachmentId", file.getId());
        out.put("sha256", sha);
        out.put("signed", !results.isEmpty());
        out.put("valid", anyValid);
        out.put("signatures", results);
        audit.logESignVerify(userId, file.getId(), request, Map.of("valid", anyValid, "count", results.size()));
        return out;
    }

    /** Who signed the file, when, with which certificate and which content hash. */
    public Map<String, Object> signatureJournal(UUID attachmentId, UUID userId) {
        // Needs the file to be visible but does not need signing enabled, so the journal stays
        // readable on a node with signing off; at most 200 rows, newest first.
        Attachment file = visible(attachmentId, userId);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (AttachmentSignature row : journal.findTop200ByAttachmentIdOrderBySignedAtDesc(file.getId())) {
            rows.add(view(row));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("attachmentId", file.getId());
        out.put("entries", rows);
        return out;
    }

    /** "Signed" marks for a list of files: {@code signed} for signed files, {@code signature} for .sig files. */
    public Map<String, Object> marks(Collection<UUID> ids, UUID userId) {
        Map<String, Object> marks = new LinkedHashMap<>();
        // Null or empty ids give an empty marks map without any query.
        if (ids != null && !ids.isEmpty()) {
            for (AttachmentSignature row : journal.findByAttachmentIdIn(ids)) {
                // Each row counts only while the caller can still see that attachment; ids the
                // caller cannot see are left out rather than marked.
                if (visibleOrNull(row.getAttachmentId(), userId) != null) {
                    marks.put(row.getAttachmentId().toString(), "signed");
                }
            }
            for (AttachmentSignature row : journal.findBySignatureAttachmentIdIn(ids)) {
                if (visibleOrNull(row.getSignatureAttachmentId(), userId) != null) {
                    // putIfAbsent lets "signed" win, so an attachment that is both signed and a
                    // signature of another file is marked signed.
                    marks.putIfAbsent(row.getSignatureAttachmentId().toString(), "signature");
                }
            }
        }
        return Map.of("marks", marks);
    }

    // ---------------------------------------------------------------- internals

    private void confirm(User u, UUID userId, UUID attachmentId, String code, String method) {
        // The value "totp" selects the authenticator check; any other value, null included, checks
        // the emailed code for this user and file.
        if ("totp".equals(method)) {
            // Refused with 400 before any check when the user has no 2FA or no stored secret,
            // since the check needs that secret.
            if (!hasTotp(u)) {
                throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_NO_TOTP", "Двухфакторная защита не включена");
            }
            // OK returns normally; REUSED gives 400, LOCKED gives 429, and any other result gives
            // the generic invalid-code 400.
            switch (totp.check(userId, u.getTotpSecret(), code)) {
                case OK -> { }
                case REUSED -> throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_CODE_REUSED", "Код уже использован");
                case LOCKED -> throw new ESignException(HttpStatus.TOO_MANY_REQUESTS, "ERR_ESIGN_LOCKED",
                        "Слишком много неверных кодов, попробуйте позже");
                default -> throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_CODE_INVALID", "Неверный код");
            }
            return;
        }
        // OK passes; EXPIRED and NONE give 400 with their own codes, BURNED gives 429 asking for a
        // new code, and any other result gives the generic invalid-code 400.
        switch (emailCodes.check(userId, attachmentId, code)) {
            case OK -> { }
            case EXPIRED -> throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_CODE_EXPIRED", "Код истёк");
            case BURNED -> throw new ESignException(HttpStatus.TOO_MANY_REQUESTS, "ERR_ESIGN_CODE_BURNED",
                    "Слишком много попыток, запросите новый код");
            case NONE -> throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_CODE_MISSING", "Сначала запросите код");
            default -> throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_ESIGN_CODE_INVALID", "Неверный код");
        }
    }

    /**
     * Uploads the bytes as a file in the original's parent, gives the signer an mO role and a
     * private EDIT permission on it, and returns the new id for the journal row.
     */
    private UUID saveBeside(Attachment file, UUID userId, String fileName, byte[] bytes) throws Exception {
        DeviceIdResolver r = deviceIds.getIfAvailable();
        UUID device = r == null ? null : r.resolve(null);
        // The name is the one availableUploadName offers for that parent, and the same name is
        // applied afterwards as the display name.
        String name = attachments.availableUploadName(file.getParentId(), file.getParentType(), fileName);
        Attachment saved = attachments.saveAttachmentIncremental(
                new InMemoryMultipartFile("file", name, "application/pkcs7-signature", bytes),
                file.getParentId(), file.getParentType(), userId, device);
        saved = attachments.applyUploadDisplayName(saved, name);
        access.createRole(saved.getId(), userId, null, RoleType.mO, device);
        access.createPermission(saved.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), device);
        return saved.getId();
    }

    /**
     * Builds the client-facing map of a journal row in fixed key order; clientIp is not included.
     */
    private static Map<String, Object> view(AttachmentSignature row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", row.getId());
        m.put("attachmentId", row.getAttachmentId());
        m.put("signatureAttachmentId", row.getSignatureAttachmentId());
        m.put("userId", row.getUserId());
        m.put("signerName", row.getSignerName());
        m.put("certificateSerial", row.getCertificateSerial());
        m.put("certificateIssuer", row.getCertificateIssuer());
        m.put("certificateNotBefore", row.getCertificateNotBefore());
        m.put("certificateNotAfter", row.getCertificateNotAfter());
        m.put("fileSha256", row.getFileSha256());
        m.put("fileSize", row.getFileSize());
        m.put("signedAt", row.getSignedAt());
        m.put("mode", row.getMode());
        m.put("legallySignificant", row.isLegallySignificant());
        return m;
    }

    private void requireEnabled() {
        if (!client.enabled()) {
            throw new ESignException(HttpStatus.SERVICE_UNAVAILABLE, "ERR_ESIGN_DISABLED", "Подпись на узле не включена");
        }
    }

    /**
     * Missing, deleted and not-viewable files all give the same 404, so the answer does not reveal
     * which case applied.
     */
    private Attachment visible(UUID attachmentId, UUID userId) {
        Attachment a = visibleOrNull(attachmentId, userId);
        if (a == null) throw new ESignException(HttpStatus.NOT_FOUND, "ERR_ITEM_NOT_FOUND", "Attachment not found");
        return a;
    }

    private Attachment visibleOrNull(UUID attachmentId, UUID userId) {
        // Null ids return null without a lookup; a deleted attachment counts as invisible even
        // though its record exists.
        if (attachmentId == null || userId == null) return null;
        return attachments.findAttachmentById(attachmentId)
                .filter(a -> !a.isDeleted())
                .filter(a -> attachments.canViewAttachment(a, userId))
                .orElse(null);
    }

    /**
     * 404 when the stored bytes cannot be loaded, even though the attachment record itself is
     * visible.
     */
    private byte[] content(Attachment file) throws Exception {
        return attachments.loadAttachmentContent(file.getId()).orElseThrow(() ->
                new ESignException(HttpStatus.NOT_FOUND, "ERR_ITEM_NOT_FOUND", "Содержимое файла недоступно"));
    }

    private User user(UUID userId) {
        return userId == null ? null : users.findById(userId).orElse(null);
    }

    /**
     * TOTP counts only with the 2FA flag on and a non-blank secret; a null user gives false.
     */
    private static boolean hasTotp(User u) {
        return u != null && u.isTwoFactorEnabled() && u.getTotpSecret() != null && !u.getTotpSecret().isBlank();
    }

    /**
     * Uses the display name, then the name, then the email, skipping blank values like null; e.g.
     * display name " " and name "Admin" gives "Admin".
     */
    private static String displayName(User u) {
        if (u.getDisplayName() != null && !u.getDisplayName().isBlank()) return u.getDisplayName();
        if (u.getName() != null && !u.getName().isBlank()) return u.getName();
        return u.getEmail();
    }

    /**
     * Uses the original upload name, then the stored file name, then "document", so the result is
     * never null.
     */
    private static String name(Attachment a) {
        String n = a.getOriginalFileName() != null ? a.getOriginalFileName() : a.getFileName();
        return n == null ? "document" : n;
    }

    /**
     * Lowercase hex of the SHA-256 digest, always 64 characters; this form is stored in fileSha256
     * and compared in verify.
     */
    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * A number is read as epoch milliseconds and anything else as an ISO-8601 instant ending in Z;
     * a value that fails to parse gives null instead of failing the signing.
     */
    private static Instant instant(Object o) {
        if (o == null) return null;
        try {
            return o instanceof Number n ? Instant.ofEpochMilli(n.longValue()) : Instant.parse(o.toString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Truncates to max characters, e.g. cut("abcdef", 4) gives "abcd"; null stays null.
     */
    private static String cut(String v, int max) {
        return v == null ? null : v.length() > max ? v.substring(0, max) : v;
    }
}
