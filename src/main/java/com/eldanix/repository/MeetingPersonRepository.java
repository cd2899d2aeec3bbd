package com.eldanix.repository;

import com.eldanix.model.MeetingPerson;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In search, an empty query lists all names, a null query matches nothing, and % or _ act as LIKE
 * wildcards. Persons without lastSeenAt sort after those with it.
 */
public interface MeetingPersonRepository extends JpaRepository<MeetingPerson, UUID> {
    /**
     * Values for search's linkedMode. The query compares them against the literals 0, 1 and 2, so
     * these numbers must stay in step with it.
     */
    int LINKED_ANY = 0;
    /**
     * Only persons with a linked user.
     */
    int LINKED_ONLY = 1;
    /**
     * Only persons without a linked user. Any linkedMode other than 0, 1 or 2 matches no rows.
     */
    int LINKED_NONE = 2;

    /**
     * A name key can occur more than once per workspace; ordering by createdAt then id makes the
     * first element the oldest, deterministically.
     */
    List<MeetingPerson> findByWorkspaceIdAndNameKeyOrderByCreatedAtAscIdAsc(
            UUID workspaceId, String nameKey);

    /**
     * Persons in one workspace linked to one user, oldest first, with id as the tiebreaker.
     */
    List<MeetingPerson> findByWorkspaceIdAndLinkedUserIdOrderByCreatedAtAscIdAsc(
            UUID workspaceId, UUID linkedUserId);

    /**
     * Persons carrying this guest id; a list, since nothing here enforces one per guest.
     */
    List<MeetingPerson> findByGuestId(UUID guestId);

    /** Persons linked to a user, across workspaces. */
    List<MeetingPerson> findByLinkedUserId(UUID linkedUserId);

    /** Unlinked persons whose invited email matches (case-insensitive). */
    List<MeetingPerson> findByInvitedEmailIgnoreCaseAndLinkedUserIdIsNull(String invitedEmail);

    /** Batch lookup by invited email in one query; the emails passed in
     *  must already be lower-cased. */
    @org.springframework.data.jpa.repository.Query(
            "select p from MeetingPerson p where lower(p.invitedEmail) in :emails")
    List<MeetingPerson> findByInvitedEmailInLower(
            @org.springframework.data.repository.query.Param("emails") java.util.Collection<String> emails);

    /** Bulk fetch by ids. */
    List<MeetingPerson> findByIdIn(List<UUID> ids);

    /** Persons with the given photo source that carry a photo recording id. */
    List<MeetingPerson> findByPhotoSourceAndPhotoRecordingIdIsNotNull(String photoSource);

    /**
     * Persons whose merge target is the given person.
     */
    List<MeetingPerson> findByMergedIntoPersonId(UUID mergedIntoPersonId);

    /** linkedMode is one of LINKED_ANY, LINKED_ONLY or LINKED_NONE. */
    @org.springframework.data.jpa.repository.Query("""
        select p
        from MeetingPerson p
        where p.workspaceId = :workspaceId
          and p.status = :status
          and (:query = '' or lower(p.displayName) like lower(concat('%', :query, '%')))
          and (:linkedMode = 0
               or (:linkedMode = 1 and p.linkedUserId is not null)
               or (:linkedMode = 2 and p.linkedUserId is null))
        order by p.lastSeenAt desc nulls last, p.createdAt desc
        """)
    Page<MeetingPerson> search(@org.springframework.data.repository.query.Param("workspaceId") UUID workspaceId,
                               @org.springframework.data.repository.query.Param("status") String status,
                               @org.springframework.data.repository.query.Param("query") String query,
                               @org.springframework.data.repository.query.Param("linkedMode") int linkedMode,
                               Pageable pageable);
}
