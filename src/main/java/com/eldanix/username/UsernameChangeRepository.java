package com.eldanix.username;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Доступ к журналу переименований. */
public interface UsernameChangeRepository extends JpaRepository<UsernameChange, UUID> {

  /** Смены пользователя начиная с {@code since}, от старых к новым. */
  @Query("SELECT c FROM UsernameChange c WHERE c.userId = :userId AND c.changedAt >= :since ORDER BY c.changedAt ASC")
  List<UsernameChange> findSince(@Param("userId") UUID userId, @Param("since") Instant since);

  /** Число смен пользователя начиная с {@code since}. */
  @Query("SELECT COUNT(c) FROM UsernameChange c WHERE c.userId = :userId AND c.changedAt >= :since")
  long countSince(@Param("userId") UUID userId, @Param("since") Instant since);

  /** Полный журнал пользователя, новые смены первыми. */
  List<UsernameChange> findByUserIdOrderByChangedAtDesc(UUID userId);
}
