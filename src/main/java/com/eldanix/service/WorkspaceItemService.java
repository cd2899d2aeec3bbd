/*
 * Reads, saves, soft-deletes, restores and publishes a tree of workspace items whose nodes are
 * kept in separate per-type repositories and linked by parent id. Reads collect a node's children
 * from each type repository in turn, and either keep children the user may VIEW in nested form or
 * flatten the whole tree into a pre-order list of metadata entries carrying each node's
 * permissions and groups. Soft delete walks the subtree, stamping each item and the comments,
 * attachments and reactions keyed by its id and upper-cased class name with one deletedAt per
 * item. Restore walks the subtree again and revives those related records only when their
 * deletedAt lies within a few seconds of their item's, then revives subtree attachments in one
 * bulk call around the root's deletedAt. Publishing and unpublishing change the public flags of a
 * single item, and unpublishing also drops its public VIEW permissions.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentReaction;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Group;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.model.WorkspaceItemMeta;
import com.eldanix.model.WorkspaceItemMetaH;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentReactionRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FlowRepository;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.FormRepository;
import com.eldanix.repository.MilestoneRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.SprintRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; every collaborator is final and set in the constructor except the optional
 * event publisher, which Spring injects into the field afterwards.
 */
@Service
public class WorkspaceItemService {

    private final LoggingService loggingService;
    private final PageRepository pageRepository;
    private final FolderRepository folderRepository;
    private final FormRepository formRepository;
    private final FlowRepository flowRepository;
    private final ProjectRepository projectRepository;
    private final SprintRepository sprintRepository;
    private final MilestoneRepository milestoneRepository;
    private final TaskRepository taskRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserWorkspaceMembershipRepository userWorkspaceMembershipRepository;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final CommentRepository commentRepository;
    private final AttachmentRepository attachmentRepository;
    private final CommentReactionRepository reactionRepository;

    /**
     * Optional: when present, an event with the ids of soft-deleted
     * attachments is published. If absent, soft-delete still succeeds.
     */
    @Autowired(required = false)
    private ApplicationEventPublisher eventPublisher;

    /**
     * Constructor injection of all repositories and managers; the parameter order differs from the
     * field order, so match by name when adding a dependency.
     */
    public WorkspaceItemService(LoggingService loggingService,
                                PageRepository pageRepository,
                                FolderRepository folderRepository,
                                FormRepository formRepository,
                                ProjectRepository projectRepository,
                                SprintRepository sprintRepository,
                                MilestoneRepository milestoneRepository,
                                TaskRepository taskRepository,
                                WorkspaceRepository workspaceRepository,
                                UserWorkspaceMembershipRepository userWorkspaceMembershipRepository,
                                AccessManager accessManager,
                                EntityManager entityManager,
                                CommentRepository commentRepository,
                                AttachmentRepository attachmentRepository,
                                CommentReactionRepository reactionRepository,
                                FlowRepository flowRepository) {
        this.loggingService = loggingService;
        this.pageRepository = pageRepository;
        this.folderRepository = folderRepository;
        this.formRepository = formRepository;
        this.projectRepository = projectRepository;
        this.sprintRepository = sprintRepository;
        this.milestoneRepository = milestoneRepository;
        this.taskRepository = taskRepository;
        this.workspaceRepository = workspaceRepository;
        this.userWorkspaceMembershipRepository = userWorkspaceMembershipRepository;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.commentRepository = commentRepository;
        this.attachmentRepository = attachmentRepository;
        this.reactionRepository = reactionRepository;
        this.flowRepository = flowRepository;
    }

    /**
     * Entry point for the nested view: the root is loaded by id and only its descendants are
     * access-checked, so a caller that may not view the root still gets it back.
     */
    public WorkspaceItem buildAccessibleHierarchy(UUID rootId, String userId) {
        WorkspaceItem root = findWorkspaceItemById(rootId);
        // findWorkspaceItemById yields null rather than throwing when the id is unknown, hence
        // this explicit check.
        if (root == null) {
            throw new RuntimeException("Root WorkspaceItem not found");
        }
        return buildHierarchyRecursively(root, userId);
    }

    /**
     * Depth-first: a child that fails the VIEW check is skipped together with its whole subtree,
     * even if the user could view deeper nodes.
     */
    private WorkspaceItem buildHierarchyRecursively(WorkspaceItem root, String userId) {
        List<WorkspaceItem> children = getChildren(root.getId());
        List<WorkspaceItem> accessibleChildren = new ArrayList<>();

        for (WorkspaceItem child : children) {
            if (accessManager.hasPermission(userId, child.getId(), AccessRight.VIEW)) {
                WorkspaceItem childHierarchy = buildHierarchyRecursively(child, userId);
                accessibleChildren.add(childHierarchy);
            }
        }

        // Replaces the root's children in place with only the permitted ones, so the object passed
        // in is changed as well as returned.
        root.setChildren(accessibleChildren);
        return root;
    }

