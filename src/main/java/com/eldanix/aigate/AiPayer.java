package com.eldanix.aigate;

import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.repository.UserRepository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Resolves the workspace that pays for an AI call: an explicit workspace, the nearest
 * {@link ParentType#WORKSPACE} ancestor of an item, or else the user's active workspace.
 */
@Service
public class AiPayer {

    /** Bounds the hierarchy walk so cycles in the data cannot loop forever. */
    private static final int MAX_DEPTH = 64;

    private final HierarchyRepository hierarchy;
    private final UserRepository users;

    public AiPayer(HierarchyRepository hierarchy, UserRepository users) {
        this.hierarchy = hierarchy;
        this.users = users;
    }

    /**
     * Workspace that pays for {@code userId}'s AI call: {@code explicitWorkspaceId} if given,
     * otherwise the user's active workspace; null when neither is known.
     */
    public UUID workspaceOf(UUID userId, UUID explicitWorkspaceId) {
        if (explicitWorkspaceId != null) return explicitWorkspaceId;
        return activeWorkspaceOf(userId).orElse(null);
    }

    /**
     * Workspace that owns {@code itemId}, falling back to the user's active workspace;
     * null when neither is known.
     */
    public UUID workspaceOfItem(UUID userId, UUID itemId) {
        // The item's owner wins. The user lookup runs only when the item resolves to nothing.
        return workspaceOfItem(itemId).or(() -> activeWorkspaceOf(userId)).orElse(null);
    }

    /**
     * Workspace that owns {@code itemId} — the nearest WORKSPACE node in its parent chain.
     * Empty if the item is unknown, has no workspace ancestor, or the chain is too deep.
     * No fallback.
     */
    public Optional<UUID> workspaceOfItem(UUID itemId) {
        UUID cur = itemId;
        int depth = 0;
        // The post-increment allows at most 64 lookups. The starting item counts, so an item that
        // is itself a WORKSPACE returns its own id.
        while (cur != null && depth++ < MAX_DEPTH) {
            HierarchyEntity e = hierarchy.findById(cur).orElse(null);
            // A missing node anywhere in the chain yields empty rather than skipping that link.
            if (e == null) return Optional.empty();
            // The type string is compared case-insensitively with the enum constant's name.
            if (ParentType.WORKSPACE.name().equalsIgnoreCase(e.getType())) return Optional.of(e.getId());
            cur = e.getParentId();
        }
        return Optional.empty();
    }

    /** The profile active workspace of {@code userId}, empty when unset, blank or malformed. */
    public Optional<UUID> activeWorkspaceOf(UUID userId) {
        if (userId == null) return Optional.empty();
        String raw = users.findById(userId)
                .map(User::getActiveWorkspaceId)
                .orElse(null);
        if (raw == null || raw.isBlank()) return Optional.empty();
        try {
            // Surrounding whitespace is tolerated. Malformed text yields empty instead of an
            // exception.
            return Optional.of(UUID.fromString(raw.trim()));
        } catch (IllegalArgumentException bad) {
            return Optional.empty();
        }
    }
}
