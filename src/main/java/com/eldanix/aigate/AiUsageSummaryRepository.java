/*
 * Totals usage since a given time per feature and status, returning untyped rows.
 */
package com.eldanix.aigate;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AiUsageSummaryRepository extends JpaRepository<AiGateUsage, UUID> {
  /**
   * The columns come in the order AiUsageSummary.from reads by index, and coalesce turns an
   * all-null sum into 0 so every numeric cell is present; rows with no feature are dropped.
   */
  @Query("""
      select u.feature, u.status, count(u), coalesce(sum(u.promptTokens), 0),
             coalesce(sum(u.completionTokens), 0), coalesce(sum(u.donorBaseMicroUsd), 0),
             coalesce(sum(u.costMicroUsd), 0)
      from AiGateUsage u
      where u.createdAt >= :since and u.feature is not null
      group by u.feature, u.status
      """)
  List<Object[]> summaryByFeatureSince(@Param("since") Date since);
}
