package com.eldanix.service;

import com.eldanix.dto.meeting.MeetingChapterDto;
import com.eldanix.dto.meeting.MeetingFindingDto;
import com.eldanix.dto.meeting.MeetingFindingEvidenceDto;
import com.eldanix.dto.meeting.MeetingHighlightDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Selects and assembles the playlist as pure code, over already-generated
 * moments and chapters.
 *
 * The constraints (at most 90s total, chronological, one clip per distinct
 * speaker first, merged close neighbours) are enforced here directly.
 *
 * Selection: take moments in importance order, first claiming a clip for
 * every distinct speaker, then for the most important moments, until the
 * budget is spent. Output is ordered by time and merged where the gap
 * between two moments is narrow enough that one clip reads better than two.
 *
 * When there are too few moments it falls back to clips cut at chapter
 * boundaries. The fallback is labelled "CHAPTER".
 */
final class MeetingHighlightPlaylistBuilder {

    private static final long LEAD_IN_MS = 1_500L;
    private static final long LEAD_OUT_MS = 2_000L;
    private static final long MAX_TOTAL_MS = 90_000L;
    private static final long MERGE_GAP_MS = 3_000L;
    /** Below this many moments the playlist is built from chapters instead. */
    private static final int MIN_CLIPS = 3;
    /** Ceiling per chapter-sourced clip. */
    private static final long CHAPTER_CLIP_MS = 15_000L;

    private MeetingHighlightPlaylistBuilder() {
    }

