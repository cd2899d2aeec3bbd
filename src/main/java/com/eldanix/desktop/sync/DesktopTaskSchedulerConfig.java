/*
 * Provides the desktop profile's TaskScheduler bean: a pool of four threads named with the prefix
 * desktop-scheduler-, initialized before it is returned.
 */
package com.eldanix.desktop.sync;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@Profile("desktop")
public class DesktopTaskSchedulerConfig {

	@Bean
	public TaskScheduler taskScheduler() {
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		// At most four scheduled tasks run at once; the others wait for a free thread.
		scheduler.setPoolSize(4);
		scheduler.setThreadNamePrefix("desktop-scheduler-");
		scheduler.initialize();
		return scheduler;
	}
}
