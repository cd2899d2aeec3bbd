/*
 * Reads the workspace bound to the current request by a workspace API token from a request
 * attribute, and compares workspace ids against it.
 */
package com.eldanix.security;

import java.util.UUID;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public final class WorkspaceTokenScope {

  private WorkspaceTokenScope() {}

  /**
   * Workspace pinned by the current request's workspace API token, or null
   * if the request carries no such workspace binding.
   */
  public static UUID current() {
    // Any failure is swallowed and gives null, including an unparsable UUID string or a call made
    // outside a request.
    try {
      RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
      if (attrs == null) return null;
      Object raw = attrs.getAttribute("workspaceApiToken.workspaceId", RequestAttributes.SCOPE_REQUEST);
      if (raw instanceof UUID u) return u;
      if (raw instanceof String s && !s.isBlank()) return UUID.fromString(s);
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Returns true only when both ids are present and differ; null on either side counts as inside
   * the scope.
   */
  public static boolean outside(UUID tokenWorkspaceId, UUID itemWorkspaceId) {
    return tokenWorkspaceId != null
        && itemWorkspaceId != null
        && !tokenWorkspaceId.equals(itemWorkspaceId);
  }
}
