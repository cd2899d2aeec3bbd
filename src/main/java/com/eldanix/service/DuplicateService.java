package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Creates structural copies of any {@link WorkspaceItem} together with its
 * attachment binaries. The caller decides where the copy lands (parent id +
 * parent type); root items belong to no parent at all.
 */
@Service
@RequiredArgsConstructor
public class DuplicateService {

    private final EntityManager entityManager;
    private final AttachmentService attachmentService;
    private final LoggingService loggingService;
    private final AccessManager accessManager;
    private final DeviceIdResolver deviceIdResolver;

    // Matches names already carrying ` (Copy)` or ` (Copy N)`. Used to strip
    // all existing copy-suffixes before computing the next free number.
    private static final Pattern COPY_SUFFIX_RE = Pattern.compile("^(.*) \\(Copy(?: (\\d+))?\\)$");

    /**
     * Builds the copy name `"<base> (Copy)"` or `"<base> (Copy N)"` such that
     * the name is **unique in the target parent folder**. `base` is `sourceName`
     * with **all** trailing ` (Copy)` / ` (Copy N)` suffixes stripped-repeatedly,
     * so duplicating an already-duplicated item never produces `"Foo (Copy) (Copy)"`.
     * `parentId` may be null for root-level items — in that case the folder-uniqueness
     * check is skipped.
     */
    private String buildUniqueCopyName(String sourceName, UUID parentId) {
        String base = stripCopySuffix(sourceName);
        // A name made only of copy suffixes, such as " (Copy)", strips to empty and falls back to
        // this base.
        if (base.isBlank()) base = "Unnamed Item";
        // Root-level copies always get the plain " (Copy)" suffix with no collision check.
        if (parentId == null) return base + " (Copy)";

        java.util.Set<String> used = entityManager.getChildren(parentId, false).stream()
                .map(WorkspaceItem::getName)
                .filter(java.util.Objects::nonNull)
                .map(String::trim)
                .collect(java.util.stream.Collectors.toSet());

        // Sibling names were trimmed when collected and the base is trimmed too, so surrounding
        // spaces do not hide a clash. With siblings "Foo (Copy)" and "Foo (Copy 2)", copying "Foo
        // (Copy 2)" gives "Foo (Copy 3)".
        String candidate = base + " (Copy)";
        if (!used.contains(candidate)) return candidate;
        // Numbering starts at 2 because the unnumbered " (Copy)" stands for the first copy.
        int n = 2;
        while (true) {
            candidate = base + " (Copy " + n + ")";
            if (!used.contains(candidate)) return candidate;
            n++;
        }
    }

    private static String stripCopySuffix(String s) {
        if (s == null) return "";
        String out = s.trim();
        // Peel all trailing " (Copy)" / " (Copy N)" markers iteratively so
        // nested duplicates don't accumulate (e.g. "Foo (Copy) (Copy 2)" → "Foo").
        while (true) {
            java.util.regex.Matcher m = COPY_SUFFIX_RE.matcher(out);
            if (!m.matches()) break;
            // Each pass removes one suffix and makes the string shorter, so the loop always ends.
            out = m.group(1).trim();
        }
        return out;
    }

    /**
     * Applies a unique ` (Copy N)` name to {@code dst}, using the **source's
     * displayed identity** (Page title, otherwise name). For Pages the
     * title is used and {@code name} mirrors it; for other items only
     * {@code name} is set.
     */
    private void applyCopyName(WorkspaceItem src, WorkspaceItem dst, UUID targetParentId) {
        // A Page whose title is null or blank falls back to its name, and a null name becomes "",
        // which then becomes "Unnamed Item".
        String display = (src instanceof Page p && p.getTitle() != null && !p.getTitle().isBlank())
                ? p.getTitle()
                : Optional.ofNullable(src.getName()).orElse("");
        String unique = buildUniqueCopyName(display, targetParentId);
        // dst has the same runtime class as src, because shallowCopy instantiates src's class.
        if (dst instanceof Page dstPage) {
            dstPage.setTitle(unique);
            dstPage.setName(unique);
        } else {
            dst.setName(unique);
        }
    }

