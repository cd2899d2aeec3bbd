/*
 * Reads a project's stored rows, runs items and relations through the reducer to get the current
 * state, and adds details found only on the rows to build one projection source for the assembler.
 * When called through project, every query runs inside one read-only transaction: items,
 * relations, latest snapshot version, evidence quotes, proposed deltas with their change items,
 * and confirmed meeting links. Fact order follows the reducer's groups, from decisions to gaps,
 * and the assembler's lists keep that order. A digest over the gathered content is computed before
 * the source is built, and the assembly time is stamped separately.
 */
package com.eldanix.service.projectcontinuity.projection;

import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.model.projectcontinuity.ProjectStateDelta;
import com.eldanix.model.projectcontinuity.ProjectStateDeltaItem;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateItemEvidence;
import com.eldanix.model.projectcontinuity.ProjectStateRelation;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateDeltaRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemEvidenceRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateRelationRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateSnapshotRepository;
import com.eldanix.service.projectcontinuity.ProjectStateReducer;
import com.eldanix.service.projectcontinuity.ProjectStateSnapshotDocument;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point of projection: gathers the facts, reduces them through the oracle
 * the snapshot itself uses, and assembles the projections.
 *
 * <p>Reading is side-effect free. Gathering never repairs a fact: a contradictory
 * set stays contradictory in the projection, flagged rather than resolved.
 *
 * <p>The reducer is the snapshot's own {@link ProjectStateReducer}.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ContinuityProjectionService {

    /** Most quotes attached to one item. */
    private static final int QUOTES_PER_ITEM = 2;

    private final ProjectStateItemRepository itemRepository;
    private final ProjectStateRelationRepository relationRepository;
    private final ProjectStateDeltaRepository deltaRepository;
    private final ProjectStateDeltaItemRepository deltaItemRepository;
    private final ProjectStateItemEvidenceRepository evidenceRepository;
    private final ProjectStateSnapshotRepository snapshotRepository;
    private final MeetingProjectLinkRepository linkRepository;
    /**
     * Turns items and relations into the snapshot document whose entries become the facts.
     */
    private final ProjectStateReducer reducer;
    private final ContinuityProjectionAssembler assembler;

    @Transactional(readOnly = true)
    public ContinuityProjections project(UUID projectId) {
        // The read-only transaction covers every repository call that load makes.
        return assembler.project(load(projectId));
    }

    /* ─────────────────────── loading ─────────────────────── */

    ContinuityProjectionSource load(UUID projectId) {
        // Items and relations are the reducer's only inputs; evidence, deltas and links are read
        // separately below.
        List<ProjectStateItem> items = itemRepository.findByProjectId(projectId);
        List<ProjectStateRelation> relations = relationRepository.findByProjectId(projectId);

        // Version of the latest stored snapshot; 0 when there is none.
        long version = snapshotRepository.findFirstByProjectIdOrderByCreatedAtDesc(projectId)
                .map(snapshot -> snapshot.getVersionNo() == null
                        ? 0L : snapshot.getVersionNo().longValue())
                .orElse(0L);
        // Reduces at the stored snapshot's version, so a project with no snapshot is reduced at
        // version 0.
        ProjectStateSnapshotDocument snapshot =
                reducer.reduce(projectId, version, items, relations);

        // Indexes rows by id for enrichment. Null rows and rows without an id are skipped, and a
        // repeated id keeps the last row.
        Map<UUID, ProjectStateItem> byId = new LinkedHashMap<>();
        for (ProjectStateItem item : items) {
            if (item != null && item.getId() != null) {
                byId.put(item.getId(), item);
            }
        }

        // A single query fetches the quotes for all indexed items.
        Map<UUID, List<String>> quotes = quotesFor(new ArrayList<>(byId.keySet()));

        List<ContinuityProjectionSource.Fact> facts = new ArrayList<>();
        // Group order sets the order of the facts, and with it the order the assembler's per-kind
        // lists and brief passes see them.
        for (List<ProjectStateSnapshotDocument.StateEntry> group : List.of(
                snapshot.decisions(), snapshot.constraints(), snapshot.principles(),
                snapshot.openQuestions(), snapshot.risks(), snapshot.activeActions(),
                snapshot.requirements(), snapshot.plans(), snapshot.dependencies(),
                snapshot.observedResults(), snapshot.gaps())) {
            for (ProjectStateSnapshotDocument.StateEntry entry : group) {
                // Entries with no matching row still become facts, with owner, due text and
                // importance left null.
                facts.add(fact(entry, byId.get(entry.id()), quotes));
            }
        }

        List<ContinuityProjectionSource.Conflict> conflicts = new ArrayList<>();
        // Both sides of a conflict are built from the reducer's entries like any other fact, so
        // they carry the same quotes and row details.
        for (ProjectStateSnapshotDocument.Conflict conflict : snapshot.conflicts()) {
            conflicts.add(new ContinuityProjectionSource.Conflict(
                    fact(conflict.one(), byId.get(conflict.one().id()), quotes),
                    fact(conflict.other(), byId.get(conflict.other().id()), quotes)));
        }

        List<ContinuityProjectionSource.PendingChange> pending = pendingChanges(projectId);
        List<ContinuityProjectionSource.MeetingTrace> meetings = meetings(projectId);

        // The assembly time is not passed to the digest.
        String digest = ContinuityProjectionSource.digestOf(
                projectId, version, facts, conflicts, pending, meetings);

        // The assembly time is the current instant in ISO-8601 form, so two loads of unchanged
        // data differ in this field.
        return new ContinuityProjectionSource(
                projectId,
                version,
                Instant.now().toString(),
                digest,
                List.copyOf(facts),
                List.copyOf(conflicts),
                List.copyOf(pending),
                List.copyOf(meetings),
                version == 0L ? "состояние ни разу не сводилось в снимок" : null);
    }

    /** The snapshot entry (truth) enriched with what the source row adds (people, dates). */
    private static ContinuityProjectionSource.Fact fact(
            ProjectStateSnapshotDocument.StateEntry entry,
            ProjectStateItem item,
            Map<UUID, List<String>> quotes) {
        // Kind, text, lifecycle, review status and provenance come from the snapshot entry; owner,
        // due text and importance come from the row. A fact with no quotes gets an empty list.
        return new ContinuityProjectionSource.Fact(
                entry.id(),
                entry.kind(),
                entry.text(),
                entry.lifecycle(),
                ContinuityProvenance.fromLabel(entry.provenance()),
                entry.reviewStatus(),
                item == null ? null : item.getOwnerText(),
                item == null ? null : item.getOwnerUserId(),
                item == null ? null : item.getDueText(),
                item == null ? null : item.getImportance(),
                quotes.getOrDefault(entry.id(), List.of()));
    }

    private Map<UUID, List<String>> quotesFor(List<UUID> itemIds) {
        Map<UUID, List<String>> quotes = new LinkedHashMap<>();
        // With no ids, the query is skipped and an empty map is returned.
        if (itemIds.isEmpty()) {
            return quotes;
        }
        // A failure here fails the projection: the query shares the read-only transaction, which
        // cannot commit after it, so the failure is passed on with its own cause.
        try {
            // Keeps the first two non-blank quotes per item, in the order the repository returns
            // them. Later quotes are dropped, and evidence with no item id or with a blank quote
            // is ignored.
            for (ProjectStateItemEvidence evidence : evidenceRepository.findByStateItemIdIn(itemIds)) {
                if (evidence.getStateItemId() == null
                        || evidence.getQuote() == null || evidence.getQuote().isBlank()) {
                    continue;
                }
                List<String> forItem = quotes.computeIfAbsent(
                        evidence.getStateItemId(), key -> new ArrayList<>());
                if (forItem.size() < QUOTES_PER_ITEM) {
                    forItem.add(evidence.getQuote());
                }
            }
        } catch (Exception e) {
            // Logs only the exception type and message, no quote text.
            log.warn("Не смог прочитать цитаты состояния. тип={} причина={}",
                    e.getClass().getSimpleName(), e.getMessage());
            throw e;
        }
        return quotes;
    }

    private List<ContinuityProjectionSource.PendingChange> pendingChanges(UUID projectId) {
        List<ContinuityProjectionSource.PendingChange> out = new ArrayList<>();
        for (ProjectStateDelta delta
                : deltaRepository.findByProjectIdOrderByCreatedAtDesc(projectId)) {
            if (!"PROPOSED".equals(delta.getStatus())) {
                continue;
            }
            List<ContinuityProjectionSource.PendingChange.Change> changes = new ArrayList<>();
            for (ProjectStateDeltaItem item : deltaItemRepository.findByDeltaId(delta.getId())) {
                changes.add(new ContinuityProjectionSource.PendingChange.Change(
                        item.getId(),
                        item.getOperation(),
                        item.getItemKind(),
                        item.getBeforeText(),
                        item.getAfterText(),
                        item.getReason(),
                        ContinuityProvenance.fromLabel(item.getSourceLabel())));
            }
            out.add(new ContinuityProjectionSource.PendingChange(
                    delta.getId(),
                    delta.getVideoId(),
                    delta.getContributionSummary(),
                    List.copyOf(changes)));
        }
        // Returns a mutable list; load copies it before putting it into the source.
        return out;
    }

    private List<ContinuityProjectionSource.MeetingTrace> meetings(UUID projectId) {
        List<ContinuityProjectionSource.MeetingTrace> out = new ArrayList<>();
        // Only links with CONFIRMED status become meeting traces; links with any other status
        // never reach the views.
        for (MeetingProjectLink link : linkRepository.findByProjectIdAndLinkStatus(
                projectId, MeetingProjectLinkStatus.CONFIRMED.name())) {
            out.add(new ContinuityProjectionSource.MeetingTrace(
                    link.getVideoId(),
                    link.getPrimaryRole(),
                    link.getStrength(),
                    link.getReason()));
        }
        return out;
    }
}
