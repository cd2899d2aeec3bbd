/*
 * Serves the share endpoints that need no owner check: opening a snapshot by its link token,
 * listing the snapshots marked for public listing, and taking mirror pushes from other nodes. Each
 * handler first checks the enabled flag and answers 503 when it is off, then hands off to
 * PublishedShareService and turns the result into a JSON map. Errors the service raises as
 * ShareException become status codes in the local handler, so the handlers do not catch them.
 */
package com.eldanix.network.share;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The public face of published snapshots: opening one by its link token,
 * the public listing, and mirror pushes from other nodes. No admin check
 * applies to these endpoints.
 */
@RestController
@RequestMapping("/v1/network/shares")
@RequiredArgsConstructor
public class PublicShareController {

    private final PublishedShareService shares;

    /**
     * Defaults to true when the property is unset; every handler checks it before doing anything
     * else.
     */
    @Value("${network.shares.enabled:true}")
    private boolean enabled;

    @GetMapping("/public/{token}")
    @Operation(summary = "Open a shared snapshot by its link token")
    public ResponseEntity<?> resolve(@PathVariable String token) {
        if (!enabled) {
            return disabled();
        }
        // No null check follows; a ShareException from the service is turned into 404, 400 or 403
        // by handle() below.
        PublishedShareService.ResolvedShare resolved = shares.resolveByToken(token);
        return ResponseEntity.ok(resolved.toMap());
    }

    @GetMapping("/listed")
    @Operation(summary = "Snapshots their owners chose to list publicly")
    public ResponseEntity<?> listed() {
        if (!enabled) {
            return disabled();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Each result renders itself through toMap(); no results still gives 200 with an empty
        // "shares" array.
        for (PublishedShareService.ResolvedShare s : shares.listedPublic()) {
            out.add(s.toMap());
        }
        return ResponseEntity.ok(Map.of("shares", out));
    }

    @PostMapping("/mirror")
    @Operation(summary = "Another node pushes a snapshot to be mirrored here")
    public ResponseEntity<?> mirror(
            @RequestBody(required = false) MirrorBody body) {
        if (!enabled) {
            return disabled();
        }
        // Only the snapshot block is checked here; the card and signature go to the service as
        // received, possibly null.
        if (body == null || body.snapshot() == null) {
            return ResponseEntity.badRequest().body(Map.of(
                    "error", "INVALID",
                    "message", "нужны блоки snapshot, sourceNodeCard и sourceCardSignature"));
        }
        try {
            ShareMirror saved = shares.acceptMirror(
                    body.snapshot(), body.sourceNodeCard(), body.sourceCardSignature());
            // Both values are wrapped in String.valueOf because Map.of rejects nulls, so a missing
            // value becomes the text "null" instead of an exception; the fallback below does the
            // same with the snapshotId key taken from the pushed map.
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of(
                    "snapshotId", String.valueOf(saved.getSnapshotId()),
                    "verification", String.valueOf(saved.getVerification())));
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            // A conflicting concurrent push of the same snapshot is still accepted.
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of(
                    "snapshotId", String.valueOf(body.snapshot().get("snapshotId"))));
        }
    }

    /** Pushed mirror bundle: the snapshot plus the source node's card and its signature. */
    public record MirrorBody(Map<String, Object> snapshot,
                             Map<String, Object> sourceNodeCard,
                             String sourceCardSignature) { }

    @ExceptionHandler(ShareException.class)
    public ResponseEntity<?> handle(ShareException e) {
        // The switch over the kinds has no default, so adding a kind to ShareException stops
        // compilation here until it is mapped.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // The message is wrapped for the same reason as above: a null exception message would make
        // Map.of throw.
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    /**
     * A 503 with its own error code lets callers tell a feature switched off apart from a snapshot
     * that does not exist.
     */
    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "SHARES_DISABLED",
                "message", "публикации выключены на этом узле "
                        + "(network.shares.enabled=false)"));
    }
}
