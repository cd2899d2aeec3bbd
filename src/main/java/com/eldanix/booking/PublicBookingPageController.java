/*
 * Serves the unauthenticated client booking flow under /v1/public/booking-pages/{code}, and every
 * endpoint first resolves the page through pages.requirePublic. The client calls hold, then
 * confirm with the returned appointmentId. Confirm checks that the hold belongs to the page's
 * offering, confirms it through BookingService, may create a video room, flushes the appointment
 * and only then enqueues mail. Failures become a status plus a code string through refusal. Daily
 * anti-spam limits count holds by a hashed IP and confirmations by e-mail, both since UTC
 * midnight.
 */
package com.eldanix.booking;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API публичной страницы записи для клиента (без авторизации): просмотр страницы, слоты,
 * холд и подтверждение брони. Холды ограничены по хэшу IP ({@link #fingerprint(HttpServletRequest)}),
 * подтверждения — по e-mail.
 */
@RestController
@RequestMapping("/v1/public/booking-pages")
@Profile("server")
public class PublicBookingPageController {

    private final BookingPageService pages;
    private final AppointmentSlotService slots;
    private final BookingService booking;
    private final AppointmentRepository appointments;
    private final BookingPageMailService mail;
    private final LiveKitService liveKit;
    private final ExternalConfig config;
    private final BookingPageAnalytics analytics;

    public PublicBookingPageController(BookingPageService pages, AppointmentSlotService slots,
                                       BookingService booking, AppointmentRepository appointments,
                                       BookingPageMailService mail, LiveKitService liveKit,
                                       ExternalConfig config, BookingPageAnalytics analytics) {
        this.pages = pages;
        this.slots = slots;
        this.booking = booking;
        this.appointments = appointments;
        this.mail = mail;
        this.liveKit = liveKit;
        this.config = config;
        this.analytics = analytics;
    }

    /**
     * Any Rejected from requirePublic becomes 404 NOT_FOUND whatever status it carries, unlike the
     * other endpoints. The view is recorded before the page body is built.
     */
    @GetMapping("/{code}")
    public ResponseEntity<?> page(@PathVariable String code) {
        try {
            BookingPage page = pages.requirePublic(code);
            analytics.pageViewed(page); // вход по ссылке (для конверсии)
            return ResponseEntity.ok(pages.publicPage(code).orElseThrow());
        } catch (BookingPageService.Rejected refused) {
            return refusal(HttpStatus.NOT_FOUND, "NOT_FOUND");
        }
    }

    /**
     * from and to must be ISO-8601 instants accepted by Instant.parse; an unparsable value, or any
     * other exception apart from Rejected, answers 400 BAD_WINDOW. Rejected is caught first, so
     * its own status and code survive.
     */
    @GetMapping("/{code}/slots")
    public ResponseEntity<?> slots(@PathVariable String code, @RequestParam String from,
                                   @RequestParam String to) {
        try {
            BookingPage page = pages.requirePublic(code);
            return ResponseEntity.ok(slots.slots(page.getOfferingId(), page.getOwnerUserId(),
                    Instant.parse(from), Instant.parse(to)));
        } catch (BookingPageService.Rejected refused) {
            return refusal(HttpStatus.valueOf(refused.status()), refused.code());
        } catch (Exception invalidWindow) {
            return refusal(HttpStatus.BAD_REQUEST, "BAD_WINDOW");
        }
    }

    public record HoldRequest(String startAt) {
    }

    public record HoldResponse(UUID appointmentId, Instant startAt, Instant endAt, Instant holdUntil) {
    }

    /** Холд слота; SLOT_TAKEN, если слот уже занят. */
    @PostMapping("/{code}/hold")
    public ResponseEntity<?> hold(@PathVariable String code, @RequestBody HoldRequest request, HttpServletRequest http) {
        try {
            BookingPage page = pages.requirePublic(code);
            // Анти-спам: не больше 20 холдов в сутки (UTC) с одного IP.
            String source = fingerprint(http);
            // Start of the current UTC day, so the counter resets at 00:00 UTC rather than at
            // local midnight.
            Date dayStart = Date.from(LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC));
            // With 20 holds already counted from this fingerprint since dayStart, the 21st is
            // refused with 429. When fingerprint returns null, the limit is not checked at all.
            if (source != null && appointments.countByHoldSourceAndCreatedAtAfter(source, dayStart) >= 20) {
                return refusal(HttpStatus.TOO_MANY_REQUESTS, "DAILY_IP_LIMIT");
            }
            // The same fingerprint that the daily count filters on is passed to the hold, together
            // with the constant "PUBLIC".
            Appointment held = booking.hold(page.getOfferingId(), page.getOwnerUserId(),
                    Instant.parse(request.startAt()), "PUBLIC", source);
            return ResponseEntity.ok(new HoldResponse(held.getId(), held.getStartAt().toInstant(),
                    held.getEndAt().toInstant(), held.getHoldExpiresAt().toInstant()));
        } catch (BookingService.SlotTakenException taken) {
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN");
        } catch (BookingPageService.Rejected refused) {
            return refusal(HttpStatus.valueOf(refused.status()), refused.code());
        } catch (Exception invalidTime) {
            // Catches whatever else fails, including Instant.parse on a malformed or null startAt,
            // and answers 400 BAD_TIME. The two specific catches above must stay before it.
            return refusal(HttpStatus.BAD_REQUEST, "BAD_TIME");
        }
    }

    public record ConfirmRequest(UUID appointmentId, String name, String email, String comment) {
    }

    public record ConfirmResponse(UUID appointmentId, Instant startAt, Instant endAt, String manageToken,
                                  String locationType, String locationValue) {
    }

    public ResponseEntity<?> confirm(String code, ConfirmRequest request) {
        return confirm(code, request, null);
    }

    /** Подтверждение брони клиентом: подтверждает холд и ставит письма в очередь. */
    @PostMapping("/{code}/confirm")
    @Transactional
    public ResponseEntity<?> confirm(@PathVariable String code, @RequestBody ConfirmRequest request,
                                     @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage) {
        try {
            BookingPage page = pages.requirePublic(code);
            // Имя и e-mail клиента обязательны.
            if (request.name() == null || request.name().isBlank()) {
                return refusal(HttpStatus.BAD_REQUEST, "NAME_REQUIRED");
            }
            if (request.email() == null || request.email().isBlank()) {
                return refusal(HttpStatus.BAD_REQUEST, "EMAIL_REQUIRED");
            }
            // Анти-спам: не больше 10 броней на e-mail в воркспейсе за сутки (UTC).
            Date dayStart = Date.from(LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC));
            // The e-mail is trimmed for this per-workspace count, while booking.confirm receives
            // it as sent. At 10 bookings already counted since UTC midnight, the 11th is refused
            // with 429.
            if (appointments.countBookingsByEmailSince(page.getWorkspaceId(), request.email().trim(), dayStart) >= 10) {
                return refusal(HttpStatus.TOO_MANY_REQUESTS, "DAILY_EMAIL_LIMIT");
            }
            // Холд должен относиться к услуге этой страницы.
            if (request.appointmentId() == null) {
                // A missing id is answered with 400 and code NOT_FOUND, not 404.
                return refusal(HttpStatus.BAD_REQUEST, "NOT_FOUND");
            }
            // An unknown id throws BookingRefusedException, which the catch below turns into 400
            // NOT_FOUND.
            Appointment held = appointments.findById(request.appointmentId())
                    .orElseThrow(() -> new BookingService.BookingRefusedException("NOT_FOUND", "Not found"));
            // Runs before booking.confirm, so a hold from another page's offering is refused
            // before anything is changed.
            if (!page.getOfferingId().equals(held.getOfferingId())) {
                return refusal(HttpStatus.BAD_REQUEST, "APPOINTMENT_MISMATCH");
            }
            // Only the name and e-mail from the request are passed on, and the two null arguments
            // stay unset. SlotTakenException and BookingRefusedException from this call map to 409
            // and 400.
            Appointment confirmed = booking.confirm(request.appointmentId(), request.name(), null,
                    request.email(), null);
            // Язык клиента из Accept-Language; комментарий — заметка к встрече.
            booking.rememberCustomerLang(confirmed, acceptLanguage);
            // A 2500-character comment keeps its first 2000 characters after whitespace trimming;
            // null stays null.
            confirmed.setBookingComment(trim(request.comment(), 2000));
            // Для места «ROOM» создаём видеокомнату на время встречи и сохраняем ссылку-приглашение.
            if ("ROOM".equals(page.getLocationType()) && confirmed.getBookingJoinUrl() == null) {
                LiveKitRoom room = liveKit.createScheduledInvite(page.getWorkspaceId(), page.getOwnerUserId(),
                        "VIDEO", pages.publicPage(code)
                                .map(BookingPageService.Settings::title).orElse("Booking"),
                        confirmed.getStartAt(), confirmed.getEndAt());
                confirmed.setBookingJoinUrl(frontendOrigin() + "/i/" + room.getInviteSlug());
            }
            // The returned instance replaces confirmed, so the response and the mail step use the
            // flushed entity.
            confirmed = appointments.saveAndFlush(confirmed); // flush до постановки писем
            String title = pages.publicPage(code).map(BookingPageService.Settings::title).orElse("Booking");
            mail.enqueueConfirmed(confirmed, page, title);
            analytics.bookingCreated(page); // конверсия = бронь / вход
            // locationValue prefers the appointment's join URL when one is set, and otherwise
            // falls back to the page's own location value.
            return ResponseEntity.ok(new ConfirmResponse(confirmed.getId(), confirmed.getStartAt().toInstant(),
                    confirmed.getEndAt().toInstant(), confirmed.getManageToken(),
                    page.getLocationType(), confirmed.getBookingJoinUrl() != null
                    ? confirmed.getBookingJoinUrl() : page.getLocationValue()));
        } catch (BookingService.SlotTakenException taken) {
            return refusal(HttpStatus.CONFLICT, "SLOT_TAKEN");
        } catch (BookingService.BookingRefusedException refused) {
            return refusal(HttpStatus.BAD_REQUEST, refused.code());
        } catch (BookingPageService.Rejected refused) {
            return refusal(HttpStatus.valueOf(refused.status()), refused.code());
        }
    }

    /**
     * Returns null when no IP is resolved or hashing fails, which makes hold skip its per-IP
     * limit.
     */
    private static String fingerprint(HttpServletRequest request) {
        // IP клиента через общий резолвер; наружу — только усечённый SHA-256, сырой IP не храним.
        String ip = ClientIpResolver.resolve(request);
        if (ip == null || ip.isBlank()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ip.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which is 64 hex characters; keeping the first 32 hex
            // characters retains 128 bits of the hash.
            return HexFormat.of().formatHex(digest).substring(0, 32);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Базовый URL фронта для ссылок на комнату: из конфига без завершающего слэша. */
    private String frontendOrigin() {
        String configured = config.getResolvedFrontendAppUrl();
        if (configured == null || configured.isBlank()) {
            return "https://app.booking.example";
        }
        // A blank or missing setting falls back to a built-in origin. Otherwise every trailing
        // slash is stripped, so a value ending in "//" loses both and "/i/" joins without a double
        // slash.
        return configured.replaceAll("/+$", "");
    }

    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        String t = value.trim();
        return t.length() <= max ? t : t.substring(0, max);
    }


    /**
     * Every error body repeats the code in both code and message, for example SLOT_TAKEN twice.
     */
    private static ResponseEntity<?> refusal(HttpStatus status, String code) {
        return ResponseEntity.status(status).body(Map.of("code", code, "message", code));
    }
}
