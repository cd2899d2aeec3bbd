package com.eldanix.directory;

import com.eldanix.model.Group;
import com.eldanix.model.Role;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.repository.GroupRepository;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.RefreshTokenService;
import com.eldanix.security.TokenBlacklistService;
import com.eldanix.service.AccessManager;
import com.eldanix.service.WorkspaceMembershipSyncService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodic / on-demand pull from the configured {@link DirectoryClient}, plus a synchronous
 * single-user reconciliation used after each successful directory bind.
 *
 * Source of truth: the directory. A periodic sync REMOVES membership the source no longer
 * grants, but only ever touches groups it created itself — locally created Layers groups are
 * never left by a sync.
 */
@Service
public class DirectorySyncService {

    private static final Logger log = LoggerFactory.getLogger(DirectorySyncService.class);
    private final DirectoryProperties properties;
    private final DirectoryClient directory;
    private final UserRepository users;
    private final GroupRepository groups;
    private final PasswordEncoder passwords;
    /**
     * Each optional collaborator defaults to a supplier of null, so a service built without Spring
     * wiring still runs and simply skips the steps that need the collaborator.
     */
    private Supplier<RefreshTokenService> refreshTokens = () -> null;
    private Supplier<TokenBlacklistService> tokenBlacklist = () -> null;
    private Supplier<AccessManager> accessManager = () -> null;
    private Supplier<WorkspaceMembershipSyncService> membershipSync = () -> null;
    private Supplier<WorkspaceRepository> workspaces = () -> null;
    private Supplier<RoleRepository> roles = () -> null;
    private Supplier<DirectorySpaceCreator> spaceCreator = () -> null;

    public DirectorySyncService(DirectoryProperties properties, DirectoryClient directory, UserRepository users,
            GroupRepository groups, PasswordEncoder passwords) {
        this.properties = properties;
        this.directory = directory;
        this.users = users;
        this.groups = groups;
        this.passwords = passwords;
    }

    /**
     * Sessions, member mirrors and space rights are optional beans. Resolved per use so a
     * bean that arrives late (or a test double) is still picked up; a missing one simply
     * skips its step.
     */
    @Autowired
    void wireOptional(ObjectProvider<RefreshTokenService> refreshTokens,
            ObjectProvider<TokenBlacklistService> tokenBlacklist,
            ObjectProvider<AccessManager> accessManager,
            ObjectProvider<WorkspaceMembershipSyncService> membershipSync,
            ObjectProvider<WorkspaceRepository> workspaces,
            ObjectProvider<RoleRepository> roles) {
        // Method references call getIfAvailable on every use, so the bean is looked up each time
        // rather than captured once at wiring.
        this.refreshTokens = refreshTokens::getIfAvailable;
        this.tokenBlacklist = tokenBlacklist::getIfAvailable;
        this.accessManager = accessManager::getIfAvailable;
        this.membershipSync = membershipSync::getIfAvailable;
        this.workspaces = workspaces::getIfAvailable;
        this.roles = roles::getIfAvailable;
    }

    @Autowired
    void wireSpaceCreator(ObjectProvider<DirectorySpaceCreator> spaceCreator) {
        this.spaceCreator = spaceCreator::getIfAvailable;
    }

    /** Test seam: plug a chosen space creator. */
    void useSpaceCreator(DirectorySpaceCreator creator) {
        // A null creator is allowed here; creation then reports that nobody can own the space.
        this.spaceCreator = () -> creator;
    }

    /** Test seam: plug the optional collaborators. */
    void useCollaborators(RefreshTokenService refreshTokens, TokenBlacklistService tokenBlacklist,
            AccessManager accessManager, WorkspaceMembershipSyncService membershipSync,
            WorkspaceRepository workspaces, RoleRepository roles) {
        // Any argument may be null; the step that needs it is skipped.
        this.refreshTokens = () -> refreshTokens;
        this.tokenBlacklist = () -> tokenBlacklist;
        this.accessManager = () -> accessManager;
        this.membershipSync = () -> membershipSync;
        this.workspaces = () -> workspaces;
        this.roles = () -> roles;
    }

