/*
 * Resolves per-workspace storage, per-file and member limits and uses them to build usage
 * summaries and to throw when a file or a member addition would exceed them. Storage resolution
 * takes a positive override first, then a positive storageLimitGb on the workspace row, then the
 * plan's storageGb, multiplied by the member count when the plan is per-seat. Member limits use
 * the same override-then-plan order without the workspace step. A storage limit of 0 means
 * unlimited throughout. Override rows are created, replaced and deleted by upsertOverride and
 * exposed as OverrideView records.
 */
package com.eldanix.service;

import com.eldanix.exception.FileSizeLimitExceededException;
import com.eldanix.exception.WorkspaceMemberLimitExceededException;
import com.eldanix.model.AccessRight;
import com.eldanix.model.PlanType;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceQuotaOverride;
import com.eldanix.payload.response.WorkspaceUsageSummaryResponse;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceQuotaOverrideRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Computes and enforces workspace-level quotas:
 * - storage limit (plan base + per-seat + admin override)
 * - member/seat limit (plan limit + admin override)
 */
@Service
@RequiredArgsConstructor
public class WorkspaceQuotaService {

    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceQuotaOverrideRepository workspaceQuotaOverrideRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final AccessManager accessManager;
    private final QuotaPlanSettings planSettings;

    public WorkspaceUsageSummaryResponse getUsageSummary(UUID workspaceId, UUID requesterUserId)
            throws NoSuchElementException, IllegalAccessException {
        // The workspace lookup runs before the access check, so a missing workspace throws
        // NoSuchElementException even for a requester without access; a null requester skips the
        // check altogether.
        Workspace workspace = findWorkspaceOrThrow(workspaceId);
        if (requesterUserId != null
                && !accessManager.hasPermission(requesterUserId.toString(), workspaceId, AccessRight.VIEW)) {
            throw new IllegalAccessException("No access");
        }
        // Members used are the non-deleted membership rows, the same rows the membership sync
        // soft-deletes.
        int membersUsed = membershipRepository.countByWorkspaceIdAndDeletedFalse(workspaceId);
        return buildSummary(workspace, membersUsed);
    }

    public void assertWorkspaceHasCapacityForMembers(UUID workspaceId, int membersToAdd)
            throws NoSuchElementException {
        // Zero or negative additions return before any lookup, so a missing workspace is not
        // reported in that case.
        if (membersToAdd <= 0) {
            return;
        }
        Workspace workspace = findWorkspaceOrThrow(workspaceId);
        int membersUsed = membershipRepository.countByWorkspaceIdAndDeletedFalse(workspaceId);
        int membersLimit = resolveMemberLimit(workspace).limit();
        // Example: used 9 with limit 10; adding 2 gives 11 > 10 and throws, while adding 1 reaches
        // exactly 10 and passes.
        if (membersUsed + membersToAdd > membersLimit) {
            throw new WorkspaceMemberLimitExceededException(
                    "Workspace member limit exceeded (used=" + membersUsed
                            + ", add=" + membersToAdd
                            + ", limit=" + membersLimit + ")");
        }
    }

    public long resolveFileLimitBytes(Workspace workspace) {
        // A null plan is treated as FREE, as in every resolver here.
        PlanType plan = workspace.getPlan() == null ? PlanType.FREE : workspace.getPlan();
        int fileLimitMb = planSettings.forPlan(plan).fileLimitMb();
        // A non-positive plan file limit means files have no size cap.
        if (fileLimitMb <= 0) {
            return Long.MAX_VALUE;
        }
        // Any override row, even one holding only a member limit, removes the per-file cap.
        if (workspaceQuotaOverrideRepository.findById(workspace.getId()).isPresent()) {
            return Long.MAX_VALUE;
        }
        // Widened to long before multiplying; for example 100 MB gives 104,857,600 bytes.
        return (long) fileLimitMb * 1024L * 1024L;
    }

