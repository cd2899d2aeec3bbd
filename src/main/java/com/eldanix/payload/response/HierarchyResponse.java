package com.eldanix.payload.response;

import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user together with one accessible root item and everything below it, as archived by the
 * hierarchy build/restore endpoints.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HierarchyResponse {
    private User user;
    private WorkspaceItem hierarchy;
}
