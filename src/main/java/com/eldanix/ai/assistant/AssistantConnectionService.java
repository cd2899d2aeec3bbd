package com.eldanix.ai.assistant;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * User-defined MCP connections and their per-tool rules. Every operation first proves the caller is
 * a member of the workspace that owns the connection ({@link AssistantWorkspaceGuard}) and is
 * its owner — one user must never read or mutate another user's MCP connections, even within a shared
 * workspace.
 *
 * <p>The outside world is addressed only by connection id ({@link #token}); the token itself never
 * reaches the browser — {@link #view} reports just {@code hasToken}.
 */
@Service
public class AssistantConnectionService {

    private final AssistantConnectionRepository connections;
    private final AssistantToolRuleRepository rules;
    private final AssistantSecretCrypto crypto;
    private final AssistantMcpAccessService mcpAccess;
    private final AssistantWorkspaceGuard guard;

    /** View of one connection. The token is reported as presence only. */
    public record ConnectionView(
            String id,
            UUID workspaceId,
            String name,
            String url,
            boolean hasToken,
            boolean enabled,
            boolean builtin,
            String profile,
            String iconUrl,
            Instant createdAt,
            Instant updatedAt) {}

    /**
     * A partial update. {@code token} is three-state through {@link #tokenGiven}: absent leaves the
     * stored token untouched (a form that does not resubmit it changes nothing), blank clears it, a
     * value replaces it. {@code profile}/{@code iconUrl} follow the same absent / blank-clears /
     * value rule via their {@code *Given} flags — absent leaves the stored value untouched, blank
     * clears it.
     */
    public record ConnectionPatch(
            String name,
            String url,
            String token,
            boolean tokenGiven,
            Boolean enabled,
            String profile,
            boolean profileGiven,
            String iconUrl,
            boolean iconUrlGiven) {}

    /** One per-tool rule; {@code mode} is {@code allow} or {@code block}. */
    public record ToolRuleView(String toolName, String mode) {}

    public AssistantConnectionService(
            AssistantConnectionRepository connections,
            AssistantToolRuleRepository rules,
            AssistantSecretCrypto crypto,
            AssistantMcpAccessService mcpAccess,
            AssistantWorkspaceGuard guard) {
        this.connections = connections;
        this.rules = rules;
        this.crypto = crypto;
        this.mcpAccess = mcpAccess;
        this.guard = guard;
    }

    /**
     * Lists the caller's connections in their workspace {@code workspaceId}.
     *
     * @param userId      the caller's id
     * @param workspaceId the workspace whose connections to list (caller must be a member)
     * @return the built-in connection first, then the others, oldest first
     */
    @Transactional
    public List<ConnectionView> list(UUID userId, UUID workspaceId) {
        // A null workspace id becomes a 400 here, before the membership guard ever sees it.
        requireWorkspace(workspaceId);
        guard.requireMember(userId, workspaceId);
        // The builtin connection comes from mcpAccess, not from the query below. Adding it first
        // means a member's list always has at least one entry.
        AssistantConnection builtin = mcpAccess.builtin(userId, workspaceId);
        List<ConnectionView> result = new ArrayList<>();
        result.add(view(builtin));
        // The builtin row is filtered out of this query because it was already added above.
        connections.findByUserIdAndWorkspaceIdOrderByCreatedAtAsc(userId, workspaceId).stream()
                .filter(connection -> !connection.isBuiltin())
                .map(this::view)
                .forEach(result::add);
        return result;
    }

    /**
     * Creates a connection. The token never leaves the server once stored.
     *
     * @param userId      the caller's id (becomes the owner)
     * @param workspaceId the workspace to create the connection in (caller must be a member)
     * @param name        display name (required, truncated to 255)
     * @param url         the MCP endpoint, {@code http(s)://...} (required)
     * @param token       optional bearer token, stored encrypted; null/blank stores none
     * @return the created connection; {@code hasToken} reflects whether a token was stored
     */
    @Transactional
    public ConnectionView create(UUID userId, UUID workspaceId, String name, String url, String token) {
        requireWorkspace(workspaceId);
        guard.requireMember(userId, workspaceId);
        AssistantConnection c = new AssistantConnection();
        c.setUserId(userId);
        c.setWorkspaceId(workspaceId);
        c.setName(normalizeName(name));
        c.setUrl(normalizeUrl(url));
        c.setEnabled(true);
        c.setBuiltin(false);
        // Null or blank stores no ciphertext, so view() reports hasToken false.
        if (token != null && !token.isBlank()) {
            // The connection id binds the ciphertext to this connection.
            c.setTokenCiphertext(crypto.encrypt(c.getId(), token.strip()));
        }
        // createdAt and updatedAt share one instant, so a new row reads as never updated.
        Instant now = Instant.now();
        c.setCreatedAt(now);
        c.setUpdatedAt(now);
        return view(connections.save(c));
    }

    /**
     * Updates a connection the caller owns in the given workspace.
     *
     * @param userId       the caller's id
     * @param connectionId the connection to update
     * @param workspaceId  the workspace the connection belongs to (caller must be a member)
     * @param patch        the fields to change; absent fields are left untouched
     * @return the updated connection
     */
    @Transactional
    public ConnectionView update(UUID userId, String connectionId, UUID workspaceId, ConnectionPatch patch) {
        AssistantConnection c = owned(userId, connectionId, workspaceId);
        // A builtin row rejects name, url and token changes. Enabled, profile and iconUrl still
        // apply to it.
        if (c.isBuiltin() && (patch.name() != null || patch.url() != null || patch.tokenGiven())) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "Built-in connection accepts only enabled");
        }
        // Name and url have no "given" flag, so null means absent and neither can be cleared. A
        // blank value is rejected by the normalizer.
        if (patch.name() != null) {
            c.setName(normalizeName(patch.name()));
        }
        if (patch.url() != null) {
            c.setUrl(normalizeUrl(patch.url()));
        }
        if (patch.tokenGiven()) {
            // Null ciphertext means "no token": blank clears it rather than storing an encrypted
            // empty string.
            c.setTokenCiphertext(patch.token() == null || patch.token().isBlank()
                    ? null
                    : crypto.encrypt(c.getId(), patch.token().strip()));
        }
        // The boxed Boolean makes null mean "leave as is".
        if (patch.enabled() != null) {
            c.setEnabled(patch.enabled());
        }
        if (patch.profileGiven()) {
            c.setProfile(normalizeProfile(patch.profile()));
        }
        if (patch.iconUrlGiven()) {
            c.setIconUrl(normalizeIconUrl(patch.iconUrl()));
        }
        // Bumped on every update, even when the patch changes nothing.
        c.setUpdatedAt(Instant.now());
        return view(connections.save(c));
    }

    /**
     * Deletes a connection the caller owns, together with its tool rules (rules reference it).
     *
     * @param userId       the caller's id
     * @param connectionId the connection to delete
     * @param workspaceId  the workspace the connection belongs to (caller must be a member)
     */
    @Transactional
    public void delete(UUID userId, String connectionId, UUID workspaceId) {
        AssistantConnection c = owned(userId, connectionId, workspaceId);
        // This check runs after owned(), so a connection the caller does not own is a 404, never
        // this 400.
        if (c.isBuiltin()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Built-in connection cannot be deleted");
        }
        // Rules are removed before the connection because they reference it by connection id.
        rules.deleteByConnectionId(c.getId());
        connections.delete(c);
    }

    /**
     * The raw token of a connection the caller owns, decrypted — for the outbound MCP adapter only.
     * Never echoed to the browser.
     *
     * @param userId       the caller's id
     * @param connectionId the connection whose token to fetch
     * @param workspaceId  the workspace the connection belongs to (caller must be a member)
     * @return the decrypted bearer token, or {@code null} when none is configured or it is
     *         unreadable
     */
    @Transactional
    public String token(UUID userId, String connectionId, UUID workspaceId) {
        AssistantConnection c = owned(userId, connectionId, workspaceId);
        // The builtin token comes from mcpAccess for the row's workspace, never from stored
        // ciphertext.
        if (c.isBuiltin()) return mcpAccess.access(userId, c.getWorkspaceId()).token();
        if (c.getTokenCiphertext() == null) {
            return null;
        }
        try {
            return crypto.decrypt(c.getId(), c.getTokenCiphertext());
        } catch (ResponseStatusException unreadable) {
            // A token we cannot read is treated as absent: unauthenticated.
            return null;
        }
    }

    /**
     * Lists a connection's per-tool rules.
     *
     * @param userId       the caller's id
     * @param connectionId the connection whose rules to list
     * @param workspaceId  the workspace the connection belongs to (caller must be a member)
     * @return the rules, ordered by tool name
     */
    @Transactional(readOnly = true)
    public List<ToolRuleView> rules(UUID userId, String connectionId, UUID workspaceId) {
        AssistantConnection c = owned(userId, connectionId, workspaceId);
        return rules.findByConnectionIdOrderByToolNameAsc(c.getId()).stream()
                .map(rule -> new ToolRuleView(rule.getToolName(), rule.getMode()))
                .toList();
    }

    /**
     * Replaces a connection's per-tool rules wholesale (the panel submits the full set). Duplicate
     * tool names keep the last entry; rows for tools not listed are removed.
     *
     * @param userId       the caller's id
     * @param connectionId the connection whose rules to replace
     * @param workspaceId  the workspace the connection belongs to (caller must be a member)
     * @param incoming     the rules to store; may be null to store none
     * @return the stored rules, in the order first submitted
     */
    @Transactional
    public List<ToolRuleView> replaceRules(
            UUID userId, String connectionId, UUID workspaceId, List<ToolRuleView> incoming) {
        AssistantConnection c = owned(userId, connectionId, workspaceId);
        Map<String, String> byTool = new LinkedHashMap<>();
        // A null list is treated as empty, which removes every rule of the connection.
        for (ToolRuleView in : incoming == null ? List.<ToolRuleView>of() : incoming) {
            // Tool names are stripped before keying. A duplicate overwrites the mode but keeps its
            // first position. For example, [a:allow, b:block, a:block] stores a:block then
            // b:block. Any invalid entry throws here, before the delete below.
            byTool.put(normalizeToolName(in.toolName()), normalizeMode(in.mode()));
        }
        // Runs only after every incoming entry has passed validation.
        rules.deleteByConnectionId(c.getId());
        List<AssistantToolRule> replacement = new ArrayList<>();
        byTool.forEach((toolName, mode) -> {
            AssistantToolRule rule = new AssistantToolRule();
            rule.setConnectionId(c.getId());
            rule.setToolName(toolName);
            rule.setMode(mode);
            replacement.add(rule);
        });
        return rules.saveAll(replacement).stream()
                .map(rule -> new ToolRuleView(rule.getToolName(), rule.getMode()))
                .toList();
    }

    /**
     * The caller's connection with that id — and that workspace. Anything else is a 404, so a
     * connection id never proves the connection exists for someone else, and its workspace is the
     * authority an incoming caller-supplied workspace id is checked against.
     */
    private AssistantConnection owned(UUID userId, String connectionId, UUID workspaceId) {
        // "builtin" is the id that view() reports for the builtin row. The workspace for it is
        // resolved by mcpAccess from the possibly null argument.
        if ("builtin".equals(connectionId)) {
            return mcpAccess.builtin(userId, mcpAccess.resolveWorkspace(userId, workspaceId));
        }
        UUID id;
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text.
            id = UUID.fromString(connectionId);
        } catch (IllegalArgumentException notAnId) {
            // Garbage, not a 500.
            throw connectionNotFound();
        }
        AssistantConnection found = connections
                .findByIdAndUserId(id, userId)
                .filter(c -> workspaceId == null || workspaceId.equals(c.getWorkspaceId()))
                .orElseThrow(AssistantConnectionService::connectionNotFound);
        // Owning the row is not enough: the caller must still be a member of the workspace the row
        // belongs to.
        guard.requireMember(userId, found.getWorkspaceId());
        return found;
    }

    private static ResponseStatusException connectionNotFound() {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "Connection not found");
    }

    /**
     * A builtin row is always shown with id "builtin", the mcpAccess URL and hasToken true,
     * whatever it stores.
     */
    private ConnectionView view(AssistantConnection c) {
        boolean builtin = c.isBuiltin();
        return new ConnectionView(
                builtin ? "builtin" : c.getId().toString(),
                c.getWorkspaceId(),
                c.getName(),
                builtin ? mcpAccess.url() : c.getUrl(),
                builtin || c.getTokenCiphertext() != null,
                c.isEnabled(),
                builtin,
                c.getProfile(),
                c.getIconUrl(),
                c.getCreatedAt(),
                c.getUpdatedAt());
    }

    /** Presentation-only; blank means "no icon", stored as null. */
    private static String normalizeIconUrl(String iconUrl) {
        // Absent and blank both become null. The prefix check is case-sensitive and the 512 limit
        // counts the stripped value.
        if (iconUrl == null || iconUrl.isBlank()) return null;
        String i = iconUrl.strip();
        if (!(i.startsWith("http://") || i.startsWith("https://"))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "iconUrl must be http(s)");
        }
        if (i.length() > 512) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "iconUrl is too long");
        }
        return i;
    }

    /** Lowercased; blank clears it. */
    private static String normalizeProfile(String profile) {
        if (profile == null || profile.isBlank()) return null;
        // After lowercasing, the value must start with a letter and be 1 to 32 characters long.
        // "My-Profile" is stored as "my-profile"; "1abc" is rejected.
        String p = profile.strip().toLowerCase();
        if (!p.matches("[a-z][a-z0-9_-]{0,31}")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "profile is invalid");
        }
        return p;
    }

    private static void requireWorkspace(UUID workspaceId) {
        if (workspaceId == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "workspaceId is required");
        }
    }

    private static String normalizeName(String name) {
        if (name == null || name.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "name is required");
        }
        String n = name.strip();
        // Unlike url and toolName, an overlong name is truncated, not rejected. A 300-character
        // name keeps its first 255.
        return n.length() > 255 ? n.substring(0, 255) : n;
    }

    private static String normalizeUrl(String url) {
        if (url == null || url.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "url is required");
        }
        String u = url.strip();
        if (!(u.startsWith("http://") || u.startsWith("https://"))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "url must be http(s)");
        }
        if (u.length() > 2048) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "url is too long");
        }
        return u;
    }

    private static String normalizeToolName(String toolName) {
        if (toolName == null || toolName.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "toolName is required");
        }
        String t = toolName.strip();
        if (t.length() > 255) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "toolName is too long");
        }
        return t;
    }

    private static String normalizeMode(String mode) {
        // AssistantToolRule.normalize returning null means the mode is not accepted, which becomes
        // a 400.
        String m = AssistantToolRule.normalize(mode);
        if (m == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "mode must be allow or block");
        }
        return m;
    }
}
