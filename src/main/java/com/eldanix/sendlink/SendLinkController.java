/*
 * Serves the send-link REST endpoints: creating links to a file for a list of recipients, the "who
 * opened" feed, revoking a link, and recording a delivery made through another channel. Each
 * handler turns loose JSON or path values into typed arguments with the static helpers, calls
 * SendLinkService, and runs inside run, which turns plan-limit and rejection exceptions into
 * uncached error responses. Only create goes further: after the service succeeds it passes the new
 * batch to the optional reminders and loop beans. Every service call receives the caller's id from
 * the current principal, or null when no principal is resolved.
 */
package com.eldanix.sendlink;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.plan.SendEntitlements;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP-слой «отправить файл ссылками»: создание ссылок, лента «кто открыл», отзыв и отметка доставки.
 *
 * <p>Владелец файла определяется {@link CurrentUser}. Включается свойством {@code layers.send-link.enabled}
 * (по умолчанию включено), только в профиле {@code server}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/v1/send-links")
@Tag(name = "Send link", description = "Отправка документа с отслеживанием открытия")
public class SendLinkController {

    public static final String PATH = "/v1/send-links";

    private final SendLinkService service;
    /**
     * Optional beans are looked up on each request with getIfAvailable, so create still works when
     * no reminders or loop bean exists.
     */
    private final ObjectProvider<SendLinkReminders> reminders;
    private final ObjectProvider<SendLinkLoop> loop;

    public SendLinkController(SendLinkService service, ObjectProvider<SendLinkReminders> reminders,
            ObjectProvider<SendLinkLoop> loop) {
        this.service = service;
        this.reminders = reminders;
        this.loop = loop;
    }

    /**
     * Отправить файл ссылками: по одной ссылке на получателя.
     *
     * @param body {@code {attachmentId, recipients:[{email,name,organization}], message?, expiresDays?,
     *             senderOrganization?, kind?, situationSlug?, notify?, lang?, remind?}}
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Отправить файл Диска ссылками на получателей")
    public ResponseEntity<Object> create(@RequestBody(required = false) Map<String, Object> body,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user,
            @RequestHeader(value = "User-Agent", required = false) String ua) {
        // Running inside run makes a rejection thrown here become an error response, whether it
        // comes from a missing body or from an unparseable attachmentId (404).
        return run(() -> {
            // A request without a body is rejected with 400 before any service call, so no links
            // are created.
            if (body == null) {
                throw new SendLinkService.Rejected(400, "ERR_SEND_LINK_BODY");
            }
            // Напоминания настраиваются тем же запросом.
            SendLinkReminders.Settings remind = SendLinkReminders.settings(body.get("remind"));
            // Values of the wrong JSON type become null instead of failing. For example,
            // expiresDays "30" gives 30, 7.9 gives 7, and "30.5" gives null. notify is true only
            // for JSON true or a string equal to "true" in any case, such as "TRUE"; a missing or
            // other value gives false.
            SendLinkService.Batch batch = service.create(
                    new SendLinkService.Sender(user == null ? null : user.getId(),
                            user == null ? null : user.getName(),
                            user == null ? null : user.getEmail(),
                            ua),
                    new SendLinkService.Request(
                            uuid(body.get("attachmentId")),
                            recipients(body.get("recipients")),
                            text(body.get("message")),
                            integer(body.get("expiresDays")),
                            text(body.get("senderOrganization")),
                            text(body.get("kind")),
                            text(body.get("situationSlug")),
                            Boolean.TRUE.equals(body.get("notify"))
                                    || "true".equalsIgnoreCase(String.valueOf(body.get("notify"))),
                            text(body.get("lang"))));
            // Reminders are configured only after the batch exists, using the settings parsed
            // before the service call.
            SendLinkReminders r = reminders.getIfAvailable();
            if (r != null) {
                r.configure(user.getId(), batch, remind);
            }
            // kind is passed as the same raw string value that went into the request, or null if
            // it was not a string.
            SendLinkLoop l = loop.getIfAvailable();
            if (l != null) {
                l.becameSender(user.getId(), batch.batchId(), text(body.get("kind")));
            }
            // The response lists the created links in batch order. LinkedHashMap keeps the JSON
            // key order fixed.
            List<Map<String, Object>> links = new ArrayList<>();
            for (SendLinkService.Created c : batch.links()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", c.id());
                m.put("code", c.code());
                m.put("url", c.url());
                m.put("recipientEmail", c.recipientEmail());
                m.put("recipientName", c.recipientName());
                m.put("expiresAt", c.expiresAt());
                m.put("emailed", c.emailed());
                links.add(m);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("batchId", batch.batchId());
            out.put("links", links);
            // 201 Created with no-store, so the returned link URLs and codes are not kept by
            // caches.
            return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore()).body(out);
        });
    }

    /** «Кто открыл»: получатели со сводкой и лента событий по файлу {@code attachmentId}. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Кто открыл: получатели со сводкой и лента событий по файлу")
    public ResponseEntity<Object> feed(@RequestParam("attachmentId") String attachmentId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        // An attachmentId that does not parse as a UUID becomes 404 through run instead of a
        // conversion error.
        return run(() -> ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(service.feed(user == null ? null : user.getId(), uuid(attachmentId))));
    }

    /** Отозвать ссылку. */
    @PostMapping("/{id}/revoke")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Отозвать ссылку")
    public ResponseEntity<Object> revoke(@PathVariable String id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return run(() -> {
            // The path id is parsed as text, so a malformed id answers 404, the same as an unknown
            // link.
            service.revoke(user == null ? null : user.getId(), uuid(id));
            return ResponseEntity.ok(Map.<String, Object>of("revoked", true));
        });
    }

