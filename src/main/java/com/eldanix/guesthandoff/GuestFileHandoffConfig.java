/*
 * Registers the hand-off store and service beans for the server profile and gives the service its
 * blob storage. The service gets a UTC system clock, byte limits from properties, and lazy
 * providers for analytics, claim listeners and content storage. The Blobs adapter looks up
 * ContentStorageService on each call. Every key it returns carries the storage type, and get and
 * delete parse that type back out.
 */
package com.eldanix.guesthandoff;

import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.model.FileStorageType;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Server-only wiring for the guest file hand-off.
 */
@Configuration
@Profile("server")
public class GuestFileHandoffConfig {

    /** The JDBC-backed hand-off store. */
    @Bean
    GuestFileHandoffStore guestFileHandoffStore(JdbcTemplate jdbc) {
        return new GuestFileHandoffStore(jdbc);
    }

    /**
     * Optional collaborators are passed as lazy {@link ObjectProvider}s and
     * only resolved at call time.
     */
    @Bean
    GuestFileHandoffService guestFileHandoffService(
            GuestFileHandoffStore store, GuestTemplateCopyService copies,
            ObjectProvider<ProductAnalyticsService> analytics,
            ObjectProvider<GuestFileHandoffService.ClaimedFileListener> listeners,
            @Value("${layers.guest-handoff.max-bytes:20971520}") long maxBytes,
            @Value("${layers.guest-handoff.pending-cap-bytes:2147483648}") long pendingCapBytes,
            ObjectProvider<ContentStorageService> storage) {
        // The defaults are 20971520 bytes (20 × 1024 × 1024) per file and 2147483648 bytes for the
        // pending cap; withBlobs attaches the storage adapter after construction.
        return new GuestFileHandoffService(store, copies, analytics, Clock.systemUTC(), maxBytes,
                pendingCapBytes, listeners).withBlobs(nodeStorage(storage));
    }

    /**
     * Blob storage backed by {@link ContentStorageService}. Keys are
     * self-describing as {@code type:path}, so reads and deletes follow the
     * storage type the blob was actually written with, not the current setting.
     */
    static GuestFileHandoffService.Blobs nodeStorage(ObjectProvider<ContentStorageService> storage) {
        return new GuestFileHandoffService.Blobs() {
            @Override
            public String put(byte[] bytes, String ext) throws Exception {
                // The service is looked up per call, so a missing ContentStorageService fails only
                // when a blob is actually written; valueOf throws if the configured type name
                // matches no FileStorageType constant.
                ContentStorageService s = storage.getObject();
                FileStorageType type = FileStorageType.valueOf(
                        s.saveFileStorageType().toUpperCase(Locale.ROOT));
                // The key is the enum name, a colon, then the saved path, so a path p written with
                // type T becomes "T:p".
                return type.name() + ":" + s.saveFileBytes(bytes, "." + ext, type);
            }

            @Override
            public Optional<byte[]> get(String key) throws Exception {
                int colon = key == null ? -1 : key.indexOf(':');
                // colon <= 0 covers a null key, a key with no colon and an empty type prefix, and
                // all three read as absent; splitting at the first colon leaves any later colons
                // inside the path.
                if (colon <= 0) return Optional.empty();
                return storage.getObject().loadFileBytes(key.substring(colon + 1),
                        FileStorageType.valueOf(key.substring(0, colon)));
            }

            @Override
            public void delete(String key) throws Exception {
                int colon = key == null ? -1 : key.indexOf(':');
                // Malformed keys are ignored, not reported, the same way get treats them.
                if (colon <= 0) return;
                storage.getObject().permanentlyDeleteFileBytes(key.substring(colon + 1),
                        FileStorageType.valueOf(key.substring(0, colon)));
            }
        };
    }
}
