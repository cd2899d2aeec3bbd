package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.GroupMembershipSource;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sync in-service del roster dei gruppi workspace, con contratti d'errore
 * machine-readable.
 *
 * <p>{@link LiveKitRoom#isWorkspaceRosterEnabled()} abilita una GROUP room a riallinearsi
 * con {@code workspace_memberships}. Ogni add/remove workspace crea o rimuove solo righe
 * {@link GroupMembershipSource#WORKSPACE_SYNC}; i manual restano intatti. Se il flag viene
 * spento, i WORKSPACE_SYNC vengono promossi a MANUAL senza delete (le membership restano).
 *
 * <p>I gruppi vivono in {@code livekit_rooms} con type=GROUP. Sui member aggiunti/rimossi
 * si applica il LegacyChannelAclMirror.
 */
@Service
public class WorkspaceGroupRosterService {

    public enum ContractError {
        GROUP_WORKSPACE_REQUIRED,
        GROUP_WORKSPACE_ROSTER_MEMBER_REQUIRED
    }

    /**
     * groups counts only reconciled groups; added and removed are summed across them.
     */
    public record SyncStats(int groups, int added, int removed, int manualized) {}

    public static final class WorkspaceRosterContractException extends RuntimeException {
        private final ContractError code;

        public WorkspaceRosterContractException(ContractError code) {
            // The exception message equals the machine code.
            super(code.name());
            this.code = code;
        }

        public String machineCode() {
            return code.name();
        }
    }

    private final LiveKitRoomRepository roomRepository;
    private final GroupMemberRepository memberRepository;
    private final UserWorkspaceMembershipRepository workspaceMembershipRepository;
    private final LegacyChannelAclMirror legacyChannelAclMirror;
    private final LoggingService loggingService;

    public WorkspaceGroupRosterService(
            LiveKitRoomRepository roomRepository,
            GroupMemberRepository memberRepository,
            UserWorkspaceMembershipRepository workspaceMembershipRepository,
            LegacyChannelAclMirror legacyChannelAclMirror,
            LoggingService loggingService) {
        this.roomRepository = roomRepository;
        this.memberRepository = memberRepository;
        this.workspaceMembershipRepository = workspaceMembershipRepository;
        this.legacyChannelAclMirror = legacyChannelAclMirror;
        this.loggingService = loggingService;
    }

    /**
     * Riallinea tutti i gruppi con sync attivo del workspace. Le righe di gruppo sono lockate
     * (SELECT ... FOR UPDATE) prima del riallineamento.
     *
     * <p>@param activeUserIds id iscritti (non eliminati) al workspace target. Frammenti null
     *                      ignorati difensivamente.
     * <p>@return riepilogo dei cambiamenti per run.
     */
    @Transactional
    public SyncStats syncWorkspace(UUID workspaceId, Collection<UUID> activeUserIds) {
        if (workspaceId == null) return new SyncStats(0, 0, 0, 0);
        // A null or empty id set removes every WORKSPACE_SYNC row in each eligible group, since
        // nothing is active; MANUAL rows and the creator's row survive.
        final Set<UUID> active = sanitize(activeUserIds);
        int groups = 0;
        int added = 0;
        int removed = 0;
        List<LiveKitRoom> candidates = roomRepository.findByWorkspaceIdAndWorkspaceRosterEnabledTrueAndDeletedFalse(workspaceId);
        for (LiveKitRoom group : candidates) {
            // The candidate list is read without a lock, so eligibility is checked again on the
            // locked row. A group that was deleted or had sync turned off in between is skipped
            // and not counted.
            LiveKitRoom locked = roomRepository.findByIdForUpdate(group.getId()).orElse(null);
            if (!eligible(locked)) continue;
            RoomSyncStats s = reconcileRoom(locked, active);
            groups++;
            added += s.added();
            removed += s.removed();
        }
        if (added > 0 || removed > 0) {
            loggingService.logInfo("[WORKSPACE_GROUP_ROSTER] workspace=" + workspaceId
                    + " groups=" + groups + " added=" + added + " removed=" + removed);
        }
        // manualized is always 0 here; only disabling through setEnabled reports it.
        return new SyncStats(groups, added, removed, 0);
    }

    /**
     * Overload: read di workspace_memberships filtrato su !deleted; frammenti deleted/cancellati
     * vengono ignorati.
     */
    @Transactional
    public SyncStats syncWorkspace(UUID workspaceId) {
        if (workspaceId == null) return new SyncStats(0, 0, 0, 0);
        // Null user ids are dropped before sync, so they can never match a member row.
        Set<UUID> active = workspaceMembershipRepository
                .findByWorkspaceIdAndDeletedFalse(workspaceId)
                .stream()
                .map(UserWorkspaceMembership::getUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(HashSet::new));
        return syncWorkspace(workspaceId, active);
    }

    /**
     * Workspace che contengono almeno un gruppo con sync roster attivo.
     */
    @Transactional(readOnly = true)
    public List<UUID> workspacesWithEnabledGroups() {
        return roomRepository.findWorkspaceIdsWithRosterSyncEnabled();
    }

    /**
     * Toggle esplicito: enabled=true ➝ subito sync. enabled=false ➝ i WORKSPACE_SYNC
     * vengono promossi a MANUAL. Non tocca i MANUAL. Room assenti, eliminate o non GROUP
     * restituiscono statistiche vuote.
     *
     * <p>@throws WorkspaceRosterContractException se si abilita un gruppo senza workspace_id.
     */
    @Transactional
    public SyncStats setEnabled(UUID roomId, boolean enabled) {
        LiveKitRoom locked = roomRepository.findByIdForUpdate(roomId).orElse(null);
        // A missing, deleted or non-GROUP room yields zero stats and no error, even when enabling.
        if (locked == null || locked.isDeleted() || locked.getType() != LiveKitRoomType.GROUP) {
            return new SyncStats(0, 0, 0, 0);
        }
        if (enabled) {
            // This check runs before any write, so the room row is left unchanged when the
            // exception is thrown.
            if (locked.getWorkspaceId() == null) {
                throw new WorkspaceRosterContractException(ContractError.GROUP_WORKSPACE_REQUIRED);
            }
            locked.setWorkspaceRosterEnabled(true);
            locked.setUpdatedAt(new Date());
            roomRepository.save(locked);
            // Sync immediato per riallineare il roster.
            Set<UUID> active = workspaceMembershipRepository
                    .findByWorkspaceIdAndDeletedFalse(locked.getWorkspaceId())
                    .stream()
                    .map(UserWorkspaceMembership::getUserId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(HashSet::new));
            // Enabling an already enabled group simply re-syncs it and still reports groups=1.
            RoomSyncStats s = reconcileRoom(locked, active);
            return new SyncStats(1, s.added(), s.removed(), 0);
        } else {
            int manualized = 0;
            // Rows are promoted before the flag is cleared and are never deleted. Example: 3
            // synced rows gives manualized=3. After re-enabling, those 3 are MANUAL and are never
            // removed by sync.
            List<GroupMember> synced = memberRepository.findByRoomIdAndMembershipSource(roomId, GroupMembershipSource.WORKSPACE_SYNC);
            for (GroupMember m : synced) {
                m.setMembershipSource(GroupMembershipSource.MANUAL);
                memberRepository.save(m);
                manualized++;
            }
            locked.setWorkspaceRosterEnabled(false);
            locked.setUpdatedAt(new Date());
            roomRepository.save(locked);
            return new SyncStats(1, 0, 0, manualized);
        }
    }

    /**
     * Controllo sull'add a un gruppo con sync roster attivo: l'id candidato DEVE essere
     * membro del workspace.
     *
     * <p>Policy:
     *   • Gruppi non idonei (sync spento, eliminati, non GROUP o senza workspace_id) o
     *     candidato null ➝ false.
     *   • Gruppi con sync attivo ➝ true se il candidato ha una riga
     *     {@code user_workspace_memberships} {@code (!deleted)} relativa a
     *     {@code room.getWorkspaceId()}.
     */
    @Transactional(readOnly = true)
    public boolean isRequiredWorkspaceMember(LiveKitRoom room, UUID userId) {
        // A true result needs an eligible room and a non-deleted membership in its workspace. Any
        // ineligible room yields false.
        if (!eligible(room) || userId == null) return false;
        return workspaceMembershipRepository.existsByUserIdAndWorkspaceIdAndDeletedFalse(userId, room.getWorkspaceId());
    }

    private RoomSyncStats reconcileRoom(LiveKitRoom group, Set<UUID> active) {
        Map<UUID, GroupMember> existing = new HashMap<>();
        for (GroupMember gm : memberRepository.findByRoomId(group.getId())) {
            // Rows with a null user are ignored and never removed. With duplicate rows for one
            // user only the first is kept, so later duplicates are never candidates for removal.
            if (gm.getUserId() != null) existing.putIfAbsent(gm.getUserId(), gm);
        }
        int added = 0, removed = 0;
        Date now = new Date();
        // ADD: ciclo sui membri workspace non ancora presenti nel gruppo.
        for (UUID uid : active) {
            // Any existing row, MANUAL or synced, blocks the add, so a manual member is never
            // converted to WORKSPACE_SYNC.
            if (existing.containsKey(uid)) continue;
            // Il creatore entra come OWNER MANUAL; gli altri come MEMBER WORKSPACE_SYNC.
            boolean isCreator = uid.equals(group.getCreatedBy());
            GroupMember nu = GroupMember.builder()
                    .id(UUID.randomUUID())
                    .roomId(group.getId())
                    .userId(uid)
                    .role(isCreator ? GroupMemberRole.OWNER : GroupMemberRole.MEMBER)
                    .membershipSource(isCreator ? GroupMembershipSource.MANUAL : GroupMembershipSource.WORKSPACE_SYNC)
                    .addedBy(null)
                    .joinedAt(now)
                    .build();
            memberRepository.save(nu);
            legacyChannelAclMirror.memberGranted(group.getId(), uid, nu.getRole(), group.getCreatedBy());
            added++;
        }
        // REMOVE: i sync rimasti senza il workspace. I MANUAL restano intatti.
        List<GroupMember> stale = new ArrayList<>();
        for (GroupMember gm : existing.values()) {
            if (gm.getMembershipSource() != GroupMembershipSource.WORKSPACE_SYNC) continue;
            if (!active.contains(gm.getUserId())) stale.add(gm);
        }
        for (GroupMember gm : stale) {
            memberRepository.delete(gm);
            legacyChannelAclMirror.memberRevoked(group.getId(), gm.getUserId(), null);
            removed++;
        }
        // The group is saved only when something changed, so a no-op run leaves updatedAt
        // untouched.
        if (added > 0 || removed > 0) {
            group.setUpdatedAt(now);
            roomRepository.save(group);
        }
        return new RoomSyncStats(added, removed);
    }

    /**
     * Eligibility means all of: present, not deleted, GROUP type, sync flag on, and a workspace id
     * set.
     */
    private static boolean eligible(LiveKitRoom room) {
        return room != null
                && !room.isDeleted()
                && room.getType() == LiveKitRoomType.GROUP
                && room.isWorkspaceRosterEnabled()
                && room.getWorkspaceId() != null;
    }

    private static Set<UUID> sanitize(Collection<UUID> ids) {
        Set<UUID> out = new HashSet<>();
        if (ids == null) return out;
        ids.stream().filter(Objects::nonNull).forEach(out::add);
        return out;
    }

    private record RoomSyncStats(int added, int removed) {}
}
