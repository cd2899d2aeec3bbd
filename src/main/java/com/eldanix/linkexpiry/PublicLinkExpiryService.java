package com.eldanix.linkexpiry;

import java.time.Clock;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Сервис срока публичной ссылки.
 *
 * <ul>
 *   <li>"Срок не задан = бессрочно" — {@link #isExpired} на несуществующую
 *       запись возвращает false.</li>
 *   <li>Set — одна строка на ссылку: последний set выигрывает.</li>
 * </ul>
 *
 * <p>Горячий путь чтения (isExpired) — in-memory snapshot
 * expires_at ссылок на 30 сек, обновляется локально при set/clear;
 * расхождение между узлами ≤ 30с.
 */
@Service
public class PublicLinkExpiryService {

    /** Hot-path read snapshot TTL. */
    static final Duration SNAPSHOT_TTL = Duration.ofSeconds(30);

    /** How long a processed (closed_at IS NOT NULL) row survives before it is purged. */
    static final Duration CLOSED_MARK_TTL = Duration.ofDays(180);

    /** Upper bound for how far ahead of now expires_at may be, see validate(). */
    public static final Duration MAX_AHEAD = Duration.ofDays(732);

    private final PublicLinkExpiryRepository repository;
    private final Clock clock;

    /** itemId → expires_at (ms). Полный snapshot, не по ключу. */
    private volatile Map<UUID, Long> snapshot = Map.of();

    /** Момент последней попытки загрузки snapshot. */
    private volatile long snapshotAt = Long.MIN_VALUE;

    @Autowired
    public PublicLinkExpiryService(PublicLinkExpiryRepository repository) {
        this(repository, Clock.systemUTC());
    }

    /**
     * Package-private overload that takes any Clock, so every time rule here can run against a
     * fixed clock.
     */
    PublicLinkExpiryService(PublicLinkExpiryRepository repository, Clock clock) {
        this.repository = repository;
        this.clock = clock;
    }

    /** Срок ссылки или Optional.empty(), если не задан (= бессрочно). */
    public Optional<Date> expiresAt(UUID itemId) {
        if (itemId == null) return Optional.empty();
        return repository.findById(itemId).map(PublicLinkExpiry::getExpiresAt);
    }

    /**
     * {@code isExpired(itemId)} — true, если для этой ссылки есть строка
     * и expires_at уже наступил по clock. Нет строки или ещё не наступил — false.
     */
    public boolean isExpired(UUID itemId) {
        if (itemId == null) return false;
        Long at = current().get(itemId);
        // A deadline equal to the current millisecond already counts as expired, matching the <=
        // used by due() and forgetIfClosed().
        return at != null && at <= clock.millis();
    }

    /**
     * Сохраняет срок для itemId (строка с тем же itemId заменяется) и обновляет snapshot.
     * Возвращает сохранённую entity.
     */
    public PublicLinkExpiry set(UUID itemId, String itemType, Date expiresAt, UUID setBy) {
        PublicLinkExpiry row = new PublicLinkExpiry(itemId, itemType, expiresAt, setBy, new Date(clock.millis()));
        PublicLinkExpiry saved = repository.save(row);
        // Copy-on-write: readers keep the map they already fetched, and the new immutable map is
        // published with one volatile write. Only this node's snapshot changes; other nodes see it
        // after their TTL.
        Map<UUID, Long> next = new HashMap<>(current());
        if (expiresAt != null) next.put(itemId, expiresAt.getTime());
        else next.remove(itemId);
        snapshot = Map.copyOf(next);
        return saved;
    }

    /** Снять срок: удаляем строку, сам «бессрочно» восстанавливается как случай «нет строки». */
    public void clear(UUID itemId) {
        if (itemId == null) return;
        // Delete only when a row exists, so clearing an item that has no expiry stays a no-op.
        if (repository.existsById(itemId)) {
            repository.deleteById(itemId);
        }
        if (current().containsKey(itemId)) {
            Map<UUID, Long> next = new HashMap<>(current());
            next.remove(itemId);
            snapshot = Map.copyOf(next);
        }
    }

    /** Due rows that are not closed yet, most-overdue first, at most 200. */
    public List<PublicLinkExpiry> due() {
        return repository.findTop200ByExpiresAtLessThanEqualAndClosedAtIsNullOrderByExpiresAtAsc(new Date(clock.millis()));
    }

    /** Claims the row; true only if exactly one row was updated. */
    public boolean claim(UUID itemId) {
        // Zero updated rows means the row is missing or already claimed, so the caller must not
        // process it.
        return repository.claim(itemId, new Date(clock.millis())) == 1;
    }

    /** Revokes a claim so the row can be claimed again. */
    public void unclaim(UUID itemId) {
        repository.unclaim(itemId);
    }

    /** Drops processed marks older than {@link #CLOSED_MARK_TTL}. */
    public int purgeOldClosed() {
        // The cutoff is now minus 180 days; rows closed before that moment are removed.
        return repository.purgeClosedBefore(new Date(clock.millis() - CLOSED_MARK_TTL.toMillis()));
    }

    /**
     * Clears the expiry if the row is closed or its deadline has already passed.
     * No-op if there is no row or the deadline has not passed yet.
     */
    public void forgetIfClosed(UUID itemId) {
        if (itemId == null) return;
        repository.findById(itemId)
                .filter(row -> row.getClosedAt() != null
                        || (row.getExpiresAt() != null && row.getExpiresAt().getTime() <= clock.millis()))
                .ifPresent(row -> clear(itemId));
    }

    /**
     * Bounds-validates a requested deadline. Returns null when acceptable (a null expiresAt means no expiry),
     * ERR_EXPIRY_IN_PAST if it is less than a minute ahead, ERR_EXPIRY_TOO_FAR if it is beyond {@link #MAX_AHEAD}.
     */
    public String validate(Date expiresAt) {
        if (expiresAt == null) return null;
        long now = clock.millis();
        // Anything less than a minute ahead is rejected: with now at 12:00:00, 12:00:59 fails and
        // 12:01:00 passes.
        if (expiresAt.getTime() < now + Duration.ofMinutes(1).toMillis()) return "ERR_EXPIRY_IN_PAST";
        // A deadline of exactly now plus 732 days is still accepted.
        if (expiresAt.getTime() > now + MAX_AHEAD.toMillis()) return "ERR_EXPIRY_TOO_FAR";
        return null;
    }

    /** Hot path: snapshot актуален в пределах TTL, иначе перечитываем таблицу. */
    private Map<UUID, Long> current() {
        long now = clock.millis();
        // The sentinel check must stay: now minus Long.MIN_VALUE overflows to a negative number,
        // so the TTL comparison alone would never trigger the first load.
        if (snapshotAt == Long.MIN_VALUE || now - snapshotAt > SNAPSHOT_TTL.toMillis()) {
            try {
                Map<UUID, Long> next = new HashMap<>();
                for (PublicLinkExpiry row : repository.findAll()) {
                    // Rows without an item id or deadline are left out, so isExpired() reads them
                    // as not expired.
                    if (row.getItemId() != null && row.getExpiresAt() != null) {
                        next.put(row.getItemId(), row.getExpiresAt().getTime());
                    }
                }
                snapshot = Map.copyOf(next);
                snapshotAt = now;
            } catch (RuntimeException ex) {
                // Fail-open для чтения: оставляем прежний snapshot и повторяем после TTL.
                snapshotAt = now;
            }
        }
        return snapshot;
    }

}
