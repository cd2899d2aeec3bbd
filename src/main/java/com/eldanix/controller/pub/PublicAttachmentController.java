/*
 * Serves GET /v1/public/attachments/{id} to callers who may be anonymous or signed in. It loads
 * the attachment, resolves its public access rules and checks for a valid JWT whose user may view
 * the attachment. An attachment that is neither public nor viewable by that user is refused as
 * expired or revoked. Other callers who are not signed in must pass the PIN/OTP chain, or they get
 * a throttle response or a restricted body. Successful calls record an anonymous open and return
 * the mapped item with method chain, public root, via and publisher details; any exception is
 * logged and becomes a 500.
 */
package com.eldanix.controller.pub;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.Attachment;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.AttachmentItemResponse;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.payload.response.PublicViaResponse;
import com.eldanix.publicpages.PublicOpenCounter;
import com.eldanix.publicpages.PublicPublisherResolver;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.AttachmentService;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok's constructor covers only the three final services; the resolver and the open counter are
 * injected into fields and may stay null, so every use of them is null-checked.
 */
@RestController
@RequestMapping("/v1/public/attachments")
@RequiredArgsConstructor
public class PublicAttachmentController {
    /** Non-null placeholder user id for anonymous viewers. */
    private static final UUID ANONYMOUS_USER_ID = new UUID(0L, 0L);
    private final AttachmentService attachmentService;
    private final LoggingService loggingService;
    private final JwtTokenProvider tokenProvider;
    // Optional; without a resolver the publisher is left unset.
    @Autowired(required = false)
    private PublicPublisherResolver publisherResolver;

    // Optional; without a counter public opens are not recorded.
    @Autowired(required = false)
    PublicOpenCounter openCounter;

    // Package-private hook to set the resolver outside Spring injection.
    void setPublisherResolver(PublicPublisherResolver resolver) {
        // Replaces whatever Spring injected; passing null switches the publisher lookup off.
        this.publisherResolver = resolver;
    }

    @GetMapping("/{attachmentId}")
    @Transactional(readOnly = true)
    public ResponseEntity<?> getPublicAttachment(
            @PathVariable UUID attachmentId,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            @RequestHeader(value = "Authorization", required = false) String authorizationHeader,
            HttpServletRequest request) {
        try {
            if (attachmentId == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(Map.of("error", "Missing id", "code", "ERR_BAD_REQUEST"));
            }
            Optional<Attachment> opt = attachmentService.findAttachmentById(attachmentId);
            // Deleted attachments get the same 404 body as missing ones.
            if (opt.isEmpty() || opt.get().isDeleted()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "Not found", "code", "ERR_NOT_FOUND"));
            }
            Attachment att = opt.get();

            AttachmentService.AttachmentPublicAccess publicAccess =
                    attachmentService.resolvePublicAccess(att);

            // A signed-in viewer (Bearer header first, then the access token cookie)
            // who may view the attachment bypasses the public PIN/OTP chain.
            UUID authenticatedUserId = authenticatedUserId(authorizationHeader, request);
            // A valid token alone is not enough: without canViewAttachment the caller is treated
            // exactly like an anonymous viewer.
            boolean authenticatedView = authenticatedUserId != null
                    && attachmentService.canViewAttachment(att, authenticatedUserId);

