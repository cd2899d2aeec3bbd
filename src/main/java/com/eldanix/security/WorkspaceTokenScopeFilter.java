/*
 * Narrows workspace responses to the workspace of the current request's token, and leaves them
 * unchanged when no such scope is set.
 */
package com.eldanix.security;

import com.eldanix.payload.response.MinimalWorkspaceResponse;
import com.eldanix.payload.response.UserResponse;

import java.util.List;
import java.util.UUID;

public final class WorkspaceTokenScopeFilter {

  private WorkspaceTokenScopeFilter() {}

  public static List<MinimalWorkspaceResponse> limit(List<MinimalWorkspaceResponse> workspaces) {
    UUID scope = WorkspaceTokenScope.current();
    if (scope == null || workspaces == null) return workspaces;
    String wanted = scope.toString();
    return workspaces.stream()
        .filter(ws -> ws != null && wanted.equalsIgnoreCase(ws.getWorkspaceId()))
        .toList();
  }

  public static void applyTo(UserResponse response) {
    UUID scope = WorkspaceTokenScope.current();
    if (scope == null || response == null) return;
    // The active workspace is set to the token's scope even if the user's list did not contain it.
    response.setActiveWorkspaceId(scope.toString());
    response.setWorkspaces(limit(response.getWorkspaces()));
  }
}
