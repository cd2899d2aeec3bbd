/*
 * Exposes the anonymous upload and peek endpoints and the authenticated claim endpoint, each a
 * thin HTTP layer over GuestFileHandoffService. Every endpoint checks the enabled flag, then its
 * rate limit, then calls the service. It turns the Issued, Peek or Claimed result into a
 * LinkedHashMap body, so the JSON keys keep their insertion order. A service Rejected error
 * carries its own HTTP status and code; any other exception is logged and answered with 500 ERR03.
 * Only a first claim publishes GuestFileClaimedEvent.
 */
package com.eldanix.guesthandoff;

import com.eldanix.config.ErrorCodes;
import com.eldanix.config.RateLimiter;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The guest file hand-off endpoints.
 *
 * <ul>
 *   <li>{@code POST /v1/public/handoff/files} — upload + mint (anonymous).</li>
 *   <li>{@code GET /v1/public/handoff/files/{code}} — peek (anonymous).</li>
 *   <li>{@code POST /v1/handoff/files/{code}/claim} — authenticated claim.</li>
 * </ul>
 *
 * <p>Anonymous endpoints are IP-limited (see {@link AnonymousLimiter}); the
 * authenticated claim is limited per user and publishes the claimed event on
 * the Spring bus.</p>
 */
@RestController
@Profile("server")
public class GuestFileHandoffController {

    /** Tight: an issue mints a bearer URL. */
    static final int ISSUES_PER_ADDRESS_PER_HOUR = 10;
    /**
     * Global hourly ceilings across all addresses, checked only after the per-address cap passes.
     */
    static final int ISSUES_PER_HOUR = 300;
    /** Roomier: a peek is read-only. */
    static final int LOOKUPS_PER_ADDRESS_PER_HOUR = 30;
    static final int LOOKUPS_PER_HOUR = 600;

    /**
     * Two separate limiters, so issue and peek traffic never share counters; the counts live in
     * this controller instance's memory.
     */
    final AnonymousLimiter issues = new AnonymousLimiter(ISSUES_PER_ADDRESS_PER_HOUR, ISSUES_PER_HOUR);
    final AnonymousLimiter lookups = new AnonymousLimiter(LOOKUPS_PER_ADDRESS_PER_HOUR, LOOKUPS_PER_HOUR);
    /**
     * Keyed by the user id string in claim(), not by client address.
     */
    private final RateLimiter claims = new RateLimiter(20, 10 * 60);

    /**
     * When false, every endpoint answers 404 ERR_HANDOFF_NOT_FOUND before any limiter counts the
     * request.
     */
    @Value("${layers.guest-handoff.enabled:true}")
    boolean enabled = true;

    private final GuestFileHandoffService service;
    private final LoggingService log;
    /**
     * Optional: without a publisher, claims still succeed but publish no event.
     */
    @Autowired(required = false)
    ApplicationEventPublisher events;

    public GuestFileHandoffController(GuestFileHandoffService service, LoggingService log) {
        this.service = service;
        this.log = log;
    }

    @PostMapping("/v1/public/handoff/files")
    public ResponseEntity<Object> issue(@RequestParam("file") MultipartFile file,
                                        @RequestParam(value = "from", required = false) String from,
                                        @RequestParam(value = "template", required = false) String template,
                                        HttpServletRequest request) {
        if (!enabled) return off();
        // The limit is checked before the service sees the file; an allowed call still counts
        // against the limit even if the service later rejects it.
        if (!issues.allow(ClientIpResolver.resolve(request))) {
            return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_HANDOFF_LIMIT");
        }
        try {
            // getBytes loads the whole upload into memory; size rules are left to the service, and
            // its Rejected maps to the status it carries.
            GuestFileHandoffService.Issued issued = service.issue(
                    file.getOriginalFilename(), file.getBytes(), from, template);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", issued.code());
            out.put("expiresAt", issued.expiresAt().toString());
            // The raw code goes out both on its own and as the handoff query parameter of the
            // register path.
            out.put("registerPath", "/register?handoff=" + issued.code());
            return ResponseEntity.status(HttpStatus.CREATED).body(out);
        } catch (GuestFileHandoffService.Rejected e) {
            return error(HttpStatus.valueOf(e.status), e.code);
        } catch (Exception e) {
            log.logException(e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "ERR03");
        }
    }

