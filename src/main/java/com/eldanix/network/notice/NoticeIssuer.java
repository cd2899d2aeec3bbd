/*
 * Signs a relocation or retirement notice about this node and pushes it to each enabled directory
 * peer, returning the signed body together with a per-peer delivery report. The caller builds the
 * notice fields, the signer turns them into canonical bytes, and the node identity signs those
 * bytes. The same values then go into an ordered body map, which broadcast posts peer by peer
 * through the sender. Neither path stores the notice. Its only record is the returned map and a
 * log line.
 */
package com.eldanix.network.notice;

import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.directory.DirectoryPeer;
import com.eldanix.network.directory.DirectoryPeerRepository;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The outbound half of the notice lifecycle: this node signs a notice about
 * itself and sends it to every enabled directory peer. Broadcasting is
 * best-effort: each peer's result is recorded, a failed delivery does not
 * stop the others and is not retried here.
 */
@Component
public class NoticeIssuer {

    private static final Logger log = LoggerFactory.getLogger(NoticeIssuer.class);

    private final NodeIdentityService identity;
    private final NoticeSigner signer;
    private final NoticeSender sender;
    private final DirectoryPeerRepository peers;

    public NoticeIssuer(NodeIdentityService identity, NoticeSigner signer,
                        NoticeSender sender, DirectoryPeerRepository peers) {
        this.identity = identity;
        this.signer = signer;
        this.sender = sender;
        this.peers = peers;
    }

    /**
     * Re-point this node's identity: signed by the current key, which does not
     * change here (old and new key id are the same). Returns the signed
     * notice plus per-peer delivery results.
     */
    public Map<String, Object> issueRelocation(List<String> newEndpointHints, String reason) {
        // Rejected before anything is signed or sent, so a relocation never goes out without
        // somewhere to point to.
        if (newEndpointHints == null || newEndpointHints.isEmpty()) {
            throw ContactException.invalid("нужен хотя бы один новый адрес (newEndpointHints)");
        }
        String nodeId = identity.nodeId();
        String keyId = identity.card().keyId();
        // Null when the identity lists no endpoints; the null is signed and sent as the old
        // endpoint snapshot.
        String oldEndpoint = firstEndpoint();

        UUID noticeId = UUID.randomUUID();
        // Truncated to milliseconds so the instant handed to the signer and its text form in the
        // body carry the same precision.
        Instant nowMs = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // The notice is valid for 30 days from the moment of issue.
        Instant validUntilMs = nowMs.plus(Duration.ofDays(30));
        byte[] canonical = signer.relocationBytes(noticeId, nodeId, oldEndpoint, newEndpointHints,
                keyId, keyId, nowMs, validUntilMs, reason);
        // Signing comes before the body is built, so the signature covers only the fields passed
        // to the signer, not the map itself.
        String signature = identity.signCanonical(canonical);

        // Insertion order is kept, so the JSON sent to peers lists the fields in this order with
        // the signature last.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("noticeId", noticeId.toString());
        body.put("nodeId", nodeId);
        body.put("oldEndpointSnapshot", oldEndpoint);
        body.put("newEndpointHints", newEndpointHints);
        body.put("oldKeyId", keyId);
        body.put("newKeyId", keyId);
        body.put("issuedAt", nowMs.toString());
        body.put("validUntil", validUntilMs.toString());
        body.put("reason", reason);
        body.put("signature", signature);

        // Adds noticeId and kind to broadcast's result. For example, 3 enabled peers of which 2
        // accept give peers=3 and reached=2.
        Map<String, Object> out = broadcast(body, true);
        out.put("noticeId", noticeId.toString());
        out.put("kind", "RELOCATION");
        log.info("network: this node signed a relocation notice {} to {} peers", noticeId, out.get("peers"));
        return out;
    }

    /** Retirement (tombstone) notice, effective from the moment it is issued. */
    public Map<String, Object> issueRetirement(String reason, String replacementNodeId,
                                               List<String> replacementHints) {
        String nodeId = identity.nodeId();
        UUID noticeId = UUID.randomUUID();
        Instant nowMs = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // A null list becomes empty, so the signer and the body both get a list and never null.
        List<String> hints = replacementHints == null ? List.of() : replacementHints;

        // The issue time is passed twice, as issued and effective time, so the retirement takes
        // effect at once and has no expiry.
        byte[] canonical = signer.tombstoneBytes(noticeId, nodeId, reason, nowMs, nowMs,
                replacementNodeId, hints);
        String signature = identity.signCanonical(canonical);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("noticeId", noticeId.toString());
        body.put("nodeId", nodeId);
        body.put("reason", reason);
        body.put("issuedAt", nowMs.toString());
        body.put("effectiveAt", nowMs.toString());
        body.put("replacementNodeId", replacementNodeId);
        body.put("replacementHints", hints);
        body.put("signature", signature);

        Map<String, Object> out = broadcast(body, false);
        out.put("noticeId", noticeId.toString());
        out.put("kind", "TOMBSTONE");
        log.info("network: this node signed a retirement notice {} to {} peers", noticeId, out.get("peers"));
        return out;
    }

    private Map<String, Object> broadcast(Map<String, Object> body, boolean relocation) {
        List<Map<String, Object>> deliveries = new ArrayList<>();
        int reached = 0;
        // Peers are walked oldest first, so the deliveries list keeps creation order.
        for (DirectoryPeer peer : peers.findAllByOrderByCreatedAtAsc()) {
            // Disabled peers and those without a base URL are skipped entirely and do not count
            // towards peers.
            if (!peer.isEnabled() || peer.getBaseUrl() == null || peer.getBaseUrl().isBlank()) continue;
            // Deliveries run one after another on the calling thread, and the sender returns
            // failures instead of throwing, so one bad peer cannot end the loop.
            NoticeSender.Delivery delivery = relocation
                    ? sender.deliverRelocation(peer.getBaseUrl(), body)
                    : sender.deliverTombstone(peer.getBaseUrl(), body);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("peer", peer.getBaseUrl());
            line.put("ok", delivery.ok());
            line.put("error", delivery.error());
            deliveries.add(line);
            if (delivery.ok()) reached++;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("signed", body);
        // peers counts attempted deliveries and reached counts successful ones; with no eligible
        // peers both are 0 and deliveries is empty.
        out.put("peers", deliveries.size());
        out.put("reached", reached);
        out.put("deliveries", deliveries);
        return out;
    }

    private String firstEndpoint() {
        List<String> endpoints = identity.endpoints();
        return endpoints.isEmpty() ? null : endpoints.get(0);
    }
}