    private UUID resolveDeviceId(String deviceId) {
        return deviceIdResolver.resolve(deviceId);
    }

    /** Thrown when the copy target lies inside the subtree being copied. */
    public static class CopyIntoItselfException extends IllegalStateException {
        public CopyIntoItselfException(String message) { super(message); }
    }

    /** One attachment that could not be copied. */
    public record SkippedItem(String id, String name, String reason) {}

    /**
     * Outcome of a duplicate run — the copy plus the attachments that were
     * skipped along the way.
     */
    public record DuplicateResult(WorkspaceItem copy, List<SkippedItem> skippedItems) {}

    /**
     * Hard cap on items (nodes + their attachments) one recursive copy
     * may create.
     */
    public static final int MAX_ITEMS_PER_COPY = 400;

    /**
     * Duplicates {@code src}; with {@code replicateChildren} the whole subtree
     * is copied as well.
     */
    @org.springframework.transaction.annotation.Transactional(
            noRollbackFor = {CopyIntoItselfException.class, CopyTooLargeException.class,
                    com.eldanix.exception.StorageLimitExceededException.class})
    public WorkspaceItem duplicateRecursive(WorkspaceItem src, UUID targetParentId, ParentType targetParentType,
                                            boolean replicateChildren, UUID userId, String deviceId) throws IOException {
        // Validate the copy target before we enter the recursive loop —
        // a copy whose destination is the source itself or one of its children
        // would trigger infinite recursion.
        assertCopyKeepsTree(src, targetParentId, targetParentType);
        // The tree check runs again inside duplicateWithReport; the skipped-attachment list is
        // dropped here, so callers who need it must call duplicateWithReport.
        return duplicateWithReport(src, targetParentId, targetParentType, replicateChildren, userId, deviceId).copy();
    }

    /**
     * Same as {@link #duplicateRecursive} but also reports the attachments that
     * were skipped. A per-attachment copy failure does not abort the whole copy.
     */
    @org.springframework.transaction.annotation.Transactional(
            noRollbackFor = {CopyIntoItselfException.class, CopyTooLargeException.class,
                    com.eldanix.exception.StorageLimitExceededException.class})
    public DuplicateResult duplicateWithReport(WorkspaceItem src, UUID targetParentId, ParentType targetParentType,
                                               boolean replicateChildren, UUID userId, String deviceId) throws IOException {
        // Re-checked here so direct callers get the same protection.
        assertCopyKeepsTree(src, targetParentId, targetParentType);
        long bytesToCopy = sumAttachmentBytes(src);
        // The subtree sum replaces the single-item sum rather than adding to it, because it
        // already includes src's own attachments.
        if (replicateChildren) {
            // Children are NOT part of src's attachments, so count + size the
            // subtree first: refuse a too-large tree BEFORE any node is created
            // and take the subtree byte sum for the budget check below.
            bytesToCopy = assertCopyFitsBudget(src);
        }
        // One space check for the whole copy, made before anything is created.
        if (targetParentId != null && targetParentType != null) {
            attachmentService.assertWorkspaceHasRoomFor(targetParentId, targetParentType.name(), bytesToCopy);
        }
        List<SkippedItem> skipped = new java.util.ArrayList<>();
        WorkspaceItem copy = duplicateInternal(src, targetParentId, targetParentType, replicateChildren, true, userId, deviceId, skipped);
        // The report holds an unmodifiable snapshot, so later changes to the working list cannot
        // change it.
        return new DuplicateResult(copy, java.util.List.copyOf(skipped));
    }

