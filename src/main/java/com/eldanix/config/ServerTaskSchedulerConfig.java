/*
 * Defines the TaskScheduler bean for the server profile: six threads named server-scheduler-N
 * that, on shutdown, wait up to 30 seconds for running tasks to finish.
 */
package com.eldanix.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@Profile("server")
public class ServerTaskSchedulerConfig {

    @Bean
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // At most six scheduled tasks run at once; further due tasks wait for a free thread.
        scheduler.setPoolSize(6);
        scheduler.setThreadNamePrefix("server-scheduler-");
        scheduler.setWaitForTasksToCompleteOnShutdown(true);
        scheduler.setAwaitTerminationSeconds(30);
        scheduler.initialize();
        return scheduler;
    }
}
