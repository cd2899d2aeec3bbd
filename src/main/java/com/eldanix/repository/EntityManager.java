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

@Service
public class EntityManager {
    /**
     * Holds per-thread hints for the sync request running on this thread. It starts as an empty
     * set so reads never see null.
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
     * Unknown fields in the payload are ignored instead of failing the read.
     */
    private <T> T readSyncPayload(String data, Class<T> type) throws IOException {
        return objectMapper.readerFor(type)
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(data);
    }

    /**
     * Fills the given object in place; fields absent from data keep their current values.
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
        // A null candidate reaches the resolver as null, not as the text "null".
        return deviceIdResolver.resolve(candidate == null ? null : candidate.toString());
    }

    /**
     * Provides per-item sync bootstrap ACL skip hints for the current sync request thread.
     */
    public void setSyncAclBootstrapSkipItems(Set<UUID> itemIds) {
        // Null and empty input both leave the thread with an empty set.
        if (itemIds == null || itemIds.isEmpty()) {
            syncAclBootstrapSkipItems.set(Collections.emptySet());
            return;
        }
        // Copied so that later changes to the caller's set do not alter the hints.
        syncAclBootstrapSkipItems.set(new HashSet<>(itemIds));
    }

    /**
     * Clears current thread-local sync ACL bootstrap hints.
     */
    public void clearSyncAclBootstrapSkipItems() {
        // Uses remove() rather than setting an empty set, so a pooled thread does not carry one
        // request's hints into the next.
        syncAclBootstrapSkipItems.remove();
    }

    /**
     * Builds default `additional_data` for new entities.
     * Только SEO/аналитика; без `locked`.
     */
    private String buildDefaultAdditionalData(WorkspaceItem item) {
        // Any failure while building falls back to "{}", so creation never fails at this step.
        try {
            com.fasterxml.jackson.databind.node.ObjectNode root = objectMapper.createObjectNode();

            com.fasterxml.jackson.databind.node.ObjectNode seo = root.putObject("seo");
            seo.putNull("title");
            seo.putNull("description");
            seo.putNull("image");
            seo.put("auto", true);          // флаг авто-SEO
            // Uses the configured domain, or a placeholder when the config or the domain is
            // missing.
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

            return objectMapper.writeValueAsString(root);
        } catch (Exception e) {
            return "{}";
        }
    }

    // Caches — use UUID to be consistent with WorkspaceItem.id
    private final Map<UUID, UUID> topWorkspaceCache = new ConcurrentHashMap<>();
    private static final int SHARED_FLAGS_IN_CHUNK = 900;

    // --- Cache management ---
    public ParentType detectParentType(UUID itemId) {
        return parentTypeCache.detectParentType(itemId);
    }

