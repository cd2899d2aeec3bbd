package com.eldanix.payload.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A workspace's invite links: active ones, and all others (revoked, expired, used up).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InviteLinkListResponse {
    private boolean success;
    private List<WorkspaceInviteLinkResponse> activeLinks;
    private List<WorkspaceInviteLinkResponse> revokedLinks;
}
