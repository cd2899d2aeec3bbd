package com.eldanix.ai.assistant;

import com.eldanix.ai.AssistantMcpUrl;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.AccessRight;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceApiToken;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.WorkspaceApiTokenService;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.server.ResponseStatusException;

/**
 * Grants and manages the assistant's access to the Layers MCP server on behalf
 * of a user.
 *
 * <p>Every user owns a single built-in {@link AssistantConnection} per
 * workspace, labelled {@code Layers}. It authenticates with a workspace API
 * token. The raw token is stored encrypted and a fresh token is issued only
 * once the previous one is missing, invalid or about to expire.
 *
 * <p>Whether a newly issued token gets write scopes is decided by the current
 * workspace role ({@link AccessRight#EDIT} → read and write, anything else →
 * read-only).
 *
 * <p>A missing {@code workspaceId} falls back to the user's active workspace,
 * and every call verifies workspace membership before doing anything.
 */
@Service
public class AssistantMcpAccessService {

    /** Token name marker, so we can identify our own tokens. */
    public static final String TOKEN_PURPOSE = "assistant-mcp";
    /** Lifetime of a freshly issued assistant token. */
    private static final Duration TOKEN_TTL = Duration.ofHours(2);
    /** Re-issue a token this long before it expires. */
    private static final Duration TOKEN_REFRESH_MARGIN = Duration.ofMinutes(10);

    /** Read scopes — granted when the user cannot edit the workspace. */
    private static final String SCOPES_READ = "read";
    /** Read / write scopes, granted when the user can edit the workspace. */
    private static final String SCOPES_READ_WRITE = "read,write";

    private final AssistantConnectionRepository connections;
    private final WorkspaceApiTokenService tokens;
    private final AssistantSecretCrypto crypto;
    private final AccessManager accessManager;
    private final AssistantWorkspaceGuard guard;
    private final UserRepository users;
    private final ExternalConfig config;
    private final AssistantMcpUrl assistantMcpUrl;
    private final TransactionTemplate separateTransaction;

    /** What the assistant needs to reach the MCP server, resolved on demand. */
    public record McpAccess(String url, String token, Instant expiresAt) {}

    public AssistantMcpAccessService(AssistantConnectionRepository connections,
                                     WorkspaceApiTokenService tokens,
                                     AssistantSecretCrypto crypto,
                                     AccessManager accessManager,
                                     AssistantWorkspaceGuard guard,
                                     UserRepository users,
                                     ExternalConfig config,
                                     AssistantMcpUrl assistantMcpUrl,
                                     PlatformTransactionManager transactionManager) {
        this.connections = connections;
        this.tokens = tokens;
        this.crypto = crypto;
        this.accessManager = accessManager;
        this.guard = guard;
        this.users = users;
        this.config = config;
        this.assistantMcpUrl = assistantMcpUrl;
        // Creation of the built-in row runs in its own transaction so it commits independently and
        // a unique-index failure there does not mark the caller's transaction rollback-only.
        this.separateTransaction = new TransactionTemplate(transactionManager);
        this.separateTransaction.setPropagationBehavior(
                TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** The MCP endpoint URL, or {@code null} when none is available. */
    public String url() {
        return assistantMcpUrl.resolveOrNull();
    }

    /**
     * Returns the endpoint plus a valid workspace API token, issuing a new token
     * as needed.
     *
     * <p>The built-in connection row is locked first, so two concurrent requests
     * never both create a token. Every other assistant token of the user in the
     * workspace is revoked.
     */
    @Transactional
    public McpAccess access(UUID userId, UUID workspaceId) {
        UUID workspace = resolveWorkspace(userId, workspaceId);
        guard.requireMember(userId, workspace);

        String url = url();
        // Membership is checked before this, so a non-member gets an error rather than the empty
        // result. Without an endpoint, all three fields are null and no row or token is touched.
        if (url == null) {
            return new McpAccess(null, null, null);
        }

        // Makes sure the row exists before locking it, because the lock can only be taken on an
        // existing row.
        builtin(userId, workspace);
        AssistantConnection builtin = connections.lockBuiltin(userId, workspace)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.CONFLICT, "Connection not created"));

        // Reuse the cached token while it is valid and not close to expiry;
        // otherwise issue a new one under the lock so only one thread mints a
        // token at a time.
        Optional<WorkspaceApiToken> existing = existingToken(builtin);
        // This runs before a new token is issued. When nothing is reusable, keep is null and every
        // assistant token is revoked. The token issued below is created afterwards, so it is not
        // affected.
        revokeOtherTokens(userId, workspace, existing.map(WorkspaceApiToken::getId).orElse(null));
        if (existing.isPresent()) {
            // Decrypts again with the same connection id. existingToken already decrypted this
            // ciphertext successfully.
            String raw = crypto.decrypt(builtin.getId(), builtin.getTokenCiphertext());
            return new McpAccess(url(), raw, toInstant(existing.get()));
        }

        // Scopes are fixed when the token is issued. A role change takes effect only at the next
        // issue: a 2h token is reused for at most 1h50m because of the 10-minute margin.
        String scopes = accessManager.hasPermission(userId.toString(), workspace, AccessRight.EDIT)
                ? SCOPES_READ_WRITE : SCOPES_READ;
        WorkspaceApiTokenService.CreateTokenResult issued = tokens.generateToken(
                workspace, userId, TOKEN_PURPOSE, scopes, TOKEN_TTL);
        // The connection id passed to encrypt must also be passed to decrypt. Changing the id
        // makes the stored token unreadable, and a new one is issued.
        builtin.setTokenCiphertext(crypto.encrypt(builtin.getId(), issued.rawToken()));
        builtin.setUpdatedAt(Instant.now());
        // Saved while the row lock from lockBuiltin is still held, so the next request sees this
        // ciphertext.
        connections.save(builtin);
        return new McpAccess(url(), issued.rawToken(), toInstant(issued.entity()));
    }

