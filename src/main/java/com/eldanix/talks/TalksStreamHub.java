package com.eldanix.talks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;

/**
 * Хаб потока событий Talks.
 *
 * Раздаёт события по открытым подключениям. Существует только в серверной
 * сборке.
 *
 * <h3>Несколько узлов</h3>
 *
 * Каждый узел шлёт событие в общий канал Postgres {@code talks_events}
 * через {@code NOTIFY}, слушает его через {@code LISTEN}, а у себя раздаёт
 * тем, кто подключён к нему.
 *
 * <h3>Переподключение без потерь</h3>
 *
 * Последние события хранятся кольцом, а при подключении клиент присылает
 * id последнего полученного события — пропущенное досылается. Если его в
 * кольце уже нет, подписка возвращается с {@code resumed = false}.
 */
@Component
@Profile("!desktop")
public class TalksStreamHub {

    private static final Logger log = LoggerFactory.getLogger(TalksStreamHub.class);

    static final String CHANNEL = "talks_events";

    /** Размер кольца последних событий для догоняющих переподключений. */
    static final int RING = 2000;

    /**
     * Верхняя граница размера события в NOTIFY. Событие крупнее в канал не
     * идёт и раздаётся только на своём узле.
     */
    static final int MAX_NOTIFY_BYTES = 7_500;

    private final JdbcTemplate jdbc;
    private final DataSource dataSource;
    private final ObjectMapper objectMapper;

    /** Событие потока. */
    public record StreamEvent(
            String id, String name, UUID userId, UUID workspaceId, UUID roomId, Map<String, Object> data) {}

    /** Одно открытое подключение — кто и в каком пространстве. */
    public interface Listener {
        UUID userId();
        UUID workspaceId();
        /**
         * @return false — соединение умерло, убрать его.
         */
        boolean send(StreamEvent event);
    }

    private final Deque<StreamEvent> ring = new ArrayDeque<>();
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();
    /**
     * Stays false until LISTEN has succeeded. It goes back to false on any channel error.
     */
    private volatile boolean channelUp = false;
    private volatile boolean running = true;
    private Thread listenThread;

    /**
     * Доступ пользователя к комнате для событий пространства, привязанных к
     * комнате. По умолчанию пропускает всё.
     */
    private volatile BiPredicate<UUID, UUID> roomGate = (u, r) -> true;

    public TalksStreamHub(JdbcTemplate jdbc, DataSource dataSource, ObjectMapper objectMapper) {
        this.jdbc = jdbc;
        this.dataSource = dataSource;
        this.objectMapper = objectMapper;
    }

    public void setRoomGate(BiPredicate<UUID, UUID> gate) {
        // A null gate is ignored, and the current gate is kept.
        if (gate != null) this.roomGate = gate;
    }

    @PostConstruct
    void start() {
        listenThread = new Thread(this::listenLoop, "talks-stream-listen");
        // Демон, чтобы поток слушания не мешал выключению JVM.
        listenThread.setDaemon(true);
        listenThread.start();
    }

    @PreDestroy
    void stop() {
        // The interrupt wakes the loop from a notification wait or a reconnect sleep.
        running = false;
        if (listenThread != null) listenThread.interrupt();
    }

    /**
     * Id события: время в миллисекундах, счётчик и случайный хвост. Время
     * идёт первым и дополнено нулями, так что строки сравниваются в порядке
     * времени.
     */
    String nextId() {
        // Format: 13-digit millis, then the counter mod 1,000,000 padded to 6 digits, then 8
        // random hex chars. Within one millisecond, the counter orders ids until it wraps. The
        // random tail separates nodes that share the same millis and counter.
        return String.format("%013d-%06d-%s", System.currentTimeMillis(), seq.incrementAndGet() % 1_000_000,
                UUID.randomUUID().toString().substring(0, 8));
    }

    /** Принять готовое событие и отправить его в канал или раздать локально. */
    public void relay(String name, UUID userId, UUID workspaceId, UUID roomId, Map<String, Object> data) {
        StreamEvent e = new StreamEvent(nextId(), name, userId, workspaceId, roomId, data);
        // After a successful NOTIFY, the event is not accepted here. This node receives it back
        // through its own LISTEN connection like every other node, which keeps a single copy in
        // the ring.
        if (channelUp) {
            try {
                String json = objectMapper.writeValueAsString(toWire(e));
                // The size is measured in UTF-8 bytes, not in characters.
                if (json.getBytes(StandardCharsets.UTF_8).length <= MAX_NOTIFY_BYTES) {
                    // pg_notify — функция, а не команда: вызываем её как запрос,
                    // строку ответа не читаем.
                    jdbc.query("SELECT pg_notify(?, ?)", (RowCallbackHandler) rs -> {}, CHANNEL, json);
                    return;
                }
            } catch (Exception ex) {
                log.debug("talks NOTIFY не ушёл, раздаю на своём узле: {}", ex.toString());
            }
        }
        // Канал не поднят, событие не влезло или NOTIFY не прошёл — раздаём
        // на своём узле.
        accept(e);
    }

    /** Пришло событие — с канала или только что собрано локально. */
    void accept(StreamEvent e) {
        // The ring is guarded by its own monitor. Sending happens after the lock is released, so a
        // slow listener does not block the ring.
        List<Map.Entry<String, Listener>> targets;
        synchronized (ring) {
            ring.addLast(e);
            while (ring.size() > RING) ring.removeFirst();
            // Listeners are taken under the same lock, so one that subscribes later gets this
            // event only from replay.
            targets = new ArrayList<>(listeners.entrySet());
        }
        for (var en : targets) {
            Listener l = en.getValue();
            if (!matches(e, l)) continue;
            // A listener whose send returns false is removed from the map.
            if (!l.send(e)) listeners.remove(en.getKey(), l);
        }
    }

