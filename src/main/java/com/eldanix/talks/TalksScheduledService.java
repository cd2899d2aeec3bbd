package com.eldanix.talks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.controller.LiveKitController;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Отложенные сообщения в Talks — серверный воркер.
 *
 * Живёт ТОЛЬКО в серверной сборке (@{@link Profile} "!desktop"). Расписание
 * хранится в строке таблицы, а не в таймере в памяти.
 *
 * Состояния строки: pending → sending → sent | failed.
 *
 * КАК ОТПРАВЛЯЕТСЯ: через {@link LiveKitController#sendMessage} — тот же путь,
 * что и у обычного сообщения. Автором подставляется сам пользователь через
 * {@link UserPrincipal#create(com.eldanix.model.User)}.
 */
@Service
@Profile("!desktop")
public class TalksScheduledService {

    private static final Logger log = LoggerFactory.getLogger(TalksScheduledService.class);

    static final String EVENT = "talks_scheduled";

    /** Сколько сообщений забираем за один проход. */
    static final int BATCH = 50;

    /**
     * Сколько строка может быть в «sending» до того, как считаем её
     * брошенной и возвращаем в pending.
     */
    static final long STUCK_MS = 120_000L;

    private final TalksScheduledMessageRepository repo;
    private final LiveKitService liveKitService;
    private final LiveKitController liveKitController;
    private final UserRepository userRepository;
    private final TalksEventPublisher talksEvents;
    private final JdbcTemplate jdbc;
    private final ObjectMapper objectMapper;

    public TalksScheduledService(TalksScheduledMessageRepository repo,
                                 LiveKitService liveKitService,
                                 @Lazy LiveKitController liveKitController,
                                 UserRepository userRepository,
                                 TalksEventPublisher talksEvents,
                                 JdbcTemplate jdbc,
                                 ObjectMapper objectMapper) {
        this.repo = repo;
        this.liveKitService = liveKitService;
        this.liveKitController = liveKitController;
        this.userRepository = userRepository;
        this.talksEvents = talksEvents;
        this.jdbc = jdbc;
        this.objectMapper = objectMapper;
    }

    /**
     * Забрать пачку «уже пора» за один атомарный UPDATE ... RETURNING.
     * Несколько воркеров не возьмут одну строку дважды (SKIP LOCKED), а
     * порядок по send_at даёт очерёдность. Состояние там же переезжает
     * pending → sending.
     *
     * Строка, застрявшая в 'sending', вернётся в пул через
     * {@link #requeueStuck()}.
     */
    public List<UUID> claimDue() {
        // Both parameters are the current time, read separately: the first stamps updated_at, the
        // second is the cutoff for send_at. At most BATCH (50) of the earliest due rows move to
        // 'sending' per call. The returned id text is trimmed before parsing.
        return jdbc.query(
                "UPDATE talks_scheduled_message"
                        + " SET state = 'sending', updated_at = ?"
                        + " WHERE id IN ("
                        + "   SELECT id FROM talks_scheduled_message"
                        + "   WHERE state = 'pending' AND send_at <= ?"
                        + "   ORDER BY send_at ASC"
                        + "   LIMIT " + BATCH
                        + "   FOR UPDATE SKIP LOCKED"
                        + ")"
                        + " RETURNING id",
                (rs, i) -> UUID.fromString(rs.getString(1).trim()),
                new Timestamp(System.currentTimeMillis()),
                new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Вернуть в пул «застрявшие» в 'sending'. Условие
     * {@code updated_at < now - STUCK_MS} отсекает то, что в работе прямо
     * сейчас.
     */
    public int requeueStuck() {
        // The cutoff is now minus STUCK_MS. A row marked 'sending' at time T returns to 'pending'
        // only on a call made after T + 120 s. When it is delivered again, it is sent with the
        // same clientMessageId.
        return jdbc.update(
                "UPDATE talks_scheduled_message"
                        + " SET state = 'pending', updated_at = ?"
                        + " WHERE state = 'sending' AND updated_at < ?",
                new Timestamp(System.currentTimeMillis()),
                new Timestamp(System.currentTimeMillis() - STUCK_MS));
    }

    /**
     * Доставить одну строку. Каждый исход — отдельное помеченное состояние,
     * не только «получилось», но и «не вышло»: иначе упавшее отправлялось бы
     * снова и снова.
     */
    public TalksScheduledMessage deliver(UUID id) {
        // A missing row returns null without any state change.
        TalksScheduledMessage row = repo.findById(id).orElse(null);
        // Only a row in 'sending' is delivered. Any other state is returned untouched, so 'failed'
        // and 'sent' rows are never retried here.
        if (row == null || !"sending".equals(row.getState())) {
            return row; // уже отменили, или другой проход успел раньше
        }
        try {
            // Любое исключение ниже помечает строку failed, а не оставляет её
            // в 'sending'.
            LiveKitRoom room = liveKitService.findRoomById(row.getRoomId()).orElse(null);
            if (room == null || room.isDeleted()) {
                return fail(row, "room_gone");
            }
            User user = userRepository.findById(row.getAuthorId()).orElse(null);
            if (user == null || user.isDeletedOrAccessDisabled()) {
                // Автора удалили или отключили после постановки — говорим об
                // этом прямо, а не молча не шлём.
                return fail(row, "author_gone");
            }
            // Права проверяются заново в момент отправки, а не берутся из
            // момента постановки.
            if (!liveKitService.canAccessRoom(user.getId(), room)
                    || !liveKitService.canPublishInRoom(room, user.getId())) {
                // Access and publish rights are both required. Failing either gives the same code.
                return fail(row, "right_required");
            }

            Map<String, Object> body = sendBody(row);
            UserPrincipal principal = UserPrincipal.create(user);
            ResponseEntity<Object> res = sendAs(principal, row.getRoomId(), body);

            // Success needs a 2xx status and a Map body. A 2xx with any other body falls through
            // and fails, for example as "send_200".
            if (res.getStatusCode().is2xxSuccessful() && res.getBody() instanceof Map<?, ?> dto) {
                row.setState("sent");
                // The controller's returned "id" is stored as the id of the message actually
                // created.
                row.setSentMessageId(TalksChatStateController.parseUuid(dto.get("id")));
                row.setErrorCode(null);
                row.setUpdatedAt(new Date());
                repo.save(row);
                publish(row);
                return row;
            }
            // The controller's own error code wins. Otherwise the code is built from the status,
            // for example "send_403".
            String code = res.getBody() instanceof ApiErrorResponse err
                    && err.getCode() != null ? err.getCode() : "send_" + res.getStatusCode().value();
            return fail(row, code);
        } catch (RuntimeException e) {
            log.warn("Отложенное сообщение не ушло. id={} error={}", id, e.toString());
            return fail(row, "send_error");
        }
    }

    /**
     * Отправка от имени автора. Фоновый поток не заходит в запрос, поэтому
     * ставим в {@link SecurityContextHolder} принципал автора. Прежний
     * контекст после возвращаем, а если его не было — очищаем.
     */
    ResponseEntity<Object> sendAs(UserPrincipal principal, UUID roomId, Map<String, Object> body) {
        // The previous context is restored only when it carried an authentication. Otherwise the
        // thread is left with a cleared context, so the author's principal never outlives this
        // call.
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        // Credentials are null. The token is built with authorities, so it counts as
        // authenticated.
        ctx.setAuthentication(new UsernamePasswordAuthenticationToken(
                principal, null, principal.getAuthorities()));
        SecurityContextHolder.setContext(ctx);
        try {
            // The principal is also passed directly, as well as through the context.
            return liveKitController.sendMessage(roomId, body, principal);
        } finally {
            if (previous != null && previous.getAuthentication() != null) {
                SecurityContextHolder.setContext(previous);
            } else {
                SecurityContextHolder.clearContext();
            }
        }
    }

    /**
     * Тело, которое уйдёт в контроллер: сохранённое тело плюс
     * {@code clientMessageId}, {@code replyToId} и вложения из колонок строки.
     */
    Map<String, Object> sendBody(TalksScheduledMessage row) {
        // Copied into a mutable map because parseBody may return an immutable empty map.
        Map<String, Object> body = new LinkedHashMap<>(parseBody(row.getBodyJson()));

        // clientMessageId — ключ идемпотентности: повторная доставка той же
        // строки идёт с тем же ключом.
        body.put("clientMessageId", "sched:" + row.getId());

        // Ответ из колонки, иначе корень треда.
        UUID replyTo = row.getReplyToId() != null ? row.getReplyToId() : row.getThreadRootId();
        if (replyTo != null) {
            body.put("replyToId", replyTo.toString());
        }

        // Вложения из колонки добавляются к тем, что уже есть в теле, без
        // дублей и с сохранением порядка.
        List<String> files = attachmentIdList(row);
        if (!files.isEmpty()) {
            LinkedHashSet<String> all = new LinkedHashSet<>();
            // Example: body ["a","b"] and column "b,c" give ["a","b","c"]. A non-list
            // attachmentIds in the body is replaced by the column list. Null entries are dropped.
            if (body.get("attachmentIds") instanceof List<?> old) {
                for (Object v : old) {
                    if (v != null) all.add(String.valueOf(v));
                }
            }
            all.addAll(files);
            body.put("attachmentIds", new ArrayList<>(all));
        }
        return body;
    }

    /** Id вложений из «a,b,c» в список. */
    static List<String> attachmentIdList(TalksScheduledMessage row) {
        String raw = row.getAttachmentIds();
        // Null or blank input gives an immutable empty list.
        if (raw == null || raw.isBlank()) return List.of();
        List<String> out = new java.util.ArrayList<>();
        // Empty pieces are skipped: "a, ,b," gives ["a","b"].
        for (String part : raw.split(",")) {
            String id = part.trim();
            if (!id.isEmpty()) out.add(id);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> parseBody(String json) {
        // Null, blank or unparseable JSON yields an empty map. Delivery then goes out with only
        // the keys sendBody adds.
        if (json == null || json.isBlank()) return Map.of();
        try {
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // Битое тело не роняет весь проход.
            return Map.of();
        }
    }

    String writeBody(Map<String, Object> body) {
        try {
            return objectMapper.writeValueAsString(body);
        } catch (Exception e) {
            // A checked serialization error is rethrown as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("bad body", e);
        }
    }

    private TalksScheduledMessage fail(TalksScheduledMessage row, String code) {
        row.setState("failed");
        // Error codes are capped at 64 characters. Null passes through unchanged.
        row.setErrorCode(code != null && code.length() > 64 ? code.substring(0, 64) : code);
        row.setUpdatedAt(new Date());
        repo.save(row);
        publish(row);
        return row;
    }

    /** Событие автору: «ушло» / «не вышло, вот из-за чего». */
    public void publish(TalksScheduledMessage row) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("scheduledId", row.getId().toString());
        data.put("roomId", row.getRoomId().toString());
        data.put("state", row.getState());
        // sendAt is put as the object itself, not converted to a string.
        data.put("sendAt", row.getSendAt());
        if (row.getSentMessageId() != null) {
            data.put("sentMessageId", row.getSentMessageId().toString());
        }
        if (row.getErrorCode() != null) {
            data.put("errorCode", row.getErrorCode());
        }
        // Addressed to the author only, with the room id attached.
        talksEvents.toUser(EVENT, row.getAuthorId(), row.getRoomId(), data);
    }

    /**
     * Optional ids map to explicit null values, so every key is always present in the DTO.
     */
    public Map<String, Object> toDto(TalksScheduledMessage row) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", row.getId().toString());
        dto.put("roomId", row.getRoomId().toString());
        dto.put("threadRootId", row.getThreadRootId() != null ? row.getThreadRootId().toString() : null);
        dto.put("replyToId", row.getReplyToId() != null ? row.getReplyToId().toString() : null);
        dto.put("attachmentIds", attachmentIdList(row));
        dto.put("sendAt", row.getSendAt());
        dto.put("tz", row.getTz());
        dto.put("state", row.getState());
        dto.put("body", parseBody(row.getBodyJson()));
        dto.put("sentMessageId", row.getSentMessageId() != null ? row.getSentMessageId().toString() : null);
        dto.put("errorCode", row.getErrorCode());
        dto.put("createdAt", row.getCreatedAt());
        dto.put("updatedAt", row.getUpdatedAt());
        return dto;
    }
}
