package com.eldanix.repository;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.assistant.AssistantChat;
import com.eldanix.ai.assistant.AssistantChatRepository;
import com.eldanix.config.ExternalConfig;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.metrics.WorkspaceItemMetrics;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.security.TokenBlacklistService;
import com.eldanix.service.ChangeLogSeqService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.IndexingService;
import com.eldanix.service.ParentTypeCacheService;
import com.eldanix.service.WorkspaceItemChangedEvent;
import com.eldanix.service.unfurl.SeoDefaults;

import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import com.eldanix.dto.AttachmentDTO;
import com.eldanix.dto.CommentDTO;
import com.eldanix.dto.FavoriteDTO;
import com.eldanix.dto.FlowDTO;
import com.eldanix.dto.FolderDTO;
import com.eldanix.dto.FormDTO;
import com.eldanix.dto.GroupDTO;
import com.eldanix.dto.MilestoneDTO;
import com.eldanix.dto.PageDTO;
import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.ProjectDTO;
import com.eldanix.dto.ProjectTaskDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.dto.SprintDTO;
import com.eldanix.dto.UserDTO;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Actions;
import com.eldanix.model.Attachment;
import com.eldanix.model.Change;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentResolution;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.CustomField;
import com.eldanix.model.Device;
import com.eldanix.model.Favorite;
import com.eldanix.model.FieldOption;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Group;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Permission;
import com.eldanix.model.Priority;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.SprintStatus;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskLink;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.service.AclChangedEvent;
import com.eldanix.service.AttachmentsDeletedEvent;
import com.eldanix.util.UserAvatarUrl;
import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.hibernate.Hibernate;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EntityManager {
    /**
     * Per-thread set of item ids for which ensureOwnerAccessBootstrapForSync creates no owner role
     * or permission. It starts as an immutable empty set, so contains() never needs a null check.
     * clearSyncAclBootstrapSkipItems removes the value so that a reused thread does not carry
     * hints into a later request.
     */
    private final ThreadLocal<Set<UUID>> syncAclBootstrapSkipItems = ThreadLocal.withInitial(Collections::emptySet);

    // Repositories
    @Autowired
    private WorkspaceRepository workspaceRepository;
    @Autowired
    private PageRepository pageRepository;
    @Autowired
    private ProjectRepository projectRepository;
    @Autowired
    private SprintRepository sprintRepository;
    @Autowired
    private MilestoneRepository milestoneRepository;
    @Autowired
    private TaskRepository taskRepository;
    @Autowired
    private FolderRepository folderRepository;
    @Autowired
    private FormRepository formRepository;
    @Autowired
    private FlowRepository flowRepository;
    @Autowired
    private AssistantChatRepository assistantChatRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private DeviceRepository deviceRepository;
    @Autowired
    private ChangeLogService changeLogService;
    @Autowired
    private LoggingService loggingService;
    @Autowired
    private IndexingService indexingService;
    @Autowired
    private PermissionRepository permissionRepository;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private ContentStorageService contentStorageService;
    @PersistenceContext
    private jakarta.persistence.EntityManager jpaEntityManager;
    @Autowired
    private HierarchyRepository hierarchyRepository;

    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private FavoriteRepository favoriteRepository;
    @Autowired
    private ConflictLogRepository conflictLogRepository;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private DtoMapper dtoMapper;

    @Autowired
    private CommentRepository commentRepository;
    @Autowired
    private AttachmentRepository attachmentRepository;
    @Autowired
    private TokenBlacklistService tokenBlacklistService;
    @Autowired
    private ParentTypeCacheService parentTypeCache;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private ChangeLogSeqService changeLogSeqService;

    // Metrics
    @Autowired
    private WorkspaceItemMetrics workspaceItemMetrics;

    // Reference data repositories
    @Autowired
    private ItemStatusRepository itemStatusRepository;
    @Autowired
    private TaskTypeRepository taskTypeRepository;
    @Autowired
    private TagRepository tagRepository;
    @Autowired
    private PriorityRepository priorityRepository;
    @Autowired
    private ProjectStatusRepository projectStatusRepository;
    @Autowired
    private SprintStatusRepository sprintStatusRepository;
    @Autowired
    private CustomFieldRepository customFieldRepository;
    @Autowired
    private FieldOptionRepository fieldOptionRepository;
    @Autowired
    private TaskAttributeValueRepository taskAttributeValueRepository;
    @Autowired
    private TaskLinkRepository taskLinkRepository;
    @Autowired
    private DeviceIdResolver deviceIdResolver;
    @Autowired
    private ExternalConfig externalConfig;
    @Autowired
    private SeoDefaults seoDefaults;


    /**
     * Builds a new instance of the requested type from a sync payload. Unknown JSON properties are
     * ignored, so a client that sends fields the entity lacks still gets its change applied
     * instead of an exception.
     */
    private <T> T readSyncPayload(String data, Class<T> type) throws IOException {
        return objectMapper.readerFor(type)
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(data);
    }

    /**
     * Overlays the payload onto an existing object in place. Properties missing from the JSON keep
     * their current values, and unknown properties are ignored. The create, update and delete sync
     * paths use this to merge partial payloads into loaded entities.
     */
    private void updateFromSyncPayload(Object target, String data) throws IOException {
        objectMapper.readerForUpdating(target)
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(data);
    }

    /**
     * Resolves a device id.
     * Delegates to {@link DeviceIdResolver}.
     */
    private UUID resolveDeviceId(UUID candidate) {
        // A null candidate is forwarded as a null string and DeviceIdResolver decides the result.
        // Otherwise the UUID goes in string form, because the resolver takes text input.
        return deviceIdResolver.resolve(candidate == null ? null : candidate.toString());
    }

    /**
     * Provides per-item sync bootstrap ACL skip hints for the current sync request thread.
     */
    public void setSyncAclBootstrapSkipItems(Set<UUID> itemIds) {
        // Null or empty input installs the shared empty set and allocates nothing. Any other set
        // is copied into a new HashSet, so later changes to the caller's collection do not alter
        // the hints seen on this thread.
        if (itemIds == null || itemIds.isEmpty()) {
            syncAclBootstrapSkipItems.set(Collections.emptySet());
            return;
        }
        syncAclBootstrapSkipItems.set(new HashSet<>(itemIds));
    }

    /**
     * Clears current thread-local sync ACL bootstrap hints.
     */
    public void clearSyncAclBootstrapSkipItems() {
        // Uses remove() instead of setting an empty set, so the next get() on this thread rebuilds
        // the withInitial empty set and no reference outlives the request.
        syncAclBootstrapSkipItems.remove();
    }

    /**
     * Builds default `additional_data` for new entities.
     * Только SEO/аналитика; без `locked`.
     */
    private String buildDefaultAdditionalData(WorkspaceItem item) {
        // Builds the additionalData JSON stored on new hierarchy rows. It holds an "seo" block
        // with null title, description and image, auto=true, index=false and a site name, and an
        // "analytics" block with three provider entries that are each inactive with a null id.
        try {
            com.fasterxml.jackson.databind.node.ObjectNode root = objectMapper.createObjectNode();

            com.fasterxml.jackson.databind.node.ObjectNode seo = root.putObject("seo");
            seo.putNull("title");
            seo.putNull("description");
            seo.putNull("image");
            seo.put("auto", true);          // флаг авто-SEO
            // The site name is the configured domain. If the config bean or its domain is null,
            // the literal placeholder host is used instead, so the key is never null.
            seo.put("site_name",
                    externalConfig != null && externalConfig.getLayersDomain() != null
                            ? externalConfig.getLayersDomain()
                            : "site.example");
            seo.put("index", false);        // индексирование страницы

            com.fasterxml.jackson.databind.node.ObjectNode analytics = root.putObject("analytics");
            com.fasterxml.jackson.databind.node.ObjectNode fb = analytics.putObject("fb");
            fb.put("active", false);
            fb.putNull("id");

            com.fasterxml.jackson.databind.node.ObjectNode google = analytics.putObject("google");
            google.put("active", false);
            google.putNull("id");

            com.fasterxml.jackson.databind.node.ObjectNode yandex = analytics.putObject("yandex");
            yandex.put("active", false);
            yandex.putNull("id");

            // Serialized to a string because the hierarchy row stores additionalData as text.
            return objectMapper.writeValueAsString(root);
        } catch (Exception e) {
            // Any serialization failure yields an empty JSON object, so creating the hierarchy row
            // never fails on these defaults.
            return "{}";
        }
    }

    // Caches — use UUID to be consistent with WorkspaceItem.id
    private final Map<UUID, UUID> topWorkspaceCache = new ConcurrentHashMap<>();
    /**
     * Largest number of ids sent in one IN (...) query by computeSharedFlags. For example, 2,000
     * item ids are queried as chunks of 900, 900 and 200, once for permissions and once for roles.
     */
    private static final int SHARED_FLAGS_IN_CHUNK = 900;

    // --- Cache management ---
    public ParentType detectParentType(UUID itemId) {
        // Delegates to ParentTypeCacheService, which returns the stored type of an item id.
        // findAnyParentItem and detectParentTypes call the service directly for the same purpose.
        return parentTypeCache.detectParentType(itemId);
    }

    public void rememberLoaded(WorkspaceItem item) {
        // Items without an id are ignored, since neither cache can be keyed without one.
        if (item == null || item.getId() == null) return;

        // Stores the loaded instance in the read cache first, so the next findWorkspaceItemById
        // for this id can be answered without a repository call.
        WorkspaceItemReadCache.prime(item);

        // The type hint comes from the upper-cased simple class name, so ProjectTask becomes
        // PROJECTTASK. A class with no matching ParentType constant makes valueOf throw
        // IllegalArgumentException, which is swallowed, so only the hint is skipped and the read
        // cache stays primed.
        try {
            parentTypeCache.rememberType(
                    item.getId(),
                    ParentType.valueOf(item.getClass().getSimpleName().toUpperCase(Locale.ROOT))
            );
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Converts a hierarchy type string to ParentType. Null, blank and unrecognized strings map to
     * NONE, and the input is trimmed and upper-cased first, so " folder " becomes FOLDER while
     * "note" becomes NONE.
     */
    private ParentType toParentTypeOrNone(String type) {
        if (type == null || type.isBlank()) {
            return ParentType.NONE;
        }
        try {
            return ParentType.valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return ParentType.NONE;
        }
    }

    /**
     * Нормализация входящего объекта перед сохранением на сервере при sync /save.
     */
    private void normalizeForSync(WorkspaceItem wi, UUID syncUserId) {
        // A null item is a no-op. Everything below only fills gaps or forces root rules and never
        // overwrites a non-null value the client sent, except parent fields on workspaces.
        if (wi == null) {
            return;
        }

        // Workspace должен быть root
        if (wi instanceof Workspace) {
            // A workspace is always a root: parentId is cleared and parentType forced to NONE,
            // even if the payload named a parent, so the hierarchy walk in
            // findTopWorkspaceIdForItem stops at it.
            wi.setParentId(null);
            wi.setParentType(ParentType.NONE);

            if (wi.getRootId() == null) {
                wi.setRootId(wi.getId());
            }
        }

        // rootId по умолчанию = id самого объекта
        if (wi.getRootId() == null) {
            // The rootId default is the item's own id. For a workspace the block above has already
            // done this, so this second check only matters for other types.
            wi.setRootId(wi.getId());
        }

        // Если клиент не прислал эти поля — ставим владельца sync
        if (wi.getCreatedBy() == null) {
            // Audit users from the payload win. Only a missing createdBy or updatedBy falls back
            // to the user performing the sync.
            wi.setCreatedBy(syncUserId);
        }

        if (wi.getUpdatedBy() == null) {
            wi.setUpdatedBy(syncUserId);
        }

        // parentType по умолчанию NONE
        if (wi.getParentType() == null) {
            // A null parentType would break the parent-type checks that compare against NONE, so
            // it defaults to NONE here.
            wi.setParentType(ParentType.NONE);
        }

        // для активного объекта ставим epoch date
        if (wi.getDeletedAt() == null) {
            // deletedAt is kept non-null. Epoch (time 0) marks a row as never deleted, and an
            // existing deletedAt is left untouched even when the deleted flag is false.
            wi.setDeletedAt(new Date(0));
        }
    }

    /**
     * Saves a Workspace entity to the database.
     */
    public void saveWorkspace(Workspace item) {
        // The parameter is already typed Workspace, so this test only filters out null. A null
        // argument is silently ignored instead of failing.
        if (item instanceof Workspace) {
            workspaceRepository.save(item);
        }
    }

    public boolean reserveWorkspaceStorage(UUID workspaceId, long bytes, long limitBytes) {
        // A null workspace or a byte count of zero or less succeeds without a database call, so
        // empty uploads never consume quota.
        if (workspaceId == null || bytes <= 0L) {
            return true;
        }
        // The repository's reserveStorage returns an affected-row count, and the reservation
        // counts as granted when at least one row changed. The limit is passed through so the
        // database decides atomically.
        return workspaceRepository.reserveStorage(workspaceId, bytes, limitBytes) > 0;
    }

    /**
     * Generic save by concrete entity type.
     */
    private <T extends WorkspaceItem> T saveWorkspaceItem(T item) throws IOException {
        // Routes a save to the repository of the item's runtime type. Pages go through savePage so
        // that external content storage is honoured. Any type not listed ends in
        // IllegalArgumentException naming the class.
        if (item instanceof Workspace) {
            return (T) workspaceRepository.save((Workspace) item);
        }
        if (item instanceof Page) {
            return (T) savePage((Page) item);
        }
        if (item instanceof Project) {
            return (T) projectRepository.save((Project) item);
        }
        if (item instanceof Sprint) {
            return (T) sprintRepository.save((Sprint) item);
        }
        if (item instanceof Milestone) {
            return (T) milestoneRepository.save((Milestone) item);
        }
        if (item instanceof ProjectTask) {
            return (T) taskRepository.save((ProjectTask) item);
        }
        if (item instanceof Folder) {
            return (T) folderRepository.save((Folder) item);
        }
        if (item instanceof Form) {
            return (T) formRepository.save((Form) item);
        }
        if (item instanceof Flow) {
            return (T) flowRepository.save((Flow) item);
        }
        if (item instanceof AssistantChat) {
            return (T) assistantChatRepository.save((AssistantChat) item);
        }
        throw new IllegalArgumentException("Unsupported WorkspaceItem type: " + item.getClass().getName());
    }

    /**
     * Находит Workspace-вершину для произвольного WorkspaceItem через цепочку parent_id.
     *
     * @return UUID Workspace, к которому относится item
     */
    public UUID findTopWorkspaceIdForItem(WorkspaceItem item) {
        // Starts every public lookup with a fresh visited set, so cycle detection only sees the
        // ids on the current walk.
        return findTopWorkspaceIdForItem(item, new java.util.HashSet<>());
    }

    private UUID findTopWorkspaceIdForItem(WorkspaceItem item, java.util.Set<UUID> path) {
        // Cached answers short-circuit the walk. Entries live in a ConcurrentHashMap for the life
        // of this bean and are removed only by the explicit remove and clear calls in this class.
        UUID cached = topWorkspaceCache.get(item.getId());
        if (cached != null) return cached;

        // Set.add returns false when this id was already visited on the current walk, which means
        // the parent chain loops. The walk then stops, logs the path and returns the current id as
        // top without caching it.
        if (!path.add(item.getId())) {
            loggingService.logInfo("[HIERARCHY] cycle: " + path);
            return item.getId();
        }

        // A workspace is its own top, and the result is cached so later walks through it stop
        // here.
        if (item instanceof Workspace) {
            topWorkspaceCache.put(item.getId(), item.getId());
            return item.getId();
        }

        // An item with no parentId, or with parentType NONE, is a self-root. Its own id is cached
        // as its top even when it is not a workspace.
        if (item.getParentId() == null || item.getParentType() == ParentType.NONE) {
            topWorkspaceCache.put(item.getId(), item.getId());
            return item.getId();
        }

        // The parent is loaded through the read cache using the type declared on the child, so a
        // wrong parentType finds nothing and the child becomes its own top.
        Optional<? extends WorkspaceItem> parentOpt =
                findWorkspaceItemById(item.getParentId(), item.getParentType());

        // Recurses with the same visited set. As the recursion unwinds, every level caches the
        // same top: for task T under sprint S under project P under workspace W, the result is W,
        // and W is cached for P, S and T. A missing parent row ends the walk with the child as
        // top.
        UUID top = parentOpt
                .map(p -> findTopWorkspaceIdForItem(p, path))
                .orElse(item.getId()); // self-root

        topWorkspaceCache.put(item.getId(), top);
        return top;
    }


    /**
     * Applies the same parent rule that the create methods check inline: no parent means NONE, and
     * a parentId with a null or NONE type is rejected before anything is persisted.
     */
    private void normalizeParentForServerCreate(WorkspaceItem item) {
        if (item == null) return;

        // ✅ ROOT объект (пустой parent) не требует parent_type
        if (item.getParentId() == null) {
            item.setParentType(ParentType.NONE);
            return;
        }

        // ✅ Если parent_id задан — parent_type OBLIGATORY
        if (item.getParentType() == null || item.getParentType() == ParentType.NONE) {
            throw new IllegalArgumentException(
                    "parentType is null/NONE but parentId is set: " + item.getParentId()
            );
        }
    }

    /**
     * Server-side create. The steps run in order: fill identity, audit and delete fields, validate
     * the parent, compute rootId, default the name, save the typed entity, write the hierarchy
     * row, log CREATE with the same sequence, evict the parent-type cache and queue indexing for
     * after commit.
     */
    public <T extends WorkspaceItem> T createWorkspaceItem(
            T item, UUID userId, UUID deviceId
    ) throws IOException {
        // Any incoming id is about to be replaced by a random one, so its cached top is evicted
        // first. Otherwise a stale mapping could survive for an id that this call discards.
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        item.setId(UUID.randomUUID());
        item.setCreatedAt(new Date());
        item.setUpdatedAt(new Date());
        item.setVersion(0L);
        item.setDeleted(false);
        // New items start live with version 0, and epoch deletedAt matches the convention used by
        // the sync paths.
        item.setDeletedAt(new Date(0));

        // ✅ владелец и последний редактор
        item.setCreatedBy(userId);
        item.setUpdatedBy(userId);

        // ✅ parentType для ROOT объектов
        if (item.getParentId() == null) {
            // Root items get parentType NONE. A parentId without a real parent type throws before
            // any save, so no partial rows are written.
            item.setParentType(ParentType.NONE);
        } else if (item.getParentType() == null || item.getParentType() == ParentType.NONE) {
            throw new IllegalArgumentException(
                    "parentType is null/NONE but parentId is set: " + item.getParentId()
            );
        }

        // The new id has no cache entry and no row yet, so the walk starts from this item's parent
        // link. For a root item the result is the freshly generated id itself.
        UUID topWsId = findTopWorkspaceIdForItem(item);
        item.setRootId(topWsId);
        String entityName;
        // The fallback name is a page's non-blank title, otherwise the literal "Unnamed Item". A
        // non-blank name from the caller always wins: a Page titled "Notes" with an empty name is
        // saved as "Notes", while a Folder with no name becomes "Unnamed Item".
        if (item instanceof Page p) {
            entityName = (p.getTitle() != null && !p.getTitle().trim().isEmpty()) ? p.getTitle() : "Unnamed Item";
        } else {
            entityName = "Unnamed Item";
        }
        if (item.getName() == null || item.getName().trim().isEmpty()) {
            item.setName(entityName);
        } else {
            entityName = item.getName();
        }

        // Saving goes through the type dispatcher, which for pages may write content externally
        // and return a detached copy.
        T savedItem = saveWorkspaceItem(item);

        loggingService.logInfo("Created WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // Keeps the name on the returned object and on the hierarchy row in agreement. If the
        // saved entity comes back with a blank name, the chosen default is put back on it.
        if (savedItem.getName() != null && !savedItem.getName().trim().isEmpty()) {
            entityName = savedItem.getName();
        } else {
            savedItem.setName(entityName);
        }

        // The hierarchy row mirrors the item, with the upper-cased simple class name as its type,
        // for example PROJECTTASK. getChildrenFast and detectParentTypes later switch on that
        // string.
        HierarchyEntity hierarchyEntity = new HierarchyEntity();
        hierarchyEntity.setId(savedItem.getId());
        hierarchyEntity.setName(entityName);
        hierarchyEntity.setParentId(savedItem.getParentId());
        hierarchyEntity.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));
        hierarchyEntity.setAdditionalData(buildDefaultAdditionalData(savedItem));
        hierarchyEntity.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : new Date());
        hierarchyEntity.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : new Date());
        hierarchyEntity.setDeleted(savedItem.isDeleted());

        // One sequence number stamps both createdSeq and updatedSeq and is passed to the change
        // log, so the CREATE entry and the hierarchy row carry the same position in the change
        // stream.
        long seq = changeLogSeqService.nextSeq();
        hierarchyEntity.setCreatedSeq(seq);
        hierarchyEntity.setUpdatedSeq(seq);

        saveHierarchyEntity(hierarchyEntity);

        changeLogService.logChangeWithSeq(savedItem, userId, deviceId, "CREATE", 0L, seq);

        // Evicts any type hint recorded for this id, so the next detection reads the new rows.
        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());
        // Indexing waits for commit, so a rolled-back create never appears in search results.
        indexWorkspaceItemAfterCommit(savedItem, topWsId);

        return savedItem;
    }

    /**
     * Creates a new WorkspaceItem with a predetermined ID.
     *
     * @param item        the WorkspaceItem to create
     * @param workspaceId the predetermined UUID
     * @param userId      the user ID creating the item
     * @param deviceId    the device ID
     * @param <T>         the type of WorkspaceItem
     * @return the created WorkspaceItem
     */
    public <T extends WorkspaceItem> T createWorkspaceItemById(
            T item,
            UUID workspaceId,
            UUID userId,
            UUID deviceId
    ) throws IOException {
        // Same flow as createWorkspaceItem, except that the caller supplies the id (the parameter
        // is named workspaceId, but any item type is accepted). The id is used as given, and any
        // cached top for the item's previous id is evicted first.
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        // The caller's id replaces whatever id the item held before.
        item.setId(workspaceId);
        item.setCreatedAt(new Date());
        item.setUpdatedAt(new Date());
        item.setVersion(0L);
        item.setDeleted(false);
        item.setDeletedAt(new Date(0));

        // владелец / редактор
        item.setCreatedBy(userId);
        item.setUpdatedBy(userId);

        // parentType по умолчанию для root
        if (item.getParentId() == null) {
            item.setParentType(ParentType.NONE);
        } else if (item.getParentType() == null || item.getParentType() == ParentType.NONE) {
            throw new IllegalArgumentException(
                    "parentType is null/NONE but parentId is set: " + item.getParentId()
            );
        }

        // The top is resolved through the parent chain. A root item resolves to the supplied id,
        // which then also becomes its rootId.
        UUID topWsId = findTopWorkspaceIdForItem(item);
        item.setRootId(topWsId);
        String entityName;
        // Same naming rule as the random-id create: a page's non-blank title, otherwise "Unnamed
        // Item", unless the caller already set a non-blank name.
        if (item instanceof Page p) {
            entityName = (p.getTitle() != null && !p.getTitle().trim().isEmpty()) ? p.getTitle() : "Unnamed Item";
        } else {
            entityName = "Unnamed Item";
        }

        if (item.getName() == null || item.getName().trim().isEmpty()) {
            item.setName(entityName);
        } else {
            entityName = item.getName();
        }

        // Page saves may externalize content. The returned instance is the one used for the
        // hierarchy row and the change log.
        T savedItem = saveWorkspaceItem(item);

        loggingService.logInfo("Created WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // === hierarchy ===
        if (savedItem.getName() != null && !savedItem.getName().trim().isEmpty()) {
            // After saving, a non-blank stored name becomes the hierarchy name. A blank one is
            // replaced by the chosen default on the returned entity.
            entityName = savedItem.getName();
        } else {
            savedItem.setName(entityName);
        }

        // A new hierarchy row is always built here. A row that already exists with this id is
        // replaced by the save rather than merged.
        HierarchyEntity hierarchyEntity = new HierarchyEntity();
        hierarchyEntity.setId(savedItem.getId());
        hierarchyEntity.setName(entityName);
        hierarchyEntity.setParentId(savedItem.getParentId());
        hierarchyEntity.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));
        hierarchyEntity.setAdditionalData(buildDefaultAdditionalData(savedItem));
        hierarchyEntity.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : new Date());
        hierarchyEntity.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : new Date());
        hierarchyEntity.setDeleted(savedItem.isDeleted());

        // The sequence is allocated after the entity save and shared by createdSeq, updatedSeq and
        // the CREATE change-log entry.
        long seq = changeLogSeqService.nextSeq();
        hierarchyEntity.setCreatedSeq(seq);
        hierarchyEntity.setUpdatedSeq(seq);

        saveHierarchyEntity(hierarchyEntity);

        // === change log ===
        changeLogService.logChangeWithSeq(savedItem, userId, deviceId, "CREATE", 0L, seq);

        // Cache eviction and deferred indexing close the create. The index task receives the top
        // workspace computed before the save.
        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());
        indexWorkspaceItemAfterCommit(savedItem, topWsId);

        return savedItem;
    }

    /**
     * Upsert-style create that keeps caller-supplied id, timestamps and version when present and
     * fills only the missing ones, then merges into an existing hierarchy row if there is one.
     * Unlike the other creates it allocates the sequence first and logs the change as UPDATE with
     * the item's own version.
     */
    public <T extends WorkspaceItem> T createWorkspaceItemDesktop(T item, UUID userId, UUID deviceId) throws IOException {
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        // The sequence is taken before any write, so updatedSeq on the hierarchy row and the
        // change-log entry share it even though the entity save happens in between.
        long seq = changeLogSeqService.nextSeq();

        // A caller-provided id is kept, so a repeated call with the same id saves over the same
        // row instead of creating a duplicate.
        if (item.getId() == null) {
            item.setId(UUID.randomUUID());
        }
        if (item.getCreatedAt() == null) {
            item.setCreatedAt(new Date());
        }
        if (item.getUpdatedAt() == null) {
            item.setUpdatedAt(new Date());
        }
        // A null version becomes 0. An existing version is kept as is and is not incremented.
        if (item.getVersion() == null) {
            item.setVersion(0L);
        }

        // владелец / редактор
        item.setCreatedBy(userId);
        item.setUpdatedBy(userId);

        // служебные поля
        UUID topWsId = findTopWorkspaceIdForItem(item);
        // rootId is recomputed from the parent chain on every call. The cached top for the id was
        // evicted above, so a changed parent is honoured.
        item.setRootId(topWsId);

        // A non-public item has publicRootId cleared, so a previous public root cannot outlive the
        // item being made private.
        if (!item.isPublic()) {
            item.setPublicRootId(null);
        }

        String entityName = item.getName();
        // The name is defaulted only when blank, with the same page-title rule as the other
        // creates. A non-blank name passes through untouched.
        if (entityName == null || entityName.trim().isEmpty()) {
            if (item instanceof Page p) {
                entityName = (p.getTitle() != null && !p.getTitle().trim().isEmpty()) ? p.getTitle() : "Unnamed Item";
            } else {
                entityName = "Unnamed Item";
            }
            item.setName(entityName);
        }

        T savedItem = saveWorkspaceItem(item);

        loggingService.logInfo("Created/Updated WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // === hierarchy ===
        HierarchyEntity he = hierarchyRepository.findById(savedItem.getId()).orElseGet(HierarchyEntity::new);
        // Reuses the existing hierarchy row for this id or starts a new one. additionalData,
        // createdAt and createdSeq of an existing row are kept, while name, parent, type,
        // timestamps and delete fields are overwritten.
        he.setId(savedItem.getId());
        he.setName(savedItem.getName() != null ? savedItem.getName() : savedItem.getClass().getSimpleName());
        he.setParentId(savedItem.getParentId());
        he.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));

        if (he.getAdditionalData() == null) {
            he.setAdditionalData(buildDefaultAdditionalData(savedItem));
        }
        if (he.getCreatedAt() == null) {
            he.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : new Date());
        }
        he.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : new Date());
        he.setDeleted(savedItem.isDeleted());
        // A deleted item carries its own deletedAt, or now when that is missing. A live item gets
        // epoch, matching the entity convention.
        he.setDeletedAt(savedItem.isDeleted()
                ? (savedItem.getDeletedAt() != null ? savedItem.getDeletedAt() : new Date())
                : new Date(0));
        // A createdSeq of 0 means the row has never been stamped, so only then is it set. An
        // existing row keeps its original creation sequence.
        if (he.getCreatedSeq() == 0L) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        // deletedSeq is set only for deleted items. A live item keeps whatever deletedSeq the row
        // already had.
        if (savedItem.isDeleted()) {
            he.setDeletedSeq(seq);
        }

        saveHierarchyEntity(he);

        // invalidate caches
        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());

        // Indexing is queued before the change-log write. Both happen within the caller's
        // transaction, and the index task itself runs only after commit.
        indexWorkspaceItemAfterCommit(savedItem, topWsId);

        // === change log ===
        changeLogService.logChangeWithSeq(
                savedItem,
                userId,
                deviceId,
                "UPDATE",
                savedItem.getVersion() != null ? savedItem.getVersion() : 0L,
                seq
        );

        return savedItem;
    }

    /**
     * Interactive update. The version goes up by one (null counts as 0, so the first update gives
     * 1), updatedAt and updatedBy are stamped, rootId is recomputed, the entity is saved, and an
     * existing hierarchy row gets the new name and parent. No hierarchy row is created and no
     * sequence is allocated on this path.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItem(
            T item, UUID userId, UUID deviceId
    ) throws IOException {
        // Evicting first makes findTopWorkspaceIdForItem below recompute the top from the current
        // parentId instead of returning a cached value.
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        item.setUpdatedAt(new java.util.Date());
        // A null version counts as 0, so the saved version is at least 1.
        Long v = (item.getVersion() == null) ? 0L : item.getVersion();
        item.setVersion(v + 1);
        item.setDeleted(item.isDeleted());
        // последний редактор
        item.setUpdatedBy(userId);

        // The walk starts from the item's possibly new parent. Comparing the result with the
        // stored rootId below is what detects a move across workspaces.
        UUID topWs = findTopWorkspaceIdForItem(item);
        // A move to another workspace leaves the cached tops of the item's descendants stale.
        if (!java.util.Objects.equals(topWs, item.getRootId())) topWorkspaceCache.clear();
        item.setRootId(topWs);

        // The typed save happens before the hierarchy update, so the hierarchy row reflects only a
        // successful save.
        var updatedItem = saveWorkspaceItem(item);

        // Only an existing hierarchy row is touched, and only its name, parentId and updatedAt.
        // Type, deleted flag and sequence fields stay as they were, and a missing row stays
        // missing.
        hierarchyRepository.findById(item.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setName(item.getName());
            hierarchyEntity.setParentId(item.getParentId());
            hierarchyEntity.setUpdatedAt(new java.util.Date());
            saveHierarchyEntity(hierarchyEntity);
        });

        // Logged without an explicit sequence. The version written is the one just saved, falling
        // back to 0.
        changeLogService.logChange(updatedItem, userId, deviceId, "UPDATE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);

        loggingService.logInfo("Updated WorkspaceItem: id=" + updatedItem.getId()
                + ", type=" + updatedItem.getClass().getSimpleName()
                + ", name=" + updatedItem.getName());

        // Indexing is queued, then a single update event is published. The event has no field or
        // old value, uses the item name as the new value, and carries the top workspace and the
        // initiating user.
        indexWorkspaceItemAfterCommit(updatedItem, topWs);

        // Publish event for update
        publisher.publishEvent(new WorkspaceItemChangedEvent(
                updatedItem.getId(),
                updatedItem.getClass().getSimpleName(),
                "update",
                null,
                null,
                updatedItem.getName(),
                topWs,
                userId
        ));

        return updatedItem;
    }

    /**
     * Same save path as updateWorkspaceItem, but the item's search-index entry is removed after
     * commit instead of refreshed, and no change event is published. The deleted flag is left
     * exactly as the caller set it.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItemAndDelete(T item, UUID userId, UUID deviceId) throws IOException {
        // Invalidate top-level cache entry for this item
        if (item.getId() != null) topWorkspaceCache.remove(item.getId());

        item.setUpdatedAt(new Date());
        // Version is bumped from the stored value, treating null as 0.
        Long v = item.getVersion() == null ? 0L : item.getVersion();
        item.setVersion(v + 1);
        item.setDeleted(item.isDeleted());
        item.setUpdatedBy(userId);

        // compute and persist owning workspace root
        UUID topWs = findTopWorkspaceIdForItem(item);
        // rootId is recomputed through the parent chain before the save.
        item.setRootId(topWs);

        T updatedItem = saveWorkspaceItem(item);

        // An existing hierarchy row gets the new name, parent and timestamp. Its deleted flag is
        // not changed here.
        hierarchyRepository.findById(item.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setName(item.getName());
            hierarchyEntity.setParentId(item.getParentId());
            hierarchyEntity.setUpdatedAt(new Date());
            saveHierarchyEntity(hierarchyEntity);
        });
        // The change log records an UPDATE, not a DELETE, with the version just saved.
        changeLogService.logChange(updatedItem, userId, deviceId, "UPDATE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);
        loggingService.logInfo("Updated WorkspaceItem: id=" + updatedItem.getId() + ", type=" +
                updatedItem.getClass().getSimpleName() + ", name=" + updatedItem.getName());

        // Remove the item from the index once the transaction commits
        removeFromIndexAfterCommit(updatedItem.getId());

        return updatedItem;
    }

    /**
     * Update variant that also reads the change list. Any change whose field equals "name",
     * ignoring case, marks the call as a rename, which drives the rename attempt and error
     * counters. After saving, one update event is published per change, carrying that change's
     * field and old and new values.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItem(T item, UUID userId, UUID deviceId, java.util.List<com.eldanix.model.Change> changes) throws IOException {
        // detect rename
        boolean isRename = false;
        // Rename detection is best effort. An exception while scanning the list is swallowed, and
        // isRename keeps whatever it had reached.
        try {
            if (changes != null) {
                for (com.eldanix.model.Change ch : changes) {
                    if (ch == null) continue;
                    if ("name".equalsIgnoreCase(ch.getField())) {
                        isRename = true;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {}

        if (isRename) {
            // Metric failures never affect the update, because any exception from the counter is
            // swallowed.
            try { workspaceItemMetrics.renameAttemptCounter.increment(); } catch (Exception ignore) {}
        }

        // Invalidate top-level cache entry for this item
        if (item.getId() != null) topWorkspaceCache.remove(item.getId());

        // The try block covers the whole update, so both runtime and IO failures can bump the
        // rename error counter before being rethrown unchanged.
        try {
            item.setUpdatedAt(new Date());
            // A null version counts as 0, so the saved version is the stored one plus one.
            Long v = item.getVersion() == null ? 0L : item.getVersion();
            item.setVersion(v + 1);
            item.setDeleted(item.isDeleted());
            item.setUpdatedBy(userId);

            // compute and persist owning workspace root
            UUID topWs = findTopWorkspaceIdForItem(item);
            // A move to another workspace leaves the cached tops of the item's descendants stale.
            if (!java.util.Objects.equals(topWs, item.getRootId())) topWorkspaceCache.clear();
            item.setRootId(topWs);

        // The typed save runs before the hierarchy mirror and the change log, as in the
        // single-event variant.
        T updatedItem = saveWorkspaceItem(item);

        // Only an existing hierarchy row is updated: name, parentId and updatedAt.
        hierarchyRepository.findById(item.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setName(item.getName());
            hierarchyEntity.setParentId(item.getParentId());
            hierarchyEntity.setUpdatedAt(new Date());
            saveHierarchyEntity(hierarchyEntity);
        });
        // The change log gets a single UPDATE entry for the whole call, however many field changes
        // were passed.
        changeLogService.logChange(updatedItem, userId, deviceId, "UPDATE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);
        loggingService.logInfo("Updated WorkspaceItem: id=" + updatedItem.getId() + ", type=" +
                updatedItem.getClass().getSimpleName() + ", name=" + updatedItem.getName());

        // keep search index up to date after commit
        indexWorkspaceItemAfterCommit(updatedItem, topWs);

        // publish invalidation events per change
        if (changes != null) {
            // Each change becomes its own event. Objects.toString keeps null values as null
            // instead of the text "null". A failure on one change, including a null entry in the
            // list, is swallowed so the remaining events are still published.
            for (com.eldanix.model.Change ch : changes) {
                try {
                    String oldVal = java.util.Objects.toString(ch.getOldValue(), null);
                    String newVal = java.util.Objects.toString(ch.getNewValue(), null);
                    publisher.publishEvent(new WorkspaceItemChangedEvent(updatedItem.getId(), updatedItem.getClass().getSimpleName(), "update", ch.getField(), oldVal, newVal, topWs, userId));
                } catch (Exception ignore) {}
            }
        }

        return updatedItem;
        } catch (RuntimeException e) {
            // A rename that fails counts as an error only when the change list marked it as a
            // rename. The original exception is rethrown unchanged.
            if (isRename) {
                try { workspaceItemMetrics.renameErrorCounter.increment(); } catch (Exception ignore) {}
            }
            throw e;
        } catch (IOException e) {
            // Same error accounting for IO failures from the save, such as external page content
            // that cannot be written or loaded.
            if (isRename) {
                try { workspaceItemMetrics.renameErrorCounter.increment(); } catch (Exception ignore) {}
            }
            throw e;
        }
    }

    /**
     * Performs a logical delete and emits change-log and invalidation events.
     */
    public <T extends WorkspaceItem> T deleteWorkspaceItem(T item, UUID userId, UUID deviceId) throws IOException {
        // Invalidate top-level cache entry for this item
        if(item.getId() != null) topWorkspaceCache.remove(item.getId());

        // Allocate a sequence for this delete up-front.
        long seq = changeLogSeqService.nextSeq();

        // perform logical delete first
        item.setDeleted(true);
        // Soft delete. The version is bumped from the stored value (null counts as 0), and
        // deletedAt becomes the real delete time instead of epoch.
        Long v = item.getVersion() == null ? 0L : item.getVersion();
        item.setVersion(v + 1);
        item.setDeletedAt(new Date());
        item.setUpdatedAt(new Date());
        item.setUpdatedBy(userId);

        // Save the soft-deleted entity
        T updatedItem = saveWorkspaceItem(item);
        // The log message is written after the save, so it shows the stored name.
        loggingService.logInfo("Deleted WorkspaceItem: id=" + updatedItem.getId() + ", type=" +
                updatedItem.getClass().getSimpleName() + ", name=" + updatedItem.getName());

        // Ensure hierarchy row exists for this entity and carry seq metadata
        HierarchyEntity he = hierarchyRepository.findById(updatedItem.getId()).orElseGet(HierarchyEntity::new);
        // The hierarchy row is created if missing, so every deleted item has a deleted hierarchy
        // row. Name, parent and type are refreshed from the saved entity, and the class name is
        // used when the name is null.
        he.setId(updatedItem.getId());
        he.setName(updatedItem.getName() != null ? updatedItem.getName() : updatedItem.getClass().getSimpleName());
        he.setParentId(updatedItem.getParentId());
        he.setType(updatedItem.getClass().getSimpleName().toUpperCase());

        // Fill default additional data when missing
        if (he.getAdditionalData() == null) {
            // Default SEO and analytics data is added only when the row has none, so custom data
            // on an existing row survives the delete.
            he.setAdditionalData(buildDefaultAdditionalData(updatedItem));
        }

        if (he.getCreatedAt() == null) {
            // createdAt is filled only on a new row, from the entity or now.
            he.setCreatedAt(updatedItem.getCreatedAt() != null ? updatedItem.getCreatedAt() : new Date());
        }
        he.setUpdatedAt(new Date());
        // set delete bookkeeping
        he.setDeleted(true);
        // The hierarchy deletedAt copies the entity's delete time set above, so the two stay
        // aligned.
        he.setDeletedAt(updatedItem.getDeletedAt() != null ? updatedItem.getDeletedAt() : new Date());

        // populate seq fields
        if (he.getCreatedSeq() == 0L) he.setCreatedSeq(seq);
        // Always bump updated_seq and deleted_seq so the persisted value reflects this delete allocation
        he.setUpdatedSeq(seq);
        he.setDeletedSeq(seq);

        // The hierarchy row is saved before cache eviction, the index task and the event, so they
        // all see the deleted state.
        saveHierarchyEntity(he);

        // Evict the cached parent type for this item
        parentTypeCache.evictParentTypeCacheFor(updatedItem.getId());

        // Remove from index on the post-commit path so readers never see a
        // logically-deleted item as active.
        removeFromIndexAfterCommit(updatedItem.getId());

        // Publish invalidation event (delete)
        UUID topWs = findTopWorkspaceIdForItem(item);
        // The top is found by walking the parent chain again, since the item's cache entry was
        // evicted at the start. The delete event carries the name as its new value.
        publisher.publishEvent(new WorkspaceItemChangedEvent(updatedItem.getId(), updatedItem.getClass().getSimpleName(), "delete", null, null, updatedItem.getName(), topWs, userId));

        // Log the DELETE change with the allocated seq
        changeLogService.logChangeWithSeq(updatedItem, userId, deviceId, "DELETE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L, seq);

        // The DELETE change-log entry was written with the sequence allocated at the start, the
        // same one stored on the hierarchy row.
        return updatedItem;
    }

    /**
     * Single point where hierarchy rows are saved, so the create, update, delete and restore paths
     * all write through the same repository call.
     */
    public HierarchyEntity saveHierarchyEntity(HierarchyEntity entity) {
        return hierarchyRepository.save(entity);
    }

    private boolean isWorkspaceItem(Object entity) {
        // Plain type test; a null argument yields false.
        return entity instanceof WorkspaceItem;
    }

    /**
     * A fresh random id and version 0 are always assigned. The device id is normalized through the
     * resolver, and the change log records the new user as its own actor.
     */
    public User createUser(User user) {
        user.setId(UUID.randomUUID());
        user.setCreatedAt(new Date());
        user.setUpdatedAt(new Date());
        user.setVersion(0L);

        // The stored device id is the resolved one, so the user row and the change-log entry
        // agree.
        UUID resolvedDeviceId = resolveDeviceId(user.getDeviceId());
        user.setDeviceId(resolvedDeviceId);

        User savedUser = userRepository.save(user);
        changeLogService.logChange(savedUser, savedUser.getId(), resolvedDeviceId, "CREATE", 0L);
        loggingService.logInfo("Created User: id=" + savedUser.getId());

        return savedUser;
    }

    /**
     * Like createUser, but the id already on the user object is kept, so sync can create a user
     * with the same id as on the other side.
     */
    public User createUserById(User user) {
        user.setCreatedAt(new Date());
        user.setUpdatedAt(new Date());
        user.setVersion(0L);

        // As in createUser, the device id is normalized before the save and reused for the
        // change-log entry.
        UUID resolvedDeviceId = resolveDeviceId(user.getDeviceId());
        user.setDeviceId(resolvedDeviceId);

        User savedUser = userRepository.save(user);
        changeLogService.logChange(savedUser, savedUser.getId(), resolvedDeviceId, "CREATE", 0L);
        loggingService.logInfo("Created User: id=" + savedUser.getId());

        return savedUser;
    }

    /**
     * Direct repository lookup with no caching.
     */
    public Optional<User> findUserById(UUID id) {
        return userRepository.findById(id);
    }

    /**
     * Batch lookup variant of {@link #findUserById(UUID)} to avoid per-id query fan-out.
     */
    public Map<UUID, User> findUsersByIds(Collection<UUID> ids) {
        // Null or empty input returns an immutable empty map without touching the database.
        if (ids == null || ids.isEmpty()) return Collections.emptyMap();

        // Remove duplicates and nulls to reduce batch size.
        List<UUID> uniqueIds = ids.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // If every id was null, there is nothing to query.
        if (uniqueIds.isEmpty()) return Collections.emptyMap();

        // Return a simple id->user map for downstream O(1) lookups.
        return userRepository.findAllById(uniqueIds).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(User::getId, user -> user, (a, b) -> a));
    }

    /**
     * Only the field name "email" is supported, in any case. Any other field name throws
     * IllegalArgumentException instead of returning empty.
     */
    public Optional<User> findUserByField(String field, String value) {
        if ("email".equalsIgnoreCase(field)) {
            return userRepository.findByEmail(value);
        }
        throw new IllegalArgumentException("Unsupported field for User: " + field);
    }

    public User updateUser(User user) {
        // Version goes up by one, with null counting as 0. The change-log entry uses the user's
        // stored device id and always records version 0.
        user.setUpdatedAt(new Date());
        Long v = user.getVersion() == null ? 0L : user.getVersion();
        user.setVersion(v + 1);
        User updatedUser = userRepository.save(user);
        changeLogService.logChange(updatedUser, updatedUser.getId(), updatedUser.getDeviceId(),
                Actions.UPDATE.name(), 0L);
        loggingService.logInfo("Updated User: id=" + updatedUser.getId());
        return updatedUser;
    }

    /**
     * Soft delete. The flag is set and the version bumped, the change is logged with the user's
     * own id as actor, and after the save the token blacklist service is called with the user id.
     */
    public User deleteUser(User user) {
        user.setUpdatedAt(new Date());
        Long v = user.getVersion() == null ? 0L : user.getVersion();
        user.setVersion(v + 1);
        user.setDeleted(true);
        User updatedUser = userRepository.save(user);
        changeLogService.logChange(updatedUser, updatedUser.getId(), updatedUser.getDeviceId(),
                Actions.DELETE.name(), 0L);
        loggingService.logInfo("Updated User: id=" + updatedUser.getId());
        tokenBlacklistService.blacklistAllTokensForUser(updatedUser.getId());
        return updatedUser;
    }

    /**
     * Upsert keyed by the resolved device id in string form. An existing device is merged and
     * re-saved as an UPDATE, otherwise a new row is inserted as a CREATE. A constraint violation
     * on insert is treated as a concurrent insert: the row is re-read and merged, and if it still
     * cannot be found the original exception is rethrown.
     */
    public Device createDevice(Device device, UUID deviceId) {
        UUID resolvedDeviceId = resolveDeviceId(deviceId);
        // The resolved UUID in string form is both the lookup key and the stored value, so the
        // same device always maps to one row.
        String normalizedDeviceId = resolvedDeviceId.toString();
        Date now = new Date();

        device.setDeviceId(normalizedDeviceId);
        device.setLastActiveAt(now);

        Optional<Device> existingDevice = deviceRepository.findByDeviceId(normalizedDeviceId);
        if (existingDevice.isPresent()) {
            Device existing = existingDevice.get();
            // mergeDevice copies the owner and non-null descriptive fields onto the stored row,
            // clears revokedAt and sets lastActiveAt to the same timestamp used for the new
            // object.
            mergeDevice(existing, device, now);
            deviceRepository.save(existing);
            changeLogService.logChange(existing, existing.getUserId(), resolvedDeviceId, "UPDATE", 0L);
            loggingService.logInfo("Updated Device: id=" + existing.getId());
            return existing;
        }

        try {
            Device savedDevice = deviceRepository.save(device);
            changeLogService.logChange(savedDevice, device.getUserId(), resolvedDeviceId, "CREATE", 0L);
            loggingService.logInfo("Created Device: id=" + savedDevice.getId());
            return savedDevice;
        } catch (DataIntegrityViolationException race) {
            // A concurrent writer created the same deviceId — recover idempotently.
            Optional<Device> concurrent = deviceRepository.findByDeviceId(normalizedDeviceId);
            if (concurrent.isPresent()) {
                Device existing = concurrent.get();
                mergeDevice(existing, device, now);
                deviceRepository.save(existing);
                changeLogService.logChange(existing, existing.getUserId(), resolvedDeviceId, "UPDATE", 0L);
                loggingService.logInfo("Updated Device after race: id=" + existing.getId());
                return existing;
            }
            throw race;
        }
    }

    /**
     * userId and lastActiveAt always take the incoming values and revokedAt is cleared, so
     * registering again reactivates a revoked device. Descriptive fields are copied only when
     * non-null, so a sparse request does not erase them.
     */
    private void mergeDevice(Device target, Device source, Date now) {
        target.setUserId(source.getUserId());
        target.setLastActiveAt(now);
        target.setRevokedAt(null);
        if (source.getDeviceType() != null) target.setDeviceType(source.getDeviceType());
        if (source.getName() != null) target.setName(source.getName());
        if (source.getIpAddress() != null) target.setIpAddress(source.getIpAddress());
        if (source.getUserAgent() != null) target.setUserAgent(source.getUserAgent());
        if (source.getLocation() != null) target.setLocation(source.getLocation());
    }

    public Optional<Device> findDeviceById(String deviceId) {
        // Lookup by the device id string, not the primary key.
        return deviceRepository.findByDeviceId(deviceId);
    }

    /**
     * Touches lastActiveAt and saves. Unlike createDevice, this writes no change-log entry.
     */
    public Device updateDevice(Device device) {
        device.setLastActiveAt(new Date()); // Update last active time
        Device updatedDevice = deviceRepository.save(device);
        loggingService.logInfo("Updated Device: id=" + updatedDevice.getId());
        return updatedDevice;
    }

    // Fetch all children of a parent across different repositories
    public List<WorkspaceItem> getChildren(UUID parentId) {
        // The one-argument form includes deleted children.
        return getChildren(parentId, true);
    }

    /**
     * Active milestones of a project, queried by projectId rather than parentId.
     */
    public List<Milestone> findActiveMilestonesByProject(UUID projectId) {
        return milestoneRepository.findByProjectIdAndDeletedFalse(projectId);
    }

    // Fetch all children of a parent across different repositories
    public List<WorkspaceItem> getChildren(UUID parentId, boolean includeDeleted) {
        // Queries seven typed repositories by parentId only, ignoring the parent type, and
        // concatenates the results in a fixed order: pages, folders, forms, flows, projects,
        // sprints, tasks. Milestones, workspaces and assistant chats are not collected here, and
        // the result is not sorted.
        List<WorkspaceItem> children = new ArrayList<>();
        if (includeDeleted) {
            children.addAll(pageRepository.findByParentId(parentId));
            children.addAll(folderRepository.findByParentId(parentId));
            children.addAll(formRepository.findByParentId(parentId));
            children.addAll(flowRepository.findByParentId(parentId));
            children.addAll(projectRepository.findByParentId(parentId));
            children.addAll(sprintRepository.findByParentId(parentId));
            children.addAll(taskRepository.findByParentId(parentId));
        } else {
            children.addAll(pageRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(folderRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(formRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(flowRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(projectRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(sprintRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(taskRepository.findByParentIdAndDeletedFalse(parentId));
        }
        return children;
    }

    public List<Permission> getPermissionsForWorkspace(UUID userId, UUID workspaceId) {
        // Loads every permission on the item and filters by user in memory. Because Objects.equals
        // is used, a null userId matches permissions that have no user, such as group grants.
        return permissionRepository.findByWorkspaceItemId(workspaceId).stream()
                .filter(permission -> Objects.equals(permission.getUserId(), userId))
                .collect(Collectors.toList());
    }

    public List<Group> getGroupsForWorkspace(UUID workspaceId) {
        // Collects the distinct non-null group ids referenced by the item's permissions, including
        // deleted ones, and loads those groups in one call.
        List<Permission> permissions = permissionRepository.findByWorkspaceItemId(workspaceId);

        Set<UUID> groupIds = permissions.stream()
                .map(Permission::getGroupId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return groupRepository.findAllById(groupIds);
    }

    /**
     * Batch detection of parent item types.
     * Prefers a single repository lookup and only falls back to per-id detection for misses.
     */
    public Map<UUID, ParentType> detectParentTypes(Collection<UUID> itemIds) {
        // Null or empty input returns an immutable empty map. Otherwise the result map is mutable
        // and sized to the input.
        if (itemIds == null || itemIds.isEmpty()) return Collections.emptyMap();
        Map<UUID, ParentType> result = new HashMap<>(itemIds.size());
        Set<UUID> found = new HashSet<>();
        // Single-pass: ask the hierarchy repository for all ids at once
        var rows = hierarchyRepository.findTypesByIds(itemIds);
        for (var r : rows) {
            UUID id = r.getId();
            ParentType pt = toParentTypeOrNone(r.getType());
            result.put(id, pt);
            found.add(id);
        }
        // Fallback: for any ids not present in hierarchy-only results, attempt standard per-id lookup
        for (UUID id : itemIds) {
            if (found.contains(id)) continue;
            result.put(id, parentTypeCache.detectParentType(id));
        }
        return result;
    }

    /**
     * Return any WorkspaceItem that matches the given id by detecting its parent type
     * and performing a typed lookup via findWorkspaceItemById(...).
     */
    public WorkspaceItem findAnyParentItem(UUID itemId) {
        // A null id or an undetectable type returns null instead of an empty Optional. Otherwise
        // the item is loaded through the read cache by its detected type.
        if (itemId == null) return null;
        ParentType pt = parentTypeCache.detectParentType(itemId);
        if (pt == null || pt == ParentType.NONE) return null;
        return findWorkspaceItemById(itemId, pt).orElse(null);
    }

    public void clearPersistenceContext() {
        // Flush must come first, because clearing before flushing would discard pending changes.
        // After clear(), previously loaded entities are detached and must be reloaded or merged.
        jpaEntityManager.flush(); // Ensures pending changes are saved
        jpaEntityManager.clear(); // Clears the persistence context, detaching all entities
    }

    public List<Role> getRolesForItem(UUID workspaceItemId) {
        // All roles on the item, including deleted ones.
        return roleRepository.findByWorkspaceItemId(workspaceItemId);
    }

    // Method to fetch pages by parent (folder or project)
    public List<Page> findPagesByParent(UUID parentId, ParentType parentType) {
        // The parent type is passed as the enum's numeric value, and deleted pages are filtered
        // out in memory after loading.
        return pageRepository.findByParentIdAndParentType(parentId, parentType.getValue()).stream()
                .filter(page -> !page.isDeleted())
                .toList();
    }

    // Method to fetch projects by workspace (folder or root)
    public List<Project> findProjectsByParent(UUID parentId, ParentType parentType) {
        // Unlike findPagesByParent, deleted projects are included.
        return projectRepository.findByParentIdAndParentType(parentId, parentType.getValue());
    }

    // Method to fetch folders by parent id
    public List<Folder> findFolderByParentId(UUID folderId) {
        // Folders directly under the given id, including deleted ones, with no parent-type filter.
        return folderRepository.findByParentId(folderId);
    }

    // Batch fetch all folders for many parentIds in one query
    public java.util.List<Folder> findFoldersByParentIds(java.util.Collection<java.util.UUID> folderIds, boolean includeDeleted) {
        // Null or empty input returns an immutable empty list without a query.
        if (folderIds == null || folderIds.isEmpty()) return java.util.List.of();
        return includeDeleted
                ? folderRepository.findByParentIdIn(folderIds)
                : folderRepository.findByParentIdInAndDeletedFalse(folderIds);
    }

    public java.util.List<java.util.UUID> findAllFolderIdsUnderWorkspace(java.util.UUID workspaceId) {
        // Walks the hierarchy subtree under the workspace and keeps only rows typed FOLDER, in any
        // case, whose id string parses as a UUID. Null rows, null ids or types and malformed ids
        // are skipped.
        if (workspaceId == null) return Collections.emptyList();
        var subtree = hierarchyRepository.findSubtree(workspaceId);
        if (subtree == null || subtree.isEmpty()) return Collections.emptyList();

        List<java.util.UUID> ids = new ArrayList<>();
        for (var row : subtree) {
            if (row == null || row.getId() == null || row.getType() == null) continue;
            if (!"FOLDER".equalsIgnoreCase(row.getType())) continue;
            try {
                ids.add(java.util.UUID.fromString(row.getId()));
            } catch (IllegalArgumentException ignore) {
                // skip malformed id rows
            }
        }
        return ids;
    }

    public java.util.List<java.util.UUID> findLiveAttachmentIdsUnder(java.util.Collection<java.util.UUID> folderIds) {
        if (folderIds == null || folderIds.isEmpty()) return Collections.emptyList();

        // Live attachments whose parent type is the FOLDER enum name and whose parent is any of
        // the given folders. Only the ids are returned, with nulls dropped.
        return attachmentRepository.findByParentTypeAndParentIdInAndDeletedFalse(
                        ParentType.FOLDER.name(), folderIds).stream()
                .map(Attachment::getId)
                .filter(Objects::nonNull)
                .toList();
    }

    public java.util.Optional<Attachment> findAttachmentForIndex(java.util.UUID attachmentId) {
        // A null id returns empty without a query. Deleted attachments are returned too, since no
        // filter is applied.
        if (attachmentId == null) return java.util.Optional.empty();

        return attachmentRepository.findById(attachmentId);
    }

    // Method to fetch attachments by parent folder id
    public List<Attachment> findAttachmentByParentId(UUID folderId, String parentType) {
        // The parent type is a caller-supplied string compared as stored. Deleted attachments are
        // included.
        return attachmentRepository.findByParentIdAndParentType(folderId, parentType);
    }

    // Batch fetch all attachments for many parent folder ids
    public java.util.List<Attachment> findAttachmentsByParentIds(java.util.Collection<java.util.UUID> folderIds, boolean includeDeleted) {
        if (folderIds == null || folderIds.isEmpty()) return java.util.List.of();
        // The parent type is always FOLDER here, regardless of the actual parent of the ids.
        String type = ParentType.FOLDER.name();
        return includeDeleted
                ? attachmentRepository.findByParentTypeAndParentIdIn(type, folderIds)
                : attachmentRepository.findByParentTypeAndParentIdInAndDeletedFalse(type, folderIds);
    }

    public Optional<User> findByNicknameIgnoreCase(String baseNickname) {
        // Case-insensitive nickname lookup passed straight to the repository.
        return this.userRepository.findByNicknameIgnoreCase(baseNickname);
    }

    // Default method to fetch children without including deleted items
    public List<WorkspaceItem> findChildren(WorkspaceItem parent) {
        // The one-argument form excludes deleted children, unlike getChildren(UUID).
        return findChildren(parent, false);
    }

    /* =======================================================================
       CHILD LOOKUPS
       ======================================================================= */
    public List<WorkspaceItem> findChildren(WorkspaceItem parent, boolean includeDeleted) {
        // Unlike getChildren, this filters by both parentId and the parent's own type value
        // derived from its class name, so a row naming the same parent id under another type is
        // excluded. Parents whose class has no mapping, such as AssistantChat, use the value of
        // NONE.
        UUID parentId = parent.getId();
        ParentType parentOwnType = getParentTypeForEntityType(parent.getClass().getSimpleName());
        int parentTypeValue = (parentOwnType != null ? parentOwnType : ParentType.NONE).getValue();
        List<WorkspaceItem> result = new ArrayList<>();

        if (includeDeleted) {
            result.addAll(pageRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(folderRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(projectRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(sprintRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(taskRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(formRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(flowRepository.findByParentIdAndParentType(parentId, parentTypeValue));
        } else {
            result.addAll(pageRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(folderRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(projectRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(sprintRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(taskRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(formRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(flowRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
        }
        return result;
    }

    /** Live (non-deleted) attachments directly attached to {@code parent}. */
    public List<Attachment> findAttachmentsByParent(WorkspaceItem parent) {
        // The parent type is the upper-cased simple class name as a string, for example
        // PROJECTTASK. Deleted attachments are dropped in memory after loading.
        String parentTypeStr = parent.getClass().getSimpleName().toUpperCase(java.util.Locale.ROOT);
        return attachmentRepository.findByParentIdAndParentType(parent.getId(), parentTypeStr)
                .stream()
                .filter(a -> !a.isDeleted())
                .toList();
    }

    /** Direct lookup by id (returns Optional<Workspace>). */
    public Optional<Workspace> findWorkspaceById(UUID workspaceId) {
        // Direct repository lookup that bypasses the read cache used by findWorkspaceItemById.
        return workspaceRepository.findById(workspaceId);
    }

    public Optional<User> findUserByEmail(String email) {
        // Same lookup as findUserByField with "email", without the field check.
        return userRepository.findByEmail(email);
    }

    /**
     * Plain holder pairing a permission list with a group list. It keeps the references it is
     * given and exposes them through getters.
     */
    public static class PermissionsAndGroups {
        private List<Permission> permissions;
        private List<Group> groups;

        /**
         * The lists are stored as passed; no copy is made.
         */
        public PermissionsAndGroups(List<Permission> permissions, List<Group> groups) {
            this.permissions = permissions;
            this.groups = groups;
        }

        public List<Permission> getPermissions() {
            return permissions;
        }

        public List<Group> getGroups() {
            return groups;
        }
    }

    /**
     * Emit a workspace-item change event.
     *
     * @param itemId id of the changed item
     * @param itemType type of the changed item
     * @param action the kind of change
     * @param itemName best-effort; null is acceptable
     * @param rootId root the item belongs to
     * @param initiatorUserId user who caused the change; nullable
     */
    public void notifyAboutWorkspaceItemChange(UUID itemId, String itemType, String action,
                                               String itemName, UUID rootId, UUID initiatorUserId) {
        // Publishes a change event with no field or old value. The item name travels in the
        // new-value slot, as in the events published by the update and delete paths.
        publisher.publishEvent(new com.eldanix.service.WorkspaceItemChangedEvent(
                itemId, itemType, action, null, null, itemName, rootId, initiatorUserId));
    }

    /* ===========================================================================================
       FAST HELPERS (WorkspaceItem-based)
       =========================================================================================== */

    @SuppressWarnings("unchecked")
    public List<WorkspaceItem> getChildrenFast(UUID parentId) {
        // The one-argument form excludes deleted children.
        return getChildrenFast(parentId, false);
    }

    @SuppressWarnings("unchecked")
    public List<WorkspaceItem> getChildrenFast(UUID parentId, boolean includeDeleted) {
        // Reads child ids and types from the hierarchy table in one query, then loads each type
        // with a single findAllById, so a parent with pages and folders costs three queries
        // instead of one per child.
        List<HierarchyEntity> rows = includeDeleted
                ? hierarchyRepository.findByParentId(parentId)
                : hierarchyRepository.findByParentIdAndDeletedFalse(parentId);
        if (rows.isEmpty()) return List.of();

        // preserve order
        Map<UUID, Integer> order = new HashMap<>();
        // Records each child's position in the hierarchy result. Grouping by type scatters that
        // order, and the final sort restores it.
        for (int i = 0; i < rows.size(); i++) order.put(rows.get(i).getId(), i);

        // Type strings are upper-cased so that mixed-case rows fall into one group, matching the
        // switch labels below.
        Map<String, List<UUID>> idsByType = rows.stream()
                .collect(Collectors.groupingBy(
                        he -> he.getType().toUpperCase(Locale.ROOT),
                        Collectors.mapping(HierarchyEntity::getId, Collectors.toList())
                ));

        List<WorkspaceItem> out = new ArrayList<>();
        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            String type = e.getKey();
            List<UUID> ids = e.getValue();
            // Each type is loaded with one batch call. A type string not listed in the switch is
            // silently dropped, so its children never appear in the result.
            switch (type) {
                case "WORKSPACE"            -> out.addAll(workspaceRepository.findAllById(ids));
                case "PAGE"                 -> out.addAll(pageRepository.findAllById(ids));
                case "PROJECT"              -> out.addAll(projectRepository.findAllById(ids));
                case "SPRINT"               -> out.addAll(sprintRepository.findAllById(ids));
                case "MILESTONE"            -> out.addAll(milestoneRepository.findAllById(ids));
                case "PROJECTTASK"          -> out.addAll(taskRepository.findAllById(ids));
                case "FOLDER"               -> out.addAll(folderRepository.findAllById(ids));
                case "FORM"                 -> out.addAll(formRepository.findAllById(ids));
                case "FLOW"                 -> out.addAll(flowRepository.findAllById(ids));
                case "ASSISTANTCHAT"        -> out.addAll(assistantChatRepository.findAllById(ids));
            }
        }
        // The entity's own deleted flag is checked too, because it can differ from the flag on the
        // hierarchy row used by the query.
        if (!includeDeleted) {
            out.removeIf(WorkspaceItem::isDeleted);
        }

        // Sorted back into hierarchy order. An item whose id has no recorded position sorts last.
        // For example, rows p1 (PAGE), f1 (FOLDER), p2 (PAGE) load as p1, p2, f1 and come back as
        // p1, f1, p2.
        out.sort(Comparator.comparingInt(wi -> order.getOrDefault(wi.getId(), Integer.MAX_VALUE)));
        return out;
    }

    /**
     * Batched variant of {@link #getChildrenFast(UUID, boolean)}: returns the
     * direct children for every parent id in {@code parentIds} using ONE
     * hierarchy query plus one batched load per item type, instead of N
     * separate queries. Every requested parent id gets an entry in the result
     * (possibly an empty list), so callers can look up ids that have no
     * children without a containsKey check.
     */
    @SuppressWarnings("unchecked")
    public Map<UUID, List<WorkspaceItem>> getChildrenFast(Collection<UUID> parentIds, boolean includeDeleted) {
        // Returns a mutable map. Null or empty input returns it empty, with no queries.
        Map<UUID, List<WorkspaceItem>> result = new HashMap<>();
        if (parentIds == null || parentIds.isEmpty()) return result;

        // Nulls are dropped and duplicates removed, and every remaining parent is seeded with an
        // empty mutable list, so parents without children still appear.
        List<UUID> distinctParents = parentIds.stream().filter(Objects::nonNull).distinct().toList();
        for (UUID parentId : distinctParents) result.put(parentId, new ArrayList<>());
        if (distinctParents.isEmpty()) return result;

        List<HierarchyEntity> rows = includeDeleted
                ? hierarchyRepository.findByParentIdIn(distinctParents)
                : hierarchyRepository.findByParentIdInAndDeletedFalse(distinctParents);
        // No hierarchy rows means every requested parent keeps its empty list.
        if (rows.isEmpty()) return result;

        // Record the per-child position and parent mapping, then batch-load per type.
        Map<UUID, Integer> order = new HashMap<>();
        // Records which parent each child row belongs to, so loaded entities can be placed back
        // under the right parent after the per-type batch loads.
        Map<UUID, UUID> parentByChild = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            HierarchyEntity row = rows.get(i);
            order.put(row.getId(), i);
            parentByChild.put(row.getId(), row.getParentId());
        }

        // Children of all parents are grouped by type together, so each type costs one load for
        // the whole batch.
        Map<String, List<UUID>> idsByType = rows.stream()
                .collect(Collectors.groupingBy(
                        he -> he.getType().toUpperCase(Locale.ROOT),
                        Collectors.mapping(HierarchyEntity::getId, Collectors.toList())
                ));

        List<WorkspaceItem> loaded = new ArrayList<>();
        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            List<UUID> ids = e.getValue();
            switch (e.getKey()) {
                case "WORKSPACE"     -> loaded.addAll(workspaceRepository.findAllById(ids));
                case "PAGE"          -> loaded.addAll(pageRepository.findAllById(ids));
                case "PROJECT"       -> loaded.addAll(projectRepository.findAllById(ids));
                case "SPRINT"        -> loaded.addAll(sprintRepository.findAllById(ids));
                case "MILESTONE"     -> loaded.addAll(milestoneRepository.findAllById(ids));
                case "PROJECTTASK"   -> loaded.addAll(taskRepository.findAllById(ids));
                case "FOLDER"        -> loaded.addAll(folderRepository.findAllById(ids));
                case "FORM"          -> loaded.addAll(formRepository.findAllById(ids));
                case "FLOW"          -> loaded.addAll(flowRepository.findAllById(ids));
                case "ASSISTANTCHAT" -> loaded.addAll(assistantChatRepository.findAllById(ids));
            }
        }
        if (!includeDeleted) {
            // Entities whose own deleted flag is set are removed even if their hierarchy row was
            // not marked deleted.
            loaded.removeIf(WorkspaceItem::isDeleted);
        }

        // Places each loaded child under its parent. A child whose parent is not in the result
        // gets a null siblings list and is skipped.
        for (WorkspaceItem item : loaded) {
            UUID parentId = parentByChild.get(item.getId());
            List<WorkspaceItem> siblings = result.get(parentId);
            if (siblings != null) siblings.add(item); // defensive: skip rows for unrequested parents
        }
        // Each parent's children are sorted by their position in the single hierarchy query, which
        // matches per-parent row order.
        for (List<WorkspaceItem> siblings : result.values()) {
            siblings.sort(Comparator.comparingInt(wi -> order.getOrDefault(wi.getId(), Integer.MAX_VALUE)));
        }
        return result;
    }

    public List<WorkspaceItem> findChildrenFast(WorkspaceItem parent, boolean includeDeleted) {
        // Delegates to the id-based fast path, so the parent's type is not used here, unlike
        // findChildren.
        UUID parentId = parent.getId();
        return getChildrenFast(parentId, includeDeleted);
    }

    public List<HierarchyEntity> getChildrenH(UUID parentId) {
        // The one-argument form includes deleted rows and returns raw hierarchy rows without
        // loading entities.
        return getChildrenH(parentId, true);
    }

    public List<HierarchyEntity> getChildrenH(UUID parentId, boolean includeDeleted) {
        // Returns hierarchy rows only, with no entity loads, which is cheaper when names and types
        // are enough.
        if (includeDeleted) {
            return hierarchyRepository.findByParentId(parentId);
        } else {
            return hierarchyRepository.findByParentIdAndDeletedFalse(parentId);
        }
    }

    /**
     * Raw hierarchy row lookup with no caching.
     */
    public Optional<HierarchyEntity> findHierarchyById(UUID id) { return hierarchyRepository.findById(id); }

    /**
     * LWW upsert for a single Favorite row, keyed by id.
     *
     * <ul>
     *   <li>If the row doesn't exist → insert, using the provided version (0 when absent).</li>
     *   <li>If an existing row has a lower version → overwrite with the incoming
     *       values. Any stale duplicate (version <= existing) is ignored so an older
     *       change can't clobber a newer one.</li>
     * </ul>
     */
    public void saveOrUpdateFavorite(Favorite fav, UUID userId, UUID deviceId) {
        // Null favorites and favorites without an id are rejected, because the id is the upsert
        // key.
        if (fav == null) {
            throw new IllegalArgumentException("Favorite is required");
        }
        if (fav.getId() == null) {
            throw new IllegalArgumentException("Favorite: id is required for sync-upsert");
        }
        // A missing incoming version counts as 0, so an unversioned update never replaces a stored
        // row whose version is 0 or higher.
        Long incomingVersion = (fav.getVersion() == null) ? 0L : fav.getVersion();

        Favorite existing = favoriteRepository.findById(fav.getId()).orElse(null);
        // Last-writer-wins by version. With stored version 5, an incoming 5 or 4 is dropped and an
        // incoming 6 is applied. A stored row with a null version is always overwritten.
        if (existing != null
                && existing.getVersion() != null
                && incomingVersion <= existing.getVersion()) {
            // Stale — a newer or equal version is already stored. Drop.
            return;
        }

        // Updates the stored entity in place, or starts a new one when no row exists.
        Favorite entity = (existing != null) ? existing : new Favorite();
        entity.setId(fav.getId());
        entity.setWorkspaceItemId(fav.getWorkspaceItemId());
        entity.setUserId(fav.getUserId());
        // workspaceId is required — fall back to the stored row, otherwise throw
        // rather than pass null through to the repository.
        UUID workspaceId = (fav.getWorkspaceId() != null)
                ? fav.getWorkspaceId()
                : (existing != null ? existing.getWorkspaceId() : null);
        if (workspaceId == null) {
            throw new IllegalArgumentException(
                    "Favorite: workspaceId is required for sync-upsert");
        }
        entity.setWorkspaceId(workspaceId);
        entity.setDeleted(fav.isDeleted());
        java.util.Date now = new java.util.Date();
        // createdAt precedence is the stored value, then the incoming value, then now, so a later
        // sync cannot move the creation time of an existing row.
        java.util.Date createdAt = entity.getCreatedAt() != null
                ? entity.getCreatedAt()
                : (fav.getCreatedAt() != null ? fav.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);
        // updatedAt precedence is the incoming value, then the stored value, then now.
        java.util.Date updatedAt = (fav.getUpdatedAt() != null)
                ? fav.getUpdatedAt()
                : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : now);
        entity.setUpdatedAt(updatedAt);
        // deletedAt is always set. For alive rows the deletion timestamp is
        // epoch (1970-01-01); for deleted rows, the actual delete time.
        if (entity.isDeleted()) {
            // A deleted favorite takes the incoming deletedAt, or updatedAt when that is missing.
            // A live one gets epoch.
            entity.setDeletedAt(fav.getDeletedAt() != null ? fav.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new java.util.Date(0L));
        }
        // The stored version becomes exactly the incoming one. It is not incremented.
        entity.setVersion(incomingVersion);

        favoriteRepository.save(entity);
    }

    /**
     * Batch-save Permissions and Groups from a single request
     */
    public void savePermissionsAndGroups(List<PermissionDTO> permissions, List<GroupDTO> groups) {
        // Upsert by id. Fields of an existing permission are copied over from the mapped DTO and
        // the row is re-saved, while unknown ids are saved as mapped. There is no version check
        // and no change-log entry, and a null list throws NullPointerException.
        for (PermissionDTO p : permissions) {
            Permission p_db = dtoMapper.dtoToPermission(p);
            Optional<Permission> existingOpt = permissionRepository.findById(p_db.getId());
            if (existingOpt.isPresent()) {
                Permission oldP = existingOpt.get();
                oldP.setAccessRight(p_db.getAccessRight());
                oldP.setAccessType(p_db.getAccessType());
                oldP.setWorkspaceItemId(p_db.getWorkspaceItemId());
                oldP.setUserId(p_db.getUserId());
                oldP.setGroupId(p_db.getGroupId());
                oldP.setUpdatedAt(p_db.getUpdatedAt());
                oldP.setCreatedAt(p_db.getCreatedAt());
                oldP.setDeleted(p_db.isDeleted());
                oldP.setVersion(p_db.getVersion());
                oldP.setMethodChain(p_db.getMethodChain());
                permissionRepository.save(oldP);
            } else {
                permissionRepository.save(p_db);
            }
        }

        for (GroupDTO g : groups) {
            // Same upsert for groups. An existing group takes name, members, timestamps, deleted
            // flag and version from the mapped DTO.
            Group g_db = dtoMapper.dtoToGroup(g);
            Optional<Group> existingOpt = groupRepository.findById(g_db.getId());
            if (existingOpt.isPresent()) {
                Group oldG = existingOpt.get();
                oldG.setName(g_db.getName());
                oldG.setUserIds(g_db.getUserIds());
                oldG.setUpdatedAt(g_db.getUpdatedAt());
                oldG.setCreatedAt(g_db.getCreatedAt());
                oldG.setDeleted(g_db.isDeleted());
                oldG.setVersion(g_db.getVersion());
                groupRepository.save(oldG);
            } else {
                groupRepository.save(g_db);
            }
        }
    }

    /* ---------- Permission ---------- */

    public void saveOrUpdatePermissions(List<PermissionDTO> permDtos, UUID userId, UUID deviceId) {
        // Each mapped permission is saved directly, so the repository inserts or overwrites by the
        // id carried in the DTO. No version comparison or change log happens here.
        for (PermissionDTO dto : permDtos) {
            Permission entity = dtoMapper.dtoToPermission(dto);
            permissionRepository.save(entity);
        }
    }

    /* ---------- Roles ---------- */

    public void saveOrUpdateRoles(List<RoleDTO> roleDtos, UUID userId, UUID deviceId) {
        // Roles are saved as mapped, with the same insert-or-overwrite behaviour by id as
        // permissions.
        for (RoleDTO dto : roleDtos) {
            Role entity = dtoMapper.dtoToRole(dto);
            roleRepository.save(entity);
        }
    }

    /* ---------- User ---------- */

    /**
     * Upserts a user arriving from sync: looks the user up by id, or creates
     * a new user with that id when it is unknown.
     */
    public void saveOrUpdateUserFromDTO(UserDTO userDto) {
        // Without a DTO or an id there is no key to upsert by, so the call does nothing.
        if (userDto == null || userDto.getId() == null) return;
        UUID serverUserId = userDto.getId();
        java.util.Optional<User> existing = userRepository.findById(serverUserId);

        // An unknown id creates a user with exactly that id, so both sides keep the same identity.
        User u = existing.orElseGet(() -> {
            User nu = new User();
            nu.setId(serverUserId);
            return nu;
        });

        u.setName(userDto.getName());
        // Email goes through the sync email rules, which can keep a marked local email or give a
        // colliding email a unique form on the desktop side.
        applyUserEmailFromSync(u, userDto.getEmail(), serverUserId);
        u.setDarkMode(userDto.isDarkMode());
        u.setMetaData(userDto.getMetaData());
        u.setNickname(userDto.getNickname());
        u.setTimeZone(userDto.getTimeZone());
        u.setCountry(userDto.getCountry());
        u.setRegion(userDto.getRegion());
        u.setTwoFactorEnabled(userDto.isTwoFactorEnabled());
        u.setTotpSecret(userDto.getTotpSecret());
        // UserAvatarUrl.storable picks the avatar URL to keep from the incoming and current values.
        u.setProfilePictureUrl(com.eldanix.util.UserAvatarUrl.storable(
                userDto.getProfilePictureUrl(), u.getProfilePictureUrl()));
        u.setLang(userDto.getLang());
        u.setConfirmed(userDto.isConfirmed());
        // The active workspace is stored as a string, and a null UUID clears it.
        u.setActiveWorkspaceId(userDto.getActiveWorkspaceId() != null
                ? userDto.getActiveWorkspaceId().toString() : null);
        // The stored version becomes the DTO version, or 0 when it is missing. It is not compared
        // or incremented.
        u.setVersion(userDto.getVersion() != null ? userDto.getVersion() : 0L);
        u.setDeleted(userDto.isDeleted());
        u.setAccessDisabled(userDto.isAccessDisabled());
        // Group ids are replaced wholesale with their string forms, and null entries are skipped.
        // Any exception here is swallowed, leaving the set in whatever state it reached.
        try {
            u.getGroupIds().clear();
            if (userDto.getGroupIds() != null) {
                for (UUID gId : userDto.getGroupIds()) {
                    if (gId != null) u.getGroupIds().add(gId.toString());
                }
            }
        } catch (Exception ignore) {}

        // deviceId is overwritten only when the DTO carries one.
        if (userDto.getDeviceId() != null) u.setDeviceId(userDto.getDeviceId());

        // Audit timestamps are never left null, even if the payload skipped
        // them. Preserve existing values on updates; fall back to
        // 1970-01-01 (epoch) for new rows that arrive without a timestamp.
        if (userDto.getCreatedAt() != null) {
            u.setCreatedAt(userDto.getCreatedAt());
        } else if (u.getCreatedAt() == null) {
            u.setCreatedAt(new java.util.Date(0L));
        }
        if (userDto.getUpdatedAt() != null) {
            u.setUpdatedAt(userDto.getUpdatedAt());
        } else if (u.getUpdatedAt() == null) {
            // updatedAt falls back to createdAt, which the branch above guarantees is non-null.
            u.setUpdatedAt(u.getCreatedAt() != null ? u.getCreatedAt() : new java.util.Date(0L));
        }
        if (userDto.getDeletedAt() != null) {
            u.setDeletedAt(userDto.getDeletedAt());
        } else if (u.getDeletedAt() == null) {
            u.setDeletedAt(new java.util.Date(0L));
        }
        if (userDto.getAccessDisabledAt() != null) {
            u.setAccessDisabledAt(userDto.getAccessDisabledAt());
        } else if (u.getAccessDisabledAt() == null) {
            u.setAccessDisabledAt(new java.util.Date(0L));
        }

        // Saved directly. Unlike createUser, no change-log entry is written.
        userRepository.save(u);
    }


    // ── Синхронизация Workspace ──────────────────────────────────────────────

    /**
     * Создаёт или обновляет пространство (Workspace) на основе пришедшего WorkspaceDTO.
     * Использует системный userId для sync.
     */
    public void saveOrUpdateWorkspaceFromDTO(WorkspaceItemDTO workspaceDto) throws IOException {
        // 1) проверяем тип
        if (!(workspaceDto instanceof WorkspaceDTO wDto)) {
            // Anything other than a WorkspaceDTO, including null, is logged and ignored instead of
            // raising an error.
            loggingService.logInfo(
                    "Expected a WorkspaceDTO but got: "
                            + (workspaceDto == null ? "null" : workspaceDto.getClass().getName())
            );
            return;
        }
        if (wDto.getId() == null) {
            // An id is required to decide between update and insert, so a DTO without one is
            // skipped.
            loggingService.logInfo("WorkspaceDTO.id is null, skip");
            return;
        }

        // 2) ключевые поля
        UUID wsId = wDto.getId();

        java.util.UUID deviceId;
        try {
            // The device id comes from the per-request context of RateLimiter. Any failure falls
            // back to a fixed constant device id.
            deviceId = com.eldanix.config.RateLimiter.getDeviceId();
        } catch (Exception ex) {
            deviceId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000001");
        }

        // All workspace writes from this method are attributed to this fixed user id.
        // normalizeForSync applies it only where the DTO has no created-by or updated-by user.
        java.util.UUID syncUserId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000002");

        // A missing rootId defaults to the workspace's own id, consistent with normalizeForSync.
        java.util.UUID rootId = (wDto.getRootId() != null) ? wDto.getRootId() : wsId;

        // An explicit publicRootId wins. Otherwise a public workspace uses rootId and a private
        // one gets null: a public workspace W with no publicRootId ends up with publicRootId W.
        java.util.UUID publicRootId = (wDto.getPublicRootId() != null)
                ? wDto.getPublicRootId()
                : (wDto.isPublic() ? rootId : null); // fallback

        // 3) upsert в БД
        java.util.Optional<com.eldanix.model.Workspace> existing = workspaceRepository.findById(wsId);

        // An existing workspace is overwritten field by field and then goes through
        // updateWorkspaceItemForSync, which normalizes it, saves it, refreshes the hierarchy row
        // and logs an UPDATE with a new sequence.
        if (existing.isPresent()) {
            com.eldanix.model.Workspace w = existing.get();
            w.setId(wsId);
            w.setName(wDto.getName());
            w.setAvatarUrl(wDto.getAvatarUrl());
            w.setIcon(wDto.getIcon());
            w.setMetadata(wDto.getMetadata());
            w.setPublic(wDto.isPublic());
            w.setRootId(rootId);
            w.setPublicRootId(publicRootId);
            w.setCustomizationAsString(wDto.getCustomizationAsString());

            // createdAt is filled from the DTO only when the stored row has none, so sync never
            // moves an existing creation time.
            if (w.getCreatedAt() == null && wDto.getCreatedAt() != null) {
                w.setCreatedAt(wDto.getCreatedAt());
            }
            if (wDto.getUpdatedAt() != null) {
                w.setUpdatedAt(wDto.getUpdatedAt());
            }

            w.setDeleted(wDto.isDeleted());
            // An incoming deletedAt wins. Otherwise a missing one becomes epoch, so the field is
            // never null.
            if (wDto.getDeletedAt() != null) {
                w.setDeletedAt(wDto.getDeletedAt());
            } else if (w.getDeletedAt() == null) {
                w.setDeletedAt(new java.util.Date(0L));
            }

            // Version precedence is the DTO value, then the stored value, then 0. No increment and
            // no conflict check happens here.
            w.setVersion(wDto.getVersion() != null ? wDto.getVersion().longValue()
                    : (w.getVersion() == null ? 0L : w.getVersion().longValue()));

            // Audit users are copied only when provided. Any exception from these setters is
            // swallowed so the rest of the sync goes ahead.
            try {
                if (wDto.getCreatedBy() != null) {
                    w.setCreatedBy(wDto.getCreatedBy());
                }
                if (wDto.getUpdatedBy() != null) {
                    w.setUpdatedBy(wDto.getUpdatedBy());
                }
            } catch (Exception ignoredMeta) {
            }

            // The stored entity is passed on, so the sync update saves this same managed instance.
            updateWorkspaceItemForSync(w, syncUserId, deviceId);
        } else {
            // New workspaces go through createWorkspaceItemForSync, which also creates the owner
            // role and permission and a hierarchy row.
            com.eldanix.model.Workspace w = new com.eldanix.model.Workspace();

            w.setId(wsId);
            w.setName(wDto.getName());
            w.setAvatarUrl(wDto.getAvatarUrl());
            w.setIcon(wDto.getIcon());
            w.setMetadata(wDto.getMetadata());
            w.setPublic(wDto.isPublic());
            w.setRootId(rootId);
            w.setPublicRootId(publicRootId);
            w.setCustomizationAsString(wDto.getCustomizationAsString());

            // createdAt defaults to now, and updatedAt defaults to createdAt, so both are set
            // before normalization.
            w.setCreatedAt(wDto.getCreatedAt() != null ? wDto.getCreatedAt() : new java.util.Date());
            w.setUpdatedAt(wDto.getUpdatedAt() != null ? wDto.getUpdatedAt() : w.getCreatedAt());

            w.setDeleted(wDto.isDeleted());
            // Epoch deletedAt marks a live workspace when the DTO gives none.
            w.setDeletedAt(wDto.getDeletedAt() != null ? wDto.getDeletedAt() : new java.util.Date(0L));

            w.setVersion(wDto.getVersion() != null ? wDto.getVersion().longValue() : 0L);

            try {
                if (wDto.getCreatedBy() != null) {
                    w.setCreatedBy(wDto.getCreatedBy());
                }
                if (wDto.getUpdatedBy() != null) {
                    w.setUpdatedBy(wDto.getUpdatedBy());
                }
            } catch (Exception ignoredMeta) {
            }

            createWorkspaceItemForSync(w, syncUserId, deviceId);
        }
    }

    /**
     * Записывает конфликт в журнал конфликтов.
     */
    private void recordConflict(String entityType,
                                UUID entityId,
                                Long clientVersion,
                                Long serverVersion,
                                UUID deviceId,
                                String data) {
        // Stores the client and server versions, the device and the raw payload, so a rejected
        // sync change can be inspected later. It is called from resolveVersionForSyncApply when a
        // server-side change is older than the stored version.
        com.eldanix.model.ConflictLog conflict = new com.eldanix.model.ConflictLog();
        conflict.setEntityType(entityType);
        conflict.setEntityId(entityId);
        conflict.setClientVersion(clientVersion);
        conflict.setServerVersion(serverVersion);
        conflict.setDeviceId(deviceId);
        conflict.setData(data);
        conflictLogRepository.save(conflict);

        loggingService.logInfo("Conflict recorded: entityId=" + entityId
                + ", clientVersion=" + clientVersion + ", serverVersion=" + serverVersion);
    }



    private long safeVersion(Long v) {
        // Null versions count as 0 in every comparison.
        return v == null ? 0L : v;
    }

    /**
     * Stale check for local replay: compares the incoming version only to the
     * current persisted version.
     */
    private boolean isStaleForLocalApply(Long currentVersion, Long incomingVersion) {
        // A missing incoming version is never stale. Equal versions are not stale either: with
        // stored 4, an incoming 4 is applied and an incoming 3 is stale.
        if (incomingVersion == null) {
            return false;
        }
        long curr = safeVersion(currentVersion);
        return incomingVersion < curr;
    }

    private boolean shouldSkipDeleteForLocalApply(Long currentVersion, Long incomingVersion, boolean alreadyDeleted) {
        // Skips a delete only in local-only context, only when the row is already deleted, and
        // only when the incoming version is older. A delete against a live row is always applied.
        return ChangeLogService.isLocalOnlyContext()
                && alreadyDeleted
                && isStaleForLocalApply(currentVersion, incomingVersion);
    }

    private Boolean extractIncomingDeletedFlag(String data) {
        // Null or blank payloads carry no flag and return null, meaning unknown.
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(data);
            if (node == null || node.isNull()) {
                return null;
            }

            // The flag is looked up under three key spellings in order, deleted, isDeleted and
            // is_deleted, and the first present non-null node is used.
            JsonNode deletedNode = node.get("deleted");
            if (deletedNode == null || deletedNode.isNull()) {
                deletedNode = node.get("isDeleted");
            }
            if (deletedNode == null || deletedNode.isNull()) {
                deletedNode = node.get("is_deleted");
            }
            if (deletedNode == null || deletedNode.isNull()) {
                return null;
            }

            // Booleans are taken as they are, and integers count as true when non-zero, so 2
            // becomes true and 0 becomes false.
            if (deletedNode.isBoolean()) {
                return deletedNode.asBoolean();
            }
            if (deletedNode.isInt() || deletedNode.isLong()) {
                return deletedNode.asLong() != 0L;
            }
            // Text is trimmed and lower-cased. true, 1 and yes give true; false, 0 and no give
            // false; any other text gives null, as does a non-boolean, non-integer node or
            // unparsable JSON.
            if (deletedNode.isTextual()) {
                String raw = deletedNode.asText();
                if (raw == null) {
                    return null;
                }
                String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
                if (v.isEmpty()) {
                    return null;
                }
                if ("true".equals(v) || "1".equals(v) || "yes".equals(v)) {
                    return true;
                }
                if ("false".equals(v) || "0".equals(v) || "no".equals(v)) {
                    return false;
                }
                return null;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Picks the version to store for a sync change. It never returns null, so callers always
     * overwrite the entity's version with the result.
     */
    private Long resolveVersionForSyncApply(String entityType,
                                            UUID entityId,
                                            Long currentVersion,
                                            Long clientVersion,
                                            UUID deviceId,
                                            String data) {
        // In local-only context the larger of the stored and incoming versions is kept, and no
        // conflict is recorded: stored 3 with incoming 5 gives 5, stored 5 with incoming 3 gives
        // 5.
        if (ChangeLogService.isLocalOnlyContext()) {
            long cur = safeVersion(currentVersion);
            if (clientVersion == null) {
                return cur;
            }
            return Math.max(cur, clientVersion);
        }

        long cur = safeVersion(currentVersion);
        // Server side, with no incoming version: the stored version plus one.
        if (clientVersion == null) {
            return cur + 1L;
        }
        // A newer client version is taken as is, so the client's numbering advances the row.
        if (clientVersion > cur) {
            return clientVersion;
        }
        // An equal version leaves the stored version unchanged.
        if (clientVersion.longValue() == cur) {
            return cur;
        }

        // An older client version is a conflict. It is recorded, and the stored version plus one
        // is used, so the change is still applied: stored 7 with incoming 5 gives a conflict row
        // and version 8.
        recordConflict(entityType, entityId, clientVersion, cur, deviceId, data);
        return cur + 1L;
    }

    /**
     * Создаёт новый WorkspaceItem при синхронизации.
     * Логика:
     * 1) Подготовить поля item
     * 2) Сохранить item в соответствующий репозиторий
     * 3) Создать запись в HierarchyEntity (parentId, ...)
     * 4) Логировать изменения в ChangeLog
     */
    public <T extends WorkspaceItem> T createWorkspaceItemForSync(T item, UUID userId, UUID deviceId) throws IOException {
        // Сброс кэша «к какому workspace относится item», т.к. создаём новую сущность
        if (item != null && item.getId() != null) {
            // Sync create. Unlike createWorkspaceItem, the id, version and audit users come from
            // the payload, and normalizeForSync only fills gaps. The cached top for the id is
            // evicted first, in case an earlier lookup cached one.
            topWorkspaceCache.remove(item.getId());
        }

        // Унифицированная подготовка полей
        if (item != null) {
            // Normalization sets the root rules, the default audit users and an epoch deletedAt
            // before any save.
            normalizeForSync(item, userId);
        }
        // One sequence is used for the hierarchy row and the CREATE change-log entry.
        long seq = changeLogSeqService.nextSeq();

        // Гарантируем корректные таймстемпы (для всех сущностей)
        java.util.Date now = new java.util.Date();
        // These defaults cover items that arrive without timestamps.
        if (item.getCreatedAt() == null) item.setCreatedAt(now);
        if (item.getUpdatedAt() == null) item.setUpdatedAt(now);
        if (item.getDeletedAt() == null) item.setDeletedAt(new java.util.Date(0L));

        // 2) Сохраняем в соответствующий репозиторий
        T savedItem = saveWorkspaceItem(item);

        // The owner role and permission are ensured right after the entity is saved and before the
        // hierarchy row is written, unless the thread-local hints list this item.
        ensureOwnerAccessBootstrapForSync(savedItem, userId, deviceId);

        loggingService.logInfo("Created (Sync) WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // 3) HierarchyEntity
        HierarchyEntity he = hierarchyRepository.findById(savedItem.getId()).orElseGet(HierarchyEntity::new);
        // The hierarchy row is upserted, because a sync create can arrive for an id that already
        // has a row. Existing additionalData, createdAt and createdSeq are kept.
        he.setId(savedItem.getId());
        he.setName(savedItem.getName() != null ? savedItem.getName() : savedItem.getClass().getSimpleName());
        he.setParentId(savedItem.getParentId());
        he.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));

        if (he.getAdditionalData() == null) {
            he.setAdditionalData(buildDefaultAdditionalData(savedItem));
        }

        // created/updated и deleted
        if (he.getCreatedAt() == null) {
            he.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : now);
        }
        he.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : now);
        he.setDeleted(savedItem.isDeleted());
        // A deleted item takes its own deletedAt or now, and a live one gets epoch, mirroring the
        // entity convention.
        he.setDeletedAt(savedItem.isDeleted()
                ? (savedItem.getDeletedAt() != null ? savedItem.getDeletedAt() : now)
                : new java.util.Date(0L));

        // Only a row that has never been stamped gets createdSeq.
        if (he.getCreatedSeq() == 0L) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        // Unlike the desktop create, a live item explicitly clears deletedSeq, so a re-created row
        // loses any earlier delete sequence.
        if (savedItem.isDeleted()) {
            he.setDeletedSeq(seq);
        } else {
            he.setDeletedSeq(null);
        }

        saveHierarchyEntity(he);

        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());

        // The change log records the item's own version, falling back to 0, with the shared
        // sequence.
        changeLogService.logChangeWithSeq(savedItem, userId, deviceId, "CREATE",
                savedItem.getVersion() == null ? 0L : savedItem.getVersion(), seq);
        // A deleted item is removed from the search index after commit; anything else is reindexed
        // under its top workspace.
        indexWorkspaceItemSafe(savedItem);

        return savedItem;
    }

    /**
     * Deleted items are removed from the search index. Everything else is
     * (re)indexed together with its top-level workspace id.
     */
    private void indexWorkspaceItemSafe(WorkspaceItem item) {
        // Items without an id cannot be indexed or removed, so they are ignored.
        if (item == null || item.getId() == null) {
            return;
        }
        if (item.isDeleted()) {
            removeFromIndexAfterCommit(item.getId());
            return;
        }
        // The top workspace is found through the parent chain, because the index call needs it
        // next to the item.
        UUID workspaceId = findTopWorkspaceIdForItem(item);
        indexWorkspaceItemAfterCommit(item, workspaceId);
    }

    /**
     * Schedules indexing to happen only after the surrounding database
     * transaction commits, via afterCommit().
     *
     * AssistantChat items are never indexed. For pages getPlainText() is
     * invoked eagerly, before the deferral.
     */
    private void indexWorkspaceItemAfterCommit(WorkspaceItem item, UUID workspaceId) {
        // Null items and items without an id are ignored.
        if (item == null || item.getId() == null) {
            return;
        }
        // Assistant chats are excluded from search indexing.
        if (item instanceof AssistantChat) {
            return;
        }

        // The page's plain text is read now, while the persistence context is still open, instead
        // of only inside the deferred task that runs after commit.
        if (item instanceof com.eldanix.model.Page page) {
            page.getPlainText();
        }

        // The lambda keeps the entity instance and workspace id as they are at this point, and the
        // description feeds the failure log.
        afterCommit(
                () -> indexingService.indexWorkspaceItem(item, workspaceId),
                "index workspace item " + item.getId()
        );
    }

    /**
     * A null id is ignored. Otherwise the removal is queued exactly like indexing.
     */
    private void removeFromIndexAfterCommit(UUID itemId) {
        if (itemId == null) {
            return;
        }
        afterCommit(
                () -> indexingService.removeWorkspaceItem(itemId),
                "remove from index " + itemId
        );
    }

    /**
     * Runs index work after a successful commit, so a rollback never leaves the search index ahead
     * of the database.
     */
    private void afterCommit(Runnable action, String description) {
        // The wrapper logs the message and the exception and swallows them, so a search failure
        // can never fail a write that has already committed.
        Runnable guarded = () -> {
            try {
                action.run();
            } catch (Exception e) {
                loggingService.logInfo("[SEARCH] failed to " + description + ": " + e.getMessage());
                loggingService.logException(e);
            }
        };

        // Without active transaction synchronization there is no commit to wait for, so the action
        // runs immediately on the calling thread.
        if (!org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive()) {
            guarded.run();
            return;
        }

        // Registered on the current transaction, so the action runs only in the afterCommit
        // callback.
        org.springframework.transaction.support.TransactionSynchronizationManager.registerSynchronization(
                new org.springframework.transaction.support.TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        guarded.run();
                    }
                }
        );
    }

    /**
     * Makes sure the owner (the creator, or the sync actor as fallback) has an owner role
     * and a private EDIT permission on the item; publishes an AclChangedEvent if anything
     * was created.
     */
    void ensureOwnerAccessBootstrapForSync(WorkspaceItem item, UUID syncActorUserId, UUID deviceIdCandidate) {
        // Items without an id, and items listed in this thread's skip hints, get no bootstrap.
        if (item == null || item.getId() == null) {
            return;
        }
        if (syncAclBootstrapSkipItems.get().contains(item.getId())) {
            return;
        }

        // The owner is the item's creator, or the sync actor when there is none. With neither,
        // nothing is created.
        UUID ownerUserId = item.getCreatedBy() != null ? item.getCreatedBy() : syncActorUserId;
        if (ownerUserId == null) {
            return;
        }
        // The device id is resolved once and reused for both change-log entries.
        UUID deviceId = resolveDeviceId(deviceIdCandidate);
        Date now = new Date();
        boolean aclTouched = false;

        // An existing owner role counts only if it is live, user-scoped (no group), belongs to
        // this owner and has role type mO.
        boolean hasOwnerRole = roleRepository.findByWorkspaceItemId(item.getId()).stream()
                .filter(Objects::nonNull)
                .filter(role -> !role.isDeleted())
                .anyMatch(role -> role.getGroupId() == null
                        && ownerUserId.equals(role.getUserId())
                        && role.getRoleType() == com.eldanix.model.RoleType.mO);

        if (!hasOwnerRole) {
            // A new owner role gets a random id, version 0, epoch deletedAt and a CREATE
            // change-log entry with the owner as actor.
            com.eldanix.model.Role role = new com.eldanix.model.Role();
            role.setId(UUID.randomUUID());
            role.setWorkspaceItemId(item.getId());
            role.setUserId(ownerUserId);
            role.setGroupId(null);
            role.setRoleType(com.eldanix.model.RoleType.mO);
            role.setVersion(0L);
            role.setDeleted(false);
            role.setCreatedAt(now);
            role.setUpdatedAt(now);
            role.setDeletedAt(new Date(0L));
            com.eldanix.model.Role savedRole = roleRepository.save(role);
            changeLogService.logChange(savedRole, ownerUserId, deviceId, "CREATE", 0L);
            aclTouched = true;
        }

        // An existing grant counts only if it is live, user-scoped, belongs to the owner, and is
        // PRIVATE with EDIT rights. A PUBLIC or VIEW-only grant does not satisfy the check.
        boolean hasPrivateEditPermission = permissionRepository.findByWorkspaceItemId(item.getId()).stream()
                .filter(Objects::nonNull)
                .filter(permission -> !permission.isDeleted())
                .anyMatch(permission -> permission.getGroupId() == null
                        && ownerUserId.equals(permission.getUserId())
                        && permission.getAccessType() == com.eldanix.model.AccessType.PRIVATE
                        && permission.getAccessRight() == com.eldanix.model.AccessRight.EDIT);

        if (!hasPrivateEditPermission) {
            com.eldanix.model.Permission permission = new com.eldanix.model.Permission();
            permission.setId(UUID.randomUUID());
            permission.setWorkspaceItemId(item.getId());
            permission.setUserId(ownerUserId);
            permission.setGroupId(null);
            permission.setAccessRight(com.eldanix.model.AccessRight.EDIT);
            permission.setAccessType(com.eldanix.model.AccessType.PRIVATE);
            permission.setVersion(0L);
            permission.setDeleted(false);
            permission.setCreatedAt(now);
            permission.setUpdatedAt(now);
            permission.setDeletedAt(new Date(0L));
            // The method chain is a mutable list holding only AccessMethod.NONE.
            permission.setMethodChain(new java.util.ArrayList<>(java.util.List.of(com.eldanix.model.AccessMethod.NONE)));
            com.eldanix.model.Permission savedPermission = permissionRepository.save(permission);
            changeLogService.logChange(savedPermission, ownerUserId, deviceId, "CREATE", 0L);
            aclTouched = true;
        }

        // The ACL event is published only when a role or permission was actually created, so a
        // repeated sync of the same item publishes nothing.
        if (aclTouched && publisher != null) {
            publisher.publishEvent(new AclChangedEvent(item.getId()));
        }
    }

    // ── SYNC‑эквиваленты CRUD ────────────────────────────────────────────────

    /**
     * Обновляет WorkspaceItem при синхронизации на стороне сервера.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItemForSync(T item, UUID userId, UUID deviceId) throws IOException {
        // Унифицированная подготовка полей
        if (item != null && item.getId() != null) {
            // Sync update. The entity already carries the payload fields and its resolved version
            // and is saved as is, without a version increment here.
            topWorkspaceCache.remove(item.getId());
        }
        if (item != null) {
            // Normalization fills gaps only, so payload values survive and missing audit users
            // fall back to the sync user.
            normalizeForSync(item, userId);
        }
        // One sequence is used for the hierarchy row and the UPDATE change-log entry.
        long seq = changeLogSeqService.nextSeq();

        // Гарантируем заполнение мета-полей
        java.util.Date now = new java.util.Date();
        // These defaults cover items whose payload omitted timestamps.
        if (item.getCreatedAt() == null) item.setCreatedAt(now);
        if (item.getUpdatedAt() == null) item.setUpdatedAt(now);
        if (item.getDeletedAt() == null) item.setDeletedAt(new java.util.Date(0L));

        // 1) Сохранение сущности
        T updatedItem = saveWorkspaceItem(item);
        loggingService.logInfo("Updated (Sync) WorkspaceItem: id=" + updatedItem.getId()
                + ", type=" + updatedItem.getClass().getSimpleName()
                + ", name=" + updatedItem.getName());

        // 2) Обновление HierarchyEntity
        HierarchyEntity he = hierarchyRepository.findById(updatedItem.getId()).orElseGet(HierarchyEntity::new);
        // The hierarchy row is upserted, so a sync update can create a missing row. Name falls
        // back to the class name, and type is the upper-cased class name.
        he.setId(updatedItem.getId());
        he.setName(updatedItem.getName() != null
                ? updatedItem.getName()
                : updatedItem.getClass().getSimpleName());
        he.setParentId(updatedItem.getParentId());
        he.setType(updatedItem.getClass().getSimpleName().toUpperCase());
        if (he.getAdditionalData() == null) {
            he.setAdditionalData(buildDefaultAdditionalData(updatedItem));
        }

        if (he.getCreatedAt() == null) {
            he.setCreatedAt(updatedItem.getCreatedAt() != null ? updatedItem.getCreatedAt() : now);
        }
        // updatedAt copies the entity when set, otherwise now. createdAt is only filled on a row
        // that has none.
        he.setUpdatedAt(updatedItem.getUpdatedAt() != null ? updatedItem.getUpdatedAt() : now);
        he.setDeleted(updatedItem.isDeleted());
        // A deleted item carries its own deletedAt or now, and a live one gets epoch.
        he.setDeletedAt(updatedItem.isDeleted()
                ? (updatedItem.getDeletedAt() != null ? updatedItem.getDeletedAt() : now)
                : new java.util.Date(0L));

        // createdSeq is stamped only on a row that has never had one.
        if (he.getCreatedSeq() == 0L) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        // A deleted item gets this sequence as deletedSeq, and a live one has deletedSeq cleared,
        // so a sync restore removes the delete marker.
        if (updatedItem.isDeleted()) {
            he.setDeletedSeq(seq);
        } else {
            he.setDeletedSeq(null);
        }

        saveHierarchyEntity(he);
        parentTypeCache.evictParentTypeCacheFor(updatedItem.getId());

        // 3) Логируем
        changeLogService.logChangeWithSeq(updatedItem, userId, deviceId, "UPDATE",
                updatedItem.getVersion() == null ? 0L : updatedItem.getVersion(), seq);
        // Deleted items leave the index after commit, and live ones are reindexed.
        indexWorkspaceItemSafe(updatedItem);

        return updatedItem;
    }
    /**
     * Получает order из любой из твоих сущностей, даже если нет общего родителя.
     */
    private int getOrderSafe(WorkspaceItem w) {
        // Reads the order by reflection, so any item class with a public getOrder() works. A
        // missing method, or a null order that fails unboxing inside this try, becomes
        // IllegalStateException.
        try {
            return (Integer) w.getClass().getMethod("getOrder").invoke(w);
        } catch (Exception e) {
            throw new IllegalStateException("Нет getOrder() в " + w.getClass().getSimpleName(), e);
        }
    }

    /**
     * Устанавливает порядок сущности (сеттер должен существовать!).
     */
    private void setOrderSafe(WorkspaceItem w, int val) {
        // Requires a public setOrder with a primitive int parameter. A setter taking Integer would
        // not be found and ends in IllegalStateException.
        try {
            w.getClass().getMethod("setOrder", int.class).invoke(w, val);
        } catch (Exception e) {
            throw new IllegalStateException("Нет setOrder(int) в " + w.getClass().getSimpleName(), e);
        }
    }

    /**
     * Maps entity-type strings to ParentType, ignoring case, and TASK is accepted as an alias for
     * PROJECTTASK. Types with no case here, such as USER or ASSISTANTCHAT, return null, which the
     * apply methods use to choose the non-workspace branch. A null string throws.
     */
    public ParentType getParentTypeForEntityType(String entityType) {
        return switch (entityType.toUpperCase(Locale.ROOT)) {
            case "WORKSPACE" -> ParentType.WORKSPACE;
            case "PAGE" -> ParentType.PAGE;
            case "PROJECT" -> ParentType.PROJECT;
            case "SPRINT" -> ParentType.SPRINT;
            case "MILESTONE" -> ParentType.MILESTONE;
            case "PROJECTTASK", "TASK" -> ParentType.PROJECTTASK;
            case "FORM" -> ParentType.FORM;
            case "FLOW" -> ParentType.FLOW;
            case "FOLDER" -> ParentType.FOLDER;
            default -> null;
        };
    }

    // ── Hot workspace read cache ─────────────────────────────────────────────

    public <T extends WorkspaceItem> Optional<T> findWorkspaceItemById(UUID id, ParentType parentType) {
        // A null id returns empty without touching the cache. Otherwise the read cache answers,
        // calling the loader below only on a miss.
        if (id == null) {
            return Optional.empty();
        }
        return WorkspaceItemReadCache.get(id, parentType, () -> loadWorkspaceItemById(id, parentType));
    }

    /**
     * Método auxiliar para buscar WorkspaceItems em seus repositórios específicos usando ParentType.
     */
    @SuppressWarnings("unchecked")
    private <T extends WorkspaceItem> Optional<T> loadWorkspaceItemById(UUID id, ParentType parentType) {
        // Pages are read with findExistingById instead of findById, and the raw Optional cast
        // adapts its declared return type. NONE and any other unmapped type yield empty.
        return switch (parentType) {
            case WORKSPACE   -> (Optional<T>) workspaceRepository.findById(id);
            case PAGE        -> (Optional<T>) (Optional) pageRepository.findExistingById(id);
            case PROJECT     -> (Optional<T>) projectRepository.findById(id);
            case SPRINT      -> (Optional<T>) sprintRepository.findById(id);
            case MILESTONE   -> (Optional<T>) milestoneRepository.findById(id);
            case PROJECTTASK -> (Optional<T>) taskRepository.findById(id);
            case FORM        -> (Optional<T>) formRepository.findById(id);
            case FOLDER      -> (Optional<T>) folderRepository.findById(id);
            case FLOW        -> (Optional<T>) flowRepository.findById(id);
            case ASSISTANTCHAT     -> (Optional<T>) assistantChatRepository.findById(id);
            default -> {
                // Fallback
                yield Optional.empty();
            }
        };
    }

    /**
     * Método auxiliar para buscar Entidades de Domínio em seus repositórios específicos.
     */
    public Object findNonWorkspaceEntityById(String entityType, UUID entityId) {
        // Returns the raw entity or null. An unsupported type name also returns null, which
        // applyUpdateChange treats as not found and hands to applyCreateChange.
        return switch (entityType.toUpperCase(Locale.ROOT)) {
            case "USER" -> userRepository.findById(entityId).orElse(null);
            case "GROUP" -> groupRepository.findById(entityId).orElse(null);
            case "ROLE" -> roleRepository.findById(entityId).orElse(null);
            case "PERMISSION" -> permissionRepository.findById(entityId).orElse(null);

            case "FAVORITE" -> favoriteRepository.findById(entityId).orElse(null);
            case "COMMENT" -> commentRepository.findById(entityId).orElse(null);
            case "ATTACHMENT" -> attachmentRepository.findById(entityId).orElse(null);

            case "ITEMSTATUS" -> itemStatusRepository.findById(entityId).orElse(null);
            case "TASKTYPE" -> taskTypeRepository.findById(entityId).orElse(null);
            case "TAG" -> tagRepository.findById(entityId).orElse(null);
            case "PRIORITY" -> priorityRepository.findById(entityId).orElse(null);
            case "PROJECTSTATUS" -> projectStatusRepository.findById(entityId).orElse(null);
            case "SPRINTSTATUS" -> sprintStatusRepository.findById(entityId).orElse(null);
            case "CUSTOMFIELD" -> customFieldRepository.findById(entityId).orElse(null);
            case "FIELDOPTION" -> fieldOptionRepository.findById(entityId).orElse(null);
            case "TASKATTRIBUTEVALUE" -> taskAttributeValueRepository.findById(entityId).orElse(null);
            case "TASKLINK" -> taskLinkRepository.findById(entityId).orElse(null);
            default -> null;
        };
    }

    public void applyUpdateChange(String entityType, UUID entityId, String data, UUID userId, UUID deviceId, Long clientVersion) throws Exception {
        // Workspace types take the first branch. A missing row turns the update into a create with
        // the same payload and version.
        ParentType parentType = getParentTypeForEntityType(entityType);
        if (parentType != null) {
            Optional<? extends WorkspaceItem> opt = findWorkspaceItemById(entityId, parentType);
            if (opt.isEmpty()) {
                applyCreateChange(entityType, entityId, data, userId, deviceId, clientVersion);
                return;
            }
            WorkspaceItem existing = opt.get();
            Long currentVersion = existing.getVersion();
            // The payload's delete flag is read before the entity is changed, since the overlay
            // below alters the entity in place.
            Boolean incomingDeleted = extractIncomingDeletedFlag(data);
            // In local-only context an older incoming version is dropped silently: stored 6 with
            // incoming 5 returns without writing.
            if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersion, clientVersion)) {
                return;
            }
            // A deleted item is not revived by a non-deleting update that is not newer than the tombstone.
            if (ChangeLogService.isLocalOnlyContext() && existing.isDeleted() && !Boolean.TRUE.equals(incomingDeleted)
                    && (clientVersion == null || clientVersion <= safeVersion(currentVersion))) {
                // Example: a tombstone at version 5 is not revived by an update at version 5 or
                // one without a version, while an update at version 6 is applied.
                loggingService.logInfo("Skip stale tombstone revive for " + entityType + " id=" + entityId
                        + " incomingVersion=" + clientVersion + " currentVersion=" + currentVersion);
                return;
            }
            // The payload is overlaid onto the loaded entity, and the id is set again afterwards
            // because the payload could carry another id.
            updateFromSyncPayload(existing, data);
            existing.setId(entityId);
            // The version is resolved after the overlay, so the payload's own version field is
            // always replaced by the resolved one.
            Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
            if (resolvedVersion != null) {
                existing.setVersion(resolvedVersion);
            }
            // The sync update path saves the entity, refreshes the hierarchy row, logs the change
            // and handles indexing.
            updateWorkspaceItemForSync(existing, userId, deviceId);
            return;
        }
        // Non-workspace types. A missing row turns the update into a create, as above.
        Object entity = findNonWorkspaceEntityById(entityType, entityId);
        if (entity == null) {
            applyCreateChange(entityType, entityId, data, userId, deviceId, clientVersion);
            return;
        }
        // The type name is upper-cased and trimmed, so " user " and "User" reach the same case.
        switch (entityType.toUpperCase(Locale.ROOT).trim()) {
            case "USER":
                // The user is read as a full DTO and copied field by field. Unlike
                // saveOrUpdateUserFromDTO, createdAt, updatedAt and deviceId are copied even when
                // null.
                UserDTO uDto = objectMapper.readValue(data, UserDTO.class);
                User u = (User) entity;
                Long currentVersion = u.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersion, clientVersion)) {
                    return;
                }
                u.setName(uDto.getName());
                // Email changes go through the sync email rules rather than a plain setter.
                applyUserEmailFromSync(u, uDto.getEmail(), entityId);
                u.setDarkMode(uDto.isDarkMode());
                u.setMetaData(uDto.getMetaData());
                u.setNickname(uDto.getNickname());
                u.setTimeZone(uDto.getTimeZone());
                u.setCountry(uDto.getCountry());
                u.setRegion(uDto.getRegion());
                u.setTwoFactorEnabled(uDto.isTwoFactorEnabled());
                u.setTotpSecret(uDto.getTotpSecret());
                u.setProfilePictureUrl(UserAvatarUrl.storable(uDto.getProfilePictureUrl(), u.getProfilePictureUrl()));
                u.setLang(uDto.getLang());
                u.setConfirmed(uDto.isConfirmed());
                u.setActiveWorkspaceId(uDto.getActiveWorkspaceId() != null ? uDto.getActiveWorkspaceId().toString() : null);
                // The version is resolved before the deleted flag and groups are copied. Both
                // steps write to the same entity before the single save.
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) {
                    u.setVersion(resolvedVersion);
                }
                u.setDeleted(uDto.isDeleted());
                u.setAccessDisabled(uDto.isAccessDisabled());
                // Group ids are replaced wholesale with their string forms.
                u.getGroupIds().clear();
                if (uDto.getGroupIds() != null) {
                    for (java.util.UUID gId : uDto.getGroupIds()) {
                        u.getGroupIds().add(gId.toString());
                    }
                }
                u.setDeviceId(uDto.getDeviceId());
                u.setCreatedAt(uDto.getCreatedAt());
                u.setUpdatedAt(uDto.getUpdatedAt());
                userRepository.save(u);
                break;
            case "GROUP":
                // The group name, members, timestamps and deleted flag come from the DTO, and the
                // member ids are stored as strings.
                GroupDTO gDto = objectMapper.readValue(data, GroupDTO.class);
                Group grp = (Group) entity;
                Long currentVersionGrp = grp.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionGrp, clientVersion)) {
                    return;
                }
                grp.setName(gDto.getName());
                grp.getUserIds().clear();
                grp.setUpdatedAt(gDto.getUpdatedAt());
                grp.setCreatedAt(gDto.getCreatedAt());
                grp.setDeleted(gDto.isDeleted());
                if (gDto.getUserIds() != null) {
                    for (java.util.UUID uid : gDto.getUserIds()) {
                        grp.getUserIds().add(uid.toString());
                    }
                }
                Long resolvedVersionGrp = resolveVersionForSyncApply(entityType, entityId, currentVersionGrp, clientVersion, deviceId, data);
                if (resolvedVersionGrp != null) {
                    grp.setVersion(resolvedVersionGrp);
                }
                groupRepository.save(grp);
                break;
            case "ROLE":
                // The role type is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException and aborts the whole apply.
                RoleDTO rDto = objectMapper.readValue(data, RoleDTO.class);
                Role role = (Role) entity;
                Long currentVersionRole = role.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionRole, clientVersion)) {
                    return;
                }
                role.setRoleType(RoleType.valueOf(rDto.getRoleType()));
                role.setWorkspaceItemId(rDto.getWorkspaceItemId());
                role.setUserId(rDto.getUserId());
                role.setGroupId(rDto.getGroupId());
                role.setUpdatedAt(rDto.getUpdatedAt());
                role.setCreatedAt(rDto.getCreatedAt());
                role.setDeleted(rDto.isDeleted());
                Long resolvedVersionRole = resolveVersionForSyncApply(entityType, entityId, currentVersionRole, clientVersion, deviceId, data);
                if (resolvedVersionRole != null) {
                    role.setVersion(resolvedVersionRole);
                }
                roleRepository.save(role);
                break;
            case "PERMISSION":
                // Access right and access type are parsed with valueOf, so an unknown name aborts
                // the apply with IllegalArgumentException.
                PermissionDTO permDto = objectMapper.readValue(data, PermissionDTO.class);
                Permission perm = (Permission) entity;
                Long currentVersionPerm = perm.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionPerm, clientVersion)) {
                    return;
                }
                perm.setWorkspaceItemId(permDto.getWorkspaceItemId());
                perm.setUserId(permDto.getUserId());
                perm.setGroupId(permDto.getGroupId());
                perm.setAccessRight(AccessRight.valueOf(permDto.getAccessRight()));
                perm.setAccessType(AccessType.valueOf(permDto.getAccessType()));
                perm.setUpdatedAt(permDto.getUpdatedAt());
                perm.setCreatedAt(permDto.getCreatedAt());
                perm.setDeleted(permDto.isDeleted());
                perm.setMethodChain(permDto.getMethodChain());
                Long resolvedVersionPerm = resolveVersionForSyncApply(entityType, entityId, currentVersionPerm, clientVersion, deviceId, data);
                if (resolvedVersionPerm != null) {
                    perm.setVersion(resolvedVersionPerm);
                }
                permissionRepository.save(perm);
                break;
            case "FAVORITE":
                // A favorite keeps its stored createdAt when the DTO has none, and updatedAt falls
                // back to now.
                FavoriteDTO favDto = objectMapper.readValue(data, FavoriteDTO.class);
                Favorite existingFav = (Favorite) entity;
                Long currentVersionFav = existingFav.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionFav, clientVersion)) {
                    return;
                }
                existingFav.setUserId(favDto.getUserId());
                existingFav.setWorkspaceId(favDto.getWorkspaceId());
                existingFav.setWorkspaceItemId(favDto.getWorkspaceItemId());
                existingFav.setDeleted(favDto.isDeleted());
                existingFav.setCreatedAt(favDto.getCreatedAt() != null ? favDto.getCreatedAt() : existingFav.getCreatedAt());
                existingFav.setUpdatedAt(favDto.getUpdatedAt() != null ? favDto.getUpdatedAt() : new Date());
                Long resolvedVersionFav = resolveVersionForSyncApply(entityType, entityId, currentVersionFav, clientVersion, deviceId, data);
                if (resolvedVersionFav != null) {
                    existingFav.setVersion(resolvedVersionFav);
                }
                favoriteRepository.save(existingFav);
                break;
            case "COMMENT":
                // The comment's parentId arrives as a string and is parsed into a UUID.
                CommentDTO cDto = objectMapper.readValue(data, CommentDTO.class);
                Comment comment = (Comment) entity;
                Long currentVersionComment = comment.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionComment, clientVersion)) {
                    return;
                }
                comment.setText(cDto.getText());
                comment.setParentType(cDto.getParentType());
                comment.setParentId(UUID.fromString(cDto.getParentId()));
                comment.setAuthorId(cDto.getAuthorId());
                comment.setDeleted(cDto.isDeleted());
                Long resolvedVersionComment = resolveVersionForSyncApply(entityType, entityId, currentVersionComment, clientVersion, deviceId, data);
                if (resolvedVersionComment != null) {
                    comment.setVersion(resolvedVersionComment);
                }
                if (cDto.getCreatedAt() != null) {
                    comment.setCreatedAt(cDto.getCreatedAt());
                }
                comment.setUpdatedAt(cDto.getUpdatedAt() != null ? cDto.getUpdatedAt() : new Date());
                // A missing resolution becomes NONE, and a missing resolvedAt becomes epoch,
                // matching the create path.
                if (cDto.getResolution() != null) {
                    comment.setResolution(CommentResolution.valueOf(cDto.getResolution()));
                } else {
                    comment.setResolution(CommentResolution.NONE);
                }
                comment.setResolvedByUserId(cDto.getResolvedByUserId());
                comment.setCommentType(cDto.getCommentType());
                comment.setResolvedAt(cDto.getResolvedAt() != null ? cDto.getResolvedAt() : new Date(0));
                comment.setEdited(cDto.isEdited());
                commentRepository.save(comment);
                break;
            case "ATTACHMENT":
                // Attachments are read leniently, so unknown payload properties are ignored.
                AttachmentDTO aDto = readSyncPayload(data, AttachmentDTO.class);
                Attachment attachment = (Attachment) entity;
                // True when the stored file name points at a regular file directly inside the
                // attachment's storage root, or the configured one.
                boolean preserveLocalBytes = hasLocalAttachmentFile(attachment);
                // A local-only context means remote changes are being applied to the desktop
                // mirror, which is when storage fields may follow the payload.
                boolean applyingRemoteToDesktopMirror = ChangeLogService.isLocalOnlyContext();
                Long currentVersionAttachment = attachment.getVersion();
                // In local-only context an older incoming version is skipped before any field
                // changes.
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionAttachment, clientVersion)) {
                    return;
                }
                attachment.setOriginalFileName(aDto.getOriginalFileName());
                attachment.setContentType(aDto.getContentType());
                attachment.setFileSize(aDto.getFileSize());
                // Storage location and file name are only touched for the local mirror or when a local file exists.
                if (applyingRemoteToDesktopMirror || preserveLocalBytes) {
                    // Bytes already on disk win: the record is pinned to LOCAL and to the
                    // configured local root, whatever the payload says.
                    if (preserveLocalBytes) {
                        attachment.setStorageType(FileStorageType.LOCAL);
                        setLocalAttachmentStoragePath(attachment);
                    } else if (aDto.getStorageType() != null) {
                        attachment.setStorageType(aDto.getStorageType());
                        if (attachment.getStorageType() == FileStorageType.LOCAL) {
                            setLocalAttachmentStoragePath(attachment);
                        } else if (attachment.getStorageType() == FileStorageType.S3) {
                            String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank()) ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                            attachment.setStoragePath(bucket);
                        } else {
                            attachment.setStoragePath(null);
                        }
                    } else if (attachment.getStorageType() == FileStorageType.LOCAL) {
                        setLocalAttachmentStoragePath(attachment);
                    } else if (attachment.getStorageType() == FileStorageType.S3) {
                        String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank()) ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                        attachment.setStoragePath(bucket);
                    } else {
                        attachment.setStoragePath(null);
                    }
                }
                // The file name changes only on the mirror or when local bytes exist.
                // resolveLocalAttachmentFileName keeps a current name that still points at a real
                // local file.
                if (aDto.getFileName() != null && (applyingRemoteToDesktopMirror || preserveLocalBytes)) {
                    attachment.setFileName(resolveLocalAttachmentFileName(attachment, aDto.getFileName(), preserveLocalBytes));
                }
                // The parent and owner always follow the payload, and the parentId string is
                // parsed into a UUID.
                attachment.setParentId(UUID.fromString(aDto.getParentId()));
                attachment.setParentType(aDto.getParentType());
                attachment.setOwnerId(aDto.getOwnerId());
                attachment.setDeleted(aDto.isDeleted());
                // deletedAt follows the payload or resets to epoch, so undeleting an attachment
                // clears its delete time.
                attachment.setDeletedAt(aDto.getDeletedAt() != null ? aDto.getDeletedAt() : new Date(0));
                Long resolvedVersionAttachment = resolveVersionForSyncApply(entityType, entityId, currentVersionAttachment, clientVersion, deviceId, data);
                if (resolvedVersionAttachment != null) {
                    attachment.setVersion(resolvedVersionAttachment);
                }
                // createdAt changes only when the payload has one, while updatedAt falls back to
                // now.
                if (aDto.getCreatedAt() != null) {
                    attachment.setCreatedAt(aDto.getCreatedAt());
                }
                attachment.setUpdatedAt(aDto.getUpdatedAt() != null ? aDto.getUpdatedAt() : new Date());
                attachmentRepository.save(attachment);
                break;
            case "ITEMSTATUS":
                // Reference data is overlaid from the payload and then repaired: updatedAt
                // defaults to now, deletedAt to epoch, and a deleted row still at epoch gets now.
                // The types handled like this (ItemStatus, TaskType, Tag) also log an UPDATE
                // change.
                ItemStatus st = (ItemStatus) entity;
                Long currentVersionIs = st.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionIs, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(st, data);
                st.setId(entityId);
                Long resolvedVersionIs = resolveVersionForSyncApply(entityType, entityId, currentVersionIs, clientVersion, deviceId, data);
                if (resolvedVersionIs != null) {
                    st.setVersion(resolvedVersionIs);
                }
                if (st.getUpdatedAt() == null) st.setUpdatedAt(new java.util.Date());
                if (st.getDeletedAt() == null) st.setDeletedAt(new java.util.Date(0));
                if (st.isDeleted() && st.getDeletedAt().getTime() == 0) st.setDeletedAt(new java.util.Date());
                ItemStatus saved = itemStatusRepository.save(st);
                changeLogService.logChange(saved, userId, deviceId, "UPDATE", saved.getVersion() != null ? saved.getVersion() : 0);
                break;
            case "TASKTYPE":
                // Same overlay-and-repair steps as ItemStatus, including the UPDATE change-log
                // entry.
                TaskType tt = (TaskType) entity;
                Long currentVersionTt = tt.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTt, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(tt, data);
                tt.setId(entityId);
                Long resolvedVersionTt = resolveVersionForSyncApply(entityType, entityId, currentVersionTt, clientVersion, deviceId, data);
                if (resolvedVersionTt != null) {
                    tt.setVersion(resolvedVersionTt);
                }
                if (tt.getUpdatedAt() == null) tt.setUpdatedAt(new java.util.Date());
                if (tt.getDeletedAt() == null) tt.setDeletedAt(new java.util.Date(0));
                if (tt.isDeleted() && tt.getDeletedAt().getTime() == 0) tt.setDeletedAt(new java.util.Date());
                TaskType savedTt = taskTypeRepository.save(tt);
                changeLogService.logChange(savedTt, userId, deviceId, "UPDATE", savedTt.getVersion() != null ? savedTt.getVersion() : 0);
                break;
            case "TAG":
                // Same overlay-and-repair steps, including the UPDATE change-log entry.
                Tag tag = (Tag) entity;
                Long currentVersionTag = tag.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTag, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(tag, data);
                tag.setId(entityId);
                Long resolvedVersionTag = resolveVersionForSyncApply(entityType, entityId, currentVersionTag, clientVersion, deviceId, data);
                if (resolvedVersionTag != null) {
                    tag.setVersion(resolvedVersionTag);
                }
                if (tag.getUpdatedAt() == null) tag.setUpdatedAt(new java.util.Date());
                if (tag.getDeletedAt() == null) tag.setDeletedAt(new java.util.Date(0));
                if (tag.isDeleted() && tag.getDeletedAt().getTime() == 0) tag.setDeletedAt(new java.util.Date());
                Tag savedTag = tagRepository.save(tag);
                changeLogService.logChange(savedTag, userId, deviceId, "UPDATE", savedTag.getVersion() != null ? savedTag.getVersion() : 0);
                break;
            case "PRIORITY":
                // Priority and the types after it are overlaid and re-versioned only, with no
                // timestamp repair and no change-log entry.
                Priority p = (Priority) entity;
                Long currentVersionP = p.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionP, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(p, data);
                p.setId(entityId);
                Long resolvedVersionP = resolveVersionForSyncApply(entityType, entityId, currentVersionP, clientVersion, deviceId, data);
                if (resolvedVersionP != null) {
                    p.setVersion(resolvedVersionP);
                }
                priorityRepository.save(p);
                break;
            case "PROJECTSTATUS":
                // Overlay, id reset and version resolution only.
                ProjectStatus s = (ProjectStatus) entity;
                Long currentVersionPs = s.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionPs, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(s, data);
                s.setId(entityId);
                Long resolvedVersionPs = resolveVersionForSyncApply(entityType, entityId, currentVersionPs, clientVersion, deviceId, data);
                if (resolvedVersionPs != null) {
                    s.setVersion(resolvedVersionPs);
                }
                projectStatusRepository.save(s);
                break;
            case "SPRINTSTATUS":
                // Overlay, id reset and version resolution only.
                SprintStatus s2 = (SprintStatus) entity;
                Long currentVersionSs = s2.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionSs, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(s2, data);
                s2.setId(entityId);
                Long resolvedVersionSs = resolveVersionForSyncApply(entityType, entityId, currentVersionSs, clientVersion, deviceId, data);
                if (resolvedVersionSs != null) {
                    s2.setVersion(resolvedVersionSs);
                }
                sprintStatusRepository.save(s2);
                break;
            case "CUSTOMFIELD":
                // Overlay, id reset and version resolution only.
                CustomField cf = (CustomField) entity;
                Long currentVersionCf = cf.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionCf, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(cf, data);
                cf.setId(entityId);
                Long resolvedVersionCf = resolveVersionForSyncApply(entityType, entityId, currentVersionCf, clientVersion, deviceId, data);
                if (resolvedVersionCf != null) {
                    cf.setVersion(resolvedVersionCf);
                }
                customFieldRepository.save(cf);
                break;
            case "FIELDOPTION":
                // Overlay, id reset and version resolution only.
                FieldOption fo = (FieldOption) entity;
                Long currentVersionFo = fo.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionFo, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(fo, data);
                fo.setId(entityId);
                Long resolvedVersionFo = resolveVersionForSyncApply(entityType, entityId, currentVersionFo, clientVersion, deviceId, data);
                if (resolvedVersionFo != null) {
                    fo.setVersion(resolvedVersionFo);
                }
                fieldOptionRepository.save(fo);
                break;
            case "TASKATTRIBUTEVALUE":
                // Overlay, id reset and version resolution only.
                TaskAttributeValue v = (TaskAttributeValue) entity;
                Long currentVersionTav = v.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTav, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(v, data);
                v.setId(entityId);
                Long resolvedVersionTav = resolveVersionForSyncApply(entityType, entityId, currentVersionTav, clientVersion, deviceId, data);
                if (resolvedVersionTav != null) {
                    v.setVersion(resolvedVersionTav);
                }
                taskAttributeValueRepository.save(v);
                break;
            case "TASKLINK":
                // Overlay, id reset and version resolution only.
                TaskLink l = (TaskLink) entity;
                Long currentVersionTl = l.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTl, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(l, data);
                l.setId(entityId);
                Long resolvedVersionTl = resolveVersionForSyncApply(entityType, entityId, currentVersionTl, clientVersion, deviceId, data);
                if (resolvedVersionTl != null) {
                    l.setVersion(resolvedVersionTl);
                }
                taskLinkRepository.save(l);
                break;
            default:
                // Reached for names that findNonWorkspaceEntityById recognizes but this switch
                // does not handle.
                throw new IllegalArgumentException("Unsupported entityType for UPDATE: " + entityType);
        }
    }

    public void applyCreateChange(String entityType, UUID entityId, String data, UUID userId, UUID deviceId, Long clientVersion) throws Exception {
        // Workspace types are mapped from their DTOs and go through createWorkspaceItemForSync.
        // The version is the client version, else the DTO version, else 0.
        ParentType pts = getParentTypeForEntityType(entityType);
        if(pts != null) {
            switch (entityType.toUpperCase(java.util.Locale.ROOT).trim()) {
            case "PAGE":
                PageDTO pDto = objectMapper.readValue(data, PageDTO.class);
                // A page with a parentId but no parentType is rejected, and a page with neither
                // becomes a root with NONE.
                if (pDto.getParentType() == null) {
                    if (pDto.getParentId() != null) {
                        loggingService.logInfo("ParentType error " + pDto.getParentType() + " " + pDto.getParentId());
                        throw new IllegalArgumentException("ParentType is null, but parentId is set: " + pDto.getParentId());
                    } else {
                        pDto.setParentType(ParentType.NONE);
                    }
                }
                Page newPage = dtoMapper.dtoToPage(pDto);
                newPage.setId(entityId);
                newPage.setVersion(clientVersion != null ? clientVersion : (pDto.getVersion() != null ? pDto.getVersion() : 0L));
                // The sync create handles normalization, the owner ACL bootstrap, the hierarchy
                // row, the change log and indexing.
                Page created = createWorkspaceItemForSync(newPage, userId, deviceId);
                break;
            case "PROJECT":
                ProjectDTO projDto = objectMapper.readValue(data, ProjectDTO.class);
                Project newProj = dtoMapper.dtoToProject(projDto);
                newProj.setId(entityId);
                newProj.setVersion(clientVersion != null ? clientVersion : (projDto.getVersion() != null ? projDto.getVersion() : 0L));
                createWorkspaceItemForSync(newProj, userId, deviceId);
                break;
            case "FOLDER":
                FolderDTO fDto = objectMapper.readValue(data, FolderDTO.class);
                Folder folder = dtoMapper.dtoToFolder(fDto);
                folder.setId(entityId);
                folder.setVersion(clientVersion != null ? clientVersion : (fDto.getVersion() != null ? fDto.getVersion() : 0L));
                createWorkspaceItemForSync(folder, userId, deviceId);
                break;
            case "FORM":
                FormDTO formDto = objectMapper.readValue(data, FormDTO.class);
                Form form = dtoMapper.dtoToForm(formDto);
                form.setId(entityId);
                form.setVersion(clientVersion != null ? clientVersion : (formDto.getVersion() != null ? formDto.getVersion() : 0L));
                createWorkspaceItemForSync(form, userId, deviceId);
                break;
            case "WORKSPACE":
                WorkspaceDTO wDto = objectMapper.readValue(data, WorkspaceDTO.class);
                Workspace w = dtoMapper.dtoToWorkspace(wDto);
                w.setId(entityId);
                w.setVersion(clientVersion != null ? clientVersion : (wDto.getVersion() != null ? wDto.getVersion() : 0L));
                createWorkspaceItemForSync(w, userId, deviceId);
                break;
            case "SPRINT":
                SprintDTO sDto = objectMapper.readValue(data, SprintDTO.class);
                Sprint s = dtoMapper.dtoToSprint(sDto);
                s.setId(entityId);
                s.setVersion(clientVersion != null ? clientVersion : (sDto.getVersion() != null ? sDto.getVersion() : 0L));
                createWorkspaceItemForSync(s, userId, deviceId);
                break;
            case "MILESTONE":
                MilestoneDTO msDto = objectMapper.readValue(data, MilestoneDTO.class);
                Milestone milestone = dtoMapper.dtoToMilestone(msDto);
                milestone.setId(entityId);
                milestone.setVersion(clientVersion != null ? clientVersion : (msDto.getVersion() != null ? msDto.getVersion() : 0L));
                createWorkspaceItemForSync(milestone, userId, deviceId);
                break;
            case "PROJECTTASK":
                ProjectTaskDTO tDto = objectMapper.readValue(data, ProjectTaskDTO.class);
                ProjectTask pt = dtoMapper.dtoToProjectTask(tDto);
                pt.setId(entityId);
                pt.setVersion(clientVersion != null ? clientVersion : (tDto.getVersion() != null ? tDto.getVersion() : 0L));
                createWorkspaceItemForSync(pt, userId, deviceId);
                break;
            case "FLOW":
                FlowDTO flDto = objectMapper.readValue(data, FlowDTO.class);
                Flow flow = dtoMapper.dtoToFlow(flDto);
                flow.setId(entityId);
                flow.setVersion(clientVersion != null ? clientVersion : (flDto.getVersion() != null ? flDto.getVersion() : 0L));
                createWorkspaceItemForSync(flow, userId, deviceId);
                break;
            default:
                // Reached by the alias TASK, which getParentTypeForEntityType accepts but this
                // switch lists only as PROJECTTASK, so a TASK create throws here.
                throw new IllegalArgumentException("Unsupported entityType for CREATE: " + entityType);
            }
            return;
        }
        // Non-workspace creates write straight to their repositories, with no hierarchy row, and
        // only some types get a change-log entry.
        switch (entityType.toUpperCase(java.util.Locale.ROOT).trim()) {
            case "GROUP":
                GroupDTO gDto = objectMapper.readValue(data, GroupDTO.class);
                Group g = dtoMapper.dtoToGroup(gDto);
                g.setId(entityId);
                // Groups take the client version or 0 and ignore any version in the DTO.
                g.setVersion(clientVersion != null ? clientVersion : 0L);
                groupRepository.save(g);
                break;
            case "ROLE":
                RoleDTO rDto = objectMapper.readValue(data, RoleDTO.class);
                Role r = dtoMapper.dtoToRole(rDto);
                r.setId(entityId);
                r.setVersion(clientVersion != null ? clientVersion : (rDto.getVersion() != null ? rDto.getVersion() : 0L));
                roleRepository.save(r);
                break;
            case "PERMISSION":
                PermissionDTO permDto = objectMapper.readValue(data, PermissionDTO.class);
                Permission perm = dtoMapper.dtoToPermission(permDto);
                perm.setId(entityId);
                perm.setVersion(clientVersion != null ? clientVersion : 0L);
                permissionRepository.save(perm);
                break;
            case "USER":
                UserDTO uDto = objectMapper.readValue(data, UserDTO.class);
                User u = dtoMapper.dtoToUser(uDto);
                u.setId(entityId);
                // On the desktop mirror an email already held by another user is given a unique
                // form, so the save does not collide on email.
                u.setEmail(resolveUserEmailForSyncCreate(entityId, u.getEmail()));
                u.setVersion(clientVersion != null ? clientVersion : (uDto.getVersion() != null ? uDto.getVersion() : 0L));
                userRepository.save(u);
                break;
            case "FAVORITE":
                FavoriteDTO favDto = objectMapper.readValue(data, FavoriteDTO.class);
                Favorite fav = dtoMapper.dtoToFavorite(favDto);
                fav.setId(entityId);
                fav.setVersion(clientVersion != null ? clientVersion : (favDto.getVersion() != null ? favDto.getVersion() : 0L));
                // A favorite without timestamps gets now for both.
                if (fav.getCreatedAt() == null) fav.setCreatedAt(new java.util.Date());
                if (fav.getUpdatedAt() == null) fav.setUpdatedAt(new java.util.Date());
                favoriteRepository.save(fav);
                break;
            case "COMMENT":
                CommentDTO cDto = objectMapper.readValue(data, CommentDTO.class);
                // A new comment is built by hand instead of through the mapper, so unmapped DTO
                // fields are not copied.
                Comment comment = new Comment();
                comment.setId(entityId);
                comment.setText(cDto.getText());
                comment.setParentType(cDto.getParentType());
                comment.setParentId(UUID.fromString(cDto.getParentId()));
                comment.setAuthorId(cDto.getAuthorId());
                comment.setVersion(clientVersion != null ? clientVersion : 0L);
                comment.setDeleted(cDto.isDeleted());
                comment.setCreatedAt(cDto.getCreatedAt() != null ? cDto.getCreatedAt() : new java.util.Date());
                comment.setUpdatedAt(cDto.getUpdatedAt() != null ? cDto.getUpdatedAt() : new java.util.Date());
                if (cDto.getResolution() != null) {
                    comment.setResolution(CommentResolution.valueOf(cDto.getResolution()));
                } else {
                    comment.setResolution(CommentResolution.NONE);
                }
                comment.setResolvedByUserId(cDto.getResolvedByUserId());
                comment.setCommentType(cDto.getCommentType());
                comment.setResolvedAt(cDto.getResolvedAt() != null ? cDto.getResolvedAt() : new java.util.Date(0L));
                comment.setEdited(cDto.isEdited());
                commentRepository.save(comment);
                break;
            case "ATTACHMENT": {
                // Attachments are read from the raw JSON tree and upserted: an existing row is
                // reused, so its local file state can be checked before fields change.
                JsonNode n = objectMapper.readTree(data);
                Attachment attachment = attachmentRepository.findById(entityId).orElseGet(Attachment::new);
                boolean preserveLocalBytes = hasLocalAttachmentFile(attachment);
                boolean applyingRemoteToDesktopMirror = ChangeLogService.isLocalOnlyContext();
                attachment.setId(entityId);
                // asText(null) returns null for missing keys instead of the text "null".
                attachment.setOriginalFileName(n.path("originalFileName").asText(null));
                attachment.setContentType(n.path("contentType").asText(null));
                // fileSize is changed only when present and non-null, so a partial payload keeps
                // the stored size.
                if (!n.path("fileSize").isMissingNode() && !n.path("fileSize").isNull()) {
                    attachment.setFileSize(n.path("fileSize").asLong());
                }
                // The storage type is parsed leniently. Blank or unknown names become null instead
                // of failing the create.
                String st = n.path("storageType").asText(null);
                FileStorageType parsedStorageType = null;
                if (st != null && !st.isBlank()) {
                    try {
                        parsedStorageType = FileStorageType.valueOf(st.trim().toUpperCase(java.util.Locale.ROOT));
                    } catch (Exception ignore) {
                        parsedStorageType = null;
                    }
                }
                // Outside the desktop mirror, a record with no local bytes and no stored type
                // takes no storage fields from the payload, so a server-side create leaves storage
                // unset.
                if (!applyingRemoteToDesktopMirror && !preserveLocalBytes && attachment.getStorageType() == null) {
                    // Outside the desktop mirror, a record without a storage type takes no storage fields from the payload.
                    attachment.setStorageType(null);
                    attachment.setStoragePath(null);
                } else if (preserveLocalBytes) {
                    // Preserve local bytes regardless of remote storage fields.
                    attachment.setStorageType(FileStorageType.LOCAL);
                    setLocalAttachmentStoragePath(attachment);
                } else if (parsedStorageType == FileStorageType.LOCAL) {
                    attachment.setStorageType(FileStorageType.LOCAL);
                    // storagePath is local filesystem path; never trust remote value.
                    setLocalAttachmentStoragePath(attachment);
                } else if (parsedStorageType == FileStorageType.S3) {
                    attachment.setStorageType(FileStorageType.S3);
                    String sp = n.path("storagePath").asText(null);
                    if (sp == null || sp.isBlank()) sp = externalConfig.getS3BucketName();
                    attachment.setStoragePath(sp);
                } else {
                    attachment.setStorageType(parsedStorageType);
                    attachment.setStoragePath(null);
                }
                // The file name follows the same rule as updates: a current name that names a real
                // local file is kept.
                attachment.setFileName(resolveLocalAttachmentFileName(attachment, n.path("fileName").asText(null), preserveLocalBytes));

                String parentIdStr = n.path("parentId").asText(null);
                if (parentIdStr != null && !parentIdStr.isBlank()) {
                    attachment.setParentId(UUID.fromString(parentIdStr));
                }
                // A missing parent type defaults to WORKSPACE.
                attachment.setParentType(n.path("parentType").asText("WORKSPACE"));
                String ownerIdStr = n.path("ownerId").asText(null);
                if (ownerIdStr != null && !ownerIdStr.isBlank()) {
                    attachment.setOwnerId(UUID.fromString(ownerIdStr));
                } else {
                    // A missing owner falls back to the applying user.
                    attachment.setOwnerId(userId);
                }
                // The version is the client version, else the payload version, else 0.
                attachment.setVersion(clientVersion != null ? clientVersion :
                        (n.path("version").isMissingNode() || n.path("version").isNull() ? 0L : n.path("version").asLong()));
                attachment.setDeleted(n.path("deleted").asBoolean(false));
                // On the desktop mirror missing dates become epoch, while on the server they
                // become now.
                Date dateFallback = applyingRemoteToDesktopMirror ? new Date(0L) : new Date();
                attachment.setCreatedAt(parseIsoDate(n.path("createdAt").asText(null), dateFallback));
                attachment.setUpdatedAt(parseIsoDate(n.path("updatedAt").asText(null), dateFallback));
                attachment.setDeletedAt(parseIsoDate(n.path("deletedAt").asText(null), new Date(0L)));
                attachmentRepository.save(attachment);
                break;
            }
            case "ITEMSTATUS": {
                // An existing status at the same or a newer version makes the create a no-op:
                // stored 4 with client 4 returns, client 5 applies.
                ItemStatus st = itemStatusRepository.findById(entityId).orElse(null);
                if (st != null) {
                    Long sv = st.getVersion() == null ? 0L : st.getVersion();
                    if (clientVersion != null && sv >= clientVersion) {
                        return;
                    }
                } else {
                    st = new ItemStatus();
                }
                // The id is set before the overlay and again after it, so the key stays the
                // requested id even if the payload carries another.
                st.setId(entityId);
                updateFromSyncPayload(st, data);
                st.setId(entityId);
                if (clientVersion != null) st.setVersion(clientVersion);
                if (st.getCreatedAt() == null) st.setCreatedAt(new java.util.Date());
                if (st.getUpdatedAt() == null) st.setUpdatedAt(new java.util.Date());
                if (st.getDeletedAt() == null) st.setDeletedAt(new java.util.Date(0L));
                // A deleted row still at epoch gets now as its delete time, giving the tombstone a
                // real date.
                if (st.isDeleted() && st.getDeletedAt().getTime() == 0L) st.setDeletedAt(new java.util.Date());
                ItemStatus saved = itemStatusRepository.save(st);
                changeLogService.logChange(saved, userId, deviceId, "CREATE",
                        saved.getVersion() != null ? saved.getVersion() : 0L);
                break;
            }
            case "TASKTYPE": {
                // Same idempotent version check and repair as ItemStatus.
                TaskType tt = taskTypeRepository.findById(entityId).orElse(null);
                if (tt != null) {
                    Long sv = tt.getVersion() == null ? 0L : tt.getVersion();
                    if (clientVersion != null && sv >= clientVersion) {
                        return;
                    }
                } else {
                    tt = new TaskType();
                }
                tt.setId(entityId);
                updateFromSyncPayload(tt, data);
                tt.setId(entityId);
                if (clientVersion != null) tt.setVersion(clientVersion);
                if (tt.getCreatedAt() == null) tt.setCreatedAt(new java.util.Date());
                if (tt.getUpdatedAt() == null) tt.setUpdatedAt(new java.util.Date());
                if (tt.getDeletedAt() == null) tt.setDeletedAt(new java.util.Date(0L));
                if (tt.isDeleted() && tt.getDeletedAt().getTime() == 0L) tt.setDeletedAt(new java.util.Date());
                TaskType saved = taskTypeRepository.save(tt);
                changeLogService.logChange(saved, userId, deviceId, "CREATE",
                        saved.getVersion() != null ? saved.getVersion() : 0L);
                break;
            }
            case "TAG": {
                // Same idempotent version check and repair as ItemStatus.
                Tag tag = tagRepository.findById(entityId).orElse(null);
                if (tag != null) {
                    Long sv = tag.getVersion() == null ? 0L : tag.getVersion();
                    if (clientVersion != null && sv >= clientVersion) {
                        return;
                    }
                } else {
                    tag = new Tag();
                }
                tag.setId(entityId);
                updateFromSyncPayload(tag, data);
                tag.setId(entityId);
                if (clientVersion != null) tag.setVersion(clientVersion);
                if (tag.getCreatedAt() == null) tag.setCreatedAt(new java.util.Date());
                if (tag.getUpdatedAt() == null) tag.setUpdatedAt(new java.util.Date());
                if (tag.getDeletedAt() == null) tag.setDeletedAt(new java.util.Date(0L));
                if (tag.isDeleted() && tag.getDeletedAt().getTime() == 0L) tag.setDeletedAt(new java.util.Date());
                Tag saved = tagRepository.save(tag);
                changeLogService.logChange(saved, userId, deviceId, "CREATE",
                        saved.getVersion() != null ? saved.getVersion() : 0L);
                break;
            }
            case "PRIORITY": {
                // Priority and the types after it are created fresh from the payload with no
                // existence check, so saving overwrites any row with the same id.
                Priority p = readSyncPayload(data, Priority.class);
                p.setId(entityId);
                if (clientVersion != null) p.setVersion(clientVersion);
                priorityRepository.save(p);
                break;
            }
            case "PROJECTSTATUS": {
                // Fresh instance from the payload, keyed by the requested id.
                ProjectStatus s = readSyncPayload(data, ProjectStatus.class);
                s.setId(entityId);
                if (clientVersion != null) s.setVersion(clientVersion);
                projectStatusRepository.save(s);
                break;
            }
            case "SPRINTSTATUS": {
                // Fresh instance from the payload, keyed by the requested id.
                SprintStatus s = readSyncPayload(data, SprintStatus.class);
                s.setId(entityId);
                if (clientVersion != null) s.setVersion(clientVersion);
                sprintStatusRepository.save(s);
                break;
            }
            case "CUSTOMFIELD": {
                // Fresh instance from the payload, keyed by the requested id.
                CustomField cf = readSyncPayload(data, CustomField.class);
                cf.setId(entityId);
                if (clientVersion != null) cf.setVersion(clientVersion);
                customFieldRepository.save(cf);
                break;
            }
            case "FIELDOPTION": {
                // Fresh instance from the payload, keyed by the requested id.
                FieldOption fo = readSyncPayload(data, FieldOption.class);
                fo.setId(entityId);
                if (clientVersion != null) fo.setVersion(clientVersion);
                fieldOptionRepository.save(fo);
                break;
            }
            case "TASKATTRIBUTEVALUE": {
                // Fresh instance from the payload, keyed by the requested id.
                TaskAttributeValue v = readSyncPayload(data, TaskAttributeValue.class);
                v.setId(entityId);
                if (clientVersion != null) v.setVersion(clientVersion);
                taskAttributeValueRepository.save(v);
                break;
            }
            case "TASKLINK": {
                // Fresh instance from the payload, keyed by the requested id.
                TaskLink l = readSyncPayload(data, TaskLink.class);
                l.setId(entityId);
                if (clientVersion != null) l.setVersion(clientVersion);
                taskLinkRepository.save(l);
                break;
            }
            default:
                // Unlike the update and delete paths, an unsupported create is only logged, so
                // replay goes on.
                loggingService.logInfo("Unsupported entityType for CREATE: " + entityType);
                break;
        }
    }


    /**
     * Tries the plain instant form with a Z suffix first, then offset forms such as +02:00. Null,
     * blank or unparsable text returns the fallback.
     */
    private Date parseIsoDate(String iso, Date fallback) {
        try {
            if (iso == null || iso.isBlank()) return fallback;
            try {
                return Date.from(Instant.parse(iso));
            } catch (Exception ignore) {
                return Date.from(OffsetDateTime.parse(iso).toInstant());
            }
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A missing workspace item is first materialized from the payload, so a delete for an unseen
     * item still leaves a deleted row. If materializing fails, the error is logged and the delete
     * is skipped when the row is still absent.
     */
    public void applyDeleteChange(String entityType, UUID entityId, String data, UUID userId, UUID deviceId, Long clientVersion) throws Exception {
        ParentType pts = getParentTypeForEntityType(entityType);
        if (pts != null) {
            Optional<? extends WorkspaceItem> opt = findWorkspaceItemById(entityId, pts);
            if (opt.isEmpty() && data != null && !data.isBlank()) {
                try {
                    applyCreateChange(entityType, entityId, data, userId, deviceId, clientVersion);
                    opt = findWorkspaceItemById(entityId, pts);
                } catch (Exception ex) {
                    loggingService.logInfo("DELETE materialization failed for " + entityType + " id=" + entityId + ": " + ex.getMessage());
                }
            }
            if (opt.isEmpty()) {
                loggingService.logInfo("Skip DELETE apply for missing " + entityType + " id=" + entityId + " (no local row and no usable payload)");
                return;
            }

            if (entityId != null) {
                // The cached top for the id is evicted before the delete.
                topWorkspaceCache.remove(entityId);
            }
            WorkspaceItem item = opt.get();
            Long currentVersion = item.getVersion();
            // In local-only context an older incoming version is skipped.
            if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersion, clientVersion)) {
                return;
            }
            item.setDeleted(true);
            // An existing real delete time is kept, and only a missing or epoch value becomes now.
            if (item.getDeletedAt() == null || item.getDeletedAt().getTime() == 0) {
                item.setDeletedAt(new Date());
            }
            item.setUpdatedAt(new Date());
            // The version is resolved with the same rules as updates, so a server-side delete can
            // record a conflict.
            Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
            if (resolvedVersion != null) item.setVersion(resolvedVersion);
            saveWorkspaceItem(item);

            // The sequence is allocated after the entity save and shared by the hierarchy row and
            // the DELETE entry.
            long seq = changeLogSeqService.nextSeq();
            HierarchyEntity he = hierarchyRepository.findById(item.getId()).orElseGet(HierarchyEntity::new);
            he.setId(item.getId());
            he.setName(item.getName() != null ? item.getName() : item.getClass().getSimpleName());
            he.setParentId(item.getParentId());
            he.setType(item.getClass().getSimpleName().toUpperCase(Locale.ROOT));
            if (he.getAdditionalData() == null) he.setAdditionalData(buildDefaultAdditionalData(item));
            if (he.getCreatedAt() == null) he.setCreatedAt(item.getCreatedAt() != null ? item.getCreatedAt() : new Date());
            he.setUpdatedAt(new Date());
            he.setDeleted(true);
            he.setDeletedAt(new Date());
            // createdSeq is stamped only on a row without one, while updatedSeq and deletedSeq
            // always take this sequence.
            if (he.getCreatedSeq() == 0) he.setCreatedSeq(seq);
            he.setUpdatedSeq(seq);
            he.setDeletedSeq(seq);
            saveHierarchyEntity(he);

            // The parent-type hint is evicted, the item leaves the search index after commit, and
            // the DELETE is logged.
            parentTypeCache.evictParentTypeCacheFor(item.getId());
            removeFromIndexAfterCommit(item.getId());
            changeLogService.logChangeWithSeq(item, userId, deviceId, "DELETE", item.getVersion() != null ? item.getVersion() : 0L, seq);
            return;
        }

        // A missing non-workspace entity is silently skipped. Unlike workspace items, it is not
        // materialized from the payload.
        Object ent = findNonWorkspaceEntityById(entityType, entityId);
        if (ent == null) {
            return;
        }

        switch (entityType.toUpperCase(Locale.ROOT).trim()) {
            case "USER": {
                User u = (User) ent;
                Long currentVersion = u.getVersion();
                // On the desktop mirror a stale delete against an already deleted user is skipped.
                // Otherwise the user is flagged and re-versioned, and other fields are untouched.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, u.isDeleted())) return;
                u.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) u.setVersion(resolvedVersion);
                userRepository.save(u);
                break;
            }
            case "GROUP": {
                Group g = (Group) ent;
                Long currentVersion = g.getVersion();
                // Same stale-delete guard, then flag and version only.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, g.isDeleted())) return;
                g.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) g.setVersion(resolvedVersion);
                groupRepository.save(g);
                break;
            }
            case "ROLE": {
                Role r = (Role) ent;
                Long currentVersion = r.getVersion();
                // Same stale-delete guard, then flag and version only.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, r.isDeleted())) return;
                r.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) r.setVersion(resolvedVersion);
                roleRepository.save(r);
                break;
            }
            case "PERMISSION": {
                Permission perm = (Permission) ent;
                Long currentVersion = perm.getVersion();
                // Same stale-delete guard, then flag and version only.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, perm.isDeleted())) return;
                perm.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) perm.setVersion(resolvedVersion);
                permissionRepository.save(perm);
                break;
            }
            case "FAVORITE": {
                Favorite existingFav = (Favorite) ent;
                Long currentVersion = existingFav.getVersion();
                // Same stale-delete guard, then flag and version only.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, existingFav.isDeleted())) return;
                existingFav.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) existingFav.setVersion(resolvedVersion);
                favoriteRepository.save(existingFav); // update existing record
                break;
            }
            case "COMMENT": {
                Comment comment = (Comment) ent;
                Long currentVersion = comment.getVersion();
                // Same stale-delete guard, then flag and version only.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, comment.isDeleted())) return;
                comment.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) comment.setVersion(resolvedVersion);
                commentRepository.save(comment);
                break;
            }
            case "ATTACHMENT": {
                // Attachment deletes also refresh metadata from the payload, with the same storage
                // rules as updates, and publish an AttachmentsDeletedEvent for the id after the
                // save.
                AttachmentDTO aDto = readSyncPayload(data, AttachmentDTO.class);
                    Attachment attachment = (Attachment) ent;
                    boolean preserveLocalBytes = hasLocalAttachmentFile(attachment);
                    Long currentVersion = attachment.getVersion();
                    if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, attachment.isDeleted())) return;
                    attachment.setOriginalFileName(aDto.getOriginalFileName());
                    attachment.setContentType(aDto.getContentType());
                    attachment.setFileSize(aDto.getFileSize());

                    // Local bytes pin the record to LOCAL and the configured root, whatever the
                    // payload says.
                    if (preserveLocalBytes) {
                        attachment.setStorageType(FileStorageType.LOCAL);
                        setLocalAttachmentStoragePath(attachment);
                    } else if (aDto.getStorageType() != null) {
                        attachment.setStorageType(aDto.getStorageType());
                        if (attachment.getStorageType() == FileStorageType.LOCAL) {
                            setLocalAttachmentStoragePath(attachment);
                        } else if (attachment.getStorageType() == FileStorageType.S3) {
                            String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank())
                                    ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                            attachment.setStoragePath(bucket);
                        } else {
                            attachment.setStoragePath(null);
                        }
                    } else if (attachment.getStorageType() == FileStorageType.LOCAL) {
                        setLocalAttachmentStoragePath(attachment);
                    } else if (attachment.getStorageType() == FileStorageType.S3) {
                        String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank())
                                ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                        attachment.setStoragePath(bucket);
                    } else {
                        attachment.setStoragePath(null);
                    }
                    // The file name rule matches updates, and parentId is parsed from the payload
                    // string.
                    attachment.setFileName(resolveLocalAttachmentFileName(attachment, aDto.getFileName(), preserveLocalBytes));
                    attachment.setParentId(java.util.UUID.fromString(aDto.getParentId()));
                    attachment.setParentType(aDto.getParentType());
                    attachment.setOwnerId(aDto.getOwnerId());
                    attachment.setDeleted(true);
                    Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                    if (resolvedVersion != null) attachment.setVersion(resolvedVersion);
                    if (aDto.getCreatedAt() != null) attachment.setCreatedAt(aDto.getCreatedAt());
                    attachment.setUpdatedAt(aDto.getUpdatedAt() != null ? aDto.getUpdatedAt() : new Date());
                    attachmentRepository.save(attachment);
                    if (attachment.getId() != null) {
                        publisher.publishEvent(new AttachmentsDeletedEvent(List.of(attachment.getId())));
                    }
                break;
            }
            case "ITEMSTATUS": {
                com.eldanix.model.ItemStatus st = (com.eldanix.model.ItemStatus) ent;
                Long currentVersion = st.getVersion();
                long sv = safeVersion(currentVersion);
                // In any context, an already deleted status whose stored version is at least the
                // client version is skipped: deleted at version 3 with a delete at version 3
                // returns early.
                if (clientVersion != null && st.isDeleted() && sv >= clientVersion) return;
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, st.isDeleted())) return;
                st.setDeleted(true);
                st.setUpdatedAt(new Date());
                if (st.getDeletedAt() == null || st.getDeletedAt().getTime() == 0) st.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) st.setVersion(resolvedVersion);
                com.eldanix.model.ItemStatus savedItemStatus = itemStatusRepository.save(st);
                changeLogService.logChange(savedItemStatus, userId, deviceId, "DELETE", savedItemStatus.getVersion() != null ? savedItemStatus.getVersion() : 0L);
                break;
            }
            case "TASKTYPE": {
                com.eldanix.model.TaskType tt = (com.eldanix.model.TaskType) ent;
                Long currentVersion = tt.getVersion();
                long sv = safeVersion(currentVersion);
                // Same already-deleted guard as ItemStatus, then flag, timestamps, version and a
                // DELETE entry.
                if (clientVersion != null && tt.isDeleted() && sv >= clientVersion) return;
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, tt.isDeleted())) return;
                tt.setDeleted(true);
                tt.setUpdatedAt(new Date());
                if (tt.getDeletedAt() == null || tt.getDeletedAt().getTime() == 0) tt.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) tt.setVersion(resolvedVersion);
                com.eldanix.model.TaskType savedTaskType = taskTypeRepository.save(tt);
                changeLogService.logChange(savedTaskType, userId, deviceId, "DELETE", savedTaskType.getVersion() != null ? savedTaskType.getVersion() : 0L);
                break;
            }
            case "TAG": {
                com.eldanix.model.Tag tag = (com.eldanix.model.Tag) ent;
                Long currentVersion = tag.getVersion();
                long sv = safeVersion(currentVersion);
                // Same already-deleted guard as ItemStatus, then flag, timestamps, version and a
                // DELETE entry.
                if (clientVersion != null && tag.isDeleted() && sv >= clientVersion) return;
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, tag.isDeleted())) return;
                tag.setDeleted(true);
                tag.setUpdatedAt(new Date());
                if (tag.getDeletedAt() == null || tag.getDeletedAt().getTime() == 0) tag.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) tag.setVersion(resolvedVersion);
                com.eldanix.model.Tag savedTag = tagRepository.save(tag);
                changeLogService.logChange(savedTag, userId, deviceId, "DELETE", savedTag.getVersion() != null ? savedTag.getVersion() : 0L);
                break;
            }
            case "PRIORITY": {
                Priority p = (Priority) ent;
                Long currentVersion = p.getVersion();
                // Only the local-only stale guard applies here, without the extra already-deleted
                // check.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, p.isDeleted())) return;
                // Best-effort field sync before marking deleted.
                if (data != null && !data.isBlank()) updateFromSyncPayload(p, data);
                p.setDeleted(true);
                if (p.getDeletedAt() == null || p.getDeletedAt().getTime() == 0) p.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) p.setVersion(resolvedVersion);
                p.setId(entityId);
                priorityRepository.save(p);
                break;
            }
            case "PROJECTSTATUS": {
                ProjectStatus s = (ProjectStatus) ent;
                Long currentVersion = s.getVersion();
                // Payload overlay, then delete flag, delete time, version and id reset.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, s.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(s, data);
                s.setDeleted(true);
                if (s.getDeletedAt() == null || s.getDeletedAt().getTime() == 0) s.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) s.setVersion(resolvedVersion);
                s.setId(entityId);
                projectStatusRepository.save(s);
                break;
            }
            case "SPRINTSTATUS": {
                SprintStatus s = (SprintStatus) ent;
                Long currentVersion = s.getVersion();
                // Payload overlay, then delete flag, delete time, version and id reset.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, s.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(s, data);
                s.setDeleted(true);
                if (s.getDeletedAt() == null || s.getDeletedAt().getTime() == 0) s.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) s.setVersion(resolvedVersion);
                s.setId(entityId);
                sprintStatusRepository.save(s);
                break;
            }
            case "CUSTOMFIELD": {
                CustomField cf = (CustomField) ent;
                Long currentVersion = cf.getVersion();
                // Payload overlay, then delete flag, delete time, version and id reset.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, cf.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(cf, data);
                cf.setDeleted(true);
                if (cf.getDeletedAt() == null || cf.getDeletedAt().getTime() == 0) cf.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) cf.setVersion(resolvedVersion);
                cf.setId(entityId);
                customFieldRepository.save(cf);
                break;
            }
            case "FIELDOPTION": {
                FieldOption fo = (FieldOption) ent;
                Long currentVersion = fo.getVersion();
                // Payload overlay, then delete flag, delete time, version and id reset.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, fo.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(fo, data);
                fo.setDeleted(true);
                if (fo.getDeletedAt() == null || fo.getDeletedAt().getTime() == 0) fo.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) fo.setVersion(resolvedVersion);
                fo.setId(entityId);
                fieldOptionRepository.save(fo);
                break;
            }
            case "TASKATTRIBUTEVALUE": {
                TaskAttributeValue v = (TaskAttributeValue) ent;
                Long currentVersion = v.getVersion();
                // Payload overlay, then delete flag, delete time, version and id reset.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, v.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(v, data);
                v.setDeleted(true);
                if (v.getDeletedAt() == null || v.getDeletedAt().getTime() == 0) v.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) v.setVersion(resolvedVersion);
                v.setId(entityId);
                taskAttributeValueRepository.save(v);
                break;
            }
            case "TASKLINK": {
                TaskLink l = (TaskLink) ent;
                Long currentVersion = l.getVersion();
                // Payload overlay, then delete flag, delete time, version and id reset.
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, l.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(l, data);
                l.setDeleted(true);
                if (l.getDeletedAt() == null || l.getDeletedAt().getTime() == 0) l.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) l.setVersion(resolvedVersion);
                l.setId(entityId);
                taskLinkRepository.save(l);
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported entityType for DELETE: " + entityType);
        }
    }

	/**
	 * Saves a page with its content kept either in the database or in external storage. For
	 * external storage, the texts are written under a path built from the page id and version,
	 * only that path is stored, and the returned detached copy has the texts put back.
	 */
	public Page savePage(Page page) throws IOException {
		// A page without a storage type counts as DATABASE.
		ContentStorageType current = page.getStorageType() == null ? ContentStorageType.DATABASE : page.getStorageType();
		ContentStorageType configuredDefault = this.contentStorageService.configuredDefaultContentStorageType();
		// Checks whether the text properties are loaded without triggering their load, so unloaded
		// text is read from storage instead of being written as empty.
		boolean contentInitialized = Hibernate.isPropertyInitialized(page, "contentText");
		boolean plainInitialized = Hibernate.isPropertyInitialized(page, "plainText");

		ContentStorageType targetStorageType = current;
		// A DATABASE page moves to the configured default only when both texts are loaded.
		// Otherwise it stays in the database, because an unloaded text could not be read from an
		// external path.
		if (targetStorageType == ContentStorageType.DATABASE && configuredDefault != ContentStorageType.DATABASE
				&& contentInitialized && plainInitialized) {
			// The page switches to the configured default storage and will be written externally
			// below.
			targetStorageType = configuredDefault;
			page.setStorageType(targetStorageType);
		}

		if (targetStorageType == ContentStorageType.DATABASE) {
			// Database storage needs no file work, and the texts are saved as columns.
			return pageRepository.save(page);
		}

		String oldBasePath = page.getFilePath();
		// Each version gets its own base path, so a new save never overwrites the files of the
		// previous version.
		String newBasePath = this.contentStorageService.buildPagePublishedBasePath(page.getId(), page.getVersion());

		String contentToWrite = null;
		// Loaded content is written as is, with null becoming empty. Unloaded content is copied
		// from the old path, and a missing path or missing stored content throws IOException
		// rather than writing an empty page.
		if (contentInitialized) {
			contentToWrite = page.getContentText() == null ? "" : page.getContentText();
		} else {
			if (oldBasePath == null) {
				throw new IOException("External page content cannot be loaded: filePath is null for pageId=" + page.getId());
			}
			contentToWrite = this.contentStorageService.loadContent(oldBasePath, targetStorageType);
			if (contentToWrite == null) {
				throw new IOException("External page content is missing for pageId=" + page.getId() + ", filePath=" + oldBasePath);
			}
		}

		String plainToWrite = null;
		// Plain text is more forgiving than content: unloaded text is read from the old path if
		// there is one, and anything missing becomes an empty string.
		if (plainInitialized) {
			plainToWrite = page.getPlainText() == null ? "" : page.getPlainText();
		} else if (oldBasePath != null) {
			plainToWrite = this.contentStorageService.loadPlainText(oldBasePath, targetStorageType);
			if (plainToWrite == null) {
				plainToWrite = "";
			}
		} else {
			plainToWrite = "";
		}

		// The texts are written externally before the row is saved, so the stored path always
		// refers to files that were written.
		this.contentStorageService.savePagePublishedContent(page.getId(), page.getVersion(), targetStorageType, contentToWrite, plainToWrite);

		page.setFilePath(newBasePath);
		// The text columns are nulled so the database row holds only the path.
		page.setContentText(null);
		page.setPlainText(null);

		// saveAndFlush writes the nulled columns immediately, before the entity is detached.
		Page saved = pageRepository.saveAndFlush(page);
		if (this.jpaEntityManager != null) {
			// Detaching stops the texts put back on the object below from being flushed into the
			// database later.
			this.jpaEntityManager.detach(saved);
		}
		// Callers get the page with its texts in memory, even though the row stores only the path.
		saved.setContentText(contentToWrite);
		saved.setPlainText(plainToWrite);
		return saved;
	}

	/**
	 * Bulk-compute shared flags for a collection of workspace item ids.
	 *
	 * <p>Loads permissions/roles/groups in bulk and computes the flags in-memory.
	 * Owner is resolved from the loaded {@link WorkspaceItem} (createdBy).</p>
	 */
	public Map<UUID, Boolean> computeSharedFlags(Collection<UUID> itemIds) {
		// Null or empty input returns an immutable empty map.
		if (itemIds == null || itemIds.isEmpty()) {
			return Collections.emptyMap();
		}

		List<UUID> uniqueIds = itemIds.stream().filter(Objects::nonNull).distinct().toList();
		if (uniqueIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// Items are loaded including deleted ones, and each item's createdBy is taken as its
		// owner.
		Map<UUID, WorkspaceItem> itemsById = findWorkspaceItemsByIds(new HashSet<>(uniqueIds), true);
		// If no item was found, the result is an empty map rather than false for each id.
		if (itemsById.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<UUID, UUID> ownerById = new HashMap<>(itemsById.size());
		for (Map.Entry<UUID, WorkspaceItem> e : itemsById.entrySet()) {
			ownerById.put(e.getKey(), e.getValue() == null ? null : e.getValue().getCreatedBy());
		}

		// Only ids that loaded count as known. The rest come back as false.
		return computeSharedFlags(uniqueIds, ownerById, itemsById.keySet());
	}

	/**
	 * Bulk-compute shared flags with an optional owner map.
	 *
	 * <p>Callers that already know the owner can pass owners here to avoid re-loading workspace items.
	 * Ids missing from the owner map are reported as not shared.</p>
	 */
	public Map<UUID, Boolean> computeSharedFlags(Collection<UUID> itemIds, Map<UUID, UUID> ownerById) {
		// Callers that already know the owners pass them here. Ids absent from the owner map are
		// reported as not shared.
		if (itemIds == null || itemIds.isEmpty()) {
			return Collections.emptyMap();
		}

		List<UUID> uniqueIds = itemIds.stream().filter(Objects::nonNull).distinct().toList();
		if (uniqueIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// A null owner map means no id is known, so every id comes back false.
		Map<UUID, UUID> owners = ownerById == null ? Collections.emptyMap() : ownerById;
		return computeSharedFlags(uniqueIds, owners, owners.keySet());
	}

	/**
	 * Shared-flag exclusion rules:
	 * <ul>
	 *   <li>Exclude permissions with access type {@code PUBLIC}</li>
	 *   <li>Exclude the owner and users or group members holding an owner role (roleType==mO)</li>
	 * </ul>
	 */
	private Map<UUID, Boolean> computeSharedFlags(List<UUID> uniqueIds, Map<UUID, UUID> ownerById, Set<UUID> knownIds) {
		// Loads live, non-PUBLIC permissions in chunks to keep IN (...) lists at most
		// SHARED_FLAGS_IN_CHUNK long.
		List<Permission> perms = new ArrayList<>();
		// Query in chunks to keep IN (...) parameter lists small.
		final int chunkSize = SHARED_FLAGS_IN_CHUNK;
		// With 1,850 ids the chunks start at indexes 0, 900 and 1,800, holding 900, 900 and 50
		// ids.
		for (int i = 0; i < uniqueIds.size(); i += chunkSize) {
			List<UUID> chunk = uniqueIds.subList(i, Math.min(i + chunkSize, uniqueIds.size()));
			// The subList view is copied into a new ArrayList before it is handed to the
			// repository.
			for (Permission p : this.permissionRepository.findByWorkspaceItemIdIn(new ArrayList<>(chunk))) {
				if (p == null || p.isDeleted()) continue;
				if (p.getAccessType() == AccessType.PUBLIC) continue;
				perms.add(p);
			}
		}
		List<Role> roles = new ArrayList<>();
		// Roles are loaded in the same chunks, keeping live ones of every type, since owner roles
		// are needed to find the owners.
		for (int i = 0; i < uniqueIds.size(); i += chunkSize) {
			List<UUID> chunk = uniqueIds.subList(i, Math.min(i + chunkSize, uniqueIds.size()));
			for (Role r : this.roleRepository.findByWorkspaceItemIdIn(new ArrayList<>(chunk))) {
				if (r == null || r.isDeleted()) continue;
				roles.add(r);
			}
		}

		// Every group referenced by a remaining permission or role is loaded once, so membership
		// checks are done in memory.
		Set<UUID> groupIds = new HashSet<>();
		for (Permission p : perms) {
			if (p.getGroupId() != null) groupIds.add(p.getGroupId());
		}
		for (Role r : roles) {
			if (r.getGroupId() != null) groupIds.add(r.getGroupId());
		}

		Map<UUID, Group> groupsById = groupIds.isEmpty()
				? Collections.emptyMap()
				: this.groupRepository.findAllById(groupIds).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(Group::getId, g -> g, (a, b) -> a));

		// Entitlements are indexed by item, and rows without an item id are dropped.
		Map<UUID, List<Permission>> permsByItem = new HashMap<>();
		for (Permission p : perms) {
			if (p.getWorkspaceItemId() == null) continue;
			permsByItem.computeIfAbsent(p.getWorkspaceItemId(), k -> new ArrayList<>()).add(p);
		}

		Map<UUID, List<Role>> rolesByItem = new HashMap<>();
		for (Role r : roles) {
			if (r.getWorkspaceItemId() == null) continue;
			rolesByItem.computeIfAbsent(r.getWorkspaceItemId(), k -> new ArrayList<>()).add(r);
		}

		Map<UUID, Boolean> out = new HashMap<>(uniqueIds.size());
		for (UUID itemId : uniqueIds) {
			// An id that is not known is reported as not shared, without any checks.
			if (!knownIds.contains(itemId)) {
				out.put(itemId, Boolean.FALSE);
				continue;
			}

			UUID owner = ownerById.get(itemId);
			List<Permission> permList = permsByItem.getOrDefault(itemId, List.of());
			List<Role> roleList = rolesByItem.getOrDefault(itemId, List.of());

			// The owners are the item's owner plus every user on an mO role and every member of a
			// group holding an mO role. Malformed member strings are skipped.
			Set<UUID> localOwners = new HashSet<>();
			if (owner != null) localOwners.add(owner);
			// Derive owner group/user ids from entitlement roles
			for (Role r : roleList) {
				if (r == null || r.getRoleType() != RoleType.mO) continue;
				if (r.getUserId() != null) localOwners.add(r.getUserId());
				if (r.getGroupId() != null) {
					Group g = groupsById.get(r.getGroupId());
					if (g != null && g.getUserIds() != null) {
						for (String s : g.getUserIds()) {
							try { localOwners.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
						}
					}
				}
			}

			// Shared means some non-PUBLIC entitlement reaches someone who is not an owner. A user
			// grant to a non-owner, a grant to a group that could not be loaded, or a grant to a
			// group with any non-owner member all count, while empty groups do not.
			boolean shared = false;

			// Permissions (exclude owner and PUBLIC)
			for (Permission p : permList) {
				// These checks repeat the filters applied while loading, so the loop stays correct
				// even when called on unfiltered lists.
				if (p == null || p.isDeleted()) continue;
				if (p.getAccessType() == AccessType.PUBLIC) continue;

				UUID uid = p.getUserId();
				if (uid != null && !localOwners.contains(uid)) {
					shared = true;
					break;
				}

				UUID gid = p.getGroupId();
				if (gid != null) {
					Group g = groupsById.get(gid);
					if (g == null) {
						shared = true;
						break;
					}
					if (g.getUserIds() != null && !g.getUserIds().isEmpty()) {
						boolean hasNonOwnerMember = false;
						for (String s : g.getUserIds()) {
							try {
								UUID member = UUID.fromString(s);
								if (!localOwners.contains(member)) {
									hasNonOwnerMember = true;
									break;
								}
							} catch (IllegalArgumentException ignored) {
							}
						}
						if (hasNonOwnerMember) {
							shared = true;
							break;
						}
					}
				}
			}

			// Roles (exclude owner + owner groups)
			if (!shared) {
				// Roles are checked only if no permission already decided the item, and mO roles
				// are skipped because their holders are owners.
				for (Role r : roleList) {
					if (r == null || r.isDeleted()) continue;
					if (r.getRoleType() == RoleType.mO) continue;

					UUID uid = r.getUserId();
					if (uid != null && !localOwners.contains(uid)) {
						shared = true;
						break;
					}
					UUID gid = r.getGroupId();
					if (gid != null) {
						Group g = groupsById.get(gid);
						if (g == null) {
							shared = true;
							break;
						}
						if (g.getUserIds() != null && !g.getUserIds().isEmpty()) {
							boolean hasNonOwnerMember = false;
							for (String s : g.getUserIds()) {
								try {
									UUID member = UUID.fromString(s);
									if (!localOwners.contains(member)) {
										hasNonOwnerMember = true;
										break;
									}
								} catch (IllegalArgumentException ignored) {
								}
							}
							if (hasNonOwnerMember) {
								shared = true;
								break;
							}
						}
					}
				}
			}

			// Every input id ends up in the result, either false or the computed value.
			out.put(itemId, shared);
		}
		return out;
	}

	/**
	 * Load workspace items by id, excluding deleted ones.
	 */
	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Set<UUID> ids) {
		// The default excludes deleted items.
		return findWorkspaceItemsByIds(ids, false);
	}

	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Set<UUID> ids, boolean includeDeleted) {
		if (ids == null || ids.isEmpty()) return Collections.emptyMap();
		// Types are detected in bulk from the hierarchy table, with per-id fallback, and then each
		// type is loaded in one batch.
		Map<UUID, ParentType> typesById = detectParentTypes(ids);
		return findWorkspaceItemsByIds(typesById, includeDeleted);
	}

	/**
	 * Load workspace entities using the subtype repositories.
	 */
	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Map<UUID, ParentType> typesById) {
		// The default excludes deleted items.
		return findWorkspaceItemsByIds(typesById, false);
	}

	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Map<UUID, ParentType> typesById, boolean includeDeleted) {
		if (typesById == null || typesById.isEmpty()) return Collections.emptyMap();

		// Groups ids by their parent type, so each subtype repository gets one findAllById call.
		Map<ParentType, List<UUID>> grouped = typesById.entrySet().stream()
				.collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

		Map<UUID, WorkspaceItem> out = new HashMap<>(typesById.size());
		List<UUID> ids;

		// Only the types listed below are loaded. Ids typed NONE get no repository call and are
		// left out of the result.
		ids = grouped.get(ParentType.WORKSPACE);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.workspaceRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.PAGE);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.pageRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.PROJECT);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.projectRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.SPRINT);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.sprintRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.MILESTONE);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.milestoneRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.PROJECTTASK);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.taskRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.FOLDER);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.folderRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.FORM);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.formRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.FLOW);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.flowRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.ASSISTANTCHAT);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.assistantChatRepository.findAllById(ids), includeDeleted);

		return out;
	}

	private <T extends WorkspaceItem> void putAllItems(Map<UUID, WorkspaceItem> out, Iterable<T> loaded, boolean includeDeleted) {
		// A null iterable, null elements and, unless requested, deleted items are skipped. Later
		// entries with the same id replace earlier ones.
		if (loaded == null) return;
		for (T it : loaded) {
			if (it == null) continue;
			if (!includeDeleted && it.isDeleted()) continue;
			out.put(it.getId(), it);
		}
	}

	/**
	 * Compute if and how an item is shared.
	 * <p>Sharing rules are derived from live entitlements (permissions + roles) and exclude PUBLIC access.
	 * The item owner is excluded.</p>
	 */
	public Map<UUID, SharingInfo> computeSharingInfo(Collection<UUID> itemIds) {
		// Like computeSharedFlags, but it also returns who the item is shared with. The
		// entitlement queries are not chunked, and groups that could not be loaded are dropped
		// instead of counting as shared.
		if (itemIds == null || itemIds.isEmpty()) {
			return Collections.emptyMap();
		}

		List<UUID> uniqueIds = itemIds.stream().filter(Objects::nonNull).distinct().toList();
		if (uniqueIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// Load items (owner source of truth)
		Map<UUID, WorkspaceItem> itemsById = findWorkspaceItemsByIds(new HashSet<>(uniqueIds), true);
		// If no item was found, the result is an empty map.
		if (itemsById.isEmpty()) {
			return Collections.emptyMap();
		}

		// Load entitlements in bulk
		List<Permission> perms = this.permissionRepository.findByWorkspaceItemIdIn(new ArrayList<>(uniqueIds)).stream()
				.filter(Objects::nonNull)
				.filter(p -> !p.isDeleted())
				.filter(p -> p.getAccessType() != AccessType.PUBLIC)
				.toList();
		// Roles of every type are kept, because owner roles are needed to find the owners.
		List<Role> roles = this.roleRepository.findByWorkspaceItemIdIn(uniqueIds).stream()
				.filter(Objects::nonNull)
				.filter(r -> !r.isDeleted())
				.toList();

		// Groups referenced by any kept permission or role are loaded in one call.
		Set<UUID> groupIds = new HashSet<>();
		for (Permission p : perms) {
			if (p.getGroupId() != null) {
				groupIds.add(p.getGroupId());
			}
		}
		for (Role r : roles) {
			if (r.getGroupId() != null) {
				groupIds.add(r.getGroupId());
			}
		}

		Map<UUID, Group> groupsById = groupIds.isEmpty()
				? Collections.emptyMap()
				: this.groupRepository.findAllById(groupIds).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(Group::getId, g -> g, (a, b) -> a));

		// Entitlements are indexed by item, and rows without an item id are skipped.
		Map<UUID, List<Permission>> permsByItem = new HashMap<>();
		for (Permission p : perms) {
			if (p.getWorkspaceItemId() == null) {
				continue;
			}
			permsByItem.computeIfAbsent(p.getWorkspaceItemId(), k -> new ArrayList<>()).add(p);
		}

		Map<UUID, List<Role>> rolesByItem = new HashMap<>();
		for (Role r : roles) {
			if (r.getWorkspaceItemId() == null) {
				continue;
			}
			rolesByItem.computeIfAbsent(r.getWorkspaceItemId(), k -> new ArrayList<>()).add(r);
		}

		Map<UUID, SharingInfo> out = new HashMap<>(uniqueIds.size());
		for (UUID itemId : uniqueIds) {
			WorkspaceItem item = itemsById.get(itemId);
			// An item that did not load gets an empty, not-shared result.
			if (item == null) {
				out.put(itemId, SharingInfo.empty());
				continue;
			}
			UUID owner = item.getCreatedBy();

			List<Permission> permList = permsByItem.getOrDefault(itemId, List.of());
			List<Role> roleList = rolesByItem.getOrDefault(itemId, List.of());
			// An item without live non-PUBLIC entitlements is reported empty without further work.
			if (permList.isEmpty() && roleList.isEmpty()) {
				out.put(itemId, SharingInfo.empty());
				continue;
			}

			// Derive "owner realm" ids from entitlement owner roles (roleType == mO)
			Set<UUID> localOwners = new HashSet<>();
			// The owners here come only from mO roles (their users and group members). The item's
			// creator is removed separately below.
			for (Role r : roleList) {
				if (r == null || r.getRoleType() != RoleType.mO) {
					continue;
				}
				if (r.getUserId() != null) localOwners.add(r.getUserId());
				if (r.getGroupId() != null) {
					Group g = groupsById.get(r.getGroupId());
					if (g != null && g.getUserIds() != null) {
						for (String s : g.getUserIds()) {
							try { localOwners.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
						}
					}
				}
			}

			// Collects every user and group named by a remaining entitlement, including owner
			// roles, before the owners are removed.
			Set<UUID> users = new HashSet<>();
			Set<UUID> groups = new HashSet<>();

			for (Permission p : permList) {
				if (p == null) continue;
				if (p.getUserId() != null) users.add(p.getUserId());
				if (p.getGroupId() != null) groups.add(p.getGroupId());
			}
			for (Role r : roleList) {
				if (r == null) continue;
				if (r.getUserId() != null) users.add(r.getUserId());
				if (r.getGroupId() != null) groups.add(r.getGroupId());
			}

			// Exclude owner
			if (owner != null) users.remove(owner);
			// Owner-role holders are removed, so only users outside the owners remain.
			users.removeAll(localOwners);

			// Exclude groups that only contain local owners
			Set<UUID> filteredGroups = new HashSet<>();
			// A group is kept only if it loaded and has at least one valid member who is neither
			// the creator nor an owner.
			for (UUID gid : groups) {
				Group g = groupsById.get(gid);
				if (g == null) continue;
				boolean hasNonOwnerMember = false;
				if (g.getUserIds() != null) {
					for (String s : g.getUserIds()) {
						try {
							UUID member = UUID.fromString(s);
							if (owner != null && owner.equals(member)) continue;
							if (localOwners.contains(member)) continue;
							hasNonOwnerMember = true;
							break;
						} catch (IllegalArgumentException ignored) {
						}
					}
				}
				if (hasNonOwnerMember) {
					filteredGroups.add(gid);
				}
			}

			// The lists are sorted id strings, so the output is stable. One outside user u1 and no
			// qualifying groups gives shared=true, [u1], [].
			boolean shared = !users.isEmpty() || !filteredGroups.isEmpty();
			out.put(itemId, new SharingInfo(shared,
					users.stream().map(UUID::toString).sorted().toList(),
					filteredGroups.stream().map(UUID::toString).sorted().toList()));
		}

		return out;
	}

	/**
	 * Sharing result per item: the flag plus sorted user and group id strings.
	 */
	public record SharingInfo(boolean shared, List<String> sharedWithUser, List<String> sharedWithGroup) {
		public static SharingInfo empty() {
			// The empty result uses immutable empty lists.
			return new SharingInfo(false, List.of(), List.of());
		}
	}

    /**
     * Restores a soft-deleted item. The flag is cleared, deletedAt reset to epoch and the version
     * bumped by one, then the item is saved, an existing hierarchy row is updated, caches are
     * evicted, the item is reindexed after commit, a restored event is published and RESTORE is
     * logged.
     */
    public <T extends WorkspaceItem> T restoreWorkspaceItem(T item, UUID userId, UUID deviceId) throws java.io.IOException {
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        // if already not deleted → nothing to do
        if (!item.isDeleted()) {
            // An item that is not deleted is returned unchanged after logging, with no version
            // bump or event.
            loggingService.logInfo("Attempt to restore an item that is not deleted: " + item.getId());
            return item;
        }

        // set flags / metadata
        item.setDeleted(false);
        // Epoch deletedAt marks the item live again, following the same convention as creates.
        item.setDeletedAt(new Date(0L));
        Long v = item.getVersion() == null ? 0L : item.getVersion();
        item.setVersion(v + 1L);
        item.setUpdatedBy(userId);

        // persist via generic method
        T updatedItem = saveWorkspaceItem(item);

        // update hierarchy as well
        hierarchyRepository.findById(updatedItem.getId()).ifPresent(hierarchyEntity -> {
            // Only an existing hierarchy row is updated. deletedSeq and the other sequence fields
            // are left as they were.
            hierarchyEntity.setDeleted(false);
            hierarchyEntity.setParentId(updatedItem.getParentId());
            hierarchyEntity.setUpdatedAt(new Date());
            saveHierarchyEntity(hierarchyEntity);
        });

        // invalidate parent type cache entry for this item
        parentTypeCache.evictParentTypeCacheFor(updatedItem.getId());

        // The top workspace is recomputed from the parent chain for the index task and the event.
        UUID topWs = findTopWorkspaceIdForItem(item);

        indexWorkspaceItemAfterCommit(updatedItem, topWs);

        // publish restored event
        publisher.publishEvent(new WorkspaceItemChangedEvent(
                updatedItem.getId(),
                updatedItem.getClass().getSimpleName(),
                "restored",
                null,
                null,
                updatedItem.getName(),
                topWs,
                userId
        ));

        // log change
        changeLogService.logChange(updatedItem, userId, deviceId, "RESTORE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);

        return updatedItem;
    }

    /**
     * The restore runs in one transaction. IO failures inside the lambdas are wrapped in
     * RuntimeException so that they escape and the whole restore rolls back.
     */
    @Transactional
    public void restoreTree(UUID itemId, UUID userId, UUID deviceId) throws java.io.IOException {
        // 1) Wiederherstelle Vorfahren (Pfad zurück zur Wurzel)
        List<HierarchyRepository.PathRow> path = hierarchyRepository.findPathToRoot(itemId, false);
        // Ancestors on the path to the root are restored first, skipping rows with no hierarchy
        // entry or an unknown type.
        for (HierarchyRepository.PathRow row : path) {
            UUID id = UUID.fromString(row.getId());
            Optional<HierarchyEntity> heOpt = hierarchyRepository.findById(id);
            if (heOpt.isEmpty()) continue;
            ParentType pt = toParentTypeOrNone(heOpt.get().getType());
            if (pt == ParentType.NONE) continue;
            findWorkspaceItemById(id, pt).ifPresent(wi -> {
                try {
                    if (wi.isDeleted()) {
                        restoreWorkspaceItem(wi, userId, deviceId);
                    }
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        // 2) Wiederherstelle Subtree unter item
        List<HierarchyRepository.PathRow> sub = hierarchyRepository.findSubtree(itemId);
        // Then every node of the subtree under the item, restoring deleted ones.
        for (HierarchyRepository.PathRow row : sub) {
            UUID id = UUID.fromString(row.getId());
            Optional<HierarchyEntity> heOpt = hierarchyRepository.findById(id);
            if (heOpt.isEmpty()) continue;
            ParentType pt = toParentTypeOrNone(heOpt.get().getType());
            if (pt == ParentType.NONE) continue;
            findWorkspaceItemById(id, pt).ifPresent(wi -> {
                try {
                    if (wi.isDeleted()) {
                        restoreWorkspaceItem(wi, userId, deviceId);
                    }
                    // Sync hierarchy parentId deterministisch mit WI
                    hierarchyRepository.findById(wi.getId()).ifPresent(h -> {
                        // The hierarchy row is synced with the entity's parent and marked live
                        // even when the entity was not deleted, so rows that drifted apart are
                        // realigned.
                        h.setParentId(wi.getParentId());
                        h.setDeleted(false);
                        h.setUpdatedAt(new Date());
                        saveHierarchyEntity(h);
                    });
                    // Cache leeren
                    parentTypeCache.evictParentTypeCacheFor(wi.getId());
                    // Both caches are evicted for each subtree node, so later lookups see the
                    // restored parent chain.
                    topWorkspaceCache.remove(wi.getId());
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Appends the item after its existing live siblings. The next order is the largest sibling
     * order plus one, or 0 when there are none: orders 0, 1 and 4 give 5. A root item gets no
     * order.
     */
    public <T extends WorkspaceItem> T createWorkspaceItemAtEnd(T item, UUID userId, UUID deviceId) throws java.io.IOException {
        UUID parentId = item.getParentId();
        if (parentId != null) {
            // Sibling orders are read by reflection, so a sibling type without getOrder() makes
            // this throw.
            int nextOrder = getChildrenFast(parentId, false).stream()
                    .mapToInt(this::getOrderSafe)
                    .max().orElse(-1) + 1;
            setOrderSafe(item, nextOrder);
        }
        return createWorkspaceItem(item, userId, deviceId);
    }

    /**
     * The parent id is captured before the delete, then the remaining live siblings are
     * renumbered.
     */
    public <T extends WorkspaceItem> T deleteWorkspaceItemWithReorder(T item, UUID userId, UUID deviceId) throws java.io.IOException {
        UUID parentId = item.getParentId();
        T deleted = deleteWorkspaceItem(item, userId, deviceId);
        if (parentId != null) {
            normalizeChildrenOrder(parentId, userId, deviceId);
        }
        return deleted;
    }

    /**
     * Renumbers live children as 0, 1, 2 and so on, after sorting by current order and then
     * createdAt, with null createdAt last. Only children whose order changes are updated: orders
     * 0, 2 and 5 become 0, 1 and 2 with two updates.
     */
    public void normalizeChildrenOrder(UUID parentId, UUID userId, UUID deviceId) throws java.io.IOException {
        if (parentId == null) return;
        // Uses getChildren, which leaves out milestones, workspaces and assistant chats.
        List<WorkspaceItem> children = getChildren(parentId, false);
        if (children.isEmpty()) return;
        // stabile Basis-Sortierung: order, createdAt
        children.sort(Comparator.comparingInt((WorkspaceItem w) -> getOrderSafe(w))
                .thenComparing(WorkspaceItem::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())));
        // A null device id is replaced by one resolved from null.
        UUID devId = deviceId != null ? deviceId : resolveDeviceId(null);
        for (int i = 0; i < children.size(); i++) {
            WorkspaceItem child = children.get(i);
            if (getOrderSafe(child) != i) {
                setOrderSafe(child, i);
                // Each changed child goes through the full update, so it gets a version bump, a
                // change-log entry and an event.
                updateWorkspaceItem(child, userId, devId);
            }
        }
    }

    /**
     * Chooses the attachment file name during sync. The current local name is kept when local
     * bytes exist, or when the record is LOCAL and the named file is still on disk. Otherwise the
     * incoming name is used.
     */
    private String resolveLocalAttachmentFileName(Attachment attachment, String incomingFileName, boolean preserveLocalBytes) {
        if (attachment == null) {
            return incomingFileName;
        }
        // A non-LOCAL record without local bytes simply takes the incoming name.
        if (!preserveLocalBytes && attachment.getStorageType() != FileStorageType.LOCAL) {
            return incomingFileName;
        }

        String currentFileName = attachment.getFileName();
        if (currentFileName == null || currentFileName.isBlank()) {
            return incomingFileName;
        }
        // The same name, or no current name, means there is nothing to keep.
        if (Objects.equals(currentFileName, incomingFileName)) {
            return incomingFileName;
        }
        if (!preserveLocalBytes && !localAttachmentFileExists(attachment.getStoragePath(), currentFileName)) {
            return incomingFileName;
        }
        return currentFileName;
    }

    /**
     * True only for a non-blank file name that resolves to a regular file directly inside the
     * storage root.
     */
    private boolean hasLocalAttachmentFile(Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        String currentFileName = attachment.getFileName();
        if (currentFileName == null || currentFileName.isBlank()) {
            return false;
        }
        return localAttachmentFileExists(attachment.getStoragePath(), currentFileName);
    }

    /**
     * The local path always comes from the configured storage location, made absolute and
     * normalized. It is never taken from the payload, and it becomes null when nothing is
     * configured.
     */
    private void setLocalAttachmentStoragePath(Attachment attachment) {
        String base = externalConfig != null ? externalConfig.getFileStorageLocation() : null;
        if (base != null && !base.isBlank()) {
            attachment.setStoragePath(Path.of(base).toAbsolutePath().normalize().toString());
        } else {
            attachment.setStoragePath(null);
        }
    }

    /**
     * Checks that a file exists directly inside the storage root. A blank record path falls back
     * to the configured location, and no base or a blank name gives false.
     */
    private boolean localAttachmentFileExists(String storagePath, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }

        String base = storagePath;
        if (base == null || base.isBlank()) {
            base = externalConfig != null ? externalConfig.getFileStorageLocation() : null;
        }
        if (base == null || base.isBlank()) {
            return false;
        }

        try {
            // The root is made absolute and normalized, so the containment check below compares
            // like with like.
            Path root = Path.of(base).toAbsolutePath().normalize();
            // only the bare file name is used, so the file must lie directly inside the storage root
            Path safeName = Path.of(fileName).getFileName();
            // A name with no file-name part, such as an empty path, cannot match a file.
            if (safeName == null) {
                return false;
            }
            // The resolved file must lie inside the root and be a regular file. Any path error
            // gives false.
            Path localFile = root.resolve(safeName).normalize();
            return localFile.startsWith(root) && Files.isRegularFile(localFile);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A blank incoming email is ignored. A user without an email takes the incoming one, through
     * the collision rule for desktop creates.
     */
    private void applyUserEmailFromSync(User user, String incomingEmail, UUID userId) {
        if (user == null || incomingEmail == null || incomingEmail.isBlank()) {
            return;
        }

        String currentEmail = user.getEmail();
        if (currentEmail == null || currentEmail.isBlank()) {
            user.setEmail(resolveUserEmailForSyncCreate(userId, incomingEmail));
            return;
        }
        // Emails differing only in case count as equal, so nothing changes.
        if (currentEmail.equalsIgnoreCase(incomingEmail)) {
            return;
        }
        // An email carrying the "@@" marker is kept, so a later sync does not bring back the
        // address that collided.
        if (isDesktopSyntheticEmail(currentEmail)) {
            loggingService.logInfo("Desktop sync: preserving server-scoped local user email '" + currentEmail
                    + "' for user " + userId + " instead of applying incoming email '" + incomingEmail + "'");
            return;
        }

        // Otherwise the incoming email replaces the current one.
        user.setEmail(incomingEmail);
    }

    private String resolveUserEmailForSyncCreate(UUID userId, String incomingEmail) {
        if (incomingEmail == null || incomingEmail.isBlank()) {
            return incomingEmail;
        }
        if (!ChangeLogService.isLocalOnlyContext()) {
            return incomingEmail;
        }

        // The owner of the email is looked up. If it is free, or already belongs to this user, the
        // email is kept as is.
        Optional<User> existing = userRepository.findByEmail(incomingEmail);
        if (existing.isEmpty()) {
            return incomingEmail;
        }

        UUID existingId = existing.get().getId();
        if (existingId != null && existingId.equals(userId)) {
            return incomingEmail;
        }

        // A null user id falls back to a random UUID, so the suffix is still unique.
        String syntheticEmail = incomingEmail + "@@" + (userId != null ? userId : UUID.randomUUID());
        loggingService.logInfo("Desktop sync: using server-scoped synthetic email '" + syntheticEmail
                + "' for user " + userId + " because email '" + incomingEmail + "' already belongs to user " + existingId);
        return syntheticEmail;
    }

    /**
     * Recognizes the "@@" marker added by resolveUserEmailForSyncCreate.
     */
    private boolean isDesktopSyntheticEmail(String email) {
        return email != null && email.contains("@@");
    }



















}
