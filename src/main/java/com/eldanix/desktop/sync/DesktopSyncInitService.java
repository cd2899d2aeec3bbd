/*
 * Bootstraps a desktop client's local store from a server's sync init snapshot. Each public entry
 * point normalizes the server URL and checks that the credentials are authenticated. It then
 * refreshes server settings, fetches the snapshot over HTTP and applies it locally without
 * change-log entries. After that it pulls the full workspace list and finally records an INIT_DONE
 * sync state for the user and URL. Applying the snapshot writes permissions, user, workspace,
 * comments and attachments in that order, collects every touched item id so ACL caches are
 * invalidated once at the end, and may queue attachment downloads and fetch favorites.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.download.DesktopDownloadPolicyService;
import com.eldanix.desktop.instance.RemoteInstanceConfigService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.dto.SyncInitResponseDTO;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.exception.DesktopSyncException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Favorite;
import com.eldanix.model.RoleType;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.payload.response.FavoriteItemResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.CommentService;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Only active under the "desktop" Spring profile; Lombok builds a constructor from the final
 * fields, so every collaborator below is constructor-injected, while the non-final flag is filled
 * by Spring after construction.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopSyncInitService {

    private static final String SEGMENT_V1 = "v1";
    private static final String SEGMENT_SYNC = "sync";

    private final AuthDataService authDataService;
    /**
     * Used here only to parse the bodies of rate-limit responses into SyncErrorResponseDTO.
     */
    private final ObjectMapper objectMapper;
    private final EntityManager entityManager;
    private final LoggingService loggingService;
    private final LocalSyncStateRepository localSyncStateRepository;
    private final LocalSyncService localSyncService;
    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final DesktopAttachmentDownloadService attachmentDownloadService;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final AccessManager accessManager;
    private final RemoteChangeApplier remoteChangeApplier;
    private final DeviceIdResolver deviceIdResolver;
    private final RestTemplate restTemplate;
    private final DesktopDownloadPolicyService downloadPolicyService;

    /**
     * Its refreshFor is called with the normalized URL and token before the init request, so
     * server-side settings are updated ahead of applying the snapshot.
     */
    private final RemoteInstanceConfigService remoteInstanceConfigService;

    /**
     * Defaults to false when the property is absent; consulted only when downloadFiles is false,
     * to decide whether attachments seen during init take the safe-docs download path.
     */
    @Value("${desktop.sync.init.auto-download-safe-docs:false}")
    private boolean initAutoDownloadSafeDocs;

    /**
     * Convenience overload that reads stored credentials for the URL and never requests full
     * attachment downloads.
     */
    public void initFromDesktop(final String serverUrl) throws DesktopSyncException {
        initFromDesktop(serverUrl, false);
    }

    /**
     * downloadFiles=true  — auto-ставит в очередь файлы всех init-вложений (может быть много).
     * downloadFiles=false — auto-ставит только "safe docs" (если включено флагом initAutoDownloadSafeDocs).
     */
    public void initFromDesktop(final String serverUrl, final boolean downloadFiles) throws DesktopSyncException {
        try {
            // Validation comes first, so a null, empty or non-http(s) URL fails before any
            // credential lookup; the normalized form is then the key for credentials, settings,
            // requests and the saved sync state.
            final String validServerUrl = validateAndNormalizeServerUrl(serverUrl);
            // Throws DesktopSyncException when nothing is stored for this URL, or the stored entry
            // lacks authentication, a token or a user id.
            final AuthData authData = getAuthenticatedAuthData(validServerUrl);

            if (authData.getServerUrl() == null || authData.getServerUrl().isBlank()) {
                authData.setServerUrl(validServerUrl);
            } else {
                try {
                    authData.setServerUrl(validateAndNormalizeServerUrl(authData.getServerUrl()));
                } catch (final Exception ignore) {
                    authData.setServerUrl(validServerUrl);
                }
            }

            // ✅ обновляем настройки сервера
            remoteInstanceConfigService.refreshFor(validServerUrl, authData.getToken());

            // Either returns a non-null body or throws; the 429 and 401 paths throw
            // RetryableSyncException, other failures arrive as a RuntimeException wrapping
            // DesktopSyncException, which the last catch below wraps again.
            final SyncInitResponseDTO initData = callInitEndpoint(validServerUrl, authData);

// Init apply must not generate new CHANGE_LOG (and must not require pending).
            remoteChangeApplier.runLocalOnly(() -> {
                try {
                    processInitData(initData, authData, downloadFiles);
                } catch (final java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // Runs after the snapshot, so listed workspaces are merged over it; it swallows its
            // own errors, so a failing workspace list never blocks the INIT_DONE state written
            // next.
            hydrateWorkspacesList(validServerUrl, authData);
            // Written last, so INIT_DONE is recorded only when fetching and applying the snapshot
            // succeeded; any earlier throw skips it.
            saveLocalSyncState(authData, validServerUrl);

            loggingService.logInfo("Desktop init complete for userId: " + authData.getUserId());
        } catch (final com.eldanix.exception.RetryableSyncException e) {
            // ✅ ВАЖНО: иначе RetryableSyncException попала бы в общий catch Exception ниже и превратилась бы
            // в DesktopSyncException, теряя code/retryAfter.
            loggingService.logInfo("[DesktopSyncInitService] init retryable: code=" + e.getCode()
                    + " retryAfterMs=" + e.getRetryAfterMs()
                    + " msg=" + safeMsg(e));
            // Rethrown unchanged so callers keep the code and delay; it must be unchecked, since
            // callInitEndpoint throws it without a throws clause.
            throw e;
        } catch (final DesktopSyncException e) {
            // Already the declared type, so it is logged and passed through without another
            // wrapper.
            loggingService.logException(e);
            throw e;
        } catch (final Exception e) {
            loggingService.logException(e);
            // Everything else, including the RuntimeException wrappers from callInitEndpoint and
            // from the apply lambda, is logged and turned into the declared checked exception.
            throw new DesktopSyncException("Error during init: " + e.getMessage(), e);
        }
    }

    /**
     * Overload for callers that already hold credentials; like the URL-only form, it does not
     * request full attachment downloads.
     */
    public void initFromDesktop(final AuthData authData, final String serverUrl) throws DesktopSyncException {
        initFromDesktop(authData, serverUrl, false);
    }

    /**
     * Same sequence as the URL-only overload, but the caller's AuthData is checked instead of
     * looked up, and that same object is used throughout: its server URL may be rewritten here,
     * and it is passed to the token refresh on a 401.
     */
    public void initFromDesktop(final AuthData authData, final String serverUrl, final boolean downloadFiles) throws DesktopSyncException {
        try {
            final String validServerUrl = validateAndNormalizeServerUrl(serverUrl);

            // Checked after URL validation, so a bad URL is reported before a missing AuthData.
            if (authData == null) {
                throw new DesktopSyncException("AuthData is null");
            }
            // Same three conditions as getAuthenticatedAuthData; a user id that is present but not
            // a UUID passes here and fails later at UUID.fromString.
            if (!authData.isAuthenticated() || authData.getToken() == null || authData.getUserId() == null) {
                throw new DesktopSyncException("Not authenticated");
            }

            // As in the other overload, a normalizable stored URL wins and an invalid one is
            // replaced by the validated argument.
            if (authData.getServerUrl() == null || authData.getServerUrl().isBlank()) {
                authData.setServerUrl(validServerUrl);
            } else {
                try {
                    authData.setServerUrl(validateAndNormalizeServerUrl(authData.getServerUrl()));
                } catch (final Exception ignore) {
                    authData.setServerUrl(validServerUrl);
                }
            }

            // ✅ обновляем настройки сервера
            remoteInstanceConfigService.refreshFor(validServerUrl, authData.getToken());

            final SyncInitResponseDTO initData = callInitEndpoint(validServerUrl, authData);

// Init apply must not generate new CHANGE_LOG (and must not require pending).
            remoteChangeApplier.runLocalOnly(() -> {
                try {
                    processInitData(initData, authData, downloadFiles);
                } catch (final java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
            hydrateWorkspacesList(validServerUrl, authData);
            saveLocalSyncState(authData, validServerUrl);

            loggingService.logInfo("Desktop init complete for userId: " + authData.getUserId());
        } catch (final com.eldanix.exception.RetryableSyncException e) {
            // ✅ см. комментарий выше: не даём завернуть в обычный DesktopSyncException
            loggingService.logInfo("[DesktopSyncInitService] init retryable: code=" + e.getCode()
                    + " retryAfterMs=" + e.getRetryAfterMs()
                    + " msg=" + safeMsg(e));
            throw e;
        } catch (final DesktopSyncException e) {
            loggingService.logException(e);
            throw e;
        } catch (final Exception e) {
            loggingService.logException(e);
            throw new DesktopSyncException("Error during init: " + e.getMessage(), e);
        }
    }

    /**
     * Builds GET {server}/v1/sync/init with userId and an optional deviceId query parameter, sends
     * bearer and device headers, and maps HTTP failures: 429 and 401 become
     * RetryableSyncException, anything else a RuntimeException wrapping DesktopSyncException. A
     * 401 triggers exactly one token refresh and one retry with rebuilt headers.
     */
    private SyncInitResponseDTO callInitEndpoint(final String validServerUrl, final AuthData authData) {
        HttpEntity<Void> request = buildRequestWithToken(authData);

        // Resolved once for the query string; buildRequestWithToken resolves it again for the
        // headers. With a resolved id the URL ends "?userId=<user>&deviceId=<uuid>"; with null,
        // only userId is sent.
        final UUID deviceUUID = deviceIdResolver.resolve(null);

        final UriComponentsBuilder initUrlBuilder = UriComponentsBuilder.fromUriString(validServerUrl)
                .pathSegment(SEGMENT_V1, SEGMENT_SYNC, "init")
                .queryParam("userId", authData.getUserId());
        if (deviceUUID != null) {
            initUrlBuilder.queryParam("deviceId", deviceUUID);
        }
        final String url = initUrlBuilder.toUriString();

        // The TooManyRequests and Unauthorized catches must stay before the general
        // HttpClientErrorException catch, since both are its subclasses; server errors are not
        // client errors and fall to the last catch.
        try {
            final ResponseEntity<SyncInitResponseDTO> response =
                    restTemplate.exchange(url, HttpMethod.GET, request, SyncInitResponseDTO.class);

            // A 2xx with no body, such as 204, also counts as failure; this DesktopSyncException
            // is raised inside the try, so the final catch below wraps it in a RuntimeException.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new DesktopSyncException("Init failed. HTTP=" + response.getStatusCode());
            }

            return response.getBody();

        } catch (final HttpClientErrorException.TooManyRequests e) {
            // ✅ Если сервер попросил подождать — поднимаем RetryableSyncException с retryAfterMs.
            String code = "RATE_LIMITED";
            // Delay order: the body's retryAfterMs if positive, else the time left until
            // blockUntilTs, else the Retry-After header in seconds, else 5000 ms. Example: body
            // retryAfterMs 0 with blockUntilTs now+12000 gives about 12000; no body and header "7"
            // gives 7000.
            Long retryAfterMs = null;
            String msg = "HTTP 429 on init";

            // 1) пытаемся вытащить тело
            try {
                // An empty or unparsable body leaves the defaults in place; parse errors are
                // swallowed so the header and the default still apply.
                final String body = e.getResponseBodyAsString();
                if (body != null && !body.isBlank()) {
                    final com.eldanix.dto.sync.SyncErrorResponseDTO dto =
                            objectMapper.readValue(body, com.eldanix.dto.sync.SyncErrorResponseDTO.class);
                    if (dto != null) {
                        // Code and message from the body replace the defaults only when non-blank,
                        // and are trimmed.
                        if (dto.getCode() != null && !dto.getCode().isBlank()) code = dto.getCode().trim();
                        if (dto.getMessage() != null && !dto.getMessage().isBlank()) msg = dto.getMessage().trim();

                        if (dto.getRetryAfterMs() != null && dto.getRetryAfterMs() > 0) {
                            retryAfterMs = dto.getRetryAfterMs();
                        } else if (dto.getBlockUntilTs() != null && dto.getBlockUntilTs() > System.currentTimeMillis()) {
                            // Only a blockUntilTs later than the current clock is used; the
                            // remaining gap in milliseconds becomes the delay.
                            retryAfterMs = dto.getBlockUntilTs() - System.currentTimeMillis();
                        }
                    }
                }
            } catch (Exception ignore) {
                // если тело не распарсили — продолжим через Retry-After / default
            }

            // 2) fallback: заголовок Retry-After
            if (retryAfterMs == null || retryAfterMs <= 0) {
                // Reached only when the body gave no positive delay.
                try {
                    final String ra = (e.getResponseHeaders() != null)
                            ? e.getResponseHeaders().getFirst(org.springframework.http.HttpHeaders.RETRY_AFTER)
                            : null;
                    if (ra != null && !ra.isBlank()) {
                        // Retry-After может быть в секундах (наиболее типичный кейс)
                        final long sec = Long.parseLong(ra.trim());
                        // Only a plain number of seconds parses; an HTTP-date or other text
                        // throws, is ignored and leads to the default. Negative seconds clamp to
                        // 0, which also falls through to the default.
                        retryAfterMs = Math.max(0L, sec * 1000L);
                    }
                } catch (Exception ignore) {}
            }

            // 3) дефолт на случай, когда сервер не дал подсказку
            if (retryAfterMs == null || retryAfterMs <= 0) {
                // Five-second fallback, so the thrown exception always carries a positive delay.
                retryAfterMs = 5000L;
            }

            // Thrown from a catch clause, so it leaves the method directly and is not caught by
            // the later catches of this same try.
            throw new com.eldanix.exception.RetryableSyncException(code, retryAfterMs, msg, e);

        } catch (final HttpClientErrorException.Unauthorized e) {
            // The retry below reads the token from the same authData object, so it differs from
            // the first attempt only if the refresh updates that object.
            try {
                authDataService.refreshToken(authData);
            } catch (final Exception refreshEx) {
                // ✅ ВАЖНО: как только не смогли освежить токен — переводим в "повторить позже"
                throw new com.eldanix.exception.RetryableSyncException(
                        "UNAUTHORIZED",
                        30_000L, // 30s backoff по умолчанию
                        "401 on init and refresh failed: " + refreshEx.getMessage(),
                        e
                );
            }

            // ✅ rebuild headers AFTER token refresh
            HttpEntity<Void> retryRequest = buildRequestWithToken(authData);

            // Single retry against the same URL with the same userId and deviceId; a second 401 is
            // not refreshed again.
            try {
                final ResponseEntity<SyncInitResponseDTO> retryResponse =
                        restTemplate.exchange(url, HttpMethod.GET, retryRequest, SyncInitResponseDTO.class);

                // As on the first attempt, a non-2xx or empty body throws inside this try and is
                // wrapped by the generic catch below.
                if (!retryResponse.getStatusCode().is2xxSuccessful() || retryResponse.getBody() == null) {
                    throw new DesktopSyncException("Init failed after refresh. HTTP=" + retryResponse.getStatusCode());
                }
                return retryResponse.getBody();

            } catch (final HttpClientErrorException.Unauthorized retryEx) {
                // ✅ повторный 401 — RetryableSyncException вместо DesktopSyncException
                throw new com.eldanix.exception.RetryableSyncException(
                        "UNAUTHORIZED",
                        30_000L,
                        "401 on init even after refresh (needs re-auth)",
                        retryEx
                );
            } catch (final HttpClientErrorException.TooManyRequests rate) {
                // ✅ как выше — 429 после refresh
                String code = "RATE_LIMITED";
                // Same delay resolution as the first 429 branch; only the default message differs.
                Long retryAfterMs = null;
                String msg = "HTTP 429 on init (after refresh)";

                try {
                    final String body = rate.getResponseBodyAsString();
                    if (body != null && !body.isBlank()) {
                        final com.eldanix.dto.sync.SyncErrorResponseDTO dto =
                                objectMapper.readValue(body, com.eldanix.dto.sync.SyncErrorResponseDTO.class);
                        if (dto != null) {
                            if (dto.getCode() != null && !dto.getCode().isBlank()) code = dto.getCode().trim();
                            if (dto.getMessage() != null && !dto.getMessage().isBlank()) msg = dto.getMessage().trim();
                            if (dto.getRetryAfterMs() != null && dto.getRetryAfterMs() > 0) {
                                retryAfterMs = dto.getRetryAfterMs();
                            } else if (dto.getBlockUntilTs() != null && dto.getBlockUntilTs() > System.currentTimeMillis()) {
                                retryAfterMs = dto.getBlockUntilTs() - System.currentTimeMillis();
                            }
                        }
                    }
                } catch (Exception ignore) {}

                if (retryAfterMs == null || retryAfterMs <= 0) {
                    try {
                        final String ra = (rate.getResponseHeaders() != null)
                                ? rate.getResponseHeaders().getFirst(org.springframework.http.HttpHeaders.RETRY_AFTER)
                                : null;
                        if (ra != null && !ra.isBlank()) {
                            final long sec = Long.parseLong(ra.trim());
                            retryAfterMs = Math.max(0L, sec * 1000L);
                        }
                    } catch (Exception ignore) {}
                }

                if (retryAfterMs == null || retryAfterMs <= 0) {
                    retryAfterMs = 5000L;
                }

                throw new com.eldanix.exception.RetryableSyncException(code, retryAfterMs, msg, rate);

            } catch (final org.springframework.web.client.HttpClientErrorException ex) {
                // Other client errors after refresh carry status and response body in the message,
                // wrapped unchecked so the caller's generic catch turns them into
                // DesktopSyncException.
                throw new RuntimeException(new DesktopSyncException(
                        "Error during init (after refresh): " + ex.getStatusCode() + " : " + ex.getResponseBodyAsString(),
                        ex
                ));
            } catch (final Exception ex) {
                throw new RuntimeException(
                        new DesktopSyncException("Error during init (after refresh): " + ex.getMessage(), ex));
            }

        } catch (final org.springframework.web.client.HttpClientErrorException e) {
            // Client errors other than 429 and 401 on the first attempt, such as 403 or 404, end
            // here with status and body in the message.
            throw new RuntimeException(new DesktopSyncException(
                    "Error during init: " + e.getStatusCode() + " : " + e.getResponseBodyAsString(),
                    e
            ));
        } catch (final Exception e) {
            // Everything else, including server errors, I/O failures and the empty-body
            // DesktopSyncException above, is wrapped unchecked.
            throw new RuntimeException(new DesktopSyncException("Error during init: " + e.getMessage(), e));
        }
    }

    /**
     * Applies the snapshot in a fixed order: permissions and groups, user, workspace with its ACL
     * and membership, comments, attachments, then ACL invalidation and favorites. Invalidation
     * runs after every ACL write, so each touched item is recalculated once.
     */
    private void processInitData(final SyncInitResponseDTO initData, final AuthData authData, final boolean downloadFiles) throws IOException {
        if (initData == null) {
            throw new IOException("SyncInitResponseDTO is null");
        }

        if (authData == null || authData.getUserId() == null) {
            throw new IOException("AuthData/userId is null");
        }

        // Throws IllegalArgumentException when the user id is not a UUID string; this happens
        // before anything is written.
        final UUID userUUID = UUID.fromString(authData.getUserId());
        // Passed with the user id to every ACL save below.
        final UUID deviceUUID = deviceIdResolver.resolve(null);

        // A set, so an item named by several permissions, roles or the workspace itself is
        // invalidated only once.
        final java.util.Set<UUID> aclTouchedItemIds = new java.util.HashSet<>();

        // server url (validated once)
        String baseServerUrl = authData.getServerUrl();
        // A stored URL that fails validation becomes null, which turns off attachment
        // auto-download and the favorites fetch while the metadata is still imported.
        if (baseServerUrl != null && !baseServerUrl.isBlank()) {
            try {
                baseServerUrl = validateAndNormalizeServerUrl(baseServerUrl);
                authData.setServerUrl(baseServerUrl);
            } catch (final Exception ignore) {
                baseServerUrl = null; // не используем невалидный URL
            }
        } else {
            baseServerUrl = null;
        }

// 1) основные сущности
        if (initData.getPermissions() != null && initData.getGroups() != null) {
            // Saved only when both lists are present; if either is missing, both are skipped.
            entityManager.savePermissionsAndGroups(initData.getPermissions(), initData.getGroups());
            collectPermissionItemIds(initData.getPermissions(), aclTouchedItemIds);
        }

        if (initData.getUser() != null) {
            entityManager.saveOrUpdateUserFromDTO(initData.getUser());
        }

        if (initData.getWorkspace() != null) {
            // The workspace is written before its nested permissions and roles, and before
            // ensureMembership, which reads the role type from the same DTO.
            entityManager.saveOrUpdateWorkspaceFromDTO(initData.getWorkspace());

            // вложенные ACL workspace
            if (initData.getWorkspace().getPermissions() != null && !initData.getWorkspace().getPermissions().isEmpty()) {
                entityManager.saveOrUpdatePermissions(initData.getWorkspace().getPermissions(), userUUID, deviceUUID);
                collectPermissionItemIds(initData.getWorkspace().getPermissions(), aclTouchedItemIds);
            }
            if (initData.getWorkspace().getRoles() != null && !initData.getWorkspace().getRoles().isEmpty()) {
                entityManager.saveOrUpdateRoles(initData.getWorkspace().getRoles(), userUUID, deviceUUID);
                collectRoleItemIds(initData.getWorkspace().getRoles(), aclTouchedItemIds);
            }

            // The workspace id is invalidated even when no ACL entry names it.
            if (initData.getWorkspace().getId() != null) {
                aclTouchedItemIds.add(initData.getWorkspace().getId());
            }

            // membership и корневая роль текущего пользователя в этом workspace
            ensureMembership(userUUID, initData.getWorkspace().getId(), initData.getWorkspace());
        }

// 2) комментарии (+ permissions/roles)
        if (initData.getComments() != null && !initData.getComments().isEmpty()) {
            initData.getComments().forEach(commentDto -> {
                // Null entries are skipped; return here only ends this lambda call, not
                // processInitData.
                if (commentDto == null) return;
                commentService.saveOrUpdateComment(commentDto);

                if (commentDto.getPermissions() != null && !commentDto.getPermissions().isEmpty()) {
                    entityManager.saveOrUpdatePermissions(commentDto.getPermissions(), userUUID, deviceUUID);
                    collectPermissionItemIds(commentDto.getPermissions(), aclTouchedItemIds);
                }
                if (commentDto.getRoles() != null && !commentDto.getRoles().isEmpty()) {
                    entityManager.saveOrUpdateRoles(commentDto.getRoles(), userUUID, deviceUUID);
                    collectRoleItemIds(commentDto.getRoles(), aclTouchedItemIds);
                }
            });
        }

// 3) вложения (+ permissions/roles) + авто-полная выкачка файлов (если downloadFiles=true)
        if (initData.getAttachments() != null && !initData.getAttachments().isEmpty()) {
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned baseServerUrl.
            final String finalBaseServerUrl = baseServerUrl;

            initData.getAttachments().forEach(attachmentDto -> {
                if (attachmentDto == null) return;

                // metadata
                attachmentService.saveOrUpdateAttachment(attachmentDto, userUUID);

                // ACL
                if (attachmentDto.getPermissions() != null && !attachmentDto.getPermissions().isEmpty()) {
                    entityManager.saveOrUpdatePermissions(attachmentDto.getPermissions(), userUUID, deviceUUID);
                    collectPermissionItemIds(attachmentDto.getPermissions(), aclTouchedItemIds);
                }
                if (attachmentDto.getRoles() != null && !attachmentDto.getRoles().isEmpty()) {
                    entityManager.saveOrUpdateRoles(attachmentDto.getRoles(), userUUID, deviceUUID);
                    collectRoleItemIds(attachmentDto.getRoles(), aclTouchedItemIds);
                }

                // auto-download rules
                if (finalBaseServerUrl != null && attachmentDto.getId() != null) {
                    // Runs only with a usable server URL and attachment id; the name hint prefers
                    // fileName over originalFileName and is null when both are absent.
                    try {
                        final String fallback = (attachmentDto.getFileName() != null)
                                ? attachmentDto.getFileName()
                                : attachmentDto.getOriginalFileName();

                        // downloadFiles takes precedence: when true, every attachment takes the
                        // full-download path and the safe-docs flag is not consulted; when both
                        // are false, nothing is queued.
                        if (downloadFiles) {
                            // Desktop: авто-выкачка всех
                            downloadPolicyService.onAttachmentSeenInInitDownloadFiles(finalBaseServerUrl, attachmentDto.getId(), fallback);
                        } else if (initAutoDownloadSafeDocs) {
                            downloadPolicyService.onAttachmentSeenInInitAutoDocsSafe(finalBaseServerUrl, attachmentDto.getId(), fallback);
                        }
                    } catch (final Exception ignore) {
                        // init не должен падать из-за скачивания
                    }
                }
            });
        }

// 3.1) сброс ACL-кэшей/очереди recalc после init
        invalidateAclCachesAndEnqueueRecalc(aclTouchedItemIds);

        // 4) избранное
        if (baseServerUrl != null && initData.getWorkspace() != null && initData.getWorkspace().getId() != null) {
            // Favorites need the workspace id from the snapshot and a usable URL; headers are
            // rebuilt here so they carry the current token and device id.
            fetchAndSaveFavoritesIfNeeded(
                    baseServerUrl,
                    initData.getWorkspace().getId(),
                    buildRequestWithToken(authData),
                    userUUID,
                    deviceUUID
            );
        }
    }

    /**
     * Calls onInheritFlagsChanged once per distinct id; an empty set returns without logging.
     * Example: permission items A and B plus workspace W give three calls and "touchedItems=3".
     */
    private void invalidateAclCachesAndEnqueueRecalc(final Set<UUID> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) return;

        for (final UUID itemId : itemIds) {
            if (itemId == null) continue;
            accessManager.onInheritFlagsChanged(itemId);
        }

        loggingService.logInfo("ACL invalidation after init: touchedItems=" + itemIds.size());
    }

    /**
     * Adds each non-null workspaceItemId to out, ignoring a null list and null entries; out must
     * be non-null and mutable.
     */
    private static void collectPermissionItemIds(final Iterable<PermissionDTO> permissions, final Set<UUID> out) {
        if (permissions == null) return;
        for (final PermissionDTO p : permissions) {
            if (p != null && p.getWorkspaceItemId() != null) {
                out.add(p.getWorkspaceItemId());
            }
        }
    }

    /**
     * Same rule as collectPermissionItemIds, applied to roles.
     */
    private static void collectRoleItemIds(final Iterable<RoleDTO> roles, final Set<UUID> out) {
        if (roles == null) return;
        for (final RoleDTO r : roles) {
            if (r != null && r.getWorkspaceItemId() != null) {
                out.add(r.getWorkspaceItemId());
            }
        }
    }

    /**
     * Источник правды для списка — GET /v1/workspaces.
     * Метод best-effort: ошибки логируем и НЕ валим init.
     */
    private void hydrateWorkspacesList(final String serverUrl, final AuthData authData) {
        // Any failure, including a non-UUID user id or a failed request, is caught at the end and
        // logged; the method never throws.
        try {
            final UUID userUUID = UUID.fromString(authData.getUserId());
            final HttpEntity<Void> request = buildRequestWithToken(authData);

            final String url = UriComponentsBuilder
                    .fromUriString(serverUrl)
                    .pathSegment(SEGMENT_V1, "workspaces")
                    .toUriString();

            // Each entry's id, name and icon are all that is copied into the local workspace.
            final ResponseEntity<com.eldanix.payload.response.MinimalWorkspaceResponse[]> response =
                    restTemplate.exchange(url, HttpMethod.GET, request,
                            com.eldanix.payload.response.MinimalWorkspaceResponse[].class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                loggingService.logInfo("[init] hydrateWorkspacesList: non-2xx or empty body, status="
                        + response.getStatusCode());
                return;
            }

            int saved = 0;
            for (final com.eldanix.payload.response.MinimalWorkspaceResponse ws : response.getBody()) {
                // Entries without an id are skipped without a log line and are not counted.
                if (ws.getWorkspaceId() == null || ws.getWorkspaceId().isBlank()) continue;
                try {
                    // A malformed id throws here and is logged by the per-item catch, so the
                    // remaining workspaces are still processed.
                    final UUID wsId = UUID.fromString(ws.getWorkspaceId());

                    final WorkspaceDTO dto = new WorkspaceDTO();
                    dto.setId(wsId);
                    dto.setName(ws.getWorkspaceName());
                    dto.setIcon(ws.getWorkspaceIcon());
                    // Built as a root workspace whose own id serves as rootId, with both
                    // timestamps set to the current time on every init.
                    dto.setType("WORKSPACE");
                    dto.setRootId(wsId);
                    final java.util.Date now = new java.util.Date();
                    dto.setCreatedAt(now);
                    dto.setUpdatedAt(now);

                    entityManager.saveOrUpdateWorkspaceFromDTO(dto);
                    // The DTO built here has no roles, so only a missing or deleted membership is
                    // written here, with the default role type.
                    if (membershipRepository.findFirstByUserIdAndWorkspaceId(userUUID, wsId)
                            .filter(m -> !m.isDeleted()).isEmpty()) {
                        ensureMembership(userUUID, wsId, dto);
                    }
                    // Counts workspaces saved, whether or not a membership was written.
                    saved++;
                } catch (final Exception e) {
                    loggingService.logInfo("[init] hydrateWorkspacesList: skip workspace=" + ws.getWorkspaceId() + " err=" + e.getMessage());
                }
            }

            loggingService.logInfo("[init] hydrateWorkspacesList: saved " + saved + " workspaces");
        } catch (final Exception e) {
            loggingService.logInfo("[init] hydrateWorkspacesList failed (non-fatal): " + e.getMessage());
        }
    }

    /**
     * Upserts the user's membership for a workspace, then its root role. An existing row is reused
     * even if deleted, and is undeleted; a new one gets a random id, createdAt now and version 0.
     * The role type is the first non-deleted role in wsDto for this user with a non-blank type,
     * else RoleType.mG. Example: roles [deleted X for user, Y for another user, Z for user] yield
     * Z.
     */
    void ensureMembership(final UUID userId, final UUID wsId, final WorkspaceItemDTO wsDto) {
        final java.util.Optional<UserWorkspaceMembership> opt =
                membershipRepository.findFirstByUserIdAndWorkspaceId(userId, wsId);

        final UserWorkspaceMembership m = opt.orElseGet(() -> {
            final UserWorkspaceMembership nm = new UserWorkspaceMembership();
            nm.setId(java.util.UUID.randomUUID());
            nm.setUserId(userId);
            nm.setWorkspaceId(wsId);
            nm.setCreatedAt(new java.util.Date());
            nm.setVersion(0L);
            return nm;
        });

        // roleType берём из roles в init payload (если они там пришли)
        String roleType = com.eldanix.model.RoleType.mG.name();
        if (wsDto != null && wsDto.getRoles() != null) {
            roleType = wsDto.getRoles().stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(r -> !r.isDeleted())
                    .filter(r -> userId.equals(r.getUserId()))
                    .map(RoleDTO::getRoleType)
                    .filter(rt -> rt != null && !rt.isBlank())
                    .findFirst()
                    .orElse(roleType);
        }

        m.setRoleType(roleType);
        m.setDeleted(false);
        m.setUpdatedAt(new java.util.Date());
        membershipRepository.save(m);

        // Runs after the membership is saved; its own failures are only logged, so a role problem
        // never undoes the membership write.
        ensureWorkspaceRootRole(userId, wsId, roleType);
    }

    /**
     * Invokes createRole on the workspace item itself on every call, with null as the third
     * argument, inside withLocalOnly, so the write adds no change-log entry; any exception is only
     * logged.
     */
    private void ensureWorkspaceRootRole(final UUID userId, final UUID wsId, final String roleType) {
        if (userId == null || wsId == null) return;

        try {
            final RoleType resolvedRoleType = parseRoleTypeOrGuest(roleType);
            final UUID deviceId = deviceIdResolver.resolve(null);
            ChangeLogService.withLocalOnly(() -> accessManager.createRole(wsId, userId, null, resolvedRoleType, deviceId));
        } catch (final Exception e) {
            loggingService.logInfo("[init] ensureWorkspaceRootRole failed workspace=" + wsId + " user=" + userId + " err=" + e.getMessage());
        }
    }

    /**
     * Null or blank input, and names that match no constant, give RoleType.mG; surrounding
     * whitespace is trimmed, and the exact constant name is then matched case-sensitively.
     */
    private RoleType parseRoleTypeOrGuest(final String roleType) {
        if (roleType == null || roleType.isBlank()) {
            return RoleType.mG;
        }

        try {
            return RoleType.valueOf(roleType.trim());
        } catch (final Exception ignore) {
            return RoleType.mG;
        }
    }

    /**
     * Upserts one row per user and normalized URL, so the same user on another server URL gets a
     * separate row. orElse evaluates its argument eagerly, so a new LocalSyncState is constructed
     * even when a row is found, and is then discarded.
     */
    private void saveLocalSyncState(final AuthData authData, final String validServerUrl) {
        final UUID userUUID = UUID.fromString(authData.getUserId());
        final LocalSyncState syncState = localSyncStateRepository
                .findByUserIdAndServerUrl(userUUID, validServerUrl)
                .orElse(new LocalSyncState());

        syncState.setUserId(userUUID);
        syncState.setServerUrl(validServerUrl);
        syncState.setLastSyncPhase("INIT_DONE");
        // Timestamp of the last completed init, recorded after all other steps.
        syncState.setLastUpdateDate(new Date());
        localSyncStateRepository.save(syncState);
    }

    /**
     * Adds the token as an Authorization Bearer header and, when a device id resolves, sends it
     * under two header names with the same value; a failing resolver is logged and the request
     * goes out without device headers.
     */
    private HttpEntity<Void> buildRequestWithToken(final AuthData authData) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(authData.getToken());

        try {
            final UUID deviceId = deviceIdResolver.resolve(null);
            if (deviceId != null) {
                headers.set("X-Device-Id", deviceId.toString());
                headers.set("X-Layers-Device-Id", deviceId.toString());
            }
        } catch (final Exception e) {
            loggingService.logException(e);
        }
        return new HttpEntity<>(headers);
    }

    /**
     * Looks up stored credentials by server URL; fails when none exist, or the entry is not
     * authenticated or lacks a token or user id, and fills a blank stored URL with the lookup URL.
     */
    private AuthData getAuthenticatedAuthData(final String serverUrl) throws DesktopSyncException {
        final Optional<AuthData> authDataOpt = authDataService.getAuthData(serverUrl);
        if (authDataOpt.isEmpty()) {
            throw new DesktopSyncException("No auth data found");
        }
        final AuthData authData = authDataOpt.get();
        if (!authData.isAuthenticated() || authData.getToken() == null || authData.getUserId() == null) {
            throw new DesktopSyncException("Not authenticated");
        }
        if (authData.getServerUrl() == null || authData.getServerUrl().isBlank()) {
            authData.setServerUrl(serverUrl);
        }
        return authData;
    }

    private String validateAndNormalizeServerUrl(final String rawUrl) throws DesktopSyncException {
        if (rawUrl == null || rawUrl.isEmpty()) {
            throw new DesktopSyncException("serverUrl is empty");
        }
        if (!(rawUrl.startsWith("http://") || rawUrl.startsWith("https://"))) {
            throw new DesktopSyncException("Invalid serverUrl scheme (must start with http:// or https://)");
        }
        try {
            final UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(rawUrl);
            return builder.build().toUriString();
        } catch (final IllegalArgumentException ex) {
            throw new DesktopSyncException("Invalid serverUrl: " + ex.getMessage());
        }
    }

    /**
     * Downloads one workspace's favorites and stores them locally using the caller's request
     * entity, whose headers decide authorization; any failure is logged and never stops init.
     */
    private void fetchAndSaveFavoritesIfNeeded(final String serverUrl,
                                               final UUID workspaceId,
                                               final HttpEntity<?> request,
                                               final UUID userId,
                                               final UUID deviceId) {
        try {
            final String validServerUrl = validateAndNormalizeServerUrl(serverUrl);

            final String url = UriComponentsBuilder
                    .fromUriString(validServerUrl)
                    .pathSegment(SEGMENT_V1, "favorites", "workspace", workspaceId.toString())
                    .toUriString();

            final ResponseEntity<FavoriteItemResponse[]> favResp =
                    restTemplate.exchange(url, HttpMethod.GET, request, FavoriteItemResponse[].class);

            // A non-2xx status or empty body returns without any log line.
            if (!favResp.getStatusCode().is2xxSuccessful() || favResp.getBody() == null) {
                return;
            }

            // сохраняем избранное локально, без записи в CHANGE_LOG
            ChangeLogService.withLocalOnly(() -> {
                for (final FavoriteItemResponse favRespObj : favResp.getBody()) {
                    // Entries without workspaceItemId are skipped. Missing fields default: the id
                    // to a random UUID, workspaceId to the requested workspace, the timestamps to
                    // now and the version to 0; the deleted flag is copied as is, so deleted
                    // favorites are stored with it set.
                    if (favRespObj != null && favRespObj.getWorkspaceItemId() != null) {
                        final Favorite fav = new Favorite();
                        fav.setId(favRespObj.getId() != null ? favRespObj.getId() : UUID.randomUUID());
                        fav.setUserId(userId);
                        fav.setWorkspaceId(favRespObj.getWorkspaceId() != null ? favRespObj.getWorkspaceId() : workspaceId);
                        fav.setWorkspaceItemId(favRespObj.getWorkspaceItemId());
                        fav.setDeleted(favRespObj.isDeleted());
                        fav.setCreatedAt(favRespObj.getCreatedAt() != null ? favRespObj.getCreatedAt() : new java.util.Date());
                        fav.setUpdatedAt(favRespObj.getUpdated() != null ? favRespObj.getUpdated() : new java.util.Date());
                        fav.setVersion(favRespObj.getVersion() != null ? favRespObj.getVersion().longValue() : 0L);
                        entityManager.saveOrUpdateFavorite(fav, userId, deviceId);
                    }
                }
            });
            loggingService.logInfo("Favorites fetched and saved for workspace: " + workspaceId);
        } catch (final Exception e) {
            loggingService.logException(e);
            loggingService.logInfo("Failed to fetch favorites for workspace: " + workspaceId);
        }
    }

    /**
     * Text for log lines: uses toString when there is no message, keeps only the first 240
     * characters, and gives an empty string for null.
     */
    private static String safeMsg(final Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        if (m == null) m = t.toString();
        if (m.length() > 240) m = m.substring(0, 240);
        return m;
    }
}
