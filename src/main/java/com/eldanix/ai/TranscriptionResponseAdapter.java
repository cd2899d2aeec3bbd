/*
 * Turns a transcription service's response body into an immutable Transcript, and a Transcript
 * back into WebVTT. parse picks a reader from the trimmed, lower-cased format name. The VTT reader
 * and the segment-JSON reader each build a Segment list and finish through validated. validated
 * replaces nulls, clamps numbers and rejects an empty segment list unless the response counts as
 * empty. renderVtt works the other way, from an already parsed Transcript to cue text.
 */
package com.eldanix.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.video.WebVttUtils;

import java.util.ArrayList;
import java.util.List;

final class TranscriptionResponseAdapter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final double NO_SPEECH_PROB_THRESHOLD = 0.6d;
    private static final double LOW_AVG_LOGPROB = -1.0d;

    /**
     * Times are in seconds; speaker is "" when the source gives none, which renderVtt turns into a
     * cue without a voice.
     */
    record Segment(double startSec, double endSec, String speaker, String text) {
    }

    /**
     * One speaker's voice signature as reported by the transcription service, keyed by the
     * same label as {@link Segment#speaker()}.
     *
     * {@code embedding} is the raw vector; the recogniser that produced it is named by
     * {@link Transcript#embeddingModel()} and {@link Transcript#embeddingVersion()}.
     */
    record SpeakerProfile(String speaker, float[] embedding, long speechMs, int sampleCount, double quality) {
    }

    /**
     * Result of one transcription.
     *
     * {@code embeddingModel}/{@code embeddingVersion} name the recogniser that produced
     * {@link #speakerProfiles()}. An absent model leaves {@code embeddingVersion} at 0,
     * just as absent {@code speakerProfiles} leave the list empty.
     */
    record Transcript(double durationSec, String text, List<Segment> segments, String detectedLanguage,
                      List<SpeakerProfile> speakerProfiles, String embeddingModel, int embeddingVersion) {
        /**
         * Used for results with no speaker profiles: an empty list, model "" and version 0,
         * matching what validated produces when no model is named.
         */
        Transcript(double durationSec, String text, List<Segment> segments, String detectedLanguage) {
            this(durationSec, text, segments, detectedLanguage, List.of(), "", 0);
        }
    }

    private TranscriptionResponseAdapter() {
    }

    static Transcript parse(String payload, String responseFormat) {
        // A null format becomes "" and falls to the default branch; " VTT " still matches "vtt"
        // after trimming and lower-casing.
        String format = responseFormat == null ? "" : responseFormat.trim().toLowerCase();
        return switch (format) {
            case "vtt" -> parseVtt(payload);
            case "verbose_json", "diarized_json" -> parseSegmentJson(payload, format);
            default -> throw new IllegalArgumentException("TRANSCRIPTION_RESPONSE_FORMAT_UNSUPPORTED: responseFormat="
                    + format);
        };
    }

    static String renderVtt(Transcript payload) {
        List<WebVttUtils.Cue> cues = new ArrayList<>();
        for (Segment s : payload.segments()) {
            // Speaker text is not trimmed here because parseSegmentJson already trimmed it; a
            // blank speaker becomes a null voice so no voice tag is written.
            cues.add(new WebVttUtils.Cue(s.startSec(), s.endSec(), s.text().trim(),
                    s.speaker().isBlank() ? null : s.speaker()));
        }
        return WebVttUtils.fromCues(cues);
    }

    private static Transcript parseVtt(String payload) {
        List<Segment> segments = new ArrayList<>();
        for (WebVttUtils.Cue cue : WebVttUtils.parseCues(payload)) {
            // Cues with blank text or no positive length are skipped, e.g. a cue from 5.0 to 5.0.
            if (!cue.text().isBlank() && cue.endSec() > cue.startSec()) {
                segments.add(new Segment(cue.startSec(), cue.endSec(), "", cue.text().trim()));
            }
        }
        // VTT carries no duration or language, so 0 and "" are passed. An empty segment list is
        // accepted only for a null or blank payload, so a non-blank file whose cues were all
        // skipped throws.
        return validated(0d, "", segments, "", "vtt", payload == null || payload.isBlank());
    }

    private static Transcript parseSegmentJson(String payload, String responseFormat) {
        try {
            JsonNode root = MAPPER.readTree(payload);
            List<Segment> segments = new ArrayList<>();
            int droppedAsSilence = 0;
            JsonNode array = root.path("segments");
            if (array.isArray()) {
                for (JsonNode s : array) {
                    // The -1 default makes a missing or non-numeric start or end fail the check
                    // below, so such segments are skipped.
                    double start = s.path("start").asDouble(-1d);
                    double end = s.path("end").asDouble(-1d);
                    String text = s.path("text").asText("").trim();
                    String speaker = s.path("speaker").asText("").trim();
                    // Segments the model itself scores as probably silent (high no_speech_prob)
                    // and low-confidence (low avg_logprob) are dropped rather than subtitled.
                    if (spokenOverSilence(s)) {
                        // Dropped segments are counted so the top-level text can be rebuilt below.
                        droppedAsSilence++;
                        continue;
                    }
                    if (start >= 0d && end > start && !text.isBlank()) {
                        segments.add(new Segment(start, end, speaker, text));
                    }
                }
            }
            String wholeText = root.path("text").asText("");
            // The service's top-level text would still contain the dropped words, so it is rebuilt
            // from the kept segments. For example, kept "Hi" and "there" around a dropped segment
            // give "Hi there".
            if (droppedAsSilence > 0) {
                wholeText = String.join(" ", segments.stream()
                        .map(Segment::text)
                        .toList());
            }
            // allowEmpty follows the final text: a response with blank text and no segments is
            // accepted, but one with text and no usable segments throws.
            return validated(root.path("duration").asDouble(0d),
                    wholeText,
                    segments,
                    root.path("language").asText(""),
                    responseFormat,
                    wholeText.isBlank(),
                    speakerProfiles(root),
                    root.path("embeddingModel").asText(""),
                    root.path("embeddingVersion").asInt(0));
        } catch (IllegalStateException e) {
            // Rethrown unchanged so the NO_SEGMENTS error from validated is not rewrapped as
            // TRANSCRIPTION_RESPONSE_INVALID.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("TRANSCRIPTION_RESPONSE_INVALID: cannot parse " + responseFormat, e);
        }
    }

    private static List<SpeakerProfile> speakerProfiles(JsonNode root) {
        JsonNode array = root.path("speakerProfiles");
        // A missing, non-array or empty speakerProfiles field gives an immutable empty list.
        if (!array.isArray() || array.isEmpty()) {
            return List.of();
        }
        List<SpeakerProfile> profiles = new ArrayList<>();
        for (JsonNode p : array) {
            String speaker = p.path("speaker").asText("").trim();
            JsonNode emb = p.path("embedding");
            // Entries without a speaker label or a non-empty embedding array are skipped; the rest
            // keep their order.
            if (speaker.isBlank() || !emb.isArray() || emb.isEmpty()) {
                continue;
            }
            float[] embedding = new float[emb.size()];
            for (int i = 0; i < embedding.length; i++) {
                embedding[i] = (float) emb.get(i).asDouble();
            }
            profiles.add(new SpeakerProfile(speaker,
                    embedding,
                    p.path("speechMs").asLong(0L),
                    p.path("sampleCount").asInt(0),
                    p.path("quality").asDouble(0d)));
        }
        return List.copyOf(profiles);
    }

    /**
     * True only when both scores are numbers and both pass their limits. For example, 0.8 and -1.4
     * give true, 0.8 and -0.5 give false, and a missing score gives false, so the segment is kept.
     */
    private static boolean spokenOverSilence(JsonNode segment) {
        JsonNode noSpeechProb = segment.path("no_speech_prob");
        JsonNode avgLogprob = segment.path("avg_logprob");
        if (!noSpeechProb.isNumber() || !avgLogprob.isNumber()) {
            return false;
        }
        return noSpeechProb.asDouble() > NO_SPEECH_PROB_THRESHOLD
                && avgLogprob.asDouble() < LOW_AVG_LOGPROB;
    }

    /**
     * Overload for readers without speaker data: no profiles, model "" and version 0.
     */
    private static Transcript validated(double durationSec, String text, List<Segment> segments,
                                        String detectedLanguage, String responseFormat, boolean allowEmpty) {
        return validated(durationSec, text, segments, detectedLanguage, responseFormat, allowEmpty,
                List.of(), "", 0);
    }

    private static Transcript validated(double durationSec, String text, List<Segment> segments,
                                        String detectedLanguage, String responseFormat, boolean allowEmpty,
                                        List<SpeakerProfile> speakerProfiles, String embeddingModel,
                                        int embeddingVersion) {
        if (segments.isEmpty() && !allowEmpty) {
            throw new IllegalStateException("TRANSCRIPTION_RESPONSE_HAS_NO_SEGMENTS: responseFormat=" + responseFormat);
        }
        // A duration of -3 becomes 0. The model is trimmed, and its version is kept only when the
        // model is non-blank, with negative versions raised to 0. The segment list is copied, so
        // later changes to the caller's list do not reach the Transcript.
        return new Transcript(Math.max(0d, durationSec),
                text == null ? "" : text,
                List.copyOf(segments),
                detectedLanguage == null ? "" : detectedLanguage.trim(),
                speakerProfiles,
                embeddingModel == null ? "" : embeddingModel.trim(),
                embeddingModel == null || embeddingModel.isBlank() ? 0 : Math.max(0, embeddingVersion));
    }
}
