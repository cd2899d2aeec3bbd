package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.support.ServerJobTest;

/** Helpers of the desktop job tests: accounts with known passwords and calls to the desktop program. */
abstract class DesktopJobs extends ServerJobTest {

    static final String PASSWORD = "Secret#Pass123";

    /** Registers an account on the server program; returns its e-mail (the password is PASSWORD). */
    protected String account(String name) throws Exception {
        String email = name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        HttpResponse<String> r = call("POST", "/v1/register", null, Map.of("email", email, "password", PASSWORD, "name", name));
        if (r.statusCode() != 200) throw new IllegalStateException("sign-up failed: " + r.statusCode() + " " + r.body());
        return email;
    }

    private static String desktopEmail;

    /**
     * The one account the desktop program works with, as on a user's machine: the server ties the
     * desktop's machine device id to the first account that uses it and refuses it to others.
     */
    protected String desktopAccount() throws Exception {
        synchronized (DesktopJobs.class) {
            if (desktopEmail == null) desktopEmail = account("Desktop");
            return desktopEmail;
        }
    }

    /** The server program's address as a desktop user types it. */
    protected String server() {
        return url("");
    }

    /** A call to the desktop program; body is JSON-encoded unless it is a String. */
    protected HttpResponse<String> desktop(String method, String path, String token, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(DesktopProgram.url(path)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        String payload = body == null ? null : body instanceof String s ? s : JSON.writeValueAsString(body);
        if (payload != null) b.header("Content-Type", "application/json");
        b.method(method, payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(payload));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Signs the desktop program in to the server program with this account; returns the stored auth data. */
    protected JsonNode signInDesktop(String email) throws Exception {
        HttpResponse<String> r = desktop("POST", "/desktop/auth-data/authenticate", null,
                Map.of("serverUrl", server() + "/", "login", email, "password", PASSWORD));
        if (r.statusCode() != 200) throw new IllegalStateException("desktop sign-in failed: " + r.statusCode() + " " + r.body());
        return json(r);
    }

    /** Polls a desktop route until done accepts its answer; returns the answer's JSON. */
    protected JsonNode pollDesktop(String path, String token, Predicate<HttpResponse<String>> done) throws Exception {
        HttpResponse<String> r = null;
        for (int i = 0; i < 100; i++) {
            r = desktop("GET", path, token, null);
            if (done.test(r)) return json(r);
            Thread.sleep(300);
        }
        throw new AssertionError(path + " -> " + r.statusCode() + " " + r.body());
    }

    /** Signs the desktop program in with this account and waits until its first copy of the account is done; returns the token. */
    protected String syncedDesktop(String email) throws Exception {
        String token = signInDesktop(email).path("token").asText();
        String q = "?serverUrl=" + enc(server());
        HttpResponse<String> init = desktop("GET", "/desktop/sync/init" + q, null, null);
        if (init.statusCode() != 200 && init.statusCode() != 202) throw new IllegalStateException(init.body());
        pollDesktop("/desktop/sync/status" + q, null, r -> PAST_INIT.contains(phase(r)));
        return token;
    }

    private static final Set<String> PAST_INIT = Set.of("INIT_DONE", "FAST_SYNC_DONE", "DEEP_SYNC_DONE", "BOOTSTRAP_DONE");

    private static String phase(HttpResponse<String> r) {
        return body(r).path("phase").asText();
    }

    /** The answer's JSON, or an empty object when it is none. */
    protected static JsonNode body(HttpResponse<String> r) {
        try {
            return JSON.readTree(r.body());
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }

    /** Uploads a text file into a folder on the server; returns the attachment id. */
    protected String upload(String token, String folderId, String text) throws Exception {
        String boundary = "----desk" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"parentId\"\r\n\r\n"
                + folderId + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"parentType\"\r\n\r\nFOLDER\r\n--" + boundary + "--\r\n";
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/attachments")))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("id").asText();
    }

    /** The id of the workspace's Disk folder on the server. */
    protected String diskFolder(String token, String ws) throws Exception {
        JsonNode tree = json(call("GET", "/v1/items/tree/" + ws + "?parentType=WORKSPACE&entityTypes=FOLDER", token, null));
        for (JsonNode child : tree.path("root").path("children")) {
            if ("_system.disk".equals(child.path("name").asText())) return child.path("id").asText();
        }
        throw new IllegalStateException("no Disk folder: " + tree);
    }

    protected String enc(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }
}
