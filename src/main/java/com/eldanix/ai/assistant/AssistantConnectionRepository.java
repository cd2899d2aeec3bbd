/*
 * Spring Data JPA repository for AssistantConnection rows keyed by UUID, read by owner and
 * workspace through derived queries. Builtin rows can be read plainly or under a pessimistic write
 * lock, oldest first; the lock needs an active transaction and is held until that transaction
 * ends.
 */
package com.eldanix.ai.assistant;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/** Connection rows, user-scoped. */
@Repository
public interface AssistantConnectionRepository extends JpaRepository<AssistantConnection, UUID> {

    /**
     * Returns builtin and user-defined rows alike, ordered by createdAt ascending; an empty list
     * when the user has none there.
     */
    List<AssistantConnection> findByUserIdAndWorkspaceIdOrderByCreatedAtAsc(UUID userId, UUID workspaceId);

    /**
     * Matching on userId as well means another user's id yields empty rather than their row.
     */
    Optional<AssistantConnection> findByIdAndUserId(UUID id, UUID userId);

    /**
     * Reads without locking; ordering by createdAt picks the earliest when several builtin rows
     * exist.
     */
    Optional<AssistantConnection> findFirstByUserIdAndWorkspaceIdAndBuiltinTrueOrderByCreatedAtAsc(UUID userId, UUID workspaceId);

    /** Locks a user/workspace's builtin MCP connections for writing, oldest first. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from AssistantConnection c where c.userId = :userId and c.workspaceId = :workspaceId and c.builtin = true order by c.createdAt asc")
    List<AssistantConnection> lockBuiltinRows(
            @Param("userId") UUID userId, @Param("workspaceId") UUID workspaceId, Limit limit);

    /** Locks the oldest builtin MCP row for the user/workspace. Empty when there is none. */
    default Optional<AssistantConnection> lockBuiltin(UUID userId, UUID workspaceId) {
        // Limit.of(1) caps the query at one row, and findFirst turns an empty list into
        // Optional.empty().
        return lockBuiltinRows(userId, workspaceId, Limit.of(1)).stream().findFirst();
    }
}
