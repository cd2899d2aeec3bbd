/*
 * Turns the iCalendar text attached to a mailbox message into a Parsed record and applies its
 * first VEVENT. REQUEST and CANCEL insert or update one invitation row per account and calendar
 * UID. A CANCEL sent by the organizer also cancels the internal event with that UID. A REPLY
 * updates one invitee's status on the internal event. respond works the other way: it rewrites the
 * stored raw ICS into a REPLY for the account's own attendee and queues it to the organizer.
 * Message order is decided by SEQUENCE, and DTSTAMP breaks ties between replies.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxCalendarInvitation;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxCalendarInvitationRepository;
import com.eldanix.model.EmailType;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEventInvitee;
import com.eldanix.model.calendar.CalendarInviteeResponse;
import com.eldanix.repository.CalendarEventInviteeRepository;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.EmailDeliveryQueueService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.ProdId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Parses iTIP calendar payloads of mailbox messages (first VEVENT only), applies REQUEST, CANCEL
 * and REPLY, and builds REPLY responses to received invitations.
 */
@Service
@Profile("server")
public class MailboxItipService {
    private static final Logger log = LoggerFactory.getLogger(MailboxItipService.class);
    /**
     * Written into every generated REPLY in place of whatever PRODID the received calendar
     * carried.
     */
    private static final String PRODID = "-//Layers//Mail iTIP//RU";
    /**
     * Built once when the class initializes; a missing or unreadable resource throws
     * IllegalStateException from the initializer, so the class cannot be loaded at all. zone()
     * consults it for TZID names the JVM does not know.
     */
    static final Map<String, String> WINDOWS_ZONES = loadWindowsZones();

    /**
     * Holds one row per account and calendar UID; applyInvitation creates and updates rows, and
     * respond answers them.
     */
    private final MailboxCalendarInvitationRepository invitations;
    private final CalendarEventRepository events;
    private final CalendarEventInviteeRepository invitees;
    private final EmailDeliveryQueueService queue;
    private final MailboxAccountRepository accounts;
    private final UserRepository users;

    private static Map<String, String> loadWindowsZones() {
        var table = new Properties();
        try (var in = MailboxItipService.class
                .getResourceAsStream("/mailbox/windows-zones.properties")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so the check turns that case into the same startup failure as a read error.
            if (in == null) throw new IllegalStateException("нет mailbox/windows-zones.properties");
            // An explicit UTF-8 reader is used because Properties.load on a bare stream would
            // decode the file as ISO-8859-1.
            table.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("mailbox/windows-zones.properties не читается", e);
        }
        var zones = new HashMap<String, String>();
        // Properties holds Object keys and values; copying through a typed HashMap gives String
        // entries, and Map.copyOf then makes the result unmodifiable.
        table.forEach((k, v) -> zones.put((String) k, (String) v));
        return Map.copyOf(zones);
    }

    public MailboxItipService(
            MailboxCalendarInvitationRepository invitations,
            CalendarEventRepository events,
            CalendarEventInviteeRepository invitees,
            EmailDeliveryQueueService queue,
            MailboxAccountRepository accounts,
            UserRepository users
    ) {
        this.invitations = invitations;
        this.events = events;
        this.invitees = invitees;
        this.queue = queue;
        this.accounts = accounts;
        this.users = users;
    }

    @Transactional
    public boolean process(
            MailboxAccount account,
            MailboxMessage message,
            List<MailboxResponses.Address> messageSenders
    ) {
        // A null or blank payload means the message has no calendar part, so nothing is parsed or
        // recorded.
        if (message.getCalendarPayload() == null || message.getCalendarPayload().isBlank()) return false;
        Parsed parsed;
        try {
            // Contain parser failures: a calendar-shaped payload that fails strict parsing must not
            // abort MIME/mailbox storage. The message is stored and the body is readable; only the
            // invitation card is omitted (calendarMethod/calendarUid stay null). The underlying
            // parser failure, when present, is logged as the reason.
            parsed = parse(message.getCalendarPayload());
        } catch (MailboxException noninvitation) {
            log.warn(
                    "Приглашение не разобрано, письмо оставлено без карточки встречи. messageId={} причина={}",
                    message.getId(),
                    noninvitation.getCause() == null
                            ? noninvitation.getMessage()
                            : noninvitation.getCause().toString());
            return false;
        }
        // Both fields are set before the method filter below. A message whose METHOD is, for
        // example, PUBLISH still records its method and UID, even though no invitation or event
        // changes.
        message.setCalendarMethod(parsed.method());
        message.setCalendarUid(parsed.uid());
        if ("REPLY".equals(parsed.method())) return applyReply(parsed, messageSenders);
        // parse has already upper-cased the method, so a payload with METHOD:request reaches this
        // branch as REQUEST.
        if (!"REQUEST".equals(parsed.method()) && !"CANCEL".equals(parsed.method())) return false;
        boolean applied = applyInvitation(account, message, parsed);
        // A newer CANCEL from the event's organizer must move the internal event too; a stale CANCEL
        // or one from anyone else changes nothing.
        if (applied && "CANCEL".equals(parsed.method())) applyInternalCancel(parsed, messageSenders);
        // true means a REQUEST or CANCEL was recognised, even when applyInvitation rejected it as
        // stale and nothing was stored.
        return true;
    }

