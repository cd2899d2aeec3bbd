package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** The legal case wizard: a guest answers a topic's questions and gets a case file with its deadlines. */
class DeloJobTest extends DocumentsJobTest {

    private HttpResponse<String> withToken(String method, String path, String token, Object body) throws Exception {
        return callWith(method, "/v1/public/delo/cases/" + path, "X-Delo-Token", token, body);
    }

    @Test
    void guestAnswersTopicAndGetsCaseFileWithDeadline() throws Exception {
        JsonNode topic = json(call("GET", "/v1/public/delo/topic?slug=unpaid-wages-demand-letter", null, null));
        assertEquals("ph/unpaid-wages", topic.path("key").asText(), topic.toString());
        assertEquals(400, call("POST", "/v1/public/delo/cases", null, Map.of("slug", "ph/unpaid-wages")).statusCode());
        JsonNode started = json(call("POST", "/v1/public/delo/cases", null,
                Map.of("slug", "ph/unpaid-wages", "consent", true)));
        String id = started.path("id").asText();
        String token = started.path("token").asText();

        assertEquals("ERR_DELO_DATE", json(withToken("PUT", id + "/answers", token,
                Map.of("answers", Map.of("last_day", "last spring"))))
                .path("code").asText());
        // the last day is 1050 days back: 45 days are left of the three years
        String lastDay = LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1050).toString();
        assertEquals(200, withToken("PUT", id + "/answers", token, Map.of("answers", Map.of(
                "employer", "Sari-sari Store Co.", "last_day", lastDay, "amount", "45,000.50"))).statusCode());
        assertEquals("ERR_DELO_MISSING", json(withToken("POST", id + "/build", token, null)).path("code").asText());
        withToken("PUT", id + "/answers", token, Map.of("answers", Map.of("paid_by", "cash")));
        HttpResponse<String> built = withToken("POST", id + "/build", token, null);
        assertEquals(200, built.statusCode(), built.body());
        assertTrue(json(built).path("flags").toString().contains("45 days left"), built.body());

        HttpResponse<byte[]> file = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/public/delo/cases/" + id + "/file")))
                .header("X-Delo-Token", token).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode());
        try (XWPFDocument d = new XWPFDocument(new ByteArrayInputStream(file.body()));
             XWPFWordExtractor text = new XWPFWordExtractor(d)) {
            assertTrue(text.getText().contains("Sari-sari Store Co."), text.getText());
        }
        assertEquals(401, withToken("GET", id, "wrong-token", null).statusCode());
    }
}
