/*
 * Carries one workspace member entry with user, invitation and role identifiers, profile fields
 * and an accepted flag; Lombok generates the builder, accessors and both constructors, and times
 * are held as plain strings.
 */
package com.eldanix.controller;

import com.eldanix.model.RoleType;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
class WorkspaceMemberResponse {
    private UUID userId;
    private UUID invitationId;
    private UUID roleId;
    private String email;
    private String name;
    private String avatarUrl;
    private RoleType roleType;
    private boolean accepted;
    private String invitationToken;
    private String expiresAt;
    private String invitedBy;
    private String createdAt;
    private String timeZone;
}
