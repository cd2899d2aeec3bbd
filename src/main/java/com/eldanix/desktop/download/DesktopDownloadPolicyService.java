/*
 * Decides, for each attachment that sync reports or that desktop init sees, whether to enqueue a
 * background download now, enqueue it flagged as needing approval, or leave it to be fetched on
 * demand. Each public entry point first refreshes the local catalog entry, ignoring any failure
 * there. It then builds a Plan from the stored attachment record or fallbacks, the workspace's
 * effective prefs, a file kind taken from content type and extension, and any per-attachment
 * decision, and hands that plan to the download service. The class holds no mutable state of its
 * own; prefs and decisions are read fresh on every call. Exceptions from planning or enqueueing
 * are caught and logged, not thrown back to the caller.
 */
package com.eldanix.desktop.download;

import com.eldanix.audit.AuditWorkspaceResolver;
import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;
import com.eldanix.desktop.model.DesktopWorkspaceDownloadPrefs;
import com.eldanix.desktop.sync.DesktopAttachmentCatalogService;
import com.eldanix.desktop.sync.DesktopAttachmentDecisionService;
import com.eldanix.desktop.sync.DesktopAttachmentDownloadService;
import com.eldanix.desktop.sync.DesktopWorkspaceAwarenessService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.repository.AttachmentRepository;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Desktop-only download policy:
 * decides per attachment whether to auto-enqueue a download, stage it for approval,
 * or leave it on demand, based on workspace prefs, file kind, size and per-attachment decisions.
 */
