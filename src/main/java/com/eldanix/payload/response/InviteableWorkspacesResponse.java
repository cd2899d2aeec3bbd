/*
 * Wraps InviteableWorkspaceDto entries in a single items list, with Lombok-generated accessors,
 * constructors and builder.
 */
package com.eldanix.payload.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InviteableWorkspacesResponse {
  private List<InviteableWorkspaceDto> items;
}
