/*
 * Manages live document objects. Create makes a random public code and stores only its SHA-256 hex
 * hash, which byCode later uses as the lookup key. Resolve and action are public; rendered and
 * disable are for the owner only, and the owner check answers 404 like an unknown code. Create,
 * resolve and action first require the enabled switch, and each state change is saved and then
 * reported through analytics.emit. An action either returns the object's target URL or notifies
 * the owner through NotificationService. "ask" objects always forward the question to the owner
 * and then try LiveDocumentQuestionService for an automatic answer.
 */
package com.eldanix.livedocument;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.NotificationService;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class LiveDocumentObjectService {
    /**
     * Matches exactly what create produces: 16 random bytes are 128 bits, and unpadded URL-safe
     * Base64 encodes them as ceil(128/6) = 22 characters.
     */
    public static final Pattern CODE = Pattern.compile("^[A-Za-z0-9_-]{22}$");
    /**
     * Compared after strip and lowercase, so " Pay " is accepted as "pay".
     */
    public static final Set<String> TYPES = Set.of("call", "write", "book", "pay", "sign", "ask");
    public static final Set<String> SOURCES = Set.of("editor", "download", "senya", "mail");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Type token that lets Jackson read the stored slots JSON back as List<String>.
     */
    private static final TypeReference<List<String>> STRING_LIST = new TypeReference<>() {};

    private final LiveDocumentObjectRepository objects;
    private final UserRepository users;
    private final AttachmentRepository attachments;
    private final ObjectMapper mapper;
    private final LiveDocumentAnalytics analytics;
    private final LiveDocumentQuestionService questions;
    private final NotificationService notifications;
    private final LiveDocumentLoop loop;

    /**
     * Defaults to false, and then create, resolve and action answer 404 as if the endpoints did
     * not exist.
     */
    @Value("${live-document.enabled:false}") private boolean enabled;
    @Value("${live-document.public-base-url:https://app.docs.example/a}") private String publicBaseUrl;

    public boolean enabled() { return enabled; }

    public boolean askSupported() { return questions.supportedPlatform(); }

    /**
     * When request is null, type is null and the check below throws 400 before any
     * request.documentId() call, so the later dereferences cannot fail on a null request.
     */
    @Transactional
    public LiveDocumentContracts.Created create(UUID ownerId, LiveDocumentContracts.CreateRequest request) {
        requireEnabled();
        if (ownerId == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        String type = normalized(request == null ? null : request.type());
        String source = normalized(request == null ? null : request.source());
        if (type == null || !TYPES.contains(type)) throw bad("unsupported object type");
        if (source == null || !SOURCES.contains(source)) throw bad("unsupported source");
        // An unsupported platform gets 404 instead of 400, so "ask" looks absent rather than
        // invalid.
        if ("ask".equals(type) && !questions.supportedPlatform()) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        UUID documentId = uuid(request.documentId());
        // A blank or missing documentId means the object has no document, but text that does not
        // parse as a UUID is 400.
        if (request.documentId() != null && !request.documentId().isBlank() && documentId == null) throw bad("invalid documentId");
        if (documentId != null) requireOwnedDocument(ownerId, documentId);
        String targetUrl = safeTarget(request.targetUrl());
        BigDecimal amount = request.amount();
        // Zero is allowed and negatives are not. For example, 1234.5678 has precision 8 and scale
        // 4 and passes, while 0.12345 has scale 5 and is rejected.
        if (amount != null && (amount.signum() < 0 || amount.precision() > 19 || amount.scale() > 4)) throw bad("invalid amount");
        String currency = normalizedCurrency(request.currency());
        // A currency without an amount is kept as given.
        if (amount != null && currency == null) throw bad("currency is required with amount");

        // Only the hash of the public code is stored; retry until it is unique.
        String code;
        String hash;
        // The uniqueness check compares hashes because only the hash is stored.
        do {
            byte[] raw = new byte[16];
            RANDOM.nextBytes(raw);
            code = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            hash = codeHash(code);
        } while (objects.findByCodeHash(hash).isPresent());
        LiveDocumentObject object = new LiveDocumentObject();
        object.setId(UUID.randomUUID());
        object.setCodeHash(hash);
        object.setOwnerUserId(ownerId);
        object.setDocumentId(documentId);
        object.setObjectType(type);
        object.setSource(source);
        object.setEnabled(true);
        object.setOnline(request.online());
        object.setSlotsJson(writeSlots(request.slots()));
        object.setAmount(amount);
        object.setCurrency(currency);
        object.setTargetUrl(targetUrl);
        object.setCreatedAt(Instant.now());
        objects.save(object);
        analytics.emit(ownerId, object, "live_object_created", "layers", "created");
        loop.becameSender(ownerId, object);

        // The raw code leaves the server only in this response; later lookups need it, since the
        // database holds just its hash.
        String publicUrl = url(code);
        return new LiveDocumentContracts.Created(code, publicUrl, LiveDocumentRenderer.qrDataUrl(publicUrl),
            type, true, ownerLabel(ownerId));
    }

    @Transactional
    public LiveDocumentContracts.PublicState resolve(String code) {
        requireEnabled();
        LiveDocumentObject object = byCode(code);
        object.setOpenedAt(Instant.now());
        // Counts every resolve, including resolves of disabled objects; the analytics outcome
        // records which case it was.
        object.setOpenedCount(object.getOpenedCount() + 1L);
        objects.save(object);
        analytics.emit(object.getOwnerUserId(), object, "live_object_opened", "document",
            object.isEnabled() ? "opened" : "disabled");
        return state(object);
    }

    @Transactional(readOnly = true)
    public boolean isOwner(String code, UUID userId) {
        // A null user gives false without a lookup; an unknown code still throws 404 from byCode.
        if (userId == null) return false;
        return byCode(code).getOwnerUserId().equals(userId);
    }

    public LiveDocumentContracts.ActionResult action(String code, LiveDocumentContracts.ActionRequest request) {
        requireEnabled();
        LiveDocumentObject object = byCode(code);
        if (!object.isEnabled()) throw new ResponseStatusException(HttpStatus.GONE, "object is disabled");
        String action = normalized(request == null ? null : request.action());
        // Clients may omit the action. For example, a "pay" object with a null action is treated
        // as "pay".
        if (action == null || action.isBlank()) action = object.getObjectType();
        // A "call" object sent action "pay" is rejected with 400.
        if (!object.getObjectType().equals(action)) throw bad("action does not match object type");
        if ("ask".equals(action)) {
            String question = request == null ? null : request.question();
            // Validation comes first, so the owner is notified only of non-empty questions. The
            // notification is sent before the automatic answer is tried.
            validateQuestion(question);
            forwardQuestion(object, question);
            String answer = null;
            String outcome = "question_sent";
            try {
                answer = questions.answer(object.getDocumentId(), question);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception unavailable) {
                outcome = "question_forwarded";
            }
            markAction(object, outcome);
            // The last argument is true here, matching the other path's value when the owner was
            // notified.
            return new LiveDocumentContracts.ActionResult(outcome, null, answer, true);
        }
        // When there is a target URL, the visitor is sent on and no notification is made. Without
        // one, forwardAction notifies the owner, and its 400 errors stop the call before the count
        // is raised.
        String outcome = object.getTargetUrl() == null ? "owner_notified" : "continue";
        if (object.getTargetUrl() == null) forwardAction(object, request);
        markAction(object, outcome);
        return new LiveDocumentContracts.ActionResult(outcome, object.getTargetUrl(), null,
            object.getTargetUrl() == null);
    }

    @Transactional
    public void rendered(String code, UUID ownerId) {
        LiveDocumentObject object = owned(code, ownerId);
        object.setRenderedAt(Instant.now());
        objects.save(object);
        analytics.emit(ownerId, object, "live_object_rendered", "document", "rendered");
    }

    @Transactional
    public void disable(String code, UUID ownerId) {
        LiveDocumentObject object = owned(code, ownerId);
        // Repeat calls return here, so disabledAt keeps its first value and no second event is
        // emitted.
        if (!object.isEnabled()) return;
        object.setEnabled(false);
        object.setDisabledAt(Instant.now());
        objects.save(object);
        analytics.emit(ownerId, object, "live_object_disabled", "layers", "disabled");
    }

    private LiveDocumentContracts.PublicState state(LiveDocumentObject object) {
        return new LiveDocumentContracts.PublicState(object.getObjectType(), object.isEnabled(),
            ownerLabel(object.getOwnerUserId()), object.getOnline(), readSlots(object.getSlotsJson()),
            object.getAmount(), object.getCurrency(), object.getTargetUrl(),
            "ask".equals(object.getObjectType()) && questions.available(object.getDocumentId()));
    }

    private void markAction(LiveDocumentObject object, String outcome) {
        // The count is raised after the owner notification, so a failed notification leaves the
        // count unchanged.
        object.setActionCount(object.getActionCount() + 1L);
        objects.save(object);
        analytics.emit(object.getOwnerUserId(), object, "live_object_action", "document", outcome);
    }

    private void forwardQuestion(LiveDocumentObject object, String question) {
        // A link to the document file is added only when the object has a document id.
        notifications.addNotification(object.getOwnerUserId(), ParentType.ATTACHMENT.getValue(),
            "Вопрос о документе", question.strip(),
            object.getDocumentId() == null ? null : "/cloud/file/" + object.getDocumentId(),
            object.getDocumentId(), "Живой документ");
    }

    private void forwardAction(LiveDocumentObject object, LiveDocumentContracts.ActionRequest request) {
        // Each field is stripped, blank becomes null, and a value over its limit is a 400 error
        // rather than being truncated.
        String contact = bounded(request == null ? null : request.contact(), 320, "contact");
        String message = bounded(request == null ? null : request.message(), 2000, "message");
        String name = bounded(request == null ? null : request.name(), 160, "name");
        String email = bounded(request == null ? null : request.email(), 320, "email");
        // "call" and "write" need a contact, while "book", "pay" and "sign" accept a contact or an
        // email. "ask" never reaches this method.
        if (("call".equals(object.getObjectType()) || "write".equals(object.getObjectType())) && contact == null)
            throw bad("contact is required");
        if (("book".equals(object.getObjectType()) || "pay".equals(object.getObjectType()) || "sign".equals(object.getObjectType()))
            && contact == null && email == null) throw bad("contact is required");
        StringBuilder description = new StringBuilder(label(object.getObjectType()))
            .append(" — получатель нажал кнопку в документе.");
        // Only fields that are present add a line to the notification text.
        if (name != null) description.append("\nИмя: ").append(name);
        if (email != null) description.append("\nEmail: ").append(email);
        if (contact != null) description.append("\nКонтакт: ").append(contact);
        if (message != null) description.append("\nСообщение: ").append(message);
        notifications.addNotification(object.getOwnerUserId(), ParentType.ATTACHMENT.getValue(),
            "Действие из документа", description.toString(),
            object.getDocumentId() == null ? null : "/cloud/file/" + object.getDocumentId(),
            object.getDocumentId(), "Живой документ");
    }

    private LiveDocumentObject owned(String code, UUID ownerId) {
        LiveDocumentObject object = byCode(code);
        // A non-owner gets the same 404 as a missing object.
        if (ownerId == null || !ownerId.equals(object.getOwnerUserId()))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        return object;
    }

    private LiveDocumentObject byCode(String code) {
        // Malformed codes fail here without a database query.
        if (code == null || !CODE.matcher(code).matches())
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        return objects.findByCodeHash(codeHash(code)).orElseThrow(
            () -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    }

    private void requireOwnedDocument(UUID ownerId, UUID documentId) {
        Attachment attachment = attachments.findById(documentId).orElseThrow(
            () -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        // Deleted documents and documents owned by someone else both count as not found.
        if (attachment.isDeleted() || !ownerId.equals(attachment.getOwnerId()))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }

    private void requireEnabled() {
        if (!enabled) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }

    /**
     * Prefers the display name over the name and replaces line breaks with spaces; for example, "
     * Ann\nLee " becomes "Ann Lee". The label is capped at 160 characters, and a missing user or
     * blank names give the fixed fallback label.
     */
    private String ownerLabel(UUID ownerId) {
        Optional<User> found = users.findById(ownerId);
        if (found.isEmpty()) return "Владелец документа";
        User user = found.get();
        for (String candidate : List.of(
            user.getDisplayName() == null ? "" : user.getDisplayName(),
            user.getName() == null ? "" : user.getName()
        )) {
            String clean = candidate.strip().replace('\n', ' ').replace('\r', ' ');
            if (!clean.isEmpty()) return clean.substring(0, Math.min(clean.length(), 160));
        }
        return "Владелец документа";
    }

    private String writeSlots(List<String> slots) {
        // Stored as null, and readSlots turns that back into an empty list.
        if (slots == null || slots.isEmpty()) return null;
        // Checked before blanks are dropped, so 101 blank entries are still rejected. Kept entries
        // are stripped and cut to 120 characters.
        if (slots.size() > 100) throw bad("too many slots");
        List<String> safe = slots.stream()
            .map(String::strip)
            .filter(s -> !s.isEmpty())
            .map(s -> s.substring(0, Math.min(120, s.length())))
            .toList();
        try { return mapper.writeValueAsString(safe); }
        catch (Exception e) { throw bad("invalid slots"); }
    }

    private List<String> readSlots(String json) {
        if (json == null || json.isBlank()) return List.of();
        // Unparseable stored JSON yields no slots instead of failing the resolve.
        try { return mapper.readValue(json, STRING_LIST); }
        catch (Exception ignored) { return List.of(); }
    }

    private String safeTarget(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.strip();
        if (value.length() > 2000) throw bad("targetUrl is too long");
        // "/pay" is accepted as relative. "//example.org/x" is not, because it has no scheme; it
        // falls through to the URI check and is rejected.
        if (value.startsWith("/") && !value.startsWith("//")) return value;
        try {
            URI uri = URI.create(value);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) return value;
        } catch (RuntimeException ignored) { }
        throw bad("targetUrl must be relative or https");
    }

    private String normalizedCurrency(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.strip().toUpperCase(Locale.ROOT);
        // For example, " usd " becomes "USD"; digits, or fewer than 3 or more than 8 letters, are
        // rejected.
        if (!value.matches("[A-Z]{3,8}")) throw bad("invalid currency");
        return value;
    }

    private static void validateQuestion(String question) {
        // The length is measured after stripping, so a question of only spaces counts as 0 and is
        // rejected.
        int length = question == null ? 0 : question.strip().length();
        if (length < 1 || length > 2000) throw bad("question must contain 1..2000 characters");
    }

    private static String bounded(String raw, int max, String field) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.strip();
        if (value.length() > max) throw bad(field + " is too long");
        return value;
    }

    private static String label(String type) {
        return switch (type) {
            case "call" -> "Позвонить мне";
            case "write" -> "Написать";
            case "book" -> "Записаться";
            case "pay" -> "Оплатить";
            case "sign" -> "Подписать";
            case "ask" -> "Спросить о документе";
            // An unknown type is shown as its raw string.
            default -> type;
        };
    }

    private String url(String code) {
        String base = publicBaseUrl == null || publicBaseUrl.isBlank()
            ? "https://app.docs.example/a" : publicBaseUrl.strip();
        // A base ending in "/" gives a single slash before the code instead of two.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/" + code;
    }

    /**
     * Produces 64 lowercase hex characters. US_ASCII is enough because byCode admits only codes
     * matching CODE.
     */
    static String codeHash(String code) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(code.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception impossible) {
            // Reached only if SHA-256 is missing, and every Java SE platform must provide it.
            throw new IllegalStateException(impossible);
        }
    }

    private static UUID uuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Unparseable input returns null; create then turns a non-blank value that gives null into
        // a 400.
        try { return UUID.fromString(raw.strip()); } catch (RuntimeException malformed) { return null; }
    }

    private static String normalized(String raw) {
        // Blank input becomes "" rather than null: create then rejects it as unsupported, and
        // action treats it as "use the object's type".
        return raw == null ? null : raw.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw bad(...)" and the
     * compiler sees the branch end.
     */
    private static ResponseStatusException bad(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }
}
