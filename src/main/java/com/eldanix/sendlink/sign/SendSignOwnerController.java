/*
 * Serves authenticated owner endpoints: the guest signature journal and PDF looked up by link id,
 * and the owner's signature usage. It reuses PublicSendSignController's run, ok, pdf and usage
 * helpers, so error bodies, headers and PDF delivery match the guest endpoints. The link id is
 * parsed by uuid, which yields null for malformed input. The user id is passed as null when no
 * principal is resolved; both values go to the service unchanged.
 */
package com.eldanix.sendlink.sign;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Владелец ссылки открывает журнал подписи гостя, берёт подписанный PDF по id ссылки и смотрит расход
 * подписей.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/v1/send-links")
@Tag(name = "Send link signing", description = "Журнал подписи гостя")
public class SendSignOwnerController {

    private final SendSignService service;

    public SendSignOwnerController(SendSignService service) {
        this.service = service;
    }

    @GetMapping("/{id}/signature")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Журнал подписи по ссылке")
    public ResponseEntity<Object> signature(@PathVariable String id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return PublicSendSignController.run(() -> {
            // An empty result becomes a 404 with ERR_SIGNATURE_NOT_FOUND, the same code the PDF
            // endpoints use.
            SendSignStore.Signature s = service
                    .ownerSignature(user == null ? null : user.getId(), uuid(id))
                    .orElseThrow(() -> new SendSignService.Rejected(404, "ERR_SIGNATURE_NOT_FOUND"));
            Map<String, Object> out = SendSignService.ownerView(s);
            // ownerView's map is extended in place, so it must be mutable. pdfUrl uses the raw
            // path id and points at the pdf endpoint below.
            out.put("pdfUrl", "/v1/send-links/" + id + "/signed.pdf");
            return PublicSendSignController.ok(out);
        });
    }

    @GetMapping("/{id}/signed.pdf")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> pdf(@PathVariable String id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        // Absence of a PDF becomes 404 inside PublicSendSignController.pdf, and run renders it.
        return PublicSendSignController.run(() -> PublicSendSignController.pdf(
                service.ownerPdf(user == null ? null : user.getId(), uuid(id))));
    }

    @GetMapping("/signatures/usage")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> usage(
            @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return PublicSendSignController.run(() -> {
            // Checked explicitly because a passed isAuthenticated() does not guarantee that
            // @CurrentUser resolved a principal.
            if (user == null) {
                throw new SendSignService.Rejected(401, "ERR_UNAUTHORIZED");
            }
            // The keys are copied into a fresh LinkedHashMap, keeping the order used, limit,
            // unlimited.
            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>(
                    PublicSendSignController.usage(service.ownerUsage(user.getId())));
            return PublicSendSignController.ok(out);
        });
    }

    private static java.util.UUID uuid(String raw) {
        try {
            // Surrounding whitespace is trimmed first. Unparsable input gives null instead of an
            // exception.
            return raw == null ? null : java.util.UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
