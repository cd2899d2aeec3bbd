/*
 * Exposes the anonymous case endpoints: read a topic's question schema, start a case, save
 * answers, generate follow-up questions, build, download as Word, hand off to registration, share
 * a read-only link, publish to lawyers, accept an offer and delete. Starting returns an id and a
 * token. Later calls for that case send the token in X-Delo-Token, or a share credential in
 * X-Delo-Share, and pass it to DeloService. All endpoints except topic, publish, accept and delete
 * check a per-IP WindowCounter before any work. Every endpoint except topic runs its work through
 * run(), and every response is marked no-store. The static helpers are also used by
 * DeloLawyerController.
 */
package com.eldanix.delo;

import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The public surface: build a case, get a token for it, read it back as JSON or
 * as a Word file, and publish it to lawyers.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.delo.enabled", havingValue = "true")
@RequestMapping("/v1/public/delo")
public class DeloPublicController {

    /** Header carrying the case token. */
    static final String TOKEN_HEADER = "X-Delo-Token";
    /** Header carrying the credential of a shared, read-only view. */
    static final String SHARE_HEADER = "X-Delo-Share";

    private final DeloService service;
    /**
     * The handoff service is optional, so it is resolved per request through the provider.
     */
    private final ObjectProvider<GuestFileHandoffService> handoff;

    /** Hourly request limits, keyed by client IP. */
    private final WindowCounter starts = new WindowCounter(10, 1000, Duration.ofHours(1));
    /**
     * builds is shared by follow-ups, build, handoff and own-link, while starts guards only case
     * creation.
     */
    private final WindowCounter builds = new WindowCounter(20, 2000, Duration.ofHours(1));
    /**
     * reads covers the case view, saving answers, the file download and both shared-view
     * endpoints.
     */
    private final WindowCounter reads = new WindowCounter(240, 50000, Duration.ofHours(1));

    public DeloPublicController(DeloService service, ObjectProvider<GuestFileHandoffService> handoff) {
        this.service = service;
        this.handoff = handoff;
    }

    // --- the published schema ----------------------------------------------

    @GetMapping("/topic")
    public ResponseEntity<Object> topic(@RequestParam("slug") String slug) {
        // Needs neither a token nor a limiter check. An unknown slug answers 404 ERR_DELO_TOPIC.
        return service.schemaFor(slug)
                .map(s -> ok(schemaView(s)))
                .orElseGet(() -> error(404, "ERR_DELO_TOPIC"));
    }

    // --- case lifecycle -----------------------------------------------------

