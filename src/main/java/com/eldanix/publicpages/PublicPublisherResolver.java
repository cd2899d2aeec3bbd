package com.eldanix.publicpages;

import com.eldanix.loopmail.LoopMailNode;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.PublicPublisherResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The public owner line of the public mirror: a person plus an optional workspace.
 *
 * <p>Resolved live from the current user, display name and top workspace.
 * The editorial rules below keep deleted owners' names, addresses and personal
 * workspace names out of the public owner line.
 */
@Component
public class PublicPublisherResolver {

    /** A sanely long line, not a whole field. */
    static final int MAX_LEN = 60;

    /** Workspace names that mean "own", not an organisation — the publisher is shown as a person and there is no organisation. */
    static final Set<String> PERSONAL_NAMES = Set.of(
            "моё пространство", "мое пространство", "личное пространство",
            "mi espacio", "home", "my workspace", "personal", "my local workspace");

    private final EntityManager entityManager;
    private final UserRepository users;

    public PublicPublisherResolver(EntityManager entityManager, UserRepository users) {
        this.entityManager = entityManager;
        this.users = users;
    }

    /**
     * The publisher of a workspace material (note, form, flow): the creator and the
     * top-level workspace.
     */
    public PublicPublisherResponse of(WorkspaceItem item) {
        // A broken lookup must not break the public page: the owner line is simply not shown.
        if (item == null) {
            return null;
        }
        try {
            // Any lookup failure yields null, so the public page simply shows no owner line.
            return of(item.getCreatedBy(), entityManager.findTopWorkspaceIdForItem(item));
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * The publisher of a file/folder: the owner and the workspace containing it.
     */
    public PublicPublisherResponse of(Attachment attachment) {
        if (attachment == null) {
            return null;
        }
        try {
            return of(attachment.getOwnerId(), workspaceOf(attachment));
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private UUID workspaceOf(Attachment attachment) {
        UUID parentId = attachment.getParentId();
        String rawType = attachment.getParentType();
        if (parentId == null || rawType == null) {
            return null;
        }
        ParentType type;
        try {
            // The parent type is stored as text. Case and surrounding spaces are tolerated, and an
            // unknown value means no workspace.
            type = ParentType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        if (type == ParentType.WORKSPACE) {
            return parentId;
        }
        // A non-workspace parent is resolved through its item to the top workspace; a missing item
        // gives null.
        return entityManager.findWorkspaceItemById(parentId, type)
                .map(entityManager::findTopWorkspaceIdForItem)
                .orElse(null);
    }

    /** Test seam: the editorial rules given a user and a workspace id. */
    PublicPublisherResponse of(UUID userId, UUID workspaceId) {
        String name = null;
        String ownName = null;
        if (userId != null) {
            User user = users.findById(userId).orElse(null);
            ownName = personName(LoopMailNode.displayName(user));
            // A deleted or disabled owner's real name never reaches the line; it is only used to
            // drop a workspace named after that person.
            name = user != null && user.isDeletedOrAccessDisabled()
                    ? "Deleted user"
                    : ownName;
        }
        String workspaceName = null;
        if (workspaceId != null) {
            workspaceName = entityManager.findWorkspaceById(workspaceId)
                    .map(WorkspaceItem::getName)
                    .orElse(null);
        }
        String organization = organization(workspaceName, ownName);
        // An empty owner line is never returned: either a name or an organisation is present, or
        // the result is null.
        if (name == null && organization == null) {
            return null;
        }
        return new PublicPublisherResponse(name, organization);
    }

    /**
     * The display name is a person only if it is not an address: an email is an
     * account identifier and must not appear in a public line.
     */
    static String personName(String raw) {
        String v = clean(raw);
        // Any @ drops the whole name, not only the part that looks like an address.
        if (v == null || v.contains("@")) {
            return null;
        }
        return v;
    }

    /**
     * Is the workspace name an organisation worth showing, not a personal space or a
     * person's own name.
     *
     * <p>The rule is conservative: the name is dropped if it contains the person's full
     * name, or the first word of it (without its last letter when the word has five or
     * more letters, to catch inflected forms) when that word has at least three letters.
     */
    static String organization(String workspaceName, String personName) {
        String v = clean(workspaceName);
        if (v == null) {
            return null;
        }
        String lower = v.toLowerCase(Locale.ROOT);
        // The match is exact after cleanup and lowercasing: "My Workspace" is dropped, "My
        // Workspace 2" is kept.
        if (PERSONAL_NAMES.contains(lower)) {
            return null;
        }
        if (personName != null && lower.contains(personName.toLowerCase(Locale.ROOT))) {
            return null;
        }
        if (personName != null) {
            String first = personName.split("\\s+")[0].toLowerCase(Locale.ROOT);
            // "Мария" (5 letters) gives the stem "мари", which matches "Команда Марии"; "Анна" (4
            // letters) stays "анна".
            String stem = first.length() >= 5 ? first.substring(0, first.length() - 1) : first;
            // First words shorter than three letters are not checked, so "Al" does not drop "Alpha
            // Team".
            if (first.length() >= 3 && lower.contains(stem)) {
                return null;
            }
        }
        return v;
    }

    private static String clean(String raw) {
        if (raw == null) {
            return null;
        }
        // Tabs and line breaks become spaces and runs of whitespace collapse, so the line stays on
        // one row.
        String v = raw.replaceAll("[\\r\\n\\t]+", " ").trim().replaceAll("\\s{2,}", " ");
        if (v.isEmpty()) {
            return null;
        }
        // The text is cut at 60 chars, possibly mid-word, and any space left at the end is
        // trimmed.
        return v.length() > MAX_LEN ? v.substring(0, MAX_LEN).trim() : v;
    }
}
