/*
 * Sends a daily push summary of each user's open attention items at the local time the user chose.
 * A scheduled poll, with a 300000 ms default fixed delay, first collects every enabled preference
 * that isDue in its own time zone, then sends each one separately, so one failure is logged and
 * skipped. send counts the user's open facts with digestFor, records today's local date as
 * lastSentOn and saves the preference, and pushes the text from body only when there is something
 * to act on. The package-private constructor accepts a Clock so the time source can be fixed; the
 * public one uses UTC.
 */
package com.eldanix.service;

import com.eldanix.attention.model.AttentionFact;
import com.eldanix.attention.model.AttentionStatus;
import com.eldanix.attention.model.AttentionVerb;
import com.eldanix.attention.repo.AttentionFactRepository;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.DailyDigestPreference;
import com.eldanix.repository.DailyDigestPreferenceRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sends the once-a-day summary of open items ("На вас 4 обещания (просрочено 2), 1 вопрос").
 *
 * <p>Computed from {@link AttentionFact}, not from tasks. Overdue promises are counted separately.
 *
 * <p>The worker polls periodically and sends within the hour after the user's chosen local time,
 * at most once per local day.
 */
@Slf4j
@Service
public class DailyDigestService {

    /** Counts of open items; a digest with nothing to act on is not sent. */
    public record Digest(int promises, int questions, int reviews, int overdue) {
        /**
         * Overdue is left out because every overdue item is already counted among promises.
         */
        int total() {
            return promises + questions + reviews;
        }

        boolean worthSending() {
            return total() > 0;
        }
    }

    private final DailyDigestPreferenceRepository preferenceRepository;
    private final AttentionFactRepository factRepository;
    private final MobilePushService mobilePushService;
    private final Clock clock;

    /**
     * Defaults to true when the property is not set, and is checked at the start of every poll.
     */
    @Value("${mobile.digest.enabled:true}")
    private boolean enabled = true;

    @Autowired
    public DailyDigestService(DailyDigestPreferenceRepository preferenceRepository,
                              AttentionFactRepository factRepository,
                              MobilePushService mobilePushService) {
        this(preferenceRepository, factRepository, mobilePushService, Clock.systemUTC());
    }

    /**
     * All time readings in this class go through this clock.
     */
    DailyDigestService(DailyDigestPreferenceRepository preferenceRepository,
                       AttentionFactRepository factRepository,
                       MobilePushService mobilePushService,
                       Clock clock) {
        this.preferenceRepository = preferenceRepository;
        this.factRepository = factRepository;
        this.mobilePushService = mobilePushService;
        this.clock = clock;
    }

    /** Each preference is checked against the current time in the user's own zone. */
    @Scheduled(fixedDelayString = "${mobile.digest.poll-ms:300000}")
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void sendDueDigests() {
        if (!enabled) {
            return;
        }
        // Due preferences are picked before any sending starts, each against the clock shifted
        // into that user's zone.
        List<DailyDigestPreference> due = new ArrayList<>();
        for (DailyDigestPreference preference : preferenceRepository.findByEnabledTrue()) {
            if (isDue(preference, ZonedDateTime.now(clock.withZone(zoneOf(preference))))) {
                due.add(preference);
            }
        }
        // A broken preference row must not stop everyone else's digest.
        for (DailyDigestPreference preference : due) {
            try {
                send(preference);
            } catch (Exception e) {
                log.warn("Daily digest failed. userId={} errorType={}",
                        preference.getUserId(), e.getClass().getSimpleName());
            }
        }
    }

    /**
     * The digest is owed if it has not been sent today and the current time lies within the hour
     * starting at the chosen moment.
     */
    boolean isDue(DailyDigestPreference preference, ZonedDateTime now) {
        if (preference == null || !preference.isEnabled()) {
            return false;
        }
        LocalTime chosen = parseTime(preference.getLocalTime());
        if (chosen == null) {
            return false;
        }
        LocalDate today = now.toLocalDate();
        // lastSentOn holds a date in the user's zone, so it is compared with the local date of
        // now, not the UTC date.
        if (today.equals(preference.getLastSentOn())) {
            return false;
        }
        // Example with a chosen time of 09:00: 09:00 and 09:59 are due, 08:59 and 10:00 are not.
        // The window does not wrap past midnight, so a chosen time of 23:30 polled at 00:10 is not
        // due.
        LocalTime nowTime = now.toLocalTime();
        // Due once the moment has arrived; pollers arriving later in the hour must still fire.
        return !nowTime.isBefore(chosen)
                && Duration.between(chosen, nowTime).compareTo(Duration.ofHours(1)) < 0;
    }

