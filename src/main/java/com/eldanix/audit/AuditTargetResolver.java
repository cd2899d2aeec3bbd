/*
 * Works out which workspace item an audited request is about and returns it as an AuditTarget.
 * resolveFromHandler recognises the Spring MVC handler by controller simple name and method name,
 * then reads the id from the matched URI template variables. resolveFromPath works from the raw
 * path alone, trying anchored regexes in a fixed order. Both return empty instead of throwing when
 * nothing matches or the id is not a valid UUID.
 */
package com.eldanix.audit;

import com.eldanix.model.ParentType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;

@Service
public class AuditTargetResolver {

    // Subset of endpoints for resolving IDs from URL.
    private static final Pattern UUID_IN_PATH =
            Pattern.compile("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");

    /**
     * Each path pattern is anchored at the start and needs the UUID to be followed by end of
     * string or a slash. /v1/page/<uuid>/children matches, while /v1/page/<uuid>x and
     * /api/v1/page/<uuid> do not.
     */
    private static final Pattern PATH_ATTACHMENT =
            Pattern.compile("^/v1/attachments/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_PAGE =
            Pattern.compile("^/v1/page/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_FOLDER =
            Pattern.compile("^/v1/folder/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_FORM =
            Pattern.compile("^/v1/form/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_FLOW =
            Pattern.compile("^/v1/flow/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_PROJECT =
            Pattern.compile("^/v1/project/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    /**
     * PATH_PROJECT needs a UUID right after /v1/project/, so it never matches these sprint,
     * milestone or task paths, whatever order they are tried in.
     */
    private static final Pattern PATH_SPRINT =
            Pattern.compile("^/v1/project/sprint/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_MILESTONE =
            Pattern.compile("^/v1/project/milestone/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_TASK =
            Pattern.compile("^/v1/project/task/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    private static final Pattern PATH_WORKSPACE =
            Pattern.compile("^/v1/workspace/(?<id>" + UUID_IN_PATH.pattern() + ")($|/.*)");

    /**
     * Matching uses class and method name strings, so renaming a controller or handler method
     * makes its requests resolve to empty until the checks here are updated. Handlers that are not
     * HandlerMethod always give empty.
     */
    public Optional<AuditTarget> resolveFromHandler(Object handler, HttpServletRequest request) {
        if (!(handler instanceof HandlerMethod hm)) return Optional.empty();

        // Set by Spring MVC once a handler is matched; if it is absent the map is null and uuidVar
        // returns empty.
        @SuppressWarnings("unchecked")
        Map<String, String> uriVars = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);

        String controller = hm.getBeanType().getSimpleName();
        String method = hm.getMethod().getName();

        // Attachments
        if ("AttachmentController".equals(controller) && "downloadAttachment".equals(method)) {
            // Attachment endpoints name their path variable attachmentId; every other mapped
            // endpoint uses id.
            return uuidVar(uriVars, "attachmentId").map(id -> new AuditTarget(ParentType.ATTACHMENT, id));
        }
        if ("AttachmentController".equals(controller) && "downloadAttachmentContent".equals(method)) {
            return uuidVar(uriVars, "attachmentId").map(id -> new AuditTarget(ParentType.ATTACHMENT, id));
        }

        // Pages
        if ("PageController".equals(controller) && "getPageById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.PAGE, id));
        }

        // Folders
        if ("FolderController".equals(controller) && "getFolderById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.FOLDER, id));
        }

        // Forms
        if ("FormController".equals(controller) && "getFormById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.FORM, id));
        }

        // Flows
        if ("FlowController".equals(controller) && "getFlowById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.FLOW, id));
        }

        // Projects
        if ("ProjectController".equals(controller) && "getProjectById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.PROJECT, id));
        }
        // Sprints are served by ProjectController, whereas milestones and tasks are matched on
        // their own controllers.
        if ("ProjectController".equals(controller) && "getSprintById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.SPRINT, id));
        }
        if ("MilestoneController".equals(controller) && "getMilestone".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.MILESTONE, id));
        }
        if ("ProjectTaskController".equals(controller) && "getTaskById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.PROJECTTASK, id));
        }

        // Workspace itself
        if ("WorkspaceController".equals(controller) && "getWorkspaceById".equals(method)) {
            return uuidVar(uriVars, "id").map(id -> new AuditTarget(ParentType.WORKSPACE, id));
        }

        return Optional.empty();
    }

    /**
     * The first pattern that yields a valid UUID wins; for example,
     * /v1/project/task/<uuid>/comments gives PROJECTTASK with that UUID. Null or blank paths give
     * empty.
     */
    public Optional<AuditTarget> resolveFromPath(String path) {
        if (path == null || path.isBlank()) return Optional.empty();

        // NOTE: order has more specific patterns first.
        Optional<AuditTarget> out = firstMatch(PATH_ATTACHMENT, ParentType.ATTACHMENT, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_SPRINT, ParentType.SPRINT, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_MILESTONE, ParentType.MILESTONE, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_TASK, ParentType.PROJECTTASK, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_PROJECT, ParentType.PROJECT, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_PAGE, ParentType.PAGE, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_FOLDER, ParentType.FOLDER, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_FORM, ParentType.FORM, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_FLOW, ParentType.FLOW, path);
        if (out.isPresent()) return out;

        out = firstMatch(PATH_WORKSPACE, ParentType.WORKSPACE, path);
        if (out.isPresent()) return out;

        return Optional.empty();
    }

    /**
     * find on a pattern anchored with ^ acts as a prefix match. The captured text still goes
     * through parseUuid, so a bad value gives empty rather than an exception.
     */
    private Optional<AuditTarget> firstMatch(Pattern p, ParentType type, String path) {
        Matcher m = p.matcher(path);
        if (!m.find()) return Optional.empty();

        String raw = m.group("id");
        UUID id = parseUuid(raw);
        if (id == null) return Optional.empty();

        return Optional.of(new AuditTarget(type, id));
    }

    /**
     * Empty when the variable map is missing, lacks the key, or holds a value that is not a UUID.
     */
    private Optional<UUID> uuidVar(Map<String, String> uriVars, String key) {
        if (uriVars == null) return Optional.empty();
        return Optional.ofNullable(parseUuid(uriVars.get(key)));
    }

    /**
     * Trims whitespace and turns any parse failure into null, so callers only need a null check.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }
}
