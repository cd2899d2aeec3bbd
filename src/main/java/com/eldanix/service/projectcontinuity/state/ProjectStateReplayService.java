/*
 * Rebuilds a project's state from its event journal, checks it against the newest stored snapshot
 * and the live item and relation tables, and saves new snapshot versions. replay is the shared
 * first step: it fetches events in sequence order, folds them into items and relations, reduces
 * them to a document and hashes that document. verify passes the live tables through the same
 * reducer and compares plain hash strings. Only writeSnapshot saves anything.
 */
package com.eldanix.service.projectcontinuity.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.projectcontinuity.ProjectStateEvent;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateSnapshot;
import com.eldanix.repository.projectcontinuity.ProjectStateEventRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateItemRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateRelationRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateSnapshotRepository;
import com.eldanix.service.projectcontinuity.ProjectStateReducer;
import com.eldanix.service.projectcontinuity.ProjectStateSnapshotDocument;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Из журнала — в состояние. Читает события проекта по возрастанию {@code sequenceNo}, сворачивает
 * их и собирает через {@link ProjectStateReducer}. Сверка ловит случаи, когда кто-то пишет в таблицы
 * состояния минуя журнал и снимок перестаёт выводиться из событий; сама она ничего не правит.
 * Плюс запись снимка с хешем {@link ProjectStateHash}.
 */
@RequiredArgsConstructor
@Slf4j
@Service
public class ProjectStateReplayService {

    /**
     * Status set on each new snapshot by writeSnapshot.
     */
    public static final String STATUS_CURRENT = "CURRENT";

    private final ProjectStateEventRepository eventRepository;
    private final ProjectStateSnapshotRepository snapshotRepository;
    private final ProjectStateItemRepository itemRepository;
    private final ProjectStateRelationRepository relationRepository;

    private final ProjectStateReducer reducer;
    private final ObjectMapper objectMapper;

    /** Что восстановилось из журнала. */
    public record Replayed(
            ProjectStateSnapshotDocument document, String hash,
            long lastSequenceNo, int eventsApplied, int eventsIgnored) {
    }

    /** Итог сверки. */
    public record Divergence(
            UUID projectId, boolean snapshotMatchesEvents, boolean storedStateMatchesEvents,
            String replayedHash, String snapshotHash, String storedStateHash,
            long replayedSequenceNo, Long snapshotSequenceNo, String note) {
    }

    /** Читает журнал и сворачивает его в состояние. Ничего не пишет, ничего не меняет. */
    public Replayed replay(UUID projectId) {
        // The fold receives events in this order, so an event later in the list is applied after
        // the earlier ones.
        List<ProjectStateEvent> events = eventRepository
                .findByProjectIdOrderBySequenceNoAsc(projectId);

        // The applied and ignored counters pass straight into Replayed with no further checks.
        ProjectStateFold.Folded folded = ProjectStateFold.fold(objectMapper, projectId, events);

        ProjectStateSnapshotDocument document = reducer.reduce(
                projectId, folded.lastSequenceNo(), folded.items(), folded.relations(),
                folded.lastEffectiveAt());

        // The hash comes from the reduced document, which is the same kind of input verify hashes
        // for the live tables, so the two strings can be compared directly.
        return new Replayed(document, ProjectStateHash.of(document),
                folded.lastSequenceNo(), folded.applied(), folded.ignored());
    }

