package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiNodeSettingsRow;
import com.eldanix.aigate.AiProjectAccount;
import com.eldanix.aigate.AiProjectAccountRepository;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/** Per-person AI budgeting: limits, counters and the allow-check. */
@Service
public class AiUserLimits {

    /** "Unlimited" sentinel -- no person default anywhere, nothing to enforce. */
    public static final long UNLIMITED = Long.MAX_VALUE;

    private final AiUserLimitRepository limits;
    private final AiProjectAccountRepository accounts;
    private final AiNodeSettings settings;

    public AiUserLimits(AiUserLimitRepository limits, AiProjectAccountRepository accounts,
                        AiNodeSettings settings) {
        this.limits = limits;
        this.accounts = accounts;
        this.settings = settings;
    }

    /** A person's override wins; else the workspace default; else the node default; else unlimited. */
    public long limitMicroUsd(UUID workspaceId, UUID userId) {
        // A row can exist only to carry the spend counter, with a null limit. It then falls
        // through to the defaults.
        Long own = limits.findByWorkspaceIdAndUserId(workspaceId, userId)
                .map(AiUserLimit::getLimitMicroUsd).orElse(null);
        if (own != null) {
            return own;                                          // 0 = blocked
        }
        Long workspaceDefault = workspaceDefaultMicroUsd(workspaceId);
        if (workspaceDefault != null) {
            return workspaceDefault;
        }
        AiNodeSettingsRow node = settings.get();
        return node.getDefaultUserLimitMicroUsd() == null
                ? UNLIMITED : node.getDefaultUserLimitMicroUsd();
    }

    /** True if the person may spend (need + spent so far) within their limit. */
    public boolean allows(UUID workspaceId, UUID userId, long estimateMicroUsd) {
        if (workspaceId == null || userId == null) {
            return true;                                         // calls without a workspace or user are not budgeted
        }
        long limit = limitMicroUsd(workspaceId, userId);
        if (limit == UNLIMITED) {
            return true;
        }
        // A stored or default 0 blocks every call, even one with a zero estimate.
        if (limit <= 0) {
            return false;
        }
        // A negative estimate counts as zero. Example: limit 1_000_000, spent 900_000, estimate
        // 150_000 gives 1_050_000, which is over the limit, so the call is refused.
        return spentMicroUsd(workspaceId, userId) + Math.max(0, estimateMicroUsd) <= limit;
    }

    /** Adds actual spend to the person's counter, resetting it first when the cycle has rolled. */
    public void spend(UUID workspaceId, UUID userId, long microUsd) {
        // Unbudgeted calls and zero or negative amounts never create a row.
        if (workspaceId == null || userId == null || microUsd <= 0) {
            return;
        }
        LocalDate cycleStart = cycleStartOf(workspaceId);
        AiUserLimit row = rowOf(workspaceId, userId);
        // This reset must run before the add, or the new spend would land on last cycle's total.
        // Clearing notified80Cycle lets that cycle's marker be set again.
        if (isPastCycle(row, cycleStart)) {
            row.setSpentMicroUsd(0);
            row.setCycleStartedAt(cycleStart);
            row.setNotified80Cycle(null);
        }
        row.setSpentMicroUsd(row.getSpentMicroUsd() + microUsd);
        limits.save(row);
    }

    /** The Limits screen's table, one row per tracked person, in credits. */
    public List<PersonUsage> usage(UUID workspaceId) {
        // Spend from a past cycle shows as 0 here, but the stored counter is left as it is.
        LocalDate cycleStart = cycleStartOf(workspaceId);
        long unit = creditUnit();
        Long common = defaultLimitCredits(workspaceId);
        return limits.findByWorkspaceId(workspaceId).stream().map(row -> {
            Long override = row.getLimitMicroUsd() == null ? null
                    : credits(row.getLimitMicroUsd(), unit);
            return new PersonUsage(row.getUserId(),
                    override == null ? common : override,
                    override,
                    credits(spentIn(row, cycleStart), unit));
        }).toList();
    }

    /** Sets (or with null clears) one person's override; 0 blocks. */
    public void setLimit(UUID workspaceId, UUID userId, Long credits, UUID actor) {
        // Creates the row if the person has none, stamped with the current cycle start.
        AiUserLimit row = rowOf(workspaceId, userId);
        // Negative credits clamp to 0, which blocks. Example: 5 credits with a unit of 10_000
        // stores 50_000 micro-USD.
        row.setLimitMicroUsd(credits == null ? null : Math.max(0, credits) * creditUnit());
        row.setUpdatedBy(actor);
        row.setUpdatedAt(new Date());
        limits.save(row);
    }