    /**
     * Children come back grouped by repository in this order (pages, folders, forms, flows,
     * projects, sprints, tasks) with no sorting and no deleted filter.
     */
    public List<WorkspaceItem> getChildren(UUID parentId) {
        List<WorkspaceItem> children = new ArrayList<>();
        try {
            children.addAll(pageRepository.findByParentId(parentId));
            children.addAll(folderRepository.findByParentId(parentId));
            children.addAll(formRepository.findByParentId(parentId));
            children.addAll(flowRepository.findByParentId(parentId));
            children.addAll(projectRepository.findByParentId(parentId));
            children.addAll(sprintRepository.findByParentId(parentId));
            children.addAll(taskRepository.findByParentId(parentId));
            return children;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error fetching children for parent ID: " + parentId, e);
        }
    }

    /**
     * Returns an empty list at once for a null or empty type list, without touching any
     * repository.
     */
    public List<WorkspaceItem> getChildrenByTypes(UUID parentId, List<String> entityTypes) {
        List<WorkspaceItem> result = new ArrayList<>();
        if (entityTypes == null || entityTypes.isEmpty()) return result;
        try {
            for (String et : entityTypes) {
                // Type names match case-insensitively, and "TASK" and "PROJECTTASK" both read
                // tasks; listing a type twice, such as ["page", "PAGE"], adds its children twice.
                switch (et.toUpperCase()) {
                    case "PAGE" -> result.addAll(pageRepository.findByParentId(parentId));
                    case "FOLDER" -> result.addAll(folderRepository.findByParentId(parentId));
                    case "FORM" -> result.addAll(formRepository.findByParentId(parentId));
                    case "FLOW" -> result.addAll(flowRepository.findByParentId(parentId));
                    case "PROJECT" -> result.addAll(projectRepository.findByParentId(parentId));
                    case "SPRINT" -> result.addAll(sprintRepository.findByParentId(parentId));
                    case "MILESTONE" -> result.addAll(milestoneRepository.findByParentId(parentId));
                    case "PROJECTTASK", "TASK" -> result.addAll(taskRepository.findByParentId(parentId));
                    // Unknown names are only logged, so a misspelt type quietly contributes
                    // nothing instead of failing the call.
                    default -> loggingService.logInfo("Unknown entity type: " + et);
                }
            }
            // Newest first by createdAt; a child with a null createdAt makes the comparator throw,
            // which lands in the catch below.
            result.sort(Comparator.comparing(WorkspaceItem::getCreatedAt).reversed());
            return result;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error fetching children by types for parent ID: " + parentId, e);
        }
    }

