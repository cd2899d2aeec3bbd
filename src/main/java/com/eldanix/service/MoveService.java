/*
 * Moves a workspace item under a new parent, or to the workspace root, and recomputes its position
 * among its siblings. Both public move methods follow the same path: lock the trees of item and
 * target, clear the persistence context, load the item, check system-folder protection and EDIT
 * rights on item and target, reject cycles, and drop publication inherited from an ancestor the
 * item is leaving. Rankable items then get a sparse long sort_order between their neighbours,
 * while other items get dense int order values renumbered among siblings. moveItemV2 also
 * renumbers the old parent's children when a non-rankable item leaves, and handles reordering
 * under the same parent. Order values are read and written through reflection.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.Rankable;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.MoveRequest;
import com.eldanix.repository.EntityManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok generates the constructor for the four final instance fields below.
 */
@Service
@RequiredArgsConstructor
public class MoveService {

    /**
     * Базовый шаг разрежённых sort_order сиблингов. Вставка между соседями — середина промежутка;
     * при отсутствии места — перенумерация сиблингов с шагом 65535.
     */
    private static final long SORT_ORDER_STEP = 65535L;

    /**
     * All item lookups, child listings, parent-type detection and updates in this class go through
     * this repository.
     */
    private final EntityManager entityManager;
    /**
     * Asked with the user id as a string for AccessRight.EDIT: once on the moved item and once on
     * a non-null new parent.
     */
    private final AccessManager accessManager;
    /**
     * Turns the raw device id string into the UUID passed along with every update.
     */
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Сериализация мутаций дерева между параллельными перемещениями.
     */
    private final TreeWriteLock treeWriteLock;

    // === Утилиты ===

    private UUID resolveDeviceId(String deviceId) {
        // Both move methods resolve the device id before taking any lock, so a failure here
        // happens before any tree is locked.
        return deviceIdResolver.resolve(deviceId);
    }

    /**
     * Предельная глубина обхода цепочки {@code parent_id} — защита от уже существующего цикла
     * в данных, который иначе зациклил бы обход.
     */
    private static final int MAX_ANCESTOR_WALK = 256;

    /**
     * Берёт блокировку деревьев перемещаемого элемента и нового родителя до чтения их данных.
     * Scope каждой стороны определяется через {@link #scopeOf}.
     *
     * @param newParentId null если перемещение в workspace-корень (одна сторона)
     */
    private void lockTreesForMove(UUID itemId, ParentType itemType, UUID newParentId) {
        // The item's own type is known, so its scope is found without type detection.
        UUID itemScope = scopeOf(itemId, itemType);
        // The parent's type is passed as null, so scopeOf has to detect it; a move to the
        // workspace root locks only the item's side.
        UUID parentScope = newParentId == null ? null : scopeOf(newParentId, null);
        // Both scopes go to the lock in one call and may be equal when item and target share a
        // tree.
        treeWriteLock.lockTrees(itemScope, parentScope);
    }

    /**
     * Scope узла для блокировки: rootId узла, иначе верхний workspace его цепочки.
     * Если тип не определён или узел не найден — сам id.
     */
    private UUID scopeOf(UUID itemId, ParentType itemType) {
        // A null id yields a null scope, which matches the root-move case of lockTreesForMove.
        if (itemId == null) {
            return null;
        }
        // Type detection is used only when the caller passes no type, as it does for the new
        // parent.
        ParentType type = itemType != null ? itemType : entityManager.detectParentType(itemId);
        // Ids that are undetectable or typed NONE lock on themselves rather than on a tree.
        if (type == null || type == ParentType.NONE) {
            return itemId;
        }
        // A found node locks on its rootId; if it has none, the top workspace of its chain is
        // looked up; a missing node falls back to its own id.
        return entityManager.findWorkspaceItemById(itemId, type)
                .map(found -> {
                    UUID rootId = found.getRootId();
                    return rootId != null ? rootId : entityManager.findTopWorkspaceIdForItem(found);
                })
                .orElse(itemId);
    }

