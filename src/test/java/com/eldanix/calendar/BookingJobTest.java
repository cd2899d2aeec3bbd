/*
 * Drives booking end to end over HTTP: an owner opens all seven days for work, creates an offering
 * with themselves as staff, and then guests, or the owner on a guest's behalf, take slots from the
 * availability the server computes. Guest calls pass a null token and use the /v1/public paths,
 * while owner calls carry the owner's token. Every test signs up a fresh owner, so the first
 * workspace listed for that token is the one under test. The guest flow keeps a fixed order: list
 * slots, hold one, confirm it with a contact, then act through the returned manage token.
 */
package com.eldanix.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Booking: the owner offers a service, a guest holds, confirms, reschedules and cancels a slot; SMS notices. */
class BookingJobTest extends ServerJobTest {

    static {
        // Runs once when the class loads, so CalendarStubs.init has been called before any test
        // method here starts.
        CalendarStubs.init();
    }

    /**
     * Takes element 0 of the workspace list. A freshly signed-up user is expected to have at least
     * one workspace; if the list is empty, get(0) returns null and the path call throws.
     */
    private String workspace(String token) throws Exception {
        return json(call("GET", "/v1/workspaces", token, null)).get(0).path("workspaceId").asText();
    }

    /**
     * Creates the offering in UTC with the given length and slot step, then links the calling user
     * to it as staff. Both calls must return 200. The staff link uses the id that
     * CalendarStubs.userId gives for the token.
     */
    private String offering(String token, String ws, int minutes, int step) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("workspaceId", ws, "name", "Haircut",
                "durationMinutes", minutes, "slotStepMinutes", step, "timeZone", "UTC"));
        HttpResponse<String> r = call("POST", "/v1/booking/offerings", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String id = json(r).path("id").asText();
        assertEquals(200, call("POST", "/v1/booking/offerings/" + id + "/staff/" + CalendarStubs.userId(token), token, null).statusCode());
        return id;
    }

    /**
     * Working time becomes every day from 00:00 to 23:59, so slot queries on any weekday and at
     * nearly any hour fall inside the owner's hours.
     */
    private void allWeek(String token) throws Exception {
        assertEquals(200, call("PUT", "/v1/me/working-hours", token, Map.of("workingDays",
                List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"),
                "startTime", "00:00", "endTime", "23:59")).statusCode());
    }

    @Test
    void guestHoldsConfirmsReschedulesAndCancelsASlot() throws Exception {
        String owner = signUp("Barber");
        String ws = workspace(owner);
        allWeek(owner);
        String offering = offering(owner, ws, 30, 30);

        JsonNode listed = json(call("GET", "/v1/public/booking/" + ws + "/offerings", null, null));
        assertEquals("Haircut", listed.get(0).path("name").asText());
        assertEquals("Barber", listed.get(0).path("staff").get(0).path("name").asText());

        // The start of the UTC day two days ahead. For example, at 15:20 on a Tuesday this is
        // Thursday 00:00, and the 24-hour window to Friday 00:00 lies wholly in the future.
        // Instant.toString gives the ISO form that is pasted straight into the query.
        Instant from = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);
        JsonNode slots = json(call("GET", "/v1/public/booking/slots?offeringId=" + offering + "&from=" + from
                + "&to=" + from.plus(1, ChronoUnit.DAYS), null, null));
        // At least two slots are needed because the second one is the target of the reschedule
        // further down.
        assertTrue(slots.size() >= 2, slots.toString());
        String first = slots.get(0).path("startAt").asText();
        String second = slots.get(1).path("startAt").asText();

        // A hold needs no login. The appointmentId it returns is the only handle that the confirm
        // step accepts.
        HttpResponse<String> hold = call("POST", "/v1/public/booking/hold", null, Map.of("offeringId", offering, "startAt", first));
        assertEquals(200, hold.statusCode(), hold.body());
        String appointment = json(hold).path("appointmentId").asText();
        // the held time is no longer offered, and a second guest is refused it
        JsonNode after = json(call("GET", "/v1/public/booking/slots?offeringId=" + offering + "&from=" + from
                + "&to=" + from.plus(1, ChronoUnit.DAYS), null, null));
        // The old second slot is now listed first. That holds only if slots are returned in start
        // order and the held time has been removed.
        assertEquals(second, after.get(0).path("startAt").asText());
        HttpResponse<String> taken = call("POST", "/v1/public/booking/hold", null, Map.of("offeringId", offering, "startAt", first));
        assertEquals(409, taken.statusCode());
        assertEquals("SLOT_TAKEN", json(taken).path("code").asText());

        // A name alone is refused with CONTACT_REQUIRED. The confirm that follows shows that an
        // email is enough contact.
        HttpResponse<String> noContact = call("POST", "/v1/public/booking/confirm", null,
                Map.of("appointmentId", appointment, "name", "Guest"));
        assertEquals(400, noContact.statusCode());
        assertEquals("CONTACT_REQUIRED", json(noContact).path("code").asText());

        HttpResponse<String> confirmed = call("POST", "/v1/public/booking/confirm", null,
                Map.of("appointmentId", appointment, "name", "Guest", "email", "guest-booking@example.org"));
        assertEquals(200, confirmed.statusCode(), confirmed.body());
        // From here on the manage token alone drives the view, reschedule and cancel calls, with
        // no login.
        String manage = json(confirmed).path("manageToken").asText();

        JsonNode view = json(call("GET", "/v1/public/booking/manage/" + manage, null, null));
        assertEquals("CONFIRMED", view.path("status").asText());
        assertEquals("Guest", view.path("customerName").asText());

        HttpResponse<String> moved = call("POST", "/v1/public/booking/manage/" + manage + "/reschedule", null, Map.of("startAt", second));
        assertEquals(200, moved.statusCode(), moved.body());
        // Both sides are parsed to Instant, so two different text forms of the same moment still
        // compare equal.
        assertEquals(Instant.parse(second), Instant.parse(json(moved).path("startAt").asText()));

        // Exactly one entry proves the reschedule moved the appointment and did not add a second
        // one.
        JsonNode schedule = json(call("GET", "/v1/booking/appointments?workspaceId=" + ws + "&from=" + from
                + "&to=" + from.plus(1, ChronoUnit.DAYS), owner, null));
        assertEquals(1, schedule.size());
        assertEquals("Guest", schedule.get(0).path("customerName").asText());

        JsonNode cancelled = json(call("POST", "/v1/public/booking/manage/" + manage + "/cancel", null, null));
        assertEquals("CANCELLED", cancelled.path("status").asText());
        // A token that was never issued gives 404 and not an empty view.
        assertEquals(404, call("GET", "/v1/public/booking/manage/not-a-token", null, null).statusCode());
    }

    @Test
    void staffBookingGetsAnSmsReminderTwoHoursAhead() throws Exception {
        String owner = signUp("Masseur");
        String ws = workspace(owner);
        allWeek(owner);
        String offering = offering(owner, ws, 15, 5);
        // a slot inside the reminder window [now+1h40m, now+2h)
        Instant from = Instant.now().plus(102, ChronoUnit.MINUTES);
        JsonNode slots = json(call("GET", "/v1/booking/slots?offeringId=" + offering + "&from=" + from
                + "&to=" + from.plus(15, ChronoUnit.MINUTES), owner, null));
        assertTrue(slots.size() > 0, slots.toString());
        // The suffix runs from 1000000 to 9999998, so each run books with a different number, and
        // messages kept from earlier runs are unlikely to match it.
        String phone = "+7999" + (1000000 + (int) (Math.random() * 8999999));
        HttpResponse<String> booked = call("POST", "/v1/booking/appointments", owner, Map.of("offeringId", offering,
                "startAt", slots.get(0).path("startAt").asText(), "name", "Dora", "phone", phone));
        assertEquals(200, booked.statusCode(), booked.body());
        String token = json(booked).path("manageToken").asText();

        String kept = "";
        // Polls up to 60 times, 500 ms apart, so about 30 seconds, until the messages read from
        // CalendarStubs.SMS_PORT contain the number. substring(1) drops the leading plus sign
        // before matching.
        for (int i = 0; i < 60 && !kept.contains(phone.substring(1)); i++) {
            Thread.sleep(500);
            kept = CalendarStubs.messages(CalendarStubs.SMS_PORT, false);
        }
        assertTrue(kept.contains(phone.substring(1)), kept);
        // The reminder must name the offering and carry the manage token, so the customer can act
        // on the booking from the text alone.
        assertTrue(kept.contains("Haircut") && kept.contains(token), kept);
    }

    @Test
    void anotherWorkspaceCannotReadOrChangeTheBooking() throws Exception {
        String owner = signUp("Dentist");
        String ws = workspace(owner);
        allWeek(owner);
        String offering = offering(owner, ws, 30, 30);
        Instant from = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);
        String window = "&from=" + from + "&to=" + from.plus(1, ChronoUnit.DAYS);
        JsonNode slots = json(call("GET", "/v1/booking/slots?offeringId=" + offering + window, owner, null));
        HttpResponse<String> booked = call("POST", "/v1/booking/appointments", owner, Map.of("offeringId", offering,
                "startAt", slots.get(0).path("startAt").asText(), "name", "Patient", "phone", "+79990000001"));
        assertEquals(200, booked.statusCode(), booked.body());
        String appointment = json(booked).path("id").asText();

        // A second signed-up user owns a different workspace. Listing, cancelling and renaming in
        // the owner's workspace all return 403 for them.
        String stranger = signUp("Stranger");
        assertEquals(403, call("GET", "/v1/booking/appointments?workspaceId=" + ws + window, stranger, null).statusCode());
        assertEquals(403, call("POST", "/v1/booking/appointments/" + appointment + "/cancel", stranger, null).statusCode());
        assertEquals(403, call("PATCH", "/v1/booking/offerings/" + offering, stranger, Map.of("name", "Taken")).statusCode());

        // Read back as the owner after the refused calls: the appointment is still CONFIRMED and
        // the public name is still Haircut, so none of the refused calls changed anything.
        JsonNode schedule = json(call("GET", "/v1/booking/appointments?workspaceId=" + ws + window, owner, null));
        assertEquals("CONFIRMED", schedule.get(0).path("status").asText());
        assertEquals("Haircut", json(call("GET", "/v1/public/booking/" + ws + "/offerings", null, null)).get(0).path("name").asText());
    }

    @Test
    void offeringsAndWindowsAreChecked() throws Exception {
        String owner = signUp("Checker");
        String ws = workspace(owner);
        // A name made only of a space counts as missing.
        HttpResponse<String> noName = call("POST", "/v1/booking/offerings", owner, Map.of("workspaceId", ws, "name", " ", "durationMinutes", 30));
        assertEquals(400, noName.statusCode());
        assertEquals("NAME_REQUIRED", json(noName).path("code").asText());
        // Only the code is checked here. A duration of zero is reported as DURATION_REQUIRED.
        HttpResponse<String> noDuration = call("POST", "/v1/booking/offerings", owner, Map.of("workspaceId", ws, "name", "Cut", "durationMinutes", 0));
        assertEquals("DURATION_REQUIRED", json(noDuration).path("code").asText());
        String offering = offering(owner, ws, 30, 30);
        // Bounds that are not ISO instants are rejected as BAD_WINDOW with status 400 before any
        // slots are computed.
        HttpResponse<String> badWindow = call("GET", "/v1/booking/slots?offeringId=" + offering + "&from=tomorrow&to=later", owner, null);
        assertEquals(400, badWindow.statusCode());
        assertEquals("BAD_WINDOW", json(badWindow).path("code").asText());
        // A start time that is not an ISO instant is rejected with BAD_TIME, even when every other
        // field is valid.
        HttpResponse<String> badTime = call("POST", "/v1/booking/appointments", owner, Map.of("offeringId", offering, "startAt", "noon", "name", "X", "phone", "+79990000000"));
        assertEquals("BAD_TIME", json(badTime).path("code").asText());
        // an archived offering is no longer shown to guests
        assertEquals(200, call("DELETE", "/v1/booking/offerings/" + offering, owner, null).statusCode());
        assertEquals(0, json(call("GET", "/v1/public/booking/" + ws + "/offerings", null, null)).size());
    }
}
