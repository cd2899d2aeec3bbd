/*
 * Builds the API view of one contact by merging the owner's Contact record with the linked User's
 * profile. Each shorter overload fills in defaults and chains down to the seven-argument factory,
 * which does all the work. The emailVisible flag drives several fields at once: full versus masked
 * email, inSharedWorkspace, online, presence and lastActiveAt. Relationship status and request
 * direction come only from the Contact, while name, mood and username come from the User and stay
 * null when no user is given.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.eldanix.model.Contact;
import com.eldanix.model.User;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContactDto {
    private UUID id;
    private UUID ownerId;
    private UUID linkedUserId;
    /** Полный email только при emailVisible; иначе замаскирован. */
    private String email;
    /** true — email показан полностью; иначе замаскирован. */
    private boolean emailVisible;
    /** Есть общий workspace. */
    private boolean inSharedWorkspace;
    private boolean counterpartyCanCall;
    private boolean counterpartyBlocked;
    private boolean blockedByCounterparty;
    /** Имя из профиля, если контакт зарегистрирован */
    private String name;
    private String avatar;
    private String mood;
    private String username;
    private String displayName;
    private String phone;
    private String organization;
    private String department;
    private String position;
    private String comment;
    /**
     * Without this annotation, Jackson would derive the key "favorite" from the isFavorite()
     * getter that Lombok generates, so this keeps the JSON key as "isFavorite".
     */
    @JsonProperty("isFavorite")
    private boolean isFavorite;
    private boolean canInviteToWorkspace;
    /** PENDING | ACCEPTED | REJECTED */
    private String relationshipStatus;
    /** incoming | outgoing — для pending-запросов. */
    private String requestDirection;
    private UUID requestedBy;
    private Instant respondedAt;
    /** Присутствие: true если онлайн. */
    private boolean online;
    /** online | offline | unknown */
    private String presence;
    private Instant lastActiveAt;
    /** Когда последний раз был онлайн. */
    private Instant lastSeenAt;

    private Instant createdAt;
    private Instant updatedAt;

    /**
     * Defaults to no invite right and a masked email, which also makes presence "unknown".
     */
    public static ContactDto of(Contact c, User u) {
        return of(c, u, false, false);
    }

    public static ContactDto of(Contact c, User u, boolean canInviteToWorkspace) {
        return of(c, u, canInviteToWorkspace, false);
    }

    public static ContactDto of(Contact c, User u, boolean canInviteToWorkspace, boolean emailVisible) {
        return of(c, u, canInviteToWorkspace, emailVisible, false, null);
    }

    /**
     * Adds presence inputs; lastSeenAt is left null.
     */
    public static ContactDto of(Contact c, User u, boolean canInviteToWorkspace, boolean emailVisible,
                                boolean online, java.time.Instant lastActiveAt) {
        return of(c, u, canInviteToWorkspace, emailVisible, online, lastActiveAt, null);
    }

    public static ContactDto of(Contact c, User u, boolean canInviteToWorkspace, boolean emailVisible,
                                boolean online, java.time.Instant lastActiveAt, java.time.Instant lastSeenAt) {
        // With no linked user, rawEmail is null and the masked path receives null.
        String rawEmail = u != null ? u.getEmail() : null;
        String email = emailVisible ? rawEmail : GlobalUserDto.maskEmail(rawEmail);
        // Presence is reported only when emailVisible is true; otherwise it is "unknown" even if
        // online is true, so the same flag gates both email and presence. lastSeenAt comes from the
        // user's own last-seen setting, which the caller has already applied.
        String presence = !emailVisible ? "unknown" : (online ? "online" : "offline");
        return ContactDto.builder()
                .id(c.getId())
                .ownerId(c.getOwnerId())
                .linkedUserId(c.getLinkedUserId())
                .email(email)
                .emailVisible(emailVisible && rawEmail != null)
                .inSharedWorkspace(emailVisible)
                .counterpartyCanCall(true)
                .name(u != null ? u.getName() : null)
                .avatar(avatarUrl(u))
                .mood(u != null ? u.getMood() : null)
                .username(u != null ? u.getUsername() : null)
                .displayName(c.getDisplayName())
                .phone(c.getPhone())
                .organization(c.getOrganization())
                .department(c.getDepartment())
                .position(c.getPosition())
                .comment(c.getComment())
                .isFavorite(c.isFavorite())
                .canInviteToWorkspace(canInviteToWorkspace)
                .relationshipStatus(c.getStatus() != null ? c.getStatus().name() : "ACCEPTED")
                .requestDirection(requestDirection(c))
                .requestedBy(c.getRequestedBy())
                .respondedAt(c.getRespondedAt() != null ? c.getRespondedAt().toInstant() : null)
                .online(emailVisible && online)
                .presence(presence)
                .lastActiveAt(emailVisible ? lastActiveAt : null)
                .lastSeenAt(lastSeenAt)
                .createdAt(c.getCreatedAt() != null ? c.getCreatedAt().toInstant() : null)
                .updatedAt(c.getUpdatedAt() != null ? c.getUpdatedAt().toInstant() : null)
                .build();
    }

    private static String avatarUrl(User u) {
        return UserAvatarUrl.of(u);
    }

    /**
     * Returns a direction only for a status other than ACCEPTED or REJECTED with a known
     * requester; for example, PENDING with requestedBy equal to ownerId gives "outgoing", and any
     * other requester gives "incoming".
     */
    private static String requestDirection(Contact c) {
        if (c.getStatus() == null || c.getRequestedBy() == null) {
            return null;
        }
        // Compares enum names as strings, so any status constant other than these two counts as
        // pending.
        if ("ACCEPTED".equals(c.getStatus().name()) || "REJECTED".equals(c.getStatus().name())) {
            return null;
        }
        return c.getRequestedBy().equals(c.getOwnerId()) ? "outgoing" : "incoming";
    }
}
