/*
 * Lets the owner of an office document that arrived with a «Дела» tag sign it, download a stamped
 * PDF of it and mail it to someone. claimed registers eligible files in DelaSignStore, and every
 * public entry point then goes through owned, which checks both node switches and that the record
 * and the attachment belong to the caller. Signing is delegated to ESignService; signedNow then
 * takes the owner's newest journal row, rejects content whose SHA-256 no longer matches the signed
 * hash, and renders the stamp in the document's language. send adds rate limits, size limits, a
 * confirmed sender and the recipient's opt-out, then queues a letter to the recipient and a copy
 * to the sender. Letter settings arrive separately through setLetters, and send cannot mail a
 * recipient until they are set.
 */
package com.eldanix.delasign;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.esign.AttachmentSignature;
import com.eldanix.esign.AttachmentSignatureRepository;
import com.eldanix.esign.ESignService;
import com.eldanix.esign.ESignService.ESignException;
import com.eldanix.externalroom.OfficeReadablePdf;
import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.model.Attachment;
import com.eldanix.model.EmailType;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderTexts.Letter;
import com.eldanix.reminders.ReminderTexts.MailBuilder;
import com.eldanix.reminders.ReminderTexts.Sender;
import com.eldanix.reminders.ReminderTexts.Subject;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.SendLinkMail.Brand;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.UserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;

import static com.eldanix.reminders.ReminderTexts.rtl;

/**
 * Подпись документов из «Дел»: подпись через {@link ESignService}, PDF со штампом и отправка письмом.
 */
public class DelaSignService implements GuestFileHandoffService.ClaimedFileListener {

    /** Пояснение, которое отдаётся вместе со статусом и подписью. */
    public static final String NOTICE = "Подпись фиксирует текст и дату.";

    /** Подпись строки с хешем в русском штампе. */
    static final String HASH_LABEL = "SHA-256 документа";

    /** Офисные расширения, которые принимаются к подписи. */
    static final Set<String> EXTENSIONS = Set.of("docx", "xlsx", "pptx");

    /** События подсказки, которые принимает {@link #hint}. */
    static final Set<String> HINT_EVENTS = Set.of("shown", "clicked");

    /** Лимиты размера вложений письма: на файл и в сумме. */
    static final int MAX_ATTACHMENT_BYTES = 1024 * 1024;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. send adds up sizes as it walks the attachment list, so
     * three files of 0.9 MiB each pass the per-file check but fail on the third, when the running
     * total reaches 2.7 MiB.
     */
    static final int MAX_TOTAL_BYTES = 2 * 1024 * 1024;

    /** Наибольшая длина адреса получателя. */
    static final int MAX_EMAIL_LENGTH = 254;

