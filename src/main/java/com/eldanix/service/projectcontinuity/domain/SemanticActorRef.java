/*
 * Record naming an actor by display name, user id, role and organization.
 */
package com.eldanix.service.projectcontinuity.domain;

import java.util.UUID;

public record SemanticActorRef(
        String displayName,
        UUID userId,
        String role,
        String organization
) {
}
