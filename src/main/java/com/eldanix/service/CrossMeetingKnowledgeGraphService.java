/*
 * Builds two read-only views of meeting knowledge: one for a recording's whole room and one for a
 * single person. Both gather occurrences from visible meeting findings and from non-rejected
 * action candidates. Each occurrence records the recording, video, summary page and meeting time
 * it came from. They then cluster the occurrences into threads by kind with KnowledgeThreadBuilder
 * at the configured similarity threshold. The room view takes every finding and candidate. The
 * person view first expands the person through merged identities. It keeps only findings whose
 * speaker key is confirmed for that recording, and only candidates whose proposed assignee
 * resolves to the person's linked user. Both resolvers are optional. Without the workspace
 * resolver, the room view uses the seed's stored workspace id. Without the person resolver, no
 * commitment is attributed to a person.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Knowledge surfaces across video/audio conversations.
 *
 * <p>A spoken phrase enters a person's timeline only when the phrase's speaker key is confirmed for
 * that exact recording. Commitments enter a person's profile only when the action-candidate assignee
 * resolver maps them to the profile's linked user. Channel knowledge reads all meetings of the seed
 * recording's room.</p>
 */
@Service
public class CrossMeetingKnowledgeGraphService {

    /** Finding kinds that mean a question or an open risk. */
    static final Set<String> QUESTION_KINDS = Set.of("OPEN_QUESTION", "RISK");
    /** Output-only thread kind for meeting follow-ups. */
    public static final String KIND_COMMITMENT = "COMMITMENT";
    /** Bounds the identity walk. */
    private static final int MAX_MERGE_DEPTH = 16;

    /**
     * Required collaborators, injected through the constructor. The two resolvers below are
     * optional field injections and may stay null.
     */
    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingFindingService findingService;
    private final MeetingActionCandidateRepository candidateRepository;
    private final MeetingPersonRepository personRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;

    /**
     * Left null when no bean exists. Every use checks for null first.
     */
    @Autowired(required = false)
    private MeetingWorkspaceResolver workspaceResolver;
    @Autowired(required = false)
    private MeetingPersonResolver personResolver;

    /** Similarity threshold used to cluster occurrences into threads, read from config. */
    @Value("${meeting.knowledge-graph.similarity-threshold:0.5}")
    private double similarityThreshold = 0.5;

    public CrossMeetingKnowledgeGraphService(LiveKitRecordingRepository recordingRepository,
                                             MeetingFindingService findingService,
                                             MeetingActionCandidateRepository candidateRepository,
                                             MeetingPersonRepository personRepository,
                                             MeetingSpeakerBindingRepository bindingRepository) {
        this.recordingRepository = recordingRepository;
        this.findingService = findingService;
        this.candidateRepository = candidateRepository;
        this.personRepository = personRepository;
        this.bindingRepository = bindingRepository;
    }

    /**
     * One quote from one meeting. There is no similarity score in it: the path from
     * the displayed sentence to the source meeting is explicit.
     */
    public record Occurrence(UUID recordingId, UUID videoId, UUID pageId, Date meetingAt,
                             Long startMs, String kind, String text, String reviewStatus) {}

    /** Similar sentences across meetings. Label is one concrete phrase, not a synthesized claim. */
    public record KnowledgeThread(String threadKey, String kind, String label,
                                  int meetingCount, int occurrenceCount,
                                  Date firstSeenAt, Date lastSeenAt,
                                  List<String> evolution, List<Occurrence> occurrences) {}

    /**
     * meetingCount counts every non-null recording read for the room, including those that yielded
     * nothing.
     */
    public record ChannelKnowledge(UUID roomId, UUID workspaceId, int meetingCount,
                                   List<KnowledgeThread> decisions, List<KnowledgeThread> questions,
                                   List<KnowledgeThread> statements, List<KnowledgeThread> commitments) {
        /**
         * Looks only at the four thread lists. A room with meetings but no findings or commitments
         * still counts as empty.
         */
        public boolean isEmpty() {
            return decisions.isEmpty() && questions.isEmpty()
                    && statements.isEmpty() && commitments.isEmpty();
        }
    }

    /**
     * The component order is decisions, statements, questions. This differs from ChannelKnowledge,
     * so positional construction must follow it.
     */
    public record PersonProfile(UUID personId, UUID workspaceId, int meetingCount,
                                List<KnowledgeThread> decisions, List<KnowledgeThread> statements,
                                List<KnowledgeThread> questions, List<KnowledgeThread> commitments) {}

