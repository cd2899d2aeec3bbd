/*
 * Exposes HTTP endpoints for a workspace admin: the service catalog, performer assignment, the
 * appointment schedule, bookings made by staff and customer records. The real work is delegated to
 * the catalog, booking, customer and slot services. Nearly every handler first finds the workspace
 * that owns its target, either from a parameter or by loading the offering, appointment or
 * customer. It then asks foreign() whether the caller is a member, and only after that calls the
 * service. A success returns the service result as the body. An error returns a status plus a JSON
 * map of code and message, built by refusal().
 */
package com.eldanix.booking;

import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Управление записью для администратора рабочего пространства: каталог услуг,
 * расписание компании, запись клиента вручную.
 */
@RestController
@RequestMapping("/v1/booking")
@PreAuthorize("isAuthenticated()")
@Profile("server")
public class BookingController {

    /**
     * Lists, creates and saves offerings. It also resolves an offering's workspace for the access
     * checks and batch-loads offerings for schedule rows.
     */
    private final ServiceCatalog catalog;
    private final BookingService booking;
    private final CustomerService customers;
    private final AppointmentRepository appointments;
    private final AppointmentSlotService slots;
    /**
     * The membership lookup behind every foreign() check in this class.
     */
    private final UserWorkspaceMembershipRepository memberships;

    public BookingController(ServiceCatalog catalog, BookingService booking,
                             CustomerService customers, AppointmentRepository appointments,
                             AppointmentSlotService slots, UserWorkspaceMembershipRepository memberships) {
        this.catalog = catalog;
        this.booking = booking;
        this.customers = customers;
        this.appointments = appointments;
        this.slots = slots;
        this.memberships = memberships;
    }

    // ---- Услуги ----

    @GetMapping("/offerings")
    public ResponseEntity<?> offerings(@CurrentUser UserPrincipal user, @RequestParam UUID workspaceId,
                                       @RequestParam(defaultValue = "false") boolean includeArchived) {
        // The membership check runs before the listing, so a non-member gets 403 rather than a
        // list.
        if (foreign(user, workspaceId)) return forbidden();
        // The flag is inverted on its way to the catalog: the default includeArchived=false passes
        // true as the second argument.
        return ResponseEntity.ok(catalog.list(workspaceId, !includeArchived));
    }

    /**
     * Used by both create and patch. Create requires workspaceId, name and durationMinutes. Patch
     * treats each null field as "leave unchanged" and ignores workspaceId entirely.
     */
    public record OfferingRequest(UUID workspaceId, String name, String description,
                                  Integer durationMinutes, Integer bufferBeforeMinutes,
                                  Integer bufferAfterMinutes, Integer slotStepMinutes,
                                  Integer leadTimeMinutes, Integer horizonDays, Boolean requiresRoom,
                                  String timeZone, Long priceMinor, String currency,
                                  String paymentMode, String paymentProductId, String paymentTariffId,
                                  UUID formId, Integer sortOrder) {}

    @PostMapping("/offerings")
    public ResponseEntity<?> createOffering(@CurrentUser UserPrincipal user,
                                            @RequestBody OfferingRequest request) {
        // For a new offering, access is decided by the workspaceId taken from the request body.
        if (foreign(user, request.workspaceId())) return forbidden();
        // A blank name counts as missing, so a name made only of spaces is refused with 400. Any
        // other name is stored trimmed.
        if (request.name() == null || request.name().isBlank()) {
            return refusal(HttpStatus.BAD_REQUEST, "NAME_REQUIRED", "У услуги должно быть название");
        }
        // A zero or negative duration is refused just like a missing one; for example,
        // durationMinutes=0 yields DURATION_REQUIRED.
        if (request.durationMinutes() == null || request.durationMinutes() <= 0) {
            return refusal(HttpStatus.BAD_REQUEST, "DURATION_REQUIRED", "Укажите, сколько идёт услуга");
        }
        // Defaults are filled in for only three nullable inputs: requiresRoom null becomes false,
        // currency null becomes "RUB" and sortOrder null becomes 0. The other optional fields pass
        // through as given, possibly null, and every new offering starts active.
        ServiceOffering offering = ServiceOffering.builder()
                .workspaceId(request.workspaceId())
                .name(request.name().trim())
                .description(request.description())
                .durationMinutes(request.durationMinutes())
                .bufferBeforeMinutes(request.bufferBeforeMinutes())
                .bufferAfterMinutes(request.bufferAfterMinutes())
                .slotStepMinutes(request.slotStepMinutes())
                .leadTimeMinutes(request.leadTimeMinutes())
                .horizonDays(request.horizonDays())
                .requiresRoom(request.requiresRoom() != null && request.requiresRoom())
                .timeZone(request.timeZone())
                .priceMinor(request.priceMinor())
                .currency(request.currency() == null ? "RUB" : request.currency())
                .paymentMode(request.paymentMode())
                .paymentProductId(request.paymentProductId())
                .paymentTariffId(request.paymentTariffId())
                .formId(request.formId())
                .sortOrder(request.sortOrder() == null ? 0 : request.sortOrder())
                .active(true)
                .build();
        // The caller's id goes to catalog.create together with the offering.
        return ResponseEntity.ok(catalog.create(offering, user.getId()));
    }

