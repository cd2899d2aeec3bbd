package com.eldanix.aigate;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The sums are wrapped in coalesce so that an empty window returns 0 rather than null, which the
 * primitive long results need. tokensSince includes its start, and totalsBetween excludes its end,
 * so back-to-back windows never count a row twice.
 */
public interface AiGateUsageRepository extends JpaRepository<AiGateUsage, UUID> {

    // Usage rows of one installation created after the given moment, newest first.
    List<AiGateUsage> findByInstallationIdAndCreatedAtAfterOrderByCreatedAtDesc(UUID installationId,
                                                                                Date after);

    /**
     * Fails if more than one row has the key.
     */
    Optional<AiGateUsage> findByIdempotencyKey(String idempotencyKey);

    // Tokens of successful calls of one installation since the given moment.
    @Query("select coalesce(sum(u.totalTokens), 0) from AiGateUsage u "
            + "where u.installationId = :installationId and u.status = '" + AiGateUsage.STATUS_OK + "' "
            + "and u.createdAt >= :since")
    long tokensSince(@Param("installationId") UUID installationId, @Param("since") Date since);

    // Tokens of successful calls of one workspace since the given moment.
    @Query("select coalesce(sum(u.totalTokens), 0) from AiGateUsage u "
            + "where u.workspaceId = :workspaceId and u.status = '" + AiGateUsage.STATUS_OK + "' "
            + "and u.createdAt >= :since")
    long tokensOfWorkspaceSince(@Param("workspaceId") UUID workspaceId, @Param("since") Date since);

    // Totals of successful calls in [from, to): tokens, donor base, markup, cost and row count.
    @Query("select coalesce(sum(u.totalTokens), 0), coalesce(sum(u.donorBaseMicroUsd), 0), "
            + "coalesce(sum(u.markupMicroUsd), 0), coalesce(sum(u.costMicroUsd), 0), count(u) "
            + "from AiGateUsage u where u.status = '" + AiGateUsage.STATUS_OK + "' "
            + "and u.createdAt >= :from and u.createdAt < :to")
    Object[] totalsBetween(@Param("from") Date from, @Param("to") Date to);

    /**
     * Newest rows across all installations, with no filter on status.
     */
    List<AiGateUsage> findTop200ByOrderByCreatedAtDesc();
}
