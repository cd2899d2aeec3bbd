/*
 * Serves read-only invitation lookups by token under /v1/info. There is a full view, and a compact
 * summary that adds a small sample of members and the inviter. Both endpoints look up the
 * invitation, reject unknown, expired or deleted tokens, then fetch display details of the invited
 * item from one repository per parent type. The summary answers a deleted invitation with 410 and
 * a body that reveals the item only to the signed-in invitee, found through the security context.
 * Any unexpected exception in either endpoint is logged and turned into a 500 with code ERR99.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.model.Invitation;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.InvitationRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessDerivedCacheService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes read-only metadata about invitations, looked up by token.
 */
@RestController
@RequestMapping("/v1/info")
public class InfoController {

    @Autowired
    private InvitationRepository invitationRepository;
    /**
     * Optional bean, so it may be null. In that case usedInvitation leaves workspaceId out for
     * non-workspace items.
     */
    @Autowired(required = false)
    private EntityManager entityManager;
    @Autowired
    private WorkspaceRepository workspaceRepository;
    @Autowired
    private FolderRepository folderRepository;
    @Autowired
    private PageRepository pageRepository;
    @Autowired
    private ProjectRepository projectRepository;
    /**
     * Supplies the set of users with view access, used for the member sample of folder, project
     * and page invitations.
     */
    @Autowired
    private AccessDerivedCacheService accessDerivedCacheService;
    @Autowired
    private UserRepository userRepository;
    
    /**
     * Used only for workspace invitations, where non-deleted membership rows decide who counts as
     * a member.
     */
    @Autowired
    private UserWorkspaceMembershipRepository userWorkspaceMembershipRepository;

    /**
     * Receives exceptions from the inner member lookups and from both outer handlers before the
     * error bodies are returned.
     */
    @Autowired
    private LoggingService loggingService;

    /** HTTP 410: this invitation has been used (deleted). */
    public static final String ERR_INVITATION_USED = "ERR_INVITATION_USED";

    /**
     * Compact view for an invitation token. Checks run in this order: an unknown token gives 404
     * ERR42, a deleted invitation gives 410 via usedInvitation, and an expired one gives 404
     * ERR43. Because deletion is checked before expiry, a used invitation that has also expired
     * still answers 410. Inviter and member lookups are each wrapped in their own try, so their
     * failures give partial data instead of a 500.
     */
    @Operation(summary = "Get Invitation info (compact) by token")
    @GetMapping("/{token}/summary")
    public ResponseEntity<Object> getInvitationInfoSummary(@PathVariable String token, @RequestParam(value = "limit", required = false) Integer limitParam) {
        try {
            // Retrieve the invitation using the token
            Optional<Invitation> invitationOpt = invitationRepository.findByToken(token);

            if (invitationOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    new ApiErrorResponse(false, "Invalid or expired token", "ERR42")
                );
            }

            Invitation invitation = invitationOpt.get();

            // A used (deleted) invitation answers with 410 Gone.
            if (invitation.isDeleted()) {
                // The 410 body is a plain map rather than ApiErrorResponse, so it can carry the
                // extra keys usedInvitation adds for the invitee.
                return ResponseEntity.status(HttpStatus.GONE).body(usedInvitation(invitation));
            }
            
            // Check if the invitation has expired
            if (invitation.getExpiresAt().before(new Date())) {
                // Expired means expiresAt is strictly before the current time. A null expiresAt
                // would throw on the check above and be answered by the outer catch as a 500.
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    new ApiErrorResponse(false, "Invalid or expired token", "ERR43")
                );
            }

            // Resolved before the members. An item missing from its repository yields an
            // ItemDetails with every field null rather than an error.
            ItemDetails itemDetails = loadItemDetails(invitation.getParentType(), invitation.getItemId());

            // Clamps the sample size to 1..5, defaulting to 3. For example, null gives 3, 0 or a
            // negative value gives 1, 10 gives 5, and 4 stays 4.
            int limit = (limitParam == null) ? 3 : Math.max(1, Math.min(limitParam, 5));

            // Resolve invited by member
            MemberView invitedBy = null;
            // Failures while resolving the inviter are swallowed without logging. invitedBy stays
            // null if the throw comes before it is assigned.
            try {
                java.util.UUID inviterId = invitation.getInviterId();
                if (inviterId != null) {
                    userRepository.findById(inviterId).ifPresent(u -> {});
                    Optional<User> inviterOpt = userRepository.findById(inviterId);
                    if (inviterOpt.isPresent()) {
                        User u = inviterOpt.get();
                        invitedBy = MemberView.builder().id(u.getId()).name(u.getName()).avatarUrl(UserAvatarUrl.of(u)).build();
                    } else {
                        // When the inviter has no user row, the view still carries the inviter id,
                        // with null name and avatar.
                        invitedBy = MemberView.builder().id(inviterId).name(null).avatarUrl(null).build();
                    }
                }
            } catch (Exception ignored) {}

