package com.eldanix.network.moderation;

import com.eldanix.network.NetworkDecisionEvent;
import com.eldanix.network.NetworkDecisionJournal;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes the owner's moderation decisions about remote nodes
 * down and answers "is this node blocked, suspended or
 * verified?".
 *
 * <p>No HTTP, no signature work, no payload sent anywhere —
 * only a row updated and, when a decision journal is
 * available, a line added to it.
 */
@Service
public class FederationModerationService {

    private static final Logger log = LoggerFactory.getLogger(FederationModerationService.class);

    private final NodeModerationRepository repository;
    /**
     * Decisions are saved whether or not a journal exists. When none is present, recording is
     * skipped without error.
     */
    private final Optional<NetworkDecisionJournal> journal;

    public FederationModerationService(NodeModerationRepository repository,
                                       Optional<NetworkDecisionJournal> journal) {
        this.repository = repository;
        this.journal = journal;
    }

    /** Every row (verified or not, blocked or active), newest first. */
    public List<NodeModeration> all() {
        // Every write sets updatedAt, so the most recently touched verdicts come first.
        return repository.findAllByOrderByUpdatedAtDesc();
    }

    /** Only the verified subset, newest first. */
    public List<NodeModeration> verified() {
        return repository.findByVerifiedTrueOrderByUpdatedAtDesc();
    }

    public Optional<NodeModeration> of(String nodeId) {
        // A blank id yields empty instead of throwing, so the is* checks answer false for it. The
        // id is trimmed the same way upsert trims it, so both find the same row.
        if (nodeId == null || nodeId.isBlank()) return Optional.empty();
        return repository.findByNodeId(nodeId.trim());
    }

    /** True iff the owner has explicitly blocked this node. */
    public boolean isBlocked(String nodeId) {
        // Status is stored as text, so it is compared against the enum name.
        return of(nodeId).map(m -> ModerationStatus.BLOCKED.name().equals(m.getStatus())).orElse(false);
    }

    /** Same shape for the SUSPENDED tier — held back but not refused. */
    public boolean isSuspended(String nodeId) {
        return of(nodeId).map(m -> ModerationStatus.SUSPENDED.name().equals(m.getStatus())).orElse(false);
    }

    /** Whether the owner has vouched for this node. */
    public boolean isVerified(String nodeId) {
        return of(nodeId).map(m -> Boolean.TRUE.equals(m.getVerified())).orElse(false);
    }

    /**
     * Vouch for the node — "I have checked, this is who they say they
     * are." Creates the row if needed and records the decision in the
     * journal.
     */
    @Transactional
    public NodeModeration verify(String nodeId, String nodeName, String actor) {
        // A new row starts ACTIVE and unverified before the flag is set. Status is left untouched
        // here, so a suspended node stays suspended when verified.
        NodeModeration row = upsert(nodeId, nodeName);
        Date now = new Date();
        row.setVerified(true);
        row.setVerifiedAt(now);
        row.setVerifiedBy(actor);
        row.setUpdatedAt(now);
        NodeModeration saved = repository.save(row);
        // The journal receives the name as passed in, which is null when the caller supplied none.
        record(NetworkDecisionEvent.Action.NODE_VERIFIED, actor, nodeId, nodeName, null,
                Map.of("verified", true));
        log.info("network: {} verified by {}", nodeId, actor);
        return saved;
    }

    /** Withdraw verification. */
    @Transactional
    public NodeModeration unverify(String nodeId, String actor) {
        NodeModeration row = upsert(nodeId, null);
        Date now = new Date();
        row.setVerified(false);
        row.setVerifiedAt(null);
        // verifiedBy is overwritten on withdrawal too, so it names whoever last changed the flag,
        // not who vouched.
        row.setVerifiedBy(actor);
        row.setUpdatedAt(now);
        NodeModeration saved = repository.save(row);
        // Withdrawal is journalled under the same action as verify. Only the "verified" detail
        // tells the two apart.
        record(NetworkDecisionEvent.Action.NODE_VERIFIED, actor, nodeId, row.getNodeName(), null,
                Map.of("verified", false));
        return saved;
    }

    /** Hold a node back in the federation. */
    @Transactional
    public NodeModeration suspend(String nodeId, String reason, String actor) {
        return setStatus(nodeId, ModerationStatus.SUSPENDED, reason, actor);
    }

    /** Shut a node out entirely. */
    @Transactional
    public NodeModeration block(String nodeId, String reason, String actor) {
        return setStatus(nodeId, ModerationStatus.BLOCKED, reason, actor);
    }

    /** Bring a node back to the active list; clears the reason. */
    @Transactional
    public NodeModeration restore(String nodeId, String actor) {
        return setStatus(nodeId, ModerationStatus.ACTIVE, null, actor);
    }

    private NodeModeration setStatus(String nodeId, ModerationStatus status, String reason, String actor) {
        NodeModeration row = upsert(nodeId, null);
        Date now = new Date();
        row.setStatus(status.name());
        // The reason is capped at 1000 characters to match the column. A blank reason is stored as
        // null.
        row.setReason(trim(reason, 1000));
        row.setModeratedAt(now);
        row.setModeratedBy(actor);
        row.setUpdatedAt(now);
        NodeModeration saved = repository.save(row);
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("status", status.name());
        // The journal gets the reason as passed in, not the trimmed copy stored on the row.
        record(NetworkDecisionEvent.Action.NODE_MODERATED, actor, nodeId, row.getNodeName(), reason, details);
        log.info("network: {} -> {} by {}", nodeId, status, actor);
        return saved;
    }

    /**
     * This only builds or loads the row and never saves it. Each caller saves after setting its
     * own fields. The id is trimmed, and an existing name is replaced only by a non-blank one.
     */
    private NodeModeration upsert(String nodeId, String nodeName) {
        if (nodeId == null || nodeId.isBlank()) {
            throw new IllegalArgumentException("nodeId required");
        }
        String id = nodeId.trim();
        NodeModeration row = repository.findByNodeId(id).orElse(null);
        if (row == null) {
            Date now = new Date();
            row = NodeModeration.builder()
                    .id(UUID.randomUUID())
                    .nodeId(id)
                    .nodeName(trim(nodeName, 255))
                    .status(ModerationStatus.ACTIVE.name())
                    .verified(false)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
        } else if (nodeName != null && !nodeName.isBlank()) {
            row.setNodeName(trim(nodeName, 255));
        }
        return row;
    }

    private void record(NetworkDecisionEvent.Action action, String actor,
                        String nodeId, String nodeName, String reason,
                        Map<String, Object> details) {
        // Entries are built only when a journal is present. Without one, nothing is constructed.
        journal.ifPresent(j -> j.record(NetworkDecisionJournal.Entry.of(action, actor)
                .node(nodeId, nodeName)
                .reason(reason)
                .details(details)
                .build()));
    }

    /**
     * Example: ("  abcdef ", 3) gives "abc", and ("   ", 3) gives null.
     */
    private static String trim(String s, int max) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        return t.length() <= max ? t : t.substring(0, max);
    }
}