    /** Sets the workspace default in credits; null = no workspace default, so the node default applies. */
    public void setDefault(UUID workspaceId, Long credits, UUID actor) {
        // A workspace with no account row gets a new ACTIVE one here.
        AiProjectAccount account = accountOf(workspaceId);
        account.setDefaultUserLimitMicroUsd(credits == null ? null : Math.max(0, credits) * creditUnit());
        account.setUpdatedAt(new Date());
        accounts.save(account);
    }

    /** The effective common default in credits, node fallback included (what a person with no own
     *  number actually faces). Null = unlimited. */
    public Long defaultLimitCredits(UUID workspaceId) {
        Long workspaceDefault = workspaceDefaultMicroUsd(workspaceId);
        // A workspace default of 0 is kept and blocks. Only null falls back to the node default.
        Long effective = workspaceDefault == null ? settings.get().getDefaultUserLimitMicroUsd() : workspaceDefault;
        return effective == null ? null : credits(effective, creditUnit());
    }

    /** My own limit: effective + spent this cycle, in credits. */
    public PersonUsage mine(UUID workspaceId, UUID userId) {
        long limit = limitMicroUsd(workspaceId, userId);
        long unit = creditUnit();
        Long override = limits.findByWorkspaceIdAndUserId(workspaceId, userId)
                .map(AiUserLimit::getLimitMicroUsd).orElse(null);
        return new PersonUsage(userId,
                limit == UNLIMITED ? null : credits(limit, unit),
                override == null ? null : credits(override, unit),
                credits(spentMicroUsd(workspaceId, userId), unit));
    }

    /** Raw spend in the CURRENT cycle. */
    private long spentMicroUsd(UUID workspaceId, UUID userId) {
        LocalDate cycleStart = cycleStartOf(workspaceId);
        return limits.findByWorkspaceIdAndUserId(workspaceId, userId)
                .map(row -> spentIn(row, cycleStart)).orElse(0L);
    }

    private Long workspaceDefaultMicroUsd(UUID workspaceId) {
        return accounts.findById(workspaceId)
                .map(AiProjectAccount::getDefaultUserLimitMicroUsd).orElse(null);
    }

    private static long spentIn(AiUserLimit row, LocalDate cycleStart) {
        return isPastCycle(row, cycleStart) ? 0 : row.getSpentMicroUsd();
    }

    /** A stored cycle that is not the current one counts as reset. */
    private static boolean isPastCycle(AiUserLimit row, LocalDate cycleStart) {
        // With no workspace cycle start, a row never counts as past, so its counter never resets.
        // A row whose stored start is null, while the workspace has one, counts as past.
        return cycleStart != null && !cycleStart.equals(row.getCycleStartedAt());
    }

    private LocalDate cycleStartOf(UUID workspaceId) {
        return accounts.findById(workspaceId)
                .map(AiProjectAccount::getCycleStartedAt).orElse(null);
    }

    private AiUserLimit rowOf(UUID workspaceId, UUID userId) {
        return limits.findByWorkspaceIdAndUserId(workspaceId, userId).orElseGet(() -> {
            AiUserLimit fresh = new AiUserLimit();
            fresh.setId(UUID.randomUUID());
            fresh.setWorkspaceId(workspaceId);
            fresh.setUserId(userId);
            fresh.setCycleStartedAt(cycleStartOf(workspaceId));
            return fresh;
        });
    }

    private AiProjectAccount accountOf(UUID workspaceId) {
        return accounts.findById(workspaceId).orElseGet(() -> {
            AiProjectAccount fresh = new AiProjectAccount();
            fresh.setWorkspaceId(workspaceId);
            fresh.setStatus("ACTIVE");
            fresh.setCreatedAt(new Date());
            return fresh;
        });
    }

    private long creditUnit() {
        long unit = settings.get().getCreditMicroUsd();
        // Guards the division in credits against a zero or negative configured unit.
        return unit <= 0 ? 1 : unit;
    }

    private static long credits(long microUsd, long unit) {
        // Rounds up and floors negatives at 0. Example: 25_000 micro-USD with a unit of 10_000 is
        // 3 credits, and 1 micro-USD is 1 credit.
        return Math.ceilDiv(Math.max(0, microUsd), unit);
    }
}
