package com.eldanix.consent;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserConsentRepository extends JpaRepository<UserConsent, UUID> {

    /** Newest first: the first row is the current decision for the type. */
    List<UserConsent> findByUserIdAndConsentTypeOrderByRecordedAtDesc(UUID userId, ConsentType consentType);

    /** The whole journal, oldest first. */
    List<UserConsent> findByUserIdOrderByRecordedAtAsc(UUID userId);
}
