/*
 * Reports analytics events, emails the room owner and records sign-ups for external document rooms
 * that are shared with one outside guest. A created room emits an event and marks the owner as a
 * sender. Each non-automated guest entry passes through the per-room row in external_room_notice,
 * whose notified_at and returns_unreported columns decide between an immediate first letter, a
 * counted return and a daily digest. Letters are built by the static letter method and sent only
 * after the surrounding transaction commits. Sign-ups arriving through a room link are written to
 * send_link_signup once per user, and HMAC-signed tokens let an owner switch letters off.
 */
package com.eldanix.externalroom;

import com.eldanix.analytics.SignupAttribution;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkLoop;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.util.HtmlUtils;

/**
 * Аналитика, письма владельцу и регистрации, пришедшие из внешней комнаты.
 */
public class ExternalRoomLoop implements SignupAttribution.Listener {

    /**
     * Failures in analytics, mail and lookups are logged at warn level and swallowed, so guest
     * entry never fails because of them.
     */
    private static final Logger log = LoggerFactory.getLogger(ExternalRoomLoop.class);

    /** Вид документа в событиях аналитики и в {@code send_link_signup}. */
    public static final String KIND = "room";
    /**
     * Used to label where a sign-up came from.
     */
    public static final String FROM = "external-room";
    /**
     * Only sign-ups whose via value equals this, after trimming, are handled by signedUp.
     */
    public static final String VIA = "room";

    /** Письма о возвращениях идут не чаще раза в сутки. */
    static final Duration DIGEST_PAUSE = Duration.ofHours(24);

    /** Способ подписи в событии {@code doc_signed}. */
    static final String SIGN_METHOD = "qualified";

    /**
     * Reads and writes external_room_notice, external_room_owner_settings, external_document_rooms
     * and send_link_signup.
     */
    private final JdbcTemplate jdbc;
    /**
     * May be null, in which case no analytics events are emitted at all.
     */
    private final SendLinkAnalytics analytics;
    /**
     * May be null; roomCreated then skips marking the owner as a sender.
     */
    private final SendLinkLoop sendLoop;
    /**
     * Lookups by owner id that give the letter address and language; an empty result means no
     * letter is sent.
     */
    private final Function<UUID, Optional<Owner>> owners;
    /**
     * Lookups by attachment id that give the file name for letters and the workspace for room
     * links and analytics.
     */
    private final Function<UUID, Optional<FileInfo>> files;
    private final Function<UUID, Optional<String>> partnerCodes;
    /**
     * May be null; send then returns at once, although the notice row is still updated as if the
     * letter went out.
     */
    private final Mailer mailer;
    /**
     * All timestamps written here and the 24-hour digest window are taken from this clock.
     */
    private final Clock clock;
    /**
     * Stored without trailing slashes because every URL built here appends a path that starts with
     * "/".
     */
    private final String appBase;
    /**
     * The UTF-8 bytes of the configured secret, used as the HMAC key for unsubscribe tokens.
     */
    private final byte[] secret;

    public ExternalRoomLoop(JdbcTemplate jdbc,
                            SendLinkAnalytics analytics,
                            SendLinkLoop sendLoop,
                            Function<UUID, Optional<Owner>> owners,
                            Function<UUID, Optional<FileInfo>> files,
                            Function<UUID, Optional<String>> partnerCodes,
                            Mailer mailer,
                            Clock clock,
                            String appBase,
                            String secret) {
        this.jdbc = jdbc;
        this.analytics = analytics;
        this.sendLoop = sendLoop;
        this.owners = owners;
        this.files = files;
        // Без источника кодов партнёрки код всегда пуст.
        this.partnerCodes = partnerCodes == null ? id -> Optional.empty() : partnerCodes;
        this.mailer = mailer;
        this.clock = clock;
        String base = appBase == null ? "" : appBase.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.appBase = base;
        // A null secret is stored as zero bytes; sig handles that case.
        this.secret = (secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8);
    }

    /** Адрес и язык владельца. */
    public record Owner(String email, String lang) {}

    /**
     * Имя файла и его рабочее пространство.
     *
     * <p>Пространство нужно для ссылки на комнату в письме и для аналитики.
     */
    public record FileInfo(String name, UUID workspaceId) {}

    /**
     * Отправка письма. Ошибка отправки только пишется в лог и не мешает входу гостя.
     */
    @FunctionalInterface
    public interface Mailer {
        void send(String to, String subject, String html, String text, Map<String, String> headers);
    }