    /** Дошло ли событие до этого подключения — адресат, пространство и доступ к комнате. */
    boolean matches(StreamEvent e, Listener l) {
        // Personal events go only to their addressee, whatever the workspace. Workspace events
        // need a matching workspace and, if they carry a room, the gate's approval.
        if (e.userId() != null) return e.userId().equals(l.userId());
        if (e.workspaceId() == null || !e.workspaceId().equals(l.workspaceId())) return false;
        return e.roomId() == null || roomGate.test(l.userId(), e.roomId());
    }

    /**
     * Новое подключение: зарегистрировать и сразу дослать то, что идёт после
     * переданного id. {@code resumed = false}, если догнать не удалось.
     */
    public Subscribed subscribe(Listener l, String lastEventId) {
        String key = UUID.randomUUID().toString();
        List<StreamEvent> missed = new ArrayList<>();
        boolean resumed = true;
        // Replay is computed and the listener registered under the same lock as ring appends. No
        // event falls in the gap between the two.
        synchronized (ring) {
            // A null or blank lastEventId means a fresh start: nothing is replayed, and resumed
            // stays true.
            if (lastEventId != null && !lastEventId.isBlank()) {
                boolean found = false;
                for (StreamEvent e : ring) {
                    // found is set after the check, so the event with lastEventId itself is not
                    // resent.
                    if (found && matches(e, l)) missed.add(e);
                    if (e.id().equals(lastEventId)) found = true;
                }
                if (!found) {
                    // Не нашли — проверяем, попадает ли переданный id в пределы
                    // кольца. Id упорядочены по времени как строки.
                    StreamEvent first = ring.peekFirst();
                    // An id that is not in the ring but is not older than its first entry still
                    // counts as resumable: everything with a greater id is replayed. An older id,
                    // or an empty ring, gives resumed = false and no replay.
                    if (first != null && lastEventId.compareTo(first.id()) >= 0) {
                        for (StreamEvent e : ring) {
                            if (e.id().compareTo(lastEventId) > 0 && matches(e, l)) missed.add(e);
                        }
                    } else {
                        resumed = false;
                    }
                }
            }
            listeners.put(key, l);
        }
        // Replay is sent outside the lock, so live events may reach the listener interleaved with
        // it.
        for (StreamEvent e : missed) {
            if (!l.send(e)) {
                // A listener that dies during replay is dropped. The key is still returned.
                listeners.remove(key);
                break;
            }
        }
        return new Subscribed(key, resumed);
    }

    public record Subscribed(String key, boolean resumed) {}

    public void unsubscribe(String key) {
        if (key != null) listeners.remove(key);
    }

    public int listenerCount() {
        return listeners.size();
    }

    public boolean isChannelUp() {
        return channelUp;
    }

    /** Прогнать подключения через проверку и убрать те, что её не прошли. */
    public void forEachListener(Predicate<Listener> alive) {
        // Listeners for which the predicate returns false are removed.
        listeners.entrySet().removeIf(en -> !alive.test(en.getValue()));
    }

    /**
     * Слушающий поток канала. При обрыве через 5 с переподключается сам.
     */
    private void listenLoop() {
        while (running) {
            try {
                try (Connection c = dataSource.getConnection()) {
                    PGConnection pg;
                    try {
                        pg = c.unwrap(PGConnection.class);
                    } catch (Exception notPg) {
                        // Не Postgres — события раздаются только на своём узле.
                        log.info("talks stream: база не Postgres — события только в пределах узла");
                        // This ends the thread for good. channelUp stays false, so every event is
                        // accepted locally only.
                        return;
                    }
                    try (Statement st = c.createStatement()) {
                        st.execute("LISTEN " + CHANNEL);
                    }
                    channelUp = true;
                    while (running) {
                        // The 10-second timeout lets the loop re-check running even with no
                        // traffic.
                        PGNotification[] got = pg.getNotifications(10_000);
                        if (got == null) continue;
                        for (PGNotification n : got) {
                            StreamEvent e = fromWire(n.getParameter());
                            // Unparseable notifications are dropped.
                            if (e != null) accept(e);
                        }
                    }
                }
            } catch (Exception e) {
                // Cleared first, so relay falls back to local delivery while reconnecting.
                channelUp = false;
                // On shutdown, the error from the closed connection ends the loop without a retry.
                if (!running) return;
                log.warn("talks stream: канал прерван, переподключаюсь: {}", e.toString());
                try {
                    Thread.sleep(5_000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Событие в json для NOTIFY. Однобуквенные ключи — ради размера. */
    Map<String, Object> toWire(StreamEvent e) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("i", e.id());
        w.put("n", e.name());
        w.put("u", e.userId() != null ? e.userId().toString() : null);
        w.put("w", e.workspaceId() != null ? e.workspaceId().toString() : null);
        w.put("r", e.roomId() != null ? e.roomId().toString() : null);
        w.put("d", e.data());
        return w;
    }

    StreamEvent fromWire(String json) {
        try {
            Map<String, Object> w = objectMapper.readValue(json, new TypeReference<>() {});
            @SuppressWarnings("unchecked")
            Map<String, Object> data = w.get("d") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            return new StreamEvent(
                    Objects.toString(w.get("i"), null),
                    Objects.toString(w.get("n"), null),
                    TalksCallInfoService.uuidOrNull((String) w.get("u")),
                    TalksCallInfoService.uuidOrNull((String) w.get("w")),
                    TalksCallInfoService.uuidOrNull((String) w.get("r")),
                    data);
        } catch (Exception e) {
            // Any parse or type error yields null, and the caller skips it.
            return null;
        }
    }
}
