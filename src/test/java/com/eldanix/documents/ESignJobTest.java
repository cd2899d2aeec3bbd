package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** A Drive file is signed through the e-signature service with an e-mailed code, verified and archived. */
class ESignJobTest extends DocumentsJobTest {

    @Test
    void ownerSignsFileWithMailedCodeVerifiesAndArchivesIt() throws Exception {
        String token = signUp("Signer");
        String email = json(call("GET", "/v1/me", token, null)).path("email").asText();
        String workspace = json(call("GET", "/v1/workspaces", token, null)).get(0).path("workspaceId").asText();
        String folder = json(call("POST", "/v1/folders", token,
                Map.of("name", "Contracts", "parentId", workspace, "parentType", 1))).path("folderId").asText();
        String file = upload(token, folder, "FOLDER", "act.txt", "Act no. 5".getBytes(StandardCharsets.UTF_8));
        assertTrue(json(call("GET", "/v1/esign/status", token, null)).path("enabled").asBoolean());

        String base = "/v1/attachments/" + file;
        assertEquals("ERR_ESIGN_CODE_MISSING", json(call("POST", base + "/sign", token, Map.of("code", "123456")))
                .path("code").asText());
        assertEquals(200, call("POST", base + "/sign/code", token, null).statusCode());
        String code = letter(email, "подписи").getSubject().replaceAll("\\D", "");
        HttpResponse<String> wrong = call("POST", base + "/sign", token,
                Map.of("code", code.equals("000000") ? "111111" : "000000"));
        assertEquals("ERR_ESIGN_CODE_INVALID", json(wrong).path("code").asText());
        HttpResponse<String> signed = call("POST", base + "/sign", token, Map.of("code", code));
        assertEquals(200, signed.statusCode(), signed.body());
        assertEquals("stub-cms", json(signed).path("mode").asText());

        JsonNode verified = json(call("GET", base + "/signature", token, null));
        assertTrue(verified.path("valid").asBoolean(), verified.toString());
        assertEquals("signed", json(call("POST", "/v1/esign/marks", token, Map.of("ids", List.of(file))))
                .path("marks").path(file).asText());
        HttpResponse<String> page = call("GET", "/v1/public/esign/verify/" + json(signed).path("id").asText(), null, null);
        assertTrue(page.body().contains(verified.path("sha256").asText()));

        // the long-term archive is switched on for this user only, by the feature flag
        assertFalse(json(call("GET", "/v1/esign/archive/status", token, null)).path("enabled").asBoolean());
        String admin = json(call("POST", "/data/auth/admin/login?username=admin&password=OpAdmin%23Pass1&bearer=true",
                null, null)).path("token").asText();
        assertEquals(200, call("PUT", "/data/auth/admin/api/feature-flags/rules/cryptopro-archive", admin,
                Map.of("enabled", true, "userTargets", List.of(userId(token)))).statusCode());
        HttpResponse<String> archived = call("POST", base + "/archive", token, null);
        assertEquals(200, archived.statusCode(), archived.body());
        assertTrue(json(archived).path("archived").asBoolean(), archived.body());
        JsonNode list = json(call("GET", base + "/archive", token, null));
        assertEquals(1, list.path("submissions").size(), list.toString());
    }
}
