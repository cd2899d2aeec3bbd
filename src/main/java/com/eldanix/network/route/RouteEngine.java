package com.eldanix.network.route;

import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.endpoint.AvailabilityEngine;
import com.eldanix.network.endpoint.NodeEndpoint;
import com.eldanix.network.endpoint.NodeEndpointRepository;
import com.eldanix.network.helper.HelperHostService;
import com.eldanix.network.presence.AvailabilityStatus;
import com.eldanix.network.transfer.TransferItem;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Decides <em>how</em> to reach a recipient, in preference order. Pure
 * decision logic — no network, no crypto, no store mutation. The returned
 * list always ends with a {@code DEFERRED} hop.
 *
 * <p>The order is:</p>
 * <ol>
 *   <li>{@code DIRECT} — the recipient's resolved address, if its
 *       availability is not {@code OFFLINE}.</li>
 *   <li>{@code RELAY} — relay hosts from the policy allowlist, in configured
 *       order. A bare relay name resolves through the address book; a full
 *       URL passes through.</li>
 *   <li>{@code RELAY} — the recipient's own RELAY-kind endpoint hints, only
 *       when policy allows untrusted relay hints, the relationship is
 *       admitted, and a {@code CONFIDENTIAL} item is not restricted by
 *       {@code confidentialDirectOrTrustedOnly}.</li>
 *   <li>{@code MAILBOX} — a mailbox-helper host for the recipient, if any.</li>
 *   <li>{@code DEFERRED} — queue on this node.</li>
 * </ol>
 * Direct and relay hops are only computed when the policy's default mode
 * allows them. Duplicate targets are removed: two routes never carry the
 * same endpoint.
 */
@Service
public class RouteEngine {

    private final AvailabilityEngine availability;
    private final NodeEndpointResolver resolver;
    private final NodeEndpointRepository endpoints;
    private final DeliveryPolicyService policy;
    private final HelperHostService helpers;

    /**
     * Lifetime of a queued/attempted item, applied to every hop computed
     * here (at least one hour).
     */
    @Value("${network.relay.item.ttlHours:72}")
    private long ttlHours;

    public RouteEngine(AvailabilityEngine availability,
                       NodeEndpointResolver resolver,
                       NodeEndpointRepository endpoints,
                       DeliveryPolicyService policy,
                       HelperHostService helpers) {
        this.availability = availability;
        this.resolver = resolver;
        this.endpoints = endpoints;
        this.policy = policy;
        this.helpers = helpers;
    }

