package com.eldanix.calendar;

import com.eldanix.mobilepush.PushTexts;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.model.calendar.CalendarEventInvitee;
import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.repository.CalendarEventInviteeRepository;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.EmailDeliveryTaskRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/** Due in-app/reminder emails for invitees on a shared calendar row. */
@Service
public class CalendarReminderService {

    private final CalendarEventRepository events;
    private final CalendarEventInviteeRepository invitees;
    private final EmailDeliveryTaskRepository emailTasks;
    private final CalendarEmailDeliveryService emailDelivery;
    private final Clock clock;
    /** Push is optional so tests and minimal deployments don't need the push stack. */
    @Autowired(required = false)
    private com.eldanix.mobilepush.MobilePushService mobilePush;

    @Autowired(required = false)
    private com.eldanix.repository.LiveKitRoomRepository rooms;

    @Autowired(required = false)
    private com.eldanix.config.ExternalConfig config;

    /**
     * Spring uses this constructor with the system UTC clock; the package-private ones let tests
     * pin the clock.
     */
    @org.springframework.beans.factory.annotation.Autowired
    public CalendarReminderService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            EmailDeliveryTaskRepository emailTasks,
            CalendarEmailDeliveryService emailDelivery) {
        this(events, invitees, emailTasks, emailDelivery, Clock.systemUTC());
    }

    CalendarReminderService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            EmailDeliveryTaskRepository emailTasks,
            CalendarEmailDeliveryService emailDelivery,
            Clock clock) {
        this.events = events;
        this.invitees = invitees;
        this.emailTasks = emailTasks;
        this.emailDelivery = emailDelivery;
        this.clock = clock;
    }

    /** Push-aware constructor for tests. */
    CalendarReminderService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            EmailDeliveryTaskRepository emailTasks,
            CalendarEmailDeliveryService emailDelivery,
            com.eldanix.mobilepush.MobilePushService mobilePush,
            com.eldanix.repository.LiveKitRoomRepository rooms,
            com.eldanix.config.ExternalConfig config,
            Clock clock) {
        this(events, invitees, emailTasks, emailDelivery, clock);
        this.mobilePush = mobilePush;
        this.rooms = rooms;
        this.config = config;
    }

    /**
     * Minimum look-ahead for the reminder scans; a global lead above it widens the
     * scan window instead.
     */
    static final Duration MAX_LEAD = Duration.ofMinutes(1440); // 24h

    /**
     * Dispatches due calendar push notifications: a reminder shortly before the
     * occurrence and a "started" push once it has begun, for the organizer and each
     * non-declined user invitee. Each is sent once per occurrence, tracked by
     * {@code reminder_push_for_start_at}/{@code started_push_for_start_at}.
     *
     * @param defaultLead the global "remind before", used when the event has no own lead
     */
    @org.springframework.transaction.annotation.Transactional
    public int dispatchMobileDue(Duration defaultLead, int batchSize) {
        if (this.mobilePush == null || this.rooms == null || this.config == null) {
            return 0; // unit tests without the push stack
        }
        Instant now = this.clock.instant();
        // The horizon is the larger of the global lead and MAX_LEAD, so a lead above
        // MAX_LEAD still finds its candidates.
        Duration horizon = defaultLead.compareTo(MAX_LEAD) > 0 ? defaultLead : MAX_LEAD;
        // The page size is clamped to 1..500, so 0 becomes 1 and 2000 becomes 500. The same page
        // is used for both queries, so up to twice that many candidates are examined.
        PageRequest page = PageRequest.of(0, Math.max(1, Math.min(batchSize, 500)));
        java.util.List<CalendarEvent> candidates = new java.util.ArrayList<>();
        // Single events between now and the horizon.
        candidates.addAll(this.events.findMobilePushCandidates(
                java.util.Date.from(now), java.util.Date.from(now.plus(horizon)), page));
        // RECURRING series: their STORED start may be far in the past, so the window candidates
        // above can't see them. Expand each one; the occurrence filters in dispatchOccurrence
        // then fire only the occurrences that are actually due.
        candidates.addAll(this.events.findMobilePushSeriesCandidates(java.util.Date.from(now.plus(horizon)), page));
        int sent = 0;
        for (CalendarEvent event : candidates) {
            // The stored start/end gap is the duration of every occurrence of the series.
            java.time.Duration dur = java.time.Duration.between(
                    event.getStartAt().toInstant(), event.getEndAt().toInstant());
            // An occurrence can be "started" up to one duration before now, and "reminds"
            // within one horizon after now.
            java.util.List<Instant> occurrences = event.getRecurrenceRule() == null
                    ? java.util.List.of(event.getStartAt().toInstant())
                    : com.eldanix.calendar.CalendarRecurrence.occurrences(
                            event.getRecurrenceRule(), event.getStartAt().toInstant(),
                            now.minus(dur), now.plus(horizon), event.getTimeZone());
            for (Instant occ : occurrences) {
                // A single event passes its stored start unfiltered; dispatchOccurrence's time
                // checks decide whether anything fires.
                sent += dispatchOccurrence(event, occ, dur, defaultLead, now);
            }
        }
        return sent;
    }

    @org.springframework.transaction.annotation.Transactional
    public int enqueueLiveDue(int batchSize) {
        if (rooms == null) return 0;
        Instant now = clock.instant();
        PageRequest page = PageRequest.of(0, Math.max(1, Math.min(batchSize, 500)));
        java.util.List<CalendarEvent> candidates = new java.util.ArrayList<>();
        // Both bounds are now. liveOccurrence is the real per-event check that an occurrence is
        // running.
        candidates.addAll(events.findMobilePushCandidates(java.util.Date.from(now), java.util.Date.from(now), page));
        candidates.addAll(events.findMobilePushSeriesCandidates(java.util.Date.from(now), page));
        int queued = 0;
        for (CalendarEvent event : candidates) {
            if (event.getCancelledAt() != null || event.getDeletedAt() != null) continue;
            Instant occurrence = liveOccurrence(event, now);
            if (occurrence == null) continue;
            var room = event.getRoomId() == null ? null : rooms.findById(event.getRoomId()).orElse(null);
            // Live mail is queued only while the event's room exists, is not deleted and has an
            // active call session.
            if (room == null || room.isDeleted() || room.getActiveCallSessionId() == null) continue;
            queued += emailDelivery.enqueueLive(event, invitees.findByEventId(event.getId()), occurrence);
        }
        return queued;
    }

    /**
     * Returns the start of the occurrence running at now, meaning now is in [start, start +
     * duration), or null. The upper bound now+1s keeps an occurrence starting exactly at now
     * inside the half-open expansion window.
     */
    static Instant liveOccurrence(CalendarEvent event, Instant now) {
        Duration duration = Duration.between(
                event.getStartAt().toInstant(), event.getEndAt().toInstant());
        if (event.getRecurrenceRule() == null) {
            Instant start = event.getStartAt().toInstant();
            return !now.isBefore(start) && now.isBefore(start.plus(duration)) ? start : null;
        }
        for (Instant occurrence : CalendarRecurrence.occurrences(event.getRecurrenceRule(),
                event.getStartAt().toInstant(), now.minus(duration), now.plusSeconds(1),
                event.getTimeZone())) {
            if (!now.isBefore(occurrence) && now.isBefore(occurrence.plus(duration))) return occurrence;
        }
        return null;
    }

    private int dispatchOccurrence(CalendarEvent event, Instant occurrence,
                                   java.time.Duration duration, Duration defaultLead, Instant now) {
        int dispatched = 0;
        // The per-row lead keeps its meaning (minutes before); absent = the global default.
        Integer ownLead = event.getReminderMinutes();
        // A negative own lead is clamped to a zero lead. The ownLead > 0 test below still keeps
        // its reminder off.
        Duration lead = ownLead == null ? defaultLead
                : Duration.ofMinutes(Math.max(0, ownLead));
        java.util.Date occDate = java.util.Date.from(occurrence);
        // 1. Reminder — due once the (row-effective) lead has passed, before the start,
        //    once per occurrence. 0 = explicitly off.
        if ((ownLead == null || ownLead > 0) && now.isBefore(occurrence)
                && !occurrence.minus(lead).isAfter(now)
                && !occDate.equals(event.getReminderPushForStartAt())) {
            dispatched += push(event, occurrence, "calendar.reminder", "calendar.soon", false);
            event.setReminderPushForStartAt(occDate);
            events.save(event);
        }
        // 2. Started — due once the occurrence started, before it ended.
        if (!now.isBefore(occurrence) && now.isBefore(occurrence.plus(duration))
                && !occDate.equals(event.getStartedPushForStartAt())) {
            dispatched += push(event, occurrence, "calendar.started", "calendar.started", true);
            event.setStartedPushForStartAt(occDate);
            events.save(event);
        }
        return dispatched;
    }

    /** Fans one push out to the organizer + each non-declined user invitee. */
    private int push(CalendarEvent event, Instant occurrence, String kind,
                     String textKey, boolean joinTarget) {
        var room = event.getRoomId() == null ? null : rooms.findById(event.getRoomId()).orElse(null);
        UUID workspaceId = room == null ? null : room.getWorkspaceId();
        String joinUrl = joinUrl(room);
        java.util.LinkedHashSet<UUID> recipients = new java.util.LinkedHashSet<>();
        // The organizer is always a recipient. The set drops an organizer who is also an invitee,
        // and invitees without a user id or who DECLINED are skipped.
        recipients.add(event.getScheduledBy());
        for (CalendarEventInvitee it : invitees.findByEventId(event.getId())) {
            if (it.getUserId() != null && it.getResponse() != CalendarInviteeResponse.DECLINED) {
                recipients.add(it.getUserId());
            }
        }
        for (UUID uid : recipients) {
            mobilePush.pushCalendarEvent(uid, kind, workspaceId, event.getId(),
                    event.getTitle(),
                    PushTexts.t(mobilePush.recipientLang(uid), textKey),
                    occurrence, joinUrl, null, null,
                    "calendar:" + kind + ":" + event.getId()
                            + ":" + occurrence.getEpochSecond() + ":" + uid,
                    joinTarget);
        }
        return recipients.size();
    }

    /** The room's join link on the frontend, or null when the room can't be joined by link. */
    private String joinUrl(LiveKitRoom room) {
        if (room == null || room.isDeleted()) {
            return null;
        }
        String frontend = config.getResolvedFrontendAppUrl();
        if (frontend == null || frontend.isBlank()) {
            return null;
        }
        // Trailing slashes are stripped so the path does not start with "//". An invite slug wins;
        // a public slug is used only when the public link is enabled.
        String origin = frontend.replaceAll("/+$", "");
        if (room.getInviteSlug() != null) {
            return origin + "/i/" + room.getInviteSlug();
        }
        if (room.isPublicLinkEnabled() && room.getPublicSlug() != null) {
            return origin + "/c/" + room.getPublicSlug();
        }
        return null;
    }

    @org.springframework.transaction.annotation.Transactional
    public int enqueueDue(Duration defaultLead, int batchSize) {
        // Singles and series have different candidate queries, so each gets its own
        // page of candidates.
        return enqueueSingles(defaultLead, batchSize) + enqueueSeries(defaultLead, batchSize);
    }

    /** Recurring-series path: resolve the NEXT occurrence of the series and queue the
     *  invitee's reminder for it unless already queued. */
    private int enqueueSeries(Duration defaultLead, int batchSize) {
        java.util.Date now = java.util.Date.from(clock.instant());
        // Horizon = the larger of the global lead and MAX_LEAD, so a lead above MAX_LEAD
        // still sees next-occurrence candidates.
        Duration horizon = defaultLead.compareTo(MAX_LEAD) > 0 ? defaultLead : MAX_LEAD;
        java.time.Instant cutoff = clock.instant().plus(horizon);
        int queued = 0;
        for (CalendarEventInvitee i : invitees.findSeriesReminderCandidates(
                org.springframework.data.domain.PageRequest.of(0,
                        Math.max(1, Math.min(batchSize, 500))))) {
            CalendarEvent event = events.findById(i.getEventId()).orElse(null);
            if (event == null || event.getCancelledAt() != null || event.getDeletedAt() != null) continue;
            // Only the earliest occurrence in [now, now + horizon) is considered for each invitee
            // row.
            java.util.List<java.time.Instant> next = CalendarRecurrence.occurrences(
                    event.getRecurrenceRule(), event.getStartAt().toInstant(),
                    clock.instant(), cutoff, event.getTimeZone());
            if (next.isEmpty()) continue;
            java.time.Instant occurrence = next.get(0);
            // Own lead 0 = reminders off.
            Integer own = event.getReminderMinutes();
            if (own != null && own == 0) continue;
            Duration lead = own == null ? defaultLead : Duration.ofMinutes(own);
            // Not due yet — nothing is marked until the lead is reached.
            if (occurrence.minus(lead).isAfter(clock.instant())) continue;
            java.util.Date at = java.util.Date.from(occurrence);
            // The reminder_for_start_at marker holds one occurrence, so each new occurrence of the
            // series is queued once.
            if (at.equals(i.getReminderForStartAt())) continue; // already queued for this occurrence
            if (emailDelivery.optedOut(i, CalendarMailOptOuts.Scope.REMINDERS)) {
                // An opted-out invitee is marked with no task, so the row is not picked up again
                // for this occurrence and is not counted.
                invitees.markReminderQueued(i.getId(), at, null, now); // mark & skip
                continue;
            }
            EmailDeliveryTask task = emailDelivery.enqueueReminder(event, i, occurrence);
            // The marker is written even when no task was created; the multiplier counts only rows
            // that got a task.
            queued += invitees.markReminderQueued(i.getId(), at,
                    task == null ? null : task.getId(), now) * (task == null ? 0 : 1);
        }
        return queued;
    }

    /** Single-event path: isDue is the per-row gate. */
    private int enqueueSingles(Duration defaultLead, int batchSize) {
        java.util.Date now = java.util.Date.from(clock.instant());
        // Query bound = the larger of the global lead and MAX_LEAD, so the lead is honoured
        // in full (even above MAX_LEAD) by the invitee query; isDue is the true per-row gate.
        Duration horizon = defaultLead.compareTo(MAX_LEAD) > 0 ? defaultLead : MAX_LEAD;
        java.util.Date cutoff = java.util.Date.from(clock.instant().plus(horizon));
        List<CalendarEventInvitee> candidates =
                invitees.findReminderCandidates(now, cutoff, PageRequest.of(0, Math.max(1, Math.min(batchSize, 500))));
        int queued = 0;
        for (CalendarEventInvitee i : candidates) {
            CalendarEvent event = events.findById(i.getEventId()).orElse(null);
            if (event == null || event.getCancelledAt() != null || !isDue(event, defaultLead, now)) continue;
            // Mark-and-skip a user who opted out of reminders.
            if (emailDelivery.optedOut(i, CalendarMailOptOuts.Scope.REMINDERS)) {
                // Single events key the marker on the stored start.
                invitees.markReminderQueued(i.getId(), event.getStartAt(), null, now);
                continue;
            }
            EmailDeliveryTask task = emailDelivery.enqueueReminder(event, i);
            queued += invitees.markReminderQueued(i.getId(), event.getStartAt(),
                    task == null ? null : task.getId(), now) * (task == null ? 0 : 1);
        }
        return queued;
    }

    /**
     * Whether an event is due a reminder. The per-event {@code reminder_minutes} — "this much BEFORE
     * start" — WINS over the global default; 0 means reminders are off and null means the default.
     */
    static boolean isDue(CalendarEvent event, Duration defaultLead, java.util.Date now) {
        Integer own = event.getReminderMinutes();
        if (own != null && own == 0) return false; // explicitly off
        Duration lead = own != null ? Duration.ofMinutes(own) : defaultLead;
        return !event.getStartAt().toInstant().minus(lead).isAfter(now.toInstant());
    }

    /** Marks an invitee reminder sent only after its explicitly targeted delivery succeeds. */
    @org.springframework.transaction.annotation.Transactional
    public int reconcileSent() {
        List<CalendarEventInvitee> pending = invitees
                .findTop100ByReminderEmailTaskIdIsNotNullAndReminderSentAtIsNullOrderByReminderQueuedAtAsc();
        if (pending.isEmpty()) return 0;
        Map<Long, EmailDeliveryTask> tasks = emailTasks.findAllById(
                        pending.stream().map(CalendarEventInvitee::getReminderEmailTaskId).distinct().toList())
                .stream().collect(Collectors.toMap(EmailDeliveryTask::getId, java.util.function.Function.identity()));
        int updated = 0;
        for (CalendarEventInvitee invitee : pending) {
            EmailDeliveryTask task = tasks.get(invitee.getReminderEmailTaskId());
            // A missing, unsent or undated task leaves the invitee pending for a later run. The
            // sent time is copied from the task, not from now.
            if (task != null && task.getStatus() == EmailDeliveryStatus.SENT && task.getSentAt() != null) {
                invitee.setReminderSentAt(task.getSentAt());
                invitees.save(invitee);
                updated++;
            }
        }
        return updated;
    }

}
