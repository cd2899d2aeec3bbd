/*
 * Runs the lifecycle of workspace invite links: it creates a random token bound to a workspace and
 * role, previews it to outsiders, lets a user join through it, and lets managers list, revoke or
 * delete links. Create and every management call first resolve the caller's role from the
 * membership row, then fall back to AccessManager. A join validates the link, grants the role and
 * permission, reactivates or creates the membership, then bumps the link's use count. Link
 * validity (status, expiry, use limit) is evaluated separately in assertLinkValid,
 * isEffectivelyActive and computeEffectiveStatus, so the three must be changed together.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.InviteLinkException;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.InviteLinkStatus;
import com.eldanix.model.InviteLinkUsage;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceInviteLink;
import com.eldanix.payload.request.CreateWorkspaceInviteLinkRequest;
import com.eldanix.payload.response.InviteLinkJoinedUserDto;
import com.eldanix.payload.response.InviteLinkListResponse;
import com.eldanix.payload.response.InviteLinkPublicResponse;
import com.eldanix.payload.response.WorkspaceInviteLinkResponse;
import com.eldanix.repository.InviteLinkUsageRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceInviteLinkRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.util.UserAvatarUrl;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Workspace invite-link lifecycle service (create / resolve / join / list /
 * revoke / delete).
 *
 * <p>
 * Role enforcement:
 * <ul>
 * <li>Creating a link requires a caller who may grant the Member role, and
 * the link role may not exceed what the caller can grant.</li>
 * <li>Listing, revoking and deleting links require the caller to be an
 * Admin/Owner.</li>
 * </ul>
 *
 * <p>
 * Allowed link roles: Guest ({@code mG}), Member ({@code mP}), Admin
 * ({@code mA}).
 *
 * <p>
 * Token generation uses {@link SecureRandom} and produces a URL-safe base64
 * string (no padding).
 */
@Service
public class WorkspaceInviteLinkService {

    /**
     * mO is not in this set, so parseRole rejects an mO link role even though RoleType.valueOf
     * accepts it.
     */
    private static final Set<RoleType> ALLOWED_LINK_ROLES = Set.of(RoleType.mG, RoleType.mP, RoleType.mA);

    /**
     * A single static generator is shared by every call to generateToken and is never reseeded
     * here.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * 24 random bytes base64-encode to exactly 32 characters with no padding (24 / 3 * 4 = 32),
     * well under MAX_TOKEN_LENGTH, so generated tokens always pass validateTokenFormat.
     */
    private static final int TOKEN_BYTES = 24;
    /**
     * validateTokenFormat checks this upper bound before any repository lookup.
     */
    private static final int MAX_TOKEN_LENGTH = 64;

    private final WorkspaceInviteLinkRepository linkRepository;
    private final InviteLinkUsageRepository usageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final UserRepository userRepository;
    private final AccessManager accessManager;
    private final WorkspaceQuotaService workspaceQuotaService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Supplies the base URL that toResponse prefixes to "/invite/" plus the token.
     */
    private final ExternalConfig externalConfig;

    public WorkspaceInviteLinkService(
            WorkspaceInviteLinkRepository linkRepository,
            InviteLinkUsageRepository usageRepository,
            WorkspaceRepository workspaceRepository,
            UserWorkspaceMembershipRepository membershipRepository,
            UserRepository userRepository,
            AccessManager accessManager,
            WorkspaceQuotaService workspaceQuotaService,
            DeviceIdResolver deviceIdResolver,
            ExternalConfig externalConfig) {
        this.linkRepository = linkRepository;
        this.usageRepository = usageRepository;
        this.workspaceRepository = workspaceRepository;
        this.membershipRepository = membershipRepository;
        this.userRepository = userRepository;
        this.accessManager = accessManager;
        this.workspaceQuotaService = workspaceQuotaService;
        this.deviceIdResolver = deviceIdResolver;
        this.externalConfig = externalConfig;
    }

