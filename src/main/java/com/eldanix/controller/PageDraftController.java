/*
 * An autosave handler checks EDIT permission, then stores a page's draft either in the page row or
 * in an external content store chosen by the page's storage type. A non-empty draft write
 * invalidates the stored Yjs collaboration state. That step is skipped when the request says it
 * came from the Yjs side or when a live collab session is open for the page. Each skip reason
 * increments its own tagged counter. Each successful save publishes a workspace change event. The
 * handler runs in one transaction, and any exception inside it is logged and answered with a plain
 * 500 message.
 */
package com.eldanix.controller;

import com.eldanix.collab.YjsCollabHandler;
import com.eldanix.collab.YjsStateInvalidator;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.Page;
import com.eldanix.payload.request.UpdateDraftRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.PageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.VideoChapterEmbedFlagService;
import com.eldanix.service.WorkspaceItemChangedEvent;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * PageDraftController
 *
 * Autosave endpoint for the draft content of a {@link Page}.
 */
@RestController
@RequestMapping("/v1/pages")
public class PageDraftController {

    /**
     * Optional request header. Only the value yjs, trimmed and compared case-insensitively, counts
     * as a collab-sourced write.
     */
    private static final String COLLAB_SOURCE_HEADER = "X-Collab-Source";
    private static final String COLLAB_SOURCE_YJS = "yjs";

    private final PageRepository pageRepository;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final ContentStorageService contentStorageService;
    private final ApplicationEventPublisher publisher;
    private final YjsStateInvalidator yjsStateInvalidator;
    private final VideoChapterEmbedFlagService videoChapterEmbedFlagService;
    /**
     * The handler is resolved per request through the provider, so the controller can be built
     * when no YjsCollabHandler bean exists.
     */
    private final ObjectProvider<YjsCollabHandler> yjsCollabHandlerProvider;
    private final Counter collabInvalidationSkippedHeaderCounter;
    private final Counter collabInvalidationSkippedActiveSessionCounter;

    public PageDraftController(
            PageRepository pageRepository,
            AccessManager accessManager,
            LoggingService loggingService,
            ContentStorageService contentStorageService,
            ApplicationEventPublisher publisher,
            YjsStateInvalidator yjsStateInvalidator,
            VideoChapterEmbedFlagService videoChapterEmbedFlagService,
            ObjectProvider<YjsCollabHandler> yjsCollabHandlerProvider,
            MeterRegistry meterRegistry
    ) {
        this.pageRepository = pageRepository;
        this.accessManager = accessManager;
        this.loggingService = loggingService;
        this.contentStorageService = contentStorageService;
        this.publisher = publisher;
        this.yjsStateInvalidator = yjsStateInvalidator;
        this.videoChapterEmbedFlagService = videoChapterEmbedFlagService;
        this.yjsCollabHandlerProvider = yjsCollabHandlerProvider;
        // Both counters share one metric name and differ only in the reason tag, so they can be
        // summed or split by reason.
        this.collabInvalidationSkippedHeaderCounter = meterRegistry.counter(
                "layers_collab_invalidation_skipped_total",
                "reason",
                "collab_source_header");
        this.collabInvalidationSkippedActiveSessionCounter = meterRegistry.counter(
                "layers_collab_invalidation_skipped_total",
                "reason",
                "active_ws_session");
    }

    @PatchMapping("/{pageId}/draftContent")
    @Operation(summary = "Save partial draft content (autosave)")
    @Transactional
    public ResponseEntity<Object> saveDraftContent(@PathVariable UUID pageId,
                                                   @RequestBody UpdateDraftRequest body,
                                                   @RequestHeader(value = COLLAB_SOURCE_HEADER,
                                                                   required = false) String collabSource,
                                                   @CurrentUser UserPrincipal currentUser) {
        try {
            // 1) Permission check
            if (!accessManager.hasPermission(currentUser.getId().toString(), pageId, AccessRight.EDIT)) {
                // Denial returns a plain-text body with status 403, not an ApiErrorResponse.
                return ResponseEntity.status(403).body("No permission to edit this page's draft");
            }
            // 2) Fetch page
            Page page = pageRepository.findById(pageId).orElse(null);
            if (page == null) {
                return ResponseEntity.status(404).body("Page not found");
            }
            ContentStorageType storageType = page.getStorageType();
            // The incoming draft passes through the chapter-embed flag service before anything is
            // stored, so both storage paths and the emptiness check in step 4 see the transformed
            // content.
            String draftContent = videoChapterEmbedFlagService.enableStoredChapters(body.getDraftContent());
            String draftPlain = body.getDraftPlain();

            // 3) External storage vs database storage
            boolean externalDraftStorage = (storageType != null && storageType != ContentStorageType.DATABASE);
            if (externalDraftStorage) {
                // draftContent in DB is only '__EXTERNAL_DRAFT__' marker; real content lives in external store.
                if (draftContent != null && !draftContent.trim().isEmpty()) {
                    contentStorageService.savePageDraftContent(pageId, storageType, draftContent, draftPlain);
                    // External content is saved first and the marker written second, so the row
                    // points to external storage only after the content save has returned.
                    pageRepository.updateDraft(pageId, "__EXTERNAL_DRAFT__", "__EXTERNAL_DRAFT__");
                } else {
                    // An empty or blank draft clears both columns and removes the external copy,
                    // and draftPlain is ignored in this case.
                    pageRepository.updateDraft(pageId, null, null);
                    contentStorageService.deletePageDraftContent(pageId, storageType);
                }
            } else {
                // Database storage: store full draft in DB columns
                pageRepository.updateDraft(pageId, draftContent, draftPlain);
            }

            // 4) Invalidate the stored Yjs collab state after a non-empty draft write, unless the
            //    write came from the collab side itself or a live collab session is open for the
            //    page; skipped invalidations are counted per reason.
            if (draftContent != null && !draftContent.trim().isEmpty()) {
                // The header check runs first, so a yjs-sourced save increments only the header
                // counter even if a session is also open.
                if (isYjsCollabSource(collabSource)) {
                    collabInvalidationSkippedHeaderCounter.increment();
                } else if (hasActiveYjsCollabSession(pageId)) {
                    collabInvalidationSkippedActiveSessionCounter.increment();
                } else {
                    yjsStateInvalidator.invalidate(pageId);
                }
            }

            // 5) Publish update event
            publisher.publishEvent(new WorkspaceItemChangedEvent(
                    pageId, "Page", "draft_update", "draftContent",
                    null, null, pageId, currentUser.getId()
            ));

            // Success is wrapped in ApiErrorResponse with a true flag and code SUCCESS7.
            return ResponseEntity.ok(new ApiErrorResponse(true, "Draft saved", "SUCCESS7"));

        } catch (Exception e) {
            loggingService.logException(e);
            // The exception detail goes only to the log, and the client gets a fixed message.
            return ResponseEntity.status(500).body("Internal error saving draft");
        }
    }

    private boolean isYjsCollabSource(String collabSource) {
        // Null-safe: " YJS " matches, but "yjs-client" does not.
        return collabSource != null && COLLAB_SOURCE_YJS.equalsIgnoreCase(collabSource.trim());
    }

    private boolean hasActiveYjsCollabSession(UUID pageId) {
        // Sessions are looked up by the page id in string form.
        YjsCollabHandler handler = yjsCollabHandlerProvider.getIfAvailable();
        // Without a collab handler bean no session counts as active.
        return handler != null && handler.hasActiveSessions(pageId.toString());
    }
}
