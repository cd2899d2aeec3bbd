/*
 * Tests lending compute from node B to the tests' own node A. A multipart submit helper sends work
 * carrying a node token in X-Node-Token. The first test passes B's card and signature unchanged
 * into an access request, approves it with A's operator token, submits a job and reads its status
 * with the same token as a bearer. It then revokes the grant and expects the token to be refused.
 * The second test covers a missing, bad or forged credential and accounts that are not operators.
 */
package com.eldanix.network;

import static com.eldanix.network.NetworkNodes.B;
import static com.eldanix.network.NetworkNodes.ok;
import static com.eldanix.network.NetworkNodes.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Lending compute: B asks A with its signed card, A's operator grants it, B submits work with the grant's token. */
class NetworkComputeJobTest extends ServerJobTest {

    /**
     * Builds a two-part multipart body by hand: the kind field set to TRANSCRIPTION and a media
     * file whose bytes are not real audio. A null token leaves the header out.
     */
    private HttpResponse<String> submit(String token) throws Exception {
        // nanoTime makes the boundary differ between calls, so it is unlikely to occur inside a
        // part.
        String boundary = "----net" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\nTRANSCRIPTION\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"call.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\nRIFF-not-really-audio\r\n--" + boundary + "--\r\n";
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url("/v1/network/compute/jobs")))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (token != null) b.header("X-Node-Token", token);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void neighbourGetsAGrantAndSubmitsWork() throws Exception {
        JsonNode id = ok(send(B, "GET", "/v1/node/identity", null, null));
        // The access request is sent without any user token, and B's signature is the only
        // credential.
        JsonNode asked = json(call("POST", "/v1/network/compute/access/requests", null,
                Map.of("nodeCard", id.path("card"), "signature", id.path("signature").asText(), "wanted", List.of("TRANSCRIPTION"))));
        assertEquals("PENDING", asked.path("status").asText(), asked.toString());
        String admin = NetworkNodes.admin(url(""));
        // The approval caps the grant at 5 jobs per day.
        JsonNode approval = ok(send(url(""), "POST", "/v1/network/compute/access/requests/" + asked.path("requestId").asText()
                + "/approve", admin, Map.of("maxJobsPerDay", 5)));
        assertEquals("TRANSCRIPTION", approval.path("grant").path("allowed").asText(), approval.toString());
        String token = approval.path("token").asText();

        // A submission that is accepted answers 202 with a jobId, not 200.
        HttpResponse<String> accepted = submit(token);
        HttpAssert.status(202, accepted);
        String jobId = json(accepted).path("jobId").asText();
        // The job status is read with the same token, but sent as Authorization Bearer rather than
        // X-Node-Token.
        HttpRequest status = HttpRequest.newBuilder(URI.create(url("/v1/network/compute/jobs/" + jobId)))
                .header("Authorization", "Bearer " + token).GET().build();
        JsonNode job = JSON.readTree(HTTP.send(status, HttpResponse.BodyHandlers.ofString()).body());
        assertEquals("TRANSCRIPTION", job.path("kind").asText(), job.toString());
        assertEquals(jobId, job.path("jobId").asText());

        // Revoked, the token opens nothing more.
        ok(send(url(""), "POST", "/v1/network/compute/access/grants/" + approval.path("grant").path("id").asText() + "/revoke",
                admin, Map.of("reason", "done")));
        // After the revoke, the same token that was just accepted gets 403.
        assertEquals(403, submit(token).statusCode());
    }

    @Test
    void workWithoutAGrantOrFromAForgedCardIsRefused() throws Exception {
        // With no token, the refusal body is kept so that its error can be checked below.
        JsonNode refused = json(submit(null));
        assertEquals(403, submit("not-a-token").statusCode());
        // The default of asBoolean(true) means a missing retryable field reads as true and fails,
        // so only an explicit false passes.
        assertEquals(false, refused.path("error").path("retryable").asBoolean(true), refused.toString());
        JsonNode id = ok(send(B, "GET", "/v1/node/identity", null, null));
        // A signature that does not belong to the card makes the request itself invalid, so it
        // gets 400.
        HttpAssert.status(400, call("POST", "/v1/network/compute/access/requests", null,
                Map.of("nodeCard", id.path("card"), "signature", "AAAA", "wanted", List.of("TRANSCRIPTION"))));
        // An ordinary user listing access requests gets 403, while the same kind of account gets
        // 401 on usage.
        HttpAssert.status(403, call("GET", "/v1/network/compute/access/requests", signUp("Nosy"), null));
        HttpAssert.status(401, call("GET", "/v1/network/compute/usage", signUp("Nosy"), null));
    }
}
