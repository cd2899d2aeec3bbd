package com.eldanix.appstore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the compose tree under the configured compose directory:
 *
 * <pre>
 *   &lt;composeDir&gt;/
 *     compose.apps.yml           ← managed root, lists apps.d/*.yml as include:
 *     apps.d/
 *       &lt;id&gt;.yml               ← one include fragment per installed module
 *     .last-applied/
 *       &lt;id&gt;.sha               ← canonical sha-256 of the last-applied fragment for drift detection
 *       &lt;id&gt;.history.jsonl     ← recent applied shas
 *     .state/
 *       &lt;id&gt;.json              ← per-app install state
 * </pre>
 *
 * <p>Atomicity: each write goes to a sibling {@code .tmp} file and is
 * atomically renamed into place so a crash mid-write can't
 * leave half-flushed YAML behind.
 *
 * <p>Drift detection: the canonical sha256 of the on-disk fragment is
 * compared to {@code .last-applied/<id>.sha}. If they differ, the file
 * was hand-edited since the last apply and
 * {@link #writeAppIfNotDrifted(String, AppEntry)} refuses the overwrite.
 *
 * <p>Fragments hold the full compose service block (image + env + ports +
 * volumes + networks), so each fragment is loadable via
 * {@code docker compose -f compose.apps.yml config}.
 */
@Component
public class ComposeFileManager {

    private static final Logger log = LoggerFactory.getLogger(ComposeFileManager.class);
    private static final String ROOT_FILE_NAME = "compose.apps.yml";
    private static final String APPS_DIR_NAME = "apps.d";
    private static final String LAST_APPLIED_DIR = ".last-applied";
    private static final String STATE_DIR = ".state";

    /**
     * Managed-file banner emitted at the top of {@code compose.apps.yml}.
     * Plain line comments, so operators opening the root file see the
     * contract immediately.
     */
    private static final String ROOT_HEADER = """
            # Managed by Layers App Store.
            # Each include under apps.d/ is one installed module. Safe to commit to git.
            # Run manually: docker compose -f compose.apps.yml up -d
            # include-list re-expanded by Mira on every reconcile.
            # Compose does not natively support glob in include: (docker/compose#12497).
            # Do not add glob patterns here — they will be silently overwritten on next install.
            """;

    private final Path rootDir;
    private final Path appsDir;
    private final Path rootFile;
    private final Path lastAppliedDir;
    private final Path stateDir;
    private final ObjectMapper yaml;
    private final ObjectMapper canonicalYaml;
    // Spring's preconfigured JSON mapper, used for the state JSON read + write
    // paths. The YAML mappers are built separately below.
    private final ObjectMapper json;

    /** Network alias for all module services. */
    private static final String NETWORK_ALIAS = "app-net";

    // Primary Spring constructor.
    @Autowired
    public ComposeFileManager(AppStoreProperties props, ObjectMapper springJson) {
        this(props.resolvedComposeDir(), springJson);
    }

    /** Secondary constructor taking the compose directory directly. */
    public ComposeFileManager(String composeDir, ObjectMapper springJson) {
        this.json = springJson;
        this.rootDir = Paths.get(composeDir);
        this.appsDir = rootDir.resolve(APPS_DIR_NAME);
        this.rootFile = rootDir.resolve(ROOT_FILE_NAME);
        this.lastAppliedDir = rootDir.resolve(LAST_APPLIED_DIR);
        this.stateDir = rootDir.resolve(STATE_DIR);
        // Suppress the leading `---` document-start marker so fragments
        // start directly with `services:`.
        YAMLFactory factory = new YAMLFactory()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
        // This mapper both writes fragments and parses them back in canonicalSha and
        // externalNetworks, so reads and writes share one YAML configuration.
        this.yaml = new ObjectMapper(factory);

        // canonicalYaml for sha256 drift hashing only.
        // Orders all map keys alphabetically to prevent false drift on
        // round-trip (read-YAML, re-dump, compare sha).  Never used for
        // file writes — only for computing canonical sha256 of fragment content.
        YAMLFactory canonicalFactory = new YAMLFactory()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
        this.canonicalYaml = new ObjectMapper(canonicalFactory)
                .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
                .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        // Best-effort directory bootstrap; an actual failure surfaces on
        // the first write so construction doesn't fail.
        try {
            // This also creates composeDir itself as a parent. atomicWrite creates parents again,
            // so a directory removed after construction is recreated on the next write.
            Files.createDirectories(appsDir);
            Files.createDirectories(lastAppliedDir);
            Files.createDirectories(stateDir);
        } catch (IOException e) {
            log.warn("Could not create compose dir {}: {}", rootDir, e.getMessage());
        }
    }

