/*
 * Reads support report bundles by report, either as whole entities or as metadata only.
 */
package com.eldanix.repository;

import com.eldanix.model.SupportReportBundle;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SupportReportBundleRepository extends JpaRepository<SupportReportBundle, UUID> {

    Optional<SupportReportBundle> findByReportId(UUID reportId);

    /**
     * Selects only four fields per bundle; reports without a bundle are absent from the result.
     */
    @Query("""
        select
          b.reportId as reportId,
          b.sizeBytes as sizeBytes,
          b.sha256 as sha256,
          b.uploadedAtMs as uploadedAtMs
        from SupportReportBundle b
        where b.reportId in :reportIds
        """)
    List<BundleMetadataProjection> findMetadataByReportIdIn(@Param("reportIds") Collection<UUID> reportIds);

    /**
     * The getters bind to the aliases by name, and the boxed Long types let a null column come
     * back as null.
     */
    interface BundleMetadataProjection {
        UUID getReportId();

        Long getSizeBytes();

        String getSha256();

        Long getUploadedAtMs();
    }
}
