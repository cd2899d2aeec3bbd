/*
 * Starts the transfer maintenance sweep on a fixed-delay timer and hands it to ClusterJobRunner
 * under the name networkTransferRedelivery, calling TransferInboundService and TransferService in
 * turn. The bean exists only when network.transfer.enabled is "true" or absent, so turning
 * transfers off also stops these sweeps.
 */
package com.eldanix.network.transfer;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodic cluster-singleton sweep: expires stale transfers first, then
 * retries due envelope deliveries and due receipt deliveries. A failure in
 * one step is logged and does not stop the others.
 */
@Component
@ConditionalOnProperty(name = "network.transfer.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class TransferRedeliveryJob {

    private static final Logger log = LoggerFactory.getLogger(TransferRedeliveryJob.class);

    private final ClusterJobRunner clusterJobRunner;
    private final TransferService transfer;
    private final TransferInboundService inbound;

    /**
     * With the defaults, the first run comes one minute after startup, then five minutes after
     * each previous run finishes, since a fixed delay counts from completion.
     */
    @Scheduled(fixedDelayString = "${network.transfer.redelivery.fixedDelayMs:300000}",
               initialDelayString = "${network.transfer.redelivery.initialDelayMs:60000}")
    public void tick() {
        clusterJobRunner.runSingleton("networkTransferRedelivery", Duration.ofMinutes(5), this::sweep);
    }

    private void sweep() {
        try {
            // Only RuntimeException is caught; an Error thrown here leaves the method and skips
            // the remaining steps.
            inbound.expireSweep();
        } catch (RuntimeException e) {
            log.warn("network: transfer expiry sweep failed: {}", e.toString());
        }
        try {
            transfer.redeliverDue();
        } catch (RuntimeException e) {
            log.warn("network: transfer envelope redelivery failed: {}", e.toString());
        }
        try {
            inbound.redeliverReceiptsDue();
        } catch (RuntimeException e) {
            log.warn("network: transfer receipt redelivery failed: {}", e.toString());
        }
    }
}
