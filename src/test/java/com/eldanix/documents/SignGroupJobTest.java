package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** A group signs one paper by invite link: members join and sign, the organiser closes and downloads. */
class SignGroupJobTest extends DocumentsJobTest {

    private HttpResponse<String> keyed(String method, String path, String header, String key, Object body)
            throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path))).header(header, key)
                .header("Content-Type", "application/json");
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void membersJoinAndSignThenOrganiserClosesAndDownloads() throws Exception {
        HttpResponse<String> created = call("POST", "/v1/public/sign-groups", null, Map.of("slug", "paluwagan-template",
                "terms", Map.of("contribution", "500", "frequency", "weekly", "start_date", "2027-01-10"),
                "maxMembers", 5, "namesVisible", true, "locale", "en"));
        assertEquals(201, created.statusCode(), created.body());
        JsonNode group = json(created);
        String invite = group.path("inviteUrl").asText().replaceAll(".*/g/", "");
        String id = group.path("groupId").asText();
        String owner = group.path("ownerKey").asText();

        for (String name : new String[] {"Maria", "Jose"}) {
            JsonNode member = json(call("POST", "/v1/public/sign-groups/" + invite + "/members", null,
                    Map.of("displayName", name, "fields", Map.of("queue_number", "1"))));
            HttpResponse<String> signed = keyed("POST", "/v1/public/sign-groups/" + invite + "/members/"
                    + member.path("memberId").asText() + "/sign", "X-Member-Key", member.path("memberKey").asText(),
                    Map.of("typedName", name));
            assertEquals(200, signed.statusCode(), signed.body());
        }
        JsonNode view = json(call("GET", "/v1/public/sign-groups/" + invite, null, null));
        assertEquals(2, view.path("signedCount").asInt());

        assertEquals(403, keyed("GET", "/v1/sign-groups/" + id, "X-Owner-Key", "wrong", null).statusCode());
        assertEquals(409, keyed("GET", "/v1/sign-groups/" + id + "/document.xlsx", "X-Owner-Key", owner, null)
                .statusCode());
        assertEquals("closed", json(keyed("POST", "/v1/sign-groups/" + id + "/close", "X-Owner-Key", owner, null))
                .path("status").asText());
        HttpResponse<byte[]> doc = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/sign-groups/" + id
                + "/document.xlsx"))).header("X-Owner-Key", owner).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, doc.statusCode());
        assertTrue(doc.body().length > 100 && doc.body()[0] == 'P' && doc.body()[1] == 'K');
        // a closed group takes no more members
        assertEquals(409, call("POST", "/v1/public/sign-groups/" + invite + "/members", null,
                Map.of("displayName", "Late", "fields", Map.of("queue_number", "3"))).statusCode());
    }
}
