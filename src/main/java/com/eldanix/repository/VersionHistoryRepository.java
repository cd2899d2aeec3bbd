/*
 * Pages through the change history of one entity, identified by entity type plus entity id, always
 * newest changedAt first. Three read paths exist: full VersionHistory entities, a projection whose
 * snapshot defaults to '{}' when null, and a metadata-only projection that never reads the
 * snapshot column and always reports '{}'. Both projection queries fill
 * VersionHistoryListProjection by matching select aliases to its getter names.
 */
package com.eldanix.repository;

import com.eldanix.model.VersionHistory;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Returning Page makes Spring Data run an extra count query for each call, alongside the page
 * query.
 */
@Repository
public interface VersionHistoryRepository extends JpaRepository<VersionHistory, UUID> {

    /**
     * Loads whole entities, so the snapshot payload is read for each row on the page; the
     * changedAt descending order comes from the method name.
     */
    Page<VersionHistory> findByEntityTypeAndEntityIdOrderByChangedAtDesc(
            String entityType,
            UUID entityId,
            Pageable pageable);

    /** History list as a scalar projection; a missing snapshot comes back as {@code '{}'}. */
    @Query("""
            select
              vh.id as id,
              vh.entityType as entityType,
              vh.entityId as entityId,
              vh.versionNumber as versionNumber,
              vh.changedBy as changedBy,
              vh.deviceId as deviceId,
              vh.changedAt as changedAt,
              vh.origin as origin,
              coalesce(vh.snapshotJson, '{}') as snapshotJson
            from VersionHistory vh
            where vh.entityType = :entityType and vh.entityId = :entityId
            order by vh.changedAt desc
            """)
    Page<VersionHistoryListProjection> findHistoryListByEntityTypeAndEntityId(
            String entityType,
            java.util.UUID entityId,
            Pageable pageable);

    /** History list metadata-only mode: no snapshot payload hydration. */
    @Query("""
            select
              vh.id as id,
              vh.entityType as entityType,
              vh.entityId as entityId,
              vh.versionNumber as versionNumber,
              vh.changedBy as changedBy,
              vh.deviceId as deviceId,
              vh.changedAt as changedAt,
              vh.origin as origin,
              '{}' as snapshotJson
            from VersionHistory vh
            where vh.entityType = :entityType and vh.entityId = :entityId
            order by vh.changedAt desc
            """)
    Page<VersionHistoryListProjection> findHistoryListMetadataByEntityTypeAndEntityId(
            String entityType,
            java.util.UUID entityId,
            Pageable pageable);
}