    @PostMapping("/cases")
    public ResponseEntity<Object> start(@RequestBody Map<String, Object> body, HttpServletRequest req) {
        // The limit is checked before the body is used, and a refusal answers 429 ERR_DELO_LIMIT
        // outside run().
        if (!starts.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        return run(() -> {
            // Consent counts only when it is a JSON boolean true; the string "true" counts as no
            // consent. A missing slug or from reaches the service as null.
            DeloService.Started s = service.start(str(body.get("slug")), str(body.get("from")),
                    Boolean.TRUE.equals(body.get("consent")));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", s.id());
            out.put("token", s.token());
            out.put("topic", schemaView(s.schema()));
            // Answers 201 with the new token, which the client keeps for every later call on this
            // case.
            return ResponseEntity.status(201).cacheControl(CacheControl.noStore()).body(out);
        });
    }

    @GetMapping("/cases/{id}")
    public ResponseEntity<Object> view(@PathVariable String id,
                                       @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                       HttpServletRequest req) {
        if (!reads.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // A missing token header arrives as null and is passed to the service as is.
        return run(() -> ok(service.view(id, token)));
    }

    @PutMapping("/cases/{id}/answers")
    public ResponseEntity<Object> answer(@PathVariable String id,
                                         @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                         @RequestBody Map<String, Object> body, HttpServletRequest req) {
        if (!reads.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        return run(() -> {
            Map<String, String> in = new LinkedHashMap<>();
            // An answers value that is not an object, or is absent, leaves the map empty, and the
            // empty map is still sent to the service.
            Object answersValue = body.get("answers");
            if (answersValue instanceof Map<?, ?> m) {
                // More than 40 entries are refused with 400 ERR_DELO_TOO_MANY before anything
                // reaches the service.
                if (m.size() > 40) return error(400, "ERR_DELO_TOO_MANY");
                // Keys and values are stringified in the incoming order, with null becoming "":
                // {"q1": 3, "q2": null} turns into {"q1":"3","q2":""}.
                m.forEach((k, v) -> in.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
            }
            return ok(Map.of("answers", service.answer(id, token, in)));
        });
    }

    @PostMapping("/cases/{id}/follow-ups")
    public ResponseEntity<Object> followUps(@PathVariable String id,
                                            @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                            HttpServletRequest req) {
        if (!builds.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // Returns the service's follow-up questions under a questions key.
        return run(() -> ok(Map.of("questions", service.followUps(id, token))));
    }

    @PostMapping("/cases/{id}/build")
    public ResponseEntity<Object> build(@PathVariable String id,
                                        @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                        HttpServletRequest req) {
        if (!builds.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        return run(() -> ok(service.build(id, token)));
    }

    @GetMapping("/cases/{id}/file")
    public ResponseEntity<Object> file(@PathVariable String id,
                                       @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                       HttpServletRequest req) {
        if (!reads.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // The file name and the file bytes come from two separate service calls, each given the
        // same id and token.
        return run(() -> docx(service.fileName(id, token), service.file(id, token)));
    }

    /**
     * Hands a copy of the built case to the guest file handoff, returning a code
     * that can be redeemed after registering.
     */
    @PostMapping("/cases/{id}/handoff")
    public ResponseEntity<Object> save(@PathVariable String id,
                                       @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                       HttpServletRequest req) {
        if (!builds.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // Without a handoff service the endpoint answers 404 ERR_NOT_FOUND. The limiter has
        // already counted the request by then.
        GuestFileHandoffService h = handoff.getIfAvailable();
        if (h == null) return error(404, "ERR_NOT_FOUND");
        return run(() -> {
            Map.Entry<String, byte[]> f = service.forHandoff(id, token);
            // A handoff refusal surfaces through run() as 400 ERR_DELO_HANDOFF, whatever the
            // service's reason.
            GuestFileHandoffService.Issued issued = h.issue(f.getKey(), f.getValue(), "case-ph", null);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", issued.code());
            // The register path embeds the issued code as the handoff query parameter.
            out.put("registerPath", "/register?handoff=" + issued.code());
            return ResponseEntity.status(201).cacheControl(CacheControl.noStore()).body(out);
        });
    }

    /** Issues a link to a shared, read-only view of the case. */
    @PostMapping("/cases/{id}/own-link")
    public ResponseEntity<Object> ownLink(@PathVariable String id,
                                          @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                          HttpServletRequest req) {
        if (!builds.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // The share URL comes from the service; the caller needs the case token to get one.
        return run(() -> ok(Map.of("url", service.ownLink(id, token))));
    }

    /** The viewer side of an own-link. */
    @GetMapping("/shared/{id}")
    public ResponseEntity<Object> shared(@PathVariable String id,
                                         @RequestHeader(value = SHARE_HEADER, required = false) String share,
                                         HttpServletRequest req) {
        if (!reads.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // Shared views authenticate with the share header instead of the case token.
        return run(() -> ok(service.shared(id, share)));
    }

    @GetMapping("/shared/{id}/file")
    public ResponseEntity<Object> sharedFile(@PathVariable String id,
                                             @RequestHeader(value = SHARE_HEADER, required = false) String share,
                                             HttpServletRequest req) {
        if (!reads.allow(ClientIpResolver.resolve(req))) return error(429, "ERR_DELO_LIMIT");
        // Shared downloads always use the same fixed file name, unlike the token-based download.
        return run(() -> docx("Case file.docx", service.sharedFile(id, share)));
    }

    // --- lawyer matching ----------------------------------------------------

    @PostMapping("/cases/{id}/publish")
    public ResponseEntity<Object> publish(@PathVariable String id,
                                          @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                          @RequestBody(required = false) Map<String, Object> body) {
        // The body is optional; with none, the email is null and email consent is false.
        Map<String, Object> b = body == null ? Map.of() : body;
        return run(() -> {
            service.publish(id, token, str(b.get("email")), Boolean.TRUE.equals(b.get("emailConsent")));
            return ok(Map.of("status", "published"));
        });
    }

    @PostMapping("/cases/{id}/accept")
    public ResponseEntity<Object> accept(@PathVariable String id,
                                         @RequestHeader(value = TOKEN_HEADER, required = false) String token,
                                         @RequestBody Map<String, Object> body) {
        return run(() -> {
            // A missing offerId reaches the service as null.
            service.accept(id, token, str(body.get("offerId")));
            return ok(Map.of("status", "matched"));
        });
    }

    @DeleteMapping("/cases/{id}")
    public ResponseEntity<Object> delete(@PathVariable String id,
                                         @RequestHeader(value = TOKEN_HEADER, required = false) String token) {
        return run(() -> {
            // Deletion needs the case token and reports deleted once the service returns without
            // throwing.
            service.delete(id, token);
            return ok(Map.of("status", "deleted"));
        });
    }

    // --- wiring helpers -----------------------------------------------------

    /** The client-facing view of a topic schema: its questions and norms. */
    static Map<String, Object> schemaView(DeloSchema s) {
        // The key joins country and topic with a slash, for example PH plus a tenancy topic gives
        // "PH/tenancy". Hint and options are added only when non-empty, so clients see the field
        // absent rather than empty.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key", s.country() + "/" + s.topic());
        out.put("title", s.title());
        out.put("persona", s.persona());
        out.put("questions", s.questions().stream().map(q -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", q.id());
            m.put("kind", q.kind());
            m.put("ask", q.ask());
            if (!q.hint().isEmpty()) m.put("hint", q.hint());
            m.put("required", q.required());
            if (!q.options().isEmpty()) m.put("options", q.options());
            return m;
        }).toList());
        // Each norm becomes a text-and-url pair; Map.of rejects null values, so both must be
        // present.
        out.put("norms", s.norms().stream()
                .map(n -> Map.<String, Object>of("text", n.text(), "url", n.url()))
                .toList());
        return out;
    }

    static String str(Object o) {
        // Keeps null as null and otherwise stringifies, so the number 5 becomes "5" and true
        // becomes "true".
        return o == null ? null : String.valueOf(o);
    }

    /** Runs an action, mapping rejections and failures to error responses. */
    static ResponseEntity<Object> run(Action action) {
        // The two Rejected types are caught before the general case, so only they keep a specific
        // status and code. Any other exception, checked or not, becomes 500 ERR_DELO with no
        // detail.
        try {
            return action.run();
        } catch (DeloService.Rejected e) {
            return error(e.status, e.code);
        } catch (GuestFileHandoffService.Rejected e) {
            return error(400, "ERR_DELO_HANDOFF");
        } catch (Exception e) {
            return error(500, "ERR_DELO");
        }
    }

    static ResponseEntity<Object> ok(Object body) {
        // Every success response is 200 and marked no-store, so case data is not kept in caches.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    static ResponseEntity<Object> docx(String name, byte[] bytes) {
        // The Word content type is set explicitly, and the file name is encoded as UTF-8 in
        // Content-Disposition, so non-ASCII names survive the download.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.attachment().filename(name, StandardCharsets.UTF_8).build().toString())
                .cacheControl(CacheControl.noStore())
                .body(bytes);
    }

    static ResponseEntity<Object> error(int status, String code) {
        // The code is sent under both the error and code keys. Because Map.of is used, the code
        // must not be null.
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore())
                .body(Map.of("error", code, "code", code));
    }

    @FunctionalInterface
    interface Action {
        /**
         * Unlike Supplier, this may throw checked exceptions, which run() then maps to 500.
         */
        ResponseEntity<Object> run() throws Exception;
    }
}
