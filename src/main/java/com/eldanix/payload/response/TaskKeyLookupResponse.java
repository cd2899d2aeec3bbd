package com.eldanix.payload.response;

import java.util.UUID;

/**
 * A task found by its human key (e.g. "PRJ-12") in a workspace.
 */
public record TaskKeyLookupResponse(UUID id, UUID projectId, String key) {
}
