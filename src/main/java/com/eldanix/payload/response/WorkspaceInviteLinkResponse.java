/*
 * Mutable data object describing a workspace invite link; Lombok generates accessors, equality, a
 * builder and both constructors.
 */
package com.eldanix.payload.response;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceInviteLinkResponse {
  private UUID       id;
  private String     token;
  private UUID       workspaceId;
  private String     workspaceName;
  private String     role;
  private UUID       createdBy;
  private String     createdByName;
  private Date       createdAt;
  private Date       expiresAt;
  /**
   * Primitive ints, so counts left unset by the builder or no-args constructor read as 0, not
   * null.
   */
  private int        maxUses;
  private int        usedCount;
  private String     status;
  private Date       revokedAt;
  private UUID       revokedBy;
  private String     revokedByName;
  private String     url;
  private List<InviteLinkJoinedUserDto> joinedUsers;
}
