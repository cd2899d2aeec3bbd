/*
 * Serves the bytes of one variant of a profile media item to an authenticated caller. The item is
 * loaded first to find its owner. A caller who is not the owner must pass the owner's visibility
 * check and then the item's public flag. An optional version must match the item's current
 * version, and it also decides caching: versioned requests are cached privately for a year as
 * immutable, while unversioned ones must revalidate.
 */
package com.eldanix.profile;

import com.eldanix.model.User;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Duration;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Отдача байтов медиа свода для авторизованного пользователя.
 *
 * <p>Своё медиа доступно всегда; чужое — только по видимости viewer→owner
 * и только если сам медиа-item публичен.
 */
@RestController
@RequestMapping("/v1/profile/media")
@Tag(name = "Profile media content")
public class ProfileMediaContentController {

    /**
     * Used only for requests carrying v, which are rejected unless v equals the current media
     * version, so each cached URL maps to a single version.
     */
    private static final Duration IMMUTABLE_TTL = Duration.ofDays(365);

    private final ProfileMediaService media;
    private final ProfileService profileService;
    private final ProfileRelationResolver relations;

    public ProfileMediaContentController(ProfileMediaService media,
                                         ProfileService profileService,
                                         ProfileRelationResolver relations) {
        this.media = media;
        this.profileService = profileService;
        this.relations = relations;
    }

    @GetMapping("/{mediaId}/content")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Байты варианта медиа (thumbnail/preview/full/poster)")
    public ResponseEntity<byte[]> content(@CurrentUser UserPrincipal currentUser,
                                          @PathVariable UUID mediaId,
                                          @RequestParam(value = "variant", defaultValue = "preview") String variant,
                                          @RequestParam(value = "v", required = false) Long version) {
        UserProfileMedia item = media.requireById(mediaId);
        User owner = profileService.requireUser(item.getUserId());

        // The owner skips both checks below and can fetch non-public items.
        boolean own = owner.getId().equals(currentUser.getId());
        if (!own) {
            // Чужое медиа: проверяем видимость владельца и публичность самого медиа.
            ProfileVisibility visibility = relations.visibility(currentUser.getId(), owner);
            // Visibility is checked before the public flag, so a viewer barred from the profile
            // gets PROFILE_PRIVATE even for a non-public item.
            if (!relations.mediaVisible(visibility)) {
                throw new ProfileException(ProfileErrorCode.PROFILE_PRIVATE, "медиа недоступно");
            }
            // A non-public item on a visible profile is reported as not found rather than
            // forbidden.
            if (!item.isPublic()) {
                throw new ProfileException(ProfileErrorCode.MEDIA_NOT_FOUND, "медиа не найдено");
            }
        }

        // This check applies to the owner too. For example, an item at version 3 requested with
        // v=2 fails with requestedVersion 2 and currentVersion 3, while omitting v skips the
        // check.
        if (version != null && version.longValue() != item.getMediaVersion()) {
            throw new ProfileException(ProfileErrorCode.MEDIA_NOT_FOUND, "этой версии медиа больше нет")
                    .with("requestedVersion", version)
                    .with("currentVersion", item.getMediaVersion());
        }

        ProfileMediaService.Content content = media.content(item, variant);
        // A null content type falls back to application/octet-stream. The ETag joins id, content
        // version and variant, so each variant revalidates separately.
        return ResponseEntity.ok()
                .cacheControl(version == null
                        ? CacheControl.noCache().cachePrivate()
                        : CacheControl.maxAge(IMMUTABLE_TTL).cachePrivate().immutable())
                .contentType(MediaType.parseMediaType(content.contentType() == null
                        ? "application/octet-stream" : content.contentType()))
                .eTag("\"" + mediaId + "-" + content.version() + "-" + variant + "\"")
                .body(content.bytes());
    }
}
