/*
 * Manages calendar events that sit on top of call rooms. It creates, edits, cancels and deletes
 * events, manages invitees and their replies, and issues invite links for rooms. Each entry point
 * first checks that the actor is the event's organizer, or at least can see the event, then
 * changes records through the repositories, then sends in-app notifications, optional native push,
 * and email requests or cancellations through the email delivery service. Recurring series are
 * changed by scope: a single occurrence becomes an override event tied to the series by series id
 * and recurrence id, a later cut splits off a tail event, and an ALL edit shifts the whole series
 * by the offset of the chosen occurrence.
 */
package com.eldanix.calendar;

import com.eldanix.calendar.delegation.CalendarAccessLevel;
import com.eldanix.calendar.delegation.CalendarDelegationService;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.mobilepush.PushTexts;
import com.eldanix.model.LiveKitCallMode;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.model.calendar.CalendarEventInvitee;
import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.model.calendar.CalendarInviteeRole;
import com.eldanix.repository.CalendarEventInviteeRepository;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationService;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that is created whenever the desktop profile is not active. Every public
 * operation except the RSVP-token reply and the held-invitation helpers takes the acting user's id
 * first and checks it against the event or room.
 */
@Service
@Profile("!desktop")
public class CalendarEventManagementService {
    /**
     * Used only to log notification failures, which are otherwise swallowed.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CalendarEventManagementService.class);

    private final CalendarEventRepository events;
    private final CalendarEventInviteeRepository invitees;
    private final LiveKitRoomRepository rooms;
    private final UserRepository users;
    private final UserWorkspaceMembershipRepository memberships;
    /**
     * Creates call rooms and answers whether a user may access an existing room.
     */
    private final LiveKitService liveKit;
    /**
     * Queues request and cancel mails and decides, per event, whether mail may be sent now.
     */
    private final CalendarEmailDeliveryService emailDelivery;
    /**
     * Null when built through the short package-private constructor; notify then returns without
     * doing anything.
     */
    private final NotificationService notifications;
    /** Нативный push. Необязателен: тестовые сборки создают сервис без него. */
    private final MobilePushService push;
    /**
     * Drives range checks, RSVP expiry and the relevance test for held invitations; createdAt,
     * updatedAt, cancelledAt and deletedAt come from new Date() instead, so a fixed clock does not
     * pin those timestamps.
     */
    private final Clock clock;
    /** Правила делегирования; может отсутствовать (необязательный бин, тестовые сборки). */
    private final CalendarDelegationService delegations;
    /**
     * Shared source for invite slugs and RSVP token bytes.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Resolved from calendar.default-timezone, then app.default-timezone, then UTC; the field
     * initializer stays in effect when the object is built outside Spring.
     */
    @Value("${calendar.default-timezone:${app.default-timezone:UTC}}")
    private String workspaceTimeZone = "UTC";

    /**
     * Limits for ad-hoc call links, enforced by capacity() and idleWait(); rooms created for a new
     * event always get the defaults.
     */
    private static final int CALL_CAPACITY_DEFAULT = 100;
    private static final int CALL_CAPACITY_MAX = 1000;
    private static final int CALL_IDLE_WAIT_DEFAULT_SEC = 600;
    private static final int CALL_IDLE_WAIT_MAX_SEC = 3600;

    /**
     * Sixty-two letters and digits; each invite slug draws 16 of them.
     */
    private static final String SLUG_ALPHABET =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Constructor used by Spring: only the delegation service is marked optional, and the clock is
     * fixed to the system UTC clock.
     */
    @Autowired
    public CalendarEventManagementService(CalendarEventRepository events,
                                          CalendarEventInviteeRepository invitees,
                                          LiveKitRoomRepository rooms,
                                          UserRepository users,
                                          UserWorkspaceMembershipRepository memberships,
                                          LiveKitService liveKit,
                                          CalendarEmailDeliveryService emailDelivery,
                                          NotificationService notifications,
                                          MobilePushService push,
                                          @Autowired(required = false) CalendarDelegationService delegations) {
        this(events, invitees, rooms, users, memberships, liveKit, emailDelivery,
                notifications, push, Clock.systemUTC(), delegations);
    }

    /**
     * Builds the service without notifications, push or delegations; with delegations null,
     * creating an event on behalf of another user always fails with NOT_DELEGATED.
     */
    CalendarEventManagementService(CalendarEventRepository events,
                                   CalendarEventInviteeRepository invitees,
                                   LiveKitRoomRepository rooms,
                                   UserRepository users,
                                   UserWorkspaceMembershipRepository memberships,
                                   LiveKitService liveKit,
                                   CalendarEmailDeliveryService emailDelivery,
                                   Clock clock) {
        this(events, invitees, rooms, users, memberships, liveKit, emailDelivery, null, null, clock, null);
    }

    /**
     * Constructor that the other two delegate to; it stores each dependency as given, with no null
     * checks.
     */
    CalendarEventManagementService(CalendarEventRepository events,
                                   CalendarEventInviteeRepository invitees,
                                   LiveKitRoomRepository rooms,
                                   UserRepository users,
                                   UserWorkspaceMembershipRepository memberships,
                                   LiveKitService liveKit,
                                   CalendarEmailDeliveryService emailDelivery,
                                   NotificationService notifications,
                                   MobilePushService push,
                                   Clock clock,
                                   CalendarDelegationService delegations) {
        this.delegations = delegations;
        this.notifications = notifications;
        this.push = push;
        this.events = events;
        this.invitees = invitees;
        this.rooms = rooms;
        this.users = users;
        this.memberships = memberships;
        this.liveKit = liveKit;
        this.emailDelivery = emailDelivery;
        this.clock = clock;
    }

    /**
     * Creates the event record only: no invitees are added and no mail or notification is sent
     * here. The sequence starts at 0 and the calendar uid is a fresh random UUID with a fixed
     * suffix.
     */
    @Transactional
    public CalendarEvent create(UUID actor, CalendarEventRequests.Create request) {
        // Checked first, so an invalid range fails before any room is created.
        requireRange(request.startAt(), request.endAt(), clock.instant());
        // Делегат с правом MANAGE может создать событие от имени другого
        // пользователя: тот становится организатором, а createdOnBehalfBy
        // хранит, кто создал событие. Без onBehalfOf (или onBehalfOf = ты сам)
        // организатор — сам создатель.
        UUID organizer = actor;
        UUID onBehalfBy = null;
        // An onBehalfOf equal to the actor is treated as no delegation at all.
        if (request.onBehalfOf() != null && !request.onBehalfOf().equals(actor)) {
            // A missing delegation service counts as no permission.
            if (delegations == null
                    || !delegations.allows(request.onBehalfOf(), actor, CalendarAccessLevel.MANAGE)) {
                throw new CalendarError(CalendarErrorCode.NOT_DELEGATED);
            }
            organizer = request.onBehalfOf();
            onBehalfBy = actor;
        }
        // Room checks use the actor, not the organizer: a new room needs the actor's workspace
        // membership, and an existing room needs the actor's access to it.
        LiveKitRoom room = request.roomId() == null
                ? createRoom(actor, request)
                : requireRoom(actor, request.roomId());
        Date now = new Date();
        // A null allDay becomes false, the reminder is clamped, and the zone is resolved for the
        // organizer rather than for the actor.
        CalendarEvent event = CalendarEvent.builder()
                .roomId(room.getId()).scheduledBy(organizer).createdOnBehalfBy(onBehalfBy)
                .title(requireTitle(request.title()))
                .agenda(trim(request.agenda())).color(trim(request.color()))
                .reminderMinutes(reminder(request.reminderMinutes()))
                .recurrenceRule(CalendarRecurrence.normalize(request.recurrenceRule()))
                .allDay(Boolean.TRUE.equals(request.allDay()))
                .timeZone(organizerZone(organizer, request.timeZone()))
                .startAt(Date.from(request.startAt())).endAt(Date.from(request.endAt()))
                .calendarUid(UUID.randomUUID() + "@layers.calendar").calendarSequence(0)
                .createdAt(now).updatedAt(now).build();
        return events.save(event);
    }

