package com.eldanix.service.meetinganalysis.input;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Plans how a meeting transcript is cut into bounded windows for the model, and which parts of the transcript are
 * still unread.
 *
 * <ul>
 *   <li>A transcript that fits the target budget becomes exactly one window.</li>
 *   <li>Longer transcripts are split: each window is filled up to the target budget, up to the policy's window cap.</li>
 * </ul>
 *
 * <p>Consecutive windows overlap: each window after the first starts a few segments behind the cursor. The overlap is
 * dropped when it alone would fill the budget, so every window adds new segments.</p>
 */
@Component
public class TranscriptWindowPlanner {

    private final TokenEstimator tokenEstimator;

    public TranscriptWindowPlanner(TokenEstimator tokenEstimator) {
        this.tokenEstimator = tokenEstimator;
    }

    /**
     * Windowing policy. {@link #defaults()} is the baseline.
     *
     * @param targetInputTokens       soft ceiling for one window's transcript text
     * @param overlapSegments         segments of the previous window repeated at the head of the next
     * @param overlapMs               temporal overlap, applied together with the segment count
     * @param maxWindows              hard cap on windows per plan
     */
    public record WindowPolicy(int targetInputTokens, int overlapSegments, long overlapMs, int maxWindows) {

        public static WindowPolicy defaults() {
            // Each window holds about 12k tokens. It reaches back at least 5 segments, or further
            // to take in segments starting within 45 s before the cursor. A plan has at most 64
            // windows.
            return new WindowPolicy(12_000, 5, 45_000, 64);
        }
    }

    /**
     * Plans the windows covering {@code segments} from the start.
     *
     * <p>A window's overlap is computed back from the cursor. When the overlap alone would fill the token budget, leaving
     * no new segments, the overlap is dropped for that window so the plan keeps moving forward.</p>
     */
    public List<TranscriptWindow> plan(List<MeetingAnalysisSegment> segments, WindowPolicy policy, String model) {
        List<TranscriptWindow> windows = new ArrayList<>();
        if (segments == null || segments.isEmpty()) {
            return windows;
        }
        int cursor = 0;
        int index = 0;
        // Hitting maxWindows ends the plan even when segments remain. missingOrdinals then reports
        // the unread tail.
        while (cursor < segments.size() && index < policy.maxWindows()) {
            int start = overlapStart(segments, cursor, policy);
            List<MeetingAnalysisSegment> taken = fill(segments, start, policy, model);
            // taken.size() <= cursor - start means every segment taken lies before the cursor, so
            // nothing new was read.
            if (start < cursor && taken.size() <= cursor - start) {
                // The overlap alone fills the budget and the window would hold no new segment. Drop the overlap
                // instead so the plan keeps moving forward.
                start = cursor;
                taken = fill(segments, start, policy, model);
            }
            // fill always takes at least one segment when start is in range, so this is only a
            // guard.
            if (taken.isEmpty()) {
                break;
            }
            int tokens = 0;
            for (MeetingAnalysisSegment segment : taken) {
                // This is charged with the same per-segment estimate that fill uses, so the total
                // matches what fill saw.
                tokens += tokenEstimator.estimate(renderForEstimate(segment), model);
            }
            TranscriptWindow window = new TranscriptWindow(
                    index,
                    taken.get(0).ordinal(),
                    taken.get(taken.size() - 1).ordinal(),
                    taken.get(0).startMs(),
                    taken.get(taken.size() - 1).endMs(),
                    List.copyOf(taken),
                    cursor - start,
                    tokens);
            if (window.isOnlyOverlap()) {
                break;
            }
            windows.add(window);
            index++;
            // The cursor moves past the last segment taken. For example, cursor 10, start 5 and 8
            // taken give cursor 13. The max forces progress of at least one segment.
            cursor = Math.max(cursor + 1, start + taken.size());
        }
        return windows;
    }

    /**
     * Takes segments from {@code from} until the token budget fills. The first segment is always taken even when it
     * alone exceeds the budget.
     */
    private List<MeetingAnalysisSegment> fill(List<MeetingAnalysisSegment> segments, int from, WindowPolicy policy, String model) {
        List<MeetingAnalysisSegment> taken = new ArrayList<>();
        int tokens = 0;
        for (int i = from; i < segments.size(); i++) {
            MeetingAnalysisSegment segment = segments.get(i);
            int cost = tokenEstimator.estimate(renderForEstimate(segment), model);
            // An oversized first segment still gets a window of its own, so a single huge segment
            // cannot stall the plan.
            if (!taken.isEmpty() && tokens + cost > policy.targetInputTokens()) {
                break;
            }
            taken.add(segment);
            tokens += cost;
        }
        return taken;
    }

    /** Where the next window's overlap begins: behind the cursor by the segment overlap or the time overlap. */
    private int overlapStart(List<MeetingAnalysisSegment> segments, int cursor, WindowPolicy policy) {
        if (cursor == 0) {
            return 0;
        }
        // For example, cursor 10 with 5 overlap segments gives 5. The result is clamped at 0.
        int bySegments = Math.max(0, cursor - policy.overlapSegments());
        long minStartMs = segments.get(cursor).startMs() - policy.overlapMs();
        int byTime = cursor;
        // Walk back while the previous segment starts no earlier than overlapMs before the cursor
        // segment. For example, a start of 100000 ms with an overlap of 45000 ms includes segments
        // starting at 55000 ms or later.
        while (byTime > 0 && segments.get(byTime - 1).startMs() >= minStartMs) {
            byTime--;
        }
        // The earlier of the two, i.e. the larger pull-back.
        return Math.min(bySegments, byTime);
    }

    // ── Coverage bookkeeping ──────────────────────────────────────────────────────────────────────

    /** Ordinals already read by completed windows, overlap included. */
    public Set<Integer> coveredOrdinals(List<TranscriptWindow> completedWindows) {
        // Ordinals in overlaps are counted once.
        Set<Integer> covered = new LinkedHashSet<>();
        for (TranscriptWindow window : completedWindows) {
            for (MeetingAnalysisSegment segment : window.segments()) {
                covered.add(segment.ordinal());
            }
        }
        return covered;
    }

    /**
     * Ordinals in the transcript that no completed window has read, in segment order.
     */
    public List<Integer> missingOrdinals(List<MeetingAnalysisSegment> segments, List<TranscriptWindow> completedWindows) {
        Set<Integer> covered = coveredOrdinals(completedWindows);
        List<Integer> missing = new ArrayList<>();
        for (MeetingAnalysisSegment segment : segments) {
            if (!covered.contains(segment.ordinal())) {
                missing.add(segment.ordinal());
            }
        }
        return missing;
    }

    // ── Token estimation ────────────────────────────────────────────────────────────────────────

    /**
     * The line whose token cost is charged for one segment: ordinal, speaker name and analysis text.
     */
    private static String renderForEstimate(MeetingAnalysisSegment segment) {
        // A null speaker name is charged as the text "null". The doubtful marker that render adds
        // is not charged.
        return "[" + segment.ordinal() + "] " + segment.speakerName() + ": " + segment.analysisText();
    }
}
