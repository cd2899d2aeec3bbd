/*
 * After each request completes, records an access audit event when auditing is enabled and the
 * request can be tied to an item. The target comes from the handler first, then from the request
 * URI, and requests under the audit and support prefixes are skipped. A 403 becomes a denial
 * event; a GET answered with 200 or 206 becomes a download for attachments and a view for anything
 * else. Request attributes marking an event as already logged suppress duplicates.
 */
package com.eldanix.audit;

import com.eldanix.model.ParentType;
import com.eldanix.security.UserPrincipal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AuditAccessInterceptor implements HandlerInterceptor {

    private final AuditConfig auditConfig;
    private final AuditService auditService;
    private final AuditTargetResolver targetResolver;

    public AuditAccessInterceptor(AuditConfig auditConfig,
            AuditService auditService,
            AuditTargetResolver targetResolver) {
        this.auditConfig = auditConfig;
        this.auditService = auditService;
        this.targetResolver = targetResolver;
    }

    @Override
    public void afterCompletion(HttpServletRequest request,
            HttpServletResponse response,
            Object handler,
            Exception ex) {
        if (auditConfig.getMode() == AuditMode.NONE)
            return;
        if (request == null || response == null)
            return;

        String path = request.getRequestURI();
        if (path == null)
            return;
        // Requests under these prefixes are never audited, so reading audit or support data
        // creates no new events.
        if (path.startsWith("/v1/audit") || path.startsWith("/v1/support"))
            return;

        // Read in afterCompletion, so this is the status the response actually ended with.
        int status = response.getStatus();

        // Try best-effort target from handler, then path
        Optional<AuditTarget> targetOpt = targetResolver.resolveFromHandler(handler, request);
        if (targetOpt.isEmpty()) {
            targetOpt = targetResolver.resolveFromPath(request.getRequestURI());
            // Neither resolver found a target, so no event is written rather than one with a
            // guessed item.
            if (targetOpt.isEmpty())
                return; // cannot confidently label -> skip
        }

        AuditTarget target = targetOpt.get();
        // With no authenticated UserPrincipal this is null, and the event is still logged without
        // a user.
        UUID userId = currentUserId().orElse(null);

        // Denials should dedupe with security handler
        if (status == HttpServletResponse.SC_FORBIDDEN) {
            // When the attribute is Boolean.TRUE the denial was already recorded for this request,
            // so a second one is not written.
            if (Boolean.TRUE.equals(request.getAttribute("audit.denied.logged")))
                return;
            auditService.logDenied(userId,
                    target.itemId(),
                    target.itemType(),
                    null, // changeSeq unknown in interceptor
                    request,
                    status,
                    "FORBIDDEN");
            return;
        }

        // Successful reads: attachments => DOWNLOAD, everything else => VIEW
        if ("GET".equalsIgnoreCase(request.getMethod())
                && (status == HttpServletResponse.SC_OK || status == 206)) {

            // Any other method or status, for example a 404 or a POST answered with 200, records
            // nothing.
            if (target.itemType() == ParentType.ATTACHMENT) {
                if (Boolean.TRUE.equals(request.getAttribute("audit.download.logged")))
                    return;
                auditService.logDownload(userId,
                        target.itemId(),
                        null, // changeSeq unknown in interceptor
                        request,
                        status);
            } else {
                if (Boolean.TRUE.equals(request.getAttribute("audit.view.logged")))
                    return;
                auditService.logView(userId,
                        target.itemId(),
                        target.itemType(),
                        null, // changeSeq unknown in interceptor
                        request);
            }
        }
    }

    /**
     * Returns empty when there is no authentication or when the principal is not a UserPrincipal,
     * such as an anonymous principal.
     */
    private Optional<UUID> currentUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null)
            return Optional.empty();
        Object principal = auth.getPrincipal();
        if (principal instanceof UserPrincipal up)
            return Optional.ofNullable(up.getId());
        return Optional.empty();
    }
}
