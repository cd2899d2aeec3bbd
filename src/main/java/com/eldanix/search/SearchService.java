/*
 * Defines the full-text search contract: items are indexed and removed by id, and queries combine
 * text, user, workspace ids and a parameter map. Queue and attachment operations have default
 * no-op bodies, so an implementation overrides only what it supports.
 */
package com.eldanix.search;

import com.eldanix.model.Attachment;
import com.eldanix.model.WorkspaceItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Minimal full-text search contract.
 */
public interface SearchService {
    void indexItem(WorkspaceItem item, UUID topWorkspaceId);
    default void enqueueForIndex(UUID itemId) {
    }

    default boolean supportsIndexQueue() {
        return false;
    }

    default void indexAttachment(Attachment attachment, UUID workspaceId) {
    }

    /**
     * Falls back to indexAttachment, so an implementation that overrides only indexAttachment also
     * gets backfill.
     */
    default void backfillAttachment(Attachment attachment, UUID workspaceId) {
        indexAttachment(attachment, workspaceId);
    }

    void removeItem(UUID itemId);
    List<Map<String, Object>> search(String query, UUID userId, List<UUID> workspaceIds, Map<String, Object> params);
}