    // ── воронка КОНТРАГЕНТА ────────────────────────────────────────────────

    /**
     * Комната создана: событие {@code doc_sent} от владельца и отметка его как отправителя.
     *
     * @param ua {@code User-Agent} запроса — автоматические запросы помечаются в аналитике.
     */
    public void roomCreated(ExternalRoom room, String ua) {
        // Any runtime failure in hashing, emitting or marking the sender is logged and swallowed,
        // so room creation is not affected.
        try {
            if (analytics != null) {
                // The hash may be null; in that case the domains list below is empty rather than
                // containing null.
                String domain = analytics.domainHash(room.getGuestEmail());
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("doc_id", room.getId().toString());
                data.put("kind", KIND);
                data.put("sender_workspace_id",
                        workspaceOf(room).map(UUID::toString).orElse(null));
                // A room always has exactly one guest, so the recipient count is fixed at 1.
                data.put("recipients", 1);
                data.put("domains", domain == null ? List.of() : List.of(domain));
                analytics.emit(room.getOwnerUserId(), "doc_sent", data,
                        SendLinkAnalytics.automated(ua));
            }
            // Владелец становится отправителем и для цикла send_link.
            if (sendLoop != null) sendLoop.becameSender(room.getOwnerUserId(), room.getId(), KIND);
        } catch (RuntimeException e) {
            log.warn("[ExternalRoomLoop] roomCreated: {}", e.toString());
        }
    }

