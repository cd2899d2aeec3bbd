/*
 * Copies current profile data into two older response DTOs. Each overload first asks
 * ProfileService for a ProfileDto under a visibility level: SELF for the caller's own account, or
 * the resolved viewer-to-target level for a public profile. It then overwrites selected fields and
 * turns media into plain maps. The DTO is built before any setter runs, so a failure while
 * building leaves the response untouched. Runtime errors are logged and swallowed.
 */
package com.eldanix.profile;

import com.eldanix.dto.UserProfileDTO;
import com.eldanix.model.User;
import com.eldanix.payload.response.UserResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Дописывает в устаревшие DTO ответов {@code /v1/me} и {@code /v1/nickname} данные
 * актуального профиля. Ошибки только логируются, исходный ответ остаётся как есть.
 */
@Component
public class ProfileLegacyEnricher {

    private static final Logger log = LoggerFactory.getLogger(ProfileLegacyEnricher.class);

    private final ProfileService profileService;
    private final ProfileRelationResolver relations;

    public ProfileLegacyEnricher(ProfileService profileService, ProfileRelationResolver relations) {
        this.profileService = profileService;
        this.relations = relations;
    }

    /** Дополняет ответ собственного аккаунта ({@code /v1/me}). */
    public void enrich(UserResponse response, User user) {
        if (response == null || user == null) return;
        try {
            // The own account is always rendered at SELF visibility with the own flag set.
            ProfileDto profile = profileService.build(user, ProfileVisibility.SELF, true);
            response.setProfileVersion(profile.profileVersion());
            response.setProfileRef(profile.ref());
            response.setFirstName(profile.firstName());
            response.setLastName(profile.lastName());
            response.setDisplayName(profile.displayName());
            response.setUsernameCanonical(profile.usernameCanonical());
            response.setPrimaryMediaId(profile.primaryMediaId());
            response.setProfileMedia(mediaMaps(profile));
            // Setup status is read from the user rather than from the built profile, and only
            // /v1/me gets it.
            response.setProfileSetup(profileService.setupStatus(user));
        } catch (RuntimeException e) {
            log.warn("[profile] не удалось дописать профиль в /v1/me: {}", e.toString());
        }
    }

    /** Дополняет публичный профиль ({@code /v1/nickname}), отрисованный под viewer. */
    public void enrich(UserProfileDTO dto, User target, UUID viewerId) {
        if (dto == null || target == null) return;
        try {
            ProfileVisibility viewerVisibility = relations.visibility(viewerId, target);
            // The own flag is true only when the resolver reports SELF, for example a viewer
            // opening their own nickname page.
            boolean own = viewerVisibility == ProfileVisibility.SELF;
            ProfileDto profile = profileService.build(target, viewerVisibility, own);
            dto.setProfileVersion(profile.profileVersion());
            dto.setProfileRef(profile.ref());
            dto.setDisplayName(profile.displayName());
            // Unlike /v1/me, this path sets the username but not the first or last name.
            dto.setUsername(profile.username());
            dto.setUsernameCanonical(profile.usernameCanonical());
            dto.setPrimaryMediaId(profile.primaryMediaId());
            dto.setProfileMedia(mediaMaps(profile));
        } catch (RuntimeException e) {
            log.warn("[profile] не удалось дописать профиль в /v1/nickname: {}", e.toString());
        }
    }

    /**
     * Converts each media entry through asMap. When the profile has no media it returns an empty
     * list, never null.
     */
    private List<Map<String, Object>> mediaMaps(ProfileDto profile) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (profile.profileMedia() == null) return out;
        for (ProfileMediaDto media : profile.profileMedia()) {
            out.add(media.asMap());
        }
        return out;
    }
}
