package com.eldanix.calendar.delegation;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Generated operations for persisting {@link CalendarDelegation} grants.
 */
public interface CalendarDelegationRepository extends JpaRepository<CalendarDelegation, UUID> {

    /** Everyone the given owner has entrusted a calendar to. */
    List<CalendarDelegation> findByOwnerId(UUID ownerId);

    /** Every calendar the given delegate has been entrusted with. */
    List<CalendarDelegation> findByDelegateId(UUID delegateId);

    /** The grant, if any, from owner to delegate — one row per pair. */
    Optional<CalendarDelegation> findByOwnerIdAndDelegateId(UUID ownerId, UUID delegateId);

    /** The delegate's grants over exactly the given owners — one query per call. */
    List<CalendarDelegation> findByDelegateIdAndOwnerIdIn(UUID delegateId, Collection<UUID> ownerIds);
}
