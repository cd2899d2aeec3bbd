/*
 * Runs once at startup under the desktop profile and decides whether the app works in "server"
 * mode or "local" mode, setting that choice on ExternalConfig. It first resolves a machine device
 * id and passes it to RateLimiter. It then returns in server mode if the local user is disabled or
 * a complete stored server session exists. Otherwise, inside ChangeLogService.withLocalOnly, it
 * finds or creates one local user and gives that user a first workspace and welcome page. The user
 * is found through a UUID kept in an identity file under the home directory, or else through a
 * fixed email. The user's device id is kept in step with the machine id.
 */
package com.eldanix.desktop.auth;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.ProfileChecker;
import com.eldanix.config.RateLimiter;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Device;
import com.eldanix.model.Group;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.SystemDiskFolderService;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Initializes the default local user and identity for Layers Desktop mode. This
 * bean is only active when the profile is "desktop".
 */
@Profile("desktop")
@Component
@Lazy(false)
public class DesktopLocalUserInitializer {

    /**
     * When false, initLocalUser still sets the machine device id and then switches to server mode
     * without touching any local user.
     */
    @Value("${layers.desktop.local-user.enabled:true}")
    private boolean localUserEnabled;

    /**
     * Identity file in userHome whose first line is the local user's UUID;
     * writeIdentityFileUserOnly always rewrites it as just that UUID and a newline.
     */
    private static final String LOCAL_ID_FILENAME = ".local_user_id";
    /**
     * The email is the fallback key for finding the local user again when the identity file is
     * absent or was deleted as invalid.
     */
    private static final String LOCAL_EMAIL = "layers@localhost.com";
    private static final String LOCAL_NAME = "Layers";

    private final ExternalConfig externalConfig;
    private final ProfileChecker profileChecker;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final AuthDataRepository authDataRepository;
    private final PasswordEncoder passwordEncoder;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    private final SystemDiskFolderService systemDiskFolderService;

    /**
     * Base directory for the identity file; ensureHomeDirExists creates it if missing before the
     * file is read or written.
     */
    @Value("${user.home}")
    private String userHome;

    /**
     * Encoded and stored only when a new local user is created; existing users found by id or
     * email keep their stored password.
     */
    @Value("${local.user.password:LOCAL_USER_PASSWORD_PLACEHOLDER}")
    private String localUserPassword;

    public DesktopLocalUserInitializer(ExternalConfig externalConfig,
            ProfileChecker profileChecker,
            EntityManager entityManager,
            AccessManager accessManager,
            AuthDataRepository authDataRepository,
            PasswordEncoder passwordEncoder,
            LoggingService loggingService,
            DeviceIdResolver deviceIdResolver,
            SystemDiskFolderService systemDiskFolderService) {
        this.externalConfig = externalConfig;
        this.profileChecker = profileChecker;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.authDataRepository = authDataRepository;
        this.passwordEncoder = passwordEncoder;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.systemDiskFolderService = systemDiskFolderService;
    }

    /**
     * The resolver is called with null. If it throws, a random UUID is used instead, so that run
     * gets a fresh id which the later code writes into the user's deviceId. A failure to pass the
     * id to RateLimiter is ignored. The returned id is used for every later device-related call.
     */
    private UUID ensureMachineDeviceIdAndRateLimiter() {
        UUID machineDeviceId;
        try {
            // The cast makes the null argument pick the overload of resolve that takes a String.
            machineDeviceId = deviceIdResolver.resolve((String) null);
        } catch (Exception e) {
            machineDeviceId = UUID.randomUUID();
        }
        try {
            RateLimiter.setDeviceId(machineDeviceId);
        } catch (Exception ignored) {
        }
        return machineDeviceId;
    }

