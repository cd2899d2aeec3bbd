/*
 * Takes LiveKit events and writes each one as a row in an outbox table instead of pushing it
 * straight to subscribers. LiveKitSseOutboxPoller later reads those rows and hands them to the
 * event bus. Events with no workspace id, or whose data cannot be serialized to JSON, are logged
 * and dropped.
 */
package com.eldanix.livekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitSseOutboxEvent;
import com.eldanix.repository.LiveKitSseOutboxEventRepository;

import java.time.Instant;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class LiveKitSseFanoutService {

    private final LiveKitSseOutboxEventRepository outboxRepository;
    private final LiveKitEventBus eventBus;
    private final LoggingService loggingService;
    private final ObjectMapper objectMapper;

    public LiveKitSseFanoutService(LiveKitSseOutboxEventRepository outboxRepository,
                                   LiveKitEventBus eventBus,
                                   LoggingService loggingService,
                                   ObjectMapper objectMapper) {
        this.outboxRepository = outboxRepository;
        this.eventBus = eventBus;
        this.loggingService = loggingService;
        this.objectMapper = objectMapper;
    }

    /**
     * Callers get no exception or result for a dropped event, only a log line. A null roomId is
     * not checked and is stored as given.
     */
    public void publish(LiveKitEventBus.Event event) {
        if (event == null || event.workspaceId == null) {
            loggingService.logInfo("[sse-fanout] drop livekit event with missing workspaceId");
            return;
        }
        String dataJson;
        try {
            // The data is serialized once here, so the outbox row and every later reader work with
            // the same JSON string.
            dataJson = objectMapper.writeValueAsString(event.data);
        } catch (JsonProcessingException e) {
            loggingService.logInfo("[sse-fanout] drop " + event.type
                    + " for workspaceId=" + event.workspaceId
                    + " because payload serialization failed: " + e.getMessage());
            return;
        }
        // The saved entity carries the generated outbox id used in the log line. createdAt is
        // taken from this instance's clock, and the poller relies on it for its gap wait and its
        // cleanup threshold.
        LiveKitSseOutboxEvent saved = outboxRepository.save(
                LiveKitSseOutboxEvent.builder()
                        .eventType(event.type)
                        .workspaceId(event.workspaceId)
                        .roomId(event.roomId)
                        .dataJson(dataJson)
                        .createdAt(Instant.now())
                        .build()
        );
        // The subscriber count is only reported here. Delivery to subscribers happens later, when
        // the poller reads this row.
        loggingService.logInfo("[sse-fanout] publish " + event.type
                + " to workspaceId=" + event.workspaceId
                + ", roomId=" + event.roomId
                + ", outboxId=" + saved.getId()
                + ", localSubscribers=" + eventBus.activeSubscriptionCount(event.workspaceId));
    }
}
