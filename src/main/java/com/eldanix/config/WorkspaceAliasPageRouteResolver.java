package com.eldanix.config;

import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.PublicAlias;
import com.eldanix.repository.PublicAliasRepository;
import com.eldanix.service.AccessManager;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Server side of {@code /{workspaceAlias}/pages[/{pageId}]}: when the alias names a workspace the
 * signed-in user can view, the browser is sent to the app's own pages route.
 */
@Component
@Profile("server")
public class WorkspaceAliasPageRouteResolver {

    private static final Pattern WORKSPACE_PAGES_ROUTE =
            Pattern.compile("^/([^./]+)/pages(?:/([0-9a-fA-F-]{36}))?$");

    private final PublicAliasRepository aliasRepository;
    private final AccessManager accessManager;

    public WorkspaceAliasPageRouteResolver(PublicAliasRepository aliasRepository, AccessManager accessManager) {
        this.aliasRepository = aliasRepository;
        this.accessManager = accessManager;
    }

    public Optional<String> resolveRedirect(String path, UUID userId) {
        if (path == null || path.isBlank() || userId == null) return Optional.empty();
        Matcher m = WORKSPACE_PAGES_ROUTE.matcher(path);
        if (!m.matches()) return Optional.empty();
        Optional<PublicAlias> alias = aliasRepository.findByAliasValueAndParentTypeValueAndDeletedFalse(
                m.group(1), ParentType.WORKSPACE.getValue());
        if (alias.isEmpty()) return Optional.empty();
        UUID workspaceId = alias.get().getWorkspaceId() != null ? alias.get().getWorkspaceId() : alias.get().getItemId();
        if (workspaceId == null || !accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW)) {
            return Optional.empty();
        }
        String pageId = m.group(2);
        return Optional.of(pageId == null ? "redirect:/pages" : "redirect:/pages/" + pageId);
    }
}