            // Both keep these empty values if the matching branch throws, since each branch
            // catches and logs its own failure.
            int totalMembers = 0;
            List<MemberView> members = new ArrayList<>();
            if (invitation.getParentType() == com.eldanix.model.ParentType.WORKSPACE) {
                // Workspace: get from UserWorkspaceMembership directly
                try {
                    java.util.UUID wsId = invitation.getItemId();
                    List<com.eldanix.model.UserWorkspaceMembership> ms = userWorkspaceMembershipRepository.findByWorkspaceIdAndDeletedFalse(wsId);
                    // totalMembers counts every non-deleted membership row. The sample below is
                    // drawn from distinct non-null user ids, so the count and the sample come from
                    // differently filtered data.
                    totalMembers = ms == null ? 0 : ms.size();
                    List<java.util.UUID> firstIds = ms == null ? List.of() : ms.stream()
                            .map(com.eldanix.model.UserWorkspaceMembership::getUserId)
                            .filter(java.util.Objects::nonNull)
                            .distinct()
                            .limit(limit)
                            .toList();
                    // Resolve names/avatars in batch for the returned subset
                    List<User> users = userRepository.findAllById(firstIds);
                    // Indexing by id lets the loop below follow the order of firstIds, not the
                    // order findAllById returns. Ids with no user row are skipped, so members can
                    // hold fewer than limit entries.
                    java.util.Map<java.util.UUID, User> byId = users.stream().collect(java.util.stream.Collectors.toMap(User::getId, u -> u));
                    for (java.util.UUID uid : firstIds) {
                        User u = byId.get(uid);
                        if (u != null) {
                            members.add(MemberView.builder().id(u.getId()).name(u.getName()).avatarUrl(UserAvatarUrl.of(u)).build());
                        }
                    }
                } catch (Exception inner) {
                    loggingService.logException(inner);
                }
            } else {
                // Folder/Project/Page: use AccessDerivedCacheService to find users with view access
                try {
                    // Here totalMembers is the size of the access set, and the sample takes the
                    // first limit ids in the set's iteration order.
                    java.util.Set<java.util.UUID> userIds = accessDerivedCacheService.getAllUsersWithViewAccess(invitation.getItemId());
                    totalMembers = userIds.size();
                    List<java.util.UUID> firstIds = userIds.stream().limit(limit).toList();
                    List<User> users = userRepository.findAllById(firstIds);
                    // Same lookup and reordering as in the workspace branch. Users not found are
                    // dropped from the sample but still counted in totalMembers.
                    java.util.Map<java.util.UUID, User> byId = users.stream().collect(java.util.stream.Collectors.toMap(User::getId, u -> u));
                    for (java.util.UUID uid : firstIds) {
                        User u = byId.get(uid);
                        if (u != null) {
                            members.add(MemberView.builder().id(u.getId()).name(u.getName()).avatarUrl(UserAvatarUrl.of(u)).build());
                        }
                    }
                } catch (Exception inner) {
                    loggingService.logException(inner);
                }
            }

