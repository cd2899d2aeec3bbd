/*
 * Holds an assembled profile as an immutable record and turns it into response maps. asMap builds
 * the full map with a fixed key order and leaves out optional keys when they are absent.
 * asCompactMap builds the list projection and chooses a thumbnail through primaryMedia.
 */
package com.eldanix.profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Каноническое представление профиля. Это не JPA-сущность, а собранный DTO.
 */
public record ProfileDto(
        String id,
        String ref,
        String host,
        String firstName,
        String lastName,
        String displayName,
        String username,
        String usernameCanonical,
        String mood,
        String avatarUrl,
        String primaryMediaId,
        List<ProfileMediaDto> profileMedia,
        long profileVersion,
        String updatedAt,
        ProfileVisibility visibility,
        ProfileCapabilities capabilities,
        boolean federated,
        String sourceNodeId,
        boolean stale,
        String staleSince,
        Map<String, Object> self) {

    /**
     * Keys are inserted in a fixed order into a LinkedHashMap, so the serialized field order is
     * stable between responses.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("ref", ref);
        m.put("host", host);
        m.put("firstName", firstName);
        m.put("lastName", lastName);
        m.put("displayName", displayName);
        m.put("username", username);
        m.put("usernameCanonical", usernameCanonical);
        m.put("mood", mood);
        m.put("avatarUrl", avatarUrl);
        m.put("primaryMediaId", primaryMediaId);
        // A null media list becomes an empty list, so profileMedia is always present as an array.
        List<Map<String, Object>> media = new ArrayList<>();
        if (profileMedia != null) {
            for (ProfileMediaDto item : profileMedia) {
                media.add(item.asMap());
            }
        }
        m.put("profileMedia", media);
        m.put("profileVersion", profileVersion);
        m.put("updatedAt", updatedAt);
        // The enum is written by its constant name. A null visibility stays null rather than
        // dropping the key.
        m.put("visibility", visibility == null ? null : visibility.name());
        m.put("capabilities", capabilities == null ? null : capabilities.asMap());
        m.put("federated", federated);
        // sourceNodeId, stale, staleSince and self are omitted entirely when absent, unlike the
        // fields above, which are always present even if null.
        if (sourceNodeId != null) {
            m.put("sourceNodeId", sourceNodeId);
        }
        // staleSince is written only together with stale: true, so a non-stale profile has neither
        // key.
        if (stale) {
            m.put("stale", true);
            m.put("staleSince", staleSince);
        }
        if (self != null) {
            m.put("self", self);
        }
        return m;
    }

    /** Компактная проекция для списков. */
    public Map<String, Object> asCompactMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ref", ref);
        m.put("id", id);
        m.put("displayName", displayName);
        m.put("usernameCanonical", usernameCanonical);
        m.put("profileVersion", profileVersion);
        // With a chosen media item, the thumbnail comes from its urls map under "thumbnail", or
        // null if the map is null. Without one, avatarUrl is used and the version is 0.
        ProfileMediaDto primary = primaryMedia();
        if (primary != null) {
            m.put("thumbnailUrl", primary.urls() == null ? null : primary.urls().get("thumbnail"));
            m.put("thumbnailVersion", primary.version());
        } else {
            m.put("thumbnailUrl", avatarUrl);
            m.put("thumbnailVersion", 0L);
        }
        return m;
    }

    /**
     * Returns the first item flagged primary. Otherwise it falls back to the first item, and
     * returns null for a null or empty list. For [a, b(primary)] it returns b, and for [a, b] with
     * no flag it returns a.
     */
    private ProfileMediaDto primaryMedia() {
        if (profileMedia == null) {
            return null;
        }
        for (ProfileMediaDto item : profileMedia) {
            if (item.primary()) {
                return item;
            }
        }
        return profileMedia.isEmpty() ? null : profileMedia.get(0);
    }
}
