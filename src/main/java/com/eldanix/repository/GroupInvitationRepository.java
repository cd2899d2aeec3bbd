/*
 * Spring Data JPA repository for GroupInvitation rows, found by room, token, invited user or email
 * plus status, and by expiry time.
 */
package com.eldanix.repository;

import com.eldanix.model.GroupInvitation;
import com.eldanix.model.GroupInvitationStatus;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Jpa Repository for GroupInvitation.
 */
@Repository
public interface GroupInvitationRepository extends JpaRepository<GroupInvitation, UUID> {

    List<GroupInvitation> findByRoomId(UUID roomId);

    /**
     * Single-result lookup: Spring Data throws if two invitations share a token, so tokens must be
     * unique.
     */
    Optional<GroupInvitation> findByToken(String token);

    /**
     * findFirst with no ordering returns one match of the database's choosing when several
     * invitations share room, user and status.
     */
    Optional<GroupInvitation> findFirstByRoomIdAndInvitedUserIdAndStatus(
      UUID roomId, UUID invitedUserId, GroupInvitationStatus status);

    Optional<GroupInvitation> findFirstByRoomIdAndEmailAndStatus(
      UUID roomId, String email, GroupInvitationStatus status);

    /**
     * Before is strictly earlier: an invitation expiring exactly at cutoff is not returned.
     */
    List<GroupInvitation> findByStatusAndExpiresAtBefore(
      GroupInvitationStatus status, Date cutoff);

    /**
     * The derived delete loads each invitation of the room, then removes it, inside Spring's
     * transaction.
     */
    @Transactional
    void deleteByRoomId(UUID roomId);
}
