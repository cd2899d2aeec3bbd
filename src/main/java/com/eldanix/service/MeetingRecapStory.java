package com.eldanix.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lays the script's beats out on the recap's timeline — one slide per beat,
 * with a start time, a source imagery moment and a framing — and builds the
 * {@code renderContract} that describes the recap to the client.
 */
public final class MeetingRecapStory {
    public static final String RENDERER = "layers-client-render-v1";
    /**
     * Upper bound on a label from shorten, ellipsis included. A word cut keeps at most 89
     * characters before the "…", and a hard cut keeps exactly 89, so no result exceeds 90.
     */
    private static final int MAX_LINE = 90;
    public static final String STRATEGY = "meeting-recap";
    public static final int RECAP_VERSION = 3;
    /**
     * Placement values sent unchanged in every text item for the client to read; nothing else in
     * this class uses them.
     */
    private static final double TOP_SAFE = 0.1125;
    private static final double BOTTOM_SAFE = 0.8;
    private static final double HEADING_Y = 0.048;
    private static final double LEAD_Y = 0.094;
    private static final double BODY_Y = 0.9;
    private static final double BODY_WIDTH = 0.9;
    private static final double BODY_SCALE = 0.72;
    private static final double HEADING_WIDTH = 0.9;

    /** One on-screen beat in time. */
    public record Slide(MeetingRecapScript.Beat beat,
                        MeetingRecapImagery.Frame frame,
                        MeetingRecapFraming.Layout layout,
                        double atSec) {}

    /**
     * Beats set the slide count. A missing frame stays null and is reported as a plain card. A
     * null or missing layout, or a null layouts list, becomes WHOLE, so slide.layout() is never
     * null. The result is unmodifiable.
     */
    public static List<Slide> lay(List<MeetingRecapScript.Beat> beats,
                                  List<MeetingRecapImagery.Frame> frames,
                                  List<MeetingRecapFraming.Layout> layouts) {
        List<Slide> slides = new ArrayList<>();
        double at = 0;
        for (int i = 0; i < beats.size(); i++) {
            MeetingRecapImagery.Frame frame = i < frames.size() ? frames.get(i) : null;
            MeetingRecapFraming.Layout layout = layouts == null || i >= layouts.size()
                    || layouts.get(i) == null
                    ? MeetingRecapFraming.Layout.WHOLE : layouts.get(i);
            // Only the stored start is rounded; the running sum keeps full precision, so rounding
            // never builds up. Beats of 2.34 s and 3.33 s start at 0.0, 2.3 and 5.7.
            slides.add(new Slide(beats.get(i), frame, layout, round(at)));
            at += beats.get(i).seconds();
        }
        return List.copyOf(slides);
    }

    /** Length of a recap — the sum of its beats' seconds. */
    public static double seconds(List<Slide> slides) {
        // Unrounded, so it can differ slightly from the last slide's rounded start plus its
        // seconds. An empty list gives 0.
        return slides.stream().mapToDouble(s -> s.beat().seconds()).sum();
    }

