package com.eldanix.appstore;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ContainerConfig;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.NetworkSettings;
import com.github.dockerjava.api.model.Ports;
import com.eldanix.appstore.InstallLogBuffer.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * App Store orchestrator. An app counts as installed when its compose fragment
 * is present in the managed tree.
 *
 * <p>All lifecycle operations drive {@code docker compose} via
 * {@link ComposeCliExecutor}; the per-app fragment is written by
 * {@link ComposeFileManager} from the catalog entry.
 */
@Service
public class AppStoreService {
    private static final Logger log = LoggerFactory.getLogger(AppStoreService.class);

    private final CatalogService catalog;
    private final ObjectProvider<DockerAppManager> dockerProvider;
    private final InstallLogBuffer logBuffer;
    private final Executor executor;
    private final ComposeFileManager composeFiles;
    private final ComposeCliExecutor composeCli;
    private final ComposeSecurityLinter securityLinter;
    // Optional — null when the service is built with the 7-arg constructor
    // below; every publish is skipped then.
    private final AppStoreEventBus eventBus;
    // Optional properties bean, injected through the setter. Null when not
    // wired. Used to find the logsDir for backup/restore streaming.
    private AppStoreProperties properties;

    // Per-appId lock — install/update/uninstall against the same app serialize,
    // different apps run concurrently.
    private final ConcurrentHashMap<String, ReentrantLock> appLocks = new ConcurrentHashMap<>();

    // Host-port resolution scans at most this many ports above the preferred one
    // when its host port is already taken, then surfaces a clear conflict.
    private static final int PORT_SCAN_RANGE = 50;

    // Smoke window: an updated module must hold 3 consecutive "running" polls
    // (5s apart, so ~15s of stability) within this budget to count as a success.
    private static final int SETTLE_TIMEOUT_SECONDS = 60;
    /**
     * 60s divided by 5s gives at most 12 polls, so three in a row can still follow a few
     * non-running readings.
     */
    private static final int SETTLE_CONFIRMATIONS = 3;

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for the same appId get
     * the same lock object. Entries stay in the map for the life of the service.
     */
    private ReentrantLock lockFor(String appId) {
        return appLocks.computeIfAbsent(appId, k -> new ReentrantLock());
    }

