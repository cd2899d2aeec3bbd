package com.eldanix.sendlink.plan;

import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.time.Clock;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires the {@link DownloadGate} for the server profile: the paid check runs over the
 * user's owned and member workspaces, and refusal events go to the send-link analytics.
 */
@Configuration
// The gate follows server.saas unless layers.download-gate.enabled overrides it.
@Profile("server")
public class DownloadGateConfig {

    /**
     * Resolution order: an explicit layers.download-gate.enabled value wins, then server.saas,
     * then false.
     */
    static final String ENABLED =
            "${layers.download-gate.enabled:${server.saas:false}}";

    @Bean
    DownloadGate downloadGate(
            @Value(ENABLED) boolean enabled,
            // Off (default): anonymous visitors may take the free download; on: they must sign in first.
            @Value("${layers.download-gate.free-requires-login:false}") boolean freeRequiresLogin,
            JdbcTemplate jdbcTemplate,
            ObjectProvider<UserWorkspaceMembershipRepository> memberships,
            ObjectProvider<SendEntitlements> entitlements,
            ObjectProvider<com.eldanix.sendlink.SendLinkAnalytics> analytics,
            ObjectProvider<com.eldanix.service.ProductAnalyticsService> product) {
        // One store serves both the owned-workspace lookup and the fallback plan check.
        var plans = new SendPlanStore(jdbcTemplate);
        // The membership repository is looked up on every check, so it may be absent; only owned
        // workspaces count then.
        var paid = DownloadGate.byWorkspaces(userId -> workspacesOf(userId, plans, memberships.getIfAvailable()),
                // Entitlements decide when available; otherwise the stored workspace plan does.
                (workspaceId, now) -> {
                    // Entitlements are resolved per check, not at wiring time, so a bean
                    // registered later is still used.
                    SendEntitlements entitlement = entitlements.getIfAvailable();
                    return entitlement != null
                            ? entitlement.canDownloadClean(workspaceId, now)
                            : SendPlan.paid(plans.workspacePlan(workspaceId), null, now);
                });

        // The sink is resolved on every emit. Its exceptions are swallowed by the gate.
        DownloadGate.Events events = (userId, type, data, automated) ->
                getAnalytics(analytics, product).emit(userId, type, data, automated);

        return new DownloadGate(enabled, freeRequiresLogin, paid, events, Clock.systemUTC());
    }

    /** The available analytics bean, or a fallback built on the product analytics service. */
    private static com.eldanix.sendlink.SendLinkAnalytics getAnalytics(
            ObjectProvider<com.eldanix.sendlink.SendLinkAnalytics> analytics,
            ObjectProvider<com.eldanix.service.ProductAnalyticsService> product) {
        com.eldanix.sendlink.SendLinkAnalytics sink = analytics.getIfAvailable();
        return sink != null ? sink
                : new com.eldanix.sendlink.SendLinkAnalytics(product.getIfAvailable(), "", Clock.systemUTC());
    }

    /** The user's workspaces: owned ones from the plan store, plus memberships when available. */
    static Set<String> workspacesOf(UUID userId, SendPlanStore plans,
                                    UserWorkspaceMembershipRepository memberships) {
        // Owned workspaces come first. The set collapses duplicates with memberships, so each
        // workspace is checked once. userId is never null here, because allowsClean returns before
        // calling the paid check for a null user.
        Set<String> out = new LinkedHashSet<>(plans.ownedWorkspaces(userId.toString()));
        if (memberships != null) {
            for (UUID ws : memberships.findAliveWorkspaceIdsForUser(userId)) {
                out.add(ws.toString());
            }
        }
        return out;
    }
}
