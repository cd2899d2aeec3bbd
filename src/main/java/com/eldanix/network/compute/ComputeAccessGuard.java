package com.eldanix.network.compute;

import com.eldanix.network.ComputeAccessService;
import com.eldanix.network.ComputeCapability;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The compute jobs' gate onto the grants this node's owner issued ({@link ComputeAccessService}).
 * Without a grant store every request is refused as {@code NO_GRANT_STORE}.
 */
@Component
public class ComputeAccessGuard {

    private final Optional<ComputeAccessService> access;

    public ComputeAccessGuard(Optional<ComputeAccessService> access) {
        this.access = access;
    }

    /** Is this token good for {@code kind} right now? */
    public ComputeAccessVerdict verify(String rawToken, String kind) {
        return access.map(a -> ComputeAccessVerdict.of(a.authorize(rawToken, kind)))
                .orElseGet(() -> ComputeAccessVerdict.denied("NO_GRANT_STORE"));
    }

    /** The same check for the grant a job was accepted under. */
    public ComputeAccessVerdict verifyGrant(UUID grantId, String kind) {
        return access.map(a -> ComputeAccessVerdict.of(
                        a.authorizeGrant(grantId, ComputeCapability.parse(kind).orElse(null))))
                .orElseGet(() -> ComputeAccessVerdict.denied("NO_GRANT_STORE"));
    }

    /** Adds finished work to the grant's counters. */
    public void recordUsage(UUID grantId, long audioSeconds, int jobs) {
        if (grantId != null) {
            access.ifPresent(a -> a.recordUsage(grantId, audioSeconds, jobs));
        }
    }
}
