/*
 * Puts Spring caches named viewUsers, accessDataByItem and accessDataByItemAndUser in front of
 * AccessManager's access computations. Per-user entries are keyed by item and user together, so
 * every key written for an item is also recorded in an in-memory index. That index lets
 * evictAccessDataForItem remove all users' entries for an item in one call. refreshForItem
 * recomputes and overwrites the item-level caches directly instead of waiting for the next cached
 * call.
 */
package com.eldanix.service;

import com.eldanix.model.AccessData;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Caches resolved access data keyed by item and by item and user. Item+user keys are indexed
 * per item so they can be evicted when that item's ACL changes.
 */
@Service
public class AccessDerivedCacheService {

    private final CacheManager cacheManager;
    @Lazy
    @Autowired
    private AccessManager accessManager;
    /**
     * Maps an item id to the set of accessDataByItemAndUser keys stored for it; an item's set is
     * dropped when that item is evicted.
     */
    private final ConcurrentMap<UUID, Set<Object>> accessDataKeysByItem = new ConcurrentHashMap<>();

    @Autowired
    public AccessDerivedCacheService(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void indexAccessDataKey(UUID itemId, Object cacheKey) {
        // computeIfAbsent plus a concurrent key set lets several threads index keys for the same
        // item without losing additions.
        accessDataKeysByItem.computeIfAbsent(itemId, key -> ConcurrentHashMap.newKeySet()).add(cacheKey);
    }

    public void evictAccessDataForItem(UUID itemId) {
        // Evict item-level access data
        Cache adByItem = cacheManager.getCache("accessDataByItem");
        if (adByItem != null) adByItem.evict(itemId);
        // Evict item+user precomputed access data cache for this item
        Cache adByItemAndUser = cacheManager.getCache("accessDataByItemAndUser");
        if (adByItemAndUser != null) {
            // remove takes the whole key set out of the index so the same keys are not evicted
            // twice; the index is cleared only when that cache exists.
            Set<Object> keys = accessDataKeysByItem.remove(itemId);
            if (keys != null) {
                for (Object k : keys) adByItemAndUser.evict(k);
            }
        }
    }

    @Cacheable(cacheNames = "viewUsers", key = "#itemId")
    public Set<UUID> getAllUsersWithViewAccess(UUID itemId) {
        return accessManager.computeUsersWithViewAccess(itemId);
    }

    @Cacheable(cacheNames = "accessDataByItem", key = "#itemId")
    public AccessData getAccessDataByItem(UUID itemId) {
        return accessManager.computeFullAccessData(itemId, null);
    }

    /**
     * The SpEL key yields the same itemId + ':' + userId string that the body builds, so the
     * indexed key matches the cached entry; the body, and with it the indexing, runs only on a
     * cache miss.
     */
    @Cacheable(cacheNames = "accessDataByItemAndUser", key = "T(java.lang.String).valueOf(#itemId).concat(':').concat(T(java.lang.String).valueOf(#currentUserId))")
    public AccessData getAccessDataForItem(UUID itemId, UUID currentUserId) {
        String cacheKey = itemId + ":" + currentUserId;
        AccessData data = accessManager.computeFullAccessData(itemId, currentUserId);
        // A null computation is replaced by an empty AccessData, so a non-null object is cached
        // and returned.
        if (data == null) data = new AccessData();
        indexAccessDataKey(itemId, cacheKey);
        return data;
    }

    /**
     * Refresh the per-item caches for a single item.
     */
    public void refreshForItem(UUID itemId) {
        // Refresh view users
        Set<UUID> view = accessManager.computeUsersWithViewAccess(itemId);
        // The put bypasses @Cacheable and replaces any stale entry for the item immediately.
        Cache viewUsersCache = cacheManager.getCache("viewUsers");
        if (viewUsersCache != null) viewUsersCache.put(itemId, view);
        // Refresh access data base
        AccessData accessData = accessManager.computeFullAccessData(itemId, null);
        Cache adByItem = cacheManager.getCache("accessDataByItem");
        if (adByItem != null) adByItem.put(itemId, accessData);
    }

    /**
     * Refresh multiple items (affected ids) incrementally.
     */
    public void refreshForItems(Collection<UUID> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        for (UUID id : itemIds) {
            try {
                // A failure on one id is swallowed so the remaining ids are still refreshed.
                refreshForItem(id);
            } catch (Exception e) {
                // Best effort: continue with the remaining items
            }
        }
    }
}
