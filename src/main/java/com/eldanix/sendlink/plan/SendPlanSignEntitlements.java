package com.eldanix.sendlink.plan;

import com.eldanix.sendlink.sign.SignEntitlements;

import java.time.Clock;
import java.util.UUID;

/**
 * Adapts {@link SendEntitlements} to the Sign module's {@link SignEntitlements}
 * port. Paid users are unlimited outright; a missing user counts as limited.
 */
public class SendPlanSignEntitlements implements SignEntitlements {

    private final SendEntitlements entitlements;
    private final Clock clock;

    public SendPlanSignEntitlements(SendEntitlements entitlements, Clock clock) {
        this.entitlements = entitlements;
        this.clock = clock;
    }

    /**
     * Returning false for a null owner means an ownerless request is always treated as limited,
     * and no entitlement lookup happens.
     */
    @Override
    public boolean unlimited(String quotaKey, UUID ownerUserId) {
        // A paid user is unlimited for every Sign quota key.
        return ownerUserId != null && entitlements.paidUser(ownerUserId.toString(), clock.instant());
    }

    @Override
    public String upgradeUrl(UUID ownerUserId) {
        // A null owner, or a user with no workspace, yields null rather than a fallback link.
        String ws = ownerUserId == null ? null : entitlements.workspaceOf(ownerUserId.toString());
        return ws == null ? null : entitlements.upgradeUrl(ws);
    }
}
