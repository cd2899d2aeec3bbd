package com.eldanix.profile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.User;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.UserRepository;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Журнал событий профиля + инкремент версии.
 *
 * <ul>
 *   <li>{@link #bump(User, String, Map)} — в одной транзакции с изменением данных владельца
 *       увеличивает {@code profileVersion}, ставит {@code profileUpdatedAt} и пишет строку
 *       в журнал событий.</li>
 *   <li>{@link #since(UUID, long)} — выборка журнала по курсору версии.</li>
 * </ul>
 *
 * Тип события соответствует целому блоку изменений ({@code identity}, {@code media}, ...),
 * а не каждой колонке.
 */
@Service
public class ProfileEventService {

    /**
     * CHANGE_* values go into the log row's eventType and the "changed" field; EVENT_TYPE is only
     * the bus event type.
     */
    private static final Logger log = LoggerFactory.getLogger(ProfileEventService.class);

    public static final String EVENT_TYPE     = "profile_changed";
    public static final String CHANGE_IDENTITY = "identity";
    public static final String CHANGE_USERNAME = "username";
    public static final String CHANGE_MEDIA    = "media";
    public static final String CHANGE_PRIMARY  = "primary";
    public static final String CHANGE_ORDER    = "order";
    public static final String CHANGE_SETUP    = "setup";

    private final UserRepository users;
    private final ProfileChangeEventRepository events;
    private final ContactRepository contacts;
    private final ObjectMapper objectMapper;
    private final ObjectProvider<LiveKitEventBus> eventBusProvider;
    private final ProfileNodeIdentity nodeIdentity;

    public ProfileEventService(UserRepository users,
                               ProfileChangeEventRepository events,
                               ContactRepository contacts,
                               ObjectMapper objectMapper,
                               ObjectProvider<LiveKitEventBus> eventBusProvider,
                               ProfileNodeIdentity nodeIdentity) {
        this.users = users;
        this.events = events;
        this.contacts = contacts;
        this.objectMapper = objectMapper;
        this.eventBusProvider = eventBusProvider;
        this.nodeIdentity = nodeIdentity;
    }

    /**
     * Инкрементирует версию и пишет запись в журнал. Возвращает новый номер версии.
     * Должна вызываться ровно там, где клиент действительно изменил поле - иначе журнал
     * раздуется лишними событиями.
     *
     * @param payload дополнительные поля события (может быть {@code null}).
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public long bump(User user, String changeType, Map<String, Object> payload) {
        // The increment runs in storage before the read, so the logged version is the stored value
        // after this transaction's bump, not the entity's copy.
        users.incrementProfileVersion(user.getId());
        // Берём новое значение прямо из БД; если его нет — считаем от версии в объекте.
        Long stored = users.readProfileVersion(user.getId());
        // Fallback only when the read returns null: entity version 4 gives 5, and a null entity
        // version gives 2.
        long next = stored != null ? stored : (user.getProfileVersion() == null ? 1L : user.getProfileVersion()) + 1L;
        user.setProfileVersion(next);
        user.setProfileUpdatedAt(new Date());
        // Saved after both setters so the entity carries the same version as the log row.
        users.save(user);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ref", ProfileRef.local(user.getId()).asString());
        body.put("userId", user.getId().toString());
        body.put("profileVersion", next);
        body.put("changed", changeType);
        // Payload goes in last, so a payload key named "ref", "userId", "profileVersion" or
        // "changed" overwrites the base field.
        if (payload != null) body.putAll(payload);

        String json;
        try {
            json = objectMapper.writeValueAsString(body);
        } catch (Exception e) {
            log.warn("[profile] не удалось сериализовать событие для {}: {}", user.getId(), e.toString());
            // The row is still written with "{}", so every bump leaves a log entry. The bus still
            // receives the unserialized map.
            json = "{}";
        }

        // eventType stores the change block, not EVENT_TYPE. sourceNodeId records which node wrote
        // the row.
        events.save(ProfileChangeEventRow.builder()
            .userId(user.getId())
            .profileVersion(next)
            .eventType(changeType)
            .payloadJson(json)
            .sourceNodeId(nodeIdentity.nodeId())
            .createdAt(Instant.now())
            .build());

        // Сигнал наружу. Best-effort: запись журнала уже сохранена, сбой публикации
        // только логируется.
        fanout(user.getId(), body);
        return next;
    }

    /**
     * Публикует событие в event-bus двум группам адресатов: самому владельцу и всем,
     * кто держит его в контактах. Если шины нет, ничего не делает.
     */
    private void fanout(UUID userId, Map<String, Object> body) {
        LiveKitEventBus bus = eventBusProvider.getIfAvailable();
        // With no bus bean, nothing is published, but the log row and version bump stand.
        if (bus == null) return;
        try {
            bus.publish(new LiveKitEventBus.Event(EVENT_TYPE, null, userId, null, body));
            for (UUID ownerId : contacts.findOwnerIdsWatching(userId)) {
                // Skips the owner so they get no second copy, since they were addressed above.
                if (ownerId == null || ownerId.equals(userId)) continue;
                bus.publish(new LiveKitEventBus.Event(EVENT_TYPE, null, ownerId, null, body));
            }
        } catch (RuntimeException e) {
            log.warn("[profile] рассылка profile_changed для {} не удалась: {}", userId, e.toString());
        }
    }

    /** Возвращает события журнала пользователя начиная с версии {@code sinceVersion}. */
    public List<ProfileChangeEventRow> since(UUID userId, long sinceVersion) {
        return events.findSince(userId, sinceVersion);
    }
}
