/*
 * Sends chat replies that quote another message, and returns quote snapshots for a room's
 * messages. sendQuoted validates the quoted original and the caller's access to it, then checks
 * the fragment. It delegates the actual send to liveKitController.sendMessage without the quote
 * field. Only after a successful send does it store a TalksMessageQuote row keyed by the new
 * message id, publish a room event and merge the quote into the send response. listQuotes loads
 * quote rows and their originals in batches. Both endpoints build the response through quoteDto,
 * which re-checks the stored fragment against the original's current text on every read.
 */
package com.eldanix.talks;

import com.eldanix.controller.LiveKitController;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Сквозные цитаты: ответ с цитированием сообщения чата со снимком цитаты. Сервер сохраняет,
 * какое сообщение процитировано, фрагмент и его позицию в тексте оригинала.
 *
 * <p>Выделено отдельным контроллером на пути {@code /v1/livekit/chats}; отправка идёт через
 * {@code LiveKitController.sendMessage}.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: reply with a quote")
public class TalksQuoteController {

    /**
     * Does the ordinary send, so quoted messages pass the same validation and side effects as
     * plain ones.
     */
    private final LiveKitController liveKitController;
    private final LiveKitService liveKitService;
    private final LiveKitChatMessageRepository messages;
    private final TalksMessageQuoteRepository quotes;
    private final TalksEventPublisher talksEvents;

    public TalksQuoteController(LiveKitController liveKitController,
                                LiveKitService liveKitService,
                                LiveKitChatMessageRepository messages,
                                TalksMessageQuoteRepository quotes,
                                TalksEventPublisher talksEvents) {
        this.liveKitController = liveKitController;
        this.liveKitService = liveKitService;
        this.messages = messages;
        this.quotes = quotes;
        this.talksEvents = talksEvents;
    }

    /**
     * Отправить сообщение с цитатой: обычный send плюс поле {@code quote} с {@code messageId}
     * процитированного сообщения; опциональные {@code text} (≤ 2000 символов) и
     * {@code offset} (позиция фрагмента в тексте оригинала). Удалённый оригинал или комната
     * без доступа — 404.
     */
    @PostMapping("/{roomId}/messages/quoted")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a message that quotes another one (reply with a quote)")
    public ResponseEntity<Object> sendQuoted(@PathVariable UUID roomId,
                                             @RequestBody Map<String, Object> body,
                                             @CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        Object rawQuote = body != null ? body.get("quote") : null;
        // A missing quote field, or one that is not a JSON object, is a 400 before any lookup.
        if (!(rawQuote instanceof Map<?, ?> quote)) return bad("Quote is required", "QUOTE_REQUIRED");
        UUID quotedId = TalksChatStateController.parseUuid(quote.get("messageId"));
        if (quotedId == null) return bad("Quote messageId is required", "QUOTE_REQUIRED");
        LiveKitChatMessage original = messages.findById(quotedId).orElse(null);
        // A deleted original returns the same 404 as an absent one, so the response does not tell
        // the two apart.
        if (original == null || original.isDeleted()) return quoteNotFound();
        LiveKitRoom quotedRoom = liveKitService.findRoomById(original.getRoomId()).orElse(null);
        // The original may live in another room, so access is checked on the original's room, not
        // only on roomId; no access also gives 404.
        if (quotedRoom == null || !liveKitService.canAccessRoom(me, quotedRoom)) return quoteNotFound();

        // A blank or non-string text counts as no fragment.
        String quoteText = (quote.get("text") instanceof String s && !s.isBlank()) ? s : null;
        // The limit is in UTF-16 chars: a 2500-char fragment keeps its first 2000.
        if (quoteText != null && quoteText.length() > MAX_QUOTE_CHARS) {
            quoteText = quoteText.substring(0, MAX_QUOTE_CHARS);
        }
        // Any JSON number is accepted and truncated by intValue, e.g. 3.7 becomes 3; a non-number
        // means no offset.
        Integer offset = quote.get("offset") instanceof Number n ? n.intValue() : null;
        // A fragment not found in the original becomes text=null and offset=null, but the send
        // still goes ahead with a quote row holding no fragment.
        Quote checked = checkQuote(original.getMessage(), quoteText, offset);
        quoteText = checked.text();
        offset = checked.offset();

        // Обычная отправка, затем привязываем цитату.
        Map<String, Object> sendBody = new LinkedHashMap<>(body);
        // Works on a copy so the caller's body is untouched, and sendMessage sees a plain message
        // body.
        sendBody.remove("quote");
        ResponseEntity<Object> sent = liveKitController.sendMessage(roomId, sendBody, currentUser);
        // If the send failed or its body is not a map, nothing is stored and the send's own
        // response is returned.
        if (!sent.getStatusCode().is2xxSuccessful() || !(sent.getBody() instanceof Map<?, ?> dto)) {
            return sent;     // ответ отправки — как есть
        }
        UUID messageId = TalksChatStateController.parseUuid(dto.get("id"));
        // Without a parseable id the message has already been sent, but no quote is attached.
        if (messageId == null) return sent;

        // quotedRoomId comes from the original, so it can differ from roomId when a message from
        // another room is quoted.
        TalksMessageQuote row = quotes.save(TalksMessageQuote.builder()
                .messageId(messageId).roomId(roomId).quotedMessageId(quotedId)
                .quotedRoomId(original.getRoomId()).quoteText(quoteText).quoteOffset(offset)
                .createdAt(new Date()).build());

        // Событие цитаты — в комнату.
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // The event carries only ids; clients fetch the snapshot through listQuotes.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("roomId", roomId.toString());
        event.put("messageId", messageId.toString());
        event.put("quotedMessageId", quotedId.toString());
        talksEvents.toRoom(QUOTE_EVENT, room, event);

        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are turned into strings because the DTO is typed Map<?, ?>.
        dto.forEach((k, v) -> out.put(String.valueOf(k), v));    // копия DTO отправленного сообщения
        // visible is true because the original's existence and room access were checked at the
        // start.
        out.put("quote", quoteDto(row, original, /*visible*/ true));
        // Keeps the status the send returned instead of forcing 200.
        return ResponseEntity.status(sent.getStatusCode()).body(out);
    }