    /**
     * @param spaceRoles direct role grants applied/restored from the group→space map
     * @param spacesResynced spaces whose member mirror was rebuilt this run
     * @param warnings operator-visible problems (e.g. a mapped space that cannot be resolved
     *     to exactly one space)
     * @param spacesCreated spaces the mapper created because they were missing
     */
    public record SyncResult(int seen, int created, int updated, int disabled, int groups, long millis,
            int revoked, int spaceRoles, int spacesResynced,
            java.util.List<String> warnings, int spacesCreated) {
        /** Shorthand with no mapping results. */
        public SyncResult(int seen, int created, int updated, int disabled, int groups, long millis) {
            // All mapping counters are zero and the warning list is empty and immutable.
            this(seen, created, updated, disabled, groups, millis, 0, 0, 0,
                java.util.List.of(), 0);
        }
    }

    /**
     * The defaults are 15000 ms before the first run and 300000 ms (5 minutes) between runs. A
     * fixed delay counts from the end of the previous run, so runs never overlap.
     */
    @Scheduled(initialDelayString = "${directory.ldap.sync-initial-delay-ms:15000}",
        fixedDelayString = "${directory.ldap.sync-delay-ms:300000}")
    @Transactional
    public SyncResult scheduledSync() {
        // When the feature is off, the directory is not contacted at all.
        if (!properties.isEnabled()) return new SyncResult(0, 0, 0, 0, 0, 0);
        return sync();
    }

    @Transactional
    public SyncResult sync() {
        long started = System.nanoTime();
        java.util.List<String> warnings = new java.util.ArrayList<>();
        List<DirectoryUser> sourceUsers = directory.users();
        // Groups are upserted before any user so that every user's groups already have local ids.
        Map<String, Group> importedGroups = upsertGroups(sourceUsers);
        Set<UUID> changedGroups = new HashSet<>();
        Set<String> seenIds = new HashSet<>();
        int created = 0, updated = 0, disabled = 0, revoked = 0;
        for (DirectoryUser source : sourceUsers) {
            // The prior state is read before upsert, because upsert overwrites the access flag.
            Optional<User> before = users.findByDirectorySourceAndDirectoryExternalId(properties.getSource(),
                source.externalId());
            boolean wasOpen = before.isPresent() && !before.get().isAccessDisabled();
            Outcome outcome = upsert(source, importedGroups);
            changedGroups.addAll(outcome.changedGroups());
            seenIds.add(source.externalId());
            // Only a match on source and external id counts as updated. An existing account
            // adopted by email counts as created.
            if (before.isPresent()) updated++; else created++;
            // An account counts as disabled only when it goes from open to closed, or arrives new
            // and closed. An account that was already closed is not counted or revoked again.
            if (!source.enabled() && (wasOpen || before.isEmpty())) {
                disabled++;
                revoked += revoke(outcome.user());
            }
        }
        // Accounts of this source that the directory no longer reports are closed and
        // leave their directory groups.
        if (sourceUsers.isEmpty()) {
            // A zero-length catalog must not close every linked account: the removal pass
            // is skipped and the operator is warned.
            warnings.add("каталог вернул 0 учёток — отключение пропавших пропущено");
            log.warn("Directory returned no users; skipping the removal pass");
        } else for (User user : users.findAllByDirectorySource(properties.getSource())) {
            // seenIds holds the external ids reported in this run.
            if (seenIds.contains(user.getDirectoryExternalId())) continue;
            boolean closing = !user.isAccessDisabled();
            if (closing) {
                user.setAccessDisabled(true);
                user.setAccessDisabledAt(new Date());
                disabled++;
            }
            // An empty keep set makes the account leave every group owned by the directory actor.
            changedGroups.addAll(leaveDirectoryGroups(user, Set.of()));
            user.setUpdatedAt(new Date());
            users.save(user);
            // Sessions are revoked only for accounts closed in this pass.
            if (closing) revoked += revoke(user);
        }
        // Only the full sync may create missing spaces.
        int[] space = applySpaces(importedGroups, changedGroups, warnings, true);
        // For example, 2_500_000_000 ns elapsed gives 2500 ms.
        return new SyncResult(sourceUsers.size(), created, updated, disabled, importedGroups.size(),
            (System.nanoTime() - started) / 1_000_000L, revoked, space[0], space[1],
            java.util.List.copyOf(warnings), space[2]);
    }

