package com.eldanix.sendlink.tender;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.SendLinkService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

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
 * REST facade for Tender. All endpoints require an authenticated user.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/v1/tenders")
@Tag(name = "Tender", description = "Запрос предложений: ответы поставщиков, сравнение, отказы")
public class TenderController {

    private final TenderService service;

    public TenderController(TenderService service) {
        this.service = service;
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Создать тендер из файла запроса и отправить ссылки поставщикам")
    public ResponseEntity<Object> create(@RequestBody(required = false) Map<String, Object> body,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                         @RequestHeader(value = "User-Agent", required = false) String ua) {
        return run(() -> {
            // A missing body is rejected with 400 ERR_TENDER_BODY before any other field is read.
            if (body == null) throw new SendLinkService.Rejected(400, "ERR_TENDER_BODY");

            List<SendLinkService.Recipient> suppliers = new ArrayList<>();
            // Entries in "suppliers" that are not objects are skipped. Email is capped at 320
            // characters and name at 160.
            for (Map<?, ?> s : TenderJson.maps(body.get("suppliers"))) {
                suppliers.add(new SendLinkService.Recipient(
                        TenderJson.text(s.get("email"), 320), TenderJson.text(s.get("name"), 160)));
            }
            // Unlike the flags parsed in TenderJson, notify is on only for a JSON boolean true.
            // The string "true" leaves it off.
            TenderService.Created c = service.create(
                    owner(user, ua),
                    uuid(body.get("attachmentId")),
                    TenderJson.request(body),
                    suppliers,
                    TenderJson.text(body.get("message"), TenderJson.LONG_TEXT),
                    TenderJson.integer(body.get("expiresDays")),
                    Boolean.TRUE.equals(body.get("notify")),
                    TenderJson.text(body.get("lang"), 16));

            List<Map<String, Object>> links = new ArrayList<>();
            for (SendLinkService.Created l : c.links()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", l.id());
                m.put("code", l.code());
                m.put("url", l.url());
                m.put("recipientEmail", l.recipientEmail());
                m.put("recipientName", l.recipientName());
                m.put("expiresAt", l.expiresAt());
                m.put("emailed", l.emailed());
                links.add(m);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", c.tenderId());
            out.put("batchId", c.batchId());
            out.put("links", links);
            // The cast is needed so the builder yields ResponseEntity<Object>. Created links are
            // sent with no-store like every other response.
            return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore()).body((Object) out);
        });
    }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Тендеры по файлу запроса")
    public ResponseEntity<Object> list(@RequestParam("attachmentId") String attachmentId,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return run(() -> ok(Map.of("tenders", service.list(id(user), uuid(attachmentId)))));
    }

    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Тендер: поставщики, ответы, расчёт")
    public ResponseEntity<Object> view(@PathVariable String id,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return run(() -> ok(service.view(id(user), uuid(id))));
    }

    @PostMapping("/{id}/comparison")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Собрать или обновить таблицу сравнения F1 в Диске")
    public ResponseEntity<Object> comparison(@PathVariable String id,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return run(() -> ok(Map.of("attachmentId", service.comparison(id(user), uuid(id)))));
    }

    @PostMapping("/{id}/memo")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Обоснование выбора (docx) в Диск")
    public ResponseEntity<Object> memo(@PathVariable String id,
                                       @RequestBody(required = false) Map<String, Object> body,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        // Without a body, lang is passed as null.
        return run(() -> ok(Map.of("attachmentId", service.memo(
                id(user), uuid(id), body == null ? null : TenderJson.text(body.get("lang"), 16)))));
    }

    /**
     * Письма отказа поставщикам: при {@code send=false} только показать,
     * при {@code send=true} отправить.
     */
    @PostMapping("/{id}/decline")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Вежливый отказ проигравшим: send=false — показать письма, send=true — отправить")
    public ResponseEntity<Object> decline(@PathVariable String id,
                                          @RequestBody(required = false) Map<String, Object> body,
                                          @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                          @RequestHeader(value = "User-Agent", required = false) String ua) {
        return run(() -> {
            // A missing body counts as empty, so send defaults to false and the call only previews
            // the letters.
            Map<String, Object> b = body == null ? Map.of() : body;
            return ok(service.decline(id(user), uuid(id),
                    TenderJson.text(b.get("lang"), 16),
                    owner(user, ua),
                    Boolean.TRUE.equals(b.get("send"))));
        });
    }

    // Maps service errors to their status and error code (with field names for
    // an invalid tender); other bad input becomes 400.
    static ResponseEntity<Object> run(Supplier<ResponseEntity<Object>> call) {
        try {
            return call.get();
        } catch (TenderService.Invalid e) {
            return ResponseEntity.status(e.status).cacheControl(CacheControl.noStore())
                    .body(Map.of("error", e.code, "fields", e.fields));
        } catch (SendLinkService.Rejected e) {
            return ResponseEntity.status(e.status).cacheControl(CacheControl.noStore())
                    .body(Map.of("error", e.code));
        } catch (IllegalArgumentException e) {
            // A message is passed to the client only if it starts with "ERR_". Any other
            // IllegalArgumentException text is replaced by ERR_TENDER_BAD_REQUEST.
            return ResponseEntity.status(400).cacheControl(CacheControl.noStore())
                    .body(Map.of("error", e.getMessage() != null && e.getMessage().startsWith("ERR_")
                            ? e.getMessage() : "ERR_TENDER_BAD_REQUEST"));
        }
    }

    static ResponseEntity<Object> ok(Object body) {
        // Every success and error response from this controller carries no-store.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    private static TenderService.Owner owner(UserPrincipal user, String ua) {
        // A missing user gives a null owner, and the service decides how to treat it.
        return user == null ? null : new TenderService.Owner(user.getId(), user.getName(), user.getEmail(), ua);
    }

    private static UUID id(UserPrincipal user) {
        return user == null ? null : user.getId();
    }

    static UUID uuid(Object raw) {
        // A malformed id is reported as not found rather than as a bad request.
        if (raw == null) return null;
        try {
            // Surrounding spaces are trimmed first, so " 0f…  " parses. A null raw value stays
            // null and is passed on.
            return UUID.fromString(raw.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new SendLinkService.Rejected(404, "ERR_TENDER_NOT_FOUND");
        }
    }
}
