package com.eldanix.repository;

import com.eldanix.model.Contact;
import com.eldanix.model.ContactStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContactRepository extends JpaRepository<Contact, UUID> {

    // -------------------------------------------------------------------------
    // Single-contact lookups
    // -------------------------------------------------------------------------

    /** Fetch one active contact owned by {ownerId}. */
    Optional<Contact> findByIdAndOwnerIdAndDeletedFalse(UUID id, UUID ownerId);

    /** Fetch the single active contact row between owner and linkedUser. */
    Optional<Contact> findByOwnerIdAndLinkedUserIdAndDeletedFalse(UUID ownerId, UUID linkedUserId);

    /** Latest row (any status, deleted or not) for an owner/linked-user pair. */
    Optional<Contact> findFirstByOwnerIdAndLinkedUserIdOrderByCreatedAtDesc(UUID ownerId, UUID linkedUserId);

    /** All active contacts matching {ids} owned by {ownerId}. */
    List<Contact> findByIdInAndOwnerIdAndDeletedFalse(List<UUID> ids, UUID ownerId);

    // -------------------------------------------------------------------------
    // Paginated list queries
    // -------------------------------------------------------------------------

    /**
     * Connections list: only ACCEPTED contacts, sorted alphabetically by display
     * name, falling back to the linked user's name when no display name is set.
     */
    @Query("SELECT c FROM Contact c " +
           "LEFT JOIN com.eldanix.model.User u ON u.id = c.linkedUserId " +
           "WHERE c.ownerId = :ownerId AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED " +
           "ORDER BY lower(coalesce(c.displayName, u.name)) ASC")
    Page<Contact> findMyContacts(@Param("ownerId") UUID ownerId, Pageable pageable);

    /**
     * Connection search over ACCEPTED contacts. Matches the query against the
     * linked user's name and email and the contact's display name, email,
     * position, organization, department and phone.
     */
    @Query("SELECT c FROM Contact c " +
           "LEFT JOIN com.eldanix.model.User u ON u.id = c.linkedUserId " +
           "WHERE c.ownerId = :ownerId " +
           "AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED " +
           "AND (" +
           "  lower(u.name) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(c.displayName) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(c.email) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(u.email) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(c.position) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(c.organization) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(c.department) LIKE lower(concat('%', :query, '%')) " +
           "  OR lower(c.phone) LIKE lower(concat('%', :query, '%')) " +
           ") " +
           "ORDER BY lower(coalesce(c.displayName, u.name)) ASC")
    Page<Contact> searchMyContacts(
            @Param("ownerId") UUID ownerId,
            @Param("query") String query,
            Pageable pageable);

    /** Favorites list: only ACCEPTED contacts, sorted alphabetically. */
    @Query("SELECT c FROM Contact c " +
           "LEFT JOIN com.eldanix.model.User u ON u.id = c.linkedUserId " +
           "WHERE c.ownerId = :ownerId AND c.deleted = false AND c.favorite = true " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED " +
           "ORDER BY lower(coalesce(c.displayName, u.name)) ASC")
    Page<Contact> findMyFavorites(@Param("ownerId") UUID ownerId, Pageable pageable);

    // -------------------------------------------------------------------------
    // Linked-user ID queries
    // -------------------------------------------------------------------------

    /**
     * Returns the linkedUserIds of all non-deleted contacts of {ownerId},
     * regardless of status.
     */
    @Query("SELECT c.linkedUserId FROM Contact c " +
           "WHERE c.ownerId = :ownerId AND c.deleted = false")
    List<UUID> findLinkedUserIdsForOwner(@Param("ownerId") UUID ownerId);

    /**
     * Linked user ids of non-deleted ACCEPTED or BLOCKED contacts owned by {ownerId}.
     */
    @Query("SELECT c.linkedUserId FROM Contact c " +
           "WHERE c.ownerId = :ownerId AND c.deleted = false " +
           "AND (c.status = com.eldanix.model.ContactStatus.ACCEPTED " +
           "  OR c.status = com.eldanix.model.ContactStatus.BLOCKED)")
    List<UUID> findLinkedUserIdsConnectedOrBlocked(@Param("ownerId") UUID ownerId);

    /** Non-deleted contacts of {ownerId} with the given {status}, newest first. */
    List<Contact> findByOwnerIdAndStatusAndDeletedFalseOrderByCreatedAtDesc(UUID ownerId, ContactStatus status);

    /** Active contact row owned by {ownerId} with the given {status}. */
    Optional<Contact> findByIdAndOwnerIdAndStatusAndDeletedFalse(UUID id, UUID ownerId, ContactStatus status);

    /** Active row between owner and linked user with the given {status}. */
    Optional<Contact> findByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
            UUID ownerId, UUID linkedUserId, ContactStatus status);

    /** Does {ownerId} have a non-deleted contact row with {status} pointing to {linkedUserId}? */
    boolean existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
            UUID ownerId, UUID linkedUserId, ContactStatus status);

    /**
     * Subset of linkedUserIds the caller ({@code me}) has actively BLOCKED.
     */
    @Query("SELECT c.linkedUserId FROM Contact c " +
           "WHERE c.ownerId = :me AND c.linkedUserId IN :ids " +
           "AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.BLOCKED")
    List<UUID> findLinkedUserIdsIBlocked(
            @Param("me") UUID me,
            @Param("ids") Collection<UUID> ids);

    /** Returns all linkedUserIds connected to {ownerId} with ACCEPTED status. */
    @Query("SELECT c.linkedUserId FROM Contact c " +
           "WHERE c.ownerId = :ownerId AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED")
    List<UUID> findAcceptedLinkedUserIds(@Param("ownerId") UUID ownerId);

    /**
     * Inverse of {@link #findAcceptedLinkedUserIds}: returns the ids of
     * everyone who has an ACCEPTED contact row pointing AT {linkedUserId}
     * — i.e. the owners who have added linkedUserId to their contact
     * list. Result may contain duplicates when linkedUserId has multiple
     * ACCEPTED rows pointing at them.
     */
    @Query("SELECT c.ownerId FROM Contact c " +
           "WHERE c.linkedUserId = :linkedUserId AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED")
    List<UUID> findAcceptedOwnerIdsLinkedToMe(@Param("linkedUserId") UUID linkedUserId);

    /**
     * True iff at least one ACCEPTED, non-deleted contact row exists between
     * the two users in EITHER direction (a→b or b→a).
     */
    @Query("SELECT CASE WHEN COUNT(c) > 0 THEN true ELSE false END FROM Contact c " +
           "WHERE c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED " +
           "AND ((c.ownerId = :firstUserId AND c.linkedUserId = :secondUserId) " +
           "     OR (c.ownerId = :secondUserId AND c.linkedUserId = :firstUserId))")
    boolean existsAcceptedContactBetween(
            @Param("firstUserId") UUID firstUserId,
            @Param("secondUserId") UUID secondUserId);

    /**
     * Set of user IDs (subset of {ids}) that have a non-deleted BLOCKED contact
     * row pointing AT {me} — i.e. rows owned by one of {ids} whose linkedUserId
     * is the caller. Inverse of {@link #findLinkedUserIdsIBlocked}.
     *
     * <p>Caller passes the full set of contact user ids it's about to filter; the
     * query narrows this to just the ones currently blocking the caller.
     */
    @Query("SELECT c.ownerId FROM Contact c " +
           "WHERE c.linkedUserId = :me AND c.ownerId IN :ids " +
           "AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.BLOCKED")
    List<UUID> findOwnerIdsWhoBlockedMe(
            @Param("me") UUID me,
            @Param("ids") Collection<UUID> ids);

    /**
     * Distinct ownerIds that have a non-deleted ACCEPTED contact row pointing AT {userId}.
     * These are the users who "watch" {userId}.
     */
    @Query("SELECT DISTINCT c.ownerId FROM Contact c " +
           "WHERE c.linkedUserId = :userId AND c.deleted = false " +
           "AND c.status = com.eldanix.model.ContactStatus.ACCEPTED")
    List<UUID> findOwnerIdsWatching(@Param("userId") UUID userId);
}
