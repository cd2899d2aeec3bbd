/*
 * Serves the booking flow for visitors without a login over REST: catalog and slot browsing, a
 * two-step hold-then-confirm booking, and management of an existing appointment through its manage
 * token. Each handler parses its input and delegates to ServiceCatalog, AppointmentSlotService or
 * BookingService. SlotTakenException becomes a 409 response and BookingRefusedException becomes a
 * 400, each with a code-and-message body built by refusal. A client calls hold first and passes
 * the returned appointmentId to confirm; the token returned by confirm then addresses the manage
 * endpoints. Staff and customer names are resolved separately through the user and customer
 * repositories.
 */
package com.eldanix.booking;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * PublicBookingController — открытое API записи для посетителя без входа.
 */
@RestController
@RequestMapping("/v1/public/booking")
@Profile("server")
public class PublicBookingController {

    private static final Logger log = LoggerFactory.getLogger(PublicBookingController.class);

    private final ServiceCatalog catalog;
    private final AppointmentSlotService slots;
    private final BookingService booking;
    private final CustomerRepository customers;
    private final UserRepository users;

    public PublicBookingController(ServiceCatalog catalog,
                                   AppointmentSlotService slots,
                                   BookingService booking,
                                   CustomerRepository customers,
                                   UserRepository users) {
        this.catalog = catalog;
        this.slots = slots;
        this.booking = booking;
        this.customers = customers;
        this.users = users;
    }

    // ── Витрина ──────────────────────────────────────────────────────────────

    public record PublicOffering(UUID id, String name, String description, int durationMinutes,
                                 UUID formId, String timeZone, List<PublicStaff> staff) {
    }

    /**
     * The name is a display name that falls back to the email, see displayNameOf.
     */
    public record PublicStaff(UUID id, String name) {
    }

    /**
     * Каталог витрины — без услуг, которые некому оказать.
     */
    @GetMapping("/{workspaceId}/offerings")
    public ResponseEntity<?> offerings(@PathVariable UUID workspaceId) {
        // performersOf одним запросом на все услуги, а не по запросу на каждую.
        List<ServiceOffering> active = catalog.list(workspaceId, true);
        Map<UUID, List<UUID>> performers = catalog.performersOf(
                active.stream().map(ServiceOffering::getId).toList());
        List<PublicOffering> result = new ArrayList<>(active.size());
        for (ServiceOffering offering : active) {
            // An offering whose id is absent from the map or maps to an empty list is left out of
            // the catalog.
            List<UUID> staffIds = performers.getOrDefault(offering.getId(), List.of());
            if (staffIds.isEmpty()) {
                continue;
            }
            result.add(new PublicOffering(
                    offering.getId(), offering.getName(), offering.getDescription(),
                    offering.getDurationMinutes(), offering.getFormId(), offering.getTimeZone(),
                    namesOf(staffIds)));
        }
        return ResponseEntity.ok(result);
    }

    @GetMapping("/offerings/{offeringId}")
    public ResponseEntity<?> offering(@PathVariable UUID offeringId) {
        // An inactive offering answers 404 just like an unknown one. Unlike the catalog listing,
        // an offering without performers is not filtered out here.
        return catalog.find(offeringId)
                .filter(ServiceOffering::isActive)
                .<ResponseEntity<?>>map(offering -> ResponseEntity.ok(new PublicOffering(
                        offering.getId(), offering.getName(), offering.getDescription(),
                        offering.getDurationMinutes(), offering.getFormId(),
                        offering.getTimeZone(), namesOf(catalog.performersOf(offering.getId())))))
                .orElseGet(() -> refusal(HttpStatus.NOT_FOUND,
                        "NOT_FOUND", "Услуга не найдена"));
    }

