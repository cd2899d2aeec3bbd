package com.eldanix.payload.response;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user who joined a workspace through an invite link.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InviteLinkJoinedUserDto {
    private UUID userId;
    private String name;
    private String avatarUrl;
    private Date joinedAt;
}
