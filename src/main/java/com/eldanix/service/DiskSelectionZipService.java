package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Builds ZIP archives from a user's <i>selection</i> of files and folders in Disk: the
 * marked files and each marked folder's whole (recursive) content.
 * <p>
 * The service is split into a {@link #plan(UUID, List, List, String)} step and a
 * {@link #stream(Plan, OutputStream)} step, so limit violations are detected before any archive
 * bytes are written. Everything is bounded by configurable caps, sends share a per-user and global
 * concurrency budget, and nothing the user cannot view is ever included.
 */
@Service
public class DiskSelectionZipService {

    /** The caller already runs the maximum number of ZIP sends for this user (per-user concurrency cap). */
    public static final String ERR_BUSY = "ERR_ZIP_BUSY";

    /** The server-wide ZIP budget is exhausted right now. */
    public static final String ERR_SERVER_BUSY = "ERR_ZIP_SERVER_BUSY";

    public static final String ERR_TOO_MANY_ITEMS   = "ERR_ZIP_TOO_MANY_ITEMS";
    public static final String ERR_TOO_MANY_FILES   = "ERR_ZIP_TOO_MANY_FILES";
    public static final String ERR_TOO_MANY_FOLDERS = "ERR_ZIP_TOO_MANY_FOLDERS";
    public static final String ERR_TOO_LARGE        = "ERR_ZIP_TOO_LARGE";
    public static final String ERR_TOO_DEEP         = "ERR_ZIP_TOO_DEEP";

    /** One archive entry. Directories carry {@link #attachment} == {@code null}. */
    public record Entry(String name, Attachment attachment) {
        boolean directory() {
            return attachment == null;
        }
    }

    /** A fully-resolved, permission-checked plan. */
    public record Plan(String archiveName, List<Entry> entries, int fileCount, long totalBytes) { }

    /** Thrown when a configured cap would be exceeded. Carries a stable code and the cap. */
    public static class LimitExceededException extends RuntimeException {
        private final String code;
        private final long limit;

        public LimitExceededException(String code, long limit) {
            super(code + " (limit " + limit + ")");
            this.code = code;
            this.limit = limit;
        }

        public String code() { return code; }
        public long limit() { return limit; }
    }

    /** Thrown when the per-user or server-wide concurrency budget is exhausted. */
    public static class TooManyRunningException extends RuntimeException {
        private final String code;

        public TooManyRunningException(String code) {
            super(code);
            this.code = code;
        }

        public String code() { return code; }
    }

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final ObjectProvider<AttachmentService> attachmentServiceProvider;

    private final int maxItems;
    private final int maxFiles;
    private final int maxFolders;
    private final int maxDepth;
    private final long maxBytes;
    private final int maxPerUser;

    private final Semaphore global;
    private final Map<UUID, AtomicInteger> running = new ConcurrentHashMap<>();

    public DiskSelectionZipService(EntityManager entityManager,
                                   AccessManager accessManager,
                                   ObjectProvider<AttachmentService> attachmentServiceProvider,
                                   @Value("${layers.disk.zip.max-items:500}") int maxItems,
                                   @Value("${layers.disk.zip.max-files:2000}") int maxFiles,
                                   @Value("${layers.disk.zip.max-folders:1000}") int maxFolders,
                                   @Value("${layers.disk.zip.max-depth:32}") int maxDepth,
                                   @Value("${layers.disk.zip.max-bytes:4294967296}") long maxBytes,
                                   @Value("${layers.disk.zip.max-per-user:2}") int maxPerUser,
                                   @Value("${layers.disk.zip.max-global:8}") int maxGlobal) {
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.attachmentServiceProvider = attachmentServiceProvider;
        // Caps are clamped to at least 1; a zero or negative setting would otherwise reject every
        // request, and a zero-permit semaphore every send.
        this.maxItems = Math.max(1, maxItems);
        this.maxFiles = Math.max(1, maxFiles);
        this.maxFolders = Math.max(1, maxFolders);
        this.maxDepth = Math.max(1, maxDepth);
        // The default of 4294967296 bytes is 4 GiB.
        this.maxBytes = Math.max(1L, maxBytes);
        this.maxPerUser = Math.max(1, maxPerUser);
        this.global = new Semaphore(Math.max(1, maxGlobal));
    }

    /** Maximum number of selected items (files plus folders) per request. */
    public int maxItems() {
        return maxItems;
    }

    public int maxFiles() {
        return maxFiles;
    }

    public int maxFolders() {
        return maxFolders;
    }

    /** Query budget scaled by the file and folder caps, clamped to {@code int} range. */
    public int queryBudget() {
        // Computed in long so large caps cannot overflow before the clamp. With the defaults: 200
        // + 2000*12 + 1000*12 = 36200.
        long budget = 200L + maxFiles * 12L + maxFolders * 12L;
        return (int) Math.min(Integer.MAX_VALUE, budget);
    }

    // -------------------------------------------------------------------------
    //  Planning
    // -------------------------------------------------------------------------

    /**
     * Resolves the selection into an archive plan. All ids are de-duplicated and permission-checked
     * against the requesting user. Returns a plan whose {@link Plan#fileCount()} is zero when nothing
     * is sendable.
     *
     * @throws LimitExceededException if a cap (items, files, folders, depth, bytes) would be exceeded
     */
    public Plan plan(UUID userId, List<UUID> fileIds, List<UUID> folderIds, String requestedName) {
        // Nulls and repeats are dropped in first-seen order, so the item cap below counts distinct
        // ids only.
        List<UUID> files = distinct(fileIds);
        List<UUID> folders = distinct(folderIds);
        if (files.size() + folders.size() > maxItems) {
            throw new LimitExceededException(ERR_TOO_MANY_ITEMS, maxItems);
        }

        Walk walk = new Walk(userId);

        // Marked folders first; a marked folder that the user cannot view contributes nothing
        // (its contents never leak through a guessed id).
        Folder singleFolder = null;
        int topFolders = 0;
        int topFiles = 0;
        for (UUID folderId : folders) {
            Optional<Folder> folder = viewableFolder(folderId, userId);
            // A folder already walked, for instance as a subfolder of an earlier marked folder, is
            // skipped so its content is listed once.
            if (folder.isEmpty() || walk.visitedFolders.contains(folderId)) {
                continue;
            }
            topFolders++;
            singleFolder = folder.get();
            // The shared used set keeps every entry name unique across the whole archive, not just
            // within one folder.
            String dir = FolderService.uniqueZipEntryName(
                    FolderService.safeZipSegment(folder.get().getName(), "folder-" + folderId) + "/",
                    walk.used);
            // The directory entry is added before the walk so it precedes its own content in the
            // archive.
            walk.directory(dir);
            // Top-level marked folders count as depth 1 for the depth cap.
            walk.folder(folder.get().getId(), dir, 1);
        }
        // Files run after folders, so a file that is both marked and inside a marked folder keeps
        // its folder path; the seen-file set in the walk drops the second copy.
        for (UUID fileId : files) {
            AttachmentService attachments = attachmentServiceProvider.getObject();
            Optional<Attachment> att = attachments.findAttachmentById(fileId);
            if (att.isEmpty() || att.get().isDeleted()
                    || !attachments.canViewAttachmentContent(att.get(), userId)) {
                continue;
            }
            walk.file(att.get(), "");
            topFiles++;
        }

        // Empty only when no file and no directory survived; marked folders that are all empty
        // still yield a plan of bare directory entries with fileCount zero.
        if (walk.fileCount == 0 && walk.entries.isEmpty()) {
            return new Plan(archiveName(requestedName, null), List.of(), 0, 0L);
        }
        // singleFolder holds the last counted folder, so it names the archive only when exactly
        // one marked folder and no marked file survived.
        boolean onlyOneFolder = topFolders == 1 && topFiles == 0;
        return new Plan(archiveName(requestedName, onlyOneFolder ? singleFolder : null),
                List.copyOf(walk.entries), walk.fileCount, walk.bytes);
    }

    // -------------------------------------------------------------------------
    //  Streaming
    // -------------------------------------------------------------------------

    /**
     * Streams the plan as a ZIP archive into {@code out} and closes it. Files whose content cannot
     * be opened are skipped; write errors propagate as {@link IOException}.
     */
    public void stream(Plan plan, OutputStream out) throws IOException {
        AttachmentService attachments = attachmentServiceProvider.getObject();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] buffer = new byte[64 * 1024];

            for (Entry entry : plan.entries()) {
                if (entry.directory()) {
                    zip.putNextEntry(new ZipEntry(entry.name()));
                    zip.closeEntry();
                    continue;
                }
                Optional<StreamedContent> content;
                try {
                    // A file whose content fails to open, by exception or empty result, is left
                    // out; no ZIP entry has been started for it yet.
                    content = attachments.openAttachmentContentStream(entry.attachment(), false);
                } catch (RuntimeException notReadable) {
                    content = Optional.empty();
                }
                if (content.isEmpty()) {
                    continue;
                }
                ZipEntry zipEntry = new ZipEntry(entry.name());
                // Without an update time the entry keeps the default time set by ZipEntry.
                if (entry.attachment().getUpdatedAt() != null) {
                    zipEntry.setTime(entry.attachment().getUpdatedAt().getTime());
                }
                zip.putNextEntry(zipEntry);
                try (InputStream in = content.get().stream()) {
                    int read;
                    // Only -1 ends the copy; a zero-length read writes nothing and reads again.
                    while ((read = in.read(buffer)) >= 0) {
                        if (read > 0) {
                            zip.write(buffer, 0, read);
                        }
                    }
                } finally {
                    // The entry is closed even when copying fails, and the IOException still
                    // propagates.
                    zip.closeEntry();
                }
            }
            // Writes the central directory; closing the ZipOutputStream then also closes out.
            zip.finish();
        }
    }

    // -------------------------------------------------------------------------
    //  Concurrency budget
    // -------------------------------------------------------------------------

    /**
     * Claims one ZIP send slot for the caller (per-user, then server-wide). The returned lease must be
     * released when the send finishes (also on early abort); it is safe to call twice.
     *
     * @throws TooManyRunningException when the user already has {@code max-per-user} ZIP sends running
     *                                 or the server-wide budget is exhausted
     */
    public Runnable acquire(UUID userId) {
        int[] count = new int[1];
        AtomicInteger mine = running.compute(userId, (k, v) -> {
            AtomicInteger c = v == null ? new AtomicInteger() : v;
            count[0] = c.incrementAndGet();
            return c;
        });
        // Increment first, then compare, so two concurrent calls at the boundary cannot both pass;
        // a refused call undoes its increment.
        if (count[0] > maxPerUser) {
            mine.decrementAndGet();
            throw new TooManyRunningException(ERR_BUSY);
        }
        // The per-user check runs first, so a user at their cap never holds a global permit.
        if (!global.tryAcquire()) {
            mine.decrementAndGet();
            throw new TooManyRunningException(ERR_SERVER_BUSY);
        }
        AtomicInteger released = new AtomicInteger();
        return () -> {
            // Only the first run of the lease releases anything, so calling it twice cannot free a
            // permit twice.
            if (released.getAndIncrement() == 0) {
                global.release();
                // Removes the entry only while it still maps to this counter, so idle users do
                // not pile up in the map; the decrement runs under the same map lock as acquire.
                running.compute(userId, (k, v) -> mine.decrementAndGet() <= 0 && v == mine ? null : v);
            }
        };
    }

    // -------------------------------------------------------------------------
    //  Internals
    // -------------------------------------------------------------------------

    /** The folder itself, if it exists, is live (not deleted, not system) and base-viewable by the user. */
    private Optional<Folder> viewableFolder(UUID folderId, UUID userId) {
        Optional<WorkspaceItem> item = entityManager.findWorkspaceItemById(folderId, ParentType.FOLDER);
        if (item.isEmpty() || !(item.get() instanceof Folder folder)) {
            return Optional.empty();
        }
        // System folders are never archived, even when the user can view them.
        if (folder.isDeleted() || SystemDiskFolders.isSystemFolder(folder)) {
            return Optional.empty();
        }
        if (!accessManager.hasPermissionNoPublicNoPin(userId, folder.getId())) {
            return Optional.empty();
        }
        return Optional.of(folder);
    }

    private static List<UUID> distinct(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        for (UUID id : ids) {
            if (id != null) {
                out.add(id);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Archive name: a single-folder selection is named after that folder; anything else uses the
     * caller hint or the date-stamped default.
     */
    private static String archiveName(String requested, Folder onlyFolder) {
        String base;
        if (onlyFolder != null) {
            base = FolderService.safeZipSegment(onlyFolder.getName(),
                    "folder-" + onlyFolder.getId());
        } else if (requested != null && !requested.isBlank()) {
            String trimmed = requested.trim();
            // The ".zip" suffix is stripped case-insensitively so it is not doubled when re-added
            // below.
            if (trimmed.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                trimmed = trimmed.substring(0, trimmed.length() - 4);
            }
            // The 120-character cut is applied before safeZipSegment.
            if (trimmed.length() > 120) {
                trimmed = trimmed.substring(0, 120);
            }
            base = FolderService.safeZipSegment(trimmed, "files");
        } else {
            // Default names look like "files-YYYY-MM-DD.zip", dated in UTC.
            base = "files-" + LocalDate.now(ZoneOffset.UTC);
        }
        return base + ".zip";
    }

    /** Single-use planning accumulator with the caps enforced as entries are discovered. */
    private final class Walk {
        private final UUID userId;
        private final List<Entry> entries = new ArrayList<>();
        private final Set<String> used = new HashSet<>();
        private final Set<UUID> visitedFolders = new HashSet<>();
        private final Set<UUID> seenFiles = new HashSet<>();
        private int fileCount;
        private long bytes;

        Walk(UUID userId) {
            this.userId = userId;
        }

        void directory(String name) {
            entries.add(new Entry(name, null));
        }

        void file(Attachment att, String prefix) {
            // Duplicates return before the cap checks, so a file reached twice never counts toward
            // a limit.
            if (!seenFiles.add(att.getId())) {
                return;
            }
            // Caps are checked before the entry is added; with the default of 2000, the 2001st
            // distinct file throws.
            if (fileCount + 1 > maxFiles) {
                throw new LimitExceededException(ERR_TOO_MANY_FILES, maxFiles);
            }
            // A negative file size counts as zero toward the byte cap.
            long size = Math.max(0L, att.getFileSize());
            if (bytes + size > maxBytes) {
                throw new LimitExceededException(ERR_TOO_LARGE, maxBytes);
            }
            String name = FolderService.uniqueZipEntryName(
                    prefix + FolderService.safeZipSegment(
                            FolderService.resolveAttachmentEntryName(att),
                            "attachment-" + att.getId()),
                    used);
            entries.add(new Entry(name, att));
            fileCount++;
            bytes += size;
        }

        void folder(UUID folderId, String prefix, int depth) {
            if (!visitedFolders.add(folderId)) {
                return;
            }
            // The folder is recorded first, so with the default of 1000 the 1001st distinct folder
            // throws.
            if (visitedFolders.size() > maxFolders) {
                throw new LimitExceededException(ERR_TOO_MANY_FOLDERS, maxFolders);
            }
            // With the default of 32, a marked folder's content can go 31 levels of subfolders
            // deep; a folder at depth 33 throws.
            if (depth > maxDepth) {
                throw new LimitExceededException(ERR_TOO_DEEP, maxDepth);
            }

            AttachmentService attachments = attachmentServiceProvider.getObject();
            // Files of a folder are listed before its subfolders.
            for (Attachment att : entityManager.findAttachmentByParentId(folderId,
                    ParentType.FOLDER.name())) {
                if (att == null || att.isDeleted()) {
                    continue;
                }
                if (!attachments.canViewAttachmentContent(att, userId)) {
                    continue;
                }
                file(att, prefix);
            }
            for (Folder sub : entityManager.findFolderByParentId(folderId)) {
                if (sub == null || sub.isDeleted() || visitedFolders.contains(sub.getId())) {
                    continue;
                }
                // A subfolder the user cannot view is skipped together with everything below it.
                if (!accessManager.hasPermissionNoPublicNoPin(userId, sub.getId())) {
                    continue;
                }
                String dir = FolderService.uniqueZipEntryName(
                        prefix + FolderService.safeZipSegment(sub.getName(), "folder-" + sub.getId()) + "/",
                        used);
                directory(dir);
                folder(sub.getId(), dir, depth + 1);
            }
        }
    }
}