    /**
     * A client-render contract: no media areas, one {@code text} item per beat,
     * and a {@code recap} section describing every beat with its imagery and
     * layout. Metadata-missing is always false.
     */
    public static Map<String, Object> renderContract(List<Slide> slides, double totalSeconds) {
        List<Map<String, Object>> texts = new ArrayList<>();
        List<Map<String, Object>> recapBeats = new ArrayList<>();
        for (Slide slide : slides) {
            MeetingRecapScript.Beat beat = slide.beat();
            // True only when the speaking person owns one of the beat's bands.
            boolean facesSpeaker = beat.personId() != null
                    && slide.layout().bands().stream()
                    .anyMatch(b -> beat.personId().equals(b.personId()));
            // Start comes from the rounded atSec, end from that plus the unrounded beat length.
            // With beats of 2.34 s and 3.33 s, the second item ends at 5630 ms and the third
            // starts at 5700 ms, so neighbouring items can leave small gaps or overlap.
            long startMs = Math.round(slide.atSec() * 1000);
            long endMs = Math.round((slide.atSec() + beat.seconds()) * 1000);

            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "text");
            item.put("text", beat.text());
            item.put("subtitle", beat.note());
            item.put("subtitleOnPicture", facesSpeaker);
            item.put("lead", beat.lead());
            item.put("badge", beat.badge());
            item.put("startMs", startMs);
            item.put("endMs", endMs);
            // Fixed placement: the body at the bottom, the badge and lead at the top.
            item.put("anchor", "bottom");
            item.put("badgeAnchor", "top");
            item.put("leadAnchor", "top");
            item.put("subtitleAnchor", "bottom");
            item.put("headingY", HEADING_Y);
            item.put("leadY", LEAD_Y);
            item.put("bodyY", BODY_Y);
            item.put("topSafe", TOP_SAFE);
            item.put("bottomSafe", BOTTOM_SAFE);
            item.put("width", BODY_WIDTH);
            item.put("scale", BODY_SCALE);
            // A beat with no full text shows its short text in the panel.
            item.put("full", beat.full() == null ? beat.text() : beat.full());
            item.put("sourceQuote", beat.quote());
            item.put("expandable", expandable(beat));
            texts.add(item);

            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("role", beat.role().name());
            entry.put("badge", beat.badge());
            entry.put("text", beat.text());
            entry.put("full", beat.full() == null ? beat.text() : beat.full());
            entry.put("expandable", expandable(beat));
            entry.put("note", beat.note());
            entry.put("lead", beat.lead());
            entry.put("startMs", startMs);
            entry.put("endMs", endMs);
            entry.put("quote", beat.quote());
            entry.put("personId", beat.personId() == null ? null : beat.personId().toString());
            entry.put("sourceSec", beat.anchorSec() == null ? null
                    : Math.round(beat.anchorSec() * 10) / 10.0);
            entry.put("imagery", imagery(slide.frame()));
            // What is on screen during this beat: the crop bands, who owns
            // each, and whether the speaker is among them.
            entry.put("layout", layout(slide.layout(), beat.personId()));
            recapBeats.add(entry);
        }

        Map<String, Object> recap = new LinkedHashMap<>();
        recap.put("version", RECAP_VERSION);
        recap.put("beatCount", recapBeats.size());
        recap.put("beats", recapBeats);