    // ── Create ───────────────────────────────────────────────────────────

    @Transactional
    public WorkspaceInviteLinkResponse createLink(UUID workspaceId,
            UUID callerId,
            CreateWorkspaceInviteLinkRequest request) {

        // Missing and soft-deleted workspaces both throw the invalid exception before any role
        // check runs.
        Workspace workspace = findWorkspaceOrThrow(workspaceId);

        RoleType callerRole = callerRole(callerId, workspaceId);
        // This first gate requires the caller to be able to grant mP. A caller who may grant only
        // mG therefore cannot create any link, not even an mG one.
        if (!InviteRolePolicy.canGrant(callerRole, RoleType.mP)) {
            throw InviteLinkException.forbidden("create link");
        }

        // A null request or a blank role defaults to mP. Any other value must parse to one of
        // ALLOWED_LINK_ROLES.
        RoleType roleType = parseRole(request == null ? null : request.getRole());
        // The second gate stops escalation: a caller who passes the mP check but whose role cannot
        // grant mA is refused an mA link.
        if (!InviteRolePolicy.canGrant(callerRole, roleType)) {
            throw InviteLinkException.roleAboveInviter();
        }

        // Zero means unlimited. Because the validity checks only apply the limit when maxUses > 0,
        // a negative value also behaves as unlimited.
        int maxUses = (request != null && request.getMaxUses() != null) ? request.getMaxUses() : 0;

        // Returns null when no expiry was given, which every validity check treats as never
        // expiring.
        Date expiresAt = parseAndValidateExpiry(request == null ? null : request.getExpiresAt());

        Date now = new Date();
        WorkspaceInviteLink link = WorkspaceInviteLink.builder()
                .id(UUID.randomUUID())
                .token(generateToken())
                .workspaceId(workspaceId)
                .roleType(roleType)
                .createdBy(callerId)
                .maxUses(maxUses)
                .usedCount(0)
                .expiresAt(expiresAt)
                .status(InviteLinkStatus.ACTIVE)
                .createdAt(now)
                .updatedAt(now)
                .version(0L)
                .build();

        // The link is persisted before the creator is loaded, so the response reflects the stored
        // row.
        linkRepository.save(link);

        // If the creator row is missing, the map stays empty and the response's createdByName is
        // null.
        User creator = userRepository.findById(callerId).orElse(null);
        Map<UUID, User> userMap = creator != null ? Map.of(callerId, creator) : Map.of();

        // A brand-new link has no usages, so the joined-user list is empty.
        return toResponse(link, workspace, List.of(), userMap);
    }

    // ── Public preview ───────────────────────────────────────────────────