            // Refused links are split by cause: an expired public link answers 410, and any other
            // non-public state answers 403 as revoked.
            if (!publicAccess.publiclyViewable() && !authenticatedView) {
                if (attachmentService.publicLinkExpired(att)) {
                    return ResponseEntity.status(HttpStatus.GONE)
                            .body(Map.of(
                                    "error", "This link has expired.",
                                    "code", "ERR_LINK_EXPIRED"));
                }
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of(
                                "error", "Access to this link has been revoked by the owner.",
                                "code", "ERR_ACCESS_REVOKED"));
            }

            Set<AccessMethod> required = publicAccess.requiredMethods();

            // Only anonymous and unpermitted callers are checked here; the PIN and OTP parameters
            // are evaluated against the resolved access rules.
            if (!authenticatedView && !attachmentService.isPublicAccessSatisfied(publicAccess, pinParam, otpParam)) {
                // A throttled PIN attempt is reported before the restricted response.
                long retryAfter = attachmentService.pinThrottleRetryAfterSeconds(publicAccess, pinParam);
                // A positive retry-after from the PIN throttle takes priority over the restricted
                // body.
                if (retryAfter > 0L) {
                    return PinThrottleResponse.tooManyAttempts(retryAfter);
                }
                // The reason is taken from the required methods, not from which check failed:
                // whenever PIN is in the chain the reason is "PIN Error", even if only the OTP was
                // wrong.
                String reason = required.contains(AccessMethod.PIN) ? "PIN Error" : "OTP Error";
                // The restricted body is returned with status 200, not an error status.
                return ResponseEntity.ok(restrictedResponse(att, required, reason, publicAccess.publicRootId()));
            }

            // Authenticated viewers are not counted as anonymous opens.
            if (openCounter != null && !authenticatedView) openCounter.record(att.getId(), "file", request);
            // Viewers without a valid token are mapped with the fixed ANONYMOUS_USER_ID instead of
            // null.
            AttachmentItemResponse dto = attachmentService.mapToAttachmentItemResponse(att,
                    authenticatedUserId != null ? authenticatedUserId : ANONYMOUS_USER_ID);
            // Method names are sorted, so a chain of {PIN, OTP} always serializes as ["OTP",
            // "PIN"] whatever the set's iteration order.
            dto.setMethodChain(required.stream().map(Enum::name).sorted().toList());
            dto.setPublicRootId(publicAccess.publicRootId() != null ? publicAccess.publicRootId().toString() : null);
            // The via attribution is null unless the attachment is public through a different
            // root.
            dto.setPublicVia(publicVia(att, publicAccess, required));
            if (publisherResolver != null) {
                dto.setPublisher(publisherResolver.of(att));
            }
            return ResponseEntity.ok(dto);
        } catch (Exception e) {
            // Every exception, including runtime ones from the services, is logged and answered
            // with a generic body that carries no detail.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Internal error", "ERR_INTERNAL"));
        }
    }

    /**
     * Renders the "via" attribution: the enclosing public root through which this
     * attachment is public, only when that root is not the attachment itself.
     */
    private PublicViaResponse publicVia(Attachment attachment,
                                        AttachmentService.AttachmentPublicAccess access,
                                        Set<AccessMethod> required) {
        // No attribution is given when there is no public root or when the attachment is its own
        // root.
        if (access == null || access.publicRootId() == null || access.publicRootId().equals(attachment.getId())) {
            return null;
        }
        // requiresCode is true when the chain holds PIN, OTP or both.
        boolean requiresCode = required != null
                && (required.contains(AccessMethod.PIN) || required.contains(AccessMethod.OTP));
        String title = attachmentService.publicRootTitle(access.publicRootId());
        return new PublicViaResponse(access.publicRootId().toString(), title, requiresCode);
    }

    /**
     * A Bearer header takes precedence: if it holds a token, the accessToken cookie is never read,
     * even when the header token fails validation.
     */
    private UUID authenticatedUserId(String authorizationHeader, HttpServletRequest request) {
        String token = extractBearerToken(authorizationHeader);
        if (token == null) token = getTokenFromCookie(request, "accessToken");
        return token != null && tokenProvider.validateToken(token)
                ? tokenProvider.getUserIdFromJWT(token)
                : null;
    }

    private String extractBearerToken(String authorizationHeader) {
        // The "Bearer " prefix is matched case-sensitively, and the seven characters of that
        // prefix are cut off.
        return authorizationHeader != null && authorizationHeader.startsWith("Bearer ")
                ? authorizationHeader.substring(7)
                : null;
    }

    private String getTokenFromCookie(HttpServletRequest request, String name) {
        // Cookies are scanned in request order, and the first cookie with the given name wins.
        if (request == null || request.getCookies() == null) return null;
        for (Cookie cookie : request.getCookies()) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * A LinkedHashMap keeps the key order stable in the JSON and, unlike Map.of, accepts the null
     * publicRootId.
     */
    private Map<String, Object> restrictedResponse(Attachment att, Set<AccessMethod> methods, String reason, UUID publicRootId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", att.getId().toString());
        body.put("type", "ATTACHMENT");
        body.put("restricted", true);
        body.put("methodChain", methods.stream().map(Enum::name).sorted().toList());
        body.put("statusChain", reason);
        body.put("publicRootId", publicRootId != null ? publicRootId.toString() : null);
        return body;
    }
}