    /**
     * The parent type is the class simple name upper-cased; for example, Folder gives FOLDER. A
     * class with no matching ParentType constant is skipped rather than failing the load.
     */
    public void rememberLoaded(WorkspaceItem item) {
        if (item == null || item.getId() == null) return;

        WorkspaceItemReadCache.prime(item);

        try {
            parentTypeCache.rememberType(
                    item.getId(),
                    ParentType.valueOf(item.getClass().getSimpleName().toUpperCase(Locale.ROOT))
            );
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Null, blank or unknown text maps to NONE instead of throwing. " folder " is trimmed and
     * looked up as FOLDER.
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
        // Fills only the fields the client left null, so values sent in are kept. A Workspace is
        // forced to be a root first, so any parentId or parentType the client sent for it is
        // discarded.
        if (wi == null) {
            return;
        }

        // Workspace должен быть root
        if (wi instanceof Workspace) {
            wi.setParentId(null);
            wi.setParentType(ParentType.NONE);

            if (wi.getRootId() == null) {
                wi.setRootId(wi.getId());
            }
        }

        // rootId по умолчанию = id самого объекта
        if (wi.getRootId() == null) {
            // For a non-Workspace item without a rootId, its own id is used; no parent chain is
            // walked here.
            wi.setRootId(wi.getId());
        }

        // Если клиент не прислал эти поля — ставим владельца sync
        if (wi.getCreatedBy() == null) {
            wi.setCreatedBy(syncUserId);
        }

        if (wi.getUpdatedBy() == null) {
            wi.setUpdatedBy(syncUserId);
        }

        // parentType по умолчанию NONE
        if (wi.getParentType() == null) {
            wi.setParentType(ParentType.NONE);
        }

        // для активного объекта ставим epoch date
        if (wi.getDeletedAt() == null) {
            // The epoch date marks an item as not deleted, matching what the create methods store.
            wi.setDeletedAt(new Date(0));
        }
    }

    /**
     * Saves a Workspace entity to the database.
     */
    public void saveWorkspace(Workspace item) {
        // The parameter is already typed as Workspace, so this check only skips a null item, which
        // is silently ignored.
        if (item instanceof Workspace) {
            workspaceRepository.save(item);
        }
    }

    public boolean reserveWorkspaceStorage(UUID workspaceId, long bytes, long limitBytes) {
        // When there is nothing to reserve, the call counts as success without touching the
        // repository.
        if (workspaceId == null || bytes <= 0L) {
            return true;
        }
        // Succeeds only if the repository reports at least one changed row; the limit check is
        // left to the repository.
        return workspaceRepository.reserveStorage(workspaceId, bytes, limitBytes) > 0;
    }

    /**
     * Generic save by concrete entity type.
     */
    private <T extends WorkspaceItem> T saveWorkspaceItem(T item) throws IOException {
        // Checks run in this order and the first match wins. A Page goes through savePage rather
        // than straight to its repository. Any other type throws.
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
        return findTopWorkspaceIdForItem(item, new java.util.HashSet<>());
    }

    /**
     * Walks parent links upward and caches each item's answer. path holds the ids already seen in
     * this walk. On a repeat, the revisited item's own id is returned and every item in between
     * caches that value. Example: A→B→A returns A, and both A and B cache A.
     */
    private UUID findTopWorkspaceIdForItem(WorkspaceItem item, java.util.Set<UUID> path) {
        UUID cached = topWorkspaceCache.get(item.getId());
        if (cached != null) return cached;

        if (!path.add(item.getId())) {
            loggingService.logInfo("[HIERARCHY] cycle: " + path);
            return item.getId();
        }

        if (item instanceof Workspace) {
            topWorkspaceCache.put(item.getId(), item.getId());
            return item.getId();
        }

        // With no parent id, or a parent type of NONE, the item is its own top.
        if (item.getParentId() == null || item.getParentType() == ParentType.NONE) {
            topWorkspaceCache.put(item.getId(), item.getId());
            return item.getId();
        }

        Optional<? extends WorkspaceItem> parentOpt =
                findWorkspaceItemById(item.getParentId(), item.getParentType());

        // If the parent cannot be loaded, this item becomes its own top, the same as a root.
        UUID top = parentOpt
                .map(p -> findTopWorkspaceIdForItem(p, path))
                .orElse(item.getId()); // self-root

        topWorkspaceCache.put(item.getId(), top);
        return top;
    }


    /**
     * Rule for server-side create: a root gets parentType NONE, and a set parentId must come with
     * a real parentType or this throws.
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
     * Always assigns a new random id; any id sent in is evicted from the top workspace cache and
     * then replaced. Version starts at 0 and deletedAt at the epoch, which marks an active item.
     */
    public <T extends WorkspaceItem> T createWorkspaceItem(
            T item, UUID userId, UUID deviceId
    ) throws IOException {
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        item.setId(UUID.randomUUID());
        item.setCreatedAt(new Date());
        item.setUpdatedAt(new Date());
        item.setVersion(0L);
        item.setDeleted(false);
        item.setDeletedAt(new Date(0));

        // ✅ владелец и последний редактор
        item.setCreatedBy(userId);
        item.setUpdatedBy(userId);

        // ✅ parentType для ROOT объектов
        if (item.getParentId() == null) {
            item.setParentType(ParentType.NONE);
        } else if (item.getParentType() == null || item.getParentType() == ParentType.NONE) {
            throw new IllegalArgumentException(
                    "parentType is null/NONE but parentId is set: " + item.getParentId()
            );
        }

        // Computed before the save from the parent chain. For a root item this is the new id
        // itself.
        UUID topWsId = findTopWorkspaceIdForItem(item);
        item.setRootId(topWsId);
        String entityName;
        // The name falls back to a non-blank Page title, then to "Unnamed Item". A non-blank name
        // sent in always wins.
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

        T savedItem = saveWorkspaceItem(item);

        loggingService.logInfo("Created WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // Rechecks the name on the saved instance, because save may return a different object from
        // the one passed in.
        if (savedItem.getName() != null && !savedItem.getName().trim().isEmpty()) {
            entityName = savedItem.getName();
        } else {
            savedItem.setName(entityName);
        }

        HierarchyEntity hierarchyEntity = new HierarchyEntity();
        hierarchyEntity.setId(savedItem.getId());
        hierarchyEntity.setName(entityName);
        hierarchyEntity.setParentId(savedItem.getParentId());
        hierarchyEntity.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));
        hierarchyEntity.setAdditionalData(buildDefaultAdditionalData(savedItem));
        hierarchyEntity.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : new Date());
        hierarchyEntity.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : new Date());
        hierarchyEntity.setDeleted(savedItem.isDeleted());

        // The same seq goes into createdSeq, updatedSeq and the CREATE change log entry, so the
        // three can be matched.
        long seq = changeLogSeqService.nextSeq();
        hierarchyEntity.setCreatedSeq(seq);
        hierarchyEntity.setUpdatedSeq(seq);

        saveHierarchyEntity(hierarchyEntity);

        changeLogService.logChangeWithSeq(savedItem, userId, deviceId, "CREATE", 0L, seq);

        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());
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
        // Same steps as createWorkspaceItem, except the id is the one the caller passes in rather
        // than a random one.
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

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

        UUID topWsId = findTopWorkspaceIdForItem(item);
        item.setRootId(topWsId);
        String entityName;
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

        T savedItem = saveWorkspaceItem(item);

        loggingService.logInfo("Created WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // === hierarchy ===
        if (savedItem.getName() != null && !savedItem.getName().trim().isEmpty()) {
            entityName = savedItem.getName();
        } else {
            savedItem.setName(entityName);
        }

        HierarchyEntity hierarchyEntity = new HierarchyEntity();
        hierarchyEntity.setId(savedItem.getId());
        hierarchyEntity.setName(entityName);
        hierarchyEntity.setParentId(savedItem.getParentId());
        hierarchyEntity.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));
        hierarchyEntity.setAdditionalData(buildDefaultAdditionalData(savedItem));
        hierarchyEntity.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : new Date());
        hierarchyEntity.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : new Date());
        hierarchyEntity.setDeleted(savedItem.isDeleted());

        long seq = changeLogSeqService.nextSeq();
        hierarchyEntity.setCreatedSeq(seq);
        hierarchyEntity.setUpdatedSeq(seq);

        saveHierarchyEntity(hierarchyEntity);

        // === change log ===
        changeLogService.logChangeWithSeq(savedItem, userId, deviceId, "CREATE", 0L, seq);

        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());
        indexWorkspaceItemAfterCommit(savedItem, topWsId);

        return savedItem;
    }

    /**
     * Upsert path. It keeps a client-supplied id, timestamps and version and only fills in what is
     * missing. Unlike the other create methods, it does not check parentId against parentType. The
     * change is logged as UPDATE with the item's own version.
     */
    public <T extends WorkspaceItem> T createWorkspaceItemDesktop(T item, UUID userId, UUID deviceId) throws IOException {
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        // One sequence number is taken before any change, and the hierarchy row and the change log
        // entry share it.
        long seq = changeLogSeqService.nextSeq();

        if (item.getId() == null) {
            item.setId(UUID.randomUUID());
        }
        if (item.getCreatedAt() == null) {
            item.setCreatedAt(new Date());
        }
        if (item.getUpdatedAt() == null) {
            item.setUpdatedAt(new Date());
        }
        if (item.getVersion() == null) {
            item.setVersion(0L);
        }

        // владелец / редактор
        item.setCreatedBy(userId);
        item.setUpdatedBy(userId);

        // служебные поля
        UUID topWsId = findTopWorkspaceIdForItem(item);
        item.setRootId(topWsId);

        // A non-public item never keeps a publicRootId.
        if (!item.isPublic()) {
            item.setPublicRootId(null);
        }

        String entityName = item.getName();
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
        // Active rows get the epoch date as deletedAt. A deleted item without its own date gets
        // the current time.
        he.setDeletedAt(savedItem.isDeleted()
                ? (savedItem.getDeletedAt() != null ? savedItem.getDeletedAt() : new Date())
                : new Date(0));
        // A createdSeq of 0 means the row is new here, so an existing row keeps its first sequence
        // number.
        if (he.getCreatedSeq() == 0L) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        // deletedSeq is set only for deleted items; a later non-deleted save leaves the old value
        // in place.
        if (savedItem.isDeleted()) {
            he.setDeletedSeq(seq);
        }

        saveHierarchyEntity(he);

        // invalidate caches
        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());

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
     * Version goes up by one per call, with null counted as 0, so the first update stores 1.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItem(
            T item, UUID userId, UUID deviceId
    ) throws IOException {
        if (item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        item.setUpdatedAt(new java.util.Date());
        Long v = (item.getVersion() == null) ? 0L : item.getVersion();
        item.setVersion(v + 1);
        item.setDeleted(item.isDeleted());
        // последний редактор
        item.setUpdatedBy(userId);

        UUID topWs = findTopWorkspaceIdForItem(item);
        item.setRootId(topWs);

        var updatedItem = saveWorkspaceItem(item);

        // The hierarchy row is updated only if it already exists. Only name, parentId and
        // updatedAt change, and no sequence number is taken.
        hierarchyRepository.findById(item.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setName(item.getName());
            hierarchyEntity.setParentId(item.getParentId());
            hierarchyEntity.setUpdatedAt(new java.util.Date());
            saveHierarchyEntity(hierarchyEntity);
        });

        changeLogService.logChange(updatedItem, userId, deviceId, "UPDATE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);

        loggingService.logInfo("Updated WorkspaceItem: id=" + updatedItem.getId()
                + ", type=" + updatedItem.getClass().getSimpleName()
                + ", name=" + updatedItem.getName());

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
}
