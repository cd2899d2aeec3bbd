/*
 * Reads and changes meeting-room reservations for calendar events. whoOccupies turns overlapping
 * booking rows into Busy entries that carry the room name, and freeRooms subtracts those rooms
 * from a workspace's non-archived rooms. book locks the chosen room rows, checks for overlap again
 * and replaces the event's bookings, throwing RoomBusyException on a conflict. release deletes all
 * of an event's bookings. The bean is created only under the server profile.
 */
package com.eldanix.calendar.rooms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("server")
public class MeetingRoomBookingService {

    private static final Logger log = LoggerFactory.getLogger(MeetingRoomBookingService.class);

    private final MeetingRoomRepository rooms;
    private final MeetingRoomBookingRepository bookings;

    public MeetingRoomBookingService(MeetingRoomRepository rooms, MeetingRoomBookingRepository bookings) {
        this.rooms = rooms;
        this.bookings = bookings;
    }

    /**
     * One conflicting booking; roomName is null when the room row is not found.
     */
    public record Busy(UUID roomId, String roomName, UUID eventId, Date startAt, Date endAt) {

    }

    /**
     * Переговорные из списка, которые заняты в окне {startAt;endAt} (мгновенный снимок, без блокировок).
     */
    @Transactional(readOnly = true)
    public List<Busy> whoOccupies(List<UUID> roomIds, Date startAt, Date endAt, UUID exceptEventId) {
        // Missing ids or bounds produce an empty result, which reports no conflicts rather than an
        // error.
        if (roomIds == null || roomIds.isEmpty() || startAt == null || endAt == null) {
            return List.of();
        }
        // A zero-length or inverted window, for example start 10:00 and end 10:00, is treated as
        // overlapping nothing.
        if (!endAt.after(startAt)) {
            return List.of();
        }
        List<MeetingRoomBooking> overlapping = bookings.findOverlapping(roomIds, startAt, endAt, exceptEventId);
        if (overlapping.isEmpty()) {
            return List.of();
        }
        List<Busy> result = new ArrayList<>(overlapping.size());
        for (MeetingRoomBooking booking : overlapping) {
            // Each booking row does its own findById, so several bookings in the same room look
            // that room up again each time.
            String name = rooms.findById(booking.getRoomId()).map(MeetingRoom::getName).orElse(null);
            result.add(new Busy(booking.getRoomId(), name, booking.getEventId(),
                    booking.getStartAt(), booking.getEndAt()));
        }
        return result;
    }

    /**
     * Атомарно бронирует переговорные для события. Сериализация — PESSIMISTIC_WRITE на строках комнат +
     * повторная проверка пересечения после блокировки. При конфликте — {@link RoomBusyException}.
     */
    @Transactional
    public List<MeetingRoomBooking> book(UUID eventId,
                                         List<UUID> roomIds,
                                         Date startAt,
                                         Date endAt,
                                         UUID bookedBy) {
        // On invalid input nothing is booked, an empty list is returned and no room is locked.
        if (eventId == null || roomIds == null || roomIds.isEmpty() || startAt == null || endAt == null
                || !endAt.after(startAt)) {
            return List.of();
        }
        // Берём блокировку по выбранным комнатам в порядке id, чтобы повторные брони ждали друг друга.
        rooms.lockByIds(roomIds.stream().distinct().sorted().toList());
        // Passing eventId excludes this event's current bookings, so moving or rebooking the same
        // event does not conflict with itself.
        List<Busy> busy = whoOccupies(roomIds, startAt, endAt, eventId);
        if (!busy.isEmpty()) {
            log.info("Отказ в брони переговорной: занята. eventId={} комнат={}", eventId, busy.size());
            // The exception is unchecked, so Spring rolls back the transaction and the room locks
            // end with it.
            throw new RoomBusyException(busy);
        }
        // Идемпотентность по eventId — снимаем свои старые брони.
        bookings.deleteByEventId(eventId);
        // Every row written by one call shares this createdAt.
        Date now = new Date();
        List<MeetingRoomBooking> created = new ArrayList<>(roomIds.size());
        // Repeated ids are collapsed, so roomIds [A, B, A] creates two rows, one for A and one for
        // B.
        for (UUID roomId : roomIds.stream().distinct().toList()) {
            created.add(bookings.save(MeetingRoomBooking.builder()
                    .id(UUID.randomUUID())
                    .roomId(roomId)
                    .eventId(eventId)
                    .startAt(startAt)
                    .endAt(endAt)
                    .bookedBy(bookedBy)
                    .createdAt(now)
                    .build()));
        }
        return created;
    }

    /**
     * Освобождает все брони, привязанные к событию. Идемпотентен и безопасен, если у события не было
     * бронирований переговорных.
     */
    @Transactional
    public void release(UUID eventId) {
        if (eventId == null) return;
        bookings.deleteByEventId(eventId);
    }

    /**
     * Свободные активные переговорные рабочего пространства на окно (мгновенный снимок).
     */
    @Transactional(readOnly = true)
    public List<MeetingRoom> freeRooms(UUID workspaceId, Date startAt, Date endAt, Integer people) {
        return freeRooms(workspaceId, startAt, endAt, people, null);
    }

    @Transactional(readOnly = true)
    public List<MeetingRoom> freeRooms(UUID workspaceId, Date startAt, Date endAt, Integer people, UUID exceptEventId) {
        // The repository returns only non-archived rooms, sorted by name, and the stream filters
        // below keep that order.
        List<MeetingRoom> all = rooms.findByWorkspaceIdAndArchivedFalseOrderByNameAsc(workspaceId);
        if (all.isEmpty()) return List.of();
        List<UUID> ids = all.stream().map(MeetingRoom::getId).toList();
        // With a null, zero-length or inverted window whoOccupies returns nothing, so every active
        // room counts as free.
        List<UUID> occupiedIds = whoOccupies(ids, startAt, endAt, exceptEventId).stream()
                .map(Busy::roomId).distinct().toList();
        return all.stream()
                .filter(room -> !occupiedIds.contains(room.getId()))
                .filter(room -> people == null || room.getCapacity() == null || room.getCapacity() >= people)
                .toList();
    }

    public static class RoomBusyException extends RuntimeException {
        /**
         * Being transient, this list is not written during Java serialization of the exception and
         * reads back as null.
         */
        private final transient List<Busy> busy;

        public RoomBusyException(List<Busy> busy) {
            super("Переговорная занята");
            this.busy = busy;
        }

        public List<Busy> busy() {
            return busy;
        }
    }
}
