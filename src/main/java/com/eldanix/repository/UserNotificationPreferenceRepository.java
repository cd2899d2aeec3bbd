/*
 * Holds notification preferences per user and category, scoped either to one workspace or globally
 * when workspaceId is null.
 */
package com.eldanix.repository;

import com.eldanix.model.UserNotificationPreference;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * A category can have both a global row and a workspace row; findByUserId returns both kinds,
 * while the workspace lookups return only rows of that exact workspace.
 */
public interface UserNotificationPreferenceRepository extends JpaRepository<UserNotificationPreference, Long> {

    /** Все настройки пользователя для воркспейса. */
    List<UserNotificationPreference> findByUserIdAndWorkspaceId(UUID userId, UUID workspaceId);

    /** Глобальные настройки пользователя (workspaceId IS NULL). */
    @Query("SELECT p FROM UserNotificationPreference p WHERE p.userId = :uid AND p.workspaceId IS NULL")
    List<UserNotificationPreference> findGlobalByUserId(@Param("uid") UUID userId);

    /** Конкретная настройка категории в воркспейсе. */
    Optional<UserNotificationPreference> findByUserIdAndWorkspaceIdAndCategoryId(
            UUID userId, UUID workspaceId, int categoryId);

    /** Конкретная глобальная настройка категории. */
    @Query("SELECT p FROM UserNotificationPreference p WHERE p.userId = :uid AND p.workspaceId IS NULL AND p.categoryId = :cat")
    Optional<UserNotificationPreference> findGlobalByUserIdAndCategoryId(
            @Param("uid") UUID userId, @Param("cat") int categoryId);

    /** Все настройки пользователя (и глобальные, и локальные). */
    List<UserNotificationPreference> findByUserId(UUID userId);
}
