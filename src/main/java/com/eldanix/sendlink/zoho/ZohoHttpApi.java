/*
 * Carries out the OAuth token calls and the JSON, download and upload calls over java.net.http.
 * Every URL is built by uri(), which checks the base against the host pattern and rejects bad
 * paths before any request exists. Token calls post a form with no Authorization header. API calls
 * go through request(), which adds the access token. call() sends the request with a body size
 * limit and turns transport errors and non-2xx statuses into Failure. parse() then reads the body
 * as JSON, or returns null when it is empty.
 */
package com.eldanix.sendlink.zoho;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Real implementation. Only hosts matching the configured pattern are
 * called, and every redirect is refused so the Authorization header cannot
 * follow one to another host.
 */
final class ZohoHttpApi implements ZohoApi {

    /** Largest accepted download, in bytes. */
    static final int MAX_DOWNLOAD = 10 * 1024 * 1024;

    /**
     * Redirects are never followed, and the connect timeout is 10 seconds. Each request also sets
     * its own 20-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    /**
     * One ObjectMapper serializes request bodies in send() and parses every response, including
     * error bodies.
     */
    private final ObjectMapper json = new ObjectMapper();
    private final String clientId;
    private final String clientSecret;
    private final Pattern hosts;

    ZohoHttpApi(String clientId, String clientSecret, Pattern hosts) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.hosts = hosts;
    }

    @Override
    public Tokens exchangeCode(String accountsServer, String code, String redirectUri) {
        // LinkedHashMap keeps insertion order, so the form fields go out in the order they are
        // put.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("redirect_uri", redirectUri);
        form.put("code", code);
        // token() throws on an error field, and tokens() throws 502 NO_TOKEN when access_token is
        // missing.
        return tokens(token(accountsServer, form));
    }

    @Override
    public Tokens refresh(String accountsServer, String refreshToken) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("refresh_token", refreshToken);
        return tokens(token(accountsServer, form));
    }

    @Override
    public void revoke(String accountsServer, String refreshToken) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("token", refreshToken);
        // The parsed reply is dropped, but an error field or a non-2xx status still throws through
        // token() and call().
        token(accountsServer, form, "/oauth/v2/token/revoke");
    }

    @Override
    public JsonNode get(String apiDomain, String accessToken, String path) {
        return parse(call(request(apiDomain, path, accessToken).GET().build()));
    }

    @Override
    public JsonNode send(String method, String apiDomain, String accessToken, String path, Object body) {
        try {
            // Jackson serializes the body. A serialization IOException becomes Failure(0, "BODY"),
            // while a Failure from call() passes through unchanged.
            byte[] payload = json.writeValueAsBytes(body);
            return parse(call(request(apiDomain, path, accessToken)
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofByteArray(payload))
                .build()));
        } catch (IOException e) {
            throw new Failure(0, "BODY");
        }
    }

    @Override
    public byte[] download(String apiDomain, String accessToken, String path) {
        // A body of exactly MAX_DOWNLOAD bytes (10,485,760) is accepted. One byte more stops the
        // read and fails with 413.
        HttpResponse<byte[]> r = call(request(apiDomain, path, accessToken).GET().build(), MAX_DOWNLOAD);
        // An empty 2xx body returns whatever array the handler produced rather than null, unlike
        // parse().
        return r.body();
    }

    @Override
    public JsonNode upload(String apiDomain, String accessToken, String path,
                           String fileName, String contentType, byte[] bytes) {
        // Hand-rolled multipart with a single file field.
        String boundary = "layers" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Quotes, CR and LF in the file name become underscores, so the filename stays inside one
        // header line. For example, a"b.pdf becomes a_b.pdf.
        String safeName = fileName.replaceAll("[\"\\r\\n]", "_");
        body.writeBytes(("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
            + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The file bytes go in unchanged between the part header and the closing boundary, and the
        // whole body is built in memory.
        body.writeBytes(bytes);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        return parse(call(request(apiDomain, path, accessToken)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .build()));
    }

    // ---- internals -------------------------------------------------------

    private JsonNode token(String accountsServer, Map<String, String> form) {
        return token(accountsServer, form, "/oauth/v2/token");
    }

    private JsonNode token(String accountsServer, Map<String, String> form, String path) {
        StringBuilder b = new StringBuilder();
        form.forEach((k, v) -> {
            if (b.length() > 0) b.append('&');
            b.append(k).append('=').append(URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8));
        });
        HttpRequest r = HttpRequest.newBuilder(uri(accountsServer, path))
            .timeout(Duration.ofSeconds(20))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(b.toString()))
            .build();
        JsonNode out = parse(call(r));
        // A body with an `error` field is a failure even on a 2xx status.
        if (out != null && out.hasNonNull("error")) {
            // The token endpoint's error text becomes the Failure code, always with status 400.
            throw new Failure(400, out.get("error").asText());
        }
        return out;
    }

    /**
     * A missing expires_in defaults to 3600. An absent refresh_token or api_domain becomes null,
     * so callers must handle both.
     */
    private static Tokens tokens(JsonNode n) {
        if (n == null || !n.hasNonNull("access_token")) {
            throw new Failure(502, "NO_TOKEN");
        }
        return new Tokens(
            n.get("access_token").asText(),
            n.hasNonNull("refresh_token") ? n.get("refresh_token").asText() : null,
            n.path("expires_in").asLong(3600),
            n.hasNonNull("api_domain") ? n.get("api_domain").asText() : null);
    }

    /**
     * uri() is called first, so a rejected host or path fails before the access token is attached
     * to anything.
     */
    private HttpRequest.Builder request(String apiDomain, String path, String accessToken) {
        return HttpRequest.newBuilder(uri(apiDomain, path))
            .timeout(Duration.ofSeconds(20))
            .header("Authorization", "Zoho-oauthtoken " + accessToken);
    }

    /**
     * An empty base fails with HOST. A path must start with "/" and contain no "..":
     * "/crm/v2/../x" or "crm/v2" fail with PATH.
     */
    private URI uri(String base, String path) {
        if (base == null || !hosts.matcher(base).matches()) {
            throw new Failure(400, "HOST");
        }
        if (!path.startsWith("/") || path.contains("..")) {
            throw new Failure(400, "PATH");
        }
        return URI.create(base + path);
    }

    private HttpResponse<byte[]> call(HttpRequest r) {
        return call(r, Long.MAX_VALUE);
    }

    /**
     * Token, JSON and upload calls pass Long.MAX_VALUE as the limit, so only download() is
     * effectively bounded.
     */
    private HttpResponse<byte[]> call(HttpRequest r, long limit) {
        HttpResponse<byte[]> res;
        try {
            res = http.send(r, HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofByteArray(), limit));
        } catch (IOException e) {
            // A body past the limit is cut off with an IOException "body exceeds capacity: <limit>".
            if (e.getMessage() != null && e.getMessage().startsWith("body exceeds capacity"))
                throw new Failure(413, "TOO_LARGE");
            throw new Failure(0, "NETWORK");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so callers higher up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new Failure(0, "INTERRUPTED");
        }
        // Any non-2xx status fails, including the 3xx replies that are never followed. The code
        // comes from the body's "code" field, then its "error" field, and otherwise is
        // "HTTP_<status>". Example: a 401 with {"code":"INVALID_TOKEN"} gives Failure(401,
        // "INVALID_TOKEN"), and a 500 with an HTML body gives "HTTP_500".
        if (res.statusCode() / 100 != 2) {
            String code = "HTTP_" + res.statusCode();
            try {
                JsonNode n = json.readTree(res.body());
                if (n != null && n.hasNonNull("code")) code = n.get("code").asText();
                else if (n != null && n.hasNonNull("error")) code = n.get("error").asText();
            } catch (IOException ignored) {
                // Not JSON; the generic code is kept.
            }
            throw new Failure(res.statusCode(), code);
        }
        return res;
    }

    private JsonNode parse(HttpResponse<byte[]> r) {
        // Callers must accept null here: token() checks for it, and tokens() turns it into
        // NO_TOKEN.
        if (r.body() == null || r.body().length == 0) return null;
        try {
            return json.readTree(r.body());
        } catch (IOException e) {
            throw new Failure(502, "NOT_JSON");
        }
    }
}