@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopDownloadPolicyService {

    /**
     * AUTO_ENQUEUE and REQUIRE_APPROVAL both enqueue a download and differ only in the approval
     * flag passed to enqueuePlanned; SKIP_ON_DEMAND enqueues nothing.
     */
    public enum Decision {
        AUTO_ENQUEUE,
        REQUIRE_APPROVAL,
        SKIP_ON_DEMAND
    }

    /**
     * Produced by classify; the kind sets queue priority in priorityFor and, through isDocLike,
     * decides whether docs-only modes download a file automatically.
     */
    public enum FileKind {
        OFFICE_DOC,  // docx/xlsx/pptx/odt...
        PDF,
        TEXT,        // txt/md/rtf/csv
        IMAGE,
        ARCHIVE,
        MEDIA,       // audio/video
        OTHER
    }

    /**
     * priority follows priorityFor, where lower runs earlier; expectedBytes is the stored size
     * clamped to zero or more, or 0 when no attachment record is found; reason is null for auto
     * plans and for skips that come from prefs, and holds text for approvals and decision
     * overrides.
     */
    public record Plan(
            Decision decision,
            int priority,
            UUID workspaceId,
            String fileName,
            String contentType,
            long expectedBytes,
            String reason
    ) {
    }

    /**
     * These sets are matched against the lowercase text after the last dot; classify consults them
     * only when the content type is not media, image or PDF, and checks them in the order doc,
     * pdf, text, image, media, archive.
     */
    private static final Set<String> EXT_DOC = Set.of(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp"
    );
    private static final Set<String> EXT_TEXT = Set.of(
            "txt", "rtf", "md", "markdown", "csv", "log", "json", "xml", "yaml", "yml"
    );
    private static final Set<String> EXT_PDF = Set.of("pdf");
    private static final Set<String> EXT_IMG = Set.of("png", "jpg", "jpeg", "gif", "webp", "bmp", "tif", "tiff", "svg");
    private static final Set<String> EXT_MEDIA = Set.of("mp4", "mov", "mkv", "avi", "webm", "mp3", "wav", "flac", "m4a", "aac");
    private static final Set<String> EXT_ARCHIVE = Set.of("zip", "rar", "7z", "tar", "gz", "bz2");

    private final DesktopWorkspaceDownloadPrefsService prefsService;
    private final DesktopWorkspaceAwarenessService awarenessService;
    private final AttachmentRepository attachmentRepository;
    private final AuditWorkspaceResolver workspaceResolver;
    private final DesktopAttachmentDownloadService downloadService;
    private final DesktopAttachmentDecisionService decisionService;
    private final DesktopAttachmentCatalogService catalogService;
    private final LoggingService loggingService;

    /**
     * Called when sync reports a changed attachment:
     * - updates local catalog metadata (best-effort)
     * - decides if we should enqueue a background download
     */
    public void onAttachmentChangedFromSync(String serverUrl, UUID attachmentId, String fallbackFileName) {
        try {
            // Catalog failures are swallowed so that planning still runs for attachments the
            // catalog cannot refresh.
            try {
                catalogService.upsertFromAttachment(serverUrl, attachmentId);
            } catch (Exception ignore) {
            }
            Plan plan = planForSync(serverUrl, attachmentId, fallbackFileName);
            // A null plan means the normalized server URL was blank or the id was null, so there
            // is nothing to enqueue.
            if (plan == null) return;
            switch (plan.decision()) {
                // Passes false for approval and no reason, so the item can download without user
                // action.
                case AUTO_ENQUEUE -> downloadService.enqueuePlanned(
                        serverUrl,
                        attachmentId,
                        plan.fileName(),
                        plan.contentType(),
                        plan.expectedBytes(),
                        plan.workspaceId(),
                        plan.priority(),
                        false,
                        null
                );
                // Same call, but with the approval flag set and the plan's reason, which tells the
                // user why the item is waiting.
                case REQUIRE_APPROVAL -> downloadService.enqueuePlanned(
                        serverUrl,
                        attachmentId,
                        plan.fileName(),
                        plan.contentType(),
                        plan.expectedBytes(),
                        plan.workspaceId(),
                        plan.priority(),
                        true,
                        plan.reason()
                );
                case SKIP_ON_DEMAND -> { /* do nothing */ }
            }
        } catch (Exception e) {
            // Logged and dropped, so one bad attachment does not stop the sync loop that calls
            // this.
            loggingService.logException(e);
        }
    }

    /**
     * Called at init in safe auto-docs mode:
     * - only document-like attachments are auto-downloaded, unless a per-attachment decision overrides it
     * - ALL_AUTO prefs are treated as docs-only here.
     */
    public void onAttachmentSeenInInitAutoDocsSafe(String serverUrl, UUID attachmentId, String fallbackFileName) {
        try {
            // This lookup only decides whether to refresh the catalog; planForInitAutoDocsSafe
            // loads the record again for planning.
            Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
            // Best-effort: ensure it's in the catalog even if it's not downloaded.
            if (a != null) {
                try {
                    catalogService.upsertFromAttachment(serverUrl, attachmentId);
                } catch (Exception ignore) {
                }
            }
            Plan plan = planForInitAutoDocsSafe(serverUrl, attachmentId, fallbackFileName);
            if (plan == null) return;
            // Both other decisions enqueue; the boolean passed below is what separates auto from
            // approval.
            if (plan.decision() == Decision.SKIP_ON_DEMAND) return;
            downloadService.enqueuePlanned(
                    serverUrl,
                    attachmentId,
                    plan.fileName(),
                    plan.contentType(),
                    plan.expectedBytes(),
                    plan.workspaceId(),
                    plan.priority(),
                    plan.decision() == Decision.REQUIRE_APPROVAL,
                    plan.reason()
            );
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Called during desktop init when all files are to be downloaded:
     * everything is enqueued, but large files require approval.
     */
    public void onAttachmentSeenInInitDownloadFiles(String serverUrl, UUID attachmentId, String fallbackFileName) {
        try {
            // Best-effort: ensure it's in the catalog even if it's not downloaded.
            try {
                // Unlike the docs-safe init path, this upsert is attempted even when no local
                // attachment record exists.
                catalogService.upsertFromAttachment(serverUrl, attachmentId);
            } catch (Exception ignore) {
            }
            Plan plan = planForInitDownloadFiles(serverUrl, attachmentId, fallbackFileName);
            if (plan == null) return;
            if (plan.decision() == Decision.SKIP_ON_DEMAND) return;
            downloadService.enqueuePlanned(
                    serverUrl,
                    attachmentId,
                    plan.fileName(),
                    plan.contentType(),
                    plan.expectedBytes(),
                    plan.workspaceId(),
                    plan.priority(),
                    plan.decision() == Decision.REQUIRE_APPROVAL,
                    plan.reason()
            );
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Precedence: a per-attachment decision wins; otherwise ON_DEMAND skips, DOCS_AUTO downloads
     * only doc-like files under both size limits, and any other mode downloads everything below
     * askAboveBytes.
     */
    private Plan planForSync(String serverUrl, UUID attachmentId, String fallbackFileName) {
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl);
        if (s.isBlank() || attachmentId == null) return null;
        Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
        String fileName = bestFileName(a, fallbackFileName, attachmentId);
        String contentType = a != null ? a.getContentType() : null;
        // With no record the size is 0, so a missing record is sent for approval on size only if
        // askAboveBytes is zero or below.
        long size = a != null ? Math.max(0L, a.getFileSize()) : 0L;

        // A null workspace, when the resolver fails, also removes the focused-workspace boost in
        // priorityFor.
        UUID workspaceId = resolveWorkspaceId(attachmentId);
        DesktopWorkspaceDownloadPrefsDTO prefs = prefsService.getEffective(s, workspaceId);

        FileKind kind = classify(fileName, contentType);

        // An override ignores the mode and both size limits; only its priority still comes from
        // the file kind.
        DesktopAttachmentDownloadDecision.Decision forced = decisionService.getDecision(s, attachmentId).orElse(null);
        if (forced != null) {
            int prio = priorityFor(kind, s, workspaceId);
            return switch (forced) {
                case NEVER_DOWNLOAD, ALWAYS_ON_DEMAND ->
                        new Plan(Decision.SKIP_ON_DEMAND, prio, workspaceId, fileName, contentType, size,
                                "Decision override: " + forced.name());
                case ALWAYS_ASK ->
                        new Plan(Decision.REQUIRE_APPROVAL, prio, workspaceId, fileName, contentType, size,
                                "Awaiting approval (decision ALWAYS_ASK) sizeBytes=" + size);
                case ALWAYS_AUTO ->
                        new Plan(Decision.AUTO_ENQUEUE, prio, workspaceId, fileName, contentType, size, null);
            };
        }

        if (prefs.getMode() == DesktopWorkspaceDownloadPrefs.Mode.ON_DEMAND) {
            // The priority 90 on skip plans never reaches the queue, because no caller enqueues a
            // SKIP_ON_DEMAND plan.
            return new Plan(Decision.SKIP_ON_DEMAND, 90, workspaceId, fileName, contentType, size, null);
        }

        if (prefs.getMode() == DesktopWorkspaceDownloadPrefs.Mode.DOCS_AUTO) {
            if (!isDocLike(kind)) {
                return new Plan(Decision.SKIP_ON_DEMAND, 90, workspaceId, fileName, contentType, size, null);
            }
            // askAboveBytes is inclusive and autoDocsMaxBytes exclusive; for example, with 50 MB
            // and 20 MB, a 30 MB PDF passes 30 < 50 but fails 30 > 20, so it needs approval, while
            // a file of exactly 20 MB downloads automatically.
            if (size >= prefs.getAskAboveBytes() || size > prefs.getAutoDocsMaxBytes()) {
                return new Plan(Decision.REQUIRE_APPROVAL, priorityFor(kind, s, workspaceId), workspaceId, fileName, contentType, size,
                        "Awaiting approval (docs) sizeBytes=" + size);
            }
            return new Plan(Decision.AUTO_ENQUEUE, priorityFor(kind, s, workspaceId), workspaceId, fileName, contentType, size, null);
        }

        // ALL_AUTO: auto-enqueue, but large files require approval
        if (size >= prefs.getAskAboveBytes()) {
            // Reached for any mode other than ON_DEMAND or DOCS_AUTO; only askAboveBytes applies
            // here, and no docs limit.
            return new Plan(Decision.REQUIRE_APPROVAL, priorityFor(kind, s, workspaceId), workspaceId, fileName, contentType, size,
                    "Awaiting approval (large) sizeBytes=" + size);
        }
        return new Plan(Decision.AUTO_ENQUEUE, priorityFor(kind, s, workspaceId), workspaceId, fileName, contentType, size, null);
    }

    /**
     * Ignores the workspace mode entirely: after any override, only askAboveBytes decides, so even
     * ON_DEMAND workspaces get every file enqueued on this path.
     */
    private Plan planForInitDownloadFiles(String serverUrl, UUID attachmentId, String fallbackFileName) {
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl);
        if (s.isBlank() || attachmentId == null) return null;
        Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
        String fileName = bestFileName(a, fallbackFileName, attachmentId);
        String contentType = a != null ? a.getContentType() : null;
        long size = a != null ? Math.max(0L, a.getFileSize()) : 0L;

        UUID workspaceId = resolveWorkspaceId(attachmentId);
        DesktopWorkspaceDownloadPrefsDTO prefs = prefsService.getEffective(s, workspaceId);

        FileKind kind = classify(fileName, contentType);

        DesktopAttachmentDownloadDecision.Decision forced = decisionService.getDecision(s, attachmentId).orElse(null);
        if (forced != null) {
            int prio = priorityFor(kind, s, workspaceId);
            return switch (forced) {
                case NEVER_DOWNLOAD, ALWAYS_ON_DEMAND ->
                        new Plan(Decision.SKIP_ON_DEMAND, prio, workspaceId, fileName, contentType, size,
                                "Decision override: " + forced.name());
                case ALWAYS_ASK ->
                        new Plan(Decision.REQUIRE_APPROVAL, prio, workspaceId, fileName, contentType, size,
                                "Awaiting approval (decision ALWAYS_ASK) sizeBytes=" + size);
                case ALWAYS_AUTO ->
                        new Plan(Decision.AUTO_ENQUEUE, prio, workspaceId, fileName, contentType, size, null);
            };
        }

        if (size >= prefs.getAskAboveBytes()) {
            return new Plan(Decision.REQUIRE_APPROVAL, priorityFor(kind, s, workspaceId), workspaceId, fileName, contentType, size,
                    "Awaiting approval (init large) sizeBytes=" + size);
        }
        return new Plan(Decision.AUTO_ENQUEUE, priorityFor(kind, s, workspaceId), workspaceId, fileName, contentType, size, null);
    }

    /**
     * Computes the base outcome from prefs before it reads the override, unlike the other
     * planners, yet the override still wins; it differs from planForSync mainly by narrowing
     * ALL_AUTO to documents.
     */
    private Plan planForInitAutoDocsSafe(String serverUrl, UUID attachmentId, String fallbackFileName) {
        String s = DesktopWorkspaceDownloadPrefsService.normalizeServerUrl(serverUrl);
        if (s.isBlank() || attachmentId == null) return null;
        Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
        String fileName = bestFileName(a, fallbackFileName, attachmentId);
        String contentType = a != null ? a.getContentType() : null;
        long size = a != null ? Math.max(0L, a.getFileSize()) : 0L;

        UUID workspaceId = resolveWorkspaceId(attachmentId);
        DesktopWorkspaceDownloadPrefsDTO prefs = prefsService.getEffective(s, workspaceId);

        FileKind kind = classify(fileName, contentType);

        DesktopWorkspaceDownloadPrefs.Mode mode = prefs.getMode();
        // As a result, images, media, archives and other non-doc files in ALL_AUTO workspaces stay
        // on demand during this init, unless an override says otherwise.
        if (mode == DesktopWorkspaceDownloadPrefs.Mode.ALL_AUTO) {
            // Treat ALL_AUTO as docs-only here.
            mode = DesktopWorkspaceDownloadPrefs.Mode.DOCS_AUTO;
        }

        // Computed once and used for every outcome, including overrides and skips.
        int prio = priorityFor(kind, s, workspaceId);
        Decision baseDecision;
        if (mode == DesktopWorkspaceDownloadPrefs.Mode.ON_DEMAND) {
            baseDecision = Decision.SKIP_ON_DEMAND;
        } else if (!isDocLike(kind)) {
            baseDecision = Decision.SKIP_ON_DEMAND;
        } else if (size >= prefs.getAskAboveBytes() || size > prefs.getAutoDocsMaxBytes()) {
            // Uses the same two thresholds as the DOCS_AUTO branch of planForSync, inclusive ask
            // and exclusive docs maximum.
            baseDecision = Decision.REQUIRE_APPROVAL;
        } else {
            baseDecision = Decision.AUTO_ENQUEUE;
        }

        DesktopAttachmentDownloadDecision.Decision forced = decisionService.getDecision(s, attachmentId).orElse(null);
        if (forced != null) {
            return switch (forced) {
                case NEVER_DOWNLOAD, ALWAYS_ON_DEMAND ->
                        new Plan(Decision.SKIP_ON_DEMAND, prio, workspaceId, fileName, contentType, size,
                                "Decision override: " + forced.name());
                case ALWAYS_ASK ->
                        new Plan(Decision.REQUIRE_APPROVAL, prio, workspaceId, fileName, contentType, size,
                                "Awaiting approval (decision ALWAYS_ASK) sizeBytes=" + size);
                case ALWAYS_AUTO ->
                        new Plan(Decision.AUTO_ENQUEUE, prio, workspaceId, fileName, contentType, size, null);
            };
        }

        // Only approvals carry a reason here; auto and skip plans leave it null.
        return switch (baseDecision) {
            case AUTO_ENQUEUE -> new Plan(Decision.AUTO_ENQUEUE, prio, workspaceId, fileName, contentType, size, null);
            case REQUIRE_APPROVAL ->
                    new Plan(Decision.REQUIRE_APPROVAL, prio, workspaceId, fileName, contentType, size,
                            "Awaiting approval (init docs) sizeBytes=" + size);
            case SKIP_ON_DEMAND -> new Plan(Decision.SKIP_ON_DEMAND, prio, workspaceId, fileName, contentType, size, null);
        };
    }

    /**
     * Any resolver failure becomes null, which callers treat as no workspace: prefs are looked up
     * for null and the priority gets no focus boost.
     */
    private UUID resolveWorkspaceId(UUID attachmentId) {
        try {
            return workspaceResolver.resolveWorkspaceId(ParentType.ATTACHMENT, attachmentId);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Example: a PDF in the focused workspace gets 10 and in any other workspace 20; unfocused
     * media gets 80. OTHER (60) ranks after ARCHIVE (50) but ahead of MEDIA (70). The awareness
     * service is asked on every call, so focus is read at planning time.
     */
    private int priorityFor(FileKind kind, String serverUrl, UUID workspaceId) {
        // Lower number = earlier in the queue.
        boolean focused = workspaceId != null && awarenessService.isFocusedWorkspace(serverUrl, workspaceId);

        int base = switch (kind) {
            case OFFICE_DOC, PDF, TEXT -> 10;
            case IMAGE -> 30;
            case ARCHIVE -> 50;
            case MEDIA -> 70;
            case OTHER -> 60;
        };
        // Focused workspaces get an "earlier" baseline.
        return focused ? base : base + 10;
    }

    /**
     * The same three kinds that share base priority 10 in priorityFor.
     */
    private static boolean isDocLike(FileKind kind) {
        return kind == FileKind.OFFICE_DOC || kind == FileKind.PDF || kind == FileKind.TEXT;
    }

    /**
     * Content type decides first, and only for media, image and PDF; anything else falls through
     * to the extension. Example: report.docx with application/octet-stream becomes OFFICE_DOC from
     * its extension, while scan.pdf sent as image/png becomes IMAGE because the content type is
     * checked first.
     */
    private static FileKind classify(String fileName, String contentType) {
        String ct = contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
        String ext = extension(fileName);

        if (ct.startsWith("video/") || ct.startsWith("audio/")) return FileKind.MEDIA;
        if (ct.startsWith("image/")) return FileKind.IMAGE;
        if ("application/pdf".equals(ct)) return FileKind.PDF;

        if (EXT_DOC.contains(ext)) return FileKind.OFFICE_DOC;
        if (EXT_PDF.contains(ext)) return FileKind.PDF;
        if (EXT_TEXT.contains(ext)) return FileKind.TEXT;
        if (EXT_IMG.contains(ext)) return FileKind.IMAGE;
        if (EXT_MEDIA.contains(ext)) return FileKind.MEDIA;
        if (EXT_ARCHIVE.contains(ext)) return FileKind.ARCHIVE;

        return FileKind.OTHER;
    }

    /**
     * Examples: archive.tar.gz gives gz, so ARCHIVE; a name ending in a dot gives an empty string;
     * a name with no dot also gives an empty string, so it becomes OTHER unless the content type
     * matched.
     */
    private static String extension(String name) {
        if (name == null) return "";
        String s = name.trim();
        int i = s.lastIndexOf('.');
        if (i < 0 || i == s.length() - 1) return "";
        return s.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Tries the record's fileName, then originalFileName, then the caller's fallback, then the id
     * string; blank values count as missing at each step. Getter exceptions are swallowed so that
     * naming never aborts planning.
     */
    private static String bestFileName(Attachment a, String fallbackFileName, UUID id) {
        String fn = null;
        try {
            if (a != null) {
                fn = a.getFileName();
                if (fn == null || fn.isBlank()) fn = a.getOriginalFileName();
            }
        } catch (Exception ignore) {
        }
        if (fn == null || fn.isBlank()) fn = fallbackFileName;
        // The planners reject a null id before calling this, so from them this step always yields
        // the UUID string, never the literal.
        if (fn == null || fn.isBlank()) fn = id != null ? id.toString() : "attachment";
        return fn;
    }
}
