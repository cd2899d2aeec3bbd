package com.eldanix.network.confirmation;

import com.eldanix.cluster.ClusterJobRunner;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The periodic contact-request sweep: {@link ContactConfirmationService#expireSweep} expires open
 * requests past their date, {@link ContactConfirmationService#redeliverDue} pushes requests and
 * decisions whose delivery failed again. Runs as a cluster singleton; one failing phase does not stop
 * the other.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ContactRequestRedeliveryJob {

    private final ClusterJobRunner clusterJobRunner;
    private final ContactConfirmationService confirmations;

    @Scheduled(fixedDelayString = "${network.contacts.redelivery.fixedDelayMs:300000}",
            initialDelayString = "${network.contacts.redelivery.initialDelayMs:60000}")
    public void tick() {
        clusterJobRunner.runSingleton("networkContactRequestRedelivery", Duration.ofMinutes(5), this::sweep);
    }

    private void sweep() {
        try {
            confirmations.expireSweep();
        } catch (RuntimeException e) {
            log.warn("network: contact request expiry sweep failed: {}", e.toString());
        }
        try {
            confirmations.redeliverDue();
        } catch (RuntimeException e) {
            log.warn("network: contact request redelivery failed: {}", e.toString());
        }
    }
}