    /**
     * Refuses a copy whose resolved destination lies inside {@code src}'s
     * subtree. Walks from the target parent upward; if the walk reaches a node
     * whose parent is {@code src} the operation would create a cycle.
     *
     * <p>Bounded by {@link #MAX_ANCESTOR_WALK} iterations as a paranoia net —
     * a corrupted PARENT_ID chain that loops would otherwise spin this
     * forever and exhaust the request thread.
     */
    private void assertCopyKeepsTree(WorkspaceItem src, UUID targetParentId, ParentType targetParentType) {
        // System folders are protected structure and are never copied.
        if (com.eldanix.model.SystemDiskFolders.isSystemFolder(src)) {
            throw new SecurityException("System folders are protected");
        }
        // A null target (root level) cannot create a cycle.
        if (src == null || targetParentId == null) return;
        // Fast path — caller targeted src itself.
        if (targetParentId.equals(src.getId())) {
            throw new CopyIntoItselfException("Cannot copy an item into itself");
        }
        // Walk up from the target parent. If we ever see src, the target
        // sits inside src's subtree → refuse.
        UUID cursorId = targetParentId;
        ParentType cursorType = targetParentType;
        // A legitimate chain deeper than 256 ancestors is refused as well, with the same exception
        // as a real cycle.
        for (int step = 0; step < MAX_ANCESTOR_WALK; step++) {
            Optional<WorkspaceItem> ancestor = entityManager.findWorkspaceItemById(cursorId, cursorType);
            // A target id that cannot be found ends the walk without refusal, since no cycle can
            // be shown from it.
            if (ancestor.isEmpty()) return; // chain ended at a non-existent / root
            WorkspaceItem node = ancestor.get();
            // The parent is tested rather than the node itself because the node equal to src is
            // caught by the fast path above; every later node is reached through a parent id that
            // was already tested here one step earlier.
            if (src.getId().equals(node.getParentId())) {
                throw new CopyIntoItselfException(
                        "Cannot copy an item into its own descendant");
            }
            cursorId = node.getParentId();
            cursorType = node.getParentType();
            if (cursorId == null) return;
        }
        // Walk exceeded the safety cap — refuse rather than spin.
        throw new CopyIntoItselfException("Parent chain is cyclic or too deep");
    }

    /** Safety cap for the ancestor walk in {@link #assertCopyKeepsTree}. */
    private static final int MAX_ANCESTOR_WALK = 256;

    /**
     * Thrown when a recursive copy would exceed {@link #MAX_ITEMS_PER_COPY}.
     */
    public static class CopyTooLargeException extends IllegalStateException {
        private final int itemCount;
        private final int limit;

        public CopyTooLargeException(int itemCount, int limit) {
            super("Folder has " + itemCount + " items to copy, limit is " + limit);
            this.itemCount = itemCount;
            this.limit = limit;
        }

        public int itemCount() { return itemCount; }
        public int limit() { return limit; }
    }

    /**
     * Refuses an oversized recursive copy and returns the total recorded
     * attachment size of the whole subtree the copy would create. Computed
     * BEFORE any copy work by enumerating the subtree breadth-first.
     */
    private long assertCopyFitsBudget(WorkspaceItem src) {
        // The root counts as one item plus one per attachment. For example, a folder with 2
        // attachments and 3 children with 1 attachment each gives 3 + 3 * 2 = 9 against the limit
        // of 400.
        int count = 1 + countAttachments(src);
        long totalBytes = sumAttachmentBytes(src);
        if (count > MAX_ITEMS_PER_COPY) {
            throw new CopyTooLargeException(count, MAX_ITEMS_PER_COPY);
        }
        java.util.Deque<WorkspaceItem> queue = new java.util.ArrayDeque<>();
        java.util.Set<UUID> seen = new java.util.HashSet<>();
        queue.add(src);
        seen.add(src.getId());
        while (!queue.isEmpty()) {
            WorkspaceItem current = queue.poll();
            for (WorkspaceItem child : entityManager.findChildren(current)) {
                // Cycle / duplicate guard — a corrupted PARENT_ID loop must
                // not spin the enumeration.
                if (child == null || child.getId() == null || !seen.add(child.getId())) continue;
                count += 1 + countAttachments(child);
                totalBytes += sumAttachmentBytes(child);
                // The limit is checked after each child, so the walk stops as soon as the count
                // passes 400 instead of enumerating the rest of the tree.
                if (count > MAX_ITEMS_PER_COPY) {
                    throw new CopyTooLargeException(count, MAX_ITEMS_PER_COPY);
                }
                queue.add(child);
            }
        }
        return totalBytes;
    }

