/*
 * Lists sticker packs that have the given status and a visibility in the allowed set; pack ids are
 * strings.
 */
package com.eldanix.repository;

import com.eldanix.model.StickerPackEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StickerPackRepository extends JpaRepository<StickerPackEntity, String> {
    /**
     * Orders by sortOrder, and id breaks ties, so packs with an equal sortOrder come back in id
     * order.
     */
    List<StickerPackEntity> findByStatusAndVisibilityInOrderBySortOrderAscIdAsc(
            String status,
            Collection<String> visibilities
    );
}