    /**
     * This never waits: a second caller for the same app fails with CONFLICT. The returned lock is
     * held by this thread and must be released in a finally block on the same thread.
     */
    private ReentrantLock tryLock(String appId) {
        ReentrantLock lock = lockFor(appId);
        if (!lock.tryLock()) throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                "another operation is already running for " + appId);
        return lock;
    }

    // Production wiring — Spring picks this constructor (the sole @Autowired one).
    @Autowired
    public AppStoreService(CatalogService catalog,
                           ObjectProvider<DockerAppManager> dockerProvider,
                           InstallLogBuffer logBuffer,
                           @Qualifier("appStoreExecutor") Executor executor,
                           ComposeFileManager composeFiles,
                           ComposeCliExecutor composeCli,
                           ComposeSecurityLinter securityLinter,
                           AppStoreEventBus eventBus) {
        this.catalog = catalog;
        this.dockerProvider = dockerProvider;
        this.logBuffer = logBuffer;
        this.executor = executor;
        this.composeFiles = composeFiles;
        this.composeCli = composeCli;
        this.securityLinter = securityLinter;
        this.eventBus = eventBus;
    }

    // The properties bean is injected via a setter rather than a constructor
    // param; when it is absent, backup/restore is unavailable.
    @Autowired(required = false)
    public void setProperties(com.eldanix.appstore.AppStoreProperties properties) {
        this.properties = properties;
    }

    // Convenience constructor without the event bus — delegates to the
    // 8-arg primary with eventBus=null (publishSnapshot is a no-op then).
    public AppStoreService(CatalogService catalog,
                           ObjectProvider<DockerAppManager> dockerProvider,
                           InstallLogBuffer logBuffer,
                           @Qualifier("appStoreExecutor") Executor executor,
                           ComposeFileManager composeFiles,
                           ComposeCliExecutor composeCli,
                           ComposeSecurityLinter securityLinter) {
        this(catalog, dockerProvider, logBuffer, executor, composeFiles, composeCli,
             securityLinter, null);
    }

    /**
     * Publish a state snapshot for {@code appId} onto the event bus. No-op
     * when the bus is not wired or when {@code appId} is null. No new lock is
     * taken here.
     */
    private void publishSnapshot(String appId) {
        if (eventBus == null || appId == null) return;
        try {
            // A catalog miss publishes nothing. merge runs the same compose and Docker probes as
            // getApp.
            catalog.findApp(appId).map(this::merge).ifPresent(eventBus::publish);
        } catch (Exception e) {
            // Event-bus failures must never cascade into the lifecycle flow —
            // the caller already completed its work.
            log.debug("publishSnapshot failed for {}: {}", appId, e.getMessage());
        }
    }

    /* ---- read surface ---- */

    // Combined view: every catalog app merged with live compose + container
    // state.
    public List<AppStatusDto> listApps() {
        return catalog.listApps().stream().map(this::merge).toList();
    }

    public Optional<AppStatusDto> getApp(String appId) {
        return catalog.findApp(appId).map(this::merge);
    }

    /* ---- lifecycle: install / update / uninstall + start / stop / adopt ---- */

    // Asynchronous install: writes the fragment and state, then returns
    // immediately with a pending status; the actual compose up runs on the
    // app-store executor. On a fresh-install failure the partial stack is
    // rolled back.
    public AppStatusDto startInstall(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        // The lock covers only the synchronous preparation below. It is released when this method
        // returns, and runInstall then runs on the executor without it.
        ReentrantLock lock = tryLock(appId);
        try {
            return startInstallUnderLock(entry, appId);
        } finally {
            lock.unlock();
        }
    }

    private AppStatusDto startInstallUnderLock(AppEntry entry, String appId) {
        DockerAppManager docker = requireDocker();

        // Refuse when the catalog image is already running in a container the
        // App Store does not manage.
        if (docker.isImageRunningExternally(entry.image())) {
            throw new AppStoreException(AppStoreException.Kind.EXTERNALLY_MANAGED,
                "app " + appId + " (" + entry.image() + ") is already running "
                + "outside App Store — remove the existing container first");
        }

        // Resolve a free host port so the install doesn't collide with
        // another container on the catalog entry's preferred host port.
        AppEntry bound = bindHostPort(entry, appId, docker);

        logBuffer.clear(appId);
        // Persist the compose fragment first — without it `docker compose up`
        // has nothing to act on.
        composeFiles.writeApp(appId, bound);
        // Record the installed version/image, clear any previous error and
        // remember the bound host port.
        ComposeFileManager.AppState prior = composeFiles.readState(appId);
        composeFiles.writeState(appId, prior.installed(bound.version(), bound.image())
                .withError(null).withHostPort(bound.hostPort()));
        logBuffer.append(appId, LogLevel.INFO, "install starting for " + appId);

        // The snapshot is built from the state just written and flagged pending. The outcome
        // reaches listeners later through the publishes in runInstall and failInstall.
        AppStatusDto snapshot = AppStatusDto.from(bound, composeFiles.readState(appId), null,
                true /* pending */, false);
        publishSnapshot(appId);
        // Capture the BOUND entry (hostPort resolved) for the background run.
        executor.execute(() -> runInstall(bound, prior));
        return snapshot;
    }

    // Port collision handling: if the preferred host port is taken, try the
    // previously recorded port, then the preferred one, then scan upward and
    // log a clear "host port X in use — installing on Y" line.
    private AppEntry bindHostPort(AppEntry entry, String appId, DockerAppManager docker) {
        Integer preferred = entry.hostPort();
        // A null or non-positive hostPort means no host port is published. The entry comes back
        // unchanged and no container is removed.
        if (preferred == null || preferred <= 0) return entry; // nothing to bind
        // Re-install: remove our own previous container first so its binding
        // doesn't count as a collision.
        docker.stopAndRemove(docker.containerName(appId));
        // The previous host port recorded in app state is ours to reuse — the
        // old container was just removed, and re-binding the same port keeps a
        // reinstall stable. Try it first, then the preferred, then scan up.
        Integer previous = composeFiles.readState(appId).hostPort();
        // Insertion order is the order ports are tried, and duplicates collapse. With previous
        // 8083 and preferred 8080 the order is 8083, 8080, 8081 … 8130; with previous 8080 it is
        // 8080, 8081 … 8130.
        LinkedHashSet<Integer> candidates = new LinkedHashSet<>();
        if (previous != null && previous > 0) candidates.add(previous);
        candidates.add(preferred);
        // The upper bound is clamped to 65535, so preferred 65500 scans only 65501–65535. A
        // preferred port above 65535 adds no scan candidates.
        for (int p = preferred + 1; p <= Math.min(preferred + PORT_SCAN_RANGE, 65_535); p++) {
            candidates.add(p);
        }
        for (Integer candidate : candidates) {
            if (!docker.isHostPortTaken(candidate)) {
                if (!candidate.equals(preferred)) {
                    String msg = "host port " + preferred + " is in use — installing on " + candidate + " instead";
                    log.info("{}: {}", appId, msg);
                    logBuffer.append(appId, LogLevel.INFO, msg);
                }
                return entry.withHostPort(candidate);
            }
        }
        // No free port in the scan window: conflict with an actionable message.
        throw new AppStoreException(AppStoreException.Kind.PORT_IN_USE,
                "no free host port in " + preferred + "–"
                + Math.min(preferred + PORT_SCAN_RANGE, 65_535)
                + " — free one up or change hostPort in the catalog");
    }

    // Synchronous variant of startInstall: resolves the host port, writes the
    // fragment and state, runs the install on the calling thread and returns
    // the merged status.
    public AppStatusDto install(String appId) {
        // Unlike startInstall, this path takes no per-app lock and does not run the
        // externally-running image check.
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        DockerAppManager docker = requireDocker();
        AppEntry bound = bindHostPort(entry, appId, docker);
        logBuffer.clear(appId);
        composeFiles.writeApp(appId, bound);
        ComposeFileManager.AppState prior = composeFiles.readState(appId);
        composeFiles.writeState(appId, prior.installed(bound.version(), bound.image())
                .withError(null).withHostPort(bound.hostPort()));
        // This runs on the caller's thread. Failures inside the compose run are recorded by
        // failInstall and show up in the returned status instead of being thrown.
        runInstall(bound, prior);
        // Re-read: runInstall may have rolled back (fresh-install failure →
        // removeApp wiped the fragment) or recorded an error on upgrade.
        return merge(bound);
    }

    // App is already installed → pull a newer image + recreate the container via
    // compose (no removeApp()).
    //
    //  1. Detect whether the image actually moved: snapshot the image id
    //     before the pull and compare it to the id after — same id means
    //     "already current".
    //  2. Roll back to the old image when recreate fails or the new
    //     container does not settle into running within the smoke window.
    public AppStatusDto update(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        ReentrantLock lock = tryLock(appId);
        try {
            return updateUnderLock(entry, appId);
        } finally {
            lock.unlock();
        }
    }

    private AppStatusDto updateUnderLock(AppEntry entry, String appId) {
        DockerAppManager docker = requireDocker();
        if (!composeFiles.hasApp(appId)) {
            throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "app " + appId + " is not installed");
        }
        // The id is read before the pull so the comparison below can tell a moved tag from an
        // unchanged one. A null here (image not present locally) never equals the new id, so the
        // update goes on to recreate.
        String previousId = docker.imageIdOf(entry.image());
        logBuffer.append(appId, LogLevel.INFO, "checking for a newer " + entry.image());
        try {
            docker.pullImage(entry.image(), line -> logBuffer.append(appId, LogLevel.INFO, line));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored, and nothing has been recreated yet, so no rollback
            // runs.
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, "update interrupted");
        } catch (Exception e) {
            // Normalize a pull failure into a readable message.
            String msg = "could not reach the registry: " + friendlyError(e);
            logBuffer.append(appId, LogLevel.ERROR, msg);
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, msg);
        }

        String newId = docker.imageIdOf(entry.image());
        // A null newId is treated as moved too, and the container is recreated.
        if (newId != null && newId.equals(previousId)) {
            // No change in the registry — still return the merged status.
            logBuffer.append(appId, LogLevel.INFO, "already on the latest build");
            return merge(entry);
        }

        // Image moved — recreate the container so it actually runs the new
        // image. We never removeApp() here, so the state stays untouched
        // across updates.
        logBuffer.append(appId, LogLevel.INFO, "new build pulled — restarting module");
        try {
            // Rewrite the fragment from the catalog entry so an image id pinned by an earlier
            // rollback does not stay in place; the recorded host port is kept.
            Integer boundPort = composeFiles.readState(appId).hostPort();
            composeFiles.writeApp(appId, boundPort != null ? entry.withHostPort(boundPort) : entry);
            ComposeCliExecutor.ExecResult res = composeCli.up(appId,
                line -> logBuffer.append(appId, LogLevel.INFO, line));
            // Both conditions must hold: compose up exits zero, and then three consecutive running
            // polls. This blocks the calling thread for at least 15s on success and up to about
            // 60s otherwise.
            if (res.ok() && settlesIntoRunning(appId)) {
                // The recorded version and image advance only after the new build settles. Every
                // failure path below goes through rollbackToImage instead.
                composeFiles.writeState(appId, composeFiles.readState(appId)
                        .installed(entry.version(), entry.image()));
                logBuffer.append(appId, LogLevel.INFO, "updated");
                publishSnapshot(appId);
                return merge(entry);
            }
            String why = res.ok() ? "the new build did not stay up" : friendlyComposeError(res.tailStderr());
            rollbackToImage(appId, entry, previousId, why);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The rollback still runs after an interrupt, so the fragment goes back to the
            // previous image.
            rollbackToImage(appId, entry, previousId, "update interrupted");
        } catch (Exception e) {
            rollbackToImage(appId, entry, previousId, friendlyError(e));
        }
        // Return the current (rolled-back) state rather than throwing; the
        // failure is recorded in the app state and the install log.
        return merge(entry);
    }

    // Poll for up to SETTLE_TIMEOUT_SECONDS seconds. The new container must
    // hold RUNNING for SETTLE_CONFIRMATIONS consecutive 5s polls (≈15s) to
    // count as a success — that catches crash-restart-crash cycles where a
    // single "running" readout is transient.
    private boolean settlesIntoRunning(String appId) {
        int confirmations = 0;
        // The deadline is checked before each 5s sleep, so up to 12 polls fit in 60s and the last
        // one can land slightly after it.
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_SECONDS * 1000L;
        while (System.currentTimeMillis() < deadline) {
            try { Thread.sleep(5_000); } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure and leaves the interrupt flag set for
                // the caller.
                Thread.currentThread().interrupt(); return false;
            }
            // No service state at all counts as ABSENT.
            ComposeCliExecutor.ServiceState svc = composeCli.ps(appId);
            DockerAppManager.ContainerState cs = svc == null
                    ? DockerAppManager.ContainerState.ABSENT
                    : svc.toContainerState();
            if (cs == DockerAppManager.ContainerState.RUNNING) {
                confirmations++;
                // Success needs three RUNNING readings in a row. With RUNNING, then another state,
                // then RUNNING, the count stands at 1 after the third poll.
                if (confirmations >= SETTLE_CONFIRMATIONS) return true;
            } else if (cs == DockerAppManager.ContainerState.EXITED) {
                // svc is non-null here, because a null ps answer maps to ABSENT above, so only a
                // real EXITED state reaches exitCode().
                logBuffer.append(appId, LogLevel.ERROR,
                    "the new build exited right after starting (code "
                    + svc.exitCode() + ")");
                return false;
            } else {
                // Any state other than RUNNING or EXITED resets the run of confirmations without
                // failing.
                confirmations = 0;
            }
        }
        logBuffer.append(appId, LogLevel.ERROR, "the new build never settled into running");
        return false;
    }

    // Write the previous image id back into the fragment and recreate the
    // container on it (best-effort), then record the failure.
    private void rollbackToImage(String appId, AppEntry entry, String previousImageId, String reason) {
        logBuffer.append(appId, LogLevel.ERROR, "update failed: " + reason);
        // With no previous id there is nothing to write back, so the fragment keeps the new image
        // and only the failure is recorded.
        if (previousImageId == null || previousImageId.isBlank()) {
            recordFailure(appId, "update failed and no previous image to roll back to: " + reason, null);
            return;
        }
        logBuffer.append(appId, LogLevel.INFO, "rolling back to the previous build");
        try {
            // Swap the fragment's image back to the previous id and recreate
            // the container with it.
            composeFiles.writeApp(appId, entry.withImage(previousImageId));
            composeCli.up(appId, line -> logBuffer.append(appId, LogLevel.INFO, line));
            logBuffer.append(appId, LogLevel.INFO, "rolled back — module is on its previous version");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logBuffer.append(appId, LogLevel.ERROR, "rollback failed: " + e.getMessage());
        }
        // The failure is recorded whether or not the rollback compose up succeeded.
        recordFailure(appId, "update failed, rolled back to the previous version: " + reason, null);
    }

    // Stop + remove the container via compose down, then remove the app's
    // fragment and state.
    public AppStatusDto uninstall(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        // When the app is not installed this returns at once, without cancelling or locking.
        if (!composeFiles.hasApp(appId)) return AppStatusDto.notInstalled(entry);
        // Ask any in-flight compose operation for this app to cancel.
        composeCli.cancel(appId);
        // Serialize after other in-progress ops (install/update) clear —
        // uninstall must not race a concurrent compose-up against the same
        // project. We do this by blocking on the per-app lock.
        ReentrantLock lock = lockFor(appId);
        // This is a blocking lock, unlike the other verbs, so uninstall waits behind an install or
        // update instead of failing with CONFLICT. The cancel above is issued before waiting.
        lock.lock();
        try {
            return uninstallUnderLock(entry, appId);
        } finally {
            lock.unlock();
        }
    }

    // Runs under the per-app lock.
    private AppStatusDto uninstallUnderLock(AppEntry entry, String appId) {
        // The check is repeated under the lock because a forget, a failed fresh install or a
        // stale-state reap may have removed the app while this thread waited.
        if (!composeFiles.hasApp(appId)) return AppStatusDto.notInstalled(entry);
        logBuffer.append(appId, LogLevel.INFO, "uninstall starting");
        try {
            ComposeCliExecutor.ExecResult res = composeCli.down(appId,
                line -> logBuffer.append(appId, LogLevel.INFO, line));
            // A non-zero exit is logged as a warning and uninstall still goes ahead.
            if (res.ok()) logBuffer.append(appId, LogLevel.INFO, "container stopped + removed");
            else logBuffer.append(appId, LogLevel.WARNING, "compose down exit=" + res.exitCode());
        } catch (Exception e) {
            // compose down failing is non-fatal — the fragment-remove below still
            // wipes our state; the container may need manual cleanup. We log +
            // continue so the UI always converges.
            log.warn("compose down failed for {}: {}", appId, e.getMessage());
            logBuffer.append(appId, LogLevel.WARNING, "down error (ignored): " + e.getMessage());
        }
        // Removal runs even when compose down failed or exited non-zero, so the app reads as not
        // installed afterwards.
        composeFiles.removeApp(appId);
        logBuffer.append(appId, LogLevel.INFO, "uninstall done");
        logBuffer.finish(appId, "not_installed");
        publishSnapshot(appId);
        return AppStatusDto.notInstalled(entry);
    }

    // Start an already-installed app. Conflict (409) if the app was never
    // installed. Uses compose start rather than a full compose up, so the
    // existing container is started as it is.
    public AppStatusDto start(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        ReentrantLock lock = tryLock(appId);
        try {
            // The check runs after the lock is taken, so a locked operation cannot remove the
            // fragment between the check and compose start.
            if (!composeFiles.hasApp(appId)) throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "app not installed: " + appId);
            // This fails fast with DOCKER_UNAVAILABLE before compose is invoked. stop makes no
            // such check.
            requireDocker();
            return startUnderLock(entry, appId);
        } finally {
            lock.unlock();
        }
    }

    private AppStatusDto startUnderLock(AppEntry entry, String appId) {
        try {
            ComposeCliExecutor.ExecResult res = composeCli.start(appId,
                    line -> logBuffer.append(appId, LogLevel.INFO, line));
            // The first message stays short; the exit code and stderr tail go into the second
            // argument.
            if (!res.ok()) throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "could not start app (see install log for details)",
                    "compose start exit=" + res.exitCode() + ": " + res.tailStderr());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, "compose start interrupted");
        }
        // Bump lastActivityAt.
        ComposeFileManager.AppState s = composeFiles.readState(appId);
        composeFiles.writeState(appId, s.withActivity(Instant.now()));
        AppStatusDto dto = merge(entry);
        // The dto already built is published directly, so the catalog is not read again as
        // publishSnapshot would do.
        if (eventBus != null) eventBus.publish(dto);
        return dto;
    }

    // Stop verb — compose stop; `start` revives the container.
    public AppStatusDto stop(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        ReentrantLock lock = tryLock(appId);
        try {
            if (!composeFiles.hasApp(appId)) throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "app not installed: " + appId);
            return stopUnderLock(entry, appId);
        } finally {
            lock.unlock();
        }
    }

    private AppStatusDto stopUnderLock(AppEntry entry, String appId) {
        try {
            ComposeCliExecutor.ExecResult res = composeCli.stop(appId,
                    line -> logBuffer.append(appId, LogLevel.INFO, line));
            if (!res.ok()) throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "could not stop app (see install log for details)",
                    "compose stop exit=" + res.exitCode() + ": " + res.tailStderr());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, "compose stop interrupted");
        }
        ComposeFileManager.AppState s = composeFiles.readState(appId);
        composeFiles.writeState(appId, s.withActivity(Instant.now()));
        AppStatusDto dto = merge(entry);
        if (eventBus != null) eventBus.publish(dto);
        return dto;
    }

    /**
     * Reset the persisted install record for {@code appId} to a clean
     * not-installed state. Does not run compose down — this is NOT a
     * substitute for uninstall (use {@link #uninstall} when you mean to stop
     * the stack).
     */
    public AppStatusDto forget(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        // There is no lock and no compose down here, so a running container keeps running and is
        // no longer tracked.
        composeFiles.removeApp(appId);
        logBuffer.clear(appId);
        publishSnapshot(appId);
        return AppStatusDto.notInstalled(entry);
    }

    /**
     * Re-run {@code docker compose up -d} on the existing fragment so changes
     * to it are applied to the running stack.
     *
     * <p>Blocking: this acquires the per-app lock, runs compose up, then
     * returns a fresh merged status.
     *
     * <p>Throws {@link AppStoreException.Kind#CONFLICT} if the app isn't
     * installed.
     */
    public AppStatusDto applyDrift(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        ReentrantLock lock = tryLock(appId);
        try {
            if (!composeFiles.hasApp(appId)) throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "app not installed: " + appId);
            requireDocker();
            // The log is cleared so it shows only this run. finish(..., "failed") is written
            // before the throw so readers see a final status.
            logBuffer.clear(appId);
            logBuffer.append(appId, LogLevel.INFO, "apply-drift starting");
            try {
                ComposeCliExecutor.ExecResult res = composeCli.up(appId,
                        line -> logBuffer.append(appId, LogLevel.INFO, line));
                if (!res.ok()) {
                    String msg = "compose up exit=" + res.exitCode() + ": " + res.tailStderr();
                    logBuffer.append(appId, LogLevel.ERROR, msg);
                    logBuffer.finish(appId, "failed");
                    throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                            "apply-drift failed — see install log", msg);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AppStoreException(AppStoreException.Kind.CONFLICT, "apply-drift interrupted");
            }
            // Bump lastActivityAt; installedAt is not touched.
            ComposeFileManager.AppState s = composeFiles.readState(appId);
            composeFiles.writeState(appId, s.withActivity(Instant.now()));
            logBuffer.append(appId, LogLevel.INFO, "apply-drift done");
            logBuffer.finish(appId, "installed");
            AppStatusDto dto = merge(entry);
            if (eventBus != null) eventBus.publish(dto);
            return dto;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adopt a container started outside App Store into App Store's managed
     * surface.
     *
     * <p>We inspect the external container running the catalog entry's
     * image, write a compose fragment built from its metadata, seed the
     * state, stop + remove the old container and run {@code compose up -d}
     * so App Store takes over.
     *
     * <p>Env vars, volume binds, port bindings, labels, restart policy and
     * networks get carried over.
     *
     * <p>Throws {@link AppStoreException.Kind#NOT_FOUND} when no external
     * container is running for the image; {@link
     * AppStoreException.Kind#CONFLICT} when another op is already holding
     * the per-app lock or compose up fails.
     */
    public AppStatusDto adoptExisting(String appId) {
        AppEntry entry = catalog.findApp(appId)
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND, "unknown app: " + appId));
        ReentrantLock lock = tryLock(appId);
        try {
            return adoptUnderLock(entry, appId);
        } finally {
            lock.unlock();
        }
    }

    private AppStatusDto adoptUnderLock(AppEntry entry, String appId) {
        DockerAppManager docker = requireDocker();
        // The lookup is by the catalog entry's image, not by container name.
        InspectContainerResponse inspected = docker.inspectExternal(entry.image())
                .orElseThrow(() -> new AppStoreException(AppStoreException.Kind.NOT_FOUND,
                        "no external container running " + entry.image() + " — nothing to adopt"));

        // Destructure the inspected container into an AdoptSpec.
        ComposeFileManager.AdoptSpec spec = buildAdoptSpec(entry, inspected);

        // The fragment is written before the old container is removed. If removal or compose up
        // fails, the fragment stays and the app counts as installed, with the error recorded in
        // state.
        composeFiles.writeAdoptedApp(appId, entry, spec);
        // Seed installed version/image now, before compose up runs.
        ComposeFileManager.AppState prior = composeFiles.readState(appId);
        composeFiles.writeState(appId, prior.installed(
                entry.version(), spec.image() != null ? spec.image() : entry.image())
                .withError(null));
        logBuffer.clear(appId);
        logBuffer.append(appId, LogLevel.INFO, "adopt starting for " + appId);
        logBuffer.append(appId, LogLevel.INFO,
                "inherited labels: " + (spec.labels() == null ? 0 : spec.labels().size())
                        + ", networks: " + (spec.externalNetworks() == null ? 0 : spec.externalNetworks().size())
                        + ", env vars: " + (spec.env() == null ? 0 : spec.env().size())
                        + ", volumes: " + (spec.volumes() == null ? 0 : spec.volumes().size())
                        + ", ports: " + (spec.ports() == null ? 0 : spec.ports().size()));

        // Order matters: remove the OLD container BEFORE compose up so the
        // new stack can bind the same host ports (if any).
        String oldContainerName = inspected.getName();
        // Docker reports container names with a leading '/'. For example, "/web" becomes "web"
        // before stopAndRemove.
        if (oldContainerName != null && oldContainerName.startsWith("/")) {
            oldContainerName = oldContainerName.substring(1);
        }
        if (oldContainerName != null && !oldContainerName.isBlank()) {
            try {
                logBuffer.append(appId, LogLevel.INFO,
                        "stopping and removing existing container " + oldContainerName);
                docker.stopAndRemove(oldContainerName);
            } catch (Exception e) {
                // Non-fatal: the old container may already be gone. compose up
                // will fail loudly if it's still bound to a port we need.
                logBuffer.append(appId, LogLevel.WARNING,
                        "stop/remove of existing container failed (continuing): " + e.getMessage());
            }
        }

        try {
            logBuffer.append(appId, LogLevel.INFO, "docker compose up -d " + appId);
            ComposeCliExecutor.ExecResult res = composeCli.up(appId,
                    line -> logBuffer.append(appId, LogLevel.INFO, line));
            if (!res.ok()) {
                String hint = "compose up exit=" + res.exitCode() + ": " + res.tailStderr();
                // The two-argument overload keeps the warnings already stored in state.
                recordFailure(appId, hint);
                throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                        "adopt failed — see install log for details", hint);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            recordFailure(appId, "adopt interrupted");
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, "adopt interrupted");
        }
        logBuffer.append(appId, LogLevel.INFO, "adopt done");
        logBuffer.finish(appId, "installed");
        AppStatusDto dto = merge(entry);
        if (eventBus != null) eventBus.publish(dto);
        return dto;
    }

    /**
     * Destructure a {@link InspectContainerResponse} into the
     * {@link ComposeFileManager.AdoptSpec} that the writer consumes.
     *
     * <p>Networks are read from {@link NetworkSettings#getNetworks()} — the
     * live attachments — and every entry other than bridge / host / none is
     * turned into an external compose network. The shared app network (from
     * {@code LAYERS_APP_NETWORK}) is always attached under the key
     * {@code app-net}.
     */
    private static ComposeFileManager.AdoptSpec buildAdoptSpec(AppEntry entry, InspectContainerResponse inspected) {
        inspected.getState();
        ContainerConfig config = inspected.getConfig();
        // The catalog image is used only when the inspect data carries no image.
        String image = config != null && config.getImage() != null ? config.getImage() : entry.image();

        // Env: split "KEY=VALUE" Strings and keep values verbatim. The
        // Docker-auto env injections (HOSTNAME, HOME, PATH) are dropped.
        Map<String, String> env = new LinkedHashMap<>();
        if (config != null && config.getEnv() != null) {
            for (String kv : config.getEnv()) {
                if (kv == null) continue;
                int eq = kv.indexOf('=');
                // The string is split at the first '=', so "OPTS=a=b" gives key OPTS and value
                // "a=b". Entries without '=' or with an empty key ("=x") are dropped, and a
                // repeated key keeps the last value.
                if (eq > 0) {
                    String k = kv.substring(0, eq);
                    String v = kv.substring(eq + 1);
                    if (!isDockerAutoEnv(k)) env.put(k, v);
                }
            }
        }

        // Volume binds: HostConfig.getBinds() carries the concrete
        // HOST:CONTAINER[:MODE] entries we re-emit.
        HostConfig host = inspected.getHostConfig();
        List<String> volumes = new ArrayList<>();
        if (host != null && host.getBinds() != null) {
            for (Bind b : host.getBinds()) {
                if (b != null) volumes.add(b.toString());
            }
        }

        // Port bindings: HostConfig.getPortBindings() → "host:containerPort".
        List<String> ports = new ArrayList<>();
        if (host != null && host.getPortBindings() != null) {
            Map<ExposedPort, Ports.Binding[]> bindings = host.getPortBindings().getBindings();
            if (bindings != null) {
                for (Map.Entry<ExposedPort, Ports.Binding[]> e : bindings.entrySet()) {
                    ExposedPort cp = e.getKey();
                    Ports.Binding[] bs = e.getValue();
                    if (cp == null || bs == null) continue;
                    for (Ports.Binding b : bs) {
                        if (b == null) continue;
                        String hostPort = b.getHostPortSpec();
                        // Bindings without a host port are skipped. A container port with two host
                        // bindings yields two entries.
                        if (hostPort == null || hostPort.isBlank()) continue;
                        // Only the host port and the container port number are written, e.g.
                        // "8080:80". The host IP and the protocol of the ExposedPort are not part
                        // of the string.
                        ports.add(hostPort + ":" + cp.getPort());
                    }
                }
            }
        }

        // Labels: carry the container's own labels across, excluding
        // Compose, OCI and App Store marker labels.
        Map<String, String> labels = new LinkedHashMap<>();
        if (config != null && config.getLabels() != null) {
            for (Map.Entry<String, String> e : config.getLabels().entrySet()) {
                String k = e.getKey();
                if (k == null) continue;
                if (k.startsWith("com.docker.compose.")
                        || k.startsWith("org.opencontainers.")
                        || k.startsWith("md.layers.")) {
                    continue;
                }
                labels.put(k, e.getValue());
            }
        }
        // Restart policy: prefer the inspected container's own policy;
        // fall back to unless-stopped.
        String restart = null;
        if (host != null && host.getRestartPolicy() != null) {
            restart = host.getRestartPolicy().getName();
        }
        // Docker reports an empty name when no policy is set, and that empty name and null both
        // fall back. A set policy such as "no" or "always" is kept as it is.
        if (restart == null || restart.isBlank()) restart = "unless-stopped";

        // Shared app network name: system property first, then environment.
        String sharedNet = System.getProperty("LAYERS_APP_NETWORK");
        // A blank system property counts as unset and falls through to the environment variable.
        // reconcileOne resolves the name the same way.
        if (sharedNet == null || sharedNet.isBlank()) {
            sharedNet = System.getenv("LAYERS_APP_NETWORK");
        }
        Map<String, String> externalNetworks = new LinkedHashMap<>();
        List<String> serviceNetworks = new ArrayList<>();
        NetworkSettings netSettings = inspected.getNetworkSettings();
        if (netSettings != null && netSettings.getNetworks() != null) {
            for (String realName : netSettings.getNetworks().keySet()) {
                // bridge, host and none are Docker's built-in networks and are never emitted as
                // external compose networks.
                if (realName == null
                        || "bridge".equals(realName)
                        || "host".equals(realName)
                        || "none".equals(realName)) {
                    continue;
                }
                // The shared app network lives under the stable compose key
                // "app-net"; other networks keep their own name.
                String alias;
                // The map key is the compose alias and the value is the real Docker name. A shared
                // network "mynet" becomes "app-net" -> "mynet".
                if (sharedNet != null && !sharedNet.isBlank() && sharedNet.equals(realName)) {
                    alias = "app-net";
                } else {
                    alias = realName;
                }
                externalNetworks.put(alias, realName);
                serviceNetworks.add(alias);
            }
        }
        // Attach the shared app network when the container wasn't on it yet.
        if (sharedNet != null && !sharedNet.isBlank() && !externalNetworks.containsKey("app-net")) {
            externalNetworks.put("app-net", sharedNet);
            serviceNetworks.add("app-net");
        }

        return new ComposeFileManager.AdoptSpec(image, env, volumes, ports, labels, restart,
                externalNetworks, serviceNetworks);
    }

    // Docker auto-injects these; skip them when copying env.
    private static boolean isDockerAutoEnv(String key) {
        return "HOSTNAME".equals(key)
                || "HOME".equals(key)
                || "PATH".equals(key);
    }

    /**
     * Manual cleanup surface — prunes unused images. Not tied to uninstall.
     * Throws Kind.DOCKER_UNAVAILABLE when Docker is not available.
     */
    public DockerAppManager.CleanupResult cleanupImages() {
        DockerAppManager docker = requireDocker();
        return docker.pruneUnusedImages();
    }

    /**
     * Docker disk usage for the UI. Best-effort: without Docker we return
     * zeros rather than an error.
     */
    public DockerAppManager.DiskUsage dockerDiskUsage() {
        DockerAppManager docker = dockerProvider.getIfAvailable();
        if (docker == null) {
            return new DockerAppManager.DiskUsage(0L, 0L, 0, 0L);
        }
        return docker.dockerDiskUsage();
    }

    // Reconcile ONE installed app's container: attach it to the shared app
    // network (when configured), then drop stale state if the container is
    // gone.
    public void reconcileOne(String appId) {
        DockerAppManager docker = dockerProvider.getIfAvailable();
        if (docker == null) return; // no docker — best-effort, do nothing
        String sharedNet = System.getProperty("LAYERS_APP_NETWORK");
        if (sharedNet == null || sharedNet.isBlank()) {
            sharedNet = System.getenv("LAYERS_APP_NETWORK");
        }
        if (sharedNet != null && !sharedNet.isBlank()) {
            // This runs on every reconcile; whether the container is already attached is left to
            // ensureContainerOnNetwork.
            docker.ensureContainerOnNetwork(docker.containerName(appId), sharedNet);
        }
        // This runs without the per-app lock. The in-flight check inside it keeps a running
        // compose operation from being taken for a vanished container.
        dropStateForVanishedContainer(appId);
        log.debug("reconciled {}", appId);
        publishSnapshot(appId);
    }

    // When the container is gone in Docker but our state still claims
    // "installed", the state is stale — clear it.
    private void dropStateForVanishedContainer(String appId) {
        // A compose operation in flight may not have created the container yet.
        if (composeCli.isInflight(appId)) return;
        ComposeFileManager.AppState state = composeFiles.readState(appId);
        if (state.installedVersion() == null) return; // never installed
        ComposeCliExecutor.ServiceState svc = composeCli.ps(appId);
        // A null ps answer is treated as unknown, not as absent, so a failed probe never deletes
        // state.
        if (svc == null) {
            // No answer — leave state alone.
            return;
        }
        if (svc.toContainerState() != DockerAppManager.ContainerState.ABSENT) {
            // Container exists in some state — never reap.
            return;
        }
        log.info("{}: container is gone — clearing stale install record", appId);
        // removeApp drops the fragment together with the state, so the app leaves the managed tree
        // and reads as not installed.
        composeFiles.removeApp(appId);
        logBuffer.clear(appId);
    }

    /**
     * On application ready, rebuild the compose root and then reconcile
     * every installed app one at a time.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void bootstrapReconcile() {
        try {
            // The root is rebuilt first, and a failure there is only logged, so the per-app
            // reconcile still runs.
            composeFiles.rewriteRoot();
        } catch (Exception e) {
            log.warn("could not rebuild compose root: {}", e.getMessage());
        }
        for (String appId : composeFiles.listApps()) {
            try {
                // Each app is isolated: a failure is logged and the loop goes on to the next app.
                reconcileOne(appId);
            } catch (Exception e) {
                log.warn("boot reconcile failed for {}: {}", appId, e.getMessage());
            }
        }
    }

    /* ---- backup / restore ------------------------------------------------
     *
     * Packages the contents of {@code {logsDir}/} (app state, compose
     * fragments under {@code compose/apps.d/}, install logs, ...) into a
     * single ZIP stream. Docker volumes are not included.
     *
     * <p>Restore replaces the live {@code logsDir}; the previous contents are
     * renamed to a {@code .restore-backup-<millis>} sibling. We then call
     * {@link #bootstrapReconcile()} so state converges to the restored
     * fragments.
     */
    public record RestoreResult(int filesRestored, int composeFilesRestored,
                                boolean reconciled) {}

    /**
     * Stream every file under {@code logsDir/} to {@code out} as a ZIP.
     */
    public void streamBackupZip(OutputStream out) throws IOException {
        Path root = Paths.get(requireLogsDir());
        // Closing the ZipOutputStream writes the central directory and also closes out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The early return still passes through try-with-resources, which finishes a valid
            // empty archive.
            if (!Files.isDirectory(root)) {
                // Nothing installed yet — produce a valid (empty) zip.
                return;
            }
            try (Stream<Path> paths = Files.walk(root)) {
                Iterator<Path> it = paths.iterator();
                while (it.hasNext()) {
                    Path p = it.next();
                    // Directories produce no entries, so empty directories are not carried in the
                    // archive.
                    if (Files.isDirectory(p)) continue;
                    // Entry names are relative to logsDir with '/' separators, as ZIP requires.
                    // For example, "compose\apps.d\x.yml" becomes "compose/apps.d/x.yml".
                    String relative = root.relativize(p).toString().replace('\\', '/');
                    ZipEntry entry = new ZipEntry(relative);
                    try {
                        entry.setTime(Files.getLastModifiedTime(p).toMillis());
                    } catch (IOException ignored) {
                        // best-effort — the bytes still ship without the mtime
                    }
                    zip.putNextEntry(entry);
                    Files.copy(p, zip);
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Read a ZIP from {@code in} and replace the live {@code logsDir/} with
     * its contents. The archive is extracted into a temp dir first; the old
     * logsDir is then moved to a {@code .restore-backup-<millis>} sibling and
     * the extracted tree moved into place. Afterwards
     * {@link #bootstrapReconcile()} runs.
     */
    @Transactional
    public RestoreResult restoreZip(InputStream in) throws IOException {
        String logsDir = requireLogsDir();
        // The temp directory is created next to logsDir, so the moves below stay on one file
        // store.
        Path tmpParent = Paths.get(logsDir).toAbsolutePath().getParent();
        Files.createDirectories(tmpParent);
        Path tmpDir = Files.createTempDirectory(tmpParent, "appstore-restore-");
        boolean tmpClaimed = false;
        try {
            int extracted = 0;
            // Closing the ZipInputStream also closes in.
            try (ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) { zip.closeEntry(); continue; }
                    // resolve followed by normalize collapses ".." segments, so "a/../../x" ends
                    // outside tmpDir and is refused. An absolute entry name resolves to itself and
                    // is refused too.
                    Path target = tmpDir.resolve(entry.getName()).normalize();
                    // Zip-slip guard — refuse entries that resolve outside the
                    // extraction directory.
                    if (!target.startsWith(tmpDir)) {
                        throw new IOException("zip-slip attempt: " + entry.getName());
                    }
                    Path parent = target.getParent();
                    if (parent != null) Files.createDirectories(parent);
                    // With REPLACE_EXISTING, a name that appears twice keeps the bytes of its last
                    // entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    zip.closeEntry();
                    // This counts file entries only, duplicates included.
                    extracted++;
                }
            }
            // Count compose fragments for the result.
            Path tmpComposeDir = tmpDir.resolve("compose").resolve("apps.d");
            int composeFilesRestored = 0;
            if (Files.isDirectory(tmpComposeDir)) {
                try (Stream<Path> s = Files.list(tmpComposeDir)) {
                    // Only .yml names directly inside compose/apps.d are counted. Nested
                    // directories are not searched.
                    composeFilesRestored = (int) s.filter(p -> p.toString().endsWith(".yml")).count();
                }
            }
            // Swap: park old logsDir, then move new content in.
            Path liveRoot = Paths.get(logsDir);
            // The millisecond suffix keeps earlier parked copies, so each restore leaves one more
            // sibling next to logsDir.
            Path backupOfOld = Paths.get(logsDir + ".restore-backup-" + System.currentTimeMillis());
            // With no live tree there is nothing to park; backupOfOld is still logged but never
            // created.
            if (Files.exists(liveRoot)) {
                try {
                    Files.move(liveRoot, backupOfOld, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Fall back to a non-atomic move.
                    Files.move(liveRoot, backupOfOld);
                }
            }
            // Ensure the parent exists before dropping the extracted tree.
            Path liveParent = liveRoot.getParent();
            if (liveParent != null) Files.createDirectories(liveParent);
            try {
                // If this move throws, the previous tree stays at backupOfOld, logsDir is left
                // absent, and the finally block deletes the extracted copy.
                Files.move(tmpDir, liveRoot, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmpDir, liveRoot);
            }
            // This is set only after the extracted tree is in place, so the finally block never
            // deletes what is now the live logsDir.
            tmpClaimed = true;
            // Re-bootstrap so state converges to the restored fragment set.
            try { bootstrapReconcile(); } catch (Exception e) {
                log.warn("post-restore reconcile sweep failed: {}", e.getMessage());
            }
            log.info("app-store restore: {} file(s) extracted, {} compose fragment(s), old state kept at {}",
                     extracted, composeFilesRestored, backupOfOld);
            // reconciled is reported true whenever the swap completed. A failed sweep is only
            // logged.
            return new RestoreResult(extracted, composeFilesRestored, true);
        } finally {
            if (!tmpClaimed) {
                // Partial extract — clean up the temp tree.
                if (Files.exists(tmpDir)) {
                    try (Stream<Path> s = Files.walk(tmpDir)) {
                        // Reverse order visits children before their parents, so each directory is
                        // already empty when it is deleted.
                        s.sorted(Comparator.reverseOrder()).forEach(p -> {
                            try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                        });
                    } catch (IOException ignored) {}
                }
            }
        }
    }

    private String requireLogsDir() {
        if (properties == null) {
            throw new AppStoreException(AppStoreException.Kind.CONFLICT,
                    "App Store properties not wired — backup/restore unavailable");
        }
        return properties.resolvedLogsDir();
    }

    /* ---- merge catalog + live state ---- */

    // Pull compose state + container state for one app and merge it with the
    // catalog entry into a status DTO.
    private AppStatusDto merge(AppEntry entry) {
        String appId = entry.id();
        if (!composeFiles.hasApp(appId)) {
            // Signal when the catalog's image is already running outside the
            // App Store. Best-effort — a Docker failure collapses to "not
            // externally managed".
            boolean externallyManaged = false;
            try {
                DockerAppManager docker = dockerProvider.getIfAvailable();
                if (docker != null) {
                    externallyManaged = docker.isImageRunningExternally(entry.image());
                }
            } catch (Exception e) {
                log.debug("merge: externally-managed probe failed for {}: {}", appId, e.getMessage());
            }
            return AppStatusDto.notInstalled(entry, externallyManaged);
        }
        ComposeFileManager.AppState state = composeFiles.readState(appId);
        // Each installed app costs a compose ps and a drift check, so listApps probes once per
        // installed app.
        ComposeCliExecutor.ServiceState svc = composeCli.ps(appId);
        boolean inflight = composeCli.isInflight(appId);
        boolean drifted = composeFiles.isDrifted(appId);
        return AppStatusDto.from(entry, state, svc, inflight, drifted, null);
    }

    /* ---- install execution ---- */

    // before is the state as it was ahead of the install preparation.
    private void runInstall(AppEntry entry, ComposeFileManager.AppState before) {
        String appId = entry.id();
        // getObject throws when no DockerAppManager bean is available. Both callers run
        // requireDocker before reaching here.
        DockerAppManager docker = dockerProvider.getObject();
        // Capture the previous image from the recorded state so it can be
        // reclaimed after an upgrade.
        ComposeFileManager.AppState prior = composeFiles.readState(appId);
        String previousImage = before.imageTag();
        // An install counts as fresh when the state before preparation has no installed version.
        // That flag decides whether a failure wipes the app or only records the error.
        boolean freshInstall = before.installedVersion() == null;
        List<String> warnFindings = List.of();
        try {
            // Security linter gate — refuse fatals before ever invoking compose.
            String fragment = composeFiles.readApp(appId).orElse("");
            List<ComposeSecurityLinter.Finding> findings = securityLinter.lint(fragment);
            // Warnings are collected before the fatal check, so they are stored on failure as well
            // as on success.
            warnFindings = findings.stream().filter(f -> "warn".equals(f.severity()))
                    .map(f -> f.path() + " — " + f.message()).toList();
            if (ComposeSecurityLinter.hasFatal(findings)) {
                String detail = findings.stream().filter(f -> "fatal".equals(f.severity()))
                        .map(f -> f.path() + " — " + f.message())
                        .findFirst().orElse("unsafe compose fragment");
                failInstall(appId, freshInstall, "blocked by security linter: " + detail, warnFindings);
                return;
            }
            findings.stream().filter(f -> "warn".equals(f.severity()))
                    .forEach(f -> logBuffer.append(appId, LogLevel.WARNING,
                            f.path() + ": " + f.message()));

            // Stream compose up output to the install log.
            logBuffer.append(appId, LogLevel.INFO, "docker compose up -d " + appId);
            ComposeCliExecutor.ExecResult res = composeCli.up(appId,
                    line -> logBuffer.append(appId, LogLevel.INFO, line));
            if (!res.ok()) {
                // Translate common failure modes into operator-facing hints.
                String hint = friendlyComposeError(res.tailStderr());
                failInstall(appId, freshInstall,
                        "compose up exit=" + res.exitCode() + ": " + hint, warnFindings);
                return;
            }
            ComposeFileManager.AppState state = prior
                    .installed(entry.version(), entry.image())
                    .withError(null)
                    .withWarnings(warnFindings);
            composeFiles.writeState(appId, state);
            logBuffer.append(appId, LogLevel.INFO, "up installed");
            logBuffer.finish(appId, "installed");
            log.info("app {} installed via compose", appId);
            publishSnapshot(appId);
            // On an upgrade (previousImage set, differs from the new image)
            // remove the old image once no container uses it.
            if (previousImage != null && !previousImage.isBlank()
                    && !previousImage.equals(entry.image())) {
                if (docker.removeImageIfUnused(previousImage)) {
                    logBuffer.append(appId, LogLevel.INFO, "reclaimed old image: " + previousImage);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failInstall(appId, freshInstall, "compose up interrupted", warnFindings);
        } catch (Exception e) {
            log.error("app {} install failed", appId, e);
            failInstall(appId, freshInstall, friendlyError(e), warnFindings);
        }
    }

    // Rollback-on-failure: a fresh install that fails leaves a half-installed
    // app (fragment written + partial container). Wipe both so the UI lands on
    // "not installed". On an upgrade path we instead record the error and
    // leave the previous container alone.
    private void failInstall(String appId, boolean freshInstall, String message, List<String> warnFindings) {
        if (freshInstall) {
            logBuffer.append(appId, LogLevel.ERROR, message);
            logBuffer.append(appId, LogLevel.INFO, "rolling back — wiping partial install");
            try {
                // compose down runs before removeApp, while the fragment still exists for compose
                // to act on. A failing down is only logged.
                composeCli.down(appId, line -> logBuffer.append(appId, LogLevel.INFO, line));
            } catch (Exception e) {
                logBuffer.append(appId, LogLevel.WARNING, "rollback down failed: " + e.getMessage());
            }
            composeFiles.removeApp(appId);
            logBuffer.finish(appId, "failed");
            // Publish so listeners see the failure right away.
            publishSnapshot(appId);
        } else {
            // On the upgrade path, the fragment and the running container are left untouched.
            recordFailure(appId, message, warnFindings);
        }
    }

    private void recordFailure(String appId, String message) {
        ComposeFileManager.AppState prior = composeFiles.readState(appId);
        // This overload keeps the warnings already stored in state, for callers that have no fresh
        // lint result.
        recordFailure(appId, message, prior.lastWarnings());
    }

    private void recordFailure(String appId, String message, List<String> warnFindings) {
        logBuffer.append(appId, LogLevel.ERROR, message);
        logBuffer.finish(appId, "failed");
        ComposeFileManager.AppState prior = composeFiles.readState(appId);
        composeFiles.writeState(appId, prior.withError(message).withWarnings(warnFindings));
        publishSnapshot(appId);
    }

    /*
     * Translate a compose-up stderr tail into a one-sentence operator hint:
     * disk full, pull refused, registry unreachable, missing network, image
     * not found, port in use. Anything else passes the original stderr
     * through.
     */
    private static String friendlyComposeError(String stderr) {
        String low = stderr == null ? "" : stderr.toLowerCase(Locale.ROOT);
        // The checks run in order and the first match wins.
        if (low.contains("no space left")) {
            return "Docker storage is full. Free up disk space — use Clean up images in App Store, then retry.";
        }
        if (low.contains("pull access denied") || low.contains("unauthorized")
                || low.contains("authentication required")) {
            return "Docker Hub refused the pull — image may be private or require login.";
        }
        if (low.contains("no such host") || low.contains("connection refused")) {
            return "Docker Hub unreachable — check network and retry.";
        }
        // This check must stay ahead of the generic "not found" check below, or a missing network
        // would be reported as a missing image.
        if (low.contains("network") && low.contains("not found")) {
            return "Docker network does not exist — create it or set LAYERS_APP_NETWORK to a real network.";
        }
        // Any remaining "not found" text lands here, not only registry manifest errors.
        if (low.contains("manifest unknown") || low.contains("not found")) {
            return "Image not found in the registry — the tag may have been removed.";
        }
        if (low.contains("port is already allocated") || low.contains("address already in use")) {
            return "Host port already in use — stop whatever is using it, or change hostPort in the catalog.";
        }
        // Null or blank stderr gives a fixed fallback; otherwise the raw tail is returned
        // unchanged.
        return stderr == null || stderr.isBlank() ? "unknown error (see install log)" : stderr;
    }

    /*
     * Friendly translation for raw exceptions that don't carry stderr.
     */
    private static String friendlyError(Exception e) {
        String raw = e.getMessage() == null ? "" : e.getMessage();
        String low = raw.toLowerCase(Locale.ROOT);
        if (low.contains("no space left")) {
            return "Docker storage is full.";
        }
        // An IOException with message "Broken pipe" becomes "IOException: Broken pipe"; a null
        // message gives "IOException: ".
        return e.getClass().getSimpleName() + ": " + raw;
    }

    /* ---- plumbing ---- */

    // Fail fast when Docker is not available.
    private DockerAppManager requireDocker() {
        DockerAppManager docker = dockerProvider.getIfAvailable();
        if (docker == null) throw new AppStoreException(AppStoreException.Kind.DOCKER_UNAVAILABLE,
                "docker not available — mount /var/run/docker.sock into this container");
        return docker;
    }

}