    /**
     * Total recorded size ({@link Attachment#getFileSize()}, negatives counted
     * as zero) of the binaries directly attached to {@code item}.
     */
    private long sumAttachmentBytes(WorkspaceItem item) {
        List<Attachment> attachments = attachmentService.listByParent(
                item.getId(), ParentType.ofEntity(item).name());
        if (attachments == null) return 0L;
        long total = 0L;
        for (Attachment a : attachments) {
            // Null entries are ignored and negative sizes count as zero, so bad metadata cannot
            // lower the total.
            if (a != null) total += Math.max(0L, a.getFileSize());
        }
        return total;
    }

    private int countAttachments(WorkspaceItem item) {
        // Uses ParentType.ofEntity so the lookup matches the item's kind.
        List<Attachment> atts = attachmentService.listByParent(item.getId(), ParentType.ofEntity(item).name());
        return atts == null ? 0 : atts.size();
    }

    // addCopySuffix is true only for the top-level item of an explicit duplicate call;
    // the recursive children call with false (→ literal clone).
    private WorkspaceItem duplicateInternal(WorkspaceItem src, UUID targetParentId, ParentType targetParentType,
                                            boolean replicateChildren, boolean addCopySuffix,
                                            UUID userId, String deviceId,
                                                   List<SkippedItem> skipped) throws IOException {
        UUID devId = resolveDeviceId(deviceId);

        WorkspaceItem copy = shallowCopy(src, targetParentId, targetParentType);
        // Top-level duplicates get a unique ` (Copy N)` suffix so the copy
        // can never collide with its source (or with any already-duplicated
        // sibling). Children keep their source names — they are scoped under
        // different fresh parents.
        if (addCopySuffix) applyCopyName(src, copy, targetParentId);
        // The access grants, the create notification and the attachment copies all use the id of
        // the saved item, so saving must come first.
        WorkspaceItem saved = entityManager.createWorkspaceItem(copy, userId, devId);
        // Assign the creator permissions and roles for the duplicated item
        assignDefaultAccess(saved.getId(), userId, devId);

        // Notify about workspace item creation (duplicate)
        entityManager.notifyAboutWorkspaceItemChange(
                saved.getId(),
                saved.getClass().getSimpleName(),
                "create",
                saved.getName(),
                saved.getRootId(),
                userId
        );

        // Copy attachments of the source onto the new item.
        duplicateAttachments(src.getId(), saved.getId(), userId, devId, ParentType.ofEntity(src), skipped);

        if (replicateChildren) {
            List<WorkspaceItem> children = entityManager.findChildren(src);
            for (WorkspaceItem child : children) {
                // Children always copy their own subtree and never get a copy suffix. They are
                // attached to the new item, not to the target parent.
                duplicateInternal(child, saved.getId(), ParentType.ofEntity(saved), true, false, userId, devId.toString(), skipped);
            }
            // Set the children hint flag on a copied page according to
            // whether the source had children.
            if (saved instanceof Page p) {
                // The flag follows the source's child list even when that list is empty, so it is
                // set to false in that case.
                p.setHasChildren(!children.isEmpty());
                entityManager.updateWorkspaceItem(p, userId, devId);
            }
        }
        return saved;
    }

