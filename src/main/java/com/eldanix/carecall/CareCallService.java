/*
 * Handles a user's answer to the care call: it takes typed text or an uploaded audio clip, turns
 * the audio into text, parses food entries and an optional weight, and appends them to the
 * spreadsheet diary of the user's "mama" card. accept first checks for an idempotency receipt,
 * requires an active card with a diary, closes the ringing call, then gets the text and parses it.
 * It then either writes the diary or only marks the call answered. The answer is stored as JSON
 * under the key so a retry replays it. pickup uses the same receipt store with scoped keys and an
 * empty marker.
 */
package com.eldanix.carecall;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.cards.CardAnalytics;
import com.eldanix.cards.CardTexts;
import com.eldanix.cards.CardZones;
import com.eldanix.cards.UserCardState;
import com.eldanix.cards.UserCardStateId;
import com.eldanix.cards.UserCardStateRepository;
import com.eldanix.model.Attachment;
import com.eldanix.model.User;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Принимает ответ пользователя голосом или текстом, разбирает его и
 * дописывает найденные записи в файл дневника карточки {@code mama}.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CareCallService {

    private static final Logger log = LoggerFactory.getLogger(CareCallService.class);

    /**
     * Content type given to the rewritten diary file, which is handled as an xlsx workbook.
     */
    private static final String XLSX =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Default audio size cap: 4 × 1024 × 1024 = 4,194,304 bytes, the same number as the property
     * default below.
     */
    static final long DEFAULT_MAX_AUDIO_BYTES = 4L * 1024 * 1024;
    /**
     * Typed answers longer than this keep only their first 2,000 characters after trimming.
     */
    static final int MAX_TEXT_CHARS = 2_000;
    /**
     * Receipts older than 14 days are deleted each time a new receipt is saved.
     */
    private static final Duration RECEIPT_TTL = Duration.ofDays(14);

    /** Что попало в дневник: значения из записанной строки. */
    public record Saved(String meal, String product, double grams, double kcal) {}

    /** Итог ответа: что записано и фраза для пользователя. */
    public record Answer(List<Saved> saved, String text) {}

    /**
     * Отказ с HTTP-статусом, кодом для клиента и текстом для пользователя.
     */
    public static final class Refusal extends RuntimeException {
        private final HttpStatus status;
        private final String code;
        private final String text;
        public Refusal(HttpStatus status, String code, String text) {
            // The code doubles as the exception message, so logs show the machine code rather than
            // the user text.
            super(code); this.status = status; this.code = code; this.text = text;
        }
        public HttpStatus status() { return status; }
        public String code() { return code; }
        public String text() { return text; }
    }

    private final CareAudioTranscriber transcriber;
    private final DiaryAiParser ai;
    private final UserRepository users;
    private final UserCardStateRepository states;
    private final AttachmentRepository attachmentRepository;
    private final AttachmentService attachments;
    private final CareAnswerReceiptRepository receipts;
    private final ObjectMapper json;
    private final Clock clock;
    /**
     * Package-private so it can be set directly; setMaxAudioBytes replaces it from configuration.
     */
    long maxAudioBytes = DEFAULT_MAX_AUDIO_BYTES;
    /**
     * Each optional collaborator stays null when no such bean exists, and every use below checks
     * for null first.
     */
    @Autowired(required = false)
    CardZones zones;
    @Autowired(required = false)
    private CardAnalytics analytics;
    @Autowired(required = false)
    SystemMamaService mama;

    /**
     * Production constructor; timestamps and the diary date come from the system UTC clock, with
     * the user's zone applied later in persist.
     */
    @Autowired
    public CareCallService(CareAudioTranscriber transcriber, DiaryAiParser ai,
                           UserRepository users, UserCardStateRepository states,
                           AttachmentRepository attachmentRepository, AttachmentService attachments,
                           CareAnswerReceiptRepository receipts, ObjectMapper json) {
        this(transcriber, ai, users, states, attachmentRepository, attachments, receipts, json,
                Clock.systemUTC());
    }

    /**
     * Takes the clock explicitly so the answered-at time, receipt times and diary date can be
     * fixed.
     */
    CareCallService(CareAudioTranscriber transcriber, DiaryAiParser ai,
                    UserRepository users, UserCardStateRepository states,
                    AttachmentRepository attachmentRepository, AttachmentService attachments,
                    CareAnswerReceiptRepository receipts, ObjectMapper json, Clock clock) {
        this.transcriber = transcriber;
        this.ai = ai;
        this.users = users;
        this.states = states;
        this.attachmentRepository = attachmentRepository;
        this.attachments = attachments;
        this.receipts = receipts;
        this.json = json;
        this.clock = clock;
    }

    /**
     * Keeps the value only when it parses to a positive long: "0" or "-5" leave the current limit
     * unchanged, while text such as "4MB" resets it to the 4 MiB default. Null becomes an empty
     * string, which fails to parse and also falls back to the default.
     */
    @Value("${layers.cards.care-call.max-audio-bytes:4194304}")
    void setMaxAudioBytes(String value) {
        try {
            long parsed = Long.parseLong(value == null ? "" : value.trim());
            if (parsed > 0) maxAudioBytes = parsed;
        } catch (NumberFormatException ignored) {
            maxAudioBytes = DEFAULT_MAX_AUDIO_BYTES;
        }
    }

    /**
     * Audio-only shortcut with no typed text and no idempotency key, so every call is processed
     * and no receipt is stored.
     */
    public Answer accept(UUID userId, MultipartFile audio) throws IOException {
        return accept(userId, audio, null, null);
    }
    /** Принимает аудио или уже набранный текст; непустой текст имеет приоритет над аудио. */
    public Answer accept(UUID userId, MultipartFile audio, String typedText, String idempotencyKey) throws IOException {
        // Повтор с тем же ключом возвращает ранее сохранённый ответ:
        // аудио не распознаётся повторно, а файл дневника не дописывается дважды.
        String key = normalizeKey(idempotencyKey);
        // The lookup happens before the user and card checks, so a replay succeeds even if the
        // card has since become inactive.
        if (key != null) {
            Optional<CareAnswerReceipt> previous = receipts.findById(new CareAnswerReceiptId(userId, key));
            if (previous.isPresent()) return json.readValue(previous.get().getResponseJson(), Answer.class);
        }
        // A missing user ends with NoSuchElementException from orElseThrow, not a Refusal.
        User user = users.findById(userId).orElseThrow();
        String lang = user.getLang();
        // Throws a 409 Refusal unless the card is active and has a diary file, before any audio is
        // read.
        UserCardState state = readyState(user);
        // Звонок закрывается до разбора, чтобы дальнейшие ошибки не оставили его звонящим.
        closeRinging(userId);
        // Non-blank typed text wins over audio, which is then never inspected; the text is trimmed
        // and capped, so a 2,500-character message keeps its first 2,000 characters.
        String transcript = typedText == null || typedText.isBlank()
                ? transcribe(user, audio)
                : typedText.trim().substring(0, Math.min(MAX_TEXT_CHARS, typedText.trim().length()));
        // The AI parser returns an Optional; when it is empty, the local parser over the food
        // catalog produces the result instead.
        DiaryParser.Result parsed = ai.parse(transcript, userId)
                .orElseGet(() -> new DiaryParser(FoodCatalog.load()).parse(transcript));
        Answer answer;
        // Nothing recognised: the call is still marked answered, but the diary file is left
        // untouched.
        if (parsed.isEmpty()) {
            answer = markAnswered(user, state, new Answer(List.of(),
                    CardTexts.get(lang, "mama.saved.nothing")));
        } else {
            answer = persist(user, state, parsed);
        }
        // The receipt is written only after a successful answer; a Refusal or IOException above
        // skips it, so a retry with the same key runs again.
        remember(userId, key, answer);
        return answer;
    }

    /**
     * Card state is keyed by user id and the literal card id "mama". Missing state, any state
     * other than "active" or no bundle file all give the same card_not_active refusal.
     */
    private UserCardState readyState(User user) {
        UserCardState state = states.findById(new UserCardStateId(user.getId(), "mama"))
                .orElse(null);
        if (state == null || !"active".equals(state.getState()) || state.getBundleFileId() == null) {
            throw new Refusal(HttpStatus.CONFLICT, "card_not_active",
                    CardTexts.get(user.getLang(), "day.empty.line1"));
        }
        return state;
    }
    /**
     * Checks run in a fixed order: emptiness (400), size against maxAudioBytes (413), then content
     * type (415). Only then is the upload copied to a temporary file for the transcriber.
     */
    private String transcribe(User user, MultipartFile audio) throws IOException {
        String lang = user.getLang();
        if (audio == null || audio.isEmpty()) {
            throw new Refusal(HttpStatus.BAD_REQUEST, "audio_required",
                    CardTexts.get(lang, "mama.screen.retry"));
        }
        if (audio.getSize() > maxAudioBytes) {
            throw new Refusal(HttpStatus.PAYLOAD_TOO_LARGE, "audio_too_large",
                    CardTexts.get(lang, "mama.oneTap.hint"));
        }
        if (!audioType(audio.getContentType())) {
            throw new Refusal(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "audio_type",
                    CardTexts.get(lang, "mama.screen.retry"));
        }
        // The temporary file keeps the upload's extension when it is 1–5 lowercase letters or
        // digits, otherwise .audio; see suffix.
        Path temporary = Files.createTempFile("care-call-", suffix(audio.getOriginalFilename()));
        try {
            try (InputStream in = audio.getInputStream()) {
                Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            // A blank result is a 422 refusal; Refusals thrown here pass through, since only
            // Unavailable is caught below.
            String text = transcriber.transcribe(temporary, lang, user.getId());
            if (text == null || text.isBlank()) {
                throw new Refusal(HttpStatus.UNPROCESSABLE_ENTITY, "nothing_heard",
                        CardTexts.get(lang, "mama.screen.retry"));
            }
            return text;
        } catch (CareAudioTranscriber.Unavailable e) {
            log.warn("Care-call recognition unavailable. userId={} cause={}",
                    user.getId(),
                    e.getCause() == null ? "-" : e.getCause().getClass().getSimpleName());
            throw new Refusal(HttpStatus.SERVICE_UNAVAILABLE, "stt_unavailable",
                    CardTexts.get(lang, "mama.saved.nothing"));
        } finally {
            // Runs on every path, refusals included, so the temporary copy does not outlive the
            // request.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Closes the ringing call once per idempotency key; without a key it closes on every call.
     */
    public void pickup(UUID userId, String idempotencyKey) {
        // Повтор с уже записанным ключом ничего не делает и не закрывает звонок ещё раз.
        String key = scopedKey("pickup", idempotencyKey);
        // Keys get a "pickup:" prefix through scopedKey and are stored with a "{}" marker instead
        // of an answer.
        if (key != null && receipts.findById(new CareAnswerReceiptId(userId, key)).isPresent()) return;
        closeRinging(userId);
        rememberMarker(userId, key);
    }

    /** Закрывает текущий звонок карточки, если сервис mama подключён; ошибки игнорируются. */
    private void closeRinging(UUID userId) {
        if (mama == null) return;
        try { mama.closeRinging(userId); } catch (Exception ignored) {
            log.debug("Care ring was already closed for {}", userId);
        }
    }

    /**
     * Used when parsing found nothing: resets attempts to zero, stamps the answer time and records
     * analytics with zero entries, without opening the diary.
     */
    private Answer markAnswered(User user, UserCardState state, Answer answer) {
        state.setLastAnsweredAt(Date.from(clock.instant()));
        state.setCallAttempts(0);
        states.save(state);
        if (analytics != null) analytics.record(user.getId(), "mama_call_answered", Map.of("entries", 0));
        return answer;
    }
    /**
     * Loads the diary bytes of the card's bundle file and builds one row per parsed item, stamped
     * with the user's local date and minute. It appends those rows and any weight, writes the
     * bytes back into the same attachment, then resets the call counters.
     */
    private Answer persist(User user, UserCardState state, DiaryParser.Result parsed) throws IOException {
        String lang = CardTexts.lang(user.getLang());
        Attachment file = attachmentRepository.findById(state.getBundleFileId()).orElse(null);
        byte[] book = file == null ? null : attachments.loadAttachmentContent(file.getId()).orElse(null);
        if (file == null || book == null) {
            // Без привязанного к карточке дневника записывать некуда.
            throw new Refusal(HttpStatus.CONFLICT, "diary_missing",
                    CardTexts.get(lang, "day.empty.line2"));
        }
        // The zone comes from the CardZones bean when present, otherwise from its static fallback,
        // so date and time follow the user's local day.
        ZoneId zone = zones != null ? zones.of(user) : CardZones.resolveWithoutNode(user);
        LocalDateTime now = LocalDateTime.now(clock.withZone(zone));
        LocalDate date = now.toLocalDate();
        // Seconds and nanos are zeroed so LocalTime.toString gives minute precision, for example
        // 08:05 rather than 08:05:37.123.
        LocalTime time = now.toLocalTime().withSecond(0).withNano(0);
        List<DiaryBook.Entry> entries = new ArrayList<>();
        List<Saved> saved = new ArrayList<>();
        for (DiaryParser.Item item : parsed.items()) {
            // A matched catalog food supplies its display name in the normalized language;
            // otherwise the name as parsed is used.
            String product = item.food() != null ? item.food().displayName(lang) : item.name();
            // The meal label is localized by CareCallTexts.meal, so rows carry words such as Lunch
            // or Обед rather than enum names.
            DiaryBook.Entry entry = new DiaryBook.Entry(
                    date.toString(), time.toString(), CareCallTexts.meal(lang, item.meal()),
                    product, item.grams(), item.kcal(), item.protein(), item.fat(), item.carbs(),
                    item.source());
            entries.add(entry);
            // The reply echoes the meal, product, grams and kcal as written to the row, not the
            // raw parsed item.
            saved.add(new Saved(entry.meal(), entry.food(), entry.grams(), entry.kcal()));
        }
        byte[] updated = DiaryBook.appendEntries(book, entries);
        // Weight is appended to the already updated bytes, so entries and weight land in one
        // write.
        if (parsed.weightKg() != null) {
            updated = DiaryBook.appendWeight(updated, date.toString(), parsed.weightKg(), lang);
        }
        // Перезаписываем содержимое того же файла дневника.
        attachments.replaceAttachmentContent(file,
                new InMemoryMultipartFile("file", file.getOriginalFileName(), XLSX, updated),
                user.getId(), UUID.nameUUIDFromBytes(("care-call:" + user.getId()).getBytes(StandardCharsets.UTF_8)));
        // State is saved only after the diary write, so a failed write leaves the attempts and
        // answered time as they were.
        state.setLastAnsweredAt(Date.from(clock.instant()));
        state.setCallAttempts(0);
        states.save(state);
        // Two events are recorded: one with the entry count and file id, and the generic answered
        // event that markAnswered also sends.
        if (analytics != null) {
            analytics.record(user.getId(), "mama_answer_saved",
                    Map.of("entries", saved.size(), "fileId", file.getId().toString()));
            analytics.record(user.getId(), "mama_call_answered", Map.of());
        }
        // В ответе перечисляются только названия продуктов.
        String items = String.join(", ", saved.stream().map(Saved::product).filter(v -> !v.isBlank()).toList());
        // Blank product names are dropped; if none remain, the generic done text replaces the item
        // list. For example, products "oatmeal" and "" give "oatmeal" in mama.saved.title.
        String text = items.isEmpty() ? CardTexts.get(lang, "mama.screen.done")
                : CardTexts.get(lang, "mama.saved.title", Map.of("items", items));
        return new Answer(saved, text);
    }
    /**
     * Stores the answer as JSON under the unscoped key, then purges receipts older than
     * RECEIPT_TTL; with no key nothing is stored.
     */
    private void remember(UUID userId, String key, Answer answer) {
        if (key == null) return;
        try {
            CareAnswerReceipt receipt = new CareAnswerReceipt();
            receipt.setUserId(userId); receipt.setIdempotencyKey(key);
            receipt.setResponseJson(json.writeValueAsString(answer));
            receipt.setCreatedAt(Date.from(clock.instant()));
            receipts.save(receipt);
            receipts.deleteOlderThan(Date.from(clock.instant().minus(RECEIPT_TTL)));
        } catch (Exception e) {
            // Сбой записи квитанции не должен обрушить уже
            // завершённое сохранение; ответ вернётся как обычный успешный.
            log.warn("Care answer receipt not stored. userId={}", userId);
        }
    }
    /**
     * Same storage as remember but with a "{}" body, since pickup has no answer to replay and only
     * the receipt's presence matters.
     */
    private void rememberMarker(UUID userId, String key) {
        if (key == null) return;
        try {
            CareAnswerReceipt receipt = new CareAnswerReceipt();
            receipt.setUserId(userId); receipt.setIdempotencyKey(key);
            receipt.setResponseJson("{}");
            receipt.setCreatedAt(Date.from(clock.instant()));
            receipts.save(receipt);
            receipts.deleteOlderThan(Date.from(clock.instant().minus(RECEIPT_TTL)));
        } catch (Exception e) {
            // Потеря маркера не должна помешать уже завершённому закрытию входящего звонка.
            log.warn("Care pickup receipt not stored. userId={}", userId);
        }
    }

    /**
     * Prefixes the normalized key with the scope and cuts the result to 128 characters, so the
     * prefix uses up room: a 128-character key becomes "pickup:" plus its first 121 characters.
     */
    static String scopedKey(String scope, String value) {
        String key = normalizeKey(value);
        if (key == null) return null;
        String scoped = scope + ":" + key;
        return scoped.substring(0, Math.min(128, scoped.length()));
    }
    /**
     * Trims the key; null or blank becomes null, meaning no idempotency, and anything longer than
     * 128 characters keeps its first 128.
     */
    static String normalizeKey(String value) {
        if (value == null) return null;
        String key = value.trim();
        if (key.isEmpty()) return null;
        return key.length() > 128 ? key.substring(0, 128) : key;
    }

    /**
     * Missing or blank content types are accepted; otherwise it checks the prefix, ignoring case,
     * so "Audio/OGG" and "video/webm;codecs=opus" pass while "text/plain" does not.
     */
    static boolean audioType(String contentType) {
        if (contentType == null || contentType.isBlank()) return true;
        String type = contentType.toLowerCase(Locale.ROOT);
        return type.startsWith("audio/") || type.startsWith("video/mp4")
                || type.startsWith("video/webm") || type.startsWith("application/octet-stream");
    }
    /**
     * Uses the lowercased text after the last dot only if it is 1–5 letters or digits: "Voice.M4A"
     * gives ".m4a", while "note.mpeg-4" or a name without a dot gives ".audio".
     */
    static String suffix(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.matches("[a-z0-9]{1,5}") ? "." + ext : ".audio";
    }
}
