package com.eldanix.appstore;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.InspectVolumeResponse;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.Event;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.Info;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.core.command.LogContainerResultCallback;
import com.github.dockerjava.core.command.PullImageResultCallback;

import jakarta.annotation.PostConstruct;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Container operations for installed App Store modules.
 *
 * <p>Thin wrapper around {@link DockerClient}. App containers are labeled
 * {@code md.layers.app-id=<id>} so events on a single module can be
 * filtered out of the global Docker event stream.
 */
@Component
@ConditionalOnProperty(prefix = "layers.appstore.docker", name = "enabled", havingValue = "true")
public class DockerAppManager {

    private static final Logger log = LoggerFactory.getLogger(DockerAppManager.class);
    private static final String CONTAINER_PREFIX = "layers-app-";
    private static final String APP_ID_LABEL = "md.layers.app-id";

    // Env var / system property naming the Docker network for app containers.
    // Auto-detected at startup via /etc/hostname inspection when not set.
    private static final String NET_VAR = "LAYERS_APP_NETWORK";

    private final DockerClient docker;

    public DockerAppManager(DockerClient docker) {
        this.docker = docker;
    }

    /**
     * Runs once at startup and tries to determine the Docker network this
     * process's own container is attached to.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>{@code LAYERS_APP_NETWORK} env var (or system property) already
     *       set — nothing to do.</li>
     *   <li>Otherwise, auto-detect from this container's own Docker
     *       network settings: {@code /etc/hostname} is used as the container
     *       id for docker inspect. Non-default networks whose name contains
     *       an underscore are preferred; otherwise the first non-default
     *       network is used.</li>
     * </ol>
     *
     * <p>Best-effort: if neither path yields a name (non-docker host,
     * read failure, etc.) the system property stays unset.
     */
    @PostConstruct
    public void detectSelfNetwork() {
        // An empty env value is treated as unset, and detection continues.
        if (System.getenv(NET_VAR) != null && !System.getenv(NET_VAR).isEmpty()) {
            log.info("{} already set via env: {}", NET_VAR, System.getenv(NET_VAR));
            return;
        }
        // Also allow a runtime property.
        if (System.getProperty(NET_VAR) != null) return;

        try {
            // Inside a Linux container, /etc/hostname contains the container's short ID.
            String selfId = Files.readString(Paths.get("/etc/hostname")).trim();
            // With an empty hostname there is no id to inspect, so detection ends silently.
            if (selfId.isEmpty()) return;
            InspectContainerResponse self = docker.inspectContainerCmd(selfId).exec();
            Map<String, ContainerNetwork> nets = self.getNetworkSettings().getNetworks();
            if (nets == null) return;
            String fallback = null;
            for (String name : nets.keySet()) {
                // Docker's built-in networks are skipped because only a user-defined network is
                // worth joining.
                if ("bridge".equals(name) || "host".equals(name) || "none".equals(name)) continue;
                // Compose-generated networks have the format <project>_<name>;
                // prefer the first one with an underscore.
                if (name.contains("_")) {
                    // Only the system property is set here, and the environment cannot be changed
                    // at runtime. lookupVar checks env first and the property second, so later
                    // ${LAYERS_APP_NETWORK} references resolve to this value. The first underscore
                    // name in the map's iteration order wins.
                    System.setProperty(NET_VAR, name);
                    log.info("auto-detected App Store network: {}", name);
                    return;
                }
                if (fallback == null) fallback = name;
            }
            if (fallback != null) {
                System.setProperty(NET_VAR, fallback);
                log.info("auto-detected App Store network (fallback): {}", fallback);
            } else {
                log.info("no non-default network detected — App Store modules will use bridge unless {} is set", NET_VAR);
            }
        } catch (Exception e) {
            // This also covers hosts where /etc/hostname does not name a container, since inspect
            // then fails. Detection never blocks startup.
            log.debug("self-network detect skipped: {}", e.getMessage());
        }
    }

    /** Deterministic container name for an app id. */
    public String containerName(String appId) {
        // The app id is not validated. For example, "grafana" gives "layers-app-grafana".
        return CONTAINER_PREFIX + appId;
    }