    /**
     * Reconcile one directory account synchronously after a successful bind, and apply the
     * group→space mapping for the user's groups right away — a login must not have to wait
     * for the next full sync to gain its spaces. Missing spaces are never created here.
     */
    @Transactional
    public User upsertAuthenticated(DirectoryUser source) {
        Optional<User> before = users.findByDirectorySourceAndDirectoryExternalId(properties.getSource(),
            source.externalId());
        boolean wasOpen = before.isPresent() && !before.get().isAccessDisabled();
        // Only this user's groups are imported, so the mapping applies to those groups alone.
        Map<String, Group> imported = upsertGroups(List.of(source));
        Outcome outcome = upsert(source, imported);
        // Sessions are revoked only for an account that existed and was open. A new account that
        // arrives disabled is not revoked here.
        if (!source.enabled() && wasOpen) revoke(outcome.user());
        // Warnings from a login-time reconciliation are collected and then dropped.
        applySpaces(imported, outcome.changedGroups(), new java.util.ArrayList<>(), false);
        return outcome.user();
    }

    private record Outcome(User user, Set<UUID> changedGroups) {}

    private Outcome upsert(DirectoryUser source, Map<String, Group> importedGroups) {
        // The lookup goes by source and external id, then by email (ignoring case) to adopt an
        // existing local account, and otherwise builds a new user.
        User user = users.findByDirectorySourceAndDirectoryExternalId(properties.getSource(),
                source.externalId())
            .orElseGet(() -> users.findByEmailIgnoreCase(source.email()).orElseGet(User::new));
        // Freshness comes from createdAt, not from the id.
        boolean fresh = user.getCreatedAt() == null;
        user.setDirectorySource(properties.getSource());
        user.setDirectoryExternalId(source.externalId());
        // Locale.ROOT keeps lowercasing independent of the server locale. The source email must be
        // non-null.
        user.setEmail(source.email().trim().toLowerCase(Locale.ROOT));
        user.setName(source.displayName());
        user.setConfirmed(true);
        user.setDeleted(false);
        user.setDeletedAt(epochSafe());
        boolean wasDisabled = user.isAccessDisabled();
        user.setAccessDisabled(!source.enabled());
        if (source.enabled()) user.setAccessDisabledAt(epochSafe());
        else if (!wasDisabled) user.setAccessDisabledAt(new Date());
        // Language, time zone and version get defaults only when unset; existing values are kept.
        user.setLang(user.getLang() == null ? "ru" : user.getLang());
        user.setTimeZone(user.getTimeZone() == null ? "Europe/Moscow" : user.getTimeZone());
        user.setVersion(user.getVersion() == null ? 0L : user.getVersion());
        // A new account gets an encoded random UUID as its password, which is never returned or
        // stored in plain form. An existing password is kept.
        user.setPassword(user.getPassword() == null ? passwords.encode(UUID.randomUUID().toString()) : user.getPassword());
        if (user.getNickname() == null || user.getNickname().isBlank())
            user.setNickname(source.email().indexOf('@') < 0 ? source.email()
                : source.email().substring(0, source.email().indexOf('@')));
        if (fresh) user.setCreatedAt(new Date());
        user.setUpdatedAt(new Date());
        // The user is saved first so it has an id before group membership uses it.
        if (user.getId() == null || fresh) user = users.save(user);
        Set<UUID> target = new HashSet<>();
        // A disabled account gets an empty target, so it leaves all its directory groups.
        if (source.enabled()) for (String externalGroup : source.groups()) {
            Group group = importedGroups.get(externalGroup);
            if (group != null) target.add(group.getId());
        }
        // Groups not in the target are left first; the loop below then joins the target groups.
        Set<UUID> changed = new HashSet<>(leaveDirectoryGroups(user, target));
        String uid = user.getId().toString();
        for (UUID gid : target) {
            // This cannot throw, because every target id came from importedGroups.
            Group group = importedGroups.values().stream().filter(g -> g.getId().equals(gid)).findFirst().orElseThrow();
            // Set.add is true only for a new member, so the version is bumped and the group saved
            // only on a real change.
            if (group.getUserIds().add(uid)) { bump(group); groups.save(group); changed.add(gid); }
        }
        // Local group ids left by leaveDirectoryGroups are kept, and the target ids are added to
        // them.
        Set<String> ids = new HashSet<>(user.getGroupIds() == null ? Set.of() : user.getGroupIds());
        for (UUID gid : target) ids.add(gid.toString());
        user.setGroupIds(ids);
        return new Outcome(users.save(user), changed);
    }

