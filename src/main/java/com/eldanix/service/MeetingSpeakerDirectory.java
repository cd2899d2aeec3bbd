package com.eldanix.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Resolves any reference to a recording's speakers into its natural name.
 *
 * <p>A reference is the speaker's stable {@code key}, a name already, or
 * unknown.
 *
 * <p>The directory is immutable, so rendering costs one lookup per reference.
 */
public final class MeetingSpeakerDirectory {
    public record Speaker(String key, String name) {}

    /**
     * A reference split into both roles: the stable key (for linking) and the
     * current natural name (for display). Either can be null.
     */
    public record Reference(String speakerKey, String speakerName) {}

    /**
     * The shared result for blank input: no key and no name.
     */
    private static final Reference EMPTY = new Reference(null, null);

    private final Map<String, String> nameByKey;
    private final Map<String, String> keyByNormalizedName;

    private MeetingSpeakerDirectory(Map<String, String> nameByKey, Map<String, String> keyByNormalizedName) {
        this.nameByKey = nameByKey;
        this.keyByNormalizedName = keyByNormalizedName;
    }

    /**
     * Only a speaker whose name differs from its key gets a name; every key is
     * also indexed under its own normalized form. The first entry wins.
     */
    public static MeetingSpeakerDirectory of(Collection<Speaker> speakers) {
        Map<String, String> nameByKey = new LinkedHashMap<>();
        Map<String, String> keyByName = new LinkedHashMap<>();
        if (speakers != null) {
            for (Speaker speaker : speakers) {
                if (speaker == null) {
                    continue;
                }
                String key = trimToNull(speaker.key());
                String name = trimToNull(speaker.name());
                if (key == null) {
                    continue;
                }
                // A name equal to its key is not stored, so nameOf returns null for that speaker.
                if (name != null && !name.equals(key)) {
                    nameByKey.putIfAbsent(key, name);
                    // A speaker's name is indexed before its own key. With putIfAbsent, an earlier
                    // speaker's name outranks a later speaker's key that normalizes the same.
                    keyByName.putIfAbsent(MeetingTextSimilarity.normalizedKey(name), key);
                }
                keyByName.putIfAbsent(MeetingTextSimilarity.normalizedKey(key), key);
            }
        }
        // Both maps are frozen here, so a built directory never changes.
        return new MeetingSpeakerDirectory(Map.copyOf(nameByKey), Map.copyOf(keyByName));
    }

    /** The natural name of a speaker key, or null when the speaker is not named. */
    public String nameOf(String speakerKey) {
        String key = trimToNull(speakerKey);
        return key == null ? null : nameByKey.get(key);
    }

    /**
     * Splits the reference into the stable key (for linking) and the current
     * name (for display). Either can be null — an unknown reference keeps its
     * raw text as the key so nothing is lost.
     */
    public Reference resolve(String stored) {
        String value = trimToNull(stored);
        if (value == null) {
            return EMPTY;
        }
        // Only named keys match exactly here. Unnamed keys are found below through their
        // normalized form.
        if (nameByKey.containsKey(value)) {
            return new Reference(value, nameByKey.get(value));
        }
        String byName = keyByNormalizedName.get(MeetingTextSimilarity.normalizedKey(value));
        if (byName != null) {
            String name = nameByKey.get(byName);
            // The key is known but has no name, so the key itself is shown unless it is an opaque
            // handle.
            return new Reference(byName, name != null ? name : readableOrNull(byName));
        }
        // Not a known speaker at all: the reference is the only identity we
        // have. A UUID or a transcriber id is an opaque handle — never print
        // it as a person; text that reads as a name passes through.
        return new Reference(value, readableOrNull(value));
    }

    /** Opaque handles are stored in the key but never shown; real text passes through. */
    private static String readableOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            UUID.fromString(value);
            return null;
        } catch (IllegalArgumentException ignored) {
            // Not a UUID — check for a transcriber id next.
        }
        // "Speaker 2", "speaker_10" and "SPEAKER-3" are hidden. "Speaker A" passes through.
        return value.matches("(?i)speaker[-_ ]?\\d+") ? null : value;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static MeetingSpeakerDirectory ofPairs(List<String> keys, List<String> names) {
        List<Speaker> speakers = new ArrayList<>();
        if (keys != null) {
            for (int index = 0; index < keys.size(); index++) {
                // When names is shorter than keys, the extra keys get a null name. Extra names are
                // ignored.
                String name = names != null && index < names.size() ? names.get(index) : null;
                speakers.add(new Speaker(keys.get(index), name));
            }
        }
        return of(speakers);
    }
}