    /**
     * Цитаты, относящиеся к запрошенным сообщениям комнаты (батч по списку ids). Ids без цитат
     * просто не попадают в ответ; если оригинал не найден или к его комнате нет доступа —
     * {@code original=null}.
     */
    @GetMapping("/{roomId}/quotes")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Quotes of the given messages of a chat")
    public ResponseEntity<Object> listQuotes(@PathVariable UUID roomId,
                                             @RequestParam(name = "messageIds", required = false) List<String> messageIds,
                                             @CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
        if (room.isEmpty()) return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
        // Unlike sendQuoted, a missing room (404) and a denied room (403) are reported apart here.
        if (!liveKitService.canAccessRoom(me, room.get()))
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));

        // Accepts repeated params and comma-separated lists, e.g. messageIds=a,b&messageIds=a
        // gives {a, b}; unparseable parts are dropped silently and order is kept.
        Set<UUID> ids = new LinkedHashSet<>();
        if (messageIds != null) {
            for (String raw : messageIds) {
                for (String part : raw.split(",")) {
                    UUID id = TalksChatStateController.parseUuid(part);
                    if (id != null) ids.add(id);
                }
            }
        }
        // The limit applies after parsing and dedup, so 150 raw entries that collapse to 100
        // distinct ids pass.
        if (ids.size() > MAX_IDS) return bad("Too many messages", "TOO_MANY_MESSAGES");
        if (ids.isEmpty()) return ResponseEntity.ok(Map.of("items", List.of()));

        // Filtering by roomId keeps out quote rows of messages in other rooms even if their ids
        // are requested.
        List<TalksMessageQuote> rows = quotes.findByRoomIdAndMessageIdIn(roomId, ids);
        Set<UUID> originalIds = new LinkedHashSet<>();
        rows.forEach(row -> originalIds.add(row.getQuotedMessageId()));
        Map<UUID, LiveKitChatMessage> originals = new HashMap<>();
        // One batch query for all originals; ids it does not return stay absent from the map and
        // give original=null.
        messages.findAllById(originalIds).forEach(m -> originals.put(m.getId(), m));
        Map<UUID, Boolean> accessByRoom = new HashMap<>();
        // Seeds the per-room access cache so the current room is not looked up again.
        accessByRoom.put(roomId, true);     // цитируемое в своей комнате — уже проверено выше

        List<Map<String, Object>> items = new ArrayList<>();
        for (TalksMessageQuote r : rows) {
            LiveKitChatMessage original = originals.get(r.getQuotedMessageId());
            // computeIfAbsent looks each other room up once per request; a room that is not found
            // counts as no access.
            boolean visible = original != null && accessByRoom.computeIfAbsent(original.getRoomId(),
                    rid -> liveKitService.findRoomById(rid).map(qr -> liveKitService.canAccessRoom(me, qr)).orElse(false));
            // Rows are kept even when the original is hidden, so each quoted message id with a row
            // still appears.
            items.add(quoteDto(r, original, visible));
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    // ── сериализация и проверка цитаты ──────────────────────────────────────────────────────────

    /** Снимок цитаты для ответа сервера. */
    static Map<String, Object> quoteDto(TalksMessageQuote r, LiveKitChatMessage original, boolean visible) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messageId", r.getMessageId().toString());
        m.put("quotedMessageId", r.getQuotedMessageId().toString());
        m.put("quotedRoomId", r.getQuotedRoomId().toString());
        // Фрагмент сверяется с текущим текстом оригинала; без текста оригинала — сохранённый
        // снимок как есть.
        Quote checked = original != null && original.getMessage() != null
                ? checkQuote(original.getMessage(), r.getQuoteText(), r.getQuoteOffset())
                : new Quote(r.getQuoteText(), r.getQuoteOffset());
        // Can be null on read even if a fragment was stored, when the original has since been
        // edited and no longer contains it.
        m.put("quoteText", checked.text());
        m.put("quoteOffset", checked.offset());
        // The key is always present, with null when the original is missing or its room is not
        // accessible.
        if (original == null || !visible) {
            m.put("original", null);
        } else {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("senderId", original.getSenderId() != null ? original.getSenderId().toString() : null);
            o.put("senderName", original.getSenderName());
            o.put("messageType", original.getMessageType());
            // A deleted original still shows sender and time, but no text.
            o.put("text", original.isDeleted() ? null : preview(original.getMessage()));
            o.put("createdAt", original.getCreatedAt());
            o.put("deleted", original.isDeleted());
            m.put("original", o);
        }
        return m;
    }

    /** Фрагмент цитаты после сверки с текстом оригинала. {@code text=null} → фрагмент отвергнут. */
    record Quote(String text, Integer offset) {}

    /**
     * Сверяет отправленный клиентом фрагмент с текстом оригинала. Совпадение с указанной
     * позицией принимается как есть; иначе ищем {@code quoteText} как подстроку и берём её
     * позицию; если совпадает только с нормализованными пробелами — фрагмент без позиции;
     * не нашли — {@code quoteText=null, quoteOffset=null}.
     */
    static Quote checkQuote(String originalText, String quoteText, Integer offset) {
        // Missing fragment or missing original text rejects the fragment.
        if (quoteText == null || originalText == null) return new Quote(null, null);
        // Original "hello world", text "world", offset 6 is accepted as is; an offset past the end
        // makes startsWith return false rather than throw.
        if (offset != null && offset >= 0 && originalText.startsWith(quoteText, offset)) {
            return new Quote(quoteText, offset);
        }
        // With a wrong offset, the first occurrence wins: for "a b a" and text "a" with offset 3
        // it is taken; with offset 1 the result is offset 0.
        int at = originalText.indexOf(quoteText);
        if (at >= 0) return new Quote(quoteText, at);
        // Whitespace-only differences, e.g. "hello\n  world" against "hello world", keep the
        // client's text but drop the offset, since its position in the original is unknown.
        String norm = quoteText.replaceAll("\\s+", " ").strip();
        if (!norm.isEmpty() && originalText.replaceAll("\\s+", " ").contains(norm)) {
            return new Quote(quoteText, null);
        }
        // Neither an exact nor a normalized match was found.
        return new Quote(null, null);
    }

    /** Предпросмотр оригинала для плашки: однострочно и по кодпоинтам. */
    static String preview(String text) {
        if (text == null) return null;
        // Collapses line breaks and runs of spaces so the preview fits on one line.
        String one = text.replaceAll("\\s+", " ").strip();
        // Counts and cuts by code points so surrogate pairs are not split: 250 code points give
        // the first 200 plus "…".
        return one.codePointCount(0, one.length()) <= ORIGINAL_PREVIEW_CHARS
                ? one
                : one.substring(0, one.offsetByCodePoints(0, ORIGINAL_PREVIEW_CHARS)) + "…";
    }

    /**
     * Shared by every 404 in sendQuoted.
     */
    private static ResponseEntity<Object> quoteNotFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Quoted message not found", "QUOTE_NOT_FOUND"));
    }

    /**
     * Builds the 400 body with the error code clients branch on.
     */
    private static ResponseEntity<Object> bad(String message, String code) {
        return ResponseEntity.badRequest().body(new ApiErrorResponse(false, message, code));
    }

    /** Тип события цитаты. */
    static final String QUOTE_EVENT = "talks_message_quote";

    /** Лимит батч-запроса цитат по идентификаторам сообщений. */
    static final int MAX_IDS = 100;

    /** Лимит длины фрагмента цитаты в символах. */
    static final int MAX_QUOTE_CHARS = 2000;

    /** Длина предпросмотра оригинала в кодпоинтах. */
    static final int ORIGINAL_PREVIEW_CHARS = 200;
}
