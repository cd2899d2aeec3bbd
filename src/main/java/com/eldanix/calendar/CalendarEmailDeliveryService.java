/*
 * Every path first checks the organizer through mailAllowed, then filters each invitee with
 * recipient and an opt-out scope, and ends in send. send picks language and zone, builds the
 * letter and hands a payload to the e-mail queue under a client id derived from the event, the
 * sequence or occurrence, and the invitee. The iTIP paths build one ICS body for the whole event
 * and attach it to every recipient's mail; reminder and live mails concern a single occurrence and
 * carry no attachment. send catches runtime errors and returns null, so one failing recipient
 * leaves the others queued.
 */
package com.eldanix.calendar;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailType;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.model.calendar.CalendarEventInvitee;
import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.model.calendar.CalendarInviteeRole;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.EmailDeliveryTaskRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailDeliveryQueueService;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fortuna.ical4j.model.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Queues the meeting emails of calendar events — invitation (with an iTIP REQUEST {@code invite.ics}),
 * cancellation (iTIP CANCEL), reminder and "it has started" — one per recipient, through the
 * e-mail queue. Letters go out in the organizer's name, so nothing is sent while the organizer's
 * address is unconfirmed ({@link #mailAllowed}); invitations held that way are released later by
 * {@code CalendarEventManagementService.releaseHeldInvitations}. Opted-out addresses are skipped.
 */
@Service
public class CalendarEmailDeliveryService {

    private static final Logger log = LoggerFactory.getLogger(CalendarEmailDeliveryService.class);
    /**
     * Compact UTC form with a trailing Z, used for DTSTAMP and for times written without a zone.
     * The zone is fixed here, so it can format an Instant directly.
     */
    private static final DateTimeFormatter ICS_UTC =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    /**
     * No zone is attached here; time() adds the series zone per call and prints local wall time
     * without Z.
     */
    private static final DateTimeFormatter ICS_LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private final EmailDeliveryQueueService queue;
    private final EmailDeliveryTaskRepository tasks;
    private final UserRepository users;
    private final LiveKitRoomRepository rooms;
    private final CalendarMailOptOuts optOuts;
    /**
     * Providers let the service run when these beans are absent; brand() then falls back to
     * defaults.
     */
    private final ObjectProvider<ExternalConfig> config;
    private final ObjectProvider<SendLinkMail.Brand> brand;

    public CalendarEmailDeliveryService(EmailDeliveryQueueService queue,
                                        EmailDeliveryTaskRepository tasks,
                                        UserRepository users,
                                        LiveKitRoomRepository rooms,
                                        CalendarMailOptOuts optOuts,
                                        ObjectProvider<ExternalConfig> config,
                                        ObjectProvider<SendLinkMail.Brand> brand) {
        this.queue = queue;
        this.tasks = tasks;
        this.users = users;
        this.rooms = rooms;
        this.optOuts = optOuts;
        this.config = config;
        this.brand = brand;
    }

    /** Mail about the event may go out: its organizer exists, is active and has confirmed the address. */
    public boolean mailAllowed(CalendarEvent event) {
        // A null event, or one without a scheduler, gives no organizer and therefore false.
        User organizer = event == null || event.getScheduledBy() == null ? null
                : users.findById(event.getScheduledBy()).orElse(null);
        // A confirmed, active organizer with a blank address still blocks mail, because the
        // letters are sent in the organizer's name.
        return organizer != null && organizer.isConfirmed() && !organizer.isDeletedOrAccessDisabled()
                && organizer.getEmail() != null && !organizer.getEmail().isBlank();
    }

    public boolean optedOut(CalendarEventInvitee invitee, CalendarMailOptOuts.Scope scope) {
        // A null invitee counts as not opted out. The check goes by address and scope.
        return invitee != null && optOuts.optedOut(invitee.getEmail(), scope);
    }

    /** Invitation or update (ICS REQUEST listing {@code all}) to each of {@code recipients}. */
    public void enqueueRequest(CalendarEvent event, List<CalendarEventInvitee> all,
                               List<CalendarEventInvitee> recipients) {
        enqueueItip(event, all, recipients, CalendarEmailTexts.Kind.INVITATION, "REQUEST");
    }

    /** Cancellation (ICS CANCEL listing {@code all}) to each of {@code recipients}. */
    public void enqueueCancel(CalendarEvent event, List<CalendarEventInvitee> all,
                              List<CalendarEventInvitee> recipients) {
        enqueueItip(event, all, recipients, CalendarEmailTexts.Kind.CANCELLATION, "CANCEL");
    }

    /** Reminder for a single event's stored start. */
    public EmailDeliveryTask enqueueReminder(CalendarEvent event, CalendarEventInvitee invitee) {
        // Uses the stored start, which for a series is its first occurrence.
        return enqueueReminder(event, invitee, event.getStartAt().toInstant());
    }

    /** Reminder for one occurrence; null when nothing was queued. */
    public EmailDeliveryTask enqueueReminder(CalendarEvent event, CalendarEventInvitee invitee,
                                             Instant occurrence) {
        // Declined invitees get no reminder. mailAllowed runs last, so its user lookup happens
        // only for eligible invitees.
        if (!recipient(event, invitee) || invitee.getResponse() == CalendarInviteeResponse.DECLINED
                || !mailAllowed(event)) {
            return null;
        }
        // The end keeps the event's stored length: a 45-minute event whose occurrence starts at
        // 10:00 ends at 10:45.
        Instant end = occurrence.plus(length(event));
        // Whole minutes until the occurrence, truncated. For example, 59.9 minutes gives 59, and
        // an occurrence already past gives 0 rather than a negative number.
        long minutes = Math.max(0, Duration.between(Instant.now(), occurrence).toMinutes());
        // The key includes the occurrence's epoch second, so each occurrence of a series has its
        // own key per invitee.
        return send(event, invitee, CalendarEmailTexts.Kind.REMINDER, occurrence, end, minutes, null,
                "calendar-reminder:" + invitee.getId() + ":" + occurrence.getEpochSecond());
    }

    /** "It has started" mail for a running occurrence; returns the number of newly queued mails. */
    public int enqueueLive(CalendarEvent event, List<CalendarEventInvitee> invitees, Instant occurrence) {
        // The organizer is checked once for the whole list, not once per invitee.
        if (invitees == null || invitees.isEmpty() || !mailAllowed(event)) return 0;
        int queued = 0;
        for (CalendarEventInvitee invitee : invitees) {
            if (!recipient(event, invitee) || invitee.getResponse() == CalendarInviteeResponse.DECLINED
                    || optedOut(invitee, CalendarMailOptOuts.Scope.REMINDERS)) {
                continue;
            }
            // An existing task with this client id is skipped, so repeated runs over the same
            // running occurrence queue nothing new and count nothing.
            String key = "calendar-live:" + event.getId() + ":" + occurrence.getEpochSecond() + ":" + invitee.getId();
            if (tasks.findByClientId(key).isPresent()) continue;
            // Only mails that send actually queued are counted; a caught failure returns null.
            if (send(event, invitee, CalendarEmailTexts.Kind.LIVE, occurrence,
                    occurrence.plus(length(event)), null, null, key) != null) {
                queued++;
            }
        }
        return queued;
    }

    /**
     * Shared by enqueueRequest and enqueueCancel: kind selects the letter text and key prefix, and
     * method selects the iTIP METHOD and the STATUS line.
     */
    private void enqueueItip(CalendarEvent event, List<CalendarEventInvitee> all,
                             List<CalendarEventInvitee> recipients, CalendarEmailTexts.Kind kind,
                             String method) {
        // An empty recipient list returns before the ICS is built.
        if (recipients == null || recipients.isEmpty() || !mailAllowed(event)) return;
        // Fetched again for the ORGANIZER line; mailAllowed has just shown that this user exists.
        User organizer = users.findById(event.getScheduledBy()).orElse(null);
        // One ICS lists every invitee in all and is shared by each recipient's mail.
        byte[] ics = ics(event, all, organizer, method);
        // Only INVITATION gets the invite prefix; any other kind, here CANCELLATION, uses the
        // cancel prefix.
        String prefix = kind == CalendarEmailTexts.Kind.INVITATION ? "calendar-invite:" : "calendar-cancel:";
        for (CalendarEventInvitee invitee : recipients) {
            if (!recipient(event, invitee) || optedOut(invitee, CalendarMailOptOuts.Scope.ALL)) continue;
            // The key contains calendarSequence, so every new sequence produces a fresh key per
            // invitee, while repeated calls at the same sequence repeat the key. Times are the
            // stored start and end, not an occurrence.
            send(event, invitee, kind, event.getStartAt().toInstant(), event.getEndAt().toInstant(), null,
                    EmailDeliveryQueueService.Attachment.inline("invite.ics",
                            "text/calendar; charset=UTF-8; method=" + method, ics),
                    prefix + event.getId() + ":" + event.getCalendarSequence() + ":" + invitee.getId());
        }
    }

    /** An invitee that can be mailed: has an address and is not the organizer. */
    private static boolean recipient(CalendarEvent event, CalendarEventInvitee invitee) {
        // The organizer is excluded both by role and by matching user id, so they stay excluded
        // even when listed under another role.
        return invitee != null && invitee.getEmail() != null && !invitee.getEmail().isBlank()
                && invitee.getRole() != CalendarInviteeRole.ORGANIZER
                && !Objects.equals(invitee.getUserId(), event.getScheduledBy());
    }

    private EmailDeliveryTask send(CalendarEvent event, CalendarEventInvitee invitee, CalendarEmailTexts.Kind kind,
                                   Instant start, Instant end, Long minutesBefore,
                                   EmailDeliveryQueueService.Attachment ics, String clientId) {
        try {
            User organizer = users.findById(event.getScheduledBy()).orElse(null);
            // An invitee without an account has no user, so language and zone fall back to the
            // organizer and the event.
            User recipientUser = invitee.getUserId() == null ? null : users.findById(invitee.getUserId()).orElse(null);
            // The recipient's own language comes first, then the organizer's, passed through
            // loopLanguage.
            String lang = CalendarEmailTexts.loopLanguage(recipientUser != null && recipientUser.getLang() != null
                    ? recipientUser.getLang() : organizer == null ? null : organizer.getLang());
            // The recipient's own zone is kept apart because the context is told, through own !=
            // null, whether the zone is personal.
            ZoneId own = zone(recipientUser == null ? null : recipientUser.getTimeZone());
            ZoneId zone = own != null ? own : zone(event.getTimeZone());
            SendLinkMail.Brand b = brand();
            // The unsubscribe link's scope matches the filter each kind passed: REMINDERS for
            // reminder and live mails, ALL for invitations and cancellations.
            CalendarMailOptOuts.Scope scope = kind == CalendarEmailTexts.Kind.REMINDER || kind == CalendarEmailTexts.Kind.LIVE
                    ? CalendarMailOptOuts.Scope.REMINDERS : CalendarMailOptOuts.Scope.ALL;
            // The chosen language is added to the opt-out link as the l parameter.
            String unsubscribe = optOuts.link(b.appBase(), invitee.getEmail(), scope) + "&l=" + lang;
            // With no organizer, the sender has null name and address and counts as unconfirmed.
            ReminderTexts.Sender sender = new ReminderTexts.Sender(organizer == null ? null : organizer.getName(),
                    organizer == null ? null : organizer.getEmail(), organizer != null && organizer.isConfirmed());
            ReminderTexts.Letter letter = CalendarEmailTexts.letter(new CalendarEmailTexts.Context(
                    kind, lang, event.getTitle(), event.getAgenda(), start, end, zone, own != null,
                    minutesBefore, joinUrl(event), sender, null, b, Map.of(), unsubscribe));
            // Insertion order is kept, so the payload keys appear in a fixed order.
            Map<String, String> payload = new LinkedHashMap<>();
            payload.put("template", CalendarEmailTexts.letterName(kind));
            payload.put("lang", lang);
            payload.put("subject", letter.subject());
            payload.put("body", letter.html());
            payload.put("text", letter.text());
            // Optional sender and unsubscribe fields are added only when the letter provides them.
            if (letter.fromName() != null) payload.put("fromName", letter.fromName());
            if (letter.replyTo() != null) payload.put("replyTo", letter.replyTo());
            if (letter.unsubscribeUrl() != null) payload.put("listUnsubscribe", letter.unsubscribeUrl());
            // Only the iTIP paths pass an ICS; the other paths queue with an empty attachment
            // list.
            return queue.enqueue(EmailType.CALENDAR, invitee.getUserId(), invitee.getEmail(), payload, clientId,
                    ics == null ? List.of() : List.of(ics));
        } catch (RuntimeException e) {
            // One unmailable recipient must not roll back the calendar change itself.
            log.warn("calendar mail not queued event={} kind={} err={}", event.getId(), kind, e.toString());
            // Null tells callers that nothing was queued.
            return null;
        }
    }

    private SendLinkMail.Brand brand() {
        // With no config bean or no resolved URL, a null base is passed to withApp.
        ExternalConfig c = config.getIfAvailable();
        String base = c == null ? null : c.getResolvedFrontendAppUrl();
        SendLinkMail.Brand b = brand.getIfAvailable();
        // Falls back to Brand.DEFAULT when no brand bean exists.
        return (b == null ? SendLinkMail.Brand.DEFAULT : b).withApp(base);
    }

    /** The room's invite (or enabled public) link on the frontend; null when it cannot be joined by link. */
    private String joinUrl(CalendarEvent event) {
        // Events without a room, or with a room that has since vanished or been deleted, get no
        // join link.
        LiveKitRoom room = event.getRoomId() == null ? null : rooms.findById(event.getRoomId()).orElse(null);
        if (room == null || room.isDeleted()) return null;
        String origin = brand().appBase();
        // An empty app base means no absolute link can be built.
        if (origin.isEmpty()) return null;
        // The invite slug wins; the public slug is used only when its link is enabled.
        if (room.getInviteSlug() != null) return origin + "/i/" + room.getInviteSlug();
        if (room.isPublicLinkEnabled() && room.getPublicSlug() != null) return origin + "/c/" + room.getPublicSlug();
        return null;
    }

    private static Duration length(CalendarEvent event) {
        // Stored end minus stored start, reused to shift the length onto any occurrence.
        return Duration.between(event.getStartAt().toInstant(), event.getEndAt().toInstant());
    }

    private static ZoneId zone(String id) {
        // Blank, null or unknown zone ids become null instead of throwing, so callers can fall
        // back.
        if (id == null || id.isBlank()) return null;
        try {
            return ZoneId.of(id.trim());
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * RFC 5545 / iTIP (RFC 5546) calendar object for the event, in UTC times; a timed series is
     * written in its own zone (TZID and VTIMEZONE), so its rule keeps the local time across DST.
     */
    static byte[] ics(CalendarEvent event, List<CalendarEventInvitee> all, User organizer, String method) {
        // Only a timed recurring series, or one instance of it (recurrenceId set), is written in
        // local time; all-day and single events stay in UTC.
        ZoneId local = event.isAllDay() || (event.getRecurrenceRule() == null && event.getRecurrenceId() == null)
                ? null : zone(event.getTimeZone());
        // Zones that normalize to a fixed offset, such as "UTC" or "+03:00", get no VTIMEZONE and
        // are written in UTC; a region id such as "Europe/Berlin" gets one.
        TimeZone tz = local == null || local.normalized() instanceof ZoneOffset ? null : CalendarRecurrence.icalZoneOf(local.getId());
        StringBuilder v = new StringBuilder();
        // Fixed header lines are short and written unfolded; every line that carries data goes
        // through fold.
        v.append("BEGIN:VCALENDAR\r\nPRODID:-//Layers//Calendar//EN\r\nVERSION:2.0\r\nCALSCALE:GREGORIAN\r\n")
                .append("METHOD:").append(method).append("\r\nBEGIN:VEVENT\r\n");
        fold(v, "UID:" + event.getCalendarUid());
        // A missing sequence is written as 0.
        fold(v, "SEQUENCE:" + (event.getCalendarSequence() == null ? 0 : event.getCalendarSequence()));
        // DTSTAMP is the time the object is generated, not the event's time.
        fold(v, "DTSTAMP:" + ICS_UTC.format(Instant.now()));
        // time() supplies either ":" or ";TZID=...", so no colon follows the property name here.
        if (event.getRecurrenceId() != null) fold(v, "RECURRENCE-ID" + time(event.getRecurrenceId(), tz));
        fold(v, "DTSTART" + time(event.getStartAt(), tz));
        fold(v, "DTEND" + time(event.getEndAt(), tz));
        // RRULE goes only on the master series, never on a single instance.
        if (event.getRecurrenceRule() != null && event.getRecurrenceId() == null) {
            fold(v, "RRULE:" + event.getRecurrenceRule());
        }
        fold(v, "SUMMARY:" + text(event.getTitle()));
        if (event.getAgenda() != null && !event.getAgenda().isBlank()) fold(v, "DESCRIPTION:" + text(event.getAgenda()));
        if (organizer != null && organizer.getEmail() != null) {
            fold(v, "ORGANIZER;CN=" + param(organizer.getName()) + ":mailto:" + organizer.getEmail().trim());
        }
        for (CalendarEventInvitee i : all == null ? List.<CalendarEventInvitee>of() : all) {
            // Address-less entries are skipped, and the organizer appears only in the ORGANIZER
            // line.
            if (i.getEmail() == null || i.getEmail().isBlank() || i.getRole() == CalendarInviteeRole.ORGANIZER) continue;
            String role = i.getRole() == CalendarInviteeRole.OPTIONAL ? "OPT-PARTICIPANT" : "REQ-PARTICIPANT";
            // Underscores in the response name become hyphens to form PARTSTAT tokens; no response
            // yet gives NEEDS-ACTION.
            String partstat = i.getResponse() == null ? "NEEDS-ACTION" : i.getResponse().name().replace('_', '-');
            fold(v, "ATTENDEE;CN=" + param(i.getDisplayName() == null ? i.getEmail() : i.getDisplayName())
                    + ";ROLE=" + role + ";PARTSTAT=" + partstat + ";RSVP=TRUE:mailto:" + i.getEmail().trim());
        }
        // CANCEL marks the event CANCELLED and every other method marks it CONFIRMED. The
        // VTIMEZONE block follows END:VEVENT only when a zone was chosen.
        v.append("CANCEL".equals(method) ? "STATUS:CANCELLED\r\n" : "STATUS:CONFIRMED\r\n")
                .append("END:VEVENT\r\n").append(tz == null ? "" : tz.getVTimeZone()).append("END:VCALENDAR\r\n");
        // Encoded as UTF-8, matching the charset declared in the attachment's content type.
        return v.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The value part of a time: ":" and UTC, or ";TZID=" and the local time in the zone. */
    private static String time(Date at, TimeZone tz) {
        // For example, with tz Europe/Berlin, a start at 09:00 Berlin time is written
        // ";TZID=Europe/Berlin:" followed by the date and T090000, with no Z.
        return tz == null ? ":" + ICS_UTC.format(at.toInstant())
                : ";TZID=" + tz.getID() + ":" + ICS_LOCAL.withZone(tz.toZoneId()).format(at.toInstant());
    }

    /** TEXT value escaping (RFC 5545 §3.3.11). */
    private static String text(String value) {
        // The backslash is escaped first, so the backslashes added for ";" and "," are not
        // doubled. CRLF is replaced before lone CR or LF, so it becomes one \n rather than two.
        return (value == null ? "" : value).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }

    /** A quoted parameter value; quotes and line breaks cannot appear inside one. */
    private static String param(String value) {
        // Quotes and CR/LF are removed rather than escaped; null becomes an empty quoted value.
        return "\"" + (value == null ? "" : value.replaceAll("[\"\\r\\n]", "")) + "\"";
    }

    /** Folds a content line at 75 octets without splitting a UTF-8 character. */
    private static void fold(StringBuilder out, String line) {
        // Counts UTF-8 octets per code point, so a multi-byte character, or a surrogate pair read
        // through codePointAt, is never split across lines.
        int octets = 0;
        int limit = 75;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            // For example, an 80-character ASCII line gives 75 characters, then a break, then the
            // remaining 5.
            if (octets + size > limit) {
                out.append("\r\n ");
                // The leading space of a continuation line counts as one octet, so continuation
                // lines carry at most 74 octets of content.
                octets = 1;
            }
            out.appendCodePoint(cp);
            octets += size;
            i += Character.charCount(cp);
        }
        out.append("\r\n");
    }
}
