package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitParticipantRecording;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Enriches track records with identity taken from participant events: the participant user id, and a display name
 * when the track has none yet. All lookups are in-memory by participant identity over the given events.
 */
final class ParticipantTrackNames {

    private ParticipantTrackNames() {
    }

    /**
     * Fills userId/displayName from the newest event for each track's identity, mutating {@code tracks} in place and
     * returning only the rows that actually changed (so the caller can persist just those).
     */
    static List<LiveKitParticipantRecording> fill(List<LiveKitParticipantEvent> eventsNewestFirst,
                                                   List<LiveKitParticipantRecording> tracks, ObjectMapper om) {
        // Null events or an empty track list return an empty immutable list, and no track is
        // touched.
        if (eventsNewestFirst == null || tracks == null || tracks.isEmpty()) return List.of();
        // newest per identity: first occurrence wins because the caller passes newest-first
        Map<String, LiveKitParticipantEvent> newestByIdentity = new LinkedHashMap<>();
        for (LiveKitParticipantEvent e : eventsNewestFirst) {
            if (e == null || !MeetingText.hasText(e.getIdentity())) continue;
            // Identities are trimmed on both sides of the lookup. putIfAbsent keeps the first
            // event seen, which is the newest only if the caller passes events newest-first.
            newestByIdentity.putIfAbsent(e.getIdentity().trim(), e);
        }

        List<LiveKitParticipantRecording> changed = new ArrayList<>();
        for (LiveKitParticipantRecording track : tracks) {
            if (track == null || !MeetingText.hasText(track.getParticipantIdentity())) continue;
            LiveKitParticipantEvent ev = newestByIdentity.get(track.getParticipantIdentity().trim());
            if (ev == null) continue; // no event for this identity -> row stays as-is
            UUID eventUserId = ev.getUserId();
            String eventDisplayName = MeetingText.cleanText(ev.getDisplayName());
            // Explicit event fields take precedence. The metadata JSON only fills whichever of
            // user id or display name is still missing. Metadata that fails to parse is ignored,
            // and the event fields stand alone.
            if (MeetingText.hasText(ev.getMetadata())) {
                try {
                    JsonNode meta = om.readTree(ev.getMetadata());
                    if (eventUserId == null) eventUserId = firstUuid(meta, "userId", "externalUserId");
                    if (!MeetingText.hasText(eventDisplayName)) eventDisplayName = firstText(meta, "name", "nickname", "displayName");
                } catch (Exception ignored) {
                }
            }
            boolean dirty = false;
            // A user id already on the track is never overwritten.
            if (track.getParticipantUserId() == null && eventUserId != null) {
                track.setParticipantUserId(eventUserId);
                dirty = true;
            }
            // A name is replaced only when it is blank or still a "guest-" placeholder. Any other
            // existing name is kept.
            if ((!MeetingText.hasText(track.getParticipantName()) || track.getParticipantName().startsWith("guest-"))
                    && MeetingText.hasText(eventDisplayName)) {
                track.setParticipantName(eventDisplayName.trim());
                dirty = true;
            }
            // updatedAt is bumped only on rows that changed, so untouched rows keep their
            // timestamp.
            if (dirty) {
                track.setUpdatedAt(new Date());
                changed.add(track);
            }
        }
        return changed;
    }

    private static UUID firstUuid(JsonNode node, String... names) {
        String value = firstText(node, names);
        if (!MeetingText.hasText(value)) return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns the first listed key whose value is a non-blank JSON string, trimmed. Numbers and
     * objects are skipped. For example, {"name":" ","nickname":"Ann"} gives "Ann".
     */
    private static String firstText(JsonNode node, String... names) {
        if (node == null || !node.isObject()) return null;
        for (String name : names) {
            JsonNode value = node.get(name);
            if (value != null && value.isTextual() && MeetingText.hasText(value.asText())) return value.asText().trim();
        }
        return null;
    }
}