    @PatchMapping("/offerings/{offeringId}")
    public ResponseEntity<?> updateOffering(@CurrentUser UserPrincipal user, @PathVariable UUID offeringId,
                                            @RequestBody OfferingRequest request) {
        // Loads the offering first, so the access check uses its stored workspace rather than
        // anything in the request. An unknown id yields 404 NOT_FOUND.
        return catalog.find(offeringId).<ResponseEntity<?>>map(offering -> {
            if (foreign(user, offering.getWorkspaceId())) return forbidden();
            // Each field is copied only when present, so this endpoint cannot set a value back to
            // null. The name follows the create rule: it is trimmed, and a blank name is ignored.
            if (request.name() != null && !request.name().isBlank()) offering.setName(request.name().trim());
            if (request.description() != null) offering.setDescription(request.description());
            // A non-positive duration is skipped silently here instead of being refused as in
            // create. For example, durationMinutes=-5 keeps the old duration and the call still
            // returns 200.
            if (request.durationMinutes() != null && request.durationMinutes() > 0)
                offering.setDurationMinutes(request.durationMinutes());
            if (request.bufferBeforeMinutes() != null) offering.setBufferBeforeMinutes(request.bufferBeforeMinutes());
            if (request.bufferAfterMinutes() != null) offering.setBufferAfterMinutes(request.bufferAfterMinutes());
            if (request.slotStepMinutes() != null) offering.setSlotStepMinutes(request.slotStepMinutes());
            if (request.leadTimeMinutes() != null) offering.setLeadTimeMinutes(request.leadTimeMinutes());
            if (request.horizonDays() != null) offering.setHorizonDays(request.horizonDays());
            if (request.requiresRoom() != null) offering.setRequiresRoom(request.requiresRoom());
            if (request.timeZone() != null) offering.setTimeZone(request.timeZone());
            if (request.priceMinor() != null) offering.setPriceMinor(request.priceMinor());
            if (request.currency() != null) offering.setCurrency(request.currency());
            if (request.paymentMode() != null) offering.setPaymentMode(request.paymentMode());
            if (request.paymentProductId() != null) offering.setPaymentProductId(request.paymentProductId());
            if (request.paymentTariffId() != null) offering.setPaymentTariffId(request.paymentTariffId());
            if (request.formId() != null) offering.setFormId(request.formId());
            if (request.sortOrder() != null) offering.setSortOrder(request.sortOrder());
            // catalog.save receives the mutated entity, and its result becomes the response body.
            return ResponseEntity.ok(catalog.save(offering));
        }).orElseGet(() -> refusal(HttpStatus.NOT_FOUND, "NOT_FOUND", "Услуга не найдена"));
    }

    @DeleteMapping("/offerings/{offeringId}")
    public ResponseEntity<?> archiveOffering(@CurrentUser UserPrincipal user, @PathVariable UUID offeringId) {
        // offeringWorkspace returns null for an unknown id, and foreign() treats null as not
        // foreign. A missing offering is therefore left to catalog.archive to handle.
        if (foreign(user, offeringWorkspace(offeringId))) return forbidden();
        catalog.archive(offeringId);
        // DELETE archives the offering rather than removing it, and the response is only the flag
        // map.
        return ResponseEntity.ok(Map.of("archived", true));
    }

