/*
 * Immutable record for one attention fact: why it was raised, its priority and status, the object
 * it refers to, display text and a free-form payload; Jackson skips unknown JSON properties when
 * reading it.
 */
package com.eldanix.desktop.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AttentionFactDTO(
        String id,
        String reasonType,
        String verb,
        String priority,
        boolean requiresAction,
        String status,

        String workspaceId,
        String objectType,
        String objectId,

        String snippet,
        String link,

        Instant createdAt,
        Map<String, Object> payload
) {}
