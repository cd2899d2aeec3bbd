package com.eldanix.calendar.rooms;

import com.eldanix.calendar.CalendarError;
import com.eldanix.calendar.CalendarErrorCode;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Meeting rooms and the sync between a bookable room and the event occupying it. The event's
 * occupancy is recorded against the calendar event through {@link MeetingRoomBookingService}.
 *
 * <p>Rules the booking writes uphold:
 * <ul>
 *   <li><b>Bookable room</b> — a room can only be booked for an event in the same workspace and must
 *       be active (not archived).</li>
 *   <li><b>Recurring series</b> — a recurring event cannot reserve rooms (a single booking row would
 *       have to span every occurrence), so the service rejects it rather than silently booking only
 *       the master span.</li>
 *   <li><b>Sync</b> — every create/update/delete writes through so the booking rows follow the
 *       event's time window.</li>
 * </ul>
 */
@Service
@Profile("server")
public class MeetingRoomService {

    /** Workspace roles allowed to manage the room directory (add/edit/archive). */
    private static final Set<String> ADMIN_ROLES = Set.of("mO", "mSO", "mA");

    private final MeetingRoomRepository rooms;
    private final MeetingRoomBookingRepository bookings;
    private final MeetingRoomBookingService booking;
    private final UserWorkspaceMembershipRepository memberships;
    private final LiveKitRoomRepository callRooms;

    public MeetingRoomService(MeetingRoomRepository rooms,
                              MeetingRoomBookingRepository bookings,
                              MeetingRoomBookingService booking,
                              UserWorkspaceMembershipRepository memberships,
                              LiveKitRoomRepository callRooms) {
        this.rooms = rooms;
        this.bookings = bookings;
        this.booking = booking;
        this.memberships = memberships;
        this.callRooms = callRooms;
    }

    /** Editable room fields. {@code null} leaves a field unchanged on update. */
    public record Draft(String name, String location, Integer capacity, String equipment) {
    }

    // ---------------------------------------------------------------------------------------------
    // Directory

    /** Active rooms of a workspace, sorted by name. */
    @Transactional(readOnly = true)
    public List<MeetingRoom> list(UUID actor, UUID workspaceId) {
        requireMember(actor, workspaceId);
        return rooms.findByWorkspaceIdAndArchivedFalseOrderByNameAsc(workspaceId);
    }

    /** Rooms bookable for {@code [startAt, endAt)}, optionally fitting {@code people}. */
    @Transactional(readOnly = true)
    public List<MeetingRoom> free(UUID actor, UUID workspaceId, Date startAt, Date endAt,
                                  Integer people, UUID exceptEventId) {
        requireMember(actor, workspaceId);
        return booking.freeRooms(workspaceId, startAt, endAt, people, exceptEventId);
    }

    /** Who occupies each of {@code roomIds} in the window (for the room picker's busy hint). */
    @Transactional(readOnly = true)
    public List<MeetingRoomBookingService.Busy> busy(UUID actor, List<UUID> roomIds,
                                                     Date startAt, Date endAt, UUID exceptEventId) {
        // An empty list skips every membership check and is passed on as is.
        List<UUID> ids = distinct(roomIds);
        for (UUID id : ids) {
            // Each room is checked against its own workspace, so the actor must belong to all of
            // them. One unknown or foreign id fails the whole request.
            requireMember(actor, requireRoom(id).getWorkspaceId());
        }
        return booking.whoOccupies(ids, startAt, endAt, exceptEventId);
    }

    /** Adds a room to the directory. Requires workspace-admin rights. */
    @Transactional
    public MeetingRoom create(UUID actor, UUID workspaceId, Draft draft) {
        requireAdmin(actor, workspaceId);
        // Using one instant keeps createdAt and updatedAt equal on a new room.
        Date now = new Date();
        MeetingRoom room = MeetingRoom.builder()
                .id(UUID.randomUUID())
                .workspaceId(workspaceId)
                .name(requireName(draft == null ? null : draft.name()))
                .location(trim(draft.location(), 512))
                .capacity(capacity(draft.capacity()))
                .equipment(trim(draft.equipment(), 512))
                .archived(false)
                .createdAt(now)
                .updatedAt(now)
                .build();
        return rooms.save(room);
    }

