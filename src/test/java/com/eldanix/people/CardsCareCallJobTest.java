/*
 * Drives the cards API of the running server over HTTP as freshly signed-up users. It covers the
 * mama care-call card, the lida return-deadline card, briefings assigned in a workspace, and the
 * skills list. Each test makes its own account, so the only shared state is the push receiver
 * process started in the static block. Multipart answers are sent with the raw HTTP client because
 * call() labels every non-null body as application/json.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class CardsCareCallJobTest extends ServerJobTest {

    static {
        // Launches the push receiver before any test runs; start() returns at once when the
        // process already runs, so this class and DevicesPushJobTest share one process.
        PushStub.start();
    }

    /**
     * Scans the user's card list for a matching id and fails with an AssertionError naming the id,
     * rather than returning a missing node the caller would read as empty.
     */
    private JsonNode card(String token, String id) throws Exception {
        for (JsonNode c : json(call("GET", "/v1/cards", token, null))) if (id.equals(c.path("id").asText())) return c;
        throw new AssertionError("no card " + id);
    }

    @Test
    void personTurnsOnMamaAndLogsAMealByCareCall() throws Exception {
        String t = signUp("Eater");
        // With mama still off, a test call is refused with the error code mama_off.
        assertEquals("mama_off", json(call("POST", "/v1/cards/mama/test-call", t, null)).path("error").asText());
        // Before the account has a mobile push token, asking for active leaves mama pending; the
        // same request after the token is bound below returns active.
        assertEquals("pending", json(call("PATCH", "/v1/cards/mama", t, Map.of("state", "active"))).path("state").asText());
        String device = UUID.randomUUID().toString();
        call("POST", "/v1/devices/register", t, Map.of("deviceId", device, "deviceType", "mobile"));
        call("POST", "/v1/devices/mobile-token", t, Map.of("deviceId", device, "provider", "expo", "platform", "android",
                "token", "ExponentPushToken[" + device + "]"));
        assertEquals("active", json(call("PATCH", "/v1/cards/mama", t, Map.of("state", "active"))).path("state").asText());
        // A booked test call answers 202, and picking it up answers 204 with no body.
        HttpResponse<String> booked = call("POST", "/v1/cards/mama/test-call", t, null);
        assertEquals(202, booked.statusCode(), booked.body());
        assertEquals(204, call("POST", "/v1/cards/mama/pickup", t, null).statusCode());

        // The nanoTime suffix keeps the boundary out of the text part; the multipart body is built
        // by hand because call() would send it as JSON.
        String boundary = "----people" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n"
                + "porridge with milk and an apple\r\n--" + boundary + "--\r\n";
        HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/cards/mama/answer")))
                .header("Authorization", "Bearer " + t).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        JsonNode saved = json(answer).path("saved");
        // One sentence naming several foods is expected to be saved as at least two entries.
        assertTrue(saved.size() >= 2, saved.toString());
        // The summary is asked for today's UTC date, so the test assumes the meal is filed under
        // the UTC day.
        JsonNode day = json(call("GET", "/v1/cards/day-summary?date=" + LocalDate.now(java.time.ZoneOffset.UTC), t, null));
        assertTrue(day.path("kcalDay").asDouble() > 0, day.toString());
        // Month 13 is rejected with the error code bad_date.
        assertEquals("bad_date", json(call("GET", "/v1/cards/day-summary?date=2026-13-01", t, null)).path("error").asText());
    }

    @Test
    void lidaCountsTheReturnDeadlineAndCardStatesAreChecked() throws Exception {
        String t = signUp("Buyer");
        // A new account starts with lida off.
        assertEquals("off", card(t, "lida").path("state").asText());
        // An unknown state value gives 400 while an unknown card id gives 404, so the two failures
        // stay apart.
        assertEquals(400, call("PATCH", "/v1/cards/lida", t, Map.of("state", "banana")).statusCode());
        assertEquals(404, call("PATCH", "/v1/cards/no-such-card", t, Map.of("state", "active")).statusCode());
        assertEquals("active", json(call("PATCH", "/v1/cards/lida", t, Map.of("state", "active"))).path("state").asText());
        // The due date is seven days after the start day and the reminder three days before it:
        // start on the 15th, due the 22nd, remind on the 19th.
        JsonNode deadline = json(call("POST", "/v1/cards/lida/cases/ru-distance-return/deadline", t, Map.of("from", "2026-12-15")));
        assertEquals("2026-12-22", deadline.path("dueOn").asText());
        assertEquals("2026-12-19", deadline.path("remindOn").asText());
        // A non-empty taskId shows the deadline also created a task.
        assertTrue(!deadline.path("taskId").asText().isEmpty());
        assertEquals(204, call("POST", "/v1/cards/lida/snooze", t, Map.of("minutes", 30)).statusCode());
        // Snooze needs numeric minutes; a string value gives 400.
        assertEquals(400, call("POST", "/v1/cards/lida/snooze", t, Map.of("minutes", "abc")).statusCode());
        // Exactly five skills are listed for a new account.
        assertEquals(5, json(call("GET", "/v1/skills", t, null)).size());
    }

    @Test
    void adminAssignsABriefingAndTheEmployeePassesIt() throws Exception {
        String t = signUp("Boss");
        // The first workspace of the fresh account hosts the page the briefing points at.
        String ws = json(call("GET", "/v1/workspaces", t, null)).get(0).path("workspaceId").asText();
        String page = json(call("POST", "/v1/pages", t, Map.of("title", "Fire safety", "workspaceId", ws, "content", "exits")))
                .path("id").asText();
        // Each question carries the index of its correct option.
        List<Map<String, Object>> questions = List.of(Map.of("q", "a", "correct", 0), Map.of("q", "b", "correct", 1),
                Map.of("q", "c", "correct", 0));
        // A two-question briefing is refused with 400, while the same request with all three
        // questions is accepted.
        assertEquals(400, call("POST", "/v1/cards/briefings", t, Map.of("title", "Few", "pageId", page,
                "questions", questions.subList(0, 2), "dueDays", 7, "assignees", Map.of("all", true))).statusCode());
        // Assigning to all includes the creator, which is why the creator's own list below holds
        // this briefing.
        HttpResponse<String> created = call("POST", "/v1/cards/briefings", t, Map.of("title", "Fire", "pageId", page,
                "questions", questions, "dueDays", 7, "assignees", Map.of("all", true)));
        assertEquals(200, created.statusCode(), created.body());
        String id = json(created).path("id").asText();
        JsonNode mine = json(call("GET", "/v1/cards/briefings/mine", t, null));
        assertEquals(id, mine.get(0).path("id").asText());
        // The assignee's copy of a question has no correct field, so the answers cannot be read
        // from it.
        assertTrue(!mine.get(0).path("questions").get(0).has("correct"), mine.toString());
        // Answers 0, 1, 0 match every correct index, so three of three gives a pass with score
        // 100.
        JsonNode result = json(call("POST", "/v1/cards/briefings/" + id + "/complete", t, Map.of("answers", List.of(0, 1, 0))));
        assertTrue(result.path("passed").asBoolean());
        assertEquals(100, result.path("score").asInt());
        // One completion leaves exactly one journal entry.
        assertEquals(1, json(call("GET", "/v1/cards/briefings/" + id + "/journal", t, null)).size());
    }

    @Test
    void aDecimalAmountSaidOnTheCareCallIsLoggedWhole() throws Exception {
        String t = signUp("Sipper");
        String device = UUID.randomUUID().toString();
        call("POST", "/v1/devices/register", t, Map.of("deviceId", device, "deviceType", "mobile"));
        call("POST", "/v1/devices/mobile-token", t, Map.of("deviceId", device, "provider", "expo", "platform", "android",
                "token", "ExponentPushToken[" + device + "]"));
        assertEquals("active", json(call("PATCH", "/v1/cards/mama", t, Map.of("state", "active"))).path("state").asText());
        String boundary = "----people" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n"
                + "0.5 l of milk\r\n--" + boundary + "--\r\n";
        HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/cards/mama/answer")))
                .header("Authorization", "Bearer " + t).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Half a litre must come back as 500.0 grams, that is 0.5 × 1000.
        assertEquals(500.0, json(answer).path("saved").path(0).path("grams").asDouble(), answer.body());
    }
}