    public void assertFileWithinPlanLimit(Workspace workspace, long fileSizeBytes) {
        long limit = resolveFileLimitBytes(workspace);
        if (fileSizeBytes > limit) {
            throw new FileSizeLimitExceededException(
                    "File exceeds plan limit (size=" + fileSizeBytes + ", limit=" + limit + ")");
        }
    }

    // Returns Long.MAX_VALUE when unlimited.
    public long resolveStorageLimitBytes(Workspace workspace) {
        int gb = resolveStorageLimitGb(workspace).limit();
        // Example: 5 GB gives 5,368,709,120 bytes, while 0 gives Long.MAX_VALUE.
        return gb <= 0 ? Long.MAX_VALUE : (long) gb * 1024L * 1024L * 1024L;
    }

    // 0 means unlimited.
    public int resolveStorageLimitGbValue(Workspace workspace) {
        return resolveStorageLimitGb(workspace).limit();
    }

    public int resolveMemberLimitValue(Workspace workspace) {
        // Returns the override when it is positive, otherwise the plan's member limit after
        // memberLimitForCheck.
        return resolveMemberLimit(workspace).limit();
    }

    public Optional<OverrideView> getOverride(UUID workspaceId) {
        return workspaceQuotaOverrideRepository.findById(workspaceId).map(this::toView);
    }

    public List<OverrideView> listOverrides() {
        return workspaceQuotaOverrideRepository.findAll().stream().map(this::toView).toList();
    }

    // Upsert override: pass nulls to reset a field back to plan-derived defaults.
    // When both are null the row is deleted ("reset override").
    public OverrideView upsertOverride(
            UUID workspaceId, Integer storageLimitGbOverride, Integer memberLimitOverride, String updatedBy) {
        // Throws NoSuchElementException for a missing or soft-deleted workspace before any
        // argument is validated.
        findWorkspaceOrThrow(workspaceId);
        // Overrides must be at least 1, so an override can never hold the 0 value that means
        // unlimited storage.
        if (storageLimitGbOverride != null && storageLimitGbOverride < 1) {
            throw new IllegalArgumentException("storageLimitGbOverride must be >= 1");
        }
        if (memberLimitOverride != null && memberLimitOverride < 1) {
            throw new IllegalArgumentException("memberLimitOverride must be >= 1");
        }
        long now = System.currentTimeMillis();
        // Clearing both fields deletes the row; the returned view carries now as updatedAt even
        // though nothing is stored.
        if (storageLimitGbOverride == null && memberLimitOverride == null) {
            workspaceQuotaOverrideRepository.deleteById(workspaceId);
            return new OverrideView(workspaceId, null, null, now, updatedBy);
        }
        // An existing row is reused so its createdAt is kept; otherwise a new row gets createdAt
        // set to now.
        WorkspaceQuotaOverride row = workspaceQuotaOverrideRepository.findById(workspaceId)
                .orElseGet(() -> {
                    WorkspaceQuotaOverride created = new WorkspaceQuotaOverride();
                    created.setWorkspaceId(workspaceId);
                    created.setCreatedAt(now);
                    return created;
                });
        // Both fields are overwritten, so passing null for one clears it while the other is set.
        row.setStorageLimitGbOverride(storageLimitGbOverride);
        row.setMemberLimitOverride(memberLimitOverride);
        row.setUpdatedAt(now);
        row.setUpdatedBy(updatedBy);
        WorkspaceQuotaOverride saved = workspaceQuotaOverrideRepository.save(row);
        return toView(saved);
    }

    private Workspace findWorkspaceOrThrow(UUID workspaceId) {
        Workspace workspace = workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found: " + workspaceId));
        // Soft-deleted workspaces are reported exactly like missing ones.
        if (workspace.isDeleted()) {
            throw new NoSuchElementException("Workspace not found: " + workspaceId);
        }
        return workspace;
    }

