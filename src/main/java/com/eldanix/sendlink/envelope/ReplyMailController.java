/*
 * Exposes ReplyFanout over HTTP. Three authenticated endpoints read, set and clear a workspace's
 * reply mailbox. Two public GET endpoints turn a token from a confirmation email into a small HTML
 * page. The authenticated handlers go through run, which maps SignEnvelopeService.Rejected to its
 * status and code, and a malformed workspace id to 400. The public handlers go through page, which
 * answers 200 on success and 410 Gone otherwise.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Почта для ответов подписантов: управление <b>почтовым ящиком</b> рабочего пространства
 * и страницы подтверждения адресов по ссылкам из писем. Саму рассылку копий делает
 * {@code ReplyFanout}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@Tag(name = "Sign envelopes", description = "Почта для ответов подписантов")
public class ReplyMailController {

    private final ReplyFanout replies;

    public ReplyMailController(ReplyFanout replies) { this.replies = replies; }

    @GetMapping("/v1/workspaces/{workspaceId}/reply-mail")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> get(@PathVariable String workspaceId,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        // The id is parsed inside the lambda, so a malformed UUID throws IllegalArgumentException
        // within run and becomes ERR_BAD_ID.
        return run(() -> replies.workspaceMail(user.getId(), UUID.fromString(workspaceId)));
    }

    @PutMapping(value = "/v1/workspaces/{workspaceId}/reply-mail", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Задать почту для ответов: письмо с подтверждением на этот адрес")
    public ResponseEntity<Object> put(@PathVariable String workspaceId,
                                      @RequestBody(required = false) Map<String, Object> body,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        // A missing body or a missing key passes null. After the admin check, a null email is
        // rejected as 400 ERR_REPLY_MAIL_EMAIL. Non-string JSON values are turned into text by
        // String.valueOf.
        return run(() -> replies.requestWorkspaceMail(user.getId(), UUID.fromString(workspaceId),
                body == null || body.get("email") == null ? null : String.valueOf(body.get("email")),
                body == null || body.get("lang") == null ? null : String.valueOf(body.get("lang"))));
    }

    @DeleteMapping("/v1/workspaces/{workspaceId}/reply-mail")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> delete(@PathVariable String workspaceId,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        return run(() -> {
            replies.clearWorkspaceMail(user.getId(), UUID.fromString(workspaceId));
            // Success returns an empty JSON object.
            return Map.of();
        });
    }

    // ---- ссылки, открываемые из писем; без входа в систему ----

    @GetMapping(value = "/v1/public/reply-mail/confirm", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> confirmMailbox(@RequestParam(value = "t", required = false) String token) {
        // A missing t parameter arrives as null, which the confirm call answers false, so the
        // response is 410.
        return page(replies.confirmWorkspaceMail(token),
                "Confirmed: signers’ replies will come to this address. / Подтверждено: ответы подписантов будут приходить на этот адрес.");
    }

    @GetMapping(value = "/v1/public/reply-copy/confirm", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> confirmClient(@RequestParam(value = "t", required = false) String token) {
        return page(replies.confirmClient(token),
                "Confirmed: you will receive a copy of each signer’s reply. / Подтверждено: сюда будут приходить копии ответов подписантов.");
    }

    private static ResponseEntity<String> page(boolean ok, String okText) {
        // Expired, already used and unknown tokens all get the same text and status.
        String text = ok ? okText
                : "This link has expired or was already used. / Ссылка устарела или уже использована.";
        // The page is reached through a one-time link, so no-store and noindex keep it out of
        // caches and search indexes.
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.GONE)
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex")
                .contentType(MediaType.TEXT_HTML)
                .body("<!doctype html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>Layers</title><p style=\"font:16px system-ui;max-width:560px;margin:15vh auto;padding:0 16px\">"
                        + HtmlUtils.htmlEscape(text) + "</p>");
    }

    /**
     * Exceptions other than the two caught here propagate to the framework.
     */
    private static ResponseEntity<Object> run(Supplier<Object> action) {
        try {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(action.get());
        } catch (SignEnvelopeService.Rejected e) {
            return ResponseEntity.status(e.status).body(Map.of("error", e.code));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(400).body(Map.of("error", "ERR_BAD_ID"));
        }
    }
}