    // === Структурный инвариант дерева ===

    /**
     * Инвариант «дерево = дерево»: узел-контейнер (folder/page/project/workspace)
     * никогда не может оказаться потомком самого себя.
     * Остальные типы — листья, рёбер не формируют и цикла создать не могут.
     * Проверка идёт вверх от целевого родителя по parent-chain и ловит путь к item
     * (в т.ч. сам target). Корень цепочки ({@code null}) или оборванная цепочка — безопасно.
     */
    private void assertMoveKeepsTree(WorkspaceItem item, ParentType itemType,
                                     UUID newParentId, ParentType newParentType) {
        if (newParentId == null) {
            return; // перемещение в workspace-корень — не может создать цикл
        }
        // Checked before the container test, so even a leaf cannot become its own parent.
        if (newParentId.equals(item.getId())) {
            throw new CyclicMoveException("Cannot move an item into itself");
        }
        // Leaves stop after the self check; only containers walk the ancestor chain.
        if (!isContainerType(itemType)) {
            return; // лист не формирует рёбер дерева
        }
        // Example: moving folder A under C, where C's parent is B and B's parent is A. The first
        // step loads C and sees parent B; the second loads B, sees parent A (the item) and throws.
        UUID cursorId = newParentId;
        ParentType cursorType = newParentType;
        // обход ограничен MAX_ANCESTOR_WALK на случай уже существующего цикла
        for (int step = 0; step < MAX_ANCESTOR_WALK; step++) {
            // Each ancestor is looked up with the parent type stored on the node below it.
            Optional<WorkspaceItem> ancestor = entityManager.findWorkspaceItemById(cursorId, cursorType);
            if (ancestor.isEmpty()) {
                return; // оборванная цепочка — безопасно
            }
            WorkspaceItem node = ancestor.get();
            // Comparing the ancestor's parent rather than the ancestor itself is enough, because
            // the target itself was already compared in the self check.
            if (item.getId().equals(node.getParentId())) {
                throw new CyclicMoveException("Cannot move an item into its own descendant");
            }
            cursorId = node.getParentId();
            cursorType = node.getParentType();
            if (cursorId == null) {
                return; // добрались до workspace-корня — цикла нет
            }
        }
        // цепочка глубже предела — считаем её циклической
        throw new CyclicMoveException("Parent chain is cyclic or too deep");
    }

    /**
     * Стоит ли родитель под записью-ROOT ({@code publicationRoot}) по parent-chain.
     * Если да, элемент остаётся внутри своего ROOT — {@link #clearInheritedPublication} не нужен.
     */
    private boolean isUnderPublicationRoot(UUID parentId, ParentType parentType, UUID publicationRoot) {
        // The walk starts at the target parent itself, so a move directly under the publication
        // root counts as staying inside it. For a null parent (workspace root) the loop never runs
        // and the result is false.
        UUID cursorId = parentId;
        ParentType cursorType = parentType;
        for (int step = 0; step < MAX_ANCESTOR_WALK && cursorId != null; step++) {
            if (publicationRoot.equals(cursorId)) {
                return true;
            }
            Optional<WorkspaceItem> ancestor = entityManager.findWorkspaceItemById(cursorId, cursorType);
            if (ancestor.isEmpty()) {
                return false; // оборванная цепочка — ROOT до него не достать
            }
            cursorId = ancestor.get().getParentId();
            cursorType = ancestor.get().getParentType();
        }
        return false;
    }

    /**
     * Снимает унаследованную публикацию, если элемент уходит из-под своей записи-ROOT.
     * Собственная публикация элемента (ROOT — он сам) не трогается.
     */
    private void dropInheritedPublication(WorkspaceItem item, UUID newParentId,
                                          ParentType newParentType, UUID userId, UUID deviceId) {
        UUID publicationRoot = item.getPublicRootId();
        // A null publicRootId means there is no publication to drop.
        if (publicationRoot == null || publicationRoot.equals(item.getId())) {
            return;
        }
        // Staying anywhere below the publication root, at any depth, keeps the inherited
        // publication.
        if (isUnderPublicationRoot(newParentId, newParentType, publicationRoot)) {
            return;
        }
        // A fresh visited set per move keeps the recursion from revisiting an id, which also ends
        // it on cyclic child data.
        clearInheritedPublication(item, publicationRoot, userId, deviceId, new HashSet<>());
    }

