/*
 * Calls the Mailu admin REST API through the JDK `HttpClient`; the bean exists only under the
 * Spring profile "server". Each public method builds a path and an optional map body and passes
 * them to `send`. `send` reads the API URL and the token file from `MailHostingProperties` on
 * every call, writes the body as JSON, and turns transport errors into `UNAVAILABLE`. Each method
 * then maps HTTP statuses itself, leaving unexpected ones to `failure`, which splits 5xx and zero
 * from other codes. Because the token is re-read per request, a changed token file takes effect on
 * the next call.
 */
package com.eldanix.mailhosting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Клиент Mailu Admin API.
 * <p>
 * {@code POST /user}; {@code GET /user/{email}} — 200/404; {@code PATCH /user/{email}} —
 * {@code {raw_password}}; {@code DELETE /user/{email}}. Auth — {@code Authorization: Bearer <token>},
 * токен читается из файла; без адреса API или токена запросы не отправляются.
 */
@Component
@Profile("server")
public class MailuClient {

    /**
     * Исходы неуспеха Mailu. {@code NOT_CONFIGURED} — не задан адрес API или токен.
     * {@code UNAVAILABLE} — 5xx, сетевая ошибка или таймаут.
     * {@code CONFLICT} — пользователь уже есть (409 при создании).
     * {@code REJECTED} — прочие ответы 4xx.
     */
    public static class MailuException extends RuntimeException {

        /**
         * `CONFLICT` is produced only by `create`; `NOT_CONFIGURED` only by `send` and `token`.
         */
        public enum Kind {NOT_CONFIGURED, UNAVAILABLE, CONFLICT, REJECTED}

        private final Kind kind;
        /**
         * Zero means no HTTP response was received: a configuration or transport failure.
         */
        private final int status;

        public MailuException(Kind kind, int status) {
            // Message example: `REJECTED` with 422 gives "MAILU_REJECTED_422"; `NOT_CONFIGURED`
            // with 0 gives "MAILU_NOT_CONFIGURED".
            super("MAILU_" + kind + (status > 0 ? "_" + status : ""));
            this.kind = kind;
            this.status = status;
        }

        public Kind kind() {
            return kind;
        }

        public int status() {
            return status;
        }

    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Per-request timeout covering the whole exchange, separate from the 5-second connect timeout
     * set on the client.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private final MailHostingProperties properties;
    private final HttpClient http;

