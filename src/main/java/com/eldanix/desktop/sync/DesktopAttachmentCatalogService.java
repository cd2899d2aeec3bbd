/*
 * Keeps a local catalog of attachments per server and workspace, and turns it into a download-size
 * summary. upsertFromAttachment copies name, type, size and a DOC/MEDIA/OTHER kind from the
 * attachment into a catalog row keyed by server URL and attachment id. summarizeWorkspace then
 * reads those rows back with the stored per-attachment decisions and workspace preferences, and
 * measures free disk space. Every public method first trims the server URL and strips trailing
 * slashes, so lookups match however the caller wrote the URL.
 */
package com.eldanix.desktop.sync;

import com.eldanix.audit.AuditWorkspaceResolver;
import com.eldanix.desktop.download.DesktopWorkspaceDownloadPrefsService;
import com.eldanix.desktop.model.DesktopAttachmentCatalog;
import com.eldanix.desktop.model.DesktopAttachmentCatalog.Kind;
import com.eldanix.desktop.model.DesktopAttachmentCatalogRepository;
import com.eldanix.desktop.model.DesktopAttachmentDownloadDecision;
import com.eldanix.desktop.model.DesktopAttachmentDownloadDecisionRepository;
import com.eldanix.desktop.model.DesktopWorkspaceDownloadPrefs;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.repository.AttachmentRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopAttachmentCatalogService {


    /**
     * Space kept free beyond what automatic downloads will use; it is added to the auto total when
     * judging whether disk space is critical.
     */
    private static final long DISK_RESERVE_BYTES = 5L * 1024L * 1024L * 1024L; // 5 GB

    private final DesktopAttachmentCatalogRepository catalogRepo;
    private final AttachmentRepository attachmentRepository;
    private final AuditWorkspaceResolver workspaceResolver;
    private final DesktopAttachmentDownloadDecisionRepository decisionRepo;
    private final LoggingService loggingService;
    private final DesktopWorkspaceDownloadPrefsService prefsService;

    /**
     * Creates or refreshes the catalog row for one attachment; returns quietly when the URL is
     * blank, the id is null or the attachment no longer exists.
     */
    public void upsertFromAttachment(String serverUrl, UUID attachmentId) {
        String base = normalize(serverUrl);
        if (base.isBlank() || attachmentId == null) return;

        try {
            Attachment a = attachmentRepository.findById(attachmentId).orElse(null);
            if (a == null) return;

            UUID workspaceId = workspaceResolver.resolveWorkspaceId(ParentType.ATTACHMENT, attachmentId);

            String fileName = pickName(a);
            String ct = a.getContentType();
            Long sz = a.getFileSize();

            Kind kind = classifyKind(fileName, ct);

            // An existing row for the same server and attachment is reused, so repeated calls
            // update one row rather than adding duplicates.
            DesktopAttachmentCatalog row = catalogRepo
                    .findByServerUrlAndAttachmentId(base, attachmentId)
                    .orElseGet(DesktopAttachmentCatalog::new);

            row.setServerUrl(base);
            row.setAttachmentId(attachmentId);
            row.setWorkspaceId(workspaceId);

            row.setFileName(fileName);
            row.setContentType(ct);
            // A null or negative size is stored as 0, so later byte sums never go below zero or
            // hit a null.
            row.setFileSize(sz == null || sz < 0 ? 0L : sz);
            row.setKind(kind);
            row.setLastSeenAt(Instant.now());

            catalogRepo.save(row);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Returns null for a blank URL or null workspace; otherwise gives byte totals by kind, byte
     * totals by download handling, free space and a critical flag.
     */
    public DesktopWorkspaceDownloadSummaryDTO summarizeWorkspace(String serverUrl, UUID workspaceId, String fileStorageLocation) {
        String base = normalize(serverUrl);
        if (base.isBlank() || workspaceId == null) return null;

        long docs = 0;
        long media = 0;
        long other = 0;

        // Only the first column (kind) and third column (byte sum) of each grouped row are read
        // here.
        List<Object[]> rows = catalogRepo.summarizeByKind(base, workspaceId);
        for (Object[] r : rows) {
            Kind k = (Kind) r[0];
            long bytes = ((Number) r[2]).longValue();
            if (k == Kind.DOC) docs += bytes;
            else if (k == Kind.MEDIA) media += bytes;
            else other += bytes;
        }

        long total = docs + media + other;

        long auto = 0;
        long ask = 0;
        long onDemand = 0;
        long blocked = 0;

        // An ON_DEMAND workspace mode turns off the default automatic download of documents.
        boolean onDemandMode = prefsService.getEffective(base, workspaceId).getMode() == DesktopWorkspaceDownloadPrefs.Mode.ON_DEMAND;
        List<DesktopAttachmentCatalog> catalog = catalogRepo.findByServerUrlAndWorkspaceId(base, workspaceId);
        for (DesktopAttachmentCatalog c : catalog) {
            long sz = c.getFileSize() == null ? 0L : c.getFileSize();
            DesktopAttachmentDownloadDecision.Decision d = decisionRepo
                    .findByServerUrlAndAttachmentId(base, c.getAttachmentId())
                    .map(DesktopAttachmentDownloadDecision::getDecision)
                    .orElse(null);

            // An explicit per-attachment decision always wins; with none, a DOC goes to auto
            // unless the mode is ON_DEMAND, and MEDIA and OTHER go to on-demand.
            if (d == DesktopAttachmentDownloadDecision.Decision.NEVER_DOWNLOAD) {
                blocked += sz;
            } else if (d == DesktopAttachmentDownloadDecision.Decision.ALWAYS_ASK) {
                ask += sz;
            } else if (d == DesktopAttachmentDownloadDecision.Decision.ALWAYS_ON_DEMAND) {
                onDemand += sz;
            } else if (d == DesktopAttachmentDownloadDecision.Decision.ALWAYS_AUTO) {
                auto += sz;
            } else if (c.getKind() == Kind.DOC && !onDemandMode) {
                auto += sz;
            } else {
                onDemand += sz;
            }
        }

        // If the storage path is invalid or its file store cannot be read, freeBytes stays 0.
        long freeBytes = 0L;
        try {
            Path p = Paths.get(fileStorageLocation).toAbsolutePath().normalize();
            freeBytes = Files.getFileStore(p).getUsableSpace();
        } catch (Exception ignored) {
        }

        // Zero free bytes means unknown, so it never raises the flag; e.g. 6 GB free with 2 GB
        // auto gives 6 < 5 + 2, so critical is true.
        boolean critical = freeBytes > 0 && freeBytes < (DISK_RESERVE_BYTES + auto);

        return new DesktopWorkspaceDownloadSummaryDTO(
                base,
                workspaceId,
                total,
                docs,
                media,
                other,
                auto,
                ask,
                onDemand,
                blocked,
                freeBytes,
                DISK_RESERVE_BYTES,
                critical
        );
    }

    /**
     * Content type is checked before the file name, so "scan.pdf" sent as image/png is MEDIA; both
     * inputs are lowercased, so "REPORT.PDF" is DOC, and anything unmatched is OTHER.
     */
    private static Kind classifyKind(String fileName, String contentType) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);

        if (ct.startsWith("video/") || ct.startsWith("audio/")) return Kind.MEDIA;
        if (ct.startsWith("image/")) return Kind.MEDIA;

        if (name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".xls") || name.endsWith(".xlsx")
                || name.endsWith(".ppt") || name.endsWith(".pptx") || name.endsWith(".pdf")
                || name.endsWith(".txt") || name.endsWith(".md") || name.endsWith(".rtf") || name.endsWith(".csv")) {
            return Kind.DOC;
        }

        if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".mkv") || name.endsWith(".avi")
                || name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".flac")
                || name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")) {
            return Kind.MEDIA;
        }

        return Kind.OTHER;
    }

    /**
     * Prefers the original file name and falls back to the stored one when it is null or blank;
     * the result can still be null.
     */
    private static String pickName(Attachment a) {
        String n = a.getOriginalFileName();
        if (n == null || n.isBlank()) {
            n = a.getFileName();
        }
        return n;
    }

    private static String normalize(String serverUrl) {
        String s = serverUrl == null ? "" : serverUrl.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
