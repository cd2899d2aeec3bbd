/*
 * Spring Data JPA lookups over desktop release rows, keyed by channel, platform and arch, with
 * each query derived by Spring from its method name.
 */
package com.eldanix.repository;

import com.eldanix.model.DesktopRelease;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DesktopReleaseRepository extends JpaRepository<DesktopRelease, UUID> {

    /**
     * Exact match on all four keys, including version; the result is empty when no such row
     * exists.
     */
    Optional<DesktopRelease> findByChannelAndPlatformAndArchAndVersion(String channel,
                                                                       String platform,
                                                                       String arch,
                                                                       String version);

    /**
     * Newest active release for one channel/platform/arch: rows are sorted by publishedAtMs
     * descending, createdAtMs breaks ties, only the first is kept, and the result is empty when
     * none is active.
     */
    Optional<DesktopRelease> findFirstByChannelAndPlatformAndArchAndActiveTrueOrderByPublishedAtMsDescCreatedAtMsDesc(
            String channel, String platform, String arch);

    List<DesktopRelease> findByChannelAndPlatformAndArchAndActiveTrue(String channel,
                                                                      String platform,
                                                                      String arch);

    /**
     * Pages over all releases, active or not, in the same newest-first order as the single-latest
     * lookup.
     */
    Page<DesktopRelease> findAllByOrderByPublishedAtMsDescCreatedAtMsDesc(Pageable pageable);
}
