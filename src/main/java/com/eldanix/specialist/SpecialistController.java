/*
 * Exposes the specialist feature over HTTP: profile editing and confirmation, case requests, an
 * inbox, status changes, document download or copy, and subscription checkout with its webhook.
 * Most handlers resolve the caller through require, which rejects a missing login with 401, and
 * then delegate to SpecialistService. A Rejected from the service becomes a JSON {"error": code}
 * body with the carried status and no-store caching. The checkout and webhook endpoints go through
 * SpecialistStripe and map its Failed exception the same way.
 */
package com.eldanix.specialist;

import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.specialist.enabled", havingValue = "true", matchIfMissing = true)
public class SpecialistController {
    private final SpecialistService service;
    private final UserRepository users;
    private final SpecialistStripe stripe;

    public SpecialistController(SpecialistService service, UserRepository users, SpecialistStripe stripe) {
        this.service = service;
        this.users = users;
        this.stripe = stripe;
    }

    /**
     * Loads the user row to pass the account email and confirmed flag with the body. If the row is
     * missing, orElseThrow raises NoSuchElementException, which this handler does not catch.
     */
    @PutMapping("/v1/specialists/profile")
    public ResponseEntity<Object> profile(@CurrentUser UserPrincipal principal, @RequestBody Map<String, Object> body) {
        try {
            var id = require(principal);
            var user = users.findById(id).orElseThrow();
            return ResponseEntity.ok(service.saveProfile(id,
                    new SpecialistService.Account(user.getEmail(), user.isConfirmed()), body));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    @GetMapping("/v1/specialists/profile")
    public ResponseEntity<Object> profile(@CurrentUser UserPrincipal principal) {
        try {
            return ResponseEntity.ok(service.profile(require(principal)));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    /**
     * Needs no login and always answers 200. Only the heading tells a confirmed link from an
     * invalid one, and no-store keeps the page from being cached.
     */
    @GetMapping(value = "/specialists/confirm/{token}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> confirm(@PathVariable String token) {
        boolean ok = service.confirmProfile(token);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .body("<!doctype html><meta charset=utf-8><main style=\"max-width:520px;margin:15vh auto;font:16px system-ui\"><h1>"
                        + (ok ? "Work email confirmed" : "Link is invalid") + "</h1></main>");
    }

    /**
     * Uses id() rather than require, so an anonymous caller reaches the service with a null id.
     * Success answers 201.
     */
    @PostMapping("/v1/specialist-cases")
    public ResponseEntity<Object> request(@CurrentUser UserPrincipal principal, @RequestBody Map<String, Object> body) {
        try {
            return ResponseEntity.status(HttpStatus.CREATED).body(
                    service.request(id(principal), body));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    @GetMapping("/v1/specialists/inbox")
    public ResponseEntity<Object> inbox(@CurrentUser UserPrincipal principal) {
        try {
            // The list is wrapped under "cases" so the response is a JSON object rather than a
            // bare array.
            return ResponseEntity.ok(Map.of("cases", service.inbox(require(principal))));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    @PostMapping("/v1/specialists/cases/{code}/status")
    public ResponseEntity<Object> status(@PathVariable String code,
            @CurrentUser UserPrincipal principal,
            @RequestBody Map<String, Object> body) {
        try {
            // A missing "status" key reaches the service as the string "null", because
            // String.valueOf(null) returns "null". A missing reasonCode stays a real null. For
            // example, {"status":"accepted"} passes "accepted" and null.
            return ResponseEntity.ok(service.change(require(principal), code,
                    String.valueOf(body.get("status")),
                    body.get("reasonCode") == null ? null : String.valueOf(body.get("reasonCode"))));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    @GetMapping("/v1/specialists/cases/{code}/document")
    public ResponseEntity<Object> document(@PathVariable String code, @CurrentUser UserPrincipal principal) {
        try {
            // An empty result becomes 404 ERR_SPECIALIST_FILE through the shared error mapping.
            SpecialistService.File f = service.document(require(principal), code)
                    .orElseThrow(() -> new SpecialistService.Rejected(404, "ERR_SPECIALIST_FILE"));
            return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", ContentDisposition.attachment()
                            .filename(f.name(), StandardCharsets.UTF_8).build().toString())
                    .body(f.content());
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    /**
     * Copies the case document into the caller's disk and returns the
     * service's result.
     */
    @PostMapping("/v1/specialists/cases/{code}/prepare")
    public ResponseEntity<Object> prepare(@PathVariable String code,
                                          @CurrentUser UserPrincipal principal) {
        try {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                    .body(service.prepareInDisk(require(principal), code));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    /**
     * The checks run in order: login, user lookup, confirmed email (otherwise 403), then the
     * profile lookup, whose rejection maps as usual. Only after all of them is a checkout session
     * requested and its URL returned.
     */
    @PostMapping("/v1/specialists/checkout")
    public ResponseEntity<Object> checkout(@CurrentUser UserPrincipal principal) {
        try {
            var id = require(principal);
            var user = users.findById(id).orElseThrow();
            if (!user.isConfirmed())
                throw new SpecialistService.Rejected(403, "ERR_SPECIALIST_CONFIRMED_EMAIL");
            service.profile(id); // rejects callers without a specialist profile
            return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                    .body(Map.of("url", stripe.checkout(id, user.getEmail()).url()));
        } catch (SpecialistStripe.Failed e) {
            // Payment failures carry their own status and code. Unlike error(), this response sets
            // no cache header.
            return ResponseEntity.status(e.status).body(Map.of("error", e.code));
        } catch (SpecialistService.Rejected e) {
            return error(e);
        }
    }

    /**
     * Needs no login. The raw body string is handed on untouched, with the optional
     * Stripe-Signature header (null when absent) and the current time. Only Failed is mapped, so
     * any other exception from the payment component propagates to the caller.
     */
    @PostMapping(value = "/v1/public/stripe/specialist/webhook", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> stripeWebhook(@RequestBody String payload,
            @RequestHeader(value = "Stripe-Signature", required = false) String signature) {
        try {
            return ResponseEntity.ok(Map.of("result",
                    stripe.receive(payload, signature, Instant.now())));
        } catch (SpecialistStripe.Failed e) {
            return ResponseEntity.status(e.status).body(Map.of("error", e.code));
        }
    }

    /**
     * Null-safe, returning null when no principal is bound to the request.
     */
    private static UUID id(UserPrincipal p) { return p == null ? null : p.getId(); }

    private static UUID require(UserPrincipal p) {
        UUID id = id(p);
        if (id == null) throw new SpecialistService.Rejected(401, "ERR_SPECIALIST_LOGIN");
        return id;
    }

    /**
     * Shared mapping used by every handler that catches Rejected.
     */
    private static ResponseEntity<Object> error(SpecialistService.Rejected e) {
        return ResponseEntity.status(e.status).cacheControl(CacheControl.noStore()).body(Map.of("error", e.code));
    }
}
