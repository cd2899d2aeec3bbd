package com.eldanix.booking;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BookingPageRepository extends JpaRepository<BookingPage, UUID> {

    /**
     * Returns at most one page, since the service treats each owner as having a single page.
     */
    Optional<BookingPage> findByOwnerUserId(UUID ownerUserId);

    /** Resolves the public share link {base}/book/{code}. */
    Optional<BookingPage> findByPublicCodeAndEnabledTrue(String publicCode);

    /** The first enabled booking page backed by the given offering. */
    Optional<BookingPage> findFirstByOfferingIdAndEnabledTrue(UUID offeringId);
}
