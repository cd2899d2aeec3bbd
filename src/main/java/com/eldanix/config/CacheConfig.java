/*
 * Defines the application's Spring cache manager as a fixed set of named Caffeine caches. Five
 * builder profiles differ only in maximum entry count and time-to-live after write, and all of
 * them record stats. Each named cache calls build on one profile, so caches that share a profile
 * still have separate storage and separate size limits.
 */
package com.eldanix.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.List;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig {

    @Bean
    public CacheManager cacheManager() {
        // Smallest profile: at most 1,000 entries, each dropped 5 minutes after it was written.
        Caffeine<Object, Object> small5m = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(1_000)
                .expireAfterWrite(Duration.ofMinutes(5));

        Caffeine<Object, Object> common5m = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(20_000)
                .expireAfterWrite(Duration.ofMinutes(5));

        Caffeine<Object, Object> short2m = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(50_000)
                .expireAfterWrite(Duration.ofMinutes(2));

        // Shortest lifetime, used only by the two video caches below.
        Caffeine<Object, Object> short30s = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(50_000)
                .expireAfterWrite(Duration.ofSeconds(30));

        // Longest lifetime, used for the view-user and permission/role caches, where entries live
        // 10 minutes.
        Caffeine<Object, Object> long10m = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(50_000)
                .expireAfterWrite(Duration.ofMinutes(10));

        // SimpleCacheManager holds only the caches listed here, so looking up any other cache name
        // finds no cache.
        SimpleCacheManager scm = new SimpleCacheManager();
        scm.setCaches(List.of(
                new CaffeineCache("formStats", small5m.build()),
                new CaffeineCache("workspaceTree", common5m.build()),
                new CaffeineCache("parentType", short2m.build()),
                new CaffeineCache("topWorkspace", short2m.build()),
                new CaffeineCache("accessData", short2m.build()),
                new CaffeineCache("viewUsers", long10m.build()),

                // permission helpers
                new CaffeineCache("permsByItem", long10m.build()),
                new CaffeineCache("rolesByItem", long10m.build()),
                new CaffeineCache("groupById", common5m.build()),
                new CaffeineCache("accessDataByItem", short2m.build()),
                new CaffeineCache("accessDataByItemAndUser", short2m.build()),
                new CaffeineCache("oauthToken", short2m.build()),
                new CaffeineCache("attachmentsByParent", short2m.build()),
                new CaffeineCache("userAiProfileById", short2m.build()),
                new CaffeineCache("videoSubtitleMetaBySource", short30s.build()),
                new CaffeineCache("videoChaptersBySource", short30s.build())
        ));
        return scm;
    }
}
