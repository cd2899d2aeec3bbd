/*
 * Spring Data repository for contact photos, with derived delete and owner lookups and a bulk
 * query telling which contacts have a photo.
 */
package com.eldanix.carddav;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ContactPhotoRepository extends JpaRepository<ContactPhoto, UUID> {

    /**
     * Runs in its own transaction when none is active, which derived deletes require; a contact
     * without a photo deletes nothing.
     */
    @Transactional
    void deleteByContactId(UUID contactId);

    List<ContactPhoto> findByOwnerId(UUID ownerId);

    /**
     * Returns only those IDs from the given collection that have a photo row, without loading the
     * image bytes.
     */
    @Query("SELECT p.contactId FROM ContactPhoto p WHERE p.contactId IN :contactIds")
    List<UUID> findContactIdsWithPhoto(@Param("contactIds") Collection<UUID> contactIds);
}
