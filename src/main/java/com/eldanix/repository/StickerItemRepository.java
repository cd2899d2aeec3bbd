/*
 * Loads the sticker items for a set of packs in one query; items are keyed by the composite
 * StickerItemKey.
 */
package com.eldanix.repository;

import com.eldanix.model.StickerItemEntity;
import com.eldanix.model.StickerItemKey;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StickerItemRepository extends JpaRepository<StickerItemEntity, StickerItemKey> {
    /**
     * Sorts by pack, then sortOrder, then id, so each pack's items are contiguous and ties keep a
     * fixed order.
     */
    List<StickerItemEntity> findByPackIdInOrderByPackIdAscSortOrderAscIdAsc(Collection<String> packIds);
}
