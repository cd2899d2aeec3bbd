/*
 * Spring Data queries that pick pending file deletions due at a given instant, oldest created
 * first. The Pageable caps how many rows come back in each batch.
 */
package com.eldanix.accountretention;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Queue of staged file deletions, oldest first. */
public interface AccountRetentionFileDeleteRepository
    extends JpaRepository<AccountRetentionFileDelete, UUID> {
  /**
   * A row is due when it is not completed and its next attempt is unset or not later than now.
   */
  @Query("select j from AccountRetentionFileDelete j where j.completedAt is null "
      + "and (j.nextAttemptAt is null or j.nextAttemptAt <= :now) order by j.createdAt asc")
  List<AccountRetentionFileDelete> findDue(@Param("now") Instant now, Pageable pageable);

  /**
   * Uses the same due rule, restricted to one user's rows.
   */
  @Query("select j from AccountRetentionFileDelete j where j.userId = :userId "
      + "and j.completedAt is null "
      + "and (j.nextAttemptAt is null or j.nextAttemptAt <= :now) order by j.createdAt asc")
  List<AccountRetentionFileDelete> findDueForUser(
      @Param("userId") UUID userId, @Param("now") Instant now, Pageable pageable);
}
