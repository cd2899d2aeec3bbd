/*
 * Declares named thread pools as beans, all built by one helper that fixes the thread count and
 * the thread name prefix. Each pool runs a fixed number of daemon threads; tasks submitted while
 * all threads are busy queue instead of spawning threads.
 */
package com.eldanix.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The named thread pools that services take by {@code @Qualifier} or run on through {@code @Async}.
 * Each is a small pool of daemon threads named after it; work beyond the pool waits in its queue.
 */
@Configuration
public class ExecutorConfig {

    /**
     * Core and max size are set equal, so the pool never grows past threads; a pool of 2 named
     * "sse" gives threads "sse-1" and "sse-2".
     */
    private static ThreadPoolTaskExecutor pool(String name, int threads) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(name + "-");
        executor.setCorePoolSize(threads);
        executor.setMaxPoolSize(threads);
        // Daemon threads do not keep the JVM alive at shutdown, so queued or running work can be
        // cut off when the process exits.
        executor.setDaemon(true);
        // Builds the underlying executor here, so the bean is ready to accept tasks as soon as it
        // is returned.
        executor.initialize();
        return executor;
    }

    @Bean public ThreadPoolTaskExecutor archiveAuditExecutor() { return pool("archive-audit", 1); }
    @Bean public ThreadPoolTaskExecutor bootstrapExecutor() { return pool("bootstrap", 1); }
    @Bean public ThreadPoolTaskExecutor meetingAnalysisExecutor() { return pool("meeting-analysis", 2); }
    @Bean public ThreadPoolTaskExecutor videoAiAutogenExecutor() { return pool("video-ai", 2); }
    @Bean public ThreadPoolTaskExecutor videoEditListExecutor() { return pool("video-edit", 1); }
    @Bean public ThreadPoolTaskExecutor formWebhookExecutor() { return pool("form-webhook", 2); }
    @Bean public ThreadPoolTaskExecutor livekitDataChannelExecutor() { return pool("livekit-data", 2); }
    /**
     * The largest pool, with four threads; every other pool has one or two.
     */
    @Bean public ThreadPoolTaskExecutor sseExecutor() { return pool("sse", 4); }
    @Bean public ThreadPoolTaskExecutor auditExecutor() { return pool("audit", 1); }
    @Bean public ThreadPoolTaskExecutor aclRecalcExecutor() { return pool("acl-recalc", 1); }
    @Bean public ThreadPoolTaskExecutor webPushExecutor() { return pool("web-push", 2); }
    @Bean public ThreadPoolTaskExecutor desktopSyncExecutor() { return pool("desktop-sync", 2); }
    @Bean public ThreadPoolTaskExecutor desktopAttachmentExecutor() { return pool("desktop-attachment", 2); }
    @Bean public ThreadPoolTaskExecutor desktopUnexpectedErrorReporterExecutor() { return pool("desktop-error-report", 1); }
}