    private WorkspaceUsageSummaryResponse buildSummary(Workspace workspace, int membersUsed) {
        LimitWithSource storageLimit = resolveStorageLimitGb(workspace);
        // When unlimited, the limit and available fields are both reported as 0, so callers must
        // read a 0 limit as unlimited, not as full.
        boolean unlimited = storageLimit.limit() <= 0;
        long storageLimitBytes = unlimited ? 0L : (long) storageLimit.limit() * 1024L * 1024L * 1024L;
        // Negative stored usage is clamped to 0.
        long storageUsedBytes = Math.max(0L, workspace.getStorageUsedBytes());
        // Example: a 10 GB limit is 10,737,418,240 bytes; with 1,073,741,824 used, 9,663,676,416
        // remain. Usage above the limit gives 0, never a negative value.
        long storageAvailableBytes = unlimited ? 0L : Math.max(0L, storageLimitBytes - storageUsedBytes);

        LimitWithSource memberLimit = resolveMemberLimit(workspace);
        // A workspace already over its member limit reports 0 available.
        int membersAvailable = Math.max(0, memberLimit.limit() - membersUsed);

        // The KB figures use integer division and drop any remainder.
        return new WorkspaceUsageSummaryResponse(
                workspace.getId().toString(),
                (workspace.getPlan() == null ? PlanType.FREE : workspace.getPlan()).name(),
                // bytes
                storageUsedBytes,
                storageLimitBytes,
                storageAvailableBytes,
                // KB
                storageUsedBytes / 1024L,
                storageLimitBytes / 1024L,
                storageAvailableBytes / 1024L,
                membersUsed,
                memberLimit.limit(),
                membersAvailable,
                storageLimit.source(),
                memberLimit.source()
        );
    }

    /**
     * Batch variant of resolveStorageLimitGbValue. Same precedence
     * (override -> workspace -> plan) but resolves all per-seat
     * seat counts in one membership query instead of one per
     * workspace, and all overrides in one repository call.
     */
    public java.util.Map<UUID, Integer> resolveStorageLimitGbValues(Collection<Workspace> workspaces) {
        if (workspaces == null || workspaces.isEmpty()) {
            return java.util.Map.of();
        }
        // Null ids are dropped from the queries, and workspaces with a null id are skipped when
        // building the result.
        List<UUID> ids = workspaces.stream().map(Workspace::getId).filter(Objects::nonNull).toList();
        Map<UUID, Integer> overrides = new HashMap<>();
        // Only rows with a storage override are kept; non-positive values are passed on, and
        // resolveStorageLimitGbWith ignores them.
        for (WorkspaceQuotaOverride override : workspaceQuotaOverrideRepository.findAllById(ids)) {
            if (override != null && override.getStorageLimitGbOverride() != null) {
                overrides.put(override.getWorkspaceId(), override.getStorageLimitGbOverride());
            }
        }
        // Membership counts are queried only when at least one plan is per-seat, and then for all
        // ids at once.
        boolean anyPerSeat = workspaces.stream().anyMatch(w -> planSettings
                .forPlan(w.getPlan() == null ? PlanType.FREE : w.getPlan())
                .storagePerSeat());
        Map<UUID, Long> seats = new HashMap<>();
        if (anyPerSeat) {
            // Workspaces absent from this result default to 0 seats below, which the per-seat rule
            // raises to 1.
            membershipRepository.countByWorkspaceIds(ids).forEach(
                    row -> seats.put(row.getWorkspaceId(), row.getMembers()));
        }
        Map<UUID, Integer> limits = new HashMap<>();
        for (Workspace workspace : workspaces) {
            if (workspace == null || workspace.getId() == null) {
                continue;
            }
            limits.put(workspace.getId(), resolveStorageLimitGbWith(
                    workspace, overrides.get(workspace.getId()),
                    seats.getOrDefault(workspace.getId(), 0L)).limit());
        }
        return limits;
    }

