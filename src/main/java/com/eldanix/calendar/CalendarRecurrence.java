package com.eldanix.calendar;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.parameter.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal RFC 5545 RRULE support for calendar events: normalise the RRULE a client
 * sends, and expand an event's occurrences within a window for the list view (a
 * "biweekly on Tuesday" planning series etc.). Built on ical4j's {@link Recur}.
 */
public final class CalendarRecurrence {
    private static final Logger LOG = LoggerFactory.getLogger(CalendarRecurrence.class);
    /** Upper bound on the number of occurrences a single expansion produces. */
    static final int MAX_OCCURRENCES = 400;

    private CalendarRecurrence() {}

    /** Recurrences may not run at sub-day resolution. */
    private static final Set<String> FORBIDDEN_FREQ = Set.of("SECONDLY", "MINUTELY", "HOURLY");

    /**
     * Validates and canonicalises an RRULE (e.g. {@code "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU"}).
     * {@code null}/blank is "no recurrence" and passes through as {@code null}.
     *
     * @throws CalendarError {@link CalendarErrorCode#RECURRENCE_INVALID} if it isn't a
     *     parseable RRULE with a frequency of DAILY/WEEKLY/MONTHLY/YEARLY
     */
    public static String normalize(String rule) {
        if (rule == null) {
            return null;
        }
        // Upper-casing before the prefix check means "freq=weekly;interval=2" is accepted. The
        // stored form is ical4j's rendering of the parsed rule, so equivalent spellings converge
        // on one string.
        String trimmed = rule.trim().toUpperCase();
        if (trimmed.isEmpty()) {
            return null;
        }
        // The rule must begin with FREQ=. A rule that names FREQ later is rejected here even if
        // Recur could parse it.
        if (!trimmed.startsWith("FREQ=")) {
            throw new CalendarError(CalendarErrorCode.RECURRENCE_INVALID);
        }
        final Recur recur;
        try {
            // Any parse failure is reported as RECURRENCE_INVALID; the underlying cause is not
            // kept.
            recur = new Recur(trimmed);
        } catch (Exception e) {
            throw new CalendarError(CalendarErrorCode.RECURRENCE_INVALID);
        }
        // Only DAILY, WEEKLY, MONTHLY and YEARLY get through, so a stored series never yields more
        // than one occurrence per day from its frequency alone.
        if (recur.getFrequency() == null
                || FORBIDDEN_FREQ.contains(recur.getFrequency().name())) {
            throw new CalendarError(CalendarErrorCode.RECURRENCE_INVALID);
        }
        String canonical = recur.toString();
        // CR/LF in the rule would inject extra properties into the VCALENDAR we emit — refuse.
        if (canonical.indexOf('\r') >= 0 || canonical.indexOf('\n') >= 0) {
            throw new CalendarError(CalendarErrorCode.RECURRENCE_INVALID);
        }
        return canonical;
    }

    /**
     * Expands an event's occurrence starts falling in {@code [from, to)}. The series
     * is anchored at {@code seriesStart} (the first occurrence). No recurrence or a
     * missing bound yields an empty list.
     */
    public static List<Instant> occurrences(String rule, Instant seriesStart, Instant from, Instant to) {
        return occurrences(rule, seriesStart, from, to, null);
    }

    /**
     * Zone-aware variant: occurrences are anchored and generated in the event's
     * calendar zone (RFC 5545) so wall-clock time survives a DST transition — a
     * "03:30 Vilnius" event stays 03:30 across the spring gap. A null/blank or unknown
     * zone falls back to the UTC behaviour of {@link #occurrences(String, Instant, Instant, Instant)}.
     */
    public static List<Instant> occurrences(String rule, Instant seriesStart, Instant from, Instant to, String zoneId) {
        List<Instant> out = new ArrayList<>();
        if (rule == null || seriesStart == null || from == null || to == null) {
            return out;
        }
        try {
            Recur recur = new Recur(rule);
            TimeZone zone = icalZoneOf(zoneId);
            // With a zone, the anchor carries it and ical4j steps in local wall time. Without one,
            // steps are in UTC, so a 09:00 UTC event keeps 09:00 UTC and its local time moves
            // across DST.
            DateTime dtStart = new DateTime(Date.from(seriesStart));
            if (zone != null) {
                dtStart.setTimeZone(zone);
            } else {
                dtStart.setUtc(true);
            }
            // Only the anchor is zoned; the window bounds are always absolute UTC instants.
            DateTime periodFrom = new DateTime(Date.from(from));
            periodFrom.setUtc(true);
            DateTime periodTo = new DateTime(Date.from(to));
            periodTo.setUtc(true);
            // Expansion stops after MAX_OCCURRENCES dates, so later occurrences inside the window
            // are absent from the result.
            DateList dates = recur.getDates(dtStart, periodFrom, periodTo, Value.DATE_TIME, MAX_OCCURRENCES);
            if (dates.size() >= MAX_OCCURRENCES) {
                // Expansion stopped at the cap — the tail was silently dropped. A live
                // series this dense is abusive or a parsing surprise worth seeing.
                LOG.warn("Recurrence expansion hit the cap of {} for rule {} — window {}..{}",
                        MAX_OCCURRENCES, rule, from, to);
            }
            for (Object o : dates) {
                Instant at = ((Date) o).toInstant();
                // The window is half-open. With from 10:00 and to 11:00, an occurrence at 11:00 is
                // dropped.
                if (!at.isBefore(from) && at.isBefore(to)) {
                    out.add(at);
                }
            }
        } catch (Exception e) {
            // This path returns an immutable list, while the normal path returns an ArrayList;
            // callers must not add to the result.
            return List.of(); // a rule that can't be expanded yields no occurrences
        }
        return out;
    }

