/*
 * Record naming an object by display name, kind text and UUID.
 */
package com.eldanix.service.projectcontinuity.domain;

import java.util.UUID;

public record SemanticObjectRef(
        String displayName,
        String kind,
        UUID objectId
) {
}
