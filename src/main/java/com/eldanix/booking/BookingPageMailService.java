/*
 * Builds and queues booking confirmation emails once an appointment exists. enqueueConfirmed
 * derives a manage link, a start time, a location line and an optional guest comment, renders one
 * ICS calendar invite, then queues up to two messages: one to the appointment's customer and one
 * to the page owner, each only when that recipient is found and has a non-blank email. Both
 * messages carry the same attachment list. origin() supplies the frontend base URL, and text()
 * escapes values written into ICS fields.
 */
package com.eldanix.booking;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.EmailType;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.EmailDeliveryQueueService;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Booking confirmation emails for the guest and the page owner, with an ICS attachment. */
@Service
@Profile("server")
public class BookingPageMailService {

    /**
     * Basic iCalendar UTC date-time pattern; withZone(UTC) is what lets this pattern formatter
     * format Instant values directly, and it renders them in UTC.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private final EmailDeliveryQueueService mail;
    private final CustomerRepository customers;
    private final UserRepository users;
    private final ExternalConfig config;

    public BookingPageMailService(EmailDeliveryQueueService mail,
                                  CustomerRepository customers,
                                  UserRepository users,
                                  ExternalConfig config) {
        this.mail = mail;
        this.customers = customers;
        this.users = users;
        this.config = config;
    }

    /**
     * Returns silently when either argument is null; otherwise tries the guest mail first and then
     * the owner mail, independently of each other.
     */
    public void enqueueConfirmed(Appointment appointment, BookingPage page, String title) {
        if (appointment == null || page == null) {
            return;
        }
        String origin = origin();
        // Both recipients get the same link, built as origin + "/book/" + public code + "?manage="
        // + the appointment's manage token.
        String manageUrl = origin + "/book/" + page.getPublicCode()
                + "?manage=" + appointment.getManageToken();
        // Instant.toString gives ISO-8601 text in UTC, not in the page's time zone.
        String when = appointment.getStartAt().toInstant().toString();
        // A join URL takes precedence over the page's location value; with neither, location is
        // empty and the ICS LOCATION field is empty too.
        String location = appointment.getBookingJoinUrl() != null
                ? appointment.getBookingJoinUrl()
                : (page.getLocationValue() == null ? "" : page.getLocationValue());
        // The label is "Join: " only when the value came from the join URL; a blank location drops
        // the line from both bodies.
        String locationLine = location.isBlank()
                ? ""
                : "\n\n" + (appointment.getBookingJoinUrl() == null ? "Location: " : "Join: ") + location;
        String guestComment = appointment.getBookingComment() == null || appointment.getBookingComment().isBlank()
                ? ""
                : "\n\nGuest comment: " + appointment.getBookingComment();
        // The invite is rendered once, so both recipients share one UID and DTSTAMP.
        byte[] ics = ics(appointment, title, location);
        List<EmailDeliveryQueueService.Attachment> attachments = List.of(
                EmailDeliveryQueueService.Attachment.inline(
                        "booking.ics",
                        "text/calendar; charset=UTF-8; method=REQUEST",
                        ics));

        // The guest mail is queued only for an appointment with a customer id whose customer
        // record exists with a non-blank email; null is passed as the user id, and the key names
        // the guest role plus the appointment id.
        if (appointment.getCustomerId() != null) {
            customers.findById(appointment.getCustomerId()).ifPresent(customer -> {
                if (customer.getEmail() == null || customer.getEmail().isBlank()) return;
                mail.enqueue(
                        EmailType.CALENDAR,
                        null,
                        customer.getEmail(),
                        Map.of(
                                "subject", "Booking confirmed: " + title,
                                "body", "Your booking is confirmed for " + when + locationLine
                                        + ".\n\nManage, cancel or reschedule: " + manageUrl
                                        + guestComment
                                        + "\n\nMade in Layers\nEmail preferences: "
                                        + manageUrl + "#email-preferences"
                        ),
                        "booking-confirmed:guest:" + appointment.getId(),
                        attachments);
            });
        }
        // The owner mail is attempted whether or not a guest mail was queued; its preferences link
        // points at the notification settings page rather than the manage link.
        users.findById(page.getOwnerUserId()).ifPresent(owner -> {
            if (owner.getEmail() == null || owner.getEmail().isBlank()) return;
            mail.enqueue(
                    EmailType.CALENDAR,
                    owner.getId(),
                    owner.getEmail(),
                    Map.of(
                            "subject", "New booking: " + title,
                            "body", "A new booking was created for " + when + locationLine
                                    + ".\n\nOpen booking: " + manageUrl + guestComment
                                    + "\n\nMade in Layers\nEmail preferences: "
                                    + origin + "/settings/notifications"
                    ),
                    "booking-confirmed:owner:" + appointment.getId(),
                    attachments);
        });
    }

    /**
     * Falls back to a fixed origin when the configured URL is null or blank; trailing slashes are
     * stripped so "/book/..." and "/settings/..." can be appended without doubling the slash.
     */
    private String origin() {
        String value = config.getResolvedFrontendAppUrl();
        if (value == null || value.isBlank()) {
            return "https://app.booking.example";
        }
        return value.replaceAll("/+$", "");
    }

    private static byte[] ics(Appointment appointment, String title, String location) {
        // The UID is derived from the appointment id with a fixed domain suffix, so every invite
        // for the same appointment has the same UID. Each line ends in CRLF, as iCalendar
        // requires, and DTSTAMP is the moment of rendering.
        String uid = appointment.getId() + "@booking.example";
        String value = "BEGIN:VCALENDAR\r\n"
                + "PRODID:-//Layers//Booking Page//EN\r\n"
                + "VERSION:2.0\r\n"
                + "METHOD:REQUEST\r\n"
                + "BEGIN:VEVENT\r\n"
                + "UID:" + uid + "\r\n"
                + "DTSTAMP:" + UTC.format(Instant.now()) + "\r\n"
                + "DTSTART:" + UTC.format(appointment.getStartAt().toInstant()) + "\r\n"
                + "DTEND:" + UTC.format(appointment.getEndAt().toInstant()) + "\r\n"
                + "SUMMARY:" + text(title) + "\r\n"
                + "LOCATION:" + text(location) + "\r\n"
                + "STATUS:CONFIRMED\r\n"
                + "END:VEVENT\r\n"
                + "END:VCALENDAR\r\n";
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null becomes empty. The backslash is escaped first so the backslashes added for ';' and ','
     * are not doubled; CR is dropped and LF becomes a literal \n. For example "A, B;C" becomes
     * "A\, B\;C".
     */
    private static String text(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace(";", "\\;")
                .replace(",", "\\,")
                .replace("\r", "")
                .replace("\n", "\\n");
    }
}
