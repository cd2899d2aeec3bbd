package com.eldanix.ai.assistant;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.EffectivePermissionsService;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.data.domain.Limit;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Assistant conversations: each conversation is an AssistantChat row, a workspace item rooted
 * directly at the workspace. Messages live in AssistantMessage rows, skills and disabled MCP
 * connections are attached to the conversation through link tables.
 *
 * <p>Sharing is the access layer's own: a conversation is a plain workspace item and its
 * participants come from the layer (grants, inherit flags, visibility). At creation the
 * creator receives the owner role and a private edit permission.
 */
@Service
public class AssistantConversationService {

    /**
     * Length of the title taken from the first user turn. It is separate from the 255-character
     * cap in normalizeTitle.
     */
    private static final int TITLE_FROM_TEXT_LENGTH = 60;
    private static final String TYPE_PAGE = "PAGE";
    private static final String TYPE_FOLDER = "FOLDER";
    private static final String TYPE_PROJECT = "PROJECT";
    private static final String TYPE_SPRINT = "SPRINT";
    private static final String TYPE_TASK = "PROJECTTASK";
    private static final String TYPE_FORM = "FORM";
    private static final String TYPE_FLOW = "FLOW";

    /** Max messages returned by a page read. */
    static final int MESSAGES_PAGE_MAX = 500;
    /** Max conversations on the list endpoint. */
    static final int LIST_PAGE_MAX = 200;
    /** Shared-candidate cap: own-ness is DB filtered, sharing is ACL resolved. */
    static final int LIST_CANDIDATES_MAX = 500;
    /** Cap on attached skills and disabled connections per state write. */
    static final int STATE_ITEMS_MAX = 100;
    /** Journal cap: only the newest entries are kept. */
    static final int CHANGES_MAX = 50;
    private static final Set<String> CHANGE_OPS = Set.of("append", "edit", "replace", "delete");

    /** Message roles accepted by the API. */
    private static final Set<String> ROLES = Set.of("user", "assistant");

    /** Roles that count as ownership of a chat. */
    private static final Set<RoleType> OWNER_ROLES = Set.of(RoleType.mO);

    private final AssistantChatRepository chats;
    private final AssistantMessageRepository messages;
    private final AssistantSkillRepository skills;
    private final AssistantConnectionRepository connections;
    private final AssistantConversationSkillRepository conversationSkills;
    private final AssistantConversationDisabledConnectionRepository disabledConnections;
    private final AssistantMcpAccessService mcpAccess;
    private final AssistantWorkspaceGuard guard;
    private final AccessManager accessManager;
    private final EffectivePermissionsService permissions;
    private final HierarchyRepository hierarchy;
    private final com.eldanix.repository.EntityManager entityManager;
    private final ObjectMapper mapper;

    /**
     * Public conversation view: access flags, owner and anchored item are flattened into one
     * row, no nested envelopes reach the web client.
     */
    public record ConversationView(
            UUID id,
            UUID workspaceId,
            String title,
            String titleSource,
            boolean readOnly,
            @JsonProperty("isOwner") boolean isOwner,
            boolean canEdit,
            @JsonProperty("isShared") boolean isShared,
            @JsonProperty("isPublic") boolean isPublic,
            UUID createdBy,
            String ownerName,
            UUID itemId,
            String itemTitle,
            String itemUrl,
            String itemType,
            Instant createdAt,
            Instant updatedAt) {
        /**
         * These accessors carry the annotation so the JSON keys stay isOwner, isShared and
         * isPublic. Otherwise Jackson reads a boolean isX accessor as a property named x.
         */
        @JsonProperty("isOwner")
        public boolean isOwner() {
            return isOwner;
        }

        @JsonProperty("isShared")
        public boolean isShared() {
            return isShared;
        }

        @JsonProperty("isPublic")
        public boolean isPublic() {
            return isPublic;
        }
    }

    /** Resolved anchor element, name plus opening URL, already read-checked. */
    record ItemAnchor(String title, String url, String type) {}

    /** Sparse conversation update, an absent field means "do not touch". */
    public record ConversationPatch(String title, boolean titleGiven) {
        public static ConversationPatch title(String title) {
            return new ConversationPatch(title, true);
        }
    }

    /**
     * One journal entry of a page change. {@code op} is the closed set
     * {@code append|edit|replace|delete}, anything else is dropped on save.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PageChange(
            String id,
            UUID pageId,
            String op,
            List<String> keys,
            String snapshot,
            String anchor,
            String at) {}

    /** Everything attached to a conversation, the state the chat panel restores. */
    public record ConversationState(
            List<UUID> skillIds,
            List<String> disabledConnectionIds,
            List<PageChange> changes) {}