    /**
     * Свободные окошки для записи.
     */
    @GetMapping("/slots")
    public ResponseEntity<?> slots(@RequestParam UUID offeringId,
                                   @RequestParam(required = false) UUID staffId,
                                   @RequestParam String from, @RequestParam String to) {
        // Both bounds must be text that Instant.parse accepts, an instant in UTC ending in Z, and
        // any parse failure gives 400 BAD_WINDOW. staffId is optional and passes through as null,
        // and the order of from and to is not checked in this method.
        Instant windowFrom;
        Instant windowTo;
        try {
            windowFrom = Instant.parse(from);
            windowTo = Instant.parse(to);
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_WINDOW",
                    "Неверный промежуток времени");
        }
        return ResponseEntity.ok(slots.slots(offeringId, staffId, windowFrom, windowTo));
    }

    // ── Запись ───────────────────────────────────────────────────────────────

    public record HoldRequest(UUID offeringId, UUID staffId, String startAt) {
    }

    public record HoldResponse(UUID appointmentId, Instant startAt, Instant endAt, Instant holdUntil) {
    }

    @PostMapping("/hold")
    public ResponseEntity<?> hold(@RequestBody HoldRequest req, HttpServletRequest http) {
        Instant startAt;
        try {
            // A null startAt in the body makes Instant.parse throw, and the broad catch turns that
            // into 400 BAD_TIME, the same as malformed text.
            startAt = Instant.parse(req.startAt());
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_TIME", "Неверное время");
        }
        try {
            // PUBLIC is passed as the source label, and the hashed client address goes along as
            // the fingerprint, which may be null.
            Appointment held = booking.hold(req.offeringId(), req.staffId(), startAt,
                    "PUBLIC", fingerprintOf(http));
            // holdUntil tells the client when the hold expires, which is the limit for calling
            // confirm.
            return ResponseEntity.ok(new HoldResponse(held.getId(),
                    held.getStartAt().toInstant(), held.getEndAt().toInstant(),
                    held.getHoldExpiresAt().toInstant()));
        } catch (BookingService.SlotTakenException taken) {
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN",
                    "Это время уже заняли. Выберите другое");
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code(), refused.getMessage());
        }
    }

    public record ConfirmRequest(UUID appointmentId, String name, String phone, String email,
                                 UUID submissionId) {
    }

    public record ConfirmResponse(UUID appointmentId, Instant startAt, Instant endAt,
                                  String manageToken, String paymentUrl) {
    }

    @PostMapping("/confirm")
    public ResponseEntity<?> confirm(@RequestBody ConfirmRequest req, HttpServletRequest http) {
        // At least one contact is required. This check runs before the id check, so a request
        // lacking both contacts gets CONTACT_REQUIRED even when it has no appointment id.
        if (isBlank(req.phone()) && isBlank(req.email())) {
            return refusal(HttpStatus.BAD_REQUEST, "CONTACT_REQUIRED",
                    "Укажите телефон или почту для связи");
        }
        // A missing id is reported as NOT_FOUND rather than passed on to confirm.
        if (req.appointmentId() == null) {
            return refusal(HttpStatus.BAD_REQUEST, "NOT_FOUND", "Запись не найдена");
        }
        try {
            Appointment confirmed = booking.confirm(req.appointmentId(), req.name(), req.phone(),
                    req.email(), req.submissionId());
            // The Accept-Language header is passed raw and may be null. This step and the payment
            // request are separate service calls made after confirm has returned.
            booking.rememberCustomerLang(confirmed, http.getHeader("Accept-Language"));
            // The appointment returned here supplies the response, including paymentUrl. The base
            // URL handed over comes from baseOf and may be null when the request carries no host.
            confirmed = booking.requestPaymentIfNeeded(confirmed.getId(), baseOf(http));
            return ResponseEntity.ok(new ConfirmResponse(confirmed.getId(),
                    confirmed.getStartAt().toInstant(), confirmed.getEndAt().toInstant(),
                    confirmed.getManageToken(), confirmed.getPaymentUrl()));
        } catch (BookingService.SlotTakenException taken) {
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN",
                    "Время заняли, пока вы заполняли. Выберите другое");
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code(), refused.getMessage());
        }
    }

    // ── Управление записью по ссылке ────────────────────────────────────────

    public record ManageView(UUID appointmentId, String offeringName, String staffName,
                             Instant startAt, Instant endAt, String status, String customerName,
                             String paymentUrl, String paymentStatus, Long priceMinor,
                             Long paidMinor, String currency) {
    }

    @GetMapping("/manage/{token}")
    public ResponseEntity<?> view(@PathVariable String token) {
        // The manage endpoints identify the appointment only by the token in the path, and an
        // unknown token answers 404.
        return booking.byManageToken(token)
                .<ResponseEntity<?>>map(appointment -> ResponseEntity.ok(viewOf(appointment)))
                .orElseGet(() -> refusal(HttpStatus.NOT_FOUND,
                        "NOT_FOUND", "Запись не найдена"));
    }

    @PostMapping("/manage/{token}/cancel")
    public ResponseEntity<?> cancel(@PathVariable String token) {
        Optional<Appointment> found = booking.byManageToken(token);
        if (found.isEmpty()) {
            return refusal(HttpStatus.NOT_FOUND,
                    "NOT_FOUND", "Запись не найдена");
        }
        // The token is resolved first, so an unknown token answers 404 before cancel runs. The
        // response then shows the appointment's state after cancellation.
        Appointment cancelled = booking.cancel(found.get().getId(),
                "BY_CUSTOMER", null);
        // Only the appointment id is logged, never the token.
        log.info("Гость отменил свою запись. appointmentId={}", cancelled.getId());
        return ResponseEntity.ok(viewOf(cancelled));
    }

    @PostMapping("/manage/{token}/unsubscribe")
    public ResponseEntity<?> unsubscribe(@PathVariable String token) {
        // The token lookup happens inside unsubscribe itself, and the success body is a fixed flag
        // rather than the appointment view.
        return booking.unsubscribe(token)
                .<ResponseEntity<?>>map(appointment -> ResponseEntity.ok(Map.of("unsubscribed", true)))
                .orElseGet(() -> refusal(HttpStatus.NOT_FOUND,
                        "NOT_FOUND", "Запись не найдена"));
    }

    /**
     * Гость переносит запись сам, по своей ссылке.
     */
    public record RescheduleRequest(String startAt) {
    }

    @PostMapping("/manage/{token}/reschedule")
    public ResponseEntity<?> reschedule(@PathVariable String token, @RequestBody RescheduleRequest req) {
        // The token is resolved before the time is parsed, so an unknown token answers 404 even
        // when startAt is malformed.
        Optional<Appointment> found = booking.byManageToken(token);
        if (found.isEmpty()) {
            return refusal(HttpStatus.NOT_FOUND,
                    "NOT_FOUND", "Запись не найдена");
        }
        Instant startAt;
        try {
            startAt = Instant.parse(req.startAt());
        } catch (Exception badTime) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_TIME", "Неверное время");
        }
        try {
            Appointment moved = booking.reschedule(found.get().getId(), startAt, null);
            return ResponseEntity.ok(viewOf(moved));
        } catch (BookingService.SlotTakenException taken) {
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN",
                    "Это время уже заняли. Выберите другое");
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code(), refused.getMessage());
        }
    }

    // ── То, что видит клиент ─────────────────────────────────────────────────

    private ManageView viewOf(Appointment appointment) {
        // Offering, staff and customer names are each a separate lookup, and a missing row yields
        // a null field instead of an error.
        String offeringName = catalog.find(appointment.getOfferingId())
                .map(ServiceOffering::getName).orElse(null);
        String staffName = nameOf(appointment.getStaffUserId());
        String customerName = appointment.getCustomerId() == null ? null
                : customers.findById(appointment.getCustomerId()).map(Customer::getName).orElse(null);
        return new ManageView(appointment.getId(), offeringName, staffName, appointment.getStartAt().toInstant(),
                appointment.getEndAt().toInstant(), appointment.getStatus(), customerName,
                appointment.getPaymentUrl(), appointment.getPaymentStatus(), appointment.getPriceMinor(),
                appointment.getPaidMinor(), appointment.getCurrency());
    }

    /**
     * Сотрудники витрины с id и именем; сотрудник без имени показывается по почте.
     */
    private List<PublicStaff> namesOf(List<UUID> staffIds) {
        // Ids with no matching user are dropped, so the returned list can be shorter than
        // staffIds.
        return users.findAllById(staffIds).stream()
                .map(user -> new PublicStaff(user.getId(), displayNameOf(user)))
                .toList();
    }

    private String nameOf(UUID userId) {
        return users.findById(userId).map(this::displayNameOf).orElse(null);
    }

    private String displayNameOf(User user) {
        String name = user.getName();
        // A null or whitespace-only name falls back to the user's email.
        return name == null || name.isBlank() ? user.getEmail() : name;
    }

    /**
     * Отпечаток источника: укороченный SHA-256 адреса клиента вместо сырого IP.
     */
    private String fingerprintOf(HttpServletRequest http) {
        String ip = ClientIpResolver.resolve(http);
        // Without a resolvable client address no fingerprint is sent, and hold receives null.
        if (ip == null || ip.isBlank()) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(ip.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which is 64 hex characters. Keeping the first 32 characters
            // keeps 128 bits of the hash.
            return HexFormat.of().formatHex(digest).substring(0, 32);
        } catch (Exception noDigest) {
            // Only the exception's class name is logged, so the address never reaches the log, and
            // the result is null.
            log.warn("Отпечаток источника не посчитан: {}", noDigest.getClass().getSimpleName());
            return null;
        }
    }

    private String baseOf(HttpServletRequest http) {
        // Forwarded headers take precedence over Host, so the base reflects the address the client
        // used in front of a proxy.
        String proto = http.getHeader("X-Forwarded-Proto");
        String host = http.getHeader("X-Forwarded-Host");
        if (host == null || host.isBlank()) {
            host = http.getHeader("Host");
        }
        if (host == null || host.isBlank()) {
            // With no forwarded host and no Host header there is no base, and null is returned.
            return null;
        }
        // The scheme defaults to https. When a header holds several comma-joined values only the
        // first is used, so X-Forwarded-Proto "https, http" gives https, and a host header "h1,
        // h2" gives h1.
        String scheme = proto == null || proto.isBlank() ? "https" : proto.split(",")[0].trim();
        return scheme + "://" + host.split(",")[0].trim();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private ResponseEntity<?> refusal(HttpStatus status, String code, String message) {
        // Every error body has the same two keys. Map.of throws on null values, so both code and
        // message must be non-null.
        return ResponseEntity.status(status).body(Map.of("code", code, "message", message));
    }
}
