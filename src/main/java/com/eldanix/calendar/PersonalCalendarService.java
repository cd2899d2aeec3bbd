/*
 * Builds one user's calendar for a time window by merging three sources: stored calendar events,
 * mailbox calendar invitations and booked appointments. Recurring series are expanded into one
 * card per occurrence, while other events are turned into cards using invitees, rooms, organizers
 * and recordings that are loaded in bulk. The merged list is sorted by start time, then by id, and
 * search filters that same list. Card status is worked out from the injected clock, and the
 * mailbox and appointment sources are optional, adding nothing when absent.
 */
package com.eldanix.calendar;

import com.eldanix.config.ExternalConfig;
import com.eldanix.mailbox.model.MailboxCalendarInvitation;
import com.eldanix.mailbox.repository.MailboxCalendarInvitationRepository;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.model.calendar.CalendarEventInvitee;
import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.repository.CalendarEventInviteeRepository;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PersonalCalendarService {
    /**
     * Upper bound for read windows; because validateWindow rejects only when the length compares
     * greater than this, a window of exactly 366 days passes.
     */
    static final Duration MAX_WINDOW = Duration.ofDays(366);
    /**
     * Search windows may be up to twice the read window, with the same rule that the exact limit
     * is accepted.
     */
    static final Duration MAX_SEARCH_WINDOW = Duration.ofDays(732);

    private final CalendarEventRepository events;
    private final CalendarEventInviteeRepository invitees;
    private final LiveKitRoomRepository rooms;
    private final LiveKitRecordingRepository recordings;
    private final UserRepository users;
    private final ExternalConfig config;
    /**
     * Null when built through a constructor that passes null; external() then returns an empty
     * list.
     */
    private final MailboxCalendarInvitationRepository mailboxInvitations;
    /**
     * The only source of "now" for status decisions; the package-private constructors let a fixed
     * clock be supplied.
     */
    private final Clock clock;

    /**
     * Injected only if an OwnAppointments bean exists; while it is null, booked() contributes
     * nothing.
     */
    @Autowired(required = false)
    private OwnAppointments ownAppointments;

    /**
     * Builds a service without mailbox invitations, using the system UTC clock.
     */
    public PersonalCalendarService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            LiveKitRoomRepository rooms,
            LiveKitRecordingRepository recordings,
            UserRepository users,
            ExternalConfig config
    ) {
        this(events, invitees, rooms, recordings, users, config, null, Clock.systemUTC());
    }

    /**
     * The constructor Spring uses; it wires the mailbox repository and the system UTC clock.
     */
    @Autowired
    public PersonalCalendarService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            LiveKitRoomRepository rooms,
            LiveKitRecordingRepository recordings,
            UserRepository users,
            ExternalConfig config,
            MailboxCalendarInvitationRepository mailboxInvitations
    ) {
        this(events, invitees, rooms, recordings, users, config, mailboxInvitations, Clock.systemUTC());
    }

    /**
     * Every other constructor delegates here, so this is the only place fields are assigned.
     */
    PersonalCalendarService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            LiveKitRoomRepository rooms,
            LiveKitRecordingRepository recordings,
            UserRepository users,
            ExternalConfig config,
            MailboxCalendarInvitationRepository mailboxInvitations,
            Clock clock
    ) {
        this.events = events;
        this.invitees = invitees;
        this.rooms = rooms;
        this.recordings = recordings;
        this.users = users;
        this.config = config;
        this.mailboxInvitations = mailboxInvitations;
        this.clock = clock;
    }

    /**
     * Takes a custom clock without mailbox invitations.
     */
    PersonalCalendarService(
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            LiveKitRoomRepository rooms,
            LiveKitRecordingRepository recordings,
            UserRepository users,
            ExternalConfig config,
            Clock clock
    ) {
        this(events, invitees, rooms, recordings, users, config, null, clock);
    }

    /**
     * Rejects a null, empty, reversed or over-long window with TIME_RANGE_INVALID before any
     * repository call.
     */
    @Transactional(readOnly = true)
    public List<PersonalCalendarEventDto> read(UUID userId, Instant from, Instant to) {
        validateWindow(from, to);
        return readVisible(userId, from, to);
    }

    /**
     * Ищет по названию, повестке и организатору среди уже развёрнутых вхождений окна.
     */
    @Transactional(readOnly = true)
    public List<PersonalCalendarEventDto> search(UUID userId, String query, Instant from, Instant to, Integer limit) {
        // A null or whitespace-only query becomes empty and is rejected; lower-casing with
        // Locale.ROOT keeps matching independent of the default locale.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            throw new IllegalArgumentException("SEARCH_QUERY_REQUIRED");
        }
        validateSearchWindow(from, to);
        // Clamps the limit to 1..200 with a default of 50, so 0 gives 1, 500 gives 200 and null
        // gives 50.
        int safeLimit = limit == null ? 50 : Math.max(1, Math.min(limit, 200));
        // Filtering runs after the full merge and sort, so the limit keeps the earliest matches in
        // start order.
        return readVisible(userId, from, to).stream()
                .filter(event -> matches(event, needle))
                .limit(safeLimit)
                .toList();
    }

    private List<PersonalCalendarEventDto> readVisible(UUID userId, Instant from, Instant to) {
        List<CalendarEvent> result = events.findWindowForUser(userId, Date.from(from), Date.from(to));
        // Серии читаются целиком: их вхождения в окне разворачиваются ниже.
        List<CalendarEvent> series = events.findSeriesForUser(userId);
        // Cards for window events are built first so that expandSeries can drop any series master
        // among them and replace it with its occurrences.
        List<PersonalCalendarEventDto> internal = internal(userId, result);
        internal = expandSeries(userId, internal, series, from, to);
        List<PersonalCalendarEventDto> external = external(userId, from, to);
        List<PersonalCalendarEventDto> booked = booked(userId, from, to);
        // Ties on start time are broken by the id's string form so the order is stable; ids come
        // from different sources (event, invitation or appointment).
        return Stream.of(internal, external, booked)
                .flatMap(Collection::stream)
                .sorted(Comparator
                        .comparing(PersonalCalendarEventDto::startAt)
                        .thenComparing(value -> value.eventId().toString()))
                .toList();
    }

    /**
     * && binds tighter than ||, so organizer name and email are only checked when an organizer is
     * present.
     */
    private static boolean matches(PersonalCalendarEventDto event, String needle) {
        var organizer = event.organizer();
        return contains(event.title(), needle)
                || contains(event.agenda(), needle)
                || organizer != null && (contains(organizer.name(), needle) || contains(organizer.email(), needle));
    }

    /**
     * A null field never matches.
     */
    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Записи на приём пользователя; если сервис записей недоступен — пустой список.
     */
    private List<PersonalCalendarEventDto> booked(UUID userId, Instant from, Instant to) {
        if (ownAppointments == null) return List.of();
        try {
            List<PersonalCalendarEventDto> result = new ArrayList<>();
            // Any exception from the appointment source discards the whole list, so no partial set
            // of bookings is shown.
            for (OwnAppointments.Entry entry : ownAppointments.mine(userId, from, to)) {
                // The customer name is preferred when non-blank, otherwise the phone; if both are
                // empty the title has no suffix, e.g. offering "Consultation" with a blank name
                // and a phone gives "Consultation — <phone>".
                String who = entry.customerName() != null && !entry.customerName().isBlank()
                        ? entry.customerName() : entry.customerPhone();
                String title = (entry.offeringName() == null ? "Приём" : entry.offeringName())
                        + (who == null || who.isBlank() ? "" : " — " + who);
                // Booking cards carry no room, organizer or response endpoint, and their status is
                // only ever CANCELLED or UPCOMING, never taken from the clock.
                result.add(new PersonalCalendarEventDto(
                        entry.appointmentId(), null, title,
                        entry.startAt(), entry.endAt(),
                        entry.cancelled() ? CalendarEventStatus.CANCELLED
                                : CalendarEventStatus.UPCOMING,
                        null, null, 0, null, null, false, false,
                        "BOOKING", null, null, null, false, null, null, null, false));
            }
            return result;
        } catch (Exception bookingUnavailable) {
            // Календарь показывается и без записей на приём.
            return List.of();
        }
    }

    private List<PersonalCalendarEventDto> internal(UUID userId, List<CalendarEvent> result) {
        // Returning early skips every repository call when there is nothing to decorate.
        if (result.isEmpty()) return List.of();
        List<UUID> eventIds = result.stream().map(CalendarEvent::getId).toList();
        List<UUID> roomIds = result.stream().map(CalendarEvent::getRoomId).distinct().toList();
        List<CalendarEventInvitee> loadedInvitees = invitees.findByEventIdIn(eventIds);
        // Expects at most one invitee row per user and event; Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<UUID, CalendarEventInvitee> myInvites = loadedInvitees.stream()
                .filter(i -> Objects.equals(i.getUserId(), userId))
                .collect(Collectors.toMap(CalendarEventInvitee::getEventId, Function.identity()));
        // Counts every invitee row of the event, including the current user's.
        Map<UUID, Long> inviteeCounts = loadedInvitees.stream()
                .collect(Collectors.groupingBy(CalendarEventInvitee::getEventId, Collectors.counting()));
        Map<UUID, LiveKitRoom> roomById = rooms.findAllById(roomIds).stream()
                .collect(Collectors.toMap(LiveKitRoom::getId, Function.identity()));
        Set<UUID> organizerIds = result.stream().map(CalendarEvent::getScheduledBy).collect(Collectors.toSet());
        Map<UUID, User> organizerById = users.findAllById(organizerIds).stream()
                .collect(Collectors.toMap(User::getId, Function.identity()));
        Map<UUID, Long> eventsPerRoom = new HashMap<>();
        // Each row is read as [room id, event count]; rooms missing from the result count as 0
        // when matching legacy recordings and as 1 when deciding whether a room is shared.
        for (Object[] row : events.countByRoomIds(roomIds)) {
            eventsPerRoom.put((UUID) row[0], (Long) row[1]);
        }
        Map<UUID, LiveKitRecording> recordingByEvent = new HashMap<>();
        // Rows come newest first, so putIfAbsent keeps the latest recording for each event.
        for (LiveKitRecording r : recordings.findByCalendarEventIdInOrderByCreatedAtDesc(eventIds)) {
            if (r.getCalendarEventId() != null) recordingByEvent.putIfAbsent(r.getCalendarEventId(), r);
        }
        // Запись без связи с событием относится к событию, только если оно в зале единственное.
        Map<UUID, LiveKitRecording> legacyRecordingByRoom = new HashMap<>();
        // Recordings without an event link are kept only for rooms with exactly one event, again
        // keeping the newest one.
        for (LiveKitRecording r : recordings.findByRoomIdInOrderByCreatedAtDesc(roomIds)) {
            if (r.getCalendarEventId() == null
                    && r.getRoomId() != null
                    && eventsPerRoom.getOrDefault(r.getRoomId(), 0L) == 1L) {
                legacyRecordingByRoom.putIfAbsent(r.getRoomId(), r);
            }
        }
        // A single instant is used for every card in this batch, so statuses are consistent with
        // one another.
        Instant now = clock.instant();
        // A recording linked to the event wins over the room's unlinked one, and roomShared is
        // true only when the room counts more than one event.
        return result.stream().map(event -> toDto(event, userId,
                myInvites.get(event.getId()),
                inviteeCounts.getOrDefault(event.getId(), 0L).intValue(), roomById.get(event.getRoomId()),
                organizerById.get(event.getScheduledBy()),
                recordingByEvent.getOrDefault(event.getId(), legacyRecordingByRoom.get(event.getRoomId())),
                eventsPerRoom.getOrDefault(event.getRoomId(), 1L) > 1,
                        now)).toList();
    }

    /**
     * Разворачивает серии в окне: по одной карточке на каждое вхождение. Перезаписанное
     * вхождение пропускается, чтобы не получить две карточки на одно время.
     */
    private List<PersonalCalendarEventDto> expandSeries(UUID userId,
                                                        List<PersonalCalendarEventDto> single,
                                                        List<CalendarEvent> series,
                                                        Instant from,
                                                        Instant to) {
        // With no series there is nothing to expand or remove, so the window result is returned
        // unchanged.
        if (series.isEmpty()) return single;
        Set<UUID> seriesIds = series.stream().map(CalendarEvent::getId).collect(Collectors.toSet());
        List<PersonalCalendarEventDto> out = new ArrayList<>(single.size());
        for (PersonalCalendarEventDto dto : single) {
            // Master cards of a series are dropped here, because each series reappears below only
            // as its occurrences.
            if (!seriesIds.contains(dto.eventId())) out.add(dto);
        }
        // Даты перезаписанных вхождений каждой серии.
        Map<UUID, Set<Instant>> overridden = new HashMap<>();
        // Child events that carry a recurrence id mark the start of the occurrence they replace;
        // children without one are ignored.
        for (CalendarEvent override : events.findBySeriesIdIn(seriesIds)) {
            if (override.getRecurrenceId() == null) continue;
            overridden.computeIfAbsent(override.getSeriesId(), key -> new HashSet<>())
                    .add(override.getRecurrenceId().toInstant());
        }
        // Series with a null or blank zone are absent from the map, so occurrences gets a null
        // zone for them; on a duplicate id the first zone wins.
        Map<UUID, String> zoneOf = series.stream()
                .filter(event -> event.getTimeZone() != null && !event.getTimeZone().isBlank())
                .collect(Collectors.toMap(CalendarEvent::getId, CalendarEvent::getTimeZone, (first, second) -> first));
        // Each series master is decorated through internal(), so its response, room, recording and
        // invitee count are shared by all of its occurrences.
        List<PersonalCalendarEventDto> seeds = internal(userId, series);
        for (PersonalCalendarEventDto seed : seeds) {
            // Every occurrence keeps the master's duration, e.g. a 10:00–11:00 master gives
            // one-hour occurrences.
            Duration length = Duration.between(seed.startAt(), seed.endAt());
            Set<Instant> skip = overridden.getOrDefault(seed.eventId(), Set.of());
            for (Instant at : CalendarRecurrence.occurrences(
                    seed.recurrenceRule(), seed.startAt(), from, to, zoneOf.get(seed.eventId()))) {
                // The skip compares Instants exactly, so an override whose recurrence id is not
                // identical to the generated start does not suppress that occurrence.
                if (skip.contains(at)) continue;
                out.add(occurrence(seed, at, length));
            }
        }
        return out;
    }

    /**
     * Status is recomputed per occurrence: CANCELLED is inherited, otherwise an occurrence becomes
     * COMPLETED once now reaches its end (e.g. start 10:00, length 1h, now exactly 11:00), and
     * UPCOMING otherwise.
     */
    private PersonalCalendarEventDto occurrence(PersonalCalendarEventDto seed, Instant at, Duration length) {
        Instant now = clock.instant();
        boolean finished = !now.isBefore(at.plus(length));
        var status = seed.status() == CalendarEventStatus.CANCELLED
                ? CalendarEventStatus.CANCELLED
                : finished ? CalendarEventStatus.COMPLETED
                : CalendarEventStatus.UPCOMING;
        // The second-to-last argument joins the series id and the occurrence's epoch seconds, e.g.
        // "<id>:1700000000", so occurrences of one series stay distinct.
        return new PersonalCalendarEventDto(
                seed.eventId(), seed.roomId(), seed.title(), at, at.plus(length), status,
                seed.myResponse(), seed.organizer(), seed.inviteeCount(), seed.joinUrl(),
                seed.meetingPageId(), seed.recordingReady(), seed.roomAvailable(),
                seed.source(), seed.responseEndpoint(), seed.color(), seed.agenda(),
                seed.roomShared(), seed.reminderMinutes(), seed.recurrenceRule(),
                seed.eventId() + ":" + at.getEpochSecond(), seed.allDay());
    }

    /**
     * Приглашения из почты. Те, в которых пользователь уже участвует через собственное
     * событие календаря с тем же UID, пропускаются.
     */
    private List<PersonalCalendarEventDto> external(UUID userId, Instant from, Instant to) {
        if (mailboxInvitations == null) return List.of();
        Instant now = clock.instant();
        // The query keeps invitations that overlap the window strictly: start before `to` and end
        // after `from`. An invitation ending exactly at `from` is excluded.
        return mailboxInvitations.findByUserIdAndStartAtLessThanAndEndAtGreaterThanOrderByStartAtAscIdAsc(
                        userId, Date.from(to), Date.from(from)).stream()
                .filter(value -> !takesPartNatively(userId, value.getCalendarUid()))
                .map(value -> externalDto(value, now))
                .toList();
    }

    private boolean takesPartNatively(UUID userId, String calendarUid) {
        // Without a UID an invitation cannot be matched to a stored event and is always shown.
        if (calendarUid == null || calendarUid.isBlank()) return false;
        // Counts as taking part when the user organizes the stored event or has an invitee row;
        // the invitee lookup is skipped if the user is the organizer.
        return events.findByCalendarUid(calendarUid)
                .filter(event -> userId.equals(event.getScheduledBy())
                        || invitees.findByEventIdAndUserId(event.getId(), userId).isPresent())
                .isPresent();
    }

    private PersonalCalendarEventDto externalDto(MailboxCalendarInvitation value, Instant now) {
        // A cancellation takes precedence; otherwise the invitation is COMPLETED from the moment
        // now reaches its end.
        var status = value.getCancelledAt() != null
                ? CalendarEventStatus.CANCELLED
                : !now.isBefore(value.getEndAt().toInstant())
                ? CalendarEventStatus.COMPLETED
                : CalendarEventStatus.UPCOMING;
        // The invitation's location is passed in the join URL position, and its room is reported
        // as available; responses go to the mailbox endpoint for this invitation.
        return new PersonalCalendarEventDto(
                value.getId(), null, value.getTitle(),
                value.getStartAt().toInstant(), value.getEndAt().toInstant(), status,
                value.getResponse(),
                new PersonalCalendarEventDto.OrganizerDto(null, value.getOrganizerName(), value.getOrganizerEmail()),
                0, value.getLocation(), null, false, true,
                "MAILBOX",
                "/v1/mailbox/calendar-invitations/" + value.getId() + "/response",
                null, null, false, null, null, value.getId().toString(), false);
    }

    /**
     * `from` must be strictly before `to`, so equal instants are rejected.
     */
    static void validateWindow(Instant from, Instant to) {
        if (from == null || to == null || !from.isBefore(to) || Duration.between(from, to).compareTo(MAX_WINDOW) > 0)
            throw new IllegalArgumentException("TIME_RANGE_INVALID");
    }

    /**
     * Окно поиска может быть длиннее окна чтения, но не длиннее MAX_SEARCH_WINDOW.
     */
    static void validateSearchWindow(Instant from, Instant to) {
        if (from == null || to == null || !from.isBefore(to)
                || Duration.between(from, to).compareTo(MAX_SEARCH_WINDOW) > 0)
            throw new IllegalArgumentException("TIME_RANGE_INVALID");
    }

    /**
     * The organizer is always treated as accepted, and a user with no invitee row gets
     * NEEDS_ACTION; a response endpoint is offered only when an invitee row exists, even for the
     * organizer.
     */
    private PersonalCalendarEventDto toDto(CalendarEvent event, UUID userId, CalendarEventInvitee myInvite,
                                           int inviteeCount, LiveKitRoom room, User organizer,
                                           LiveKitRecording recording, boolean roomShared, Instant now) {
        CalendarInviteeResponse response = Objects.equals(event.getScheduledBy(), userId) ? CalendarInviteeResponse.ACCEPTED
                : myInvite == null ? CalendarInviteeResponse.NEEDS_ACTION : myInvite.getResponse();
        // Ready means a file URL exists and the status exactly matches one of three upper-case
        // values; any other casing is not ready.
        boolean recordingReady = recording != null && recording.getFileUrl() != null &&
                Set.of("COMPLETE", "COMPLETED", "READY").contains(recording.getStatus());
        return new PersonalCalendarEventDto(event.getId(), event.getRoomId(), event.getTitle(), event.getStartAt().toInstant(),
                event.getEndAt().toInstant(), status(event, room, now), response,
                new PersonalCalendarEventDto.OrganizerDto(event.getScheduledBy(), organizer == null ? null : organizer.getName(), organizer == null ? null : organizer.getEmail()),
                inviteeCount, joinUrl(room), recording == null ? null : recording.getSummaryPageId(), recordingReady,
                room != null && !room.isDeleted(), "LAYERS",
                myInvite == null ? null : "/v1/calendar/events/" + event.getId() + "/response",
                event.getColor(), event.getAgenda(), roomShared, event.getReminderMinutes(),
                event.getRecurrenceRule(), event.getId().toString(), event.isAllDay());
    }

    /**
     * Checks run in priority order: cancellation, then a missing or deleted room, room closure,
     * end time, an active room, and finally UPCOMING.
     */
    static CalendarEventStatus status(CalendarEvent event, LiveKitRoom room, Instant now) {
        if (event.getCancelledAt() != null) return CalendarEventStatus.CANCELLED;
        boolean finishedByTime = !now.isBefore(event.getEndAt().toInstant());
        // Once the end time has passed, a missing or deleted room no longer blocks the checks
        // below, so the event can become COMPLETED.
        if (room == null || room.isDeleted()) {
            // Без зала встреча недоступна, пока не закончилась по времени.
            if (!finishedByTime) return CalendarEventStatus.ROOM_UNAVAILABLE;
        }
        boolean started = !now.isBefore(event.getStartAt().toInstant());
        // Зал закрыт не раньше начала встречи — встреча завершена.
        if (room != null && room.getEndedAt() != null && !room.getEndedAt().toInstant().isBefore(event.getStartAt().toInstant()) && started) {
            return CalendarEventStatus.COMPLETED;
        }
        if (finishedByTime) return CalendarEventStatus.COMPLETED;
        // Идущей встреча считается, только если зал активен и время начала наступило.
        if (room != null && room.isActive() && started) return CalendarEventStatus.IN_PROGRESS;
        return CalendarEventStatus.UPCOMING;
    }

    /**
     * Builds a link only for a live room and a configured frontend base URL.
     */
    private String joinUrl(LiveKitRoom room) {
        if (room == null || room.isDeleted()) return null;
        String base = config.getResolvedFrontendAppUrl();
        if (base == null || base.isBlank()) return null;
        // Strips any run of trailing slashes so joining with "/i/" or "/c/" gives exactly one
        // slash.
        String origin = base.replaceAll("/+$", "");
        // The invite slug takes precedence; the public slug is used only when public links are
        // enabled for the room.
        if (room.getInviteSlug() != null) return origin + "/i/" + room.getInviteSlug();
        if (room.isPublicLinkEnabled() && room.getPublicSlug() != null) return origin + "/c/" + room.getPublicSlug();
        return null;
    }
}
