/*
 * Scheduled trigger that hands each anti-entropy round to the cluster runner under the name
 * networkAntiEntropy. The runner then calls back into gossipRound.
 */
package com.eldanix.network.gossip;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically runs one anti-entropy round as a cluster singleton via the {@code ClusterJobRunner}.
 * Enabled by default; gated on {@code network.gossip.enabled}.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "network.gossip.enabled", havingValue = "true", matchIfMissing = true)
public class AntiEntropyJob {

    private static final Logger log = LoggerFactory.getLogger(AntiEntropyJob.class);

    private final ClusterJobRunner clusterJobRunner;
    private final GossipService gossip;

    /**
     * A fixed delay means each run starts 600000 ms (10 minutes) after the previous one finishes,
     * not after it starts. The first run comes 120000 ms (2 minutes) after startup, and both
     * values can be overridden by properties.
     */
    @Scheduled(fixedDelayString = "${network.gossip.sync.fixedDelayMs:600000}",
            initialDelayString = "${network.gossip.sync.initialDelayMs:120000}")
    public void tick() {
        clusterJobRunner.runSingleton("networkAntiEntropy", Duration.ofMinutes(10), this::round);
    }

    /**
     * Catches only RuntimeException and logs its toString without the stack trace. A failed round
     * therefore does not propagate to the runner, while Errors still do.
     */
    private void round() {
        try {
            gossip.gossipRound();
        } catch (RuntimeException e) {
            log.warn("network: gossip round failed: {}", e.toString());
        }
    }
}