    /**
     * Сбрасывает публикацию у item и его поддерева, унаследованную от ROOT-а
     * {@code publicationRoot}. Узлы с другим ROOT-ом и их поддеревья не трогаются.
     */
    private void clearInheritedPublication(WorkspaceItem item, UUID publicationRoot,
                                           UUID userId, UUID deviceId, Set<UUID> visited) {
        // visited.add returns false for an id already seen, so each node is updated at most once.
        if (item == null || item.getId() == null || !visited.add(item.getId())) {
            return;
        }
        // A node published from a different root stops the descent here, and its subtree is not
        // visited at all, even where deeper nodes inherit from publicationRoot.
        if (!publicationRoot.equals(item.getPublicRootId())) {
            return;
        }
        item.setPublic(false);
        item.setPublicRootId(null);
        item.setUpdatedBy(userId);
        // The checked IOException is rethrown as an unchecked IllegalStateException that carries
        // the failing node's id; it is not a CyclicMoveException, so the move's noRollbackFor does
        // not cover it.
        try {
            entityManager.updateWorkspaceItem(item, userId, deviceId);
        } catch (IOException failed) {
            throw new IllegalStateException("Cannot clear inherited publication on " + item.getId(), failed);
        }
        // Recursion depth follows subtree depth; each child is cleared only if it carries the same
        // publicationRoot.
        for (WorkspaceItem child : entityManager.getChildrenFast(item.getId(), true)) {
            clearInheritedPublication(child, publicationRoot, userId, deviceId, visited);
        }
    }

    /**
     * Типы, образующие рёбра дерева.
     */
    private static boolean isContainerType(ParentType type) {
        // Null, NONE and every other type count as leaves.
        return type == ParentType.FOLDER || type == ParentType.PAGE
                || type == ParentType.PROJECT || type == ParentType.WORKSPACE;
    }