    @PostConstruct
    public void initLocalUser() {
        if (!profileChecker.isDesktop()) {
            return;
        }

        // Resolved before the enabled and session checks, so RateLimiter receives the device id on
        // every desktop path, including the server-mode returns.
        UUID deviceId = ensureMachineDeviceIdAndRateLimiter();

        if (!localUserEnabled) {
            loggingService.logInfo("[DesktopLocalUserInitializer] disabled");
            externalConfig.setMode("server");
            return;
        }

        // A stored session counts only if it is flagged authenticated and has a non-blank user id,
        // token and server URL. If the repository throws, the flag stays false and startup falls
        // through to local mode.
        boolean isAuthenticated = false;
        try {
            isAuthenticated = authDataRepository.findAll().stream().anyMatch(a
                    -> a != null
                    && a.isAuthenticated()
                    && a.getUserId() != null && !a.getUserId().isBlank()
                    && a.getToken() != null && !a.getToken().isBlank()
                    && a.getServerUrl() != null && !a.getServerUrl().isBlank()
            );
        } catch (Exception ignored) {
        }

        // A usable server session wins: the local identity file and user are left untouched.
        if (isAuthenticated) {
            externalConfig.setMode("server");
            return;
        }

        ChangeLogService.withLocalOnly(() -> {
            File localUserFile = new File(userHome, LOCAL_ID_FILENAME);

            ensureHomeDirExists();
            // This step runs before the read below. It deletes the file when the first line is
            // blank or not a UUID, or when that user is missing from the database. It trims extra
            // lines, so afterwards the file is either absent or starts with the id of an existing
            // user.
            migrateAndValidateLocalUserFileAgainstDb(localUserFile);

            UUID localUserId = null;

            if (localUserFile.exists()) {
                localUserId = tryReadLocalUserId(localUserFile);

                if (localUserId != null) {
                    loggingService.logInfo("[DesktopLocalUserInitializer] Found local user id file: user=" + localUserId);
                } else {
                    // An unreadable id leads to deletion, so the existence check below fails and
                    // the email or create branch runs and rewrites the file.
                    safeDelete(localUserFile);
                }
            }

            // Reuses the user named by the file. If the lookup finds no user, nothing is updated,
            // yet local mode is still set below.
            if (localUserFile.exists() && localUserId != null) {
                loggingService.logInfo("Desktop mode: Using existing local user: " + localUserId + " and deviceId(machine): " + deviceId);

                try {
                    Optional<User> u = entityManager.findUserById(localUserId);
                    u.ifPresent(user -> {
                        // The user is written only when the stored device id differs from this
                        // machine's id. Example: a stored null, or an id from a previous random
                        // fallback, triggers one update.
                        if (user.getDeviceId() == null || !user.getDeviceId().equals(deviceId)) {
                            try {
                                user.setDeviceId(deviceId);
                                user.setUpdatedAt(new Date());
                                entityManager.updateUser(user);
                            } catch (Exception ex) {
                                loggingService.logException(ex);
                            }
                        }
                        // This does nothing when the user already has an active workspace, so it
                        // is safe on every startup.
                        ensureWorkspaceAndWelcome(user, deviceId);
                    });
                } catch (Exception ignored) {
                }
            } else {
                // With no valid identity file, a user with the fixed email is reused before
                // anything new is created. A lookup failure is logged and treated as not found.
                Optional<User> byEmail = Optional.empty();
                try {
                    byEmail = entityManager.findUserByField("email", LOCAL_EMAIL);
                } catch (Exception e) {
                    loggingService.logException(e);
                }

                if (byEmail.isPresent()) {
                    User existing = byEmail.get();
                    localUserId = existing.getId();

                    if (existing.getDeviceId() == null || !existing.getDeviceId().equals(deviceId)) {
                        try {
                            existing.setDeviceId(deviceId);
                            existing.setUpdatedAt(new Date());
                            entityManager.updateUser(existing);
                        } catch (Exception e) {
                            loggingService.logException(e);
                        }
                    }

                    ensureWorkspaceAndWelcome(existing, deviceId);
                    // Recreates the identity file so the next startup takes the faster id branch.
                    writeIdentityFileUserOnly(localUserFile, localUserId);
                    loggingService.logInfo("Desktop mode: Restored existing local user by email: " + LOCAL_EMAIL + ", userId: " + localUserId + ", deviceId(machine): " + deviceId);
                } else {
                    // This method repeats the email lookup itself before creating a user.
                    localUserId = createLocalUserAndWorkspace(deviceId, localUserFile);
                    loggingService.logInfo("Desktop mode: Created new local user and workspace: " + localUserId + ", deviceId(machine): " + deviceId);
                }
            }

            // Set after whichever branch ran. Exceptions caught inside those branches do not stop
            // it, but an uncaught one from user creation would skip it.
            externalConfig.setMode("local");
        });
    }

