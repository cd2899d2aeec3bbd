package com.eldanix.channels;

import com.eldanix.repository.UserRepository;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Тихие часы для push по каналу и отложенная утренняя доставка. Часовой пояс
 * получателя берётся из его профиля, иначе по стране канала, иначе UTC;
 * отложенные push хранятся в строках {@code channel_push_deferred}.
 */
@Profile("!desktop")
@Component
public class ChannelPushPolicy {

    /** Канал и название его комнаты. */
    public record Channel(UUID roomId, String handle, String name, String country) {}

    /** Отложенный push: одна запись на подписчика и канал, повторная вставка перезаписывает. */
    public record Deferred(UUID userId, UUID roomId, UUID messageId) {}

    /**
     * The window is local time from 22:00 inclusive to 08:00 exclusive, and it crosses midnight.
     */
    static final LocalTime QUIET_FROM = LocalTime.of(22, 0);
    static final LocalTime QUIET_TO = LocalTime.of(8, 0);

    /** Запасной пояс по стране канала; неизвестный код даёт UTC. */
    static final Map<String, String> COUNTRY_ZONES = Map.ofEntries(
            Map.entry("PH", "Asia/Manila"),    Map.entry("US", "America/New_York"),
            Map.entry("MX", "America/Mexico_City"), Map.entry("IN", "Asia/Kolkata"),
            Map.entry("ID", "Asia/Jakarta"),   Map.entry("BR", "America/Sao_Paulo"),
            Map.entry("ES", "Europe/Madrid"),  Map.entry("RU", "Europe/Moscow"),
            Map.entry("GB", "Europe/London"),  Map.entry("DE", "Europe/Berlin"),
            Map.entry("IT", "Europe/Rome"),    Map.entry("PT", "Europe/Lisbon"),
            Map.entry("TW", "Asia/Taipei"),    Map.entry("JP", "Asia/Tokyo"),
            Map.entry("KR", "Asia/Seoul"),     Map.entry("NI", "America/Managua"));

    private final JdbcTemplate jdbc;
    private final ChannelRoomRepository channels;
    private final UserRepository users;

    public ChannelPushPolicy(JdbcTemplate jdbc, ChannelRoomRepository channels,
                             UserRepository users) {
        this.jdbc = jdbc;
        this.channels = channels;
        this.users = users;
    }

    /** Канал по комнате или null, если комната не вещательный канал. */
    public Channel channel(UUID roomId, String roomName) {
        if (roomId == null) return null;
        return channels.findById(roomId).filter(ChannelRoom::isBroadcast)
                .map(ch -> new Channel(roomId, ch.getHandle(), roomName, ch.getCountry()))
                .orElse(null);
    }

    /** Тихий ли час для получателя: свой пояс, иначе пояс канала, иначе UTC. */
    public boolean quietHours(UUID userId, Channel ch, Instant now) {
        return quiet(zone(userId, ch), now);
    }

    /** Когда доставить отложенный push: ближайшее утро по поясу получателя. */
    public Instant morning(UUID userId, Channel ch, Instant now) {
        return nextMorning(zone(userId, ch), now);
    }

    /**
     * Откладывает push до {@code deliverAt}. Запись на подписчика и канал одна:
     * повторная вставка перезаписывает сообщение.
     */
    public void defer(UUID userId, UUID roomId, UUID messageId, Instant deliverAt) {
        // On conflict, deliver_at keeps its first value. A newer post replaces the message but
        // does not move the delivery time.
        jdbc.update("INSERT INTO channel_push_deferred (user_id, room_id, message_id, deliver_at, created_at)"
                        + " VALUES (?, ?, ?, ?, ?)"
                        + " ON CONFLICT (user_id, room_id) DO UPDATE"
                        + " SET message_id = EXCLUDED.message_id, created_at = EXCLUDED.created_at",
                userId.toString(), roomId.toString(), messageId.toString(),
                Timestamp.from(deliverAt), Timestamp.from(Instant.now()));
    }

    /** Дозревшие к моменту {@code now} записи, старейшие первыми. */
    public List<Deferred> due(Instant now, int limit) {
        // Ids are stored as strings and trimmed before parsing, because UUID.fromString rejects
        // padded text.
        return jdbc.query("SELECT user_id, room_id, message_id FROM channel_push_deferred"
                        + " WHERE deliver_at <= ? ORDER BY deliver_at LIMIT ?",
                (rs, i) -> new Deferred(UUID.fromString(rs.getString(1).trim()),
                        UUID.fromString(rs.getString(2).trim()),
                        UUID.fromString(rs.getString(3).trim())),
                Timestamp.from(now), limit);
    }

    /**
     * Забирает запись удалением; отправляет только обход, который её удалил.
     * Условие по {@code messageId}: перезаписанная тем временем запись не забирается.
     */
    public boolean claim(Deferred d) {
        // If defer replaced message_id after due() read the row, this delete matches nothing and
        // the newer message stays for a later run.
        return jdbc.update("DELETE FROM channel_push_deferred"
                        + " WHERE user_id = ? AND room_id = ? AND message_id = ?",
                d.userId().toString(), d.roomId().toString(), d.messageId().toString()) > 0;
    }

    /**
     * Order: a valid profile zone, then the zone for the channel country, then UTC. An unparsable
     * value at either step falls through to the next.
     */
    ZoneId zone(UUID userId, Channel ch) {
        String own = userId == null ? null
                : users.findById(userId).map(u -> u.getTimeZone()).orElse(null);
        ZoneId zone = parse(own);
        if (zone != null) return zone;
        // Uppercased so a lowercase code such as "ph" still matches the map.
        String country = ch == null || ch.country() == null ? null : ch.country().toUpperCase(Locale.ROOT);
        zone = parse(country == null ? null : COUNTRY_ZONES.get(country));
        return zone == null ? ZoneOffset.UTC : zone;
    }

    static boolean quiet(ZoneId zone, Instant now) {
        // Examples: 22:00 and 23:30 are quiet, 07:59 is quiet, 08:00 is not.
        LocalTime t = now.atZone(zone).toLocalTime();
        // окно через полночь: "22:00-08:00"
        return !t.isBefore(QUIET_FROM) || t.isBefore(QUIET_TO);
    }

    static Instant nextMorning(ZoneId zone, Instant now) {
        ZonedDateTime local = now.atZone(zone);
        // Today at 08:00 local. At 03:00 this is five hours ahead; at 23:00 it is already past.
        ZonedDateTime morning = local.with(QUIET_TO);
        // At exactly 08:00 or later, the result moves to 08:00 the next day, so the returned
        // instant is always after now.
        if (!morning.isAfter(local)) morning = morning.plusDays(1);
        return morning.toInstant();
    }

    private static ZoneId parse(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            return ZoneId.of(id.trim());
        } catch (DateTimeException e) {
            return null; // битый пояс из профиля не роняет отправку
        }
    }
}
