/*
 * Converts a contact card between an immutable record and an insertion-ordered string-keyed map,
 * copying actions on construction and coercing loose map values back to strings when reading.
 */
package com.eldanix.network.presence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A primary contact rendered on the wire — the {@code people[]} entry of a
 * {@code network.presence} card.
 *
 * <p>Immutable. {@link #toMap()}/{@link #fromMap(java.util.Map)} define the wire shape.
 */
public record PrimaryContactCard(
        String label,
        String displayName,
        String kind,
        String description,
        String address,
        List<String> actions,
        String workingHours
) {
    /**
     * Null actions become an empty list, so toMap never emits a null actions value; List.copyOf
     * also rejects null elements and makes the list unmodifiable.
     */
    public PrimaryContactCard {
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("label", label);
        m.put("displayName", displayName);
        m.put("kind", kind);
        m.put("description", description);
        m.put("address", address);
        m.put("actions", actions);
        m.put("workingHours", workingHours);
        return m;
    }

    /**
     * Missing keys yield null fields, and a non-iterable actions value yields an empty list, e.g.
     * actions given as the plain string "Call" gives [].
     */
    public static PrimaryContactCard fromMap(Map<String, Object> m) {
        if (m == null) return null;
        return new PrimaryContactCard(
                str(m.get("label")),
                str(m.get("displayName")),
                str(m.get("kind")),
                str(m.get("description")),
                str(m.get("address")),
                strList(m.get("actions")),
                str(m.get("workingHours")));
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Null elements are skipped so the constructor's List.copyOf accepts the result.
     */
    static List<String> strList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof Iterable<?> it) {
            for (Object e : it) if (e != null) out.add(String.valueOf(e));
        }
        return out;
    }
}
