/*
 * Spring Data repository for offerings whose query methods are derived from their names. They
 * filter by workspace, optionally active only, or by form, and sort by sortOrder, then name.
 */
package com.eldanix.booking;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServiceOfferingRepository extends JpaRepository<com.eldanix.booking.ServiceOffering, UUID> {

    List<com.eldanix.booking.ServiceOffering> findByWorkspaceIdOrderBySortOrderAscNameAsc(UUID workspaceId);

    List<com.eldanix.booking.ServiceOffering> findByWorkspaceIdAndActiveTrueOrderBySortOrderAscNameAsc(UUID workspaceId);

    /** Услуги, привязанные к форме. */
    List<com.eldanix.booking.ServiceOffering> findByFormId(UUID formId);
}
