/*
 * Adapts SendEntitlements to the SendLinkService.Plan hooks: each call turns the UUIDs into
 * strings, passing null through, and asks entitlements at the clock's current instant. beforeSend
 * delegates to requireSend, and reminders falls back to the owner's paid state when the link has
 * no workspace.
 */
package com.eldanix.sendlink.plan;

import com.eldanix.sendlink.SendLinkService;

import java.time.Clock;
import java.util.UUID;

/**
 * Подключение тарифа Send к {@link SendLinkService}: проверка отправки,
 * доступ к аналитике и напоминаниям.
 */
public class SendPlanLinkGate implements SendLinkService.Plan {

    private final SendEntitlements entitlements;
    private final Clock clock;

    public SendPlanLinkGate(SendEntitlements entitlements, Clock clock) {
        this.entitlements = entitlements;
        this.clock = clock;
    }

    @Override
    public void beforeSend(UUID ownerUserId, UUID workspaceId) {
        // requireSend gets both ids; a null workspace reaches it as null.
        entitlements.requireSend(idText(workspaceId), idText(ownerUserId), clock.instant());
    }

    @Override
    public boolean analytics(UUID ownerUserId, UUID workspaceId) {
        return entitlements.canSeeAnalytics(idText(workspaceId), clock.instant());
    }

    @Override
    public boolean reminders(UUID ownerUserId, UUID workspaceId) {
        if (workspaceId != null) {
            return entitlements.canRemind(idText(workspaceId), clock.instant());
        }
        // Личные ссылки: решает тариф владельца.
        return entitlements.paidUser(idText(ownerUserId), clock.instant());
    }

    /**
     * Null stays null instead of throwing.
     */
    private static String idText(UUID id) {
        return id == null ? null : id.toString();
    }
}
