/*
 * Spring Data JPA repository for MeetingOrganization rows: derived lookups by name key, status or
 * id list, plus a paged, filtered search written in JPQL.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingOrganization;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MeetingOrganizationRepository extends JpaRepository<MeetingOrganization, UUID> {
    /**
     * The id tiebreak gives a stable order when several rows share a creation time.
     */
    List<MeetingOrganization> findByWorkspaceIdAndNameKeyOrderByCreatedAtAscIdAsc(
            UUID workspaceId, String nameKey);

    List<MeetingOrganization> findByWorkspaceIdAndStatusOrderByCreatedAtAsc(
            UUID workspaceId, String status);

    List<MeetingOrganization> findByIdIn(List<UUID> ids);

    /**
     * An empty query skips the name filter; otherwise it matches case-insensitively anywhere in
     * displayName, e.g. "acme" matches "Big ACME Co". Rows never seen sort last.
     */
    @Query("""
        select o
        from MeetingOrganization o
        where o.workspaceId = :workspaceId
          and o.status = :status
          and (:query = '' or lower(o.displayName) like lower(concat('%', :query, '%')))
        order by o.lastSeenAt desc nulls last, o.createdAt desc
        """)
    Page<MeetingOrganization> search(@Param("workspaceId") UUID workspaceId,
                                     @Param("status") String status,
                                     @Param("query") String query,
                                     Pageable pageable);
}
