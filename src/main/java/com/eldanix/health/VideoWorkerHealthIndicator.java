/*
 * Reports the video worker's health from the capabilities service and from the stored heartbeat
 * row for this worker's id. The status is DOWN only when processing is required and unavailable,
 * and UP in every other combination. The mode, availability and worker id are always attached as
 * details.
 */
package com.eldanix.health;

import com.eldanix.model.WorkerHeartbeat;
import com.eldanix.repository.WorkerHeartbeatRepository;
import com.eldanix.service.VideoCapabilitiesService;

import java.util.Date;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
public class VideoWorkerHealthIndicator implements HealthIndicator {

    private final VideoCapabilitiesService capabilitiesService;
    private final WorkerHeartbeatRepository heartbeatRepository;

    public VideoWorkerHealthIndicator(VideoCapabilitiesService capabilitiesService,
                                      WorkerHeartbeatRepository heartbeatRepository) {
        this.capabilitiesService = capabilitiesService;
        this.heartbeatRepository = heartbeatRepository;
    }

    @Override
    public Health health() {
        VideoCapabilitiesService.ProcessingMode mode = capabilitiesService.getProcessingMode();
        boolean available = capabilitiesService.isProcessingAvailable();
        // A missing heartbeat row leaves lastSeenAt null, which drops that one detail but leaves
        // the status unchanged.
        Optional<WorkerHeartbeat> hb = heartbeatRepository.findById(capabilitiesService.getWorkerId());
        Date lastSeenAt = hb.map(WorkerHeartbeat::getLastSeenAt).orElse(null);

        // Example: mode REQUIRED with available false gives DOWN, while REQUIRED with true, or any
        // other mode with false, gives UP.
        Health.Builder builder = (mode == VideoCapabilitiesService.ProcessingMode.REQUIRED && !available)
                ? Health.down()
                : Health.up();

        builder.withDetail("processingAvailable", available)
                .withDetail("mode", mode.name())
                .withDetail("workerId", capabilitiesService.getWorkerId());

        if (lastSeenAt != null) {
            builder.withDetail("lastSeenAt", lastSeenAt);
        }

        return builder.build();
    }
}
