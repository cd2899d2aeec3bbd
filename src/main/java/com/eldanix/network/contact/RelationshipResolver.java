/*
 * Folds the local decision, the remote decision and two open-request flags into one ContactStatus
 * by checking in priority order: a block on either side, trust on both sides, local trust only,
 * remote trust only, and otherwise SAVED_UNCONFIRMED.
 */
package com.eldanix.network.contact;

/**
 * Computes [ContactStatus] from the two decisions and the state of the mutual
 * confirmation exchange. Pure function: no I/O, no persistence.
 */
public final class RelationshipResolver {

    private RelationshipResolver() {}

    public static ContactStatus resolve(
            ContactRelationship.LocalTrust local,
            ContactRelationship.RemoteTrust remote,
            boolean openOutbound,
            boolean openInbound) {

        // Null decisions count as UNDECIDED and UNKNOWN, so a contact with no stored decisions
        // resolves to SAVED_UNCONFIRMED.
        ContactRelationship.LocalTrust l = local == null ? ContactRelationship.LocalTrust.UNDECIDED : local;
        ContactRelationship.RemoteTrust r = remote == null ? ContactRelationship.RemoteTrust.UNKNOWN : remote;

        // Either side blocking wins over everything else.
        if (l == ContactRelationship.LocalTrust.BLOCKED || r == ContactRelationship.RemoteTrust.BLOCKED) {
            return ContactStatus.BLOCKED;
        }
        if (l == ContactRelationship.LocalTrust.TRUSTED && r == ContactRelationship.RemoteTrust.TRUSTED) {
            return ContactStatus.MUTUAL_CONFIRMED;
        }
        if (l == ContactRelationship.LocalTrust.TRUSTED) {
            // For example, local TRUSTED, remote UNKNOWN and openOutbound true give
            // PENDING_OUTBOUND_CONFIRM; openInbound is not consulted here.
            return openOutbound ? ContactStatus.PENDING_OUTBOUND_CONFIRM
                                : ContactStatus.LOCAL_ONLY_CONFIRMED;
        }
        if (r == ContactRelationship.RemoteTrust.TRUSTED) {
            // This is reached only when local is not TRUSTED, so openOutbound plays no part.
            return openInbound ? ContactStatus.PENDING_INBOUND_CONFIRM
                               : ContactStatus.REMOTE_ONLY_CONFIRMED;
        }
        return ContactStatus.SAVED_UNCONFIRMED;
    }
}
