package com.eldanix.service;

import com.eldanix.model.ConnectIntroductionRequest;
import com.eldanix.repository.ConnectIntroductionRequestRepository;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tracks consent for introductions between subjects: an introduction only allows
 * communication once <b>both</b> sides want it.
 *
 * <p>{@link #express} starts an introduction (A_INTERESTED); once the other side answers
 * yes, the introduction is MUTUAL. A declined or withdrawn introduction stays on record
 * with who decided and when.
 *
 * <p>{@link #canCommunicate} reports whether a pair has a mutual introduction — this service
 * owns the consent state, not the messaging.
 */
@Service
public class IntroductionConsentService {

    private final ConnectIntroductionRequestRepository repository;

    public IntroductionConsentService(ConnectIntroductionRequestRepository repository) {
        this.repository = repository;
    }

    /**
     * A interested in B. Re-expressing interest on an existing request returns it unchanged; if B had
     * already expressed interest first, this completes the mutual pair and marks it MUTUAL.
     */
    @Transactional
    public ConnectIntroductionRequest express(
            UUID workspaceId,
            String fromType, UUID fromId,
            String toType, UUID toId,
            UUID initiatedByUserId, String grounds) {
        // Rejected only when both ids match, are non-null and the types match; the same id under a
        // different subject type is allowed.
        if (Objects.equals(fromId, toId) && fromId != null && Objects.equals(fromType, toType)) {
            throw new IllegalArgumentException("cannot introduce a subject to itself");
        }

        // The lookup ignores direction, so a reply from the other side finds the original row
        // instead of creating a second one for the pair.
        Optional<ConnectIntroductionRequest> existing = between(workspaceId, fromId, toId);
        if (existing.isPresent()) {
            ConnectIntroductionRequest req = existing.get();
            switch (req.getStatus()) {
                case "MUTUAL":
                    return req; // already connected — nothing to do
                case "A_INTERESTED":
                    // The other party was the declarer: this call completes the pair.
                    if (toId.equals(req.getFromSubjectId()) && fromId.equals(req.getToSubjectId())) {
                        // The replying side's user is recorded as the decider.
                        return markMutual(req, initiatedByUserId);
                    }
                    return req; // same direction, still waiting
                // DECLINED and WITHDRAWN are never reopened here; a new introduction between the
                // same pair cannot be started through express.
                default:
                    // Terminal (declined/withdrawn): the existing outcome is returned as is.
                    return req;
            }
        }

        Date now = new Date();
        ConnectIntroductionRequest req = new ConnectIntroductionRequest();
        req.setId(UUID.randomUUID());
        req.setWorkspaceId(workspaceId);
        req.setFromSubjectType(fromType);
        req.setFromSubjectId(fromId);
        req.setToSubjectType(toType);
        req.setToSubjectId(toId);
        // New rows always start here; respond and withdraw act only on this status.
        req.setStatus("A_INTERESTED");
        req.setGrounds(grounds);
        req.setInitiatedByUserId(initiatedByUserId);
        req.setCreatedAt(now);
        req.setUpdatedAt(now);
        return repository.save(req);
    }

    /** B's answer to A's introduction. {@code accept=false} declines it. */
    @Transactional
    public ConnectIntroductionRequest respond(UUID requestId, UUID respondingUserId, boolean accept) {
        ConnectIntroductionRequest req = load(requestId);
        // Any second answer throws, so MUTUAL, DECLINED and WITHDRAWN are final states.
        if (!"A_INTERESTED".equals(req.getStatus())) {
            throw new IllegalStateException("introduction is not awaiting a response: " + req.getStatus());
        }
        if (accept) {
            return markMutual(req, respondingUserId);
        }
        Date now = new Date();
        req.setStatus("DECLINED");
        req.setDecidedByUserId(respondingUserId);
        req.setRespondedAt(now);
        req.setUpdatedAt(now);
        return repository.save(req);
    }

    /** Takes an introduction back before it is answered. */
    @Transactional
    public ConnectIntroductionRequest withdraw(UUID requestId, UUID byUserId) {
        ConnectIntroductionRequest req = load(requestId);
        if (!"A_INTERESTED".equals(req.getStatus())) {
            throw new IllegalStateException("introduction cannot be withdrawn: " + req.getStatus());
        }
        Date now = new Date();
        req.setStatus("WITHDRAWN");
        req.setDecidedByUserId(byUserId);
        req.setRespondedAt(now);
        req.setUpdatedAt(now);
        return repository.save(req);
    }

    /** True only once the pair has completed a mutual introduction in this workspace. */
    @Transactional(readOnly = true)
    public boolean canCommunicate(UUID workspaceId, UUID subjectA, UUID subjectB) {
        // No row for the pair, or any status other than MUTUAL, yields false.
        return between(workspaceId, subjectA, subjectB)
                .map(r -> "MUTUAL".equals(r.getStatus()))
                .orElse(false);
    }

    /** The introduction request with the given id, if it exists. */
    @Transactional(readOnly = true)
    public Optional<ConnectIntroductionRequest> find(UUID requestId) {
        return repository.findById(requestId);
    }

    /** Introductions awaiting {@code subjectId}'s answer — the consent inbox. */
    @Transactional(readOnly = true)
    public List<ConnectIntroductionRequest> pendingFor(UUID workspaceId, UUID subjectId) {
        // Only rows where the subject is the receiving side; introductions the subject sent are
        // not listed.
        return repository.findByWorkspaceIdAndToSubjectIdAndStatus(
                workspaceId, subjectId, "A_INTERESTED");
    }

    /**
     * Same bookkeeping as decline and withdraw: decider, response time and update time; createdAt
     * is kept.
     */
    private ConnectIntroductionRequest markMutual(ConnectIntroductionRequest req, UUID byUserId) {
        Date now = new Date();
        req.setStatus("MUTUAL");
        req.setDecidedByUserId(byUserId);
        req.setRespondedAt(now);
        req.setUpdatedAt(now);
        return repository.save(req);
    }

    /** Direction-agnostic pair lookup within a workspace. */
    private Optional<ConnectIntroductionRequest> between(UUID workspaceId, UUID subjectA, UUID subjectB) {
        // Fetches every row touching subjectA in the workspace as either side, then filters for B.
        // If several match, the repository's order decides which is returned.
        for (ConnectIntroductionRequest req : repository
                .findByWorkspaceIdAndFromSubjectIdOrWorkspaceIdAndToSubjectId(
                        workspaceId, subjectA, workspaceId, subjectA)) {
            boolean touchesB = subjectB.equals(req.getFromSubjectId())
                    || subjectB.equals(req.getToSubjectId());
            if (touchesB) {
                return Optional.of(req);
            }
        }
        return Optional.empty();
    }

    private ConnectIntroductionRequest load(UUID requestId) {
        // A missing id raises IllegalArgumentException, distinct from the IllegalStateException
        // used for a wrong status.
        return repository.findById(requestId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "introduction request not found: " + requestId));
    }
}
