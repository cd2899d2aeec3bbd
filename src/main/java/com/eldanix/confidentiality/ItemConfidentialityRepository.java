package com.eldanix.confidentiality;

import com.eldanix.model.ParentType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Access is by item, not by a typed foreign key: the table spans every
 * {@link com.eldanix.model.ParentType ParentType}, so the lookup keys off the item type
 * plus the item's UUID.
 */
@Repository
public interface ItemConfidentialityRepository extends JpaRepository<ItemConfidentiality, UUID> {

    /**
     * Empty when no row exists for this type and id pair. If several rows matched, Spring Data
     * would throw rather than pick one.
     */
    Optional<ItemConfidentiality> findByItemTypeAndItemId(ParentType itemType, UUID itemId);
}
