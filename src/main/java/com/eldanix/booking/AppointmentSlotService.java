package com.eldanix.booking;

import com.eldanix.calendar.CalendarRecurrence;
import com.eldanix.calendar.freebusy.WorkingHours;
import com.eldanix.calendar.freebusy.WorkingHoursRepository;
import com.eldanix.calendar.rooms.MeetingRoom;
import com.eldanix.calendar.rooms.MeetingRoomBookingService;
import com.eldanix.calendar.rooms.MeetingRoomRepository;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.UserRepository;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Считает свободные окна для записи.
 *
 * Свободное = попадает в рабочие часы исполнителя и не пересекается с его
 * занятым временем. Занятым считаются события календаря (в том числе
 * повторяющиеся) и уже существующие записи вместе с буферами их услуг.
 *
 * Алгоритм простой: перебираем возможные начала шагом в
 * {@link ServiceOffering#stepMinutes()}, оставляем те, что целиком лезут
 * в рабочие часы и не пересекаются ни с одним занятым интервалом.
 *
 * Рабочие часы читаются в часовом поясе услуги, а если его нет — в поясе
 * исполнителя.
 */
@Service
@Profile("server")
public class AppointmentSlotService {

    private static final Logger log = LoggerFactory.getLogger(AppointmentSlotService.class);

    /** Рабочие дни, если для исполнителя они не задали свои. */
    private static final Set<DayOfWeek> DEFAULT_DAYS = Set.of(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY);

    /** 09:00 и 18:00, если рабочих часов исполнителя нет вовсе. */
    private static final int DEFAULT_START_MINUTE = 9 * 60;
    private static final int DEFAULT_END_MINUTE = 18 * 60;


    /** Потолок горизонта: дальше этого числа дней вперёд не смотрим. */
    private static final int MAX_WINDOW_DAYS = 62;

    /** Сколько дней вперёд запись открыта по умолчанию, раз услуга не задала. */
    private static final int DEFAULT_HORIZON_DAYS = 30;

    private final ServiceCatalog catalog;
    private final AppointmentRepository appointments;
    private final WorkingHoursRepository workingHours;
    private final UserRepository users;
    private final CalendarEventRepository events;
    private final MeetingRoomRepository rooms;
    private final MeetingRoomBookingService roomBookings;

    public AppointmentSlotService(ServiceCatalog catalog,
                                  AppointmentRepository appointments,
                                  WorkingHoursRepository workingHours,
                                  UserRepository users,
                                  CalendarEventRepository events,
                                  MeetingRoomRepository rooms,
                                  MeetingRoomBookingService roomBookings) {
        this.catalog = catalog;
        this.appointments = appointments;
        this.workingHours = workingHours;
        this.users = users;
        this.events = events;
        this.rooms = rooms;
        this.roomBookings = roomBookings;
    }

    /** Свободное окно. */
    public record Slot(Instant startAt, Instant endAt, UUID staffUserId, UUID roomId) {}

    /**
     * Занятый интервал в абсолютных мгновениях (для записей — вместе с
     * буферами вокруг).
     */
    private record Busy(Instant from, Instant to) {
        boolean overlaps(Instant otherFrom, Instant otherTo) {
            // Half-open intervals: touching ends do not overlap. Busy 10:00–11:00 and a candidate
            // at 11:00–11:30 are compatible.
            return from.isBefore(otherTo) && to.isAfter(otherFrom);
        }
    }

    /**
     * Свободные окна услуги в указанном периоде.
     *
     * {@code requestedStaffId} — если клиент выбрал конкретного сотрудника.
     * null — рассматриваем всех исполнителей услуги, и каждое окно
     * закрепляется за тем, кому в этой выдаче досталось меньше окон.
     */
    @Transactional(readOnly = true)
    public List<Slot> slots(UUID offeringId, UUID requestedStaffId, Instant from, Instant to) {
        ServiceOffering offering = catalog.find(offeringId).orElse(null);
        if (offering == null || !offering.isActive()) return List.of();
        // An empty or inverted request window yields an empty list rather than an error, as does
        // an unknown or inactive service.
        if (from == null || to == null || !to.isAfter(from)) return List.of();
        Integer durationMinutes = offering.getDurationMinutes();
        if (durationMinutes == null || durationMinutes <= 0) {
            // без длительности непонятно, какие окна показать
            log.warn("Услуга без длительности, слотов не будет. offeringId={}", offeringId);
            return List.of();
        }

        // Take the current moment once so that lead time, horizon and the "occupies time" check on
        // appointments all use the same instant.
        Instant now = Instant.now();
        // Окно запроса сужаем: снизу — минимальным временем до записи,
        // сверху — горизонтом записи
        Instant windowFrom = withLeadTime(offering, from, now);
        Instant windowTo = withHorizon(offering, to, now);
        // Lead time can push the lower bound past the horizon, for example a 3-day lead time with
        // a 1-day request. The window is then empty.
        if (!windowTo.isAfter(windowFrom)) return List.of();

        List<UUID> candidates = performers(offeringId, requestedStaffId);
        if (candidates.isEmpty()) return List.of();

        // Занятость комнат нужна только услугам, которым нужна комната
        Map<UUID, List<Busy>> roomBusy = offering.isRequiresRoom()
                ? roomBusy(offering.getWorkspaceId(), windowFrom, windowTo.plus(Duration.ofMinutes(durationMinutes)))
                : Map.of();
        // roomBusy puts every room into the map even when it is free for the whole window, so an
        // empty map here means only that the workspace has no rooms.
        if (offering.isRequiresRoom() && roomBusy.isEmpty()) {
            // Комната нужна, а комнат в пространстве нет — ни один слот не пройдёт
            log.info("Услуге нужна комната, а комнат в пространстве нет. offeringId={} workspaceId={}",
                    offeringId, offering.getWorkspaceId());
            return List.of();
        }

        // Свободные начала считаем по каждому исполнителю отдельно: занятое у
        // каждого своё. К кому приписать начало, решается потом, в assemble.
        Map<UUID, List<Instant>> freeByStaff = new LinkedHashMap<>();
        // Insertion order follows performersOf. assemble relies on it to break ties, because min()
        // keeps the first of equal counts.
        for (UUID staff : candidates) {
            freeByStaff.put(staff, freeStarts(offering, staff, windowFrom, windowTo, now));
        }

        return assemble(offering, freeByStaff, roomBusy);
    }

    /**
     * Свободен ли исполнитель для этой услуги с указанного начала.
     *
     * Считаем свободные начала в окне длиной в услугу и проверяем, попал ли
     * в них именно этот старт.
     */
    @Transactional(readOnly = true)
    public boolean isFree(ServiceOffering offering, UUID staffUserId, Instant startAt) {
        if (offering == null || staffUserId == null || startAt == null) return false;
        // end + 1 s is there only because freeStarts keeps starts strictly before its upper bound,
        // and that bound must lie after startAt. Starts are generated on the step grid from the
        // start of working hours, so an off-grid startAt is never found.
        Instant end = startAt.plus(Duration.ofMinutes(offering.getDurationMinutes()));
        List<Instant> free = freeStarts(offering, staffUserId, startAt, end.plusSeconds(1), Instant.now());
        return free.contains(startAt);
    }

    /**
     * Первая свободная комната пространства на отрезок {@code [startAt, endAt)}.
     */
    @Transactional(readOnly = true)
    public Optional<UUID> anyFreeRoom(UUID workspaceId, Instant startAt, Instant endAt) {
        // Rooms come in name order, so ties always go to the alphabetically first free room.
        List<MeetingRoom> visible = rooms.findByWorkspaceIdAndArchivedFalseOrderByNameAsc(workspaceId);
        if (visible.isEmpty()) return Optional.empty();

        // Считаем, кто в окне занят, и выбираем первую из остальных.
        Set<UUID> busy = new HashSet<>();
        for (MeetingRoomBookingService.Busy b : roomBookings.whoOccupies(
                visible.stream().map(MeetingRoom::getId).toList(),
                Date.from(startAt), Date.from(endAt), null)) {
            busy.add(b.roomId());
        }
        return visible.stream()
                .map(MeetingRoom::getId)
                .filter(id -> !busy.contains(id))
                .findFirst();
    }

    /**
     * Сводит свободные старты по исполнителям в набор слотов, закрепляя
     * каждый за тем, кому в этой выдаче уже досталось меньше слотов.
     *
     * Счётчик живёт здесь же: каждый закреплённый слот добавляет к нему
     * единицу, так одновременные окна расходятся между разными людьми,
     * а не все достаются первому. Время перебираем по порядку, чтобы вернуть
     * слоты отсортированными.
     */
    private List<Slot> assemble(ServiceOffering offering,
                                Map<UUID, List<Instant>> freeByStaff,
                                Map<UUID, List<Busy>> roomBusy) {
        Duration len = Duration.ofMinutes(offering.getDurationMinutes());
        // The count covers the whole result, not one calendar day. Everyone starts at 0 so a
        // performer with no slots yet wins over one with slots.
        Map<UUID, Integer> bookedOnThisDay = new HashMap<>();
        for (Map.Entry<UUID, List<Instant>> e : freeByStaff.entrySet()) {
            bookedOnThisDay.put(e.getKey(), 0);
        }

        // Для каждого старта — те, кто в него свободен. Затем сортируем ключи,
        // чтобы слоты пришли отсортированными по времени.
        Map<Instant, List<UUID>> freeAt = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<Instant>> e : freeByStaff.entrySet()) {
            for (Instant start : e.getValue()) {
                freeAt.computeIfAbsent(start, k -> new ArrayList<>()).add(e.getKey());
            }
        }
        List<Instant> order = new ArrayList<>(freeAt.keySet());
        order.sort(Comparator.naturalOrder());

        List<Slot> out = new ArrayList<>(order.size());
        for (Instant start : order) {
            Instant end = start.plus(len);
            // Fewest slots so far wins, and on equal counts the earlier performer in candidate
            // order wins. With A and B both free at 10:00 and 10:30, A gets 10:00 and B gets
            // 10:30.
            UUID staff = freeAt.get(start).stream()
                .min(Comparator.comparingInt(id -> bookedOnThisDay.getOrDefault(id, 0)))
                .orElse(null);
            if (staff == null) continue;

            // Услуге нужна комната — без свободной комнаты слот не предлагаем
            UUID room = null;
            if (offering.isRequiresRoom()) {
                room = freeRoomOf(roomBusy, start, end);
                if (room == null) continue;
            }

            // Исполнитель и комната выбраны, и только теперь — увеличиваем счётчик.
            // Если бы считали раньше, слот, не ушедший в итог, всё равно
            // отодвинул бы человека.
            bookedOnThisDay.merge(staff, 1, Integer::sum);
            out.add(new Slot(start, end, staff, room));
        }
        return out;
    }

    /**
     * Первая комната, свободная в окне. Порядок — как в {@code roomBusy},
     * то есть по имени комнаты.
     */
    private UUID freeRoomOf(Map<UUID, List<Busy>> roomBusy, Instant start, Instant end) {
        // The first room with no overlap wins. Order is the name order from the repository, kept
        // by the LinkedHashMap.
        for (Map.Entry<UUID, List<Busy>> e : roomBusy.entrySet()) {
            boolean taken = e.getValue().stream().anyMatch(b -> b.overlaps(start, end));
            if (!taken) return e.getKey();
        }
        return null;
    }

    /**
     * Свободные старты одного исполнителя в окне запроса: внутри рабочих
     * часов и без пересечения с событиями и записями.
     */
    private List<Instant> freeStarts(ServiceOffering offering, UUID staffUserId,
                                     Instant from, Instant to, Instant now) {
        ZoneId zone = zoneOf(offering, staffUserId);
        WorkingHours hours = workingHours.findById(staffUserId).orElse(null);
        Set<DayOfWeek> days = daysOf(hours);
        int startMinute = hours != null && hours.getStartMinute() != null
                ? hours.getStartMinute() : DEFAULT_START_MINUTE;
        int endMinute = hours != null && hours.getEndMinute() != null
                ? hours.getEndMinute() : DEFAULT_END_MINUTE;
        // Кривые рабочие часы (конец не позже начала) — свободного времени нет
        if (endMinute <= startMinute) return List.of();

        int duration = offering.getDurationMinutes();
        int bufferBefore = offering.getBufferBeforeMinutes() == null ? 0 : offering.getBufferBeforeMinutes();
        int bufferAfter = offering.getBufferAfterMinutes() == null ? 0 : offering.getBufferAfterMinutes();
        int step = offering.stepMinutes();

        // Busy time is loaded for the whole span a candidate can occupy, buffers included
        List<Busy> busy = busyOf(staffUserId,
                from.minus(Duration.ofMinutes(Math.max(0, bufferBefore))),
                to.plus(Duration.ofMinutes(duration + Math.max(0, bufferAfter))), now);

        List<Instant> out = new ArrayList<>();
        // The day range is taken in the service's zone. Partial first and last days are trimmed by
        // the [from, to) check below.
        LocalDate day = LocalDate.ofInstant(from, zone);
        LocalDate lastDay = LocalDate.ofInstant(to, zone);
        for (; !day.isAfter(lastDay); day = day.plusDays(1)) {
            if (!days.contains(day.getDayOfWeek())) continue;

            LocalDateTime dayStart = day.atStartOfDay().plusMinutes(startMinute);
            LocalDateTime dayEnd = day.atStartOfDay().plusMinutes(endMinute);

            // Only the service itself must end by the close of working hours. Buffers may spill
            // past it and matter only against busy intervals. Example: 09:00–18:00, 60 min, step
            // 30 → last start 17:00.
            for (LocalDateTime cursor = dayStart;
                 !cursor.plusMinutes(duration).isAfter(dayEnd);
                 cursor = cursor.plusMinutes(step)) {

                // Местного времени, выпавшего при переводе часов, не существует — пропускаем
                if (zone.getRules().getValidOffsets(cursor).isEmpty()) continue;

                Instant start = cursor.atZone(zone).toInstant();

                // Старт должен попасть в [from, to)
                if (start.isBefore(from) || !start.isBefore(to)) continue;

                // Занятое запись время — вместе с буферами до и после
                Instant occupiedFrom = start.minus(Duration.ofMinutes(bufferBefore));
                Instant occupiedTo = start.plus(Duration.ofMinutes(duration + bufferAfter));

                boolean taken = busy.stream().anyMatch(b -> b.overlaps(occupiedFrom, occupiedTo));
                if (!taken) out.add(start);
            }
        }
        return out;
    }

    /**
     * Занятое время исполнителя в окне: события календаря, раскрытые
     * повторяющиеся события и записи, которые занимают время, с буферами их услуг.
     */
    private List<Busy> busyOf(UUID staffUserId, Instant from, Instant to, Instant now) {
        List<Busy> out = new ArrayList<>();

        for (CalendarEvent e : events.findWindowForUser(staffUserId, Date.from(from), Date.from(to))) {
            if (e.getCancelledAt() != null) continue;   // Отменённое место не занимает
            if (e.getStartAt() == null || e.getEndAt() == null) continue;
            out.add(new Busy(e.getStartAt().toInstant(), e.getEndAt().toInstant()));
        }

        // Повторяющиеся события раскрываем в отдельные вхождения внутри окна
        for (CalendarEvent series : events.findRecurringForUser(staffUserId, Date.from(to))) {
            out.addAll(occurrencesOf(series, from, to));
        }

        // Записи занимают время вместе с буферами своей услуги
        Date nowDate = Date.from(now);
        List<Appointment> booked = appointments.findOccupying(
                List.of(staffUserId), Date.from(from), Date.from(to)).stream()
                .filter(a -> a.occupiesTime(nowDate)).toList();
        Map<UUID, ServiceOffering> offerings = catalog.byIds(booked.stream()
                .map(Appointment::getOfferingId).distinct().toList());
        for (Appointment a : booked) {
            ServiceOffering o = offerings.get(a.getOfferingId());
            // A missing service or a negative buffer gives 0 minutes, so an appointment never
            // shrinks below its own start and end.
            int before = o == null || o.getBufferBeforeMinutes() == null
                    ? 0 : Math.max(0, o.getBufferBeforeMinutes());
            int after = o == null || o.getBufferAfterMinutes() == null
                    ? 0 : Math.max(0, o.getBufferAfterMinutes());
            out.add(new Busy(a.getStartAt().toInstant().minus(Duration.ofMinutes(before)),
                    a.getEndAt().toInstant().plus(Duration.ofMinutes(after))));
        }

        return out;
    }

    /**
     * Экземпляры повторяющегося события, попадающие в окно.
     *
     * Если правило не дало ни одного вхождения, а само событие попадает в
     * окно, занятым считаем само событие.
     */
    private List<Busy> occurrencesOf(CalendarEvent series, Instant from, Instant to) {
        if (series.getStartAt() == null || series.getEndAt() == null) return List.of();
        Duration length = Duration.between(
                series.getStartAt().toInstant(), series.getEndAt().toInstant());
        // A zero-length or inverted series takes no time and is skipped, including the fallback
        // below.
        if (length.isNegative() || length.isZero()) return List.of();

        Instant first = series.getStartAt().toInstant();
        Instant firstEnd = series.getEndAt().toInstant();

        List<Busy> out = new ArrayList<>();
        for (Instant start : CalendarRecurrence.occurrences(
                series.getRecurrenceRule(), first, from, to, series.getTimeZone())) {
            out.add(new Busy(start, start.plus(length)));
        }

        // Правило не дало вхождений, а исходное событие в окне — правило,
        // видимо, не разобрано; занимаем хотя бы само событие.
        boolean firstInWindow = first.isBefore(to) && firstEnd.isAfter(from);
        if (out.isEmpty() && firstInWindow) {
            log.warn("Правило повтора не разобрано, считаем занятым само событие. " +
                    "eventId={} правило={}", series.getId(), series.getRecurrenceRule());
            out.add(new Busy(first, firstEnd));
        }
        return out;
    }

    /**
     * Занятость каждой неархивной комнаты пространства в окне.
     * Пустая карта — комнат в пространстве нет.
     */
    private Map<UUID, List<Busy>> roomBusy(UUID workspaceId, Instant from, Instant to) {
        List<MeetingRoom> visible = rooms.findByWorkspaceIdAndArchivedFalseOrderByNameAsc(workspaceId);
        if (visible.isEmpty()) return Map.of();

        // Каждая комната попадает в карту, даже если она свободна всё окно
        Map<UUID, List<Busy>> out = new LinkedHashMap<>();
        // Empty lists are put in first so a room free for the whole window is still a candidate in
        // freeRoomOf.
        for (MeetingRoom r : visible) out.put(r.getId(), new ArrayList<>());

        for (MeetingRoomBookingService.Busy b : roomBookings.whoOccupies(
                visible.stream().map(MeetingRoom::getId).toList(),
                Date.from(from), Date.from(to), null)) {
            List<Busy> list = out.get(b.roomId());
            // Occupancy for a room outside the visible list is ignored.
            if (list != null) {
                list.add(new Busy(b.startAt().toInstant(), b.endAt().toInstant()));
            }
        }
        return out;
    }


    /**
     * Нижняя граница окна: не раньше, чем сейчас плюс минимальное время до записи.
     */
    private Instant withLeadTime(ServiceOffering offering, Instant from, Instant now) {
        int leadTimeMinutes = offering.getLeadTimeMinutes() == null
                ? 0 : Math.max(0, offering.getLeadTimeMinutes());
        Instant earliest = now.plus(Duration.ofMinutes(leadTimeMinutes));
        // Example: now 12:00, lead time 120 min → earliest 14:00. A request from 13:00 starts at
        // 14:00, and one from 15:00 stays at 15:00. A null or negative lead time means 0.
        return from.isAfter(earliest) ? from : earliest;
    }

    /** Верхняя граница окна: не дальше горизонта записи услуги. */
    private Instant withHorizon(ServiceOffering offering, Instant to, Instant now) {
        int days = offering.getHorizonDays() != null && offering.getHorizonDays() > 0
                ? offering.getHorizonDays() : DEFAULT_HORIZON_DAYS;
        // A null or non-positive horizon gives 30 days. Any horizon is capped at 62: a 90-day
        // horizon gives now + 62 days.
        Instant latest = now.plus(Duration.ofDays(Math.min(days, MAX_WINDOW_DAYS)));
        return to.isBefore(latest) ? to : latest;
    }

    /**
     * Кого вообще рассматриваем: всех исполнителей услуги, одного выбранного
     * или никого, если выбранный услугу не выполняет.
     */
    private List<UUID> performers(UUID offeringId, UUID staffUserId) {
        List<UUID> linked = catalog.performersOf(offeringId);
        if (staffUserId == null) return linked;
        // A chosen person who is not linked to the service gives no candidates, and so no slots,
        // instead of falling back to everyone.
        return linked.contains(staffUserId) ? List.of(staffUserId) : List.of();
    }

    /** Дни выбранного человека или весь стандартный набор. */
    private Set<DayOfWeek> daysOf(WorkingHours hours) {
        if (hours == null || hours.getWorkingDays() == null || hours.getWorkingDays().isBlank()) {
            return DEFAULT_DAYS;
        }
        Set<DayOfWeek> out = new HashSet<>();
        // Comma-separated full day names in any case, e.g. "monday, Friday" → {MONDAY, FRIDAY}.
        // Short forms like "MON" are not enum names and are skipped.
        for (String token : hours.getWorkingDays().split(",")) {
            String name = token.trim();
            if (name.isEmpty()) continue;
            try {
                out.add(DayOfWeek.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                // мусор в одной клетке не рушит расписание
                log.warn("Незнакомый рабочий день пропущен: {}", name);
            }
        }
        // If every token was unreadable, the default weekdays apply rather than no working days.
        return out.isEmpty() ? DEFAULT_DAYS : out;
    }

    /**
     * Часовой пояс для рабочих часов: сначала пояс услуги, затем пояс
     * исполнителя, в крайнем случае UTC.
     */
    private ZoneId zoneOf(ServiceOffering offering, UUID staffUserId) {
        // Priority is the service's zone, then the performer's, then UTC. A blank or unknown zone
        // string counts as absent at each step.
        ZoneId fromOffering = parseZone(offering == null ? null : offering.getTimeZone());
        if (fromOffering != null) return fromOffering;

        ZoneId fromStaff = parseZone(users.findById(staffUserId)
                .map(User::getTimeZone).orElse(null));
        if (fromStaff != null) {
            log.info("У услуги нет своего пояса, читаем часы в поясе исполнителя. " +
                    "offeringId={} пояс={}", offering == null ? null : offering.getId(), fromStaff);
            return fromStaff;
        }

        log.warn("🔴 Ни у услуги, ни у исполнителя нет часового пояса — рабочие часы читаются " +
                "как UTC. Расписание будет смещено. offeringId={} staffId={}",
                offering == null ? null : offering.getId(), staffUserId);
        return ZoneId.of("UTC");
    }

    /** Валидный IANA-пояс или null (битая строка не рушит подбор). */
    private ZoneId parseZone(String zone) {
        if (zone == null || zone.isBlank()) return null;
        try {
            return ZoneId.of(zone.trim());
        } catch (Exception e) {
            log.warn("Незнакомый часовой пояс, пропускаем: {}", zone);
            return null;
        }
    }

}