    public MailuClient(MailHostingProperties properties) {
        this.properties = properties;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    /** Пользователь Mailu: адрес и комментарий (может быть null). */
    public record MailuUser(String email, String comment) {
    }

    /** Ответ Mailu на «GET /user/{email}»: 404 — пусто, прочие неуспехи — {@link MailuException}. */
    public Optional<MailuUser> find(String email) {
        // 404 means the user is absent, not an error; any other status except 200 throws through
        // `failure`.
        Response r = send("GET", "/user/" + email, null);
        if (r.status() == 404) {
            return Optional.empty();
        }
        if (r.status() != 200) {
            throw failure(r.status());
        }
        try {
            JsonNode n = JSON.readTree(r.body());
            // `comment` is null when the field is missing or JSON null.
            String c = (n != null && n.hasNonNull("comment")) ? n.get("comment").asText() : null;
            return Optional.of(new MailuUser(email, c));
        } catch (IOException e) {
            // The status was already 200, so an unparsable body still counts as an existing user,
            // with no comment.
            return Optional.of(new MailuUser(email, null));
        }
    }

    /** Есть ли пользователь в Mailu. */
    public boolean exists(String email) {
        return find(email).isPresent();
    }

    /** Создание пользователя. 409 — уже есть ({@code CONFLICT}). */
    public void create(String email, String rawPassword, String displayedName, String comment) {
        // `LinkedHashMap` keeps the JSON fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("raw_password", rawPassword);
        body.put("displayed_name", displayedName == null ? "" : displayedName);
        body.put("comment", comment == null ? "" : comment);
        // Quota comes from the properties, 1,000,000,000 bytes by default.
        body.put("quota_bytes", properties.getQuotaBytes());
        // Права ящика: IMAP и спам-фильтр включены, POP и подмена отправителя выключены.
        body.put("global_admin", false);
        body.put("enabled", true);
        body.put("enable_imap", true);
        body.put("enable_pop", false);
        body.put("allow_spoofing", false);
        body.put("spam_enabled", true);
        int status = send("POST", "/user", body).status();
        // Both 200 and 201 count as created.
        if (status == 200 || status == 201) {
            return;
        }
        // 409 is mapped to `CONFLICT` so an existing user can be told apart from other 4xx
        // rejections.
        if (status == 409) {
            throw new MailuException(MailuException.Kind.CONFLICT, status);
        }
        throw failure(status);
    }

    /** Замена пароля. */
    public void setPassword(String email, String rawPassword) {
        // 200 or 204 is success; anything else goes through `failure`.
        int status = send("PATCH", "/user/" + email, Map.of("raw_password", rawPassword)).status();
        if (status != 200 && status != 204) {
            throw failure(status);
        }
    }

    /** Удаление учётки. 404 → уже нет — считаем успехом. */
    public void delete(String email) {
        int status = send("DELETE", "/user/" + email, null).status();
        // 404 is treated as success, so deleting an already-missing user is a no-op.
        if (status == 200 || status == 204 || status == 404) {
            return;
        }
        throw failure(status);
    }

    private static MailuException failure(int status) {
        // 503 becomes `UNAVAILABLE` and 403 becomes `REJECTED`. Zero, used by `send` for transport
        // failures, also maps to `UNAVAILABLE`. Any status from 1 to 499 that the caller did not
        // handle, including 3xx, becomes `REJECTED`.
        return (status >= 500 || status <= 0)
                ? new MailuException(MailuException.Kind.UNAVAILABLE, status)
                : new MailuException(MailuException.Kind.REJECTED, status);
    }

    private record Response(int status, String body) {
    }

    private Response send(String method, String path, Object body) {
        String base = properties.getMailuApiUrl();
        // The URL is checked before the token, so a missing URL is reported without touching the
        // token file.
        if (base == null || base.isBlank()) {
            throw new MailuException(MailuException.Kind.NOT_CONFIGURED, 0);
        }
        String token = token();
        try {
            // A malformed base URL makes `URI.create` throw `IllegalArgumentException`, which is
            // caught below and reported as `UNAVAILABLE`.
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(stripSlash(base) + path))
                    .timeout(TIMEOUT)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json");
            if (body == null) {
                // The generic `method` call is used because the builder has no PATCH shortcut. A
                // null body sends no content and no Content-Type header.
                req.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                req.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body), StandardCharsets.UTF_8));
            }
            HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new Response(resp.statusCode(), resp.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to `MailuException`, so code further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new MailuException(MailuException.Kind.UNAVAILABLE, 0);
        } catch (IOException | IllegalArgumentException e) {
            // JSON writing errors are `IOException`s too, so they also end up as `UNAVAILABLE`
            // with status 0.
            throw new MailuException(MailuException.Kind.UNAVAILABLE, 0);
        }
    }

    private String token() {
        String file = properties.getMailuApiTokenFile();
        if (file == null || file.isBlank()) {
            throw new MailuException(MailuException.Kind.NOT_CONFIGURED, 0);
        }
        try {
            // Trimmed so a trailing newline in the file does not end up in the Bearer header.
            String t = Files.readString(Path.of(file), StandardCharsets.UTF_8).trim();
            if (t.isEmpty()) {
                throw new MailuException(MailuException.Kind.NOT_CONFIGURED, 0);
            }
            return t;
        } catch (IOException e) {
            // An unreadable token file counts as `NOT_CONFIGURED`, not `UNAVAILABLE`.
            throw new MailuException(MailuException.Kind.NOT_CONFIGURED, 0);
        }
    }

    private static String stripSlash(String url) {
        String u = url;
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

}
