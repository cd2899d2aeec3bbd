/*
 * Exposes signature and template operations for one mailbox account as REST endpoints under the
 * account path, active only under the server profile and only for authenticated callers. Each
 * handler takes the caller's id from the injected principal and the account id from the path, and
 * passes both to MailComposingService, which runs its ownership check before any read or write.
 * The controller keeps no state of its own. Delete handlers answer {"success": true} even when
 * nothing was removed, because the service ignores unknown ids and ids from other accounts.
 */
package com.eldanix.mailbox.composing;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 签名 + 模版 HTTP 接口。所有路径均需 accountId，且该邮箱必须属于当前用户(由
 * {@link MailComposingService} 内 AccountService.require 校验)。
 */
@RestController
@RequestMapping("/v1/mailbox/accounts/{accountId}")
@Profile("server")
@PreAuthorize("isAuthenticated()")
public class MailComposingController {

    /**
     * Sole collaborator, supplied through the constructor.
     */
    private final MailComposingService composing;

    public MailComposingController(MailComposingService composing) {
        this.composing = composing;
    }

    // ===== 签名 =====

    @GetMapping("/signatures")
    public ResponseEntity<List<MailSignature>> signatures(@CurrentUser UserPrincipal user,
                                                          @PathVariable UUID accountId) {
        // The no-store header tells browsers and proxies not to keep a copy of the signature
        // bodies.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(composing.signaturesOf(user.getId(), accountId));
    }

    /** 按身份挑选应用的签名；无则 {@code {}}。 */
    @GetMapping("/signatures/pick")
    public ResponseEntity<Map<String, Object>> pick(@CurrentUser UserPrincipal user,
                                                    @PathVariable UUID accountId,
                                                    @RequestParam(required = false) String from,
                                                    @RequestParam(defaultValue = "false") boolean reply) {
        // When the service finds a signature, the body is {"signature": ...}. Otherwise the
        // response is an empty JSON object with status 200 rather than 404, so clients test for
        // the key instead of the status.
        return composing.pick(user.getId(), accountId, from, reply)
                .map(s -> ResponseEntity.ok().cacheControl(CacheControl.noStore())
                        .body(Map.<String, Object>of("signature", s)))
                .orElseGet(() -> ResponseEntity.ok(Map.<String, Object>of()));
    }

    /**
     * PUT both creates and updates. A body without an id, or with an id that is not found,
     * produces a new row. The returned entity shows the default flag as the service finally set
     * it.
     */
    @PutMapping("/signatures")
    public ResponseEntity<MailSignature> saveSignature(@CurrentUser UserPrincipal user,
                                                       @PathVariable UUID accountId,
                                                       @RequestBody MailSignature body) {
        return ResponseEntity.ok(composing.saveSignature(user.getId(), accountId, body));
    }

    /**
     * Removes the signature only when it belongs to accountId. An unknown or foreign id still gets
     * the success body.
     */
    @DeleteMapping("/signatures/{signatureId}")
    public ResponseEntity<Map<String, Object>> deleteSignature(@CurrentUser UserPrincipal user,
                                                               @PathVariable UUID accountId,
                                                               @PathVariable UUID signatureId) {
        composing.deleteSignature(user.getId(), accountId, signatureId);
        return ResponseEntity.ok(Map.of("success", true));
    }

    // ===== 模版 =====

    @GetMapping("/templates")
    public ResponseEntity<List<MailTemplate>> templates(@CurrentUser UserPrincipal user,
                                                        @PathVariable UUID accountId) {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(composing.templatesOf(user.getId(), accountId));
    }

    /**
     * Same create-or-update contract as saveSignature, but templates have no default flag.
     */
    @PutMapping("/templates")
    public ResponseEntity<MailTemplate> saveTemplate(@CurrentUser UserPrincipal user,
                                                     @PathVariable UUID accountId,
                                                     @RequestBody MailTemplate body) {
        return ResponseEntity.ok(composing.saveTemplate(user.getId(), accountId, body));
    }

    /**
     * Records one use of the template and returns the updated template, or 404 when the id is
     * unknown or belongs to another account. The explicit ResponseEntity<?> type argument lets the
     * ok and notFound branches share one type.
     */
    @PostMapping("/templates/{templateId}/use")
    public ResponseEntity<?> useTemplate(@CurrentUser UserPrincipal user,
                                         @PathVariable UUID accountId,
                                         @PathVariable UUID templateId) {
        return composing.useTemplate(user.getId(), accountId, templateId)
                .<ResponseEntity<?>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /**
     * Like deleteSignature: a missing or foreign template id is ignored and success is still
     * reported.
     */
    @DeleteMapping("/templates/{templateId}")
    public ResponseEntity<Map<String, Object>> deleteTemplate(@CurrentUser UserPrincipal user,
                                                              @PathVariable UUID accountId,
                                                              @PathVariable UUID templateId) {
        composing.deleteTemplate(user.getId(), accountId, templateId);
        return ResponseEntity.ok(Map.of("success", true));
    }

}
