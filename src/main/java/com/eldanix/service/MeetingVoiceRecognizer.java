package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingPersonVoiceprint;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.MeetingSpeakerVoiceSample;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingPersonVoiceprintRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.MeetingSpeakerVoiceSampleRepository;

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
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Suggests who a meeting speaker was by comparing the speaker's voice sample
 * against the reference voiceprints of the persons in the workspace.
 *
 * A suggestion is never applied automatically. It is written as a
 * {@code MeetingSpeakerBinding} with origin {@code VOICE} in the
 * {@code SUGGESTED} state, so a person decides.
 *
 * Only voiceprints made with the same embedding model and version as the sample
 * are compared.
 */
@Slf4j
@Service
public class MeetingVoiceRecognizer {

    private final MeetingSpeakerVoiceSampleRepository sampleRepository;
    private final MeetingPersonVoiceprintRepository voiceprintRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;
    private final MeetingPersonRepository personRepository;
    private final double minScore;
    private final double minMargin;
    private final boolean enabled;

    /**
     * Maps speaker keys to one canonical key, so a speaker heard under several
     * labels is considered once. Optional; without it every key stands for itself.
     */
    @Autowired(required = false)
    private MeetingSpeakerRejoinService speakerRejoinService;

    /**
     * Passing null restores the behaviour where every speaker key stands for itself.
     */
    void setSpeakerRejoinService(MeetingSpeakerRejoinService speakerRejoinService) {
        this.speakerRejoinService = speakerRejoinService;
    }

    public MeetingVoiceRecognizer(
        MeetingSpeakerVoiceSampleRepository sampleRepository,
        MeetingPersonVoiceprintRepository voiceprintRepository,
        MeetingSpeakerBindingRepository bindingRepository,
        MeetingPersonRepository personRepository,
        @Value("${meeting.person.voice.match.min-score:0.60}") double minScore,
        @Value("${meeting.person.voice.match.min-margin:0.10}") double minMargin,
        @Value("${meeting.person.voice.match.enabled:true}") boolean enabled
    ) {
        this.sampleRepository = sampleRepository;
        this.voiceprintRepository = voiceprintRepository;
        this.bindingRepository = bindingRepository;
        this.personRepository = personRepository;
        this.minScore = minScore;
        this.minMargin = minMargin;
        this.enabled = enabled;
    }

    /**
     * Writes a suggested binding for each speaker of the recording's source that
     * has no binding yet and whose voice matches a person. Existing bindings are
     * never rewritten. Returns the number of suggestions written.
     */
    @Transactional
    public int recognizeMeeting(LiveKitRecording recording, UUID workspaceId) {
        if (!enabled || recording == null || workspaceId == null) {
            return 0;
        }
        UUID sourceAttachmentId = recording.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return 0;
        }

        // Erased samples and samples from other workspaces are ignored even when they share the
        // attachment.
        List<MeetingSpeakerVoiceSample> heard = sampleRepository
            .findBySourceAttachmentId(sourceAttachmentId)
            .stream()
            .filter(sample -> sample.getErasedAt() == null)
            .filter(sample -> workspaceId.equals(sample.getWorkspaceId()))
            .toList();
        if (heard.isEmpty()) {
            return 0;
        }

        Map<String, String> canonical = speakerRejoinService == null
            ? Map.of()
            : speakerRejoinService.canonicalBySpeakerKey(sourceAttachmentId);
        Set<String> answeredSpeakers = new HashSet<>();
        Set<UUID> spokenFor = new HashSet<>();
        for (MeetingSpeakerBinding binding : bindingRepository.findBySourceAttachmentId(sourceAttachmentId)) {
            answeredSpeakers.add(binding.getSpeakerKey() == null
                ? null
                : canonical.getOrDefault(binding.getSpeakerKey(), binding.getSpeakerKey()));
            if (binding.getPersonId() != null) {
                spokenFor.add(binding.getPersonId());
            }
        }

        // One sample per speaker: the one with the most speech.
        Map<String, MeetingSpeakerVoiceSample> bestPerSpeaker = new LinkedHashMap<>();
        for (MeetingSpeakerVoiceSample sample : heard) {
            // Samples are grouped and checked against existing bindings by canonical key. The
            // written binding also uses this key (see write).
            String key = canonical.getOrDefault(sample.getSpeakerKey(), sample.getSpeakerKey());
            // Speakers that already have a binding are left alone.
            if (answeredSpeakers.contains(key)) {
                continue;
            }
            // The longer sample wins. On equal speech time the sample seen first is kept.
            bestPerSpeaker.merge(key, sample,
                (older, newer) -> newer.getSpeechMs() > older.getSpeechMs() ? newer : older);
        }
        List<Candidate> candidates = new ArrayList<>();
        for (Map.Entry<String, MeetingSpeakerVoiceSample> entry : bestPerSpeaker.entrySet()) {
            // Each speaker is matched on its own, so two speakers can name the same person. That
            // clash is settled after sorting, not here.
            Optional<Match> match = recognize(workspaceId, entry.getValue(), spokenFor);
            match.ifPresent(found -> candidates.add(new Candidate(entry.getKey(), entry.getValue(), found)));
        }
        if (candidates.isEmpty()) {
            return 0;
        }

