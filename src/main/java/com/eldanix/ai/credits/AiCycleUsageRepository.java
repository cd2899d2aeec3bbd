/*
 * Declares two JPQL aggregates over AiGateUsage that AiCycleUsage turns into report slices; each
 * returns one Object[] per group in the order name, count, cost sum, donor base sum.
 */
package com.eldanix.ai.credits;

import com.eldanix.aigate.AiGateUsage;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Сводки успешных вызовов пространства по фичам и моделям начиная с заданного
 * момента: имя, число вызовов, сумма стоимости и сумма базовой стоимости донора.
 */
public interface AiCycleUsageRepository extends JpaRepository<AiGateUsage, UUID> {

    /**
     * Only OK rows created at or after since are counted. coalesce turns a null sum into 0, and
     * rows with a null feature form a single group of their own.
     */
    @Query("select u.feature, count(u), coalesce(sum(u.costMicroUsd), 0), "
        + "coalesce(sum(u.donorBaseMicroUsd), 0) from AiGateUsage u "
        + "where u.workspaceId = :workspaceId and u.status = 'OK' and u.createdAt >= :since "
        + "group by u.feature")
    List<Object[]> byFeature(@Param("workspaceId") UUID workspaceId, @Param("since") Date since);

    @Query("select u.model, count(u), coalesce(sum(u.costMicroUsd), 0), "
        + "coalesce(sum(u.donorBaseMicroUsd), 0) from AiGateUsage u "
        + "where u.workspaceId = :workspaceId and u.status = 'OK' and u.createdAt >= :since "
        + "group by u.model")
    List<Object[]> byModel(@Param("workspaceId") UUID workspaceId, @Param("since") Date since);
}
