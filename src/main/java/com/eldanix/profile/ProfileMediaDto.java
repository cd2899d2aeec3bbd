/*
 * Holds one profile media item as sent in API replies. Jackson leaves out null fields because of
 * NON_NULL, and asMap gives the same data as an ordered map for controllers that reply with maps.
 */
package com.eldanix.profile;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/** Представление медиа профиля для ответов API. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ProfileMediaDto(
        String id,
        String type,
        int position,
        String status,
        long version,
        boolean primary,
        Integer width,
        Integer height,
        Double aspectRatio,
        Long durationMs,
        String mimeType,
        Long sizeBytes,
        Map<String, String> urls,
        String failureCode,
        String createdAt,
        String updatedAt) {

    /** Плоское представление для контроллеров, которые отдают {@code Map<String,Object>}. */
    public Map<String, Object> asMap() {
        // The keys from id to primary are always present, and createdAt and updatedAt are put even
        // when null, unlike record serialization, where NON_NULL drops them.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("type", type);
        m.put("position", position);
        m.put("status", status);
        m.put("version", version);
        m.put("primary", primary);
        // The remaining nullable fields are left out of the map when null rather than mapped to
        // null.
        if (width != null) m.put("width", width);
        if (height != null) m.put("height", height);
        if (aspectRatio != null) m.put("aspectRatio", aspectRatio);
        if (durationMs != null) m.put("durationMs", durationMs);
        if (mimeType != null) m.put("mimeType", mimeType);
        if (sizeBytes != null) m.put("sizeBytes", sizeBytes);
        if (urls != null) m.put("urls", urls);
        if (failureCode != null) m.put("failureCode", failureCode);
        m.put("createdAt", createdAt);
        m.put("updatedAt", updatedAt);
        return m;
    }
}
