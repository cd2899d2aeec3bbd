/*
 * Returns one flat list of workspace members, merging users who hold a role in the workspace with
 * people who hold live invitations. When a remote-first read service bean is available and
 * answers, its response is returned unchanged, ahead of the local VIEW check. Otherwise
 * non-deleted roles give the accepted members, enriched with invitedBy and createdAt from
 * membership rows when those can be read. Unexpired, non-deleted invitations give the pending
 * members, minus any whose email matches an accepted member. The combined list is sorted by email,
 * with timestamps rendered as UTC strings.
 */
package com.eldanix.controller;

import com.eldanix.desktop.sync.DesktopRemoteFirstWorkspaceMembersReadService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Invitation;
import com.eldanix.model.ParentType;
import com.eldanix.model.Role;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.InvitationRepository;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * All routes sit under /v1/custom, and the single endpoint here only reads.
 */
@RestController
@RequestMapping("/v1/custom")
@Tag(
        name = "Workspace Members",
        description = "Endpoints for retrieving information about workspace members "
                + "(including users who have accepted and those who are pending invitations)."
)
public class CustomWorkspaceMembersController {

    /**
     * Every timestamp is rendered in UTC regardless of the server's default zone.
     */
    private static final ZoneId UTC = ZoneId.of("UTC");
    /**
     * The XXX offset prints Z for a zero offset, so every string this formatter produces ends in Z
     * after the milliseconds.
     */
    private static final DateTimeFormatter ISO_WITH_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final InvitationRepository invitationRepository;
    private final RoleRepository roleRepository;
    private final UserRepository userRepository;
    private final UserWorkspaceMembershipRepository userWorkspaceMembershipRepository;
    private final AccessManager accessManager;
    /**
     * ObjectProvider lets this controller start when no such bean exists, in which case
     * getIfAvailable returns null.
     */
    private final ObjectProvider<DesktopRemoteFirstWorkspaceMembersReadService>
            desktopWorkspaceMembersReadProvider;

    public CustomWorkspaceMembersController(
            InvitationRepository invitationRepository,
            RoleRepository roleRepository,
            UserRepository userRepository,
            UserWorkspaceMembershipRepository userWorkspaceMembershipRepository,
            AccessManager accessManager,
            ObjectProvider<DesktopRemoteFirstWorkspaceMembersReadService>
                    desktopWorkspaceMembersReadProvider
    ) {
        this.invitationRepository = invitationRepository;
        this.roleRepository = roleRepository;
        this.userRepository = userRepository;
        this.userWorkspaceMembershipRepository = userWorkspaceMembershipRepository;
        this.accessManager = accessManager;
        this.desktopWorkspaceMembersReadProvider = desktopWorkspaceMembersReadProvider;
    }

