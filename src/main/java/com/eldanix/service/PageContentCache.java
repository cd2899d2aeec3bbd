/*
 * Serves page content and plain text from storage through two optional in-memory Caffeine caches,
 * one for published versions and one for drafts. init runs once after construction and either
 * builds both caches from configuration or leaves them null. When a cache is null, each loader
 * reads straight from ContentStorageService. Otherwise each loader builds a Key from the page, a
 * version and the kind of text, and goes through cacheGet. cacheGet runs the storage read only
 * when that key is not cached and hands any IOException back to the caller unchanged.
 */
package com.eldanix.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.ContentStorageType;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class PageContentCache {

    /**
     * Fixed per-entry estimate added to every weight, so even an empty string takes up room in the
     * byte budget.
     */
    private static final int STRING_OVERHEAD_BYTES = 64;

    private final ExternalConfig config;
    private final ContentStorageService contentStorageService;

    /**
     * Volatile so loaders on other threads see the caches set by init. Both fields stay null while
     * caching is disabled.
     */
    private volatile Cache<Key, String> publishedCache;
    private volatile Cache<Key, String> draftCache;

    public PageContentCache(ExternalConfig config, ContentStorageService contentStorageService) {
        this.config = config;
        this.contentStorageService = contentStorageService;
    }

    @PostConstruct
    public void init() {
        // With caching off, both fields are null and every load method goes to storage on each
        // call.
        if (!config.isExternalReadCachePageEnabled()) {
            this.publishedCache = null;
            this.draftCache = null;
            return;
        }

        // Math.max raises zero or negative settings to 1, so a cache can never get a zero budget
        // or a zero TTL.
        long maxBytes = Math.max(1, config.getExternalReadCachePageMaxBytes());
        Duration publishedTtl = Duration.ofSeconds(Math.max(1, config.getExternalReadCachePagePublishedTtlSeconds()));
        Duration draftTtl = Duration.ofSeconds(Math.max(1, config.getExternalReadCachePageDraftTtlSeconds()));

        // Each cache gets the full maxBytes, so the two together can hold up to twice that.
        // Published entries expire after sitting unread for the TTL; draft entries expire the TTL
        // after they were loaded.
        this.publishedCache = Caffeine.newBuilder()
                .expireAfterAccess(publishedTtl)
                .maximumWeight(maxBytes)
                .weigher((Key k, String v) -> weighString(v))
                .build();

        this.draftCache = Caffeine.newBuilder()
                .expireAfterWrite(draftTtl)
                .maximumWeight(maxBytes)
                .weigher((Key k, String v) -> weighString(v))
                .build();
    }

    public String loadPublishedContent(UUID pageId, Long version, String publishedBasePath, ContentStorageType storageType)
            throws IOException {
        // A page with no published path yields null without touching the cache or storage.
        if (publishedBasePath == null) {
            return null;
        }
        // The volatile field is read once into a local, so the null check and the lookup use the
        // same instance.
        Cache<Key, String> cache = this.publishedCache;
        if (cache == null) {
            return contentStorageService.loadContent(publishedBasePath, storageType);
        }

        // A null version is keyed as 0, so it shares an entry with an explicit version 0.
        Key key = Key.published(pageId, version, Kind.PUBLISHED_CONTENT);
        return cacheGet(cache, key, () -> contentStorageService.loadContent(publishedBasePath, storageType));
    }

    public String loadPublishedPlain(UUID pageId, Long version, String publishedBasePath, ContentStorageType storageType)
            throws IOException {
        if (publishedBasePath == null) {
            return null;
        }
        Cache<Key, String> cache = this.publishedCache;
        if (cache == null) {
            return contentStorageService.loadPlainText(publishedBasePath, storageType);
        }

        // PUBLISHED_PLAIN keeps the plain text apart from the rich content stored for the same
        // page and version.
        Key key = Key.published(pageId, version, Kind.PUBLISHED_PLAIN);
        return cacheGet(cache, key, () -> contentStorageService.loadPlainText(publishedBasePath, storageType));
    }

    public String loadDraftContent(UUID pageId, ContentStorageType storageType) throws IOException {
        // Draft keys carry no version, so a cached draft is served until it is evicted or
        // draftTtl has passed since it was loaded.
        String draftBasePath = contentStorageService.buildPageDraftBasePath(pageId);

        // The draft path is built before the cache check, so it is computed even on a cache hit.
        Cache<Key, String> cache = this.draftCache;
        if (cache == null) {
            return contentStorageService.loadContent(draftBasePath, storageType);
        }

        Key key = Key.draft(pageId, Kind.DRAFT_CONTENT);
        return cacheGet(cache, key, () -> contentStorageService.loadContent(draftBasePath, storageType));
    }

    public String loadDraftPlain(UUID pageId, ContentStorageType storageType) throws IOException {
        String draftBasePath = contentStorageService.buildPageDraftBasePath(pageId);

        Cache<Key, String> cache = this.draftCache;
        if (cache == null) {
            return contentStorageService.loadPlainText(draftBasePath, storageType);
        }

        Key key = Key.draft(pageId, Kind.DRAFT_PLAIN);
        return cacheGet(cache, key, () -> contentStorageService.loadPlainText(draftBasePath, storageType));
    }

    /**
     * Caffeine's get runs the loader only on a miss and stores its result. A null result is stored
     * as "", so once a page is cached this path returns "" where the uncached path would return
     * null.
     */
    private String cacheGet(Cache<Key, String> cache, Key key, IoSupplier<String> loader) throws IOException {
        try {
            return cache.get(key, ignored -> {
                try {
                    String value = loader.get();
                    return value == null ? "" : value;
                } catch (IOException e) {
                    // The mapping function cannot throw a checked exception, so the IOException
                    // travels out wrapped in an unchecked one.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // The unwrapping restores the original IOException, so callers handle the same
            // exception type whether or not caching is enabled.
            throw e.getCause();
        }
    }

    /**
     * Weight approximates memory as two bytes per char plus the overhead. For example, a
     * 1,000-char string weighs 64 + 2,000 = 2,064. The sum is kept in a long and capped at
     * Integer.MAX_VALUE so a very long string cannot overflow the int weight.
     */
    private static int weighString(String value) {
        if (value == null) {
            return STRING_OVERHEAD_BYTES;
        }
        long bytes = STRING_OVERHEAD_BYTES + ((long) value.length() * 2L);
        if (bytes > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) bytes;
    }

    /**
     * Keeps content and plain text in separate entries, so the same page and version can hold
     * both.
     */
    private enum Kind {
        PUBLISHED_CONTENT,
        PUBLISHED_PLAIN,
        DRAFT_CONTENT,
        DRAFT_PLAIN
    }

    /**
     * Published keys carry the page version, so a new version gets a new entry. Draft keys always
     * use -1.
     */
    private record Key(UUID pageId, long version, Kind kind) {
        private static Key published(UUID pageId, Long version, Kind kind) {
            long v = version == null ? 0 : version;
            return new Key(pageId, v, kind);
        }

        private static Key draft(UUID pageId, Kind kind) {
            return new Key(pageId, -1, kind);
        }
    }

    /**
     * Lets loaders throw IOException, which the standard java.util.function.Supplier does not
     * allow.
     */
    @FunctionalInterface
    private interface IoSupplier<T> {
        T get() throws IOException;
    }
}
