package com.eldanix.service.unfurl;

import com.eldanix.model.ParentType;
import com.eldanix.model.PublicAlias;
import com.eldanix.model.Workspace;
import com.eldanix.service.PageService;
import com.eldanix.service.PublicAliasService;
import com.eldanix.service.WorkspaceService;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves public URL tokens to internal UUIDs.
 *
 * Handles both short URL aliases and raw UUIDs for workspaces and items.
 */
@Component
@RequiredArgsConstructor
public class PublicIdResolver {

    private final PublicAliasService publicAliasService;
    private final WorkspaceService workspaceService;
    private final PageService pageService;

    /**
     * Resolve a workspace token (UUID or short URL alias) to a workspace UUID.
     *
     * @param wsToken UUID string or short URL alias from the path variable
     * @return the workspace UUID, or {@code null} if the token is invalid/not found
     */
    public UUID resolveWorkspaceId(String wsToken) {
        if (wsToken == null || wsToken.isBlank()) return null;

        // UUID path
        Optional<UUID> asUuid = publicAliasService.parseAsUUID(wsToken);
        // A well-formed UUID never falls through to the alias lookup. An unknown workspace UUID
        // gives null.
        if (asUuid.isPresent()) {
            UUID id = asUuid.get();
            Optional<Workspace> w = workspaceService.findWorkspaceById(id);
            return w.isPresent() ? id : null;
        }

        // Alias path — only resolve workspace-type aliases (parent type value 1)
        Optional<PublicAlias> pa = publicAliasService.findByAliasValue(wsToken);
        if (pa.isEmpty()) return null;

        // An alias with no parent type value is treated as not a workspace alias.
        if (pa.get().getParentTypeValue() != null &&
                pa.get().getParentTypeValue().intValue() == 1) {
            return pa.get().getWorkspaceId();
        }

        return null;
    }

    /**
     * Resolve an item token (UUID or alias/shortUrl) to an item UUID.
     *
     * @param itemToken  UUID string or alias from the path variable
     * @param expectedType the expected parent type (PAGE or WORKSPACE)
     * @return the item UUID, or {@code null} if the token is invalid/not found
     */
    public UUID resolveItemId(String itemToken, ParentType expectedType) {
        if (itemToken == null || itemToken.isBlank()) return null;

        // UUID path
        Optional<UUID> asUuid = publicAliasService.parseAsUUID(itemToken);
        // Unlike workspace IDs, an item UUID is returned without checking that the item exists.
        if (asUuid.isPresent()) return asUuid.get();

        // Alias path — shortUrl first
        if (expectedType == ParentType.PAGE) {
            try {
                Optional<UUID> byShortUrl = pageService.findByShortUrl(itemToken).map(p -> p.getId());
                if (byShortUrl.isPresent()) return byShortUrl.get();
            } catch (Exception e) {
                throw new IllegalStateException("Page short URL lookup failed", e);
            }
        }

        // Alias path — named public urls
        Optional<PublicAlias> pa = publicAliasService.findByAliasValue(itemToken);
        if (pa.isEmpty()) return null;

        // For WORKSPACE, the alias's workspace id is returned whatever the alias's parent type.
        if (expectedType == ParentType.WORKSPACE) {
            return pa.get().getWorkspaceId();
        }

        // The item id takes precedence. An alias without one resolves to its workspace id.
        return pa.get().getItemId() != null
                ? pa.get().getItemId()
                : pa.get().getWorkspaceId();
    }
}