    /**
     * Leave every directory-managed group the user is in but the source no longer grants —
     * only groups owned by the directory-actor (the synthetic account that created them in
     * {@link #upsertGroups}); manual and local groups are never touched.
     */
    private Set<UUID> leaveDirectoryGroups(User user, Set<UUID> keep) {
        Set<UUID> changed = new HashSet<>();
        // A user that was never saved, or has no groups, leaves nothing.
        if (user.getId() == null || user.getGroupIds() == null) return changed;
        UUID actor = directoryActor();
        String uid = user.getId().toString();
        // The loop iterates the original set and removes from a copy, avoiding a
        // ConcurrentModificationException.
        Set<String> ids = new HashSet<>(user.getGroupIds());
        for (String raw : user.getGroupIds()) {
            UUID gid;
            // Entries that are not UUIDs are skipped and stay in the user's list.
            try { gid = UUID.fromString(raw); } catch (IllegalArgumentException ignored) { continue; }
            if (keep.contains(gid)) continue;
            Optional<Group> found = groups.findById(gid);
            // A group id with no stored group stays in the user's list.
            if (found.isEmpty()) continue;
            Group group = found.get();
            if (!actor.equals(group.getCreatedBy())) continue;
            // The id is dropped from the user even when the group no longer lists the user. Only a
            // real removal from the group counts as changed.
            ids.remove(raw);
            if (group.getUserIds() != null && group.getUserIds().remove(uid)) {
                bump(group);
                groups.save(group);
                changed.add(gid);
            }
        }
        user.setGroupIds(ids);
        return changed;
    }

    /**
     * A directory account was closed: drop its sessions (sever every device now, not when
     * an access JWT expires) and blacklist its tokens.
     */
    private int revoke(User user) {
        // This returns 0 when revocation is switched off or the user has no id.
        if (!properties.isRevokeSessionsOnDisable() || user == null || user.getId() == null) return 0;
        RefreshTokenService refresh = this.refreshTokens.get();
        TokenBlacklistService blacklist = this.tokenBlacklist.get();
        // The count comes only from refresh tokens; blacklisting still runs without a refresh
        // service.
        int revoked = refresh == null ? 0 : refresh.revokeAllForUser(user.getId());
        if (blacklist != null) blacklist.blacklistAllTokensForUser(user.getId());
        log.info("Directory closed account {}: revoked {} sessions", user.getId(), revoked);
        return revoked;
    }

