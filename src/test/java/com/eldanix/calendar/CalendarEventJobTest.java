/*
 * Exercises the calendar over HTTP. Events are created with a workspace, a title and an ISO start
 * and end, then read back through the personal calendar, search and free/busy. Other tests cover
 * meeting rooms that refuse overlapping use, working hours, delegation, holidays per country, and
 * the mail round trip from account confirmation through invitation, RSVP and unsubscribe. Event
 * times come from day(), which fixes each event at a UTC hour a few days ahead. Each test uses its
 * own day offset and a freshly signed-up user, so calendar and free/busy counts see only that
 * test's events. Mail is found by polling MAIL.
 */
package com.eldanix.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Calendar: events with call rooms and invitees, the personal calendar, free/busy, rooms, delegation, RSVP by mail. */
class CalendarEventJobTest extends ServerJobTest {

    static {
        // Runs once when the class loads, so CalendarStubs.init has been called before the first
        // test method.
        CalendarStubs.init();
    }

    private String workspace(String token) throws Exception {
        return json(call("GET", "/v1/workspaces", token, null)).get(0).path("workspaceId").asText();
    }

    /**
     * Sends the event with end equal to start plus the given minutes. The body is a HashMap
     * because Map.of is immutable and the optional put would throw. meetingRoomIds is sent only
     * when rooms is non-null, so events without rooms carry no such key at all.
     */
    private HttpResponse<String> event(String token, String ws, String title, Instant start, int minutes, Object rooms) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("workspaceId", ws, "title", title,
                "startAt", start.toString(), "endAt", start.plus(minutes, ChronoUnit.MINUTES).toString()));
        if (rooms != null) body.put("meetingRoomIds", rooms);
        return call("POST", "/v1/calendar/events", token, body);
    }

    /**
     * Anchors to midnight UTC, then adds the hour. For example, at 14:37 UTC, day(3, 10) is 10:00
     * UTC three days later, whatever the current time of day.
     */
    private static Instant day(int plusDays, int hourUtc) {
        return Instant.now().plus(plusDays, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS).plus(hourUtc, ChronoUnit.HOURS);
    }

    @Test
    void organizerPlansAnEventThatShowsInCalendarsAndFreeBusy() throws Exception {
        String ann = signUp("Ann");
        String ws = workspace(ann);
        Instant start = day(3, 10);
        HttpResponse<String> created = event(ann, ws, "Standup", start, 30, null);
        assertEquals(200, created.statusCode(), created.body());
        String id = json(created).path("id").asText();
        // No rooms were passed, yet the new event already carries a roomId. textValue returns null
        // for a missing or non-text field, which this assertion catches.
        assertNotNull(json(created).path("roomId").textValue());

        HttpResponse<String> link = call("POST", "/v1/calendar/events/" + id + "/call-link", ann, null);
        assertEquals(200, link.statusCode(), link.body());
        assertTrue(json(link).path("path").asText().startsWith("/i/"));

        // The response is a JSON array with one entry per invitee added. It is read into a List to
        // count it: one outside email gives one entry.
        List<?> added = JSON.readValue(call("POST", "/v1/calendar/events/" + id + "/invitees", ann,
                Map.of("users", List.of(), "emails", List.of(Map.of("email", "outside-guest@example.org", "displayName", "Guest")))).body(), List.class);
        assertEquals(1, added.size());

        // The window runs from one day before to one day after the start. Ann is new, so exactly
        // one event is expected.
        JsonNode mine = json(call("GET", "/v1/me/calendar?from=" + start.minus(1, ChronoUnit.DAYS) + "&to=" + start.plus(1, ChronoUnit.DAYS), ann, null));
        assertEquals(1, mine.size());
        assertEquals("Standup", mine.get(0).path("title").asText());
        // The lower-case query "stand" still finds the title "Standup".
        assertEquals(1, json(call("GET", "/v1/me/calendar/search?q=stand", ann, null)).size());

        assertEquals("Daily", json(call("PATCH", "/v1/calendar/events/" + id, ann, Map.of("title", "Daily"))).path("title").asText());

        // Asks about Ann by her email over start minus 1 hour to start plus 2 hours, which covers
        // the 30-minute event. The interval shows the title after the PATCH.
        JsonNode busy = json(call("POST", "/v1/calendar/free-busy", ann, Map.of("emails", List.of(myEmail(ann)),
                "from", start.minus(1, ChronoUnit.HOURS).toString(), "to", start.plus(2, ChronoUnit.HOURS).toString())));
        assertEquals("BUSY", busy.get(0).path("overall").asText());
        assertEquals("Daily", busy.get(0).path("intervals").get(0).path("title").asText());

        // Cancelling sets cancelledAt but keeps the event. The DELETE that follows removes it and
        // answers 204 with no body.
        JsonNode cancelled = json(call("POST", "/v1/calendar/events/" + id + "/cancel", ann, Map.of("reasonCode", "OTHER")));
        assertFalse(cancelled.path("cancelledAt").isNull());
        assertEquals(204, call("DELETE", "/v1/calendar/events/" + id, ann, null).statusCode());
        // an inverted time range is refused
        HttpResponse<String> bad = call("POST", "/v1/calendar/events", ann, Map.of("workspaceId", ws, "title", "Bad",
                "startAt", start.toString(), "endAt", start.minus(1, ChronoUnit.HOURS).toString()));
        assertEquals(400, bad.statusCode());
        assertEquals("TIME_RANGE_INVALID", json(bad).path("code").asText());
    }

    /**
     * The current user's email from /v1/me, used for free/busy and delegation lookups.
     */
    private String myEmail(String token) throws Exception {
        return json(call("GET", "/v1/me", token, null)).path("email").asText();
    }

    @Test
    void meetingRoomIsBookedOnceAndWorkingHoursAndDelegationsAreKept() throws Exception {
        String ann = signUp("Rooms");
        String bob = signUp("Delegate");
        String ws = workspace(ann);
        HttpResponse<String> room = call("POST", "/v1/calendar/meeting-rooms", ann, Map.of("workspaceId", ws, "name", "Blue", "capacity", 6));
        assertEquals(200, room.statusCode(), room.body());
        String roomId = json(room).path("id").asText();
        Instant start = day(4, 11);
        assertEquals(200, event(ann, ws, "Planning", start, 60, List.of(roomId)).statusCode());
        // The clash starts 30 minutes into the 60-minute Planning, for example 11:30 to 12:30
        // against 11:00 to 12:00, in the same room, so it is refused with 409 MEETING_ROOM_BUSY.
        HttpResponse<String> clash = event(ann, ws, "Clash", start.plus(30, ChronoUnit.MINUTES), 60, List.of(roomId));
        assertEquals(409, clash.statusCode());
        assertEquals("MEETING_ROOM_BUSY", json(clash).path("code").asText());
        // Over Planning's hour the room created here is booked, and no other room is reported free
        // either, so the list is empty.
        JsonNode free = json(call("GET", "/v1/calendar/meeting-rooms/free?workspaceId=" + ws + "&startAt=" + start
                + "&endAt=" + start.plus(1, ChronoUnit.HOURS), ann, null));
        assertEquals(0, free.size());

        // Saving explicit days and times marks the hours as custom.
        JsonNode hours = json(call("PUT", "/v1/me/working-hours", ann, Map.of("workingDays", List.of("MONDAY", "TUESDAY"), "startTime", "10:00", "endTime", "16:00")));
        assertTrue(hours.path("custom").asBoolean());
        // An end before the start gives 400. The GET that follows still shows 10:00, so a refused
        // update leaves the stored hours as they were.
        HttpResponse<String> inverted = call("PUT", "/v1/me/working-hours", ann, Map.of("workingDays", List.of("MONDAY"), "startTime", "17:00", "endTime", "16:00"));
        assertEquals(400, inverted.statusCode());
        assertEquals("10:00", json(call("GET", "/v1/me/working-hours", ann, null)).path("startTime").asText());

        // Bob may not create for Ann until she delegates to him
        String annId = CalendarStubs.userId(ann);
        // onBehalfOf carries Ann's user id. Only the NOT_DELEGATED code is checked, not the
        // status.
        Map<String, Object> onBehalf = new HashMap<>(Map.of("workspaceId", ws, "title", "For Ann",
                "startAt", start.plus(3, ChronoUnit.HOURS).toString(), "endAt", start.plus(4, ChronoUnit.HOURS).toString(), "onBehalfOf", annId));
        HttpResponse<String> refused = call("POST", "/v1/calendar/events", bob, onBehalf);
        assertEquals("NOT_DELEGATED", json(refused).path("code").asText());
        // The delegation is granted by the delegate's email with MANAGE access, and Bob then sees
        // exactly one entry under received.
        HttpResponse<String> granted = call("POST", "/v1/calendar/delegations", ann, Map.of("delegateEmail", myEmail(bob), "accessLevel", "MANAGE"));
        assertEquals(200, granted.statusCode(), granted.body());
        assertEquals(1, json(call("GET", "/v1/calendar/delegations", bob, null)).path("received").size());
    }

    @Test
    void holidaysAreListedPerCountry() throws Exception {
        String ann = signUp("Holidays");
        JsonNode countries = json(call("GET", "/v1/calendar/holidays/countries", ann, null));
        assertTrue(countries.path("available").toString().contains("\"RU\""));
        // The lower-case country code is accepted, and the one-month window holds exactly one
        // holiday. The next call swaps from and to and is refused with 400.
        JsonNode days = json(call("GET", "/v1/calendar/holidays?country=ru&from=2027-06-01&to=2027-06-30", ann, null));
        assertEquals(1, days.size());
        assertEquals("2027-06-12", days.get(0).path("date").asText());
        assertEquals(400, call("GET", "/v1/calendar/holidays?country=RU&from=2027-06-30&to=2027-06-01", ann, null).statusCode());
    }

    @Test
    void confirmedOrganizerMailsTheInvitationAndTheGuestAnswers() throws Exception {
        // Eight random hex characters make the address unused on each run, so older mail cannot
        // match.
        String email = "organizer-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        HttpResponse<String> reg = call("POST", "/v1/register", null, Map.of("email", email, "password", "Secret#Pass123", "name", "Olga"));
        String olga = json(reg).path("accessToken").asText();
        // The link is found by its uuid= parameter. The regex then takes the 36-character UUID,
        // and the GET confirms the account before any invitee is added.
        String confirmLink = waitForMail(email, "uuid=");
        Matcher m = Pattern.compile("uuid=([0-9a-fA-F-]{36})").matcher(confirmLink);
        assertTrue(m.find(), confirmLink);
        call("GET", "/v1/confirm?uuid=" + m.group(1), null, null);

        String guest = "rsvp-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        String id = json(event(olga, workspace(olga), "Budget review", day(5, 9), 45, null)).path("id").asText();
        JsonNode added = json(call("POST", "/v1/calendar/events/" + id + "/invitees", olga,
                Map.of("users", List.of(), "emails", List.of(Map.of("email", guest, "displayName", "Gus")))));
        // invitationHeld is false, so the invitation goes out at once. The wait below then finds
        // an iCalendar REQUEST in the mail.
        assertFalse(added.get(0).path("invitationHeld").asBoolean());
        String invite = waitForMail(guest, "Budget review");
        assertTrue(invite.contains("BEGIN:VCALENDAR") && invite.contains("METHOD:REQUEST"), invite);

        // The token is read from the database. The first answer is accepted, a second answer to
        // the same token gives INVITEE_ALREADY_RESPONDED, and an unknown token gives
        // RSVP_TOKEN_EXPIRED.
        String rsvp = rsvpToken(id, guest);
        HttpResponse<String> answered = call("POST", "/v1/public/calendar/rsvp/" + rsvp, null, Map.of("response", "ACCEPTED"));
        assertEquals(200, answered.statusCode(), answered.body());
        assertEquals("ACCEPTED", json(answered).path("response").asText());
        HttpResponse<String> again = call("POST", "/v1/public/calendar/rsvp/" + rsvp, null, Map.of("response", "DECLINED"));
        assertEquals("INVITEE_ALREADY_RESPONDED", json(again).path("code").asText());
        assertEquals("RSVP_TOKEN_EXPIRED", json(call("POST", "/v1/public/calendar/rsvp/unknown", null, Map.of("response", "ACCEPTED"))).path("code").asText());
        JsonNode invitees = json(call("GET", "/v1/calendar/events/" + id + "/invitees", olga, null));
        assertEquals("ACCEPTED", invitees.get(0).path("response").asText());

        // the letter's unsubscribe link stops further meeting mail to the guest
        Matcher u = Pattern.compile("/v1/public/calendar-mail/unsubscribe\\?t=([0-9a-f]{64}\\.ALL\\.[A-Za-z0-9_-]+)").matcher(invite);
        // The token's shape is 64 lower-case hex characters, the literal .ALL., then a URL-safe
        // tail, all taken from the invitation text.
        assertTrue(u.find(), invite);
        HttpResponse<String> page = call("GET", "/v1/public/calendar-mail/unsubscribe?t=" + u.group(1), null, null);
        assertEquals(200, page.statusCode());
        // Adding one character turns a 200 into a 404, so the token is checked whole. The GET only
        // shows the page; the POST then performs the unsubscribe.
        assertEquals(404, call("GET", "/v1/public/calendar-mail/unsubscribe?t=" + u.group(1) + "x", null, null).statusCode());
        assertEquals(200, call("POST", "/v1/public/calendar-mail/unsubscribe?t=" + u.group(1), null, null).statusCode());
        // Counts the guest's mail, then invites the guest and a fresh address to a new event. Mail
        // reaching the fresh address shows that sending has run, and after one more second the
        // guest's count must not have grown.
        int before = MAIL.getReceivedMessagesForDomain(guest).length;
        String next = json(event(olga, workspace(olga), "Second review", day(6, 9), 45, null)).path("id").asText();
        String other = "rsvp2-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        call("POST", "/v1/calendar/events/" + next + "/invitees", olga, Map.of("users", List.of(), "emails",
                List.of(Map.of("email", guest, "displayName", "Gus"), Map.of("email", other, "displayName", "Ola"))));
        waitForMail(other, "Second review");
        Thread.sleep(1000);
        assertEquals(before, MAIL.getReceivedMessagesForDomain(guest).length);
    }

    /** The decoded text of the first mail to {@code to} that contains {@code needle}. */
    private String waitForMail(String to, String needle) throws Exception {
        // Polls up to 120 times, 500 ms apart, so about 60 seconds. It returns the first decoded
        // message containing the needle and fails with AssertionError if none arrives.
        for (int i = 0; i < 120; i++) {
            for (MimeMessage msg : MAIL.getReceivedMessagesForDomain(to)) {
                String text = CalendarStubs.mailText(msg);
                if (text.contains(needle)) return text;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no mail to " + to + " with " + needle);
    }

    /** The invitee's answer token; it reaches the guest outside this program, so it is read from the database. */
    private static String rsvpToken(String eventId, String email) throws Exception {
        // Connection settings come from LAYERS_TEST_DB_URL, LAYERS_TEST_DB_USERNAME and
        // LAYERS_TEST_DB_PASSWORD, with local defaults. The row is looked up by event id and
        // email, and the test fails if no invitee row exists.
        String url = System.getenv().getOrDefault("LAYERS_TEST_DB_URL", "jdbc:postgresql://localhost:5432/layers_test");
        try (Connection c = DriverManager.getConnection(url, System.getenv().getOrDefault("LAYERS_TEST_DB_USERNAME", "layers"),
                System.getenv().getOrDefault("LAYERS_TEST_DB_PASSWORD", "layers"));
             PreparedStatement ps = c.prepareStatement("select rsvp_token from calendar_event_invitees where event_id = ? and email = ?")) {
            ps.setString(1, eventId);
            ps.setString(2, email);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1);
            }
        }
    }
}