    private void ensureHomeDirExists() {
        try {
            File homeDir = new File(userHome);
            if (!homeDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                homeDir.mkdirs();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any exception here deletes the file: an invalid UUID, an unreadable file, or a failing
     * database lookup. In each case the caller then falls back to the email lookup.
     */
    private void migrateAndValidateLocalUserFileAgainstDb(File localUserFile) {
        if (!localUserFile.exists()) {
            return;
        }

        try {
            List<String> lines = Files.readAllLines(localUserFile.toPath(), StandardCharsets.UTF_8);
            // An empty file yields no lines and is treated like a blank first line.
            String userIdLine = lines.size() > 0 ? lines.get(0) : null;

            if (userIdLine == null || userIdLine.isBlank()) {
                safeDelete(localUserFile);
                return;
            }

            // The line is trimmed, so surrounding whitespace is tolerated; a malformed value
            // throws and reaches the delete in the catch.
            UUID existingId = UUID.fromString(userIdLine.trim());

            if (entityManager.findUserById(existingId).isEmpty()) {
                loggingService.logInfo("[DesktopLocalUserInitializer] local_user_id exists, but user is missing in DB. Recreating...");
                safeDelete(localUserFile);
                return;
            }

            // Example: the content "id\nextra" is rewritten as "id\n", keeping only the user id.
            if (lines.size() > 1) {
                writeIdentityFileUserOnly(localUserFile, existingId);
            }
        } catch (Exception ignored) {
            safeDelete(localUserFile);
        }
    }

    /**
     * Reads only the first line and returns null for a missing, blank or malformed id or for any
     * read error, so the caller treats all of these alike.
     */
    private UUID tryReadLocalUserId(File localUserFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(localUserFile))) {
            String userLine = reader.readLine();
            if (userLine == null || userLine.isBlank()) {
                return null;
            }
            return UUID.fromString(userLine.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Overwrites rather than appends. A write failure is only logged, and the next startup then
     * finds the user by email instead.
     */
    private void writeIdentityFileUserOnly(File localUserFile, UUID userId) {
        try (FileWriter writer = new FileWriter(localUserFile, false)) {
            writer.write(userId.toString());
            writer.write("\n");
        } catch (IOException e) {
            loggingService.logInfo("[DesktopLocalUserInitializer] Failed to write .local_user_id: " + e.getMessage());
        }
    }

    /**
     * Re-checks the email so a concurrent or earlier creation is reused. If that lookup throws,
     * the error is logged and a new user is created.
     */
    private UUID createLocalUserAndWorkspace(UUID deviceId, File localUserFile) {
        try {
            Optional<User> byEmail = entityManager.findUserByField("email", LOCAL_EMAIL);
            if (byEmail.isPresent()) {
                User existing = byEmail.get();
                UUID uid = existing.getId();

                if (existing.getDeviceId() == null || !existing.getDeviceId().equals(deviceId)) {
                    existing.setDeviceId(deviceId);
                    existing.setUpdatedAt(new Date());
                    entityManager.updateUser(existing);
                }

                ensureWorkspaceAndWelcome(existing, deviceId);
                writeIdentityFileUserOnly(localUserFile, uid);
                return uid;
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }

        User localUser = new User();
        localUser.setName(LOCAL_NAME);
        localUser.setEmail(LOCAL_EMAIL);
        localUser.setPassword(passwordEncoder.encode(localUserPassword));
        localUser.setDarkMode(false);
        localUser.setLang("en");
        localUser.setCreatedAt(new Date());
        localUser.setUpdatedAt(new Date());
        localUser.setVersion(0L);
        localUser.setDeviceId(deviceId);
        localUser.setDeleted(false);

        // The id is assigned during creation, so the returned instance is used from here on.
        localUser = entityManager.createUser(localUser);
        final UUID localUserId = localUser.getId();

        // Written right after the user exists, before device and workspace setup. A later failure
        // therefore still leaves the file pointing at this user.
        writeIdentityFileUserOnly(localUserFile, localUserId);

        // Device registration failures are logged and do not stop workspace creation.
        try {
            Device device = new Device();
            device.setUserId(localUser.getId());
            device.setDeviceId(deviceId.toString());
            device.setDeviceType("DESKTOP");
            device.setName("Local Desktop");
            device.setLastActiveAt(new Date());
            entityManager.createDevice(device, deviceId);
        } catch (Exception e) {
            loggingService.logException(e);
        }

        ensureWorkspaceAndWelcome(localUser, deviceId);
        return localUserId;
    }

    /**
     * Skips all work when the user already has a non-blank active workspace id. Otherwise it
     * creates, in order, the workspace, the active-id update, a group with the user as its only
     * member, a role and EDIT permission, disk system folders, a change notice, and then a welcome
     * page with the same role, permission and notice. Everything shares one try, so an exception
     * after the user update leaves the workspace marked active, and later startups return early
     * without repeating the remaining steps.
     */
    private void ensureWorkspaceAndWelcome(User localUser, UUID deviceId) {
        try {
            if (localUser.getActiveWorkspaceId() != null
                    && !localUser.getActiveWorkspaceId().isBlank()) {
                return;
            }

            Workspace workspace = new Workspace();
            workspace.setName("My Local Workspace");
            workspace.setIcon("");
            workspace.setUpdatedAt(new Date());
            workspace.setCreatedAt(new Date());
            workspace.setDeleted(false);
            workspace.setVersion(0L);
            workspace.setInheritRoles(true);
            workspace.setInheritAccess(true);

            workspace = entityManager.createWorkspaceItem(
                    workspace, localUser.getId(), deviceId
            );

            // Stored on the user before the group and permissions exist; this is the value the
            // early return above checks.
            localUser.setActiveWorkspaceId(workspace.getId().toString());
            localUser.setUpdatedAt(new Date());
            entityManager.updateUser(localUser);

            // The group name includes the workspace id, and its only member is the local user.
            Group group = accessManager.createGroup(
                    "Workspace Group: " + workspace.getId(),
                    List.of(localUser.getId().toString()),
                    localUser.getId(),
                    deviceId,
                    ""
            );

            accessManager.createRole(
                    workspace.getId(),
                    localUser.getId(),
                    group.getId(),
                    RoleType.mO,
                    deviceId
            );

            // The same one-element chain and PRIVATE access type are reused for the workspace and
            // page permissions.
            List<AccessMethod> chain = new ArrayList<>();
            chain.add(AccessMethod.NONE);

            AccessType accessType = AccessType.PRIVATE;
            accessManager.createPermission(workspace.getId(),
                    localUser.getId(), group.getId(), AccessRight.EDIT, accessType, chain, deviceId
            );

            systemDiskFolderService.ensureDiskSystemFolders(localUser, workspace, deviceId.toString());

            entityManager.notifyAboutWorkspaceItemChange(
                    workspace.getId(),
                    Workspace.class.getSimpleName(),
                    "create",
                    workspace.getName(),
                    workspace.getRootId(),
                    localUser.getId()
            );

            Page page = new Page();
            // The page hangs directly under the new workspace, and its id is used for its own role
            // and permission.
            page.setParentId(workspace.getId());
            page.setParentType(ParentType.WORKSPACE);
            page.setName("Welcome Page");
            page.setTitle("Welcome Page");
            page.setIcon("");
            page.setFont("system");
            page.setLock(false);
            page.setFullWidth(false);
            page.setSmallText(false);
            page.setCanDuplicate(false);
            page.setCanCopySelection(false);
            page.setShowSidebar(false);
            page.setShowHeader(false);
            page.setContentText("Welcome to your local workspace!");
            page.setPlainText("Welcome to your local workspace!");
            page.setUpdatedAt(new Date());
            page.setCreatedAt(new Date());
            page.setDeleted(false);
            page.setVersion(0L);
            page.setInheritRoles(true);
            page.setInheritAccess(true);

            page = entityManager.createWorkspaceItem(
                    page, localUser.getId(), deviceId
            );

            accessManager.createRole(
                    page.getId(),
                    localUser.getId(),
                    group.getId(),
                    RoleType.mO,
                    deviceId
            );

            accessManager.createPermission(page.getId(),
                    localUser.getId(), group.getId(), AccessRight.EDIT, accessType, chain, deviceId
            );

            entityManager.notifyAboutWorkspaceItemChange(
                    page.getId(),
                    Page.class.getSimpleName(),
                    "create",
                    page.getName(),
                    page.getRootId(),
                    localUser.getId()
            );
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Deletion failures and the boolean result are ignored; callers rely only on the file's later
     * existence checks.
     */
    private void safeDelete(File f) {
        try {
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception ignored) {
        }
    }
}
