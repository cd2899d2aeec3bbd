/*
 * Writes notification SSE events to the database outbox that NotificationSseOutboxPoller reads.
 * publish checks the user and the event name, serializes the payload to JSON with the injected
 * ObjectMapper and saves a row stamped with the current time.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;
import com.eldanix.model.NotificationSseOutboxEvent;
import com.eldanix.repository.NotificationSseOutboxEventRepository;

import java.time.Instant;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class NotificationSseOutboxService {
    private final NotificationSseOutboxEventRepository outboxRepository;
    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;

    public NotificationSseOutboxService(
            NotificationSseOutboxEventRepository outboxRepository,
            ObjectMapper objectMapper,
            LoggingService loggingService) {
        this.outboxRepository = outboxRepository;
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
    }

    public void publish(UUID userId, String eventName, Object data) {
        // Invalid events are logged and dropped instead of thrown, so callers are not interrupted.
        if (userId == null || eventName == null || eventName.isBlank()) {
            loggingService.logInfo("[notification-sse] drop event with missing userId or eventName");
            return;
        }

        String dataJson;
        try {
            // Serialization happens before saving, so a payload that cannot be written never
            // reaches the outbox.
            dataJson = objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            loggingService.logInfo("[notification-sse] drop " + eventName
                    + " for userId=" + userId
                    + " because payload serialization failed: " + e.getMessage());
            return;
        }

        // The returned entity carries the id assigned on save, which is logged below; the poller
        // orders events and detects gaps by that id.
        NotificationSseOutboxEvent saved = outboxRepository.save(NotificationSseOutboxEvent.builder()
                .userId(userId)
                .eventName(eventName)
                .dataJson(dataJson)
                .createdAt(Instant.now())
                .build());

        loggingService.logInfo("[notification-sse] publish " + eventName
                + " to userId=" + userId
                + ", outboxId=" + saved.getId());
    }
}