            // members holds at most limit entries, while totalMembers reports the full count. A
            // client can show the difference as the remaining members.
            InvitationInfoCompactResponse response = InvitationInfoCompactResponse.builder()
                    .invitationId(invitation.getId())
                    .itemId(invitation.getItemId())
                    .parentType(invitation.getParentType())
                    .roleType(invitation.getRoleType())
                    .itemDetails(itemDetails)
                    .members(members)
                    .totalMembers(totalMembers)
                    .invitedBy(invitedBy)
                    .build();

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Reached by failures in the token lookup, the expiry check, item details or response
            // building. Member and inviter errors never reach it because they are caught inside.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR99")
            );
        }
    }

    /**
     * Full view for an invitation token. It adds the invitee email and expiry but no members.
     * Unlike the summary, it checks expiry before deletion, and a deleted invitation answers 404
     * ERR43 like an expired one instead of 410.
     */
    @Operation(summary = "Get Invitation info by token")
    @GetMapping("/{token}")
    public ResponseEntity<Object> getInvitationInfo(@PathVariable String token) {
        try {
            // Retrieve the invitation using the token
            Optional<Invitation> invitationOpt = invitationRepository.findByToken(token);

            if (invitationOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    new ApiErrorResponse(false, "Invalid or expired token", "ERR42")
                );
            }

            Invitation invitation = invitationOpt.get();

            // Check if the invitation has expired
            if (invitation.getExpiresAt().before(new Date())) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    new ApiErrorResponse(false, "Invalid or expired token", "ERR43")
                );
            }

            // Soft-deleted invitations are treated as non-existent for info queries
            if (invitation.isDeleted()) {
                // Reuses the expired-token body, so a caller cannot tell a used invitation from an
                // expired one through this endpoint.
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    new ApiErrorResponse(false, "Invalid or expired token", "ERR43")
                );
            }

            // The item lookup follows the same rules as in the summary. The email and expiry
            // returned below come straight from the invitation row.
            ItemDetails itemDetails = loadItemDetails(invitation.getParentType(), invitation.getItemId());

            // Prepare response with invitation data and item details
            InvitationInfoResponse response = InvitationInfoResponse.builder()
                    .invitationId(invitation.getId())
                    .itemId(invitation.getItemId())
                    .parentType(invitation.getParentType())
                    .roleType(invitation.getRoleType())
                    .email(invitation.getEmail())
                    .expiresAt(invitation.getExpiresAt())
                    .itemDetails(itemDetails)
                    .build();

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR99")
            );
        }
    }

    /**
     * Body for a deleted invitation; 410 — this invitation has been used already. For the signed-in
     * invitee ("You") it also carries the parentType, itemId and, when resolvable, the
     * {@code workspaceId} of the item. For any other caller it stays generic: no parentType / itemId / workspaceId.
     */
    private Map<String, Object> usedInvitation(Invitation invitation) {
        // LinkedHashMap keeps insertion order, so the serialized body lists success, message and
        // code first, then usedByYou and any item keys.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("message", "Invitation was used already");
        body.put("code", ERR_INVITATION_USED);

        // Null for anonymous callers, which makes byYou false without touching the invitee id.
        UUID caller = currentUserId();
        // "You" = the signed-in user this invitation was sent to. Signed-out or another account
        // fails the equality, so this stays false there.
        boolean byYou = caller != null && invitation.getInviteeId() != null
                && caller.equals(invitation.getInviteeId());

        body.put("usedByYou", byYou);
        // Only the invitee receives the item location. Every other caller sees success, message,
        // code and usedByYou=false.
        if (byYou) {
            body.put("parentType", invitation.getParentType());
            body.put("itemId", invitation.getItemId());
            // A workspace invitation is its own workspace. For other parent types, the root id of
            // the item found through entityManager is used. That is null when the bean is absent
            // or the item is not found, and then the key is left out rather than sent as null.
            UUID workspaceId = invitation.getParentType() == com.eldanix.model.ParentType.WORKSPACE
                    ? invitation.getItemId()
                    : (entityManager == null ? null
                        : entityManager.findWorkspaceItemById(invitation.getItemId(), invitation.getParentType())
                            .map(WorkspaceItem::getRootId).orElse(null));
            if (workspaceId != null) body.put("workspaceId", workspaceId);
        }
        return body;
    }

    /** Current authenticated user id, or null for anonymous/non-user principals. */
    private static UUID currentUserId() {
        // getAuthentication() returns null when nobody is authenticated, so the chain throws
        // NullPointerException, which the catch maps to null. Principals that are not a
        // UserPrincipal, such as the anonymous placeholder, fail the instanceof check and also
        // give null.
        try {
            Object p = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            return (p instanceof UserPrincipal u) ? u.getId() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private ItemDetails loadItemDetails(ParentType parentType, UUID itemId) {
        // A null parentType throws at the switch and surfaces through the caller's catch as a 500.
        // Enum values not listed here get an empty ItemDetails.
        switch (parentType) {
            case WORKSPACE:
                return loadWorkspaceDetails(itemId);
            case FOLDER:
                return loadFolderDetails(itemId);
            case PAGE:
                return loadPageDetails(itemId);
            case PROJECT:
                return loadProjectDetails(itemId);
            default:
                return ItemDetails.builder().build();
        }
    }

    /**
     * Workspaces fill name, avatarUrl and icon. color and description stay null.
     */
    private ItemDetails loadWorkspaceDetails(UUID itemId) {
        return workspaceRepository.findById(itemId)
                .map(ws -> ItemDetails.builder()
                        .name(ws.getName())
                        .avatarUrl(ws.getAvatarUrl())
                        .icon(ws.getIcon())
                        .build())
                .orElse(ItemDetails.builder().build());
    }

    /**
     * Folders fill name, icon, color and description, but not avatarUrl.
     */
    private ItemDetails loadFolderDetails(UUID itemId) {
        return folderRepository.findById(itemId)
                .map(folder -> ItemDetails.builder()
                        .name(folder.getName())
                        .icon(folder.getIcon())
                        .color(folder.getColor())
                        .description(folder.getDescription())
                        .build())
                .orElse(ItemDetails.builder().build());
    }

    /**
     * Pages map their title onto name and fill only icon besides it.
     */
    private ItemDetails loadPageDetails(UUID itemId) {
        return pageRepository.findById(itemId)
                .map(page -> ItemDetails.builder()
                        .name(page.getTitle())
                        .icon(page.getIcon())
                        .build())
                .orElse(ItemDetails.builder().build());
    }

    /**
     * Projects fill the same four fields as folders, and avatarUrl stays null.
     */
    private ItemDetails loadProjectDetails(UUID itemId) {
        return projectRepository.findById(itemId)
                .map(project -> ItemDetails.builder()
                        .name(project.getName())
                        .icon(project.getIcon())
                        .color(project.getColor())
                        .description(project.getDescription())
                        .build())
                .orElse(ItemDetails.builder().build());
    }

    /**
     * Display fields for the invited item, shared by both responses. Which fields are non-null
     * depends on the loader that built it.
     */
    @Getter
    @Setter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ItemDetails {
        private String name;
        private String avatarUrl;
        private String icon;
        private String color;
        private String description;
    }

    /**
     * Immutable body of the full view. It is created only through its generated builder, and its
     * getters expose the fields for serialization.
     */
    public static class InvitationInfoResponse {
        private final UUID invitationId;
        private final UUID itemId;
        private final ParentType parentType;
        private final RoleType roleType;
        private final String email;
        private final Date expiresAt;
        private final ItemDetails itemDetails;

        @Builder
        public InvitationInfoResponse(UUID invitationId, UUID itemId, ParentType parentType, RoleType roleType, String email, Date expiresAt, ItemDetails itemDetails) {
            this.invitationId = invitationId;
            this.itemId = itemId;
            this.parentType = parentType;
            this.roleType = roleType;
            this.email = email;
            this.expiresAt = expiresAt;
            this.itemDetails = itemDetails;
        }

        public UUID getInvitationId() {
            return invitationId;
        }

        public UUID getItemId() {
            return itemId;
        }

        public ParentType getParentType() {
            return parentType;
        }

        public RoleType getRoleType() {
            return roleType;
        }

        public String getEmail() {
            return email;
        }

        public Date getExpiresAt() {
            return expiresAt;
        }

        public ItemDetails getItemDetails() {
            return itemDetails;
        }
    }

    /**
     * Small user card holding id, name and avatar, used for the member sample and the inviter.
     * name and avatarUrl are null when only the id is known.
     */
    @Getter
    @Setter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MemberView {
        private UUID id;
        private String name;
        private String avatarUrl;
    }

    /**
     * Immutable body of the summary, created through its builder. invitedBy is null when the
     * invitation has no inviter id.
     */
    public static class InvitationInfoCompactResponse {
        private final UUID invitationId;
        private final UUID itemId;
        private final ParentType parentType;
        private final RoleType roleType;
        private final ItemDetails itemDetails;
        private final List<MemberView> members;
        private final int totalMembers;
        private final MemberView invitedBy;

        @Builder
        public InvitationInfoCompactResponse(UUID invitationId, UUID itemId, ParentType parentType, RoleType roleType,
                                             ItemDetails itemDetails, List<MemberView> members, int totalMembers, MemberView invitedBy) {
            this.invitationId = invitationId;
            this.itemId = itemId;
            this.parentType = parentType;
            this.roleType = roleType;
            this.itemDetails = itemDetails;
            // A null member list is replaced with an empty one, so the serialized members field is
            // never null.
            this.members = members == null ? Collections.emptyList() : members;
            // Kept separate from members.size(). For example, with limit 3 and 12 workspace
            // memberships, members has at most 3 entries and totalMembers is 12.
            this.totalMembers = totalMembers;
            this.invitedBy = invitedBy;
        }

        public UUID getInvitationId() { return invitationId; }
        public UUID getItemId() { return itemId; }
        public ParentType getParentType() { return parentType; }
        public RoleType getRoleType() { return roleType; }
        public ItemDetails getItemDetails() { return itemDetails; }
        public List<MemberView> getMembers() { return members; }
        public int getTotalMembers() { return totalMembers; }
        public MemberView getInvitedBy() { return invitedBy; }
    }
}
