/*
 * Flat DTO naming one workspace by its id, name and icon, built through Lombok's builder.
 */
package com.eldanix.payload.response;

import com.eldanix.model.Workspace;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InviteableWorkspaceDto {
  private UUID workspaceId;
  private String workspaceName;
  private String workspaceIcon;

  /**
   * Copies the three fields straight from the given Workspace; a null argument throws
   * NullPointerException at the first getter.
   */
  public static InviteableWorkspaceDto of(Workspace w) {
    return InviteableWorkspaceDto.builder()
        .workspaceId(w.getId())
        .workspaceName(w.getName())
        .workspaceIcon(w.getIcon())
        .build();
  }
}