    public InviteLinkPublicResponse resolvePublic(String token, UUID callerId) {
        // Malformed tokens are rejected here without touching the repository.
        validateTokenFormat(token);

        WorkspaceInviteLink link = linkRepository.findByToken(token)
                .orElseThrow(InviteLinkException::invalid);

        // Revoked, expired and used-up links raise the same invalid exception as an unknown token,
        // so the preview gives all four cases the same answer.
        assertLinkValid(link);

        Workspace workspace = findWorkspaceOrThrow(link.getWorkspaceId());
        // Counts only memberships not flagged deleted.
        int memberCount = membershipRepository.countByWorkspaceIdAndDeletedFalse(link.getWorkspaceId());

        // An anonymous caller (null id) is reported as not a member without a query.
        boolean alreadyMember = callerId != null
                && membershipRepository.existsByUserIdAndWorkspaceIdAndDeletedFalse(callerId, link.getWorkspaceId());

        // Who created the invite link (for UI: "X invited you")
        String invitedByName = null;
        // Both creator fields stay null when the link has no creator or the user row is gone.
        String invitedByAvatarUrl = null;
        if (link.getCreatedBy() != null) {
            User creator = userRepository.findById(link.getCreatedBy()).orElse(null);
            if (creator != null) {
                invitedByName = creator.getName();
                invitedByAvatarUrl = UserAvatarUrl.of(creator);
            }
        }

        // Member previews (up to 5)
        List<UUID> previewIds = membershipRepository
                .findPreviewByWorkspaceIdAndDeletedFalse(
                        link.getWorkspaceId(),
                        PageRequest.of(0, MEMBER_PREVIEW_LIMIT))
                .stream()
                .map(UserWorkspaceMembership::getUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Previews follow the order of the repository page, capped at MEMBER_PREVIEW_LIMIT.
        List<InviteLinkPublicResponse.MemberPreview> memberPreviews;
        if (previewIds.isEmpty()) {
            memberPreviews = List.of();
        } else {
            // The merge function keeps the first user on a duplicate id. Re-streaming previewIds
            // restores the page order whatever order findAllById returns, and ids with no user row
            // are dropped.
            Map<UUID, User> previewUserMap = userRepository.findAllById(previewIds).stream()
                    .collect(Collectors.toMap(User::getId, Function.identity(), (a, b) -> a));
            memberPreviews = previewIds.stream()
                    .map(previewUserMap::get)
                    .filter(Objects::nonNull)
                    .map(u -> InviteLinkPublicResponse.MemberPreview.builder()
                            .name(u.getName())
                            .avatarUrl(UserAvatarUrl.of(u))
                            .build())
                    .collect(Collectors.toList());
        }

        // role is null when the link was stored without one; the join path treats that case as mG.
        return InviteLinkPublicResponse.builder()
                .success(true)
                .workspaceId(link.getWorkspaceId().toString())
                .workspaceName(workspace.getName())
                .workspaceIcon(workspace.getIcon())
                .workspaceAvatarUrl(workspace.getAvatarUrl())
                .role(link.getRoleType() == null ? null : link.getRoleType().name())
                .expiresAt(link.getExpiresAt())
                .memberCount(memberCount)
                .alreadyMember(alreadyMember)
                .invitedByName(invitedByName)
                .invitedByAvatarUrl(invitedByAvatarUrl)
                .memberPreviews(memberPreviews)
                .build();
    }

    // ── Join ─────────────────────────────────────────────────────────────

    @Transactional
    public JoinResult joinViaLink(String token, UUID callerId) {
        // The token checks here are the same as in resolvePublic, but the link row is loaded
        // through findByTokenForUpdate instead of findByToken.
        validateTokenFormat(token);

        WorkspaceInviteLink link = linkRepository.findByTokenForUpdate(token)
                .orElseThrow(InviteLinkException::invalid);

        // Validity is checked on the row just fetched, so a link that hit its limit or was revoked
        // before this call is refused.
        assertLinkValid(link);

        UUID workspaceId = link.getWorkspaceId();

        // Only the existence check matters here; the returned workspace is discarded.
        findWorkspaceOrThrow(workspaceId);

        // Already a member: report success without consuming a use.
        if (membershipRepository.existsByUserIdAndWorkspaceIdAndDeletedFalse(callerId, workspaceId)) {
            // An existing member gets success with a null role and alreadyMember=true; usedCount
            // and usages stay untouched.
            return new JoinResult(true, workspaceId.toString(), null, true);
        }

        // The capacity check comes before any grant, so a full workspace fails before roles,
        // permissions or the membership are written.
        workspaceQuotaService.assertWorkspaceHasCapacityForMembers(workspaceId, 1);

        // A link with no stored role joins as mG, unlike createLink, which defaults a missing
        // request role to mP.
        RoleType roleType = link.getRoleType() == null ? RoleType.mG : link.getRoleType();
        UUID deviceId = deviceIdResolver.resolve(null);
        accessManager.createRole(workspaceId, callerId, null, roleType, deviceId);
        // Only mO and mA receive EDIT; every other role receives VIEW. For example, an mP link
        // grants VIEW and an mA link grants EDIT.
        AccessRight right = (roleType == RoleType.mO || roleType == RoleType.mA)
                ? AccessRight.EDIT
                : AccessRight.VIEW;
        accessManager.createPermission(workspaceId, callerId, null, right,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);

        Date now = new Date();
        // This reuses any earlier membership row, including a soft-deleted one, rather than adding
        // a second row.
        createOrReactivateMembership(callerId, workspaceId, roleType, link, now);

        // The count rises on every successful new join, including rejoins by a user who left, so a
        // rejoin consumes a use.
        link.setUsedCount(link.getUsedCount() + 1);
        link.setUpdatedAt(now);
        linkRepository.save(link);

        // A usage row is written only once per user and link, so a rejoining user keeps the
        // original joinedAt while usedCount still increases.
        if (!usageRepository.existsByInviteLinkIdAndUserId(link.getId(), callerId)) {
            usageRepository.save(InviteLinkUsage.builder()
                    .inviteLinkId(link.getId())
                    .userId(callerId)
                    .joinedAt(now)
                    .build());
        }

        return new JoinResult(true, workspaceId.toString(), roleType.name(), false);
    }

    // ── List ─────────────────────────────────────────────────────────────

    @Transactional(readOnly = true)
    public InviteLinkListResponse listLinks(UUID workspaceId, UUID callerId) {
        // The manage check runs before the workspace lookup, so a non-manager gets forbidden
        // rather than invalid.
        assertCanManage(callerId, workspaceId, "view links");

        Workspace workspace = findWorkspaceOrThrow(workspaceId);
        List<WorkspaceInviteLink> allLinks = linkRepository.findByWorkspaceIdOrderByCreatedAtDesc(workspaceId);

        // 1. Batch-load all usages for all links to avoid N+1
        List<UUID> linkIds = allLinks.stream().map(WorkspaceInviteLink::getId).toList();
        // The empty guard skips the IN query when the workspace has no links.
        List<InviteLinkUsage> allUsages = linkIds.isEmpty() ? List.of()
                : usageRepository.findByInviteLinkIdIn(linkIds);

        // 2. Batch-load all user IDs to avoid N+1 queries
        Set<UUID> allUserIds = new HashSet<>();
        // Joiners, creators and revokers are gathered into one id set so that all names come from
        // a single findAllById.
        allUsages.forEach(u -> allUserIds.add(u.getUserId()));
        allLinks.forEach(l -> {
            if (l.getCreatedBy() != null)
                allUserIds.add(l.getCreatedBy());
            if (l.getRevokedBy() != null)
                allUserIds.add(l.getRevokedBy());
        });

        Map<UUID, User> userMap = allUserIds.isEmpty() ? Map.of()
                : userRepository.findAllById(allUserIds).stream()
                        .collect(Collectors.toMap(User::getId, Function.identity()));

        // 3. Group usages by link ID
        Map<UUID, List<InviteLinkUsage>> usagesByLinkId = allUsages.stream()
                .collect(Collectors.groupingBy(InviteLinkUsage::getInviteLinkId));

        // Links are split by effective status, not by stored status, so expired and limit-reached
        // links land in revokedLinks while still stored as ACTIVE.
        List<WorkspaceInviteLinkResponse> activeLinks = new ArrayList<>();
        List<WorkspaceInviteLinkResponse> revokedLinks = new ArrayList<>();

        // Both lists keep the repository's newest-first order.
        for (WorkspaceInviteLink link : allLinks) {
            List<InviteLinkJoinedUserDto> joinedUsers = usagesByLinkId
                    .getOrDefault(link.getId(), List.of())
                    .stream()
                    .map(u -> {
                        // A joiner whose user row is gone still appears, with a null name.
                        User user = userMap.get(u.getUserId());
                        return InviteLinkJoinedUserDto.builder()
                                .userId(u.getUserId())
                                .name(user != null ? user.getName() : null)
                                .avatarUrl(UserAvatarUrl.of(user))
                                .joinedAt(u.getJoinedAt())
                                .build();
                    })
                    .toList();

            WorkspaceInviteLinkResponse resp = toResponse(link, workspace, joinedUsers, userMap);
            // This compares against the literal string produced by computeEffectiveStatus, so both
            // must use the same spelling.
            if ("ACTIVE".equals(resp.getStatus())) {
                activeLinks.add(resp);
            } else {
                revokedLinks.add(resp);
            }
        }

        return InviteLinkListResponse.builder()
                .success(true)
                .activeLinks(activeLinks)
                .revokedLinks(revokedLinks)
                .build();
    }

    // ── Revoke ───────────────────────────────────────────────────────────

    @Transactional
    public void revokeLink(UUID workspaceId, String token, UUID callerId) {
        assertCanManage(callerId, workspaceId, "revoke link");

        // The lookup is by token alone; a link that belongs to another workspace is then reported
        // as not found, the same as an unknown token.
        WorkspaceInviteLink link = linkRepository.findByTokenForUpdate(token)
                .orElseThrow(InviteLinkException::notFound);

        if (!workspaceId.equals(link.getWorkspaceId())) {
            throw InviteLinkException.notFound();
        }

        // A second revoke returns early and leaves the original revokedAt and revokedBy in place.
        if (link.getStatus() == InviteLinkStatus.REVOKED) {
            return; // idempotent
        }

        Date now = new Date();
        // Expired or used-up links can still be revoked; this turns their stored status into
        // REVOKED.
        link.setStatus(InviteLinkStatus.REVOKED);
        link.setRevokedAt(now);
        link.setRevokedBy(callerId);
        link.setUpdatedAt(now);
        linkRepository.save(link);
    }

    // ── Delete ───────────────────────────────────────────────────────────

    /**
     * Permanently deletes an inactive (revoked/expired/limit-reached) invite link.
     * Also removes all usage records for the link.
     *
     * @throws InviteLinkException if link is not found or is still effectively
     *                             active
     */
    @Transactional
    public void deleteLink(UUID workspaceId, String token, UUID callerId) {
        assertCanManage(callerId, workspaceId, "delete link");

        // Unlike revokeLink, this uses plain findByToken and does not check the token format.
        WorkspaceInviteLink link = linkRepository.findByToken(token)
                .orElseThrow(InviteLinkException::notFound);

        if (!workspaceId.equals(link.getWorkspaceId())) {
            throw InviteLinkException.notFound();
        }

        // The effective check means an expired or used-up link can be deleted without being
        // revoked first; only a link that would still accept joins is refused.
        if (isEffectivelyActive(link)) {
            throw InviteLinkException.badRequest(
                    "Active links cannot be deleted. Revoke the link first.");
        }

        // Usage rows are removed before the link itself.
        usageRepository.deleteByInviteLinkId(link.getId());
        linkRepository.delete(link);
    }

    /**
     * Permanently deletes ALL inactive (revoked/expired/limit-reached) invite links
     * for a workspace. Active links are left untouched.
     *
     * @return the number of links deleted
     */
    @Transactional
    public int deleteAllRevoked(UUID workspaceId, UUID callerId) {
        assertCanManage(callerId, workspaceId, "delete links");

        // All workspace links are loaded and filtered in memory with the same rule that deleteLink
        // applies to a single link.
        List<WorkspaceInviteLink> deletable = linkRepository
                .findByWorkspaceIdOrderByCreatedAtDesc(workspaceId).stream()
                .filter(link -> !isEffectivelyActive(link))
                .toList();

        // Returning early skips both bulk deletes when nothing is deletable, so no empty IN query
        // is issued.
        if (deletable.isEmpty()) {
            return 0;
        }

        List<UUID> linkIds = deletable.stream()
                .map(WorkspaceInviteLink::getId)
                .toList();

        // Usages go first, as in deleteLink, before the links they reference.
        usageRepository.deleteByInviteLinkIdIn(linkIds);
        linkRepository.deleteAll(deletable);

        // The count returned equals the number of links passed to deleteAll.
        return deletable.size();
    }

    /**
     * Determines whether a link is effectively active by checking both the stored
     * status and calculated expiry/usage-limit conditions.
     */
    private boolean isEffectivelyActive(WorkspaceInviteLink link) {
        // The three checks mirror computeEffectiveStatus, which returns something other than
        // "ACTIVE" exactly when this returns false.
        if (link.getStatus() == InviteLinkStatus.REVOKED)
            return false;
        // Expiry is strict: a link whose expiresAt equals the current instant is still active.
        if (link.getExpiresAt() != null && link.getExpiresAt().before(new Date()))
            return false;
        // Example: with maxUses 3, a usedCount of 3 is inactive and a usedCount of 2 is active.
        if (link.getMaxUses() > 0 && link.getUsedCount() >= link.getMaxUses())
            return false;
        return true;
    }

    // ── Internals ────────────────────────────────────────────────────────

    private Workspace findWorkspaceOrThrow(UUID workspaceId) {
        // A soft-deleted workspace is treated as missing and raises invalid for every caller,
        // including the management paths.
        return workspaceRepository.findById(workspaceId)
                .filter(ws -> !ws.isDeleted())
                .orElseThrow(InviteLinkException::invalid);
    }

    private void assertCanManage(UUID userId, UUID workspaceId, String action) {
        if (!canManageWorkspace(userId, workspaceId)) {
            throw InviteLinkException.forbidden(action);
        }
    }

    /**
     * Resolves the role used by createLink: a live membership row's role string comes first; a
     * deleted row, a null string or a name RoleType does not know falls back to AccessManager.
     */
    private RoleType callerRole(UUID userId, UUID workspaceId) {
        Optional<UserWorkspaceMembership> membershipOpt = membershipRepository.findFirstByUserIdAndWorkspaceId(userId,
                workspaceId);
        if (membershipOpt.isPresent() && !membershipOpt.get().isDeleted()) {
            try {
                // valueOf is case-sensitive and rejects null, and both failures are caught here.
                return RoleType.valueOf(membershipOpt.get().getRoleType());
            } catch (IllegalArgumentException | NullPointerException ignored) {
                // fall through to the access-manager lookup
            }
        }
        return accessManager.getEffectiveRoleType(userId, workspaceId);
    }

    /**
     * Checks whether the given user can manage a workspace. Checks the membership
     * row first (user may directly hold the mO or mA role), then falls back to
     * {@link AccessManager}.
     */
    private boolean canManageWorkspace(UUID userId, UUID workspaceId) {
        // Direct membership check — user may be marked mO or mA on this workspace.
        Optional<UserWorkspaceMembership> membershipOpt = membershipRepository.findFirstByUserIdAndWorkspaceId(userId,
                workspaceId);
        // A soft-deleted membership row is ignored even if it still records mO or mA.
        if (membershipOpt.isPresent() && !membershipOpt.get().isDeleted()) {
            String role = membershipOpt.get().getRoleType();
            // This compares raw strings, so only the exact spellings "mO" and "mA" grant
            // management here.
            if ("mO".equals(role) || "mA".equals(role)) {
                return true;
            }
        }
        // Fallback — effective role via AccessManager.
        RoleType effectiveRole = accessManager.getEffectiveRoleType(userId, workspaceId);
        // The second AccessManager call is made only when the first result is not a managing role.
        if (effectiveRole != RoleType.mO && effectiveRole != RoleType.mA) {
            try {
                // Last attempt: fresh role lookup
                RoleType freshRole = accessManager.getEffectiveRoleTypeFresh(userId, workspaceId);
                // A null result or an exception from the second call leaves the first result in
                // place.
                if (freshRole != null) {
                    effectiveRole = freshRole;
                }
            } catch (Exception e) {
                // ignore and keep the previously resolved role
            }
        }
        // Management access requires mO or mA from one of the three lookups.
        return effectiveRole == RoleType.mO || effectiveRole == RoleType.mA;
    }

    private void assertLinkValid(WorkspaceInviteLink link) {
        // The stored status must be exactly ACTIVE, a stricter test than isEffectivelyActive,
        // which only excludes REVOKED.
        if (link.getStatus() != InviteLinkStatus.ACTIVE) {
            throw InviteLinkException.invalid();
        }
        if (link.getExpiresAt() != null && link.getExpiresAt().before(new Date())) {
            throw InviteLinkException.invalid();
        }
        // Example: with maxUses 3 and usedCount 2 the join passes and joinViaLink raises the count
        // to 3, so the next join throws.
        if (link.getMaxUses() > 0 && link.getUsedCount() >= link.getMaxUses()) {
            throw InviteLinkException.invalid();
        }
    }

    /**
     * Maps the request's role text to a link role, rejecting anything outside ALLOWED_LINK_ROLES
     * with one fixed message.
     */
    private RoleType parseRole(String raw) {
        if (raw == null || raw.isBlank()) {
            return RoleType.mP;
        }
        try {
            // Whitespace is trimmed but case is kept: " mA " parses to mA, while "ma" fails
            // valueOf and gets the same badRequest.
            RoleType role = RoleType.valueOf(raw.trim());
            // "mO" parses as a RoleType but is rejected here because it is not an allowed link
            // role.
            if (!ALLOWED_LINK_ROLES.contains(role)) {
                throw InviteLinkException
                        .badRequest("Invalid role for invite link. Allowed: Guest (mG), Member (mP), Admin (mA)");
            }
            return role;
        } catch (IllegalArgumentException e) {
            throw InviteLinkException
                    .badRequest("Invalid role for invite link. Allowed: Guest (mG), Member (mP), Admin (mA)");
        }
    }

    /**
     * Instant.parse accepts only an ISO-8601 instant carrying a zone, such as a value ending in Z;
     * a local date-time without a zone falls into the generic format error.
     */
    private Date parseAndValidateExpiry(String rawIso) {
        if (rawIso == null || rawIso.isBlank()) {
            return null;
        }
        try {
            Instant parsed = Instant.parse(rawIso.trim());
            Date expiresAt = Date.from(parsed);
            // An expiry equal to the current instant passes; only a strictly earlier instant is
            // refused.
            if (expiresAt.before(new Date())) {
                throw InviteLinkException.badRequest("expiresAt must be in the future");
            }
            return expiresAt;
        } catch (InviteLinkException e) {
            throw e;
        } catch (Exception e) {
            throw InviteLinkException.badRequest("Invalid expiresAt format");
        }
    }

    /**
     * Writes the membership for a join, reusing the user's existing row if one exists, deleted or
     * not, and creating a new one otherwise.
     */
    private void createOrReactivateMembership(UUID userId,
            UUID workspaceId,
            RoleType roleType,
            WorkspaceInviteLink link,
            Date now) {
        Optional<UserWorkspaceMembership> existing = membershipRepository.findFirstByUserIdAndWorkspaceId(userId,
                workspaceId);
        // Only a new row gets a fresh id, createdAt and version 0; a reused row keeps its id and
        // createdAt.
        UserWorkspaceMembership membership = existing.orElseGet(() -> {
            UserWorkspaceMembership m = new UserWorkspaceMembership();
            m.setId(UUID.randomUUID());
            m.setUserId(userId);
            m.setWorkspaceId(workspaceId);
            m.setVersion(0L);
            m.setCreatedAt(now);
            return m;
        });
        // Clearing the deleted flag is what reactivates a member who left; role, inviter and link
        // id are overwritten every time.
        membership.setDeleted(false);
        membership.setRoleType(roleType.name());
        membership.setInvitedBy(link.getCreatedBy());
        membership.setInviteLinkId(link.getId());
        membership.setUpdatedAt(now);
        // A reused row's version rises by one, with a null version becoming 0, while a new row
        // stays at 0.
        if (existing.isPresent()) {
            Long v = membership.getVersion();
            membership.setVersion(v == null ? 0L : v + 1L);
        }
        membershipRepository.save(membership);
    }

    /**
     * Package-private and shared by the preview and join paths, it rejects a bad token with the
     * same invalid exception as an unknown one.
     */
    void validateTokenFormat(String token) {
        if (token == null || token.isEmpty() || token.length() > MAX_TOKEN_LENGTH) {
            throw InviteLinkException.invalid();
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so this allows
            // more than the URL-safe base64 alphabet that generateToken produces.
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
                throw InviteLinkException.invalid();
            }
        }
    }