    @Transactional
    public MailboxCalendarInvitation respond(
            UUID userId,
            UUID invitationId,
            CalendarInviteeResponse response
    ) {
        // NEEDS_ACTION is refused here because partStat has no mapping for it and it is not an
        // answer the user can send.
        if (response == null || response == CalendarInviteeResponse.NEEDS_ACTION) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_RESPONSE_INVALID);
        }
        // The lookup is keyed by both the invitation id and the user, so another user's invitation
        // reads as not found rather than forbidden.
        var invitation = invitations.findByIdAndUserId(invitationId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // Once a CANCEL has been applied the invitation cannot be answered; a later REQUEST with a
        // higher SEQUENCE clears this in applyInvitation.
        if (invitation.getCancelledAt() != null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_RESPONSE_INVALID);
        }
        // The owning account must belong to the same user; a mismatch reads the same as a missing
        // account.
        var account = accounts.findById(invitation.getAccountId())
                .filter(value -> userId.equals(value.getUserId()))
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
        MailboxAccountService.requireConnected(account);
        String organizer = invitation.getOrganizerEmail();
        if (organizer == null || !organizer.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
        }
        // Repeating the stored answer returns the row as it is: nothing is queued, and updatedAt
        // is not touched.
        if (invitation.getResponse() == response) return invitation;
        // buildReply fails when the account's address is not among the attendees; that happens
        // before enqueue, so nothing is queued and the stored response stays unchanged.
        var reply = buildReply(invitation.getRawIcs(), response, account.getEmail());
        queue.enqueue(
                EmailType.CALENDAR,
                null,
                organizer,
                Map.of(
                        "subject", "Re: " + Objects.toString(invitation.getTitle(), "Calendar invitation"),
                        "body", "Calendar response attached.",
                        "calendarOperation", "REPLY",
                        "calendarUid", invitation.getCalendarUid()
                ),
                // Include the local update timestamp so correcting RSVP after an earlier send cannot
                // be suppressed by the delivery idempotency key.
                "mailbox-itip-reply:" + invitation.getId()
                        + ":" + invitation.getCalendarSequence()
                        + ":" + response
                        + ":" + (invitation.getUpdatedAt() == null ? 0 : invitation.getUpdatedAt().getTime()),
                List.of(EmailDeliveryQueueService.Attachment.inline(
                        "reply.ics",
                        "text/calendar; charset=UTF-8; method=REPLY",
                        reply.getBytes(StandardCharsets.UTF_8))),
                invitation.getAccountId());
        // updatedAt changes only after the idempotency key has been built from the previous value,
        // so the next change of answer produces a different key.
        invitation.setResponse(response);
        invitation.setUpdatedAt(new Date());
        return invitations.save(invitation);
    }

    /** REPLY применяется к строке участника внутреннего события с тем же UID.
     *  Возвращает, был ли статус участника обновлён.
     *
     *  Принимаем ответ ТОЛЬКО если он пришёл от ТОГО участника, чей email указан в самом REPLY-ICS.
     *  Без проверки отправителя кто угодно, зная/угадав calendarUid, мог бы
     *  проставить статус участнику (спуфинг RSVP). */
    private boolean applyReply(Parsed parsed, List<MailboxResponses.Address> messageSenders) {
        // The internal event is found by UID alone, without regard to the receiving account.
        var event = events.findByCalendarUid(parsed.uid()).orElse(null);
        if (event == null) return false;
        // Sender addresses are trimmed and lower-cased to match the form mailto() gives attendee
        // emails, so the set lookup below is case-insensitive.
        var senderEmails = new HashSet<String>();
        if (messageSenders != null) {
            for (MailboxResponses.Address sender : messageSenders) {
                if (sender != null && sender.email() != null) {
                    senderEmails.add(sender.email().trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        // Without any sender address nothing can be matched, so the reply is ignored.
        if (senderEmails.isEmpty()) return false;
        // The loop stops after the first invitee it updates, so a REPLY listing several of the
        // sender's addresses changes at most one row.
        for (AttendeeState attendee : parsed.attendees) {
            // Attendees without an address, or whose PARTSTAT was missing or unrecognised
            // (response() gave null), are skipped.
            if (attendee.email() == null || attendee.response() == null) continue;
            // Привязка «отправитель = заявленный участник».
            if (!senderEmails.contains(attendee.email())) continue;
            var invitee = invitees.findByEventIdAndEmailIgnoreCase(event.getId(), attendee.email())
                    .orElse(null);
            // A reply that is not newer than the one already applied skips only this attendee, and
            // the loop goes on to the next.
            if (invitee == null || !supersedes(invitee, parsed)) continue;
            invitee.setResponse(attendee.response());
            invitee.setRespondedAt(new Date());
            // Sequence and stamp are stored so that supersedes can rank the next reply against
            // this one.
            invitee.setReplySequence(parsed.sequence());
            invitee.setReplyStampAt(parsed.stamp() == null ? null : Date.from(parsed.stamp()));
            invitees.save(invitee);
            return true;
        }
        return false;
    }

    /** Последний ответ побеждает по SEQUENCE, ничья разрешается по DTSTAMP:
     *  older retry or re-parse must not overwrite a newer participant status. */
    private static boolean supersedes(CalendarEventInvitee invitee, Parsed parsed) {
        // Worked cases: with no stored sequence any reply wins. With a stored 2, an incoming 3
        // wins and an incoming 1 loses. With an equal 2, only a strictly later DTSTAMP wins, and a
        // missing stamp on either side loses.
        Integer applied = invitee.getReplySequence();
        if (applied == null) return true;
        if (parsed.sequence() != applied) return parsed.sequence() > applied;
        Date appliedStamp = invitee.getReplyStampAt();
        if (appliedStamp == null || parsed.stamp() == null) return false;
        return parsed.stamp().isAfter(appliedStamp.toInstant());
    }

    /** CANCEL приглашения отменяет и внутреннее событие с тем же UID: иначе
     *  приглашение было бы отменено, а событие в сетке осталось бы активным.
     *  Как и REPLY, принимается только от того, кто вправе: отправитель должен быть организатором события. */
    private void applyInternalCancel(Parsed parsed, List<MailboxResponses.Address> messageSenders) {
        events.findByCalendarUid(parsed.uid()).ifPresent(event -> {
            // An event that is already cancelled keeps its first cancellation time and reason.
            if (event.getCancelledAt() != null) return;
            // Привязка «отправитель = организатор события».
            String organizer = event.getScheduledBy() == null ? null
                    : users.findById(event.getScheduledBy()).map(User::getEmail).orElse(null);
            // Addresses are compared trimmed and ignoring case, and any one sender matching the
            // organizer is enough.
            if (organizer == null || messageSenders == null || messageSenders.stream().noneMatch(sender ->
                    sender != null && sender.email() != null && sender.email().trim().equalsIgnoreCase(organizer.trim()))) return;
            // Устаревший CANCEL (меньший SEQUENCE) событие не трогает.
            if (parsed.sequence() < event.getCalendarSequence()) return;
            event.setCancelledAt(new Date());
            event.setCancelReasonCode("EXTERNAL_CANCEL");
            // The check above guarantees parsed.sequence() is at least the stored value, so this
            // stores the CANCEL's sequence. For example, stored 2 and CANCEL 4 gives 4.
            event.setCalendarSequence(Math.max(event.getCalendarSequence(), parsed.sequence()));
            event.setUpdatedAt(new Date());
            events.save(event);
        });
    }

    private boolean applyInvitation(
            MailboxAccount account,
            MailboxMessage message,
            Parsed parsed
    ) {
        // A new row is only built in memory here; it is stored by the save at the end, and only if
        // the sequence check passes.
        var invitation = invitations.findByAccountIdAndCalendarUid(account.getId(), parsed.uid())
                .orElseGet(() -> MailboxCalendarInvitation.builder()
                        .id(UUID.randomUUID())
                        .userId(account.getUserId())
                        .accountId(account.getId())
                        .calendarUid(parsed.uid())
                        .createdAt(new Date())
                        .build());
        // Only a strictly lower SEQUENCE is rejected. A re-delivered message with the same
        // SEQUENCE overwrites the stored fields again.
        if (invitation.getCalendarSequence() != null &&
                invitation.getCalendarSequence() > parsed.sequence()) return false;
        // Captured before it is overwritten, because un-cancelling below depends on the old value.
        Integer previousSequence = invitation.getCalendarSequence();
        invitation.setMessageId(message.getId());
        invitation.setCalendarMethod(parsed.method());
        invitation.setCalendarSequence(parsed.sequence());
        invitation.setTitle(parsed.title());
        // Start and end are overwritten only when present, so a CANCEL without DTSTART keeps the
        // times stored from the REQUEST.
        if (parsed.start() != null) invitation.setStartAt(Date.from(parsed.start()));
        if (parsed.end() != null) invitation.setEndAt(Date.from(parsed.end()));
        invitation.setOrganizerEmail(parsed.organizerEmail());
        invitation.setOrganizerName(parsed.organizerName());
        invitation.setLocation(parsed.location());
        // This stored text is what buildReply later rewrites when the user answers.
        invitation.setRawIcs(message.getCalendarPayload());
        invitation.setUpdatedAt(new Date());
        // Example: after a CANCEL at SEQUENCE 2, a REQUEST at 3 clears the cancellation. A REQUEST
        // at 2 leaves it cancelled, and so does a first-seen REQUEST, whose previous sequence is
        // null.
        if ("CANCEL".equals(parsed.method())) invitation.setCancelledAt(new Date());
        else if (previousSequence != null && parsed.sequence() > previousSequence)
            invitation.setCancelledAt(null);
        invitations.save(invitation);
        return true;
    }

    String buildReply(
            String rawIcs,
            CalendarInviteeResponse response,
            String attendeeEmail
    ) {
        try {
            var calendar = new CalendarBuilder()
                    .build(new ByteArrayInputStream(rawIcs.getBytes(StandardCharsets.UTF_8)));
            // Only the first VEVENT is answered; a calendar without one is rejected.
            var event = (VEvent) calendar.getComponent(Component.VEVENT);
            if (event == null) throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
            // Attendees are compared by their whole calendar address as a string, ignoring case,
            // against "mailto:" plus the trimmed account email.
            String expected = "mailto:" + attendeeEmail.trim();
            boolean found = false;
            // Iterates over a copy because non-matching attendees are removed from the event's own
            // property list inside the loop.
            for (var property : new ArrayList<>(event.getProperties(Property.ATTENDEE))) {
                if (property instanceof Attendee attendee) {
                    String value = attendee.getCalAddress() == null
                            ? null
                            : attendee.getCalAddress().toString();
                    if (value != null && value.equalsIgnoreCase(expected)) {
                        ParameterList parameters = attendee.getParameters();
                        // Each known PARTSTAT value is removed in turn, so that only the answer
                        // added next remains; the attendee's other parameters are kept.
                        parameters.remove(PartStat.ACCEPTED);
                        parameters.remove(PartStat.DECLINED);
                        parameters.remove(PartStat.TENTATIVE);
                        parameters.remove(PartStat.NEEDS_ACTION);
                        parameters.add(partStat(response));
                        found = true;
                    } else {
                        // Every other attendee is dropped, so the REPLY speaks only for this
                        // account.
                        event.getProperties().remove(property);
                    }
                }
            }
            // No attendee matched the account address, so there is no one to answer for.
            if (!found) throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
            // Ответ получает свежий DTSTAMP, а календарь — собственные PRODID и METHOD:REPLY.
            // Унаследованные значения удаляются, чтобы не задвоить свойства.
            var existingStamp = event.getProperties().getProperty(Property.DTSTAMP);
            if (existingStamp != null) event.getProperties().remove(existingStamp);
            event.getProperties().add(new DtStamp());
            var existingProdId = calendar.getProperties().getProperty(Property.PRODID);
            if (existingProdId != null) calendar.getProperties().remove(existingProdId);
            calendar.getProperties().add(new ProdId(PRODID));
            var existingMethod = calendar.getProperties().getProperty(Property.METHOD);
            if (existingMethod != null) calendar.getProperties().remove(existingMethod);
            calendar.getProperties().add(Method.REPLY);
            return calendar.toString();
        } catch (MailboxException e) {
            // Errors already typed as MailboxException pass through unchanged; any other failure,
            // such as a parse error, is wrapped with its cause under MAILBOX_CALENDAR_INVALID.
            throw e;
        } catch (Exception e) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID, e);
        }
    }

    private static PartStat partStat(CalendarInviteeResponse response) {
        // NEEDS_ACTION and any other value fall to default and are rejected as an invalid
        // response.
        return switch (response) {
            case ACCEPTED -> PartStat.ACCEPTED;
            case DECLINED -> PartStat.DECLINED;
            case TENTATIVE -> PartStat.TENTATIVE;
            default -> throw new MailboxException(MailboxErrorCode.MAILBOX_RESPONSE_INVALID);
        };
    }

    Parsed parse(String raw) {
        try {
            var calendar = new CalendarBuilder()
                    .build(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
            var event = (VEvent) calendar.getComponent(Component.VEVENT);
            if (event == null) throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
            // METHOD is read at calendar level and UID at event level; a missing value of either
            // makes the payload invalid below.
            var method = value(calendar.getProperties().getProperty(Property.METHOD));
            var uid = value(event.getProperties().getProperty(Property.UID));
            var start = propertyLine(event, Property.DTSTART);
            // DTEND may be absent: the end then follows from DURATION or from DTSTART.
            Property endProperty = event.getEndDate();
            // The end is kept as a whole serialized property line, in the same form propertyLine
            // gives, so date() can read its TZID parameter.
            var end = endProperty == null ? null : endProperty.toString().trim();
            // Only REQUEST needs both start and end; CANCEL and REPLY need just a method and a
            // UID.
            if (method == null || uid == null
                    || ("REQUEST".equalsIgnoreCase(method) && (start == null || end == null)))
                throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
            var attendees = new ArrayList<AttendeeState>();
            for (var attendee : event.getProperties(Property.ATTENDEE)) {
                // PARTSTAT is read from the attendee's serialized text by the parameter regex, not
                // through ical4j's parameter objects.
                String line = attendee.toString();
                attendees.add(new AttendeeState(mailto(value(attendee)), response(parameter(line, "PARTSTAT"))));
            }
            var organizerLine = propertyLine(event, Property.ORGANIZER);
            var stamp = propertyLine(event, Property.DTSTAMP);
            // The method is stored upper-cased, and SEQUENCE becomes 0 when it is absent or not a
            // number. The organizer address comes from the text after the first colon, and CN has
            // its surrounding quotes removed.
            return new Parsed(
                    method.toUpperCase(Locale.ROOT),
                    uid,
                    integer(value(event.getProperties().getProperty(Property.SEQUENCE))),
                    stamp == null ? null : date(stamp, event.getProperties().getProperty(Property.DTSTAMP)),
                    value(event.getProperties().getProperty(Property.SUMMARY)),
                    start == null ? null : date(start, event.getProperties().getProperty(Property.DTSTART)),
                    end == null ? null : date(end, endProperty),
                    mailto(propertyValue(organizerLine)),
                    unquote(parameter(organizerLine, "CN")),
                    value(event.getProperties().getProperty(Property.LOCATION)),
                    List.copyOf(attendees));
        } catch (MailboxException e) {
            throw e;
        } catch (Exception e) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID, e);
        }
    }

    private static String propertyLine(VEvent event, String name) {
        var property = event.getProperties().getProperty(name);
        // trim drops surrounding whitespace, such as a line ending, from the serialized property
        // text.
        return property == null ? null : property.toString().trim();
    }

    private static String value(Property property) {
        return property == null ? null : property.getValue();
    }

    private static String propertyValue(String line) {
        if (line == null) return null;
        // The first colon separates parameters from the value. For example,
        // "ORGANIZER;CN=Host:MAILTO:host" gives "MAILTO:host".
        int separator = line.indexOf(':');
        return separator < 0 ? null : line.substring(separator + 1).trim();
    }

    private static String parameter(String line, String name) {
        if (line == null) return null;
        // The name must follow the start of the text or a semicolon, and the value runs up to the
        // next ';' or ':'. For example, parameter("ORGANIZER;CN=Host:MAILTO:host", "CN") gives
        // "Host".
        var matcher = Pattern.compile(
                "(?:^|;)" + name + "=([^;:]+)", Pattern.CASE_INSENSITIVE).matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String unquote(String value) {
        if (value == null) return null;
        // Removes exactly one pair of surrounding double quotes; a lone '"' of length 1 is
        // returned as it is.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1)
                : value;
    }

    private static String mailto(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // The prefix is matched ignoring case and removed, and the result is always lower-cased.
        // For example, "MAILTO:Host" gives "host", and a bare "Host" also gives "host".
        return trimmed.regionMatches(true, 0, "mailto:", 0, 7)
                ? trimmed.substring(7).toLowerCase(Locale.ROOT)
                : trimmed.toLowerCase(Locale.ROOT);
    }

    private static int integer(String value) {
        // Absent or non-numeric text yields 0, so a payload without SEQUENCE ranks as sequence 0.
        try { return value == null ? 0 : Integer.parseInt(value); }
        catch (NumberFormatException e) { return 0; }
    }

    private static CalendarInviteeResponse response(String value) {
        if (value == null) return null;
        // Hyphens become underscores before the enum lookup, so "needs-action" maps to
        // NEEDS_ACTION; an unknown name gives null, which applyReply skips.
        try { return CalendarInviteeResponse.valueOf(value.replace('-', '_').toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Decodes an iCalendar date or date-time value: all-day dates, UTC times, floating times
     * (treated as UTC) and TZID-zoned times.
     */
    private static Instant date(String line, Property property) {
        // A line without a colon has no value to decode and makes the payload invalid.
        String value = propertyValue(line);
        if (value == null) throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
        String timezone = parameter(line, "TZID");
        // Eight digits mean an all-day value, which becomes midnight in the TZID zone. It falls
        // back to UTC when there is no TZID or the TZID cannot be resolved.
        if (value.matches("\\d{8}")) {
            ZoneId zone = timezone == null ? ZoneOffset.UTC : zone(timezone);
            if (zone == null) zone = ZoneOffset.UTC;
            return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE)
                    .atStartOfDay(zone).toInstant();
        }
        // A trailing Z marks a UTC time; the Z is removed before the fixed pattern is applied.
        if (value.endsWith("Z"))
            return LocalDateTime.parse(value.substring(0, value.length() - 1), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).toInstant(ZoneOffset.UTC);
        // A floating time without TZID is read as UTC, as the method's own comment states.
        if (timezone == null)
            return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).toInstant(ZoneOffset.UTC);
        // A TZID unknown to the JVM is resolved first by the date ical4j computed from the payload's
        // VTIMEZONE, and only then by the Windows zone table.
        ZoneId known = ianaZone(timezone);
        if (known == null) {
            // DateProperty's own date is used only when it carries a time zone, which ical4j
            // resolves from the payload.
            if (property instanceof DateProperty dated
                    && dated.getTimeZone() != null
                    && dated.getDate() != null)
                return Instant.ofEpochMilli(dated.getDate().getTime());
            known = zone(timezone);
        }
        // A TZID that no source resolves makes the payload invalid instead of being guessed.
        if (known == null) throw new MailboxException(MailboxErrorCode.MAILBOX_CALENDAR_INVALID);
        // A local time that falls in a daylight-saving gap is moved forward by the gap length,
        // which is how LocalDateTime.atZone handles it.
        return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).atZone(known).toInstant();
    }

    /**
     * Resolves a TZID as an IANA id, then through the Windows zone table; returns null when neither
     * applies. Unmapped Windows/vendor names are never guessed.
     */
    static ZoneId zone(String timezone) {
        // timezone must be non-null, since trim is called on it; both callers pass a TZID that has
        // already been checked for null.
        ZoneId known = ianaZone(timezone);
        if (known != null) return known;
        var windows = WINDOWS_ZONES.get(unquote(timezone.trim()));
        // The table's value goes through ZoneId.of, so an entry that names an unknown zone throws
        // instead of returning null.
        return windows == null ? null : ZoneId.of(windows);
    }

    private static ZoneId ianaZone(String timezone) {
        // Unknown or malformed ids both raise DateTimeException and map to null; fixed offsets
        // such as "+03:00" are accepted as zones.
        try { return ZoneId.of(unquote(timezone.trim())); } catch (DateTimeException unknown) { return null; }
    }

    /**
     * sequence is 0 when the payload has none; stamp, start, end and the organizer fields may be
     * null, and attendees is an unmodifiable copy.
     */
    record Parsed(
            String method,
            String uid,
            int sequence,
            Instant stamp,
            String title,
            Instant start,
            Instant end,
            String organizerEmail,
            String organizerName,
            String location,
            List<AttendeeState> attendees
    ) {}

    /**
     * email is lower-cased without its mailto: prefix, and response is null when PARTSTAT was
     * missing or unrecognised.
     */
    record AttendeeState(String email, CalendarInviteeResponse response) {}
}