    /**
     * Apply the operator-configured group→role map (directory group → space, role) to every
     * directory group imported this run, restoring a right that was changed by hand. Also
     * reconciles the member mirror of spaces that reference a changed group
     * ({@code changedGroups}, memberships that moved).
     */
    private int[] applySpaces(Map<String, Group> importedGroups, Set<UUID> changedGroups,
            java.util.List<String> warnings, boolean mayCreate) {
        AccessManager accessManager = this.accessManager.get();
        WorkspaceMembershipSyncService membershipSync = this.membershipSync.get();
        WorkspaceRepository workspaces = this.workspaces.get();
        RoleRepository roles = this.roles.get();
        // Both services are required. A missing workspace or role repository only narrows the
        // work: no spaces resolve, or every role is rewritten.
        if (accessManager == null || membershipSync == null) return new int[] { 0, 0, 0 };

        DirectoryGroupMapping mapping = DirectoryGroupMapping.parse(properties.getGroupMapping());
        Set<UUID> spaces = new LinkedHashSet<>();
        int applied = 0;
        int createdSpaces = 0;
        // Spaces are loaded lazily, once per call, and only if some rule matches. Created spaces
        // are appended so a later rule naming the same space finds it instead of creating it
        // again.
        java.util.List<Workspace> allSpaces = null;
        for (DirectoryGroupMapping.Rule rule : mapping.rules()) {
            java.util.List<Group> matched = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, Group> imported : importedGroups.entrySet())
                if (rule.matches(imported.getKey())) matched.add(imported.getValue());
            if (matched.isEmpty()) continue;
            // Resolve the space by exact id or exact name, but refuse an unresolvable or
            // ambiguous one: the relation is skipped and logged.
            if (allSpaces == null)
                allSpaces = new java.util.ArrayList<>(workspaces == null ? List.of() : workspaces.findAllByDeletedFalse());
            // Warnings are not passed here, so nothing is reported before creation has been tried.
            Optional<Workspace> space = resolveSpace(rule.space(), allSpaces, null);
            // Create a missing space named by the rule when allowed; the owner is chosen
            // from the administrator groups' members.
            if (space.isEmpty() && mayCreate && canCreate(rule.space(), allSpaces)) {
                DirectorySpaceCreator creator = this.spaceCreator.get();
                Optional<DirectorySpaceCreator.Created> made = creator == null
                    ? Optional.empty() : creator.create(rule.space(), adminCandidates(importedGroups));
                if (made.isEmpty()) {
                    warnings.add("пространство «" + rule.space() + "» не найдено и создать его некому: "
                        + "нет администратора платформы (pilotctl admin create или DIRECTORY_LDAP_ADMIN_GROUP)");
                    log.warn("Directory group mapping: space '{}' missing and no platform administrator to own it",
                        rule.space());
                    // The missing-owner warning has already been recorded, so the rule is skipped
                    // without a second warning.
                    continue;
                }
                allSpaces.add(made.get().space());
                createdSpaces++;
                warnings.add("пространство «" + rule.space() + "» создано, владелец " + made.get().ownerEmail());
                log.info("Directory group mapping: created space '{}' owned by {}", rule.space(), made.get().ownerEmail());
                space = Optional.of(made.get().space());
            }
            if (space.isEmpty()) {
                // The space is resolved again only to record why it failed.
                resolveSpace(rule.space(), allSpaces, warnings);
                continue;
            }
            UUID wsId = space.get().getId();
            for (Group group : matched) {
                java.util.List<Role> current = roles == null ? java.util.List.of()
                    : roles.findByWorkspaceItemIdAndGroupIdAndDeletedFalse(wsId, group.getId());
                // The write is skipped only when exactly one live role exists and it already has
                // the mapped type. Zero, several or a different role is rewritten, so a hand-made
                // change is restored.
                if (current.size() == 1 && current.get(0).getRoleType() == rule.role()) continue;
                accessManager.upsertRoleForGroup(wsId, group.getId(), rule.role(), directoryActor(), null);
                applied++;
                spaces.add(wsId);
            }
        }
        // A group whose membership moved must not keep stale cached rights: drop them so
        // access re-resolves now, and reconcile the spaces that reference it.
        for (UUID gid : changedGroups) {
            // changedGroups may include groups that no rule maps; their cached rights are evicted
            // as well.
            accessManager.evictAclCachesForGroup(gid);
            spaces.addAll(accessManager.findWorkspaceIdsAffectedByGroup(gid));
        }
        for (UUID wsId : spaces) membershipSync.syncWorkspace(wsId);
        // The order is fixed: applied roles, resynced spaces, created spaces.
        return new int[] { applied, spaces.size(), createdSpaces };
    }

    /**
     * Safety gate for automatic space creation. Only a NAME (never a raw id) that is
     * genuinely absent may create, and only while the feature is on. An id that resolved to
     * nothing must stay unresolved, never silently spawn a new space.
     */
    private boolean canCreate(String space, java.util.List<Workspace> existing) {
        if (!properties.isCreateMissingSpaces()) return false;
        try {                                       // an id stays unresolved, never creates
            // A UUID-shaped value never creates a space, even if no space has that id.
            UUID.fromString(space);
            return false;
        } catch (IllegalArgumentException isName) {
            return existing.stream().noneMatch(
                ws -> space.equalsIgnoreCase(ws.getName() == null ? "" : ws.getName().trim()));
        }
    }

    /**
     * Owner candidates for an auto-created space: the local members of the
     * {@link DirectoryProperties#isAdminGroup administrator directory groups} this run
     * imported, ordered by group then member id, without duplicates.
     */
    private java.util.List<UUID> adminCandidates(Map<String, Group> importedGroups) {
        java.util.List<UUID> candidates = new java.util.ArrayList<>();
        importedGroups.entrySet().stream()
            .filter(e -> properties.isAdminGroup(e.getKey()))
            .sorted(java.util.Map.Entry.comparingByKey())
            .forEach(e -> e.getValue().getUserIds().stream().sorted().forEach(raw -> {
                try {
                    UUID id = UUID.fromString(raw);
                    // The first occurrence wins, so a member of several admin groups keeps its
                    // earliest position.
                    if (!candidates.contains(id)) candidates.add(id);
                } catch (IllegalArgumentException ignored) { }
            }));
        return candidates;
    }

    /**
     * Space resolution: a UUID is an ID, anything else a NAME. A name is resolved only when
     * EXACTLY one space carries it; otherwise a warning is recorded when {@code warnings} is
     * given. Returns empty when nothing (safely resolvable) matches, so the caller skips the
     * relation instead of failing.
     */
    private static Optional<Workspace> resolveSpace(String space, java.util.List<Workspace> allSpaces,
            java.util.List<String> warnings) {
        UUID asId = null;
        // A value that parses as a UUID is matched only by id, never by name.
        try { asId = UUID.fromString(space); } catch (IllegalArgumentException ignored) { }
        java.util.List<Workspace> found = new java.util.ArrayList<>();
        for (Workspace ws : allSpaces) {
            boolean match = asId != null
                ? asId.equals(ws.getId())
                : space.equalsIgnoreCase(ws.getName() == null ? "" : ws.getName().trim());
            if (match) found.add(ws);
        }
        if (found.size() == 1) return Optional.of(found.get(0));
        if (warnings != null) {
            // For example, two spaces sharing the name give "(2)".
            String why = found.isEmpty() ? "не найдено" : "имя неоднозначно (" + found.size() + ")";
            warnings.add("пространство «" + space + "» " + why);
            log.warn("Directory group mapping: space '{}' {}", space, why);
        }
        return Optional.empty();
    }

    private Map<String, Group> upsertGroups(List<DirectoryUser> sourceUsers) {
        Set<String> externalGroups = new HashSet<>();
        for (DirectoryUser user : sourceUsers) externalGroups.addAll(user.groups());
        Map<String, Group> result = new HashMap<>();
        UUID actor = directoryActor();
        for (String external : externalGroups) {
            // This is a name-based (type 3) UUID of the source and the external group, so the same
            // directory group maps to the same local group on every run, and different sources do
            // not collide.
            UUID id = UUID.nameUUIDFromBytes(("directory:" + properties.getSource() + ":" + external).getBytes(StandardCharsets.UTF_8));
            Group group = groups.findById(id).orElseGet(Group::new);
            boolean fresh = group.getCreatedAt() == null;
            String name = "Каталог · " + DirectoryGroupMapping.cn(external);
            // A group that was deleted, renamed, or created by another account is taken back and
            // restored.
            boolean dirty = fresh || group.isDeleted() || !name.equals(group.getName()) || !actor.equals(group.getCreatedBy());
            group.setId(id);
            // The member set is initialised even when the group is not dirty; it is saved only
            // later, on a membership change.
            if (group.getUserIds() == null) group.setUserIds(new HashSet<>());
            if (dirty) {
                group.setName(name);
                group.setCreatedBy(actor);
                group.setDeleted(false);
                group.setDeletedAt(epochSafe());
                group.setVersion(group.getVersion() == null ? 0L : group.getVersion());
                if (fresh) group.setCreatedAt(new Date());
                group.setUpdatedAt(new Date());
                group = groups.save(group);
            }
            result.put(external, group);
        }
        return result;
    }

    /**
     * Synthetic account that owns every directory-managed group, namespaced by source.
     */
    UUID directoryActor() {
        // The "directory-actor:" prefix keeps this id apart from the group ids derived in
        // upsertGroups.
        return UUID.nameUUIDFromBytes(("directory-actor:" + properties.getSource()).getBytes(StandardCharsets.UTF_8));
    }

    private static void bump(Group group) {
        group.setUpdatedAt(new Date());
        // A null version becomes 1.
        group.setVersion(group.getVersion() == null ? 1L : group.getVersion() + 1L);
    }

    /**
     * 86_400_000 ms is 24 hours after the epoch. It is used as a non-null "not set" value for
     * deletion and disabling timestamps.
     */
    private static Date epochSafe() { return new Date(86_400_000L); }
}
