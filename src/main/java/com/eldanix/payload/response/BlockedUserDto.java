package com.eldanix.payload.response;

import com.eldanix.model.Contact;
import com.eldanix.model.User;
import com.eldanix.util.UserAvatarUrl;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user the caller has blocked. The profile fields are null when the user no longer exists.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BlockedUserDto {
    private UUID contactId;
    private UUID userId;
    private String name;
    private String username;
    private String avatar;
    /** When the block was set. */
    private Date blockedAt;

    public static BlockedUserDto of(Contact c, User u) {
        return BlockedUserDto.builder()
                .contactId(c.getId())
                .userId(c.getLinkedUserId())
                .name(u != null ? u.getName() : null)
                .username(u != null ? u.getUsername() : null)
                .avatar(u != null ? UserAvatarUrl.of(u) : null)
                .blockedAt(c.getRespondedAt())
                .build();
    }
}