    /**
     * Per-app install lifecycle state, persisted to
     * {@code <composeDir>/.state/<appId>.json}.
     *
     * <p>{@code hostPort} is the host-side port the container exposes; null
     * when the app is not yet installed or its host port is unknown.
     *
     * <p>The helper methods below return updated copies for each transition.
     * Activity is bumped via {@link #withActivity(Instant)}.
     */
    public record AppState(String installedVersion, String imageTag, Instant installedAt,
                           Instant lastActivityAt, String lastError,
                           List<String> lastWarnings,
                           Integer hostPort) {

        /**
         * All fields null; this is what readState returns for a missing or unreadable file.
         */
        public static AppState empty() {
            return new AppState(null, null, null, null, null, null, null);
        }

        public AppState withActivity(Instant at) {
            return new AppState(installedVersion, imageTag, installedAt,
                    at, lastError, lastWarnings, hostPort);
        }

        public AppState withError(String err) {
            // Recording an error also counts as activity, so lastActivityAt moves to now.
            return new AppState(installedVersion, imageTag, installedAt,
                    Instant.now(), err, lastWarnings, hostPort);
        }

        public AppState installed(String version, String image) {
            // Preserve hostPort set during withHostPort() so the
            // post-success state write doesn't drop it.
            Instant now = Instant.now();
            // The first installedAt is kept across reinstalls and upgrades. Activity is set to now
            // and lastError is cleared, while warnings and hostPort carry over.
            return new AppState(version, image,
                    installedAt != null ? installedAt : now,
                    now, null, lastWarnings, hostPort);
        }

        public AppState withHostPort(Integer port) {
            return new AppState(installedVersion, imageTag, installedAt,
                    lastActivityAt, lastError, lastWarnings, port);
        }

        /**
         * Record compose warnings on the state record; an empty or null
         * list is stored as null.
         */
        public AppState withWarnings(List<String> warnings) {
            // An empty list and an absent list end up stored the same way, as null.
            return new AppState(installedVersion, imageTag, installedAt,
                    lastActivityAt, lastError,
                    warnings == null || warnings.isEmpty() ? null : warnings,
                    hostPort);
        }

    }

    /** True if an {@code apps.d/<appId>.yml} fragment exists on disk. */
    public boolean hasApp(String appId) {
        validateAppId(appId);
        return Files.exists(appFile(appId));
    }

    /** Read the per-app state JSON written by {@link #writeState}. */
    public AppState readState(String appId) {
        validateAppId(appId);
        Path f = stateDir.resolve(appId + ".json");
        // A missing file and an unreadable or malformed one both yield the all-null state, so
        // callers never see an exception from here.
        if (!Files.exists(f)) return AppState.empty();
        try {
            return json.readValue(f.toFile(), AppState.class);
        } catch (IOException e) {
            log.debug("read state {}: {}", appId, e.getMessage());
            return AppState.empty();
        }
    }

    /** Write the per-app state JSON atomically. Failures are logged, not thrown. */
    public void writeState(String appId, AppState state) {
        validateAppId(appId);
        try {
            byte[] bytes = json.writerWithDefaultPrettyPrinter()
                    .writeValueAsBytes(state);
            // A failure is only logged. The previous state file, if any, stays in place because
            // the temp file is never moved over it.
            atomicWrite(stateDir.resolve(appId + ".json"), bytes);
        } catch (IOException e) {
            log.warn("write state {}: {}", appId, e.getMessage());
        }
    }

    /** Delete the per-app state JSON, if present. */
    public void removeState(String appId) {
        validateAppId(appId);
        try {
            Files.deleteIfExists(stateDir.resolve(appId + ".json"));
        } catch (IOException e) {
            log.debug("remove state {}: {}", appId, e.getMessage());
        }
    }

    /** Resolve the on-disk fragment path for {@code appId}. Does NOT create it. */
    public Path appFile(String appId) {
        // No validation here; every public caller in this class validates appId before resolving
        // it.
        return appsDir.resolve(appId + ".yml");
    }

    /** Path to the root compose file ({@code compose.apps.yml}). */
    public Path rootFile() {
        return rootFile;
    }

