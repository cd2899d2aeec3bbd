package com.eldanix.username;

import com.eldanix.model.Contact;
import com.eldanix.model.ContactStatus;
import com.eldanix.model.User;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.UserRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Установка, проверка и разрешение имён — место, где сходятся правила и база.
 */
@Service
public class UsernameService {

    private static final Logger log = LoggerFactory.getLogger(UsernameService.class);

    private final UserRepository users;
    private final ContactRepository contacts;
    private final UsernameReservationRepository reservations;
    private final UsernameChangeRepository changes;
    private final UsernameProperties properties;

    public UsernameService(UserRepository users,
                           ContactRepository contacts,
                           UsernameReservationRepository reservations,
                           UsernameChangeRepository changes,
                           UsernameProperties properties) {
        this.users = users;
        this.contacts = contacts;
        this.reservations = reservations;
        this.changes = changes;
        this.properties = properties;
    }

    /** Результат проверки — отдельным объектом, чтобы фронт мог показать причину, а не просто «нет». */
    public record Availability(String candidate, String normalized, boolean available, String reason) {
        /**
         * Insertion order keeps the keys in a stable order for the client.
         */
        public Map<String, Object> asMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("candidate", candidate);
            m.put("normalized", normalized);
            m.put("available", available);
            m.put("reason", reason);
            return m;
        }
    }

    /**
     * Проверяет, свободно ли имя; при отказе в {@code reason} — код причины.
     *
     * <p>{@code askingUserId} — чтобы собственное имя спрашивающего не считалось занятым.
     */
    @Transactional(readOnly = true)
    public Availability check(UUID askingUserId, String candidate) {
        // Validation and lookups always see the normalized form; the reply echoes both the raw and
        // the normalized input.
        String normalized = UsernameRules.normalize(candidate);
        try {
            UsernameRules.validate(normalized, properties.reservedSet());
            assertFree(askingUserId, normalized);
        } catch (UsernameException e) {
            // Only UsernameException becomes "unavailable", with its code name as the reason; any
            // other exception propagates.
            return new Availability(candidate, normalized, false, e.code().name());
        }
        return new Availability(candidate, normalized, true, "OK");
    }

    /** Находит пользователя, применяет к нему имя и сохраняет. */
    @Transactional
    public User set(UUID userId, String candidate) {
        User user = requireUser(userId);
        applyTo(user, candidate);
        users.save(user);
        return user;
    }

    /**
     * Ставит имя пользователю поверх уже управляемой entity — БЕЗ сохранения пользователя;
     * сохраняет его вызывающий.
     *
     * <p>Пустая строка и {@code null} сходятся в одно — «убрать имя».
     */
    @Transactional
    public void applyTo(User user, String candidate) {
        // Для аккаунтов без нормализованного имени текущее берём из username.
        String current = user.getUsernameNormalized() != null
            ? user.getUsernameNormalized() : UsernameRules.normalize(user.getUsername());
        // A blank stored name counts as having no name at all.
        if (current.isEmpty()) {
            current = null;
        }
        String normalized = UsernameRules.normalize(candidate);
        if (normalized.isEmpty()) {
            // Снятие имени проходит через лимит и удержание, как и смена: старое имя остаётся
            // за прежним владельцем.
            if (current == null) {
                return; // имени не было — нечего держать и нечего снимать
            }
            // The limit is checked before anything is written, so a refused removal leaves no hold
            // and no journal row.
            assertRateLimit(user.getId());
            hold(current, user.getId());
            user.setUsername(null);
            user.setUsernameNormalized(null);
            user.setUsernameCollapsed(null);
            user.setUsernameChangedAt(new Date());
            journal(user.getId(), current, null);
            return;
        }

        UsernameRules.validate(normalized, properties.reservedSet());

        // Placed after validate, so resaving one's own name still has to pass the current rules.
        // It only updates the display form, with no limit, hold or journal entry.
        if (normalized.equals(current)) {
            // Пересохраняют то же самое (например, в другом регистре) — не считаем это сменой.
            user.setUsername(stripAt(candidate));
            return;
        }

        // Checked before the limit, so a taken name reports TAKEN even when the user has no
        // changes left.
        assertFree(user.getId(), normalized);
        assertRateLimit(user.getId());

        // The old name is held before being overwritten. A user with no name leaves nothing to
        // hold.
        if (current != null) {
            hold(current, user.getId());
        }

        user.setUsername(stripAt(candidate));
        user.setUsernameNormalized(normalized);
        user.setUsernameCollapsed(UsernameRules.collapse(normalized));
        user.setUsernameChangedAt(new Date());
        // oldName is null when the user had no name before.
        journal(user.getId(), current, normalized);

        // Своё удержание, если имя возвращают себе, больше не нужно.
        reservations.findFirstByUsernameNormalized(normalized)
            .ifPresent(reservations::delete);
    }

    /** Строка журнала смен: кто, старое имя, новое имя, когда. */
    private void journal(UUID userId, String oldName, String newName) {
        changes.save(UsernameChange.builder()
            .userId(userId).oldUsername(oldName).newUsername(newName).changedAt(Instant.now()).build());
    }

    /** Явное снятие — то же, что установка пустого имени, только читается как намерение. */
    @Transactional
    public User clear(UUID userId) {
        User user = requireUser(userId);
        applyTo(user, null);
        users.save(user);
        return user;
    }

    /**
     * Разрешение ввода в пользователя: по нормализованному имени, иначе по username без учёта
     * регистра. Удалённые, отключённые и скрытые от {@code viewerId} отсекаются.
     */
    @Transactional(readOnly = true)
    public Optional<User> resolve(UUID viewerId, String rawName) {
        String normalized = UsernameRules.normalize(rawName);
        if (normalized.isEmpty()) return Optional.empty();
        Optional<User> found = users.findOneByUsernameNormalized(normalized);
        if (found.isEmpty()) {
            // Запасной путь для аккаунтов, у которых нормализованное имя ещё не заполнено.
            found = users.findOneByUsernameIgnoreCase(normalized);
        }
        // Deleted or disabled accounts drop out before visibility is considered.
        return found
            .filter(u -> !u.isDeletedOrAccessDisabled())
            .filter(u -> discoverableBy(viewerId, u));
    }

    /**
     * Может ли {@code viewerId} найти {@code target} по имени. Себя видно всегда; иначе решает
     * {@code usernameDiscoverability} цели. Без {@code viewerId} политика CONTACTS даёт «нет».
     */
    public boolean discoverableBy(UUID viewerId, User target) {
        if (target == null) return false;
        // The self check comes first, so even NOBODY still resolves one's own name.
        if (viewerId != null && viewerId.equals(target.getId())) return true;
        return switch (target.getUsernameDiscoverability() == null
            ? UsernameDiscoverability.DEFAULT : target.getUsernameDiscoverability()) {
            case EVERYONE -> true;
            case CONTACTS -> viewerId != null && isMutualContact(viewerId, target.getId());
            case NOBODY -> false;
        };
    }

    /**
     * Та же проверка видимости, но для всей выборки разом: множество взаимных контактов наблюдателя
     * загружается один раз и только если оно понадобилось. Возвращает id видимых кандидатов.
     */
    @Transactional(readOnly = true)
    public Set<UUID> discoverableAmong(UUID viewerId, Collection<User> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Set.of();
        }
        Set<UUID> visible = new HashSet<>();
        // Loaded at most once per call, and only when some candidate uses CONTACTS.
        Set<UUID> mutual = null;
        for (User u : candidates) {
            if (u == null || u.getId() == null) {
                continue;
            }
            if (viewerId != null && viewerId.equals(u.getId())) {
                visible.add(u.getId());
                continue;
            }
            switch (u.getUsernameDiscoverability() == null
                ? UsernameDiscoverability.DEFAULT : u.getUsernameDiscoverability()) {
                case EVERYONE -> visible.add(u.getId());
                case CONTACTS -> {
                    // In this arrow-form switch, break leaves only the switch, and the loop moves
                    // on to the next candidate.
                    if (viewerId == null) {
                        break;
                    }
                    if (mutual == null) {
                        mutual = mutualContactIds(viewerId);
                    }
                    if (mutual.contains(u.getId())) {
                        visible.add(u.getId());
                    }
                }
                case NOBODY -> { }
            }
        }
        return visible;
    }

    /**
     * Взаимные контакты пользователя: принятые им, пересечённые с теми, кто принял его.
     */
    private Set<UUID> mutualContactIds(UUID userId) {
        Set<UUID> mine = new HashSet<>(contacts.findAcceptedLinkedUserIds(userId));
        // With nothing accepted on this side, the intersection is empty, so the second query is
        // skipped.
        if (mine.isEmpty()) {
            return Set.of();
        }
        // Keeps only ids that are accepted in both directions.
        mine.retainAll(new HashSet<>(contacts.findAcceptedOwnerIdsLinkedToMe(userId)));
        return mine;
    }

    /** Журнал смен имени, от свежих к старым. */
    @Transactional(readOnly = true)
    public List<UsernameChange> history(UUID userId) {
        return changes.findByUserIdOrderByChangedAtDesc(userId);
    }

    // ── внутреннее ──────────────────────────────────────────────────────────────

    /**
     * Свободно ли имя для {@code askingUserId}. Проверяем сразу три слоя — пользователи, удержание,
     * визуальное сходство, — потому что каждый ловит своё: уникальный индекс не видит ни удержаний,
     * ни «ivan1» рядом с «ivanl».
     */
    private void assertFree(UUID askingUserId, String normalized) {
        Optional<User> holder = users.findOneByUsernameNormalized(normalized);
        // The asking user's own row never blocks them.
        if (holder.isPresent() && !holder.get().getId().equals(askingUserId)) {
            throw new UsernameException(UsernameErrorCode.USERNAME_TAKEN, "имя занято");
        }
        // The case-insensitive lookup runs only when no user has this normalized name.
        if (holder.isEmpty()) {
            // Аккаунты без нормализованного имени ищем по username без учёта регистра.
            Optional<User> legacy = users.findOneByUsernameIgnoreCase(normalized);
            if (legacy.isPresent() && !legacy.get().getId().equals(askingUserId)) {
                throw new UsernameException(UsernameErrorCode.USERNAME_TAKEN, "имя занято");
            }
        }

        Optional<UsernameReservation> held = reservations.findFirstByUsernameNormalized(normalized);
        // An expired hold no longer blocks, even before the sweep removes it. The previous owner
        // always gets through.
        if (held.isPresent()
            && held.get().getHeldUntil().isAfter(Instant.now())
            && !held.get().getPreviousOwnerId().equals(askingUserId)) {
            // Отдельная причина и срок, чтобы человек не гадал, почему имя занято.
            throw new UsernameException(UsernameErrorCode.USERNAME_HELD,
                "имя освободилось недавно и пока недоступно")
                .with("heldUntil", held.get().getHeldUntil().toString());
        }

        // Uses the collapsed code, so "ivanl" clashes with an existing "ivan1".
        if (properties.isBlockConfusables()) {
            // Себя и удалённых/отключённых не считаем.
            String collapsed = UsernameRules.collapse(normalized);
            boolean clash = users.findByUsernameCollapsed(collapsed).stream()
                .anyMatch(u -> !u.getId().equals(askingUserId) && !u.isDeletedOrAccessDisabled());
            if (clash) {
                throw new UsernameException(UsernameErrorCode.USERNAME_CONFUSABLE,
                    "имя неотличимо от уже занятого").with("collapsed", collapsed);
            }
        }
    }

    /** Потолок смен в скользящем окне. */
    private void assertRateLimit(UUID userId) {
        Instant since = Instant.now().minus(properties.getRateWindowSeconds(), ChronoUnit.SECONDS);
        long used = changes.countSince(userId, since);
        // Example: with a maximum of 3, a third change in the window passes and a fourth is
        // refused.
        if (used < properties.getMaxChangesPerWindow()) {
            return;
        }
        // Говорим, сколько ждать: окно откроется, когда из него выйдет первая смена.
        List<UsernameChange> window = changes.findSince(userId, since);
        // Index 0 is taken as the oldest change, so this relies on findSince returning ascending
        // order. With an empty list, the wait is the full window.
        Instant oldest = window.isEmpty() ? Instant.now() : window.get(0).getChangedAt();
        // Example: a 3600 s window with the oldest change made 600 s ago gives 3000. The floor of
        // 1 avoids 0 or a negative value at the edge.
        long retryAfter = Math.max(1,
            oldest.plus(properties.getRateWindowSeconds(), ChronoUnit.SECONDS).getEpochSecond()
                - Instant.now().getEpochSecond());
        throw new UsernameException(UsernameErrorCode.USERNAME_RATE_LIMITED,
            "имя меняли слишком часто")
            .with("retryAfterSeconds", retryAfter)
            .with("maxChangesPerWindow", properties.getMaxChangesPerWindow());
    }

    /** Оставляет имя прежнему владельцу на удержание. Повторная смена переписывает владельца. */
    private void hold(String normalized, UUID previousOwnerId) {
        Instant until = Instant.now().plus(properties.getHoldSeconds(), ChronoUnit.SECONDS);
        // One row per name is reused. A new release overwrites the owner, so the earlier owner
        // loses their claim.
        UsernameReservation row = reservations.findFirstByUsernameNormalized(normalized)
            .orElseGet(() -> UsernameReservation.builder()
                .usernameNormalized(normalized).previousOwnerId(previousOwnerId).build());
        row.setPreviousOwnerId(previousOwnerId);
        row.setReleasedAt(Instant.now());
        row.setHeldUntil(until);
        reservations.save(row);
    }

    /**
     * Взаимность: «я добавил его» не значит «мы дружим», пока он не принял. Проверяем оба
     * направления.
     */
    private boolean isMutualContact(UUID a, UUID b) {
        // Two lookups, one for each direction; a missing row gives null, which is not ACCEPTED.
        return statusOf(a, b) == ContactStatus.ACCEPTED
            && statusOf(b, a) == ContactStatus.ACCEPTED;
    }

    /** Статус {@code otherId} в неудалённых контактах {@code ownerId}, либо {@code null}. */
    private ContactStatus statusOf(UUID ownerId, UUID otherId) {
        Optional<Contact> row = contacts.findByOwnerIdAndLinkedUserIdAndDeletedFalse(ownerId, otherId);
        return row.map(Contact::getStatus).orElse(null);
    }

    private User requireUser(UUID userId) {
        // Deleted or disabled accounts are reported as not found.
        return users.findById(userId)
            .filter(u -> !u.isDeletedOrAccessDisabled())
            .orElseThrow(() -> new UsernameException(UsernameErrorCode.USERNAME_NOT_FOUND,
                "пользователь не найден"));
    }

    /** Пользователь мог написать «@ivan» — ведущие @ в БД не нужны. */
    private static String stripAt(String raw) {
        if (raw == null) return null;
        // Unlike normalize, this keeps case and does not apply NFKC: the stored display form is
        // what the user typed, minus the @s.
        String s = raw.trim();
        while (s.startsWith("@")) s = s.substring(1);
        // Input made only of @ or spaces becomes null.
        return s.isEmpty() ? null : s;
    }

    /**
     * Уборка истёкших удержаний. Ошибка только логируется, чтобы не ронять планировщик.
     */
    @Scheduled(fixedDelay = 3600000L, initialDelay = 300000L)
    public void sweepExpiredHolds() {
        // Runs an hour after the previous run ends; the first run starts five minutes after
        // startup.
        try {
            // Deletes rows with heldUntil strictly before now. A row expiring exactly now goes on
            // the next run, though assertFree already ignores it.
            int removed = reservations.deleteExpired(Instant.now());
            if (removed > 0) {
                log.debug("[username] снято истёкших удержаний: {}", removed);
            }
        } catch (RuntimeException e) {
            // Logs the class and message only, without the stack trace.
            log.warn("[username] уборка удержаний не удалась: {}", e.toString());
        }
    }
}
