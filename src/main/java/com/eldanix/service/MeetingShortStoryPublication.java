/*
 * Turns a meeting-short contract into one story-creation request whose items are trimmed clips of
 * a single video attachment. Each map in the contract's "text" list gives a time window and
 * optional badge, lead, quote and subtitle text. Each valid window becomes a video item, and its
 * text is laid out as media areas in normalized story coordinates (0 to 1). Null comes back
 * whenever no item can be built, so callers must treat null as "nothing to publish".
 */
package com.eldanix.service;

import com.eldanix.dto.stories.CreateStoryItemRequest;
import com.eldanix.dto.stories.CreateStoryRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MeetingShortStoryPublication {
    private static final double CAPTION_X = 0.5;
    private static final double CAPTION_Y = 0.9;
    private static final double CAPTION_WIDTH = 0.9;
    /**
     * Vertical space per estimated quote line; together with CHARS_PER_LINE it sets the quote box
     * height.
     */
    private static final double LINE_HEIGHT = 0.045;
    private static final int CHARS_PER_LINE = 48;
    // Caption text scale, stored both on the area and in its style.
    private static final double CAPTION_SCALE = 0.72;

    /**
     * Longer quotes are cut to this many characters before their height is estimated.
     */
    private static final int MAX_TEXT_LENGTH = 1000;

    // Editorial-card layout: badge and lead sit near the top, in normalized
    // story coordinates.

    private static final double BADGE_Y = 0.048;
    private static final double BADGE_WIDTH = 0.9;
    private static final double BADGE_HEIGHT = 0.07;
    private static final double LEAD_Y = 0.094;
    private static final double LEAD_HEIGHT = 0.05;
    private static final double LEAD_SCALE = 0.66;
    private static final double ATTRIBUTION_HEIGHT = 0.04;

    private MeetingShortStoryPublication() {}

    /**
     * Returns null when the contract or attachment id is null, when there are no overlay maps, or
     * when no overlay has a usable window; videoId only feeds the client story id.
     */
    public static CreateStoryRequest from(
            Map<String, Object> contract,
            UUID attachmentId,
            UUID videoId,
            String privacy,
            Integer expiresInHours
    ) {
        if (contract == null || attachmentId == null) {
            return null;
        }
        List<Map<String, Object>> overlays = textOverlays(contract);
        if (overlays.isEmpty()) {
            return null;
        }
        List<CreateStoryItemRequest> items = new ArrayList<>();
        for (Map<String, Object> overlay : overlays) {
            Long startMs = asLong(overlay.get("startMs"));
            Long endMs = asLong(overlay.get("endMs"));
            // Skips overlays whose window is missing, non-numeric, empty or reversed.
            if (startMs == null || endMs == null || endMs <= startMs) {
                continue;
            }
            CreateStoryItemRequest item = new CreateStoryItemRequest();
            item.setAttachmentId(attachmentId);
            item.setKind("video");
            // The duration is end minus start, so a window of 2000 to 5500 gives 3500 ms.
            item.setDurationMs((int) (endMs - startMs));
            item.setLayout("fill");
            item.setTrim(Map.of("startMs", startMs, "endMs", endMs));
            // The subtitle is used twice: as the item caption and as the attribution area under
            // the quote.
            String speaker = asText(overlay.get("subtitle"));
            if (speaker != null) {
                item.setCaption(speaker);
            }
            // Only a real Boolean true counts; a missing or non-boolean value still shows the
            // attribution area.
            boolean speakerOnPicture = Boolean.TRUE.equals(overlay.get("subtitleOnPicture"));

            String quote = asText(overlay.get("text"));
            String badge = asText(overlay.get("badge"));
            List<Map<String, Object>> areas = new ArrayList<>();
            // Badge and lead go in fixed bands at the top; the quote sits near
            // the bottom, with the attribution right below it.
            if (badge != null) {
                areas.add(textArea(badge, CAPTION_X, BADGE_Y, BADGE_WIDTH, BADGE_HEIGHT, 1.0));
            }
            String lead = asText(overlay.get("lead"));
            if (lead != null) {
                areas.add(textArea(lead, CAPTION_X, LEAD_Y, CAPTION_WIDTH, LEAD_HEIGHT, LEAD_SCALE));
            }
            if (quote != null) {
                String text = quote.length() > MAX_TEXT_LENGTH ? quote.substring(0, MAX_TEXT_LENGTH) : quote;
                // For a 100-character quote there are ceil(100/48) = 3 lines, so the height is 3 *
                // 0.045 + 0.03 = 0.165.
                double quoteHeight = clampNormalized(estimatedLines(text) * LINE_HEIGHT + 0.03);
                // Keeps the box's bottom edge on screen: a 1000-character quote gives 21 lines and
                // height 0.975, so y drops from 0.9 to 1 - 0.4875 = 0.5125.
                double quoteY = Math.min(CAPTION_Y, 1.0 - quoteHeight / 2.0);
                areas.add(textArea(text, CAPTION_X, quoteY, CAPTION_WIDTH, quoteHeight, CAPTION_SCALE));
                if (speaker != null && !speakerOnPicture) {
                    // Centers the attribution 0.02 below the quote's bottom edge; with the
                    // 0.165-high quote at 0.9 that is 1.0025, clamped to 1.0.
                    areas.add(textArea(speaker, CAPTION_X, clampNormalized(quoteY + quoteHeight / 2.0 + 0.02),
                            CAPTION_WIDTH, ATTRIBUTION_HEIGHT, LEAD_SCALE));
                }
            }
            // An item with no text areas is still published as a plain trimmed clip.
            if (!areas.isEmpty()) {
                item.setMediaAreas(areas);
            }
            items.add(item);
        }
        if (items.isEmpty()) {
            return null;
        }
        CreateStoryRequest request = new CreateStoryRequest();
        request.setClientStoryId("meeting-short:" + videoId);
        request.setPrivacy(privacy);
        request.setExpiresInHours(expiresInHours);
        request.setItems(items);
        return request;
    }

    /**
     * Builds one text area with a fixed white, centered, outline style; the scale is written both
     * on the area and in its style.
     */
    private static Map<String, Object> textArea(
            String text,
            double x,
            double y,
            double width,
            double height,
            double scale
    ) {
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("align", "center");
        style.put("color", "#ffffff");
        style.put("background", false);
        style.put("variant", "outline");
        style.put("scale", scale);
        style.put("source", "layers-meeting-short");

        Map<String, Object> area = new LinkedHashMap<>();
        area.put("type", "text");
        area.put("text", text);
        area.put("x", x);
        area.put("y", y);
        area.put("width", width);
        area.put("height", height);
        area.put("scale", scale);
        area.put("rotation", 0);
        area.put("style", style);
        return area;
    }

    private static int estimatedLines(String text) {
        // Rounds up and never returns less than one line, so even an empty string gets a box.
        return Math.max(1, (int) Math.ceil(text.length() / (double) CHARS_PER_LINE));
    }

    private static double clampNormalized(double value) {
        return Math.min(1.0, Math.max(0.0, value));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> textOverlays(Map<String, Object> contract) {
        // A missing or non-list "text" yields no overlays; non-map entries are dropped, and the
        // map keys are not checked by the cast.
        Object text = contract.get("text");
        if (!(text instanceof List<?> list)) {
            return List.of();
        }
        List<Map<String, Object>> overlays = new ArrayList<>();
        for (Object entry : list) {
            if (entry instanceof Map<?, ?> map) {
                overlays.add((Map<String, Object>) map);
            }
        }
        return overlays;
    }

    private static Long asLong(Object value) {
        // Any Number is accepted and cut by longValue, so 1500.9 becomes 1500.
        return value instanceof Number number ? number.longValue() : null;
    }

    private static String asText(Object value) {
        // Blank or non-string values become null, so the caller treats them as absent.
        if (!(value instanceof String text)) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
