/*
 * Turns UserProfileMedia entities into ProfileMediaDto records and builds their content URLs under
 * one base path. toDto derives the primary flag and a rounded aspect ratio, and toDtos applies it
 * in list order. urls picks variants by status and type, and every URL carries the media version
 * in v, so it changes whenever the version does. legacyAvatarUrl chooses a single variant for the
 * avatar field.
 */
package com.eldanix.profile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Собирает DTO медиа профиля и URL его вариантов (thumbnail/preview/full/poster).
 */
@Component
public class ProfileMediaMapper {

    /**
     * These names serve both as keys in the urls map and as the variant query value.
     */
    public static final String VARIANT_THUMBNAIL = "thumbnail";
    public static final String VARIANT_PREVIEW = "preview";
    public static final String VARIANT_FULL = "full";
    public static final String VARIANT_POSTER = "poster";

    private static final String BASE = "/v1/profile/media/";

    public ProfileMediaDto toDto(UserProfileMedia media, UUID primaryMediaId, boolean includeUrls) {
        // An item is primary only when a primary id exists and equals its own id, so a null
        // primaryMediaId makes every item non-primary.
        boolean primary = primaryMediaId != null && primaryMediaId.equals(media.getId());
        Double aspect = null;
        // Example: width 1920 and height 1080 give 1920000.0 / 1080 = 1777.78, which rounds to
        // 1778 and becomes 1.778; a missing size or a zero height leaves aspectRatio null.
        if (media.getWidth() != null && media.getHeight() != null && media.getHeight() > 0) {
            aspect = Math.round((media.getWidth() * 1000.0) / media.getHeight()) / 1000.0;
        }
        // With includeUrls false, urls is null, so the key is dropped both from the JSON and from
        // asMap.
        return new ProfileMediaDto(
                media.getId().toString(),
                media.getMediaType().name(),
                media.getPosition(),
                media.getStatus().name(),
                media.getMediaVersion(),
                primary,
                media.getWidth(),
                media.getHeight(),
                aspect,
                media.getDurationMs(),
                media.getContentType(),
                media.getSizeBytes(),
                includeUrls ? urls(media) : null,
                media.getFailureCode(),
                iso(media.getCreatedAt()),
                iso(media.getUpdatedAt()));
    }

    public List<ProfileMediaDto> toDtos(List<UserProfileMedia> media, UUID primaryMediaId, boolean includeUrls) {
        // Output keeps the input order, one DTO per entity.
        List<ProfileMediaDto> out = new ArrayList<>(media.size());
        for (UserProfileMedia item : media) {
            out.add(toDto(item, primaryMediaId, includeUrls));
        }
        return out;
    }

    public Map<String, String> urls(UserProfileMedia media) {
        Map<String, String> urls = new LinkedHashMap<>();
        String id = media.getId().toString();
        long v = media.getMediaVersion();
        // The poster is added whatever the status, so an item that is not READY may expose only a
        // poster; the other variants appear only once it is READY.
        if (media.hasPoster()) {
            urls.put(VARIANT_POSTER, BASE + id + "/content?variant=" + VARIANT_POSTER + "&v=" + v);
        }
        if (media.getStatus() != ProfileMediaStatus.READY) {
            return urls;
        }
        urls.put(VARIANT_THUMBNAIL, BASE + id + "/content?variant=" + VARIANT_THUMBNAIL + "&v=" + v);
        urls.put(VARIANT_PREVIEW, BASE + id + "/content?variant=" + VARIANT_PREVIEW + "&v=" + v);
        urls.put(VARIANT_FULL, BASE + id + "/content?variant=" + VARIANT_FULL + "&v=" + v);
        if (media.getMediaType() == ProfileMediaType.VIDEO) {
            // Video playback reuses the full variant URL under a separate key.
            urls.put("playback", BASE + id + "/content?variant=" + VARIANT_FULL + "&v=" + v);
        }
        return urls;
    }

    /** URL главного медиа для устаревшего поля аватара; null, если медиа нет или оно не публично. */
    public String legacyAvatarUrl(UserProfileMedia primary) {
        // Absent or non-public media gives null; video uses the poster and other types the
        // preview, so a public photo at version 3 gives .../content?variant=preview&v=3.
        if (primary == null || !primary.isPublic()) {
            return null;
        }
        return BASE + primary.getId() + "/content?variant="
                + (primary.getMediaType() == ProfileMediaType.VIDEO ? VARIANT_POSTER : VARIANT_PREVIEW)
                + "&v=" + primary.getMediaVersion();
    }

    private static String iso(Instant instant) {
        // Null stays null; otherwise the instant is written in ISO-8601 form.
        return instant == null ? null : instant.toString();
    }
}
