package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingSpeakerVoiceSample;
import com.eldanix.model.speakeridentity.MeetingSpeakerRejoin;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.MeetingSpeakerRejoinRepository;
import com.eldanix.repository.MeetingSpeakerVoiceSampleRepository;
import com.eldanix.video.ParticipantTranscriptMerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tracks anonymous guests who leave and come back.
 *
 * <p>A guest who rejoins shows up under another {@code speakerKey}, so one
 * person becomes several speakers. Where voiceprints exist for both keys the
 * answer is measured and CONFIRMED; otherwise it is recorded as a SUGGESTION
 * that only a human decision can confirm.
 */
@Service
@Slf4j
public class MeetingSpeakerRejoinService {

    private final LiveKitParticipantRecordingRepository participantRepository;
    private final MeetingSpeakerVoiceSampleRepository sampleRepository;
    private final MeetingSpeakerRejoinRepository rejoinRepository;
    private final double minScore;
    private final double minMargin;
    private final boolean enabled;

    public MeetingSpeakerRejoinService(
            LiveKitParticipantRecordingRepository participantRepository,
            MeetingSpeakerVoiceSampleRepository sampleRepository,
            MeetingSpeakerRejoinRepository rejoinRepository,
            @Value("${meeting.speaker.rejoin.min-score:0.60}") double minScore,
            @Value("${meeting.speaker.rejoin.min-margin:0.10}") double minMargin,
            @Value("${meeting.speaker.rejoin.enabled:true}") boolean enabled
    ) {
        this.participantRepository = participantRepository;
        this.sampleRepository = sampleRepository;
        this.rejoinRepository = rejoinRepository;
        this.minScore = minScore;
        this.minMargin = minMargin;
        this.enabled = enabled;
    }