    /** @return the ical4j registry zone for {@code zoneId}, or null for UTC fallback. */
    public static TimeZone icalZoneOf(String zoneId) {
        if (zoneId == null || zoneId.isBlank()) {
            return null;
        }
        try {
            // The id must be valid for java.time before the ical4j registry is asked. An invalid
            // id throws and falls back to UTC.
            ZoneId.of(zoneId.trim());
            return TimeZoneRegistryFactory.getInstance()
                    .createRegistry().getTimeZone(zoneId.trim());
        } catch (Exception unknownZone) {
            return null; // bad/unknown zone id — degrade to the UTC behaviour
        }
    }

    /**
     * Truncates an RRULE so its series ends just before {@code occurrence} —
     * used when a "this and following" recurring edit splits the series (the
     * head keeps everything up to the split point, the tail carries the new
     * fields). Existing UNTIL/COUNT are replaced by an UNTIL at
     * {@code occurrence}'s previous second; a null rule passes through.
     */
    public static String endBefore(String rule, Instant occurrence) {
        if (rule == null || occurrence == null) {
            return rule;
        }
        StringBuilder out = new StringBuilder();
        // The UNTIL= and COUNT= prefixes match case-sensitively, which fits the upper-case form
        // normalize produces. Other parts keep their order.
        for (String part : rule.split(";")) {
            if (part.startsWith("UNTIL=") || part.startsWith("COUNT=")) {
                continue; // the series end is overridden just below
            }
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(part);
        }
        // An occurrence at 09:00:00Z gives an UNTIL of 08:59:59Z that day, so the split occurrence
        // itself is not in the head.
        String until = DateTimeFormatter
                .ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .withZone(ZoneOffset.UTC)
                .format(occurrence.minusSeconds(1));
        return out + ";UNTIL=" + until;
    }

    /**
     * The RRULE of the series TAIL — "this and following" starting at
     * {@code occurrence}. A UNTIL survives intact (it's an absolute date, and
     * the tail inherits the head's series end). A COUNT is a TOTAL for the
     * whole series, so the tail carries the REMAINING count — original COUNT
     * minus the occurrences consumed before the split, expanded against the
     * ORIGINAL anchor; never below 1. Without the reduction the tail would
     * re-run the full count and add COUNT new events to the real count.
     */
    public static String tailRule(String rule, Instant seriesStart, Instant occurrence) {
        if (rule == null || seriesStart == null || occurrence == null) {
            return rule;
        }
        // Zero means no COUNT part was seen. If COUNT appears twice, the last one wins.
        int count = 0;
        for (String part : rule.split(";")) {
            if (part.startsWith("COUNT=")) {
                try {
                    count = Integer.parseInt(part.substring("COUNT=".length()));
                } catch (NumberFormatException e) {
                    return rule; // malformed COUNT — leave the rule untouched
                }
            }
        }
        if (count <= 0) {
            return rule; // no COUNT — nothing to reduce
        }
        // Counts occurrences in [seriesStart, occurrence), expanded in UTC with no zone and capped
        // at MAX_OCCURRENCES. With COUNT=10 and a split at the 4th occurrence, 3 are consumed and
        // the tail gets COUNT=7.
        int consumed = occurrences(rule, seriesStart, seriesStart, occurrence).size();
        // The floor keeps the split occurrence itself. With COUNT=3 and a split at the 5th
        // occurrence, the tail gets COUNT=1.
        int left = Math.max(1, count - consumed);
        StringBuilder out = new StringBuilder();
        for (String part : rule.split(";")) {
            if (part.startsWith("COUNT=")) {
                continue; // the total is overridden just below
            }
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(part);
        }
        return out + ";COUNT=" + left;
    }

    /** The end of an occurrence starting at {@code occurrenceStart}. */
    public static Instant endOf(Instant occurrenceStart, Duration length) {
        return occurrenceStart.plus(length);
    }
}
