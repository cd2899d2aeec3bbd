/*
 * Exposes the affiliate program over HTTP: a signed-in partner's cabinet and partner-specialist
 * enrollment, plus two public endpoints that record a referral click and render a referral link as
 * an SVG QR code. Partner-specialist features depend on an optional PartnerVaService; when it is
 * absent the cabinet omits the "va" entry and enrollment answers 404. Authenticated endpoints
 * answer 401 with an error body when no current user is resolved, and every successful response
 * that carries data is marked no-store.
 */
package com.eldanix.affiliate;

import com.eldanix.auth.handoff.HandoffQr;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** Партнёрская программа. При выключенном флаге контроллер не создаётся. */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.affiliate.enabled", havingValue = "true")
@Tag(name = "Affiliate", description = "Партнёрская доля 30%")
public class AffiliateController {

    private final AffiliateService service;
    private final PartnerVaService va;

    // Без партнёрских специалистов.
    public AffiliateController(AffiliateService service) {
        // The cast selects the package-private constructor; a bare null would match both
        // two-argument constructors and not compile.
        this(service, (PartnerVaService) null);
    }

    // Сервис партнёрских специалистов необязателен.
    @Autowired
    public AffiliateController(AffiliateService service, Optional<PartnerVaService> va) {
        this.service = service;
        // A null Optional, possible on direct calls, is treated like an empty one.
        this.va = va == null ? null : va.orElse(null);
    }

    AffiliateController(AffiliateService service, PartnerVaService va) {
        this.service = service;
        this.va = va;
    }

    @GetMapping("/v1/affiliate")
    @Operation(summary = "Кабинет партнёра: код, ссылка, приглашено, зарегистрировались, платят")
    public ResponseEntity<Object> cabinet(@Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "unauthorized"));
        }
        // Copies the service's cabinet map so the "va" key can be added without writing into the
        // returned map; the copy keeps the service's key order with "va" last.
        Map<String, Object> body = new java.util.LinkedHashMap<>(service.cabinet(user.getId()));
        if (va != null) {
            body.put("va", va.status(user.getId()));
        }
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    @PostMapping("/v1/affiliate/va")
    @Operation(summary = "Признак partner-va: Pro, пока сдаёте работу клиентам через Layers")
    public ResponseEntity<Object> enrollVa(
            @Parameter(hidden = true) @CurrentUser UserPrincipal user,
            @RequestBody(required = false) Map<String, Object> body) {
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "unauthorized"));
        }
        // Checked after authentication, so an anonymous caller gets 401 even when the specialist
        // service is missing.
        if (va == null) return ResponseEntity.notFound().build();
        // workspaceId is optional; any non-null value is passed in its toString form, so a JSON
        // number 42 arrives as "42".
        Object ws = body == null ? null : body.get("workspaceId");
        java.util.Optional<String> enrolled = va.enroll(
                user.getId(), ws == null ? null : ws.toString(), "cabinet");
        if (enrolled.isEmpty()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("error", "not_owner"));
        }
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(va.status(user.getId()));
    }

    @PostMapping("/v1/public/affiliate/click")
    @Operation(summary = "Переход по партнёрской ссылке или виджету")
    public ResponseEntity<Void> click(
            @RequestBody(required = false) Map<String, Object> body,
            HttpServletRequest request) {
        Object code = body == null ? null : body.get("code");
        Object channel = body == null ? null : body.get("channel");
        // A missing body or field becomes null and is left to the service; the endpoint answers
        // 204 whatever the service does with it, unless the call throws.
        service.click(code == null ? null : code.toString(), ClientIpResolver.resolve(request),
                channel == null ? null : channel.toString());
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/v1/public/affiliate/qr")
    @Operation(summary = "QR персональной партнёрской ссылки")
    public ResponseEntity<String> qr(@Parameter(required = true) String code) {
        // When clean returns null, the answer is 404 before any link is built, and the QR encodes
        // the link for the cleaned code rather than the raw input.
        String clean = AffiliateService.clean(code);
        if (clean == null) return ResponseEntity.notFound().build();
        String svg = HandoffQr.svg(service.link(clean));
        // A null SVG from the QR renderer is reported as 500.
        if (svg == null) return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        return ResponseEntity.ok()
                .contentType(MediaType.valueOf("image/svg+xml"))
                .cacheControl(CacheControl.noStore())
                .body(svg);
    }
}
