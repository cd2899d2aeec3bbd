/*
 * Copies incoming workspace item metadata into the hierarchy table as an upsert keyed by item id,
 * and soft-deletes hierarchy rows. Each metadata entry is looked up and saved on its own, so a
 * batch costs one read and one write per item.
 */
package com.eldanix.manager;

import com.eldanix.dto.WorkspaceItemMetaDTO;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.repository.HierarchyRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class HierarchyManager {

    private final com.eldanix.repository.HierarchyRepository hierarchyRepository;

    /**
     * Existing rows are fully overwritten, including createdAt and the deleted flag, from the
     * incoming item; new rows take the item id as their primary key. Duplicate ids in one batch
     * are saved in turn, so the last one wins.
     */
    public void saveMetaTreePart(List<WorkspaceItemMetaDTO> metaData) {
        for (WorkspaceItemMetaDTO meta : metaData) {
            UUID itemId = meta.getItem().getId();

            // Проверка существования в таблице Hierarchy
            java.util.Optional<HierarchyEntity> existingOpt = hierarchyRepository.findById(itemId);
            HierarchyEntity he;

            if (existingOpt.isPresent()) {
                he = existingOpt.get();
                // Обновляем поля из пришедших метаданных
                he.setName(meta.getItem().getName());
                he.setParentId(meta.getItem().getParentId());
                he.setType(meta.getItem().getType());
                // A null additionalData is stored as "{}" so the column never holds null.
                he.setAdditionalData(meta.getItem().getAdditionalData() != null ? meta.getItem().getAdditionalData() : "{}");
                he.setCreatedAt(meta.getItem().getCreatedAt());
                he.setUpdatedAt(meta.getItem().getUpdatedAt());
                he.setDeleted(meta.getItem().isDeleted());
            } else {
                he = new HierarchyEntity();
                he.setId(itemId);
                he.setName(meta.getItem().getName());
                he.setParentId(meta.getItem().getParentId());
                he.setType(meta.getItem().getType());
                he.setAdditionalData(meta.getItem().getAdditionalData() != null ? meta.getItem().getAdditionalData() : "{}");
                he.setCreatedAt(meta.getItem().getCreatedAt());
                he.setUpdatedAt(meta.getItem().getUpdatedAt());
                he.setDeleted(meta.getItem().isDeleted());
            }

            // Сохранение в Hierarchy
            hierarchyRepository.save(he);
        }
    }

    /**
     * Null ids and ids with no hierarchy row are ignored; otherwise the row is kept, flagged
     * deleted and stamped with the deletion time.
     */
    public void markItemDeleted(UUID itemId) {
        if (itemId == null) {
            return;
        }
        hierarchyRepository.findById(itemId).ifPresent(item -> {
            item.setDeleted(true);
            item.setDeletedAt(new Date());
            hierarchyRepository.save(item);
        });
    }

}