    /**
     * Findings, chapters and each finding's evidence are iterated directly and must not be null. A
     * durationMs of zero or less leaves clip ends unclamped.
     */
    static List<MeetingHighlightDto> build(List<MeetingFindingDto> findings,
                                           List<MeetingChapterDto> chapters,
                                           long durationMs) {
        List<Candidate> candidates = new ArrayList<>();
        for (MeetingFindingDto finding : findings) {
            Candidate candidate = toCandidate(finding, durationMs);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        // Most important first: decisions, then statements that carry content,
        // then open questions.
        candidates.sort(Comparator
                .comparingInt((Candidate candidate) -> priority(candidate.kind()))
                .thenComparingLong(Candidate::startMs));

        List<Candidate> chosen = selectWithinBudget(candidates);
        // Chapters replace the moments only if they give at least three clips; otherwise even one
        // or two moments are played.
        if (chosen.size() < MIN_CLIPS) {
            List<MeetingHighlightDto> fromChapters = fromChapters(chapters, durationMs);
            // Only when the chapters can actually fill the minimum.
            if (fromChapters.size() >= MIN_CLIPS) {
                return fromChapters;
            }
        }
        if (chosen.isEmpty()) {
            return List.of();
        }
        // Chronological, not importance order: the result has to play.
        chosen.sort(Comparator.comparingLong(Candidate::startMs));
        return merge(chosen);
    }

    /**
     * First pass claims one clip per distinct speaker; second pass fills by
     * importance. A clip that would exceed the ceiling is skipped.
     */
    private static List<Candidate> selectWithinBudget(List<Candidate> candidates) {
        List<Candidate> chosen = new ArrayList<>();
        Set<String> heard = new HashSet<>();
        long total = 0;
        // Pass 0 takes only moments whose speaker is not yet heard, and never speakerless ones;
        // pass 1 fills with the rest. An over-budget clip is skipped rather than ending the loop:
        // at 80000 ms a 15000 ms clip is passed over, and a later 8000 ms one still fits, for
        // 88000.
        for (int pass = 0; pass < 2; pass++) {
            for (Candidate candidate : candidates) {
                if (chosen.contains(candidate)) continue;
                boolean newVoice = candidate.speakerKey() != null
                        && !heard.contains(candidate.speakerKey());
                if (pass == 0 && !newVoice) continue;
                long length = candidate.endMs() - candidate.startMs();
                if (total + length > MAX_TOTAL_MS) continue;
                chosen.add(candidate);
                total += length;
                if (candidate.speakerKey() != null) heard.add(candidate.speakerKey());
            }
        }
        return chosen;
    }

    private static Candidate toCandidate(MeetingFindingDto finding, long durationMs) {
        if (finding == null || !isStoryworthy(finding.kind())) return null;
        Long start = null;
        Long end = null;
        // The clip spans from the earliest evidence start to the latest evidence end.
        for (MeetingFindingEvidenceDto evidence : finding.evidence()) {
            if (evidence.startMs() != null) {
                start = start == null ? evidence.startMs() : Math.min(start, evidence.startMs());
            }
            if (evidence.endMs() != null) {
                end = end == null ? evidence.endMs() : Math.max(end, evidence.endMs());
            }
        }
        // Evidence with ends but no starts is dropped entirely in favour of the finding's own
        // times.
        if (start == null) {
            start = finding.startMs();
            end = finding.endMs();
        }
        if (start == null) return null;
        // Lead in and out a touch around the spoken moment.
        long clipStart = Math.max(0, start - LEAD_IN_MS);
        long clipEnd = Math.min(durationMs > 0 ? durationMs : Long.MAX_VALUE,
                (end == null ? start : end) + LEAD_OUT_MS);
        // Drops moments that start at or after the end of the video.
        if (clipEnd <= clipStart) return null;
        return new Candidate(clipStart, clipEnd, finding.kind(), finding.text(),
                finding.speakerKey(), finding.id());
    }

    /** Moments that make a video worth watching, not every action item. */
    private static boolean isStoryworthy(String kind) {
        return "DECISION".equals(kind)
                || "KEY_STATEMENT".equals(kind)
                || "OPEN_QUESTION".equals(kind);
    }

    private static int priority(String kind) {
        if ("DECISION".equals(kind)) return 0;
        if ("KEY_STATEMENT".equals(kind)) return 1;
        return 2;
    }

    private static List<MeetingHighlightDto> merge(List<Candidate> chosen) {
        List<MeetingHighlightDto> merged = new ArrayList<>();
        Candidate current = chosen.get(0);
        for (int i = 1; i < chosen.size(); i++) {
            Candidate next = chosen.get(i);
            // Overlapping clips always merge. With the current clip ending at 20000, a next start
            // of 23000 merges and 23001 does not. The merged clip keeps the earlier speaker and
            // finding id.
            if (next.startMs() - current.endMs() <= MERGE_GAP_MS) {
                current = new Candidate(current.startMs(), Math.max(current.endMs(), next.endMs()),
                        // A merged clip carries the kind and title of the more
                        // important of its two moments, the earlier on a tie.
                        priority(current.kind()) <= priority(next.kind()) ? current.kind() : next.kind(),
                        priority(current.kind()) <= priority(next.kind()) ? current.title() : next.title(),
                        current.speakerKey(), current.findingId());
            } else {
                merged.add(current.toDto());
                current = next;
            }
        }
        merged.add(current.toDto());
        return merged;
    }

    /** Fallback: cut the meeting into the chapters it already has. */
    private static List<MeetingHighlightDto> fromChapters(List<MeetingChapterDto> chapters,
                                                          long durationMs) {
        List<MeetingHighlightDto> clips = new ArrayList<>();
        long total = 0;
        for (MeetingChapterDto chapter : chapters) {
            long start = chapter.startMs();
            // A chapter without an end runs to the video's end, and every chapter is cut to 15 s,
            // so 60000 to 120000 becomes 60000 to 75000. A chapter that would overrun the budget
            // is skipped, and later ones are still tried.
            long end = Math.min(chapter.endMs() > 0 ? chapter.endMs()
                            : durationMs > 0 ? durationMs : Long.MAX_VALUE,
                    start + CHAPTER_CLIP_MS);
            if (end <= start || total + (end - start) > MAX_TOTAL_MS) continue;
            clips.add(new MeetingHighlightDto(start, end, chapter.title(), "CHAPTER", null));
            total += end - start;
        }
        return clips;
    }

    private record Candidate(long startMs, long endMs, String kind, String title,
                             String speakerKey, UUID findingId) {
        MeetingHighlightDto toDto() {
            return new MeetingHighlightDto(startMs, endMs, title, kind, findingId);
        }
    }
}
