/*
 * Immutable outcome of a compute-access check, built by three factories: a denial without a grant,
 * a denial that keeps the grant's snapshot, and a success with reason OK. The grant-based
 * factories turn the grant's Date expiry into an Instant, keeping null as null, and parse its
 * allowed value with ComputeCapability.split.
 */
package com.eldanix.network;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

/**
 * Resposta à pergunta "esta chamada pode usar meu compute?".
 * Quando {@code granted=false}, {@code reason} explica o motivo.
 * Quando há grant, traz o snapshot do grant.
 */
public record ComputeAccessDecision(
        boolean granted,
        Reason reason,
        UUID grantId,
        String nodeId,
        String nodeName,
        Set<ComputeCapability> allowed,
        Instant expiresAt,
        Integer maxConcurrentJobs
) {
    public enum Reason {
        OK,
        NO_TOKEN,
        UNKNOWN_TOKEN,
        REVOKED,
        EXPIRED,
        NOT_ALLOWED,
        LIMIT_EXCEEDED
    }

    /**
     * Without a grant, every grant field is null and allowed is an empty immutable set, so callers
     * can iterate it without a null check.
     */
    public static ComputeAccessDecision denied(Reason reason) {
        return new ComputeAccessDecision(false, reason, null, null, null, Set.of(), null, null);
    }

    /**
     * The grant must be non-null because its getters are called directly. This keeps the grant's
     * details alongside reasons such as EXPIRED or LIMIT_EXCEEDED.
     */
    public static ComputeAccessDecision denied(Reason reason, ComputeGrant grant) {
        return new ComputeAccessDecision(
                false,
                reason,
                grant.getId(),
                grant.getGranteeNodeId(),
                grant.getGranteeName(),
                ComputeCapability.split(grant.getAllowed()),
                grant.getExpiresAt() == null ? null : grant.getExpiresAt().toInstant(),
                grant.getMaxConcurrentJobs());
    }

    public static ComputeAccessDecision allowed(ComputeGrant grant) {
        return new ComputeAccessDecision(
                true,
                Reason.OK,
                grant.getId(),
                grant.getGranteeNodeId(),
                grant.getGranteeName(),
                ComputeCapability.split(grant.getAllowed()),
                grant.getExpiresAt() == null ? null : grant.getExpiresAt().toInstant(),
                grant.getMaxConcurrentJobs());
    }
}
