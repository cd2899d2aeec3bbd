package com.eldanix.network.presence;

/** Whether an organisation's servers are answering this node. */
public enum AvailabilityStatus {
    /** A live probe of the organisation's servers answered. */
    ONLINE,
    /** The address was reached, but not fully. */
    DEGRADED,
    /** The organisation looks absent. */
    OFFLINE,
    /** Everything known is too old to trust. */
    STALE,
    /** This node has never heard of the organisation. */
    UNKNOWN
}
