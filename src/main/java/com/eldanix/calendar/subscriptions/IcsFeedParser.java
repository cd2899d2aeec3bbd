/*
 * Turns an .ics document into occurrences that overlap the window from–to, sorted by start, with
 * ical4j doing the parsing and rule expansion. A first pass records, per UID, the instance times
 * that RECURRENCE-ID overrides replace. A second pass builds each event's instance starts from
 * DTSTART, RRULE and RDATE, drops EXDATE and overridden times, and keeps those overlapping the
 * window. max caps the list, and a work estimate refuses costly rules.
 */
package com.eldanix.calendar.subscriptions;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;

/** Pure {@code .ics} → occurrences mapping. RRULE and RDATE are
 *  expanded with ical4j, EXDATE instances are removed, and
 * (RECURRENCE-ID) overrides replace their original instances. The number of
 * occurrences and the parsing time are capped; when the time budget
 * runs out a partial list is returned. Stateless, in memory only. */
public final class IcsFeedParser {

    /** Upper bound on the estimated work of a recurrence expansion
     * (see {@link #work}); rules above it are not expanded. */
    static final long MAX_WORK = 300_000L;
    /**
     * Checked only before each event, so one event's expansion can run past it.
     */
    static final Duration BUDGET = Duration.ofSeconds(5);

    private static final long HOUR_MS = 3_600_000L;
    private static final long DAY_MS = 86_400_000L;

    public record Occurrence(String uid, String title, String location,
                             Instant startAt, Instant endAt, boolean allDay) {}

    public static class NotIcsException extends Exception {
        public NotIcsException(Throwable cause) { super(cause); }
    }

    private IcsFeedParser() {}

    public static List<Occurrence> parse(byte[] body, Instant from, Instant to,
                                         int max) throws NotIcsException {
        long deadline = System.nanoTime() + BUDGET.toNanos();
        Calendar cal;
        try {
            cal = new CalendarBuilder().build(new ByteArrayInputStream(body));
        } catch (Exception e) { // ParserException, IOException, invalid property values
            throw new NotIcsException(e);
        }
        List<VEvent> events = new ArrayList<>();
        for (Object c : cal.getComponents(Component.VEVENT)) {
            if (c instanceof VEvent v) events.add(v);
        }
        // Instance times replaced by a RECURRENCE-ID override, per UID.
        Map<String, Set<Long>> overridden = new HashMap<>();
        for (VEvent e : events) {
            // Overrides without a UID are not recorded; matching later uses exact epoch
            // milliseconds.
            if (e.getRecurrenceId() != null && e.getUid() != null
                    && e.getRecurrenceId().getDate() != null) {
                overridden.computeIfAbsent(e.getUid().getValue(), k -> new HashSet<>())
                        .add(e.getRecurrenceId().getDate().getTime());
            }
        }
        long fromMs = from.toEpochMilli();
        long toMs = to.toEpochMilli();
        List<Occurrence> out = new ArrayList<>();
        for (VEvent e : events) {
            // Stopping here leaves later events unprocessed; the partial list is still sorted and
            // returned.
            if (out.size() >= max || System.nanoTime() > deadline) break;
            if (e.getStartDate() == null || e.getStartDate().getDate() == null) continue;
            // A cancelled override is skipped too, while the instance it replaces stays suppressed
            // by the first pass.
            if (e.getStatus() != null
                    && Status.VEVENT_CANCELLED.getValue().equals(e.getStatus().getValue())) continue;

            Date start = e.getStartDate().getDate();
            // A DATE start, such as DTSTART;VALUE=DATE, makes the event all-day.
            boolean allDay = !(start instanceof DateTime);
            long duration = durationOf(e, start, allDay);
            String uid = e.getUid() == null ? null : e.getUid().getValue();
            String title = clip(e.getSummary() == null ? null : e.getSummary().getValue());
            String location = clip(e.getLocation() == null ? null : e.getLocation().getValue());
            // An override renders only its own DTSTART: its RRULE, RDATE and EXDATE are not read.
            boolean overrideEvent = e.getRecurrenceId() != null;

            // A non-override event skips the instances that an override of the
            // same UID replaces; the override itself is rendered.
            Set<Long> cancelled = new HashSet<>();
            if (!overrideEvent && uid != null) {
                cancelled.addAll(overridden.getOrDefault(uid, Set.of()));
            }

            TreeSet<Long> instanceStarts = new TreeSet<>();
            // DTSTART always counts as an instance; the TreeSet removes repeats of it from the
            // rule or RDATE and keeps starts ordered.
            instanceStarts.add(start.getTime());
            if (!overrideEvent) {
                int remaining = max - out.size();
                for (Object p : e.getProperties(Property.EXDATE)) {
                    if (p instanceof ExDate ex && ex.getDates() != null) {
                        for (Object d : ex.getDates()) cancelled.add(((java.util.Date) d).getTime());
                    }
                }
                Object rrule = e.getProperty(Property.RRULE);
                if (rrule instanceof RRule rr && rr.getRecur() != null) {
                    // The window start moves back by the duration so earlier overlapping instances
                    // are found: with a 2-hour event and from at 10:00, expansion starts at 08:00
                    // and keeps a 09:00 instance.
                    for (Object d : expand(rr.getRecur(), start, allDay,
                            fromMs - duration, toMs, remaining)) {
                        instanceStarts.add(((java.util.Date) d).getTime());
                    }
                }
                for (Object p : e.getProperties(Property.RDATE)) {
                    if (p instanceof RDate rd) {
                        if (rd.getDates() != null) {
                            for (Object d : rd.getDates()) instanceStarts.add(((java.util.Date) d).getTime());
                        }
                        if (rd.getPeriods() != null) {
                            for (Object pd : rd.getPeriods()) instanceStarts.add(((Period) pd).getStart().getTime());
                        }
                        // RDATE values are not window-filtered; reading stops once the set exceeds
                        // the free slots plus DTSTART.
                        if (instanceStarts.size() > remaining + 1) break;
                    }
                }
            }

            for (long s : instanceStarts) {
                if (out.size() >= max) break;
                if (cancelled.contains(s)) continue;
                long end = s + duration;
                // Half-open overlap: an instance ending exactly at from is left out, as is a
                // zero-length one starting there.
                if (s < toMs && end > fromMs) {
                    out.add(new Occurrence(uid, title, location,
                            Instant.ofEpochMilli(s), Instant.ofEpochMilli(end), allDay));
                }
            }
        }
        // Events are processed in document order, so this sort is what orders the result.
        out.sort(Comparator.comparing(Occurrence::startAt));
        return out;
    }

