package com.eldanix.repository;

import com.eldanix.model.Invitation;
import com.eldanix.model.ParentType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InvitationRepository extends JpaRepository<Invitation, UUID> {

    /**
     * Matches on token alone, so deleted and expired invitations are returned too.
     */
    Optional<Invitation> findByToken(String token);

    /**
     * Ignores parentType and the deleted flag. If more than one row matches, the Optional return
     * makes Spring Data throw IncorrectResultSizeDataAccessException instead of choosing one.
     */
    Optional<Invitation> findByEmailAndItemId(String email, UUID itemId);

    /**
     * Still returns deleted and expired rows; the DeletedFalse variant below skips deleted ones.
     */
    Optional<Invitation> findByEmailAndItemIdAndParentType(String email, UUID itemId, ParentType parentType);

    // Live (non-deleted) invitations only.
    Optional<Invitation> findByEmailAndItemIdAndParentTypeAndDeletedFalse(String email,
                                                                          UUID itemId,
                                                                          ParentType parentType);

    /**
     * Returns deleted and expired invitations as well; callers filter if they need only live ones.
     */
    List<Invitation> findByItemIdAndParentType(UUID itemId, ParentType parentType);

    // Every non-deleted invitation addressed to the exact email.
    List<Invitation> findByEmailAndDeletedFalse(String email);

    // Same as findByEmailAndDeletedFalse, narrowed to one parent type.
    List<Invitation> findByEmailAndParentTypeAndDeletedFalse(String email, ParentType parentType);

    /**
     * Case-insensitive, expiry-aware fetch of active invitations for one email,
     * limited to one parent type. Compares {@code lower(i.email)} with
     * {@code lower(:email)} and skips rows whose {@code expiresAt} has passed.
     *
     * @param email      invitee email, any case
     * @param parentType parent type of the invitations to return
     */
    @org.springframework.data.jpa.repository.Query(
        "SELECT i FROM Invitation i "
        + "WHERE i.deleted = false "
        + "AND i.parentType = :parentType "
        + "AND lower(i.email) = lower(:email) "
        + "AND (i.expiresAt IS NULL OR i.expiresAt > CURRENT_TIMESTAMP)")
    List<Invitation> findActiveByEmailAndParentTypeCi(
        @org.springframework.data.repository.query.Param("email") String email,
        @org.springframework.data.repository.query.Param("parentType") ParentType parentType);

    /**
     * Batched active WORKSPACE invitation lookup returning distinct
     * (lowercased email, itemId) pairs.
     *
     * <p>Same expiry semantics as {@link #findActiveByEmailAndParentTypeCi};
     * the emails are compared against {@code lower(i.email)}, so callers must
     * pass them already lowercase.
     */
    @org.springframework.data.jpa.repository.Query(
        "select distinct lower(i.email), i.itemId "
        + "from Invitation i "
        + "where i.deleted = false "
        + "  and i.parentType = com.eldanix.model.ParentType.WORKSPACE "
        + "  and lower(i.email) in :emails "
        + "  and i.itemId in :workspaceIds "
        + "  and (i.expiresAt is null or i.expiresAt > CURRENT_TIMESTAMP)")
    List<Object[]> findActiveWorkspaceInvitationPairs(
        @org.springframework.data.repository.query.Param("emails") java.util.Collection<String> emailsLowercase,
        @org.springframework.data.repository.query.Param("workspaceIds") java.util.Collection<UUID> workspaceIds);

}