    /**
     * Контрагент вошёл — первый за эту комнату или очередной.
     *
     * <p>О первом пишут владельцу сразу, о возвращениях — раз в сутки сводкой.
     */
    public void guestEntered(ExternalRoom room, boolean returning, String ua) {
        // Worked out once, so the same flag marks the analytics event and suppresses the owner
        // letter.
        boolean robot = SendLinkAnalytics.automated(ua);
        // The analytics call has its own try block, so a failure there still lets the owner notice
        // run.
        try {
            if (analytics != null) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("doc_id", room.getId().toString());
                data.put("kind", KIND);
                data.put("domain_hash", analytics.domainHash(room.getGuestEmail()));
                data.put("first", !returning);
                // The first flag is the inverse of returning, which lets analytics tell first
                // opens from return visits.
                analytics.emit(room.getOwnerUserId(), "doc_opened", data, robot);
            }
        } catch (RuntimeException e) {
            log.warn("[ExternalRoomLoop] doc_opened: {}", e.toString());
        }
        // Автоматический запрос — не посетитель, письма за него не положены.
        if (robot) return;
        try {
            noticeOwner(room);
        } catch (RuntimeException e) {
            // Ошибка письма не должна мешать входу гостя.
            log.warn("[ExternalRoomLoop] owner notice room={}: {}", room.getId(), e.toString());
        }
    }

    /**
     * Decides whether this entry produces a first letter, a digest or only a counter increment.
     * The decision depends on the notify flag, the owner's account setting and how long ago
     * notified_at was set. Conditional updates let only one of several concurrent requests win the
     * right to send.
     */
    private void noticeOwner(ExternalRoom room) {
        String roomId = room.getId().toString();
        // The row must exist before queryForMap, which would otherwise throw on an empty result.
        ensureNotice(roomId);
        Map<String, Object> row = jdbc.queryForMap(
                "SELECT notify, notified_at, returns_unreported "
                        + "FROM external_room_notice WHERE room_id = ?", roomId);
        // A null or false notify value both stop here, so only an explicit TRUE lets letters
        // through.
        if (!Boolean.TRUE.equals(row.get("notify"))) return;
        if (!ownerWantsLetters(room.getOwnerUserId())) return;

        Instant now = clock.instant();
        Timestamp last = (Timestamp) row.get("notified_at");
        // A null notified_at means the owner has never been told about this room, so this entry is
        // the first one.
        if (last == null) {
            // Из одновременных первых входов письмо отправит только тот, чьё обновление прошло.
            int won = jdbc.update(
                    "UPDATE external_room_notice SET notified_at = ?, returns_unreported = 0 "
                            + "WHERE room_id = ? AND notified_at IS NULL",
                    Timestamp.from(now), roomId);
            // The letter waits for the commit, so a rolled-back entry does not email the owner.
            if (won == 1) afterCommit(() -> send(room, false, 0, null));
            return;
        }
        // Возвращение в пределах паузы копит счётчик вместо письма.
        jdbc.update("UPDATE external_room_notice SET returns_unreported = returns_unreported + 1 "
                + "WHERE room_id = ?", roomId);
        // For example, if notified_at is 10:00 and the guest returns at 22:00 the same day, only
        // the counter grows. A return at 11:00 the next day passes this check.
        if (last.toInstant().plus(DIGEST_PAUSE).isAfter(now)) return;

        // The value read above does not yet include this visit's increment, hence the +1. If three
        // returns were counted, the digest reports 4.
        int returns = ((Number) row.get("returns_unreported")).intValue() + 1;
        // Обновление по прежнему notified_at, чтобы сводку отправил только один запрос.
        int won = jdbc.update("UPDATE external_room_notice SET notified_at = ?, returns_unreported = 0 "
                + "WHERE room_id = ? AND notified_at = ?",
                Timestamp.from(now), roomId, last);
        // The old notified_at goes to the letter as the start of the period that the digest
        // covers.
        if (won == 1) afterCommit(() -> send(room, true, returns, last.toInstant()));
    }

    /**
     * Письмо владельцу; вызывается после коммита. Ошибки только пишутся в лог.
     */
    private void send(ExternalRoom room, boolean digest, int returns, Instant since) {
        if (mailer == null) return;
        try {
            Optional<Owner> owner = owners.apply(room.getOwnerUserId());
            if (owner.isEmpty() || owner.get().email() == null || owner.get().email().isBlank()) return;

            // A missing or deleted file leaves the name empty, but the letter is still sent.
            String doc = files.apply(room.getAttachmentId()).map(FileInfo::name).orElse("");
            // The same unsubscribe URL goes into the letter body and into the List-Unsubscribe
            // header.
            String off = offUrl(room.getOwnerUserId());
            Letter l = letter(lang(owner.get().lang()), room.getGuestOrganization(),
                    maskEmail(room.getGuestEmail()), doc, roomUrl(room), off, digest, returns, since);

            // Заголовки отписки в один клик.
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("List-Unsubscribe", "<" + off + ">");
            // This header value asks mail clients to unsubscribe with a single POST to the URL
            // above.
            headers.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
            mailer.send(owner.get().email(), l.subject(), l.html(), l.text(), headers);
        } catch (RuntimeException e) {
            log.warn("[ExternalRoomLoop] owner letter room={}: {}", room.getId(), e.toString());
        }
    }

    /**
     * Гость подписал документ в комнате — событие {@code doc_signed} от владельца.
     */
    public void guestSigned(ExternalRoom room) {
        // Without analytics there is nothing to record, since this method only emits an event.
        if (analytics == null) return;
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("doc_id", room.getId().toString());
            data.put("kind", KIND);
            data.put("domain_hash", analytics.domainHash(room.getGuestEmail()));
            data.put("method", SIGN_METHOD);
            // The automated flag is always false here because no User-Agent is available for a
            // signature.
            analytics.emit(room.getOwnerUserId(), "doc_signed", data, false);
        } catch (RuntimeException e) {
            log.warn("[ExternalRoomLoop] doc_signed: {}", e.toString());
        }
    }

    // ── регистрация по комнате ─────────────────────────────────────────────

    /** Есть ли комната с таким id. */
    public boolean roomExists(String rawId) {
        // Input that is not a valid UUID gives false without querying the database.
        UUID id = uuid(rawId);
        if (id == null) return false;
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM external_document_rooms WHERE id = ?", Integer.class, id.toString());
        return n != null && n > 0;
    }

    /**
     * Регистрация по приглашению из комнаты: запись в {@code send_link_signup} и событие
     * {@code recipient_signup}. Владелец комнаты сам себе не засчитывается.
     */
    @Override
    public void signedUp(UUID userId, String source, String via, String invitedBy) {
        // Sign-ups from any other channel, or without a user, are ignored so that other listeners
        // can handle them.
        if (userId == null || via == null || !VIA.equals(via.trim())) {
            return;
        }
        // For room sign-ups, invitedBy carries the room id as text.
        UUID roomId = uuid(invitedBy);
        if (roomId == null) return;

        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT owner_user_id, guest_email, created_at FROM external_document_rooms WHERE id = ?",
                roomId.toString());
        if (rows.isEmpty()) return;
        Map<String, Object> room = rows.get(0);
        // The owner id is compared as trimmed text, so the owner signing up through their own room
        // counts for nothing.
        if (userId.toString().equals(String.valueOf(room.get("owner_user_id")).trim())) return;

        Object created = room.get("created_at");
        // The JDBC driver may return either type; any other value, or a null, falls back to the
        // current time.
        Instant createdAt = created instanceof Timestamp ts ? ts.toInstant()
                : created instanceof OffsetDateTime odt ? odt.toInstant() : clock.instant();

        // Повторная запись для того же пользователя не засчитывается и события не даёт.
        try {
            // The room id fills both link_id and batch_id, because a room acts as a single link in
            // its own batch.
            int inserted = jdbc.update(
                    "INSERT INTO send_link_signup "
                            + "(user_id, link_id, batch_id, kind, link_created_at, signed_up_at) "
                            + "VALUES (?, ?, ?, ?, ?, ?)",
                    userId.toString(), roomId.toString(), roomId.toString(), KIND,
                    Timestamp.from(createdAt), Timestamp.from(clock.instant()));
            // Only a real insert leads to the recipient_signup event below; a duplicate key also
            // returns silently.
            if (inserted != 1) return;
        } catch (DuplicateKeyException already) {
            return;
        }
        if (analytics == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("via_doc_id", roomId.toString());
        data.put("kind", KIND);
        data.put("domain_hash", analytics.domainHash((String) room.get("guest_email")));
        // The event is attributed to the new user, not to the room owner.
        analytics.emit(userId, "recipient_signup", data, false);
    }

    // ── публичная наружность ───────────────────────────────────────────────

    /**
     * Код партнёрки владельца, если он есть; при ошибке — пусто.
     */
    public Optional<String> ownerPartnerCode(UUID ownerId) {
        try {
            // Any runtime failure in the lookup is treated as having no code.
            return partnerCodes.apply(ownerId);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    // ── оба переключателя, в одном месте ───────────────────────────────────

    /** Состояние переключателей писем: для комнаты и для аккаунта. */
    public record Notices(boolean room, boolean account) {}

    /**
     * Returns both switches so they can be shown together. The room switch comes from
     * external_room_notice and the account switch from ownerWantsLetters. Both default to on when
     * their row is missing.
     */
    public Notices notices(UUID roomId, UUID ownerId) {
        List<Boolean> room = jdbc.queryForList(
                "SELECT notify FROM external_room_notice WHERE room_id = ?", Boolean.class, roomId.toString());
        // Строки нет — письма по умолчанию включены.
        return new Notices(room.isEmpty() ? true : Boolean.TRUE.equals(room.get(0)), ownerWantsLetters(ownerId));
    }

    /** Переключатель писем для одной комнаты. */
    public void setRoomNotices(UUID roomId, boolean on) {
        // Creating the row with defaults first ensures the UPDATE below always has a row to
        // change.
        ensureNotice(roomId.toString());
        jdbc.update("UPDATE external_room_notice SET notify = ? WHERE room_id = ?", on, roomId.toString());
    }

    /** Без строки настроек владелец получает письма. */
    public boolean ownerWantsLetters(UUID ownerId) {
        List<Boolean> v = jdbc.queryForList(
                "SELECT guest_opened_email FROM external_room_owner_settings WHERE user_id = ?",
                Boolean.class, ownerId.toString());
        // A stored null counts as off, but a missing row counts as on.
        return v.isEmpty() || Boolean.TRUE.equals(v.get(0));
    }

    /**
     * Сначала {@code UPDATE}, без строки — {@code INSERT}; если строку успел вставить
     * параллельный запрос, всё повторяется заново.
     */
    public void setOwnerNotices(UUID ownerId, boolean on) {
        // One timestamp is used for both the update and the insert path.
        Timestamp now = Timestamp.from(clock.instant());
        int n = jdbc.update(
                "UPDATE external_room_owner_settings SET guest_opened_email = ?, updated_at = ? "
                        + "WHERE user_id = ?", on, now, ownerId.toString());
        // More than zero rows updated means settings already existed and nothing else is needed.
        if (n > 0) return;
        try {
            jdbc.update(
                    "INSERT INTO external_room_owner_settings (user_id, guest_opened_email, updated_at) "
                            + "VALUES (?, ?, ?)", ownerId.toString(), on, now);
        } catch (DuplicateKeyException raced) {
            // On the retry, the UPDATE finds the row inserted by the concurrent request.
            setOwnerNotices(ownerId, on);
        }
    }

    // ── ссылка отписки ─────────────────────────────────────────────────────

    /**
     * Токен отписки: id владельца и его HMAC-подпись.
     */
    public String offToken(UUID ownerId) {
        // The token has the form id, a dot, then 32 URL-safe characters of signature;
        // ownerFromOffToken checks it.
        return ownerId + "." + sig(ownerId.toString());
    }

    /**
     * Returns the owner id only if the part after the first dot matches a freshly computed
     * signature for the id before it.
     */
    public Optional<UUID> ownerFromOffToken(String token) {
        if (token == null) return Optional.empty();
        // Splitting into at most two parts keeps any later dots inside the signature part, where
        // they fail the comparison.
        String[] parts = token.trim().split("\\.", 2);
        if (parts.length != 2) return Optional.empty();
        UUID id = uuid(parts[0]);
        if (id == null) return Optional.empty();
        // MessageDigest.isEqual compares the whole arrays and does not stop at the first differing
        // byte.
        boolean ok = MessageDigest.isEqual(
                sig(id.toString()).getBytes(StandardCharsets.US_ASCII),
                parts[1].getBytes(StandardCharsets.US_ASCII));
        return ok ? Optional.of(id) : Optional.empty();
    }

    String offUrl(UUID ownerId) {
        // The token in the query string is URL-safe because the signature uses URL-safe Base64 and
        // the id is a UUID.
        return appBase + "/v1/external-rooms/public/owner-notices/off?t=" + offToken(ownerId);
    }

    String roomUrl(ExternalRoom room) {
        UUID ws = workspaceOf(room).orElse(null);
        // When no workspace can be found, the link falls back to the application's home page.
        return ws == null ? appBase + "/"
                : appBase + "/" + ws + "/cloud/external-rooms/" + room.getId();
    }

    private Optional<UUID> workspaceOf(ExternalRoom room) {
        try {
            // Lookup failures are swallowed here, so both links and analytics proceed without a
            // workspace.
            return files.apply(room.getAttachmentId()).map(FileInfo::workspaceId);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Creates the notice row with notify on and a zero counter if it is missing. Concurrent
     * creation is tolerated.
     */
    private void ensureNotice(String roomId) {
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM external_room_notice WHERE room_id = ?", Integer.class, roomId);
        // The COUNT check skips the insert in the common case where the row already exists.
        if (n != null && n > 0) return;
        // Гонка двух первых открытий убила бы вход второго ошибкой вставки.
        try {
            jdbc.update("INSERT INTO external_room_notice (room_id, notify, returns_unreported) "
                    + "VALUES (?, TRUE, 0)", roomId);
        } catch (DuplicateKeyException ok) {
            // Строку уже вставил другой запрос.
        }
    }

    /**
     * Computes an HMAC-SHA256 over a fixed prefix plus the owner id. The result is URL-safe Base64
     * without padding, cut to its first 32 characters. The 32-byte hash encodes to 43 characters.
     */
    private String sig(String ownerId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // При пустом секрете ключом служит один нулевой байт.
            mac.init(new SecretKeySpec(
                    secret.length == 0 ? new byte[1] : secret, "HmacSHA256"));
            // The prefix ties signatures to this purpose, so the same id signed elsewhere with the
            // same secret yields a different value.
            byte[] h = mac.doFinal(("external-room-owner-off:" + ownerId).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 32);
        } catch (Exception e) {
            // Crypto setup failures are rethrown unchecked, so offToken and offUrl fail instead of
            // producing an unsigned link.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inside a Spring-managed transaction with synchronization, the task runs only after a
     * successful commit and is skipped on rollback. Without such a transaction, it runs
     * immediately.
     */
    private static void afterCommit(Runnable r) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override public void afterCommit() { r.run(); }
            });
        } else {
            r.run();
        }
    }

    private static UUID uuid(String raw) {
        if (raw == null) return null;
        // Surrounding whitespace is allowed; anything else that UUID.fromString rejects becomes
        // null.
        try { return UUID.fromString(raw.trim()); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Первый символ адреса и домен; остальное скрыто.
     */
    static String maskEmail(String v) {
        if (v == null || !v.contains("@")) return "";
        int at = v.indexOf('@');
        return v.substring(0, 1) + "•••" + v.substring(at);
    }

    /**
     * Only the prefix is checked, so "ru-RU" gives "ru" and "ES" gives "es". Null, blank and any
     * other value fall back to "en".
     */
    static String lang(String raw) {
        if (raw == null) return "en";
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("ru")) return "ru";
        if (v.startsWith("es")) return "es";
        return "en";
    }

    record Letter(String subject, String html, String text) {}

    /**
     * Builds the subject, HTML and plain-text bodies in the chosen language, for either a
     * first-open notice or a digest. The since and returns values are used only in digest text.
     */
    static Letter letter(String lang, String organization, String maskedEmail, String doc,
                         String roomUrl, String offUrl, boolean digest, int returns, Instant since) {
        // Переводы строк из названий убираются.
        String org = organization == null ? "" : organization.replaceAll("[\\r\\n]+", " ").trim();
        String file = doc == null ? "" : doc.replaceAll("[\\r\\n]+", " ").trim();
        // The date is always shown in UTC. Russian puts the day first; Spanish and English put the
        // month first, each with month names in its own locale.
        String sinceText = since == null ? "" : DateTimeFormatter
                .ofPattern("ru".equals(lang) ? "d MMMM, HH:mm 'UTC'" : "MMMM d, HH:mm 'UTC'",
                        "ru".equals(lang) ? Locale.forLanguageTag("ru")
                                : "es".equals(lang) ? Locale.forLanguageTag("es") : Locale.ENGLISH)
                .withZone(ZoneOffset.UTC).format(since);

        String subject, lead, open, why, off;
        // Any language other than "ru" or "es" falls to the English default branch.
        switch (lang) {
            case "ru" -> {
                subject = digest ? "Гость из «" + org + "» возвращался в комнату «" + file + "»"
                        : "Гость из «" + org + "» открыл комнату «" + file + "»";
                lead = digest ? "Входов в комнату с " + sinceText + ": " + returns + "."
                        : "Контрагент вошёл в комнату по коду из письма.";
                open = "Открыть комнату";
                why = "Письмо пришло, потому что комната ваша. О первом открытии пишем сразу, "
                        + "о возвращениях — сводкой не чаще раза в сутки.";
                off = "Не присылать такие письма";
            }
            case "es" -> {
                subject = digest ? "Un invitado de «" + org + "» volvió a la sala «" + file + "»"
                        : "Un invitado de «" + org + "» abrió la sala «" + file + "»";
                lead = digest ? "Entradas en la sala desde el " + sinceText + ": " + returns + "."
                        : "La otra parte entró en la sala con el código del correo.";
                open = "Abrir la sala";
                why = "Recibe este correo porque la sala es suya. Avisamos de la primera apertura "
                        + "en el momento y de las visitas posteriores en un resumen, como mucho una vez al día.";
                off = "No enviarme estos correos";
            }
            default -> {
                subject = digest ? "A guest from " + org + " came back to the room “" + file + "”"
                        : "A guest from " + org + " opened the room “" + file + "”";
                lead = digest ? "Visits to the room since " + sinceText + ": " + returns + "."
                        : "The other party entered the room with the code from their email.";
                open = "Open the room";
                why = "You get this email because the room is yours. We tell you about the first "
                        + "opening right away, and about return visits in a summary at most once a day.";
                off = "Don't send me these emails";
            }
        }
        // Without a masked address, only the organization name is shown.
        String who = maskedEmail == null || maskedEmail.isBlank() ? org : org + " (" + maskedEmail + ")";

        // Each inserted value, including both URLs, is HTML-escaped separately, while the tag
        // markup itself stays literal.
        String html = "<p>" + esc(subject) + "</p>"
                + "<p>" + esc(who) + "</p>"
                + "<p>" + esc(lead) + "</p>"
                + "<p><a href=\"" + esc(roomUrl) + "\">" + esc(open) + "</a></p>"
                + "<p style=\"color:#666;font-size:12px\">" + esc(why) + " "
                + "<a href=\"" + esc(offUrl) + "\">" + esc(off) + "</a></p>";
        // The plain-text body uses the same values unescaped.
        String text = subject + "\n\n" + who + "\n" + lead + "\n\n"
                + open + ": " + roomUrl + "\n\n--\n" + why + "\n" + off + ": " + offUrl + "\n";
        // The subject has line breaks removed once more, because the fixed text around it goes
        // into a single header line.
        return new Letter(subject.replaceAll("[\\r\\n]+", " "), html, text);
    }

    private static String esc(String v) {
        // Null is turned into an empty string before escaping.
        return HtmlUtils.htmlEscape(v == null ? "" : v, "UTF-8");
    }
}