    /** Отметить, что ссылку отправили через внешний канал. */
    @PostMapping("/{id}/sent")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Record an explicit delivery through an external channel")
    public ResponseEntity<Object> sent(@PathVariable String id,
            @RequestBody(required = false) Map<String, Object> body,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user,
            @RequestHeader(value = "User-Agent", required = false) String ua) {
        return run(() -> {
            // channel is null when there is no body or when the value is not a string.
            service.sent(user == null ? null : user.getId(), uuid(id),
                    body == null ? null : text(body.get("channel")), ua);
            return ResponseEntity.ok(Map.<String, Object>of("accepted", true));
        });
    }

    // ─── ошибки и входные форматы ──────────────────────────────────────────────

    /** Переводит отказы в ответы с кодом ошибки; ответы об ошибке тоже не кэшируются. */
    static ResponseEntity<Object> run(Supplier<ResponseEntity<Object>> call) {
        // Only plan-limit and service rejections are caught; any other exception propagates out of
        // the handler.
        try {
            return call.get();
        } catch (SendEntitlements.LimitReached e) {
            // исчерпан лимит тарифа → 402
            return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).cacheControl(CacheControl.noStore()).body(e.body());
        } catch (SendLinkService.Rejected e) {
            // The HTTP status comes from the exception. For 429 the client is told to retry after
            // 3600 seconds.
            ResponseEntity.BodyBuilder b = ResponseEntity.status(e.status).cacheControl(CacheControl.noStore());
            if (e.status == 429) {
                b = b.header("Retry-After", "3600");
            }
            // The error body carries only the code string, for example
            // {"error":"ERR_SEND_LINK_NOT_FOUND"}.
            return b.body(Map.<String, Object>of("error", e.code));
        }
    }

    /**
     * A value that is not a list gives an empty recipient list. A map entry reads email, name and
     * organization as strings, and a bare string is used as the first constructor argument. Any
     * other entry is kept as a null, so positions still match the input.
     */
    private static List<SendLinkService.Recipient> recipients(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return List.of();
        }
        List<SendLinkService.Recipient> out = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) {
                out.add(new SendLinkService.Recipient(text(m.get("email")), text(m.get("name")), text(m.get("organization"))));
            } else if (o instanceof String s) {
                out.add(new SendLinkService.Recipient(s, null));
            } else {
                out.add(null);
            }
        }
        return out;
    }

    /** Разбор id по тексту, а не биндингом в {@code UUID}: битый id — «не найдено» (404), а не ошибка конвертации. */
    static UUID uuid(Object raw) {
        // A null id is passed through, so a missing value is left to the service.
        if (raw == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first, so " <uuid> " parses. Text like "abc"
            // throws and becomes 404.
            return UUID.fromString(raw.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new SendLinkService.Rejected(404, "ERR_SEND_LINK_NOT_FOUND");
        }
    }

    /**
     * Only strings pass; a number such as 5 or a boolean becomes null, not its string form.
     */
    private static String text(Object v) {
        return v instanceof String s ? s : null;
    }

    /**
     * Numbers are truncated by intValue. Strings are accepted only as one to four digits, so "30"
     * gives 30, while "-1", "12345" or "" give null; the string range is 0 to 9999.
     */
    private static Integer integer(Object v) {
        if (v instanceof Number n) {
            return n.intValue();
        }
        if (v instanceof String s && s.matches("\\d{1,4}")) {
            return Integer.parseInt(s);
        }
        return null;
    }
}
