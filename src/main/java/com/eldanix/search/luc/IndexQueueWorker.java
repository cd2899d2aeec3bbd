/*
 * Periodically drains the index queue. Each pass walks the queued tasks and skips those still in
 * backoff. For at most the batch size of due tasks, it either removes the id from the search index
 * or indexes the item (or, failing that, an attachment) under its top workspace. A task leaves the
 * queue only if the map still holds that same task object, so a request queued during processing
 * survives to the next pass. A failing task stays queued with a longer delay and the pass moves
 * on.
 */
package com.eldanix.search.luc;

import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.model.Attachment;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.search.impl.LuceneSearchService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnBean(LuceneSearchService.class)
public class IndexQueueWorker {
    private final IndexQueueLuc queue;
    private final EntityManager em;
    private final LuceneSearchService lucene;
    private final LoggingService log;
    /**
     * Upper bound on due tasks handled per pass, failures included; clamped to at least 1, so a
     * configured 0 or -5 still processes one task.
     */
    private final int batch;
    private final boolean enabled;

    public IndexQueueWorker(IndexQueueLuc queue, EntityManager em, LuceneSearchService lucene, LoggingService log, @Value("${indexer.enabled:true}") boolean enabled, @Value("${indexer.batchSize:100}") int batch) {

        this.queue = queue;
        this.em = em;
        this.lucene = lucene;
        this.log = log;
        this.enabled = enabled;
        this.batch = Math.max(1, batch);
    }

    /**
     * Spring's fixed delay counts from the end of the previous pass, so passes do not overlap;
     * default 500 ms.
     */
    @Scheduled(fixedDelayString = "${indexer.pollDelayMs:500}")
    public void drain() {
        if (!enabled) return;
        // Lucene indexing is a background routine that bulk-scans tasks, referencing
        // items and parent trees; mark the entire job as a background route.
        try (var ignored = DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("lucene-index-queue"))) {
            int processed = 0;
            // The ConcurrentHashMap iterator tolerates concurrent puts and removes, and may or may
            // not see entries added during the pass.
            var it = queue.map().entrySet().iterator();
            while (it.hasNext() && processed < batch) {
                var e = it.next();
                var task = e.getValue();
                // Tasks still in backoff are skipped and do not count toward the batch.
                if (!task.isDue()) { continue; }

                UUID id = e.getKey();
                try {
                    switch (task.getAction()) {
                        case REMOVE -> {
                            lucene.removeItemAll(id);
                            // Two-argument remove drops the entry only if it is still this task;
                            // if putIndex or putRemove replaced it meanwhile, the newer task
                            // stays.
                            queue.map().remove(id, task);
                        }
                        case INDEX -> {
                            WorkspaceItem item = em.findAnyParentItem(id);

                            // No item has this id. If it names a live attachment, the attachment
                            // is indexed; if the attachment is absent or deleted, the id is purged
                            // from the index.
                            if (item == null) {
                                Optional<Attachment> attachment = em.findAttachmentForIndex(id);

                                if (attachment.isPresent() && !attachment.get().isDeleted()) {
                                    WorkspaceItem parent = em.findAnyParentItem(attachment.get().getParentId());
                                    // Workspace is null when the attachment's parent item is not
                                    // found; the attachment is still indexed.
                                    UUID attachmentWs = parent == null ? null : em.findTopWorkspaceIdForItem(parent);
                                    lucene.indexAttachment(attachment.get(), attachmentWs);
                                    queue.map().remove(id, task);
                                } else {
                                    lucene.removeItemAll(id);
                                    queue.map().remove(id, task);
                                }
                            } else if (!item.isDeleted()) {
                                UUID wsTop = em.findTopWorkspaceIdForItem(item);
                                lucene.indexItemAll(item, wsTop);
                                queue.map().remove(id, task);
                            } else {
                                lucene.removeItemAll(id);
                                queue.map().remove(id, task);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The task keeps its map entry; backoff pushes its due time out so the next
                    // passes skip it.
                    task.backoff();
                    log.logInfo("IndexWorker: failed for " + id + " (" + task.getAction() + "): " + ex.getMessage());
                }
                processed++;
            }
        }
    }
}
