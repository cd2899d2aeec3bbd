package com.eldanix.channels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The channel isolation barrier: a subscriber's identity and behaviour must not be observable
 * by the channel's other members. A scrubbed event that still tells the client who reacted
 * is a membership oracle. Both helpers are pure.
 */
public final class ChannelPrivacy {
    /** Events that carry a reader's own behaviour and have no payload to keep: never delivered. */
    static final Set<String> AUTHORS_ONLY_EVENTS =
            Set.of("chat_typing");

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ChannelPrivacy() {
    }

    /**
     * The pre-broadcast scrub of one serialized message. Reactions collapse to a per-emoji
     * count plus a boolean "mine", dropping the per-user list. Delivery/read receipts survive
     * only for this reader. A null viewer sees no identity.
     */
    public static Map<String, Object> scrubMessage(Map<String, Object> dto, UUID viewer) {
        if (dto == null) return null;
        // This copies only the top level, so the receipt rows kept below are the original objects.
        Map<String, Object> out = new LinkedHashMap<>(dto);
        if (dto.get("reactions") instanceof List<?> reactions) {
            List<Map<String, Object>> slim = new ArrayList<>(reactions.size());
            for (Object o : reactions) {
                // Non-map entries are dropped.
                if (!(o instanceof Map<?, ?> row)) continue;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("emoji", row.get("emoji"));
                r.put("count", row.get("count"));
                // The users list must hold UUID strings. Other element types never count as mine.
                boolean mine = viewer != null && row.get("users") instanceof List<?> users
                        && users.contains(viewer.toString());
                r.put("mine", mine);
                slim.add(r);
            }
            out.put("reactions", slim);
        }
        // The key stays present, and a null viewer gets an empty list.
        for (String key : List.of("deliveryReceipts", "readReceipts")) {
            if (dto.get(key) instanceof List<?> receipts) {
                List<Object> own = new ArrayList<>();
                for (Object o : receipts) {
                    if (o instanceof Map<?, ?> row
                            && viewer != null && viewer.toString().equals(String.valueOf(row.get("userId")))) {
                        own.add(o);
                    }
                }
                out.put(key, own);
            }
        }
        return out;
    }

    /**
     * The pre-delivery scrub of one live event. null = never deliver. A reaction event keeps
     * its reactor's userId only for that reader. Any event whose payload carries reactions
     * or receipts inline is scrubbed like a message.
     */
    public static Map<String, Object> scrubEvent(String type, Map<String, Object> data, UUID member) {
        // Checked before the null test, so typing events are dropped whatever their payload.
        if (AUTHORS_ONLY_EVENTS.contains(type)) return null;
        if (data == null) return null;
        if ("chat_message_reaction".equals(type)) {
            Map<String, Object> out = new LinkedHashMap<>(data);
            // A null member always loses the userId.
            if (member == null || !member.toString().equals(String.valueOf(data.get("userId")))) {
                out.remove("userId"); // other readers learn only that a reaction happened
            }
            return scrubMessage(out, member);
        }
        if (data.containsKey("reactions") || data.containsKey("deliveryReceipts")
                || data.containsKey("readReceipts")) {
            return scrubMessage(data, member);
        }
        // Other events are delivered unchanged, as the same map.
        return data;
    }
}
