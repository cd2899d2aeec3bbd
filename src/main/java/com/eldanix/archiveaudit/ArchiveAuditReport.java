package com.eldanix.archiveaudit;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Final (or in-progress) report shapes returned by the audit API.
 *
 * <p>Each {@link Row} describes one audited file: name, link, risk level,
 * categories, antivirus verdict and engine, plus any transition warnings.
 */
public record ArchiveAuditReport(
        UUID id,
        UUID workspaceId,
        UUID folderId,
        Status status,
        int totalFiles,
        int processedFiles,
        Instant createdAt,
        Instant completedAt,
        Summary summary,
        List<Row> rows,
        String error
) {

    /**
     * Job-level state rather than per-file; because a report may still be in progress, callers
     * check this before treating rows and counts as final.
     */
    public enum Status { QUEUED, RUNNING, COMPLETED, CANCELLED, FAILED }

    /**
     * One audited file; its categories and transitionWarnings lists are stored as TEXT on the row
     * record.
     */
    public record Row(
            UUID attachmentId,
            String fileName,
            String link,
            String riskLevel,
            List<String> categories,
            String antivirusVerdict,
            String antivirusEngine,
            List<String> transitionWarnings
    ) {}

    /** Aggregate counts over the audited files. */
    public record Summary(
            int macros,
            int autorun,
            int externalConnections,
            int embeddedObjects,
            Map<String, Integer> riskLevels,
            Map<String, Integer> antivirusVerdicts) {}
}
