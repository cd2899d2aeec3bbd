/*
 * Exposes the desktop UX operations as JSON endpoints under /desktop/ux, each a thin pass-through
 * to one of four injected services, with no state of its own. A request's parameters go straight
 * to the matching service method, and its return value becomes the 200 body. Every endpoint maps
 * errors the same way: IllegalArgumentException becomes a 400 carrying the exception message, and
 * any other exception becomes a 500 whose message names only the exception class. Both error
 * bodies share the success, message and code keys and echo request parameters.
 */
package com.eldanix.desktop.sync;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Profile("desktop")
@RestController
@RequestMapping("/desktop/ux")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
public class DesktopUxController {

    private static final Logger log = LoggerFactory.getLogger(DesktopUxController.class);

    // Set once in the constructor and only read afterwards; uxService backs snapshot, pulse and
    // pulse ack, and inboxService backs the inbox read and its ack.
    private final DesktopUxService uxService;
    private final DesktopUxInboxService inboxService;
    private final DesktopUxNowService nowService;
    private final DesktopUxResolveService resolveService;

    public DesktopUxController(
            DesktopUxService uxService,
            DesktopUxInboxService inboxService,
            DesktopUxNowService nowService,
            DesktopUxResolveService resolveService
    ) {
        this.uxService = uxService;
        this.inboxService = inboxService;
        this.nowService = nowService;
        this.resolveService = resolveService;
    }

