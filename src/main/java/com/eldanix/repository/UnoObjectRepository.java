/*
 * Lists the objects that belong to one collection, matched by collection id.
 */
package com.eldanix.repository;

import com.eldanix.model.UnoObject;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UnoObjectRepository extends JpaRepository<UnoObject, UUID> {

    List<UnoObject> findByCollectionId(UUID collectionId);
}
