/*
 * Pulls workspace data from a remote server into the local desktop store and reports progress
 * through the /desktop/sync endpoints. Fast, deep and per-workspace sync page through the remote
 * /v1/sync/full snapshot in forEachFullSyncPage. Each page's tree goes to HierarchyManager, and
 * then for each item a raw detail object is fetched and its comments, attachments, statuses, ACL
 * entries and other children are persisted. Progress is kept as phase strings in LocalSyncState,
 * keyed by user and server URL, and in DesktopWorkspaceSyncState, keyed by workspace; later calls
 * read these phases to skip or defer work. A JVM-wide semaphore, per-workspace flags and start
 * times, and one background thread coordinate overlapping runs, while
 * hydrateWorkspaceBaselineFromRawEndpoints rebuilds the local tree from per-type listing endpoints
 * instead of the snapshot.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.auth.DesktopServerUrlPolicyService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.DesktopWorkspaceSyncState;
import com.eldanix.desktop.model.DesktopWorkspaceSyncStateRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.SyncInitResponseDTO;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.dto.WorkspaceItemMetaDTO;
import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.exception.DesktopSyncException;
import com.eldanix.log.LoggingService;
import com.eldanix.manager.HierarchyManager;
import com.eldanix.model.Favorite;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FavoriteItemResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.CommentService;
import com.eldanix.service.CustomFieldService;
import com.eldanix.service.EffectivePermissionsService;
import com.eldanix.service.FieldOptionService;
import com.eldanix.service.ItemStatusService;
import com.eldanix.service.ProjectStatusService;
import com.eldanix.service.SprintStatusService;
import com.eldanix.service.TagService;
import com.eldanix.service.TaskAttributeValueService;
import com.eldanix.service.TaskLinkService;
import com.eldanix.service.TaskTypeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Tag(name = "Desktop Sync", description = "Endpoints for desktop to sync data from server")
@RestController
@RequestMapping("/desktop/sync")
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopSyncController {

    /**
     * Source of the stored token and user id for a normalized server URL; getAuthenticatedAuthData
     * turns a missing or incomplete entry into a DesktopSyncException, which the endpoints map to
     * HTTP 400.
     */
    private final AuthDataService authDataService;
    private final RestTemplate restTemplate;
    private final EntityManager entityManager;
    private final LoggingService loggingService;
    /**
     * Holds the single LocalSyncState row per user and server URL; its lastSyncPhase drives init
     * skipping, workspace-sync deferral and deep-sync phase restoration.
     */
    private final LocalSyncStateRepository localSyncStateRepository;
    private final LocalSyncService localSyncService;

    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final TaskLinkService taskLinkService;

    private final ProjectStatusService projectStatusService;
    private final SprintStatusService sprintStatusService;
    private final ItemStatusService itemStatusService;

    private final TaskTypeService taskTypeService;
    private final TagService tagService;
    private final CustomFieldService customFieldService;
    private final FieldOptionService fieldOptionService;
    private final TaskAttributeValueService taskAttributeValueService;

    private final HierarchyManager hierarchyManager;
    private final DesktopAttachmentDownloadService attachmentDownloadService;
    private final DesktopSyncInitService desktopSyncInitService;
    private final AccessManager accessManager;
    private final EffectivePermissionsService effectivePermissionsService;
    private final DeviceIdResolver deviceIdResolver;

    private final DesktopWorkspaceSyncStateRepository workspaceSyncStateRepository;
    private final DesktopUserProfileHydrationService userProfileHydrationService;
    /**
     * Resolved lazily, so the controller still starts when no bootstrap bean exists;
     * getIfAvailable then returns null, and init falls back to the synchronous
     * DesktopSyncInitService path.
     */
    private final ObjectProvider<DesktopSyncBootstrapService> bootstrapProvider;
    /**
     * Every endpoint normalizes the incoming URL through this policy first, so the same string is
     * used as the key for auth data and sync-state lookups.
     */
    private final DesktopServerUrlPolicyService serverUrlPolicy;
    /**
     * Parses 429 response bodies to read retryAfterMs, blockUntilTs and code.
     */
    private final ObjectMapper objectMapper;
    /**
     * Upper bound on requests per full-sync page when the server answers 429; values below 1 are
     * raised to 1 where the value is read.
     */
    @Value("${desktop.sync.full.retry.max-attempts:6}")
    private int fullSyncRetryMaxAttempts;
    /**
     * Wait used when a 429 carries no usable hint; raised to at least 250 ms where it is read.
     */
    @Value("${desktop.sync.full.retry.default-wait-ms:1500}")
    private long fullSyncRetryDefaultWaitMs;
    /**
     * Budget for the summed waits of one page; raised to at least 1000 ms. A retry whose wait
     * would push the sum past it is not made, and the 429 is rethrown.
     */
    @Value("${desktop.sync.full.retry.max-total-wait-ms:30000}")
    private long fullSyncRetryMaxTotalWaitMs;
    /**
     * Off by default; when on, fast, deep and workspace sync recompute effective permissions for
     * the workspace they touched.
     */
    @Value("${desktop.sync.effective-permissions.enabled:false}")
    private boolean desktopEffectivePermissionsEnabled;
    /**
     * Minimum time between two starts of a workspace sync for the same workspace id; zero or a
     * negative value turns the throttle off.
     */
    @Value("${desktop.sync.workspace.min-interval-ms:120000}")
    private long workspaceSyncMinIntervalMs;
    /**
     * One flag per workspace id; compareAndSet(false, true) admits a single run at a time. The map
     * keeps its entries after a run, and only the flag is reset to false.
     */
    private final ConcurrentHashMap<UUID, AtomicBoolean> workspaceSyncLocks = new ConcurrentHashMap<>();
    /**
     * Start time in milliseconds of the last admitted workspace sync for each workspace; written
     * only after the lock is taken and read by the throttle check.
     */
    private final ConcurrentHashMap<UUID, Long> workspaceSyncLastStartedAtMs = new ConcurrentHashMap<>();

    /** Single in-flight HTTP SyncFull per JVM; avoids parallel page bursts against /v1/sync/full. */
    private static final Semaphore FULL_SYNC_HTTP_LOCK = new Semaphore(1, true);

    private static final String SEGMENT_PROJECT = "project";
    private static final String SEGMENT_V1 = "v1";
    private static final String SEGMENT_SYNC = "sync";
    private static final String MSG_INIT_FAILED = "Init failed";
    private static final String MSG_FAST_SYNC_FAILED = "Fast sync failed";
    private static final String MSG_DEEP_SYNC_FAILED = "Deep sync failed";

    /**
     * Every paged snapshot request asks for this many items; a page shorter than this ends the
     * pagination loop.
     */
    private static final int FAST_SYNC_PAGE_LIMIT = 50;

    /**
     * Wall-clock budget for fetching raw page details in one fallback run, measured from the start
     * of hydratePageRawBaseline.
     */
    private static final long FALLBACK_PAGE_RAW_HYDRATION_BUDGET_MS = 120_000L;
    /**
     * Count cap for raw page detail fetches per fallback run; pages beyond it or past the time
     * budget are counted as skipped.
     */
    private static final int FALLBACK_MAX_PAGE_RAW_HYDRATIONS = 500;
    /** POST {@code /v1/project/task/list/smart} tuning when rebuilding task ids via TaskList fallback. */
    private static final int FALLBACK_TASK_LIST_PAGE_SIZE = 250;
    /**
     * At 250 rows per request and at most 8 requests, one project or sprint can contribute up to
     * 2000 task ids from the task list.
     */
    private static final int FALLBACK_TASK_LIST_MAX_PAGES = 8;
    /**
     * Count cap shared by task-list collection, which stops asking once the id set reaches it, and
     * by task detail hydration, which fetches at most this many tasks.
     */
    private static final int FALLBACK_MAX_TASK_RAW_HYDRATIONS = 2_000;

    /**
     * Single daemon thread, so background deep syncs for several workspaces run one after another,
     * and a pending run does not keep the JVM alive at exit.
     */
    private static final Executor DEEP_SYNC_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "desktop-deep-sync");
        t.setDaemon(true);
        return t;
    });

    /**
     * Phases that mean init already ran; initFromDesktop skips the remote call when the stored
     * phase is one of these.
     */
    private static final Set<String> PHASES_PAST_INIT = Set.of(
            "INIT_DONE", "FAST_SYNC_RUNNING", "FAST_SYNC_DONE",
            "DEEP_SYNC_RUNNING", "DEEP_SYNC_DONE", "BOOTSTRAP_DONE");

    /**
     * Starts initial sync for the authenticated user. It returns early when the stored phase is
     * already past init, hands off to the bootstrap service in the background when that bean
     * exists (HTTP 202), and otherwise runs DesktopSyncInitService synchronously (HTTP 200).
     */
    @GetMapping("/init")
    public ResponseEntity<Object> initFromDesktop(
            @RequestParam String serverUrl,
            @RequestParam(value = "downloadFiles", defaultValue = "false") boolean downloadFiles) {
        try {
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            AuthData authData = getAuthenticatedAuthData(validServerUrl);

            // Any failure in this pre-check, such as a user id that is not a UUID, lands in the
            // empty catch and init continues as if no state existed.
            if (authData != null && authData.getUserId() != null) {
                try {
                    UUID userUUID = UUID.fromString(authData.getUserId());
                    LocalSyncState existing = localSyncStateRepository
                            .findByUserIdAndServerUrl(userUUID, validServerUrl)
                            .orElse(null);
                    // Collections from Set.of throw NullPointerException on contains(null), so a
                    // row with no phase ends up in the empty catch below and init proceeds.
                    if (existing != null && PHASES_PAST_INIT.contains(existing.getLastSyncPhase())) {
                        loggingService.logInfo("[init] phase=" + existing.getLastSyncPhase()
                                + " -> already past init, skipping remote call");
                        return ResponseEntity.ok("Init already done");
                    }
                } catch (Exception ignore) {
                }
            }

            // The downloadFiles flag is not passed on this path; only the synchronous path below
            // uses it.
            DesktopSyncBootstrapService bootstrap = bootstrapProvider.getIfAvailable();
            if (bootstrap != null) {
                loggingService.logInfo("[init] scheduling desktop bootstrap in background for " + validServerUrl);
                bootstrap.startAfterLogin(validServerUrl);
                return ResponseEntity.status(HttpStatus.ACCEPTED).body("Init scheduled");
            }

            desktopSyncInitService.initFromDesktop(validServerUrl, downloadFiles);
            return ResponseEntity.ok("Init complete");
        } catch (DesktopSyncException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_DESKTOP_INIT"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error during init: " + e.getMessage(), "ERR_DESKTOP_INIT"));
        }
    }

    /**
     * Pages the snapshot at the requested depth, saves each page's tree and item details,
     * invalidates cached access for every item whose ACL the page touched, and then recomputes
     * access for the last workspace seen. Phase goes FAST_SYNC_RUNNING then FAST_SYNC_DONE; a
     * failure leaves the running phase written.
     */
    @Operation(summary = "Fast sync - get shallow data")
    @GetMapping("/fast-sync")
    public ResponseEntity<Object> fastSync(
            @RequestParam String serverUrl,
            @RequestParam(defaultValue = "3") int depth,
            @RequestParam(defaultValue = "false") boolean includeRelated,
            @RequestParam(defaultValue = "false") boolean downloadFiles) {
        try {
            // Depth is checked before any state is written, so a rejected depth leaves the stored
            // phase unchanged.
            validateDepth(depth);
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            AuthData authData = getAuthenticatedAuthData(validServerUrl);
            String userId = authData.getUserId();
            validateUserId(userId);

            UUID userUUID = UUID.fromString(userId);
            UUID deviceUUID = deviceIdResolver.resolve(null);
            HttpEntity<Void> request = buildRequestWithToken(authData);

            // A null baseline leaves asOfSeq out of the snapshot URL entirely.
            Long asOfSeq = localSyncService.getBootstrapBaselineSeq(userUUID, validServerUrl);

            // While this phase is stored, shouldDeferWorkspaceSyncForBootstrap makes workspace
            // syncs return 202 instead of running.
            updateLocalSyncState(userUUID, validServerUrl, "FAST_SYNC_RUNNING");

            // workspace for ACL invalidation
            final UUID[] workspaceIdHolder = new UUID[1];

            // The page consumer runs synchronously inside the loop, so each page is fully saved
            // and invalidated before the next page is requested.
            forEachFullSyncPage(
                    validServerUrl,
                    userId,
                    deviceUUID,
                    depth,
                    includeRelated,
                    asOfSeq,
                    request,
                    metaPage -> {
                        // The whole page's tree is saved before any per-item detail fetch in the
                        // loop below.
                        hierarchyManager.saveMetaTreePart(metaPage);

                        // обов'язково: збираємо item_id, якого зачепило ACL (щоб invalidate кеш)
                        Set<UUID> aclTouchedItemIds = new HashSet<>();

                        // Entries without an item are skipped before any detail work.
                        for (WorkspaceItemMetaDTO meta : metaPage) {
                            if (meta == null || meta.getItem() == null) continue;

                            WorkspaceItemDTO item = meta.getItem();

                            // The holder keeps the last workspace seen across all pages, and that
                            // is the one recomputed after paging.
                            if (item.getId() != null && "WORKSPACE".equalsIgnoreCase(item.getType())) {
                                workspaceIdHolder[0] = item.getId();
                                aclTouchedItemIds.add(item.getId());
                            }

                            // Items named by the item's permission entries are invalidated too,
                            // not only the item itself.
                            if (item.getPermissions() != null) {
                                for (var p : item.getPermissions()) {
                                    if (p != null && p.getWorkspaceItemId() != null) {
                                        aclTouchedItemIds.add(p.getWorkspaceItemId());
                                    }
                                }
                            }
                            if (item.getRoles() != null) {
                                for (var r : item.getRoles()) {
                                    if (r != null && r.getWorkspaceItemId() != null) {
                                        aclTouchedItemIds.add(r.getWorkspaceItemId());
                                    }
                                }
                            }

                            // Якщо item має ACL/роль — інвалідуємо і його
                            if (item.getId() != null) {
                                // An item with at least one permission or role entry is itself
                                // added to the invalidation set.
                                boolean hasAcl =
                                        (item.getPermissions() != null && !item.getPermissions().isEmpty())
                                                || (item.getRoles() != null && !item.getRoles().isEmpty());
                                if (hasAcl) aclTouchedItemIds.add(item.getId());
                            }

                            // Unlike deep sync, an exception here is not caught per item; it
                            // leaves the page consumer and ends the whole fast sync through the
                            // catches below.
                            fetchAndSaveDetailedObjectIfNeeded(
                                    validServerUrl, meta, request, userUUID, deviceUUID, downloadFiles
                            );

                            // Favorites are loaded only for workspace items, once per workspace
                            // seen in the snapshot.
                            if ("WORKSPACE".equalsIgnoreCase(item.getType()) && item.getId() != null) {
                                fetchAndSaveFavoritesIfNeeded(validServerUrl, item.getId(), request, userUUID, deviceUUID);
                            }
                        }

                        // invalidate після збереження всієї page
                        if (!aclTouchedItemIds.isEmpty()) {
                            // Each invalidation is isolated, so one failing item does not stop the
                            // rest of the page.
                            for (UUID itemId : aclTouchedItemIds) {
                                if (itemId == null) continue;
                                try {
                                    accessManager.onInheritFlagsChanged(itemId);
                                } catch (Exception ex) {
                                    loggingService.logException(ex);
                                }
                            }
                            loggingService.logInfo("ACL invalidation (fast-sync page) done. touchedItems=" + aclTouchedItemIds.size());
                        }
                    }
            );

            // Після повного fast-sync: recompute ефективних прав на workspace
            if (workspaceIdHolder[0] != null) {
                // Invalidating the workspace again after all pages are in covers any ACL changes
                // that depend on items from later pages.
                try {
                    accessManager.onInheritFlagsChanged(workspaceIdHolder[0]);
                } catch (Exception ex) {
                    loggingService.logException(ex);
                }
                if (desktopEffectivePermissionsEnabled) {
                    try {
                        effectivePermissionsService.recomputeWorkspace(workspaceIdHolder[0]);
                        loggingService.logInfo("effective_permissions recomputed for workspace " + workspaceIdHolder[0]);
                    } catch (Exception ex) {
                        loggingService.logException(ex);
                    }
                }
            }

            // Referenced user profiles are hydrated only after all items are saved; errors are
            // logged and do not fail the sync.
            hydrateReferencedUsersQuietly(validServerUrl);
            updateLocalSyncState(userUUID, validServerUrl, "FAST_SYNC_DONE");
            loggingService.logInfo("Fast sync complete for user: " + userId);
            return ResponseEntity.ok("Fast sync complete");

        } catch (DesktopSyncException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_DESKTOP_FAST_SYNC"));
        } catch (HttpClientErrorException.TooManyRequests e) {
            loggingService.logInfo("Fast sync rate-limited on /v1/sync/full, continue with delta only. Status="
                    + e.getStatusCode());
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false, "Fast sync rate-limited by server, continue with delta only", "ERR888"));
        } catch (ResourceAccessException e) {
            loggingService.logInfo("Fast sync remote full snapshot unavailable, continue with delta fallback. message="
                    + e.getMessage());
            return ResponseEntity.status(HttpStatus.GATEWAY_TIMEOUT)
                    .body(new ApiErrorResponse(false,
                            "Fast sync remote full snapshot timed out, continue with delta fallback",
                            "ERR_DESKTOP_FAST_SYNC_TIMEOUT"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error during fast-sync: " + e.getMessage(), "ERR_DESKTOP_FAST_SYNC"));
        }
    }

    /**
     * Variant without a workspace filter; passes null so the workspaceId parameter is left out of
     * every page request.
     */
    private void forEachFullSyncPage(
            String validServerUrl,
            String userId,
            UUID deviceId,
            Integer depth,
            boolean includeRelated,
            Long asOfSeq,
            HttpEntity<Void> request,
            Consumer<List<WorkspaceItemMetaDTO>> pageConsumer
    ) {
        forEachFullSyncPage(validServerUrl, userId, deviceId, depth, includeRelated, asOfSeq, null, request, pageConsumer);
    }

    /**
     * Requests pages of 50 at increasing offsets and stops on an empty page or a short page. With
     * 120 items the offsets are 0, 50 and 100, and the third page of 20 ends the loop; with
     * exactly 100 items a third request at offset 100 returns nothing and ends it.
     */
    private void forEachFullSyncPage(
            String validServerUrl,
            String userId,
            UUID deviceId,
            Integer depth,
            boolean includeRelated,
            Long asOfSeq,
            UUID workspaceId,
            HttpEntity<Void> request,
            Consumer<List<WorkspaceItemMetaDTO>> pageConsumer
    ) {
        final int limit = FAST_SYNC_PAGE_LIMIT;
        int offset = 0;

        int loops = 0;
        // With 50 items per page this guard trips only after about five million items.
        final int maxLoops = 100_000;

        while (true) {
            List<WorkspaceItemMetaDTO> page = callFullEndpointPage(
                    validServerUrl, userId, deviceId, depth, includeRelated, asOfSeq, workspaceId, limit, offset, request
            );

            // An empty page ends the loop without calling the consumer.
            if (page.isEmpty()) break;

            pageConsumer.accept(page);

            if (page.size() < limit) {
                break;
            }

            // Offset moves by the number of items actually returned.
            offset += page.size();

            if (++loops > maxLoops) {
                throw new RuntimeException("Pagination safety break: too many pages for /v1/sync/full");
            }
        }
    }

    /**
     * Builds one /v1/sync/full page request from the normalized URL. Optional parameters are added
     * only when non-null, goes through the rate-limit retry, and returns the page as a fixed-size
     * list backed by the response array.
     */
    private List<WorkspaceItemMetaDTO> callFullEndpointPage(
            String validServerUrl,
            String userId,
            UUID deviceId,
            Integer depth,
            boolean includeRelated,
            Long asOfSeq,
            UUID workspaceId,
            int limit,
            int offset,
            HttpEntity<Void> request
    ) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(validServerUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_SYNC, "full")
                .queryParam("userId", userId)
                .queryParam("limit", limit)
                .queryParam("offset", offset)
                .queryParam("includeRelated", includeRelated);

        if (deviceId != null) {
            uriBuilder.queryParam("deviceId", deviceId);
        }

        if (asOfSeq != null) {
            uriBuilder.queryParam("asOfSeq", asOfSeq);
        }

        if (depth != null) {
            uriBuilder.queryParam("depth", depth); // NULL => full depth on server
        }

        if (workspaceId != null) {
            uriBuilder.queryParam("workspaceId", workspaceId);
        }

        // Logs the full request URL including userId, deviceId and asOfSeq.
        loggingService.logInfo("[callFullEndpointPage->] " + uriBuilder.toUriString());

        String fullUrl = uriBuilder.toUriString();
        ResponseEntity<WorkspaceItemMetaDTO[]> response = exchangeFullSyncPageWithRateLimitRetry(fullUrl, request);

        // RestTemplate's default error handler throws on 4xx and 5xx before this point, so the
        // RuntimeException below covers success codes with no body and other non-2xx codes.
        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            var body = response.getBody();

            loggingService.logInfo("[callFullEndpointPage<-] status=" + response.getStatusCode()
                    + " items=" + body.length
                    + " offset=" + offset
                    + " includeRelated=" + includeRelated
                    + " depth=" + depth);

            // Logs at most the first three entries of a page; -1 means the comments or attachments
            // list was null.
            int n = Math.min(3, body.length);
            for (int i = 0; i < n; i++) {
                var m = body[i];
                String type = (m != null && m.getItem() != null) ? m.getItem().getType() : "null";
                String id = (m != null && m.getItem() != null && m.getItem().getId() != null)
                        ? m.getItem().getId().toString() : "null";
                int comments = (m != null && m.getComments() != null) ? m.getComments().size() : -1;
                int attachments = (m != null && m.getAttachments() != null) ? m.getAttachments().size() : -1;

                loggingService.logInfo("  [" + i + "] type=" + type + " id=" + id
                        + " comments=" + comments + " attachments=" + attachments);
            }

            // Arrays.asList gives a fixed-size view, so the consumer cannot add or remove entries
            // from a page.
            return Arrays.asList(body);
        }

        throw new RuntimeException("Full sync failed (page). HTTP=" + response.getStatusCode());
    }

    /**
     * Performs one page request under the JVM-wide semaphore, retrying only on 429. With the
     * defaults and a server asking for 10000 ms each time, waits add up to 10000, 20000 and 30000,
     * the fourth 429 would need 40000, which is over 30000, so it is rethrown after four requests.
     */
    private ResponseEntity<WorkspaceItemMetaDTO[]> exchangeFullSyncPageWithRateLimitRetry(String fullUrl,
                                                                                          HttpEntity<Void> request) {
        int maxAttempts = Math.max(1, fullSyncRetryMaxAttempts);
        long maxTotalWaitMs = Math.max(1000L, fullSyncRetryMaxTotalWaitMs);
        long totalWaitMs = 0L;
        long defaultWaitMs = Math.max(250L, fullSyncRetryDefaultWaitMs);

        try {
            // The permit is held across the retry sleeps as well, so other callers queue until
            // this page succeeds or gives up; the fair semaphore serves them in arrival order.
            FULL_SYNC_HTTP_LOCK.acquire();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted waiting for /v1/sync/full lock", ie);
        }
        try {
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                try {
                    // Only TooManyRequests is caught; any other exception passes through the
                    // finally block, which releases the permit.
                    return restTemplate.exchange(fullUrl, HttpMethod.GET, request, WorkspaceItemMetaDTO[].class);
                } catch (HttpClientErrorException.TooManyRequests e) {
                    // The final attempt rethrows instead of waiting, so the loop cannot end
                    // without a return or throw.
                    if (attempt >= maxAttempts) {
                        throw e;
                    }
                    long waitMs = resolveRetryAfterMs(e, defaultWaitMs);
                    if (totalWaitMs + waitMs > maxTotalWaitMs) {
                        throw e;
                    }
                    loggingService.logInfo("[desktop-sync] /v1/sync/full rate-limited, retrying. attempt=" + attempt + "/" + maxAttempts + " waitMs=" + waitMs);
                    sleepQuietly(waitMs);
                    totalWaitMs += waitMs;
                }
            }
            // Java requires a return or throw after the loop; each path through the last attempt
            // returns or throws first.
            throw new IllegalStateException("Unexpected retry loop termination for /v1/sync/full");
        } finally {
            // Release sits in finally so an exception or interrupt cannot leave the permit taken.
            FULL_SYNC_HTTP_LOCK.release();
        }
    }

    /**
     * Chooses the wait before the next retry, first match wins: body retryAfterMs, then body
     * blockUntilTs minus the current time, then a Retry-After header in whole seconds, then the
     * fallback; each result is raised to at least 250 ms. Retry-After "3" gives 3000, retryAfterMs
     * 100 gives 250, and a Retry-After given as an HTTP date fails parseLong and drops to the
     * fallback.
     */
    private long resolveRetryAfterMs(HttpClientErrorException.TooManyRequests e, long fallbackMs) {
        try {
            String body = e.getResponseBodyAsString();
            if (body != null && !body.isBlank()) {
                JsonNode root = objectMapper.readTree(body);

                JsonNode retryAfterMs = root.get("retryAfterMs");
                if (retryAfterMs != null && retryAfterMs.canConvertToLong()) {
                    long value = retryAfterMs.asLong();
                    if (value > 0) {
                        return Math.max(250L, value);
                    }
                }

                JsonNode blockUntilTs = root.get("blockUntilTs");
                if (blockUntilTs != null && blockUntilTs.canConvertToLong()) {
                    // blockUntilTs is read as epoch milliseconds; a time already passed gives a
                    // non-positive value and is ignored.
                    long value = blockUntilTs.asLong() - System.currentTimeMillis();
                    if (value > 0) {
                        return Math.max(250L, value);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        try {
            HttpHeaders headers = e.getResponseHeaders();
            if (headers != null) {
                String raw = headers.getFirst(HttpHeaders.RETRY_AFTER);
                if (raw != null && !raw.isBlank()) {
                    long seconds = Long.parseLong(raw.trim());
                    if (seconds > 0) {
                        return Math.max(250L, seconds * 1000L);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return Math.max(250L, fallbackMs);
    }

    /**
     * Reads the code field of a 429 body, trimmed; a missing body, missing or non-text code, blank
     * code or unparseable JSON all yield RATE_LIMITED.
     */
    private String resolveRetryCode(HttpClientErrorException.TooManyRequests e) {
        try {
            String body = e.getResponseBodyAsString();
            if (body == null || body.isBlank()) return "RATE_LIMITED";
            JsonNode root = objectMapper.readTree(body);
            JsonNode code = root.get("code");
            if (code == null || !code.isTextual() || code.asText().isBlank()) {
                return "RATE_LIMITED";
            }
            return code.asText().trim();
        } catch (Exception ignored) {
            return "RATE_LIMITED";
        }
    }

    /**
     * Package-visible so it can be called from other code in this package. Decides whether a
     * workspace-sync 429 is also written to the global sync state: null, blank, IN_FLIGHT and
     * RATE_LIMITED, matched case-insensitively after trimming, return false; any other code, such
     * as "quota_exceeded", returns true.
     */
    static boolean shouldRecordWorkspaceRetryAsGlobalFailure(String retryCode) {
        if (retryCode == null || retryCode.isBlank()) {
            return false;
        }
        String normalized = retryCode.trim().toUpperCase(Locale.ROOT);
        return !"IN_FLIGHT".equals(normalized) && !"RATE_LIMITED".equals(normalized);
    }

    /**
     * Sleeps at least 1 ms; an interrupt ends the sleep early and sets the thread's interrupt flag
     * again, and the caller's retry loop carries on with its next attempt.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(Math.max(1L, millis));
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pages the snapshot at full depth with no asOfSeq, saving every item's detail. A failing item
     * is logged and counted instead of ending the run. Skipped items lead to a partial result via
     * markDeepSyncPartial instead of DEEP_SYNC_DONE, and the finally block puts back the earlier
     * phase if the run ended while DEEP_SYNC_RUNNING is still stored.
     */
    @Operation(summary = "Deep sync - full sync")
    @GetMapping("/deep-sync")
    public ResponseEntity<Object> deepSync(
            @RequestParam String serverUrl,
            @RequestParam(value = "includeRelated", defaultValue = "true") boolean includeRelated,
            @RequestParam(value = "downloadFiles", defaultValue = "false") boolean downloadFiles) {
        // Declared outside the try so the finally block can see whether this run got as far as
        // writing the running phase.
        UUID runningUserUUID = null;
        String runningServerUrl = null, phaseBeforeDeepSync = null;
        try {
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            AuthData authData = getAuthenticatedAuthData(validServerUrl);
            String userId = authData.getUserId();
            validateUserId(userId);

            UUID userUUID = UUID.fromString(userId);
            UUID deviceUUID = deviceIdResolver.resolve(null);
            HttpEntity<Void> request = buildRequestWithToken(authData);

            // The phase before this run is captured first so it can be restored if the run ends
            // without writing a later phase.
            phaseBeforeDeepSync = localSyncStateRepository.findByUserIdAndServerUrl(userUUID, validServerUrl)
                    .map(LocalSyncState::getLastSyncPhase).orElse(null);
            updateLocalSyncState(userUUID, validServerUrl, "DEEP_SYNC_RUNNING");
            // Set only after the running phase is written; while null, the finally block leaves
            // the stored phase alone.
            runningUserUUID = userUUID;
            runningServerUrl = validServerUrl;

            final UUID[] deepWorkspaceIdHolder = new UUID[1];
            final int[] deepSkippedHolder = new int[1];
            forEachFullSyncPage(
                    validServerUrl,
                    userId,
                    deviceUUID,
                    null, // FULL depth
                    includeRelated,
                    null,
                    request,
                    metaPage -> {
                        hierarchyManager.saveMetaTreePart(metaPage);
                        for (WorkspaceItemMetaDTO meta : metaPage) {
                            if (meta != null && meta.getItem() != null
                                    && "WORKSPACE".equalsIgnoreCase(meta.getItem().getType())
                                    && meta.getItem().getId() != null) {
                                deepWorkspaceIdHolder[0] = meta.getItem().getId();
                            }
                            // Per-item failures, including a null meta or item, are counted and
                            // logged so the remaining items and pages continue.
                            try {
                                fetchAndSaveDetailedObjectIfNeeded(validServerUrl, meta, request, userUUID, deviceUUID, downloadFiles);
                            } catch (Exception itemFailure) {
                                deepSkippedHolder[0]++;
                                loggingService.logInfo("Deep sync skipped one item: "
                                        + (meta != null && meta.getItem() != null ? meta.getItem().getId() : null)
                                        + " error=" + itemFailure.getClass().getSimpleName());
                                loggingService.logException(itemFailure);
                            }
                        }
                    }
            );

            if (deepWorkspaceIdHolder[0] != null && desktopEffectivePermissionsEnabled) {
                try {
                    effectivePermissionsService.recomputeWorkspace(deepWorkspaceIdHolder[0]);
                    loggingService.logInfo("effective_permissions recomputed (deep-sync) for workspace " + deepWorkspaceIdHolder[0]);
                } catch (Exception ex) {
                    loggingService.logException(ex);
                }
            }

            hydrateReferencedUsersQuietly(validServerUrl);

            // A partial run returns 200 without writing DEEP_SYNC_DONE; if the phase is still
            // DEEP_SYNC_RUNNING afterwards, the finally block restores the earlier phase.
            if (deepSkippedHolder[0] > 0) {
                localSyncService.markDeepSyncPartial(userUUID, validServerUrl, deepSkippedHolder[0]);
                loggingService.logInfo("Deep sync complete with skipped items for user: " + userId
                        + " skipped=" + deepSkippedHolder[0]);
                return ResponseEntity.ok("Deep sync complete with " + deepSkippedHolder[0] + " skipped");
            }

            updateLocalSyncState(userUUID, validServerUrl, "DEEP_SYNC_DONE");
            loggingService.logInfo("Deep sync complete for user: " + userId);
            return ResponseEntity.ok("Deep sync complete");

        } catch (DesktopSyncException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_DESKTOP_DEEP_SYNC"));
        } catch (HttpClientErrorException.TooManyRequests e) {
            loggingService.logInfo("Deep sync rate-limited on /v1/sync/full. Status=" + e.getStatusCode());
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false, "Deep sync rate-limited by server", "ERR888"));
        } catch (ResourceAccessException e) {
            loggingService.logInfo("Deep sync remote full snapshot unavailable, continue with delta fallback. message="
                    + e.getMessage());
            return ResponseEntity.status(HttpStatus.GATEWAY_TIMEOUT)
                    .body(new ApiErrorResponse(false,
                            "Deep sync remote full snapshot timed out, continue with delta fallback",
                            "ERR_DESKTOP_DEEP_SYNC_TIMEOUT"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error during deep sync: " + e.getMessage(), "ERR_DESKTOP_DEEP_SYNC"));
        } finally {
            // Runs on success too; once DEEP_SYNC_DONE is stored the running-phase filter no
            // longer matches and nothing changes.
            restorePhaseAfterFailedDeepSync(runningUserUUID, runningServerUrl, phaseBeforeDeepSync);
        }
    }

    /**
     * Runs a two-stage sync for one workspace. The request thread does a depth-3 tree-only pass
     * and writes FAST_SYNC_DONE, then a full-depth pass with item details runs on
     * DEEP_SYNC_EXECUTOR after the 200 response is sent. Calls are turned away with 202 while a
     * bootstrap or global sync is running, or when the last start for the workspace was within the
     * minimum interval, and with 200 while another run for the workspace holds its flag.
     */
    @Operation(summary = "Sync all content for a specific workspace")
    @PostMapping("/workspace")
    public ResponseEntity<Object> syncWorkspace(
            @RequestParam String serverUrl,
            @RequestParam UUID workspaceId) {
        try {
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            DesktopSyncBootstrapService bootstrap = bootstrapProvider.getIfAvailable();
            // The bootstrap check comes before auth and the throttle, so a deferred call records
            // no start time.
            if (bootstrap != null && bootstrap.isRunning(validServerUrl)) {
                loggingService.logInfo("[workspace-sync] deferred while global bootstrap is running workspaceId=" + workspaceId);
                return ResponseEntity.accepted()
                        .body("Workspace sync deferred while bootstrap is running");
            }

            // With the default 120000 ms, a second request 60000 ms after the last start is
            // answered 202 with an age of 60000. The start time is recorded only after the lock is
            // taken, so requests turned away here or by later checks do not push the window
            // forward.
            long nowMs = System.currentTimeMillis();
            Long lastStartedAtMs = workspaceSyncLastStartedAtMs.get(workspaceId);
            long minIntervalMs = Math.max(0L, workspaceSyncMinIntervalMs);
            if (lastStartedAtMs != null
                    && minIntervalMs > 0
                    && nowMs - lastStartedAtMs < minIntervalMs) {
                loggingService.logInfo("[workspace-sync] throttled workspaceId=" + workspaceId
                        + " ageMs=" + (nowMs - lastStartedAtMs)
                        + " minIntervalMs=" + minIntervalMs);
                return ResponseEntity.accepted()
                        .body("Workspace sync recently started");
            }
            AuthData authData = getAuthenticatedAuthData(validServerUrl);
            String userId = authData.getUserId();
            validateUserId(userId);
            UUID userUUID = UUID.fromString(userId);
            UUID deviceUUID = deviceIdResolver.resolve(null);
            HttpEntity<Void> request = buildRequestWithToken(authData);

            // Also defers when reading the global state fails, because
            // shouldDeferWorkspaceSyncForBootstrap returns true on error.
            if (shouldDeferWorkspaceSyncForBootstrap(userUUID, validServerUrl)) {
                loggingService.logInfo("[workspace-sync] deferred until global bootstrap completes workspaceId=" + workspaceId);
                return ResponseEntity.accepted()
                        .body("Workspace sync deferred until bootstrap completes");
            }

            // computeIfAbsent creates one flag per workspace id atomically; compareAndSet lets
            // only one caller move it from false to true.
            AtomicBoolean wsLock = workspaceSyncLocks.computeIfAbsent(workspaceId, k -> new AtomicBoolean(false));
            if (!wsLock.compareAndSet(false, true)) {
                loggingService.logInfo("[workspace-sync] already running for workspaceId=" + workspaceId + ", skipping duplicate");
                return ResponseEntity.ok("Workspace sync already running");
            }
            // The timestamp is written right after the lock is won, so the throttle measures from
            // the start of an admitted run.
            workspaceSyncLastStartedAtMs.put(workspaceId, nowMs);
            try {
                upsertWorkspaceSyncState(userUUID, validServerUrl, workspaceId, "SYNCING");
                loggingService.logInfo("[workspace-sync] started workspaceId=" + workspaceId);
                // Depth 3 with related data, filtered to this workspace; only the tree is saved
                // here, no detail fetch.
                forEachFullSyncPage(
                        validServerUrl, userId, deviceUUID, 3, true, null, workspaceId, request,
                        metaPage -> hierarchyManager.saveMetaTreePart(metaPage));
                upsertWorkspaceSyncState(userUUID, validServerUrl, workspaceId, "FAST_SYNC_DONE");
            } catch (Exception fastEx) {
                wsLock.set(false);
                throw fastEx;
            }

            // The lambda needs effectively final locals; the same auth headers, with the token
            // read at request time, are reused by the background run.
            String capturedServerUrl = validServerUrl;
            String capturedUserId = userId;
            UUID capturedUserUUID = userUUID;
            UUID capturedDeviceUUID = deviceUUID;
            HttpEntity<Void> capturedRequest = request;
            // Queued on the single deep-sync thread, so it may start only after earlier workspace
            // runs finish.
            DEEP_SYNC_EXECUTOR.execute(() -> {
                try {
                    forEachFullSyncPage(
                            capturedServerUrl, capturedUserId, capturedDeviceUUID,
                            null, true, null, workspaceId, capturedRequest,
                            metaPage -> {
                                hierarchyManager.saveMetaTreePart(metaPage);
                                for (WorkspaceItemMetaDTO meta : metaPage) {
                                    try {
                                        // Background detail fetches never download attachment
                                        // files, and each item failure is logged without ending
                                        // the run.
                                        fetchAndSaveDetailedObjectIfNeeded(
                                                capturedServerUrl, meta, capturedRequest,
                                                capturedUserUUID, capturedDeviceUUID, false);
                                    } catch (Exception itemEx) {
                                        loggingService.logException(itemEx);
                                    }
                                }
                            });
                    if (desktopEffectivePermissionsEnabled) {
                        try {
                            effectivePermissionsService.recomputeWorkspace(workspaceId);
                        } catch (Exception ex) {
                            loggingService.logException(ex);
                        }
                    }
                    hydrateReferencedUsersQuietly(capturedServerUrl);
                    upsertWorkspaceSyncState(capturedUserUUID, capturedServerUrl, workspaceId, "DEEP_SYNC_DONE");
                    loggingService.logInfo("[workspace-sync] deep sync complete workspaceId=" + workspaceId);
                } catch (HttpClientErrorException.TooManyRequests deepEx) {
                    long retryAfterMs = resolveRetryAfterMs(deepEx, 60_000L);
                    String retryCode = resolveRetryCode(deepEx);
                    loggingService.logInfo("[workspace-sync] deep sync retry pending workspaceId=" + workspaceId
                            + " code=" + retryCode + " retryAfterMs=" + retryAfterMs);
                    if (shouldRecordWorkspaceRetryAsGlobalFailure(retryCode)) {
                        markGlobalSyncFailure(capturedUserUUID, capturedServerUrl, retryCode, deepEx, retryAfterMs);
                    }
                    upsertWorkspaceSyncState(capturedUserUUID, capturedServerUrl, workspaceId, "DEEP_SYNC_RETRY_PENDING");
                } catch (ResourceAccessException deepEx) {
                    loggingService.logInfo("[workspace-sync] deep sync remote snapshot unavailable, retry pending workspaceId="
                            + workspaceId + " reason=" + deepEx.getMessage());
                    markGlobalSyncFailure(capturedUserUUID, capturedServerUrl, "WORKSPACE_DEEP_SYNC_RETRY_PENDING", deepEx, 30_000L);
                    upsertWorkspaceSyncState(capturedUserUUID, capturedServerUrl, workspaceId, "DEEP_SYNC_RETRY_PENDING");
                } catch (Exception deepEx) {
                    loggingService.logException(deepEx);
                    markGlobalSyncFailure(capturedUserUUID, capturedServerUrl, "WORKSPACE_DEEP_SYNC_RETRY_PENDING", deepEx, 30_000L);
                    upsertWorkspaceSyncState(capturedUserUUID, capturedServerUrl, workspaceId, "DEEP_SYNC_RETRY_PENDING");
                } finally {
                    // The flag is released in finally on every outcome of the background run,
                    // which makes a later call for this workspace possible.
                    wsLock.set(false);
                }
            });
            return ResponseEntity.ok("Fast sync complete, deep sync running");
        } catch (DesktopSyncException e) {
            loggingService.logException(e);
            clearStuckSyncingPhase(workspaceId, serverUrl);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_DESKTOP_WORKSPACE_SYNC"));
        } catch (HttpClientErrorException.TooManyRequests e) {
            long retryAfterMs = resolveRetryAfterMs(e, 60_000L);
            loggingService.logInfo("[workspace-sync] rate-limited; continuing in background workspaceId=" + workspaceId
                    + " retryAfterMs=" + retryAfterMs);
            try {
                String normalizedUrl = validateAndNormalizeServerUrl(serverUrl);
                AuthData authData = getAuthenticatedAuthData(normalizedUrl);
                UUID userUUID = UUID.fromString(authData.getUserId());
                String retryCode = resolveRetryCode(e);
                if (shouldRecordWorkspaceRetryAsGlobalFailure(retryCode)) {
                    markGlobalSyncFailure(userUUID, normalizedUrl, retryCode, e, retryAfterMs);
                }
                upsertWorkspaceSyncState(userUUID, normalizedUrl, workspaceId, "DEEP_SYNC_RETRY_PENDING");
            } catch (Exception inner) {
                loggingService.logInfo("[workspace-sync] failed to persist rate-limit retry state: " + inner.getMessage());
            }
            return ResponseEntity.accepted()
                    .body("Workspace sync rate-limited by server; will continue in background");
        } catch (ResourceAccessException e) {
            loggingService.logInfo("[workspace-sync] remote full snapshot unavailable, retry pending workspaceId="
                    + workspaceId + " reason=" + e.getMessage());
            clearStuckSyncingPhase(workspaceId, serverUrl);
            return ResponseEntity.status(HttpStatus.GATEWAY_TIMEOUT)
                    .body(new ApiErrorResponse(false,
                            "Workspace sync remote snapshot timed out, retry pending",
                            "ERR_DESKTOP_WORKSPACE_SYNC_TIMEOUT"));
        } catch (Exception e) {
            loggingService.logException(e);
            clearStuckSyncingPhase(workspaceId, serverUrl);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error during workspace sync: " + e.getMessage(),
                            "ERR_DESKTOP_WORKSPACE_SYNC"));
        }
    }

    /**
     * Returns true when the global phase is FAST_SYNC_RUNNING or DEEP_SYNC_RUNNING, false when no
     * state row exists, and true when the lookup throws, so a broken state read defers work
     * instead of letting it run.
     */
    private boolean shouldDeferWorkspaceSyncForBootstrap(UUID userId, String serverUrl) {
        try {
            Optional<LocalSyncState> stateOpt = localSyncStateRepository.findByUserIdAndServerUrl(userId, serverUrl);
            if (stateOpt.isEmpty()) return false;
            String phase = stateOpt.get().getLastSyncPhase();
            return "FAST_SYNC_RUNNING".equals(phase) || "DEEP_SYNC_RUNNING".equals(phase);
        } catch (Exception e) {
            loggingService.logException(e);
            return true;
        }
    }

    /**
     * Writes the phase for a user, server and workspace, keeping the first matching row and
     * deleting any extra rows so only one remains. lastFullSyncAt is set only for DEEP_SYNC_DONE
     * or SYNCED. Errors are logged and swallowed, so a failed state write never fails the sync
     * itself.
     */
    private void upsertWorkspaceSyncState(UUID userId, String serverUrl, UUID workspaceId, String phase) {
        try {
            List<DesktopWorkspaceSyncState> existing = workspaceSyncStateRepository
                    .findAllByUserIdAndServerUrlAndWorkspaceId(userId, serverUrl, workspaceId);
            DesktopWorkspaceSyncState state;
            if (existing.isEmpty()) {
                state = DesktopWorkspaceSyncState.builder()
                        .userId(userId)
                        .serverUrl(serverUrl)
                        .workspaceId(workspaceId)
                        .build();
            } else {
                state = existing.get(0);
                if (existing.size() > 1) {
                    for (int i = 1; i < existing.size(); i++) {
                        workspaceSyncStateRepository.delete(existing.get(i));
                    }
                }
            }
            state.setPhase(phase);
            if (isSuccessfulWorkspaceSyncPhase(phase)) {
                state.setLastFullSyncAt(Instant.now());
            }
            workspaceSyncStateRepository.save(state);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Marks the workspace ERROR after the sync endpoint failed, resolving URL and auth from the
     * raw parameter again; any failure along the way, such as an invalid URL, is silently ignored.
     */
    private void clearStuckSyncingPhase(UUID workspaceId, String serverUrl) {
        try {
            String normalizedUrl = validateAndNormalizeServerUrl(serverUrl);
            AuthData authData = getAuthenticatedAuthData(normalizedUrl);
            UUID userUUID = UUID.fromString(authData.getUserId());
            upsertWorkspaceSyncState(userUUID, normalizedUrl, workspaceId, "ERROR");
        } catch (Exception ignore) {}
    }

    /**
     * A deep sync that ended without writing a later phase puts back the phase stored before it,
     * so workspace syncs are not deferred behind a run that is over. Errors are logged and
     * swallowed.
     */
    private void restorePhaseAfterFailedDeepSync(UUID userUUID, String serverUrl, String phaseBefore) {
        // A null user means the run failed before writing DEEP_SYNC_RUNNING, so there is nothing
        // to restore.
        if (userUUID == null) return;
        try {
            // Only a row still in DEEP_SYNC_RUNNING is changed, so a later phase written by this
            // run or another one is kept.
            localSyncStateRepository.findByUserIdAndServerUrl(userUUID, serverUrl)
                    .filter(state -> "DEEP_SYNC_RUNNING".equals(state.getLastSyncPhase()))
                    .ifPresent(state -> {
                        // phaseBefore can be null when no row existed before the run; the row is
                        // then saved with no phase.
                        state.setLastSyncPhase(phaseBefore);
                        localSyncStateRepository.save(state);
                    });
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Successful phases are the ones that stamp lastFullSyncAt in upsertWorkspaceSyncState.
     */
    private static boolean isSuccessfulWorkspaceSyncPhase(String phase) {
        return "DEEP_SYNC_DONE".equals(phase) || "SYNCED".equals(phase);
    }

    /**
     * Calls /v1/sync/init with the user id and, when resolvable, the device id; a success code
     * with a body returns that body, and any other response raises DesktopSyncException with
     * MSG_INIT_FAILED.
     */
    private SyncInitResponseDTO callInitEndpoint(String validServerUrl, AuthData authData) throws DesktopSyncException {
        HttpEntity<Void> request = buildRequestWithToken(authData);
        UUID deviceId = deviceIdResolver.resolve(null);

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(validServerUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_SYNC, "init")
                .queryParam("userId", authData.getUserId());

        if (deviceId != null) {
            uriBuilder.queryParam("deviceId", deviceId);
        }

        String initUrl = uriBuilder.toUriString();
        ResponseEntity<SyncInitResponseDTO> response =
                restTemplate.exchange(initUrl, HttpMethod.GET, request, SyncInitResponseDTO.class);

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            return response.getBody();
        }
        throw new DesktopSyncException(MSG_INIT_FAILED);
    }

    /**
     * Writes INIT_DONE and the current date to the user's row, creating it if absent; unlike
     * updateLocalSyncState it does not touch the sync timestamp or error fields.
     */
    private void saveLocalSyncState(AuthData authData, String validServerUrl) {
        UUID userUUID = UUID.fromString(authData.getUserId());
        LocalSyncState syncState = localSyncStateRepository
                .findByUserIdAndServerUrl(userUUID, validServerUrl)
                .orElse(new LocalSyncState());

        syncState.setUserId(userUUID);
        syncState.setServerUrl(validServerUrl);
        syncState.setLastSyncPhase("INIT_DONE");
        syncState.setLastUpdateDate(new Date());

        localSyncStateRepository.save(syncState);
    }

    /**
     * Rebuilds local data for the given workspaces from per-type endpoints instead of the
     * snapshot. Per workspace it collects folders, projects, hierarchy items, pages and favorites,
     * creating shell rows and roles as it goes. It then fetches raw details type by type, adds
     * task ids from task lists, and fetches tasks up to the cap. Each step logs its own failures,
     * and an error outside them is logged and swallowed, so the method does not throw.
     */
    public void hydrateWorkspaceBaselineFromRawEndpoints(String serverUrl,
                                                          Collection<UUID> workspaceIds,
                                                          UUID userId,
                                                          UUID deviceId) {
        // Null or empty input returns at once, before any URL or auth check.
        if (workspaceIds == null || workspaceIds.isEmpty()) {
            return;
        }
        try {
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            AuthData authData = getAuthenticatedAuthData(validServerUrl);
            HttpEntity<Void> request = buildRequestWithToken(authData);
            // Insertion-ordered sets drop duplicate ids found by several endpoints and keep the
            // order in which items were discovered for the detail fetches.
            Set<UUID> projectIds = new LinkedHashSet<>();
            Set<UUID> sprintIds = new LinkedHashSet<>();
            Set<UUID> taskIds = new LinkedHashSet<>();
            Set<UUID> pageIds = new LinkedHashSet<>();
            Set<UUID> formIds = new LinkedHashSet<>();
            Set<UUID> flowIds = new LinkedHashSet<>();
            Set<UUID> folderIds = new LinkedHashSet<>();

            for (UUID wsId : workspaceIds) {
                if (wsId == null) continue;
                // Folder discovery runs first and also gives the user a role on the workspace root
                // from the items-tree response.
                hydrateFolderIdsFromItemsTree(validServerUrl, wsId, request, folderIds, userId, deviceId);

                try {
                    String projectsUrl = UriComponentsBuilder.fromUriString(validServerUrl)
                            .pathSegment("v1", "project", "workspace", wsId.toString())
                            .toUriString();
                    ResponseEntity<List<Map<String, Object>>> projectsResp =
                            restTemplate.exchange(projectsUrl, HttpMethod.GET, request,
                                    new ParameterizedTypeReference<List<Map<String, Object>>>() {});
                    if (projectsResp.getStatusCode().is2xxSuccessful() && projectsResp.getBody() != null) {
                        for (Map<String, Object> row : projectsResp.getBody()) {
                            // Each project row becomes a local shell right away, before its raw
                            // detail is fetched further down.
                            UUID id = extractUuid(row != null ? row.get("id") : null);
                            if (id != null) {
                                projectIds.add(id);
                                materializeProjectListNode(row, wsId, userId, deviceId);
                            }
                        }
                    }
                } catch (Exception e) {
                    loggingService.logException(e);
                }

                // Hierarchy failures are logged as info only, because projects and pages have
                // their own endpoints in this loop.
                try {
                    ResponseEntity<List<Map<String, Object>>> hierarchyResp =
                            fetchHierarchyTreeWithRetry(validServerUrl, wsId, request);
                    if (hierarchyResp.getStatusCode().is2xxSuccessful() && hierarchyResp.getBody() != null) {
                        // Walking the hierarchy also creates local shells for projects, sprints
                        // and tasks not yet stored locally.
                        collectTypedTreeIds(hierarchyResp.getBody(), projectIds, sprintIds, taskIds, formIds, flowIds, userId, deviceId);
                    }
                } catch (Exception e) {
                    loggingService.logInfo("Optional hierarchy fallback hydration skipped for workspace=" + wsId
                            + " reason=" + e.getClass().getSimpleName() + ": " + e.getMessage());
                }

                try {
                    String pagesUrl = UriComponentsBuilder.fromUriString(validServerUrl)
                            .pathSegment("v1", "pages", "workspace", wsId.toString())
                            .toUriString();
                    ResponseEntity<List<Map<String, Object>>> pagesResp =
                            restTemplate.exchange(pagesUrl, HttpMethod.GET, request,
                                    new ParameterizedTypeReference<List<Map<String, Object>>>() {});
                    if (pagesResp.getStatusCode().is2xxSuccessful() && pagesResp.getBody() != null) {
                        // Top-level pages get the workspace as both parent and root and parent
                        // type 1; the recursion passes 2 for pages nested under pages.
                        materializePageTreeNodes(pagesResp.getBody(), wsId, wsId, 1, userId, deviceId);
                        collectTreeIds(pagesResp.getBody(), pageIds);
                    }
                } catch (Exception e) {
                    loggingService.logException(e);
                }

                try {
                    fetchAndSaveFavoritesIfNeeded(validServerUrl, wsId, request, userId, deviceId);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            }

            // Page details are fetched under both the count cap and the time budget; the returned
            // array holds {hydrated, skipped}.
            int[] pageHydration = hydratePageRawBaseline(validServerUrl, request, userId, deviceId, pageIds);
            int hydratedPages = pageHydration[0];
            int skippedPages = pageHydration[1];

            // Forms, flows, folders, projects and sprints each get their raw detail through the
            // quiet wrapper, so one failure does not stop the others.
            for (UUID formId : formIds) {
                WorkspaceItemMetaDTO meta = syntheticMeta(formId, "FORM");
                fetchAndSaveDetailedObjectQuietly(validServerUrl, meta, request, userId, deviceId);
            }
            for (UUID flowId : flowIds) {
                WorkspaceItemMetaDTO meta = syntheticMeta(flowId, "FLOW");
                fetchAndSaveDetailedObjectQuietly(validServerUrl, meta, request, userId, deviceId);
            }
            for (UUID folderId : folderIds) {
                WorkspaceItemMetaDTO meta = syntheticMeta(folderId, "FOLDER");
                fetchAndSaveDetailedObjectQuietly(validServerUrl, meta, request, userId, deviceId);
            }
            // Projects come before sprints; enrichDetailedObjectHierarchyContext reads the local
            // project row when resolving a sprint's rootId, so this order lets it find projects
            // saved just above.
            for (UUID projectId : projectIds) {
                WorkspaceItemMetaDTO meta = syntheticMeta(projectId, "PROJECT");
                fetchAndSaveDetailedObjectQuietly(validServerUrl, meta, request, userId, deviceId);
            }
            for (UUID sprintId : sprintIds) {
                WorkspaceItemMetaDTO meta = syntheticMeta(sprintId, "SPRINT");
                fetchAndSaveDetailedObjectQuietly(validServerUrl, meta, request, userId, deviceId);
            }
            // Task ids from the task-list endpoint are merged into the ids the hierarchy walk
            // already found.
            hydrateTaskIdsFromTaskLists(validServerUrl, request, projectIds, sprintIds, taskIds);

            int hydratedTasks = 0;
            int skippedTasks = 0;
            // With 2300 task ids, the first 2000 are fetched and the remaining 300 are counted as
            // skipped.
            for (UUID taskId : taskIds) {
                if (hydratedTasks >= FALLBACK_MAX_TASK_RAW_HYDRATIONS) {
                    skippedTasks++;
                    continue;
                }
                WorkspaceItemMetaDTO meta = syntheticMeta(taskId, "PROJECTTASK");
                // This call is not wrapped, so an exception leaves the loop and reaches the outer
                // catch, skipping the remaining tasks, the summary log and user hydration.
                fetchAndSaveDetailedObjectIfNeeded(validServerUrl, meta, request, userId, deviceId, false);
                hydratedTasks++;
            }
            loggingService.logInfo("Fallback hydration from raw endpoints complete. projects=" + projectIds.size()
                    + " sprints=" + sprintIds.size()
                    + " tasks=" + taskIds.size()
                    + " hydratedTasks=" + hydratedTasks
                    + " skippedTasks=" + skippedTasks
                    + " pages=" + pageIds.size()
                    + " hydratedPages=" + hydratedPages
                    + " skippedPages=" + skippedPages
                    + " forms=" + formIds.size()
                    + " flows=" + flowIds.size()
                    + " folders=" + folderIds.size());
            hydrateReferencedUsersQuietly(validServerUrl);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Fetches raw page details while both limits hold, returning {hydrated, skipped}. With 700
     * pages and time to spare, 500 are hydrated and 200 skipped. The deadline is checked before
     * each page, so a page that starts just before it runs to completion.
     */
    private int[] hydratePageRawBaseline(String validServerUrl,
                                         HttpEntity<Void> request,
                                         UUID userId,
                                         UUID deviceId,
                                         Set<UUID> pageIds) {
        if (pageIds == null || pageIds.isEmpty()) {
            return new int[]{0, 0};
        }
        int hydratedPages = 0;
        int skippedPages = 0;
        long pageHydrationDeadline = System.currentTimeMillis() + FALLBACK_PAGE_RAW_HYDRATION_BUDGET_MS;
        for (UUID pageId : pageIds) {
            if (hydratedPages < FALLBACK_MAX_PAGE_RAW_HYDRATIONS
                    && System.currentTimeMillis() < pageHydrationDeadline) {
                WorkspaceItemMetaDTO meta = syntheticMeta(pageId, "PAGE");
                fetchAndSaveDetailedObjectIfNeeded(validServerUrl, meta, request, userId, deviceId, false);
                // Each hydrated page also gets at least the view role for the user.
                ensureMaterializedViewRole(pageId, userId, deviceId);
                hydratedPages++;
            } else {
                skippedPages++;
            }
        }
        return new int[]{hydratedPages, skippedPages};
    }

    /**
     * Finds folders two levels deep: the workspace's items tree, depth 2, names the first folders,
     * and each of those gets its own items-tree request whose folders are added too; folders found
     * in that second round are not expanded further. Failures are logged, keeping what was
     * collected so far.
     */
    private void hydrateFolderIdsFromItemsTree(String validServerUrl,
                                               UUID workspaceId,
                                               HttpEntity<Void> request,
                                               Set<UUID> folderIds,
                                               UUID userId,
                                               UUID deviceId) {
        if (workspaceId == null || folderIds == null) {
            return;
        }
        try {
            Map<String, Object> workspaceTree = fetchItemsTreeEnvelope(validServerUrl, workspaceId, request);
            // The user's role on the workspace root is taken from the first tree response.
            materializeRoleFromItemsTreeEnvelope(workspaceTree, userId, deviceId);
            Set<UUID> workspaceFolderIds = new LinkedHashSet<>();
            // First-level folders go into a separate set so the loop below iterates a set it does
            // not modify; adding to folderIds while iterating it would throw
            // ConcurrentModificationException.
            collectFolderTreeIds(workspaceTree, workspaceFolderIds);
            folderIds.addAll(workspaceFolderIds);
            for (UUID folderId : workspaceFolderIds) {
                Map<String, Object> diskTree = fetchItemsTreeEnvelope(validServerUrl, folderId, request);
                collectFolderTreeIds(diskTree, folderIds);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Materializes a role only for the envelope's root node; child nodes are not visited here.
     */
    private void materializeRoleFromItemsTreeEnvelope(Map<String, Object> envelope, UUID userId, UUID deviceId) {
        if (envelope == null || envelope.isEmpty()) {
            return;
        }
        Object root = envelope.get("root");
        if (root instanceof Map<?, ?> rootMap) {
            //noinspection unchecked
            materializeRoleFromNode((Map<String, Object>) rootMap, userId, deviceId);
        }
    }

    /**
     * Requests the active folders under one item to depth 2; a non-2xx response or empty body
     * yields an empty map, while 4xx and 5xx throw from RestTemplate.
     */
    private Map<String, Object> fetchItemsTreeEnvelope(String validServerUrl,
                                                       UUID rootId,
                                                       HttpEntity<Void> request) {
        String url = UriComponentsBuilder.fromUriString(validServerUrl)
                .pathSegment("v1", "items", "tree", rootId.toString())
                .queryParam("entityTypes", "FOLDER")
                .queryParam("deletedFilter", "onlyActive")
                .queryParam("depth", 2)
                .toUriString();
        ResponseEntity<Map<String, Object>> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                request,
                new ParameterizedTypeReference<>() {});
        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            return response.getBody();
        }
        return Collections.emptyMap();
    }

    /**
     * Collects folder ids below the envelope's root; the root itself is left out because
     * includeSelf starts false.
     */
    private void collectFolderTreeIds(Map<String, Object> envelope, Set<UUID> out) {
        if (envelope == null || envelope.isEmpty() || out == null) {
            return;
        }
        Object root = envelope.get("root");
        if (root instanceof Map<?, ?> rootMap) {
            //noinspection unchecked
            collectFolderNodeIds((Map<String, Object>) rootMap, out, false);
        }
    }

    /**
     * Depth-first walk; a node counts when its id parses as a UUID and its type equals FOLDER
     * ignoring case, and children that are not maps are skipped.
     */
    private void collectFolderNodeIds(Map<String, Object> node, Set<UUID> out, boolean includeSelf) {
        if (node == null) {
            return;
        }
        if (includeSelf) {
            UUID id = extractUuid(node.get("id"));
            String type = node.get("type") == null ? "" : String.valueOf(node.get("type"));
            if (id != null && "FOLDER".equalsIgnoreCase(type)) {
                out.add(id);
            }
        }
        Object children = node.get("children");
        if (!(children instanceof List<?> list) || list.isEmpty()) {
            return;
        }
        for (Object child : list) {
            if (child instanceof Map<?, ?> childMap) {
                //noinspection unchecked
                collectFolderNodeIds((Map<String, Object>) childMap, out, true);
            }
        }
    }

    /**
     * Same as fetchAndSaveDetailedObjectIfNeeded without downloading files, but exceptions are
     * logged instead of thrown, so callers looping over many ids keep going.
     */
    private void fetchAndSaveDetailedObjectQuietly(String serverUrl, WorkspaceItemMetaDTO meta,
                                                   HttpEntity<?> request, UUID userId, UUID deviceId) {
        try {
            fetchAndSaveDetailedObjectIfNeeded(serverUrl, meta, request, userId, deviceId, false);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Wraps user profile hydration so its failure never fails the surrounding sync.
     */
    private void hydrateReferencedUsersQuietly(String serverUrl) {
        try {
            userProfileHydrationService.hydrateReferencedUsers(serverUrl);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Turns each page node into an item map for saveOrUpdateItem and gives the user a role on it,
     * then recurses into child pages with the page as parent and parent type 2. Nodes that are
     * null or whose id is not a UUID are skipped together with their subtree.
     */
    private void materializePageTreeNodes(List<Map<String, Object>> nodes,
                                          UUID workspaceId,
                                          UUID parentId,
                                          int parentType,
                                          UUID userId,
                                          UUID deviceId) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Map<String, Object> node : nodes) {
            if (node == null) {
                continue;
            }
            UUID id = extractUuid(node.get("id"));
            if (id == null) {
                continue;
            }

            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id.toString());
            item.put("type", "PAGE");
            // Title and name fall back to each other, then to "Untitled", so a node with only a
            // name still gets both fields.
            item.put("title", firstString(node.get("title"), node.get("name"), "Untitled"));
            item.put("name", firstString(node.get("name"), node.get("title"), "Untitled"));
            item.put("parentId", parentId.toString());
            item.put("parentType", parentType);
            item.put("rootId", workspaceId.toString());
            item.put("createdAt", node.get("createdAt"));
            item.put("updatedAt", node.get("updatedAt"));
            // deletedAt is copied only when the key exists; otherwise 0 is stored.
            item.put("deletedAt", node.getOrDefault("deletedAt", 0));
            item.put("deleted", Boolean.FALSE);
            item.put("version", toLongOrDefault(node.get("version"), 0L));
            item.put("order", toIntOrDefault(node.get("order"), 0));
            Object icon = node.get("icon");
            if (icon != null) {
                item.put("icon", icon);
            }
            // Content and display defaults are added only when no local page exists, so for an
            // existing page these keys are absent from the map.
            boolean existingPage = entityManager.findWorkspaceItemById(id, ParentType.PAGE).isPresent();
            if (!existingPage) {
                item.put("contentText", "");
                item.put("plainText", "");
                item.put("font", "system");
                item.put("storageType", "DATABASE");
                item.put("showHeader", Boolean.TRUE);
                item.put("showSidebar", Boolean.TRUE);
                item.put("canDuplicate", Boolean.TRUE);
                item.put("canCopySelection", Boolean.TRUE);
            }
            // A present flag that cannot be parsed falls back to true for a new page and false for
            // an existing one; a missing flag sets false for new pages and is left out for
            // existing ones.
            if (node.containsKey("inheritAccess")) {
                item.put("inheritAccess", toBooleanOrDefault(node.get("inheritAccess"), !existingPage));
            } else if (!existingPage) {
                item.put("inheritAccess", Boolean.FALSE);
            }
            if (node.containsKey("inheritRoles")) {
                item.put("inheritRoles", toBooleanOrDefault(node.get("inheritRoles"), !existingPage));
            } else if (!existingPage) {
                item.put("inheritRoles", Boolean.FALSE);
            }

            localSyncService.saveOrUpdateItem(item, userId, deviceId);
            // The page's role comes from the node's roleType, or the view role when none is given.
            materializeRoleFromNode(node, userId, deviceId);

            Object children = node.get("children");
            if (children instanceof List<?> list && !list.isEmpty()) {
                List<Map<String, Object>> childNodes = new ArrayList<>();
                for (Object child : list) {
                    if (child instanceof Map<?, ?> childMap) {
                        //noinspection unchecked
                        childNodes.add((Map<String, Object>) childMap);
                    }
                }
                materializePageTreeNodes(childNodes, workspaceId, id, 2, userId, deviceId);
            }
        }
    }

    /**
     * Builds a project shell from a project-list row, parented to the workspace with parent type 1
     * and fixed MAIN, ACTIVE and inheritance defaults. Unlike materializeProjectTreeNode it is
     * saved even when the project already exists locally.
     */
    private void materializeProjectListNode(Map<String, Object> row,
                                            UUID workspaceId,
                                            UUID userId,
                                            UUID deviceId) {
        if (row == null || workspaceId == null) {
            return;
        }
        UUID id = extractUuid(row.get("id"));
        if (id == null) {
            return;
        }

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id.toString());
        item.put("type", "PROJECT");
        item.put("name", firstString(row.get("name"), row.get("title"), "Untitled project"));
        item.put("description", row.get("description"));
        item.put("color", row.get("color"));
        item.put("icon", row.get("icon"));
        item.put("parentId", workspaceId.toString());
        item.put("parentType", 1);
        item.put("rootId", workspaceId.toString());
        item.put("createdAt", row.get("createdAt"));
        item.put("updatedAt", row.get("updatedAt"));
        // timestamp mirrors updatedAt, so both are null when the row has none.
        item.put("timestamp", row.get("updatedAt"));
        item.put("deletedAt", row.getOrDefault("deletedAt", 0));
        item.put("deleted", Boolean.FALSE);
        item.put("version", toLongOrDefault(row.get("version"), 0L));
        item.put("order", toIntOrDefault(row.get("order"), 0));
        item.put("ptype", "MAIN");
        item.put("status", "ACTIVE");
        item.put("inheritAccess", Boolean.TRUE);
        item.put("inheritRoles", Boolean.TRUE);

        localSyncService.saveOrUpdateItem(item, userId, deviceId);
        materializeRoleFromNode(row, userId, deviceId);
    }

    /**
     * Creates a project shell from a hierarchy node only when no local project with this id
     * exists. Parent falls back to rootId and root falls back to parent; a missing parentType
     * defaults to the workspace value.
     */
    private void materializeProjectTreeNode(Map<String, Object> node,
                                            UUID userId,
                                            UUID deviceId) {
        UUID id = extractUuid(node.get("id"));
        if (id == null) {
            return;
        }
        if (entityManager.findWorkspaceItemById(id, ParentType.PROJECT).isPresent()) {
            return;
        }

        UUID parentId = extractUuid(firstValue(node.get("parentId"), node.get("rootId")));
        int parentType = toParentTypeValue(node.get("parentType"), ParentType.WORKSPACE.getValue());
        UUID rootId = extractUuid(firstValue(node.get("rootId"), parentId));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id.toString());
        item.put("type", "PROJECT");
        item.put("name", firstString(node.get("name"), node.get("title"), "Untitled project"));
        item.put("description", node.get("description"));
        item.put("color", node.get("color"));
        item.put("icon", node.get("icon"));
        if (parentId != null) {
            item.put("parentId", parentId.toString());
        }
        item.put("parentType", parentType);
        if (rootId != null) {
            item.put("rootId", rootId.toString());
        }
        // Missing or blank dates fall back to the current time, so the shell always has created
        // and updated values.
        item.put("createdAt", firstValue(node.get("createdAt"), new Date()));
        item.put("updatedAt", firstValue(node.get("updatedAt"), new Date()));
        item.put("timestamp", firstValue(node.get("updatedAt"), node.get("createdAt"), new Date()));
        item.put("deletedAt", node.getOrDefault("deletedAt", 0));
        item.put("deleted", toBooleanOrDefault(node.get("deleted"), false));
        item.put("version", toLongOrDefault(node.get("version"), 0L));
        item.put("order", toIntOrDefault(node.get("order"), 0));
        item.put("ptype", firstString(node.get("ptype"), node.get("prtype"), "MAIN"));
        // Status is the node's status or ACTIVE; passing null as the second choice skips straight
        // to the fallback.
        item.put("status", firstString(node.get("status"), null, "ACTIVE"));
        item.put("inheritAccess", toBooleanOrDefault(node.get("inheritAccess"), true));
        item.put("inheritRoles", toBooleanOrDefault(node.get("inheritRoles"), true));

        localSyncService.saveOrUpdateItem(item, userId, deviceId);
    }

    /**
     * Creates a sprint shell only when no local sprint has this id. When parentType, defaulting to
     * project, says the parent is a project and projectId is missing, the parent id serves as
     * projectId; rootId is the first of rootId, projectId and parentId that is present.
     */
    private void materializeSprintTreeNode(Map<String, Object> node,
                                           UUID userId,
                                           UUID deviceId) {
        UUID id = extractUuid(node.get("id"));
        if (id == null) {
            return;
        }
        if (entityManager.findWorkspaceItemById(id, ParentType.SPRINT).isPresent()) {
            return;
        }

        // A parentId that is not a UUID becomes null, and so does any projectId inferred from it.
        UUID parentId = extractUuid(node.get("parentId"));
        int parentType = toParentTypeValue(node.get("parentType"), ParentType.PROJECT.getValue());
        UUID projectId = extractUuid(node.get("projectId"));
        if (projectId == null && parentType == ParentType.PROJECT.getValue()) {
            projectId = parentId;
        }
        UUID rootId = extractUuid(firstValue(node.get("rootId"), projectId, parentId));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id.toString());
        item.put("type", "SPRINT");
        item.put("name", firstString(node.get("name"), node.get("title"), "Untitled sprint"));
        item.put("description", node.get("description"));
        item.put("color", node.get("color"));
        item.put("icon", node.get("icon"));
        if (projectId != null) {
            item.put("projectId", projectId.toString());
        }
        if (parentId != null) {
            item.put("parentId", parentId.toString());
        }
        item.put("parentType", parentType);
        if (rootId != null) {
            item.put("rootId", rootId.toString());
        }
        item.put("createdAt", firstValue(node.get("createdAt"), new Date()));
        item.put("updatedAt", firstValue(node.get("updatedAt"), new Date()));
        item.put("deletedAt", node.getOrDefault("deletedAt", 0));
        item.put("deleted", toBooleanOrDefault(node.get("deleted"), false));
        item.put("version", toLongOrDefault(node.get("version"), 0L));
        item.put("order", toIntOrDefault(node.get("order"), 0));
        // sptype falls back to the stype key, then to DEFAULT.
        item.put("sptype", firstString(node.get("sptype"), node.get("stype"), "DEFAULT"));
        item.put("status", firstString(node.get("status"), null, "NONE"));
        item.put("inheritAccess", toBooleanOrDefault(node.get("inheritAccess"), true));
        item.put("inheritRoles", toBooleanOrDefault(node.get("inheritRoles"), true));

        localSyncService.saveOrUpdateItem(item, userId, deviceId);
    }

    /**
     * Creates a task shell only when no local task has this id. A missing parentType defaults to
     * sprint, so a bare parentId is then treated as the sprint; rootId is the first present of
     * rootId, projectId, sprintId and parentId.
     */
    private void materializeTaskTreeNode(Map<String, Object> node,
                                         UUID userId,
                                         UUID deviceId) {
        UUID id = extractUuid(node.get("id"));
        if (id == null) {
            return;
        }
        if (entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK).isPresent()) {
            return;
        }

        UUID parentId = extractUuid(node.get("parentId"));
        int parentType = toParentTypeValue(node.get("parentType"), ParentType.SPRINT.getValue());
        UUID projectId = extractUuid(node.get("projectId"));
        UUID sprintId = extractUuid(node.get("sprintId"));
        if (sprintId == null && parentType == ParentType.SPRINT.getValue()) {
            sprintId = parentId;
        }
        UUID rootId = extractUuid(firstValue(node.get("rootId"), projectId, sprintId, parentId));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id.toString());
        item.put("type", "PROJECTTASK");
        item.put("title", firstString(node.get("title"), node.get("name"), "Untitled task"));
        item.put("name", firstString(node.get("name"), node.get("title"), "Untitled task"));
        item.put("description", firstString(node.get("description"), null, ""));
        // key falls back to sequence, converted with String.valueOf, then to the literal TASK.
        item.put("key", firstString(node.get("key"), node.get("sequence"), "TASK"));
        if (parentId != null) {
            item.put("parentId", parentId.toString());
        }
        item.put("parentType", parentType);
        if (projectId != null) {
            item.put("projectId", projectId.toString());
        }
        if (sprintId != null) {
            item.put("sprintId", sprintId.toString());
        }
        if (rootId != null) {
            item.put("rootId", rootId.toString());
        }
        item.put("createdAt", firstValue(node.get("createdAt"), new Date()));
        item.put("updatedAt", firstValue(node.get("updatedAt"), new Date()));
        item.put("timestamp", firstValue(node.get("updatedAt"), node.get("createdAt"), new Date()));
        item.put("deletedAt", node.getOrDefault("deletedAt", 0));
        item.put("deleted", toBooleanOrDefault(node.get("deleted"), false));
        item.put("version", toLongOrDefault(node.get("version"), 0L));
        item.put("order", toIntOrDefault(node.get("order"), 0));
        // A missing or non-numeric sortOrder becomes 65535.
        item.put("sortOrder", toLongOrDefault(node.get("sortOrder"), 65535L));
        // These three fields are copied as trimmed strings without checking that they parse as
        // UUIDs; null or blank values are left out.
        copyUuidLike(node, item, "typeId");
        copyUuidLike(node, item, "status");
        copyUuidLike(node, item, "priority");
        item.put("inheritAccess", toBooleanOrDefault(node.get("inheritAccess"), true));
        item.put("inheritRoles", toBooleanOrDefault(node.get("inheritRoles"), true));

        localSyncService.saveOrUpdateItem(item, userId, deviceId);
    }

    /**
     * Grants the user at least the RoleType.mG role on the item, run inside
     * ChangeLogService.withLocalOnly; a null item or user does nothing and failures are logged.
     */
    private void ensureMaterializedViewRole(UUID itemId, UUID userId, UUID deviceId) {
        if (itemId == null || userId == null) {
            return;
        }
        try {
            ChangeLogService.withLocalOnly(() ->
                    accessManager.createRoleAtLeast(itemId, userId, null, RoleType.mG, deviceId));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Creates the role named by the node's roleType for the user; a missing, blank or unknown
     * roleType falls back to ensureMaterializedViewRole. Nodes without a parseable id are ignored.
     */
    private void materializeRoleFromNode(Map<String, Object> node, UUID userId, UUID deviceId) {
        if (node == null || userId == null) {
            return;
        }
        UUID itemId = extractUuid(node.get("id"));
        if (itemId == null) {
            return;
        }
        RoleType roleType = parseRoleType(node.get("roleType"));
        if (roleType == null) {
            ensureMaterializedViewRole(itemId, userId, deviceId);
            return;
        }
        try {
            ChangeLogService.withLocalOnly(() ->
                    accessManager.createRole(itemId, userId, null, roleType, deviceId));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Matches the enum constant name exactly after trimming, so case must agree; anything else
     * returns null.
     */
    private RoleType parseRoleType(Object raw) {
        if (raw == null) {
            return null;
        }
        String value = String.valueOf(raw).trim();
        if (value.isBlank()) {
            return null;
        }
        try {
            return RoleType.valueOf(value);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Returns the first argument that is neither null nor a blank string; firstValue("  ", null,
     * x) gives x. Non-string values such as UUIDs or Dates are returned as they are.
     */
    private static Object firstValue(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (value instanceof String s && s.isBlank()) {
                continue;
            }
            return value;
        }
        return null;
    }

    /**
     * Returns the first argument whose trimmed text is non-blank, else the fallback; (" ",
     * "Board", "Untitled") gives "Board" and a number 5 gives "5".
     */
    private static String firstString(Object first, Object second, String fallback) {
        String a = first == null ? null : String.valueOf(first).trim();
        if (a != null && !a.isBlank()) {
            return a;
        }
        String b = second == null ? null : String.valueOf(second).trim();
        if (b != null && !b.isBlank()) {
            return b;
        }
        return fallback;
    }

    /**
     * Copies a value as trimmed text only when it is present and non-blank, so an existing target
     * key is not overwritten with empty text.
     */
    private static void copyUuidLike(Map<String, Object> source, Map<String, Object> target, String key) {
        Object value = source.get(key);
        if (value == null) {
            return;
        }
        String stringValue = String.valueOf(value).trim();
        if (stringValue.isBlank()) {
            return;
        }
        target.put(key, stringValue);
    }

    /**
     * Accepts a Number, whose int value is used, then numeric text, then a ParentType name in any
     * case, such as "sprint" for ParentType.SPRINT's value; null, blank or unrecognized input
     * gives the fallback.
     */
    private static int toParentTypeValue(Object raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            return number.intValue();
        }
        String value = String.valueOf(raw).trim();
        if (value.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignore) {
            try {
                return ParentType.valueOf(value.toUpperCase(Locale.ROOT)).getValue();
            } catch (Exception ignoredAgain) {
                return fallback;
            }
        }
    }

    /**
     * Numbers are truncated to long, so 12.5 gives 12; text is not trimmed, so " 7" and "12.5"
     * give the fallback.
     */
    private static long toLongOrDefault(Object raw, long fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(raw));
        } catch (Exception ignore) {
            return fallback;
        }
    }

    /**
     * A Number goes through intValue, so a long beyond the int range wraps; text must parse
     * exactly as an int.
     */
    private static int toIntOrDefault(Object raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(raw));
        } catch (Exception ignore) {
            return fallback;
        }
    }

    /**
     * Accepts a Boolean, true or false in any case, 1 or 0; other text such as "yes" gives the
     * fallback.
     */
    private static boolean toBooleanOrDefault(Object raw, boolean fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Boolean bool) {
            return bool;
        }
        String value = String.valueOf(raw).trim();
        if (value.isBlank()) {
            return fallback;
        }
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return fallback;
    }

    /**
     * Builds a meta holding only the id and type, so all child collections are null and every
     * handle* step returns at once for it.
     */
    private WorkspaceItemMetaDTO syntheticMeta(UUID id, String type) {
        WorkspaceItemMetaDTO meta = new WorkspaceItemMetaDTO();
        WorkspaceItemDTO item = new WorkspaceItemDTO();
        item.setId(id);
        item.setType(type);
        meta.setItem(item);
        return meta;
    }

    /**
     * Returns a UUID unchanged, parses anything else through its text, and yields null on failure.
     */
    private UUID extractUuid(Object raw) {
        if (raw == null) {
            return null;
        }
        try {
            if (raw instanceof UUID u) return u;
            return UUID.fromString(String.valueOf(raw));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Collects every node's id depth-first regardless of type; child entries that are not maps are
     * skipped.
     */
    private void collectTreeIds(List<Map<String, Object>> nodes, Set<UUID> out) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Map<String, Object> node : nodes) {
            if (node == null) {
                continue;
            }
            UUID id = extractUuid(node.get("id"));
            if (id != null) {
                out.add(id);
            }
            Object children = node.get("children");
            if (children instanceof List<?> list && !list.isEmpty()) {
                List<Map<String, Object>> childNodes = new ArrayList<>();
                for (Object c : list) {
                    if (c instanceof Map<?, ?> m) {
                        //noinspection unchecked
                        childNodes.add((Map<String, Object>) m);
                    }
                }
                if (!childNodes.isEmpty()) {
                    collectTreeIds(childNodes, out);
                }
            }
        }
    }

    /**
     * Requests the typed hierarchy at depth 10, then 4, then 3, moving on only after
     * ResourceAccessException, such as a timeout. Any other exception, including a 4xx or 5xx from
     * RestTemplate, propagates at once without trying a smaller depth.
     */
    private ResponseEntity<List<Map<String, Object>>> fetchHierarchyTreeWithRetry(String validServerUrl,
                                                                                   UUID workspaceId,
                                                                                   HttpEntity<Void> request) {
        int[] depths = {10, 4, 3};
        Exception lastFailure = null;
        for (int depth : depths) {
            try {
                String hierarchyUrl = UriComponentsBuilder.fromUriString(validServerUrl)
                        .pathSegment("v1", "workspaces", "items", "hierarchy", "tree", "multiple", workspaceId.toString())
                        .queryParam("entityTypes", "PROJECT")
                        .queryParam("entityTypes", "SPRINT")
                        .queryParam("entityTypes", "PROJECTTASK")
                        .queryParam("entityTypes", "FORM")
                        .queryParam("entityTypes", "FLOW")
                        .queryParam("deletedFilter", "onlyActive")
                        .queryParam("depth", depth)
                        .toUriString();
                ResponseEntity<List<Map<String, Object>>> response =
                        restTemplate.exchange(hierarchyUrl, HttpMethod.GET, request,
                                new ParameterizedTypeReference<List<Map<String, Object>>>() {});
                // Logs only when a shallower depth succeeded after an earlier failure.
                if (lastFailure != null) {
                    loggingService.logInfo("Hierarchy fallback hydration recovered workspace=" + workspaceId
                            + " depth=" + depth);
                }
                return response;
            } catch (ResourceAccessException e) {
                lastFailure = e;
                loggingService.logInfo("Hierarchy fallback hydration retry workspace=" + workspaceId
                        + " depth=" + depth + " reason=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        // Only ResourceAccessException is caught above, so after three failures this rethrows the
        // last one unchanged.
        if (lastFailure instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new IllegalStateException("Hierarchy fallback hydration failed", lastFailure);
    }

    private void collectTypedTreeIds(List<Map<String, Object>> nodes,
                                     Set<UUID> projectIds,
                                     Set<UUID> sprintIds,
                                     Set<UUID> taskIds,
                                     Set<UUID> formIds,
                                     Set<UUID> flowIds,
                                     UUID userId,
                                     UUID deviceId) {
        collectTypedTreeIds(nodes, projectIds, sprintIds, taskIds, formIds, flowIds, userId, deviceId, null, null);
    }

    /**
     * Walks the hierarchy depth-first and carries the nearest project and sprint ids down as
     * context. It gives the user a role on every node and sorts ids into per-type sets, filling in
     * and writing back missing projectId and sprintId on the node maps before creating shells.
     * Example: PROJECT P, with a SPRINT S below it whose parentType is missing, whose parentId is
     * P and which has no projectId, with a PROJECTTASK below S with no ids. S gets projectId P,
     * and the task gets projectId P and sprintId S from the context.
     */
    private void collectTypedTreeIds(List<Map<String, Object>> nodes,
                                     Set<UUID> projectIds,
                                     Set<UUID> sprintIds,
                                     Set<UUID> taskIds,
                                     Set<UUID> formIds,
                                     Set<UUID> flowIds,
                                     UUID userId,
                                     UUID deviceId,
                                     UUID inheritedProjectId,
                                     UUID inheritedSprintId) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Map<String, Object> node : nodes) {
            if (node == null) {
                continue;
            }
            // Roles are materialized for every node, including types not collected below.
            materializeRoleFromNode(node, userId, deviceId);
            UUID id = extractUuid(node.get("id"));
            UUID nextProjectId = inheritedProjectId;
            UUID nextSprintId = inheritedSprintId;
            String type = node.get("type") == null ? "" : String.valueOf(node.get("type")).toUpperCase(Locale.ROOT);
            if (id != null) {
                switch (type) {
                    // A project resets the sprint context, so tasks under it do not inherit a
                    // sprint from above.
                    case "PROJECT" -> {
                        projectIds.add(id);
                        nextProjectId = id;
                        nextSprintId = null;
                        try {
                            materializeProjectTreeNode(node, userId, deviceId);
                        } catch (Exception e) {
                            loggingService.logException(e);
                        }
                    }
                    case "SPRINT" -> {
                        sprintIds.add(id);
                        nextSprintId = id;
                        UUID explicitProjectId = extractUuid(node.get("projectId"));
                        // A missing parentType counts as project here, so a bare parentId is taken
                        // as the project.
                        if (explicitProjectId == null && toParentTypeValue(node.get("parentType"), ParentType.PROJECT.getValue()) == ParentType.PROJECT.getValue()) {
                            explicitProjectId = extractUuid(node.get("parentId"));
                        }
                        if (explicitProjectId == null) {
                            explicitProjectId = inheritedProjectId;
                        }
                        if (explicitProjectId != null) {
                            nextProjectId = explicitProjectId;
                            // The inferred project id is written into the node map itself, which
                            // materializeSprintTreeNode then reads.
                            node.put("projectId", explicitProjectId.toString());
                        }
                        try {
                            materializeSprintTreeNode(node, userId, deviceId);
                        } catch (Exception e) {
                            loggingService.logException(e);
                        }
                    }
                    case "PROJECTTASK" -> {
                        taskIds.add(id);
                        UUID explicitTaskProjectId = extractUuid(node.get("projectId"));
                        // A missing task projectId is filled from the context; an explicit one
                        // becomes the context for the task's children.
                        if (explicitTaskProjectId == null && inheritedProjectId != null) {
                            node.put("projectId", inheritedProjectId.toString());
                        } else if (explicitTaskProjectId != null) {
                            nextProjectId = explicitTaskProjectId;
                        }
                        UUID explicitSprintId = extractUuid(node.get("sprintId"));
                        // A missing parentType counts as sprint here, so a bare parentId is taken
                        // as the sprint.
                        if (explicitSprintId == null && toParentTypeValue(node.get("parentType"), ParentType.SPRINT.getValue()) == ParentType.SPRINT.getValue()) {
                            explicitSprintId = extractUuid(node.get("parentId"));
                        }
                        if (explicitSprintId == null) {
                            explicitSprintId = inheritedSprintId;
                        }
                        if (explicitSprintId != null) {
                            nextSprintId = explicitSprintId;
                            node.put("sprintId", explicitSprintId.toString());
                        }
                        try {
                            materializeTaskTreeNode(node, userId, deviceId);
                        } catch (Exception e) {
                            loggingService.logException(e);
                        }
                    }
                    // Forms and flows are only collected; their details are fetched after the
                    // walk.
                    case "FORM" -> formIds.add(id);
                    case "FLOW" -> flowIds.add(id);
                    default -> {
                    }
                }
            }
            // Children are visited even when this node has no id, passing the context that was in
            // force.
            Object children = node.get("children");
            if (children instanceof List<?> list && !list.isEmpty()) {
                List<Map<String, Object>> childNodes = new ArrayList<>();
                for (Object c : list) {
                    if (c instanceof Map<?, ?> m) {
                        //noinspection unchecked
                        childNodes.add((Map<String, Object>) m);
                    }
                }
                if (!childNodes.isEmpty()) {
                    collectTypedTreeIds(childNodes, projectIds, sprintIds, taskIds, formIds, flowIds, userId, deviceId, nextProjectId, nextSprintId);
                }
            }
        }
    }

    /**
     * Adds task ids from the smart task-list endpoint for every project and then every sprint; the
     * auth and device headers are copied and a JSON content type is added for the POST body.
     */
    private void hydrateTaskIdsFromTaskLists(String validServerUrl,
                                             HttpEntity<Void> authRequest,
                                             Set<UUID> projectIds,
                                             Set<UUID> sprintIds,
                                             Set<UUID> taskIds) {
        if ((projectIds == null || projectIds.isEmpty()) && (sprintIds == null || sprintIds.isEmpty())) {
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(authRequest.getHeaders());
        headers.setContentType(MediaType.APPLICATION_JSON);

        if (projectIds != null) {
            for (UUID projectId : projectIds) {
                collectTaskIdsFromTaskList(validServerUrl, headers, "PROJECT", projectId, taskIds);
            }
        }
        if (sprintIds != null) {
            for (UUID sprintId : sprintIds) {
                collectTaskIdsFromTaskList(validServerUrl, headers, "SPRINT", sprintId, taskIds);
            }
        }
    }

    /**
     * Pages through one parent's task list with offsets 0, 250 and so on up to 1750, stopping on a
     * non-2xx or empty response, on hasMore that is not Boolean true, on any exception, or once
     * the id set reaches the cap. The cap is checked before the first request and after each page,
     * so the set can pass 2000 by at most one page.
     */
    private void collectTaskIdsFromTaskList(String validServerUrl,
                                            HttpHeaders headers,
                                            String parentType,
                                            UUID parentId,
                                            Set<UUID> taskIds) {
        if (parentId == null || taskIds == null || taskIds.size() >= FALLBACK_MAX_TASK_RAW_HYDRATIONS) {
            return;
        }
        for (int page = 0; page < FALLBACK_TASK_LIST_MAX_PAGES; page++) {
            int offset = page * FALLBACK_TASK_LIST_PAGE_SIZE;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("parentType", parentType);
            body.put("parentId", parentId.toString());
            body.put("size", FALLBACK_TASK_LIST_PAGE_SIZE);
            body.put("offset", offset);
            // Sub-tasks are requested flattened up to depth 10; nested children and subTasks lists
            // are still walked in case they appear.
            body.put("includeSubTasks", "flat");
            body.put("subTasksDepth", 10);

            try {
                String url = UriComponentsBuilder.fromUriString(validServerUrl)
                        .pathSegment("v1", "project", "task", "list", "smart")
                        .toUriString();
                ResponseEntity<Map<String, Object>> response =
                        restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers),
                                new ParameterizedTypeReference<Map<String, Object>>() {});
                if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                    return;
                }
                collectTaskIdsFromTaskListBody(response.getBody(), taskIds);
                Object hasMore = response.getBody().get("hasMore");
                if (!(hasMore instanceof Boolean more) || !more) {
                    return;
                }
                if (taskIds.size() >= FALLBACK_MAX_TASK_RAW_HYDRATIONS) {
                    return;
                }
            } catch (Exception e) {
                loggingService.logInfo("Optional task-list fallback hydration skipped parentType=" + parentType
                        + " parentId=" + parentId + " reason=" + e.getClass().getSimpleName()
                        + ": " + e.getMessage());
                return;
            }
        }
    }

    /**
     * Reads task ids from a flat content list and from the items list of each entry in groups;
     * both may be present.
     */
    private void collectTaskIdsFromTaskListBody(Map<String, Object> body, Set<UUID> taskIds) {
        if (body == null || taskIds == null) {
            return;
        }
        Object content = body.get("content");
        if (content instanceof List<?> list) {
            collectTaskIdsFromTaskObjects(list, taskIds);
        }
        Object groups = body.get("groups");
        if (groups instanceof List<?> groupList) {
            for (Object group : groupList) {
                if (group instanceof Map<?, ?> groupMap) {
                    Object items = groupMap.get("items");
                    if (items instanceof List<?> itemsList) {
                        collectTaskIdsFromTaskObjects(itemsList, taskIds);
                    }
                }
            }
        }
    }

    /**
     * Recursive walk over task maps that adds ids and descends into both children and subTasks;
     * non-map entries are skipped.
     */
    private void collectTaskIdsFromTaskObjects(List<?> tasks, Set<UUID> taskIds) {
        for (Object task : tasks) {
            if (!(task instanceof Map<?, ?> taskMap)) {
                continue;
            }
            //noinspection unchecked
            Map<String, Object> typedTask = (Map<String, Object>) taskMap;
            UUID id = extractUuid(typedTask.get("id"));
            if (id != null) {
                taskIds.add(id);
            }
            Object children = typedTask.get("children");
            if (children instanceof List<?> childTasks) {
                collectTaskIdsFromTaskObjects(childTasks, taskIds);
            }
            Object subTasks = typedTask.get("subTasks");
            if (subTasks instanceof List<?> subTaskList) {
                collectTaskIdsFromTaskObjects(subTaskList, taskIds);
            }
        }
    }

    /**
     * Requests the snapshot unpaged with only userId and optional depth, building its own bearer
     * headers without device ids; the failure message is the fast-sync one when depth is given and
     * the deep-sync one when it is null.
     */
    private List<WorkspaceItemMetaDTO> callFullEndpoint(String validServerUrl, String userId, Integer depth, String bearerToken)
            throws DesktopSyncException {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(bearerToken);
        HttpEntity<Void> request = new HttpEntity<>(headers);

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(validServerUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_SYNC, "full")
                .queryParam("userId", userId);

        if (depth != null) uriBuilder.queryParam("depth", depth);

        String fullUrl = uriBuilder.toUriString();

        ResponseEntity<WorkspaceItemMetaDTO[]> resp =
                restTemplate.exchange(fullUrl, HttpMethod.GET, request, WorkspaceItemMetaDTO[].class);

        if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
            return Arrays.asList(resp.getBody());
        }

        if (depth != null) throw new DesktopSyncException(MSG_FAST_SYNC_FAILED);
        throw new DesktopSyncException(MSG_DEEP_SYNC_FAILED);
    }

    /**
     * Writes a phase and the current date to the user's row, creating it if absent. Any phase
     * ending in _DONE also advances lastSyncTimestamp, but only forward, so a clock set back keeps
     * the newer value, and clears the error fields, failure count and next retry time. Running
     * phases leave the error fields as they are.
     */
    private void updateLocalSyncState(UUID userUUID, String validServerUrl, String phase) {
        LocalSyncState syncState = localSyncStateRepository
                .findByUserIdAndServerUrl(userUUID, validServerUrl)
                .orElse(new LocalSyncState());

        syncState.setUserId(userUUID);
        syncState.setServerUrl(validServerUrl);
        syncState.setLastSyncPhase(phase);
        syncState.setLastUpdateDate(new Date());
        if (phase != null && (phase.endsWith("_DONE") || "BOOTSTRAP_DONE".equals(phase))) {
            long now = System.currentTimeMillis();
            Long old = syncState.getLastSyncTimestamp();
            if (old == null || now > old) {
                syncState.setLastSyncTimestamp(now);
            }
            syncState.setLastErrorCode(null);
            syncState.setLastErrorMessage(null);
            syncState.setConsecutiveFailures(0);
            syncState.setNextRetryAt(null);
        }

        localSyncStateRepository.save(syncState);
    }

    /**
     * Records a failed attempt without changing the phase: error code, a message of at most 512
     * characters, an incremented failure count with null counted as 0, and a next retry time at
     * least 1000 ms away, so a 250 ms hint still schedules one second out. Errors writing the
     * state are logged and swallowed.
     */
    private void markGlobalSyncFailure(UUID userUUID, String serverUrl, String code, Exception error, long retryAfterMs) {
        try {
            LocalSyncState syncState = localSyncStateRepository
                    .findByUserIdAndServerUrl(userUUID, serverUrl)
                    .orElse(new LocalSyncState());
            syncState.setUserId(userUUID);
            syncState.setServerUrl(serverUrl);
            syncState.setLastAttemptAt(new Date());
            syncState.setLastErrorCode(code);
            syncState.setLastErrorMessage(shortError(error));
            Integer failures = syncState.getConsecutiveFailures();
            syncState.setConsecutiveFailures(failures == null ? 1 : failures + 1);
            syncState.setNextRetryAt(new Date(System.currentTimeMillis() + Math.max(1000L, retryAfterMs)));
            localSyncStateRepository.save(syncState);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Formats as the simple class name plus the message when one is present, truncated to 512
     * characters.
     */
    private static String shortError(Exception error) {
        if (error == null) return "Unknown error";
        String message = error.getMessage();
        String out = error.getClass().getSimpleName() + (message != null && !message.isBlank() ? (": " + message) : "");
        return out.length() > 512 ? out.substring(0, 512) : out;
    }

    /**
     * Adds the bearer token and, when a device id resolves, sends it under both device headers;
     * failing to resolve the device id still returns a request with the token.
     */
    private HttpEntity<Void> buildRequestWithToken(AuthData authData) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(authData.getToken());
        try {
            UUID deviceId = deviceIdResolver.resolve(null);
            if (deviceId != null) {
                headers.set("X-Device-Id", deviceId.toString());
                headers.set("X-Layers-Device-Id", deviceId.toString());
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
        return new HttpEntity<>(headers);
    }

    /**
     * Requires stored auth data that is marked authenticated and has both a token and a user id;
     * otherwise throws DesktopSyncException, which the endpoints report as 400.
     */
    private AuthData getAuthenticatedAuthData(String serverUrl) throws DesktopSyncException {
        Optional<AuthData> authDataOpt = authDataService.getAuthData(serverUrl);
        if (authDataOpt.isEmpty()) throw new DesktopSyncException("No auth data found");

        AuthData authData = authDataOpt.get();
        if (!authData.isAuthenticated() || authData.getToken() == null || authData.getUserId() == null) {
            throw new DesktopSyncException("Not authenticated");
        }
        return authData;
    }

    /**
     * Only IllegalArgumentException from the policy becomes DesktopSyncException, and so a 400;
     * other exceptions pass through unchanged.
     */
    private String validateAndNormalizeServerUrl(String rawUrl) throws DesktopSyncException {
        try {
            return serverUrlPolicy.validateAndNormalize(rawUrl);
        } catch (IllegalArgumentException ex) {
            throw new DesktopSyncException("Invalid serverUrl: " + ex.getMessage());
        }
    }

    private void validateUserId(String userId) throws DesktopSyncException {
        if (userId == null || userId.isBlank()) {
            throw new DesktopSyncException("userId is missing");
        }
        try {
            UUID.fromString(userId);
        } catch (IllegalArgumentException e) {
            throw new DesktopSyncException("Invalid userId format, must be a valid UUID");
        }
    }

    /**
     * Both ends are allowed, so 0 and 100 pass and 101 fails.
     */
    private void validateDepth(int depth) throws DesktopSyncException {
        if (depth < 0 || depth > 100) {
            throw new DesktopSyncException("Depth must be between 0 and 100");
        }
    }

    /**
     * Global permissions and groups are saved together only when both lists are present; the
     * item's own permission and role lists are saved when non-empty.
     */
    private void persistAclFromMeta(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta == null) return;

        if (meta.getPermissions() != null && meta.getGroups() != null) {
            entityManager.savePermissionsAndGroups(meta.getPermissions(), meta.getGroups());
        }

        if (meta.getItem() != null) {
            if (meta.getItem().getPermissions() != null && !meta.getItem().getPermissions().isEmpty()) {
                entityManager.saveOrUpdatePermissions(meta.getItem().getPermissions(), userId, deviceId);
            }
            if (meta.getItem().getRoles() != null && !meta.getItem().getRoles().isEmpty()) {
                entityManager.saveOrUpdateRoles(meta.getItem().getRoles(), userId, deviceId);
            }
        }
    }

    /**
     * Fetches the raw detail for one item and saves it with its ACL, then processes every child
     * collection carried in the meta. The meta and its item must be non-null. An item the server
     * refuses with 403 or 404 keeps its hierarchy shell and gets ACL plus the view role, but skips
     * the detail save and the child handlers; any other failed fetch still runs the ACL and child
     * steps.
     */
    private void fetchAndSaveDetailedObjectIfNeeded(
            String serverUrl,
            WorkspaceItemMetaDTO meta,
            HttpEntity<?> request,
            UUID userId,
            UUID deviceId,
            boolean downloadFiles
    ) {
        String itemType = meta.getItem().getType();
        UUID itemId = meta.getItem().getId();
        DetailedFetchResult detailedFetch = fetchDetailedObjectFromServer(serverUrl, itemId, itemType, request);
        if (detailedFetch.inaccessible()) {
            loggingService.logInfo("[workspace-sync] keeping hierarchy shell after inaccessible raw detail type="
                    + itemType + " id=" + itemId);
            persistAclFromMeta(meta, userId, deviceId);
            ensureMaterializedViewRole(itemId, userId, deviceId);
            return;
        }
        Optional<Map<String, Object>> detailedObjOpt = detailedFetch.body();
        persistAclFromMeta(meta, userId, deviceId);
        // Id and type are overwritten with the requested values so the saved row matches what was
        // asked for, whatever the body contained.
        detailedObjOpt.ifPresent(detailedObj -> {
            detailedObj.put("id", itemId.toString());
            detailedObj.put("type", itemType);
            enrichDetailedObjectHierarchyContext(detailedObj, itemType, itemId);
            normalizeAccessMethods(detailedObj);
            localSyncService.saveOrUpdateItem(detailedObj, userId, deviceId);
        });

        // Membership is checked for workspaces even when no detail body came back; failures are
        // logged.
        if ("WORKSPACE".equalsIgnoreCase(itemType) && itemId != null) {
            try {
                desktopSyncInitService.ensureMembership(userId, itemId, meta.getItem());
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }

        // Child handlers run in this fixed order and each returns at once when its collection is
        // null or empty.
        handleComments(meta, userId, deviceId);
        handleAttachments(meta, serverUrl, userId, deviceId, downloadFiles);
        handleTaskLinks(meta, userId, deviceId);
        handleProjectStatuses(meta, userId, deviceId);
        handleSprintStatuses(meta, userId, deviceId);
        handleItemStatuses(meta, userId, deviceId);
        handleTaskTypes(meta, userId, deviceId);
        handleTags(meta, userId, deviceId);
        handleCustomFields(meta, userId, deviceId);
        handleTaskAttributeValues(meta, userId, deviceId);
    }

    /**
     * Fills in projectId, parentId and rootId for sprint details from the existing local sprint
     * and its project, since the raw body may lack them; other item types are left as they are.
     * Example: a body with parentType missing, parentId P, no projectId and no rootId, where P is
     * stored locally with rootId W, ends with projectId P, parentId P and rootId W.
     */
    private void enrichDetailedObjectHierarchyContext(Map<String, Object> detailedObj, String itemType, UUID itemId) {
        if (detailedObj == null || itemId == null) {
            return;
        }
        if (!"SPRINT".equalsIgnoreCase(itemType)) {
            return;
        }

        UUID parentId = extractUuid(detailedObj.get("parentId"));
        int parentType = toParentTypeValue(detailedObj.get("parentType"), ParentType.PROJECT.getValue());
        UUID projectId = extractUuid(detailedObj.get("projectId"));
        UUID rootId = extractUuid(detailedObj.get("rootId"));

        Optional<Sprint> existingSprint = entityManager.findWorkspaceItemById(itemId, ParentType.SPRINT);
        if (projectId == null && existingSprint.isPresent()) {
            projectId = existingSprint.get().getProjectId();
        }
        if (parentId == null && existingSprint.isPresent()) {
            parentId = existingSprint.get().getParentId();
        }
        // A rootId equal to the sprint's own id is treated as missing, and the stored sprint's
        // root is used when it points elsewhere.
        if ((rootId == null || itemId.equals(rootId))
                && existingSprint.isPresent()) {
            UUID existingRootId = existingSprint.get().getRootId();
            if (existingRootId != null && !itemId.equals(existingRootId)) {
                rootId = existingRootId;
            }
        }
        if (projectId == null && parentType == ParentType.PROJECT.getValue()) {
            projectId = parentId;
        }
        // The project's rootId wins; a project without one but parented directly to a workspace
        // gives that workspace as root.
        if ((rootId == null || itemId.equals(rootId)) && projectId != null) {
            Optional<WorkspaceItem> project = entityManager.findWorkspaceItemById(projectId, ParentType.PROJECT);
            if (project.isPresent()) {
                UUID projectRootId = project.get().getRootId();
                if (projectRootId != null) {
                    rootId = projectRootId;
                } else if (project.get().getParentType() == ParentType.WORKSPACE) {
                    rootId = project.get().getParentId();
                }
            }
        }

        if (projectId != null) {
            detailedObj.put("projectId", projectId.toString());
        }
        if (parentId != null) {
            detailedObj.put("parentId", parentId.toString());
        }
        // A root equal to the sprint's own id is not written, so any value already in the body
        // stays.
        if (rootId != null && !itemId.equals(rootId)) {
            detailedObj.put("rootId", rootId.toString());
        }
    }

    /**
     * Normalizes accessMethods to comma-separated text or null. A list such as ["EMAIL", " NONE",
     * "EMAIL", "LINK"] becomes "EMAIL,LINK", and a list left empty after filtering becomes null.
     * Text that is empty, NONE or "[]" becomes null, and any other value type is left unchanged.
     */
    private void normalizeAccessMethods(Map<String, Object> obj) {
        Object v = obj.get("accessMethods");
        if (v == null) return;

        if (v instanceof List<?> list) {
            String csv = list.stream()
                    .map(String::valueOf)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .filter(s -> !"NONE".equalsIgnoreCase(s))
                    .distinct()
                    .reduce((a, b) -> a + "," + b)
                    .orElse(null);

            obj.put("accessMethods", csv);
            return;
        }

        if (v instanceof String s) {
            s = s.trim();
            if (s.isEmpty() || "NONE".equalsIgnoreCase(s) || "[]".equals(s)) {
                obj.put("accessMethods", null);
            } else {
                obj.put("accessMethods", s);
            }
        }
    }

    /**
     * Maps the item type to its raw-detail path and GETs it as a JSON map. Unknown types return
     * empty without a request. 403 and 404 return the inaccessible result, other 4xx return empty,
     * and 5xx or any other error is logged and returns empty. A 410, for example, is treated as
     * empty, not inaccessible.
     */
    private DetailedFetchResult fetchDetailedObjectFromServer(
            String serverUrl,
            UUID itemId,
            String itemType,
            HttpEntity<?> request
    ) {
        try {
            // The URL is validated again for each item because callers pass the URL they hold, and
            // a DesktopSyncException here lands in the generic catch and yields empty.
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(validServerUrl);
            switch (itemType.toUpperCase(Locale.ROOT)) {
                case "WORKSPACE" -> builder.pathSegment("v1", "workspaces", "raw", itemId.toString());
                case "PAGE" -> builder.pathSegment("v1", "pages", "raw", itemId.toString());
                case "FOLDER" -> builder.pathSegment("v1", "folders", "raw", itemId.toString());
                case "PROJECT" -> builder.pathSegment("v1", "project", "raw", itemId.toString());
                case "PROJECTTASK" -> builder.pathSegment("v1", "project", "task", "raw", itemId.toString());
                case "SPRINT" -> builder.pathSegment("v1", "project", "sprint", "raw", itemId.toString());
                case "FAVORITE" -> builder.pathSegment("v1", "favorites", itemId.toString());
                case "COMMENT" -> builder.pathSegment("v1", "comments", itemId.toString());
                case "ATTACHMENT" -> builder.pathSegment("v1", "attachments", itemId.toString(), "meta");
                case "FORM" -> builder.pathSegment("v1", "forms", "raw", itemId.toString());
                case "FLOW" -> builder.pathSegment("v1", "flow", "raw", itemId.toString());
                default -> {
                    return DetailedFetchResult.empty();
                }
            }

            String url = builder.build().toUriString();
            ResponseEntity<Map<String, Object>> resp = restTemplate.exchange(
                    url, HttpMethod.GET, request, new ParameterizedTypeReference<Map<String, Object>>() {}
            );

            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
                Map<String, Object> body = resp.getBody();
                loggingService.logFetchedDetailedObject(itemType, itemId, resp.getBody());
                return DetailedFetchResult.found(body);
            }
        } catch (HttpClientErrorException.Forbidden | HttpClientErrorException.NotFound e) {
            loggingService.logInfo("[workspace-sync] skip inaccessible detail item type=" + itemType
                    + " id=" + itemId
                    + " status=" + e.getStatusCode()
                    + " message=" + e.getResponseBodyAsString());
            return DetailedFetchResult.inaccessibleResult();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().is4xxClientError()) {
                loggingService.logInfo("[workspace-sync] skip detail item after client response type=" + itemType
                        + " id=" + itemId
                        + " status=" + e.getStatusCode()
                        + " message=" + e.getResponseBodyAsString());
                return DetailedFetchResult.empty();
            }
            loggingService.logException(e);
        } catch (Exception e) {
            loggingService.logException(e);
        }
        return DetailedFetchResult.empty();
    }

    /**
     * Downloads an attachment's bytes with its own bearer-only headers and saves them under the
     * original name; every failure, including missing auth, is logged and swallowed.
     */
    private void downloadAttachmentFile(String serverUrl, UUID attachmentId, String originalName) {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "attachments", attachmentId.toString());

            String url = builder.toUriString();

            AuthData authData = getAuthenticatedAuthData(serverUrl);
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(authData.getToken());
            HttpEntity<Void> request = new HttpEntity<>(headers);

            ResponseEntity<byte[]> resp = restTemplate.exchange(
                    url, HttpMethod.GET, request, byte[].class
            );

            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
                byte[] fileBytes = resp.getBody();
                attachmentService.saveFileFile(fileBytes, originalName);
                loggingService.logInfo("Downloaded file for attachment " + attachmentId +
                        " with size: " + fileBytes.length);
            }
        } catch (Exception ex) {
            loggingService.logException(ex);
            loggingService.logInfo("Failed to download file for attachment " + attachmentId);
        }
    }

    /**
     * Loads the workspace's favorites and saves each one inside ChangeLogService.withLocalOnly,
     * filling gaps from the call. A missing workspace id falls back to the requested workspace,
     * missing dates to now, and missing version to 0. Entries without a target item are skipped,
     * and any failure is logged without rethrowing.
     */
    private void fetchAndSaveFavoritesIfNeeded(
            String serverUrl,
            UUID workspaceId,
            HttpEntity<?> request,
            UUID userId,
            UUID deviceId
    ) {
        try {
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            String url = UriComponentsBuilder.fromUriString(validServerUrl)
                    .pathSegment("v1", "favorites", "workspace", workspaceId.toString())
                    .toUriString();

            ResponseEntity<FavoriteItemResponse[]> favResp =
                    restTemplate.exchange(url, HttpMethod.GET, request, FavoriteItemResponse[].class);

            if (favResp.getStatusCode().is2xxSuccessful() && favResp.getBody() != null) {

                ChangeLogService.withLocalOnly(() -> {
                    for (FavoriteItemResponse favRespObj : favResp.getBody()) {
                        if (favRespObj == null || favRespObj.getWorkspaceItemId() == null) continue;

                        Favorite fav = new Favorite();
                        // A favorite without a server id gets a new random id, so repeated syncs
                        // of it produce a different id each time.
                        fav.setId(favRespObj.getId() != null ? favRespObj.getId() : UUID.randomUUID());
                        fav.setUserId(userId);
                        fav.setWorkspaceId(favRespObj.getWorkspaceId() != null ? favRespObj.getWorkspaceId() : workspaceId);
                        fav.setWorkspaceItemId(favRespObj.getWorkspaceItemId());
                        fav.setDeleted(favRespObj.isDeleted());
                        fav.setCreatedAt(favRespObj.getCreatedAt() != null ? favRespObj.getCreatedAt() : new Date());
                        fav.setUpdatedAt(favRespObj.getUpdated() != null ? favRespObj.getUpdated() : new Date());
                        fav.setVersion(favRespObj.getVersion() != null ? favRespObj.getVersion().longValue() : 0L);

                        entityManager.saveOrUpdateFavorite(fav, userId, deviceId);
                    }
                });

                loggingService.logInfo("Favorites fetched and saved for workspace: " + workspaceId);
            }
        } catch (Exception e) {
            loggingService.logException(e);
            loggingService.logInfo("Failed to fetch favorites for workspace: " + workspaceId);
        }
    }

    /**
     * Saves each comment, then its permission and role lists when present.
     */
    private void handleComments(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getComments() == null || meta.getComments().isEmpty()) return;

        meta.getComments().forEach(commentDto -> {
            commentService.saveOrUpdateComment(commentDto);
            if (commentDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(commentDto.getPermissions(), userId, deviceId);
            }
            if (commentDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(commentDto.getRoles(), userId, deviceId);
            }
        });
    }

    /**
     * Attachment metadata and ACL are saved right away; files are only queued through
     * attachmentDownloadService when downloadFiles is true, and only for attachments with an id.
     * Null entries are skipped in both passes.
     */
    private void handleAttachments(WorkspaceItemMetaDTO meta, String serverUrl, UUID userId, UUID deviceId, boolean downloadFiles) {
        if (meta.getAttachments() == null || meta.getAttachments().isEmpty()) return;

        // 1) META synchronously (fast)
        for (AttachmentSyncDTO a : meta.getAttachments()) {
            if (a == null) continue;
            attachmentService.saveOrUpdateAttachment(a, userId);
            if (a.getPermissions() != null) entityManager.saveOrUpdatePermissions(a.getPermissions(), userId, deviceId);
            if (a.getRoles() != null) entityManager.saveOrUpdateRoles(a.getRoles(), userId, deviceId);
        }

        // 2) Files are queued for download
        if (downloadFiles) {
            for (AttachmentSyncDTO a : meta.getAttachments()) {
                if (a != null && a.getId() != null) {
                    attachmentDownloadService.enqueueDownload(serverUrl, a);
                }
            }
        }
    }


    /**
     * Saves each task link through taskLinkService, then its permission and role lists when
     * present.
     */
    private void handleTaskLinks(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getTaskLinks() == null || meta.getTaskLinks().isEmpty()) return;

        meta.getTaskLinks().forEach(linkDto -> {
            taskLinkService.saveOrUpdateLink(linkDto, userId, deviceId);
            if (linkDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(linkDto.getPermissions(), userId, deviceId);
            }
            if (linkDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(linkDto.getRoles(), userId, deviceId);
            }
        });
    }

    /**
     * Project, sprint and item statuses are handled the same way by their own services: the status
     * first, then its permissions and roles.
     */
    private void handleProjectStatuses(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getProjectStatuses() == null || meta.getProjectStatuses().isEmpty()) return;

        meta.getProjectStatuses().forEach(psDto -> {
            projectStatusService.saveOrUpdateStatus(psDto, userId, deviceId);
            if (psDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(psDto.getPermissions(), userId, deviceId);
            }
            if (psDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(psDto.getRoles(), userId, deviceId);
            }
        });
    }

    private void handleSprintStatuses(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getSprintStatuses() == null || meta.getSprintStatuses().isEmpty()) return;

        meta.getSprintStatuses().forEach(ssDto -> {
            sprintStatusService.saveOrUpdateStatus(ssDto, userId, deviceId);
            if (ssDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(ssDto.getPermissions(), userId, deviceId);
            }
            if (ssDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(ssDto.getRoles(), userId, deviceId);
            }
        });
    }

    private void handleItemStatuses(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getItemStatuses() == null || meta.getItemStatuses().isEmpty()) return;

        meta.getItemStatuses().forEach(isDto -> {
            itemStatusService.saveOrUpdateStatus(isDto, userId, deviceId);
            if (isDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(isDto.getPermissions(), userId, deviceId);
            }
            if (isDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(isDto.getRoles(), userId, deviceId);
            }
        });
    }

    /**
     * Saves each task type and then its ACL lists.
     */
    private void handleTaskTypes(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getTaskTypes() == null || meta.getTaskTypes().isEmpty()) return;

        meta.getTaskTypes().forEach(ttDto -> {
            taskTypeService.saveOrUpdateType(ttDto, userId, deviceId);
            if (ttDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(ttDto.getPermissions(), userId, deviceId);
            }
            if (ttDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(ttDto.getRoles(), userId, deviceId);
            }
        });
    }

    /**
     * Saves each tag and then its ACL lists.
     */
    private void handleTags(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getTags() == null || meta.getTags().isEmpty()) return;

        meta.getTags().forEach(tagDto -> {
            tagService.saveOrUpdateTag(tagDto, userId, deviceId);
            if (tagDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(tagDto.getPermissions(), userId, deviceId);
            }
            if (tagDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(tagDto.getRoles(), userId, deviceId);
            }
        });
    }

    /**
     * Saves each custom field with its ACL, then each of its options with the options' own ACL.
     */
    private void handleCustomFields(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        // CollectionUtils.isEmpty covers both a null and an empty list.
        if (CollectionUtils.isEmpty(meta.getCustomFields())) return;

        meta.getCustomFields().forEach(cfDto -> {
            customFieldService.saveOrUpdateField(cfDto, userId, deviceId);
            if (cfDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(cfDto.getPermissions(), userId, deviceId);
            }
            if (cfDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(cfDto.getRoles(), userId, deviceId);
            }

            if (cfDto.getOptions() != null) {
                cfDto.getOptions().forEach(optDto -> {
                    fieldOptionService.saveOrUpdateOption(optDto, userId, deviceId);
                    if (optDto.getPermissions() != null) {
                        entityManager.saveOrUpdatePermissions(optDto.getPermissions(), userId, deviceId);
                    }
                    if (optDto.getRoles() != null) {
                        entityManager.saveOrUpdateRoles(optDto.getRoles(), userId, deviceId);
                    }
                });
            }
        });
    }

    /**
     * Saves each task attribute value and then its ACL lists.
     */
    private void handleTaskAttributeValues(WorkspaceItemMetaDTO meta, UUID userId, UUID deviceId) {
        if (meta.getTaskAttributeValues() == null || meta.getTaskAttributeValues().isEmpty()) return;

        meta.getTaskAttributeValues().forEach(tavDto -> {
            taskAttributeValueService.saveOrUpdateValue(tavDto, userId, deviceId);
            if (tavDto.getPermissions() != null) {
                entityManager.saveOrUpdatePermissions(tavDto.getPermissions(), userId, deviceId);
            }
            if (tavDto.getRoles() != null) {
                entityManager.saveOrUpdateRoles(tavDto.getRoles(), userId, deviceId);
            }
        });
    }

    /**
     * Reports sync status for a server URL as an ordered map. The phase is NO_AUTH without auth
     * data, NOT_AUTHENTICATED when auth is incomplete, NO_SYNC_STATE without a row, and otherwise
     * the stored phase with the attempt, pull, push, error and retry fields. Only the last case
     * includes those extra fields.
     */
    @Operation(summary = "Sync status")
    @GetMapping("/status")
    public ResponseEntity<Object> status(@RequestParam String serverUrl) {
        try {
            String validServerUrl = validateAndNormalizeServerUrl(serverUrl);

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("serverUrl", validServerUrl);

            Optional<AuthData> authDataOpt = authDataService.getAuthData(validServerUrl);
            if (authDataOpt.isEmpty()) {
                out.put("authenticated", false);
                out.put("userId", null);
                out.put("phase", "NO_AUTH");
                out.put("lastUpdate", null);
                return ResponseEntity.ok(out);
            }

            AuthData authData = authDataOpt.get();
            boolean authenticated = authData.isAuthenticated() && authData.getToken() != null && authData.getUserId() != null;

            out.put("authenticated", authenticated);
            out.put("userId", authData.getUserId());

            if (!authenticated) {
                out.put("phase", "NOT_AUTHENTICATED");
                out.put("lastUpdate", null);
                return ResponseEntity.ok(out);
            }

            // A stored user id that is not a UUID throws here and is reported as 500.
            UUID userUUID = UUID.fromString(authData.getUserId());
            Optional<LocalSyncState> stateOpt = localSyncStateRepository.findByUserIdAndServerUrl(userUUID, validServerUrl);

            if (stateOpt.isEmpty()) {
                out.put("phase", "NO_SYNC_STATE");
                out.put("lastUpdate", null);
                return ResponseEntity.ok(out);
            }

            LocalSyncState st = stateOpt.get();
            out.put("phase", st.getLastSyncPhase());
            // lastUpdate is given as Date.toString text, while the other date fields are put into
            // the map as Date objects.
            out.put("lastUpdate", st.getLastUpdateDate() != null ? st.getLastUpdateDate().toString() : null);
            out.put("lastAttemptAt", st.getLastAttemptAt());
            out.put("lastPullOkAt", st.getLastPullOkAt());
            out.put("lastPushOkAt", st.getLastPushOkAt());
            out.put("lastErrorCode", st.getLastErrorCode());
            out.put("lastErrorMessage", st.getLastErrorMessage());
            out.put("consecutiveFailures", st.getConsecutiveFailures());
            out.put("nextRetryAt", st.getNextRetryAt());

            return ResponseEntity.ok(out);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error during status: " + e.getMessage(), "ERR_DESKTOP_SYNC_STATUS"));
        }
    }

    /**
     * Three outcomes of a detail fetch: found with a body, empty without one, or inaccessible,
     * meaning the server refused with 403 or 404, which tells the caller to keep the hierarchy
     * shell and skip child processing.
     */
    private static final class DetailedFetchResult {
        private final Optional<Map<String, Object>> body;
        private final boolean inaccessible;

        private DetailedFetchResult(Optional<Map<String, Object>> body, boolean inaccessible) {
            this.body = body;
            this.inaccessible = inaccessible;
        }

        private static DetailedFetchResult found(Map<String, Object> body) {
            return new DetailedFetchResult(Optional.of(body), false);
        }

        private static DetailedFetchResult empty() {
            return new DetailedFetchResult(Optional.empty(), false);
        }

        private static DetailedFetchResult inaccessibleResult() {
            return new DetailedFetchResult(Optional.empty(), true);
        }

        private Optional<Map<String, Object>> body() {
            return body;
        }

        private boolean inaccessible() {
            return inaccessible;
        }
    }

}
