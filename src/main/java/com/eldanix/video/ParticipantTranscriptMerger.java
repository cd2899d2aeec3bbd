/*
 * Merges each participant's WebVTT transcript onto the room recording's timeline and reports
 * whether that merge can be treated as complete. mergeWithCoverage walks the tracks in order: each
 * transcript is parsed and cleaned by compactRepeatedCues, which uses loopedCues, normalize and
 * equivalentAsrText, and its cues are then shifted by the track's offset from the room start. Each
 * track also contributes a time span. coveredSec unions these spans, and the total is compared
 * with expectedDurationSec. Together with per-status track counts, that decides the complete flag
 * in MergeResult, and merge returns only that result's cue view. All methods are static and share
 * no mutable state.
 */
package com.eldanix.video;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Converts per-participant timed text into one meeting-relative transcript.
 *
 * <p>Participant track recordings start at different wall-clock instants, while transcript
 * cues are relative to each participant's own track. The room recording start is the shared origin:
 * every cue is shifted by its track's wall-clock offset and then emitted in timeline order.</p>
 */
public final class ParticipantTranscriptMerger {

    /**
     * Statuses are compared after trimming. A null status becomes empty, so the track counts as
     * known but neither terminal nor failed, which keeps the merge incomplete.
     */
    private static final String STATUS_TRANSCRIBED = "TRANSCRIBED";
    private static final String STATUS_TRANSCRIPTION_FAILED = "TRANSCRIPTION_FAILED";
    /**
     * Recording failures count as terminal failures, in the same way as a failed transcription.
     */
    private static final Set<String> TERMINAL_FAILED_EGRESS_STATUSES = Set.of(
            "EGRESS_FAILED", "EGRESS_ABORTED", "FAILED", "ABORTED");
    /**
     * Turns every run of characters that are not Unicode letters or digits into a separator, so
     * case and punctuation differences do not block text matching.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Measured from the previous kept cue's end to the next cue's start; a larger gap prevents
     * folding.
     */
    private static final double MAX_REPEAT_GAP_SEC = 4.0;
    /** Number of occurrences of one short phrase that counts as an ASR loop. */
    private static final int GLOBAL_REPEAT_THRESHOLD = 5;
    /**
     * For short phrases, a gap larger than this between one occurrence's end and the next one's
     * start begins a new run. Only a run that reaches GLOBAL_REPEAT_THRESHOLD is a loop.
     */
    private static final double LOOP_WINDOW_SEC = 20.0;
    /** Longer phrases are never treated as loops. */
    private static final int MAX_GLOBAL_REPEAT_TEXT_LENGTH = 120;
    /**
     * Normalized phrases at least this long skip the time-window check: reaching the threshold
     * anywhere in the track marks every copy after the first.
     */
    private static final int MIN_SENTENCE_LOOP_LENGTH = 15;
    /**
     * Uncovered time tolerated before a merge is considered incomplete: the larger of
     * {@link #MIN_COVERAGE_GAP_SEC} and {@link #COVERAGE_GAP_FRACTION} of the expected duration.
     */
    private static final double MIN_COVERAGE_GAP_SEC = 60.0;
    /**
     * Example: a 3600 s meeting tolerates max(60, 540) = 540 s uncovered, while a 200 s meeting
     * tolerates max(60, 30) = 60 s.
     */
    private static final double COVERAGE_GAP_FRACTION = 0.15;
    /** Russian ASR boilerplate phrases that are dropped from transcripts. */
    private static final List<String> KNOWN_ASR_BOILERPLATE_PREFIXES = List.of(
            "продолжение следует",
            "спасибо за просмотр",
            "субтитры сделал",
            "субтитры подготовил",
            "субтитры создавал",
            "добавил субтитры",
            "редактор субтитров",
            "субтитры и перевод",
            "субтитры от",
            "субтитры делал");

    private ParticipantTranscriptMerger() {}

    public static List<WebVttUtils.Cue> merge(
            LiveKitRecording recording,
            List<LiveKitParticipantRecording> participantRecordings) {
        return mergeWithCoverage(recording, participantRecordings).cues();
    }