    /** True iff the image tag is already present in the local Docker daemon. */
    public boolean imagePresent(String imageTag) {
        try {
            // Only NotFoundException maps to false. Other failures propagate, unlike imageIdOf,
            // which returns null.
            docker.inspectImageCmd(imageTag).exec();
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Container name for the given container ID, or null if the daemon
     * doesn't know about it / call fails.
     */
    public String inspectContainerName(String containerId) {
        try {
            return docker.inspectContainerCmd(containerId).exec().getName();
        } catch (Exception e) {
            log.debug("inspectContainerName {} failed: {}", containerId, e.getMessage());
            return null;
        }
    }

    /**
     * Image ID of the locally-present image for the given tag, or null if the
     * tag isn't locally present or the call fails.
     */
    public String imageIdOf(String imageTag) {
        try {
            return docker.inspectImageCmd(imageTag).exec().getId();
        } catch (Exception e) {
            log.debug("imageIdOf {} failed: {}", imageTag, e.getMessage());
            return null;
        }
    }

    /**
     * Pull an image from its registry, blocking the caller until the pull
     * completes. onLine receives a short human-readable status line per
     * status event. Callers decide what to log/publish.
     */
    public void pullImage(String imageTag, java.util.function.Consumer<String> onLine) throws InterruptedException {
        PullImageResultCallback cb = new PullImageResultCallback() {
            @Override public void onNext(com.github.dockerjava.api.model.PullResponseItem item) {
                // Only forward events that carry a status line; skip
                // progressive bytes/percent updates.
                if (item.getProgress() == null && item.getProgressDetail() == null) {
                    StringBuilder line = new StringBuilder();
                    if (item.getId() != null) line.append(item.getId()).append(": ");
                    if (item.getStatus() != null) line.append(item.getStatus());
                    if (line.length() > 0) onLine.accept(line.toString());
                }
                // The base callback must still see every item, including skipped progress ones, so
                // the pull's completion and outcome are tracked for awaitCompletion.
                super.onNext(item);
            }
        };
        // This blocks until the pull ends. An interrupt while waiting surfaces as
        // InterruptedException.
        docker.pullImageCmd(imageTag).exec(cb).awaitCompletion();
        cb.awaitSuccess();
    }

    /** Return the current container state, or empty if nonexistent. */
    public Optional<InspectContainerResponse> inspect(String containerName) {
        try {
            // Only a missing container becomes empty. Other daemon failures propagate to the
            // caller.
            return Optional.of(docker.inspectContainerCmd(containerName).exec());
        } catch (NotFoundException e) {
            return Optional.empty();
        }
    }

    public boolean isRunning(String containerName) {
        // A missing container or a null running flag both count as not running.
        return inspect(containerName)
            .map(r -> Boolean.TRUE.equals(r.getState().getRunning()))
            .orElse(false);
    }

    /**
     * Create the container and start it. If a stale container already exists
     * for this app id (same name), it's force-removed first. Env values and
     * the network mode get {@code ${VAR}} substitution.
     */
    public String createAndStart(AppEntry entry) {
        String name = containerName(entry.id());

        // Remove any stale container with the same name.
        inspect(name).ifPresent(existing -> {
            log.info("removing stale container {} before re-create", name);
            // Force removal also kills a running container. A NotFoundException is ignored because
            // the container can vanish between inspect and remove. Other failures propagate and
            // abort the create.
            try { docker.removeContainerCmd(existing.getId()).withForce(true).exec(); }
            catch (NotFoundException ignore) {
                log.debug("stale container {} already gone before remove", name);
            }
        });

        // Under unless-stopped, the daemon restarts the container after a crash or daemon restart,
        // but not after an explicit stop.
        HostConfig hostConfig = HostConfig.newHostConfig()
            .withRestartPolicy(RestartPolicy.unlessStoppedRestart());
        // Port publishing is opt-in: only when both containerPort and
        // hostPort are set is a host bind created.
        boolean hasPorts = entry.containerPort() != null && entry.hostPort() != null;
        ExposedPort exposed = hasPorts ? ExposedPort.tcp(entry.containerPort()) : null;
        if (hasPorts) {
            // For example, hostPort 8081 and containerPort 80 parse as "8081:80", which maps host
            // 8081 to container 80/tcp.
            hostConfig.withPortBindings(java.util.List.of(
                PortBinding.parse(entry.hostPort() + ":" + entry.containerPort())));
        }
        if (entry.volumes() != null && !entry.volumes().isEmpty()) {
            java.util.List<Bind> binds = new java.util.ArrayList<>();
            for (String v : entry.volumes()) binds.add(Bind.parse(v));
            hostConfig.withBinds(binds);
        }
        // The networkMode value goes through the same ${VAR} / ${VAR:-default}
        // substitution as env values (e.g. ${LAYERS_APP_NETWORK}); a blank
        // result leaves the daemon's default network.
        String netRaw = entry.networkMode();
        if (netRaw != null && !netRaw.isBlank()) {
            String singletonKey = "__NET__";
            java.util.List<String> resolved = resolveEnv(Map.of(singletonKey, netRaw));
            // resolveEnv returns "KEY=value" entries, so cutting the key length plus one strips
            // the "__NET__=" prefix. For example, "${LAYERS_APP_NETWORK:-bridge}" with the
            // variable unset gives "__NET__=bridge", which becomes "bridge". This path uses the
            // same allowlist and default rules as env values.
            String net = resolved.get(0).substring(singletonKey.length() + 1);
            if (!net.isBlank()) hostConfig.withNetworkMode(net);
        }

        // Apply ${VAR} substitution to env values so modules can embed
        // platform coordinates. Values that don't reference a host variable
        // pass through unchanged.
        java.util.List<String> envList = resolveEnv(entry.env());
        // Label every App Store–managed container with the app id so events
        // can be filtered by md.layers.app-id, plus Docker Compose labels.
        java.util.Map<String, String> labels = new java.util.HashMap<>();
        labels.put(APP_ID_LABEL, entry.id());
        // Compose labels make tools that read them group these containers under the project
        // "layers-apps", with one service per app id.
        labels.put("com.docker.compose.project", "layers-apps");
        labels.put("com.docker.compose.service", entry.id());
        labels.put("com.docker.compose.oneoff", "False");
        labels.put("com.docker.compose.version", "2.0");
        CreateContainerCmd createCmd = docker.createContainerCmd(entry.image())
            .withName(name)
            .withHostConfig(hostConfig)
            .withLabels(labels);
        if (hasPorts) {
            createCmd = createCmd.withExposedPorts(exposed);
        }
        // withEnv is applied only when there are entries. resolveEnv returns an empty list for a
        // null or empty env map.
        if (!envList.isEmpty()) {
            createCmd = createCmd.withEnv(envList);
        }
        CreateContainerResponse created = createCmd.exec();

        // If start fails, the created container remains under the deterministic name. The next
        // createAndStart removes it as stale.
        docker.startContainerCmd(created.getId()).exec();
        return created.getId();
    }

    /**
     * Subscribe to the Docker event stream and fire the callback only for
     * {@code die} / {@code destroy} / {@code stop} / {@code start} /
     * {@code kill} events on containers carrying {@code md.layers.app-id}.
     * The label value (the app id) is passed to the callback. Returns a
     * {@link Closeable} the caller closes to tear down the subscription.
     */
    public Closeable watchContainerEvents(java.util.function.Consumer<String> onAppIdChange) {
        ResultCallback.Adapter<Event> cb = new ResultCallback.Adapter<>() {
            @Override public void onNext(Event ev) {
                // Actor attributes carry container labels. Only react to
                // events on our managed containers.
                java.util.Map<String, String> actorLabels = ev.getActor() != null
                    ? ev.getActor().getAttributes() : null;
                // Events with no actor attributes carry no labels and are ignored.
                if (actorLabels == null) return;
                String appId = actorLabels.get(APP_ID_LABEL);
                if (appId != null && !appId.isEmpty()) {
                    // Listener exceptions are caught here so they do not escape into the event
                    // callback and the stream keeps delivering events.
                    try { onAppIdChange.accept(appId); }
                    catch (Exception e) {
                        log.warn("app event listener threw for {}: {}", appId, e.getMessage());
                    }
                }
            }
            @Override public void onError(Throwable t) {
                log.warn("docker events stream error: {}", t.getMessage());
            }
        };
        // The label filter runs on the daemon and selects by key only. The check above
        // additionally drops empty app ids.
        docker.eventsCmd()
            .withEventFilter("die", "destroy", "stop", "start", "kill")
            .withLabelFilter(APP_ID_LABEL)
            .exec(cb);
        // The adapter is itself Closeable, and closing it ends the event subscription.
        return cb;
    }

    /**
     * Matches {@code ${NAME}} and {@code ${NAME:-default}}. The default may
     * itself contain colons, so the capture is "everything up to the closing
     * brace".
     */
    private static final java.util.regex.Pattern VAR_REF = java.util.regex.Pattern.compile(
        "\\$\\{([A-Za-z_][A-Za-z0-9_]*)(?::-([^}]*))?\\}"
    );

    /**
     * Allowlist of host-env and sysprop names that {@code ${VAR}} references
     * in catalog manifests may resolve to. Vars outside this set are treated
     * as if unset (the default after {@code :-} is used, or empty string), so
     * no other host value ever flows in.
     */
    static final java.util.Set<String> ALLOWED_HOST_VARS = java.util.Set.of(
        // Docker network the App Store attaches new app containers to.
        "LAYERS_APP_NETWORK",
        // Platform endpoints and database settings.
        "LAYERS_API_URL",
        "DB_SERVER_URL",
        "DB_SERVER_USERNAME",
        "DB_SERVER_PASSWORD",
        "DB_SERVER_DRIVER",
        "DB_SERVER_TYPE",
        "DB_SERVER_POOL_MAX",
        "DB_SERVER_POOL_MIN_IDLE"
    );

    /** Lookup an {@code ${VAR}} value: only consults names on
     *  {@link #ALLOWED_HOST_VARS}, then env, then sysprop. Returns
     *  {@code null} for any var not on the allowlist or not set. */
    private static String lookupVar(String name) {
        // The allowlist is checked before any lookup, so a name outside it falls back to its
        // default even when that host variable is set.
        if (!ALLOWED_HOST_VARS.contains(name)) {
            log.debug("env resolve: {} not on host-var allowlist — using default", name);
            return null;
        }
        String env = System.getenv(name);
        // An empty env value counts as unset and falls through to the system property. If both are
        // empty, the result is null and the caller uses the default.
        if (env != null && !env.isEmpty()) return env;
        String prop = System.getProperty(name);
        if (prop != null && !prop.isEmpty()) return prop;
        return null;
    }

    /**
     * Turn a manifest {@code env} map into the {@code KEY=value} list the
     * Docker API expects, expanding any {@code ${VAR}} references against
     * {@link #lookupVar(String)}. Falls back to the default
     * ({@code ${VAR:-default}}); if neither is set, the variable becomes the
     * empty string.
     */
    static List<String> resolveEnv(Map<String, String> env) {
        if (env == null || env.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(env.size());
        for (Map.Entry<String, String> e : env.entrySet()) {
            String key = e.getKey();
            // A null value becomes "KEY=". Keys are never substituted.
            String rawValue = e.getValue() == null ? "" : e.getValue();
            java.util.regex.Matcher m = VAR_REF.matcher(rawValue);
            StringBuilder sb = new StringBuilder();
            // Every reference in a value is replaced, and the text around references is copied
            // unchanged. For example, "${DB_SERVER_URL:-jdbc:x}/app" with the variable unset
            // becomes "jdbc:x/app".
            while (m.find()) {
                String var = m.group(1);
                String fallback = m.group(2);
                String val = lookupVar(var);
                String replacement = val != null ? val
                    : (fallback != null ? fallback : "");
                // quoteReplacement is required because appendReplacement would otherwise read '$'
                // and '\' in the resolved value as group references. A password containing "$1"
                // would then be mangled or throw.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
            }
            m.appendTail(sb);
            out.add(key + "=" + sb);
        }
        return out;
    }

    /**
     * Stream the log output of a container (last 200 lines, then follow),
     * handing every line to {@code onLine} as a JSON-encoded map of
     * {@code {container, stream, message}}. The container label is the name
     * without the {@code layers-app-} prefix plus {@code -1}.
     *
     * <p>Returns a {@link Closeable} — the caller closes it to stop the tail.
     */
    public Closeable streamContainerLogs(String containerName, java.util.function.Consumer<String> onLine) {
        String shortName = shortLabel(containerName);
        LogContainerResultCallback callback = new LogContainerResultCallback() {
            @Override public void onNext(Frame item) {
                String payload = new String(item.getPayload()).stripTrailing();
                if (payload.isEmpty()) return;
                String streamType = item.getStreamType() != null
                    ? item.getStreamType().name() : "STDOUT";
                // A single frame can contain multiple newline-delimited lines;
                // emit each as its own event.
                for (String line : payload.split("\\r?\\n")) {
                    if (line.isEmpty()) continue;
                    onLine.accept(logJson(shortName, streamType, line));
                }
            }
        };
        docker.logContainerCmd(containerName)
            .withStdOut(true).withStdErr(true)
            .withFollowStream(true)
            .withTail(200)
            .exec(callback);
        return callback::close;
    }

    private static String shortLabel(String containerName) {
        String trimmed = containerName.startsWith(CONTAINER_PREFIX)
            ? containerName.substring(CONTAINER_PREFIX.length())
            : containerName;
        // For example, "layers-app-grafana" becomes "grafana-1". A name without the prefix is kept
        // as is, with "-1" appended.
        return trimmed + "-1";
    }

    private static String logJson(String container, String stream, String message) {
        // Small hand-rolled encoder; only the message is escaped.
        StringBuilder sb = new StringBuilder(message.length() + 48);
        sb.append("{\"container\":\"").append(container).append('"');
        sb.append(",\"stream\":\"").append(stream).append('"');
        sb.append(",\"message\":\"").append(escapeJson(message)).append("\"}");
        return sb.toString();
    }

    private static String escapeJson(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"'  -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * Idempotently join an existing container to a Docker network. Skips if the
     * container is already on the network, swallows the case where the container
     * or network does not exist.
     */
    public void ensureContainerOnNetwork(String containerName, String network) {
        // A null container name or a null or blank network is a no-op.
        if (containerName == null || network == null || network.isBlank()) return;
        try {
            InspectContainerResponse info = inspect(containerName).orElse(null);
            if (info == null) return;
            Map<String, ?> nets = info.getNetworkSettings().getNetworks();
            // Network map keys are names, so this skip only matches when network is given by name.
            if (nets != null && nets.containsKey(network)) return;
            docker.connectToNetworkCmd().withContainerId(info.getId())
                  .withNetworkId(network).exec();
            log.info("adopted {} onto network {}", containerName, network);
        } catch (NotFoundException ignore) {
            // Container or network vanished between checks — nothing to do.
        } catch (Exception e) {
            log.debug("ensureContainerOnNetwork {} → {} failed: {}", containerName, network, e.getMessage());
        }
    }

    /** Coarse-grained state of a container. */
    public enum ContainerState { RUNNING, STOPPED, EXITED, ABSENT }

    /** Start an existing stopped container by name. No-op if already running. */
    public void start(String containerName) {
        // Unlike stop, a missing container throws here instead of being ignored.
        InspectContainerResponse info = inspect(containerName)
            .orElseThrow(() -> new NotFoundException("container not found: " + containerName));
        if (Boolean.TRUE.equals(info.getState().getRunning())) return;
        docker.startContainerCmd(info.getId()).exec();
    }

    /** Stop a running container by name. No-op if already stopped. */
    public void stop(String containerName) {
        inspect(containerName).ifPresent(info -> {
            if (!Boolean.TRUE.equals(info.getState().getRunning())) return;
            try { docker.stopContainerCmd(info.getId()).exec(); }
            catch (NotFoundException ignore) {
                log.debug("container {} disappeared during stop", containerName);
            }
        });
    }

    /**
     * Round-trip latency and reachability of the configured Docker daemon.
     * A non-null {@code errorMessage} means the daemon is unreachable;
     * {@code latencyMs} is -1 in that case.
     */
    public record PingResult(long latencyMs, String errorMessage) {
        public boolean ok() { return latencyMs >= 0; }
        public static PingResult ok(long latencyMs) { return new PingResult(latencyMs, null); }
        public static PingResult fail(String errorMessage) { return new PingResult(-1, errorMessage); }
    }

    /**
     * Ping the Docker daemon. Returns measured round-trip on success,
     * a populated result with the exception class on failure. Never
     * throws — callers gate on {@link PingResult#ok()}.
     */
    public PingResult ping() {
        long t0 = System.nanoTime();
        try {
            docker.pingCmd().exec();
            // Integer division truncates, so 1.9 ms reports as 1. Zero still counts as ok because
            // only -1 marks a failure.
            return PingResult.ok((System.nanoTime() - t0) / 1_000_000);
        } catch (Exception e) {
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            log.warn("docker ping failed: {}", msg);
            return PingResult.fail(msg);
        }
    }

    /**
     * Removes an image tag from the local Docker daemon if no container
     * (running or stopped) references it. Any failure (image in use, daemon
     * unreachable, image not found) returns false instead of throwing.
     */
    public boolean removeImageIfUnused(String imageTag) {
        if (imageTag == null || imageTag.isBlank()) return false;
        try {
            // Filter to all containers (running + stopped).
            java.util.List<com.github.dockerjava.api.model.Container> containers
                = docker.listContainersCmd().withShowAll(true).withAncestorFilter(java.util.List.of(imageTag)).exec();
            if (!containers.isEmpty()) {
                log.debug("image {} still used by {} container(s)", imageTag, containers.size());
                return false;
            }
            docker.removeImageCmd(imageTag).exec();
            log.info("removed unused image {}", imageTag);
            return true;
        } catch (com.github.dockerjava.api.exception.NotFoundException e) {
            // The image is already gone, so nothing was removed and the result is false.
            return false;
        } catch (Exception e) {
            log.debug("removeImageIfUnused {} failed: {}", imageTag, e.getMessage());
            return false;
        }
    }

    /** Result of {@link #pruneUnusedImages()}. */
    public record CleanupResult(int imagesRemoved, long bytesReclaimed) {}

    /**
     * Aggregate disk usage across the Docker daemon plus the free space
     * available on the daemon's storage volume.
     *
     * @param imagesBytes      sum of all image sizes
     * @param containersBytes  sum of all container root-filesystem sizes
     * @param volumesCount     count of volumes
     * @param freeBytes        usable space on the Docker data-directory volume
     */
    public record DiskUsage(long imagesBytes, long containersBytes, int volumesCount, long freeBytes) {
        /** Sum of images + containers. */
        public long totalBytes() { return imagesBytes + containersBytes; }
    }

    /**
     * Best-effort disk-usage report. Counts gathered before any SDK failure
     * are kept (the rest stay zero) so callers can render a card even when
     * the daemon is in a degraded state.
     */
    public DiskUsage dockerDiskUsage() {
        long imgs = 0;
        long conts = 0;
        int vols = 0;
        try {
            for (Image img : docker.listImagesCmd().withShowAll(true).exec()) {
                if (img.getSize() != null) imgs += img.getSize();
            }
            for (com.github.dockerjava.api.model.Container c : docker.listContainersCmd().withShowAll(true).withShowSize(true).exec()) {
                if (c.getSizeRootFs() != null) conts += c.getSizeRootFs();
            }
            java.util.List<InspectVolumeResponse> all = docker.listVolumesCmd().exec().getVolumes();
            if (all != null) vols = all.size();
        } catch (Exception e) {
            log.debug("dockerDiskUsage failed: {}", e.getMessage());
        }
        // Free space is read even if the listing failed, so partial counts still come with a
        // free-space figure.
        return new DiskUsage(imgs, conts, vols, freeSpaceBytes());
    }

    /**
     * Free space on the volume holding {@code dockerRootDir} from
     * {@code docker info}; falls back to {@code user.home} when that path is
     * unknown or missing. Returns 0 if the usable space can't be read.
     */
    private long freeSpaceBytes() {
        Path root = null;
        try {
            Info info = docker.infoCmd().exec();
            String dockerRoot = info.getDockerRootDir();
            if (dockerRoot != null && !dockerRoot.isBlank()) {
                Path p = Paths.get(dockerRoot);
                // The daemon's root dir is checked from this process's filesystem. When the path
                // does not exist here, the user.home fallback below is used.
                if (Files.exists(p)) root = p;
            }
        } catch (Exception e) {
            log.debug("docker info for disk space failed: {}", e.getMessage());
        }
        if (root == null) root = Paths.get(System.getProperty("user.home", "/"));
        try {
            return Files.getFileStore(root).getUsableSpace();
        } catch (Exception e) {
            log.debug("usable space for {} unavailable: {}", root, e.getMessage());
            return 0;
        }
    }

    /**
     * Remove every locally-cached image that is no longer referenced by any
     * container on this daemon. Does not touch volumes or build cache.
     * Errors during removal are logged at debug and skipped.
     *
     * @return how many images were actually removed and the rough byte
     *         size of those (best-effort, summed from {@code Image.size}).
     */
    public CleanupResult pruneUnusedImages() {
        int removed = 0;
        long bytes = 0;
        try {
            java.util.List<Image> all = docker.listImagesCmd().withShowAll(true).exec();
            // Collect every image-id currently referenced by some container (running or stopped).
            java.util.HashSet<String> inUse = new java.util.HashSet<>();
            for (com.github.dockerjava.api.model.Container c : docker.listContainersCmd().withShowAll(true).exec()) {
                if (c.getImageId() != null) inUse.add(c.getImageId());
            }
            // Only images whose id no container references are tried. The daemon may still refuse
            // some, and those are skipped without counting bytes.
            for (Image img : all) {
                if (img.getId() == null) continue;
                if (inUse.contains(img.getId())) continue;
                try {
                    docker.removeImageCmd(img.getId()).exec();
                    removed++;
                    // Bytes are added only after a successful removal. A missing size adds
                    // nothing.
                    if (img.getSize() != null) bytes += img.getSize();
                } catch (Exception e) {
                    log.debug("prune image {}: {}", img.getId(), e.getMessage());
                }
            }
        } catch (Exception e) {
            log.warn("pruneUnusedImages failed: {}", e.getMessage());
        }
        return new CleanupResult(removed, bytes);
    }

    // ── External-container helpers ───────────────────────────────────────
    // These methods operate on containers that do NOT carry md.layers.app-id —
    // i.e., containers not managed by the App Store.

    /**
     * True if any container (running or stopped) on the local daemon
     * references the given image tag and does NOT carry our
     * {@code md.layers.app-id} label.
     */
    public boolean isImageRunningExternally(String imageTag) {
        if (imageTag == null || imageTag.isBlank()) return false;
        try {
            java.util.List<com.github.dockerjava.api.model.Container> list
                = docker.listContainersCmd().withShowAll(true).withAncestorFilter(java.util.List.of(imageTag)).exec();
            for (com.github.dockerjava.api.model.Container c : list) {
                java.util.Map<String, String> labels = c.getLabels();
                // A container with no labels at all counts as unmanaged.
                if (labels == null || labels.get(APP_ID_LABEL) == null) {
                    return true; // container uses the image but is not managed
                }
            }
        } catch (Exception e) {
            log.debug("isImageRunningExternally {}: {}", imageTag, e.getMessage());
        }
        return false;
    }

    /**
     * Inspect the first unmanaged container (running or stopped) that uses the
     * given image tag. Returns empty if there is none or none can be inspected.
     */
    public Optional<InspectContainerResponse> inspectExternal(String imageTag) {
        // The listing returns plain Container entries, so each candidate is
        // re-inspected by id (or first name when the id is missing).
        if (imageTag == null || imageTag.isBlank()) return Optional.empty();
        try {
            java.util.List<com.github.dockerjava.api.model.Container> list
                = docker.listContainersCmd().withShowAll(true).withAncestorFilter(java.util.List.of(imageTag)).exec();
            for (com.github.dockerjava.api.model.Container c : list) {
                java.util.Map<String, String> labels = c.getLabels();
                // Managed containers are skipped. A null label map counts as unmanaged.
                if (labels != null && labels.get(APP_ID_LABEL) != null) continue;

                String handle = c.getId();
                if (handle == null || handle.isBlank()) {
                    // The first name is used only when the id is missing.
                    String[] names = c.getNames();
                    if (names != null && names.length > 0) handle = names[0];
                }
                if (handle == null || handle.isBlank()) continue;

                try {
                    return Optional.of(docker.inspectContainerCmd(handle).exec());
                } catch (NotFoundException e) {
                    // continue scanning; later container in list may resolve cleanly
                }
            }
        } catch (Exception e) {
            log.debug("inspectExternal {}: {}", imageTag, e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Whether something is listening on {@code 127.0.0.1:port}: opens a TCP
     * socket with a 200 ms timeout; a successful connect means the port is
     * taken. Out-of-range ports report false.
     */
    public boolean isHostPortTaken(int port) {
        // Out-of-range ports report false without connecting. A refused connection or a timeout
        // after 200 ms also reports false. Only IPv4 loopback is probed.
        if (port <= 0 || port > 65535) return false;
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new java.net.InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stop and remove a container by name; no-op if absent. */
    public void stopAndRemove(String containerName) {
        inspect(containerName).ifPresent(existing -> {
            String id = existing.getId();
            // A running container is stopped first. A NotFoundException means it is already gone,
            // so removal is skipped. Any other stop failure still proceeds to a force remove.
            if (Boolean.TRUE.equals(existing.getState().getRunning())) {
                try { docker.stopContainerCmd(id).exec(); }
                catch (NotFoundException e) { return; }
                catch (Exception e) {
                    log.warn("stop container {} failed, continuing to remove: {}",
                             containerName, e.getMessage());
                }
            }
            try { docker.removeContainerCmd(id).withForce(true).exec(); }
            catch (NotFoundException e) {
                log.debug("container {} already removed", containerName);
            }
        });
    }
}