    /** Read every meeting of the seed's room (or just the seed when it has no room). */
    @Transactional(readOnly = true)
    public Optional<ChannelKnowledge> channelKnowledge(LiveKitRecording seed) {
        // A null seed gives an empty result. Any non-null seed gives a present ChannelKnowledge,
        // even when it has no content.
        if (seed == null) return Optional.empty();
        UUID workspaceId = workspaceResolver != null
                ? workspaceResolver.resolve(seed)
                : seed.getWorkspaceId();
        // A room id loads all of the room's recordings, newest first. Without one, only the seed
        // itself is read.
        List<LiveKitRecording> meetings = seed.getRoomId() != null
                ? recordingRepository.findByRoomIdOrderByCreatedAtDesc(seed.getRoomId())
                : List.of(seed);

        List<Occurrence> findingOccurrences = new ArrayList<>();
        List<Occurrence> commitmentOccurrences = new ArrayList<>();
        int counted = 0;
        for (LiveKitRecording meeting : meetings) {
            if (meeting == null) continue;
            counted++;
            // A null speaker filter and a null assignee mean no filtering: every visible finding
            // and every non-rejected candidate of the room is taken.
            collectFindingOccurrences(meeting, null, findingOccurrences);
            collectCommitmentOccurrences(meeting, null, commitmentOccurrences);
        }
        // Questions combine OPEN_QUESTION and RISK findings. Commitments are clustered as a whole,
        // since every commitment occurrence has the kind COMMITMENT.
        return Optional.of(new ChannelKnowledge(
                seed.getRoomId(), workspaceId, counted,
                threadsOfKinds(findingOccurrences, Set.of("DECISION")),
                threadsOfKinds(findingOccurrences, QUESTION_KINDS),
                threadsOfKinds(findingOccurrences, Set.of("KEY_STATEMENT")),
                KnowledgeThreadBuilder.cluster(commitmentOccurrences, similarityThreshold)));
    }

    /** Scope the graph from one identity, following its merge chain without allowing a cycle. */
    @Transactional(readOnly = true)
    public Optional<PersonProfile> personProfile(UUID personId) {
        // A null id, or an id with no stored person, gives an empty result.
        MeetingPerson person = personId == null ? null
                : personRepository.findById(personId).orElse(null);
        if (person == null) return Optional.empty();

        Set<UUID> identities = identitiesOf(person);
        Map<UUID, Set<String>> keysByRecording = new LinkedHashMap<>();
        // Only CONFIRMED, non-retired bindings with both a recording and a speaker key count. One
        // recording can hold several keys for the same person, for example under two merged
        // identities.
        for (MeetingSpeakerBinding binding : bindingRepository.findByPersonIdInAndState(
                identities, "CONFIRMED")) {
            if (binding == null || binding.getRetiredAt() != null
                    || binding.getRecordingId() == null || binding.getSpeakerKey() == null) continue;
            keysByRecording.computeIfAbsent(binding.getRecordingId(), ignored -> new LinkedHashSet<>())
                    .add(binding.getSpeakerKey());
        }
        // Without usable bindings, the profile is returned with zero meetings and no threads.
        // Commitments are not searched either, because recordings are found only through bindings.
        if (keysByRecording.isEmpty()) {
            return Optional.of(new PersonProfile(personId, person.getWorkspaceId(), 0,
                    List.of(), List.of(), List.of(), List.of()));
        }

        // Only recordings that had a usable binding are loaded. Ids that no longer exist are
        // simply absent from the result.
        List<LiveKitRecording> recordings = recordingRepository.findAllById(keysByRecording.keySet());
        UUID linkedUserId = person.getLinkedUserId();
        List<Occurrence> findingOccurrences = new ArrayList<>();
        List<Occurrence> commitmentOccurrences = new ArrayList<>();
        Set<UUID> contributingMeetings = new LinkedHashSet<>();
        for (LiveKitRecording recording : recordings) {
            if (recording == null) continue;
            // The fallback is an empty, non-null set. That filters out every finding, because only
            // a null filter means "all speakers".
            Set<String> keys = keysByRecording.getOrDefault(recording.getId(), Set.of());
            // The total size before and after the collection shows whether this recording added
            // anything. For example, 0 findings and 1 commitment still counts the meeting.
            int before = findingOccurrences.size() + commitmentOccurrences.size();
            collectFindingOccurrences(recording, keys, findingOccurrences);
            // This guard is needed because a null assignee would disable the assignee filter and
            // pull in every candidate of the recording.
            if (linkedUserId != null) {
                collectCommitmentOccurrences(recording, linkedUserId, commitmentOccurrences);
            }
            if (findingOccurrences.size() + commitmentOccurrences.size() > before) {
                contributingMeetings.add(recording.getId());
            }
        }
        // Arguments follow PersonProfile's order: decisions, then statements, then questions.
        // meetingCount counts only recordings that contributed at least one occurrence.
        return Optional.of(new PersonProfile(personId, person.getWorkspaceId(), contributingMeetings.size(),
                threadsOfKinds(findingOccurrences, Set.of("DECISION")),
                threadsOfKinds(findingOccurrences, Set.of("KEY_STATEMENT")),
                threadsOfKinds(findingOccurrences, QUESTION_KINDS),
                KnowledgeThreadBuilder.cluster(commitmentOccurrences, similarityThreshold)));
    }

