package com.eldanix.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** ICS subscriptions: a user subscribes to a feed served over HTTPS on this machine and sees its events. */
class CalendarSubscriptionJobTest extends ServerJobTest {

    /**
     * Writes an instant in UTC as the iCalendar basic form ending in Z, the form the feed body
     * uses for DTSTAMP, DTSTART and DTEND.
     */
    static final DateTimeFormatter ICS = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Two days ahead and cut to the whole hour, so both events (START and START plus one day) fall
     * inside the query window of START minus one day to START plus three days.
     */
    static final Instant START = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);

    static {
        // Loading CalendarStubs also loads CalendarFeedTls, which writes the key store file; it
        // must exist before it is opened below.
        CalendarStubs.init();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(CalendarStubs.FEED_KEYSTORE)) {
                // The store is opened with the same password that keytool gave it when it was
                // generated.
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // In a keytool-made PKCS12 store the key shares the store password, so the key manager
            // is unlocked with it too.
            kmf.init(ks, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only key managers are given: the server presents its certificate and leaves trust
            // managers and randomness to the defaults.
            tls.init(kmf.getKeyManagers(), null, null);
            // Port 443 is needed because subscriptions accept https only on the default port; a
            // backlog of 0 lets the system pick its default.
            HttpsServer feed = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            feed.setHttpsConfigurator(new HttpsConfigurator(tls));
            feed.createContext("/team.ics", ex -> {
                // Lines end in CRLF as iCalendar expects; the first event carries a LOCATION, the
                // second only a SUMMARY, and the body is rebuilt per request from the same START
                // so every fetch returns the same content.
                byte[] body = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//Feed//EN\r\n"
                        + "BEGIN:VEVENT\r\nUID:one@test\r\nDTSTAMP:" + ICS.format(START) + "\r\nDTSTART:" + ICS.format(START)
                        + "\r\nDTEND:" + ICS.format(START.plus(1, ChronoUnit.HOURS)) + "\r\nSUMMARY:Team offsite\r\nLOCATION:Lisbon\r\nEND:VEVENT\r\n"
                        + "BEGIN:VEVENT\r\nUID:two@test\r\nDTSTAMP:" + ICS.format(START) + "\r\nDTSTART:" + ICS.format(START.plus(1, ChronoUnit.DAYS))
                        + "\r\nDTEND:" + ICS.format(START.plus(1, ChronoUnit.DAYS).plus(30, ChronoUnit.MINUTES))
                        + "\r\nSUMMARY:Review\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/calendar");
                // The length is known up front, so the response is sent with a fixed
                // Content-Length rather than chunked.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            feed.start();
        } catch (Exception e) {
            // An exception here makes class initialisation fail, so each test of this class fails
            // instead of running against no feed.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void userSubscribesToAFeedAndSeesItsEvents() throws Exception {
        String ann = signUp("Subscriber");
        HttpResponse<String> added = call("POST", "/v1/me/calendar/subscriptions", ann,
                Map.of("url", "webcal://127.0.0.1/team.ics", "name", "Team"));
        assertEquals(200, added.statusCode(), added.body());
        JsonNode sub = json(added);
        assertEquals("OK", sub.path("lastStatus").asText(), sub.toString());
        assertEquals(2, sub.path("eventCount").asInt());
        assertEquals("127.0.0.1", sub.path("host").asText());

        // Instant.toString gives ISO-8601 text, placed in the query as is.
        JsonNode events = json(call("GET", "/v1/me/calendar/subscriptions/events?from=" + START.minus(1, ChronoUnit.DAYS)
                + "&to=" + START.plus(3, ChronoUnit.DAYS), ann, null));
        assertEquals(2, events.size());
        // The test relies on the events coming back with the earlier one, Team offsite at START,
        // first.
        assertEquals("Team offsite", events.get(0).path("title").asText());
        assertEquals("Lisbon", events.get(0).path("location").asText());

        String id = sub.path("id").asText();
        HttpResponse<String> tooSoon = call("POST", "/v1/me/calendar/subscriptions/" + id + "/refresh", ann, null);
        // A refresh straight after the fetch done while adding is refused with 429.
        assertEquals(429, tooSoon.statusCode());
        // The refused refresh neither adds nor drops a subscription: exactly one remains.
        assertEquals(1, json(call("GET", "/v1/me/calendar/subscriptions", ann, null)).size());
        // another user can neither see nor remove it
        String bob = signUp("Other");
        assertEquals(404, call("DELETE", "/v1/me/calendar/subscriptions/" + id, bob, null).statusCode());
        assertEquals(204, call("DELETE", "/v1/me/calendar/subscriptions/" + id, ann, null).statusCode());
        // Deleting the subscription also removes its events from the same window.
        assertEquals(0, json(call("GET", "/v1/me/calendar/subscriptions/events?from=" + START.minus(1, ChronoUnit.DAYS)
                + "&to=" + START.plus(3, ChronoUnit.DAYS), ann, null)).size());
    }

    @Test
    void onlyHttpsFeedsOnTheDefaultPortAreAccepted() throws Exception {
        String ann = signUp("Picky");
        for (String bad : new String[] {"http://127.0.0.1/team.ics", "https://127.0.0.1:8443/team.ics",
                "https://user:pw@127.0.0.1/team.ics", "https://localhost/team.ics", " "}) {
            HttpResponse<String> r = call("POST", "/v1/me/calendar/subscriptions", ann, Map.of("url", bad));
            assertEquals(400, r.statusCode(), bad);
            assertEquals("SUBSCRIPTION_URL_INVALID", json(r).path("code").asText(), bad);
        }
        // None of the refused URLs leaves a stored subscription.
        assertEquals(0, json(call("GET", "/v1/me/calendar/subscriptions", ann, null)).size());
        // a feed that answers 404 is stored with its failure status
        JsonNode missing = json(call("POST", "/v1/me/calendar/subscriptions", ann, Map.of("url", "https://127.0.0.1/missing.ics")));
        // The failed fetch is kept with a status other than OK and no events.
        assertTrue(!"OK".equals(missing.path("lastStatus").asText()) && missing.path("eventCount").asInt() == 0, missing.toString());
    }
}
