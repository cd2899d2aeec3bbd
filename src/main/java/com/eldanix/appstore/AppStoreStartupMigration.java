/*
 * Restores compose fragments for App Store containers that Docker knows about but the compose
 * files lack, running once when Spring reports the application ready. Without a Docker client, or
 * if listing containers fails, it does nothing. Each container is matched by its first prefixed
 * name, skipped if ComposeFileManager already has the app, then looked up in CatalogService, whose
 * entry supplies both fragment and installed state. A failed write for one app is logged and the
 * loop continues.
 */
package com.eldanix.appstore;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * One-shot migration of legacy App Store containers.
 *
 * <p>Runs once on {@link ApplicationReadyEvent}, looks for any container
 * named {@code layers-app-<id>} that has no compose fragment yet, and
 * writes the matching fragment plus an "installed" state for it, provided
 * the id is known to the catalog.
 */
@Component
public class AppStoreStartupMigration {

    private static final Logger log = LoggerFactory.getLogger(AppStoreStartupMigration.class);
    private static final String CONTAINER_PREFIX = "layers-app-";

    private final ObjectProvider<DockerClient> dockerClientProvider;
    private final ComposeFileManager composeFiles;
    private final CatalogService catalog;

    public AppStoreStartupMigration(ObjectProvider<DockerClient> dockerClientProvider,
                                    ComposeFileManager composeFiles,
                                    CatalogService catalog) {
        this.dockerClientProvider = dockerClientProvider;
        this.composeFiles = composeFiles;
        this.catalog = catalog;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void migrate() {
        // getIfAvailable returns null rather than failing when no DockerClient bean exists.
        DockerClient docker = dockerClientProvider.getIfAvailable();
        if (docker == null) {
            log.debug("migrate: docker unavailable, nothing to do");
            return;
        }
        List<Container> containers;
        try {
            // withShowAll includes stopped containers, so legacy apps that are not running are
            // migrated too.
            containers = docker.listContainersCmd().withShowAll(true).exec();
        } catch (Exception e) {
            log.debug("migrate: list containers failed: {}", e.getMessage());
            return;
        }
        int migrated = 0;
        for (Container c : containers) {
            if (c.getNames() == null) continue;
            for (String rawName : c.getNames()) {
                // Docker reports names with a leading slash, so /layers-app-foo becomes
                // layers-app-foo and yields appId foo.
                String name = rawName.startsWith("/") ? rawName.substring(1) : rawName;
                if (!name.startsWith(CONTAINER_PREFIX)) continue;
                String appId = name.substring(CONTAINER_PREFIX.length());
                if (composeFiles.hasApp(appId)) {
                    // Fragment already there — fully migrated, skip.
                    break;
                }
                Optional<AppEntry> entryOpt = catalog.findApp(appId);
                if (entryOpt.isEmpty()) break;
                AppEntry entry = entryOpt.get();
                try {
                    // The fragment is written before the state, so if writeState throws, the
                    // fragment remains and the next run's hasApp check skips this app.
                    composeFiles.writeApp(appId, entry);
                    ComposeFileManager.AppState state = ComposeFileManager.AppState.empty()
                            .installed(entry.version(), entry.image());
                    composeFiles.writeState(appId, state);
                    log.info("migrated legacy container {} → compose fragment", name);
                    migrated++;
                } catch (Exception e) {
                    log.warn("migrate {} failed: {}", appId, e.getMessage());
                }
                // Only the first prefixed name is handled, so each container is migrated at most
                // once.
                break;
            }
        }
        if (migrated > 0) {
            log.info("App Store startup migration: {} legacy container(s) restored", migrated);
        }
    }
}
