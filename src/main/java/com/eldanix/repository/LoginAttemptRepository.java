/*
 * Spring Data JPA repository over recorded login attempts, with per-user history, outcome counts
 * within a time window and a grouped summary by IP address and email.
 */
package com.eldanix.repository;

import com.eldanix.model.LoginAttempt;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LoginAttemptRepository extends JpaRepository<LoginAttempt, UUID> {
    List<LoginAttempt> findByUserIdOrderByAttemptedAtDesc(UUID userId, Pageable pageable);
    long countByUserIdAndOutcomeAndAttemptedAtAfter(UUID userId, String outcome, Date since);
    List<LoginAttempt> findByAttemptedAtAfterOrderByAttemptedAtDesc(Date since, Pageable pageable);
    List<LoginAttempt> findByOutcomeAndAttemptedAtAfterOrderByAttemptedAtDesc(String outcome, Date since, Pageable pageable);

    /**
     * Interface projection for groupFailures: each getter is filled from the query alias of the
     * same name, so renaming a getter means renaming its alias too.
     */
    interface FailedLoginGroup {
        String getIpAddress();
        String getEmail();
        long getAttempts();
        Date getLastAttemptAt();
    }

    /**
     * Groups attempts with the given outcome after since by IP and email. The Pageable caps the
     * number of groups, and the groups with the most attempts come first.
     */
    @Query("""
      SELECT a.ipAddress AS ipAddress, a.email AS email, COUNT(a) AS attempts,
             MAX(a.attemptedAt) AS lastAttemptAt
      FROM LoginAttempt a
      WHERE a.outcome = :outcome AND a.attemptedAt > :since
      GROUP BY a.ipAddress, a.email
      ORDER BY COUNT(a) DESC
    """)
    List<FailedLoginGroup> groupFailures(@Param("outcome") String outcome, @Param("since") Date since, Pageable pageable);
}