    private <T extends WorkspaceItem> T shallowCopy(T src, UUID newParentId, ParentType newParentType) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) src.getClass();
            // The item class needs an accessible no-argument constructor. Any reflection or copy
            // failure is logged and rethrown as IllegalStateException.
            T dst = clazz.getDeclaredConstructor().newInstance();
            // The excluded properties are identity, tree position, audit and deletion fields. Each
            // one is either set again below or, for children, left unset, so the clone never
            // shares the source's id or child collection.
            BeanUtils.copyProperties(src, dst, new String[]{
                    "id", "version", "createdAt", "updatedAt", "deleted", "deletedAt",
                    "children", "parentId", "parentType", "rootId", "publicRootId"
            });
            // The random id is set before saving, so the caller-side id is the final one.
            dst.setId(UUID.randomUUID());
            dst.setParentId(newParentId);
            dst.setParentType(newParentType);
            // The clone is a new item: both audit timestamps are set to now.
            java.util.Date now = new java.util.Date();
            dst.setCreatedAt(now);
            dst.setUpdatedAt(now);
            dst.setDeleted(false);
            // Reset deletedAt to the zero Date rather than null.
            dst.setDeletedAt(new java.util.Date(0L));

            // Marks on the clone are stripped: a copy is a fresh document and
            // mark tags do not carry over into it.
            if (dst instanceof Page page) {
                // All four text fields are cleaned, so the published and draft versions of the
                // copy stay consistent.
                page.setContentText(com.eldanix.util.HtmlMarkCleaner.removeMarkTags(page.getContentText()));
                page.setDraftContent(com.eldanix.util.HtmlMarkCleaner.removeMarkTags(page.getDraftContent()));
                page.setPlainText(com.eldanix.util.HtmlMarkCleaner.removeMarkTags(page.getPlainText()));
                page.setDraftPlain(com.eldanix.util.HtmlMarkCleaner.removeMarkTags(page.getDraftPlain()));
            }
            return dst;
        } catch (Exception ex) {
            loggingService.logException(ex);
            throw new IllegalStateException("Cannot clone " + src.getClass().getSimpleName(), ex);
        }
    }

    private void duplicateAttachments(UUID srcId, UUID dstId, UUID userId, UUID devId, ParentType parentType,
                                             List<SkippedItem> skipped) {
        // List all attachments belonging to the original parent and
        // deep-copy each one onto the new parent.
        List<Attachment> srcList = attachmentService.listByParent(srcId, parentType.name());
        for (Attachment a : srcList) {
            // A per-attachment failure is logged and recorded as skipped
            // instead of aborting the whole copy.
            Attachment saved;
            try {
                // Only IOException, NoSuchElementException and IllegalStateException are turned
                // into skips. Any other exception leaves this loop and aborts the copy.
                saved = attachmentService.duplicateAttachmentFileAndMeta(
                        a, dstId, parentType.name(), userId, devId);
            } catch (java.io.IOException | java.util.NoSuchElementException
                     | IllegalStateException ex) {
                loggingService.logException(ex);
                skipped.add(new SkippedItem(
                        a.getId().toString(), a.getOriginalFileName(), reasonOf(ex)));
                continue;
            }
            // Apply default access (creator role and AccessType.PRIVATE) to the duplicated attachment
            // for consistency with other entity copies.
            assignDefaultAccess(saved.getId(), userId, devId);
        }
    }

    /** Maps a per-attachment failure to a stable reason code for the result. */
    private static String reasonOf(Exception ex) {
        // Each exception type maps to exactly one code, and any other caught exception, such as
        // IOException, becomes STORAGE_ERROR.
        if (ex instanceof java.util.NoSuchElementException) return "CONTENT_MISSING";
        if (ex instanceof IllegalStateException) return "NOT_READY";
        return "STORAGE_ERROR";
    }

    private void assignDefaultAccess(UUID uuid, UUID userId, UUID devId){

        //Give the user with the id- userId the creator role on this object.
        accessManager.createRole(uuid,userId,null,RoleType.mO,devId);

        List<AccessMethod>chain=new ArrayList<>();
        chain.add(AccessMethod.NONE);
        AccessType accessType=AccessType.PRIVATE;

        //Give the user with the id- userId the permission to edit this object by this method call.
        accessManager.createPermission(uuid,userId,null, AccessRight.EDIT, accessType, chain, devId);
    }

}