    /**
     * Returns the user's built-in connection for a workspace, creating it on first
     * use. Idempotent. The built-in row is a workspace-scoped singleton.
     */
    @Transactional
    public AssistantConnection builtin(UUID userId, UUID workspaceId) {
        // Checked here as well because this method is public and can be called directly.
        guard.requireMember(userId, workspaceId);
        Optional<AssistantConnection> existing = findBuiltin(userId, workspaceId);
        if (existing.isPresent()) return existing.get();
        // Create the singleton in its own transaction: a concurrent first use
        // yields a DataIntegrityViolationException from the unique index. That
        // must not mark this request's transaction rollback-only.
        try {
            AssistantConnection created = separateTransaction.execute(status -> {
                AssistantConnection fresh = new AssistantConnection();
                fresh.setUserId(userId);
                fresh.setWorkspaceId(workspaceId);
                fresh.setName("Layers");
                fresh.setBuiltin(true);
                fresh.setBuiltinKey(AssistantConnection.builtinKey(userId, workspaceId));
                fresh.setEnabled(true);
                Instant now = Instant.now();
                fresh.setCreatedAt(now);
                fresh.setUpdatedAt(now);
                return connections.saveAndFlush(fresh);
            });
            if (created != null) return created;
        } catch (DataIntegrityViolationException concurrentCreate) {
            // A unique-index conflict means another request created the row first, so its row is
            // re-read. If that row is still not visible, the original exception is rethrown.
            return findBuiltin(userId, workspaceId).orElseThrow(() -> concurrentCreate);
        }
        // Reached only if the separate transaction returned null.
        return findBuiltin(userId, workspaceId).orElseThrow(() ->
                new ResponseStatusException(HttpStatus.CONFLICT, "Connection not created"));
    }

    private Optional<AssistantConnection> findBuiltin(UUID userId, UUID workspaceId) {
        // If several built-in rows exist, the oldest one is always used.
        return connections
                .findFirstByUserIdAndWorkspaceIdAndBuiltinTrueOrderByCreatedAtAsc(userId, workspaceId);
    }

    /**
     * Revokes every assistant token of the user in the workspace except
     * {@code keep}, so that only the current token stays valid.
     */
    private void revokeOtherTokens(UUID userId, UUID workspaceId, UUID keep) {
        // Only tokens named TOKEN_PURPOSE are revoked. The user's other workspace tokens are left
        // alone.
        tokens.listOwnTokens(workspaceId, userId).stream()
                .filter(t -> TOKEN_PURPOSE.equals(t.getName()))
                .filter(t -> keep == null || !keep.equals(t.getId()))
                .forEach(t -> tokens.revokeToken(t.getId(), workspaceId));
    }

    /**
     * The cached token, if still usable: decryptable, valid, and with more
     * than {@link #TOKEN_REFRESH_MARGIN} left.
     */
    private Optional<WorkspaceApiToken> existingToken(AssistantConnection builtin) {
        // With no stored ciphertext, for example on first use, a new token is issued.
        if (!crypto.isEncrypted(builtin.getTokenCiphertext())) return Optional.empty();
        try {
            String raw = crypto.decrypt(builtin.getId(), builtin.getTokenCiphertext());
            // A token the service no longer accepts, or one inside the refresh margin, gives an
            // empty result. That empty result triggers a re-issue.
            return tokens.validateToken(raw)
                    .filter(AssistantMcpAccessService::outlivesMargin);
        } catch (ResponseStatusException ignored) {
            // Unreadable ciphertext — issue a new token.
            return Optional.empty();
        }
    }

    /** Uses the given workspace, or the caller's active one when omitted. */
    public UUID resolveWorkspace(UUID userId, UUID workspaceId) {
        // An explicit id is returned unchanged. Membership is checked by the caller, not here.
        if (workspaceId != null) return workspaceId;
        // An unknown user and a user with no active workspace both end in the same 400.
        String active = users.findById(userId).map(User::getActiveWorkspaceId).orElse(null);
        if (active == null || active.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "workspaceId is required");
        }
        try {
            // A malformed stored workspace id gives the same 400 as a missing one.
            return UUID.fromString(active);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "workspaceId is required");
        }
    }

    /** True when the token is nowhere near expiry (or has no expiry). */
    private static boolean outlivesMargin(WorkspaceApiToken token) {
        Instant expiresAt = toInstant(token);
        // A token that expires in 11 minutes is reused. One that expires in 9 minutes is
        // re-issued. A token with no expiry is always reused.
        return expiresAt == null || expiresAt.isAfter(Instant.now().plus(TOKEN_REFRESH_MARGIN));
    }

    /** The token's expiry as an {@link Instant}, or {@code null} when it has none. */
    private static Instant toInstant(WorkspaceApiToken token) {
        return token.getExpiresAt() == null ? null : token.getExpiresAt().toInstant();
    }
}
