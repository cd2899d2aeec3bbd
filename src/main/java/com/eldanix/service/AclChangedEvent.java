package com.eldanix.service;

import java.util.UUID;

/**
 * Carries only the subtree root. Handling happens after the publishing transaction commits.
 */
public record AclChangedEvent(UUID rootItemId) {
    // Fired when ACL for a subtree root changed; listener recomputes subtree.
}