    /**
     * Перемещает элемент к новому родителю.
     * Для rankable-элементов вычисляет sort_order, для остальных пересчитывает order
     * у сиблингов нового родителя.
     */
    @Transactional(noRollbackFor = CyclicMoveException.class)
    public void moveItem(UUID itemId,
                         ParentType itemType,
                         MoveRequest req,
                         UUID userId,
                         String deviceId)
            throws IllegalAccessException, IOException {
        final UUID devId = resolveDeviceId(deviceId);

        // A malformed parent id fails in UUID.fromString before any lock is taken; a blank or
        // absent id means the workspace root.
        final UUID requestedParentId = (req.getParentId() != null && !req.getParentId().isBlank())
                ? UUID.fromString(req.getParentId()) : null;
        // Locking comes before every item read, so the checks below read data under the lock.
        lockTreesForMove(itemId, itemType, requestedParentId);
        // Cleared after locking and before the first lookup of the item.
        entityManager.clearPersistenceContext();

        WorkspaceItem item = entityManager.findWorkspaceItemById(itemId, itemType)
                .orElseThrow(() -> new NoSuchElementException("Item not found"));

        // System folders are refused before any permission check.
        if (SystemDiskFolders.isSystemFolder(item)) {
            throw new IllegalAccessException("System folders are protected");
        }
        if (!accessManager.hasPermission(userId.toString(), item.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on item");
        }

        final UUID newParentId = (req.getParentId() != null && !req.getParentId().isBlank())
                ? UUID.fromString(req.getParentId())
                : null;
        // Case is ignored through Locale.ROOT upper-casing; a null parentType throws
        // NullPointerException, and an unknown name throws IllegalArgumentException from valueOf.
        final ParentType newParentType = ParentType.valueOf(req.getParentType().toUpperCase(Locale.ROOT));

        // The parent must exist under the stated type; an existing id looked up with a different
        // type is reported as not found.
        if (newParentId != null && entityManager.findWorkspaceItemById(newParentId, newParentType).isEmpty()) {
            throw new NoSuchElementException("Parent not found");
        }
        // parentId=null разрешён только при явном parentType=WORKSPACE.
        if (newParentId == null && newParentType != ParentType.WORKSPACE) {
            throw new IllegalArgumentException(
                    "parentId=null допустим только при parentType=WORKSPACE");
        }
        // A move to the workspace root needs EDIT only on the item itself.
        if (newParentId != null && !accessManager.hasPermission(userId.toString(), newParentId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on new parent");
        }
        // The cycle check runs before the publication drop and before every write, so a
        // CyclicMoveException leaves nothing written.
        assertMoveKeepsTree(item, itemType, newParentId, newParentType);

        dropInheritedPublication(item, newParentId, newParentType, userId, devId);

        // The new parent is set before ordering, so the item's final save persists parent and
        // order together.
        item.setParentId(newParentId);
        item.setParentType(newParentType);

        // Example: an order of -3 becomes 0; with no order in the request, the item's current
        // order is reused as the target index.
        int requestedOrder = req.getOrder() != null ? safeOrder(req.getOrder()) : safeOrder(getOrder(item));
        // Rankable items keep the requested dense order as given, with no clamping to the sibling
        // count; only the item is saved, apart from any renumbering of sibling sort_order.
        if (item instanceof Rankable rankableItem) {
            setOrder(item, requestedOrder);
            // Siblings are children of the same concrete class, without the item, sorted by dense
            // order. At the workspace root the list is empty, so the computed sort_order becomes
            // 65535 unless the request supplies one.
            List<WorkspaceItem> taskSiblings = newParentId == null
                    ? List.of()
                    : entityManager.getChildren(newParentId).stream()
                    .filter(sibling -> sibling.getClass().equals(item.getClass()))
                    .filter(sibling -> !sibling.getId().equals(item.getId()))
                    .sorted(Comparator.comparingInt(this::getOrder))
                    .toList();
            long newSortOrder = resolveRequestedOrCalculatedSortOrder(
                    req, taskSiblings, item.getId(), requestedOrder, userId, devId);
            rankableItem.setSortOrder(newSortOrder);
            entityManager.updateWorkspaceItem(item, userId, devId);
            return;
        }

        List<WorkspaceItem> siblings = containerSiblings(newParentId, item.getId());

        // Example: with three siblings, a requested order of 10 becomes 3, so the item is
        // appended.
        int targetOrder = Math.min(requestedOrder, siblings.size());
        setOrder(item, targetOrder);

        for (int i = 0; i < siblings.size(); i++) {
            WorkspaceItem sib = siblings.get(i);
            // Siblings before the target keep their index and the rest shift up by one. Example:
            // siblings a, b, c with target 1 end as a=0, b=2, c=3, and the item takes 1.
            int newIdx = (i >= targetOrder) ? i + 1 : i;
            // Only siblings whose index changes are saved.
            if (getOrder(sib) != newIdx) {
                setOrder(sib, newIdx);
                entityManager.updateWorkspaceItem(sib, userId, devId);
            }
        }

        entityManager.updateWorkspaceItem(item, userId, devId);
    }

    /** Сиблинги нового родителя без rankable-элементов, по order и дате создания. */
    private List<WorkspaceItem> containerSiblings(UUID parentId, UUID movedItemId) {
        // At the workspace root there are no siblings, so the item's order becomes 0.
        if (parentId == null) {
            return List.of();
        }
        // Creation time breaks ties between equal order values, with null timestamps last.
        return entityManager.getChildren(parentId, false).stream()
                .filter(sib -> !sib.getId().equals(movedItemId))
                .filter(sib -> !(sib instanceof Rankable))
                .sorted(Comparator.comparingInt(this::getOrder)
                        .thenComparing(WorkspaceItem::getCreatedAt,
                                Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    /**
     * Перемещение/переупорядочивание с пересчётом order только затронутых групп.
     */
    @Transactional(noRollbackFor = CyclicMoveException.class)
    public void moveItemV2(UUID itemId,
                           ParentType itemType,
                           MoveRequest req,
                           UUID userId,
                           String deviceId)
            throws IllegalAccessException, IOException {
        final UUID devId = resolveDeviceId(deviceId);

        final UUID requestedParentId = (req.getParentId() != null && !req.getParentId().isBlank())
                ? UUID.fromString(req.getParentId()) : null;
        lockTreesForMove(itemId, itemType, requestedParentId);
        entityManager.clearPersistenceContext();

        WorkspaceItem item = entityManager.findWorkspaceItemById(itemId, itemType)
                .orElseThrow(() -> new NoSuchElementException("Item not found"));

        if (SystemDiskFolders.isSystemFolder(item)) {
            throw new IllegalAccessException("System folders are protected");
        }
        if (!accessManager.hasPermission(userId.toString(), item.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on item");
        }

        final UUID newParentId = (req.getParentId() != null && !req.getParentId().isBlank())
                ? UUID.fromString(req.getParentId())
                : null;
        final ParentType newParentType = ParentType.valueOf(req.getParentType().toUpperCase(Locale.ROOT));

        if (newParentId != null && entityManager.findWorkspaceItemById(newParentId, newParentType).isEmpty()) {
            throw new NoSuchElementException("Parent not found");
        }
        // parentId=null разрешён только при явном parentType=WORKSPACE.
        if (newParentId == null && newParentType != ParentType.WORKSPACE) {
            throw new IllegalArgumentException(
                    "parentId=null допустим только при parentType=WORKSPACE");
        }
        if (newParentId != null && !accessManager.hasPermission(userId.toString(), newParentId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on new parent");
        }
        assertMoveKeepsTree(item, itemType, newParentId, newParentType);

        dropInheritedPublication(item, newParentId, newParentType, userId, devId);

        // Captured before the parent fields change, so the old group can still be found and
        // renumbered.
        final UUID oldParentId = item.getParentId();
        final ParentType oldParentType = item.getParentType();
        // Rankable items take the sparse sort_order path; all other items renumber dense order.
        final boolean sparseMove = item instanceof Rankable;

        // Same parent and type means only the position inside the group changes; here a missing
        // order defaults to the item's current order.
        if (Objects.equals(oldParentId, newParentId) && oldParentType == newParentType) {
            int targetIndex = req.getOrder() != null ? safeOrder(req.getOrder()) : safeOrder(getOrder(item));
            // Items at the workspace root have no sibling list here and always get order 0.
            if (oldParentId == null) {
                setOrder(item, 0);
                entityManager.updateWorkspaceItem(item, userId, devId);
                return;
            }
            // The list includes the item, so it is sorted, the item removed and then reinserted at
            // the clamped index; sort and removeIf change the list in place, so getChildren must
            // return a modifiable list.
            List<WorkspaceItem> children = entityManager.getChildren(oldParentId, false);
            sortChildrenForMove(children, sparseMove);
            children.removeIf(c -> c.getId().equals(item.getId()));
            if (targetIndex > children.size()) targetIndex = children.size();
            children.add(targetIndex, item);
            if (sparseMove) {
                Rankable rankableItem = (Rankable) item;
                // Example: children r1, f, item, r2 with target 2 give rankable index 1, because
                // r1 is the only rankable other than the item ahead of it, so the new sort_order
                // falls between r1 and r2.
                long newSortOrder = resolveRequestedOrCalculatedSortOrder(
                        req, children, item.getId(), targetIndex, userId, devId);
                rankableItem.setSortOrder(newSortOrder);
                setOrder(item, targetIndex);
                entityManager.updateWorkspaceItem(item, userId, devId);
                return;
            }
            // All children of the group, rankable or not, are renumbered 0 to n-1 in list order,
            // and only the changed ones are saved.
            for (int i = 0; i < children.size(); i++) {
                WorkspaceItem child = children.get(i);
                boolean orderChanged = getOrder(child) != i;
                if (orderChanged) {
                    setOrder(child, i);
                    entityManager.updateWorkspaceItem(child, userId, devId);
                }
            }
            return;
        }

        // When a non-rankable item leaves, its old group is compacted to 0..n-1 without it;
        // rankable moves skip this and leave the old group's values as they are.
        if (oldParentId != null && !sparseMove) {
            List<WorkspaceItem> oldChildren = entityManager.getChildren(oldParentId, false);
            sortChildrenForMove(oldChildren, false);
            oldChildren.removeIf(c -> c.getId().equals(item.getId()));
            for (int i = 0; i < oldChildren.size(); i++) {
                WorkspaceItem child = oldChildren.get(i);
                if (getOrder(child) != i) {
                    setOrder(child, i);
                    entityManager.updateWorkspaceItem(child, userId, devId);
                }
            }
        }

        item.setParentId(newParentId);
        item.setParentType(newParentType);

        // A move to the workspace root ends here with order 0; for non-rankable items the old
        // group has already been compacted.
        if (newParentId == null) {
            setOrder(item, 0);
            entityManager.updateWorkspaceItem(item, userId, devId);
            return;
        }

        List<WorkspaceItem> newChildren = entityManager.getChildren(newParentId, false);
        sortChildrenForMove(newChildren, sparseMove);
        // A move into another parent appends by default, unlike the same-parent case.
        int targetIndex = req.getOrder() != null ? safeOrder(req.getOrder()) : newChildren.size();
        if (targetIndex > newChildren.size()) targetIndex = newChildren.size();
        newChildren.add(targetIndex, item);

        if (sparseMove) {
            Rankable rankableItem = (Rankable) item;
            long newSortOrder = resolveRequestedOrCalculatedSortOrder(
                    req, newChildren, item.getId(), targetIndex, userId, devId);
            rankableItem.setSortOrder(newSortOrder);
            setOrder(item, targetIndex);
            entityManager.updateWorkspaceItem(item, userId, devId);
            return;
        }

        for (int i = 0; i < newChildren.size(); i++) {
            WorkspaceItem child = newChildren.get(i);
            // A child is saved only when its parent fields or its index differ from the target
            // values.
            boolean parentChanged = !Objects.equals(child.getParentId(), newParentId)
                    || child.getParentType() != newParentType;
            boolean orderChanged = getOrder(child) != i;

            if (parentChanged) {
                child.setParentId(newParentId);
                child.setParentType(newParentType);
            }
            if (orderChanged) {
                setOrder(child, i);
            }
            if (parentChanged || orderChanged) {
                entityManager.updateWorkspaceItem(child, userId, devId);
            }
        }
    }

    /**
     * Вычисляет sort_order для нового элемента
     */
    private long calculateSortOrder(List<Rankable> siblings, int targetIndex) {
        // An empty group starts at one full step, 65535.
        if (siblings.isEmpty()) {
            return SORT_ORDER_STEP;
        }
        if (targetIndex <= 0) {
            // Inserting before the first sibling steps down by 65535 while that stays positive,
            // otherwise takes half of the first value so the result remains above 0.
            long first = siblings.get(0).getSortOrder();
            // Example: a first value of 200000 gives 134465; a first value of 65535 is not above
            // the step and gives 32767.
            return first > SORT_ORDER_STEP ? first - SORT_ORDER_STEP : first / 2;
        }
        if (targetIndex >= siblings.size()) {
            // Example: a last value of 131070 gives 196605.
            return siblings.get(siblings.size() - 1).getSortOrder() + SORT_ORDER_STEP;
        }
        long above = siblings.get(targetIndex - 1).getSortOrder();
        long below = siblings.get(targetIndex).getSortOrder();
        if (below - above < 2) {
            // Reachable only with a gap under 2, which the single caller removes by renumbering
            // before calling.
            return above + 1;
        }
        // Example: above 65535 and below 131070 give 65535 + 32767 = 98302.
        return above + (below - above) / 2;
    }

    private long resolveRequestedOrCalculatedSortOrder(MoveRequest req,
                                                       List<WorkspaceItem> orderedChildren,
                                                       UUID movedItemId,
                                                       int targetIndex,
                                                       UUID userId,
                                                       UUID devId) throws IOException {
        // An explicit sortOrder in the request is used as is, with no gap check and no
        // renumbering.
        if (req.getSortOrder() != null) {
            return req.getSortOrder();
        }
        // Translates the position in the mixed child list into a position among rankable siblings
        // only.
        int rankableIndex = rankableTargetIndex(orderedChildren, targetIndex, movedItemId);
        List<WorkspaceItem> rankableSiblings = rankableWorkspaceSiblings(orderedChildren, movedItemId);
        if (!hasGapForInsertion(rankableSiblings, rankableIndex)) {
            renormalizeRankableSiblings(rankableSiblings, userId, devId);
            // The list is rebuilt after renumbering, so it is re-sorted by the new values before
            // the midpoint is taken.
            rankableSiblings = rankableWorkspaceSiblings(orderedChildren, movedItemId);
        }
        List<Rankable> rankables = rankableSiblings.stream()
                .map(Rankable.class::cast)
                .toList();
        return calculateSortOrder(rankables, rankableIndex);
    }

    private boolean hasGapForInsertion(List<WorkspaceItem> rankableSiblings, int targetIndex) {
        // An empty group always has room.
        if (rankableSiblings.isEmpty()) {
            return true;
        }
        // The first position has room only while the first value is at least 2. The last
        // position always has room, because calculateSortOrder extends by a full step there.
        if (targetIndex <= 0) {
            return ((Rankable) rankableSiblings.get(0)).getSortOrder() >= 2;
        }
        if (targetIndex >= rankableSiblings.size()) {
            return true;
        }
        long above = ((Rankable) rankableSiblings.get(targetIndex - 1)).getSortOrder();
        long below = ((Rankable) rankableSiblings.get(targetIndex)).getSortOrder();
        // Example: neighbours 100 and 101 leave no integer strictly between them, so the caller
        // renumbers.
        return below - above >= 2;
    }

    private void renormalizeRankableSiblings(List<WorkspaceItem> rankableSiblings,
                                             UUID userId,
                                             UUID devId) throws IOException {
        // Values restart at 65535 and grow by one step in list order; for example 5, 6, 7 become
        // 65535, 131070, 196605, and only the changed siblings are saved.
        long expected = SORT_ORDER_STEP;
        for (WorkspaceItem sibling : rankableSiblings) {
            Rankable rankable = (Rankable) sibling;
            if (rankable.getSortOrder() != expected) {
                rankable.setSortOrder(expected);
                entityManager.updateWorkspaceItem(sibling, userId, devId);
            }
            expected += SORT_ORDER_STEP;
        }
    }

    private List<WorkspaceItem> rankableWorkspaceSiblings(List<WorkspaceItem> siblings, UUID movedItemId) {
        // The result is ordered by sort_order regardless of the input list's order, and leaves out
        // the moved item and all non-rankables.
        return siblings.stream()
                .filter(s -> !s.getId().equals(movedItemId))
                .filter(Rankable.class::isInstance)
                .sorted(Comparator.comparingLong(s -> ((Rankable) s).getSortOrder()))
                .toList();
    }

    /**
     * Sorts in place, so the caller's list must be modifiable.
     */
    private void sortChildrenForMove(List<WorkspaceItem> children, boolean sparseMove) {
        if (sparseMove) {
            // Sparse moves sort by effective sort_order, so rankable and plain children share one
            // scale; order and then creation time break ties.
            children.sort(Comparator.comparingLong(this::effectiveMoveSortOrder)
                    .thenComparingInt(this::getOrder)
                    .thenComparing(WorkspaceItem::getCreatedAt,
                            Comparator.nullsLast(Comparator.naturalOrder())));
            return;
        }
        children.sort(Comparator.comparingInt(this::getOrder)
                .thenComparing(WorkspaceItem::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())));
    }

    private long effectiveMoveSortOrder(WorkspaceItem item) {
        if (item instanceof Rankable rankable) {
            long sortOrder = rankable.getSortOrder();
            // A zero or negative sort_order counts as unset and falls back to the order-based
            // value.
            if (sortOrder > 0) {
                return sortOrder;
            }
        }
        // Example: order 0 maps to 65535 and order 2 maps to 196605; the 1L forces long
        // arithmetic.
        return (safeOrder(getOrder(item)) + 1L) * SORT_ORDER_STEP;
    }

    private int rankableTargetIndex(List<WorkspaceItem> orderedChildren, int targetIndex, UUID movedItemId) {
        // Clamps targetIndex into 0..size, so an index past the end counts every rankable in the
        // list.
        int limit = Math.max(0, Math.min(targetIndex, orderedChildren.size()));
        int idx = 0;
        for (int i = 0; i < limit; i++) {
            WorkspaceItem child = orderedChildren.get(i);
            // The moved item is skipped because its sort_order is computed relative to the others.
            if (!child.getId().equals(movedItemId) && child instanceof Rankable) {
                idx++;
            }
        }
        return idx;
    }

    private int safeOrder(Integer v) {
        if (v == null) return 0;
        // Negative values and null both become 0.
        return Math.max(0, v);
    }

    /**
     * Возвращает order через рефлексию. throws если метода нет или он недоступен.
     */
    private int getOrder(WorkspaceItem w) {
        try {
            // Only a public getOrder on the runtime class is found.
            Method m = w.getClass().getMethod("getOrder");
            Object val = m.invoke(w);
            if (val == null) return 0;
            if (val instanceof Integer) return (Integer) val;
            // Other numbers are narrowed with intValue, and any other value is parsed from its
            // string; a parse failure surfaces as the wrapped IllegalStateException below.
            if (val instanceof Number) return ((Number) val).intValue();
            return Integer.parseInt(val.toString());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Нет getOrder() в " + w.getClass().getSimpleName(), e);
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка getOrder() в " + w.getClass().getSimpleName(), e);
        }
    }

    /**
     * Устанавливает order (ожидает int). throws если метода нет или он недоступен.
     */
    private void setOrder(WorkspaceItem w, Integer val) {
        // The value is clamped before writing, so a negative or null order is stored as 0.
        int v = safeOrder(val);
        try {
            // setOrder(int) is tried first and setOrder(Integer) second; reflection accepts the
            // boxed int for either signature.
            Method m = w.getClass().getMethod("setOrder", int.class);
            m.invoke(w, v);
        } catch (NoSuchMethodException e) {
            try {
                Method m = w.getClass().getMethod("setOrder", Integer.class);
                m.invoke(w, v);
            } catch (NoSuchMethodException ex) {
                throw new IllegalStateException("Нет setOrder(int/Integer) в " + w.getClass().getSimpleName(), ex);
            } catch (Exception ex) {
                throw new IllegalStateException("Ошибка setOrder(Integer) в " + w.getClass().getSimpleName(), ex);
            }
        } catch (Exception e) {
            // Covers failures of the setOrder(int) call itself; exceptions thrown from the
            // fallback's catch blocks are not caught here.
            throw new IllegalStateException("Ошибка setOrder(int) в " + w.getClass().getSimpleName(), e);
        }
    }

    /**
     * Перемещение создало бы цикл в дереве ({@link #assertMoveKeepsTree}).
     * Move-методы объявляют его в {@code noRollbackFor}.
     */
    public static class CyclicMoveException extends IllegalStateException {
        /**
         * Extends IllegalStateException, so code that catches that type also receives cycle
         * rejections.
         */
        public CyclicMoveException(String message) {
            super(message);
        }
    }
}