    @Operation(
            summary = "Get detailed list of workspace members",
            description = """
                    Retrieves detailed information about users associated with the specified workspace:
                     • Those who have already accepted the invitation (existing in the system),
                     • And those who are still pending (an invitation has been sent but not accepted yet).
                    Requires authentication and at least VIEW permission for the requested workspace.
                    """
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Success. Returns a JSON structure with accepted users and pending invitations."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden. The current user does not have the required permissions (VIEW) for the workspace."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Workspace not found (only if you explicitly check for it)."
            )
    })
    @GetMapping("/workspaces/{workspaceId}/members")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getWorkspaceMembersDetailed(
            @PathVariable UUID workspaceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        DesktopRemoteFirstWorkspaceMembersReadService desktopWorkspaceMembersRead =
                desktopWorkspaceMembersReadProvider.getIfAvailable();
        if (desktopWorkspaceMembersRead != null) {
            Optional<ResponseEntity<Object>> remoteResponse =
                    desktopWorkspaceMembersRead.getWorkspaceMembers(workspaceId);
            // An empty Optional falls through to the local path, including its permission check.
            if (remoteResponse.isPresent()) {
                return remoteResponse.get();
            }
        }

        if (!accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return new ResponseEntity<>(
                    new ApiErrorResponse(false, "No permission to view this workspace", "ERR403"),
                    HttpStatus.FORBIDDEN
            );
        }

        // accepted members
        List<Role> roles = roleRepository.findByWorkspaceItemId(workspaceId).stream()
                .filter(Objects::nonNull)
                .filter(r -> !r.isDeleted())
                .filter(r -> r.getUserId() != null)
                .toList();

        // putIfAbsent keeps the first role listed for each user, so a user with several
        // non-deleted roles appears once, under whichever role the repository returned first.
        Map<UUID, Role> userIdToRole = new HashMap<>();
        for (Role r : roles) {
            userIdToRole.putIfAbsent(r.getUserId(), r);
        }

        // Best-effort membership lookup: if it fails, accepted users are still returned
        // from their roles, with null membership timestamps.
        Map<UUID, UserWorkspaceMembership> membershipByUserId = new HashMap<>();
        try {
            List<UserWorkspaceMembership> members =
                    userWorkspaceMembershipRepository.findByWorkspaceIdAndDeletedFalse(workspaceId);
            for (UserWorkspaceMembership m : members) {
                if (m != null && m.getUserId() != null) {
                    // A plain put means that when a user has more than one non-deleted membership
                    // row, the last one read wins.
                    membershipByUserId.put(m.getUserId(), m);
                }
            }
        } catch (Exception ignoredMembershipLookup) {
            // No-op by design.
        }

        // pending
        Date now = new Date();
        // An invitation with no expiry never lapses, and because after is strict, one expiring at
        // exactly this instant is dropped.
        List<Invitation> invitations = invitationRepository
                .findByItemIdAndParentType(workspaceId, ParentType.WORKSPACE).stream()
                .filter(Objects::nonNull)
                .filter(inv -> !inv.isDeleted())
                .filter(inv -> inv.getExpiresAt() == null || inv.getExpiresAt().after(now))
                .toList();

        List<WorkspaceMemberResponse> acceptedMembers = new ArrayList<>();
        // HashMap iteration order is arbitrary, which does no harm because the whole result is
        // sorted before returning.
        for (Map.Entry<UUID, Role> e : userIdToRole.entrySet()) {
            UUID uid = e.getKey();
            Role role = e.getValue();

            // A role whose user row no longer exists is skipped without any error.
            userRepository.findById(uid).ifPresent(user -> {
                UserWorkspaceMembership mem = membershipByUserId.get(uid);

                // Accepted entries never carry an invitation id, token or expiry; invitedBy and
                // createdAt stay null when no membership row was found or the lookup failed.
                WorkspaceMemberResponse dto = WorkspaceMemberResponse.builder()
                        .userId(user.getId())
                        .invitationId(null)
                        .roleId(role.getId())
                        .email(user.getEmail())
                        .name(user.getName())
                        .avatarUrl(UserAvatarUrl.of(user))
                        .roleType(role.getRoleType())
                        .accepted(true)
                        .invitationToken(null)
                        .expiresAt(null)
                        .invitedBy(mem != null && mem.getInvitedBy() != null ? mem.getInvitedBy().toString() : null)
                        .createdAt(mem != null ? formatUtc(mem.getCreatedAt()) : null)
                        .timeZone(user.getTimeZone())
                        .build();

                acceptedMembers.add(dto);
            });
        }

        List<WorkspaceMemberResponse> pendingMembers = new ArrayList<>();
        for (Invitation inv : invitations) {
            String email = inv.getEmail();
            // An invitation without an email cannot be matched or shown, so it is dropped.
            if (email == null) continue;

            // If there is already an accepted member with that email, skip
            boolean alreadyAccepted = acceptedMembers.stream()
                    .anyMatch(m -> m.getEmail() != null && m.getEmail().equalsIgnoreCase(email));
            // The match ignores letter case, so an invitation whose email differs from an accepted
            // member's only in case is hidden.
            if (alreadyAccepted) {
                continue;
            }

            // ISO-8601 in UTC with milliseconds
            String expiresAtString = formatUtc(inv.getExpiresAt());
            // Both strings are null when the invitation lacks the date, since formatUtc passes
            // null through.
            String createdAtString = formatUtc(inv.getCreatedAt());

            // The invitation token goes only to whoever sent the invitation or received it
            boolean invitedByViewer = Objects.equals(inv.getInviterId(), currentUser.getId());

            // The invitee may already have an account, in which case the entry shows their id,
            // name, avatar and time zone but the invited role type.
            Optional<User> userOpt = userRepository.findByEmail(email);
            if (userOpt.isPresent()) {
                User existingUser = userOpt.get();
                // A registered invitee also sees the token when they are the viewer, besides
                // whoever sent the invitation.
                boolean tokenVisible = invitedByViewer
                        || Objects.equals(existingUser.getId(), currentUser.getId());

                pendingMembers.add(
                        WorkspaceMemberResponse.builder()
                                .userId(existingUser.getId())
                                .invitationId(inv.getId())
                                .roleId(null)
                                .email(existingUser.getEmail())
                                .name(existingUser.getName())
                                .avatarUrl(UserAvatarUrl.of(existingUser))
                                .roleType(inv.getRoleType())
                                .accepted(false)
                                .invitationToken(tokenVisible ? inv.getToken() : null)
                                .expiresAt(expiresAtString)
                                .invitedBy(inv.getInviterId() != null ? inv.getInviterId().toString() : null)
                                .createdAt(createdAtString)
                                .timeZone(existingUser.getTimeZone())
                                .build()
                );
            } else {
                // With no account behind the email, only the inviter can see the token, and the
                // entry has no id, name, avatar or time zone.
                pendingMembers.add(
                        WorkspaceMemberResponse.builder()
                                .userId(null)
                                .invitationId(inv.getId())
                                .roleId(null)
                                .email(email)
                                .name(null)
                                .avatarUrl(null)
                                .roleType(inv.getRoleType())
                                .accepted(false)
                                .invitationToken(invitedByViewer ? inv.getToken() : null)
                                .expiresAt(expiresAtString)
                                .invitedBy(inv.getInviterId() != null ? inv.getInviterId().toString() : null)
                                .createdAt(createdAtString)
                                .build()
                );
            }
        }

        // Accepted entries go in first; because List.sort is stable, an accepted entry stays ahead
        // of a pending one with an equal email.
        List<WorkspaceMemberResponse> result = new ArrayList<>();
        result.addAll(acceptedMembers);
        result.addAll(pendingMembers);

        // Sort by email (case-insensitive), nulls last
        result.sort(Comparator
                .comparing(WorkspaceMemberResponse::getEmail, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

        return ResponseEntity.ok(result);
    }

    /**
     * A null date yields null instead of failing, so missing timestamps appear as null in the
     * response.
     */
    private static String formatUtc(Date d) {
        if (d == null) return null;
        return ZonedDateTime.ofInstant(d.toInstant(), UTC).format(ISO_WITH_MILLIS);
    }

}
