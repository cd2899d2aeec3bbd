/*
 * A Spring Data repository for AssistantChat keyed by UUID; every derived finder here also filters
 * on deleted = false, so soft-deleted chats never come back.
 */
package com.eldanix.ai.assistant;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AssistantChatRepository extends JpaRepository<AssistantChat, UUID> {

	/**
	 * One user's live chats in one workspace, most recently updated first and capped by limit,
	 * matching the owner index.
	 */
	List<AssistantChat> findByUserIdAndWorkspaceIdAndDeletedFalseOrderByUpdatedAtDesc(UUID userId,
																					  UUID workspaceId,
																					  Limit limit);

	/**
	 * Ids of non-deleted conversations in the workspace that someone other than {@code userId}
	 * created, newest first, bounded by {@code limit}.
	 */
	@Query("select c.id from AssistantChat c where c.workspaceId = :workspaceId and c.deleted = false "
		+ "and c.userId <> :userId order by c.updatedAt desc")
	List<UUID> findCandidateIds(@Param("workspaceId") UUID workspaceId,
								@Param("userId") UUID userId,
								Limit limit);

	/**
	 * Ids that are missing or deleted are silently dropped; the order of the result is not fixed.
	 */
	List<AssistantChat> findByIdInAndDeletedFalse(Collection<UUID> ids);

	/**
	 * Empty both when the id is unknown and when the chat is soft-deleted.
	 */
	Optional<AssistantChat> findByIdAndDeletedFalse(UUID id);

}
