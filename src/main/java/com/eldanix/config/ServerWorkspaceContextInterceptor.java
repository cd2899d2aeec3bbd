/*
 * Runs after each handled request and, for a successful GET by an authenticated UserPrincipal that
 * carries a device id, records which workspace and item that device is viewing. The controller
 * class's simple name picks a ParentType, URI template variables supply the entity id,
 * ServerWorkspaceContextInferenceService maps the pair to a workspace, and SyncFocusService stores
 * the focus. Any missing piece ends the method without recording anything, and since this runs
 * after completion the response itself is not changed.
 */
package com.eldanix.config;

import com.eldanix.device.DeviceIdParsing;
import com.eldanix.model.ParentType;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.ServerWorkspaceContextInferenceService;
import com.eldanix.service.SyncFocusService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Server-mode "implicit workspace tracking".
 *
 * <p>Infers a device's workspace focus from successful GET operations, then persists it.</p>
 */
@Component
@RequiredArgsConstructor
@Profile("!desktop")
public class ServerWorkspaceContextInterceptor implements HandlerInterceptor {

    private final SyncFocusService focusService;
    private final ServerWorkspaceContextInferenceService inferenceService;

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Only infer from successful responses.
        if (response.getStatus() != 200) return;
        // Only GET is used for implicit workspace tracking.
        if (!"GET".equalsIgnoreCase(request.getMethod())) return;

        // Static resource and other non-controller handlers have no controller class to classify,
        // so they are skipped.
        if (!(handler instanceof HandlerMethod handlerMethod)) return;

        // deviceId precedence: X-Device-Id header > ?deviceId=
        UUID deviceId = DeviceIdParsing.tryParse(request.getHeader("X-Device-Id"));
        if (deviceId == null) {
            deviceId = DeviceIdParsing.tryParse(request.getParameter("deviceId"));
        }
        if (deviceId == null) return;

        UUID userId = currentUserId();
        if (userId == null) return;

        ParentType type = inferParentType(handlerMethod, request);
        if (type == null) return;

        UUID entityId = inferEntityId(type, request);
        if (entityId == null) return;

        UUID workspaceId = inferenceService.inferWorkspaceId(type, entityId);
        if (workspaceId == null) return;

        // A workspace view stores focus with no item; any other type also stores its own id, so a
        // page GET records the page's workspace plus the page id.
        UUID itemId = (type == ParentType.WORKSPACE) ? null : entityId;
        focusService.setFocus(userId, deviceId, workspaceId, itemId);
    }

    private static UUID currentUserId() {
        var auth = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous authentication counts as authenticated, but its principal is not a
        // UserPrincipal and so falls through to null below.
        if (auth == null || !auth.isAuthenticated()) return null;

        Object p = auth.getPrincipal();
        if (p instanceof UserPrincipal up) return up.getId();

        // Other principal types yield no user.
        return null;
    }

    private static ParentType inferParentType(HandlerMethod handlerMethod, HttpServletRequest req) {
        // Matching is by simple class name, so a controller renamed or added without a case here
        // is silently not tracked.
        String controller = handlerMethod.getBeanType().getSimpleName();
        return switch (controller) {
            case "PageController" -> ParentType.PAGE;
            case "FolderController" -> ParentType.FOLDER;
            case "FormController" -> ParentType.FORM;
            case "FlowController" -> ParentType.FLOW;
            case "WorkspaceController" -> ParentType.WORKSPACE;
            case "ProjectTaskController" -> ParentType.PROJECTTASK;
            case "ProjectController" -> {
                // Both PROJECT and SPRINT endpoints are hosted here.
                Map<String, String> vars = uriVars(req);
                // A sprintId variable decides first; the path test then catches sprint routes
                // whose variable has another name, such as /v1/projects/p/Sprints/x after
                // lower-casing.
                if (vars.containsKey("sprintId")) yield ParentType.SPRINT;
                String path = req.getRequestURI() == null ? "" : req.getRequestURI().toLowerCase(Locale.ROOT);
                if (path.contains("/sprints/")) yield ParentType.SPRINT;
                yield ParentType.PROJECT;
            }
            default -> null;
        };
    }

    private static UUID inferEntityId(ParentType type, HttpServletRequest req) {
        Map<String, String> vars = uriVars(req);
        // Each type tries its own variable names in order, then firstUuid falls back to any
        // UUID-shaped value.
        return switch (type) {
            case PAGE -> firstUuid(vars, "id", "pageId");
            case FOLDER -> firstUuid(vars, "id", "folderId");
            case FORM -> firstUuid(vars, "id", "formId");
            case FLOW -> firstUuid(vars, "id", "flowId");
            case WORKSPACE -> firstUuid(vars, "workspaceId", "id");
            case PROJECTTASK -> firstUuid(vars, "taskId", "id");
            case PROJECT -> firstUuid(vars, "projectId", "id");
            case SPRINT -> firstUuid(vars, "sprintId", "id");
            default -> firstUuid(vars, "id");
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> uriVars(HttpServletRequest req) {
        Object obj = req.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (obj instanceof Map<?, ?> m) {
            // The unchecked cast relies on the handler mapping storing template variables as
            // String to String.
            return (Map<String, String>) m;
        }
        return Collections.emptyMap();
    }

    /**
     * For example vars {workspaceId: w, pageId: p} with keys id, pageId returns p; if no named key
     * parses, the first parsable value in the map's iteration order is used.
     */
    private static UUID firstUuid(Map<String, String> vars, String... keys) {
        for (String k : keys) {
            String v = vars.get(k);
            UUID id = DeviceIdParsing.tryParse(v);
            if (id != null) return id;
        }
        // fallback: any value that looks like UUID
        for (String v : vars.values()) {
            UUID id = DeviceIdParsing.tryParse(v);
            if (id != null) return id;
        }
        return null;
    }
}