    @GetMapping("/v1/public/handoff/files/{code}")
    public ResponseEntity<Object> peek(@PathVariable String code,
                                       HttpServletRequest request) {
        if (!enabled) return off();
        if (!lookups.allow(ClientIpResolver.resolve(request))) {
            return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_HANDOFF_LIMIT");
        }
        try {
            GuestFileHandoffService.Peek peek = service.peek(code);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("fileName", peek.fileName());
            out.put("kind", peek.kind());
            out.put("expiresAt", peek.expiresAt().toString());
            // no-store keeps the peek answer, which shows the file name for a bearer code, out of
            // browser and proxy caches.
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
        } catch (GuestFileHandoffService.Rejected e) {
            return error(HttpStatus.valueOf(e.status), e.code);
        } catch (Exception e) {
            log.logException(e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "ERR03");
        }
    }

    @PostMapping("/v1/handoff/files/{code}/claim")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> claim(@PathVariable String code,
                                        @CurrentUser UserPrincipal currentUser) {
        if (!enabled) return off();
        // Guards against a null principal or id even behind isAuthenticated(), and answers 401
        // instead of failing later.
        if (currentUser == null || currentUser.getId() == null) {
            return error(HttpStatus.UNAUTHORIZED, "ERR_UNAUTHORIZED");
        }
        if (claims.isRateLimited(currentUser.getId().toString())) {
            return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_HANDOFF_LIMIT");
        }
        try {
            GuestFileHandoffService.Claimed claimed = service.claim(code, currentUser.getId());
            GuestTemplateCopyService.Copy copy = claimed.copy();
            // Only a first claim publishes. A repeat claim (again true) returns its copy with 200
            // and again: true instead of 201.
            if (!claimed.again()) {
                published(code, currentUser, copy);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("attachmentId", copy.attachmentId());
            out.put("folderId", copy.folderId());
            out.put("workspaceId", copy.workspaceId());
            out.put("fileName", copy.fileName());
            out.put("kind", claimed.ext());
            if (claimed.again()) {
                out.put("again", true);
                return ResponseEntity.ok(out);
            }
            return ResponseEntity.status(HttpStatus.CREATED).body(out);
        } catch (GuestFileHandoffService.Rejected e) {
            return error(HttpStatus.valueOf(e.status), e.code);
        } catch (GuestTemplateCopyService.NoDiskException e) {
            return error(HttpStatus.CONFLICT, "ERR_NO_DISK");
        } catch (StorageLimitExceededException e) {
            return error(HttpStatus.INSUFFICIENT_STORAGE, ErrorCodes.forStorageLimit(e));
        } catch (Exception e) {
            log.logException(e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "ERR03");
        }
    }

    /**
     * Publishes the claimed event — first claim only, gated by the caller —
     * and never fails the claim over it: a listener error is only logged.
     */
    private void published(String code, UserPrincipal user, GuestTemplateCopyService.Copy copy) {
        // Skipped when there is no publisher or attachment id, since the linker needs the
        // attachment; GuestFileClaimedEvent.of hashes the code, so the raw code never enters the
        // event.
        if (events == null || copy == null || copy.attachmentId() == null) return;
        try {
            events.publishEvent(GuestFileClaimedEvent.of(code, user.getId(), copy.attachmentId()));
        } catch (RuntimeException e) {
            log.logException(e);
        }
    }

    private static ResponseEntity<Object> off() {
        // A disabled feature answers 404, not a status of its own.
        return error(HttpStatus.NOT_FOUND, "ERR_HANDOFF_NOT_FOUND");
    }

    private static ResponseEntity<Object> error(HttpStatus status, String code) {
        // Every error body passes the same code in both string positions of ApiErrorResponse.
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, code, code));
    }
}
