/*
 * Checks the analytics endpoints: a person's own event history and summary, the public live-event
 * intake, and the offline-conversions CSV behind Basic authentication.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AnalyticsJobTest extends ServerJobTest {

    /**
     * Builds its own request so the Authorization header can be any value, or none when auth is
     * null. The query is appended unencoded.
     */
    private HttpResponse<String> csv(String auth, String query) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url("/v1/internal/ads/offline-conversions.csv" + query)));
        if (auth != null) b.header("Authorization", auth);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void ownAnalyticsLiveFunnelAndConversionsCsv() throws Exception {
        String t = signUp("Stats");
        JsonNode recent = json(call("GET", "/v1/product-analytics/recent/me", t, null));
        // Signing up alone leaves a signup event in the person's recent history, so the summary
        // counts at least one.
        assertTrue(recent.toString().contains("\"signup\""), recent.toString());
        assertTrue(json(call("GET", "/v1/product-analytics/summary/me", t, null)).path("totalEvents").asInt() >= 1);

        // A batch of two events under a random session id. Only live_open is counted, so received
        // is 1 and not_a_step is dropped.
        JsonNode live = json(call("POST", "/v1/public/live/events", null, Map.of("sid", UUID.randomUUID().toString(),
                "events", List.of(Map.of("type", "live_open", "data", Map.of()), Map.of("type", "not_a_step", "data", Map.of())))));
        assertEquals(1, live.path("received").asInt());
        // A slug that decodes to a script tag comes back as an empty string.
        assertEquals("", json(call("GET", "/v1/public/live/week?slug=%3Cscript%3E", null, null)).path("slug").asText());

        // Basic credentials are user:password encoded with Base64.
        String basic = "Basic " + Base64.getEncoder().encodeToString("ads:ads-secret".getBytes());
        HttpResponse<String> ok = csv(basic, "");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().startsWith("Google Click ID,Conversion Name"), ok.body());
        // A wrong password gives 401, and a since value that is no date gives 400.
        assertEquals(401, csv("Basic " + Base64.getEncoder().encodeToString("ads:wrong".getBytes()), "").statusCode());
        assertEquals(400, csv(basic, "?since=yesterday").statusCode());
    }
}