    /**
     * Зона, в которой интерпретируется расписание события: часовой пояс из
     * профиля организатора, затем присланная клиентом зона, затем зона по
     * умолчанию из настроек, иначе UTC. Некорректные значения пропускаются.
     */
    private String organizerZone(UUID organizer, String clientZone) {
        // The profile zone is looked up only when both the organizer id and the user repository
        // are present; a blank profile value counts as absent.
        String profileZone = organizer == null || users == null
                ? null
                : users.findById(organizer).map(User::getTimeZone)
                .filter(zone -> zone != null && !zone.isBlank()).orElse(null);
        // Candidates are tried in order and the first that parses wins. For example, with no
        // profile zone, a client zone that ZoneId rejects and a workspace zone of " +03:00 ", the
        // client value is skipped and the trimmed "+03:00" is returned.
        for (String candidate : new String[]{profileZone, clientZone, workspaceTimeZone, "UTC"}) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            try {
                // getId gives the canonical id of the parsed zone, which is what the event stores.
                return ZoneId.of(candidate.trim()).getId();
            } catch (DateTimeException ignored) {
                // пробуем следующую опору
            }
        }
        return "UTC";
    }

    /**
     * SINGLE changes one occurrence, FOLLOWING changes the chosen occurrence and all later ones,
     * and ALL changes the whole series.
     */
    public enum Scope { SINGLE, FOLLOWING, ALL }

    /**
     * Правка повторяющегося события с учётом scope. Без даты повтора или для
     * неповторяющегося события правится всё событие целиком.
     */
    @Transactional
    public CalendarEvent update(UUID actor, UUID id, CalendarEventRequests.Update r,
                                Scope scope, Instant occurrenceStart) {
        // The organizer check comes first, so non-organizers get NOT_ORGANIZER whatever the scope.
        CalendarEvent event = requireOrganizer(actor, id);
        // For ALL, the patch is first translated from the occurrence's times to the series' own
        // times and then applied as a plain update.
        if (event.getRecurrenceRule() != null && scope == Scope.ALL && occurrenceStart != null) {
            return update(actor, id, allSeriesPatch(event, r, occurrenceStart));
        }
        // Both split paths need a recurring event and an occurrence time; they do not check
        // deletion themselves, so it is checked here.
        if (event.getRecurrenceRule() != null && scope != null && scope != Scope.ALL
                && occurrenceStart != null) {
            if (event.getDeletedAt() != null) {
                throw new CalendarError(CalendarErrorCode.EVENT_NOT_FOUND);
            }
            return scope == Scope.SINGLE
                    ? updateSingle(actor, event, r, occurrenceStart)
                    : updateFollowing(actor, event, r, occurrenceStart);
        }
        // Covers a non-recurring event, a null scope and a missing occurrence time, all of which
        // edit the stored event as is.
        return update(actor, id, r);
    }

    /**
     * Для ALL клиент присылает время выбранного повтора. Сдвиг относительно
     * этого повтора переносится на начало и конец всей серии.
     */
    private CalendarEventRequests.Update allSeriesPatch(CalendarEvent series,
                                                        CalendarEventRequests.Update r,
                                                        Instant from) {
        // Length of one occurrence, taken from the series' first start and end.
        Duration length = Duration.between(series.getStartAt().toInstant(),
                series.getEndAt().toInstant());
        // End of the chosen occurrence before the edit.
        Instant movedTo = from.plus(length);
        // New series start is the old series start plus the offset the client applied to the
        // occurrence's start. For example, with a series at 09:00–10:00 and an occurrence later
        // moved to 10:30–11:30, the start offset is 90 minutes, and so is the end offset measured
        // from movedTo (that day's 10:00), so the series becomes 10:30–11:30.
        Instant newStart = r.startAt() == null ? null
                : series.getStartAt().toInstant()
                .plus(java.time.Duration.between(from, r.startAt()));
        Instant newEnd = r.endAt() == null ? null
                : series.getEndAt().toInstant()
                .plus(java.time.Duration.between(movedTo, r.endAt()));
        // Only the times are translated; the title, the rule and the other fields pass through
        // unchanged.
        return new CalendarEventRequests.Update(r.title(), r.agenda(), newStart, newEnd,
                r.color(), r.reminderMinutes(), r.recurrenceRule(), r.allDay());
    }

    /** Помечает удалёнными исключения серии, начиная с указанной даты повтора. */
    private void dropOverridesFrom(CalendarEvent series, Instant fromOccurrence) {
        Date now = new Date();
        // Iterates every override linked to the series through its series id.
        for (CalendarEvent override : events.findBySeriesId(series.getId())) {
            // Already-deleted overrides and those without a recurrence id are left alone; an
            // override exactly at fromOccurrence is deleted, because the boundary is inclusive.
            if (override.getDeletedAt() == null && override.getRecurrenceId() != null
                    && !override.getRecurrenceId().toInstant().isBefore(fromOccurrence)) {
                // Each override deleted in one call gets the same timestamp.
                override.setDeletedAt(now);
                override.setUpdatedAt(now);
                events.save(override);
            }
        }
    }

    /** Переносит исключения начиная с {@code fromOccurrence} на другую серию. */
    private void handOverOverrides(CalendarEvent from, CalendarEvent to, Instant fromOccurrence) {
        // Also moves overrides that are already deleted or cancelled, because only the recurrence
        // id is tested; an override exactly at the cut moves.
        for (CalendarEvent override : events.findBySeriesId(from.getId())) {
            if (override.getRecurrenceId() != null
                    && !override.getRecurrenceId().toInstant().isBefore(fromOccurrence)) {
                // Re-parenting by series id keeps later scans of the tail, such as cancel or
                // delete, able to see these overrides.
                override.setSeriesId(to.getId());
                // Исключение несёт uid серии, которой теперь принадлежит.
                override.setCalendarUid(to.getCalendarUid());
                override.setUpdatedAt(new Date());
                events.save(override);
            }
        }
    }

    /**
     * SINGLE создаёт исключение для одного повтора с копией участников серии.
     * FOLLOWING отделяет хвост серии в новое событие, а исходную серию
     * заканчивает перед датой разреза.
     */
    private CalendarEvent updateSingle(UUID actor, CalendarEvent series,
                                       CalendarEventRequests.Update r, Instant occurrenceStart) {
        // The occurrence's times before the edit: it starts at occurrenceStart and lasts as long
        // as the series' first occurrence.
        Instant previousOccurrenceStartAt = occurrenceStart;
        Instant previousOccurrenceEndAt = occurrenceStart.plus(
                Duration.between(series.getStartAt().toInstant(), series.getEndAt().toInstant()));
        // The override starts with the series' first times; applyPatch then moves it to the
        // occurrence.
        CalendarEvent exception = breakOut(series, occurrenceStart);
        // With no start in the patch, the override starts at occurrenceStart and keeps the series
        // length.
        applyPatch(exception, r, occurrenceStart);
        // Saved before the invitees are copied so that they reference a stored event.
        CalendarEvent saved = events.save(exception);
        // The override gets its own invitee rows, so later replies and removals on it do not touch
        // the series.
        copyInvitees(series, saved);
        // A previous time is passed only when it differs, so the notification and push report a
        // move only when the occurrence actually moved.
        Instant previousStartAt = previousOccurrenceStartAt.equals(saved.getStartAt().toInstant())
                ? null : previousOccurrenceStartAt;
        Instant previousEndAt = previousOccurrenceEndAt.equals(saved.getEndAt().toInstant())
                ? null : previousOccurrenceEndAt;
        // Sent to the override's copied invitees; notify skips the actor and external invitees
        // that have no user id.
        notifyInvitees(saved, actor, NotificationType.CALENDAR_EVENT_UPDATED,
                previousStartAt, previousEndAt);
        // Mail goes to the copies just saved; the series itself and its sequence stay unchanged.
        List<CalendarEventInvitee> recipients = invitees.findByEventId(saved.getId());
        emailDelivery.enqueueRequest(saved, recipients, recipients);
        return saved;
    }

    private CalendarEvent updateFollowing(UUID actor, CalendarEvent series,
                                          CalendarEventRequests.Update r, Instant occurrenceStart) {
        // Разрез у самого начала серии — это не хвост, а просто правка серии.
        if (!occurrenceStart.isAfter(series.getStartAt().toInstant())) {
            return update(actor, series.getId(), r);
        }
        // Same pre-edit occurrence times as in updateSingle, used afterwards to decide which
        // previous times to report.
        Instant previousOccurrenceStartAt = occurrenceStart;
        Instant previousOccurrenceEndAt = occurrenceStart.plus(
                Duration.between(series.getStartAt().toInstant(), series.getEndAt().toInstant()));
        // Passing null gives a standalone event with its own uid and no series link; it is a new
        // calendar object, not an override.
        CalendarEvent tail = breakOut(series, null);
        // The tail's rule comes from the series rule, the series' first start and the cut point.
        tail.setRecurrenceRule(CalendarRecurrence.tailRule(series.getRecurrenceRule(),
                series.getStartAt().toInstant(), occurrenceStart));
        // Without a start in the patch, the tail's first occurrence begins at the cut and keeps
        // the series length.
        applyPatch(tail, r, occurrenceStart);
        CalendarEvent saved = events.save(tail);
        copyInvitees(series, saved);
        // Overrides from the cut onward now belong to the tail and carry its uid.
        handOverOverrides(series, saved, occurrenceStart);
        // Invitation mail for the tail is queued before the original series is shortened.
        List<CalendarEventInvitee> recipients = invitees.findByEventId(saved.getId());
        emailDelivery.enqueueRequest(saved, recipients, recipients);
        // Исходная серия заканчивается перед датой разреза.
        series.setRecurrenceRule(CalendarRecurrence.endBefore(series.getRecurrenceRule(), occurrenceStart));
        series.setUpdatedAt(new Date());
        events.save(series);
        // The report compares the cut occurrence with the tail's first start, as in updateSingle.
        Instant previousStartAt = previousOccurrenceStartAt.equals(saved.getStartAt().toInstant())
                ? null : previousOccurrenceStartAt;
        Instant previousEndAt = previousOccurrenceEndAt.equals(saved.getEndAt().toInstant())
                ? null : previousOccurrenceEndAt;
        notifyInvitees(saved, actor, NotificationType.CALENDAR_EVENT_UPDATED,
                previousStartAt, previousEndAt);
        return saved;
    }

    /** Копирует участников события вместе с их ответами. */
    private void copyInvitees(CalendarEvent source, CalendarEvent target) {
        // One timestamp for all the copies.
        Date now = new Date();
        for (CalendarEventInvitee invitee : invitees.findByEventId(source.getId())) {
            // invitee() creates a fresh RSVP token and a new 30-day expiry, and normalizes the
            // email, so a source invitee whose email lacks "@" makes the copy throw EMAIL_INVALID.
            CalendarEventInvitee copy = invitee(target.getId(), invitee.getUserId(), invitee.getEmail(),
                    invitee.getDisplayName(), invitee.getRole(), now);
            // The reply and its time carry over, so a copied invitee who already replied cannot
            // reply again through the new token.
            copy.setResponse(invitee.getResponse());
            copy.setRespondedAt(invitee.getRespondedAt());
            invitees.save(copy);
        }
    }

    /**
     * Builds an unsaved copy with a new id. With occurrenceStart set it is an override linked to
     * the series; with null it is an unlinked event. The recurrence rule, cancellation and
     * on-behalf fields are not copied.
     */
    private CalendarEvent breakOut(CalendarEvent series, Instant occurrenceStart) {
        Date now = new Date();
        return CalendarEvent.builder()
                .id(UUID.randomUUID()).roomId(series.getRoomId()).scheduledBy(series.getScheduledBy())
                .title(series.getTitle()).agenda(series.getAgenda()).color(series.getColor())
                .reminderMinutes(series.getReminderMinutes())
                .allDay(series.isAllDay())
                .timeZone(series.getTimeZone())
                .seriesId(occurrenceStart == null ? null : series.getId())
                .recurrenceId(occurrenceStart == null ? null : Date.from(occurrenceStart))
                .startAt(series.getStartAt()).endAt(series.getEndAt())
                // Исключение повтора сохраняет uid серии; новый хвост получает собственный.
                .calendarUid(occurrenceStart == null ? UUID.randomUUID() + "@layers.calendar"
                        : series.getCalendarUid())
                .calendarSequence(0).createdAt(now).updatedAt(now).build();
    }

    /**
     * Unlike update(), a patch with only a start keeps the event's length: a 60-minute event given
     * a new start of 14:00 ends at 15:00. The rule and allDay in the patch are ignored here.
     */
    private void applyPatch(CalendarEvent event, CalendarEventRequests.Update r, Instant startAt) {
        Duration length = Duration.between(event.getStartAt().toInstant(), event.getEndAt().toInstant());
        Instant nextStart = r.startAt() == null ? startAt : r.startAt();
        Instant nextEnd = r.endAt() == null ? nextStart.plus(length) : r.endAt();
        // Validated before any field is set, so a bad range leaves the event untouched.
        requireRange(nextStart, nextEnd, clock.instant());
        if (r.title() != null) {
            event.setTitle(requireTitle(r.title()));
        }
        if (r.agenda() != null) {
            event.setAgenda(trim(r.agenda()));
        }
        if (r.color() != null) {
            event.setColor(trim(r.color()));
        }
        if (r.reminderMinutes() != null) {
            event.setReminderMinutes(reminder(r.reminderMinutes()));
        }
        event.setStartAt(Date.from(nextStart));
        event.setEndAt(Date.from(nextEnd));
        event.setUpdatedAt(new Date());
    }

    /** Поля, которые видит участник: их смена увеличивает sequence и рассылает обновление. */
    private static List<Object> seenByInvitees(CalendarEvent e) {
        return Arrays.asList(e.getTitle(), e.getAgenda(), e.getRecurrenceRule(),
                e.isAllDay(), e.getStartAt().getTime(), e.getEndAt().getTime());
    }

    /**
     * Edits the stored event directly. Only a change to fields invitees see raises the sequence
     * and triggers mail and notifications.
     */
    @Transactional
    public CalendarEvent update(UUID actor, UUID id, CalendarEventRequests.Update r) {
        // requireOrganizer returns deleted events too, so deletion and cancellation are checked
        // here.
        CalendarEvent event = requireOrganizer(actor, id);
        if (event.getDeletedAt() != null) {
            throw new CalendarError(CalendarErrorCode.EVENT_NOT_FOUND);
        }
        if (event.getCancelledAt() != null) {
            throw new CalendarError(CalendarErrorCode.EVENT_CANCELLED);
        }
        Instant previousStartAt = event.getStartAt().toInstant();
        Instant previousEndAt = event.getEndAt().toInstant();
        // A missing side keeps its stored value rather than the length. For example, with
        // 10:00–11:00, a new start of 10:30 gives 10:30–11:00, while a new start of 11:30 fails
        // the range check.
        Instant startAt = r.startAt() == null ? previousStartAt : r.startAt();
        Instant endAt = r.endAt() == null ? previousEndAt : r.endAt();
        requireRange(startAt, endAt, clock.instant());
        // Snapshot taken before any setter runs; it is compared with the state after the patch.
        List<Object> before = seenByInvitees(event);
        if (r.title() != null) {
            event.setTitle(requireTitle(r.title()));
        }
        if (r.agenda() != null) {
            event.setAgenda(trim(r.agenda()));
        }
        if (r.color() != null) {
            event.setColor(trim(r.color()));
        }
        if (r.reminderMinutes() != null) {
            event.setReminderMinutes(reminder(r.reminderMinutes()));
        }
        // A null rule in the patch means no change, so this path cannot clear the rule.
        if (r.recurrenceRule() != null) {
            event.setRecurrenceRule(CalendarRecurrence.normalize(r.recurrenceRule()));
        }
        if (r.allDay() != null) {
            event.setAllDay(r.allDay());
        }
        event.setStartAt(Date.from(startAt));
        event.setEndAt(Date.from(endAt));
        event.setUpdatedAt(new Date());
        // Nothing visible changed: saved quietly with the same sequence.
        if (before.equals(seenByInvitees(event))) {
            return events.save(event);
        }
        // The sequence is raised before saving, so the queued mail carries the new value.
        event.setCalendarSequence(event.getCalendarSequence() + 1);
        CalendarEvent saved = events.save(event);
        // The same invitee list serves as both the context and the recipient argument of the mail
        // request.
        List<CalendarEventInvitee> recipients = invitees.findByEventId(id);
        emailDelivery.enqueueRequest(saved, recipients, recipients);
        // Previous times go out only when they changed, so a title-only edit is reported as a
        // plain change.
        notifyInvitees(saved, actor, NotificationType.CALENDAR_EVENT_UPDATED,
                previousStartAt.equals(startAt) ? null : previousStartAt,
                previousEndAt.equals(endAt) ? null : previousEndAt);
        return saved;
    }

    /**
     * Shorthand with the default call mode, capacity and idle wait.
     */
    @Transactional
    public LiveKitRoom prepareCallLink(UUID actor, UUID workspaceId, String title) {
        return prepareCallLink(actor, workspaceId, title, null, null, null);
    }

    /**
     * Создаёт комнату со ссылкой-приглашением заранее, до события. Доступно
     * только участнику рабочего пространства; автором комнаты становится actor.
     */
    @Transactional
    public LiveKitRoom prepareCallLink(UUID actor, UUID workspaceId, String title,
                                       String callMode, Integer maxParticipants, Integer idleWaitSec) {
        // A null workspace, or an actor with no live membership in it, is refused as
        // ROOM_FORBIDDEN.
        if (workspaceId == null || !memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(actor, workspaceId)) {
            throw new CalendarError(CalendarErrorCode.ROOM_FORBIDDEN);
        }
        // A blank or missing title falls back to a fixed default; the limits are clamped and the
        // call mode is parsed from the raw string.
        LiveKitRoom room = liveKit.createRoom(
                workspaceId,
                title != null && !title.isBlank() ? title.trim() : "Встреча",
                actor,
                null,
                null,
                capacity(maxParticipants),
                idleWait(idleWaitSec),
                LiveKitRoomType.INVITE,
                LiveKitCallMode.parse(callMode));
        // The slug is set after the room is created, so the room is saved a second time with it.
        room.setInviteSlug(uniqueInviteSlug());
        room.setUpdatedAt(new Date());
        return rooms.save(room);
    }

    /**
     * Запрошенная вместимость звонка. Без значения или при значении ≤ 0 —
     * значение по умолчанию; сверху ограничена максимумом.
     */
    private static int capacity(Integer requested) {
        // Examples: null or 0 gives 100, 50 stays 50, and 5000 is capped at 1000.
        if (requested == null || requested <= 0) return CALL_CAPACITY_DEFAULT;
        return Math.min(requested, CALL_CAPACITY_MAX);
    }

    /** Ожидание пустой комнаты в секундах, по тем же правилам, что и вместимость. */
    private static int idleWait(Integer requested) {
        // Examples: null gives 600 seconds, and 7200 is capped at 3600.
        if (requested == null || requested <= 0) return CALL_IDLE_WAIT_DEFAULT_SEC;
        return Math.min(requested, CALL_IDLE_WAIT_MAX_SEC);
    }

    /**
     * Отказ от ссылки на звонок. Комната удаляется, только если её создал actor
     * и на ней ещё нет ни одного {@link CalendarEvent}.
     */
    @Transactional
    public void discardCallLink(UUID actor, UUID roomId) {
        // The room must exist, must not be deleted, and must be accessible to the actor.
        LiveKitRoom room = requireRoom(actor, roomId);
        // Access alone is not enough: only the room's creator may discard it.
        if (!Objects.equals(room.getCreatedBy(), actor)) {
            throw new CalendarError(CalendarErrorCode.ROOM_FORBIDDEN);
        }
        // Returns silently, with no error, when any event is found for the room.
        if (!events.findByRoomId(roomId).isEmpty()) {
            // Комната уже используется событием — не трогаем.
            return;
        }
        // Soft delete: the room row stays but is marked deleted and inactive.
        room.setDeleted(true);
        room.setActive(false);
        room.setUpdatedAt(new Date());
        rooms.save(room);
    }

    /**
     * Выдаёт ссылку-приглашение для комнаты события. Уже существующая ссылка
     * возвращается как есть; комнату, общую для нескольких событий, не трогаем.
     */
    @Transactional
    public LiveKitRoom createCallLink(UUID actor, UUID eventId) {
        // Only the organizer may request a link.
        CalendarEvent event = requireOrganizer(actor, eventId);
        if (event.getCancelledAt() != null) {
            throw new CalendarError(CalendarErrorCode.EVENT_CANCELLED);
        }
        // A missing or soft-deleted room gives ROOM_NOT_FOUND.
        LiveKitRoom room = rooms.findById(event.getRoomId())
                .filter(r -> !r.isDeleted())
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.ROOM_NOT_FOUND));
        String existingSlug = room.getInviteSlug();
        // An existing slug is returned before the sharing check, so a room shared by several
        // events still returns its old slug.
        if (existingSlug != null) {
            return room;
        }
        // A new slug is refused when more than one event uses the room, because the link would
        // expose all of them.
        if (events.findByRoomId(room.getId()).size() > 1) {
            throw new CalendarError(CalendarErrorCode.ROOM_SHARED);
        }
        room.setInviteSlug(uniqueInviteSlug());
        room.setUpdatedAt(new Date());
        return rooms.save(room);
    }

    /**
     * Draws 16 symbols from 62 per try and checks each candidate against stored rooms; after five
     * taken candidates it throws ROOM_NOT_FOUND.
     */
    private String uniqueInviteSlug() {
        // Несколько попыток подобрать ещё не занятый слаг.
        for (int attempt = 0; attempt < 5; attempt++) {
            StringBuilder slug = new StringBuilder(16);
            for (int i = 0; i < 16; i++) {
                slug.append(SLUG_ALPHABET.charAt(random.nextInt(SLUG_ALPHABET.length())));
            }
            String candidate = slug.toString();
            if (rooms.findByInviteSlug(candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new CalendarError(CalendarErrorCode.ROOM_NOT_FOUND);
    }

    /**
     * Cancels the whole event. It is idempotent: an already-cancelled event is returned unchanged,
     * with no save, notification or mail.
     */
    @Transactional
    public CalendarEvent cancel(UUID actor, UUID id, String reasonCode) {
        CalendarEvent event = requireOrganizer(actor, id);
        if (event.getCancelledAt() == null) {
            event.setCancelledAt(new Date());
            // The reason is stored as an upper-case machine code, or null when none is given.
            event.setCancelReasonCode(machineCode(reasonCode));
            // Invitees are notified before the save, using the in-memory event that already
            // carries its cancellation time.
            notifyInvitees(event, actor, NotificationType.CALENDAR_EVENT_CANCELLED);
            // The sequence is raised before saving, so the cancel mail carries the new value.
            event.setCalendarSequence(event.getCalendarSequence() + 1);
            event.setUpdatedAt(new Date());
            CalendarEvent saved = events.save(event);
            // Отмена серии отменяет и её исключения.
            for (CalendarEvent occurrence : events.findBySeriesId(id)) {
                if (occurrence.getCancelledAt() == null && occurrence.getDeletedAt() == null) {
                    occurrence.setCancelledAt(new Date());
                    occurrence.setUpdatedAt(new Date());
                    events.save(occurrence);
                }
            }
            // Cancel mail goes to the event's own invitees, not to invitees copied onto overrides.
            List<CalendarEventInvitee> recipients = invitees.findByEventId(id);
            emailDelivery.enqueueCancel(saved, recipients, recipients);
        }
        // Returns the in-memory event rather than the instance returned by save.
        return event;
    }

    @Transactional
    public CalendarEvent cancel(UUID actor, UUID id, String reasonCode,
                                Scope scope, Instant occurrenceStart) {
        CalendarEvent event = requireOrganizer(actor, id);
        // Non-recurring events, ALL, a null scope or a missing occurrence time all cancel the
        // whole event.
        if (event.getRecurrenceRule() == null || scope == null || scope == Scope.ALL
                || occurrenceStart == null) {
            return cancel(actor, id, reasonCode);
        }
        if (scope == Scope.FOLLOWING) {
            // С самого начала серии — это отмена всей серии.
            if (!occurrenceStart.isAfter(event.getStartAt().toInstant())) {
                return cancel(actor, id, reasonCode);
            }
            // Иначе серия заканчивается перед этой датой, а поздние исключения удаляются.
            event.setRecurrenceRule(CalendarRecurrence.endBefore(
                    event.getRecurrenceRule(), occurrenceStart));
            event.setUpdatedAt(new Date());
            // Invitees get a cancellation notice that refers to the series itself.
            notifyInvitees(event, actor, NotificationType.CALENDAR_EVENT_CANCELLED);
            CalendarEvent saved = events.save(event);
            // Overrides from the cut onward are deleted rather than cancelled.
            dropOverridesFrom(event, occurrenceStart);
            return saved;
        }
        // For SINGLE, a cancelled override is stored in the occurrence's slot; the series itself
        // is not changed.
        CalendarEvent exception = breakOut(event, occurrenceStart);
        Duration length = Duration.between(event.getStartAt().toInstant(), event.getEndAt().toInstant());
        exception.setStartAt(Date.from(occurrenceStart));
        exception.setEndAt(Date.from(occurrenceStart.plus(length)));
        exception.setCancelledAt(new Date());
        exception.setCancelReasonCode(machineCode(reasonCode));
        CalendarEvent saved = events.save(exception);
        List<CalendarEventInvitee> recipients = invitees.findByEventId(event.getId());
        // The actor's name is looked up once for all recipients.
        String actorName = users.findById(actor).map(User::getName).orElse(null);
        // The override has no invitees of its own, so the series' invitees are notified directly.
        for (CalendarEventInvitee invitee : recipients) {
            notify(invitee.getUserId(), actor, NotificationType.CALENDAR_EVENT_CANCELLED, saved, actorName);
        }
        // Cancel mail for the override goes to the series' invitees.
        emailDelivery.enqueueCancel(saved, recipients, recipients);
        return saved;
    }

    @Transactional
    public void delete(UUID actor, UUID id, Scope scope, Instant occurrenceStart) {
        CalendarEvent event = requireOrganizer(actor, id);
        // The same fallback to whole-event deletion as in the scoped cancel.
        if (event.getRecurrenceRule() == null || scope == null || scope == Scope.ALL
                || occurrenceStart == null) {
            delete(actor, id);
            return;
        }
        if (scope == Scope.FOLLOWING) {
            // Та же граница, что в cancel(): с начала серии удаляется вся серия.
            if (!occurrenceStart.isAfter(event.getStartAt().toInstant())) {
                delete(actor, id);
                return;
            }
            // Unlike the scoped cancel, this path sends no notification or mail; the series is
            // only shortened and later overrides deleted.
            event.setRecurrenceRule(CalendarRecurrence.endBefore(
                    event.getRecurrenceRule(), occurrenceStart));
            event.setUpdatedAt(new Date());
            events.save(event);
            dropOverridesFrom(event, occurrenceStart);
            return;
        }
        // Один повтор: исключение сразу отменено и удалено.
        Duration length = Duration.between(event.getStartAt().toInstant(), event.getEndAt().toInstant());
        CalendarEvent exception = breakOut(event, occurrenceStart);
        exception.setStartAt(Date.from(occurrenceStart));
        exception.setEndAt(Date.from(occurrenceStart.plus(length)));
        exception.setCancelledAt(new Date());
        // Marked both cancelled and deleted so the occurrence is hidden and counts as cancelled.
        exception.setDeletedAt(new Date());
        CalendarEvent saved = events.save(exception);
        List<CalendarEventInvitee> recipients = invitees.findByEventId(event.getId());
        // Only cancel mail goes out for a single deleted occurrence, with no in-app notification.
        emailDelivery.enqueueCancel(saved, recipients, recipients);
    }

    /**
     * Whole-event delete: cancels first, then soft-deletes the overrides and the event under one
     * timestamp.
     */
    @Transactional
    public void delete(UUID actor, UUID id) {
        CalendarEvent event = requireOrganizer(actor, id);
        // Deleted events return early, so a second delete sends nothing.
        if (event.getDeletedAt() != null) {
            // Повторное удаление ничего не делает.
            return;
        }
        // Удаление сначала отменяет встречу, с уведомлениями и письмами об отмене.
        cancel(actor, id, null);
        // Затем удаляются исключения серии и само событие.
        Date now = new Date();
        // Overrides cancelled by cancel() are now also deleted; ones deleted earlier keep their
        // original time.
        for (CalendarEvent occurrence : events.findBySeriesId(id)) {
            if (occurrence.getDeletedAt() != null) {
                continue;
            }
            occurrence.setDeletedAt(now);
            occurrence.setUpdatedAt(now);
            events.save(occurrence);
        }
        event.setDeletedAt(now);
        event.setUpdatedAt(now);
        events.save(event);
    }

    /**
     * Open to the organizer and to invitees with a user id.
     */
    @Transactional(readOnly = true)
    public List<CalendarEventInvitee> listInvitees(UUID actor, UUID eventId) {
        // Anyone else gets EVENT_NOT_FOUND, which hides whether the event exists.
        requireVisible(actor, eventId);
        return invitees.findByEventId(eventId);
    }

    @Transactional
    public List<CalendarEventInvitee> addInvitees(UUID actor, UUID eventId,
                                                  CalendarEventRequests.AddInvitees r) {
        CalendarEvent event = requireOrganizer(actor, eventId);
        // Cancelled events accept no new invitees.
        if (event.getCancelledAt() != null) {
            throw new CalendarError(CalendarErrorCode.EVENT_CANCELLED);
        }
        Date now = new Date();
        boolean changed = false;
        // A null request, or null lists, adds nothing and just returns the current invitees.
        if (r != null && r.users() != null) {
            // LinkedHashSet drops duplicate ids while keeping the request order.
            for (UUID userId : new LinkedHashSet<>(r.users())) {
                // Null ids and users already invited to the event are skipped without error.
                if (userId == null || invitees.findByEventIdAndUserId(eventId, userId).isPresent()) {
                    continue;
                }
                // An unknown user throws INVITEE_NOT_FOUND and stops the loop; invitees passed to
                // save in earlier iterations were already handed to the repository.
                User user = users.findById(userId).orElseThrow(() -> new CalendarError(CalendarErrorCode.INVITEE_NOT_FOUND));
                // Internal users are always added with the REQUIRED role and the name and email
                // from their profile.
                invitees.save(invitee(eventId, userId, user.getEmail(), user.getName(),
                        CalendarInviteeRole.REQUIRED, now));
                // Each new internal invitee gets an invitation notice; the actor's name is looked
                // up again for each one.
                notify(userId, actor, NotificationType.CALENDAR_EVENT_INVITED, event,
                        users.findById(actor).map(User::getName).orElse(null));
                changed = true;
            }
        }
        if (r != null && r.emails() != null) {
            for (CalendarEventRequests.ExternalInvitee external : r.emails()) {
                // Throws EMAIL_INVALID when the address is missing or has no "@"; the stored form
                // is trimmed and lower-cased.
                String email = normalizeEmail(external.email());
                // Duplicates are matched on the normalized email against all invitees, internal
                // users included, since invitee() normalizes their emails too.
                boolean exists = invitees.findByEventId(eventId).stream()
                        .anyMatch(value -> email.equals(value.getEmail()));
                if (!exists) {
                    invitees.save(invitee(eventId, null, email, trim(external.displayName()),
                            external.role() == null ? CalendarInviteeRole.REQUIRED : external.role(), now));
                }
                changed = changed || !exists;
            }
        }
        // Any number of additions raises the sequence by exactly one and sends one mail request to
        // every invitee, old and new.
        if (changed) {
            event.setCalendarSequence(event.getCalendarSequence() + 1);
            event.setUpdatedAt(now);
            CalendarEvent saved = events.save(event);
            List<CalendarEventInvitee> recipients = invitees.findByEventId(eventId);
            emailDelivery.enqueueRequest(saved, recipients, recipients);
        }
        // Reads the list again so the result includes the rows just saved.
        return invitees.findByEventId(eventId);
    }

    /** Приглашения задержаны, если письма по событию сейчас отправлять нельзя. */
    public boolean invitationsHeld(UUID eventId) {
        return events.findById(eventId).map(event -> !emailDelivery.mailAllowed(event)).orElse(false);
    }

    /**
     * Рассылает задержанные приглашения по актуальным (будущим или
     * повторяющимся) событиям организатора, у которых есть участники кроме
     * самого организатора. Возвращает число таких событий.
     */
    @Transactional
    public int releaseHeldInvitations(UUID organizer) {
        // A null organizer releases nothing.
        if (organizer == null) {
            return 0;
        }
        Instant now = clock.instant();
        int released = 0;
        // Only the organizer's events that are neither deleted nor cancelled are considered.
        for (CalendarEvent event : events.findByScheduledByAndDeletedAtIsNullAndCancelledAtIsNull(organizer)) {
            // Past events still count when they have a non-blank rule; a one-off event that ended
            // before now is skipped.
            boolean stillRelevant = event.getEndAt().toInstant().isAfter(now)
                    || (event.getRecurrenceRule() != null && !event.getRecurrenceRule().isBlank());
            // Events whose mail is still blocked stay held.
            if (!stillRelevant || !emailDelivery.mailAllowed(event)) {
                continue;
            }
            List<CalendarEventInvitee> recipients = invitees.findByEventId(event.getId());
            // allMatch is true on an empty list, so an event with no invitees is also skipped.
            boolean onlyOrganizer = recipients.stream()
                    .allMatch(invitee -> invitee.getRole() == CalendarInviteeRole.ORGANIZER);
            if (onlyOrganizer) {
                continue;
            }
            // The sequence is not raised: this resends the current invitation rather than
            // announcing a change.
            emailDelivery.enqueueRequest(event, recipients, recipients);
            released++;
        }
        return released;
    }

    @Transactional
    public void removeInvitee(UUID actor, UUID eventId, UUID inviteeId) {
        CalendarEvent event = requireOrganizer(actor, eventId);
        // An invitee id belonging to another event is reported as INVITEE_NOT_FOUND.
        CalendarEventInvitee target = invitees.findById(inviteeId)
                .filter(value -> eventId.equals(value.getEventId()))
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.INVITEE_NOT_FOUND));
        if (target.getRole() == CalendarInviteeRole.ORGANIZER) {
            throw new CalendarError(CalendarErrorCode.ORGANIZER_CANNOT_BE_REMOVED);
        }
        // Snapshot taken before deletion; it gives the cancel mail its full context and is also
        // used to compute the remaining invitees.
        List<CalendarEventInvitee> beforeRemoval = invitees.findByEventId(eventId);
        invitees.deleteByEventIdAndId(eventId, inviteeId);
        event.setCalendarSequence(event.getCalendarSequence() + 1);
        event.setUpdatedAt(new Date());
        CalendarEvent saved = events.save(event);
        // Cancel mail is addressed only to the removed invitee.
        emailDelivery.enqueueCancel(saved, beforeRemoval, List.of(target));
        // The remaining list is derived from the snapshot instead of being queried again.
        List<CalendarEventInvitee> remaining = beforeRemoval.stream()
                .filter(value -> !inviteeId.equals(value.getId())).toList();
        // The others get an updated request under the raised sequence; no in-app notification is
        // sent on removal.
        emailDelivery.enqueueRequest(saved, remaining, remaining);
    }

    @Transactional
    public CalendarEventInvitee respond(UUID actor, UUID eventId, CalendarInviteeResponse response) {
        // NEEDS_ACTION is the initial state and cannot be sent as a reply.
        if (response == null || response == CalendarInviteeResponse.NEEDS_ACTION) {
            throw new CalendarError(CalendarErrorCode.RESPONSE_INVALID);
        }
        // The visibility check gives EVENT_NOT_FOUND to users who are neither organizer nor
        // invitee.
        CalendarEvent event = requireVisible(actor, eventId);
        if (event.getCancelledAt() != null) {
            throw new CalendarError(CalendarErrorCode.EVENT_CANCELLED);
        }
        // Only an invitee row with the actor's user id can reply, so an organizer without such a
        // row gets INVITEE_NOT_FOUND.
        CalendarEventInvitee invitee = invitees.findByEventIdAndUserId(eventId, actor)
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.INVITEE_NOT_FOUND));
        return applyResponse(invitee, response);
    }

    /** Ответ на приглашение по RSVP-токену из письма, без входа в систему. */
    @Transactional
    public CalendarEventInvitee publicRespond(String token, CalendarInviteeResponse response) {
        if (response == null || response == CalendarInviteeResponse.NEEDS_ACTION) {
            throw new CalendarError(CalendarErrorCode.RESPONSE_INVALID);
        }
        // An unknown token is reported the same way as an expired one.
        CalendarEventInvitee invitee = invitees.findByRsvpToken(token)
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.RSVP_TOKEN_EXPIRED));
        // Токен одноразовый: повторный ответ отклоняется.
        if (invitee.getRespondedAt() != null) {
            throw new CalendarError(CalendarErrorCode.INVITEE_ALREADY_RESPONDED);
        }
        // A null expiry never expires; the token remains valid up to its exact expiry instant.
        if (invitee.getRsvpExpiresAt() != null && invitee.getRsvpExpiresAt().toInstant().isBefore(clock.instant())) {
            throw new CalendarError(CalendarErrorCode.RSVP_TOKEN_EXPIRED);
        }
        CalendarEvent event = events.findById(invitee.getEventId())
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.EVENT_NOT_FOUND));
        if (event.getCancelledAt() != null) {
            throw new CalendarError(CalendarErrorCode.EVENT_CANCELLED);
        }
        return applyResponse(invitee, response);
    }

    /**
     * Shorthand without previous times.
     */
    private void notify(UUID recipient, UUID actor, NotificationType type, CalendarEvent event,
                        String actorName) {
        notify(recipient, actor, type, event, actorName, null, null);
    }

    private void notify(UUID recipient, UUID actor, NotificationType type, CalendarEvent event,
                        String actorName, Instant previousStartAt, Instant previousEndAt) {
        // Skipped when notifications are not configured, for external invitees without a user id,
        // and for the actor's own changes.
        if (notifications == null || recipient == null || Objects.equals(recipient, actor)) {
            return;
        }
        try {
            // LinkedHashMap keeps the parameters in insertion order; a missing title becomes an
            // empty string.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("title", event.getTitle() == null ? "" : event.getTitle());
            if (actorName != null) {
                params.put("actor", actorName);
            }
            if (previousStartAt != null) {
                // Instants are written in ISO-8601 form through Instant.toString.
                params.put("previousStartAt", previousStartAt.toString());
            }
            if (previousEndAt != null) {
                params.put("previousEndAt", previousEndAt.toString());
            }
            if (event.getStartAt() != null) {
                params.put("startAt", event.getStartAt().toInstant().toString());
            }
            if (event.getEndAt() != null) {
                params.put("endAt", event.getEndAt().toInstant().toString());
            }
            // Workspace is resolved through the event's room and is null if the room is gone.
            UUID workspaceId = workspaceOf(event);
            // The title key is the type name and the description key adds "_DESC".
            notifications.addNotification(new NotificationCreateRequest(
                    recipient, actor, workspaceId, type, type.name(), type.name() + "_DESC", calendarLink(event),
                    event.getId(), event.getTitle(), false, params));
            // Push runs inside the same try block, so push failures are also only logged.
            pushCalendar(recipient, workspaceId, type, event, actorName, previousStartAt, previousEndAt);
        } catch (RuntimeException e) {
            // Сбой уведомления не должен ронять саму операцию: ошибка только логируется.
            LOG.warn("Calendar notification {} for {} was not delivered", type, recipient, e);
        }
    }

    /** Push о событии календаря; текст на языке получателя. */
    private void pushCalendar(UUID recipient, UUID workspaceId, NotificationType type, CalendarEvent event,
                              String actorName, Instant previousStartAt, Instant previousEndAt) {
        // No push service configured means no push.
        if (push == null) {
            return;
        }
        // Texts are chosen in the recipient's language.
        String lang = push.recipientLang(recipient);
        String body;
        switch (type) {
            case CALENDAR_EVENT_INVITED -> body = actorName == null
                    ? PushTexts.t(lang, "calendar.invitation")
                    : PushTexts.t(lang, "calendar.invitedBy", "name", actorName);
            // The moved text is used only when a previous start is known. For example, a start
            // moved from 09:00 to 10:00 UTC in zone +03:00 reads with times 12:00 and 13:00.
            case CALENDAR_EVENT_UPDATED -> body = previousStartAt != null && event.getStartAt() != null
                    ? PushTexts.t(lang, "calendar.moved",
                            "from", calendarPushTime(previousStartAt, event.getTimeZone()), "to",
                            calendarPushTime(event.getStartAt().toInstant(), event.getTimeZone()))
                    : PushTexts.t(lang, "calendar.changed");
            case CALENDAR_EVENT_CANCELLED -> body = PushTexts.t(lang, "calendar.cancelled");
            case CALENDAR_EVENT_RESPONSE -> body = actorName == null
                    ? PushTexts.t(lang, "calendar.reply")
                    : PushTexts.t(lang, "calendar.repliedBy", "name", actorName);
            // Other notification types send no push.
            default -> { return; }
        }
        // Only the four calendar types reach this switch, since others already returned above.
        String code = switch (type) {
            case CALENDAR_EVENT_INVITED -> "calendar.invited";
            case CALENDAR_EVENT_UPDATED -> "calendar.updated";
            case CALENDAR_EVENT_CANCELLED -> "calendar.cancelled";
            case CALENDAR_EVENT_RESPONSE -> "calendar.response";
            default -> type.name().toLowerCase(java.util.Locale.ROOT);
        };
        push.pushCalendarEvent(recipient,
                code,
                workspaceId, event.getId(), event.getTitle(), body,
                event.getStartAt() == null ? null : event.getStartAt().toInstant(),
                null,
                previousStartAt, previousEndAt,
                // Ключ включает sequence события и получателя.
                "calendar:" + type.name() + ":" + event.getId() + ":" + event.getCalendarSequence() + ":" + recipient,
                false);
    }

    /** Время в зоне события в формате «dd.MM HH:mm»; при неверной зоне — UTC. */
    private static String calendarPushTime(Instant moment, String zone) {
        ZoneId effectiveZone;
        try {
            // A null or blank zone is treated as UTC.
            effectiveZone = ZoneId.of(zone == null || zone.isBlank() ? "UTC" : zone);
        } catch (Exception ignored) {
            effectiveZone = ZoneOffset.UTC;
        }
        return java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm")
                .withZone(effectiveZone).format(moment);
    }

    /** Ссылка на событие в календаре вместе с его датой начала. */
    private static String calendarLink(CalendarEvent event) {
        // With no id or start there is no link, and null is passed on.
        if (event.getId() == null || event.getStartAt() == null) {
            return null;
        }
        // Relative in-app path with the event id and its start as an ISO instant ending in "Z".
        return "/connect/calendar?event=" + event.getId()
                + "&at=" + DateTimeFormatter.ISO_INSTANT.format(event.getStartAt().toInstant());
    }

    /**
     * Looks the room up without a deleted filter, so a soft-deleted room still yields its
     * workspace.
     */
    private UUID workspaceOf(CalendarEvent event) {
        return rooms.findById(event.getRoomId()).map(LiveKitRoom::getWorkspaceId).orElse(null);
    }

    private void notifyInvitees(CalendarEvent event, UUID actor, NotificationType type) {
        notifyInvitees(event, actor, type, null, null);
    }

    /**
     * Notifies every invitee row of this event; notify skips the actor and external invitees.
     */
    private void notifyInvitees(CalendarEvent event, UUID actor, NotificationType type,
                                Instant previousStartAt, Instant previousEndAt) {
        // The actor's name is looked up once per batch.
        String actorName = users.findById(actor).map(User::getName).orElse(null);
        for (CalendarEventInvitee invitee : invitees.findByEventId(event.getId())) {
            notify(invitee.getUserId(), actor, type, event, actorName, previousStartAt, previousEndAt);
        }
    }

    private CalendarEventInvitee applyResponse(CalendarEventInvitee invitee,
                                               CalendarInviteeResponse response) {
        // Replies overwrite any earlier one.
        invitee.setResponse(response);
        // Setting respondedAt is what makes the RSVP token single-use.
        invitee.setRespondedAt(new Date());
        CalendarEventInvitee saved = invitees.save(invitee);
        // The organizer is told with the invitee as actor; external invitees have no user id, so
        // the actor is null. The displayed name falls back to the email.
        events.findById(invitee.getEventId()).ifPresent(event ->
                notify(event.getScheduledBy(), invitee.getUserId(), NotificationType.CALENDAR_EVENT_RESPONSE,
                        event, invitee.getDisplayName() == null ? invitee.getEmail() : invitee.getDisplayName()));
        return saved;
    }

    /**
     * Builds a room for a new event that is titled with the event's title and uses the default
     * limits.
     */
    private LiveKitRoom createRoom(UUID actor, CalendarEventRequests.Create r) {
        // Same membership rule as prepareCallLink: a null workspace or no membership gives
        // ROOM_FORBIDDEN.
        if (r.workspaceId() == null
                || !memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(actor, r.workspaceId())) {
            throw new CalendarError(CalendarErrorCode.ROOM_FORBIDDEN);
        }
        return liveKit.createRoom(r.workspaceId(), requireTitle(r.title()), actor,
                null, null, CALL_CAPACITY_DEFAULT, CALL_IDLE_WAIT_DEFAULT_SEC, LiveKitRoomType.INVITE);
    }

    /**
     * Clamps to the range 0 to 1440 minutes: -5 gives 0, 2000 gives 1440, and null stays null to
     * mean no reminder.
     */
    static Integer reminder(Integer minutes) {
        if (minutes == null) {
            return null;
        }
        return Math.max(0, Math.min(minutes, 1440));
    }

    /**
     * Soft-deleted rooms count as missing; otherwise the room service decides access.
     */
    private LiveKitRoom requireRoom(UUID actor, UUID roomId) {
        LiveKitRoom room = rooms.findById(roomId).filter(r -> !r.isDeleted())
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.ROOM_NOT_FOUND));
        if (!liveKit.canAccessRoom(actor, room)) {
            throw new CalendarError(CalendarErrorCode.ROOM_FORBIDDEN);
        }
        return room;
    }

    /**
     * Returns deleted and cancelled events too; callers check those states themselves.
     */
    private CalendarEvent requireOrganizer(UUID actor, UUID id) {
        CalendarEvent event = events.findById(id).orElseThrow(
                () -> new CalendarError(CalendarErrorCode.EVENT_NOT_FOUND));
        if (!Objects.equals(actor, event.getScheduledBy())) {
            throw new CalendarError(CalendarErrorCode.NOT_ORGANIZER);
        }
        return event;
    }

    /**
     * Only existence and membership are checked; deleted events still pass.
     */
    private CalendarEvent requireVisible(UUID actor, UUID id) {
        CalendarEvent event = events.findById(id).orElseThrow(
                () -> new CalendarError(CalendarErrorCode.EVENT_NOT_FOUND));
        // The organizer always sees the event; others need an invitee row with their user id.
        if (Objects.equals(actor, event.getScheduledBy())
                || invitees.findByEventIdAndUserId(id, actor).isPresent()) {
            return event;
        }
        throw new CalendarError(CalendarErrorCode.EVENT_NOT_FOUND);
    }

    private CalendarEventInvitee invitee(UUID eventId, UUID userId, String email, String name,
                                         CalendarInviteeRole role, Date now) {
        // 32 random bytes encode to a 43-character URL-safe token without padding.
        byte[] token = new byte[32];
        random.nextBytes(token);
        return CalendarEventInvitee.builder().eventId(eventId).userId(userId)
                .email(normalizeEmail(email)).displayName(name).role(role)
                .response(CalendarInviteeResponse.NEEDS_ACTION)
                .rsvpToken(Base64.getUrlEncoder().withoutPadding().encodeToString(token))
                .rsvpExpiresAt(Date.from(clock.instant().plus(Duration.ofDays(30)))).createdAt(now).build();
    }

    /**
     * Only the order is checked: start must be strictly before end, so an empty range is rejected
     * while a range in the past passes.
     */
    static void requireRange(Instant start, Instant end, Instant now) {
        if (start == null || end == null || !start.isBefore(end)) {
            throw new CalendarError(CalendarErrorCode.TIME_RANGE_INVALID);
        }
    }

    /**
     * Returns the trimmed title; null or whitespace-only input throws TITLE_REQUIRED.
     */
    private static String requireTitle(String value) {
        String trimmed = trim(value);
        if (trimmed == null || trimmed.isBlank()) {
            throw new CalendarError(CalendarErrorCode.TITLE_REQUIRED);
        }
        return trimmed;
    }

    /**
     * Checks only that a trimmed "@" is present, then lower-cases with the root locale so that
     * comparisons ignore case.
     */
    private static String normalizeEmail(String email) {
        String value = trim(email);
        if (value == null || !value.contains("@")) {
            throw new CalendarError(CalendarErrorCode.EMAIL_INVALID);
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Null stays null. Other text is trimmed, upper-cased and every character outside A–Z, 0–9 and
     * underscore becomes an underscore: " no-show " gives "NO_SHOW".
     */
    private static String machineCode(String value) {
        String trimmed = trim(value);
        if (trimmed == null) {
            return null;
        }
        return trimmed.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
    }
}
