package com.eldanix.service;

import com.eldanix.livekit.SpeakingIntervalStore;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Matches transcript speakers to call participants: the ASR segments carry
 * timeline positions, the {@link SpeakingIntervalStore} carries who was speaking
 * on that timeline. This matcher projects them onto each other and only
 * PROPOSES (SUGGESTED) bindings:
 * <ul>
 *   <li>only unbound ASR speakers are touched — an existing binding is never
 *       overwritten;</li>
 *   <li>evidence: a speaker counts only with >= {@link #MIN_SPEECH_MS} of
 *       speech, a winner share >= {@link #MIN_SHARE} and a lead over the
 *       runner-up of >= {@link #MIN_LEAD}x;</li>
 *   <li>one account per ASR speaker AND one speaker per account — a contested
 *       account goes to the stronger evidence.</li>
 * </ul>
 */
@Service
@Profile("!desktop")
@Slf4j
public class MeetingActiveSpeakerMatcher {

    /**
     * Stored as the binding origin so these suggestions can be told apart from other sources.
     */
    public static final String ORIGIN_ACTIVE_SPEAKER = "ACTIVE_SPEAKER";

    /** >= this share of the speaker's speaking time on the winner's side. */
    static final double MIN_SHARE = 0.60;
    /** Winner's speaking time must be >= this multiple of the runner-up's. */
    static final double MIN_LEAD = 2.0;
    /** Reliability floor: below this much speaking time no statement is made. */
    static final long MIN_SPEECH_MS = 3_000L;

    private final SpeakingIntervalStore intervals;
    private final TranscriptRevisionRepository revisions;
    private final TranscriptSegmentRepository segments;
    private final MeetingSpeakerBindingRepository bindings;
    private final MeetingPersonService people;

    public MeetingActiveSpeakerMatcher(SpeakingIntervalStore intervals,
                                       TranscriptRevisionRepository revisions,
                                       TranscriptSegmentRepository segments,
                                       MeetingSpeakerBindingRepository bindings,
                                       MeetingPersonService people) {
        this.intervals = intervals;
        this.revisions = revisions;
        this.segments = segments;
        this.bindings = bindings;
        this.people = people;
    }

    /**
     * Offers every sufficiently demonstrated speaker as a SUGGESTED binding.
     * Returns the number of new proposals.
     */
    public int offer(LiveKitRecording recording, UUID workspaceId) {
        // Without a room, a source attachment or a start time, the two timelines cannot be
        // aligned.
        if (recording == null || workspaceId == null
                || recording.getRoomId() == null
                || recording.getSourceAttachmentId() == null
                || recording.getStartedAt() == null) {
            return 0;
        }
        Instant start = recording.getStartedAt().toInstant();
        // A recording that is still running is measured up to now.
        Instant end = recording.getEndedAt() != null
                ? recording.getEndedAt().toInstant() : Instant.now();
        List<SpeakingIntervalStore.Interval> heard =
                intervals.between(recording.getRoomId(), start, end);
        if (heard.isEmpty()) return 0;

        // Only the newest active revision is used, and new bindings record its id.
        Optional<TranscriptRevision> revision = revisions
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(
                        recording.getSourceAttachmentId());
        if (revision.isEmpty()) return 0;
        List<TranscriptSegment> said = segments
                .findByRevisionIdOrderByOrdinalAsc(revision.get().getId());

        // Speaker keys that already have a binding are left alone, and a
        // person already bound under any key keeps that speaker.
        Set<String> answered = new HashSet<>();
        Set<UUID> spokenFor = new HashSet<>();
        for (MeetingSpeakerBinding b : bindings.findBySourceAttachmentId(recording.getSourceAttachmentId())) {
            answered.add(b.getSpeakerKey());
            if (b.getPersonId() != null) spokenFor.add(b.getPersonId());
        }

        // user -> merged intervals, in RECORDING-RELATIVE ms (the timeline the
        // ASR segments live on).
        Map<UUID, List<long[]>> byUser = new LinkedHashMap<>();
        for (SpeakingIntervalStore.Interval i : heard) {
            // Identities that do not parse as UUIDs contribute no speaking time.
            UUID user = accountOf(i.identity());
            if (user == null) continue;
            // Example: an interval at start+5000 to start+8000 ms becomes [5000, 8000].
            byUser.computeIfAbsent(user, k -> new ArrayList<>())
                    .add(new long[]{i.startedAt().toEpochMilli() - start.toEpochMilli(),
                            i.endedAt().toEpochMilli() - start.toEpochMilli()});
        }
        // Merging prevents overlapping intervals from the same user being counted twice.
        byUser.replaceAll((k, v) -> merge(v));

        // speakerKey -> its speech spans, for unbound keys that are not accounts.
        Map<String, List<long[]>> speech = new LinkedHashMap<>();
        for (TranscriptSegment s : said) {
            String key = s.getSpeakerKey();
            if (key == null || key.isBlank() || answered.contains(key)
                    || accountOf(key) != null) continue;
            // Zero-length and inverted segments are dropped.
            if (s.getEndMs() <= s.getStartMs()) continue;
            speech.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(new long[]{s.getStartMs(), s.getEndMs()});
        }

        List<Proposal> proposals = new ArrayList<>();
        speech.forEach((speakerKey, spans) -> {
            List<long[]> merged = merge(spans);
            long total = length(merged);
            if (total < MIN_SPEECH_MS) return;
            UUID best = null;
            long bestMs = 0L;
            long secondMs = 0L;
            for (Map.Entry<UUID, List<long[]>> e : byUser.entrySet()) {
                long ms = overlap(merged, e.getValue());
                // A tie with the current best falls into the second branch, so the runner-up
                // equals the winner and the lead check rejects it.
                if (ms > bestMs) {
                    secondMs = bestMs;
                    bestMs = ms;
                    best = e.getKey();
                } else if (ms > secondMs) {
                    secondMs = ms;
                }
            }
            // Example: total 10000 ms, best 7000 and second 3000 gives share 0.7 and 7000 >= 6000,
            // so it is proposed. A second of 4000 fails the lead test.
            double share = (double) bestMs / (double) total;
            if (best == null || share < MIN_SHARE) return;
            // With no runner-up (0 ms), any winner passing the share test passes here.
            if (bestMs < MIN_LEAD * secondMs) return; // a tie is not a fact
            proposals.add(new Proposal(speakerKey, best, share, (double) secondMs / total));
        });

        if (proposals.isEmpty()) return 0;
        // Strongest evidence first; an account may back only ONE speaker.
        proposals.sort(Comparator.comparingDouble(Proposal::share).reversed());
        Set<UUID> usedAccounts = new HashSet<>();
        int written = 0;
        for (Proposal p : proposals) {
            // The account is consumed even if the person lookup or the binding check below then
            // skips it.
            if (!usedAccounts.add(p.userId())) continue;
            Optional<MeetingPerson> person = people.ensureFromUser(workspaceId, p.userId());
            // A person already bound to another key in this source is never bound again.
            if (person.isEmpty() || !spokenFor.add(person.get().getId())) continue;
            MeetingSpeakerBinding b = new MeetingSpeakerBinding();
            b.setWorkspaceId(workspaceId);
            b.setRecordingId(recording.getId());     // the meeting is the scope
            b.setVideoId(recording.getVideoId());
            b.setSourceAttachmentId(recording.getSourceAttachmentId());
            b.setTranscriptRevisionId(revision.get().getId());
            b.setSpeakerKey(p.speakerKey());
            b.setPersonId(person.get().getId());
            b.setOrigin(ORIGIN_ACTIVE_SPEAKER);
            b.setState("SUGGESTED");
            b.setMatchScore(p.share());
            b.setRunnerUpScore(p.runnerUp());
            b.setConfidence(p.share());
            b.setUpdatedAt(new Date());
            bindings.save(b);
            written++;
        }
        if (written > 0) {
            log.info("Speakers offered for confirmation by who was speaking in the call. recordingId={} suggestions={}",
                    recording.getId(), written);
        }
        return written;
    }

    private record Proposal(String speakerKey, UUID userId, double share, double runnerUp) {
    }

    /** The account id behind a participant identity, or null if it is not a UUID. */
    static UUID accountOf(String identity) {
        if (identity == null) {
            return null;
        }
        try {
            return UUID.fromString(identity.trim());
        } catch (IllegalArgumentException notAnAccount) {
            return null;
        }
    }

    /** Sorted, non-overlapping union of [start,end) spans. */
    static List<long[]> merge(List<long[]> spans) {
        List<long[]> sorted = new ArrayList<>(spans);
        sorted.sort(Comparator.comparingLong(a -> a[0]));
        List<long[]> out = new ArrayList<>();
        for (long[] s : sorted) {
            if (!out.isEmpty() && s[0] <= out.get(out.size() - 1)[1]) {
                out.get(out.size() - 1)[1] = Math.max(out.get(out.size() - 1)[1], s[1]);
            } else {
                out.add(new long[]{s[0], s[1]});
            }
        }
        return out;
    }

    /**
     * Expects merged input, or overlapping spans are counted twice.
     */
    static long length(List<long[]> merged) {
        long total = 0L;
        for (long[] s : merged) total += s[1] - s[0];
        return total;
    }

    /** Overlap of two merged span lists (two-pointer). */
    static long overlap(List<long[]> a, List<long[]> b) {
        long total = 0L;
        int i = 0;
        int j = 0;
        while (i < a.size() && j < b.size()) {
            long lo = Math.max(a.get(i)[0], b.get(j)[0]);
            long hi = Math.min(a.get(i)[1], b.get(j)[1]);
            if (hi > lo) total += hi - lo;
            if (a.get(i)[1] < b.get(j)[1]) i++; else j++;
        }
        return total;
    }
}
