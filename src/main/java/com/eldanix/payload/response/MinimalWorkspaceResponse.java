/*
 * Carries a workspace's identity, invitation, plan and storage figures to the client, plus a
 * per-category storage breakdown. Lombok generates accessors, equals and hashCode. The
 * nine-argument constructor leaves alias at "", creator null, member count 0 and the category list
 * empty, for callers to set afterwards.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MinimalWorkspaceResponse {
    private String workspaceId;
    private String workspaceName;
    private String workspaceIcon;
    private String invitation;

    private String plan;
    private int storageLimitGb;
    /**
     * Forces the alias into the JSON even when null or empty, overriding any wider non-null or
     * non-empty rule.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    
    private String workspaceAlias = "";
    /**
     * KB figures come straight from the constructor; nothing here ties them to each other or to
     * the GB limit.
     */
    private long storageLimitKb;
    private long storageUsedKb;
    private long storageAvailableKb;

    private String createdBy;
    private int totalMembers;

    /**
     * Starts empty so no-arg instances serialize as an empty array, not null.
     */
    private List<CategoryUsage> storageByCategory = new ArrayList<>();

    public MinimalWorkspaceResponse(String id, String name, String icon, String invitation, String plan, int storageLimitGb, long storageLimitKb, long storageUsedKb, long storageAvailableKb) {
        this.workspaceId = id;
        this.workspaceName = name;
        this.workspaceIcon = icon;
        this.invitation = invitation;

        this.plan = plan;
        this.storageLimitGb = storageLimitGb;
        this.storageLimitKb = storageLimitKb;
        this.storageUsedKb = storageUsedKb;
        this.storageAvailableKb = storageAvailableKb;
        this.storageByCategory = new ArrayList<>(); 
    }

    /**
     * One entry of the breakdown: a category label and the kilobytes it uses.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CategoryUsage {
        private String type;
        private long usedKb;
    }
}