    /**
     * Builds the management view of a link from names already in userMap, so it makes no user
     * query of its own.
     */
    private WorkspaceInviteLinkResponse toResponse(WorkspaceInviteLink link,
            Workspace workspace,
            List<InviteLinkJoinedUserDto> joinedUsers,
            Map<UUID, User> userMap) {
        // The response carries the computed status, not the stored one, which is what listLinks
        // splits on.
        String effectiveStatus = computeEffectiveStatus(link);
        String createdByName = resolveUserName(link.getCreatedBy(), userMap);
        String revokedByName = resolveUserName(link.getRevokedBy(), userMap);

        return WorkspaceInviteLinkResponse.builder()
                .id(link.getId())
                .token(link.getToken())
                .workspaceId(link.getWorkspaceId())
                .workspaceName(workspace.getName())
                .role(link.getRoleType() == null ? null : link.getRoleType().name())
                .createdBy(link.getCreatedBy())
                .createdByName(createdByName)
                .createdAt(link.getCreatedAt())
                .expiresAt(link.getExpiresAt())
                .maxUses(link.getMaxUses())
                .usedCount(link.getUsedCount())
                .status(effectiveStatus)
                .revokedAt(link.getRevokedAt())
                .revokedBy(link.getRevokedBy())
                .revokedByName(revokedByName)
                .url(externalConfig.getInviteAcceptBase() + "/invite/" + link.getToken())
                .joinedUsers(joinedUsers)
                .build();
    }

