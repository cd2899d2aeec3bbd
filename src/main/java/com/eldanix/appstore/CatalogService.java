package com.eldanix.appstore;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Loads and serves the App Store catalog.
 *
 * <p>Two sources are merged at query time:
 * <ol>
 *   <li><b>Built-in</b> ({@code classpath:appstore/catalog.json}) &mdash; shipped
 *       with the backend.</li>
 *   <li><b>External</b> &mdash; pushed through {@link #replaceExternal(List)};
 *       every external entry gets {@code official} forced to {@code false}.</li>
 * </ol>
 *
 * <p>Built-in entries always win on id conflicts; external entries with the
 * same id are dropped (with a warn log).
 */
@Service
public class CatalogService {

    private static final Logger log = LoggerFactory.getLogger(CatalogService.class);
    private static final String CATALOG_RESOURCE = "appstore/catalog.json";
    /** Whitelist for external catalog entry ids. */
    private static final Pattern VALID_ID =
            Pattern.compile("[a-z0-9][a-z0-9-]{0,62}");

    private final ObjectMapper objectMapper;
    /** Built-in entries shipped with the JAR. Always wins on id conflicts. */
    private Map<String, AppEntry> appsById = Collections.emptyMap();
    /** Externally-synced entries. */
    private volatile Map<String, AppEntry> externalAppsById = Map.of();

    public CatalogService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    void loadCatalog() {
        Resource resource = new ClassPathResource(CATALOG_RESOURCE);
        if (!resource.exists()) {
            log.warn("App Store catalog not found on classpath: {}", CATALOG_RESOURCE);
            // A missing resource leaves the built-in map empty and startup continues.
            return;
        }
        try (InputStream in = resource.getInputStream()) {
            CatalogRoot root = objectMapper.readValue(in, CatalogRoot.class);
            List<AppEntry> list = root != null && root.apps() != null ? root.apps() : List.of();
            Map<String, AppEntry> byId = new LinkedHashMap<>();
            for (AppEntry app : list) {
                if (app != null && app.id() != null) {
                    // On duplicate ids the later entry replaces the earlier one but keeps the
                    // first one's position in iteration order.
                    byId.put(app.id(), app);
                }
            }
            this.appsById = Collections.unmodifiableMap(byId);
            log.info("App Store catalog loaded: {} app(s)", appsById.size());
            warnUnpinnedImages(appsById.values());
            // Sanity-check the capabilities block against the top-level
            // fields used by the install path.
            for (AppEntry app : appsById.values()) {
                validateCapabilities(app);
            }
        } catch (IOException ex) {
            // On a parse failure the built-in map keeps its previous value and the exception is
            // not rethrown.
            log.error("Failed to parse {} — catalog will be empty", CATALOG_RESOURCE, ex);
        }
    }

    /**
     * Warns about catalog entries that omit {@code imageDigest} and use a
     * mutable tag ({@code :latest} or no tag at all), since such images are
     * not pinned to a verified digest.
     */
    private static void warnUnpinnedImages(Collection<AppEntry> apps) {
        for (AppEntry app : apps) {
            boolean pinned = app.imageDigest() != null && !app.imageDigest().isBlank();
            if (pinned) continue;
            String image = app.image() == null ? "" : app.image();
            // e.g. "nginx" and "nginx:latest" warn, "nginx:1.25" does not.
            boolean mutableTag = image.endsWith(":latest") || !image.contains(":");
            if (mutableTag) {
                log.warn("App {} uses mutable image tag '{}' without imageDigest — pin sha256 digest to mitigate registry tampering",
                        app.id(), image);
            }
        }
    }

    /**
     * Tolerant validation: entries without a {@code capabilities} block are
     * accepted, but if the block is present and contradicts the install path,
     * it is surfaced as a warn.
     */
    private static void validateCapabilities(AppEntry app) {
        java.util.Map<String, Object> cap = app.capabilities();
        if (cap == null) return;
        Object declaredPorts = cap.get("hostPorts");
        // Ports are compared by string form, so 8080 and "8080" match; an empty list or a null
        // hostPort skips the check.
        if (declaredPorts instanceof java.util.List<?> ports
                && app.hostPort() != null
                && !ports.isEmpty()) {
            String actual = app.hostPort().toString();
            boolean matches = ports.stream().anyMatch(p -> p != null && p.toString().equals(actual));
            if (!matches) {
                log.warn("Catalog mismatch for {}: capabilities.hostPorts={} but hostPort={}",
                        app.id(), ports, app.hostPort());
            }
        }
        Object declaredLimits = cap.get("resourceLimits");
        if (declaredLimits instanceof java.util.Map<?, ?> limits && app.requirements() != null) {
            Object declaredRam = limits.get("ram");
            Object actualRam = app.requirements().get("ram");
            // Warns only when both values are present and their string forms differ.
            if (declaredRam != null && actualRam != null
                    && !declaredRam.toString().equals(actualRam.toString())) {
                log.warn("Catalog mismatch for {}: capabilities.resourceLimits.ram={} but requirements.ram={}",
                        app.id(), declaredRam, actualRam);
            }
        }
    }

    /**
     * Returns the merged catalog. Built-in entries come first, followed by
     * any externally-synced entries whose id does not collide with a
     * built-in, each in load order.
     */
    public List<AppEntry> listApps() {
        // The volatile field is read once, so the whole merge uses one external map even if
        // replaceExternal runs meanwhile.
        Map<String, AppEntry> ext = externalAppsById;
        // List.copyOf returns an unmodifiable snapshot, so callers cannot alter the catalog.
        if (ext.isEmpty()) return List.copyOf(appsById.values());
        List<AppEntry> merged = new ArrayList<>(appsById.size() + ext.size());
        merged.addAll(appsById.values());
        for (AppEntry app : ext.values()) {
            // replaceCatalog can add a built-in that collides with an external entry already
            // stored, so collisions are filtered again at read time.
            if (!appsById.containsKey(app.id())) merged.add(app);
        }
        return List.copyOf(merged);
    }

    /**
     * Looks up an app by id. Built-in entries win on id collisions and the
     * external entry stays invisible.
     */
    public Optional<AppEntry> findApp(String id) {
        AppEntry builtin = appsById.get(id);
        if (builtin != null) return Optional.of(builtin);
        // The external map is consulted only when no built-in has this id.
        return Optional.ofNullable(externalAppsById.get(id));
    }

    /**
     * Replaces the externally-synced portion of the catalog atomically. Any
     * id colliding with a built-in is dropped (logged as warn).
     * Entries with malformed ids are skipped.
     */
    public void replaceExternal(List<AppEntry> externalApps) {
        // null or an empty list clears all external entries.
        if (externalApps == null || externalApps.isEmpty()) {
            externalAppsById = Map.of();
            return;
        }
        Map<String, AppEntry> byId = new LinkedHashMap<>();
        for (AppEntry app : externalApps) {
            if (app == null || app.id() == null) continue;
            String id = app.id();
            if (!VALID_ID.matcher(id).matches()) {
                log.warn("external catalog: dropping entry with invalid id '{}'", id);
                continue;
            }
            if (appsById.containsKey(id)) {
                log.warn("external catalog: entry '{}' collides with built-in app — skipping community version", id);
                continue;
            }
            // External entries are never marked official.
            byId.put(id, forceUnverified(app));
        }
        // Published in one volatile write after the map is fully built, so readers see the old or
        // the new map, never a partial one.
        this.externalAppsById = Collections.unmodifiableMap(byId);
        log.info("external App Store catalog updated: {} community app(s)", byId.size());
    }

    /** Produces a copy of {@code src} with {@code official} forced to {@code false}. */
    private static AppEntry forceUnverified(AppEntry src) {
        // Arguments must follow the AppEntry record component order; adding a component means
        // updating this call.
        return new AppEntry(
            src.id(), src.name(), src.icon(),
            src.shortDescription(), src.descriptionMd(),
            src.version(), src.tags(), src.category(),
            src.officialWebsite(),
            Boolean.FALSE,
            src.image(), src.imageDigest(), src.containerPort(), src.hostPort(),
            src.requirements(), src.env(), src.volumes(), src.networkMode(),
            src.capabilities(),
            src.requires()
        );
    }

    /** Replaces the built-in map atomically. */
    void replaceCatalog(List<AppEntry> apps) {
        Map<String, AppEntry> byId = new LinkedHashMap<>();
        // apps must not be null; ids are not checked against VALID_ID here, and external
        // collisions are resolved at read time.
        for (AppEntry app : apps) {
            if (app != null && app.id() != null) {
                byId.put(app.id(), app);
            }
        }
        this.appsById = Collections.unmodifiableMap(byId);
    }

    private record CatalogRoot(String version, List<AppEntry> apps) {}
}
