/*
 * Manages a user's favorites of workspace items: creating and soft-deleting them with change-log
 * entries, and turning a list of favorites into a response tree. buildFavoriteHierarchy loads
 * types, entities and access rows for all favorited ids in batches and builds one root response
 * per visible favorite, resolving attachments through their parent item. expandSubtrees then adds
 * descendants level by level, and applyEnrichment fills folder sizes and authors in bulk. A shared
 * visited set and a FavoriteEnrichment accumulator pass through all three steps, so enrichment has
 * to run after expansion to reach every node.
 */
package com.eldanix.manager;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.NoAccessException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Favorite;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.FavoriteItemResponse;
import com.eldanix.payload.response.FolderContentsResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FavoriteRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.FolderService;
import com.eldanix.util.UserAvatarUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FavoriteManager {

  /**
   * Maximum number of descendant responses added under one favorite; the counter is one int[]
   * shared by every Expansion of that favorite, so the limit covers the whole subtree, not each
   * level.
   */
  private static final int SUBTREE_NODE_BUDGET = 500;

  private final FavoriteRepository favoriteRepository;
  private final ChangeLogService changeLogService;
  private final LoggingService loggingService;
  private final AccessManager accessManager;
  private final EntityManager entityManager;
  private final AttachmentRepository attachmentRepository;
  private final DeviceIdResolver deviceIdResolver;
  private final FolderService folderService;

  public FavoriteManager(FavoriteRepository favoriteRepository,
                         ChangeLogService changeLogService,
                         LoggingService loggingService,
                         AccessManager accessManager,
                         EntityManager entityManager,
                         AttachmentRepository attachmentRepository,
                         DeviceIdResolver deviceIdResolver,
                         FolderService folderService) {
    this.folderService = folderService;
    this.favoriteRepository = favoriteRepository;
    this.changeLogService = changeLogService;
    this.loggingService = loggingService;
    this.accessManager = accessManager;
    this.entityManager = entityManager;
    this.attachmentRepository = attachmentRepository;
    this.deviceIdResolver = deviceIdResolver;
  }

  /**
   * Passes the candidate on as a string (null stays null) and returns whatever id the resolver
   * settles on; every mutating method resolves once and uses the result for its change-log
   * entries.
   */
  private UUID resolveDeviceId(UUID deviceIdCandidate) {
    return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
  }

  /**
   * Idempotent for live favorites: a non-deleted favorite with the same user, item and workspace
   * returns its id and writes no log. Soft-deleted favorites do not match the lookup, so re-adding
   * after deletion creates a new row with a new id.
   */
  public UUID createFavorite(UUID userId, UUID workspaceId, UUID workspaceItemId, ParentType parentType, UUID deviceId) {
    // Доступ при добавлении не проверяется
    UUID devId = resolveDeviceId(deviceId);

    Optional<Favorite> existing = favoriteRepository.findByUserIdAndWorkspaceItemIdAndWorkspaceIdAndDeletedFalse(userId, workspaceItemId, workspaceId);
    if (existing.isPresent()) {
      return existing.get().getId();
    }

    Favorite fav = new Favorite();
    fav.setId(UUID.randomUUID());
    fav.setUserId(userId);
    fav.setWorkspaceId(workspaceId);
    fav.setWorkspaceItemId(workspaceItemId);
    fav.setDeleted(false);
    fav.setCreatedAt(new Date());
    fav.setUpdatedAt(new Date());
    fav.setParentType(parentType);

    favoriteRepository.save(fav);

    // Logged with version 0 because a new favorite's version field is never set here.
    changeLogService.logChange(fav, userId, devId, "CREATE", 0L);
    loggingService.logInfo("Created favorite: " + fav.getId());

    return fav.getId();
  }

  /**
   * Soft-deletes one favorite. Unknown ids and favorites owned by another user are treated the
   * same way: both are only logged, and nothing is thrown.
   */
  public void deleteFavorite(UUID userId, UUID favoriteId, UUID deviceId) {
    UUID devId = resolveDeviceId(deviceId);
    loggingService.logInfo("Attempting to delete favorite: " + favoriteId + " for user: " + userId);

    // The owner filter makes another user's favorite look absent, so one user cannot delete
    // another's favorite by id.
    Optional<Favorite> favOpt = favoriteRepository.findById(favoriteId)
        .filter(f -> userId.equals(f.getUserId()));
    if (favOpt.isPresent()) {
      Favorite fav = favOpt.get();
      // Repeating a delete is a no-op and skips the access check, so it never throws for an
      // already deleted favorite.
      if (fav.isDeleted()) {
        loggingService.logInfo("Favorite already marked as deleted: " + favoriteId);
        return;
      }

      // Требуем просмотра связанной сущности к моменту удаления избранного
      if (!accessManager.hasPermission(userId.toString(), fav.getWorkspaceItemId(), AccessRight.VIEW)) {
        throw new NoAccessException("No VIEW access to the item to remove from favorites");
      }

      fav.setDeleted(true);
      fav.setUpdatedAt(new Date());
      favoriteRepository.save(fav);

      changeLogService.logChange(fav, userId, devId, "DELETE", 0L);
      loggingService.logInfo("Successfully deleted favorite: " + favoriteId);
    } else {
      loggingService.logInfo("Favorite not found for deletion: " + favoriteId);
    }
  }

  /**
   * A null filter returns favorites of every parent type; otherwise only those whose stored
   * parentType equals the filter.
   */
  public List<Favorite> findFavoritesByWorkspaceAndUser(UUID workspaceId, UUID userId, ParentType filter) {
    return (filter == null)
            ? favoriteRepository.findByUserIdAndWorkspaceIdAndDeletedFalse(userId, workspaceId)
            : favoriteRepository.findByUserIdAndWorkspaceIdAndParentTypeAndDeletedFalse(userId, workspaceId, filter);
  }

  /**
   * Result order follows the input favorites. Items that are missing, deleted, of unparseable
   * attachment parent type, or lacking VIEW access are dropped silently rather than reported.
   */
  public List<FavoriteItemResponse> buildFavoriteHierarchy(List<Favorite> favorites, UUID userId) {
    List<FavoriteItemResponse> result = new ArrayList<>();
    FavoriteEnrichment enrichment = new FavoriteEnrichment();

    // Типы объектов заранее
    Set<UUID> ids = favorites.stream().map(Favorite::getWorkspaceItemId).collect(Collectors.toSet());
    Map<UUID, ParentType> types = entityManager.detectParentTypes(ids);

    Map<UUID, ParentType> itemTypes = new java.util.LinkedHashMap<>();
    types.forEach((id, type) -> {
      // NONE and ATTACHMENT ids are not workspace items, so they are kept out of the batch load
      // and the access prefetch and handled one by one in the loop below.
      if (type != ParentType.NONE && type != ParentType.ATTACHMENT) {
        itemTypes.put(id, type);
      }
    });
    // Skipping the repository call when nothing qualifies avoids an empty batch query.
    Map<UUID, WorkspaceItem> itemsById = itemTypes.isEmpty()
            ? Map.of()
            : entityManager.findWorkspaceItemsByIds(itemTypes);
    itemsById.values().forEach(entityManager::rememberLoaded);

    // Подготовка доступов (нужно, чтобы ниже не ходить в БД)
    accessManager.prefetchAccessRows(itemTypes.keySet(), userId);

    // Shared by all favorites: an item already emitted as a root or under an earlier favorite is
    // skipped during expansion, so one subtree does not repeat items shown elsewhere.
    Set<UUID> visited = new HashSet<>();
    List<Expansion> frontier = new ArrayList<>();

    for (Favorite fav : favorites) {
      UUID itemId = fav.getWorkspaceItemId();
      // Ids missing from the detection result default to NONE and are tried as attachments.
      ParentType pt = types.getOrDefault(itemId, ParentType.NONE);

      if (pt == ParentType.NONE || pt == ParentType.ATTACHMENT) {
        // Возможно, это attachment
        attachmentRepository.findById(itemId).ifPresent(att -> {
          if (att.isDeleted()) {
            return;
          }

          UUID parentId = att.getParentId();
          String parentTp = att.getParentType();
          if (parentId == null || parentTp == null) {
            return;
          }

          ParentType parentEnum;
          try {
            // The stored parent type is a free string; values that are not ParentType constants
            // drop the attachment instead of failing the whole request.
            parentEnum = ParentType.valueOf(parentTp);
          } catch (IllegalArgumentException ex) {
            return;
          }

          // Attachments are shown only if the user can VIEW their parent, since the attachment
          // itself has no access rows.
          if (!accessManager.hasPermission(userId.toString(), parentId, AccessRight.VIEW)) {
            return;
          }

          WorkspaceItem parentItem = entityManager
              .findWorkspaceItemById(parentId, parentEnum).orElse(null);
          // A missing parent item still yields a response, just with publicFlag false and no icon.
          boolean publicFlag = parentItem != null && parentItem.isPublic();
          String icon = parentItem != null ? extractIcon(parentItem) : null;
          RoleType effectiveRole = accessManager.getEffectiveRoleType(userId, parentId);
          String roleType = effectiveRole != null ? effectiveRole.name() : null;

          FavoriteItemResponse resp = new FavoriteItemResponse();
          resp.setFavoriteId(fav.getId());
          resp.setId(att.getId());
          resp.setWorkspaceItemId(att.getId());
          resp.setName(att.getOriginalFileName());
          resp.setType("ATTACHMENT");
          resp.setWorkspaceId(fav.getWorkspaceId());
          resp.setDeleted(att.isDeleted());
          resp.setCreatedAt(att.getCreatedAt());
          resp.setUpdated(att.getUpdatedAt());
          resp.setVersion(att.getVersion() != null ? att.getVersion().longValue() : 0);
          // Attachments are leaves: they get no Expansion, so expandSubtrees never gives them
          // children.
          resp.setChildren(List.of());
          resp.setContentType(att.getContentType());
          resp.setFileSize(att.getFileSize());
          resp.setFileName(att.getFileName());
          resp.setParentId(att.getParentId());
          resp.setParentType(att.getParentType());
          resp.setPublicFlag(publicFlag);
          resp.setIcon(icon);
          resp.setRoleType(roleType);
          enrichment.trackAuthor(resp, att.getOwnerId());

          result.add(resp);
        });
        continue;
      }

      WorkspaceItem item = itemsById.get(itemId);
      if (item == null || item.isDeleted()) {
        continue;
      }

      // Обязательная проверка: избранное показываем только если у пользователя есть доступ к самому объекту
      if (!accessManager.hasPermission(userId.toString(), itemId, AccessRight.VIEW)) {
        continue;
      }

      // Building the root marks it visited before expansion, so a favorite that also sits inside
      // another favorite's subtree appears only as its own root.
      FavoriteItemResponse resp = buildItemResponse(fav.getId(), item, userId, fav.getWorkspaceId(), enrichment, visited);
      result.add(resp);
      // A fresh budget array per favorite; children copy the reference, not the value.
      frontier.add(new Expansion(fav.getId(), fav.getWorkspaceId(), item.getId(), resp, new int[]{SUBTREE_NODE_BUDGET}));
    }

    expandSubtrees(frontier, userId, enrichment, visited);
    applyEnrichment(enrichment);

    return result;
  }

  /**
   * One node waiting for its children: the favorite it belongs to, the response to attach children
   * to, and the budget shared across that favorite's subtree.
   */
  private record Expansion(UUID favoriteId, UUID workspaceId, UUID itemId, FavoriteItemResponse response, int[] budget) {}

  /**
   * Разворачивает поддеревья всех избранных уровень за уровнем: дети и доступы
   * загружаются пачкой сразу для всего уровня.
   */
  private void expandSubtrees(List<Expansion> roots, UUID userId, FavoriteEnrichment enrichment, Set<UUID> visited) {
    List<Expansion> frontier = roots;
    while (!frontier.isEmpty()) {
      // Parents shared by several favorites are queried once per level.
      List<UUID> parentIds = frontier.stream().map(Expansion::itemId).distinct().toList();
      Map<UUID, List<WorkspaceItem>> childrenByParent =
              entityManager.getChildrenFast(parentIds, false);
      // Expansion stops as soon as a level has no children or only already-visited ones; both
      // checks also end an otherwise endless loop on cyclic data.
      if (childrenByParent == null || childrenByParent.isEmpty()) {
        return;
      }

      List<UUID> levelIds = childrenByParent.values().stream()
              .flatMap(List::stream)
              .map(WorkspaceItem::getId)
              .filter(id -> !visited.contains(id))
              .distinct()
              .toList();
      if (levelIds.isEmpty()) {
        return;
      }

      childrenByParent.values().stream().flatMap(List::stream).forEach(entityManager::rememberLoaded);

      // Descendants require this batch check; roots use the per-item hasPermission check instead.
      Map<UUID, Boolean> allowed = accessManager.hasViewNoPublicNoPinBatch(userId, levelIds);

      List<Expansion> next = new ArrayList<>();
      for (Expansion parent : frontier) {
        List<WorkspaceItem> children = childrenByParent.get(parent.itemId());
        // A parent whose favorite has exhausted its budget keeps the empty children list set by
        // buildItemResponse.
        if (children == null || children.isEmpty() || parent.budget()[0] <= 0) {
          continue;
        }
        List<FavoriteItemResponse> childResponses = new ArrayList<>();
        for (WorkspaceItem child : children) {
          if (visited.contains(child.getId()) || !Boolean.TRUE.equals(allowed.get(child.getId()))) {
            continue;
          }
          // Post-decrement: with 1 left, the check sees 1, drops it to 0 and adds the child; the
          // next child sees 0, drops it to -1 and breaks, and later parents of that favorite are
          // skipped by the check above.
          if (parent.budget()[0]-- <= 0) {
            break;
          }
          FavoriteItemResponse resp =
                  buildItemResponse(parent.favoriteId(), child, userId, parent.workspaceId(), enrichment, visited);
          childResponses.add(resp);
          // Each added child becomes part of the next frontier, so depth is limited only by the
          // budget and the visited set.
          next.add(new Expansion(parent.favoriteId(), parent.workspaceId(), child.getId(), resp, parent.budget()));
        }
        if (!childResponses.isEmpty()) {
          parent.response().setChildren(childResponses);
        }
      }
      // Access rows for the items just added are loaded in one call before the next level is
      // processed.
      accessManager.prefetchAccessRows(next.stream().map(Expansion::itemId).toList(), userId);
      frontier = next;
    }
  }

  /**
   * Батчем подставляет fileSize для всех отслеживаемых папок и автора —
   * по ссылкам, накопленным во время сборки иерархии.
   */
  private void applyEnrichment(FavoriteEnrichment enrichment) {
    // One size calculation for every distinct folder met anywhere in the tree instead of one call
    // per node.
    Map<UUID, Long> sizesByFolderId = enrichment.folders.isEmpty()
            ? Map.of()
            : folderService.calculateFolderSizes(new ArrayList<>(enrichment.folders.values()), false);
    // Folders without a computed size keep whatever fileSize the response already had.
    for (Map.Entry<UUID, List<FavoriteItemResponse>> entry : enrichment.folderResponses.entrySet()) {
      Long size = sizesByFolderId.get(entry.getKey());
      if (size == null) {
        continue;
      }
      for (FavoriteItemResponse resp : entry.getValue()) {
        resp.setFileSize(size);
      }
    }

    if (enrichment.authorResponses.isEmpty()) {
      return;
    }
    // Users are loaded once per distinct author id; responses whose author is not found keep no
    // author.
    Map<UUID, User> usersById = entityManager.findUsersByIds(enrichment.authorResponses.keySet());
    if (usersById == null || usersById.isEmpty()) {
      return;
    }
    for (Map.Entry<UUID, List<FavoriteItemResponse>> entry : enrichment.authorResponses.entrySet()) {
      User user = usersById.get(entry.getKey());
      if (user == null) {
        continue;
      }
      // One AuthorInfo instance is shared by all responses of that author.
      FolderContentsResponse.AuthorInfo author = new FolderContentsResponse.AuthorInfo(
              user.getId().toString(), user.getName(), user.getEmail(), UserAvatarUrl.of(user));
      for (FavoriteItemResponse resp : entry.getValue()) {
        resp.setAuthor(author);
      }
    }
  }

  /** Папки и авторы, встретившиеся во время сборки — для последующей пакетной загрузки по всему дереву. */
  private static final class FavoriteEnrichment {
    private final Map<UUID, Folder> folders = new java.util.LinkedHashMap<>();
    private final Map<UUID, List<FavoriteItemResponse>> folderResponses = new HashMap<>();
    private final Map<UUID, List<FavoriteItemResponse>> authorResponses = new HashMap<>();

    void trackFolder(FavoriteItemResponse resp, Folder folder) {
      // putIfAbsent keeps the first Folder instance seen for an id, while every response
      // referencing it is still recorded for the size update.
      folders.putIfAbsent(folder.getId(), folder);
      folderResponses.computeIfAbsent(folder.getId(), k -> new ArrayList<>()).add(resp);
    }

    void trackAuthor(FavoriteItemResponse resp, UUID authorId) {
      // Items with no creator or owner are simply not enriched with an author.
      if (authorId == null) {
        return;
      }
      authorResponses.computeIfAbsent(authorId, k -> new ArrayList<>()).add(resp);
    }
  }

  private FavoriteItemResponse buildItemResponse(UUID favoriteId, WorkspaceItem item, UUID userId, UUID workspaceId,
                                                 FavoriteEnrichment enrichment, Set<UUID> visited) {
    // Marking visited here is what stops expandSubtrees from adding this item again under another
    // parent.
    visited.add(item.getId());

    FavoriteItemResponse resp = new FavoriteItemResponse();
    resp.setFavoriteId(favoriteId);
    resp.setId(item.getId());
    resp.setWorkspaceItemId(item.getId());
    resp.setName(item.getName());
    // Type comes from the runtime class name, e.g. a Folder instance gives "FOLDER".
    resp.setType(item.getClass().getSimpleName().toUpperCase());
    resp.setWorkspaceId(workspaceId);
    resp.setDeleted(item.isDeleted());
    // Missing timestamps are replaced by the current time, so these response fields are never
    // null.
    resp.setCreatedAt(item.getCreatedAt() != null ? item.getCreatedAt() : new Date());
    resp.setUpdated(item.getUpdatedAt() != null ? item.getUpdatedAt() : new Date());
    resp.setVersion(item.getVersion() != null ? item.getVersion().longValue() : 0L);
    resp.setParentId(item.getParentId());
    resp.setParentType(item.getParentType() != null ? item.getParentType().name() : null);
    resp.setPublicFlag(item.isPublic());
    resp.setIcon(extractIcon(item));

    RoleType effectiveRole = accessManager.getEffectiveRoleType(userId, item.getId());
    resp.setRoleType(effectiveRole != null ? effectiveRole.name() : null);
    enrichment.trackAuthor(resp, item.getCreatedBy());

    if (item instanceof Folder folder) {
      resp.setColor(folder.getColor());
      enrichment.trackFolder(resp, folder);
    }

    // Дети подставляются позже, при разворачивании поддерева
    resp.setChildren(List.of());

    return resp;
  }

  /**
   * Returns null for item types not listed; Project is the only branch that converts its icon with
   * toString.
   */
  private String extractIcon(WorkspaceItem item) {
    if (item instanceof Workspace ws) return ws.getIcon();
    if (item instanceof Folder fol) return fol.getIcon();
    if (item instanceof Page pg) return pg.getIcon();
    if (item instanceof Project pr) return pr.getIcon() != null ? pr.getIcon().toString() : null;
    if (item instanceof Sprint sp) return sp.getIcon();
    if (item instanceof Milestone ms) return ms.getIcon();
    if (item instanceof Form fm) return fm.getIcon();
    if (item instanceof Flow fl) return fl.getIcon();
    return null;
  }

  /**
   * Soft-deletes every user's live favorite of one item, bumping each favorite's version (null
   * counts as 0, so it becomes 1) and logging the saved entity with that version.
   */
  @Transactional
  public void deleteFavoritesForWorkspaceItem(UUID workspaceItemId, UUID actorUserId, UUID deviceId) {
    UUID devId = resolveDeviceId(deviceId);
    try {
      List<Favorite> favorites = favoriteRepository.findByWorkspaceItemIdAndDeletedFalse(workspaceItemId);
      if (favorites.isEmpty()) {
        return;
      }

      Date now = new Date();
      for (Favorite favorite : favorites) {
        if (favorite.isDeleted()) {
          continue;
        }
        favorite.setDeleted(true);
        favorite.setDeletedAt(now);
        favorite.setUpdatedAt(now);
        long newVersion = favorite.getVersion() == null ? 1L : favorite.getVersion() + 1L;
        favorite.setVersion(newVersion);

        Favorite saved = favoriteRepository.save(favorite);
        changeLogService.logChange(saved, actorUserId, devId, "DELETE", newVersion);
      }
    } catch (Exception ex) {
      loggingService.logException(ex);
      throw ex;
    }
  }
}
