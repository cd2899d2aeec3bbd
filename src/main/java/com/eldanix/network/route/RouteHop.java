package com.eldanix.network.route;

import java.time.Duration;

/**
 * One route the engine may attempt for an outbound item, in preference
 * order, as computed by {@link RouteEngine}.
 *
 * <p>{@code mode} is the delivery mode this hop represents; {@code endpoint}
 * is where the transport sends (a URL, or {@code null} for the terminal
 * {@link Mode#DEFERRED} hop); {@code relayHostId} names the allowlisted relay
 * entry when the hop is a relay; {@code ttl} bounds how long the item may
 * stay queued on this hop.</p>
 */
public record RouteHop(RouteHop.Mode mode, String endpoint, String relayHostId, Duration ttl) {

    /** Delivery mode for a hop. */
    public enum Mode { DIRECT, RELAY, MAILBOX, DEFERRED }

    /**
     * A direct hop never carries a relayHostId.
     */
    public static RouteHop direct(String endpoint, Duration ttl) {
        return new RouteHop(Mode.DIRECT, endpoint, null, ttl);
    }

    /**
     * relayHostId is the allowlist entry, or null when the relay came from the recipient's own
     * endpoint hints.
     */
    public static RouteHop relay(String endpoint, String relayHostId, Duration ttl) {
        return new RouteHop(Mode.RELAY, endpoint, relayHostId, ttl);
    }

    /** Mailbox-helper deposit target; the destination pulls the content later. */
    public static RouteHop mailbox(String endpoint, Duration ttl) {
        return new RouteHop(Mode.MAILBOX, endpoint, null, ttl);
    }

    /**
     * The only hop with a null endpoint. Transports must queue locally rather than send.
     */
    public static RouteHop deferred(Duration ttl) {
        return new RouteHop(Mode.DEFERRED, null, null, ttl);
    }
}
