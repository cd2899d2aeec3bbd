/*
 * Keeps one calendar feed record per user lookup: a random URL-safe token that identifies the
 * feed, a revocation stamp, and the feed's display and reminder settings. Every path that loads or
 * creates a record sends it through normalizeDefaults, which fills a missing id, creation time,
 * user, mode, reminder values and time zone, and the record is saved only when something changed
 * or updatedAt was never set. Creation is serialized per user through a striped lock array, and it
 * is retried with growing pauses when the store reports lock or constraint errors.
 * resolveActiveFeed maps a token to a feed that is not revoked, and recordSuccessfulFetch
 * throttles writes of lastUsedAt.
 */
package com.eldanix.service;

import com.eldanix.dto.calendar.TaskCalendarFeedPatchRequest;
import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.repository.TaskCalendarFeedRepository;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TaskCalendarFeedService {
    /**
     * Number of random tokens drawn before generateUniqueToken gives up with
     * IllegalStateException.
     */
    private static final int MAX_TOKEN_GENERATION_ATTEMPTS = 20;
    private static final String DEFAULT_PREFERRED_MODE = "event";
    /**
     * 9 * 60 = 540 minutes after midnight, which is 09:00 local time.
     */
    private static final int DEFAULT_REMINDER_LOCAL_TIME_MINUTES = 9 * 60;
    /**
     * 30 * 24 * 60 = 43200 minutes, so a reminder can be set at most 30 days before its task.
     */
    private static final int MAX_REMINDER_MINUTES_BEFORE = 30 * 24 * 60;
    /**
     * With the linear backoff in getOrCreatePersonalFeedLocked, the pauses between attempts are
     * 100, 200, 300 and 400 ms, at most 1000 ms in total.
     */
    private static final int CREATE_RETRY_ATTEMPTS = 5;
    /**
     * Users whose UUID hashes land on the same index share a monitor, so their creates wait on
     * each other.
     */
    private static final int CREATE_LOCK_STRIPES = 64;
    private static final Logger log = LoggerFactory.getLogger(TaskCalendarFeedService.class);

    private final TaskCalendarFeedRepository repository;
    /**
     * A fixed array of plain monitor objects, built once per service instance; createLockFor picks
     * one per user.
     */
    private final Object[] createLocks = createLockStripes();

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Requested token length in bytes; generateRawToken raises any value below 18 to 18.
     */
    @Value("${calendar.task-feed.token.bytes:24}")
    private int tokenBytes;

    /**
     * Minimum gap between lastUsedAt writes; recordSuccessfulFetch treats values below 1 as 1.
     */
    @Value("${calendar.task-feed.last-used-write-minutes:15}")
    private long lastUsedWriteMinutes;

    /**
     * Read-write even though it is a lookup, because normalizeExistingFeed may fill defaults or a
     * token and save. An unknown user gets an empty result, and no feed is created.
     */
    @Transactional
    public Optional<TaskCalendarFeed> getPersonalFeed(UUID userId) {
        if (userId == null) {
            return Optional.empty();
        }

        Date now = new Date();
        return repository.findByUserId(userId)
                .map(feed -> normalizeExistingFeed(feed, userId, now));
    }

    /**
     * No transaction is opened here. The synchronized block only orders callers inside this
     * service instance, so a concurrent insert from elsewhere still shows up as a constraint
     * error, which the retry loop handles.
     */
    public TaskCalendarFeed getOrCreatePersonalFeed(UUID userId) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is required");
        }

        synchronized (createLockFor(userId)) {
            return getOrCreatePersonalFeedLocked(userId);
        }
    }

    private TaskCalendarFeed getOrCreatePersonalFeedLocked(UUID userId) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is required");
        }

        DataAccessException lastFailure = null;
        // Each attempt reads again first, so a feed inserted by a competing writer after a failed
        // attempt is returned rather than inserted a second time.
        for (int attempt = 1; attempt <= CREATE_RETRY_ATTEMPTS; attempt++) {
            Date now = new Date();
            Optional<TaskCalendarFeed> existing = repository.findByUserId(userId);
            if (existing.isPresent()) {
                return normalizeExistingFeed(existing.get(), userId, now);
            }

            try {
                return createEnabledFeed(userId, now);
            } catch (DataAccessException e) {
                lastFailure = e;
                // Errors that are not lock or constraint errors are rethrown at once, and so is
                // any error on the fifth attempt.
                if (!isRetryableSqliteContention(e) || attempt >= CREATE_RETRY_ATTEMPTS) {
                    throw e;
                }
                // Linear backoff: attempt 1 waits 100 ms and attempt 4 waits 400 ms.
                long sleepMs = 100L * attempt;
                log.info(
                        "Task calendar feed create hit SQLite contention; retrying userId={} attempt={} sleepMs={}",
                        userId,
                        attempt,
                        sleepMs);
                sleepQuietly(sleepMs);
            }
        }

        Optional<TaskCalendarFeed> feedAfterRetries = repository.findByUserId(userId);
        if (feedAfterRetries.isPresent()) {
            return normalizeExistingFeed(feedAfterRetries.get(), userId, new Date());
        }
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new IllegalStateException("Unable to create task calendar feed");
    }

    /**
     * Reuses the stored record or starts a new one. A token is generated only when it is missing
     * or the feed is revoked, so repeated enables keep an active token and the URL that uses it.
     */
    @Transactional
    public TaskCalendarFeed enablePersonalFeed(UUID userId) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is required");
        }

        Date now = new Date();
        TaskCalendarFeed feed = repository.findByUserId(userId).orElseGet(TaskCalendarFeed::new);
        boolean changed = normalizeDefaults(feed, userId, now);

        boolean missingToken = feed.getToken() == null || feed.getToken().isBlank();
        boolean revoked = feed.getRevokedAt() != null;
        if (missingToken || revoked) {
            feed.setToken(generateUniqueToken());
            feed.setRevokedAt(null);
            changed = true;
        }

        // A record with nothing to fill and an updatedAt already set is returned without a write.
        if (!changed && feed.getUpdatedAt() != null) {
            return feed;
        }

        feed.setUpdatedAt(now);
        return repository.save(feed);
    }

    /**
     * Always issues a new token and clears any revocation. resolveActiveFeed matches exact tokens,
     * so the old token stops resolving once this is saved.
     */
    @Transactional
    public TaskCalendarFeed rotatePersonalFeed(UUID userId) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is required");
        }

        Date now = new Date();
        TaskCalendarFeed feed = repository.findByUserId(userId).orElseGet(TaskCalendarFeed::new);
        normalizeDefaults(feed, userId, now);

        feed.setToken(generateUniqueToken());
        feed.setUpdatedAt(now);
        feed.setRevokedAt(null);
        return repository.save(feed);
    }

    /**
     * A no-op for a null user, an unknown user or a feed already revoked, which keeps the first
     * revocation time. The token stays stored; enablePersonalFeed replaces it later.
     */
    @Transactional
    public void revokePersonalFeed(UUID userId) {
        if (userId == null) {
            return;
        }

        repository.findByUserId(userId)
                .filter(feed -> feed.getRevokedAt() == null)
                .ifPresent(feed -> {
                    Date now = new Date();
                    feed.setRevokedAt(now);
                    feed.setUpdatedAt(now);
                    repository.save(feed);
                });
    }

    /**
     * Applies each non-null request field after normalizing it and leaves null fields as they are.
     * Invalid minute values throw IllegalArgumentException, and an unknown zone fails in
     * ZoneId.of. A new record also gets a token but is not revoked.
     */
    @Transactional
    public TaskCalendarFeed patchPersonalFeed(UUID userId, TaskCalendarFeedPatchRequest request) {
        if (userId == null) {
            throw new IllegalArgumentException("userId is required");
        }

        Date now = new Date();
        TaskCalendarFeed feed = repository.findByUserId(userId).orElseGet(TaskCalendarFeed::new);
        boolean changed = normalizeDefaults(feed, userId, now);

        if (feed.getToken() == null || feed.getToken().isBlank()) {
            feed.setToken(generateUniqueToken());
            changed = true;
        }

        // A null request still saves a new record or filled defaults, the same way
        // normalizeExistingFeed does.
        if (request == null) {
            if (!changed && feed.getUpdatedAt() != null) {
                return feed;
            }
            feed.setUpdatedAt(now);
            return repository.save(feed);
        }

        if (request.getPreferredMode() != null) {
            String normalizedMode = normalizePreferredMode(request.getPreferredMode());
            if (!normalizedMode.equals(feed.getPreferredMode())) {
                feed.setPreferredMode(normalizedMode);
                changed = true;
            }
        }
        // The boxed request value is unboxed for comparison because the feed side is a primitive,
        // so equal values count as unchanged.
        if (request.getIncludeMeetings() != null && request.getIncludeMeetings() != feed.isIncludeMeetings()) {
            feed.setIncludeMeetings(request.getIncludeMeetings());
            changed = true;
        }
        if (request.getReminderEnabled() != null && request.getReminderEnabled() != feed.isReminderEnabled()) {
            feed.setReminderEnabled(request.getReminderEnabled());
            changed = true;
        }
        if (request.getReminderMinutesBefore() != null) {
            int normalizedMinutes = normalizeReminderMinutesBefore(request.getReminderMinutesBefore());
            if (normalizedMinutes != feed.getReminderMinutesBefore()) {
                feed.setReminderMinutesBefore(normalizedMinutes);
                changed = true;
            }
        }
        if (request.getReminderLocalTimeMinutes() != null) {
            int normalizedLocalTime = normalizeReminderLocalTimeMinutes(request.getReminderLocalTimeMinutes());
            if (normalizedLocalTime != feed.getReminderLocalTimeMinutes()) {
                feed.setReminderLocalTimeMinutes(normalizedLocalTime);
                changed = true;
            }
        }
        if (request.getTimeZone() != null) {
            String normalizedTimeZone = normalizeTimeZone(request.getTimeZone());
            if (!normalizedTimeZone.equals(feed.getTimeZone())) {
                feed.setTimeZone(normalizedTimeZone);
                changed = true;
            }
        }

        if (!changed) {
            return feed;
        }

        feed.setUpdatedAt(now);
        return repository.save(feed);
    }

    /**
     * Surrounding whitespace is trimmed before lookup; a revoked token yields empty, just like an
     * unknown one.
     */
    @Transactional(readOnly = true)
    public Optional<TaskCalendarFeed> resolveActiveFeed(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }

        return repository.findByTokenAndRevokedAtIsNull(token.trim());
    }

    /**
     * With no user or no stored feed, the result is reminders off, 0 minutes before, 540 (09:00)
     * and the JVM's default zone. Stored values are checked but not repaired: out-of-range minutes
     * throw IllegalArgumentException here instead of being reset.
     */
    @Transactional(readOnly = true)
    public ReminderSettings getEffectiveReminderSettings(UUID userId) {
        TaskCalendarFeed feed = userId == null
                ? null
                : repository.findByUserId(userId).orElse(null);

        boolean reminderEnabled = feed != null && feed.isReminderEnabled();
        int reminderMinutesBefore = normalizeReminderMinutesBefore(feed == null ? 0 : feed.getReminderMinutesBefore());
        int reminderLocalTimeMinutes =
                normalizeReminderLocalTimeMinutes(
                        feed == null ? DEFAULT_REMINDER_LOCAL_TIME_MINUTES : feed.getReminderLocalTimeMinutes());
        String timeZone = normalizeTimeZone(feed == null ? null : feed.getTimeZone());

        return new ReminderSettings(
                reminderEnabled,
                reminderMinutesBefore,
                reminderLocalTimeMinutes,
                timeZone);
    }

    /**
     * Throttles lastUsedAt writes. With the default 15 minutes the gap is 900000 ms: a fetch at
     * 10:00 is written, one at 10:10 is skipped, and one at 10:16 is written. A feed without an id
     * is ignored.
     */
    @Transactional
    public void recordSuccessfulFetch(TaskCalendarFeed feed) {
        if (feed == null || feed.getId() == null) {
            return;
        }

        Date now = new Date();
        Date lastUsedAt = feed.getLastUsedAt();
        long minIntervalMs = Math.max(1L, lastUsedWriteMinutes) * 60_000L;
        if (lastUsedAt != null && (now.getTime() - lastUsedAt.getTime()) < minIntervalMs) {
            return;
        }

        feed.setLastUsedAt(now);
        repository.save(feed);
    }

    /**
     * Bumps updatedAt so the feed reads as changed after its reminder overrides change; a user
     * without a feed is left alone.
     */
    @Transactional
    public void touchPersonalFeed(UUID userId) {
        if (userId == null) {
            return;
        }

        repository.findByUserId(userId)
                .ifPresent(feed -> {
                    feed.setUpdatedAt(new Date());
                    repository.save(feed);
                });
    }

    /**
     * Each candidate is checked against stored tokens, for up to MAX_TOKEN_GENERATION_ATTEMPTS
     * draws.
     */
    private String generateUniqueToken() {
        for (int i = 0; i < MAX_TOKEN_GENERATION_ATTEMPTS; i++) {
            String candidate = generateRawToken();
            if (!repository.existsByToken(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to generate unique task calendar feed token");
    }

    private String generateRawToken() {
        // URL-safe Base64 without padding: 24 bytes give 32 characters and the 18-byte floor gives
        // 24.
        byte[] bytes = new byte[Math.max(18, tokenBytes)];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private TaskCalendarFeed createEnabledFeed(UUID userId, Date now) {
        TaskCalendarFeed feed = new TaskCalendarFeed();
        normalizeDefaults(feed, userId, now);
        feed.setToken(generateUniqueToken());
        feed.setRevokedAt(null);
        feed.setUpdatedAt(now);
        // saveAndFlush forces the insert now, so lock or unique-key errors surface inside the
        // caller's try block instead of at a later flush.
        return repository.saveAndFlush(feed);
    }

    /**
     * Fills defaults and a missing token but never touches revokedAt, so a revoked feed stays
     * revoked when it is read.
     */
    private TaskCalendarFeed normalizeExistingFeed(TaskCalendarFeed feed, UUID userId, Date now) {
        boolean changed = normalizeDefaults(feed, userId, now);

        if (feed.getToken() == null || feed.getToken().isBlank()) {
            feed.setToken(generateUniqueToken());
            changed = true;
        }

        if (!changed && feed.getUpdatedAt() != null) {
            return feed;
        }

        feed.setUpdatedAt(now);
        return repository.save(feed);
    }

    /**
     * Reports whether anything was filled or rewritten. A stored userId is kept even if it differs
     * from the argument.
     */
    private boolean normalizeDefaults(TaskCalendarFeed feed, UUID userId, Date now) {
        boolean changed = false;
        if (feed.getId() == null) {
            feed.setId(UUID.randomUUID());
            changed = true;
        }
        if (feed.getCreatedAt() == null) {
            feed.setCreatedAt(now);
            changed = true;
        }
        if (feed.getUserId() == null) {
            feed.setUserId(userId);
            changed = true;
        }

        // ensureSettingsDefaults sits on the left of the || so it always runs, even when an
        // earlier field already changed.
        changed = ensureSettingsDefaults(feed) || changed;
        return changed;
    }

    private boolean ensureSettingsDefaults(TaskCalendarFeed feed) {
        boolean changed = false;

        if (feed.getPreferredMode() == null || feed.getPreferredMode().isBlank()) {
            feed.setPreferredMode(DEFAULT_PREFERRED_MODE);
            changed = true;
        } else {
            String normalizedMode = normalizePreferredMode(feed.getPreferredMode());
            if (!normalizedMode.equals(feed.getPreferredMode())) {
                feed.setPreferredMode(normalizedMode);
                changed = true;
            }
        }

        // Stored values outside 0..1439 are silently reset to 09:00, unlike
        // normalizeReminderLocalTimeMinutes, which throws.
        if (feed.getReminderLocalTimeMinutes() < 0 || feed.getReminderLocalTimeMinutes() > 23 * 60 + 59) {
            feed.setReminderLocalTimeMinutes(DEFAULT_REMINDER_LOCAL_TIME_MINUTES);
            changed = true;
        }

        // Stored values outside 0..43200 are silently reset to 0.
        if (feed.getReminderMinutesBefore() < 0 || feed.getReminderMinutesBefore() > MAX_REMINDER_MINUTES_BEFORE) {
            feed.setReminderMinutesBefore(0);
            changed = true;
        }

        if (feed.getTimeZone() == null || feed.getTimeZone().isBlank()) {
            feed.setTimeZone(defaultTimeZone());
            changed = true;
        } else {
            // Trims and canonicalizes the stored zone, so " UTC " is rewritten as "UTC"; an
            // unknown id makes ZoneId.of throw.
            String normalizedTimeZone = normalizeTimeZone(feed.getTimeZone());
            if (!normalizedTimeZone.equals(feed.getTimeZone())) {
                feed.setTimeZone(normalizedTimeZone);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * The stored mode is whatever wireName() the parsed mode returns, so comparisons with stored
     * values use that form.
     */
    private String normalizePreferredMode(String raw) {
        return TaskCalendarIcsService.FeedMode.fromQuery(raw).wireName();
    }

    /**
     * Package-private so TaskCalendarReminderService can share it. Null becomes 0, and anything
     * outside 0..43200 inclusive throws IllegalArgumentException.
     */
    int normalizeReminderMinutesBefore(Integer raw) {
        if (raw == null) {
            return 0;
        }
        int value = raw;
        if (value < 0 || value > MAX_REMINDER_MINUTES_BEFORE) {
            throw new IllegalArgumentException("reminderMinutesBefore must be between 0 and " + MAX_REMINDER_MINUTES_BEFORE);
        }
        return value;
    }

    /**
     * Null becomes 540 (09:00), and anything outside 0..1439 inclusive throws
     * IllegalArgumentException.
     */
    int normalizeReminderLocalTimeMinutes(Integer raw) {
        if (raw == null) {
            return DEFAULT_REMINDER_LOCAL_TIME_MINUTES;
        }
        int value = raw;
        if (value < 0 || value > (23 * 60) + 59) {
            throw new IllegalArgumentException("reminderLocalTimeMinutes must be between 0 and 1439");
        }
        return value;
    }

    /**
     * Null or blank gives the JVM default zone; anything else is trimmed and parsed, and ZoneId.of
     * throws DateTimeException for unknown ids.
     */
    String normalizeTimeZone(String raw) {
        if (raw == null || raw.isBlank()) {
            return defaultTimeZone();
        }
        return ZoneId.of(raw.trim()).getId();
    }

    String defaultTimeZone() {
        return ZoneId.systemDefault().getId();
    }

    /**
     * Walks the whole cause chain and matches case-insensitive substrings. "constraint" and
     * "unique" also match a unique-key clash from a concurrent insert, which the next attempt
     * turns into a read.
     */
    private static boolean isRetryableSqliteContention(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }
            String lower = message.toLowerCase();
            if (lower.contains("sqlite_busy")
                    || lower.contains("database is locked")
                    || lower.contains("constraint")
                    || lower.contains("unique")) {
                return true;
            }
        }
        return false;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the retry loop goes on regardless.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * floorMod keeps the index non-negative: a hash of -5 maps to 59 of 64.
     */
    private Object createLockFor(UUID userId) {
        return createLocks[Math.floorMod(userId.hashCode(), createLocks.length)];
    }

    private static Object[] createLockStripes() {
        Object[] locks = new Object[CREATE_LOCK_STRIPES];
        Arrays.setAll(locks, ignored -> new Object());
        return locks;
    }

    /**
     * Snapshot of feed-level reminder settings, already normalized by
     * getEffectiveReminderSettings.
     */
    public record ReminderSettings(
            boolean reminderEnabled,
            int reminderMinutesBefore,
            int reminderLocalTimeMinutes,
            String timeZone) {}
}