    public static MergeResult mergeWithCoverage(
            LiveKitRecording recording,
            List<LiveKitParticipantRecording> participantRecordings) {
        // Empty or null input yields zero counts and complete false.
        if (recording == null || participantRecordings == null || participantRecordings.isEmpty()) {
            return MergeResult.empty();
        }
        // The room start falls back to the creation time. If both are null, every track offset is
        // 0.
        Date roomStartedAt = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        List<ParticipantSegment> merged = new ArrayList<>();
        List<double[]> trackSpans = new ArrayList<>();
        int knownTracks = 0;
        int terminalTracks = 0;
        int transcribedTracks = 0;
        int failedTracks = 0;

        // Null entries are skipped and are not counted as known tracks.
        for (LiveKitParticipantRecording track : participantRecordings) {
            if (track == null) continue;
            knownTracks++;
            String status = track.getStatus() == null ? "" : track.getStatus().trim();
            if (STATUS_TRANSCRIBED.equals(status)) {
                terminalTracks++;
                transcribedTracks++;
            } else if (STATUS_TRANSCRIPTION_FAILED.equals(status)
                    || TERMINAL_FAILED_EGRESS_STATUSES.contains(status)) {
                terminalTracks++;
                failedTracks++;
            }
            double offset = timelineOffsetSec(roomStartedAt, track.getStartedAt());
            // Starts from the declared media length. The cue loop below can extend it, so a
            // transcript that runs past endedAt widens coverage.
            double trackEnd = declaredTrackEndSec(offset, track);
            if (track.getTranscriptVtt() == null || track.getTranscriptVtt().isBlank()) {
                // A track without a transcript still counts with its declared media span.
                trackSpans.add(new double[]{offset, trackEnd});
                continue;
            }
            String speakerName = speakerName(track);
            String speakerKey = speakerKey(track);
            // Compaction runs on track-relative times before any offset, so loop detection and
            // folding only ever compare one speaker's own cues.
            List<WebVttUtils.Cue> cues = compactRepeatedCues(
                    WebVttUtils.parseCues(track.getTranscriptVtt()));
            for (WebVttUtils.Cue cue : cues) {
                if (cue.text() == null || cue.text().isBlank()) continue;
                merged.add(new ParticipantSegment(
                        offset + cue.startSec(),
                        offset + cue.endSec(),
                        speakerKey,
                        speakerName,
                        cue.text().trim(),
                        track.getId()));
                trackEnd = Math.max(trackEnd, offset + cue.endSec());
            }
            trackSpans.add(new double[]{offset, trackEnd});
        }

        // The tie-breakers after start and end make the order deterministic when two speakers'
        // cues share the same times; a null speaker name sorts as empty.
        merged.sort(Comparator
                .comparingDouble(ParticipantSegment::startSec)
                .thenComparingDouble(ParticipantSegment::endSec)
                .thenComparing(segment -> segment.speakerName() == null ? "" : segment.speakerName())
                .thenComparing(ParticipantSegment::text));
        double expectedSec = expectedDurationSec(recording);
        double coveredSec = coveredSec(trackSpans);
        boolean coversTheMeeting = coversTheMeeting(expectedSec, coveredSec);
        // Complete only when every non-null track is TRANSCRIBED, at least one cue survived, and
        // the union of spans leaves no more than the allowed gap uncovered.
        boolean complete = knownTracks > 0
                && terminalTracks == knownTracks
                && transcribedTracks == knownTracks
                && failedTracks == 0
                && !merged.isEmpty()
                && coversTheMeeting;
        return new MergeResult(List.copyOf(merged), knownTracks, terminalTracks, transcribedTracks,
                failedTracks, complete, coveredSec, expectedSec);
    }

    private static boolean coversTheMeeting(double expectedSec, double coveredSec) {
        // Without a usable expected duration, coverage cannot be judged, so it does not block
        // completeness.
        if (expectedSec <= 0.0) return true;
        double missingSec = Math.max(0.0, expectedSec - coveredSec);
        double allowedMissingSec = Math.max(MIN_COVERAGE_GAP_SEC, expectedSec * COVERAGE_GAP_FRACTION);
        return missingSec <= allowedMissingSec;
    }

    private static double expectedDurationSec(LiveKitRecording recording) {
        Long durationSec = recording.getDurationSec();
        // A positive stored duration wins. Otherwise the start-to-end wall-clock time is used, and
        // the result is 0 when the end is missing or not after the start.
        if (durationSec != null && durationSec > 0L) return durationSec.doubleValue();
        Date start = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        Date end = recording.getEndedAt();
        return start != null && end != null && end.after(start)
                ? (end.getTime() - start.getTime()) / 1000.0
                : 0.0;
    }

