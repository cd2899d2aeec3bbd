/*
 * Decides whether a WebSocket upgrade for a collab document may go ahead. beforeHandshake reads a
 * JWT from the accessToken cookie or the token query parameter, validates it and gets the user ID
 * from it. It then takes the document ID from the last path segment, requires it to parse as a
 * UUID, and asks AccessManager for view and edit rights. On acceptance it stores the user,
 * document, edit flag and reason in the attributes map for the session. Every outcome, accepted or
 * rejected, passes through recordHandshake for counters and a log line, and returning false stops
 * the upgrade.
 */
package com.eldanix.collab;

import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.AccessManager;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * WebSocket handshake interceptor for Yjs collaboration.
 * Validates JWT token and document access before upgrading to WebSocket.
 * Includes metrics and structured logging for handshake decisions.
 */
@Component
@Profile("server")
public class CollabHandshakeInterceptor implements HandshakeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CollabHandshakeInterceptor.class);

    // Attribute keys used in the WebSocket handshake attributes map
    static final String ATTR_USER_ID = "collab.userId";
    /**
     * Stored as the raw path segment once it is non-blank, before UUID parsing. A failed parse
     * still rejects the handshake.
     */
    static final String ATTR_DOC_ID = "collab.docId";
    /**
     * Holds a Boolean taken from CollabAccess.canEdit.
     */
    static final String ATTR_CAN_EDIT = "collab.canEdit";
    /**
     * Set to accepted_edit, accepted_readonly or edit_without_view_recovered.
     */
    static final String ATTR_HANDSHAKE_REASON = "collab.handshakeReason";

    private final JwtTokenProvider jwtTokenProvider;
    private final AccessManager accessManager;
    private final MeterRegistry meterRegistry;

    public CollabHandshakeInterceptor(JwtTokenProvider jwtTokenProvider,
                                       AccessManager accessManager,
                                       MeterRegistry meterRegistry) {
        this.jwtTokenProvider = jwtTokenProvider;
        this.accessManager = accessManager;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public boolean beforeHandshake(ServerHttpRequest request,
                                   ServerHttpResponse response,
                                   WebSocketHandler wsHandler,
                                   Map<String, Object> attributes) {

        // Extract token from cookie accessToken, falling back to the "token" query parameter
        String token = null;
        String docId = null;
        UUID userId = null;
        // Cookies and parameters are read only from servlet-backed requests. Any other request
        // type leaves the token null and is rejected as missing_token.
        if (request instanceof ServletServerHttpRequest servletRequest) {
            HttpServletRequest httpReq = servletRequest.getServletRequest();
            Cookie[] cookies = httpReq.getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    // The first cookie named accessToken wins, even if its value is blank.
                    if ("accessToken".equals(c.getName())) {
                        token = c.getValue();
                        break;
                    }
                }
            }

            // A missing or blank cookie value falls back to the "token" query parameter.
            if (token == null || token.isBlank()) {
                token = httpReq.getParameter("token");
            }
        }

        if (token == null || token.isBlank()) {
            return reject("missing_token", userId, docId);
        }

        // Validate JWT signature
        if (!jwtTokenProvider.validateToken(token)) {
            // Rejections up to this point log and count a null user ID, because the token has not
            // yet been decoded.
            return reject("invalid_token", userId, docId);
        }

        // Extract userId from the token
        userId = jwtTokenProvider.getUserIdFromJWT(token);
        // Put into the attributes before the document and access checks. A later rejection returns
        // false, so the handshake still fails.
        attributes.put(ATTR_USER_ID, userId);

        // Extract docId from URL path (last segment: /collab/{docId})
        String path = request.getURI().getPath();
        // For example, "/collab/abc/" and "/collab/abc" both give "abc".
        docId = extractDocId(path);

        if (docId == null || docId.isBlank()) {
            return reject("invalid_doc_id", userId, docId);
        }

        attributes.put(ATTR_DOC_ID, docId);

        // Validate document access + compute canEdit
        UUID entityUuid;
        // A last segment that is not a UUID is counted under the same invalid_doc_id reason as a
        // missing one.
        try {
            entityUuid = UUID.fromString(docId);
        } catch (IllegalArgumentException e) {
            return reject("invalid_doc_id", userId, docId);
        }

        AccessManager.CollabAccess collabAccess =
            accessManager.checkCollabAccess(userId, entityUuid);

        // View access is required. canEdit is not consulted when canView is false.
        if (!collabAccess.canView()) {
            return reject("no_view", userId, docId);
        }

        boolean canEdit = collabAccess.canEdit();
        attributes.put(ATTR_CAN_EDIT, canEdit);
        // Example: canEdit true with source edit_without_view_recovered keeps that source as the
        // reason. canEdit true with any other source gives accepted_edit, and canEdit false gives
        // accepted_readonly.
        String reason = canEdit
            ? ("edit_without_view_recovered".equals(collabAccess.source())
                ? "edit_without_view_recovered"
                : "accepted_edit")
            : "accepted_readonly";
        attributes.put(ATTR_HANDSHAKE_REASON, reason);
        accept(reason, userId, docId);
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {
        // no-op
    }

    /**
     * Strips at most one trailing slash. "/" becomes empty and returns null, "/a//" becomes "/a/"
     * with nothing after its last slash and returns null, and "/collab/" returns "collab".
     */
    private String extractDocId(String path) {
        if (path == null) return null;
        // Strip trailing slash if present
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            return path.substring(lastSlash + 1);
        }
        return null;
    }

    /**
     * Always returns false so callers can return its result directly from beforeHandshake.
     */
    private boolean reject(String reason, UUID userId, String docId) {
        recordHandshake("reject", reason, userId, docId);
        return false;
    }

    private void accept(String reason, UUID userId, String docId) {
        recordHandshake("accept", reason, userId, docId);
    }

    /**
     * Each outcome increments layers_collab_handshake_total, tagged with result and reason.
     * Rejections also increment layers_collab_handshake_reject_total, tagged with reason only. The
     * token is never passed in, so it cannot reach the log.
     */
    private void recordHandshake(String result, String reason, UUID userId, String docId) {
        // Micrometer counters for handshake outcomes
        meterRegistry.counter("layers_collab_handshake_total",
            "result", result, "reason", reason).increment();

        if ("reject".equals(result)) {
            meterRegistry.counter("layers_collab_handshake_reject_total",
                "reason", reason).increment();
        }

        // Structured log (no token logged)
        log.info("collab_handshake result={} reason={} userId={} docId={}",
            result, reason, userId, docId);
    }
}
