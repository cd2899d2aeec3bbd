package com.eldanix.sendlink.plan;

import com.eldanix.sendlink.RemindPolicy;

import java.time.Clock;
import java.util.UUID;

/**
 * Напоминания — только при платном тарифе пространства или, для личных ссылок,
 * владельца.
 */
public class SendPlanRemindPolicy implements RemindPolicy {

    private final SendEntitlements entitlements;
    private final Clock clock;

    public SendPlanRemindPolicy(SendEntitlements entitlements, Clock clock) {
        this.entitlements = entitlements;
        this.clock = clock;
    }

    @Override
    public boolean canRemind(UUID ownerUserId, UUID workspaceId) {
        // Для ссылки пространства решает тариф пространства, а не владельца.
        if (workspaceId != null) {
            // The owner's own plan is ignored when the link belongs to a workspace.
            return entitlements.canRemind(workspaceId.toString(), clock.instant());
        }
        // A personal link with no owner gets no reminders, and entitlements is not called.
        return ownerUserId != null
            && entitlements.paidUser(ownerUserId.toString(), clock.instant());
    }
}
