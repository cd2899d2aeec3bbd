package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.search.SearchService;
import com.eldanix.search.SearchServiceFactory;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service for managing search index operations.
 */
@Service
public class IndexingService {

    private final SearchServiceFactory searchServiceFactory;
    private final AttachmentRepository attachmentRepository;
    private final EntityManager entityManager;

    @Autowired
    public IndexingService(
            @Lazy SearchServiceFactory searchServiceFactory,
            AttachmentRepository attachmentRepository,
            @Lazy EntityManager entityManager) {
        this.searchServiceFactory = searchServiceFactory;
        this.attachmentRepository = attachmentRepository;
        this.entityManager = entityManager;
    }

    /**
     * Index a workspace item in the search engine.
     */
    public void indexWorkspaceItem(WorkspaceItem workspaceItem, UUID rootWorkspaceId) {
        // The engine is fetched from the factory on every call rather than kept in a field, so
        // each call uses whatever engine the factory returns at that moment.
        SearchService searchService = searchServiceFactory.getSearchService();
        searchService.indexItem(workspaceItem, rootWorkspaceId);
    }

    /**
     * Index an attachment's content in the search engine.
     * Engines with an index queue get just the id enqueued; otherwise the attachment is fetched
     * and indexed directly (see {@link #indexAttachmentDirectly}).
     */
    public void indexAttachment(UUID attachmentId) {
        // A null id returns before the factory is consulted, so nothing is enqueued or fetched.
        if (attachmentId == null) return;
        SearchService searchService = searchServiceFactory.getSearchService();
        if (searchService.supportsIndexQueue()) {
            searchService.enqueueForIndex(attachmentId);
        } else {
            indexAttachmentDirectly(attachmentId, searchService);
        }
    }

    /**
     * Fetches the attachment and its parent, then indexes synchronously. Missing or deleted
     * attachments and missing parents are a no-op.
     */
    private void indexAttachmentDirectly(UUID attachmentId, SearchService searchService) {
        try {
            Attachment attachment = attachmentRepository.findById(attachmentId).orElse(null);
            // The parent id is required because the root workspace is resolved through the parent
            // item, not the attachment itself.
            if (attachment == null || attachment.isDeleted() || attachment.getParentId() == null) {
                return;
            }
            WorkspaceItem parent = entityManager.findAnyParentItem(attachment.getParentId());
            if (parent == null) return;
            searchService.indexAttachment(attachment, entityManager.findTopWorkspaceIdForItem(parent));
        } catch (RuntimeException ignored) {
            // Best-effort: never break the caller over a search update.
        }
    }

    /**
     * Index an attachment synchronously through the engine's backfill path.
     */
    public void indexAttachmentNow(Attachment attachment, UUID rootWorkspaceId) {
        // Unlike indexAttachment, this path ignores supportsIndexQueue and lets engine exceptions
        // reach the caller.
        if (attachment == null) return;
        searchServiceFactory.getSearchService().backfillAttachment(attachment, rootWorkspaceId);
    }

    /**
     * Remove a workspace item from the search engine.
     */
    public void removeWorkspaceItem(UUID workspaceItemId) {
        SearchService searchService = searchServiceFactory.getSearchService();
        searchService.removeItem(workspaceItemId);
    }
}
