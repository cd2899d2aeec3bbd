package com.eldanix.service.vod;

import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Расписание уборки. Включение — операторская ручка
 * {@code vod.retention.enabled}; пока она выключена, служба не трогает диск.
 */
@Component
@Profile("server")
@ConditionalOnProperty(name = "vod.retention.enabled", havingValue = "true")
@RequiredArgsConstructor
public class VodRetentionJob {

    private final VodRetentionService retention;

    /**
     * По умолчанию раз в сутки, в 3:40.
     */
    @Scheduled(cron = "${vod.retention.cron:0 40 3 * * *}")
    public void run() {
        // The sweep runs inside this job's background route group, and the context is closed even
        // when sweep throws.
        try (var ignored = DbBackgroundSqlRouteContext.open(
                DbBackgroundSqlRouteContext.routeGroupForJob("vod-retention"))) {
            // sweep() checks vod.retention.enabled again itself, so it stays inert when called by
            // anything else.
            retention.sweep();
        }
    }
}
