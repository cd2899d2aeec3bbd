/*
 * Spring Data JPA repository for MeetingObjectAlias rows keyed by UUID, with workspace, alias-key
 * and target-object lookups derived from method names.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingObjectAlias;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingObjectAliasRepository extends JpaRepository<MeetingObjectAlias, UUID> {
    List<MeetingObjectAlias> findByWorkspaceIdOrderByCreatedAtAsc(UUID workspaceId);
    List<MeetingObjectAlias> findByWorkspaceIdAndAliasKey(UUID workspaceId, String aliasKey);
    /**
     * Finds aliases pointing at one object, oldest first.
     */
    List<MeetingObjectAlias> findByObjectTypeAndObjectIdOrderByCreatedAtAsc(String objectType, UUID objectId);
}