    /**
     * Needs the tracks (to know who could have been on the call at the same
     * time) and the voiceprints (to know who sounds the same). A no-op until
     * at least two anonymous guests exist. Returns the number of rows written.
     */
    @Transactional
    public int detect(LiveKitRecording recording, UUID workspaceId) {
        if (!enabled || recording == null || workspaceId == null) {
            return 0;
        }
        UUID attachmentId = recording.getSourceAttachmentId();
        if (attachmentId == null) {
            return 0;
        }
        List<Session> sessions = anonymousSessions(recording);
        if (sessions.size() < 2) {
            return 0;
        }
        Map<String, float[]> voices = voicesOf(attachmentId);
        Set<String> decided = decidedPairs(attachmentId);

        List<MeetingSpeakerRejoin> written = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            for (int j = i + 1; j < sessions.size(); j++) {
                Session left = sessions.get(i);
                Session right = sessions.get(j);
                if (decided.contains(pairKey(left.speakerKey(), right.speakerKey()))) {
                    continue;
                }
                couldBeOnePerson(left, right, sessions, voices, recording, workspaceId).ifPresent(written::add);
            }
        }
        if (written.isEmpty()) {
            return 0;
        }
        rejoinRepository.saveAll(written);
        log.info("Гости одной встречи опознаны как одни и те же люди. sourceAttachmentId={} склеено={} предложено={}",
                attachmentId,
                written.stream().filter(r -> "CONFIRMED".equals(r.getState())).count(),
                written.stream().filter(r -> "SUGGESTED".equals(r.getState())).count());
        return written.size();
    }

    private Optional<MeetingSpeakerRejoin> couldBeOnePerson(
            Session left,
            Session right,
            List<Session> all,
            Map<String, float[]> voices,
            LiveKitRecording recording,
            UUID workspaceId
    ) {
        // Two tracks open over the same minutes mean two people were on the
        // call at once.
        if (overlapInTime(left, right)) {
            return Optional.empty();
        }
        // The names must nest, checked before any voice is measured and even
        // when the voices would agree: "Вася" and "Вася Петров" may be one
        // person, "Коля" and "Дима" never.
        if (!nameNests(left.name(), right.name())) {
            return Optional.empty();
        }
        Session canonical = fullerName(left, right);
        Session folded = canonical == left ? right : left;

        float[] leftVoice = voices.get(left.speakerKey());
        float[] rightVoice = voices.get(right.speakerKey());
        if (leftVoice == null || rightVoice == null) {
            return Optional.of(rejoin(recording, workspaceId, folded, canonical,
                    "VOICE", "SUGGESTED", null, null));
        }

        double score = MeetingVoiceRecognizer.cosine(leftVoice, rightVoice);
        if (Double.isNaN(score)) {
            return Optional.empty();
        }
        double runnerUp = nearestStranger(left, right, all, voices);
        if (score < minScore || score - runnerUp < minMargin) {
            return Optional.empty();
        }
        return Optional.of(rejoin(recording, workspaceId, folded, canonical,
                "VOICE", "CONFIRMED", score, runnerUp));
    }

    private static double nearestStranger(Session left, Session right, List<Session> all, Map<String, float[]> voices) {
        double best = 0;
        for (Session other : all) {
            if (other.speakerKey().equals(left.speakerKey()) || other.speakerKey().equals(right.speakerKey())) {
                continue;
            }
            float[] voice = voices.get(other.speakerKey());
            if (voice == null) {
                continue;
            }
            for (float[] mine : List.of(voices.get(left.speakerKey()), voices.get(right.speakerKey()))) {
                double score = MeetingVoiceRecognizer.cosine(mine, voice);
                if (!Double.isNaN(score)) {
                    best = Math.max(best, score);
                }
            }
        }
        return best;
    }

    private static MeetingSpeakerRejoin rejoin(
            LiveKitRecording recording,
            UUID workspaceId,
            Session folded,
            Session canonical,
            String origin,
            String state,
            Double score,
            Double runnerUp
    ) {
        MeetingSpeakerRejoin row = new MeetingSpeakerRejoin();
        row.setWorkspaceId(workspaceId);
        row.setSourceAttachmentId(recording.getSourceAttachmentId());
        row.setRecordingId(recording.getId());
        row.setVideoId(recording.getVideoId());
        row.setSpeakerKey(folded.speakerKey());
        row.setCanonicalSpeakerKey(canonical.speakerKey());
        row.setOrigin(origin);
        row.setState(state);
        row.setMatchScore(score);
        row.setRunnerUpScore(runnerUp);
        row.setUpdatedAt(new Date());
        return row;
    }

    /**
     * Who has been folded into whom for a source attachment, from confirmed
     * rows only, each key mapped to the end of its chain.
     */
    @Transactional(readOnly = true)
    public Map<String, String> canonicalBySpeakerKey(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return Map.of();
        }
        Map<String, String> direct = new LinkedHashMap<>();
        for (MeetingSpeakerRejoin row : rejoinRepository
                .findBySourceAttachmentIdAndState(sourceAttachmentId, "CONFIRMED")) {
            if (row.getSpeakerKey() != null && row.getCanonicalSpeakerKey() != null
                    && !row.getSpeakerKey().equals(row.getCanonicalSpeakerKey())) {
                direct.put(row.getSpeakerKey(), row.getCanonicalSpeakerKey());
            }
        }
        // Follow chains to their end, guarding against a cycle.
        Map<String, String> resolved = new LinkedHashMap<>();
        for (String key : direct.keySet()) {
            resolved.put(key, follow(key, direct));
        }
        return resolved;
    }

    private static String follow(String key, Map<String, String> direct) {
        String current = key;
        for (int step = 0; step < direct.size() + 1; step++) {
            String next = direct.get(current);
            if (next == null || next.equals(current)) {
                return current;
            }
            current = next;
        }
        return current;
    }

    @Transactional(readOnly = true)
    public List<MeetingSpeakerRejoin> suggestionsOf(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return List.of();
        }
        return rejoinRepository.findBySourceAttachmentIdAndState(sourceAttachmentId, "SUGGESTED");
    }

    /** A human ruling on a suggestion: the only road from a guess to an action. */
    @Transactional
    public Optional<MeetingSpeakerRejoin> decide(UUID rejoinId, boolean samePerson, UUID actorId) {
        if (rejoinId == null) {
            return Optional.empty();
        }
        return rejoinRepository.findById(rejoinId).map(row -> {
            row.setState(samePerson ? "CONFIRMED" : "REJECTED");
            row.setOrigin("MANUAL");
            row.setDecidedByUserId(actorId);
            row.setUpdatedAt(new Date());
            return rejoinRepository.save(row);
        });
    }

    private List<Session> anonymousSessions(LiveKitRecording recording) {
        Map<String, Session> byKey = new LinkedHashMap<>();
        for (LiveKitParticipantRecording track
                : participantRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId())) {
            if (track == null || track.getParticipantUserId() != null) {
                continue;
            }
            String name = track.getParticipantName();
            if (name == null || name.isBlank()) {
                continue;
            }
            String key = ParticipantTranscriptMerger.speakerKey(track);
            if (key == null || key.isBlank()) {
                continue;
            }
            byKey.computeIfAbsent(key, k -> new Session(k, name.trim(), new ArrayList<>()))
                    .intervals().add(new Interval(track.getStartedAt(), track.getEndedAt()));
        }
        return List.copyOf(byKey.values());
    }

    private Map<String, float[]> voicesOf(UUID attachmentId) {
        Map<String, MeetingSpeakerVoiceSample> best = new HashMap<>();
        for (MeetingSpeakerVoiceSample sample : sampleRepository.findBySourceAttachmentId(attachmentId)) {
            if (sample == null || sample.getErasedAt() != null || sample.getSpeakerKey() == null) {
                continue;
            }
            best.merge(sample.getSpeakerKey(), sample,
                    (older, newer) -> newer.getSpeechMs() > older.getSpeechMs() ? newer : older);
        }
        Map<String, float[]> voices = new HashMap<>();
        best.forEach((key, sample) -> {
            float[] vector = MeetingVoiceprintService.decode(sample.getEmbedding());
            if (vector.length > 0) {
                voices.put(key, vector);
            }
        });
        return voices;
    }

    private Set<String> decidedPairs(UUID attachmentId) {
        Set<String> decided = new HashSet<>();
        for (MeetingSpeakerRejoin row : rejoinRepository.findBySourceAttachmentId(attachmentId)) {
            decided.add(pairKey(row.getSpeakerKey(), row.getCanonicalSpeakerKey()));
        }
        return decided;
    }

    private static String pairKey(String left, String right) {
        List<String> both = new ArrayList<>(List.of(String.valueOf(left), String.valueOf(right)));
        Collections.sort(both);
        return String.join("\u0000", both);
    }

    private static boolean overlapInTime(Session left, Session right) {
        for (Interval a : left.intervals()) {
            for (Interval b : right.intervals()) {
                if (a.overlaps(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when both names have words and one name's words contain all of the
     * other's. An empty name is therefore NO — a voice must never be allowed
     * to merge "Коля" into "Дима" by itself.
     */
    static boolean nameNests(String left, String right) {
        Set<String> a = new HashSet<>(NameKeys.words(left));
        Set<String> b = new HashSet<>(NameKeys.words(right));
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.containsAll(b) || b.containsAll(a);
    }

    private static Session fullerName(Session left, Session right) {
        // The name with more words wins, then the longer one, then the
        // smaller key.
        int byWords = Integer.compare(NameKeys.words(right.name()).size(), NameKeys.words(left.name()).size());
        if (byWords != 0) {
            return byWords < 0 ? left : right;
        }
        int byLength = Integer.compare(right.name().length(), left.name().length());
        if (byLength != 0) {
            return byLength < 0 ? left : right;
        }
        return left.speakerKey().compareTo(right.speakerKey()) <= 0 ? left : right;
    }

    /** A {@code null} bound is open on that side. */
    record Interval(Date startedAt, Date endedAt) {
        boolean overlaps(Interval other) {
            long myStart = startedAt == null ? Long.MIN_VALUE : startedAt.getTime();
            long myEnd = endedAt == null ? Long.MAX_VALUE : endedAt.getTime();
            long theirStart = other.startedAt() == null ? Long.MIN_VALUE : other.startedAt().getTime();
            long theirEnd = other.endedAt() == null ? Long.MAX_VALUE : other.endedAt().getTime();
            return myStart < theirEnd && theirStart < myEnd;
        }
    }

    record Session(String speakerKey, String name, List<Interval> intervals) {
        @Override
        public String toString() {
            return speakerKey + " (" + name.toLowerCase(Locale.ROOT) + ")";
        }
    }
}