    @GetMapping("/offerings/{offeringId}/staff")
    public ResponseEntity<?> staff(@CurrentUser UserPrincipal user, @PathVariable UUID offeringId) {
        if (foreign(user, offeringWorkspace(offeringId))) return forbidden();
        return ResponseEntity.ok(catalog.performersOf(offeringId));
    }

    @PostMapping("/offerings/{offeringId}/staff/{userId}")
    public ResponseEntity<?> assign(@CurrentUser UserPrincipal user, @PathVariable UUID offeringId,
                                    @PathVariable UUID userId) {
        if (foreign(user, offeringWorkspace(offeringId))) return forbidden();
        // The response is the performer list read after the change, so the client receives the
        // full set rather than just the change.
        catalog.assign(offeringId, userId);
        return ResponseEntity.ok(catalog.performersOf(offeringId));
    }

    @DeleteMapping("/offerings/{offeringId}/staff/{userId}")
    public ResponseEntity<?> unassign(@CurrentUser UserPrincipal user, @PathVariable UUID offeringId,
                                      @PathVariable UUID userId) {
        if (foreign(user, offeringWorkspace(offeringId))) return forbidden();
        // Same pattern as assign: apply the change, then return the list as read afterwards.
        catalog.unassign(offeringId, userId);
        return ResponseEntity.ok(catalog.performersOf(offeringId));
    }

    // ---- Расписание ----

    /**
     * Строка расписания вместе с названием услуги и данными клиента.
     */
    public record ScheduleRow(UUID id, UUID offeringId, String offeringName, UUID staffUserId,
                              String customerName, String customerPhone, Date startAt, Date endAt,
                              String status, String source, String cancelReason,
                              Long priceMinor, Long paidMinor, String currency) {}

    @GetMapping("/appointments")
    public ResponseEntity<?> appointments(@CurrentUser UserPrincipal user, @RequestParam UUID workspaceId,
                                          @RequestParam String from, @RequestParam String to) {
        // Membership is checked before the window is parsed, so a non-member gets 403 even when
        // the bounds are malformed.
        if (foreign(user, workspaceId)) return forbidden();
        Date windowFrom;
        Date windowTo;
        // Both bounds go through Instant.parse and must be ISO-8601 instant strings. An instant
        // outside Date's range also lands in the catch block, because Date.from throws
        // IllegalArgumentException; every such failure becomes 400 BAD_WINDOW.
        try {
            windowFrom = Date.from(Instant.parse(from));
            windowTo = Date.from(Instant.parse(to));
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_WINDOW", "Неверный промежуток времени");
        }
        // Rows come back ordered by start time, and the response keeps that order.
        List<Appointment> rows = appointments
                .findByWorkspaceIdAndStartAtBetweenOrderByStartAtAsc(workspaceId, windowFrom, windowTo);
        // Одним проходом по таблицам, а не по запросу на строку.
        var byOffering = catalog.byIds(rows.stream().map(Appointment::getOfferingId).distinct().toList());
        var byCustomer = customers.byIds(rows.stream().map(Appointment::getCustomerId)
                .filter(Objects::nonNull).distinct().toList());
        // Each appointment becomes one ScheduleRow. If its offering or customer is missing from
        // the lookup maps, the row still appears with null name or phone instead of failing.
        return ResponseEntity.ok(rows.stream().map(row -> {
            Customer customer = row.getCustomerId() == null ? null : byCustomer.get(row.getCustomerId());
            ServiceOffering offering = byOffering.get(row.getOfferingId());
            return new ScheduleRow(row.getId(), row.getOfferingId(),
                    offering == null ? null : offering.getName(),
                    row.getStaffUserId(),
                    customer == null ? null : customer.getName(),
                    customer == null ? null : customer.getPhone(),
                    row.getStartAt(), row.getEndAt(), row.getStatus(), row.getSource(),
                    row.getCancelReason(), row.getPriceMinor(), row.getPaidMinor(), row.getCurrency());
        }).toList());
    }

    @GetMapping("/slots")
    public ResponseEntity<?> slots(@RequestParam UUID offeringId,
                                   @RequestParam(required = false) UUID staffId,
                                   @RequestParam String from, @RequestParam String to) {
        // Parses the window the same way as appointments() but keeps Instant values. staffId is
        // optional and is passed on as null when absent.
        Instant windowFrom;
        Instant windowTo;
        try {
            windowFrom = Instant.parse(from);
            windowTo = Instant.parse(to);
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_WINDOW", "Неверный промежуток времени");
        }
        return ResponseEntity.ok(slots.slots(offeringId, staffId, windowFrom, windowTo));
    }

