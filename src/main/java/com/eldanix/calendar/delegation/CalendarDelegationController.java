/*
 * Serves the signed-in user's calendar delegations over REST: listing grants in both directions,
 * granting or re-granting by email, and revoking by grant id. Each handler takes the owner id only
 * from the authenticated principal and passes it, with the request fields, to
 * CalendarDelegationService, which does the lookups, the ownership check and persistence. Failures
 * arrive as CalendarDelegationException and are turned by this class's own handler into an HTTP
 * status plus a code body.
 */
package com.eldanix.calendar.delegation;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Calendar delegation endpoints. These calls are about the SIGNED-IN user's
 * own calendar — they never name the owner, so there is no owner id for a
 * caller to substitute.
 */
@RestController
@RequestMapping("/v1/calendar/delegations")
@Profile("server")
public class CalendarDelegationController {

    private final CalendarDelegationService delegations;

    public CalendarDelegationController(CalendarDelegationService delegations) {
        this.delegations = delegations;
    }

    /** Grant (or update) a delegation over the caller's own calendar. */
    public record GrantRequest(String delegateEmail, CalendarAccessLevel accessLevel) {}

    @GetMapping
    public ResponseEntity<Map<String, List<CalendarDelegationViews.Grant>>> list(@CurrentUser UserPrincipal user) {
        // The response is marked no-store so caches keep no copy of the caller's grant lists; both
        // lists are built for the same user id, each by its own read-only service call.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(Map.of(
                        // People the caller has entrusted — grants it owns.
                        "granted", delegations.granted(user.getId()),
                        // Calendars others have entrusted TO the caller.
                        "received", delegations.received(user.getId())));
    }

    @PostMapping
    public ResponseEntity<CalendarDelegationViews.Grant> grant(@CurrentUser UserPrincipal user,
                                                               @RequestBody GrantRequest request) {
        // A missing body reaches the service as a null email and level, which it rejects as
        // DELEGATION_FIELD_INVALID, answered with 400; an email matching no account gives
        // DELEGATE_NOT_FOUND, answered with 404.
        return ResponseEntity.ok(delegations.grant(user.getId(), request == null ? null : request.delegateEmail(),
                request == null ? null : request.accessLevel()));
    }

    @DeleteMapping("/{delegationId}")
    public ResponseEntity<Void> revoke(@CurrentUser UserPrincipal user, @PathVariable UUID delegationId) {
        // The service checks the row's owner against the caller, so a grant owned by someone else,
        // even one naming the caller as delegate, yields 403 and an unknown id yields 404, with
        // nothing deleted.
        delegations.revoke(user.getId(), delegationId);
        return ResponseEntity.noContent().build();
    }

    @ExceptionHandler(CalendarDelegationException.class)
    public ResponseEntity<Map<String, String>> onFailure(CalendarDelegationException failure) {
        // The status is chosen by the exception's message, which holds its code string; codes not
        // listed here, such as DELEGATE_IS_OWNER or DELEGATION_FIELD_INVALID, fall to 400.
        HttpStatus status = switch (failure.getMessage()) {
            case "DELEGATE_NOT_FOUND", "DELEGATION_NOT_FOUND" -> HttpStatus.NOT_FOUND;
            case "DELEGATION_FORBIDDEN" -> HttpStatus.FORBIDDEN;
            default -> HttpStatus.BAD_REQUEST;
        };
        // The body repeats the code, so an unknown delegate email returns 404 with {"code":
        // "DELEGATE_NOT_FOUND"}.
        return ResponseEntity.status(status).body(Map.of("code", failure.getMessage()));
    }
}