    /** Сверить восстановленное состояние с последним снимком и с живыми таблицами. Не правит ничего. */
    public Divergence verify(UUID projectId) {
        Replayed replayed = replay(projectId);

        // Only the snapshot with the highest versionNo is compared, and a missing one becomes null
        // rather than an error.
        ProjectStateSnapshot stored =
                snapshotRepository.findFirstByProjectIdOrderByVersionNoDesc(projectId).orElse(null);

        // The live document is reduced with the replayed lastSequenceNo, so both sides give the
        // reducer the same sequence number.
        String liveHash = ProjectStateHash.of(liveDocument(projectId, replayed.lastSequenceNo()));

        // A missing snapshot counts as a mismatch, and because equals is called on the replayed
        // hash, a null stored hash also gives false instead of an exception.
        boolean snapshotMatches = stored != null && replayed.hash().equals(stored.getSnapshotHash());
        boolean liveMatches = replayed.hash().equals(liveHash);

        // Branch order decides the note: a missing snapshot wins even when the tables match, and
        // the double mismatch is tested before the single ones. Example: the snapshot hash is
        // equal and the live hash differs, so the note says the tables were written outside the
        // history.
        String note;
        if (stored == null) {
            note = "Снимок ещё не снимали: сверять не с чем.";
        } else if (!snapshotMatches && !liveMatches) {
            note = "Состояние меняли в обход событий: ни снимок, ни таблицы из истории не выводятся.";
        } else if (!liveMatches) {
            note = "Таблицы состояния не выводятся из событий: кто-то писал мимо истории.";
        } else if (!snapshotMatches) {
            note = "Снимок отстал от событий — его нужно пересобрать.";
        } else {
            note = "История, снимок и таблицы состояния сходятся.";
        }

        // With no snapshot, the snapshot hash and the boxed snapshotSequenceNo are both null.
        return new Divergence(projectId, snapshotMatches, liveMatches,
                replayed.hash(), stored == null ? null : stored.getSnapshotHash(), liveHash,
                replayed.lastSequenceNo(), stored == null ? null : stored.getLastSequenceNo(), note);
    }

    /** Сохранить снимок следующей версией. */
    @Transactional
    public ProjectStateSnapshot writeSnapshot(UUID projectId, UUID workspaceId) {
        Replayed replayed = replay(projectId);
        ProjectStateSnapshot previous =
                snapshotRepository.findFirstByProjectIdOrderByVersionNoDesc(projectId).orElse(null);

        Date now = new Date();
        ProjectStateSnapshot snapshot = new ProjectStateSnapshot();
        snapshot.setId(UUID.randomUUID());
        snapshot.setProjectId(projectId);
        snapshot.setWorkspaceId(workspaceId);
        // The version is one above the newest: no previous snapshot or a null versionNo gives 1,
        // and a previous version 4 gives 5.
        snapshot.setVersionNo(previous == null || previous.getVersionNo() == null
                ? 1L : previous.getVersionNo() + 1L);
        snapshot.setLastSequenceNo(replayed.lastSequenceNo());
        snapshot.setAsOf(now);
        // If serialization fails, toJson throws and no snapshot is saved; the hash below comes
        // from the replayed document.
        snapshot.setSnapshotJson(toJson(replayed.document()));
        snapshot.setSnapshotHash(replayed.hash());
        snapshot.setStatus(STATUS_CURRENT);
        snapshot.setCreatedAt(now);
        snapshot.setUpdatedAt(now);
        return snapshotRepository.save(snapshot);
    }

    /** Состояние из живых таблиц — для сверки с тем, что даёт свёртка журнала. */
    private ProjectStateSnapshotDocument liveDocument(UUID projectId, long version) {
        // Items are read one lifecycle at a time. A failed read is logged and skipped, so the
        // document lacks those items and verify reports a mismatch instead of throwing.
        List<ProjectStateItem> items = new ArrayList<>();
        for (String lifecycle : lifecycles()) {
            try {
                items.addAll(itemRepository.findByProjectIdAndLifecycleStatus(projectId, lifecycle));
            } catch (Exception e) {
                log.warn("Состояние проекта не прочитано: {}", e.toString());
            }
        }
        // Relations are read outside the try block, so a failure there propagates to verify.
        // Instant.EPOCH goes where replay passes the fold's last effective time.
        return reducer.reduce(projectId, version, items,
                relationRepository.findByProjectId(projectId), Instant.EPOCH);
    }

    /**
     * Items in any lifecycle missing from this list are never read into the live state.
     */
    private static String[] lifecycles() {
        return new String[] {
                ProjectStateLifecycle.ACTIVE.name(),
                ProjectStateLifecycle.BLOCKED.name(),
                ProjectStateLifecycle.RESOLVED.name(),
                ProjectStateLifecycle.COMPLETED.name()
        };
    }

    /**
     * Jackson's checked exception is wrapped in an unchecked IllegalStateException, which by
     * Spring's default rules rolls back the writeSnapshot transaction.
     */
    private String toJson(ProjectStateSnapshotDocument document) {
        try {
            return objectMapper.writeValueAsString(document);
        } catch (Exception e) {
            log.warn("Снимок не сериализован: {}", e.toString());
            throw new IllegalStateException("Снимок не сериализован", e);
        }
    }
}
