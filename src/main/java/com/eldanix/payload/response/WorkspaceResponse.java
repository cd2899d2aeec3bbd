package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A workspace with its members. The all-args constructor follows the field order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceResponse {
    private String workspaceId;
    private String workspaceName;
    private String workspaceIcon;
    private List<MemberResponse> members;
    private Date createdAt;
    private Date updatedAt;
    private List<String> groups;
    private String avatarUrl;
    /** Plan name; "FREE" when the workspace has none. */
    private String plan;
    /**
     * Keeps the JSON key "isPublic" instead of the "public" Jackson infers from isPublic().
     */
    @JsonProperty("isPublic")
    private boolean isPublic;
    private boolean deleted;

    /**
     * A member with the role and access right that reach them (directly or through a group).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MemberResponse {
        private String userId;
        private String role;
        private String accessRight;
        private String name;
        private String avatar;
    }
}