    /** Message resource, extra turn data rides the JSON payload. */
    public record MessageView(UUID id, UUID conversationId, String role, String text, JsonNode payload,
            Instant createdAt) {}

    public AssistantConversationService(
            AssistantChatRepository chats,
            AssistantMessageRepository messages,
            AssistantSkillRepository skills,
            AssistantConnectionRepository connections,
            AssistantConversationSkillRepository conversationSkills,
            AssistantConversationDisabledConnectionRepository disabledConnections,
            AssistantMcpAccessService mcpAccess,
            AssistantWorkspaceGuard guard,
            AccessManager accessManager,
            EffectivePermissionsService permissions,
            HierarchyRepository hierarchy,
            com.eldanix.repository.EntityManager entityManager,
            ObjectMapper mapper) {
        this.chats = chats;
        this.messages = messages;
        this.skills = skills;
        this.connections = connections;
        this.conversationSkills = conversationSkills;
        this.disabledConnections = disabledConnections;
        this.mcpAccess = mcpAccess;
        this.guard = guard;
        this.accessManager = accessManager;
        this.permissions = permissions;
        this.hierarchy = hierarchy;
        this.entityManager = entityManager;
        this.mapper = mapper;
    }

    // --- conversations ---

    @Transactional(readOnly = true)
    public List<ConversationView> list(UUID userId, UUID workspaceId) {
        return list(userId, workspaceId, null);
    }

    /**
     * Lists own and shared conversations as two bounded candidate lists: own chats are DB
     * filtered by user, shared candidates are checked through the access layer. Own plus
     * shared is deduplicated by chat id and capped again after the merge, otherwise own and
     * shared each up to the limit could emit twice the limit. Sorted newest first.
     */
    @Transactional(readOnly = true)
    public List<ConversationView> list(UUID userId, UUID workspaceId, Integer limit) {
        guard.requireMember(userId, workspaceId);
        int cap = normalizeListLimit(limit);
        // Own chats are bounded by the result cap. Any own row beyond it is older than the cap's
        // worth of own rows, so it could never survive the final sort and limit.
        List<AssistantChat> own = chats.findByUserIdAndWorkspaceIdAndDeletedFalseOrderByUpdatedAtDesc(
                userId, workspaceId, Limit.of(cap));
        // Candidates have their own cap because their visibility is only known after the batch ACL
        // check. A shared chat outside the first LIST_CANDIDATES_MAX candidates is not listed.
        List<UUID> candidateIds = chats.findCandidateIds(workspaceId, userId, Limit.of(LIST_CANDIDATES_MAX));
        List<UUID> openToMe = List.of();
        if (!candidateIds.isEmpty()) {
            Map<UUID, Boolean> visible = accessManager.hasViewNoPublicNoPinBatch(userId, candidateIds);
            // An id missing from the batch result counts as not visible, the same as a false
            // value.
            openToMe = candidateIds.stream().filter(id -> Boolean.TRUE.equals(visible.get(id))).toList();
        }
        List<AssistantChat> shared = openToMe.isEmpty() ? List.of() : chats.findByIdInAndDeletedFalse(openToMe);
        // Own chats come first in the concat and the merge function keeps the first value, so a
        // chat that is both own and shared appears once, as the own row. With a cap of 200, up to
        // 200 own plus 200 shared rows enter here and at most 200 leave after the sort.
        List<AssistantChat> merged = Stream.concat(own.stream(), shared.stream())
                .collect(java.util.stream.Collectors.toMap(AssistantChat::getId, chat -> chat, (a, b) -> a,
                java.util.LinkedHashMap::new)).values().stream()
                .sorted(Comparator.comparing(WorkspaceItem::getUpdatedAt).reversed())
                .limit(cap)
                .toList();
        // The early return skips the anchor, shared-flag and owner lookups when nothing is listed.
        if (merged.isEmpty()) {
            return List.of();
        }
        // Shared flags, item anchors (read checked) and owner names are read for the
        // returned chats only.
        List<UUID> itemIds = merged.stream()
                .map(AssistantChat::getItemId).filter(java.util.Objects::nonNull).distinct().toList();
        // Anchors resolve only for items the caller may view. Access to a chat alone does not
        // reveal its anchored item's name.
        Map<UUID, Boolean> itemsVisible =
                itemIds.isEmpty() ? Map.of() : accessManager.hasViewNoPublicNoPinBatch(userId, itemIds);
        Map<UUID, ItemAnchor> anchors = anchors(workspaceId, itemIds, itemsVisible);
        Map<UUID, Boolean> sharedFlags = entityManager.computeSharedFlags(
                merged.stream().map(AssistantChat::getId).toList());
        Map<UUID, String> ownerNames = ownerNames(merged);
        return merged.stream()
                .map(chat -> view(userId, chat, chat.getItemId() == null ? null : anchors.get(chat.getItemId()),
                        sharedFlags, ownerNames))
                .toList();
    }