    /** Edits a room. Requires workspace-admin rights; {@code null} draft fields stay unchanged. */
    @Transactional
    public MeetingRoom update(UUID actor, UUID roomId, Draft draft) {
        // The lookup runs before the admin check, so an unknown id is NOT_FOUND for any actor.
        MeetingRoom room = requireRoom(roomId);
        requireAdmin(actor, room.getWorkspaceId());
        if (draft != null) {
            // A whitespace-only name strips to null and throws MEETING_ROOM_NAME_REQUIRED.
            if (draft.name() != null) room.setName(requireName(draft.name()));
            // A whitespace-only value is not null, so it passes this check, and trim turns it into
            // null, clearing the field. The same applies to equipment.
            if (draft.location() != null) room.setLocation(trim(draft.location(), 512));
            if (draft.capacity() != null) room.setCapacity(capacity(draft.capacity()));
            if (draft.equipment() != null) room.setEquipment(trim(draft.equipment(), 512));
        }
        // The timestamp is bumped even when the draft is null or changes nothing.
        room.setUpdatedAt(new Date());
        return rooms.save(room);
    }

    /**
     * Retires a room from the directory. Existing bookings are left untouched; the room simply stops
     * appearing in the directory list.
     */
    @Transactional
    public void archive(UUID actor, UUID roomId) {
        MeetingRoom room = requireRoom(roomId);
        requireAdmin(actor, room.getWorkspaceId());
        room.setArchived(true);
        room.setUpdatedAt(new Date());
        rooms.save(room);
    }

    /** The rooms booked by {@code eventId} (empty when none). */
    @Transactional(readOnly = true)
    public List<MeetingRoom> ofEvent(UUID eventId) {
        List<MeetingRoom> out = new ArrayList<>();
        for (MeetingRoomBooking b : bookings.findByEventId(eventId)) {
            // Bookings whose room row is gone are skipped. Archived rooms are still returned,
            // since findById does not filter them.
            rooms.findById(b.getRoomId()).ifPresent(out::add);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Booking sync (called with the event that has just been created / updated / is about to delete)

    /**
     * Books {@code roomIds} for a just-created event. No-op for an empty id list.
     *
     * @throws com.eldanix.calendar.CalendarError
     *         {@code MEETING_ROOM_RECURRING} for a recurring event, {@code MEETING_ROOM_NOT_FOUND} /
     *         {@code MEETING_ROOM_FORBIDDEN} per the bookable-room rules.
     */
    @Transactional
    public void bookForNew(UUID actor, CalendarEvent event, List<UUID> roomIds) {
        List<UUID> ids = distinct(roomIds);
        // Returning before requireBookable lets a recurring event with no rooms be created without
        // error.
        if (ids.isEmpty()) return;
        requireBookable(actor, event, ids);
        booking.book(event.getId(), ids, event.getStartAt(), event.getEndAt(), actor);
    }

    /**
     * Propagates an event change to its booked rooms. {@code roomIds} is the new room set:
     * <ul>
     *   <li>non-null — re-book the event with these rooms; an empty set releases all bookings;</li>
     *   <li>null — keep the existing rooms and re-book them onto the event's current time window.</li>
     * </ul>
     * A null {@code event} is a no-op.
     *
     * <p>A time-only change is propagated whenever the event still books any room, even if the caller
     * re-sent no room ids, so the bookings do not stay on the old time while the event moved.
     */
    @Transactional
    public void afterUpdate(UUID actor, CalendarEvent event, List<UUID> roomIds) {
        if (event == null) {
            return;
        }
        List<UUID> ids;
        if (roomIds == null) {
            // Keep the same rooms; nothing-to-do when there are none.
            ids = bookings.findByEventId(event.getId()).stream()
                    .map(MeetingRoomBooking::getRoomId).toList();
            // With no room ids sent and no existing bookings, return before any recurrence or
            // membership check. Editing a room-less event therefore never fails on room rules.
            if (ids.isEmpty()) return;
        } else {
            ids = distinct(roomIds);
        }
        // Reached only when the caller sent a list that is empty or all nulls. Releasing skips
        // requireBookable, so even a recurring event can drop its rooms.
        if (ids.isEmpty()) {
            booking.release(event.getId());
            return;
        }
        // This re-checks bookability on every update, including the null-roomIds path. If the
        // event has become recurring, or one of its rooms has since been archived, a plain time
        // change throws instead of moving the bookings.
        requireBookable(actor, event, ids);
        booking.book(event.getId(), ids, event.getStartAt(), event.getEndAt(), actor);
    }

    /** Releases every room booked by {@code eventId} (call before the event row is deleted). */
    @Transactional
    public void release(UUID eventId) {
        booking.release(eventId);
    }

    // ---------------------------------------------------------------------------------------------
    // Internals

    /** Enforces "bookable room": not recurring, caller is a member, rooms active and in the event's workspace. */
    private void requireBookable(UUID actor, CalendarEvent event, List<UUID> ids) {
        // A blank rule string counts as non-recurring.
        if (event.getRecurrenceRule() != null && !event.getRecurrenceRule().isBlank()) {
            // A recurring series reserving rooms would need a booking row per occurrence; single row
            // would silently block only the master span. Reject rather than book the wrong thing.
            throw new CalendarError(CalendarErrorCode.MEETING_ROOM_RECURRING);
        }
        // The workspace comes from the event's call room, not from any meeting room, and
        // membership is checked against it.
        UUID workspaceId = eventWorkspace(event);
        requireMember(actor, workspaceId);
        for (UUID id : ids) {
            MeetingRoom room = requireRoom(id);
            // Archived and other-workspace rooms both report NOT_FOUND, not FORBIDDEN, so the
            // caller cannot tell them apart from an unknown id.
            if (room.isArchived() || !room.getWorkspaceId().equals(workspaceId)) {
                throw new CalendarError(CalendarErrorCode.MEETING_ROOM_NOT_FOUND);
            }
        }
    }

    /**
     * The workspace an event books rooms in, taken from the event's call room; an event without such a
     * workspace is {@code MEETING_ROOM_FORBIDDEN}.
     */
    private UUID eventWorkspace(CalendarEvent event) {
        return callRooms.findById(event.getRoomId())
                .map(LiveKitRoom::getWorkspaceId)
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.MEETING_ROOM_FORBIDDEN));
    }

