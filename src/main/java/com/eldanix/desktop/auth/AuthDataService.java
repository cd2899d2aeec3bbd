/*
 * Logs the desktop client in to remote servers, copies the remote user and workspaces into the
 * local database, and keeps tokens in auth_data rows. A password login goes through
 * authenticateAndSave, which retries authenticateAndSaveOnce. That method validates the URL, posts
 * to /v1/login and calls /v1/me twice. It then resolves local email clashes, upserts the user,
 * mirrors workspaces, saves the auth row, caches it and refreshes the remote instance
 * configuration. The shared state is one atomic reference holding a detached copy of the active
 * authenticated row, and every getter hands out a further copy. Server URLs are compared after
 * trimming and stripping trailing slashes, and row lookups also try the slash-suffixed form. Token
 * upkeep (refresh, logout, failure marking, deletion) updates the rows and clears the cache only
 * when it points at the same server.
 */
package com.eldanix.desktop.auth;

import com.eldanix.config.ExternalConfig;
import com.eldanix.desktop.instance.RemoteInstanceConfigService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.desktop.model.DesktopWorkspaceSyncStateRepository;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.payload.request.LoginRequest;
import com.eldanix.payload.response.LoginResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.UserPrincipal;

import jakarta.annotation.PostConstruct;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Desktop-profile authentication data service.
 *
 * <p>Guarded by {@code @Profile("desktop")} — only loaded when the desktop profile is active.</p>
 */
@Service
@Profile("desktop")
public class AuthDataService {
    /**
     * Holds the auth_data rows, looked up here by server URL (bare and with one trailing slash),
     * by user id, or all at once.
     */
    private final AuthDataRepository authDataRepository;
    /**
     * Built by createDesktopAuthRestTemplate rather than taken from the injected bean; every HTTP
     * call in this class goes through it.
     */
    private final RestTemplate restTemplate;
    private final ExternalConfig externalConfig;
    private final PasswordEncoder passwordEncoder;
    private final UserRepository userRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    /**
     * The project's own repository type from com.eldanix.repository; here it only stores the
     * workspaces mirrored from the /v1/me response.
     */
    private final EntityManager entityManager;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Resolved lazily with getIfAvailable inside deleteAuthData, so deletion still works when no
     * such repository bean exists; the cleanup step is then skipped.
     */
    private final ObjectProvider<LocalSyncStateRepository> localSyncStateRepoProvider;
    private final ObjectProvider<DesktopWorkspaceSyncStateRepository> workspaceSyncStateRepoProvider;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Checks and normalizes user-entered URLs before any login request; its
     * IllegalArgumentException is turned into URISyntaxException by validateServerUrl.
     */
    private final DesktopServerUrlPolicyService serverUrlPolicy;
    /**
     * Refreshed only at the end of a successful password login, after the auth row is saved and
     * cached.
     */
    private final RemoteInstanceConfigService remoteInstanceConfigService;
    /**
     * Active session cache. It only ever holds a copy made by copyAuthData of an authenticated
     * row, or null. Only rememberAuthenticatedAuthData sets it to a row and only
     * clearAuthenticatedAuthDataForServer resets it, so callers never get the cached object
     * itself.
     */
    private final AtomicReference<AuthData> activeAuthenticatedAuthData = new AtomicReference<>();

    /**
     * Only stores references; no I/O happens here, and the RestTemplate argument is ignored in
     * favour of the dedicated one.
     */
    @Autowired
    public AuthDataService(AuthDataRepository authDataRepository, RestTemplate restTemplate,
                           ExternalConfig externalConfig, PasswordEncoder passwordEncoder,
                           UserRepository userRepository, UserWorkspaceMembershipRepository membershipRepository,
                           EntityManager entityManager, LoggingService loggingService, DeviceIdResolver deviceIdResolver,
                           ObjectProvider<LocalSyncStateRepository> localSyncStateRepoProvider,
                           ObjectProvider<DesktopWorkspaceSyncStateRepository> workspaceSyncStateRepoProvider,
                           ApplicationEventPublisher eventPublisher,
                           DesktopServerUrlPolicyService serverUrlPolicy,
                           RemoteInstanceConfigService remoteInstanceConfigService) {
        this.authDataRepository = authDataRepository;
        // Desktop auth uses its own RestTemplate with dedicated timeouts; the injected one is not used.
        this.restTemplate = createDesktopAuthRestTemplate();
        this.externalConfig = externalConfig;
        this.passwordEncoder = passwordEncoder;
        this.userRepository = userRepository;
        this.membershipRepository = membershipRepository;
        this.entityManager = entityManager;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.localSyncStateRepoProvider = localSyncStateRepoProvider;
        this.workspaceSyncStateRepoProvider = workspaceSyncStateRepoProvider;
        this.eventPublisher = eventPublisher;
        this.serverUrlPolicy = serverUrlPolicy;
        this.remoteInstanceConfigService = remoteInstanceConfigService;
    }

