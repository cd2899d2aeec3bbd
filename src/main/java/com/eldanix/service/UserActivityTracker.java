/*
 * Keeps a JVM-wide in-memory map from user id to the epoch-millisecond time of that user's latest
 * update call; ids never updated read as null.
 */
package com.eldanix.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserActivityTracker {
    private static final Map<UUID, Long> userLastActivityMap = new ConcurrentHashMap<>();

    public static void updateLastActivity(UUID userId) {
        userLastActivityMap.put(userId, System.currentTimeMillis());
    }

    public static Long getLastActivity(UUID userId) {
        return userLastActivityMap.get(userId);
    }
}