    // Limit is 5 when omitted; because it binds to an int, a non-numeric value fails conversion
    // before this method runs, so the catch blocks below never see it.
    @GetMapping("/old/now")
    public ResponseEntity<?> now(
            @RequestParam("serverUrl") String serverUrl,
            @RequestParam(value = "limit", required = false, defaultValue = "5") int limit
    ) {
        try {
            return ResponseEntity.ok(nowService.now(serverUrl, limit));
        } catch (IllegalArgumentException e) {
            // The exception is the trailing argument beyond the two placeholders, so SLF4J logs
            // its stack trace instead of formatting it into the message.
            log.warn("Desktop UX now bad request: serverUrl={} limit={}", serverUrl, limit, e);
            // The service's own message goes to the client here, which is why
            // IllegalArgumentException is caught first; the broader Exception catch must follow
            // it, since Java rejects a superclass catch placed before its subclass.
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST",
                    "serverUrl", serverUrl
            ));
        } catch (Exception e) {
            log.error("Desktop UX now failed: serverUrl={} limit={}", serverUrl, limit, e);
            // Only the simple class name leaves the server, e.g. a NullPointerException from
            // nowService yields "Now failed: NullPointerException", while the full trace stays in
            // the error log.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Now failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_NOW_FAILED",
                    "serverUrl", serverUrl
            ));
        }
    }

    // The JSON body is bound to DesktopUxResolveRequestDTO before this method runs, so a body
    // Spring cannot read is rejected there and never reaches these catch blocks.
    @PostMapping("/old/resolve")
    public ResponseEntity<?> resolve(@RequestBody DesktopUxResolveRequestDTO req) {
        try {
            return ResponseEntity.ok(resolveService.resolve(req));
        } catch (IllegalArgumentException e) {
            // req is rendered through its toString, so whatever that method prints ends up in the
            // warning log.
            log.warn("Desktop UX resolve bad request: req={}", req, e);
            // Unlike the other endpoints, the resolve error bodies echo no request fields, only
            // success, message and code.
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST"
            ));
        } catch (Exception e) {
            log.error("Desktop UX resolve failed: req={}", req, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Resolve failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_RESOLVE_FAILED"
            ));
        }
    }

    @GetMapping("/snapshot")
    public ResponseEntity<?> snapshot(@RequestParam("serverUrl") String serverUrl) {
        try {
            // snapshot and pulse both read through uxService with serverUrl alone and take no
            // limit.
            return ResponseEntity.ok(uxService.snapshot(serverUrl));
        } catch (IllegalArgumentException e) {
            log.warn("Desktop UX snapshot bad request: serverUrl={}", serverUrl, e);
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST",
                    "serverUrl", serverUrl
            ));
        } catch (Exception e) {
            log.error("Desktop UX snapshot failed: serverUrl={}", serverUrl, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Snapshot failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_SNAPSHOT_FAILED",
                    "serverUrl", serverUrl
            ));
        }
    }

    @GetMapping("/pulse")
    public ResponseEntity<?> pulse(@RequestParam("serverUrl") String serverUrl) {
        try {
            return ResponseEntity.ok(uxService.pulse(serverUrl));
        } catch (IllegalArgumentException e) {
            log.warn("Desktop UX pulse bad request: serverUrl={}", serverUrl, e);
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST",
                    "serverUrl", serverUrl
            ));
        } catch (Exception e) {
            log.error("Desktop UX pulse failed: serverUrl={}", serverUrl, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Pulse failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_PULSE_FAILED",
                    "serverUrl", serverUrl
            ));
        }
    }

    // Though a POST, it reads no body; serverUrl arrives as a query parameter, and the response is
    // whatever ackPulse returns.
    @PostMapping("/pulse/ack")
    public ResponseEntity<?> ack(@RequestParam("serverUrl") String serverUrl) {
        try {
            return ResponseEntity.ok(uxService.ackPulse(serverUrl));
        } catch (IllegalArgumentException e) {
            log.warn("Desktop UX pulse ack bad request: serverUrl={}", serverUrl, e);
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST",
                    "serverUrl", serverUrl
            ));
        } catch (Exception e) {
            log.error("Desktop UX pulse ack failed: serverUrl={}", serverUrl, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Ack failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_ACK_FAILED",
                    "serverUrl", serverUrl
            ));
        }
    }

    // Same defaulting as now. The limit passes unchanged to inboxService, so any range check is
    // left to that service, and an IllegalArgumentException it throws becomes the 400 below.
    @GetMapping("/inbox")
    public ResponseEntity<?> inbox(
            @RequestParam("serverUrl") String serverUrl,
            @RequestParam(value = "limit", required = false, defaultValue = "5") int limit
    ) {
        try {
            return ResponseEntity.ok(inboxService.inbox(serverUrl, limit));
        } catch (IllegalArgumentException e) {
            log.warn("Desktop UX inbox bad request: serverUrl={}, limit={}", serverUrl, limit, e);
            // Besides serverUrl, this body also echoes the limit, boxed to an Integer by Map.of,
            // so the client can see which value was rejected.
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST",
                    "serverUrl", serverUrl,
                    "limit", limit
            ));
        } catch (Exception e) {
            log.error("Desktop UX inbox failed: serverUrl={}, limit={}", serverUrl, limit, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Inbox failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_INBOX_FAILED",
                    "serverUrl", serverUrl,
                    "limit", limit
            ));
        }
    }

    // Mirrors the inbox read: the same serverUrl and limit query parameters with the same default
    // of 5, and no request body.
    @PostMapping("/inbox/ack")
    public ResponseEntity<?> ackInbox(
            @RequestParam("serverUrl") String serverUrl,
            @RequestParam(value = "limit", required = false, defaultValue = "5") int limit
    ) {
        try {
            return ResponseEntity.ok(inboxService.ack(serverUrl, limit));
        } catch (IllegalArgumentException e) {
            log.warn("Desktop UX inbox ack bad request: serverUrl={}, limit={}", serverUrl, limit, e);
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "message", e.getMessage(),
                    "code", "BAD_REQUEST",
                    "serverUrl", serverUrl,
                    "limit", limit
            ));
        } catch (Exception e) {
            log.error("Desktop UX inbox ack failed: serverUrl={}, limit={}", serverUrl, limit, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of(
                    "success", false,
                    "message", "Inbox ack failed: " + e.getClass().getSimpleName(),
                    "code", "ERR_INBOX_ACK_FAILED",
                    "serverUrl", serverUrl,
                    "limit", limit
            ));
        }
    }
}
