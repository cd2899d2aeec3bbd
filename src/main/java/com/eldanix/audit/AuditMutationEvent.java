/*
 * Wraps one ChangeLogEntry so it can be published as an application event for mutation auditing.
 */
package com.eldanix.audit;

import com.eldanix.model.ChangeLogEntry;

public class AuditMutationEvent {

    private final ChangeLogEntry entry;

    public AuditMutationEvent(ChangeLogEntry entry) {
        this.entry = entry;
    }

    public ChangeLogEntry getEntry() {
        return entry;
    }

}