    private MeetingRoom requireRoom(UUID roomId) {
        if (roomId == null) {
            throw new CalendarError(CalendarErrorCode.MEETING_ROOM_NOT_FOUND);
        }
        return rooms.findById(roomId)
                .orElseThrow(() -> new CalendarError(CalendarErrorCode.MEETING_ROOM_NOT_FOUND));
    }

    private void requireMember(UUID actor, UUID workspaceId) {
        // A null workspace fails as FORBIDDEN before any query runs.
        if (workspaceId == null
                || !memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(actor, workspaceId)) {
            throw new CalendarError(CalendarErrorCode.MEETING_ROOM_FORBIDDEN);
        }
    }

    private void requireAdmin(UUID actor, UUID workspaceId) {
        if (workspaceId == null) {
            throw new CalendarError(CalendarErrorCode.MEETING_ROOM_FORBIDDEN);
        }
        // Only the actor's non-deleted memberships in this workspace count. Any one of them
        // holding an admin role is enough.
        boolean admin = memberships.findByUserIdAndDeletedFalse(actor).stream()
                .filter(m -> workspaceId.equals(m.getWorkspaceId()))
                .map(UserWorkspaceMembership::getRoleType)
                .anyMatch(ADMIN_ROLES::contains);
        if (!admin) {
            throw new CalendarError(CalendarErrorCode.MEETING_ROOM_FORBIDDEN);
        }
    }

    /** De-duplicates and drops nulls, preserving order. */
    private static List<UUID> distinct(List<UUID> ids) {
        if (ids == null) return List.of();
        Set<UUID> set = new LinkedHashSet<>();
        for (UUID id : ids) {
            if (id != null) set.add(id);
        }
        // The returned list is immutable.
        return List.copyOf(set);
    }

    /** A present, non-blank, length-capped room name; else {@code MEETING_ROOM_NAME_REQUIRED}. */
    private static String requireName(String name) {
        String n = trim(name, 255);
        if (n == null) {
            throw new CalendarError(CalendarErrorCode.MEETING_ROOM_NAME_REQUIRED);
        }
        return n;
    }

    /** {@code null} for an unset/non-positive capacity; otherwise clamped to a sane ceiling. */
    private static Integer capacity(Integer capacity) {
        // Zero or negative capacity means unset; for example, 25_000 becomes 10_000.
        if (capacity == null || capacity <= 0) return null;
        return Math.min(capacity, 10_000);
    }

    private static String trim(String value, int max) {
        if (value == null) return null;
        String t = value.strip();
        // A whitespace-only value becomes null, which callers treat as absent.
        if (t.isEmpty()) return null;
        // The cut is applied after stripping; for example, a 600-character value keeps its first
        // 512 characters.
        return t.length() > max ? t.substring(0, max) : t;
    }
}
