package com.eldanix.network.compute;

import com.eldanix.network.ComputeAccessDecision;
import com.eldanix.network.ComputeCapability;

import java.util.Set;
import java.util.UUID;

/**
 * The compute jobs' view of a grant check: whether the token is good, the reason code when it is
 * not, and the grant snapshot (whose node, which work, how many jobs at once).
 */
public record ComputeAccessVerdict(boolean granted, String reason, UUID grantId, String nodeId, String nodeName,
                                   Set<ComputeCapability> allowed, Integer maxConcurrentJobs) {

    static ComputeAccessVerdict of(ComputeAccessDecision d) {
        return new ComputeAccessVerdict(d.granted(), d.reason() == null ? null : d.reason().name(), d.grantId(),
                d.nodeId(), d.nodeName(), d.allowed() == null ? Set.of() : d.allowed(), d.maxConcurrentJobs());
    }

    static ComputeAccessVerdict denied(String reason) {
        return new ComputeAccessVerdict(false, reason, null, null, null, Set.of(), null);
    }

    /** Whether the grant covers this kind of work. */
    public boolean allows(String kind) {
        return ComputeCapability.parse(kind).map(allowed::contains).orElse(false);
    }
}
