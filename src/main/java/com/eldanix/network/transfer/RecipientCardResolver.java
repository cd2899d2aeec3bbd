package com.eldanix.network.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.confirmation.ContactRequest;
import com.eldanix.network.confirmation.ContactRequestRepository;
import com.eldanix.network.knowledge.KnowledgeSnapshot;
import com.eldanix.network.knowledge.KnowledgeSnapshotRepository;
import com.eldanix.network.primarycontact.PrimaryContactMessage;
import com.eldanix.network.primarycontact.PrimaryContactMessageRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resolves a remote node's card from locally stored state:
 *
 * <ul>
 *   <li>the latest {@link ContactRequest} from that node ({@code senderCardJson});</li>
 *   <li>the latest inbound primary-contact message from that node
 *       ({@code senderCardJson});</li>
 *   <li>a node-card ref inside the latest knowledge snapshot published by that
 *       node — only when the embedded card IS the {@code remoteNodeId}, carries an
 *       encryption key, its signature verifies and its id matches its key.</li>
 * </ul>
 *
 * <p>A card with an encryption key is preferred; otherwise a keyless card from a
 * request or message is returned, or {@code null} when nothing is held.
 */
@Component
public class RecipientCardResolver {

    private static final Logger log = LoggerFactory.getLogger(RecipientCardResolver.class);

    private final ContactRequestRepository requests;
    private final PrimaryContactMessageRepository messages;
    private final KnowledgeSnapshotRepository snapshots;
    private final NodeCardSigner cardSigner;
    private final ObjectMapper json;

    public RecipientCardResolver(ContactRequestRepository requests,
                                 PrimaryContactMessageRepository messages,
                                 KnowledgeSnapshotRepository snapshots,
                                 NodeCardSigner cardSigner,
                                 ObjectMapper json) {
        this.requests = requests;
        this.messages = messages;
        this.snapshots = snapshots;
        this.cardSigner = cardSigner;
        this.json = json;
    }

    /** The remote's card, preferably one with an encryption key, or {@code null} when none is held. */
    public NodeCard resolve(String remoteNodeId) {
        // A blank id returns null without any repository lookup.
        if (remoteNodeId == null || remoteNodeId.isBlank()) {
            return null;
        }
        // Prefer a keyed card from the request, then the message, then a verified
        // snapshot ref; keep the request/message cards as keyless fallbacks.
        NodeCard fromRequest = requests.findFirstBySenderNodeIdOrderByCreatedAtDesc(remoteNodeId)
                .map(ContactRequest::getSenderCardJson).map(this::cardOf).orElse(null);
        // Sources are ranked by kind, not by age. A keyed request card wins even if a newer
        // message card exists.
        if (hasKey(fromRequest)) {
            return fromRequest;
        }
        // Only messages received from the remote are read.
        NodeCard fromMessage = messages
                .findFirstBySenderNodeIdAndDirectionOrderByCreatedAtDesc(
                        remoteNodeId, "INBOUND")
                .map(PrimaryContactMessage::getSenderCardJson).map(this::cardOf).orElse(null);
        if (hasKey(fromMessage)) {
            return fromMessage;
        }
        // The snapshot is consulted only when neither the request nor the message gave a keyed
        // card.
        NodeCard fromSnapshot = resolveFromKnowledge(remoteNodeId);
        if (fromSnapshot != null) {
            return fromSnapshot;
        }
        // No keyed card anywhere: return a keyless card if one was found.
        return fromRequest != null ? fromRequest : fromMessage;
    }

    /** A verified node-card ref for this remote from its latest snapshot. */
    private NodeCard resolveFromKnowledge(String remoteNodeId) {
        // Only the newest snapshot is searched. A valid ref in an older snapshot is never used.
        Optional<KnowledgeSnapshot> latest =
                snapshots.findFirstByPublisherNodeIdOrderByReceivedAtDesc(remoteNodeId);
        if (latest.isEmpty()) return null;
        // The first ref that passes every check is returned.
        for (Map<String, Object> ref : nodeCardRefs(latest.get().getNodeCardRefs())) {
            NodeCard card = NodeCard.fromMap(mapOf(ref.get("card")));
            String signature = str(ref.get("signature"));
            // The nodeId check keeps a snapshot from supplying a card for a different node. The
            // cheap checks run before signature verification.
            if (card == null || !remoteNodeId.equals(card.nodeId())
                    || !hasKey(card) || !cardSigner.verify(card, signature)
                    || !cardSigner.idMatchesKey(card)) {
                continue; // skip cards that are not keyed, signed and self-consistent for this remote
            }
            return card;
        }
        return null;
    }

    private static boolean hasKey(NodeCard c) {
        // A blank encryption key counts as no key.
        return c != null && c.encryptionKey() != null && !c.encryptionKey().isBlank();
    }

    private List<Map<String, Object>> nodeCardRefs(String raw) {
        // Unreadable JSON yields an empty list, so resolution returns null from this source
        // instead of failing.
        if (raw == null || raw.isBlank()) return List.of();
        try {
            return json.readValue(raw, List.class);
        } catch (Exception e) {
            log.warn("network: unreadable stored node card refs while resolving recipient: {}",
                    e.toString());
            return List.of();
        }
    }

    private static Map<String, Object> mapOf(Object raw) {
        // The cast is unchecked. Map keys are taken as strings without inspection.
        return raw instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    private static String str(Object o) {
        // A non-string signature value is passed on in its string form.
        return o == null ? null : String.valueOf(o);
    }

    private NodeCard cardOf(String raw) {
        // A corrupt stored card is logged and treated as absent, so resolution moves on to the
        // next source.
        if (raw == null || raw.isBlank()) return null;
        try {
            Map<String, Object> map = json.readValue(raw, Map.class);
            return NodeCard.fromMap(map);
        } catch (Exception e) {
            log.warn("network: unreadable stored node card while resolving recipient: {}",
                    e.toString());
            return null;
        }
    }
}
