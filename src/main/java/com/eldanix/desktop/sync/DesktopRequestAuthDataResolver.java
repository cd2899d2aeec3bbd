/*
 * Picks the stored desktop account (AuthData) that should serve an incoming request by tracing the
 * request back to a workspace. resolve tries scoped sources in a fixed order: the X-Workspace-ID
 * header, publication paths, known URL path shapes, entityId/parentType and parentId/parentType
 * query parameters, and then the JSON body. Each source ends in authForWorkspace, which matches
 * the stored sync states for that workspace against accounts from AuthDataService. If no source
 * yields an account, it falls back to the signed-in user's active session, then to a cached active
 * session, then to the active one. Parse and lookup failures are caught and become an empty
 * result, so the next source is tried.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.DesktopWorkspaceSyncState;
import com.eldanix.desktop.model.DesktopWorkspaceSyncStateRepository;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.UserPrincipal;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopRequestAuthDataResolver {

    /**
     * A single capturing group, which extractUuid reads as group 1 after adding a prefix and
     * suffix; this works because every prefix passed in uses only non-capturing groups such as
     * (?:raw/)?.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})"
    );

    private final AuthDataService authDataService;
    private final DesktopWorkspaceSyncStateRepository workspaceSyncStateRepository;
    private final EntityManager entityManager;
    private final ObjectMapper objectMapper;

    public DesktopRequestAuthDataResolver(AuthDataService authDataService,
                                          DesktopWorkspaceSyncStateRepository workspaceSyncStateRepository,
                                          EntityManager entityManager,
                                          ObjectMapper objectMapper) {
        this.authDataService = authDataService;
        this.workspaceSyncStateRepository = workspaceSyncStateRepository;
        this.entityManager = entityManager;
        this.objectMapper = objectMapper;
    }

    /**
     * With no body, the last scoped source (the JSON body) is skipped.
     */
    public Optional<AuthData> resolve(HttpServletRequest request) {
        return resolve(request, null);
    }

    /**
     * body is the raw request bytes and may be null; any scoped match wins over the session
     * fallbacks below.
     */
    public Optional<AuthData> resolve(HttpServletRequest request, byte[] body) {
        Optional<AuthData> scoped = resolveScoped(request, body);
        if (scoped.isPresent()) {
            return scoped;
        }
        // Only reached when no scoped source matched. With a signed-in user, the cached and active
        // fallbacks are never used, so an empty result for that user stays empty.
        Optional<UUID> currentUserId = currentSecurityUserId();
        if (currentUserId.isPresent()) {
            // A signed-in user only gets their own active session.
            return authDataService.getActiveAuthenticatedAuthDataForUser(currentUserId.get());
        }

        Optional<AuthData> cached = authDataService.getCachedActiveAuthenticatedAuthData();
        if (cached.isPresent()) {
            return cached;
        }
        return authDataService.getActiveAuthenticatedAuthData();
    }

    /**
     * Sources are tried in priority order and the first hit wins. For example, a request to a page
     * path that also carries an X-Workspace-ID header resolves by the header. A null request can
     * still be resolved from the body alone.
     */
    Optional<AuthData> resolveScoped(HttpServletRequest request, byte[] body) {
        if (request == null) {
            return authForBody(body);
        }

        // A missing or malformed header gives an empty UUID, and authForWorkspace then returns
        // empty at once.
        Optional<AuthData> byHeader = authForWorkspace(parseUuid(request.getHeader("X-Workspace-ID")));
        if (byHeader.isPresent()) {
            return byHeader;
        }

        // Checked before the generic path shapes because the publication URL carries no type; the
        // type comes only from the parentType parameter.
        Optional<AuthData> byPublicationPath = authForPublicationRequest(request);
        if (byPublicationPath.isPresent()) {
            return byPublicationPath;
        }

        Optional<AuthData> byPath = authForPath(request.getRequestURI());
        if (byPath.isPresent()) {
            return byPath;
        }

        // entityId counts only with a parentType that parses; otherwise authForEntity returns
        // empty.
        Optional<AuthData> byEntityParams = authForEntity(
                parseUuid(request.getParameter("entityId")),
                parseParentType(request.getParameter("parentType")).orElse(null)
        );
        if (byEntityParams.isPresent()) {
            return byEntityParams;
        }

        // Unlike the step above, a parentId with a missing or unknown parentType is still tried,
        // as a workspace id (see authForParent).
        Optional<AuthData> byParams = authForParent(
                parseUuid(request.getParameter("parentId")),
                request.getParameter("parentType")
        );
        if (byParams.isPresent()) {
            return byParams;
        }

        return authForBody(body);
    }

    /**
     * Each shape must match the whole path, because extractUuid uses matches(). So
     * "/v1/pages/<uuid>" is handled, but "/v1/pages/<uuid>/children" is not.
     * "/v1/forms/raw/<uuid>" is looked up as a FORM.
     */
    private Optional<AuthData> authForPath(String path) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }

        // A workspace-shaped path returns whatever authForWorkspace yields, even empty, without
        // trying the entity shapes, which could not match it anyway.
        Optional<UUID> workspaceId = extractUuid(path, "^/v1/project/workspace/");
        if (workspaceId.isPresent()) {
            return authForWorkspace(workspaceId);
        }

        // Matches only "/v1/workspaces/<uuid>/api-tokens"; the bare "/v1/workspaces/<uuid>" fails
        // the whole-path match.
        workspaceId = extractUuid(path, "^/v1/workspaces/", "/api-tokens$");
        if (workspaceId.isPresent()) {
            return authForWorkspace(workspaceId);
        }

        Optional<AuthData> auth = authForEntity(extractUuid(path, "^/v1/project/sprint/(?:raw/)?"), ParentType.SPRINT);
        if (auth.isPresent()) return auth;

        auth = authForEntity(extractUuid(path, "^/v1/project/task/(?:raw/)?"), ParentType.PROJECTTASK);
        if (auth.isPresent()) return auth;

        auth = authForEntity(extractUuid(path, "^/v1/project/(?:raw/)?"), ParentType.PROJECT);
        if (auth.isPresent()) return auth;

        auth = authForEntity(extractUuid(path, "^/v1/forms/(?:raw/)?"), ParentType.FORM);
        if (auth.isPresent()) return auth;

        auth = authForEntity(extractUuid(path, "^/v1/folders/"), ParentType.FOLDER);
        if (auth.isPresent()) return auth;

        return authForEntity(extractUuid(path, "^/v1/pages/"), ParentType.PAGE);
    }

    /**
     * Needs a parseable parentType parameter. A UUID in the publish/unpublish hierarchy path takes
     * precedence over the entityId parameter.
     */
    private Optional<AuthData> authForPublicationRequest(HttpServletRequest request) {
        if (request == null) {
            return Optional.empty();
        }
        ParentType parentType = parseParentType(request.getParameter("parentType")).orElse(null);
        if (parentType == null) {
            return Optional.empty();
        }

        Optional<UUID> hierarchyItemId = extractUuid(
                request.getRequestURI(),
                "^/v1/publication/(?:publish|unpublish)/hierarchy/"
        );
        if (hierarchyItemId.isPresent()) {
            return authForEntity(hierarchyItemId, parentType);
        }

        return authForEntity(parseUuid(request.getParameter("entityId")), parentType);
    }

    /**
     * Parses the body as JSON. Workspace-style keys are read first, then parent keys. Non-JSON
     * content throws inside readTree and ends up as empty.
     */
    private Optional<AuthData> authForBody(byte[] body) {
        if (body == null || body.length == 0) {
            return Optional.empty();
        }
        try {
            JsonNode root = objectMapper.readTree(body);
            // rootId and root_id are used directly as workspace ids; the first key holding a valid
            // UUID wins.
            Optional<AuthData> byWorkspace = authForWorkspace(
                    firstUuid(root, "workspaceId", "rootId", "root_id")
            );
            if (byWorkspace.isPresent()) {
                return byWorkspace;
            }

            Optional<UUID> parentId = firstUuid(root, "parentId", "parent_id");
            String parentType = firstText(root, "parentType", "parent_type").orElse(null);
            return authForParent(parentId, parentType);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Example: a parentType of "FOLDER" (or its numeric code) leads to an entity lookup. A missing
     * or unparseable type, or NONE, makes the parentId be tried as a workspace id.
     */
    private Optional<AuthData> authForParent(Optional<UUID> parentId, String parentType) {
        if (parentId.isEmpty()) {
            return Optional.empty();
        }
        ParentType type = parseParentType(parentType).orElse(null);
        if (type == ParentType.WORKSPACE) {
            return authForWorkspace(Optional.of(parentId.get()));
        }
        if (type == null || type == ParentType.NONE) {
            return authForWorkspace(parentId);
        }
        return authForEntity(parentId, type);
    }

    /**
     * Maps an item to its workspace through its rootId. An item with no rootId is treated as a
     * workspace itself, so its own id is used. Lookup exceptions give an empty result.
     */
    private Optional<AuthData> authForEntity(Optional<UUID> entityId, ParentType parentType) {
        if (entityId.isEmpty() || parentType == null) {
            return Optional.empty();
        }
        try {
            Optional<? extends WorkspaceItem> item = entityManager.findWorkspaceItemById(entityId.get(), parentType);
            if (item.isEmpty()) {
                return Optional.empty();
            }
            UUID rootId = item.get().getRootId();
            return authForWorkspace(Optional.ofNullable(rootId != null ? rootId : item.get().getId()));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Scans every stored sync state for this workspace. A signed-in user only gets a state they
     * own. With no signed-in user, the first state, in findAll order, whose account matches its
     * owner is used.
     */
    private Optional<AuthData> authForWorkspace(Optional<UUID> workspaceId) {
        if (workspaceId.isEmpty()) {
            return Optional.empty();
        }
        UUID id = workspaceId.get();
        UUID currentUserId = currentSecurityUserId().orElse(null);
        try {
            // Reads every stored state and filters in memory, skipping null entries and states for
            // other workspaces.
            List<DesktopWorkspaceSyncState> matches = workspaceSyncStateRepository.findAll().stream()
                    .filter(s -> s != null && id.equals(s.getWorkspaceId()))
                    .toList();
            if (matches.isEmpty()) {
                return Optional.empty();
            }

            if (currentUserId != null) {
                Optional<AuthData> currentUserAuth = matches.stream()
                        .filter(s -> currentUserId.equals(s.getUserId()))
                        .map(this::authForSyncState)
                        .flatMap(Optional::stream)
                        .findFirst();
                if (currentUserAuth.isPresent()) {
                    return currentUserAuth;
                }
                // An empty result here does not end resolution: resolveScoped moves on to the next
                // source and, at the end, to the user's own active session.
                return Optional.empty();
            }

            return matches.stream()
                    .map(this::authForSyncState)
                    .flatMap(Optional::stream)
                    .findFirst();
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private Optional<AuthData> authForSyncState(DesktopWorkspaceSyncState state) {
        // Resolve the account for this workspace's server without changing the active-auth state,
        // and only accept it when it belongs to the workspace's owner.
        return authDataService.getAuthenticatedAuthDataWithoutChangingActive(state.getServerUrl())
                .filter(auth -> authMatchesStateUser(auth, state));
    }

    /**
     * The state's UUID is compared as a string with AuthData's userId, so the two must use the
     * same textual form. A state without a user never matches.
     */
    private static boolean authMatchesStateUser(AuthData auth, DesktopWorkspaceSyncState state) {
        if (auth == null || state == null || state.getUserId() == null) {
            return false;
        }
        return state.getUserId().toString().equals(auth.getUserId());
    }

    /**
     * Names are tried in order, and a value that is not a valid UUID is skipped. For example,
     * {"workspaceId":"x","rootId":"<uuid>"} yields the rootId.
     */
    private static Optional<UUID> firstUuid(JsonNode root, String... names) {
        for (String name : names) {
            Optional<UUID> value = parseUuid(root.path(name).asText(null));
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }

    /**
     * Missing, null and blank values are skipped in favour of the next name.
     */
    private static Optional<String> firstText(JsonNode root, String... names) {
        for (String name : names) {
            String value = root.path(name).asText(null);
            if (value != null && !value.isBlank()) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * A digit string goes to ParentType.fromValue, and a null from it gives empty without a name
     * lookup. Text that is not an integer is matched as an enum name, case-insensitively after
     * trimming, so " folder " becomes FOLDER.
     */
    private static Optional<ParentType> parseParentType(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String value = raw.trim();
        try {
            return Optional.ofNullable(ParentType.fromValue(Integer.parseInt(value)));
        } catch (Exception ignored) {
            try {
                return Optional.of(ParentType.valueOf(value.toUpperCase(Locale.ROOT)));
            } catch (Exception ignored2) {
                return Optional.empty();
            }
        }
    }

    /**
     * The "$" suffix requires the UUID to end the path.
     */
    private static Optional<UUID> extractUuid(String path, String prefixRegex) {
        return extractUuid(path, prefixRegex, "$");
    }

    /**
     * Compiles the combined regex on every call. Because matches() is used, the prefix must start
     * the path (it is anchored with ^) and the suffix must end it.
     */
    private static Optional<UUID> extractUuid(String path, String prefixRegex, String suffixRegex) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        Matcher matcher = Pattern.compile(prefixRegex + UUID_PATTERN.pattern() + suffixRegex).matcher(path);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        return parseUuid(matcher.group(1));
    }

    /**
     * Trims the input first. Any text that UUID.fromString rejects gives empty instead of an
     * exception.
     */
    private static Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw.trim()));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Only a UserPrincipal counts. Anonymous or other principal types, or a failure reading the
     * context, give empty, so callers take their no-user branches.
     */
    private static Optional<UUID> currentSecurityUserId() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication == null || authentication.getPrincipal() == null) {
                return Optional.empty();
            }
            Object principal = authentication.getPrincipal();
            if (principal instanceof UserPrincipal userPrincipal) {
                return Optional.ofNullable(userPrincipal.getId());
            }
            return Optional.empty();
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