    /** Bounded page: null means default, values above the maximum are capped. */
    private static int normalizeListLimit(Integer limit) {
        if (limit == null) {
            return LIST_PAGE_MAX;
        }
        // Zero or a negative limit is rejected with 400. Only values above LIST_PAGE_MAX are
        // clamped.
        if (limit < 1) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "limit must be positive");
        }
        return Math.min(limit, LIST_PAGE_MAX);
    }

    /** Display names of the chats' owners. */
    private java.util.Map<UUID, String> ownerNames(java.util.Collection<AssistantChat> selection) {
        List<UUID> ownerIds = selection.stream()
                .map(AssistantChat::getUserId).filter(java.util.Objects::nonNull).distinct().toList();
        if (ownerIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, com.eldanix.model.User> users = entityManager.findUsersByIds(ownerIds);
        Map<UUID, String> names = new java.util.HashMap<>();
        for (Map.Entry<UUID, com.eldanix.model.User> entry : users.entrySet()) {
            // Users missing from the lookup leave ownerName null in the view.
            if (entry.getValue() != null) {
                names.put(entry.getKey(), entry.getValue().getName());
            }
        }
        return names;
    }

    /**
     * Single hierarchy read for the anchors the caller may see: name plus deep link per id.
     * A task's route carries its project, resolved from the task's parent (sprint → project,
     * project → itself), one extra id-bounded query. Ids the caller cannot read never reach
     * this query and resolve to no anchor.
     */
    private Map<UUID, ItemAnchor> anchors(UUID workspaceId, Collection<UUID> itemIds, Map<UUID, Boolean> visible) {
        List<UUID> allowed = itemIds.stream().filter(java.util.Objects::nonNull).distinct()
                .filter(id -> Boolean.TRUE.equals(visible.get(id)))
                .toList();
        if (allowed.isEmpty()) {
            return Map.of();
        }
        List<HierarchyRepository.ItemRow> rows = hierarchy.findRowsByIds(allowed);
        Map<UUID, UUID> taskProjects = taskProjects(rows);
        Map<UUID, ItemAnchor> anchors = new java.util.HashMap<>();
        for (HierarchyRepository.ItemRow row : rows) {
            anchors.put(row.getId(), new ItemAnchor(row.getName(),
                    itemUrl(workspaceId, row.getType(), row.getId(),
                            taskProjects.get(row.getId())),
                    row.getType()));
        }
        return anchors;
    }

    /** Task id → its project id, in one id-bounded parent read, no per-task queries. */
    private Map<UUID, UUID> taskProjects(List<HierarchyRepository.ItemRow> rows) {
        List<HierarchyRepository.ItemRow> tasks = rows.stream()
                .filter(row -> TYPE_TASK.equals(row.getType())).toList();
        List<UUID> parentIds = tasks.stream()
                .map(HierarchyRepository.ItemRow::getParentId).filter(java.util.Objects::nonNull)
                .distinct().toList();
        if (parentIds.isEmpty()) {
            return Map.of();
        }
        // If an id comes back twice, the first row is kept, so toMap does not throw on the
        // repeated key.
        Map<UUID, HierarchyRepository.ItemRow> parents = hierarchy.findRowsByIds(parentIds).stream()
                .collect(java.util.stream.Collectors.toMap(
                        HierarchyRepository.ItemRow::getId, row -> row, (a, b) -> a));
        Map<UUID, UUID> projects = new java.util.HashMap<>();
        for (HierarchyRepository.ItemRow task : tasks) {
            HierarchyRepository.ItemRow parent = parents.get(task.getParentId());
            if (parent == null) {
                continue;
            }
            // A task under a sprint belongs to the sprint's parent project. Under any other
            // parent, the parent's own id is taken as the project. Example: task T in sprint S of
            // project P resolves to P, and task T directly under P also resolves to P.
            UUID projectId = TYPE_SPRINT.equals(parent.getType()) ? parent.getParentId() : parent.getId();
            if (projectId != null) {
                projects.put(task.getId(), projectId);
            }
        }
        return projects;
    }

    /** Opening route per element type, null when the target has no route. */
    private static String itemUrl(UUID workspaceId, String type, UUID itemId, UUID projectId) {
        String base = "/" + workspaceId;
        // A switch on a null String throws NullPointerException. A missing type is therefore
        // mapped to the empty string and falls to the default null route.
        return switch (type == null ? "" : type) {
            case TYPE_PAGE, TYPE_FOLDER -> base + "/pages/" + itemId;
            case TYPE_PROJECT -> base + "/projects/" + itemId;
            case TYPE_SPRINT -> base + "/projects/sprints/" + itemId;
            // A task whose project could not be resolved gets no route rather than a link without
            // a project.
            case TYPE_TASK -> projectId == null
                    ? null : base + "/projects/" + projectId + "/issues/" + itemId;
            case TYPE_FORM -> base + "/forms/" + itemId;
            case TYPE_FLOW -> base + "/flows/" + itemId;
            default -> null;
        };
    }

    /** Single-chat view, reads exactly one anchor, never a list-wide lookup. */
    private ConversationView view(UUID userId, AssistantChat chat) {
        UUID itemId = chat.getItemId();
        ItemAnchor anchor = null;
        if (itemId != null) {
            // The anchor needs VIEW on the item itself, independent of access to the chat. An item
            // the caller cannot read yields no anchor.
            anchor = anchors(chat.getWorkspaceId(), List.of(itemId),
                    java.util.Map.of(itemId, hasRight(userId, itemId, AccessRight.VIEW))).get(itemId);
        }
        return view(userId, chat, anchor, entityManager.computeSharedFlags(List.of(chat.getId())),
                ownerNames(List.of(chat)));
    }

    private ConversationView view(
            UUID userId,
            AssistantChat chat,
            ItemAnchor anchor,
            Map<UUID, Boolean> sharedFlags,
            Map<UUID, String> ownerNames) {
        boolean owner = isOwner(userId, chat);
        // readOnly is the negation of canEdit. An owner is always an editor, without a permission
        // lookup.
        boolean canEdit = owner || hasRight(userId, chat.getId(), AccessRight.EDIT);
        // A chat counts as shared when the shared flags report it or when it inherits access or
        // roles.
        boolean shared = Boolean.TRUE.equals(sharedFlags.get(chat.getId()))
                || chat.isInheritAccess() || chat.isInheritRoles();
        return new ConversationView(
                chat.getId(),
                chat.getWorkspaceId(),
                chat.getTitle(),
                chat.getTitleSource(),
                !canEdit,
                owner,
                canEdit,
                shared,
                chat.isPublic(),
                chat.getUserId(),
                ownerNames.get(chat.getUserId()),
                chat.getItemId(),
                anchor == null ? null : anchor.title(),
                anchor == null ? null : anchor.url(),
                anchor == null ? null : anchor.type(),
                instant(chat.getCreatedAt()),
                instant(chat.getUpdatedAt()));
    }

    private static Instant instant(Date date) {
        return date == null ? null : date.toInstant();
    }

    /** Creates a workspace-rooted chat owned by the caller. */
    @Transactional
    public ConversationView create(UUID userId, UUID workspaceId, String title) {
        guard.requireMember(userId, workspaceId);
        AssistantChat chat = new AssistantChat();
        chat.setUserId(userId);
        chat.setWorkspaceId(workspaceId);
        chat.setTitle(normalizeTitle(title));
        if (chat.getTitle() != null) {
            chat.setTitleSource("user");
        }
        // Workspace-rooted row, name mirrors the title, no inherited access or roles.
        chat.setName(chat.getTitle() == null ? "" : chat.getTitle());
        chat.setParentId(workspaceId);
        chat.setParentType(ParentType.WORKSPACE);
        chat.setInheritAccess(false);
        chat.setInheritRoles(false);
        AssistantChat saved;
        try {
            saved = entityManager.createWorkspaceItem(
                    chat, userId, null);
        } catch (java.io.IOException failed) {
            // An I/O failure of the item layer surfaces as 500 with the cause attached.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Диалог не создан", failed);
        }
        // The grants need the saved row's id, so they are created after createWorkspaceItem.
        assignDefaultAccess(saved.getId(), userId);
        return view(userId, saved);
    }

    /** Creation grant: the owner role plus a private edit permission for the creator. */
    private void assignDefaultAccess(UUID chatId, UUID userId) {
        accessManager.createRole(chatId, userId, null, RoleType.mO, null);
        accessManager.createPermission(chatId, userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), null);
    }

    @Transactional
    public ConversationView rename(UUID userId, UUID conversationId, String title) {
        return update(userId, conversationId, ConversationPatch.title(title));
    }

    /**
     * Writes an automatic title unless the user has set one; the source stays {@code auto}
     * so later automatic titles still apply (unlike {@link #update}).
     */
    @Transactional
    public ConversationView autoTitle(UUID userId, UUID conversationId, String title) {
        AssistantChat chat = editable(userId, conversationId);
        // A title set by the user is never overwritten. The unchanged view is returned without a
        // save.
        if ("user".equals(chat.getTitleSource())) {
            return view(userId, chat);
        }
        // A blank automatic title resets the title to null while the source stays auto.
        chat.setTitle(normalizeTitle(title));
        chat.setTitleSource("auto");
        chat.setUpdatedAt(new Date());
        return view(userId, chats.save(chat));
    }

    @Transactional
    public ConversationView update(UUID userId, UUID conversationId, ConversationPatch patch) {
        AssistantChat chat = editable(userId, conversationId);
        // A null or blank title clears the title, yet the source still becomes user, so autoTitle
        // no longer writes it.
        if (patch.titleGiven()) {
            chat.setTitle(normalizeTitle(patch.title()));
            chat.setTitleSource("user");
        }
        // updatedAt is bumped even when no field was patched, which moves the chat up in the
        // listing.
        chat.setUpdatedAt(new Date());
        return view(userId, chats.save(chat));
    }

    @Transactional
    public ConversationView anchor(UUID userId, UUID conversationId, UUID itemId) {
        AssistantChat chat = editable(userId, conversationId);
        // A null item id detaches the anchor. Any other id must lie in the chat's workspace and be
        // editable by the caller, else 404.
        chat.setItemId(itemId == null ? null : editableItem(userId, chat.getWorkspaceId(), itemId));
        chat.setUpdatedAt(new Date());
        return view(userId, chats.save(chat));
    }

    @Transactional
    public void delete(UUID userId, UUID conversationId) {
        AssistantChat chat = ownerOnly(userId, conversationId);
        try {
            entityManager.deleteWorkspaceItem(chat, userId, null);
        } catch (java.io.IOException failed) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Диалог не удалён", failed);
        }
    }

    // --- conversation state (attached skills and disabled connections) ---

    @Transactional(readOnly = true)
    public ConversationView get(UUID userId, UUID conversationId) {
        return view(userId, readable(userId, conversationId));
    }

    @Transactional(readOnly = true)
    public ConversationState state(UUID userId, UUID conversationId) {
        AssistantChat chat = readable(userId, conversationId);
        List<UUID> skillIds = conversationSkills.findByIdConversationId(chat.getId()).stream()
                .map(link -> link.getId().getSkillId())
                .toList();
        // Aliases are mapped against the chat owner's builtin row. For every reader, that row
        // shows as "builtin" and all other rows as UUID strings.
        UUID builtinId = builtinId(chat.getUserId(), chat);
        List<String> connectionIds = disabledConnections.findByIdConversationId(chat.getId()).stream()
                .map(link -> alias(link.getId().getConnectionId(), builtinId))
                .toList();
        // Only the owner sees the change journal.
        List<PageChange> changes = isOwner(userId, chat) ? changesOf(chat) : List.of();
        return new ConversationState(skillIds, connectionIds, changes);
    }

    @Transactional
    public ConversationState replaceState(
            UUID userId,
            UUID conversationId,
            List<UUID> skillIds,
            List<String> disabledConnectionIds,
            List<PageChange> changes) {
        AssistantChat chat = editable(userId, conversationId);
        // A skill can only be attached if it is the chat owner's own.
        java.util.Set<UUID> ownSkills = skills.findByUserIdOrderByPositionAscNameAsc(chat.getUserId()).stream()
                .map(AssistantSkill::getId)
                .collect(java.util.stream.Collectors.toSet());
        // The cap applies before dedup and the ownership filter. So 100 copies of one id yield a
        // single link, and ids past the first 100 non-null entries are ignored even when they
        // would be valid.
        List<AssistantConversationSkill> skillLinks = capped(skillIds).stream()
                .distinct()
                .filter(ownSkills::contains)
                .map(skillId -> new AssistantConversationSkill(chat.getId(), skillId))
                .toList();
        // A second distinct is needed because two different aliases can resolve to the same row,
        // for example "builtin" and that row's UUID string.
        List<AssistantConversationDisabledConnection> connectionLinks = capped(disabledConnectionIds).stream()
                .distinct()
                .map(alias -> connectionId(chat.getUserId(), chat, alias))
                .filter(java.util.Objects::nonNull)
                .distinct()
                .map(id -> new AssistantConversationDisabledConnection(chat.getId(), id))
                .toList();
        // Existing links are deleted before the new set is saved, so the request replaces the
        // attached set instead of adding to it. Deletes and saves share this method's transaction.
        conversationSkills.deleteByIdConversationId(chat.getId());
        disabledConnections.deleteByIdConversationId(chat.getId());
        conversationSkills.saveAll(skillLinks);
        disabledConnections.saveAll(connectionLinks);
        // A null journal keeps what is stored, a given one replaces it.
        List<PageChange> journal;
        // A null journal keeps the stored one. An empty list is written as a null column through
        // serializeChanges, which clears it.
        if (changes == null) {
            journal = changesOf(chat);
        } else {
            journal = trimChanges(changes);
            chat.setChangesJson(serializeChanges(journal));
            chats.save(chat);
        }
        // The echoed aliases are mapped against the chat owner's builtin row, as state reads them.
        UUID builtinId = builtinId(chat.getUserId(), chat);
        return new ConversationState(
                skillLinks.stream().map(link -> link.getId().getSkillId()).toList(),
                connectionLinks.stream()
                        .map(link -> alias(link.getId().getConnectionId(), builtinId))
                        .toList(),
                journal);
    }

    /**
     * The client is the sender and cannot be trusted with shape or size: entries with an op
     * outside the closed set are dropped, a longer journal keeps the newest
     * {@link #CHANGES_MAX}.
     */
    private static List<PageChange> trimChanges(List<PageChange> changes) {
        // Each kept entry is rebuilt with an immutable copy of its keys, an empty list for null
        // keys and an empty snapshot for a null one. Stored entries therefore never hold null keys
        // or a null snapshot.
        List<PageChange> valid = changes.stream()
                .filter(java.util.Objects::nonNull)
                .filter(change -> change.op() != null && CHANGE_OPS.contains(change.op()))
                .map(change -> new PageChange(change.id(), change.pageId(), change.op(),
                        change.keys() == null ? List.of() : List.copyOf(change.keys()),
                        change.snapshot() == null ? "" : change.snapshot(), change.anchor(), change.at()))
                .toList();
        // Only the tail is kept. Example: 70 valid entries keep indexes 20 to 69. Invalid entries
        // are removed first, so they never take a slot.
        return valid.size() <= CHANGES_MAX
                ? valid
                : List.copyOf(valid.subList(valid.size() - CHANGES_MAX, valid.size()));
    }

    /** Writes a non-empty journal, clears the column on an empty one. */
    private String serializeChanges(List<PageChange> changes) {
        if (changes.isEmpty()) {
            return null;
        }
        try {
            return mapper.writeValueAsString(changes);
        } catch (Exception malformed) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "changes is not serializable");
        }
    }

    /** Reads the stored journal, an unreadable value degrades to empty. */
    private List<PageChange> changesOf(AssistantChat chat) {
        String stored = chat.getChangesJson();
        if (stored == null || stored.isBlank()) {
            return List.of();
        }
        try {
            // PageChange ignores unknown properties, so extra fields in a stored entry are
            // skipped. Any other read failure yields an empty journal instead of failing the read.
            return mapper.readValue(stored,
                    mapper.getTypeFactory().constructCollectionType(List.class, PageChange.class));
        } catch (Exception malformed) {
            return List.of();
        }
    }

    /** Takes at most {@link #STATE_ITEMS_MAX} non-null elements before dedup. */
    private static <T> List<T> capped(List<T> values) {
        if (values == null) {
            return List.of();
        }
        // Nulls are removed before the limit, so the cap counts only real elements. Example: 150
        // entries, 10 of them null, give the first 100 non-null ones.
        return values.stream().filter(java.util.Objects::nonNull).limit(STATE_ITEMS_MAX).toList();
    }

    /**
     * Resolves the alias used on the wire to a connection id, the reserved {@code builtin}
     * is the instance row, any other alias must be a UUID the caller owns and that lives in
     * the chat's workspace. Unknown aliases are dropped, they would disable nothing anyway.
     */
    private UUID connectionId(UUID userId, AssistantChat chat, String alias) {
        if ("builtin".equals(alias)) {
            return mcpAccess.builtin(userId, chat.getWorkspaceId()).getId();
        }
        UUID id;
        try {
            // A malformed alias is dropped like an unknown one; the rest of the state write still
            // goes through.
            id = UUID.fromString(alias);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        // The connection must belong to the chat owner and sit in the chat's workspace. A foreign or
        // cross-workspace id resolves to null and is filtered out.
        return connections.findByIdAndUserId(id, userId)
                .filter(connection -> connection.getWorkspaceId().equals(chat.getWorkspaceId()))
                .map(AssistantConnection::getId)
                .orElse(null);
    }

    /** Builtin row of the chat's workspace, may not exist yet. */
    private UUID builtinId(UUID userId, AssistantChat chat) {
        return connections.findFirstByUserIdAndWorkspaceIdAndBuiltinTrueOrderByCreatedAtAsc(userId, chat.getWorkspaceId())
                .map(AssistantConnection::getId)
                .orElse(null);
    }

    /** Row id to wire value, the builtin instance row travels as the stable {@code builtin}. */
    private static String alias(UUID connectionId, UUID builtinId) {
        // When no builtin row exists, builtinId is null, equals is false and every id travels as
        // its UUID string.
        return connectionId.equals(builtinId) ? "builtin" : connectionId.toString();
    }

    // --- access helpers ---

    private AssistantChat readable(UUID userId, UUID conversationId) {
        AssistantChat chat = alive(conversationId);
        guard.requireMember(userId, chat.getWorkspaceId());
        if (!isOwner(userId, chat) && !hasRight(userId, chat.getId(), AccessRight.VIEW)) {
            throw conversationNotFound();
        }
        return chat;
    }

    /**
     * Gate for chat turns: the {@code workspaceId} claim is self-asserted, the row's own
     * workspace is authoritative and a mismatching claim maps to not-found.
     *
     * @return the chat's workspace.
     */
    @Transactional(readOnly = true)
    public UUID requireTurnAccess(UUID userId, UUID conversationId, UUID workspaceId) {
        AssistantChat chat = editable(userId, conversationId);
        // A null claim skips the comparison, and the row's workspace is returned.
        if (workspaceId != null && !workspaceId.equals(chat.getWorkspaceId())) {
            throw conversationNotFound();
        }
        return chat.getWorkspaceId();
    }

    /**
     * Owner or editor: a viewer gets forbidden (read-only), anyone else gets not-found so
     * existence never leaks.
     */
    private AssistantChat editable(UUID userId, UUID conversationId) {
        AssistantChat chat = alive(conversationId);
        guard.requireMember(userId, chat.getWorkspaceId());
        // The owner check needs no permission lookup and runs first. EDIT is only looked up for
        // non-owners.
        if (isOwner(userId, chat) || hasRight(userId, chat.getId(), AccessRight.EDIT)) {
            return chat;
        }
        // Only a viewer learns the chat exists, through 403. Everyone else gets 404.
        if (hasRight(userId, chat.getId(), AccessRight.VIEW)) {
            throw readOnlyConversation();
        }
        throw conversationNotFound();
    }

    /**
     * Owner only: the creator by column or a holder of the owner role. Delete is an owner
     * operation, an editor grant never suffices.
     */
    private AssistantChat ownerOnly(UUID userId, UUID conversationId) {
        AssistantChat chat = alive(conversationId);
        guard.requireMember(userId, chat.getWorkspaceId());
        // Besides the creator column, a holder of the owner role passes here, even if it is not
        // the creator.
        if (isOwner(userId, chat) || accessManager.hasAnyRole(userId.toString(), chat.getId(), OWNER_ROLES)) {
            return chat;
        }
        if (hasRight(userId, chat.getId(), AccessRight.VIEW)) {
            throw readOnlyConversation();
        }
        throw conversationNotFound();
    }

    private AssistantChat alive(UUID conversationId) {
        // Every access gate starts here, so a soft-deleted chat resolves to not-found everywhere.
        return chats.findByIdAndDeletedFalse(conversationId)
                .orElseThrow(AssistantConversationService::conversationNotFound);
    }

    private static boolean isOwner(UUID userId, AssistantChat chat) {
        // A null caller is never the owner, even on a row whose user id is null.
        return userId != null && userId.equals(chat.getUserId());
    }

    private static ResponseStatusException readOnlyConversation() {
        return new ResponseStatusException(HttpStatus.FORBIDDEN, "Диалог открыт только для чтения");
    }

    // --- messages ---

    /** Whole transcript, oldest first. */
    @Transactional(readOnly = true)
    public List<MessageView> messages(UUID userId, UUID conversationId) {
        return messages(userId, conversationId, null, null, null);
    }

    /**
     * Transcript page: read-gated, oldest first, size-bounded by {@link #MESSAGES_PAGE_MAX}.
     * Without a cursor the first {@code limit} messages are returned, with the
     * ({@code after}, {@code afterId}) cursor the messages following it; without a limit and
     * cursor the whole transcript is returned.
     */
    @Transactional(readOnly = true)
    public List<MessageView> messages(UUID userId, UUID conversationId, Integer limit, Instant after, UUID afterId) {
        AssistantChat chat = readable(userId, conversationId);
        // The cursor is the pair (createdAt, id), so a timestamp alone is rejected. The id orders
        // messages that share one instant.
        if (after != null && afterId == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "afterId is required with after");
        }
        // With neither limit nor cursor, the whole transcript is read with no bound.
        if (limit == null && after == null) {
            return messages.findByConversationIdOrderByCreatedAtAsc(chat.getId()).stream()
                    .map(this::view)
                    .toList();
        }
        // A cursor without a limit still pages at MESSAGES_PAGE_MAX. Example: a requested limit of
        // 1000 is served as 500.
        Limit page = Limit.of(normalizeLimit(limit));
        List<AssistantMessage> found = after == null
                ? messages.findByConversationIdOrderByCreatedAtAscIdAsc(chat.getId(), page)
                : messages.findAfterCursor(chat.getId(), after, afterId, page);
        return found.stream().map(this::view).toList();
    }

    /** null means default, values above the maximum are capped, below one is a client bug. */
    private static int normalizeLimit(Integer limit) {
        if (limit == null) {
            return MESSAGES_PAGE_MAX;
        }
        if (limit < 1) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "limit must be positive");
        }
        return Math.min(limit, MESSAGES_PAGE_MAX);
    }

    /**
     * One persisted turn, role plus text plus a JSON payload, and the first user turn
     * becomes the untitled chat's title.
     */
    @Transactional
    public MessageView addMessage(UUID userId, UUID conversationId, String role, String text, JsonNode payload) {
        // Role and text are validated before the access check, so a malformed request gets 400
        // even for a chat the caller cannot reach.
        if (role == null || !ROLES.contains(role)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "role must be user or assistant");
        }
        if (text == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "text is required");
        }
        AssistantChat chat = editable(userId, conversationId);

        AssistantMessage message = new AssistantMessage();
        message.setConversationId(chat.getId());
        message.setRole(role);
        message.setText(text);
        message.setPayload(serialize(payload));
        // One instant stamps both the message and the chat's updatedAt, so the chat's listing time
        // equals its newest message time.
        Instant now = Instant.now();
        message.setCreatedAt(now);
        AssistantMessage saved = messages.save(message);

        // Only a user turn titles an untitled chat. Text that is only whitespace gives a null
        // title, and the chat stays untitled until a later user turn.
        if ("user".equals(role) && isBlank(chat.getTitle())) {
            chat.setTitle(titleFrom(text));
        }
        // Bump updatedAt to the message time so the chat rises in the updatedAt-desc listing.
        chat.setUpdatedAt(Date.from(now));
        chats.save(chat);
        return view(saved);
    }

    // --- internals ---

    private UUID editableItem(UUID userId, UUID workspaceId, UUID itemId) {
        if (inWorkspace(itemId, workspaceId) && hasRight(userId, itemId, AccessRight.EDIT)) {
            return itemId;
        }
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Item not found");
    }

    private boolean inWorkspace(UUID itemId, UUID workspaceId) {
        // The first row of the path to the root is the workspace itself.
        List<HierarchyRepository.PathRow> path = hierarchy.findPathToRoot(itemId, true);
        // Path row ids are strings, so the workspace UUID is compared by its text form, ignoring
        // case.
        return !path.isEmpty() && workspaceId.toString().equalsIgnoreCase(path.get(0).getId());
    }

    /** Fast single-item right check, falls back to the access manager. */
    private boolean hasRight(UUID userId, UUID itemId, AccessRight right) {
        // An empty fast result means undecided, and only then is the access manager asked.
        return permissions.hasRightFast(userId, itemId, right)
                .orElseGet(() -> accessManager.hasPermission(userId.toString(), itemId, right));
    }

    private static ResponseStatusException conversationNotFound() {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "Conversation not found");
    }

    private MessageView view(AssistantMessage message) {
        return new MessageView(
                message.getId(),
                message.getConversationId(),
                message.getRole(),
                message.getText(),
                parse(message.getPayload()),
                message.getCreatedAt());
    }

    private String serialize(JsonNode payload) {
        // A JSON null payload is stored as a null column, the same as an absent payload.
        if (payload == null || payload.isNull()) {
            return null;
        }
        try {
            return mapper.writeValueAsString(payload);
        } catch (Exception malformed) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "payload is not serializable");
        }
    }

    private JsonNode parse(String payload) {
        if (payload == null || payload.isBlank()) {
            return null;
        }
        try {
            return mapper.readTree(payload);
        } catch (Exception malformed) {
            // A stored payload that no longer parses is returned as null instead of failing the
            // whole transcript read.
            return null;
        }
    }

    private static String titleFrom(String text) {
        // Whitespace runs collapse to one space before the cut. Example: "  Fix\n\n the   login
        // page " becomes "Fix the login page".
        String trimmed = text.strip().replaceAll("\\s+", " ");
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.length() <= TITLE_FROM_TEXT_LENGTH ? trimmed : trimmed.substring(0, TITLE_FROM_TEXT_LENGTH);
    }

    private static String normalizeTitle(String title) {
        // Blank titles become null, which counts as untitled for the first-user-turn title in
        // addMessage.
        if (isBlank(title)) {
            return null;
        }
        String trimmed = title.strip();
        // Titles are capped at 255 characters.
        return trimmed.length() <= 255 ? trimmed : trimmed.substring(0, 255);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
