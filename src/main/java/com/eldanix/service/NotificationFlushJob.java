/*
 * Runs flushNow repeatedly, by default 30 seconds after each run ends, starting 60 seconds after
 * startup. The job is enabled unless its property is set to something other than "true".
 */
package com.eldanix.service;

import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically flushes pending notifications through
 * {@link NotificationService#flushNow()} on the background database route.
 */
@Component
@ConditionalOnProperty(
		name = "app.jobs.notificationFlush.enabled",
		havingValue = "true",
		matchIfMissing = true)
@RequiredArgsConstructor
public class NotificationFlushJob {

	private final NotificationService notificationService;

	@Scheduled(
			fixedDelayString = "${app.jobs.notificationFlush.delayMs:30000}",
			initialDelayString = "${app.jobs.notificationFlush.initialDelayMs:60000}")
	public void run() {
		// try-with-resources closes the route scope even when flushNow throws, so the background
		// route covers exactly this flush.
		try (DbBackgroundSqlRouteContext.Scope ignored =
				DbBackgroundSqlRouteContext.open(
						DbBackgroundSqlRouteContext.routeGroupForJob("notification-flush"))) {
			notificationService.flushNow();
		}
	}
}