    static List<?> expand(Recur recur, Date seed, boolean allDay, long fromMs, long toMs,
                          int budget) {
        // When this returns an empty list, the event keeps only its DTSTART and RDATE instances.
        if (budget <= 0 || work(recur, seed.getTime(), toMs) > MAX_WORK) return List.of();
        // Bounds use the seed's value type, and budget becomes ical4j's maximum count.
        Date rangeStart = allDay ? new Date(fromMs) : new DateTime(fromMs);
        Date rangeEnd = allDay ? new Date(toMs) : new DateTime(toMs);
        return recur.getDates(seed, rangeStart, rangeEnd,
                allDay ? Value.DATE : Value.DATE_TIME, budget);
    }

    /**
     * Estimates periods between seed and the earlier of toMs and UNTIL, times the product of the
     * BY-list sizes: WEEKLY, INTERVAL=2, 3 BYDAY values over 364 days gives 364/14+1 = 27 periods
     * and 81 work.
     */
    static long work(Recur recur, long seedMs, long toMs) {
        Recur.Frequency frequency = recur.getFrequency();
        // A rule without frequency, or SECONDLY or MINUTELY, scores Long.MAX_VALUE and is never
        // expanded.
        if (frequency == null) return Long.MAX_VALUE;
        long unit = switch (frequency) {
            case SECONDLY, MINUTELY -> 0L;
            case HOURLY -> HOUR_MS;
            case DAILY -> DAY_MS;
            case WEEKLY -> 7 * DAY_MS;
            // 28 and 365 days are the shortest month and year, so periods are not underestimated.
            case MONTHLY -> 28 * DAY_MS;
            case YEARLY -> 365 * DAY_MS;
        };
        if (unit == 0L) return Long.MAX_VALUE;
        long period = unit * Math.max(1, recur.getInterval());
        long end = toMs;
        if (recur.getUntil() != null) end = Math.min(end, recur.getUntil().getTime());
        // A seed at or after the end still counts as one period.
        long periods = end <= seedMs ? 1 : (end - seedMs) / period + 1;
        long limiters = 1;
        for (List<?> list : List.of(nonNull(recur.getSecondList()), nonNull(recur.getMinuteList()),
                nonNull(recur.getHourList()), nonNull(recur.getDayList()),
                nonNull(recur.getMonthDayList()), nonNull(recur.getYearDayList()),
                nonNull(recur.getWeekNoList()), nonNull(recur.getMonthList()))) {
            limiters = saturatedMultiply(limiters, Math.max(1, list.size()));
        }
        if (recur.getCount() > 0) periods = Math.min(periods, recur.getCount());
        return saturatedMultiply(periods, limiters);
    }

    private static List<?> nonNull(List<?> list) { return list == null ? List.of() : list; }

    /**
     * An overflowing product becomes Long.MAX_VALUE instead of wrapping below MAX_WORK.
     */
    private static long saturatedMultiply(long a, long b) {
        long r = a * b;
        return (a != 0 && (r / a != b || r < 0)) ? Long.MAX_VALUE : r;
    }

    private static long durationOf(VEvent e, Date start, boolean allDay) {
        // Passing true lets ical4j derive the end from DURATION when DTEND is missing.
        DtEnd end = e.getEndDate(true);
        long d = (end != null && end.getDate() != null) ? end.getDate().getTime() - start.getTime() : 0;
        // A missing or non-positive length becomes one day for all-day events and zero for timed
        // ones.
        if (d <= 0) return allDay ? DAY_MS : 0;
        return d;
    }

    private static String clip(String value) {
        if (value == null) return null;
        String t = value.strip();
        if (t.isEmpty()) return null;
        // Strips whitespace, turns blank values into null, and cuts anything longer to 512
        // characters.
        return t.length() > 512 ? t.substring(0, 512) : t;
    }
}
