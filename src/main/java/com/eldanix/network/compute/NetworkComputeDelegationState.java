package com.eldanix.network.compute;

/**
 * State of a {@link NetworkComputeJob} that a node has handed to a neighbour.
 */
public enum NetworkComputeDelegationState {

    PENDING,

    SUBMITTED,

    APPLIED,

    FAILED;

    /** {@code true} once nothing happens here any more. */
    public boolean isTerminal() {
        // APPLIED and FAILED are the only terminal states; PENDING and SUBMITTED are not.
        return this == APPLIED || this == FAILED;
    }
}