    /**
     * Compute the route plan for one item. An unreachable recipient simply
     * yields the terminal {@code DEFERRED} hop.
     *
     * @param recipientNodeId         destination installation node id
     * @param contentType             item payload kind
     * @param classification          item classification
     * @param relationshipState       this node's contact status for the
     *                                recipient (gates self-declared relay
     *                                hints to admitted contacts)
     */
    public List<RouteHop> route(String recipientNodeId,
                                TransferItem.ContentType contentType,
                                TransferItem.Classification classification,
                                ContactStatus relationshipState) {
        DeliveryPolicyService.Effective p = policy.effective();
        // Clamps the configured lifetime to at least one hour, so 0 or a negative value gives one
        // hour and the default 72 gives 72 hours. Every hop in one plan shares this lifetime.
        Duration ttl = Duration.ofHours(Math.max(1, ttlHours));
        List<RouteHop> hops = new ArrayList<>();

        // DIRECT_OR_RELAY enables both branches. DIRECT_IF_AVAILABLE enables only direct and
        // RELAY_ONLY only relay. Any other mode computes neither, leaving just the mailbox and
        // deferred hops.
        boolean directAllowed = p.defaultMode() == DeliveryMode.DIRECT_IF_AVAILABLE
                || p.defaultMode() == DeliveryMode.DIRECT_OR_RELAY;
        boolean relayAllowed = p.defaultMode() == DeliveryMode.RELAY_ONLY
                || p.defaultMode() == DeliveryMode.DIRECT_OR_RELAY;

        // 1. Direct — only when the node is not offline.
        if (directAllowed) {
            // A recipient with no resolvable address gets no direct hop. Availability is asked
            // only after an address resolves.
            String directAddress = resolver.resolve(recipientNodeId);
            if (directAddress != null
                    && availability.availability(recipientNodeId, Instant.now())
                    != AvailabilityStatus.OFFLINE) {
                // The list is still empty here, so the direct hop needs no duplicate check and
                // always comes first.
                hops.add(RouteHop.direct(directAddress, ttl));
            }
        }

        // 2..3. Relay — allowlisted relays first, then (if permitted)
        //        self-declared hints.
        if (relayAllowed) {
            // Classification only gates step 3. Allowlisted relays are offered to confidential
            // items too.
            boolean confidential = classification == TransferItem.Classification.CONFIDENTIAL;

            // 2. Allowlisted relays, in configured order.
            for (String relay : p.relayAllowlist()) {
                // Blank entries and names the address book cannot resolve come back null and are
                // skipped.
                String addr = relayAddress(relay);
                if (addr != null && !alreadyRouted(hops, addr)) {
                    // The raw allowlist entry, not the resolved address, is kept as relayHostId. A
                    // relay whose address equals the direct address is dropped.
                    hops.add(RouteHop.relay(addr, relay, ttl));
                }
            }

            // 3. Self-declared relay hints from the recipient's own endpoints.
            // With confidentialDirectOrTrustedOnly on, CONFIDENTIAL items
            // use only the allowlisted relays from step 2.
            boolean useHints = p.allowUntrustedRelayHints()
                    && (!confidential || !p.confidentialDirectOrTrustedOnly())
                    && isKnownRelationship(relationshipState);
            // All three conditions must hold: policy allows hints, the confidential restriction
            // does not apply, and the relationship is admitted.
            if (useHints) {
                for (NodeEndpoint e : endpoints
                        .findByNodeIdAndRetiredAtIsNullOrderByPriorityAsc(recipientNodeId)) {
                    // Kinds that do not parse map to null, which never equals RELAY, so unknown
                    // kinds are skipped rather than failing the plan.
                    if (NodeEndpoint.EndpointKind.RELAY
                            != NodeEndpoint.EndpointKind.parse(e.getEndpointKind(), null)) {
                        continue;
                    }
                    String addr = stripSlash(e.getUrl());
                    if (addr != null && !alreadyRouted(hops, addr)) {
                        // A null relayHostId marks a relay taken from the recipient's own hints
                        // rather than from the allowlist.
                        hops.add(RouteHop.relay(addr, null, ttl));
                    }
                }
            }
        }

        // 4. Mailbox-helper host — deposit target the destination pulls from.
        helpers.mailboxHopFor(recipientNodeId).ifPresent(hop -> {
            // Only the first http(s) address in the helper's hints is used; the remaining hints
            // are ignored.
            String deposit = firstAddress(hop.endpointHints());
            if (deposit != null && !alreadyRouted(hops, deposit)) {
                hops.add(RouteHop.mailbox(deposit, ttl));
            }
        });

        // 5. Always-available terminal hop: queue on this node.
        hops.add(RouteHop.deferred(ttl));
        return hops;
    }

    /** Pick the first http(s) address out of a space/comma separated hint list. */
    private static String firstAddress(String hints) {
        if (hints == null || hints.isBlank()) {
            return null;
        }
        for (String part : hints.split("[,\\s]+")) {
            String addr = stripSlash(part);
            if (addr != null && (addr.startsWith("http://") || addr.startsWith("https://"))) {
                return addr;
            }
        }
        return null;
    }

    /** A full URL passes through; a relay name resolves via the address book. */
    private String relayAddress(String entry) {
        if (entry == null || entry.isBlank()) {
            return null;
        }
        // Surrounding whitespace is dropped before the scheme check. Anything without an http(s)
        // prefix is treated as a name.
        String trimmed = entry.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return stripSlash(trimmed);
        }
        return resolver.resolve(trimmed);
    }

    private static boolean alreadyRouted(List<RouteHop> hops, String endpoint) {
        for (RouteHop h : hops) {
            // Callers pass only non-null endpoints. The deferred hop's null endpoint never
            // matches.
            if (endpoint.equals(h.endpoint())) {
                return true;
            }
        }
        return false;
    }

    /** Hints only from an admitted relationship — DISCOVERED is not trust. */
    private static boolean isKnownRelationship(ContactStatus state) {
        // A null status counts as not admitted. Every status other than DISCOVERED and BLOCKED
        // counts as admitted.
        return state != null
                && state != ContactStatus.DISCOVERED
                && state != ContactStatus.BLOCKED;
    }

    private static String stripSlash(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