    /** Проверка адреса: локальная часть и домен с зоной верхнего уровня. */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]{1,64}@"
            + "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*"
            + "\\.[A-Za-z]{2,63}$");

    /** Дата и время в русском штампе и письме, в UTC. */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);
    /**
     * Used only for the certificate's validity day in the ru stamp. The UTC zone means the day is
     * taken at offset zero, not in the server's zone.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC);

    /**
     * Holds the registered documents, the hint and signed marks, and the send log that the rate
     * limits in send count against.
     */
    private final DelaSignStore store;
    private final ESignService esign;
    /**
     * Read on every call in owned together with enabled, so turning either one off makes every
     * entry point answer NOT_FOUND.
     */
    private final BooleanSupplier esignEnabled;
    /**
     * Signature rows written by signing; latestSignature reads at most the ten newest rows for a
     * file.
     */
    private final AttachmentSignatureRepository journal;
    private final AttachmentService attachments;
    private final UserService users;
    private final EmailDeliveryQueueService mail;
    /**
     * Resolved lazily in record, so the service works when no analytics bean exists.
     */
    private final ObjectProvider<ProductAnalyticsService> analytics;
    /**
     * Every timestamp, rate-limit window and telemetry time comes from this clock, so a fixed
     * clock makes the whole flow reproducible.
     */
    private final Clock clock;
    private final boolean enabled;
    /**
     * Caps compared with >= in send, so each value is the number of sends still allowed inside its
     * window.
     */
    private final SendLimits limits;
    /**
     * Queried on each send through appName(), which substitutes a default name for a blank, null
     * or failing result.
     */
    private final java.util.function.Supplier<String> appName;

    /** Лимиты отправки: на пользователя за час и за сутки, на узел за час. */
    public record SendLimits(int perUserHour, int perUserDay, int perNodeHour) {}

    /** Имя и содержимое PDF со штампом. */
    public record Pdf(String fileName, byte[] content) {
    }

    /**
     * Stores the collaborators as given. Only appName is guarded: a null supplier is replaced by
     * one that returns null, and appName() then falls back to the default name.
     */
    public DelaSignService(DelaSignStore store, ESignService esign, BooleanSupplier esignEnabled,
                           AttachmentSignatureRepository journal, AttachmentService attachments,
                           UserService users, EmailDeliveryQueueService mail,
                           ObjectProvider<ProductAnalyticsService> analytics, Clock clock,
                           boolean enabled, SendLimits limits, java.util.function.Supplier<String> appName) {
        this.store = store;
        this.esign = esign;
        this.esignEnabled = esignEnabled;
        this.journal = journal;
        this.attachments = attachments;
        this.users = users;
        this.mail = mail;
        this.analytics = analytics;
        this.clock = clock;
        this.enabled = enabled;
        this.limits = limits;
        this.appName = appName == null ? () -> null : appName;
    }

    /** Метка файла из «Дел»: начинается с {@code dela-} или {@code delo-}. */
    public static boolean isDelaTag(String fromTag) {
        // A missing tag is never a «Дела» tag, so claimed ignores untagged files.
        if (fromTag == null) {
            return false;
        }
        // Lowercased with Locale.ROOT, so "DELA-7" and "Delo-x" match whatever the server locale
        // is.
        String tag = fromTag.toLowerCase(Locale.ROOT);
        return tag.startsWith("dela-") || tag.startsWith("delo-");
    }

    /** Регистрирует полученный офисный файл с меткой «Дел». */
    @Override
    public void claimed(UUID userId, UUID attachmentId, String ext, String fromTag) {
        // This listener callback never throws for unsuitable input; files without ids or without a
        // «Дела» tag are just skipped.
        if (userId == null || attachmentId == null || !isDelaTag(fromTag)) {
            return;
        }
        // A null extension becomes an empty string, which is not in EXTENSIONS. Lowercasing lets
        // "DOCX" through, and mediaType later maps that stored lowercase value to a MIME type.
        String e = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
        if (!EXTENSIONS.contains(e)) {
            return;
        }
        // The registration time comes from the injected clock, like every other timestamp here.
        store.register(attachmentId, userId, fromTag, e, clock.instant());
    }

    /** Доступно ли, показана ли уже подсказка, подписан ли и не менялся ли документ. */
    public Map<String, Object> status(UUID attachmentId, UUID userId) throws Exception {
        // owned throws for a disabled node or for a file the user does not own, so "available" can
        // only ever be returned as true.
        Owned owned = owned(attachmentId, userId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("available", true);
        out.put("hintShown", owned.doc().hintShownAt() != null);
        // Only the owner's own signatures count; someone else's signature on the same file leaves
        // "signed" false.
        Optional<AttachmentSignature> sig = latestSignature(owned);
        out.put("signed", sig.isPresent());
        if (sig.isPresent()) {
            // The hash is recomputed from the stored bytes on every call, so changedSinceSigning
            // reflects edits made after signing. If the content cannot be loaded, content throws
            // NOT_FOUND.
            String current = sha256(content(owned.file()));
            out.put("signedAt", sig.get().getSignedAt().toString());
            out.put("fileSha256", sig.get().getFileSha256());
            out.put("changedSinceSigning", !current.equals(sig.get().getFileSha256()));
        }
        out.put("notice", NOTICE);
        return out;
    }

    /** Отмечает показ или нажатие подсказки; событие аналитики пишется только в первый раз. */
    public Map<String, Object> hint(UUID attachmentId, UUID userId, String event) {
        // Trimming and lowercasing let " Shown " through. A null event becomes empty and is
        // rejected with BAD_REQUEST before ownership is even checked.
        String e = event == null ? "" : event.trim().toLowerCase(Locale.ROOT);
        if (!HINT_EVENTS.contains(e)) {
            throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_DELA_HINT_EVENT", "Unknown event");
        }
        Owned owned = owned(attachmentId, userId);
        Instant now = clock.instant();
        // The store reports whether this is the first mark of that kind. That boolean both gates
        // the analytics event and is returned to the caller.
        boolean first = "shown".equals(e)
                ? store.markHintShown(owned.doc().attachmentId(), now)
                : store.markHintClicked(owned.doc().attachmentId(), now);
        if (first) {
            // The event type is built from the normalized event, giving "dela_sign_shown" or
            // "dela_sign_clicked".
            record(userId, "dela_sign_" + e, owned.doc(), Map.of());
        }
        return Map.of("first", first);
    }

    // ─── подпись ────────────────────────────────────────────────────────────────

    /** Запрашивает код подтверждения на почту через {@code ESignService}. */
    public Map<String, Object> requestCode(UUID attachmentId, UUID userId) {
        // The result is discarded; the call only enforces the switches and ownership, so no code
        // is mailed for a foreign or disabled attachment.
        owned(attachmentId, userId);
        return esign.requestEmailCode(attachmentId, userId);
    }

    /**
     * Подписывает через {@link ESignService}, отмечает дело подписанным и убирает
     * {@code legallySignificant} из ответа.
     */
    public Map<String, Object> sign(UUID attachmentId, UUID userId, String code, String method, String clientIp)
            throws Exception {
        Owned owned = owned(attachmentId, userId);
        // If ESignService rejects the code or fails, it throws here, so the store is not marked
        // signed and no analytics event is written.
        Map<String, Object> signed = esign.sign(attachmentId, userId, code, method, clientIp);
        // Runs only after a successful sign. The time is the service clock's, not the signedAt
        // that the journal holds.
        store.markSigned(owned.doc().attachmentId(), clock.instant());
        record(userId, "dela_sign_done", owned.doc(), Map.of());
        // A new map is built so the key can be removed and the notice added without touching the
        // map that esign returned.
        Map<String, Object> out = new LinkedHashMap<>(signed);
        out.remove("legallySignificant");
        out.put("notice", NOTICE);
        return out;
    }

    // ─── PDF ────────────────────────────────────────────────────────────────────

    /** PDF со штампом по последней подписи. */
    public Pdf signedPdf(UUID attachmentId, UUID userId) throws Exception {
        // A null lang makes the overload fall back to the user's profile language.
        return signedPdf(attachmentId, userId, null);
    }

    /** {@code lang} — запасной язык штампа; без него берётся язык пользователя. */
    public Pdf signedPdf(UUID attachmentId, UUID userId, String lang) throws Exception {
        Owned owned = owned(attachmentId, userId);
        // A blank lang is treated like null. If the profile lookup fails, the fallback is null,
        // and letterLang later turns that into ru.
        String fallback = lang != null && !lang.isBlank() ? lang : userLang(userId);
        // Throws CONFLICT if the owner has not signed or the file changed after signing, and
        // UNPROCESSABLE_ENTITY if no PDF could be rendered.
        Signed result = signedNow(owned, fallback);
        // The name suffix uses the language actually chosen for the stamp, which may be the
        // detected document language rather than the fallback.
        return new Pdf(pdfName(owned.file().getOriginalFileName(), result.stampLang()), result.pdf());
    }

    /** Язык из профиля; {@code null}, если пользователя найти не удалось. */
    private String userLang(UUID userId) {
        // Any runtime failure in the lookup, such as a missing user, gives null instead of failing
        // the PDF download.
        try {
            return users.findUserOrThrow(userId).getLang();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ─── отправка письмом ───────────────────────────────────────────────────────

    public Map<String, Object> send(UUID attachmentId, UUID userId, String rawTo) throws Exception {
        // With no lang, the recipient letter and the stamp use the sender's profile language.
        return send(attachmentId, userId, rawTo, null);
    }

    /**
     * Отправляет документ, PDF со штампом и файл подписи получателю и копию себе.
     *
     * @param lang язык письма получателю; без него берётся язык пользователя
     */
    public Map<String, Object> send(UUID attachmentId, UUID userId, String rawTo, String lang) throws Exception {
        Owned owned = owned(attachmentId, userId);
        // normalizeEmail returns null for anything that fails the length or pattern check, and
        // that becomes BAD_REQUEST here.
        String to = normalizeEmail(rawTo);
        if (to == null) {
            throw new ESignException(HttpStatus.BAD_REQUEST, "ERR_DELA_BAD_EMAIL", "Проверьте адрес получателя");
        }
        Instant now = clock.instant();
        // Drops send records older than two days. The longest window counted below is one day, so
        // nothing still counted is removed.
        store.deleteSendsBefore(now.minus(Duration.ofDays(2)));
        // Three windows are checked in turn: the user's last hour, the user's last day, and the
        // whole node's last hour. For example, perUserHour = 5 with five sends in the past hour
        // blocks the sixth until the oldest leaves the window.
        if (store.sendsByUserSince(userId, now.minus(Duration.ofHours(1))) >= limits.perUserHour()
                || store.sendsByUserSince(userId, now.minus(Duration.ofDays(1))) >= limits.perUserDay()
                || store.sendsSince(now.minus(Duration.ofHours(1))) >= limits.perNodeHour()) {
            throw new ESignException(HttpStatus.TOO_MANY_REQUESTS, "ERR_DELA_SEND_LIMIT",
                    "Слишком много писем. Попробуйте позже");
        }
        // Loaded after the limit check, so a blocked request does not need the user record.
        User user = users.findUserOrThrow(userId);
        // The stamp language follows the request's lang when one is given; otherwise the profile
        // language is the fallback for document-language detection.
        Signed result = signedNow(owned, lang != null && !lang.isBlank() ? lang : user.getLang());
        String fileName = owned.file().getOriginalFileName();
        // Файл подписи .sig прикладывается, только если он есть.
        byte[] sig = result.row().getSignatureAttachmentId() == null ? null
                : attachments.loadAttachmentContent(result.row().getSignatureAttachmentId()).orElse(null);

        // The order is document, stamped PDF, then .sig. The same list is attached to both the
        // recipient letter and the copy.
        List<EmailDeliveryQueueService.Attachment> files = new ArrayList<>();
        files.add(EmailDeliveryQueueService.Attachment.inline(
                fileName, mediaType(owned.doc().ext()), result.content()));
        files.add(EmailDeliveryQueueService.Attachment.inline(
                pdfName(fileName, result.stampLang()), "application/pdf", result.pdf()));
        if (sig != null) {
            files.add(EmailDeliveryQueueService.Attachment.inline(
                    fileName + ".sig", "application/pkcs7-signature", sig));
        }
        // A long keeps the running sum from overflowing while it is compared with MAX_TOTAL_BYTES.
        long total = 0L;
        for (EmailDeliveryQueueService.Attachment a : files) {
            int size = a.content().length;
            total += size;
            // Checked after each file is added, so the first file that breaks either the per-file
            // cap or the total cap stops the send with PAYLOAD_TOO_LARGE before anything is
            // recorded.
            if (size > MAX_ATTACHMENT_BYTES || total > MAX_TOTAL_BYTES) {
                throw new ESignException(HttpStatus.PAYLOAD_TOO_LARGE, "ERR_DELA_SEND_TOO_LARGE",
                        "Документ слишком большой для письма — скачайте подписанный PDF и отправьте сами");
            }
        }

        String app = appName();
        String sender = senderName(user, app);
        // null when the account's address fails normalizeEmail. The sender then gets no copy, but
        // the recipient letter can still go.
        String own = normalizeEmail(user.getEmail());
        Brand brand = letterBrand(app);
        // The sender name falls back through full name, name and nickname; see senderName.
        Sender from = new Sender(sender, own, user.isConfirmed());
        // Письмо от имени пользователя уходит только с подтверждённой почтой.
        if (!from.confirmed()) {
            throw new ESignException(HttpStatus.FORBIDDEN, "ERR_MAIL_SENDER_UNCONFIRMED",
                    "Подтвердите почту учётки — тогда письмо уйдёт от вашего имени. Пока скачайте подписанный PDF и отправьте сами");
        }
        // With no opt-out settings the recipient counts as not opted out, and that later leads to
        // the IllegalStateException below.
        boolean optedOut = optOuts != null
                && optOuts.optedOut(to, CalendarMailOptOuts.Scope.SIGNED);
        // Отправка учитывается в лимитах до постановки писем в очередь.
        store.insertSend(userId, owned.doc().attachmentId(), sha256(to), now);

        // The link points at this signature row's id, so it verifies the exact signature stamped
        // on the PDF.
        String verify = verifyUrl(brand, result.row());
        // Письмо получателю — на языке запроса, копия себе — на языке пользователя.
        String ownLang = letterLang(user.getLang());
        String letterLang = lang != null && !lang.isBlank() ? letterLang(lang) : ownLang;
        // A fresh id per send makes the two queue keys unique and ties the recipient letter and
        // its copy together.
        String sendId = UUID.randomUUID().toString();
        if (!optedOut) {
            if (optOuts == null) {
                // Без настроек писем ссылку отписки не построить.
                throw new IllegalStateException("DELA_SIGN_LETTERS_NOT_SET");
            }
            // The letter language is appended as an "l" parameter so the opt-out page can be shown
            // in the language of the letter.
            String unsubscribe = optOuts.link(brand.appBase(), to,
                    CalendarMailOptOuts.Scope.SIGNED) + "&l=" + letterLang;
            Letter l = letter(letterLang, from, fileName, result.row(), brand, verify, unsubscribe);
            // The recipient letter carries no user id, while the copy below carries the sender's,
            // so only the copy is attributed to an account.
            mail.enqueue(EmailType.NOTIFICATION, null, to, payload(l),
                    "dela-send:" + attachmentId + ":" + sendId, files);
        }
        boolean copied = false;
        // The copy is sent even when the recipient opted out; in that case its text says the
        // letter did not go out and that the files are attached.
        if (own != null) {
            Letter copy = copyLetter(ownLang, to, fileName, result.row(), brand, verify, optedOut);
            mail.enqueue(EmailType.NOTIFICATION, userId, own, payload(copy),
                    "dela-send-copy:" + attachmentId + ":" + sendId, files);
            copied = true;
        }
        record(userId, "dela_send_done", owned.doc(), Map.of("copyToSelf", copied));

        Map<String, Object> out = new LinkedHashMap<>();
        // "sent" describes only the recipient letter. With an opt-out it is false, while
        // copyToSelf can still be true.
        out.put("sent", !optedOut);
        out.put("copyToSelf", copied);
        if (optedOut) {
            out.put("recipientOptedOut", true);
        }
        return out;
    }

    // ─── внутреннее ─────────────────────────────────────────────────────────────

    /** Дело и файл, принадлежащие пользователю. */
    record Owned(DelaSignStore.Doc doc, Attachment file) {}

    /** Последняя подпись, содержимое файла, PDF со штампом и язык штампа. */
    record Signed(com.eldanix.esign.AttachmentSignature row, byte[] content, byte[] pdf, String stampLang) {}

    private Owned owned(UUID attachmentId, UUID userId) {
        // The node setting is checked first, so a disabled node answers ERR_DELA_SIGN_DISABLED
        // before ids or ownership are looked at.
        if (!enabled || !esignEnabled.getAsBoolean()) {
            throw new ESignException(HttpStatus.NOT_FOUND, "ERR_DELA_SIGN_DISABLED",
                    "Подпись «Дел» на этом узле не включена");
        }
        // One exception object covers every not-found case, so callers cannot tell a missing
        // record from another user's document or a hidden file.
        ESignException missing = new ESignException(HttpStatus.NOT_FOUND, "ERR_ITEM_NOT_FOUND", "Attachment not found");
        if (attachmentId == null || userId == null) {
            throw missing;
        }
        // Only files registered by claimed have a record; any other attachment id fails here.
        DelaSignStore.Doc doc = store.find(attachmentId).orElseThrow(() -> missing);
        // The record's owner must be the caller; a record registered for another user looks
        // exactly like a missing one.
        if (!userId.equals(doc.userId())) {
            throw missing;
        }
        // Файл проверяется заново: не удалён, принадлежит пользователю и виден ему.
        Attachment file = attachments.findAttachmentById(attachmentId)
                .filter(a -> !a.isDeleted())
                .filter(a -> userId.equals(a.getOwnerId()))
                .filter(a -> attachments.canViewAttachment(a, userId))
                .orElseThrow(() -> missing);
        // Callers get both the store record, which holds the tag and extension, and the current
        // attachment, which holds the id, name and content.
        return new Owned(doc, file);
    }

    /** Последняя подпись файла, сделанная владельцем дела. */
    private Optional<AttachmentSignature> latestSignature(Owned owned) {
        // Reads the ten newest rows, newest first, and keeps the first one made by the record's
        // owner. An owner signature older than ten later rows by others is not found.
        return journal.findTop10ByAttachmentIdOrderBySignedAtDesc(owned.file().getId()).stream()
                .filter(r -> owned.doc().userId().equals(r.getUserId()))
                .findFirst();
    }

    /**
     * PDF со штампом из текущего содержимого файла; если файл изменился после подписи — ошибка.
     */
    private Signed signedNow(Owned owned, String fallbackLang) throws Exception {
        // No owner signature means CONFLICT, not NOT_FOUND, so the client can ask the user to sign
        // first.
        AttachmentSignature row = latestSignature(owned).orElseThrow(() -> new ESignException(
                HttpStatus.CONFLICT, "ERR_DELA_NOT_SIGNED", "Сначала подпишите документ"));
        byte[] content = content(owned.file());
        // The live bytes must hash to the value recorded at signing; any edit after signing forces
        // a new signature before a PDF or letter can be produced.
        if (!sha256(content).equals(row.getFileSha256())) {
            throw new ESignException(HttpStatus.CONFLICT, "ERR_DELA_CHANGED_SINCE_SIGNING",
                    "Документ изменён после подписи — подпишите его ещё раз");
        }
        String fileName = owned.file().getOriginalFileName();
        // The detected document language wins over the fallback; see stampLang.
        String l = stampLang(fileName, content, fallbackLang);
        Map<String, String> lines = stampLines(l, row, fileName);
        // The renderer returns an empty Optional when it cannot turn the document into a PDF, and
        // that becomes UNPROCESSABLE_ENTITY.
        byte[] pdf = OfficeReadablePdf.renderStamped(
                fileName, content, stampText(l, "stamp.heading"), lines,
                stampText(l, "stamp.hash"), stampText(l, "stamp.notice"), l, rtl(l))
                .orElseThrow(() -> new ESignException(HttpStatus.UNPROCESSABLE_ENTITY, "ERR_DELA_PDF",
                        "Не удалось сделать PDF из этого документа"));
        // The content returned is the same bytes that were hashed and stamped, so send attaches
        // exactly what was checked.
        return new Signed(row, content, pdf, l);
    }

    /** Язык штампа: язык документа, иначе запасной. */
    static String stampLang(String fileName, byte[] content, String fallback) {
        // The fallback is normalized first: null or blank becomes ru. For example, a null fallback
        // and no detected language give ru, and a detected language is normalized through
        // letterLang as well.
        String fb = letterLang(fallback);
        return DocumentLanguage.of(fileName, content, fb).map(DelaSignService::letterLang).orElse(fb);
    }

    /** Строки штампа: подписант, время, хеш, сертификат и файл подписи. */
    static Map<String, String> stampLines(String l, AttachmentSignature row, String fileName) {
        // LinkedHashMap keeps the insertion order, so the stamp lists signer, time, hash,
        // certificate and signature file in that order.
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put(stampText(l, "stamp.signer"), row.getSignerName());
        lines.put(stampText(l, "stamp.signedAt"), when(l, row.getSignedAt()));
        lines.put(stampText(l, "stamp.hash"), row.getFileSha256());
        lines.put(stampText(l, "stamp.certificate"), certificate(l, row));
        // The name is derived from the original file name the same way send names the .sig
        // attachment.
        lines.put(stampText(l, "stamp.sigFile"), fileName + ".sig");
        return lines;
    }

    /** Номер, издатель и срок действия сертификата — только известные поля. */
    private static String certificate(String l, AttachmentSignature row) {
        // Only the fields that are present are shown, with ", " only between them. With serial
        // "12" and issuer "CA" in ru this gives "№ 12, издатель: CA"; with all three null it gives
        // an empty string.
        StringBuilder b = new StringBuilder();
        if (row.getCertificateSerial() != null) {
            b.append(stampText(l, "stamp.serial", "serial", row.getCertificateSerial()));
        }
        if (row.getCertificateIssuer() != null) {
            if (!b.isEmpty()) {
                b.append(", ");
            }
            b.append(stampText(l, "stamp.issuer", "issuer", row.getCertificateIssuer()));
        }
        if (row.getCertificateNotAfter() != null) {
            if (!b.isEmpty()) {
                b.append(", ");
            }
            // Для ru — dd.MM.yyyy, для остальных языков — их формат даты.
            String day = l.equals("ru") ? DAY.format(row.getCertificateNotAfter())
                    : LoopMailTexts.date(
                            l, row.getCertificateNotAfter().atZone(ZoneOffset.UTC).toLocalDate());
            b.append(stampText(l, "stamp.validUntil", "date", day));
        }
        return b.toString();
    }

    /** Тексты штампа по языкам; для прочих языков — {@code LoopMailTexts}. */
    private static final Map<String, Map<String, String>> STAMP = Map.of(
            "ru", Map.ofEntries(
                    Map.entry("stamp.heading", "Подпись"),
                    Map.entry("stamp.signer", "Подписал"),
                    Map.entry("stamp.signedAt", "Дата и время подписи"),
                    Map.entry("stamp.hash", HASH_LABEL),
                    Map.entry("stamp.certificate", "Сертификат"),
                    Map.entry("stamp.sigFile", "Файл подписи"),
                    Map.entry("stamp.serial", "№ {serial}"),
                    Map.entry("stamp.issuer", "издатель: {issuer}"),
                    Map.entry("stamp.validUntil", "действует до {date}"),
                    Map.entry("stamp.notice", NOTICE + " Если в документе изменить хоть один знак, его SHA-256 перестанет совпадать с указанным здесь."),
                    Map.entry("stamp.suffix", "подписан")),
            "en", Map.ofEntries(
                    Map.entry("stamp.heading", "Signature"),
                    Map.entry("stamp.signer", "Signed by"),
                    Map.entry("stamp.signedAt", "Date and time of signing"),
                    Map.entry("stamp.hash", "Document SHA-256"),
                    Map.entry("stamp.certificate", "Certificate"),
                    Map.entry("stamp.sigFile", "Signature file"),
                    Map.entry("stamp.serial", "No. {serial}"),
                    Map.entry("stamp.issuer", "issuer: {issuer}"),
                    Map.entry("stamp.validUntil", "valid until {date}"),
                    Map.entry("stamp.notice", "The signature fixes the text and the date. If even one character of the document is changed, its SHA-256 will no longer match the one shown here."),
                    Map.entry("stamp.suffix", "signed")),
            "es", Map.ofEntries(
                    Map.entry("stamp.heading", "Firma"),
                    Map.entry("stamp.signer", "Firmado por"),
                    Map.entry("stamp.signedAt", "Fecha y hora de la firma"),
                    Map.entry("stamp.hash", "SHA-256 del documento"),
                    Map.entry("stamp.certificate", "Certificado"),
                    Map.entry("stamp.sigFile", "Archivo de firma"),
                    Map.entry("stamp.serial", "N.º {serial}"),
                    Map.entry("stamp.issuer", "emisor: {issuer}"),
                    Map.entry("stamp.validUntil", "válido hasta {date}"),
                    Map.entry("stamp.notice", "La firma fija el texto y la fecha. Si se cambia un solo carácter del documento, su SHA-256 dejará de coincidir con el que figura aquí."),
                    Map.entry("stamp.suffix", "firmado")));

    /** Сценарий писем о подписанном документе. */
    public static final String LETTER = "signed";

    /** Свой словарь штампа (см. {@link #STAMP}), а за него — общий {@code LoopMailTexts}. */
    static String stampText(String lang, String key, String... vars) {
        // Languages with their own dictionary never reach LoopMailTexts.
        Map<String, String> own = STAMP.get(lang);
        // A language without its own dictionary is handed entirely to LoopMailTexts, including the
        // placeholder substitution.
        if (own == null) {
            return LoopMailTexts.f(lang, key, vars);
        }
        String v = own.get(key);
        // vars are name/value pairs; a trailing unpaired name is ignored and a null value becomes
        // empty. For example, ("en", "stamp.serial", "serial", "12") gives "No. 12".
        for (int i = 0; i + 1 < vars.length; i += 2) {
            v = v.replace("{" + vars[i] + "}", vars[i + 1] == null ? "" : vars[i + 1]);
        }
        return v;
    }

    /**
     * Missing content is reported as NOT_FOUND, which status, signedNow and therefore send all
     * pass on.
     */
    private byte[] content(Attachment file) throws Exception {
        return attachments.loadAttachmentContent(file.getId()).orElseThrow(() -> new ESignException(
                HttpStatus.NOT_FOUND, "ERR_ESIGN_NO_CONTENT", "Содержимое файла недоступно"));
    }

    // ─── письма ─────────────────────────────────────────────────────────────────

    /** Тема письма с именем отправителя и без него. */
    static final Subject SUBJECT = new Subject(
            "{name} отправил(а) вам подписанный документ", "Вам отправили подписанный документ");

    /** Настройки писем: бренд, отписки и базовый адрес. */
    private SendLinkMail.Brand mailBrand;
    /**
     * Stays null until setLetters is called. send then treats the recipient as not opted out and
     * refuses to mail them.
     */
    private CalendarMailOptOuts optOuts;
    /** Базовый адрес для ссылок в письмах, без завершающего слеша. */
    private String appBase = "";

    /**
     * Trims appBase and strips every trailing slash, so a base ending in "//" loses both slashes
     * and verifyUrl can append a path that starts with "/".
     */
    public void setLetters(SendLinkMail.Brand brand,
                           CalendarMailOptOuts optOuts,
                           String appBase) {
        this.mailBrand = brand;
        this.optOuts = optOuts;
        this.appBase = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
    }

    /** Бренд письма с именем приложения; без http-адреса ссылки ведут на localhost. */
    Brand letterBrand(String app) {
        // A configured brand with a non-empty appBase wins over the base given to setLetters.
        SendLinkMail.Brand b = mailBrand;
        String base = b != null && !b.appBase().isEmpty() ? b.appBase() : appBase;
        // An empty base, or one not starting with "http", is replaced by a fixed localhost
        // address, so links are always absolute.
        if (!base.startsWith("http")) {
            base = "http://localhost:3000";
        }
        // The name always comes from the app name; the logo is kept only when a brand was
        // configured.
        return new Brand(app, b == null ? null : b.logoUrl(), base);
    }

    /** Ссылка проверки подписи. */
    static String verifyUrl(Brand brand, AttachmentSignature row) {
        // Simple concatenation, which relies on the base having no trailing slash.
        return brand.appBase() + "/v1/public/esign/verify/" + row.getId();
    }

    /** Поля письма для очереди отправки. */
    static Map<String, String> payload(Letter l) {
        // Keys keep a fixed order, and the optional sender name, reply-to and unsubscribe entries
        // are left out when the letter has none.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("subject", l.subject());
        p.put("body", l.html());
        p.put("text", l.text());
        if (l.fromName() != null) {
            p.put("fromName", l.fromName());
        }
        if (l.replyTo() != null) {
            p.put("replyTo", l.replyTo());
        }
        if (l.unsubscribeUrl() != null) {
            p.put("listUnsubscribe", l.unsubscribeUrl());
        }
        return p;
    }

    /** Тексты писем по языкам; для прочих языков — {@code LoopMailTexts}. */
    private static final Map<String, Map<String, String>> SIGNED = Map.of(
            "ru", Map.ofEntries(
                    Map.entry("signed.subject", "{name} отправил(а) вам подписанный документ"),
                    Map.entry("signed.subjectNoName", "Вам отправили подписанный документ"),
                    Map.entry("signed.lead", "{who} отправил(а) вам документ «{file}», подписанный в {app}."),
                    Map.entry("signed.attached", "Во вложении: документ, его PDF-копия со штампом подписи (видны подпись, дата и хеш) и файл подписи .sig."),
                    Map.entry("signed.signedAt", NOTICE + " Подписано: {when}."),
                    Map.entry("signed.hash", HASH_LABEL + ": {hash}"),
                    Map.entry("signed.verify", "Проверить подпись онлайн"),
                    Map.entry("signed.madeWith", "Сделано в {app} — подпишите свой документ"),
                    Map.entry("signed.why", "Вы получили это письмо, потому что {who} ввёл(а) ваш адрес и отправил(а) документ через {app}. Ответ на письмо уйдёт отправителю. Если письмо пришло по ошибке — просто удалите его."),
                    Map.entry("signed.unsubscribe", "Не получать писем с подписанными документами"),
                    Map.entry("signed.copySubject", "Копия: вы отправили подписанный документ"),
                    Map.entry("signed.copyLead", "Копия письма, которое вы отправили на адрес {to}."),
                    Map.entry("signed.copyOptedOut", "Адрес {to} отказался от писем с подписанными документами — письмо не ушло. Отправьте файлы сами: они во вложении."),
                    Map.entry("signed.copyFiles", "Документ «{file}», его PDF-копия со штампом и файл подписи — во вложении."),
                    Map.entry("signed.copyWhy", "Вы получили это письмо, потому что сами отправили подписанный документ в {app}.")),
            "en", Map.ofEntries(
                    Map.entry("signed.subject", "{name} sent you a signed document"),
                    Map.entry("signed.subjectNoName", "You've been sent a signed document"),
                    Map.entry("signed.lead", "{who} sent you the document “{file}”, signed in {app}."),
                    Map.entry("signed.attached", "Attached: the document, its PDF copy with the signature stamp (signature, date and hash are visible) and the .sig signature file."),
                    Map.entry("signed.signedAt", "The signature fixes the text and the date. Signed: {when}."),
                    Map.entry("signed.hash", "Document SHA-256: {hash}"),
                    Map.entry("signed.verify", "Verify the signature online"),
                    Map.entry("signed.madeWith", "Made with {app} — sign your own document"),
                    Map.entry("signed.why", "You received this email because {who} entered your address and sent a document through {app}. Replies go to the sender. If it reached you by mistake, just delete it."),
                    Map.entry("signed.unsubscribe", "Stop emails with signed documents"),
                    Map.entry("signed.copySubject", "Copy: you sent a signed document"),
                    Map.entry("signed.copyLead", "A copy of the email you sent to {to}."),
                    Map.entry("signed.copyOptedOut", "{to} has opted out of emails with signed documents — the email was not sent. Send the files yourself: they are attached."),
                    Map.entry("signed.copyFiles", "The document “{file}”, its stamped PDF copy and the signature file are attached."),
                    Map.entry("signed.copyWhy", "You received this email because you sent a signed document in {app} yourself.")),
            "es", Map.ofEntries(
                    Map.entry("signed.subject", "{name} le ha enviado un documento firmado"),
                    Map.entry("signed.subjectNoName", "Le han enviado un documento firmado"),
                    Map.entry("signed.lead", "{who} le ha enviado el documento «{file}», firmado en {app}."),
                    Map.entry("signed.attached", "Adjuntos: el documento, su copia en PDF con el sello de la firma (se ven la firma, la fecha y el hash) y el archivo de firma .sig."),
                    Map.entry("signed.signedAt", "La firma fija el texto y la fecha. Firmado: {when}."),
                    Map.entry("signed.hash", "SHA-256 del documento: {hash}"),
                    Map.entry("signed.verify", "Verificar la firma en línea"),
                    Map.entry("signed.madeWith", "Hecho con {app}: firme su propio documento"),
                    Map.entry("signed.why", "Recibe este correo porque {who} introdujo su dirección y envió un documento a través de {app}. Si responde, la respuesta llegará al remitente. Si le llegó por error, elimínelo."),
                    Map.entry("signed.unsubscribe", "No recibir correos con documentos firmados"),
                    Map.entry("signed.copySubject", "Copia: envió un documento firmado"),
                    Map.entry("signed.copyLead", "Copia del correo que envió a {to}."),
                    Map.entry("signed.copyOptedOut", "{to} no quiere recibir correos con documentos firmados: el correo no se envió. Envíe los archivos usted mismo: van adjuntos."),
                    Map.entry("signed.copyFiles", "El documento «{file}», su copia en PDF con sello y el archivo de firma van adjuntos."),
                    Map.entry("signed.copyWhy", "Recibe este correo porque usted mismo envió un documento firmado en {app}.")));

    /** Язык писем: пустой — ru, неизвестный ни здесь, ни в {@code LoopMailTexts} — en. */
    static String letterLang(String raw) {
        // Otherwise LoopMailTexts.lang normalizes the value, and a result known neither in SIGNED
        // nor in LoopMailTexts becomes en.
        if (raw == null || raw.isBlank()) {
            // An empty or missing value always means ru, before LoopMailTexts is consulted.
            return "ru";
        }
        // For example, a value that LoopMailTexts normalizes to a language found neither in SIGNED
        // nor in its own texts ends up as en.
        String l = LoopMailTexts.lang(raw);
        return !SIGNED.containsKey(l) && !LoopMailTexts.has(l) ? "en" : l;
    }

    /**
     * Works like stampText, but over the letter dictionary: languages without their own entry go
     * to LoopMailTexts, and the rest substitute name/value pairs in place.
     */
    private static String signedText(String lang, String key, String... vars) {
        Map<String, String> own = SIGNED.get(lang);
        if (own == null) {
            return LoopMailTexts.f(lang, key, vars);
        }
        String v = own.get(key);
        for (int i = 0; i + 1 < vars.length; i += 2) {
            v = v.replace("{" + vars[i] + "}", vars[i + 1] == null ? "" : vars[i + 1]);
        }
        return v;
    }

    /** Для ru — {@code dd.MM.yyyy HH:mm:ss UTC}, для остальных языков — их формат. */
    private static String when(String lang, Instant at) {
        // Other languages use the MEDIUM localized style in the LoopMailTexts locale with " UTC"
        // appended. Both branches format at offset zero.
        if (lang.equals("ru")) {
            // ru uses the fixed pattern, for example "05.03.2024 14:07:09 UTC".
            return WHEN.format(at);
        }
        // The locale comes from LoopMailTexts, and " UTC" is appended because the MEDIUM style
        // carries no zone.
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withLocale(LoopMailTexts.locale(lang)).withZone(ZoneOffset.UTC)
                .format(at) + " UTC";
    }

    /** Строка письма со временем подписи. */
    private static String signedLine(String lang, AttachmentSignature row) {
        // The signing time is formatted with the same rules as the stamp, so the letter and the
        // PDF show one time.
        return signedText(lang, "signed.signedAt", "when", when(lang, row.getSignedAt()));
    }

    /**
     * Overload fixed to ru, for callers that have no language.
     */
    static Letter letter(Sender from, String fileName, AttachmentSignature row,
                         Brand brand, String verify, String unsubscribe) {
        return letter("ru", from, fileName, row, brand, verify, unsubscribe);
    }

    /** Письмо получателю от имени отправителя. */
    static Letter letter(String lang, Sender from, String fileName, AttachmentSignature row,
                         Brand brand, String verify, String unsubscribe) {
        // The language is normalized again, so direct callers get the same ru and en fallbacks as
        // send.
        lang = letterLang(lang);
        String app = brand.name();
        // person(from) presents the letter as coming from the user, unlike the copy below, which
        // uses service().
        MailBuilder b = MailBuilder.loop(lang, LETTER, brand)
                .person(from)
                .subject(new Subject(
                        signedText(lang, "signed.subject"),
                        signedText(lang, "signed.subjectNoName")))
                .p(signedText(lang, "signed.lead", "who", from.name(), "file", nz(fileName), "app", app))
                .p(signedText(lang, "signed.attached"))
                .p(signedLine(lang, row))
                .small(signedText(lang, "signed.hash", "hash", nz(row.getFileSha256())))
                .button(signedText(lang, "signed.verify"), verify)
                .madeWith(signedText(lang, "signed.madeWith", "app", app))
                .why(signedText(lang, "signed.why", "who", from.name(), "app", app));
        // Added after the body parts; the copy letter has no unsubscribe link at all.
        b.unsubscribe(unsubscribe, signedText(lang, "signed.unsubscribe"));
        return b.letter();
    }

    /**
     * Overload fixed to ru, like the letter overload above.
     */
    static Letter copyLetter(String to, String fileName, AttachmentSignature row,
                              Brand brand, String verify, boolean optedOut) {
        return copyLetter("ru", to, fileName, row, brand, verify, optedOut);
    }

    /** Копия письма отправителю; при отписке получателя сообщает, что письмо не ушло. */
    static Letter copyLetter(String lang, String to, String fileName, AttachmentSignature row,
                             Brand brand, String verify, boolean optedOut) {
        // The language is normalized here too, so any raw value can be passed in.
        lang = letterLang(lang);
        String app = brand.name();
        // optedOut switches only the opening paragraph; the file list, signing time, hash and
        // verify button are the same in both cases.
        return MailBuilder.loop(lang, LETTER, brand)
                .service()
                .subject(Subject.of(signedText(lang, "signed.copySubject")))
                .p(signedText(lang, optedOut ? "signed.copyOptedOut" : "signed.copyLead", "to", to))
                .p(signedText(lang, "signed.copyFiles", "file", nz(fileName)))
                .p(signedLine(lang, row))
                .small(signedText(lang, "signed.hash", "hash", nz(row.getFileSha256())))
                .button(signedText(lang, "signed.verify"), verify)
                .madeWith(signedText(lang, "signed.madeWith", "app", app))
                .why(signedText(lang, "signed.copyWhy", "app", app))
                .letter();
    }

    // ─── разбор ─────────────────────────────────────────────────────────────────

    /** Домен в нижнем регистре, локальная часть как есть; {@code null} для неверного адреса. */
    static String normalizeEmail(String raw) {
        // A null address is invalid, just like a malformed one.
        if (raw == null) {
            return null;
        }
        String v = raw.trim();
        // The length is checked on the trimmed value, and the pattern demands a top-level zone of
        // 2 to 63 letters, so a bare host such as "a@b" returns null.
        if (v.isEmpty() || v.length() > MAX_EMAIL_LENGTH || !EMAIL.matcher(v).matches()) {
            return null;
        }
        int at = v.lastIndexOf('@');
        return v.substring(0, at) + "@" + v.substring(at + 1).toLowerCase(Locale.ROOT);
    }

    /** Имя PDF: имя файла без расширения и суффикс на языке штампа. */
    static String pdfName(String fileName) {
        // Overload fixed to the ru suffix.
        return pdfName(fileName, "ru");
    }

    static String pdfName(String fileName, String lang) {
        // Only the last extension is removed, so "report.v2.docx" keeps "report.v2".
        String base = fileName == null ? "" : fileName.replaceAll("\\.[A-Za-z0-9]+$", "");
        // Characters not allowed in file names become spaces, runs of spaces collapse, and leading
        // or trailing dots and spaces are dropped, so "..a:b.docx" becomes "a b".
        base = base.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", " ").replaceAll("\\s+", " ")
                .replaceAll("^[\\s.]+|[\\s.]+$", "");
        // A name that cleans down to nothing falls back to "document".
        if (base.isEmpty()) {
            base = "document";
        }
        // The base is cut to 150 characters and re-stripped, so a cut never leaves a trailing
        // space.
        if (base.length() > 150) {
            base = base.substring(0, 150).strip();
        }
        // The suffix is in the stamp language with unsafe characters removed. For en,
        // "Report.docx" becomes "Report (signed).pdf".
        String suffix = stampText(letterLang(lang), "stamp.suffix").replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "");
        return base + " (" + suffix + ").pdf";
    }

    /**
     * A blank, null or throwing supplier never breaks a send; each of these falls back to the same
     * default name.
     */
    private String appName() {
        try {
            String v = appName.get();
            return v != null && !v.isBlank() ? v.trim() : "Layers";
        } catch (RuntimeException e) {
            return "Layers";
        }
    }

    private static String senderName(User user, String app) {
        // First and last names are joined and trimmed; if both are empty, the name and then the
        // nickname are tried, and if all are blank the name is built from the app name.
        String fio = (nz(user.getFirstName()) + " " + nz(user.getLastName())).trim();
        for (String v : new String[]{fio, user.getName(), user.getNickname()}) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return "Пользователь " + app;
    }

    private static String cleanHeader(String s) {
        // Управляющие символы заменяются пробелами, длина ограничивается.
        String v = s.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return v.length() > 180 ? v.substring(0, 179) + "…" : v;
    }

    /**
     * Anything other than the three accepted extensions gets the generic binary type.
     */
    static String mediaType(String ext) {
        return switch (ext) {
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default -> "application/octet-stream";
        };
    }

    /** SHA-256 строки в нижнем регистре. */
    static String sha256(String s) {
        // Lowercasing first makes case variants of one address hash alike, so they count as the
        // same recipient in the send log.
        return sha256(s.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives lowercase hex. Every Java platform must support SHA-256, so the catch only wraps a
     * checked exception.
     */
    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Also trims, so names with surrounding spaces fill placeholders cleanly.
     */
    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Telemetry is best-effort: with no analytics bean nothing happens.
     */
    private void record(UUID userId, String type, DelaSignStore.Doc doc, Map<String, Object> extra) {
        ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
        if (service == null) {
            return;
        }
        // Runtime failures are swallowed, so a telemetry failure never fails a hint, a signature
        // or a send.
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("objectId", doc.attachmentId().toString());
            data.put("objectKind", doc.ext());
            data.put("fromTag", doc.fromTag());
            // extra goes in last, so its keys can override the standard ones.
            data.putAll(extra);
            // Server-side events use one clock reading for both the event time and the receive
            // time.
            long now = clock.millis();
            TelemetryEventDTO event = new TelemetryEventDTO();
            event.setType(type);
            event.setTsMs(now);
            event.setReceivedAtMs(now);
            event.setServer(true);
            event.setData(data);
            service.recordTelemetryEvents(userId, null, null, List.of(event));
        } catch (RuntimeException ignored) {
        }
    }
}