    /**
     * Unions overlapping spans. Example: [0,100], [50,150] and [200,260] merge into [0,150] and
     * [200,260], so 150 + 60 = 210 s are covered.
     */
    private static double coveredSec(List<double[]> trackSpans) {
        if (trackSpans.isEmpty()) return 0.0;
        List<double[]> spans = new ArrayList<>(trackSpans);
        spans.sort(Comparator.comparingDouble(span -> span[0]));
        double covered = 0.0;
        double currentStart = spans.get(0)[0];
        double currentEnd = spans.get(0)[1];
        for (int i = 1; i < spans.size(); i++) {
            double[] span = spans.get(i);
            // Spans that only touch (next start equal to current end) are joined, because only a
            // strictly later start opens a new interval.
            if (span[0] > currentEnd) {
                covered += currentEnd - currentStart;
                currentStart = span[0];
                currentEnd = span[1];
            } else {
                currentEnd = Math.max(currentEnd, span[1]);
            }
        }
        return covered + (currentEnd - currentStart);
    }

    private static double declaredTrackEndSec(double offsetSec, LiveKitParticipantRecording track) {
        Date startedAt = track.getStartedAt();
        Date endedAt = track.getEndedAt();
        // Missing or inverted times give a zero-length declared span at the offset, so only cue
        // ends can widen such a track.
        return startedAt != null && endedAt != null && endedAt.after(startedAt)
                ? offsetSec + (endedAt.getTime() - startedAt.getTime()) / 1000.0
                : offsetSec;
    }

    public record ParticipantSegment(double startSec, double endSec, String speakerKey,
                                     String speakerName, String text, UUID sourceTrackId) {}

    public record MergeResult(
            List<ParticipantSegment> segments,
            int knownTrackCount,
            int terminalTrackCount,
            int transcribedTrackCount,
            int failedTrackCount,
            boolean complete,
            double coveredSec,
            double expectedSec) {

        /**
         * Speaker key and source track id are not carried into the cues; only times, text and
         * speaker name are.
         */
        public List<WebVttUtils.Cue> cues() {
            List<WebVttUtils.Cue> out = new ArrayList<>(segments.size());
            for (ParticipantSegment segment : segments) {
                out.add(new WebVttUtils.Cue(segment.startSec(), segment.endSec(),
                        segment.text(), segment.speakerName()));
            }
            return List.copyOf(out);
        }

        private static MergeResult empty() {
            return new MergeResult(List.of(), 0, 0, 0, 0, false, 0.0, 0.0);
        }
    }

    /**
     * Drops known ASR boilerplate and looped phrases, and folds a cue into the previous one when it
     * starts within {@link #MAX_REPEAT_GAP_SEC} of it and carries equivalent text.
     */
    static List<WebVttUtils.Cue> compactRepeatedCues(List<WebVttUtils.Cue> cues) {
        if (cues == null || cues.isEmpty()) return List.of();
        // Loops are found over the whole track up front, because deciding whether a cue repeats
        // needs all of its occurrences.
        Set<WebVttUtils.Cue> repeatedLoops = loopedCues(cues);
        List<WebVttUtils.Cue> out = new ArrayList<>();
        for (WebVttUtils.Cue cue : cues) {
            if (cue == null || cue.text() == null || cue.text().isBlank()) continue;
            String value = cue.text().trim();
            String normalized = normalize(value);
            if (isKnownAsrBoilerplate(normalized)) continue;
            if (repeatedLoops.contains(cue)) continue;
            if (!out.isEmpty()) {
                WebVttUtils.Cue previous = out.get(out.size() - 1);
                // The comparison is with the last kept cue, possibly already folded, so a chain of
                // repeats each within 4 s collapses into one cue. Example: cues 0–2 "hello there
                // friend" and 3–5 "Hello there, friend!" have a 1 s gap and equal normalized text,
                // giving one cue 0–5 with the first text.
                if (cue.startSec() - previous.endSec() <= MAX_REPEAT_GAP_SEC
                        && equivalentAsrText(previous.text(), value)) {
                    out.set(out.size() - 1, new WebVttUtils.Cue(previous.startSec(),
                            Math.max(previous.endSec(), cue.endSec()), previous.text()));
                    continue;
                }
            }
            out.add(new WebVttUtils.Cue(cue.startSec(), cue.endSec(), value));
        }
        return List.copyOf(out);
    }

