/*
 * Exposes the guest sign-start flow as JSON endpoints, plus a static support page; each endpoint
 * pulls plain strings or the raw body out of the request and delegates to SignStartService. Every
 * call goes through run, which answers 200 with the service result. A SignStartService.Rejected is
 * answered instead with its status and a body holding its code under error. Every response is
 * marked no-store.
 */
package com.eldanix.sendlink.start;

import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public HTTP surface of the "sign your own document" flow: request a code, verify it,
 * send the envelope and follow its progress. Rejections are returned as error codes.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping(SignStartController.PATH)
@Tag(name = "Sign start (guest)", description = "Свой документ на подпись без учётки")
public class SignStartController {

    public static final String PATH = "/v1/public/sign-start";

    private final SignStartService service;

    public SignStartController(SignStartService service) {
        this.service = service;
    }

    /**
     * The policy blocks every source except inline styles and forbids framing, so the page can
     * load no scripts and cannot be embedded.
     */
    @GetMapping(value = "/support", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> support() {
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy",
                        "default-src 'none'; style-src 'unsafe-inline'; frame-ancestors 'none'")
                .body("""
                        <!doctype html><meta charset=utf-8><meta name=viewport content="width=device-width,initial-scale=1"><title>Layers Send to Sign support</title><main style="max-width:42rem;margin:12vh auto;font:16px system-ui;padding:24px"><h1>Layers Send to Sign support</h1><p>For help with exporting or sending a document, email <a href="mailto:help@signdesk.example">help@signdesk.example</a>.</p><p>Include the host application and the error shown in the add-on. Do not attach a document unless support asks for it.</p></main>""");
    }

    @PostMapping(value = "/code", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Код подтверждения на почту отправителя")
    public ResponseEntity<Object> code(@RequestBody(required = false) Map<String, Object> body,
                                       HttpServletRequest request) {
        // The client address comes from ClientIpResolver rather than the body and is passed on
        // with the e-mail and language.
        return run(() -> service.requestCode(text(body, "email"), text(body, "lang"),
                ClientIpResolver.resolve(request)));
    }

    @PostMapping(value = "/verify", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Проверить код: билет на 2 часа")
    public ResponseEntity<Object> verify(@RequestBody(required = false) Map<String, Object> body) {
        return run(() -> service.verify(text(body, "id"), text(body, "code")));
    }

    @PostMapping(value = "/send", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Документ и подписанты → конверт отправлен")
    public ResponseEntity<Object> send(@RequestBody(required = false) Map<String, Object> body) {
        // The whole body map goes to the service unparsed; it is null when the request has no
        // body.
        return run(() -> service.send(body));
    }

    @GetMapping("/progress/{token}")
    @Operation(summary = "Opened/agreed/signed by the sender-only progress token")
    public ResponseEntity<Object> progress(@PathVariable String token) {
        return run(() -> service.progress(token));
    }

    /**
     * Only Rejected becomes an error response here; any other exception leaves this method for
     * Spring to handle. A 429 rejection also carries Retry-After of 60 seconds, telling the client
     * when to try again.
     */
    private static ResponseEntity<Object> run(Supplier<Object> action) {
        try {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(action.get());
        } catch (SignStartService.Rejected e) {
            ResponseEntity.BodyBuilder b = ResponseEntity.status(e.status).cacheControl(CacheControl.noStore());
            if (e.status == 429) b = b.header("Retry-After", "60");
            return b.body(Map.of("error", e.code));
        }
    }

    /**
     * Reads one body field as text. A missing body or field gives null, and any other value goes
     * through String.valueOf, so an id of 42 sent as a JSON number yields the string 42.
     */
    private static String text(Map<String, Object> body, String key) {
        if (body == null) return null;
        Object v = body.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
