/*
 * Looks up archived wordings by the unique type, language and version triple, both to skip
 * duplicate snapshots and to fetch texts.
 */
package com.eldanix.consent;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsentDocumentRepository extends JpaRepository<ConsentDocument, UUID> {

    Optional<ConsentDocument> findByConsentTypeAndLanguageAndVersion(
            ConsentType consentType, String language, String version);
}