        // Strongest evidence claims a person first; a second claim on the same
        // person is then withheld rather than shown twice.
        candidates.sort(Comparator.comparingDouble((Candidate c) -> c.match.score()).reversed());
        int written = 0;
        for (Candidate candidate : candidates) {
            // spokenFor starts with persons already bound in this recording. add() returns false
            // for them and for persons claimed by a stronger candidate earlier in this loop.
            if (!spokenFor.add(candidate.match.personId())) {
                continue;
            }
            write(recording, workspaceId, candidate);
            written++;
        }
        if (written > 0) {
            log.info("Voices were recognised from earlier meetings and offered for confirmation."
                    + " sourceAttachmentId={} suggestions={}",
                sourceAttachmentId, written);
        }
        return written;
    }

    /**
     * Finds the person whose reference voiceprints best match the sample,
     * skipping persons in {@code spokenFor}. The best score must reach the
     * minimum score and lead the runner-up by at least the minimum margin, and
     * the person must be active in the workspace.
     */
    public Optional<Match> recognize(UUID workspaceId, MeetingSpeakerVoiceSample sample, Set<UUID> spokenFor) {
        if (!enabled || workspaceId == null || sample == null || sample.getErasedAt() != null) {
            return Optional.empty();
        }
        float[] query = MeetingVoiceprintService.decode(sample.getEmbedding());
        // An empty embedding or a non-positive version means the sample cannot be compared.
        if (query.length == 0 || sample.getEmbeddingVersion() <= 0) {
            return Optional.empty();
        }

        // The version is filtered in the query and the model name in sameModel. Both must agree
        // before vectors are comparable.
        Map<UUID, Double> best = voiceprintRepository
            .findByWorkspaceIdAndEmbeddingVersion(workspaceId, sample.getEmbeddingVersion())
            .stream()
            .filter(print -> print.getErasedAt() == null && print.isReference())
            .filter(print -> print.getPersonId() != null && !spokenFor.contains(print.getPersonId()))
            .filter(print -> sameModel(print, sample))
            .map(print -> Map.entry(print.getPersonId(), cosine(query, print)))
            .filter(entry -> !entry.getValue().isNaN())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Math::max));

        if (best.isEmpty()) {
            return Optional.empty();
        }
        List<Map.Entry<UUID, Double>> ranked = best.entrySet().stream()
            .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
            .toList();
        double winner = ranked.get(0).getValue();
        double runnerUp = ranked.size() > 1 ? ranked.get(1).getValue() : 0d;
        // A lone match is measured against a runner-up of 0, so it only has to reach both
        // thresholds on its own. With the defaults, 0.72 against 0.65 leads by just 0.07 and is
        // withheld, while 0.72 with no rival passes.
        if (winner < minScore || winner - runnerUp < minMargin) {
            return Optional.empty();
        }

        MeetingPerson person = personRepository.findById(ranked.get(0).getKey()).orElse(null);
        // When the winner is missing, in another workspace or not ACTIVE, nothing is suggested.
        // The runner-up is not promoted, because it never passed the margin test as a winner.
        if (person == null || !workspaceId.equals(person.getWorkspaceId()) || !"ACTIVE".equals(person.getStatus())) {
            return Optional.empty();
        }
        return Optional.of(new Match(person.getId(), winner, runnerUp));
    }

    private void write(LiveKitRecording recording, UUID workspaceId, Candidate candidate) {
        MeetingSpeakerVoiceSample sample = candidate.sample;
        MeetingSpeakerBinding binding = new MeetingSpeakerBinding();
        binding.setWorkspaceId(workspaceId);
        binding.setRecordingId(recording.getId());
        binding.setVideoId(recording.getVideoId());
        binding.setSourceAttachmentId(recording.getSourceAttachmentId());
        binding.setTranscriptRevisionId(sample.getTranscriptRevisionId());
        binding.setSpeakerKey(candidate.speakerKey);
        binding.setPersonId(candidate.match.personId());
        binding.setOrigin("VOICE");
        binding.setState("SUGGESTED");
        binding.setMatchScore(candidate.match.score());
        binding.setRunnerUpScore(candidate.match.runnerUpScore());
        // Confidence is the raw cosine score of the winner.
        binding.setConfidence(candidate.match.score());
        binding.setUpdatedAt(new Date());
        bindingRepository.save(binding);
    }

    private static double cosine(float[] query, MeetingPersonVoiceprint print) {
        return cosine(query, MeetingVoiceprintService.decode(print.getEmbedding()));
    }

    public static double cosine(float[] query, float[] other) {
        // NaN, not 0, marks "not comparable", so callers can tell it apart from a real orthogonal
        // score.
        if (query.length == 0 || other.length == 0 || other.length != query.length) {
            return Double.NaN;
        }
        double dot = 0d;
        double queryNorm = 0d;
        double otherNorm = 0d;
        for (int i = 0; i < query.length; i++) {
            // Each factor is widened to double before multiplying, so the sums accumulate in
            // double precision.
            dot += (double) query[i] * other[i];
            queryNorm += (double) query[i] * query[i];
            otherNorm += (double) other[i] * other[i];
        }
        if (queryNorm <= 0d || otherNorm <= 0d) {
            return Double.NaN;
        }
        // Result lies in [-1, 1]. Negative scores never reach a positive minScore.
        return dot / (Math.sqrt(queryNorm) * Math.sqrt(otherNorm));
    }

    private static boolean sameModel(MeetingPersonVoiceprint print, MeetingSpeakerVoiceSample sample) {
        // A voiceprint with no model name never matches, even if the sample's model is also null.
        return print.getEmbeddingModel() != null
            && print.getEmbeddingModel().equals(sample.getEmbeddingModel());
    }

    public record Match(UUID personId, double score, double runnerUpScore) {
    }

    private record Candidate(String speakerKey, MeetingSpeakerVoiceSample sample, Match match) {
    }
}