    private void send(DailyDigestPreference preference) {
        UUID userId = preference.getUserId();
        Digest digest = digestFor(userId);
        // The day is recorded and saved before the push is attempted, so a digest with nothing to
        // report still marks the day as done and is not rechecked until the next local day.
        preference.setLastSentOn(LocalDate.now(clock.withZone(zoneOf(preference))));
        preference.setUpdatedAt(new Date());
        preferenceRepository.save(preference);

        if (!digest.worthSending()) {
            return;
        }
        // The key is built from the user and the local day of sending.
        mobilePushService.pushDailyDigest(
                userId, null, "Layers", body(digest),
                "digest:" + userId + ":" + preference.getLastSentOn());
    }

    Digest digestFor(UUID userId) {
        // Only OPEN facts addressed to the user that require action are counted.
        List<AttentionFact> open =
                factRepository.findByForUserIdAndStatusAndRequiresActionTrue(userId, AttentionStatus.OPEN);
        int promises = 0, questions = 0, reviews = 0, overdue = 0;
        Instant now = clock.instant();
        for (AttentionFact fact : open) {
            AttentionVerb verb = fact.getVerb();
            // Any verb other than RESPOND or REVIEW, including null, counts as a promise. Example:
            // one RESPOND, one REVIEW and one other fact with validUntil in the past give
            // Digest(1, 1, 1, 1).
            if (verb == AttentionVerb.RESPOND) {
                questions++;
            } else if (verb == AttentionVerb.REVIEW) {
                reviews++;
            } else {
                promises++;
            }
            // Only promises count as overdue.
            if (verb != AttentionVerb.RESPOND && verb != AttentionVerb.REVIEW
                    && fact.getValidUntil() != null && fact.getValidUntil().isBefore(now)) {
                overdue++;
            }
        }
        return new Digest(promises, questions, reviews, overdue);
    }

    /**
     * Example: Digest(4, 1, 0, 2) gives the text in the class comment; zero counts are left out,
     * and send never calls this for an all-zero digest.
     */
    static String body(Digest digest) {
        List<String> parts = new ArrayList<>();
        if (digest.promises() > 0) {
            String word = declension(digest.promises(), "обещание", "обещания", "обещаний");
            parts.add(digest.overdue() > 0
                    ? digest.promises() + " " + word + " (просрочено " + digest.overdue() + ")"
                    : digest.promises() + " " + word);
        }
        if (digest.questions() > 0) {
            parts.add(digest.questions() + " " + declension(digest.questions(), "вопрос", "вопроса", "вопросов"));
        }
        if (digest.reviews() > 0) {
            parts.add(digest.reviews() + " "
                    + declension(digest.reviews(), "находка", "находки", "находок") + " на проверку");
        }
        return "На вас " + String.join(", ", parts);
    }

    /** Russian pluralisation: 1 обещание, 2 обещания, 5 обещаний, 21 обещание, 12 обещаний. */
    static String declension(int count, String one, String few, String many) {
        // Example: 112 has mod100 12 and gives many; 101 ends in 1 and gives one; 22 gives few; 0
        // gives many.
        int mod100 = count % 100;
        if (mod100 >= 11 && mod100 <= 14) {
            return many;
        }
        return switch (count % 10) {
            case 1 -> one;
            case 2, 3, 4 -> few;
            default -> many;
        };
    }

    private static ZoneId zoneOf(DailyDigestPreference preference) {
        try {
            // A missing, blank or unparseable zone id falls back to Europe/Moscow rather than
            // failing the poll.
            return preference.getZoneId() == null || preference.getZoneId().isBlank()
                    ? ZoneId.of("Europe/Moscow")
                    : ZoneId.of(preference.getZoneId());
        } catch (Exception e) {
            return ZoneId.of("Europe/Moscow");
        }
    }

    private static LocalTime parseTime(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Uses the ISO local time format, so values such as 09:00 or 09:00:30 parse; anything
            // else yields null, and isDue then reports not due.
            return LocalTime.parse(value.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
