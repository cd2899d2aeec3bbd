/*
 * Checks the notification inbox of one fresh account end to end: the event stream's greeting, read
 * and unread counts, archiving of read items, and mark-all-read. A second test covers per-category
 * preferences with a locked category, the digest time settings and an email dry run. Notifications
 * are created through a test endpoint, so the counts start from zero for each new account.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class NotificationsJobTest extends ServerJobTest {

    @Test
    void personReadsArchivesNotificationsAndFollowsTheStream() throws Exception {
        String t = signUp("Noti");
        // The body is taken as an InputStream because an event stream does not end on its own.
        HttpResponse<InputStream> stream = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/notifications/stream")))
                .header("Authorization", "Bearer " + t).header("Accept", "text/event-stream").build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, stream.statusCode());
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream.body()))) {
            // Only the first line is read; closing the reader at the end of the try block ends the
            // stream so the test does not hang on it.
            assertEquals("event:connected", r.readLine());
        }
        call("POST", "/v1/notifications/test", t, Map.of("type", "PAGE_CREATED", "objectName", "Plan A"));
        call("POST", "/v1/notifications/test", t, Map.of("type", "PAGE_CREATED", "objectName", "Plan B"));
        JsonNode data = json(call("GET", "/v1/notifications", t, null)).path("data");
        // Both test notifications are listed, and both start unread.
        assertEquals(2, data.path("notifications").size());
        assertEquals(2, data.path("unreadCount").asInt());
        long first = data.path("notifications").get(0).path("id").asLong();
        call("PATCH", "/v1/notifications/read", t, Map.of("notificationIds", List.of(first)));
        // One unread notification remains after one is marked read.
        assertEquals(1, json(call("GET", "/v1/notifications/counts", t, null)).path("all").asInt());
        // archiveRead moves only read items, so it reports 1, and the inbox and the archive then
        // hold one each.
        assertEquals(1, json(call("PATCH", "/v1/notifications/archiveRead", t, null)).path("count").asInt());
        assertEquals(1, json(call("GET", "/v1/notifications", t, null)).path("data").path("notifications").size());
        assertEquals(1, json(call("GET", "/v1/notifications?tab=ARCHIVE", t, null)).path("data").path("notifications").size());
        call("PATCH", "/v1/notifications/readAll", t, null);
        // After readAll no unread notifications remain.
        assertEquals(0, json(call("GET", "/v1/notifications/counts", t, null)).path("all").asInt());
    }

    @Test
    void preferencesDigestAndDryRun() throws Exception {
        String t = signUp("Prefs");
        // Category keys are numbers, and key 2 is reported back as TASKS.
        JsonNode prefs = json(call("PATCH", "/v1/notifications/preferences", t, Map.of("categories", Map.of("2", false))));
        assertEquals(false, prefs.path("preferences").path("TASKS").path("enabled").asBoolean());
        // Category 1 cannot be switched off; trying gives 400.
        HttpResponse<String> locked = call("PATCH", "/v1/notifications/preferences", t, Map.of("categories", Map.of("1", false)));
        assertEquals(400, locked.statusCode());
        // DELETE resets the preferences, turning TASKS back on.
        assertTrue(json(call("DELETE", "/v1/notifications/preferences", t, null))
                .path("preferences").path("TASKS").path("enabled").asBoolean());

        JsonNode digest = json(call("PUT", "/v1/me/digest", t, Map.of("localTime", "08:30", "zoneId", "Europe/Berlin", "enabled", true)));
        assertEquals("08:30", digest.path("localTime").asText());
        // An hour of 25 and a minute of 99 give DIGEST_TIME_INVALID.
        assertEquals("DIGEST_TIME_INVALID", json(call("PUT", "/v1/me/digest", t,
                Map.of("localTime", "25:99", "zoneId", "Europe/Berlin", "enabled", true))).path("code").asText());
        assertEquals("Europe/Berlin", json(call("GET", "/v1/me/digest", t, null)).path("zoneId").asText());
        // After the digest is deleted it still reads back, now as disabled.
        assertEquals(204, call("DELETE", "/v1/me/digest", t, null).statusCode());
        assertEquals(false, json(call("GET", "/v1/me/digest", t, null)).path("enabled").asBoolean());

        // The dry run should report ok and echo the requested channel under check.details.
        JsonNode dry = json(call("POST", "/v1/diagnostics/notifications/dry-run", t,
                Map.of("channel", "email", "title", "Hi", "recipient", "x@example.com")));
        assertTrue(dry.path("ok").asBoolean());
        assertEquals("email", dry.path("check").path("details").path("channel").asText());
    }
}
