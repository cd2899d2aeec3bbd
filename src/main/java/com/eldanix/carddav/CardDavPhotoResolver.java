package com.eldanix.carddav;

import com.eldanix.model.User;
import com.eldanix.profile.ProfileMediaService;
import com.eldanix.profile.UserProfileMedia;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Resolves a Layers account's avatar bytes, to be embedded into vCards.
 * <p>
 * A Layers avatar is stored as a URL ending in
 * {@code .../v1/profile/media/{mediaId}/content}. We recognise that form,
 * load the underlying {@link UserProfileMedia} through
 * {@link ProfileMediaService} and hand back its {@code full} rendition.
 * <p>
 * The service is obtained through an {@link ObjectProvider}, so it may be
 * absent. Anything that doesn't look like a Layers avatar, or whose bytes are
 * absent or oversized, yields {@link Optional#empty()}.
 */
@Component
@RequiredArgsConstructor
public class CardDavPhotoResolver {

    /**
     * Byte ceiling for an inlined photo (700 KB), well under
     * {@link CardDavController#MAX_RESOURCE_SIZE} even after base64 inflation.
     */
    public static final int MAX_PHOTO_BYTES = 700 * 1024;

    /**
     * Matches the backend-relative path a Layers-hosted avatar URL ends with,
     * e.g. {@code .../v1/profile/media/<uuid>/content?preset=...}.
     */
    private static final Pattern PROFILE_MEDIA_URL = Pattern.compile(
            "(?:^|/)v1/profile/media/([0-9a-fA-F-]{36})/content(?:\\?.*)?$");

    /**
     * Going through ObjectProvider means a missing ProfileMediaService bean leaves photos off
     * instead of failing context startup.
     */
    private final ObjectProvider<ProfileMediaService> mediaServiceProvider;

    /**
     * The avatar bytes to embed as PHOTO for {@code user}, or empty when there
     * is no Layers-hosted avatar or it can't be read within the byte budget.
     */
    public Optional<byte[]> photoOf(User user) {
        // Deleted or access-disabled accounts never get a PHOTO.
        if (user == null || user.isDeletedOrAccessDisabled()) {
            return Optional.empty();
        }
        // Only URLs matching PROFILE_MEDIA_URL yield an id; external avatar URLs return empty
        // here.
        UUID mediaId = parseMediaId(user.getProfilePictureUrl());
        if (mediaId == null) {
            return Optional.empty();
        }
        ProfileMediaService mediaService = mediaServiceProvider.getIfAvailable();
        if (mediaService == null) {
            return Optional.empty();
        }
        try {
            // Any RuntimeException from lookup or loading yields empty, so a failing media read
            // never fails card rendering.
            UserProfileMedia media = mediaService.requireById(mediaId);
            // Only inline the user's own public media.
            if (!media.getUserId().equals(user.getId()) || !media.isPublic()) {
                return Optional.empty();
            }
            ProfileMediaService.Content content = mediaService.content(media, "full");
            byte[] bytes = content.bytes();
            // 700 × 1024 = 716,800 bytes. Base64 expands that to 955,736 characters, which stays
            // under the 1,048,576-byte card limit.
            if (bytes == null || bytes.length == 0 || bytes.length > MAX_PHOTO_BYTES) {
                return Optional.empty();
            }
            return Optional.of(bytes);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private UUID parseMediaId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // find() is used instead of matches(), and the "(?:^|/)" anchor accepts any scheme, host
        // or prefix before "v1/". The group admits any 36 hex-or-dash characters, so
        // UUID.fromString can still reject it.
        Matcher matcher = PROFILE_MEDIA_URL.matcher(value.trim());
        if (!matcher.find()) {
            return null;
        }
        try {
            return UUID.fromString(matcher.group(1));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