    private void collectFindingOccurrences(LiveKitRecording meeting, Set<String> speakerFilter,
                                           List<Occurrence> out) {
        // Findings are looked up by video id, so a recording without one adds no findings, though
        // it can still add commitments.
        if (meeting == null || meeting.getVideoId() == null) return;
        Date meetingAt = meetingAt(meeting);
        for (MeetingFinding finding : findingService.visibleFindings(meeting.getVideoId())) {
            if (finding == null || finding.getText() == null || finding.getText().isBlank()) continue;
            // When filtering, a finding with no speaker key is dropped, as is one whose key is not
            // confirmed for this recording.
            if (speakerFilter != null && (finding.getSpeakerKey() == null
                    || !speakerFilter.contains(finding.getSpeakerKey()))) continue;
            out.add(new Occurrence(meeting.getId(), meeting.getVideoId(), meeting.getSummaryPageId(),
                    meetingAt, finding.getStartMs(), finding.getKind(), finding.getText(),
                    finding.getReviewStatus()));
        }
    }

    private void collectCommitmentOccurrences(LiveKitRecording meeting, UUID assigneeUserId,
                                              List<Occurrence> out) {
        if (meeting == null) return;
        Date meetingAt = meetingAt(meeting);
        for (MeetingActionCandidate candidate : candidateRepository.findByRecordingIdOrderByCreatedAtAsc(meeting.getId())) {
            if (candidate == null || candidate.getText() == null || candidate.getText().isBlank()) continue;
            // Normalises the decision. For example, " accepted " becomes "ACCEPTED". A null
            // decision becomes "" and is reported as review status "PENDING".
            String decision = candidate.getUserDecision() == null ? ""
                    : candidate.getUserDecision().trim().toUpperCase(Locale.ROOT);
            if ("REJECTED".equals(decision)) continue;
            // With an assignee given, a candidate is kept only if its proposed assignee resolves
            // to exactly that user.
            if (assigneeUserId != null && !resolvesTo(meeting, candidate, assigneeUserId)) continue;
            out.add(new Occurrence(meeting.getId(), meeting.getVideoId(), meeting.getSummaryPageId(),
                    meetingAt, null, KIND_COMMITMENT, candidate.getText(),
                    decision.isBlank() ? "PENDING" : decision));
        }
    }

    /** Whether the candidate's proposed assignee resolves to the given user. */
    private boolean resolvesTo(LiveKitRecording meeting, MeetingActionCandidate candidate, UUID userId) {
        // Without a resolver or a proposed assignee key, the answer is false. In that case no
        // commitment reaches a person profile.
        if (personResolver == null || candidate.getProposedAssigneeKey() == null) return false;
        return personResolver.resolve(meeting.getId(), candidate.getProposedAssigneeKey(),
                        meeting.getWorkspaceId())
                .map(userId::equals)
                .orElse(false);
    }

    /**
     * Keeps the occurrences whose kind is in the set, in their original order, then clusters only
     * those.
     */
    private List<KnowledgeThread> threadsOfKinds(List<Occurrence> occurrences, Set<String> kinds) {
        List<Occurrence> filtered = new ArrayList<>();
        for (Occurrence occurrence : occurrences) {
            if (kinds.contains(occurrence.kind())) filtered.add(occurrence);
        }
        return KnowledgeThreadBuilder.cluster(filtered, similarityThreshold);
    }

    /**
     * The meeting time falls back in order: ended, then started, then created.
     */
    private static Date meetingAt(LiveKitRecording meeting) {
        if (meeting.getEndedAt() != null) return meeting.getEndedAt();
        if (meeting.getStartedAt() != null) return meeting.getStartedAt();
        return meeting.getCreatedAt();
    }

    /**
     * A person profile is one identity plus every identity that merged into it, including
     * a merged child's children. The visited set and the step bound keep the walk from looping forever.
     */
    private Set<UUID> identitiesOf(MeetingPerson person) {
        // Breadth-first walk over persons merged into the current one. found.add returning false
        // skips an id already seen, so a merge cycle cannot re-queue an identity.
        Set<UUID> found = new LinkedHashSet<>();
        found.add(person.getId());
        Deque<UUID> queue = new ArrayDeque<>();
        queue.add(person.getId());
        int depth = 0;
        // depth counts expanded identities, not levels. At most 16 are expanded, but their direct
        // children are still recorded. A linear chain of 20 therefore yields 17 ids: the root plus
        // the 16 children found by the 16 expansions.
        while (!queue.isEmpty() && depth++ < MAX_MERGE_DEPTH) {
            UUID current = queue.poll();
            for (MeetingPerson merged : personRepository.findByMergedIntoPersonId(current)) {
                if (merged == null || !found.add(merged.getId())) continue;
                queue.add(merged.getId());
            }
        }
        return found;
    }

    /**
     * Package-private, so code in this package can set or replace the optional resolver when field
     * injection is not used.
     */
    void setWorkspaceResolver(MeetingWorkspaceResolver workspaceResolver) {
        this.workspaceResolver = workspaceResolver;
    }

    /**
     * Same for the person resolver. Passing null turns off commitment attribution in person
     * profiles.
     */
    void setPersonResolver(MeetingPersonResolver personResolver) {
        this.personResolver = personResolver;
    }
}
