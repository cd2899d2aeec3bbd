/*
 * Spring Data JPA repository for usage rows of invite links, keyed by UUID. Derived finders list,
 * count and check a link's usages, and two JPQL bulk deletes remove them; those bulk deletes need
 * an active transaction from the caller.
 */
package com.eldanix.repository;

import com.eldanix.model.InviteLinkUsage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InviteLinkUsageRepository extends JpaRepository<InviteLinkUsage, java.util.UUID> {

    /**
     * Usages of one link, newest joinedAt first; empty list when the link has none.
     */
    List<InviteLinkUsage> findByInviteLinkIdOrderByJoinedAtDesc(java.util.UUID inviteLinkId);

    /**
     * Loads usages for many links in one query, in no set order.
     */
    List<InviteLinkUsage> findByInviteLinkIdIn(List<java.util.UUID> inviteLinkIds);

    int countByInviteLinkId(java.util.UUID inviteLinkId);

    /**
     * True when at least one usage row pairs this link with this user.
     */
    boolean existsByInviteLinkIdAndUserId(java.util.UUID inviteLinkId, java.util.UUID userId);

    // Bulk JPQL delete of every usage row of one invite link.
    @org.springframework.data.jpa.repository.Modifying
    @org.springframework.data.jpa.repository.Query("DELETE FROM InviteLinkUsage u WHERE u.inviteLinkId = :linkId")
    void deleteByInviteLinkId(@org.springframework.data.repository.query.Param("linkId") java.util.UUID linkId);

    // Multi-link counterpart of the method above, executed as a single DELETE statement.
    @org.springframework.data.jpa.repository.Modifying
    @org.springframework.data.jpa.repository.Query(
            "DELETE FROM InviteLinkUsage u WHERE u.inviteLinkId IN :linkIds")
    void deleteByInviteLinkIdIn(
            @org.springframework.data.repository.query.Param("linkIds") List<java.util.UUID> linkIds);

}
