package com.eldanix.appstore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring config for App Store beans.
 *
 * <p>The App Store executor is a fixed pool of two daemon threads named
 * {@code appstore-N}.
 */
@Configuration
@EnableConfigurationProperties(AppStoreProperties.class)
public class AppStoreExecutorConfig {

    @Bean(name = "appStoreExecutor")
    public Executor appStoreExecutor() {
        // Threads are named appstore-1 and appstore-2; a thread replacing one that died takes the
        // next number.
        var counter = new AtomicInteger(1);
        ThreadFactory f = r -> {
            Thread t = new Thread(r, "appstore-" + counter.getAndIncrement());
            // Daemon threads do not keep the JVM alive, so queued or running tasks can be cut off
            // at exit.
            t.setDaemon(true);
            return t;
        };
        // At most two tasks run at once; the rest wait in the pool's unbounded queue.
        return Executors.newFixedThreadPool(2, f);
    }
}
