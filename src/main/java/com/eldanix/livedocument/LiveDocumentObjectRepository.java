/*
 * Stores live document objects by UUID and looks one up by its code hash.
 */
package com.eldanix.livedocument;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LiveDocumentObjectRepository extends JpaRepository<LiveDocumentObject, UUID> {
    Optional<LiveDocumentObject> findByCodeHash(String codeHash);
}