    private static Set<WebVttUtils.Cue> loopedCues(List<WebVttUtils.Cue> cues) {
        // Groups cues by normalized text in first-seen order; blank text and text longer than the
        // length limit are never grouped.
        Map<String, List<WebVttUtils.Cue>> byText = new LinkedHashMap<>();
        for (WebVttUtils.Cue cue : cues) {
            if (cue == null || cue.text() == null || cue.text().isBlank()) continue;
            String normalized = normalize(cue.text());
            if (normalized.isBlank() || normalized.length() > MAX_GLOBAL_REPEAT_TEXT_LENGTH) continue;
            byText.computeIfAbsent(normalized, unused -> new ArrayList<>()).add(cue);
        }
        // Membership is by object identity, so two distinct cues with equal contents stay separate
        // entries and only the chosen copies are dropped.
        Set<WebVttUtils.Cue> loops = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<WebVttUtils.Cue> occurrences : byText.values()) {
            if (occurrences.size() < GLOBAL_REPEAT_THRESHOLD) continue;
            // Sorting per group puts occurrences in time order regardless of input order, so the
            // first kept copy is the earliest one.
            occurrences.sort(Comparator.comparingDouble(WebVttUtils.Cue::startSec));
            if (occurrences.get(0).text() != null
                    && normalize(occurrences.get(0).text()).length() >= MIN_SENTENCE_LOOP_LENGTH) {
                // A sentence-length phrase repeated this often is a loop wherever the copies fall;
                // keep only the first occurrence.
                for (int i = 1; i < occurrences.size(); i++) {
                    loops.add(occurrences.get(i));
                }
                continue;
            }
            int runStart = 0;
            // Running i up to size closes the final run. Example: six one-second copies starting
            // at 0, 5, 10, 15, 20 and 100 have 4 s gaps and then a 79 s gap; the first run has
            // length 5, so copies 2 to 5 are dropped and the last one is kept.
            for (int i = 1; i <= occurrences.size(); i++) {
                boolean newRun = i == occurrences.size()
                        || occurrences.get(i).startSec() - occurrences.get(i - 1).endSec() > LOOP_WINDOW_SEC;
                if (!newRun) continue;
                int runLength = i - runStart;
                if (runLength >= GLOBAL_REPEAT_THRESHOLD) {
                    for (int j = runStart + 1; j < i; j++) {
                        loops.add(occurrences.get(j));
                    }
                }
                runStart = i;
            }
        }
        return loops;
    }

    private static boolean isKnownAsrBoilerplate(String normalized) {
        // Matching is by prefix on normalized text, so a cue that merely begins with one of these
        // phrases is dropped in full.
        return KNOWN_ASR_BOILERPLATE_PREFIXES.stream()
                .anyMatch(prefix -> normalized.startsWith(prefix));
    }

    private static boolean equivalentAsrText(String a, String b) {
        String left = normalize(a);
        String right = normalize(b);
        if (left.isBlank() || right.isBlank()) return false;
        if (left.equals(right)) return true;
        // Texts equal after normalization match outright. Otherwise the shorter one must be at
        // least 12 characters, at least 72% of the longer one's length, and contained in it.
        int min = Math.min(left.length(), right.length());
        int max = Math.max(left.length(), right.length());
        // Example: "good morning everyone" (21 characters) against "good morning everyone here"
        // (26 characters): 2100 ≥ 1872 and one contains the other, so the two are equivalent.
        return min >= 12 && min * 100 >= max * 72
                && (left.contains(right) || right.contains(left));
    }

    private static String normalize(String value) {
        // Lowercases with the root locale so results do not depend on the default locale, then
        // collapses separators to single spaces and trims.
        return NON_WORD.matcher(value.toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }

    private static double timelineOffsetSec(Date roomStartedAt, Date trackStartedAt) {
        if (roomStartedAt == null || trackStartedAt == null) return 0.0;
        // A track that started before the room is clamped to the origin.
        return Math.max(0.0, (trackStartedAt.getTime() - roomStartedAt.getTime()) / 1000.0);
    }

    /**
     * Key precedence is user id, then the lowercased guest name with a prefix, then identity, then
     * track id. Guests with the same name therefore share a key across tracks, and the result can
     * be null.
     */
    public static String speakerKey(LiveKitParticipantRecording track) {
        if (track.getParticipantUserId() != null) return track.getParticipantUserId().toString();
        String guestName = track.getParticipantName();
        if (guestName != null && !guestName.trim().isEmpty()) {
            return "guest-name:" + guestName.trim().toLowerCase(Locale.ROOT);
        }
        if (track.getParticipantIdentity() != null && !track.getParticipantIdentity().isBlank()) {
            return track.getParticipantIdentity().trim();
        }
        return track.getId() == null ? null : track.getId().toString();
    }

    /**
     * Unlike speakerKey, the display name never uses the user id or track id; it falls back to the
     * literal "Speaker".
     */
    private static String speakerName(LiveKitParticipantRecording track) {
        if (track.getParticipantName() != null && !track.getParticipantName().isBlank()) {
            return track.getParticipantName().trim();
        }
        if (track.getParticipantIdentity() != null && !track.getParticipantIdentity().isBlank()) {
            return track.getParticipantIdentity().trim();
        }
        return "Speaker";
    }
}