    private LimitWithSource resolveStorageLimitGb(Workspace workspace) {
        // This single-workspace path repeats the override and workspace checks so that it can skip
        // the membership count whenever either of them applies.
        Integer fromOverride = workspaceQuotaOverrideRepository.findById(workspace.getId())
                .map(WorkspaceQuotaOverride::getStorageLimitGbOverride)
                .orElse(null);
        if (fromOverride != null && fromOverride > 0) {
            return new LimitWithSource(fromOverride, "override");
        }
        // Workspace row's own storageLimitGb overrides the plan default.
        int workspaceLimit = workspace.getStorageLimitGb();
        if (workspaceLimit > 0) {
            return new LimitWithSource(workspaceLimit, "workspace");
        }
        PlanType plan = workspace.getPlan() == null ? PlanType.FREE : workspace.getPlan();
        QuotaPlanSettings.PlanQuota quota = planSettings.forPlan(plan);
        // The count is needed only for per-seat plans; otherwise 0 is passed and never used.
        long seats = quota.storagePerSeat()
                ? membershipRepository.countByWorkspaceIdAndDeletedFalse(workspace.getId())
                : 0;
        return resolveStorageLimitGbWith(workspace, fromOverride, seats);
    }

    private LimitWithSource resolveStorageLimitGbWith(Workspace workspace, Integer fromOverride, long knownSeats) {
        if (fromOverride != null && fromOverride > 0) {
            return new LimitWithSource(fromOverride, "override");
        }
        int workspaceLimit = workspace.getStorageLimitGb();
        if (workspaceLimit > 0) {
            return new LimitWithSource(workspaceLimit, "workspace");
        }
        PlanType plan = workspace.getPlan() == null ? PlanType.FREE : workspace.getPlan();
        QuotaPlanSettings.PlanQuota quota = planSettings.forPlan(plan);
        // Checked before the per-seat rule, so an unlimited plan stays 0 regardless of member
        // count.
        if (quota.storageGb() == 0) {
            // 0 = unlimited.
            return new LimitWithSource(0, "plan");
        }
        if (!quota.storagePerSeat()) {
            return new LimitWithSource(quota.storageGb(), "plan");
        }
        // Per-seat: multiply by current member count. knownSeats
        // avoids the per-workspace membership query in the list path.
        int seats = (int) Math.max(1, knownSeats);
        return new LimitWithSource(quota.storageGb() * seats, "plan");
    }

    private LimitWithSource resolveMemberLimit(Workspace workspace) {
        // Only the member override is read; a row holding only a storage override falls through to
        // the plan.
        Integer fromOverride = workspaceQuotaOverrideRepository.findById(workspace.getId())
                .map(WorkspaceQuotaOverride::getMemberLimitOverride)
                .orElse(null);
        if (fromOverride != null && fromOverride > 0) {
            return new LimitWithSource(fromOverride, "override");
        }
        PlanType plan = workspace.getPlan() == null ? PlanType.FREE : workspace.getPlan();
        return new LimitWithSource(planMemberLimit(plan), "plan");
    }

    private int planMemberLimit(PlanType plan) {
        // The plan's configured memberLimit is passed through memberLimitForCheck, and that result
        // is what checks and summaries compare against.
        return QuotaPlanSettings.memberLimitForCheck(planSettings.forPlan(plan).memberLimit());
    }

    private OverrideView toView(WorkspaceQuotaOverride row) {
        return new OverrideView(
                row.getWorkspaceId(),
                row.getStorageLimitGbOverride(),
                row.getMemberLimitOverride(),
                row.getUpdatedAt(),
                row.getUpdatedBy()
        );
    }

    /**
     * source is "override", "workspace" or "plan" and is returned in the usage summary.
     */
    private record LimitWithSource(int limit, String source) {}

    /**
     * A null override field means that limit falls back to the workspace or plan value.
     */
    public record OverrideView(
            UUID workspaceId,
            Integer storageLimitGbOverride,
            Integer memberLimitOverride,
            Long updatedAt,
            String updatedBy
    ) {}
}
