/*
 * Plays the part of a phone or desktop client against the program's DAV endpoints, with raw
 * requests built by dav for methods such as PROPFIND and REPORT and with JSON calls for the
 * account API. One test issues a CardDAV app password, writes, reads and lists a vCard, and checks
 * that a write with a stale ETag is refused and kept as a conflict; another recreates a deleted
 * card and keeps an uppercase UID as given. The task calendar tests enable a feed whose token is
 * both the path segment of the public .ics and CalDAV URLs and the CalDAV password, toggle
 * meetings into it, rotate and delete it, and check that a weekly event keeps its local time zone.
 */
package com.eldanix.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** CardDAV address book and the task calendar over DAV and as an .ics feed, as a phone or calendar app uses them. */
class DavAndTaskFeedJobTest extends ServerJobTest {

    static {
        CalendarStubs.init();
    }

    /**
     * Sends any HTTP method through the shared client; the Basic header is added only when user is
     * not null, so the public task-caldav paths, which carry their token in the path, go without
     * one. A null body becomes an empty body, and every entry of headers is added as given.
     */
    private HttpResponse<String> dav(String method, String path, String user, String password, Map<String, String> headers, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)));
        if (user != null) b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        headers.forEach(b::header);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A vCard 3.0 whose lines end in CRLF; only UID and FN vary, so two cards for the same UID
     * differ only in FN, which is what the conflict and update checks look for.
     */
    private static String vcard(String uid, String name) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:Contact;Carl;;;\r\nEMAIL:carl@example.net\r\nEND:VCARD\r\n";
    }

    @Test
    void phoneSyncsContactsOverCardDavAndAStaleWriteBecomesAConflict() throws Exception {
        String ann = signUp("Cards");
        String email = json(call("GET", "/v1/me", ann, null)).path("email").asText();
        HttpResponse<String> issued = call("POST", "/v1/me/carddav/accounts", ann, Map.of("deviceLabel", "iPhone", "platform", "ios"));
        // A new CardDAV account answers 201, and its password is read from the reply for the DAV
        // calls.
        assertEquals(201, issued.statusCode(), issued.body());
        String password = json(issued).path("password").asText();

        // The account e-mail is the DAV user name; a wrong password is refused before any DAV
        // handling.
        assertEquals(401, dav("PROPFIND", "/carddav/", email, "wrong", Map.of("Depth", "0"), null).statusCode());
        HttpResponse<String> root = dav("PROPFIND", "/carddav/", email, password, Map.of("Depth", "0"), null);
        // Depth 0 asks only about the root, which answers 207 Multi-Status and names the current
        // user principal.
        assertEquals(207, root.statusCode());
        assertTrue(root.body().contains("current-user-principal"));

        String uid = UUID.randomUUID().toString();
        String card = "/carddav/addressbooks/contacts/" + uid + ".vcf";
        // If-None-Match * makes this a create-only write, answered 201 with an ETag that the later
        // update must send back.
        HttpResponse<String> put = dav("PUT", card, email, password, Map.of("Content-Type", "text/vcard", "If-None-Match", "*"), vcard(uid, "Carl Contact"));
        assertEquals(201, put.statusCode(), put.body());
        String etag = put.headers().firstValue("ETag").orElseThrow();
        HttpResponse<String> got = dav("GET", card, email, password, Map.of(), null);
        assertTrue(got.body().contains("FN:Carl Contact"), got.body());
        HttpResponse<String> listing = dav("PROPFIND", "/carddav/addressbooks/contacts/", email, password, Map.of("Depth", "1"), null);
        assertTrue(listing.body().contains(uid + ".vcf"), listing.body());

        // a write against an old ETag is refused and kept as a conflict the owner can resolve
        HttpResponse<String> stale = dav("PUT", card, email, password, Map.of("Content-Type", "text/vcard", "If-Match", "\"old\""), vcard(uid, "Carl Changed"));
        // An If-Match value that is not the card's ETag fails with 412 Precondition Failed.
        assertEquals(412, stale.statusCode());
        JsonNode conflicts = json(call("GET", "/v1/me/carddav/conflicts", ann, null));
        assertEquals(1, conflicts.size());
        // The refused card text is kept with the conflict, and its contactId is the card UID.
        assertTrue(conflicts.get(0).path("vcard").asText().contains("Carl Changed"));
        assertEquals(uid, conflicts.get(0).path("contactId").asText());
        // With the ETag from the create the write succeeds and answers 204, as the card already
        // exists.
        HttpResponse<String> fresh = dav("PUT", card, email, password, Map.of("Content-Type", "text/vcard", "If-Match", etag), vcard(uid, "Carl Fresh"));
        assertEquals(204, fresh.statusCode(), fresh.body());

        // an Apple device gets a one-time configuration profile link
        JsonNode apple = json(call("POST", "/v1/me/carddav/accounts", ann, Map.of("deviceLabel", "Mac", "platform", "apple")));
        // Only the path of setupUrl is used, so the fetch goes to this test's server whatever host
        // the link names.
        String setup = URI.create(apple.path("setupUrl").asText()).getPath();
        HttpResponse<String> profile = call("GET", setup, null, null);
        assertEquals(200, profile.statusCode());
        // The profile is fetched without a token and holds both the new app password and the
        // account e-mail.
        assertTrue(profile.body().contains(apple.path("password").asText()) && profile.body().contains(email), profile.body());
        // A second fetch of the same link answers 410 Gone: the link works once.
        assertEquals(410, call("GET", setup, null, null).statusCode());
        // Two accounts now exist: the ios one and the apple one.
        assertEquals(2, json(call("GET", "/v1/me/carddav/accounts", ann, null)).size());

        String accountId = json(issued).path("account").path("id").asText();
        assertEquals(204, call("DELETE", "/v1/me/carddav/accounts/" + accountId, ann, null).statusCode());
        // Once its account is deleted the first password no longer opens the DAV root.
        assertEquals(401, dav("PROPFIND", "/carddav/", email, password, Map.of("Depth", "0"), null).statusCode());
    }

    @Test
    void aPhoneRecreatesADeletedCardAndKeepsAnUppercaseUid() throws Exception {
        String ann = signUp("Recards");
        String email = json(call("GET", "/v1/me", ann, null)).path("email").asText();
        String password = json(call("POST", "/v1/me/carddav/accounts", ann, Map.of("deviceLabel", "iPhone", "platform", "ios"))).path("password").asText();
        Map<String, String> vcf = Map.of("Content-Type", "text/vcard");
        String uid = UUID.randomUUID().toString(), card = "/carddav/addressbooks/contacts/" + uid + ".vcf";
        assertEquals(201, dav("PUT", card, email, password, vcf, vcard(uid, "Carl Contact")).statusCode());
        assertEquals(204, dav("DELETE", card, email, password, Map.of(), null).statusCode());
        // Writing to the href of a deleted card creates it again, so the answer is 201 rather than
        // 204.
        assertEquals(201, dav("PUT", card, email, password, vcf, vcard(uid, "Carl Again")).statusCode());
        assertTrue(dav("GET", card, email, password, Map.of(), null).body().contains("FN:Carl Again"));

        String upper = UUID.randomUUID().toString().toUpperCase();
        assertEquals(201, dav("PUT", "/carddav/addressbooks/contacts/" + upper + ".vcf", email, password, vcf, vcard(upper, "Dora Upper")).statusCode());
        String listing = dav("PROPFIND", "/carddav/addressbooks/contacts/", email, password, Map.of("Depth", "1"), null).body();
        // The listing keeps the uppercase UID as sent and has no lowercased href for it.
        assertTrue(listing.contains(upper + ".vcf") && !listing.contains(upper.toLowerCase() + ".vcf"), listing);
    }

    @Test
    void taskFeedIsServedAsIcsAndOverCalDavUntilRotated() throws Exception {
        String ann = signUp("Feed");
        String ws = json(call("GET", "/v1/workspaces", ann, null)).get(0).path("workspaceId").asText();
        // Six days ahead and cut to the whole hour, so the event lies in the future when the feed
        // is built.
        Instant start = Instant.now().plus(6, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        assertEquals(200, call("POST", "/v1/calendar/events", ann, Map.of("workspaceId", ws, "title", "Retro",
                "startAt", start.toString(), "endAt", start.plus(1, ChronoUnit.HOURS).toString())).statusCode());

        JsonNode feed = json(call("POST", "/v1/me/task-calendar-feed/enable", ann, null));
        assertTrue(feed.path("active").asBoolean());
        // This one value serves as the token in the public URLs and as the CalDAV password below.
        String token = feed.path("caldavAppPassword").asText();
        HttpResponse<String> ics = call("GET", "/public/task-calendar/" + token + ".ics", null, null);
        assertEquals(200, ics.statusCode());
        // Meetings are left out of the feed until includeMeetings is turned on, so the new event
        // is absent at first.
        assertTrue(ics.body().startsWith("BEGIN:VCALENDAR") && !ics.body().contains("SUMMARY:Retro"), ics.body());
        JsonNode patched = json(call("PATCH", "/v1/me/task-calendar-feed", ann, Map.of("includeMeetings", true)));
        assertTrue(patched.path("includeMeetings").asBoolean());
        assertTrue(call("GET", "/public/task-calendar/" + token + ".ics", null, null).body().contains("SUMMARY:Retro"));
        HttpResponse<String> badMode = call("PATCH", "/v1/me/task-calendar-feed", ann, Map.of("preferredMode", "bogus"));
        // An unknown preferredMode value is refused with 400.
        assertEquals(400, badMode.statusCode());

        HttpResponse<String> cols = dav("PROPFIND", "/public/task-caldav/" + token + "/calendars/", null, null, Map.of("Depth", "1"), null);
        assertEquals(207, cols.statusCode());
        assertTrue(cols.body().contains("/calendars/events/") && cols.body().contains("/calendars/todos/"), cols.body());
        // A calendar-query REPORT whose only filter is the VCALENDAR component asks for every
        // item, with its ETag and calendar data.
        HttpResponse<String> report = dav("REPORT", "/public/task-caldav/" + token + "/calendars/events/", null, null,
                Map.of("Depth", "1", "Content-Type", "application/xml"),
                "<?xml version=\"1.0\"?><c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop><d:getetag/>"
                        + "<c:calendar-data/></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\"/></c:filter></c:calendar-query>");
        assertEquals(207, report.statusCode());
        String email = json(call("GET", "/v1/me", ann, null)).path("email").asText();
        // The same token works as the password for the account's e-mail on /caldav/, whose root
        // names the calendar home.
        HttpResponse<String> account = dav("PROPFIND", "/caldav/", email, token, Map.of("Depth", "0"), null);
        assertEquals(207, account.statusCode());
        assertTrue(account.body().contains("calendar-home-set"));
        HttpResponse<String> wellKnown = call("GET", "/.well-known/caldav", null, null);
        // Any 3xx status passes: 301 / 100 and 308 / 100 both give 3; the Location must point at
        // /caldav/.
        assertTrue(wellKnown.statusCode() / 100 == 3 && wellKnown.headers().firstValue("Location").orElse("").endsWith("/caldav/"));

        String rotated = json(call("POST", "/v1/me/task-calendar-feed/rotate", ann, null)).path("caldavAppPassword").asText();
        // Rotating retires the old token at once, so its feed answers 404.
        assertEquals(404, call("GET", "/public/task-calendar/" + token + ".ics", null, null).statusCode());
        assertEquals(200, call("GET", "/public/task-calendar/" + rotated + ".ics", null, null).statusCode());
        assertEquals(204, call("DELETE", "/v1/me/task-calendar-feed", ann, null).statusCode());
        // Deleting the feed stops the rotated token as well.
        assertEquals(404, call("GET", "/public/task-calendar/" + rotated + ".ics", null, null).statusCode());
    }

    @Test
    void aWeeklyMeetingKeepsItsLocalTimeAcrossADaylightSavingChange() throws Exception {
        String ann = signUp("Weekly");
        String ws = json(call("GET", "/v1/workspaces", ann, null)).get(0).path("workspaceId").asText();
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // 09:00 in Berlin a week before the next clock change, so the third meeting falls after it
        Instant change = berlin.getRules().nextTransition(Instant.now().plus(14, ChronoUnit.DAYS)).getInstant();
        // The change instant is moved to Berlin time, seven days earlier at 09:00; truncation
        // clears minutes, seconds and nanoseconds, so both DTSTART and DTEND fall on whole hours.
        ZonedDateTime start = change.atZone(berlin).minusDays(7).withHour(9).truncatedTo(ChronoUnit.HOURS);
        assertEquals(200, call("POST", "/v1/calendar/events", ann, Map.of("workspaceId", ws, "title", "Weekly sync",
                "startAt", start.toInstant().toString(), "endAt", start.plusHours(1).toInstant().toString(),
                "recurrenceRule", "FREQ=WEEKLY;COUNT=3", "timeZone", "Europe/Berlin")).statusCode());
        String token = json(call("POST", "/v1/me/task-calendar-feed/enable", ann, null)).path("caldavAppPassword").asText();
        // The PATCH reply is not checked; it only brings meetings into the feed.
        call("PATCH", "/v1/me/task-calendar-feed", ann, Map.of("includeMeetings", true));

        String body = call("GET", "/public/task-calendar/" + token + ".ics", null, null).body();
        // No zone in the pattern, so a ZonedDateTime is printed in its Berlin local fields.
        DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
        // The event must be written as Berlin wall time with a TZID and a VTIMEZONE block, so
        // calendar apps expand the weekly rule at 09:00 local on both sides of the change; a UTC
        // DTSTART would shift the local hour by one after it.
        assertTrue(body.contains("DTSTART;TZID=Europe/Berlin:" + local.format(start) + "\r\n")
                && body.contains("DTEND;TZID=Europe/Berlin:" + local.format(start.plusHours(1)) + "\r\n")
                && body.contains("BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\n"), body);
    }
}