    /**
     * Overload with a deleted filter: "onlyDeleted" and "onlyActive" (any case) narrow the query,
     * while null or any other text falls through to the unfiltered findAllByParentId queries.
     */
    public List<WorkspaceItem> getChildren(UUID parentId, String deletedFilter) {
        List<WorkspaceItem> children = new ArrayList<>();
        try {
            boolean onlyDeleted = "onlyDeleted".equalsIgnoreCase(deletedFilter);
            boolean onlyActive = "onlyActive".equalsIgnoreCase(deletedFilter);

            // pageRepository
            if (onlyDeleted) {
                children.addAll(pageRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(pageRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(pageRepository.findAllByParentId(parentId));
            }

            // flowRepository
            if (onlyDeleted) {
                children.addAll(flowRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(flowRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(flowRepository.findAllByParentId(parentId));
            }

            // Folders are read third here, after pages and flows, so the combined order differs
            // from the one-argument getChildren.
            if (onlyDeleted) {
                children.addAll(folderRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(folderRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(folderRepository.findAllByParentId(parentId));
            }

            // formRepository
            if (onlyDeleted) {
                children.addAll(formRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(formRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(formRepository.findAllByParentId(parentId));
            }

            // projectRepository
            if (onlyDeleted) {
                children.addAll(projectRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(projectRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(projectRepository.findAllByParentId(parentId));
            }

            // sprintRepository
            if (onlyDeleted) {
                children.addAll(sprintRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(sprintRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(sprintRepository.findAllByParentId(parentId));
            }

            // milestoneRepository
            if (onlyDeleted) {
                // Unlike the one-argument overload, this one includes milestones.
                children.addAll(milestoneRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(milestoneRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(milestoneRepository.findAllByParentId(parentId));
            }

            // taskRepository
            if (onlyDeleted) {
                children.addAll(taskRepository.findByParentIdAndDeletedTrue(parentId));
            } else if (onlyActive) {
                children.addAll(taskRepository.findByParentIdAndDeletedFalse(parentId));
            } else {
                children.addAll(taskRepository.findAllByParentId(parentId));
            }

            // Lists are concatenated per type in the order above with no sort; callers that need
            // ordering must sort themselves.
            return children;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error fetching children for parent ID: " + parentId, e);
        }
    }

    /**
     * Single lookup done through the batch loader by wrapping the id in a one-element set.
     */
    public WorkspaceItem findWorkspaceItemById(UUID id) {
        // Ищем одну сущность через EntityManager.findWorkspaceItemsByIds
        Map<UUID, WorkspaceItem> map = entityManager.findWorkspaceItemsByIds(Collections.singleton(id),true);
        return map.get(id); // будет null, если не нашли
    }

    public void saveHierarchy(WorkspaceItem root) {
        saveWorkspaceItemRecursively(root);
    }

    /**
     * Pre-order save: the item is written before its children, so a parent row already exists when
     * each child is stored.
     */
    private void saveWorkspaceItemRecursively(WorkspaceItem item) {
        // 1. Убедимся, что ID назначен перед сохранением
        if (item.getId() == null) {
            // A missing id is generated here before saving; the generated id is not pushed into
            // the children's parent links by this method.
            item.setId(UUID.randomUUID());
        }

        // 2. Сохраняем текущий элемент в соответствующем репозитории
        if (item instanceof Page) {
            pageRepository.save((Page) item);
        } else if (item instanceof Folder) {
            folderRepository.save((Folder) item);
        } else if (item instanceof Form) {
            formRepository.save((Form) item);
        } else if (item instanceof Flow) {
            flowRepository.save((Flow) item);
        } else if (item instanceof Project) {
            projectRepository.save((Project) item);
        } else if (item instanceof Sprint) {
            sprintRepository.save((Sprint) item);
        } else if (item instanceof Milestone) {
            milestoneRepository.save((Milestone) item);
        } else if (item instanceof ProjectTask) {
            taskRepository.save((ProjectTask) item);
        }

        // 3. Рекурсивно сохраняем все дочерние элементы
        for (WorkspaceItem child : item.getChildren()) {
            saveWorkspaceItemRecursively(child);
        }
    }

    /**
     * Scans every workspace and every project, whatever their place in the tree, keeping those the
     * user may VIEW; workspaces come first, then projects.
     */
    public List<WorkspaceItem> getAccessibleRootItems(String userId) {
        List<WorkspaceItem> rootItems = new ArrayList<>();

        // Проверяем доступ к Workspace
        List<Workspace> workspaces = workspaceRepository.findAll();
        for (Workspace workspace : workspaces) {
            // Проверяем доступ пользователя к рабочему пространству
            if (accessManager.hasPermission(userId, workspace.getId(), AccessRight.VIEW)) {
                rootItems.add(workspace);
            }
        }

        // Проверяем доступ к Project
        List<Project> projects = projectRepository.findAll();
        for (Project project : projects) {
            // Проверяем доступ пользователя к проекту
            if (accessManager.hasPermission(userId, project.getId(), AccessRight.VIEW)) {
                rootItems.add(project);
            }
        }

        return rootItems;
    }

    /**
     * Batch download that keeps the caller's order: for ids [A, B, A] where B is unreadable, the
     * result is [A, A].
     */
    public List<WorkspaceItem> downloadItems(List<UUID> itemIds, UUID userId) {
        try {
            // Null or empty input returns an immutable empty list before any database call.
            if (itemIds == null || itemIds.isEmpty()) {
                return List.of();
            }

            // Батч-загрузка всех элементов разом
            Map<UUID, WorkspaceItem> loaded = entityManager.findWorkspaceItemsByIds(new HashSet<>(itemIds), true);

            // Восстанавливаем исходный порядок
            List<WorkspaceItem> result = new ArrayList<>(itemIds.size());
            for (UUID id : itemIds) {
                WorkspaceItem wi = loaded.get(id);
                // Ids that were not found and items without VIEW are dropped silently; a null
                // userId throws here and is rethrown by the catch.
                if (wi != null && accessManager.hasPermission(userId.toString(), wi.getId(), AccessRight.VIEW)) {
                    result.add(wi);
                }
            }

            loggingService.logInfo("Downloaded " + result.size() + " items for user: " + userId);
            return result;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error downloading items: " + e.getMessage(), e);
        }
    }

    /**
     * Older flat builder: the workspace node itself is not in the result, only its descendants in
     * pre-order, each with its permissions and groups.
     */
    public List<WorkspaceItemMeta> buildMetaTreeOld(UUID workspaceId, String userId) {
        try {
            loggingService.logInfo("Building meta-tree for workspace: " + workspaceId);
            List<WorkspaceItem> rootItems = entityManager.getChildren(workspaceId);
            List<WorkspaceItemMeta> metaTree = new ArrayList<>();

            // Each root child costs two access-manager calls for permissions and groups, then a
            // full recursive descent.
            for (WorkspaceItem rootItem : rootItems) {
                // Fetch permissions and groups for the root item
                List<Permission> permissions = accessManager.getPermissionsForItem(rootItem.getId());
                List<Group> groups = accessManager.getGroupsForPermissions(permissions);

                // Add rootItem to meta-tree
                WorkspaceItemMeta rootMeta = new WorkspaceItemMeta(rootItem, permissions, groups);
                metaTree.add(rootMeta);

                // Recursively build the full tree for children and add them to metaTree directly
                buildFullTreeRecursivelyOld(rootItem.getId(), rootItem.getParentType(), metaTree);
            }

            loggingService.logInfo("Meta-tree built successfully for workspace: " + workspaceId);
            return metaTree;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error building meta-tree for workspace: " + workspaceId, e);
        }
    }

    /**
     * Appends each child before descending into it, so every parent precedes its subtree in the
     * flat list.
     */
    private void buildFullTreeRecursivelyOld(UUID parentId, ParentType parentType, List<WorkspaceItemMeta> metaTree) {
        // Fetch all children of the current parent
        List<WorkspaceItem> children = entityManager.getChildren(parentId);

        for (WorkspaceItem child : children) {
            // Fetch permissions and groups for the child item
            List<Permission> permissions = accessManager.getPermissionsForItem(child.getId());
            List<Group> groups = accessManager.getGroupsForPermissions(permissions);

            // Add child to metaTree
            WorkspaceItemMeta meta = new WorkspaceItemMeta(child, permissions, groups);
            metaTree.add(meta);

            // A child with no parent id or parent type is still listed but its descendants are not
            // read.
            if (child.getParentId() == null || child.getParentType() == null) continue;

            // Recursively build tree for this child's children
            buildFullTreeRecursivelyOld(child.getId(), child.getParentType(), metaTree);
        }
    }

    /**
     * Current flat builder: the workspace entity comes first, then each top-level item followed by
     * its subtree, all in pre-order.
     */
    public List<WorkspaceItemMetaH> buildMetaTree(UUID workspaceId, String userId) {
        try {
            loggingService.logInfo("Building meta-tree for workspace: " + workspaceId);
            List<WorkspaceItemMetaH> metaTree = new ArrayList<>();

            // An unknown workspace id throws; the catch below logs it and rethrows it under the
            // generic meta-tree message.
            HierarchyEntity rootWorkspaceEntity = entityManager.findHierarchyById(workspaceId)
                    .orElseThrow(() -> new RuntimeException("Workspace entity not found: " + workspaceId));
            List<Permission> rootPermissions = accessManager.getPermissionsForItem(rootWorkspaceEntity.getId());
            List<Group> rootGroups = accessManager.getGroupsForPermissions(rootPermissions);
            metaTree.add(new WorkspaceItemMetaH(rootWorkspaceEntity, rootPermissions, rootGroups));

            List<HierarchyEntity> rootItems = entityManager.getChildrenH(workspaceId);

            for (HierarchyEntity rootItem : rootItems) {
                // Fetch permissions and groups for the root item
                List<Permission> permissions = accessManager.getPermissionsForItem(rootItem.getId());
                List<Group> groups = accessManager.getGroupsForPermissions(permissions);

                // Add rootItem to meta-tree
                WorkspaceItemMetaH rootMeta = new WorkspaceItemMetaH(rootItem, permissions, groups);
                metaTree.add(rootMeta);

                // Recursively build the full tree for children and add them to metaTree directly
                buildFullTreeRecursively(rootItem.getId(), metaTree);
            }

            loggingService.logInfo("Meta-tree built successfully for workspace: " + workspaceId);
            return metaTree;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error building meta-tree for workspace: " + workspaceId, e);
        }
    }

    /**
     * Unbounded depth-first descent over hierarchy entities; every node adds two access-manager
     * calls and one children query.
     */
    private void buildFullTreeRecursively(UUID parentId, List<WorkspaceItemMetaH> /*OUT*/ metaTree) {
        // Fetch all children of the current parent
        List<HierarchyEntity> children = entityManager.getChildrenH(parentId);

        for (HierarchyEntity child : children) {
            // Fetch permissions and groups for the child item
            List<Permission> permissions = accessManager.getPermissionsForItem(child.getId());
            List<Group> groups = accessManager.getGroupsForPermissions(permissions);

            // Add child to metaTree
            WorkspaceItemMetaH meta = new WorkspaceItemMetaH(child, permissions, groups);
            metaTree.add(meta);

            // Recursively build tree for this child's children
            buildFullTreeRecursively(child.getId(), metaTree);
        }
    }

    /**
     * Builds the list of workspaces the user may see: membership workspaces first, then any other
     * workspace that passes the access check, without duplicates.
     */
    public List<Workspace> getAccessibleWorkspaces(String userId) {
        try {
            loggingService.logInfo("Fetching accessible workspaces for user: " + userId);

            UUID userUuid = null;
            // A userId that is not a UUID leaves userUuid null, which switches both the membership
            // lookup and the access check below to their fallbacks.
            try {
                userUuid = UUID.fromString(userId);
            } catch (Exception ignored) {
            }

            final UUID finalUserUuid = userUuid;

            // LinkedHashSet keeps the first position of each id, so a workspace found both by
            // membership and by permission stays where membership placed it.
            LinkedHashSet<UUID> orderedWorkspaceIds = new LinkedHashSet<>();

            if (finalUserUuid != null) {
                try {
                    List<UUID> memberWorkspaceIds =
                            userWorkspaceMembershipRepository.findAliveWorkspaceIdsForUser(finalUserUuid);
                    orderedWorkspaceIds.addAll(memberWorkspaceIds);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            }

            // Every workspace is loaded and checked one by one; rows with a null id are skipped
            // before the access check.
            workspaceRepository.findAll().stream()
                    .filter(workspace -> workspace != null && workspace.getId() != null)
                    .filter(workspace -> {
                        if (finalUserUuid != null) {
                            return accessManager.hasPermissionNoPublicNoPin(finalUserUuid, workspace.getId());
                        }

                        // fallback для старой сигнатуры, если userId не uuid
                        return accessManager.hasPermission(userId, workspace.getId(), AccessRight.VIEW);
                    })
                    .map(Workspace::getId)
                    .forEach(orderedWorkspaceIds::add);

            // Reloads by id and drops deleted workspaces, so the count logged below can be smaller
            // than the number of ids gathered.
            List<Workspace> accessibleWorkspaces = findAllById(new ArrayList<>(orderedWorkspaceIds));

            loggingService.logInfo("Accessible workspaces fetched for user: " + userId
                    + ", total: " + accessibleWorkspaces.size());

            return accessibleWorkspaces;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error fetching accessible workspaces for user: " + userId, e);
        }
    }

    /**
     * Builds the flat tree from data already loaded: children are taken from a map keyed by parent
     * id, so no repository is queried during the descent.
     */
    private void buildTreeRecursively(UUID parentId,
                                      Map<UUID, List<WorkspaceItem>> groupedByParent,
                                      Map<UUID, EntityManager.PermissionsAndGroups> permissionsAndGroupsMap,
                                      /*OUT*/ List<WorkspaceItemMeta> metaTree) {
        List<WorkspaceItem> children = groupedByParent.getOrDefault(parentId, Collections.emptyList());
        loggingService.logInfo("Building tree for parent ID: " + parentId + ", children count: " + children.size());

        for (WorkspaceItem item : children) {
            // An item with no entry in the permissions map gets empty permission and group lists
            // rather than being skipped.
            EntityManager.PermissionsAndGroups permissionsAndGroups = permissionsAndGroupsMap.getOrDefault(
                    item.getId(),
                    new EntityManager.PermissionsAndGroups(Collections.emptyList(), Collections.emptyList())
            );

            metaTree.add(new WorkspaceItemMeta(
                    item,
                    permissionsAndGroups.getPermissions(),
                    permissionsAndGroups.getGroups()
            ));

            buildTreeRecursively(item.getId(), groupedByParent, permissionsAndGroupsMap, metaTree);
        }
    }

    /**
     * Depth-limited variant of buildMetaTree; an unknown workspace yields an empty list instead of
     * an exception.
     */
    public List<WorkspaceItemMetaH> buildMetaTreeDeep(UUID workspaceId, String userId, int maxDepth) {
        loggingService.logInfo("Building meta-tree for workspace: " + workspaceId);

        List<WorkspaceItemMetaH> metaTree = new ArrayList<>();
        Optional<HierarchyEntity> rootEntityOptional = entityManager.findHierarchyById(workspaceId);

        if (rootEntityOptional.isEmpty()) {
            loggingService.logInfo("No hierarchy entity found for workspace ID: " + workspaceId);
            return metaTree; // workspace не найден
        }

        // Добавляем сам workspace в дерево
        HierarchyEntity rootEntity = rootEntityOptional.get();
        List<Permission> permissionsQ = accessManager.getPermissionsForItem(rootEntity.getId());
        List<Group> groupsQ = accessManager.getGroupsForPermissions(permissionsQ);
        metaTree.add(new WorkspaceItemMetaH(rootEntity, permissionsQ, groupsQ));

        // Рекурсивная обработка детей (учитывая лимит глубины)
        List<HierarchyEntity> rootItems = entityManager.getChildrenH(workspaceId);

        // Top-level items are always listed at depth one, whatever maxDepth is.
        for (HierarchyEntity rootItem : rootItems) {
            List<Permission> permissions = accessManager.getPermissionsForItem(rootItem.getId());
            List<Group> groups = accessManager.getGroupsForPermissions(permissions);
            WorkspaceItemMetaH rootMeta = new WorkspaceItemMetaH(rootItem, permissions, groups);
            metaTree.add(rootMeta);

            // With maxDepth 1 (or 0 or less) only the workspace and its direct children are
            // returned; with maxDepth 2 the grandchildren are added, since the call at depth 1
            // lists them and the call at depth 2 stops.
            buildFullTreeRecursivelyDeep(rootItem.getId(), metaTree, 1, maxDepth);
        }

        loggingService.logInfo("Meta-tree built successfully for workspace: " + workspaceId);
        return metaTree;
    }

    private void buildFullTreeRecursivelyDeep(UUID parentId,
                                              List<WorkspaceItemMetaH> /*OUT*/ metaTree,
                                              int currentDepth,
                                              int maxDepth) {
        // Проверка лимита глубины: если мы достигли maxDepth — дальше не спускаемся.
        if (currentDepth >= maxDepth) {
            // Stops before the children query, so the deepest level listed costs no extra database
            // round trips.
            return;
        }

        // Находим всех детей текущего parentId
        List<HierarchyEntity> children = entityManager.getChildrenH(parentId);

        for (HierarchyEntity child : children) {
            // Добавляем ребёнка в дерево
            List<Permission> permissions = accessManager.getPermissionsForItem(child.getId());
            List<Group> groups = accessManager.getGroupsForPermissions(permissions);
            WorkspaceItemMetaH meta = new WorkspaceItemMetaH(child, permissions, groups);
            metaTree.add(meta);

            // Рекурсивно продолжаем со следующим уровнем
            buildFullTreeRecursivelyDeep(child.getId(), metaTree, currentDepth + 1, maxDepth);
        }
    }

    public Optional<Workspace> findWorkspaceById(UUID workspaceId) {
        return workspaceRepository.findById(workspaceId);
    }

    /**
     * Soft delete of a whole subtree in one transaction; a new visited set per call keeps cycle
     * detection local to it.
     */
    @Transactional
    public void deleteHierarchy(WorkspaceItem root, UUID userId, UUID deviceId) {
        markDeletedRecursively(root, userId, deviceId, new HashSet<>());
    }

    /**
     * Восстанавливает поддерево. ID поддерева собираются до restoreRecursively,
     * затем attachments поддерева восстанавливаются одним bulk-вызовом
     * в окне времени вокруг deletedAt корня.
     */
    @Transactional
    public void restoreHierarchy(WorkspaceItem root, UUID userId, UUID deviceId) {
        // The root's deletedAt is read before anything is restored, because the bulk attachment
        // window below is centred on it.
        Date rootDeletedAt = root != null ? root.getDeletedAt() : null;
        // Ids are gathered before restoring so the bulk attachment restore covers every node
        // reached in the subtree.
        Set<UUID> subtreeIds = collectSubtreeIds(root);
        restoreRecursively(root, userId, deviceId);
        cascadeRestoreSubtreeAttachments(subtreeIds, rootDeletedAt);
    }

    /**
     * Собираем все IDs узлов поддерева (root + все потомки, включая удалённых)
     * обходом в ширину через getChildrenFast, не более SAFE_TRAVERSAL_LIMIT узлов.
     */
    private Set<UUID> collectSubtreeIds(WorkspaceItem root) {
        // Insertion-ordered set doubling as the visited set: add returning false stops a repeated
        // id from being queued again.
        Set<UUID> ids = new LinkedHashSet<>();
        if (root == null || root.getId() == null) return ids;
        ids.add(root.getId());
        Deque<UUID> queue = new ArrayDeque<>();
        queue.add(root.getId());
        final int SAFE_TRAVERSAL_LIMIT = 50000;
        // The limit is only tested before each parent is expanded, so one wide node can push the
        // set past it: at 49,999 ids a parent with ten new children ends at 50,009.
        while (!queue.isEmpty() && ids.size() < SAFE_TRAVERSAL_LIMIT) {
            UUID current = queue.poll();
            List<WorkspaceItem> children = entityManager.getChildrenFast(current, true);
            for (WorkspaceItem child : children) {
                if (child != null && child.getId() != null && ids.add(child.getId())) {
                    queue.add(child.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Один bulk-вызов по всем attachments поддерева, удалённым в окне
     * [rootDeletedAt - 5 сек, rootDeletedAt + 60 сек]; deletedAt сбрасывается в epoch.
     */
    private void cascadeRestoreSubtreeAttachments(Set<UUID> subtreeIds, Date rootDeletedAt) {
        // Nothing to do for an empty subtree, and a null or epoch deletedAt means there is no
        // deletion time to build a window from.
        if (subtreeIds == null || subtreeIds.isEmpty()) return;
        if (rootDeletedAt == null || rootDeletedAt.getTime() == 0L) return;
        final long BACKWARD_SLACK_MS = 5000L;
        final long FORWARD_SLACK_MS = 60000L;
        // Each descendant is stamped with its own, later deletedAt during the soft delete, hence
        // the wider forward slack; for a root deleted at 1,000,000 ms the window is 995,000 to
        // 1,060,000 ms.
        long base = rootDeletedAt.getTime();
        Date windowStart = new Date(base - BACKWARD_SLACK_MS);
        Date windowEnd = new Date(base + FORWARD_SLACK_MS);
        Date now = new Date();
        // Epoch is the same reset value the per-item restore writes into deletedAt.
        Date resetDeletedAt = new Date(0L);
        try {
            attachmentRepository.batchRestoreByParentIdInWithinWindow(
                    subtreeIds, windowStart, windowEnd, resetDeletedAt, now);
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error cascade-restoring subtree attachments", e);
        }
    }

    /**
     * Depth-first soft delete guarded by the shared visited set, so an id met twice is logged and
     * skipped.
     */
    private void markDeletedRecursively(WorkspaceItem item, UUID userId, UUID deviceId, Set<UUID> visited) {
        try {
            if (!visited.add(item.getId())) {
                loggingService.logInfo("[DELETE] Цикл обнаружен, item=" + item.getId());
                return;
            }

            // Один timestamp для item и всех его comments/attachments/reactions.
            Date deletedAt = new Date();

            // An item already marked deleted keeps its old flag and timestamp, but its comments,
            // attachments, reactions and children are still processed.
            if (!item.isDeleted()) {
                item.setDeleted(true);
                item.setDeletedAt(deletedAt);
                item.setUpdatedBy(userId);
                entityManager.updateWorkspaceItemAndDelete(item, userId, deviceId);
            }

            // comments / attachments / reactions текущего item — мягкое удаление с тем же deletedAt.
            String parentType = item.getClass().getSimpleName().toUpperCase();

            // comments
            commentRepository.softDeleteByParentIdAndParentType(item.getId(), parentType, deletedAt);

            // attachments — берём живые ids до soft-delete и публикуем событие с ними.
            List<UUID> goneFiles = attachmentRepository.findLiveIdsByParentIdAndParentType(item.getId(), parentType);
            // Live ids are read first because after this soft delete they would no longer be found
            // as live.
            attachmentRepository.softDeleteByParentIdAndParentType(item.getId(), parentType, deletedAt);
            // The event is sent only when a publisher is wired and at least one live attachment
            // was found.
            if (eventPublisher != null && goneFiles != null && !goneFiles.isEmpty()) {
                eventPublisher.publishEvent(new AttachmentsDeletedEvent(goneFiles));
            }

            // reactions
            reactionRepository.softDeleteByParentIdAndParentType(item.getId(), parentType, deletedAt);

            // Рекурсивно продолжаем цепочку soft-delete.
            List<WorkspaceItem> children = entityManager.getChildrenFast(item.getId(), false);
            // Each child is handled by a nested call whose own catch logs and wraps the error
            // again, so a deep failure is logged once per level.
            for (WorkspaceItem child : children) {
                markDeletedRecursively(child, userId, deviceId, visited);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error mark deleted recursively for user: " + userId, e);
        }
    }

    /**
     * Restores this item if it is marked deleted, then its related records, then recurses into
     * every child returned by the unfiltered getChildren.
     */
    private void restoreRecursively(WorkspaceItem item, UUID userId, UUID deviceId) {
        try {
            // Read before the restore call so related records are matched against the time the
            // item was deleted.
            Date parentDeletedAt = item.getDeletedAt();
            // 1) Сам item восстанавливаем
            if (item.isDeleted()) {
                entityManager.restoreWorkspaceItem(item, userId, deviceId);
            }

            // Допустимая разница по времени удаления (в миллисекундах)
            long THRESHOLD_MS = 5000; // 5 секунд

            // 2) Находим и восстанавливаем comments, если их время удаления близко
            String parentType = item.getClass().getSimpleName().toUpperCase();
            List<Comment> comments = commentRepository.findByParentIdAndParentType(item.getId(), parentType);
            for (Comment c : comments) {
                // Only records deleted within five seconds of the item come back: item at 10,000
                // ms and comment at 14,000 ms differ by 4,000 and are restored; a comment deleted
                // at 3,000 ms differs by 7,000 and stays deleted.
                if (c.isDeleted() && shouldRestoreChild(parentDeletedAt, c.getDeletedAt(), THRESHOLD_MS)) {
                    c.setDeleted(false);
                    c.setDeletedAt(new Date(0));
                    // A null version counts as 0, so the first restore writes version 1.
                    c.setVersion((c.getVersion() == null ? 0L : c.getVersion()) + 1L);
                    commentRepository.save(c);
                }
            }

            // 3) Находим и восстанавливаем attachments, если их время удаления близко
            List<Attachment> attachments = attachmentRepository.findByParentIdAndParentType(item.getId(), parentType);
            for (Attachment att : attachments) {
                if (att.isDeleted() && shouldRestoreChild(parentDeletedAt, att.getDeletedAt(), THRESHOLD_MS)) {
                    att.setDeleted(false);
                    att.setDeletedAt(new Date(0));
                    att.setVersion((att.getVersion() == null ? 0L : att.getVersion()) + 1L);
                    attachmentRepository.save(att);
                }
            }

            // 4) Находим и восстанавливаем reactions, если их время удаления близко
            List<CommentReaction> reactions = reactionRepository.findByParentIdAndParentType(item.getId(), parentType);
            for (CommentReaction r : reactions) {
                if (r.isDeleted() && shouldRestoreChild(parentDeletedAt, r.getDeletedAt(), THRESHOLD_MS)) {
                    r.setDeleted(false);
                    r.setDeletedAt(new Date(0));
                    r.setVersion((r.getVersion() == null ? 0L : r.getVersion()) + 1L);
                    reactionRepository.save(r);
                }
            }

            // Рекурсия на все дочерние WorkspaceItem
            List<WorkspaceItem> children = getChildren(item.getId());
            for (WorkspaceItem child : children) {
                restoreRecursively(child, userId, deviceId);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            throw new RuntimeException("Error restore recursively for user: " + userId, e);
        }
    }

    /**
     * Symmetric check: a record deleted slightly before or after its item both count, while a
     * missing timestamp on either side never matches.
     */
    private boolean shouldRestoreChild(Date parentDeletedAt, Date childDeletedAt, long thresholdMs) {
        if (parentDeletedAt == null || childDeletedAt == null) return false;
        long diff = Math.abs(parentDeletedAt.getTime() - childDeletedAt.getTime());
        return diff <= thresholdMs;
    }

    /**
     * Marks only the given item as public; descendants are not touched by this method.
     */
    @Transactional
    public void publishHierarchy(WorkspaceItem root, UUID userId, UUID deviceId, boolean pin, boolean otp) {
        // Находим верхний Workspace для элемента
        UUID topWsId = entityManager.findTopWorkspaceIdForItem(root);

        root.setPublic(true);
        root.setUpdatedBy(userId);
        root.setRootId(topWsId);

        // Опубликованный элемент сам является корнем публикации
        root.setPublicRootId(root.getId());

        try {
            entityManager.updateWorkspaceItem(root, userId, deviceId);
        } catch (IOException e) {
            loggingService.logException(e);
            throw new RuntimeException("Error publishing item " + root.getId(), e);
        }
    }

    /**
     * Создаёт или обновляет permission PUBLIC+VIEW для указанного объекта
     * с цепочкой методов доступа (PIN / OTP / NONE).
     */
    private void createOrUpdatePublicViewPermission(UUID objectId, boolean pin, boolean otp, UUID userId, UUID deviceId) {
        List<AccessMethod> chain = new ArrayList<>();
        if (pin) chain.add(AccessMethod.PIN);
        if (otp) chain.add(AccessMethod.OTP);
        if (chain.isEmpty()) chain.add(AccessMethod.NONE);

        // Only live permissions that are both PUBLIC and VIEW count as an existing public grant.
        List<Permission> existingPublicView = accessManager.getPermissionsForItem(objectId).stream()
                .filter(p -> !p.isDeleted())
                .filter(p -> p.getAccessType() == AccessType.PUBLIC)
                .filter(p -> p.getAccessRight() == AccessRight.VIEW)
                .toList();

        // When several match, only the first is updated and the others are left as they are.
        if (!existingPublicView.isEmpty()) {
            Permission p = existingPublicView.get(0);
            accessManager.updatePermission(p.getId(), AccessRight.VIEW, AccessType.PUBLIC, chain, userId, deviceId);
        } else {
            accessManager.createPermission(objectId, null, null, AccessRight.VIEW, AccessType.PUBLIC, chain, deviceId);
        }
    }

    /**
     * Clears the public flags only if the item is public, but removes public VIEW permissions in
     * every case.
     */
    @Transactional
    public void unpublishHierarchy(WorkspaceItem root, UUID userId, UUID deviceId) {
        if (root.isPublic()) {
            root.setPublic(false);
            root.setPublicRootId(null);
            root.setUpdatedBy(userId);
            try {
                entityManager.updateWorkspaceItem(root, userId, deviceId);
            } catch (Exception e) {
                loggingService.logException(e);
                throw new RuntimeException("Error unpublishing item " + root.getId(), e);
            }
        }
        // Удаляем публичные VIEW permissions для данного объекта
        removePublicViewPermission(root.getId(), userId, deviceId);
    }

    /**
     * Deletes every live PUBLIC VIEW permission on the object, not just the first.
     */
    private void removePublicViewPermission(UUID objectId, UUID userId, UUID deviceId) {
        List<Permission> perms = accessManager.getPermissionsForItem(objectId).stream()
                .filter(p -> !p.isDeleted())
                .filter(p -> p.getAccessType() == AccessType.PUBLIC)
                .filter(p -> p.getAccessRight() == AccessRight.VIEW)
                .toList();
        for (Permission p : perms) {
            accessManager.deletePermission(p.getId(), userId, deviceId);
        }
    }

    /**
     * Ids with no row are simply absent from the result, and deleted workspaces are filtered out
     * after loading.
     */
    public List<Workspace> findAllById(List<UUID> acceptedIds) {
        return workspaceRepository.findAllById(acceptedIds).stream().filter((w) -> {return !w.isDeleted();}).toList();
    }

    /**
     * Помечает всё поддерево удалённым, затем отвязывает каждый узел
     * поддерева от родителя (parentId = null, parentType = NONE).
     */
    @Transactional
    public void hardDeletePreserveChildren(WorkspaceItem root, UUID userId, UUID deviceId) {
        // A null root is ignored; a root with a null id would fail inside markDeletedRecursively.
        if (root == null) return;
        // 1) мягко помечаем весь subtree
        markDeletedRecursively(root, userId, deviceId, new HashSet<>());

        // 2) Отсоединяем каждый узел поддерева от parent.
        List<WorkspaceItem> subtree = new ArrayList<>();
        // The subtree is gathered after the soft delete, so the nodes updated below come from
        // fresh loads, apart from the root object passed in.
        collectSubtree(root, new HashSet<>(), subtree);

        for (WorkspaceItem node : subtree) {
            // развязываем дерево
            node.setParentId(null);
            // Each node is cut loose from its parent, so the former children become top-level
            // entries of their own.
            node.setParentType(ParentType.NONE);
            // флаг deleted ставит markDeletedRecursively
            node.setUpdatedBy(userId);
            try {
                entityManager.updateWorkspaceItemAndDelete(node, userId, deviceId);
            } catch (IOException e) {
                // IOException is wrapped without logging, unlike the other error paths in this
                // class.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Depth-first pre-order collection; the visited set keeps each id once, and null nodes or
     * nodes without an id add nothing.
     */
    private void collectSubtree(WorkspaceItem node, Set<UUID> visited, List<WorkspaceItem> /*out*/ out) {
        if (node == null || node.getId() == null) return;
        if (!visited.add(node.getId())) return; // защита от циклов
        out.add(node);
        // загружаем детей, включая удалённых
        for (WorkspaceItem child : entityManager.getChildrenFast(node.getId(), true)) {
            collectSubtree(child, visited, out);
        }
    }
}
