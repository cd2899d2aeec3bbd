/*
 * Builds iCalendar text feeds of a user's due tasks, optionally followed by their meetings.
 * loadTaskSnapshot loads candidate tasks, keeps those the user may view, sorts them, and gives
 * each one a status group from its project's statuses, a reminder policy that a per-task override
 * can replace, and a last-modified time truncated to whole seconds. renderCalendar writes each
 * entry as an all-day VEVENT or as a VTODO, with an optional absolute VALARM, and every line
 * passes through appendLine for folding. The render results pair the body with a lowercase SHA-256
 * hex ETag. The five-argument renderCalendarResult renders the tasks first and then inserts
 * meeting VEVENTs and their VTIMEZONEs before the closing END:VCALENDAR.
 */
package com.eldanix.service;

import com.eldanix.calendar.CalendarRecurrence;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.model.TaskCalendarReminderOverride;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.ItemStatusRepository;
import com.eldanix.repository.TaskRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import net.fortuna.ical4j.model.TimeZone;

import org.jsoup.Jsoup;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TaskCalendarIcsService {
    /**
     * Written as the PRODID of every calendar header, escaped like any other text value.
     */
    private static final String PROD_ID = "-//Layers//Task Calendar//EN";
    /**
     * Lowercase hex with no delimiters; it turns the SHA-256 digest into the ETag string.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Prints an instant as a basic UTC date-time ending in Z. It is used for DTSTAMP, CREATED,
     * LAST-MODIFIED, COMPLETED, alarm triggers and meeting times that carry no TZID.
     */
    private static final DateTimeFormatter UTC_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    /**
     * Prints the LocalDate values of VALUE=DATE task properties in basic form. The dates
     * themselves come from toLocalDate.
     */
    private static final DateTimeFormatter LOCAL_DATE = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneId.systemDefault());
    /**
     * Has no zone of its own; appendMeetingTime attaches the meeting's zone for each call, so the
     * digits are wall-clock time that goes with a TZID parameter.
     */
    private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    /**
     * These group keys come from classifyStatusGroup and statusGroupOf. They choose the summary
     * prefix, the status label, the VTODO STATUS and whether an alarm is written. appendEvent and
     * appendTodo also compare against the same literal strings.
     */
    private static final String STATUS_GROUP_NOT_STARTED = "not_started";
    private static final String STATUS_GROUP_PLANNED = "planned";
    private static final String STATUS_GROUP_STARTED = "started";
    private static final String STATUS_GROUP_COMPLETED = "completed";
    private static final String STATUS_GROUP_CANCELLED = "cancelled";
    /**
     * Character cap on the assembled description, counted before escaping. For example, a
     * 2500-character text keeps its first 1997 characters, trimmed, plus "...".
     */
    private static final int DESCRIPTION_LIMIT = 2000;

    private final TaskRepository taskRepository;
    /**
     * Answers a single batch VIEW-permission query per snapshot in filterVisibleTasks.
     */
    private final AccessManager accessManager;
    private final ItemStatusRepository itemStatusRepository;
    private final TaskCalendarReminderService taskCalendarReminderService;
    /**
     * Supplies the meetings in the time window, the recurring series and the occurrence overrides
     * of those series.
     */
    private final CalendarEventRepository calendarEvents;

    // Meetings are loaded from 30 days back to 180 days ahead; recurring series
    // that start before the window are added through the separate series query.
    private static final Duration MEETINGS_PAST = Duration.ofDays(30);
    private static final Duration MEETINGS_AHEAD = Duration.ofDays(180);

    public enum FeedMode {
        EVENT,
        TODO,
        GOOGLE;

        public static FeedMode fromQuery(String raw) {
            if (raw == null || raw.isBlank()) {
                return EVENT;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "event", "events" -> EVENT;
                case "todo", "vtodo", "task", "tasks" -> TODO;
                case "google", "google-event", "google-events", "gcal" -> GOOGLE;
                default -> throw new IllegalArgumentException("Unsupported calendar feed mode: " + raw);
            };
        }

        /**
         * The lowercase constant name, e.g. "google" for GOOGLE.
         */
        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * reminderLocalTimeMinutes counts minutes after local midnight of the due date, from 0 to
     * 1439. reminderMinutesBefore is then subtracted from that moment. The disabled policy keeps
     * 540 (09:00) so that its fields stay within range.
     */
    public record ReminderPolicy(boolean enabled, int reminderMinutesBefore, int reminderLocalTimeMinutes, ZoneId zoneId) {
        public static ReminderPolicy disabled() {
            return new ReminderPolicy(false, 0, 9 * 60, ZoneId.systemDefault());
        }

        /**
         * A null feed gives the disabled policy, and a blank zone falls back to the JVM default.
         * Negative lead times clamp to 0, and the local time is forced into 0..1439, so 1500
         * becomes 1439 (23:59). An unknown zone id makes ZoneId.of throw.
         */
        public static ReminderPolicy fromFeed(TaskCalendarFeed feed) {
            if (feed == null) {
                return disabled();
            }
            ZoneId zoneId = feed.getTimeZone() == null || feed.getTimeZone().isBlank()
                    ? ZoneId.systemDefault()
                    : ZoneId.of(feed.getTimeZone());
            int reminderMinutesBefore = Math.max(0, feed.getReminderMinutesBefore());
            int reminderLocalTimeMinutes = Math.max(0, Math.min(23 * 60 + 59, feed.getReminderLocalTimeMinutes()));
            return new ReminderPolicy(feed.isReminderEnabled(), reminderMinutesBefore, reminderLocalTimeMinutes, zoneId);
        }
    }

    /**
     * One renderable task along with its resolved status group, its effective reminder policy, and
     * the latest of its own, its override's and the feed's times in whole seconds, or -1 when none
     * is known.
     */
    public record CalendarTaskEntry(
            ProjectTask task,
            String statusGroup,
            ReminderPolicy reminderPolicy,
            long lastModifiedEpochMillis
    ) {
        public UUID taskId() {
            return task == null ? null : task.getId();
        }

        /**
         * Gives the same UID string that uidFor writes into the component, so a single-object
         * fetch and the full feed agree.
         */
        public String uid() {
            UUID taskId = taskId();
            return taskId == null ? null : taskId + "@layers.tasks";
        }

        public String resourceName() {
            UUID taskId = taskId();
            return taskId == null ? null : taskId + ".ics";
        }
    }

    /**
     * The entry list is an immutable copy. The snapshot time covers every visible task and
     * override, including tasks that were left out of the entries for lacking a due date.
     */
    public record CalendarTaskSnapshot(
            List<CalendarTaskEntry> entries,
            long lastModifiedEpochMillis
    ) {
    }

    /**
     * etag is the SHA-256 hex of body; lastModifiedEpochMillis is -1 when no timestamp was known.
     */
    public record CalendarRenderResult(String body, String etag, long lastModifiedEpochMillis) {
    }

    @Transactional(readOnly = true)
    public String buildCalendar(UUID userId, FeedMode mode) {
        // Tasks only, with no reminders and no feed timestamp.
        return buildCalendar(userId, mode, ReminderPolicy.disabled());
    }

    @Transactional(readOnly = true)
    public String buildCalendar(UUID userId, FeedMode mode, ReminderPolicy reminderPolicy) {
        return renderCalendarResult(userId, mode, reminderPolicy, null).body();
    }

    @Transactional(readOnly = true)
    public CalendarTaskSnapshot loadTaskSnapshot(UUID userId, ReminderPolicy reminderPolicy, Date feedUpdatedAt) {
        Objects.requireNonNull(userId, "userId is required");
        Objects.requireNonNull(reminderPolicy, "reminderPolicy is required");

        // The query returns candidates only; visibility is decided by the permission filter on the
        // next line.
        List<ProjectTask> candidates = taskRepository.findCalendarFeedTasksForUser(userId, userId.toString());
        // Filtering comes first, so overrides and project statuses are loaded only for tasks the
        // user may view, in sorted and de-duplicated order.
        List<ProjectTask> visible = filterVisibleTasks(userId, candidates);
        Map<UUID, TaskCalendarReminderOverride> reminderOverridesByTaskId = taskCalendarReminderService.findOverridesByTaskId(
                userId,
                visible.stream().map(ProjectTask::getId).filter(Objects::nonNull).toList()
        );
        Map<UUID, Map<UUID, String>> statusGroupsByProjectId = loadStatusGroups(visible);

        List<CalendarTaskEntry> entries = new ArrayList<>(visible.size());
        long feedLastModified = normalizeLastModifiedEpochMillis(feedUpdatedAt);
        for (ProjectTask task : visible) {
            // These tasks cannot be rendered as dated items, but they stay in visible and so still
            // count toward the snapshot's last-modified time.
            if (task == null || task.getDueDate() == null || task.getId() == null) {
                continue;
            }
            String statusGroup = statusGroupOf(task, statusGroupsByProjectId);
            ReminderPolicy effectiveReminderPolicy = reminderPolicyForTask(task, reminderOverridesByTaskId, reminderPolicy);
            // Each input is floored to whole seconds before taking the maximum. For example, an
            // anchor of 1700000005900 ms and an override at 1700000003000 ms give 1700000005000,
            // unless the feed time is later.
            long entryLastModified = normalizeLastModifiedEpochMillis(dateAnchor(task));
            TaskCalendarReminderOverride override = reminderOverridesByTaskId.get(task.getId());
            if (override != null) {
                entryLastModified = Math.max(
                        entryLastModified,
                        normalizeLastModifiedEpochMillis(override.getUpdatedAt())
                );
            }
            entryLastModified = Math.max(entryLastModified, feedLastModified);
            entries.add(new CalendarTaskEntry(
                    task,
                    statusGroup,
                    effectiveReminderPolicy,
                    entryLastModified
            ));
        }

        // The snapshot time is computed from all visible tasks and all overrides found, not from
        // the entries alone.
        return new CalendarTaskSnapshot(List.copyOf(entries), computeLastModifiedEpochMillis(visible, reminderOverridesByTaskId.values(), feedUpdatedAt));
    }

    /**
     * Like {@link #renderCalendarResult(UUID, FeedMode, ReminderPolicy, Date)}, plus meetings as VEVENTs
     * when {@code includeMeetings} is set and the mode is not TODO. The ETag and Last-Modified of the
     * result then also cover the meetings.
     */
    @Transactional(readOnly = true)
    public CalendarRenderResult renderCalendarResult(UUID userId, FeedMode mode, ReminderPolicy reminderPolicy, Date feedUpdatedAt, boolean includeMeetings) {
        // The tasks are rendered first; when meetings are not wanted or none exist, that result,
        // with its own ETag, is returned as it stands.
        CalendarRenderResult tasksOnly = renderCalendarResult(userId, mode, reminderPolicy, feedUpdatedAt);
        if (!includeMeetings || mode == FeedMode.TODO) {
            return tasksOnly;
        }
        List<CalendarEvent> meetings = loadMeetings(userId);
        if (meetings.isEmpty()) {
            return tasksOnly;
        }
        // Capacity guess of about 512 characters per meeting, on top of the task body.
        StringBuilder out = new StringBuilder(tasksOnly.body().length() + meetings.size() * 512);
        // Splice the meeting components in just before END:VCALENDAR.
        out.append(tasksOnly.body().replace("END:VCALENDAR\r\n", ""));
        // Occurrence dates, per series, that an override replaces; appendMeeting writes them as
        // EXDATEs so the series does not also produce those occurrences.
        Map<UUID, List<Date>> overridden = overriddenDates(meetings);
        // Keyed by TZID in first-seen order, so each zone gets exactly one VTIMEZONE however many
        // meetings use it.
        Map<String, TimeZone> zones = new LinkedHashMap<>();
        for (CalendarEvent meeting : meetings) {
            appendMeeting(out, meeting, overridden.getOrDefault(meeting.getId(), List.of()));
            TimeZone zone = meetingZone(meeting);
            if (zone != null) {
                zones.putIfAbsent(zone.getID(), zone);
            }
        }
        // Each TZID written above gets its VTIMEZONE, as RFC 5545 requires.
        zones.values().forEach(zone -> out.append(zone.getVTimeZone()));
        // The closing line removed above is added back after the meetings and zones.
        appendLine(out, "END:VCALENDAR");
        String body = out.toString();
        // Meetings push the time forward with their updatedAt, or their startAt when updatedAt is
        // missing, in raw milliseconds.
        long lastModified = tasksOnly.lastModifiedEpochMillis();
        for (CalendarEvent meeting : meetings) {
            Date touched = meeting.getUpdatedAt() == null ? meeting.getStartAt() : meeting.getUpdatedAt();
            if (touched != null) {
                lastModified = Math.max(lastModified, touched.getTime());
            }
        }
        // The ETag is recomputed over the combined body, so any change to a meeting changes it.
        return new CalendarRenderResult(body, sha256Hex(body), lastModified);
    }

    /**
     * The window is measured from the current instant, so the meetings found depend on when the
     * feed is requested.
     */
    private List<CalendarEvent> loadMeetings(UUID userId) {
        Date from = Date.from(Instant.now().minus(MEETINGS_PAST));
        Date to = Date.from(Instant.now().plus(MEETINGS_AHEAD));
        // Series are de-duplicated by id against the window so none is rendered twice.
        List<CalendarEvent> window = new ArrayList<>(calendarEvents.findWindowForUser(userId, from, to));
        Set<UUID> known = new HashSet<>();
        window.forEach(event -> known.add(event.getId()));
        for (CalendarEvent series : calendarEvents.findSeriesForUser(userId)) {
            // A series already returned by the window query is not added a second time.
            if (known.add(series.getId())) {
                window.add(series);
            }
        }
        return window;
    }

    /** Recurrence ids of overridden occurrences, keyed by series id; each becomes an EXDATE. */
    private Map<UUID, List<Date>> overriddenDates(List<CalendarEvent> meetings) {
        // Only meetings with a recurrence rule count as series whose overrides are looked up; with
        // none, no query is made.
        List<UUID> seriesIds = meetings.stream()
                .filter(event -> event.getRecurrenceRule() != null)
                .map(CalendarEvent::getId).toList();
        if (seriesIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<Date>> bySeries = new HashMap<>();
        for (CalendarEvent override : calendarEvents.findBySeriesIdIn(seriesIds)) {
            // A row without a recurrence id marks no particular occurrence and yields no EXDATE.
            if (override.getRecurrenceId() == null) {
                continue;
            }
            bySeries.computeIfAbsent(override.getSeriesId(), key -> new ArrayList<>())
                    .add(override.getRecurrenceId());
        }
        return bySeries;
    }

    /**
     * Meetings without both a start and an end are left out. Timed values use the zone from
     * meetingZone, and all-day values use a UTC calendar date.
     */
    private void appendMeeting(StringBuilder out, CalendarEvent meeting, List<Date> exceptions) {
        if (meeting.getStartAt() == null || meeting.getEndAt() == null) {
            return;
        }
        // Occurrence overrides share their series' UID and identify themselves with RECURRENCE-ID.
        UUID uidSource = meeting.getSeriesId() == null ? meeting.getId() : meeting.getSeriesId();
        TimeZone zone = meetingZone(meeting);
        appendLine(out, "BEGIN:VEVENT");
        appendProperty(out, "UID", "layers-meeting-" + uidSource + "@calendar.example");
        // Only occurrence overrides carry a recurrence id; the value is written in the same form
        // as the series' DTSTART so the two can be matched.
        if (meeting.getRecurrenceId() != null) {
            if (meeting.isAllDay()) {
                appendRawProperty(out, "RECURRENCE-ID;VALUE=DATE", formatDateStamp(meeting.getRecurrenceId()));
            } else {
                appendMeetingTime(out, "RECURRENCE-ID", meeting.getRecurrenceId(), zone);
            }
        }
        // The rule is written raw, because escapeText would escape the semicolons that separate
        // its parts. Exceptions are written only on series.
        if (meeting.getRecurrenceRule() != null) {
            appendRawProperty(out, "RRULE", meeting.getRecurrenceRule());
            for (Date exception : exceptions) {
                if (meeting.isAllDay()) {
                    appendRawProperty(out, "EXDATE;VALUE=DATE", formatDateStamp(exception));
                } else {
                    appendMeetingTime(out, "EXDATE", exception, zone);
                }
            }
        }
        // When no update time is known, the start time stands in for DTSTAMP.
        appendProperty(out, "DTSTAMP", formatUtc(meeting.getUpdatedAt() == null ? meeting.getStartAt() : meeting.getUpdatedAt()));
        // A negative sequence is written as 0.
        appendProperty(out, "SEQUENCE", String.valueOf(Math.max(0, meeting.getCalendarSequence().intValue())));
        // Blank titles get a fixed fallback summary, so SUMMARY is never empty.
        appendProperty(out, "SUMMARY", meeting.getTitle() == null || meeting.getTitle().isBlank()
                ? "Layers" : meeting.getTitle());
        if (meeting.getAgenda() != null && !meeting.getAgenda().isBlank()) {
            appendProperty(out, "DESCRIPTION", meeting.getAgenda());
        }
        // A meeting with any cancellation time is published as CANCELLED, and otherwise as
        // CONFIRMED.
        appendProperty(out, "STATUS", meeting.getCancelledAt() != null ? "CANCELLED" : "CONFIRMED");
        appendProperty(out, "TRANSP", "OPAQUE");
        if (meeting.isAllDay()) {
            appendRawProperty(out, "DTSTART;VALUE=DATE", formatDateStamp(meeting.getStartAt()));
            appendRawProperty(out, "DTEND;VALUE=DATE", formatDateStamp(meeting.getEndAt()));
        } else {
            appendMeetingTime(out, "DTSTART", meeting.getStartAt(), zone);
            appendMeetingTime(out, "DTEND", meeting.getEndAt(), zone);
        }
        appendProperty(out, "CATEGORIES", "LayersMeeting");
        appendProperty(out, "X-LAYERS-EVENT-ID", meeting.getId().toString());
        appendLine(out, "END:VEVENT");
    }

    /**
     * The zone a timed meeting of a series is written in, so its rule expands in the meeting's
     * local time across daylight saving changes. Single, all-day and fixed-offset meetings, and
     * zones unknown here, keep UTC times (null).
     */
    private TimeZone meetingZone(CalendarEvent meeting) {
        // Only timed series and their overrides get a zone; every other meeting is written in UTC.
        if (meeting.isAllDay() || (meeting.getRecurrenceRule() == null && meeting.getRecurrenceId() == null)) {
            return null;
        }
        TimeZone zone = CalendarRecurrence.icalZoneOf(meeting.getTimeZone());
        // Fixed offsets are treated like an unknown zone, so their times stay in UTC.
        return zone == null || zone.toZoneId().normalized() instanceof ZoneOffset ? null : zone;
    }

    /** A timed meeting value: local time with its TZID, or UTC when the zone is null. */
    private void appendMeetingTime(StringBuilder out, String name, Date at, TimeZone zone) {
        if (zone == null) {
            appendRawProperty(out, name, formatUtc(at));
        } else {
            // Writes, for example, NAME;TZID=<zone id>:<local date>T<local time> using the zone's
            // wall-clock time for the instant.
            appendRawProperty(out, name + ";TZID=" + zone.getID(), LOCAL_DATE_TIME.withZone(zone.toZoneId()).format(at.toInstant()));
        }
    }

    @Transactional(readOnly = true)
    public CalendarRenderResult renderCalendarResult(UUID userId, FeedMode mode, ReminderPolicy reminderPolicy, Date feedUpdatedAt) {
        // All three arguments are required, while feedUpdatedAt may be null and then adds nothing
        // to the last-modified time.
        Objects.requireNonNull(userId, "userId is required");
        Objects.requireNonNull(mode, "mode is required");
        Objects.requireNonNull(reminderPolicy, "reminderPolicy is required");

        CalendarTaskSnapshot snapshot = loadTaskSnapshot(userId, reminderPolicy, feedUpdatedAt);
        String body = renderCalendar(snapshot.entries(), mode, reminderPolicy);
        // Body, hash and time all come from the same snapshot, so the ETag and Last-Modified
        // describe exactly this body.
        return new CalendarRenderResult(body, sha256Hex(body), snapshot.lastModifiedEpochMillis());
    }

    public String renderCalendarObject(CalendarTaskEntry entry, FeedMode mode) {
        Objects.requireNonNull(entry, "entry is required");
        Objects.requireNonNull(mode, "mode is required");
        ReminderPolicy reminderPolicy = entry.reminderPolicy() == null ? ReminderPolicy.disabled() : entry.reminderPolicy();
        StringBuilder out = new StringBuilder(1024);
        appendCalendarHeader(out, mode, reminderPolicy);
        appendTaskComponent(out, entry, mode);
        appendLine(out, "END:VCALENDAR");
        return out.toString();
    }

    /**
     * The same hash used for the render results, for callers that assemble a body themselves.
     */
    public String computeEtag(String body) {
        return sha256Hex(body);
    }

    private List<ProjectTask> filterVisibleTasks(UUID userId, List<ProjectTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return List.of();
        }

        // Ids are de-duplicated before the batch permission call, so each task is checked only
        // once.
        Set<UUID> uniqueIds = new LinkedHashSet<>();
        for (ProjectTask task : tasks) {
            if (task != null && task.getId() != null) {
                uniqueIds.add(task.getId());
            }
        }
        Map<UUID, Boolean> viewById = accessManager.hasPermissionBatch(userId.toString(), uniqueIds, AccessRight.VIEW);

        List<ProjectTask> visible = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        for (ProjectTask task : tasks) {
            // A repeated id keeps only its first occurrence.
            if (task == null || task.getId() == null || !seen.add(task.getId())) {
                continue;
            }
            // An id missing from the permission map, or mapped to null, is treated as not visible.
            if (Boolean.TRUE.equals(viewById.get(task.getId()))) {
                visible.add(task);
            }
        }
        // The order is due date, then updatedAt, then id, with null dates last. This makes the
        // rendered order, and therefore the ETag, stable across calls.
        visible.sort(Comparator.comparing(ProjectTask::getDueDate, Comparator.nullsLast(Date::compareTo))
                .thenComparing(ProjectTask::getUpdatedAt, Comparator.nullsLast(Date::compareTo))
                .thenComparing(ProjectTask::getId));
        return visible;
    }

    /**
     * Makes one repository query per distinct project. Projects without statuses get no map entry,
     * and their tasks fall back to planned in statusGroupOf.
     */
    private Map<UUID, Map<UUID, String>> loadStatusGroups(Collection<ProjectTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return Map.of();
        }

        Set<UUID> projectIds = new LinkedHashSet<>();
        for (ProjectTask task : tasks) {
            if (task != null && task.getProjectId() != null) {
                projectIds.add(task.getProjectId());
            }
        }
        if (projectIds.isEmpty()) {
            return Map.of();
        }

        Map<UUID, Map<UUID, String>> out = new HashMap<>();
        for (UUID projectId : projectIds) {
            List<ItemStatus> statuses = new ArrayList<>(itemStatusRepository.findByParentIdAndParentTypeAndDeletedFalse(projectId, "PROJECT"));
            if (statuses.isEmpty()) {
                continue;
            }
            statuses.sort(Comparator.comparingInt(ItemStatus::getOrderIndex));
            // The lowest orderIndex lets classifyStatusGroup treat a project's first status as not
            // started when its name matches no keyword.
            int minOrderIndex = statuses.stream().mapToInt(ItemStatus::getOrderIndex).min().orElse(0);
            Map<UUID, String> groups = new HashMap<>();
            for (ItemStatus status : statuses) {
                groups.put(status.getId(), classifyStatusGroup(status.getName(), status.getOrderIndex(), minOrderIndex));
            }
            out.put(projectId, groups);
        }
        return out;
    }

    /**
     * A null collection gives a calendar with only a header. Entries whose task or due date is
     * null are skipped, so a partial list still renders.
     */
    public String renderCalendar(Collection<CalendarTaskEntry> entries, FeedMode mode, ReminderPolicy reminderPolicy) {
        StringBuilder out = new StringBuilder(4096);
        appendCalendarHeader(out, mode, reminderPolicy);
        if (entries != null) {
            for (CalendarTaskEntry entry : entries) {
                if (entry == null || entry.task() == null || entry.task().getDueDate() == null) {
                    continue;
                }
                appendTaskComponent(out, entry, mode);
            }
        }
        appendLine(out, "END:VCALENDAR");
        return out.toString();
    }

    private void appendCalendarHeader(StringBuilder out, FeedMode mode, ReminderPolicy reminderPolicy) {
        appendLine(out, "BEGIN:VCALENDAR");
        appendProperty(out, "PRODID", PROD_ID);
        appendProperty(out, "VERSION", "2.0");
        appendProperty(out, "CALSCALE", "GREGORIAN");
        if (mode == FeedMode.EVENT || mode == FeedMode.GOOGLE) {
            appendProperty(out, "METHOD", "PUBLISH");
        }
        appendProperty(out, "X-WR-CALNAME", calendarName(mode));
        appendProperty(out, "X-WR-CALDESC", mode == FeedMode.EVENT
                ? "Layers due tasks exported as all-day calendar events."
                : mode == FeedMode.GOOGLE
                ? "Layers due tasks exported as Google Calendar compatible all-day events."
                : "Layers due tasks exported as VTODO items.");
        // Both refresh hints ask subscribing clients to poll every 30 minutes.
        appendProperty(out, "REFRESH-INTERVAL;VALUE=DURATION", "PT30M");
        appendProperty(out, "X-PUBLISHED-TTL", "PT30M");
        if (mode == FeedMode.TODO) {
            appendProperty(out, "X-WR-TIMEZONE", reminderPolicy.zoneId().getId());
        }
    }

    /**
     * GOOGLE shares the EVENT layout; anything else is written as a VTODO.
     */
    private void appendTaskComponent(StringBuilder out, CalendarTaskEntry entry, FeedMode mode) {
        if (mode == FeedMode.EVENT || mode == FeedMode.GOOGLE) {
            appendEvent(out, entry.task(), entry.statusGroup(), entry.reminderPolicy());
        } else {
            appendTodo(out, entry.task(), entry.statusGroup(), entry.reminderPolicy());
        }
    }

    /**
     * An all-day event on the task's due date whose DTEND is the following day, since the end date
     * is exclusive. The summary always uses EVENT prefixing, so GOOGLE feeds get the same [Done]
     * and [Cancelled] markers.
     */
    private void appendEvent(StringBuilder out, ProjectTask task, String statusGroup, ReminderPolicy reminderPolicy) {
        LocalDate dueDate = toLocalDate(task.getDueDate());
        String summary = prefixedSummary(task, statusGroup, FeedMode.EVENT);
        String description = buildDescription(task, statusGroup);

        appendLine(out, "BEGIN:VEVENT");
        appendProperty(out, "UID", uidFor(task));
        // DTSTAMP and LAST-MODIFIED share the same anchor, so they change whenever the task's
        // update time changes.
        appendProperty(out, "DTSTAMP", formatUtc(dateAnchor(task)));
        appendProperty(out, "CREATED", formatUtc(createdAnchor(task)));
        appendProperty(out, "LAST-MODIFIED", formatUtc(dateAnchor(task)));
        // A null version is written as 0, and negative versions clamp to 0.
        appendProperty(out, "SEQUENCE", String.valueOf(Math.max(0L, Objects.requireNonNullElse(task.getVersion(), 0L))));
        appendProperty(out, "SUMMARY", summary);
        appendProperty(out, "DESCRIPTION", description);
        appendProperty(out, "STATUS", "cancelled".equals(statusGroup) ? "CANCELLED" : "CONFIRMED");
        appendProperty(out, "TRANSP", "OPAQUE");
        appendProperty(out, "CLASS", "PUBLIC");
        appendProperty(out, "LOCATION", "Layers");
        appendProperty(out, "DTSTART;VALUE=DATE", formatLocalDate(dueDate));
        appendProperty(out, "DTEND;VALUE=DATE", formatLocalDate(dueDate.plusDays(1)));
        appendProperty(out, "CATEGORIES", "LayersTask");
        appendProperty(out, "X-LAYERS-TASK-ID", task.getId().toString());
        if (task.getProjectId() != null) {
            appendProperty(out, "X-LAYERS-PROJECT-ID", task.getProjectId().toString());
        }
        appendAlarm(out, task, statusGroup, reminderPolicy);
        appendLine(out, "END:VEVENT");
    }

    /**
     * The due date becomes DUE, and DTSTART appears only when a start date exists. The summary has
     * no prefix, because STATUS already carries the state.
     */
    private void appendTodo(StringBuilder out, ProjectTask task, String statusGroup, ReminderPolicy reminderPolicy) {
        String description = buildDescription(task, statusGroup);

        appendLine(out, "BEGIN:VTODO");
        appendProperty(out, "UID", uidFor(task));
        appendProperty(out, "DTSTAMP", formatUtc(dateAnchor(task)));
        appendProperty(out, "CREATED", formatUtc(createdAnchor(task)));
        appendProperty(out, "LAST-MODIFIED", formatUtc(dateAnchor(task)));
        appendProperty(out, "SEQUENCE", String.valueOf(Math.max(0L, Objects.requireNonNullElse(task.getVersion(), 0L))));
        appendProperty(out, "SUMMARY", prefixedSummary(task, statusGroup, FeedMode.TODO));
        appendProperty(out, "DESCRIPTION", description);
        appendProperty(out, "STATUS", mapTodoStatus(statusGroup));
        // No completion time is stored, so the task's update anchor serves as the COMPLETED time.
        if ("completed".equals(statusGroup)) {
            appendProperty(out, "COMPLETED", formatUtc(dateAnchor(task)));
        }
        if (task.getStartDate() != null) {
            appendProperty(out, "DTSTART;VALUE=DATE", formatLocalDate(toLocalDate(task.getStartDate())));
        }
        appendProperty(out, "DUE;VALUE=DATE", formatLocalDate(toLocalDate(task.getDueDate())));
        appendProperty(out, "CATEGORIES", "LayersTask");
        appendProperty(out, "X-LAYERS-TASK-ID", task.getId().toString());
        if (task.getProjectId() != null) {
            appendProperty(out, "X-LAYERS-PROJECT-ID", task.getProjectId().toString());
        }
        appendAlarm(out, task, statusGroup, reminderPolicy);
        appendLine(out, "END:VTODO");
    }

    /**
     * The trigger is an absolute UTC date-time, not an offset, because the reminder fires at a set
     * local time on the due date minus the lead time.
     */
    private void appendAlarm(StringBuilder out, ProjectTask task, String statusGroup, ReminderPolicy reminderPolicy) {
        if (!shouldIncludeAlarm(statusGroup, reminderPolicy, task)) {
            return;
        }
        Instant trigger = computeReminderTrigger(task, reminderPolicy);
        if (trigger == null) {
            return;
        }

        appendLine(out, "BEGIN:VALARM");
        appendProperty(out, "ACTION", "DISPLAY");
        appendProperty(out, "DESCRIPTION", "Reminder: " + baseSummary(task));
        appendProperty(out, "TRIGGER;VALUE=DATE-TIME", formatUtc(Date.from(trigger)));
        appendLine(out, "END:VALARM");
    }

    private String calendarName(FeedMode mode) {
        return switch (mode) {
            case EVENT -> "Layers Due Tasks";
            case TODO -> "Layers Task Todos";
            case GOOGLE -> "Layers Due Tasks (Google)";
        };
    }

    /**
     * The same form as CalendarTaskEntry.uid, so feed and per-object UIDs match for a given task.
     */
    private String uidFor(ProjectTask task) {
        return task.getId() + "@layers.tasks";
    }

    private Date createdAnchor(ProjectTask task) {
        if (task.getCreatedAt() != null) {
            return task.getCreatedAt();
        }
        return dateAnchor(task);
    }

    /**
     * The fallback order is updatedAt, then timestamp, then createdAt. A task with none of these
     * gets the current second, so its output differs from one render to the next.
     */
    private Date dateAnchor(ProjectTask task) {
        if (task.getUpdatedAt() != null) {
            return task.getUpdatedAt();
        }
        if (task.getTimestamp() != null) {
            return task.getTimestamp();
        }
        if (task.getCreatedAt() != null) {
            return task.getCreatedAt();
        }
        return Date.from(Instant.now().truncatedTo(ChronoUnit.SECONDS));
    }

    private String prefixedSummary(ProjectTask task, String statusGroup, FeedMode mode) {
        String base = baseSummary(task);
        if (mode == FeedMode.TODO) {
            return base;
        }
        return switch (statusGroup) {
            case STATUS_GROUP_COMPLETED -> "[Done] " + base;
            case STATUS_GROUP_CANCELLED -> "[Cancelled] " + base;
            default -> base;
        };
    }

    /**
     * Title wins over name, and "Untitled task" is the last resort. A non-blank key is trimmed and
     * put in front, so key " ABC-1 " with title "Fix" gives "[ABC-1] Fix".
     */
    private String baseSummary(ProjectTask task) {
        String title = firstNonBlank(task.getTitle(), task.getName(), "Untitled task");
        if (task.getKey() != null && !task.getKey().isBlank()) {
            return "[" + task.getKey().trim() + "] " + title;
        }
        return title;
    }

    /**
     * The metadata lines are joined with newlines, and a blank line separates them from the
     * plain-text body. escapeText later turns each newline into the two-character \n escape. The
     * cap applies to the whole text, metadata included.
     */
    private String buildDescription(ProjectTask task, String statusGroup) {
        StringBuilder out = new StringBuilder();
        if (task.getKey() != null && !task.getKey().isBlank()) {
            out.append("Task key: ").append(task.getKey().trim());
        }
        if (task.getId() != null) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append("Task ID: ").append(task.getId());
        }
        if (task.getProjectId() != null) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append("Project ID: ").append(task.getProjectId());
        }
        if (statusGroup != null) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append("Status: ").append(statusLabel(statusGroup));
        }
        String plainDescription = stripHtml(task.getDescription());
        if (plainDescription != null && !plainDescription.isBlank()) {
            if (out.length() > 0) {
                out.append("\n\n");
            }
            out.append(plainDescription);
        }
        return truncate(out.toString(), DESCRIPTION_LIMIT);
    }

    /**
     * Jsoup's text() drops the markup and collapses whitespace, so paragraphs in the HTML end up
     * on one line.
     */
    private String stripHtml(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String text = Jsoup.parse(raw).text();
        return text == null ? null : text.trim();
    }

    private String truncate(String raw, int maxChars) {
        if (raw == null || raw.length() <= maxChars) {
            return raw;
        }
        // The cut leaves room for the three-dot suffix, and trimming can shorten the result a
        // little further.
        return raw.substring(0, Math.max(0, maxChars - 3)).trim() + "...";
    }

    /**
     * A missing project, status, project map or status entry all give planned.
     */
    private String statusGroupOf(ProjectTask task, Map<UUID, Map<UUID, String>> statusGroupsByProjectId) {
        if (task.getProjectId() == null || task.getStatus() == null || statusGroupsByProjectId == null) {
            return STATUS_GROUP_PLANNED;
        }
        Map<UUID, String> byStatusId = statusGroupsByProjectId.get(task.getProjectId());
        if (byStatusId == null || byStatusId.isEmpty()) {
            return STATUS_GROUP_PLANNED;
        }
        return byStatusId.getOrDefault(task.getStatus(), STATUS_GROUP_PLANNED);
    }

    private String statusLabel(String statusGroup) {
        return switch (statusGroup) {
            case STATUS_GROUP_NOT_STARTED -> "Not started";
            case STATUS_GROUP_STARTED -> "In progress";
            case STATUS_GROUP_COMPLETED -> "Completed";
            case STATUS_GROUP_CANCELLED -> "Cancelled";
            default -> "Planned";
        };
    }

    /**
     * Alarms need an enabled policy and a due date, and are never written for completed or
     * cancelled tasks.
     */
    private boolean shouldIncludeAlarm(String statusGroup, ReminderPolicy reminderPolicy, ProjectTask task) {
        if (task == null || task.getDueDate() == null || reminderPolicy == null || !reminderPolicy.enabled()) {
            return false;
        }
        return !STATUS_GROUP_COMPLETED.equals(statusGroup) && !STATUS_GROUP_CANCELLED.equals(statusGroup);
    }

    private ReminderPolicy reminderPolicyForTask(ProjectTask task,
                                                 Map<UUID, TaskCalendarReminderOverride> reminderOverridesByTaskId,
                                                 ReminderPolicy feedPolicy) {
        // An override replaces the whole feed policy, including enabled, so it can switch
        // reminders on or off for one task. A blank override zone inherits the feed's zone, and
        // the same clamps as fromFeed apply.
        if (task == null || task.getId() == null || reminderOverridesByTaskId == null) {
            return feedPolicy;
        }
        TaskCalendarReminderOverride override = reminderOverridesByTaskId.get(task.getId());
        if (override == null) {
            return feedPolicy;
        }

        ZoneId zoneId = override.getTimeZone() == null || override.getTimeZone().isBlank()
                ? feedPolicy.zoneId()
                : ZoneId.of(override.getTimeZone());

        return new ReminderPolicy(
                override.isReminderEnabled(),
                Math.max(0, override.getReminderMinutesBefore()),
                Math.max(0, Math.min(23 * 60 + 59, override.getReminderLocalTimeMinutes())),
                zoneId
        );
    }

    private Instant computeReminderTrigger(ProjectTask task, ReminderPolicy reminderPolicy) {
        if (task == null || task.getDueDate() == null || reminderPolicy == null) {
            return null;
        }

        // Example: a local time of 540 and a lead of 30 minutes give 08:30 on the due date in the
        // policy zone. If that wall time falls in a daylight-saving gap, atZone moves it forward.
        LocalDate dueDate = toLocalDate(task.getDueDate());
        int hours = reminderPolicy.reminderLocalTimeMinutes() / 60;
        int minutes = reminderPolicy.reminderLocalTimeMinutes() % 60;

        ZonedDateTime trigger = dueDate.atTime(LocalTime.of(hours, minutes))
                .atZone(reminderPolicy.zoneId())
                .minusMinutes(reminderPolicy.reminderMinutesBefore());
        return trigger.toInstant();
    }

    /**
     * The result is the latest of the feed, task anchors and override times, all in whole seconds,
     * or -1 when none is known.
     */
    private long computeLastModifiedEpochMillis(Collection<ProjectTask> tasks, Collection<TaskCalendarReminderOverride> reminderOverrides, Date feedUpdatedAt) {
        long max = normalizeLastModifiedEpochMillis(feedUpdatedAt);
        if (tasks == null || tasks.isEmpty()) {
            return computeReminderLastModifiedEpochMillis(reminderOverrides, max);
        }

        for (ProjectTask task : tasks) {
            if (task == null) {
                continue;
            }
            max = Math.max(max, normalizeLastModifiedEpochMillis(dateAnchor(task)));
        }
        return computeReminderLastModifiedEpochMillis(reminderOverrides, max);
    }

    private long computeReminderLastModifiedEpochMillis(Collection<TaskCalendarReminderOverride> reminderOverrides, long currentMax) {
        long max = currentMax;
        if (reminderOverrides == null || reminderOverrides.isEmpty()) {
            return max;
        }
        for (TaskCalendarReminderOverride override : reminderOverrides) {
            if (override == null) {
                continue;
            }
            max = Math.max(max, normalizeLastModifiedEpochMillis(override.getUpdatedAt()));
        }
        return max;
    }

    /**
     * Null, zero and negative times map to -1, so they never win a maximum against a real time.
     * Other values are floored to the second, so 1700000005900 becomes 1700000005000.
     */
    private long normalizeLastModifiedEpochMillis(Date date) {
        if (date == null) {
            return -1L;
        }
        return normalizeLastModifiedEpochMillis(date.getTime());
    }

    private long normalizeLastModifiedEpochMillis(long epochMillis) {
        if (epochMillis <= 0L) {
            return -1L;
        }
        return (epochMillis / 1000L) * 1000L;
    }

    private String sha256Hex(String value) {
        try {
            // The digest is taken over the UTF-8 bytes and gives 64 hex characters. Every standard
            // JVM must provide SHA-256, so the catch only wraps a checked exception.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HEX.formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Planned and not-started tasks both map to NEEDS-ACTION.
     */
    private String mapTodoStatus(String statusGroup) {
        return switch (statusGroup) {
            case STATUS_GROUP_STARTED -> "IN-PROCESS";
            case STATUS_GROUP_COMPLETED -> "COMPLETED";
            case STATUS_GROUP_CANCELLED -> "CANCELLED";
            default -> "NEEDS-ACTION";
        };
    }

    /**
     * Keywords are matched as substrings in a fixed order, so the earlier groups win. For example,
     * "Closed - rejected" is cancelled, not completed. A name that matches nothing is not started
     * if it holds the project's lowest orderIndex, and planned otherwise. A null or blank name
     * goes straight to the orderIndex check.
     */
    private String classifyStatusGroup(String rawName, int orderIndex, int minOrderIndex) {
        String name = rawName == null ? "" : rawName.trim().toLowerCase(Locale.ROOT);

        if (containsAny(name, "cancel", "canceled", "cancelled", "rejected", "declined")) {
            return STATUS_GROUP_CANCELLED;
        }
        if (containsAny(name, "done", "complete", "completed", "resolved", "closed", "finished", "success")) {
            return STATUS_GROUP_COMPLETED;
        }
        if (containsAny(name, "progress", "started", "doing", "in work", "wip")) {
            return STATUS_GROUP_STARTED;
        }
        if (containsAny(name, "todo", "to do", "open", "new", "backlog")) {
            return STATUS_GROUP_NOT_STARTED;
        }
        if (orderIndex == minOrderIndex) {
            return STATUS_GROUP_NOT_STARTED;
        }
        return STATUS_GROUP_PLANNED;
    }

    /**
     * Any null or blank keyword is skipped, and a blank source matches nothing.
     */
    private boolean containsAny(String source, String... keywords) {
        if (source == null || source.isBlank() || keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            if (keyword == null || keyword.isBlank()) {
                continue;
            }
            if (source.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private String formatUtc(Date date) {
        return UTC_DATE_TIME.format(date.toInstant());
    }

    private String formatLocalDate(LocalDate date) {
        return LOCAL_DATE.format(date);
    }

    /**
     * A java.sql.Date already holds a calendar date, and its toInstant throws, so it is converted
     * directly. Other dates take their day in the JVM default zone.
     */
    private LocalDate toLocalDate(Date date) {
        if (date instanceof java.sql.Date sqlDate) {
            return sqlDate.toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The first non-blank value is returned trimmed, or an empty string when none exists.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * A blank value leaves the whole property out, which is how optional fields such as an empty
     * DESCRIPTION disappear.
     */
    private void appendProperty(StringBuilder out, String name, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        appendLine(out, name + ":" + escapeText(value));
    }

    /**
     * Gives the day of the instant in UTC as an eight-digit date, for all-day meeting values.
     */
    private String formatDateStamp(Date at) {
        return DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC).format(at.toInstant());
    }

    /**
     * No escaping, for values whose semicolons and commas are syntax, such as RRULE and
     * parameterised dates.
     */
    private void appendRawProperty(StringBuilder out, String name, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        appendLine(out, name + ":" + value);
    }

    /**
     * Folds each content line at 75 UTF-8 bytes without ever splitting a code point. Every
     * continuation starts with a space, which counts as 1 byte. For example, an 80-character ASCII
     * line becomes 75 characters, CRLF, then a space and the remaining 5. Stray CR characters are
     * first normalised to LF.
     */
    private void appendLine(StringBuilder out, String rawLine) {
        if (rawLine == null) {
            return;
        }
        String normalized = rawLine.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder current = new StringBuilder();
        int currentBytes = 0;

        for (int i = 0; i < normalized.length(); i += Character.charCount(normalized.codePointAt(i))) {
            int ch = normalized.codePointAt(i);
            int charBytes = new String(Character.toChars(ch)).getBytes(StandardCharsets.UTF_8).length;
            // The non-empty check stops an endless loop, so a single code point is always emitted
            // even when it fills a line by itself.
            if (currentBytes + charBytes > 75 && current.length() > 0) {
                out.append(current).append("\r\n ");
                current.setLength(0);
                currentBytes = 1;
            }
            current.appendCodePoint(ch);
            currentBytes += charBytes;
        }

        out.append(current).append("\r\n");
    }

    /**
     * Backslashes are escaped first so the escapes added afterward are not doubled. Any newline
     * form becomes \n, and semicolons and commas get a backslash, so "a,b;c" becomes a\,b\;c.
     */
    private String escapeText(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        return raw
                .replace("\\", "\\\\")
                .replace("\r\n", "\\n")
                .replace("\n", "\\n")
                .replace("\r", "\\n")
                .replace(";", "\\;")
                .replace(",", "\\,");
    }
}