    /**
     * Write the per-app fragment for {@code entry} to
     * {@code apps.d/<appId>.yml} atomically (writes to sibling
     * {@code .tmp} then renames). After a successful write, regenerates
     * {@code compose.apps.yml} to include every fragment in
     * {@code apps.d/}.
     *
     * <p>Caller is responsible for drift detection (see
     * {@link #isDrifted(String)}) before deciding whether to call this.
     *
     * @param appId  module id (used as file stem)
     * @param entry  catalog entry carrying image + requirements + ...
     */
    public void writeApp(String appId, AppEntry entry) {
        validateAppId(appId);

        Map<String, Object> serviceBlock = renderService(entry);
        // Resolve the entry's networkMode (with env interpolation) into the
        // external network name.
        String netName = resolveNetworkName(entry.networkMode());
        // Blank also covers a networkMode whose variables all resolve empty, e.g. "${NET}" with
        // NET unset. That fragment then gets no networks block at all.
        boolean sharedNet = netName != null && !netName.isBlank();
        // When the module opts into a shared network, the container is
        // attached to `app-net`, declared as that external network.
        if (sharedNet) {
            serviceBlock.put("networks", List.of(NETWORK_ALIAS));
        }

        Map<String, Object> fragment = new LinkedHashMap<>();
        // The service key and container_name come from entry.id(), while the file stem comes from
        // appId; they are separate inputs here.
        fragment.put("services", Map.of(entry.id(), serviceBlock));
        if (sharedNet) {
            Map<String, Object> netDecl = new LinkedHashMap<>();
            netDecl.put("name", netName);
            // external: true makes compose attach to an existing network named netName instead of
            // creating one. The service refers to it only by the alias "app-net".
            netDecl.put("external", true);
            Map<String, Object> networks = new LinkedHashMap<>();
            networks.put(NETWORK_ALIAS, netDecl);
            fragment.put("networks", networks);
        }
        // Derive named-volume declarations from the short-form mounts so
        // compose knows every named volume. Host-bind mounts are excluded;
        // only named volumes need a top-level declaration.
        Map<String, Object> namedVolumes = declaredVolumes(entry.volumes());
        if (!namedVolumes.isEmpty()) {
            fragment.put("volumes", namedVolumes);
        }

        try {
            byte[] bytes = yaml.writeValueAsBytes(fragment);
            atomicWrite(appFile(appId), bytes);
            // Record canonical sha (from YAML content, not raw bytes)
            // so drift detection is a pure content comparison
            recordLastApplied(appId, canonicalSha(new String(bytes,
                    StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(
                    "failed to write " + appFile(appId) + ": " + e.getMessage(), e);
        }

        // The root is rewritten only after the fragment is on disk, so its include list is built
        // from fragments that exist. A write failure throws above and leaves the root untouched.
        rewriteRoot();
    }

    /**
     * Derives the top-level {@code volumes:} declaration block from the service's
     * short-form mount strings.
     *
     * <p>A mount is a NAMED VOLUME when its source token (the part before the
     * first {@code :}) does NOT start with {@code /}, {@code .} or {@code ~}.
     * Empty map values in the Compose spec mean "volume managed by Docker with
     * default driver settings".</p>
     */
    static Map<String, Object> declaredVolumes(List<String> mounts) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (mounts == null) return out;
        for (String mount : mounts) {
            if (mount == null || mount.isBlank()) continue;
            int sep = mount.indexOf(':');
            // sep is -1 for a single-token mount with no colon and 0 for ":/data"; both are
            // skipped.
            if (sep <= 0) continue;  // malformed or empty
            String source = mount.substring(0, sep);
            // Skip host/relative paths — they are filesystem binds, not named vols.
            boolean isPath = source.startsWith("/") || source.startsWith(".") || source.startsWith("~");
            // Example: "db-data:/var/lib/db" declares db-data, while "./conf:/etc/app",
            // "/srv:/srv" and "~/x:/x" are binds. A source repeated across mounts is declared
            // once, since it is a map key.
            if (isPath) continue;
            // Named volume declaration.
            out.put(source, new LinkedHashMap<>());
        }
        return out;
    }

    // Matches ${VAR} or ${VAR:-default} in a network-name string.
    // Group 1 = variable name; group 2 = default when present.
    // Nested defaults, braceless $VAR and ${VAR:=default} are not supported.
    private static final Pattern VAR_REF = Pattern.compile(
            "\\$\\{([A-Za-z_][A-Za-z0-9_]*)(?::-([^}]*))?\\}");

    /**
     * Resolve a {@code networkMode} string against the current process
     * environment, expanding any {@code ${VAR}} or {@code ${VAR:-default}}
     * references. Unknown vars without a default resolve to the empty string.
     * Returns null for a null or blank input.
     *
     * <p>Package-private for unit tests.
     */
    static String resolveNetworkName(String raw) {
        if (raw == null || raw.isBlank()) return null;
        Matcher m = VAR_REF.matcher(raw);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String var = m.group(1);
            String fallback = m.group(2);
            // Look up the environment first, then Java system properties.
            // Empty string counts as "unset" so the fallback kicks in.
            String val = System.getenv(var);
            if (val == null || val.isEmpty()) {
                val = System.getProperty(var);
            }
            if (val == null || val.isEmpty()) {
                val = fallback == null ? "" : fallback;
            }
            // Escape the replacement so a value containing $ or \ doesn't
            // get re-interpreted by the Java regex engine.
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        // Text outside ${...} passes through unchanged, and the result is trimmed.
        // "${NET:-layers-net}" with NET unset or empty in both the environment and system
        // properties gives "layers-net". "pre-${X}" with X unset gives "pre-".
        return sb.toString().trim();
    }

    /**
     * Drift-aware write. If the on-disk fragment has drifted from the
     * last-applied hash (see {@link #isDrifted(String)}), the overwrite is
     * refused; otherwise the fragment is written via
     * {@link #writeApp(String, AppEntry)}.
     *
     * <p>First-time installs (no existing fragment) are never drifted; the
     * {@code .last-applied} stub is written by {@link #writeApp(String, AppEntry)}
     * so later hand edits are detected.
     *
     * @return {@code true} if the write happened, {@code false} if drift
     *         was detected and nothing was written.
     */
    public boolean writeAppIfNotDrifted(String appId, AppEntry entry) {
        // A false return means nothing was written and the root file was not rewritten.
        if (isDrifted(appId)) {
            return false;
        }
        writeApp(appId, entry);
        return true;
    }

    /**
     * Adopt-mode variant of {@link #writeApp}.
     *
     * <p>Writes a fragment from the captured live container state in
     * {@code spec}: image, restart policy, environment, volumes, ports and
     * labels are taken from the spec rather than re-derived from the
     * catalog template. Differences from {@link #writeApp}'s shape:
     * <ul>
     *   <li>{@code image} comes from the spec, falling back to the catalog
     *       image when absent.</li>
     *   <li>{@code restart} comes from the spec, defaulting to
     *       {@code unless-stopped}.</li>
     *   <li>{@code networks} block declares each adopted network as
     *       {@code external: true}.</li>
     * </ul>
     * {@code container_name} is always {@code layers-app-<appId>}.
     *
     * <p>The caller is responsible for collecting and validating the live state.
     *
     * @param appId         module id (drives compose service block key)
     * @param catalogEntry  catalog template; its requirements drive the
     *                      resource limits, and its image is the fallback
     * @param spec          live state captured from the running container
     */
    public void writeAdoptedApp(String appId, AppEntry catalogEntry, AdoptSpec spec) {
        validateAppId(appId);
        if (spec == null) {
            throw new IllegalArgumentException("AdoptSpec must not be null for writeAdoptedApp");
        }

        // Service block — from the live container.
        Map<String, Object> svc = new LinkedHashMap<>();
        // The catalog image is used only when the spec image is null.
        svc.put("image", spec.image() != null ? spec.image() : catalogEntry.image());
        svc.put("container_name", "layers-app-" + appId);
        svc.put("restart", spec.restart() != null && !spec.restart().isBlank()
                ? spec.restart()
                : "unless-stopped");
        if (spec.env() != null && !spec.env().isEmpty()) {
            svc.put("environment", new LinkedHashMap<>(spec.env()));
        }
        if (spec.volumes() != null && !spec.volumes().isEmpty()) {
            svc.put("volumes", List.copyOf(spec.volumes()));
        }
        if (spec.ports() != null && !spec.ports().isEmpty()) {
            // ports and volumes are copied as given; unlike writeApp, no top-level volumes block
            // is derived from them.
            svc.put("ports", List.copyOf(spec.ports()));
        }
        // Emit service labels. Operator-supplied labels come first; the
        // Layers provenance labels are put last so they cannot be shadowed
        // by operator values with the same key.
        {
            Map<String, String> labels = new LinkedHashMap<>();
            if (spec.labels() != null) labels.putAll(spec.labels());
            labels.put("md.layers.app-id", appId);
            labels.put("md.layers.managed", "true");
            svc.put("labels", labels);
        }

        // Service-level network attachments from the spec.
        if (spec.serviceNetworks() != null && !spec.serviceNetworks().isEmpty()) {
            svc.put("networks", List.copyOf(spec.serviceNetworks()));
        }

        // catalogEntry must be non-null even when the spec supplies an image, since its
        // requirements are read here.
        Map<String, Object> deploy = renderResourceLimits(catalogEntry.requirements());
        if (!deploy.isEmpty()) svc.put("deploy", deploy);

        Map<String, Object> fragment = new LinkedHashMap<>();
        // Unlike writeApp, the service key here is appId itself, and no extra_hosts entry is
        // added.
        fragment.put("services", Map.of(appId, svc));

        // Top-level networks declaration — one entry per external network,
        // keyed by the spec's map key, with `external: true` so compose
        // never tries to create the network itself.
        if (spec.externalNetworks() != null && !spec.externalNetworks().isEmpty()) {
            Map<String, Object> nets = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : spec.externalNetworks().entrySet()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", e.getValue());
                entry.put("external", true);
                nets.put(e.getKey(), entry);
            }
            fragment.put("networks", nets);
        }

        try {
            byte[] bytes = yaml.writeValueAsBytes(fragment);
            atomicWrite(appFile(appId), bytes);
            // Canonical sha for drift detection
            recordLastApplied(appId, canonicalSha(new String(bytes,
                    StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(
                    "failed to write adopted fragment " + appFile(appId) + ": " + e.getMessage(), e);
        }

        rewriteRoot();
    }

    /**
     * Captured live container state passed in for adopt mode.
     * Null/empty means "the live container had none of this field".
     *
     * @param image            live image (with tag OR digest)
     * @param restart          restart policy name
     * @param env              container env (NOT catalog template)
     * @param volumes          volume specs ({@code name:/path[:mode]})
     * @param ports            port strings
     * @param labels           container labels — the Layers provenance
     *                         labels are added on top of these
     * @param externalNetworks map of network key to docker network name;
     *                         each is declared {@code external: true}
     * @param serviceNetworks  the network names the service block should
     *                         attach itself to
     */
    public record AdoptSpec(
            String image,
            Map<String, String> env,
            java.util.List<String> volumes,
            java.util.List<String> ports,
            Map<String, String> labels,
            String restart,
            Map<String, String> externalNetworks,
            java.util.List<String> serviceNetworks) {
    }

    /**
     * True if the on-disk fragment's current hash differs from the
     * last-applied hash, or if a fragment exists without a last-applied
     * stub. {@code false} when the fragment doesn't exist yet or matches.
     */
    public boolean isDrifted(String appId) {
        // readApp validates appId, so an invalid id throws here before lastAppliedSha resolves a
        // path from it.
        Optional<String> current = sha256Of(appId);
        if (current.isEmpty()) {
            return false; // nothing on disk to drift yet
        }
        Optional<String> applied = lastAppliedSha(appId);
        if (applied.isEmpty()) {
            // No stub for an existing fragment — treat it as drifted.
            return true;
        }
        // Both sides are canonical hashes from canonicalSha, so key order does not affect the
        // comparison.
        return !current.get().equals(applied.get());
    }

    /** Record the applied sha for {@code appId} — call after a successful write.
     *
     *  <p>{@code sha} is a canonical, key-ordered sha produced by
     *  {@link #canonicalSha(String)}, not a raw hash of the on-disk bytes.
     *
     *  <p>Also appends an entry to a ring-buffer history file. */
    private void recordLastApplied(String appId, String sha) {
        try {
            atomicWrite(lastAppliedDir.resolve(appId + ".sha"),
                    sha.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.debug("record last-applied sha {}: {}", appId, e.getMessage());
            // Not fatal — a missing or stale stub makes isDrifted()
            // report drift, which is the safe default.
        }
        // History is appended even when the stub write failed, and history failures are swallowed
        // inside appendHistory.
        appendHistory(appId, sha, "writeApp");
    }

    /** Ring-buffer capacity for per-app history. */
    private static final int HISTORY_MAX = 5;

    /**
     * Append a JSON line for {@code sha} to the ring file for {@code appId},
     * trimming to the most recent {@link #HISTORY_MAX} entries. Best-effort
     * (does not throw on IOException).
     */
    private void appendHistory(String appId, String sha, String triggeredBy) {
        Path f = lastAppliedDir.resolve(appId + ".history.jsonl");
        List<String> kept = new ArrayList<>(HISTORY_MAX);
        try {
            if (Files.exists(f)) {
                List<String> existing = Files.readAllLines(f, StandardCharsets.UTF_8);
                existing.removeIf(String::isBlank);
                // Keep only the most recent HISTORY_MAX-1 lines to make room for the new one.
                int from = Math.max(0, existing.size() - (HISTORY_MAX - 1));
                kept.addAll(existing.subList(from, existing.size()));
            }
            // Build the new JSON line manually.
            String line = "{\"ts\":\"" + Instant.now().toString()
                    + "\",\"sha\":\"" + sha
                    + "\",\"triggeredBy\":\"" + triggeredBy + "\"}";
            kept.add(line);
            StringBuilder sb = new StringBuilder();
            for (String l : kept) sb.append(l).append('\n');
            atomicWrite(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.debug("append history {}: {}", appId, e.getMessage());
        }
    }

    /** sha256 hex of the last-applied fragment, or empty if untracked. */
    private Optional<String> lastAppliedSha(String appId) {
        Path f = lastAppliedDir.resolve(appId + ".sha");
        if (!Files.exists(f)) return Optional.empty();
        try {
            // trim drops a trailing newline or spaces, so a stub re-saved by an editor still
            // matches.
            return Optional.of(Files.readString(f,
                    StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Remove the fragment, the .last-applied stub, the history file and the
     * state JSON for {@code appId}, then regenerate {@code compose.apps.yml}.
     * Missing files are ignored.
     */
    public void removeApp(String appId) {
        validateAppId(appId);
        try {
            // The fragment goes first. If any delete throws, the exception skips rewriteRoot
            // below.
            Files.deleteIfExists(appFile(appId));
            Files.deleteIfExists(lastAppliedDir.resolve(appId + ".sha"));
            // Also clean up the history ring buffer
            Files.deleteIfExists(lastAppliedDir.resolve(appId + ".history.jsonl"));
            // Also drop the per-app state JSON.
            Files.deleteIfExists(stateDir.resolve(appId + ".json"));
        } catch (IOException e) {
            throw new IllegalStateException(
                    "failed to delete " + appFile(appId) + ": " + e.getMessage(), e);
        }
        rewriteRoot();
    }

    /** Read the on-disk fragment for {@code appId}, or {@code Optional.empty()} if missing. */
    public Optional<String> readApp(String appId) {
        validateAppId(appId);
        Path file = appFile(appId);
        if (!Files.exists(file)) return Optional.empty();
        try {
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("read app fragment {}: {}", file, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Recompute the canonical sha256 of the fragment currently on disk.
     *
     * <p>Hashes the canonical YAML form (re-parsed + re-serialized with
     * {@code MapperFeature.SORT_PROPERTIES_ALPHABETICALLY} and
     * {@code SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS}) rather than the
     * raw on-disk bytes, so key order does not affect the result.
     */
    public Optional<String> sha256Of(String appId) {
        return readApp(appId).map(this::canonicalSha);
    }

    /**
     * External docker networks declared as top-level {@code networks:} on
     * an installed module's fragment.
     *
     * <p>Returns the runtime network name (which equals {@code name:} when set,
     * otherwise the map key). Fragments without a top-level {@code networks:}
     * block, or without the fragment on disk, yield an empty list.
     */
    public List<String> externalNetworks(String appId) {
        Optional<String> fragment = readApp(appId);
        if (fragment.isEmpty()) return List.of();
        List<String> names = new ArrayList<>();
        try {
            JsonNode networks = yaml.readTree(fragment.get()).path("networks");
            // A networks value that is missing or not a map has no fields, so the list stays
            // empty. Only entries with external: true count.
            networks.fields().forEachRemaining(declared -> {
                JsonNode spec = declared.getValue();
                if (!spec.path("external").asBoolean(false)) return;
                String name = spec.path("name").asText("");
                // Example: "app-net: {name: shared, external: true}" yields "shared"; without name
                // it yields "app-net".
                names.add(name.isBlank() ? declared.getKey() : name);
            });
        } catch (IOException e) {
            log.warn("read networks of {}: {}", appId, e.getMessage());
        }
        return names;
    }

    /** Sorted set of app ids represented by files in {@code apps.d/}. */
    public Set<String> listApps() {
        if (!Files.isDirectory(appsDir)) return Set.of();
        try (Stream<Path> s = Files.list(appsDir)) {
            // TreeSet keeps ids sorted, so rewriteRoot emits the same include order, and the same
            // root bytes, for the same set of fragments. The 4 stripped characters are ".yml".
            return s.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".yml"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .collect(Collectors.toCollection(TreeSet::new));
        } catch (IOException e) {
            log.warn("list apps failed: {}", e.getMessage());
            return Set.of();
        }
    }

    /**
     * Regenerate {@code compose.apps.yml} from the current contents of
     * {@code apps.d/}. Each app id contributes one {@code include:}
     * entry. Atomic write via {@code .tmp} + rename.
     *
     * <p>Every rewrite leads with the managed-file comment block
     * ({@link #ROOT_HEADER}).
     */
    void rewriteRoot() {
        // The include list is rebuilt purely from the apps.d/ listing on each call; anything
        // hand-added to the root is replaced.
        Set<String> apps = listApps();
        StringBuilder sb = new StringBuilder();
        sb.append(ROOT_HEADER);
        if (apps.isEmpty()) {
            // Emit an explicit `include: []` as the "no apps yet" declaration.
            sb.append("include: []\n");
        } else {
            sb.append("include:\n");
            for (String id : apps) {
                // One explicit path per app; no glob (`apps.d/*.yml`).
                sb.append("  - ").append(APPS_DIR_NAME).append('/').append(id).append(".yml\n");
            }
        }
        try {
            atomicWrite(rootFile, sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(
                    "failed to write " + rootFile + ": " + e.getMessage(), e);
        }
    }

    // ----- helpers -----

    /**
     * Render the compose service block for {@code entry}. Field order:
     * image, container_name, restart, environment, volumes, ports,
     * extra_hosts, labels, deploy.
     */
    private static Map<String, Object> renderService(AppEntry entry) {
        Map<String, Object> svc = new LinkedHashMap<>();
        // Supply-chain pinning. When the catalog provides an image_digest,
        // emit image as `<repo>@sha256:...`; otherwise use entry.image().
        svc.put("image", pinnedImageRef(entry));
        svc.put("container_name", "layers-app-" + entry.id());
        svc.put("restart", "unless-stopped");
        if (entry.env() != null && !entry.env().isEmpty()) {
            svc.put("environment", new LinkedHashMap<>(entry.env()));
        }
        if (entry.volumes() != null && !entry.volumes().isEmpty()) {
            svc.put("volumes", List.copyOf(entry.volumes()));
        }
        // Example: hostPort 9000 and containerPort 8080 give "9000:8080". A null or non-positive
        // hostPort gives just "8080". With no containerPort there is no ports entry at all.
        if (entry.containerPort() != null) {
            if (entry.hostPort() != null && entry.hostPort() > 0) {
                svc.put("ports", List.of(entry.hostPort() + ":" + entry.containerPort()));
            } else {
                // Ephemeral host port — Docker assigns one.
                svc.put("ports", List.of(String.valueOf(entry.containerPort())));
            }
        }
        // Make host.docker.internal resolve to the host gateway inside the container.
        svc.put("extra_hosts", List.of("host.docker.internal:host-gateway"));
        // Layers provenance labels.
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("md.layers.app-id",  entry.id());
        labels.put("md.layers.managed", "true");
        svc.put("labels", labels);

        // Resource-limit deploy block when the catalog declares ram and/or
        // cpus; omitted entirely when neither is present.
        Map<String, Object> deploy = renderResourceLimits(entry.requirements());
        if (!deploy.isEmpty()) svc.put("deploy", deploy);
        return svc;
    }

    /**
     * Converts catalog requirements into a Compose deploy block of the form
     * {@code resources.limits.{memory,cpus}} (or an empty map when nothing
     * is declared). Byte suffixes are normalized: {@code 512MB → 512M}.
     * Package-private for tests.
     */
    static Map<String, Object> renderResourceLimits(Map<String, Object> requirements) {
        if (requirements == null || requirements.isEmpty()) return Map.of();
        Map<String, Object> limits = new LinkedHashMap<>();
        Object ram = requirements.get("ram");
        // ram is only honoured as a String; a numeric ram value is ignored. cpus accepts any type
        // and is stringified, e.g. 0.5 becomes "0.5".
        if (ram instanceof String s && !s.isBlank()) {
            limits.put("memory", normalizeMemory(s));
        }
        Object cpus = requirements.get("cpus");
        if (cpus != null && !String.valueOf(cpus).isBlank()) {
            limits.put("cpus", String.valueOf(cpus));
        }
        if (limits.isEmpty()) return Map.of();
        // Example: {ram: "512MB", cpus: 2} gives resources.limits {memory: "512M", cpus: "2"}.
        return Map.of("resources", Map.of("limits", limits));
    }

    /**
     * Normalize a catalog memory string to Compose-accepted format.
     * Strips a trailing single 'B'/'b' when preceded by K, M, or G.
     * No-op for values already in compose format (e.g. {@code 512M}).
     * <ul>
     *   <li>"512MB" → "512M"</li>
     *   <li>"1GB"   → "1G"</li>
     *   <li>"256M"  → "256M" (unchanged)</li>
     * </ul>
     */
    private static String normalizeMemory(String raw) {
        String s = raw.trim();
        // At least three characters are needed, so a bare unit such as "MB" is returned unchanged.
        // "512B" is also unchanged because '2' is not a unit letter.
        if (s.length() > 2) {
            char last = s.charAt(s.length() - 1);
            char prev = s.charAt(s.length() - 2);
            if ((last == 'B' || last == 'b')
                    && (prev == 'M' || prev == 'G' || prev == 'K'
                        || prev == 'm' || prev == 'g' || prev == 'k')) {
                return s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Compose the {@code image:} field value for {@code entry}. When the
     * catalog declared an {@code image_digest}, any tag is dropped and the
     * digest is appended as `<repo>@<digest>`. When no digest is pinned,
     * the {@code image} passes through verbatim.
     *
     * <p>Package-private for tests.
     */
    static String pinnedImageRef(AppEntry entry) {
        String image = entry.image();
        String digest = entry.imageDigest();
        if (digest == null || digest.isBlank()) {
            return image;
        }
        // Trim any tag off the image repo — `bitnami/foo:1.2` +
        // digest = `bitnami/foo@sha256:...`.
        int colon = image.lastIndexOf(':');
        int slash = image.lastIndexOf('/');
        // Only a colon after the last slash is a tag separator. "bitnami/foo:1.2" gives
        // "bitnami/foo". "registry:5000/foo" has its colon before the slash and is kept whole.
        // "foo:1.2" with no slash gives "foo".
        String repo = (colon > slash) ? image.substring(0, colon) : image;
        return repo + "@" + digest;
    }

    private static void atomicWrite(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.getParent());
        // The temp file sits next to the target so the move stays on one filesystem, which
        // ATOMIC_MOVE needs. Its name ends in ".tmp-<nanoTime>", not ".yml", so listApps never
        // picks up an in-flight fragment from apps.d/.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp-" + System.nanoTime());
        try {
            Files.write(tmp, bytes);
            // If the filesystem cannot move atomically, the move throws, the temp file is removed
            // below, and the target keeps its previous content.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    private static void validateAppId(String id) {
        // Accepts 1 to 63 characters: lowercase letters, digits and hyphens, not starting with a
        // hyphen. "a-" passes; "" and "A" fail. With no dots or slashes allowed, "<id>.yml",
        // ".sha" and ".json" always resolve directly inside their directory.
        if (id == null || !id.matches("[a-z0-9][a-z0-9-]{0,62}")) {
            // Reject anything that could escape the apps.d/ directory.
            // Lowercase-DNS-shaped only.
            throw new IllegalArgumentException("invalid app id: " + id);
        }
    }

    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // %02x renders each byte, negative ones included, as two lowercase hex digits, so the
            // result is always 64 characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated by the JCA spec — every conformant JRE has it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Canonical sha256 for drift comparison.
     *
     * <p>Parses {@code yamlText} into a plain Java tree, re-serializes it via
     * {@code canonicalYaml} (which orders map keys alphabetically), then hashes
     * that canonical form. Falls back to hashing the raw text if parsing fails.
     */
    private String canonicalSha(String yamlText) {
        try {
            // Parsing drops YAML comments, quoting style and indentation. An operator adding a
            // comment to a fragment therefore does not count as drift; only a change to keys or
            // values does.
            Object tree = yaml.readValue(yamlText, Object.class);
            byte[] canonical = canonicalYaml.writeValueAsBytes(tree);
            return sha256Hex(new String(canonical, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Fall back to raw hash; the worst outcome is a false-positive drift.
            log.debug("canonicalSha fallback to raw hash: {}", e.getMessage());
            // A raw hash of unparseable text will not equal any canonical hash recorded by
            // writeApp, so a broken fragment reports as drifted.
            return sha256Hex(yamlText);
        }
    }

    /** Natural ordering for app ids. */
    Comparator<String> idComparator() {
        // Same natural ordering as the TreeSet in listApps.
        return Comparator.naturalOrder();
    }
}
