/*
 * Response payload for an invite link: the workspace it points to, the role it carries and its
 * expiry, plus the member count, inviter details and member previews. Lombok generates the
 * accessors, both constructors and a builder.
 */
package com.eldanix.payload.response;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InviteLinkPublicResponse {
    private boolean success;

    // Workspace info
    private String workspaceId;
    private String workspaceName;
    private String workspaceIcon;
    private String workspaceAvatarUrl;

    // Link info
    private String role;
    private Date expiresAt;

    // Extra info
    private int memberCount;
    private boolean alreadyMember;
    private String invitedByName;
    private String invitedByAvatarUrl;
    private List<MemberPreview> memberPreviews;

    /**
     * Nested preview holding only a member's name and avatar URL, one per entry in memberPreviews.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MemberPreview {
        private String name;
        private String avatarUrl;
    }
}
