/*
 * Periodically moves each page's pending draft into its published content and clears the draft.
 * One cluster-singleton run opens a single transaction and gets page IDs from the draft query. For
 * each page it loads the payload and, where the fields hold external-storage markers, reads the
 * real draft from content storage. It then hands the merged page to PageService. Stored external
 * draft copies are deleted only through an after-commit callback. Exceptions are caught per page,
 * so a failing page is logged and the loop moves on to the next one.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.ClusterJobRunner;
import com.eldanix.collab.YjsStateInvalidator;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.Page;
import com.eldanix.repository.PageRepository;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.PageContentMarkers;
import com.eldanix.service.PageService;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

@Component
@ConditionalOnProperty(name = "app.jobs.draftMerge.enabled", havingValue = "true", matchIfMissing = true)
public class DraftMergeJob {

    private final PageRepository pageRepository;
    private final ContentStorageService contentStorageService;
    private final PageService pageService;
    private final LoggingService loggingService;
    private final ClusterJobRunner clusterJobRunner;
    private final YjsStateInvalidator yjsStateInvalidator;
    private final TransactionTemplate transactionTemplate;

    public DraftMergeJob(PageRepository pageRepository,
                         ContentStorageService contentStorageService,
                         PageService pageService,
                         LoggingService loggingService,
                         ClusterJobRunner clusterJobRunner,
                         YjsStateInvalidator yjsStateInvalidator,
                         PlatformTransactionManager transactionManager) {
        this.pageRepository = pageRepository;
        this.contentStorageService = contentStorageService;
        this.pageService = pageService;
        this.loggingService = loggingService;
        this.clusterJobRunner = clusterJobRunner;
        this.yjsStateInvalidator = yjsStateInvalidator;
        // Wraps the injected manager; mergeDrafts uses it to open its transaction inside the
        // singleton lease.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Waits 60 s after each run ends by default, and 120 s after startup before the first run.
     */
    @Scheduled(fixedDelayString = "${app.jobs.draftMerge.delayMs:60000}",
            initialDelayString = "${app.jobs.draftMerge.initialDelayMs:120000}")
    public void mergeDrafts() {
        // The body runs on one cluster node at a time under the "draftMergeJob" name, with a
        // five-minute duration given to runSingleton. Its transaction opens inside the lease: on the
        // desktop's SQLite a transaction holds the write lock, which the lease's own connection waits for.
        clusterJobRunner.runSingleton("draftMergeJob", Duration.ofMinutes(5), () -> transactionTemplate.executeWithoutResult(status -> {
        // The whole loop runs in the one transaction opened by executeWithoutResult; the
        // afterCommit callbacks registered below fire only when it commits.
        List<UUID> pageIds = pageRepository.findIdsWithNonEmptyDraftContent();

        for (UUID pageId : pageIds) {
            try {
                // A page that can no longer be found by this ID is skipped.
                Page p = pageRepository.findOneWithPayloadById(pageId).orElse(null);
                if (p == null) {
                    continue;
                }

                ContentStorageType storageType = p.getStorageType();
                String draftContent = p.getDraftContent();
                String draftPlain = p.getDraftPlain();

                // A draft counts as external only when the page uses a non-DATABASE storage type
                // and either draft field holds a marker; on DATABASE pages the fields are used as
                // they stand.
                boolean externalDraftMarker = storageType != null
                        && storageType != ContentStorageType.DATABASE
                        && (PageContentMarkers.isExternalDraftMarker(draftContent) || PageContentMarkers.isExternalDraftMarker(draftPlain));

                if (externalDraftMarker) {
                    // Both draft texts are read from the page's draft base path and replace the
                    // marker values.
                    String draftBasePath = contentStorageService.buildPageDraftBasePath(p.getId());
                    try {
                        draftContent = contentStorageService.loadContent(draftBasePath, storageType);
                        draftPlain = contentStorageService.loadPlainText(draftBasePath, storageType);
                    } catch (Exception e) {
                        // An external draft that cannot be loaded is left in place for a later run.
                        loggingService.logException(e);
                        continue;
                    }
                }

                // Empty or whitespace-only drafts are not merged. An inline one is left untouched,
                // while for an external one the database draft is cleared and the stored copy
                // deleted, ignoring any delete failure.
                if (draftContent == null || draftContent.trim().isEmpty()) {
                    if (externalDraftMarker) {
                        pageRepository.updateDraft(p.getId(), null, null);
                        try {
                            contentStorageService.deletePageDraftContent(p.getId(), storageType);
                        } catch (Exception ignore) {
                            // ignore
                        }
                    }
                    continue;
                }

                // The draft becomes the page's content and plain text, and both draft fields are
                // nulled so the page carries no pending draft after saving.
                p.setContentText(draftContent);
                p.setPlainText(draftPlain);
                p.setDraftContent(null);
                p.setDraftPlain(null);

                // Drop the cached collaborative state before saving the merged content.
                yjsStateInvalidator.invalidate(p.getId());

                pageService.mergeDraftAndUpdate(p);

                // The stored draft copy is deleted only after the transaction commits. A delete
                // failure is logged and the merge stays.
                if (externalDraftMarker) {
                    UUID mergedPageId = p.getId();
                    // registerSynchronization needs the active transaction that
                    // executeWithoutResult provides. If that transaction rolls back, afterCommit
                    // never runs, so the stored draft is kept along with the unmerged database
                    // state.
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                        @Override
                        public void afterCommit() {
                            try {
                                contentStorageService.deletePageDraftContent(mergedPageId, storageType);
                            } catch (Exception e) {
                                loggingService.logException(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // The catch is per page: the exception is logged and the next ID is processed in
                // the same transaction.
                loggingService.logException(e);
            }
        }
        }));
    }
}
