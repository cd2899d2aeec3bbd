/*
 * Pairs an item's ParentType with its UUID to name an audited object.
 */
package com.eldanix.audit;

import com.eldanix.model.ParentType;

import java.util.UUID;

public record AuditTarget(ParentType itemType, UUID itemId) {
}
