/*
 * Manages a workspace's service offerings and the links that assign users to them, using two
 * repositories. Offerings are listed, found singly or in batch, created, updated and archived,
 * while staff links are added, removed and read per offering or in batch. Archiving only clears
 * the active flag, so list with onlyActive=true hides archived offerings but list with false still
 * returns them. Both list variants order by sortOrder, then name.
 */
package com.eldanix.booking;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Каталог услуг воркспейса (CRUD + привязка исполнителей).
 */
@Service
@Profile("server")
public class ServiceCatalog {

    private final ServiceOfferingRepository offerings;
    private final OfferingStaffRepository staff;

    public ServiceCatalog(ServiceOfferingRepository offerings, OfferingStaffRepository staff) {
        this.offerings = offerings;
        this.staff = staff;
    }

    @Transactional(readOnly = true)
    public List<ServiceOffering> list(UUID workspaceId, boolean onlyActive) {
        return onlyActive
                ? offerings.findByWorkspaceIdAndActiveTrueOrderBySortOrderAscNameAsc(workspaceId)
                : offerings.findByWorkspaceIdOrderBySortOrderAscNameAsc(workspaceId);
    }

    @Transactional(readOnly = true)
    public Optional<ServiceOffering> find(UUID offeringId) {
        return offerings.findById(offeringId);
    }

    /** Batch-подгрузка услуг одним запросом. */
    @Transactional(readOnly = true)
    public Map<UUID, ServiceOffering> byIds(List<UUID> offeringIds) {
        // Null or empty input returns an immutable empty map without querying. Ids with no stored
        // offering are simply absent from the result.
        if (offeringIds == null || offeringIds.isEmpty()) {
            return Map.of();
        }
        // Insertion order follows the order in which findAllById returns rows, not necessarily the
        // order of offeringIds.
        Map<UUID, ServiceOffering> out = new LinkedHashMap<>();
        for (ServiceOffering offering : offerings.findAllById(offeringIds)) {
            out.put(offering.getId(), offering);
        }
        return out;
    }

    /** Кто назначен на услугу (userId исполнителей). */
    @Transactional(readOnly = true)
    public List<UUID> performersOf(UUID offeringId) {
        return staff.findByOfferingId(offeringId).stream().map(OfferingStaff::getUserId).toList();
    }

    /** Исполнители N услуг одним запросом. */
    @Transactional(readOnly = true)
    public Map<UUID, List<UUID>> performersOf(List<UUID> offeringIds) {
        // Offerings with no staff rows get no key, so callers get a missing entry rather than an
        // empty list. Unlike byIds, the empty-input result here is a mutable map.
        Map<UUID, List<UUID>> out = new LinkedHashMap<>();
        if (offeringIds == null || offeringIds.isEmpty()) {
            return out;
        }
        for (OfferingStaff row : staff.findByOfferingIdIn(offeringIds)) {
            out.computeIfAbsent(row.getOfferingId(), k -> new ArrayList<>()).add(row.getUserId());
        }
        return out;
    }

    @Transactional
    public ServiceOffering create(ServiceOffering draft, UUID actorId) {
        Date now = new Date();
        // A preset id is kept, otherwise a random one is assigned. createdAt and updatedAt receive
        // the same instant.
        draft.setId(draft.getId() == null ? UUID.randomUUID() : draft.getId());
        draft.setCreatedBy(actorId);
        draft.setCreatedAt(now);
        draft.setUpdatedAt(now);
        return offerings.save(draft);
    }

    @Transactional
    public ServiceOffering save(ServiceOffering offering) {
        // Only updatedAt is set here; createdAt and createdBy stay as the caller passes them.
        offering.setUpdatedAt(new Date());
        return offerings.save(offering);
    }

    /** Привязать сотрудника к услуге (идемпотентно). */
    @Transactional
    public void assign(UUID offeringId, UUID userId) {
        // Reads the existing links first and inserts only when the user is absent, so repeating a
        // call with the same pair adds no second row.
        boolean already = staff.findByOfferingId(offeringId).stream()
                .anyMatch(link -> link.getUserId().equals(userId));
        if (!already) {
            staff.save(OfferingStaff.builder()
                    .id(UUID.randomUUID())
                    .offeringId(offeringId)
                    .userId(userId)
                    .createdAt(new Date())
                    .build());
        }
    }

    /** Открепить исполнителя от услуги. */
    @Transactional
    public void unassign(UUID offeringId, UUID userId) {
        staff.deleteByOfferingIdAndUserId(offeringId, userId);
    }

    /** Скрыть услугу (мягкое удаление). */
    @Transactional
    public void archive(UUID offeringId) {
        // An unknown id is ignored without error.
        offerings.findById(offeringId).ifPresent(offering -> {
            offering.setActive(false);
            offering.setUpdatedAt(new Date());
            offerings.save(offering);
        });
    }
}