    /** Запись клиента администратором. */
    public record StaffBookingRequest(UUID offeringId, UUID staffId, String startAt,
                                      String name, String phone, String email) {}

    @PostMapping("/appointments")
    public ResponseEntity<?> book(@CurrentUser UserPrincipal user,
                                  @RequestBody StaffBookingRequest request,
                                  HttpServletRequest http) {
        // The start time is parsed before the access check, so malformed input gets 400 BAD_TIME
        // whatever the workspace. A null startAt makes Instant.parse throw, and the broad catch
        // turns that into BAD_TIME too.
        Instant startAt;
        try {
            startAt = Instant.parse(request.startAt());
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_TIME", "Неверное время");
        }
        // The workspace comes from the offering. An unknown offering resolves to null and is left
        // to booking.hold.
        if (foreign(user, offeringWorkspace(request.offeringId()))) return forbidden();
        try {
            // Booking runs in order as hold, then confirm with the contact data, then the payment
            // request. All three calls are tied together by the held appointment's id, and the
            // source is "STAFF".
            Appointment held = booking.hold(request.offeringId(), request.staffId(),
                    startAt, "STAFF", null);
            booking.confirm(held.getId(), request.name(), request.phone(), request.email(), null);
            // Базовый адрес для ссылки на оплату берём из заголовков прокси или Host.
            String proto = http.getHeader("X-Forwarded-Proto");
            String host = http.getHeader("X-Forwarded-Host");
            if (host == null || host.isBlank()) host = http.getHeader("Host");
            String base = (host == null || host.isBlank()) ? null
                    : (proto == null || proto.isBlank() ? "https" : proto.split(",")[0].trim())
                    + "://" + host.split(",")[0].trim();
            // The body is whatever requestPaymentIfNeeded returns for the confirmed appointment.
            return ResponseEntity.ok(booking.requestPaymentIfNeeded(held.getId(), base));
        } catch (BookingService.SlotTakenException taken) {
            // SlotTakenException becomes 409. BookingRefusedException keeps its own code and
            // message under a 400.
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN", "Это время уже занято");
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code(), refused.getMessage());
        }
    }

    public record CancelRequest(String reason) {}

    @PostMapping("/appointments/{appointmentId}/cancel")
    public ResponseEntity<?> cancel(@CurrentUser UserPrincipal user,
                                    @PathVariable UUID appointmentId,
                                    @RequestBody(required = false) CancelRequest request) {
        // Access follows the appointment's stored workspace. An unknown id resolves to null and is
        // passed on to the service.
        if (foreign(user, appointmentWorkspace(appointmentId))) return forbidden();
        // The body is optional, so an empty POST cancels with a null reason. The caller's id is
        // passed along with it.
        String reason = request == null ? null : request.reason();
        return ResponseEntity.ok(booking.cancel(appointmentId, reason, user.getId()));
    }

    @PostMapping("/appointments/{appointmentId}/done")
    public ResponseEntity<?> done(@CurrentUser UserPrincipal user, @PathVariable UUID appointmentId) {
        if (foreign(user, appointmentWorkspace(appointmentId))) return forbidden();
        return ResponseEntity.ok(booking.markDone(appointmentId));
    }

    /**
     * Админ отмечает оплату; сумма может быть не указана.
     */
    public record PaidRequest(Long paidMinor) {}

    @PostMapping("/appointments/{appointmentId}/paid")
    public ResponseEntity<?> paid(@CurrentUser UserPrincipal user,
                                  @PathVariable UUID appointmentId,
                                  @RequestBody(required = false) PaidRequest request) {
        if (foreign(user, appointmentWorkspace(appointmentId))) return forbidden();
        try {
            // A missing body and a missing paidMinor both pass null to markPaid. A refusal from
            // the service becomes 400 with the service's own code.
            return ResponseEntity.ok(booking.markPaid(appointmentId,
                    request == null ? null : request.paidMinor(), user.getId()));
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code(), refused.getMessage());
        }
    }

    @PostMapping("/appointments/{appointmentId}/no-show")
    public ResponseEntity<?> noShow(@CurrentUser UserPrincipal user, @PathVariable UUID appointmentId) {
        if (foreign(user, appointmentWorkspace(appointmentId))) return forbidden();
        return ResponseEntity.ok(booking.markNoShow(appointmentId));
    }

    public record RescheduleRequest(String startAt) {}

    @PostMapping("/appointments/{appointmentId}/reschedule")
    public ResponseEntity<?> reschedule(@CurrentUser UserPrincipal user,
                                        @PathVariable UUID appointmentId,
                                        @RequestBody RescheduleRequest request) {
        Instant startAt;
        try {
            // Same order as book: the time is parsed first (400 BAD_TIME on failure), then access
            // is checked on the appointment's workspace, then the service is called and a slot
            // conflict maps to 409.
            startAt = Instant.parse(request.startAt());
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_TIME", "Неверное время");
        }
        if (foreign(user, appointmentWorkspace(appointmentId))) return forbidden();
        try {
            return ResponseEntity.ok(booking.reschedule(appointmentId, startAt, user.getId()));
        } catch (BookingService.SlotTakenException taken) {
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN", "Это время уже занято");
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code(), refused.getMessage());
        }
    }

    // ---- Клиенты ----

    @GetMapping("/customers")
    public ResponseEntity<?> searchCustomers(@CurrentUser UserPrincipal user, @RequestParam UUID workspaceId,
                                             @RequestParam String query,
                                             @RequestParam(defaultValue = "20") int limit) {
        if (foreign(user, workspaceId)) return forbidden();
        // The query and limit reach the search unchanged; limit is 20 when the parameter is
        // absent.
        return ResponseEntity.ok(customers.search(workspaceId, query, limit));
    }

    @GetMapping("/customers/{customerId}/appointments")
    public ResponseEntity<?> customerHistory(@CurrentUser UserPrincipal user, @PathVariable UUID customerId) {
        // Access follows the customer's own workspace, looked up through customerWorkspace().
        if (foreign(user, customerWorkspace(customerId))) return forbidden();
        return ResponseEntity.ok(appointments.findByCustomerIdOrderByStartAtDesc(customerId));
    }

    public record CustomerRequest(String name, String email, String notes) {}

    @PatchMapping("/customers/{customerId}")
    public ResponseEntity<?> updateCustomer(@CurrentUser UserPrincipal user, @PathVariable UUID customerId,
                                            @RequestBody CustomerRequest request) {
        if (foreign(user, customerWorkspace(customerId))) return forbidden();
        // All three fields are handed over as received, nulls included, and customers.update
        // decides how to treat nulls.
        return ResponseEntity.ok(customers.update(customerId, request.name(), request.email(), request.notes()));
    }

    /** Пространство есть, но пользователь в нём не состоит; без пространства (не найдено) решает сам вызов. */
    private boolean foreign(UserPrincipal user, UUID workspaceId) {
        // Returns true only when a workspace id is known and the caller has no membership in it
        // that is not marked deleted. For example, a null workspaceId gives false, and a
        // membership with its deleted flag set counts as absent.
        return workspaceId != null && !memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(user.getId(), workspaceId);
    }

    private UUID offeringWorkspace(UUID offeringId) {
        // Returns the offering's workspace, or null when no offering has that id.
        return catalog.find(offeringId).map(ServiceOffering::getWorkspaceId).orElse(null);
    }

    private UUID appointmentWorkspace(UUID appointmentId) {
        return appointments.findById(appointmentId).map(Appointment::getWorkspaceId).orElse(null);
    }

    private UUID customerWorkspace(UUID customerId) {
        // Reuses the batch lookup with a one-element list and reads the single entry back. The
        // result is null when the customer is not found.
        Customer customer = customers.byIds(List.of(customerId)).get(customerId);
        return customer == null ? null : customer.getWorkspaceId();
    }

    private ResponseEntity<?> forbidden() {
        return refusal(HttpStatus.FORBIDDEN, "WORKSPACE_FORBIDDEN", "Нет доступа к этому рабочему пространству");
    }

    private ResponseEntity<?> refusal(HttpStatus status, String code, String message) {
        // Builds the shared error body of code and message. Map.of rejects null values, so both
        // strings must be non-null.
        return ResponseEntity.status(status).body(Map.of("code", code, "message", message));
    }
}