        Map<String, Object> contract = new LinkedHashMap<>();
        contract.put("version", 1);
        contract.put("renderer", RENDERER);
        contract.put("strategy", STRATEGY);
        contract.put("mediaKind", "video");
        contract.put("baked", false);
        // False only for an empty recap, because every slide adds exactly one text item.
        contract.put("requiresClientRender", !texts.isEmpty());
        contract.put("hasText", !texts.isEmpty());
        contract.put("hasStickers", false);
        contract.put("hasGif", false);
        contract.put("hasDrawing", false);
        contract.put("hasAdjustments", false);
        contract.put("hasTrim", false);
        contract.put("trimApplied", false);
        contract.put("mediaAreasCount", 0);
        contract.put("textCount", texts.size());
        contract.put("stickerCount", 0);
        contract.put("gifCount", 0);
        contract.put("drawingStrokeCount", 0);
        contract.put("adjustmentCount", 0);
        // The expected counts match the actual ones, so nothing is ever missing.
        contract.put("expectedRequiresClientRender", !texts.isEmpty());
        contract.put("expectedTextCount", texts.size());
        contract.put("expectedStickerCount", 0);
        contract.put("expectedGifCount", 0);
        contract.put("expectedDrawingStrokeCount", 0);
        contract.put("expectedAdjustmentCount", 0);
        contract.put("missingTextCount", 0);
        contract.put("missingStickerCount", 0);
        contract.put("missingGifCount", 0);
        contract.put("missingDrawingStrokeCount", 0);
        contract.put("missingAdjustmentCount", 0);
        contract.put("metadataMissing", false);
        // Taken from the caller, not recomputed from the slides, so it matches whatever total the
        // caller used.
        contract.put("durationMs", Math.round(totalSeconds * 1000));
        contract.put("text", texts);
        contract.put("recap", recap);
        return contract;
    }

    /**
     * Expandable means the panel has more to show than the subtitle: the beat
     * was trimmed, or it carries a non-blank quote.
     */
    static boolean expandable(MeetingRecapScript.Beat beat) {
        return beat.isTrimmed()
                || (beat.quote() != null && !beat.quote().isBlank());
    }

    /** The bands a beat reads through, in order, for the client to draw from. */
    private static Map<String, Object> layout(MeetingRecapFraming.Layout layout,
                                              UUID speakerId) {
        // Falls back to WHOLE so a null layout still yields a well-formed entry.
        MeetingRecapFraming.Layout safe = layout == null
                ? MeetingRecapFraming.Layout.WHOLE : layout;
        List<Map<String, Object>> bands = new ArrayList<>();
        for (MeetingRecapFraming.Band band : safe.bands()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("personId", band.personId() == null ? null : band.personId().toString());
            entry.put("name", band.name());
            // With no speaker, no band is marked speaking. A band with no person is never
            // speaking.
            entry.put("speaking", speakerId != null && speakerId.equals(band.personId()));
            bands.add(entry);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", safe.isWholeFrame() ? "WHOLE_FRAME" : "BANDS");
        out.put("bandCount", bands.size());
        out.put("bands", bands);
        // Passed through from the layout as is.
        out.put("hiddenCount", safe.hidden());
        out.put("overflowCount", safe.overflow());
        out.put("speakerHasBand", bands.stream()
                .anyMatch(b -> Boolean.TRUE.equals(b.get("speaking"))));
        return out;
    }

    /**
     * What the moment shows. A frame without an attachment id gets no
     * attachment link; a missing frame is reported as a plain card.
     */
    private static Map<String, Object> imagery(MeetingRecapImagery.Frame frame) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Only "source" is written here. attachmentId, url and fromDay are absent keys, not null
        // values, so the client must handle both shapes.
        if (frame == null) {
            out.put("source", MeetingRecapImagery.Source.PLAIN_CARD.name());
            return out;
        }
        out.put("source", frame.source().name());
        out.put("attachmentId",
                frame.attachmentId() == null ? null : frame.attachmentId().toString());
        // Built from the id alone, in the same form the short's own url uses.
        out.put("url", frame.attachmentId() == null ? null
                : "/v1/attachments/" + frame.attachmentId());
        out.put("fromDay", frame.fromDay() == null ? null
                : frame.fromDay().toInstant().toString());
        return out;
    }

    /**
     * A short printed label: whitespace collapsed, cut at a word boundary
     * (or hard-cut when none is late enough) and ellipsized past one line.
     */
    static String shorten(String text) {
        if (text == null) return null;
        // Null stays null. Runs of whitespace, newlines included, become one space, so a later cut
        // never leaves a double space.
        String flat = text.replaceAll("\\s+", " ").trim();
        if (flat.length() <= MAX_LINE) return flat;
        // The last space at or before index 89. A space at or before index 40 counts as too early,
        // and the text is hard-cut at 89 characters instead. A 120-character line whose last
        // early-enough space is at 70 becomes 70 characters plus "…".
        int cut = flat.lastIndexOf(' ', MAX_LINE - 1);
        return (cut > 40 ? flat.substring(0, cut) : flat
                .substring(0, MAX_LINE - 1)).trim() + "…";
    }

    private static double round(double seconds) {
        // One decimal place: 2.34 becomes 2.3, 5.67 becomes 5.7.
        return Math.round(seconds * 10) / 10.0;
    }

    private MeetingRecapStory() {}
}