    /**
     * Clears any password values stored in the local AuthData table.
     */
    @PostConstruct
    public void scrubStoredPasswords() {
        // Runs once after construction. Null rows and blank passwords are skipped, and saveAll
        // runs only when at least one row changed. For example, three rows with one stored
        // password lead to a single saveAll of all three. Any exception is logged and swallowed so
        // startup continues.
        try {
            boolean changed = false;
            List<AuthData> all = authDataRepository.findAll();
            for (AuthData authData : all) {
                if (authData != null && authData.getPassword() != null && !authData.getPassword().isBlank()) {
                    authData.setPassword("");
                    changed = true;
                }
            }
            if (changed) {
                authDataRepository.saveAll(all);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Authenticates with the remote server, persists tokens, mirrors the user locally, and
     * returns the saved {@link AuthData}. Retries on SQLite lock contention and on transient
     * connectivity failures.
     */
    public AuthData authenticateAndSave(String serverUrl, String login, String password) {
        // The attempt counter is shared by both retry kinds, and the SQLite-busy check runs first.
        // A busy failure is retried while attempts < 5, sleeping 150, 300, 450 and 600 ms, so the
        // fifth failure is thrown. A transport failure is retried while attempts < 3, sleeping 500
        // then 1000 ms, so the third call's failure is thrown. Any other failure, such as rejected
        // credentials, is thrown on the first attempt. All failures arrive here as
        // AuthenticationFailedException because authenticateAndSaveOnce wraps everything.
        int attempts = 0;
        while (true) {
            try {
                return authenticateAndSaveOnce(serverUrl, login, password);
            } catch (AuthenticationFailedException e) {
                attempts++;
                if (isSqliteBusy(e) && attempts < 5) {
                    long sleepMs = 150L * attempts;
                    loggingService.logInfo("Desktop auth local SQLite is busy; retrying local auth persistence"
                            + " attempt=" + attempts + " sleepMs=" + sleepMs);
                    sleepQuietly(sleepMs);
                    continue;
                }
                // Only transport failures are retried; authentication errors are rethrown.
                if (isTransientRemoteAccess(e) && attempts < 3) {
                    long sleepMs = 500L * attempts;
                    loggingService.logInfo("Desktop auth remote server is temporarily unreachable; retrying"
                            + " attempt=" + attempts + " sleepMs=" + sleepMs + " reason=" + rootCauseMessage(e));
                    sleepQuietly(sleepMs);
                    continue;
                }
                if (isTransientRemoteAccess(e)) {
                    loggingService.logInfo("Desktop auth remote server remained unreachable after attempts="
                            + attempts + " reason=" + rootCauseMessage(e));
                }
                throw e;
            }
        }
    }

    /**
     * One full login pass. Every exception is converted to AuthenticationFailedException with the
     * original as cause, which lets the retry loop inspect the cause chain. Nothing is written to
     * auth_data until the user and workspaces are stored.
     */
    private AuthData authenticateAndSaveOnce(String serverUrl, String login, String password) {
        try {
            // A URL rejected by the policy becomes URISyntaxException, which the catch below wraps
            // as a non-transient failure, so it is never retried.
            String safeBaseUrl = validateServerUrl(serverUrl);
            // Stripping trailing slashes keeps the endpoint free of double slashes: a base of
            // "srv/app/" yields "srv/app/v1/login".
            String normalizedServerUrl = normalizeServerUrl(safeBaseUrl);
            String authEndpoint = normalizedServerUrl + "/v1/login";

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            LoginRequest loginRequest = new LoginRequest(login, password);
            HttpEntity<LoginRequest> request = new HttpEntity<>(loginRequest, headers);

            // With RestTemplate's default error handler, 4xx and 5xx replies arrive as exceptions
            // rather than responses. They are not in the transient list, so a wrong password is
            // not retried.
            ResponseEntity<LoginResponse> response = restTemplate.postForEntity(authEndpoint, request, LoginResponse.class);

            // Only exactly 200 with a body counts as success; for instance a 204 reply is treated
            // as a failed login.
            if (response.getStatusCode() != HttpStatus.OK || response.getBody() == null) {
                throw new AuthenticationFailedException("Authentication failed: " + response.getStatusCode());
            }

            String token = response.getBody().getToken();
            String issuedRefreshToken = response.getBody().getRefreshToken();
            // fetchUserId and fetchUserDetails each issue their own GET /v1/me, so a login makes
            // two identical requests. UUID.fromString throws on a non-UUID id before anything
            // local has been written.
            String userIdStr = fetchUserId(normalizedServerUrl, token);
            UUID serverUserId = UUID.fromString(userIdStr);

            // Rows may be stored with or without one trailing slash, so both forms are tried; the
            // slash form is checked only if the bare form is missing.
            Optional<AuthData> existingAuthData = authDataRepository.findByServerUrl(normalizedServerUrl);
            if (existingAuthData.isEmpty()) {
                existingAuthData = authDataRepository.findByServerUrl(normalizedServerUrl + "/");
            }

            // The found or new row is rewritten with the normalized URL, so a row stored as "x/"
            // is saved back as "x". The password is always blanked. A previously stored refresh
            // token survives when the server issues none.
            AuthData authData = existingAuthData.orElseGet(() -> new AuthData(normalizedServerUrl, login, "", token));
            authData.setServerUrl(normalizedServerUrl);
            authData.setLogin(login);
            authData.setPassword("");
            authData.setToken(token);
            if (issuedRefreshToken != null && !issuedRefreshToken.isBlank()) {
                authData.setRefreshToken(issuedRefreshToken);
            }
            authData.setAuthenticated(true);
            authData.setUserId(userIdStr);
            // The mode switch happens before the user is written, so it is already set if a later
            // step fails.
            externalConfig.setMode("server");

            // Fetch user details from /v1/me endpoint
            Map<String, Object> userDetails = fetchUserDetails(normalizedServerUrl, token);

            // These are direct casts, so a non-String name, email or lang, or a non-Boolean
            // darkMode, throws ClassCastException and fails the login. activeWorkspaceId goes
            // through asString and merely becomes null instead.
            String name = (String) userDetails.get("name");
            String email = (String) userDetails.get("email");
            String lang = (String) userDetails.get("lang");
            Boolean darkMode = (Boolean) userDetails.get("darkMode");
            String activeWorkspaceId = asString(userDetails.get("activeWorkspaceId"));

            String profilePictureUrl = null;
            Object profilePicObj = userDetails.get("profilePicture");
            // Here only a map with a "url" entry is read; a plain string picture leaves the URL
            // null, unlike in saveServerTokenAuth.
            if (profilePicObj instanceof Map<?, ?> mapPic) {
                profilePictureUrl = (String) mapPic.get("url");
            }

            // Get or generate device ID
            UUID deviceId = deviceIdResolver.resolve(null);
            // Without a resolved device id a random one is used, so the stored device id can
            // change from one login to the next.
            if (deviceId == null) {
                deviceId = UUID.randomUUID();
            }

            // The local desktop DB can already contain a user with the same email but a different id.
            // That row is deleted and reinserted under its own id with a synthetic email, so the
            // server user can take the real email.
            Optional<User> collisionByEmail = email == null || email.isBlank()
                    ? Optional.empty()
                    : userRepository.findByEmail(email);
            // A blank or null email never triggers the collision path.
            if (collisionByEmail.isPresent()) {
                User u = collisionByEmail.get();
                // Only a row whose id differs from the server id is moved aside; a row with the
                // same id is handled later by the needsRecreate check. createdAt is not among the
                // preserved fields and is reset on reinsert.
                if (u.getId() != null && !u.getId().equals(serverUserId)) {
                    // Preserve fields from the existing local user before it is deleted.
                    UUID preservedId          = u.getId();
                    String preservedName      = u.getName();
                    String preservedPassword  = u.getPassword();
                    boolean preservedDark     = u.isDarkMode();
                    String preservedPicture   = u.getProfilePictureUrl();
                    String preservedLang      = u.getLang();
                    UUID preservedDeviceId    = u.getDeviceId();

                    // The synthetic email carries the other server's host, or the preserved id if no
                    // host is known, so it stays unique per user.
                    String otherServerHost = guessAuthDataServerHost(preservedId);

                    String syntheticEmail = email + "@@" + (otherServerHost != null ? otherServerHost : preservedId);
                    loggingService.logInfo("Desktop user collision by email. email=" + email
                            + " localId=" + preservedId
                            + " serverId=" + serverUserId
                            + " -> preserving other-server user via delete+reinsert with synthetic email '"
                            + syntheticEmail + "'");

                    // Delete the local row and re-insert it under its original id with the synthetic
                    // email. If that fails, fall back to a plain delete.
                    try {
                        // The flush forces the DELETE to the database before the INSERT with the
                        // same id, so the reinsert does not meet the old row in the same flush.
                        userRepository.delete(u);
                        userRepository.flush();
                        User reinserted = new User();
                        reinserted.setId(preservedId);
                        reinserted.setEmail(syntheticEmail);
                        reinserted.setName(preservedName);
                        reinserted.setPassword(preservedPassword);
                        reinserted.setDarkMode(preservedDark);
                        reinserted.setProfilePictureUrl(preservedPicture);
                        reinserted.setLang(preservedLang);
                        reinserted.setDeviceId(preservedDeviceId);
                        reinserted.setCreatedAt(new Date());
                        reinserted.setUpdatedAt(new Date());
                        reinserted.setDeleted(false);
                        userRepository.saveAndFlush(reinserted);
                    } catch (Exception e) {
                        loggingService.logInfo("Desktop user collision: failed to reinsert with"
                                + " synthetic email (" + e.getClass().getSimpleName() + ")."
                                + " Falling back to plain delete for id=" + preservedId);
                        // In the fallback the old row is removed for good, without a flush; a
                        // failure here is swallowed and the login goes on.
                        try {
                            userRepository.delete(u);
                        } catch (Exception e2) {
                            // Ignored; authentication continues.
                        }
                    }
                }
            }

            // This lookup runs after any collision handling, so a row found here has the server id
            // and may still carry an older email.
            Optional<User> existingUser = userRepository.findById(serverUserId);
            boolean isNew = existingUser.isEmpty();
            User user = existingUser.orElseGet(User::new);
            // A row with the server id but a different email is deleted and recreated with the
            // server's email.
            boolean needsRecreate = !isNew
                    && email != null
                    && !email.equalsIgnoreCase(user.getEmail());
            // The email comparison ignores case, so "A@x" against "a@x" keeps the row, although
            // setEmail below still writes the server's casing. A null server email never causes a
            // recreate. A recreated user starts empty, so fields not set below, such as an older
            // activeWorkspaceId, are lost.
            if (needsRecreate) {
                loggingService.logInfo("Desktop auth: user " + serverUserId
                        + " has stale email '" + user.getEmail()
                        + "' → deleting and recreating with real email '" + email + "'");
                userRepository.delete(user);
                userRepository.flush();
                user = new User();
                isNew = true;
            }
            // The id is assigned explicitly so the local row key always equals the server's user
            // id.
            user.setId(serverUserId);
            // Creation timestamp is set explicitly for new users or when missing.
            if (isNew) {
                user.setCreatedAt(new Date());
            } else if (user.getCreatedAt() == null) {
                user.setCreatedAt(new Date());
            }
            user.setDeviceId(deviceId);
            user.setName(name);
            user.setEmail(email);
            // The stored value is a fresh encoding of the password used for this login; the plain
            // text is never put on the User.
            user.setPassword(passwordEncoder.encode(password));
            // A null darkMode becomes false and a null lang becomes "en". A blank
            // activeWorkspaceId leaves the previous value untouched.
            user.setDarkMode(darkMode != null && darkMode);
            user.setProfilePictureUrl(profilePictureUrl);
            user.setLang(lang != null ? lang : "en");
            if (activeWorkspaceId != null && !activeWorkspaceId.isBlank()) {
                user.setActiveWorkspaceId(activeWorkspaceId);
            }
            user.setUpdatedAt(new Date());
            user.setDeleted(false);
            // On a constraint violation the row is reloaded by id and updated. If no row with that
            // id exists, the original exception is rethrown. This path does not set
            // activeWorkspaceId or createdAt.
            try {
                userRepository.save(user);
            } catch (DataIntegrityViolationException dup) {
                // On a constraint violation, reload the row by id and update it instead.
                var existing = userRepository.findById(serverUserId).orElseThrow(() -> dup);
                existing.setDeviceId(deviceId);
                existing.setName(name);
                existing.setEmail(email);
                existing.setPassword(passwordEncoder.encode(password));
                existing.setDarkMode(darkMode != null && darkMode);
                existing.setProfilePictureUrl(profilePictureUrl);
                existing.setLang(lang != null ? lang : "en");
                existing.setUpdatedAt(new Date());
                existing.setDeleted(false);
                userRepository.save(existing);
            }

            // Runs after the user is saved; failures of single workspaces are logged inside and do
            // not abort the login.
            mirrorWorkspacesFromUserProfile(normalizedServerUrl, serverUserId, userDetails);

            // The saved entity is cached as a copy before the remote instance configuration
            // refresh, so the active session is already in place when that refresh runs.
            AuthData saved = authDataRepository.save(authData);
            rememberAuthenticatedAuthData(saved);
            // Refresh the remote instance configuration after the auth data has been saved.
            remoteInstanceConfigService.refreshFor(normalizedServerUrl, token);
            return saved;
        } catch (Exception e) {
            // Transport failures are logged briefly and keep the original as cause so the retry
            // loop recognises them. Everything else is logged with its stack trace and carries its
            // message in the new exception.
            if (isTransientRemoteAccess(e)) {
                loggingService.logInfo("Desktop auth remote access failed: " + rootCauseMessage(e));
                throw new AuthenticationFailedException("Remote authentication unavailable", e);
            }
            loggingService.logException(e);
            throw new AuthenticationFailedException("Error during authentication: " + e.getMessage(), e);
        }
    }

    // Inspects the full cause chain, since the SQLite error is usually wrapped.
    private static boolean isSqliteBusy(Throwable t) {
        // Walks the whole cause chain and matches either phrase case-insensitively. For example, a
        // Spring exception wrapping one whose message contains "database is locked" returns true.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("sqlite_busy") || lower.contains("database is locked")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Network / DNS / socket-level failures anywhere in the cause chain count as transient.
    private static boolean isTransientRemoteAccess(Throwable t) {
        // Only these network-level types count; ResourceAccessException is Spring's wrapper for
        // I/O errors. HTTP status errors such as a 401 are not listed and are never retried.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (cur instanceof ResourceAccessException
                    || cur instanceof UnknownHostException
                    || cur instanceof ConnectException
                    || cur instanceof NoRouteToHostException
                    || cur instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows getCause to the last throwable and renders it as "SimpleName: message", or just the
     * class name when the message is null.
     */
    private static String rootCauseMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Unlike a cast, a number, map or null becomes null here instead of throwing.
     */
    private static String asString(Object value) {
        return value instanceof String string ? string : null;
    }

    /**
     * Restores the interrupt flag after an interrupted sleep instead of propagating
     * InterruptedException.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 10-second connect and 45-second read timeouts apply to every login, refresh and /v1/me call
     * made by this class.
     */
    private static RestTemplate createDesktopAuthRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10_000);
        factory.setReadTimeout(45_000);
        return new RestTemplate(factory);
    }

    /**
     * Also used by isTokenStillValid as a liveness check for a stored token. It requires a 2xx
     * reply whose "id" is a JSON string. A numeric or missing id throws MissingIdFieldException. A
     * 4xx is logged with its response body and rethrown unchanged.
     */
    private String fetchUserId(String serverUrl, String token) {
        try {
            // Normalizing is idempotent, so callers that already normalized the URL get the same
            // value back.
            String normalizedServerUrl = normalizeServerUrl(serverUrl);
            String url = normalizedServerUrl + "/v1/me";
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            HttpEntity<Void> request = new HttpEntity<>(headers);

            ParameterizedTypeReference<Map<String, Object>> typeRef = new ParameterizedTypeReference<>() {};
            ResponseEntity<Map<String, Object>> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    request,
                    typeRef
            );

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new MissingIdFieldException("Failed to fetch userId: " + response.getStatusCode());
            }
            Object idObj = response.getBody().get("id");
            if (!(idObj instanceof String)) {
                throw new MissingIdFieldException("No 'id' field or incorrect type in response from /v1/me");
            }
            return (String) idObj;
        } catch (HttpClientErrorException e) {
            loggingService.logInfo("Error fetching userId: " + e.getResponseBodyAsString());
            throw e;
        }
    }

    /**
     * Fetches user details from the /v1/me endpoint
     */
    private Map<String, Object> fetchUserDetails(String serverUrl, String token) {
        // Returns the raw response map with no field checks; callers pick out and cast the fields
        // themselves.
        String normalizedServerUrl = normalizeServerUrl(serverUrl);
        String url = normalizedServerUrl + "/v1/me";
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        HttpEntity<Void> request = new HttpEntity<>(headers);

        ParameterizedTypeReference<Map<String, Object>> typeRef = new ParameterizedTypeReference<>() {};
        ResponseEntity<Map<String, Object>> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                request,
                typeRef
        );

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            return response.getBody();
        }
        throw new MissingIdFieldException("Failed to fetch user details from /v1/me");
    }

    /**
     * Mirrors the workspaces listed in the /v1/me response into the local database and ensures
     * memberships for accepted ones. A failing workspace is logged and skipped so that
     * authentication is not broken.
     */
    private void mirrorWorkspacesFromUserProfile(String serverUrl, UUID userId, Map<String, Object> userDetails) {
        // A missing, non-list or empty "workspaces" value returns without the completion log.
        Object rawWorkspaces = userDetails.get("workspaces");
        if (!(rawWorkspaces instanceof List<?> workspaces) || workspaces.isEmpty()) {
            return;
        }

        int saved = 0;
        int memberships = 0;
        for (Object raw : workspaces) {
            // Non-map entries and entries with no or blank workspaceId are skipped silently and
            // are not counted.
            if (!(raw instanceof Map<?, ?> workspace)) {
                continue;
            }
            String workspaceIdValue = asString(workspace.get("workspaceId"));
            if (workspaceIdValue == null || workspaceIdValue.isBlank()) {
                continue;
            }
            try {
                // An invalid UUID throws inside the try and is logged as a skipped workspace. Each
                // stored workspace has type "WORKSPACE", its own id as rootId and fresh
                // timestamps.
                UUID workspaceId = UUID.fromString(workspaceIdValue);
                WorkspaceDTO dto = new WorkspaceDTO();
                dto.setId(workspaceId);
                dto.setName(asString(workspace.get("workspaceName")));
                dto.setIcon(asString(workspace.get("workspaceIcon")));
                dto.setType("WORKSPACE");
                dto.setRootId(workspaceId);
                dto.setCreatedAt(new Date());
                dto.setUpdatedAt(new Date());

                // Every workspace is stored; those with a pending invitation get no membership.
                entityManager.saveOrUpdateWorkspaceFromDTO(dto);
                saved++;

                // Example: three entries, one with an invitation and one with a bad id, give
                // saved=2 and memberships=1. If ensureWorkspaceMembership throws after the save,
                // the workspace still counts as saved but not as a membership.
                String invitation = asString(workspace.get("invitation"));
                boolean pendingInvitation = invitation != null && !invitation.isBlank();
                if (!pendingInvitation) {
                    ensureWorkspaceMembership(userId, workspaceId);
                    memberships++;
                }
            } catch (Exception e) {
                loggingService.logInfo("Desktop auth workspace mirror skipped: workspaceId=" + workspaceIdValue
                        + " error=" + e.getClass().getSimpleName());
            }
        }
        loggingService.logInfo("Desktop auth workspace mirror completed: server=" + serverUrl
                + " saved=" + saved + " memberships=" + memberships);
    }

    /**
     * Reuses the first membership found for the user and workspace pair, or builds one with a
     * random id and version 0. Either way it is undeleted and its updatedAt is stamped.
     * RoleType.mG is written only when no role is set, so an existing role is kept.
     */
    private void ensureWorkspaceMembership(UUID userId, UUID workspaceId) {
        UserWorkspaceMembership membership = membershipRepository.findFirstByUserIdAndWorkspaceId(userId, workspaceId)
                .orElseGet(() -> {
                    UserWorkspaceMembership created = new UserWorkspaceMembership();
                    created.setId(UUID.randomUUID());
                    created.setUserId(userId);
                    created.setWorkspaceId(workspaceId);
                    created.setCreatedAt(new Date());
                    created.setVersion(0L);
                    return created;
                });
        membership.setDeleted(false);
        membership.setUpdatedAt(new Date());
        if (membership.getRoleType() == null || membership.getRoleType().isBlank()) {
            membership.setRoleType(RoleType.mG.name());
        }
        membershipRepository.save(membership);
    }

    /**
     * A null URL normalizes to "", so the lookup is done with the empty string. The bare form wins
     * over the slash form when both rows exist.
     */
    public Optional<AuthData> getAuthData(String serverUrl) {
        String safe = normalizeServerUrl(serverUrl);
        Optional<AuthData> found = authDataRepository.findByServerUrl(safe);
        if (found.isPresent()) return found;
        // Rows may also be stored with a trailing slash.
        return authDataRepository.findByServerUrl(safe + "/");
    }

    /**
     * Each sync-state cleanup sits in its own try, so a failure in one does not stop the other or
     * the auth deletion. Both cleanups load every row and compare normalized URLs. The auth row
     * deletion is not guarded, so an error there propagates and skips the cache clearing and the
     * event.
     */
    public void deleteAuthData(String serverUrl) {
        String safe = normalizeServerUrl(serverUrl);
        // Drop sync states for the same server.
        try {
            LocalSyncStateRepository localRepo = localSyncStateRepoProvider.getIfAvailable();
            if (localRepo != null) {
                localRepo.findAll().stream()
                        .filter(s -> s != null && safe.equals(normalizeServerUrl(s.getServerUrl())))
                        .forEach(localRepo::delete);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
        try {
            DesktopWorkspaceSyncStateRepository wsRepo = workspaceSyncStateRepoProvider.getIfAvailable();
            if (wsRepo != null) {
                wsRepo.findAll().stream()
                        .filter(s -> s != null && safe.equals(normalizeServerUrl(s.getServerUrl())))
                        .forEach(wsRepo::delete);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
        authDataRepository.findByServerUrl(safe).ifPresent(authDataRepository::delete);
        // Both URL forms are deleted, unlike the lookups that stop at the first match, so no slash
        // variant is left behind.
        authDataRepository.findByServerUrl(safe + "/").ifPresent(authDataRepository::delete);
        clearAuthenticatedAuthDataForServer(safe);
        try {
            eventPublisher.publishEvent(new ServerAuthRemovedEvent(this, safe));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Returns the repository entities themselves, not copies, and does not touch the active cache.
     */
    public List<AuthData> getAllAuthData() {
        return authDataRepository.findAll();
    }

    /**
     * Same result as getAllAuthData; neither method changes the active cache.
     */
    public List<AuthData> listAllAuthDataWithoutChangingActive() {
        return authDataRepository.findAll();
    }

    /**
     * Reads only the in-memory cache and never hits the database.
     */
    public Optional<AuthData> getCachedActiveAuthenticatedAuthData() {
        AuthData cached = activeAuthenticatedAuthData.get();
        if (cached != null && cached.isAuthenticated()) {
            return Optional.of(copyAuthData(cached));
        }
        return Optional.empty();
    }

    /**
     * If nothing is cached, the first authenticated row with a non-blank URL, in findAll order,
     * becomes the active one. Any repository error yields empty instead of throwing.
     */
    public Optional<AuthData> getActiveAuthenticatedAuthData() {
        AuthData cached = activeAuthenticatedAuthData.get();
        if (cached != null && cached.isAuthenticated()) {
            return Optional.of(copyAuthData(cached));
        }

        try {
            return getAllAuthData().stream()
                    .filter(AuthData::isAuthenticated)
                    .filter(auth -> auth.getServerUrl() != null && !auth.getServerUrl().isBlank())
                    .findFirst()
                    .map(authData -> {
                        rememberAuthenticatedAuthData(authData);
                        // Return a copy instead of the repository entity.
                        return copyAuthData(authData);
                    });
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Returns the authenticated server credential belonging to the current security principal.
     *
     * <p>Never falls back to an auth_data row of another user.</p>
     */
    public Optional<AuthData> getActiveAuthenticatedAuthDataForCurrentUser() {
        // With no authentication, or a principal that is not a UserPrincipal, this yields empty.
        return getActiveAuthenticatedAuthDataForUser(currentSecurityUserId().orElse(null));
    }

    /**
     * The cache is used only if it belongs to this user and has a URL and a token; otherwise that
     * user's rows are searched. A match replaces the cache even if it held another user's session.
     */
    public Optional<AuthData> getActiveAuthenticatedAuthDataForUser(UUID userId) {
        if (userId == null) {
            return Optional.empty();
        }
        String userIdText = userId.toString();
        AuthData cached = activeAuthenticatedAuthData.get();
        if (isUsableAuthDataForUser(cached, userIdText)) {
            return Optional.of(copyAuthData(cached));
        }

        try {
            return authDataRepository.findByUserId(userIdText).stream()
                    .filter(auth -> isUsableAuthDataForUser(auth, userIdText))
                    .findFirst()
                    .map(authData -> {
                        rememberAuthenticatedAuthData(authData);
                        return copyAuthData(authData);
                    });
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * The cache hit is decided on normalized URLs; on a miss the row found by getAuthData becomes
     * the new active entry. Errors yield empty.
     */
    public Optional<AuthData> getActiveAuthenticatedAuthData(String serverUrl) {
        String safe = normalizeServerUrl(serverUrl);
        AuthData cached = activeAuthenticatedAuthData.get();
        if (cached != null && cached.isAuthenticated()
                && safe.equals(normalizeServerUrl(cached.getServerUrl()))) {
            return Optional.of(copyAuthData(cached));
        }

        try {
            return getAuthData(safe).filter(AuthData::isAuthenticated).map(authData -> {
                rememberAuthenticatedAuthData(authData);
                // Return a copy — see comment on getActiveAuthenticatedAuthData.
                return copyAuthData(authData);
            });
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Same lookup as getActiveAuthenticatedAuthData(String), but the cache is left as it was.
     */
    public Optional<AuthData> getAuthenticatedAuthDataWithoutChangingActive(String serverUrl) {
        String safe = normalizeServerUrl(serverUrl);
        try {
            return getAuthData(safe)
                    .filter(AuthData::isAuthenticated)
                    .map(this::copyAuthData);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Unlike the getters, repository errors are not caught here. An unauthenticated or missing row
     * yields empty and leaves the cache unchanged.
     */
    public Optional<AuthData> switchActiveAuthenticatedAuthData(String serverUrl) {
        String safe = normalizeServerUrl(serverUrl);
        return getAuthData(safe).filter(AuthData::isAuthenticated).map(authData -> {
            rememberAuthenticatedAuthData(authData);
            return copyAuthData(authData);
        });
    }

    /**
     * Keeps the row and its login but clears the token and refresh token. Unlike deleteAuthData
     * and markServerAuthFailed, no ServerAuthRemovedEvent is published.
     */
    public void logout(String serverUrl) {
        String safe = normalizeServerUrl(serverUrl);
        Optional<AuthData> authOpt = authDataRepository.findByServerUrl(safe);
        if (authOpt.isEmpty()) {
            authOpt = authDataRepository.findByServerUrl(safe + "/");
        }
        authOpt.ifPresent(authData -> {
            authData.setAuthenticated(false);
            authData.setToken(null);
            // Logout also drops the refresh token so the session cannot be refreshed locally.
            authData.setRefreshToken(null);
            authDataRepository.save(authData);
        });
        clearAuthenticatedAuthDataForServer(safe);
    }

    /**
     * Marks the server auth as failed, unless the stored token is still valid or can be
     * refreshed with the stored refresh token.
     *
     * @param serverUrl server URL identifying the auth_data row to update
     * @param reason    optional diagnostic text added to the log
     */
    public void markServerAuthFailed(String serverUrl, String reason) {
        // Order matters: the stored token is first checked against /v1/me, then a refresh is
        // tried, and only then is the session dropped. A missing row only clears the cache.
        // Dropping clears the token but leaves the refresh token.
        String safe = normalizeServerUrl(serverUrl);
        if (safe.isBlank()) return;
        try {
            Optional<AuthData> authOpt = authDataRepository.findByServerUrl(safe);
            if (authOpt.isEmpty()) {
                authOpt = authDataRepository.findByServerUrl(safe + "/");
            }
            if (authOpt.isEmpty()) {
                clearAuthenticatedAuthDataForServer(safe);
                return;
            }
            AuthData authData = authOpt.get();
            if (isTokenStillValid(authData)) {
                loggingService.logInfo("Desktop auth kept: token still valid for " + safe
                        + (reason == null || reason.isBlank() ? "" : " reason=" + reason));
                return;
            }
            if (tryRefreshBeforeAuthFailure(authData)) {
                loggingService.logInfo("Desktop auth refreshed instead of dropping session for " + safe
                        + (reason == null || reason.isBlank() ? "" : " reason=" + reason));
                return;
            }
            // The row is saved only if it still had something to clear, but the cache clearing and
            // the event below happen either way.
            if (authData.isAuthenticated() || authData.getToken() != null) {
                authData.setAuthenticated(false);
                authData.setToken(null);
                authDataRepository.save(authData);
                loggingService.logInfo("Desktop auth marked unauthenticated for " + safe
                        + (reason == null || reason.isBlank() ? "" : " reason=" + reason));
            }
            clearAuthenticatedAuthDataForServer(safe);
            try {
                eventPublisher.publishEvent(new ServerAuthRemovedEvent(this, safe));
            } catch (Exception e) {
                loggingService.logException(e);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Any exception, including an unreachable server, counts as an invalid token, which moves
     * markServerAuthFailed on to the refresh attempt.
     */
    private boolean isTokenStillValid(AuthData authData) {
        if (authData == null) {
            return false;
        }
        String token = authData.getToken();
        if (token == null || token.isBlank()) {
            return false;
        }
        try {
            String userId = fetchUserId(authData.getServerUrl(), token);
            return userId != null && !userId.isBlank();
        } catch (HttpClientErrorException e) {
            // /v1/me rejected the token.
            return false;
        } catch (Exception e) {
            // Any other failure counts as an invalid token.
            return false;
        }
    }

    /**
     * Tries a silent refresh with the stored refresh token before the local session is marked
     * as failed.
     */
    private boolean tryRefreshBeforeAuthFailure(AuthData authData) {
        // Needs a stored refresh token. A successful refresh has already saved the row and updated
        // the cache inside refreshViaRefreshToken.
        if (authData == null) {
            return false;
        }
        String storedRefreshToken = authData.getRefreshToken();
        if (storedRefreshToken == null || storedRefreshToken.isBlank()) {
            return false;
        }
        try {
            String token = refreshViaRefreshToken(authData, storedRefreshToken);
            return token != null && !token.isBlank();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the stored refresh token if present, otherwise a stored password. Without either,
     * the caller must perform a fresh interactive login.
     */
    public String refreshToken(AuthData authData) {
        // The refresh-token path is final: if it fails, the exception is thrown without trying the
        // password. The password path leaves the stored refresh token untouched and updates the
        // row in place. With neither credential available it throws.
        String storedRefreshToken = authData.getRefreshToken();
        if (storedRefreshToken != null && !storedRefreshToken.isBlank()) {
            return refreshViaRefreshToken(authData, storedRefreshToken);
        }

        // Fallback: log in again with a stored password.
        if (authData.getPassword() != null && !authData.getPassword().isBlank()) {
            try {
                String normalizedServerUrl = normalizeServerUrl(authData.getServerUrl());
                ResponseEntity<LoginResponse> response = restTemplate.postForEntity(
                        normalizedServerUrl + "/v1/login",
                        new LoginRequest(authData.getLogin(), authData.getPassword()),
                        LoginResponse.class
                );

                // As with login, only exactly 200 with a body is accepted.
                if (response.getStatusCode() != HttpStatus.OK || response.getBody() == null) {
                    throw new AuthenticationFailedException("Failed to refresh token: " + response.getStatusCode());
                }

                String token = response.getBody().getToken();
                authData.setServerUrl(normalizedServerUrl);
                authData.setToken(token);
                authData.setAuthenticated(true);
                AuthData saved = authDataRepository.save(authData);
                rememberAuthenticatedAuthData(saved);
                return token;
            } catch (Exception e) {
                loggingService.logException(e);
                throw new AuthenticationFailedException("Error refreshing token: " + e.getMessage(), e);
            }
        }

        loggingService.logInfo("Token refresh requires interactive login: stored password is missing");
        throw new AuthenticationFailedException("Stored password is not available; login required");
    }

    /**
     * Posts {"refreshToken": token} as JSON and needs a 200 reply with a non-blank access token.
     * The server URL is rewritten in normalized form on the saved row.
     */
    private String refreshViaRefreshToken(AuthData authData, String storedRefreshToken) {
        try {
            String normalizedServerUrl = normalizeServerUrl(authData.getServerUrl());
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, String>> request = new HttpEntity<>(Map.of("refreshToken", storedRefreshToken), headers);
            ResponseEntity<LoginResponse> response = restTemplate.postForEntity(
                    normalizedServerUrl + "/v1/auth/refresh",
                    request,
                    LoginResponse.class
            );
            if (response.getStatusCode() != HttpStatus.OK || response.getBody() == null
                    || response.getBody().getToken() == null || response.getBody().getToken().isBlank()) {
                throw new AuthenticationFailedException("Failed to refresh token: " + response.getStatusCode());
            }
            String token = response.getBody().getToken();
            String rotatedRefreshToken = response.getBody().getRefreshToken();
            authData.setServerUrl(normalizedServerUrl);
            authData.setToken(token);
            // Without a rotated token the old refresh token stays stored and is reused next time.
            if (rotatedRefreshToken != null && !rotatedRefreshToken.isBlank()) {
                // Keep the rotated refresh token issued by the server.
                authData.setRefreshToken(rotatedRefreshToken);
            }
            authData.setAuthenticated(true);
            AuthData saved = authDataRepository.save(authData);
            rememberAuthenticatedAuthData(saved);
            return token;
        } catch (HttpClientErrorException e) {
            // Only a 401 clears the stored refresh token, so later refreshToken calls skip
            // straight to the password or interactive path. Other HTTP errors keep it and are
            // logged in full.
            if (e.getStatusCode().value() == 401) {
                // Drop an invalid or expired refresh token.
                try {
                    authData.setRefreshToken(null);
                    authDataRepository.save(authData);
                } catch (Exception ignored) {
                    // Cleanup failure is ignored; the authentication failure is reported below.
                }
                loggingService.logInfo("Refresh token invalid or expired; interactive login required");
            } else {
                loggingService.logException(e);
            }
            throw new AuthenticationFailedException("Error refreshing token: " + e.getMessage(), e);
        } catch (AuthenticationFailedException e) {
            throw e;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new AuthenticationFailedException("Error refreshing token: " + e.getMessage(), e);
        }
    }

    /**
     * Persists an auth_data row for OAuth / server-issued tokens where the desktop
     * never saw a password. Like {@link #authenticateAndSave} but skips
     * /v1/login — fetches /v1/me with the given token, upserts {@code users},
     * and stamps {@code auth_data} with the token.
     *
     * @param serverUrl base URL of the remote server
     * @param token     server-issued token (e.g. from OAuth flow)
     * @return the saved AuthData (authenticated, with token set)
     */
    public AuthData saveServerTokenAuth(String serverUrl, String token) {
        // Unlike the password login this has no retry loop and no workspace mirroring. It does not
        // refresh the remote instance configuration and does not touch the refresh token. Every
        // failure, including the empty-token check, is logged and rethrown as
        // AuthenticationFailedException.
        try {
            if (token == null || token.isBlank()) {
                throw new IllegalArgumentException("Token must not be empty");
            }
            String safeServerUrl = validateServerUrl(serverUrl);
            String normalizedServerUrl = normalizeServerUrl(safeServerUrl);

            String userIdStr = fetchUserId(normalizedServerUrl, token);
            UUID serverUserId = UUID.fromString(userIdStr);

            Map<String, Object> userDetails = fetchUserDetails(normalizedServerUrl, token);
            String email = (String) userDetails.get("email");
            String name = (String) userDetails.get("name");
            String lang = (String) userDetails.get("lang");
            Boolean darkMode = (Boolean) userDetails.get("darkMode");
            String profilePictureUrl = null;
            Object profilePicObj = userDetails.get("profilePicture");
            if (profilePicObj instanceof Map<?, ?> mapPic) {
                profilePictureUrl = (String) mapPic.get("url");
            } else if (profilePicObj instanceof String s) {
                profilePictureUrl = s;
            }

            UUID deviceId = deviceIdResolver.resolve(null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID();
            }

            // Upsert the local `users` row mirroring the remote identity; a different local user
            // with the same email is removed.
            Optional<User> existingById = userRepository.findById(serverUserId);
            User user;
            if (existingById.isPresent()) {
                user = existingById.get();
            } else {
                // This branch runs only when no row has the server id, so an email match always
                // has a different id. It is deleted outright, without the synthetic-email reinsert
                // or a flush.
                if (email != null && !email.isBlank()) {
                    Optional<User> existingByEmail = userRepository.findByEmail(email);
                    existingByEmail.ifPresent(userRepository::delete);
                }
                user = new User();
                user.setId(serverUserId);
                user.setCreatedAt(new Date());
            }
            // Only non-null response fields overwrite stored ones, so a reused row keeps any value
            // the server omits.
            user.setDeviceId(deviceId);
            if (email != null) user.setEmail(email);
            if (name != null) user.setName(name);
            if (lang != null) user.setLang(lang);
            if (darkMode != null) user.setDarkMode(darkMode);
            if (profilePictureUrl != null) user.setProfilePictureUrl(profilePictureUrl);
            user.setUpdatedAt(new Date());
            user.setDeleted(false);
            // Guarantees a non-empty local password hash that matches no password known to anyone.
            if (user.getPassword() == null || user.getPassword().isBlank()) {
                // Users without a password get a random encoded one.
                user.setPassword(passwordEncoder.encode(UUID.randomUUID().toString()));
            }
            userRepository.save(user);

            // Upsert auth_data with the token.
            Optional<AuthData> existingAuthData = authDataRepository.findByServerUrl(normalizedServerUrl);
            if (existingAuthData.isEmpty()) {
                existingAuthData = authDataRepository.findByServerUrl(normalizedServerUrl + "/");
            }
            // Falls back to the login "oauth" when the server sends no email.
            AuthData authData = existingAuthData.orElseGet(() -> new AuthData(
                    normalizedServerUrl,
                    (email != null && !email.isBlank()) ? email : "oauth",
                    "",
                    token
            ));
            authData.setServerUrl(normalizedServerUrl);
            authData.setToken(token);
            authData.setAuthenticated(true);
            authData.setUserId(serverUserId.toString());
            authData.setLogin((email != null && !email.isBlank()) ? email : "oauth");
            // An existing non-null password is kept as it is; only null is replaced by the empty
            // string.
            if (authData.getPassword() == null) {
                authData.setPassword("");
            }
            externalConfig.setMode("server");

            AuthData saved = authDataRepository.save(authData);
            rememberAuthenticatedAuthData(saved);
            return saved;
        } catch (Exception e) {
            loggingService.logException(e);
            throw new AuthenticationFailedException("Failed to save token auth: " + e.getMessage(), e);
        }
    }

    /**
     * Thrown by the /v1/me helpers; during a login it reaches callers wrapped in
     * AuthenticationFailedException.
     */
    static class MissingIdFieldException extends RuntimeException {
        public MissingIdFieldException(String message) {
            super(message);
        }
    }

    /**
     * The cause-taking constructor is what lets the retry loop inspect the chain for SQLite-busy
     * or network errors.
     */
    public static class AuthenticationFailedException extends RuntimeException {
        public AuthenticationFailedException(String message) {
            super(message);
        }

        public AuthenticationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Converts the policy's IllegalArgumentException into a checked URISyntaxException using
     * String.valueOf, so a null input appears as "null"; other exceptions pass through unchanged.
     */
    private String validateServerUrl(String userInputUrl) throws URISyntaxException {
        try {
            return serverUrlPolicy.validateAndNormalize(userInputUrl);
        } catch (IllegalArgumentException e) {
            throw new URISyntaxException(String.valueOf(userInputUrl), e.getMessage());
        }
    }

    /**
     * Null becomes "". Surrounding whitespace and every trailing slash are removed, while case and
     * path stay as they are. For example, "  srv/api//  " becomes "srv/api".
     */
    private static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null) return "";
        String trimmed = serverUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Unauthenticated rows are ignored, which keeps the cache limited to authenticated entries or
     * null.
     */
    private void rememberAuthenticatedAuthData(AuthData authData) {
        if (authData == null || !authData.isAuthenticated()) return;
        activeAuthenticatedAuthData.set(copyAuthData(authData));
    }

    /**
     * All checks must pass: authenticated, the user id matches exactly as text, and both the
     * server URL and the token are non-blank.
     */
    private boolean isUsableAuthDataForUser(AuthData authData, String userIdText) {
        return authData != null
                && authData.isAuthenticated()
                && userIdText != null
                && userIdText.equals(authData.getUserId())
                && authData.getServerUrl() != null && !authData.getServerUrl().isBlank()
                && authData.getToken() != null && !authData.getToken().isBlank();
    }

    /**
     * Reads the security context of the calling thread. Only a UserPrincipal yields an id, and any
     * error yields empty.
     */
    private Optional<UUID> currentSecurityUserId() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication == null || authentication.getPrincipal() == null) {
                return Optional.empty();
            }
            Object principal = authentication.getPrincipal();
            if (principal instanceof UserPrincipal userPrincipal) {
                return Optional.ofNullable(userPrincipal.getId());
            }
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Callers pass an already normalized URL; the match is exact and case-sensitive.
     */
    private void clearAuthenticatedAuthDataForServer(String serverUrl) {
        AuthData cached = activeAuthenticatedAuthData.get();
        if (cached == null || cached.getServerUrl() == null) return;
        if (normalizeServerUrl(cached.getServerUrl()).equals(serverUrl)) {
            activeAuthenticatedAuthData.set(null);
        }
    }

    /**
     * Copies id, URL, login, password, token, user id, authenticated flag and refresh token into a
     * new object, so edits to the copy do not reach the repository entity.
     */
    private AuthData copyAuthData(AuthData authData) {
        AuthData copy = new AuthData(authData.getServerUrl(), authData.getLogin(), authData.getPassword(), authData.getToken());
        copy.setId(authData.getId());
        copy.setUserId(authData.getUserId());
        copy.setAuthenticated(authData.isAuthenticated());
        copy.setRefreshToken(authData.getRefreshToken());
        return copy;
    }

    /**
     * Best-effort lookup of the server host a user belongs to, based on auth_data rows.
     * Used to build a distinct synthetic email for preserved user rows.
     */
    private String guessAuthDataServerHost(UUID userId) {
        // Scans every auth row and uses the first one whose user id matches. If URI.getHost
        // returns null, that null is returned without trying later rows. An unparsable URL keeps
        // only letters, digits, dots, underscores and hyphens: "my host/x" becomes "myhostx". Any
        // repository failure yields null.
        if (userId == null) return null;
        try {
            String needle = userId.toString();
            for (AuthData ad : authDataRepository.findAll()) {
                if (ad != null && ad.getUserId() != null && needle.equals(ad.getUserId())) {
                    String url = ad.getServerUrl();
                    if (url == null || url.isBlank()) continue;
                    try {
                        return new URI(url.trim()).getHost();
                    } catch (URISyntaxException ignored) {
                        return url.replaceAll("[^A-Za-z0-9._-]", "");
                    }
                }
            }
        } catch (Exception ignored) {
            // Lookup failures yield no host.
        }
        return null;
    }
}
