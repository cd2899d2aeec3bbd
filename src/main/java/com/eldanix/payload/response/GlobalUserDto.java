package com.eldanix.payload.response;

import com.eldanix.model.User;
import com.eldanix.util.UserAvatarUrl;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A registered user found outside the caller's contacts. The email is always masked; the
 * username is shown only when the user lets the caller find them by handle.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GlobalUserDto {
    private UUID id;
    private String name;
    private String email;
    private String avatar;
    private String username;

    public static GlobalUserDto of(User u, boolean handleVisible) {
        return GlobalUserDto.builder()
                .id(u.getId())
                .name(u.getName())
                .email(maskEmail(u.getEmail()))
                .avatar(UserAvatarUrl.of(u))
                .username(handleVisible ? u.getUsername() : null)
                .build();
    }

    /**
     * Keeps the first character of the local part and the whole domain, e.g. "j***@example.com".
     * Null stays null; a value without '@' is fully hidden.
     */
    public static String maskEmail(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        if (at < 0) {
            return "***";
        }
        String head = at == 0 ? "" : email.substring(0, 1);
        return head + "***" + email.substring(at);
    }
}