    /**
     * Computes the effective display status of an invite link based on both the
     * DB-stored status and the calculated expiry/usage limits.
     */
    private String computeEffectiveStatus(WorkspaceInviteLink link) {
        // Precedence is revoked, then expired, then limit reached: a link that is revoked and also
        // past expiry reports "REVOKED".
        if (link.getStatus() == InviteLinkStatus.REVOKED)
            return "REVOKED";
        if (link.getExpiresAt() != null && link.getExpiresAt().before(new Date()))
            return "EXPIRED";
        if (link.getMaxUses() > 0 && link.getUsedCount() >= link.getMaxUses())
            return "LIMIT_REACHED";
        return "ACTIVE";
    }

    /**
     * Resolves a user's display name from the pre-loaded user map.
     *
     * @return the user's name, or {@code null} if the ID is null or not found
     */
    private String resolveUserName(UUID userId, Map<UUID, User> userMap) {
        // A null map is accepted and treated as if no user were found.
        if (userId == null || userMap == null)
            return null;
        User user = userMap.get(userId);
        return user != null ? user.getName() : null;
    }

    private String generateToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        SECURE_RANDOM.nextBytes(bytes);
        // The URL-safe alphabet (letters, digits, '-' and '_') falls within the characters
        // validateTokenFormat accepts.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Small result record for the join endpoint. */
    public record JoinResult(boolean success, String workspaceId, String role, boolean alreadyMember) {
    }

    /** Maximum number of member previews to return in the public resolve. */
    private static final int MEMBER_PREVIEW_LIMIT = 5;
}
