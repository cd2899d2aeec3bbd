/*
 * Keeps a registry that maps a local line, either an activity thread or a project, to a network
 * name, and does so only while the federation flag is on. register first looks for an active
 * mapping and returns it through alreadyIdentified. Otherwise it derives a name for this node
 * through FederationRules, or accepts a remote name together with its home node, refuses any name
 * already active here, saves an ACTIVE NAME_ONLY record and copies the name and home node onto the
 * thread. unlink marks the active record UNLINKED and clears those copies from the thread. Both
 * methods return an Outcome, which carries only a skip reason when the layer is off.
 */
package com.eldanix.service.projectcontinuity.federation;

import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.ProjectFederationIdentity;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.repository.projectcontinuity.ProjectFederationIdentityRepository;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;
import com.eldanix.service.projectcontinuity.domain.FederationIdentityStatus;
import com.eldanix.service.projectcontinuity.domain.FederationOwnership;
import com.eldanix.service.projectcontinuity.domain.FederationShareMode;
import com.eldanix.service.projectcontinuity.domain.FederationSubjectKind;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Реестр сетевых имён линий.
 *
 * Своё имя узел считает сам; уже посчитанное снаружи имя принимается только вместе
 * с узлом-владельцем. Повтор по уже опознанной линии отдаёт записанное имя, а не
 * рождает второе. Включённость сетевого уровня проверяется во входных точках.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectFederationIdentityService {

    /** Причина пропуска, когда сетевой уровень выключен. */
    public static final String DISABLED = "сетевой уровень выключен";

    /**
     * The Lombok-generated constructor injects these dependencies; properties is read only for the
     * federation flag.
     */
    private final ProjectContinuityProperties properties;
    private final ProjectFederationIdentityRepository identities;
    private final ActivityProjectThreadRepository threads;
    private final NodeIdentityService nodeIdentity;

    /**
     * register and unlink check this flag first, but accessAnchor and mapping do not.
     */
    public boolean enabled() {
        return properties.isFederationEnabled();
    }

    /**
     * This node id becomes the home node of names the node derives itself, and it is compared with
     * a record's home node to decide ownership.
     */
    private String localNodeId() {
        return nodeIdentity.identity().getNodeId();
    }

    /**
     * Якорь доступа: для направления — его рабочее пространство, если оно есть,
     * иначе сам id.
     */
    public UUID accessAnchor(FederationSubjectKind kind, UUID subjectId) {
        // A thread is loaded first and throws NoSuchElementException if missing. A thread with a
        // null workspace yields subjectId itself. Other kinds return subjectId without any lookup.
        if (kind == FederationSubjectKind.ACTIVITY_THREAD) {
            ActivityProjectThread thread = thread(subjectId);
            return thread.getWorkspaceId() != null ? thread.getWorkspaceId() : subjectId;
        }
        return subjectId;
    }

    /** Текущее активное имя линии; реестр может быть пуст. */
    public Optional<ProjectFederationIdentity> mapping(FederationSubjectKind kind, UUID subjectId) {
        // Status is stored as the enum name, so only rows equal to "ACTIVE" match. UNLINKED rows
        // are invisible here, which lets an unlinked line be registered again.
        String active = FederationIdentityStatus.ACTIVE.name();
        return kind == FederationSubjectKind.ACTIVITY_THREAD
                ? identities.findFirstByLocalThreadIdAndStatus(subjectId, active)
                : identities.findFirstByLocalProjectIdAndStatus(subjectId, active);
    }

    /**
     * Раздать (или принять) сетевое имя.
     *
     * @param remoteNetworkId уже посчитанное снаружи имя;
     *                        null — раздаём своё, имя посчитаем сами
     * @param remoteHomeNodeId узел-владелец чужого имени; обязателен, если передано
     *                        remoteNetworkId
     */
    @Transactional
    public Outcome register(UUID actorId, FederationSubjectKind kind, UUID subjectId,
                            String remoteNetworkId, String remoteHomeNodeId) {
        // Returning before any lookup means a missing thread raises no error while the layer is
        // off.
        if (!enabled()) {
            return Outcome.disabled();
        }
        // For a thread this loads it, so a missing thread fails before anything is written;
        // projects get a null workspace.
        UUID workspaceId = workspaceOf(kind, subjectId);
        String localNodeId = localNodeId();
        // A blank remote name counts as absent, so the node then derives its own name.
        String wantedNetworkId = trimmed(remoteNetworkId);

        // An existing active mapping short-circuits the whole method: no record is written and
        // created is false.
        Optional<ProjectFederationIdentity> existing = mapping(kind, subjectId);
        if (existing.isPresent()) {
            return alreadyIdentified(existing.get(), localNodeId, wantedNetworkId);
        }

        // Для своего имени владелец — наш узел; для чужого — узел из запроса,
        // без него имя принять нельзя.
        String homeNodeId;
        String networkId;
        // With no remote name, the home node is this node, and the name is prefix:node:16-hex
        // fingerprint of kind, node and id. The same inputs give the same name, so registering
        // again after an unlink reproduces it.
        if (wantedNetworkId == null) {
            homeNodeId = localNodeId;
            networkId = FederationRules.networkIdFor(kind, localNodeId, subjectId);
        } else {
            // The remote home node is read only when a remote name was given; otherwise it is
            // ignored.
            String remoteHome = trimmed(remoteHomeNodeId);
            if (remoteHome == null) {
                throw new IllegalArgumentException("для чужого сетевого имени нужен узел-владелец");
            }
            homeNodeId = remoteHome;
            networkId = wantedNetworkId;
        }
        // The check covers every active record with this name, whatever its kind.
        List<ProjectFederationIdentity> taken = identities.findByProjectNetworkIdAndStatus(
                networkId, FederationIdentityStatus.ACTIVE.name());
        if (!taken.isEmpty()) {
            // Одно активное сетевое имя — одна линия на узле.
            throw new IllegalStateException("это сетевое имя уже отображено на другую линию этого узла");
        }

        // A remote name whose home node equals this node still ends up as OWNER.
        FederationOwnership ownership = FederationRules.ownershipFor(homeNodeId, localNodeId);
        Date now = new Date();
        ProjectFederationIdentity identity = new ProjectFederationIdentity();
        // The record id is random and separate from the deterministic network name.
        identity.setId(UUID.randomUUID());
        identity.setSubjectKind(kind.name());
        // Only the column that matches the kind is filled, which is the one mapping queries.
        if (kind == FederationSubjectKind.ACTIVITY_THREAD) {
            identity.setLocalThreadId(subjectId);
        } else {
            identity.setLocalProjectId(subjectId);
        }
        identity.setWorkspaceId(workspaceId);
        identity.setProjectNetworkId(networkId);
        identity.setHomeNodeId(homeNodeId);
        identity.setLocalNodeId(localNodeId);
        identity.setOwnership(ownership.name());
        // Наружу только имя, без текста.
        identity.setShareMode(FederationShareMode.NAME_ONLY.name());
        identity.setStatus(FederationIdentityStatus.ACTIVE.name());
        identity.setCreatedBy(actorId);
        identity.setCreatedAt(now);
        identity.setUpdatedAt(now);
        // The save happens before the thread stamp inside one transaction, so a runtime exception
        // from either step rolls both back.
        identity = identities.save(identity);
        stampThread(kind, subjectId, networkId, homeNodeId);
        log.info("continuity: линия {} опознана как {} (владелец {}, у нас {})",
                subjectId, networkId, homeNodeId, ownership);
        // This is the only path that reports created as true.
        return outcome(identity, true);
    }

    /**
     * Имя по этой линии уже есть: отдаём его же.
     * Другое имя поверх записанного — отказ, а не тихий возврат.
     */
    private Outcome alreadyIdentified(ProjectFederationIdentity identity, String localNodeId,
                                      String wantedNetworkId) {
        // A null wanted name counts as agreeing with the recorded one.
        boolean sameName = wantedNetworkId == null
                || wantedNetworkId.equals(identity.getProjectNetworkId());
        if (!sameName) {
            throw new IllegalStateException("линия уже опознана как "
                    + identity.getProjectNetworkId());
        }
        // Без явного имени повтор разрешён только владельцу.
        if (wantedNetworkId == null && !FederationRules.mayRewrite(identity, localNodeId)) {
            // Example: a record with home node B seen on node A, called with no name, fails here.
            // Passing the recorded name instead returns it as a mirror.
            throw new IllegalStateException("линия принадлежит узлу "
                    + identity.getHomeNodeId() + ", здесь только отображение");
        }
        return outcome(identity, false);
    }

    /**
     * Снять сетевую привязку: запись помечается как UNLINKED, метки с линии снимаются.
     */
    @Transactional
    public Outcome unlink(UUID actorId, FederationSubjectKind kind, UUID subjectId) {
        if (!enabled()) {
            return Outcome.disabled();
        }
        // An already unlinked line has no active mapping and fails here with
        // NoSuchElementException.
        ProjectFederationIdentity identity = mapping(kind, subjectId)
                .orElseThrow(() -> new NoSuchElementException("у этой линии нет сетевой привязки"));
        // The row is kept, not deleted; changing its status frees the network name for the
        // uniqueness check in register.
        identity.setStatus(FederationIdentityStatus.UNLINKED.name());
        identity.setUnlinkedAt(new Date());
        identity.setUnlinkedBy(actorId);
        identity.setUpdatedAt(new Date());
        identity = identities.save(identity);
        // Passing nulls clears both copied fields on the thread.
        stampThread(kind, subjectId, null, null);
        return outcome(identity, false);
    }

    /** Реестр живёт отдельно, но имя и владельца дублируем на саму линию. */
    private void stampThread(FederationSubjectKind kind, UUID subjectId, String networkId, String homeNodeId) {
        if (kind != FederationSubjectKind.ACTIVITY_THREAD) {
            return;
        }
        // Unlike thread(), a missing thread is skipped silently here.
        threads.findById(subjectId).ifPresent(thread -> {
            thread.setNetworkId(networkId);
            thread.setHomeNodeId(homeNodeId);
            thread.setUpdatedAt(new Date());
            threads.save(thread);
        });
    }

    private UUID workspaceOf(FederationSubjectKind kind, UUID subjectId) {
        return kind == FederationSubjectKind.ACTIVITY_THREAD
                ? thread(subjectId).getWorkspaceId()
                : null;
    }

    private ActivityProjectThread thread(UUID subjectId) {
        return threads.findById(subjectId)
                .orElseThrow(() -> new NoSuchElementException("направление не найдено"));
    }

    /**
     * The stamped argument fills the created field; skippedBecause is null for every real
     * operation.
     */
    private static Outcome outcome(ProjectFederationIdentity identity, boolean stamped) {
        return new Outcome(identity.getId(), identity.getProjectNetworkId(),
                identity.getHomeNodeId(), identity.getOwnership(), identity.getStatus(),
                identity.getShareMode(), stamped, null);
    }

    /**
     * Returns null for null or blank input, otherwise the value with surrounding whitespace
     * removed.
     */
    private static String trimmed(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** Исход операции со связью; skippedBecause — причина, по которой операция пропущена. */
    public record Outcome(
            UUID identityId,
            String networkId,
            String homeNodeId,
            String ownership,
            String status,
            String shareMode,
            boolean created,
            String skippedBecause
    ) {
        /**
         * Every data field is null and created is false, so callers tell a skip apart by
         * skippedBecause.
         */
        public static Outcome disabled() {
            return new Outcome(null, null, null, null, null, null, false, DISABLED);
        }
    }
}
