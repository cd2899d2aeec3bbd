package com.eldanix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.attention.model.AttentionFact;
import com.eldanix.attention.model.AttentionPriority;
import com.eldanix.attention.model.AttentionVerb;
import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingFindingRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Files a meeting's outcomes into the attention queue.
 *
 * <h3>What gets filed</h3>
 * <ul>
 *   <li><b>Promises</b>, for the person each {@link MeetingActionCandidate}
 *       names as its assignee.</li>
 *   <li><b>Questions</b>, for everybody who was on the call.</li>
 *   <li><b>Review items</b>, for the person who started the recording, one
 *       per unreviewed finding.</li>
 * </ul>
 *
 * <p>Every fact carries a {@code sourceToken} tied to the specific candidate
 * or finding, so re-running the summary updates these in place rather than
 * stacking duplicates.</p>
 *
 * <p>Best effort throughout: a failure is logged and the summary is left as
 * it is.</p>
 */
@Slf4j
@Service
public class MeetingAttentionPublisher {

    /** Questions per meeting that get surfaced. */
    private static final int MAX_QUESTIONS_PER_MEETING = 3;

    /** Review items per meeting that get surfaced. */
    private static final int MAX_REVIEW_PER_MEETING = 5;

    private final AttentionFactUpsertService attentionFacts;
    private final MeetingActionCandidateRepository actionCandidateRepository;
    private final MeetingFindingRepository findingRepository;
    private final LiveKitParticipantRecordingRepository participantRecordingRepository;
    private final MeetingPersonResolver personResolver;
    /**
     * Optional: remembers assignees that could not be resolved to a user.
     * When absent, unresolved promises are only counted.
     */
    @Autowired(required = false)
    private MeetingGuestService meetingGuestService;

    /**
     * Notifies the owner of a filed promise. May be null, in which case the
     * promise is still filed.
     */
    private final MobilePushService mobilePushService;

    private final ObjectMapper objectMapper;

    public MeetingAttentionPublisher(AttentionFactUpsertService attentionFacts,
                                     MeetingActionCandidateRepository actionCandidateRepository,
                                     MeetingFindingRepository findingRepository,
                                     LiveKitParticipantRecordingRepository participantRecordingRepository,
                                     MeetingPersonResolver personResolver,
                                     MobilePushService mobilePushService,
                                     ObjectMapper objectMapper) {
        this.attentionFacts = attentionFacts;
        this.actionCandidateRepository = actionCandidateRepository;
        this.findingRepository = findingRepository;
        this.participantRecordingRepository = participantRecordingRepository;
        this.personResolver = personResolver;
        this.mobilePushService = mobilePushService;
        this.objectMapper = objectMapper;
    }

    /**
     * Files the meeting's open outcomes. Safe to call again after the summary is
     * rewritten: candidates and findings keep their ids, so their facts are
     * updated rather than duplicated.
     *
     * @param recording   the recording being summarised
     * @param workspaceId workspace the page lives in
     * @param sourceName  how the outcome is attributed in a notification
     */
    public void publish(LiveKitRecording recording, UUID workspaceId, String sourceName) {
        // Without a recording or a workspace there is nothing to attribute facts to, so the call
        // does nothing.
        if (recording == null || workspaceId == null) {
            return;
        }
        UUID pageId = recording.getSummaryPageId();
        // Every fact is anchored to the summary page. A recording with no summary page yet files
        // nothing, and a later call made once the page exists files everything.
        if (pageId == null) {
            return;
        }
        // The three passes share one try in this order. An exception in promises skips questions
        // and reviews for this call, and facts already upserted stay.
        try {
            int promises = publishPromises(recording, workspaceId, sourceName, pageId);
            int questions = publishQuestions(recording, workspaceId, sourceName, pageId);
            int reviews = publishReview(recording, workspaceId, sourceName, pageId);
            // Counts only, never the text.
            log.info("Filed meeting outcomes. recordingId={} pageId={} promises={} questions={} reviews={}",
                    recording.getId(), pageId, promises, questions, reviews);
        } catch (Exception e) {
            // Only the exception's class name is logged, so outcome text never reaches the log.
            log.warn("Could not file meeting outcomes into the attention queue. recordingId={} errorType={}",
                    recording.getId(), e.getClass().getSimpleName());
        }
    }

    // ========================= Promises =========================

    private int publishPromises(LiveKitRecording recording, UUID workspaceId,
                                String sourceLabel, UUID pageId) {
        int filed = 0;
        int unattributed = 0;
        for (MeetingActionCandidate candidate
                : actionCandidateRepository.findByRecordingIdOrderByCreatedAtAsc(recording.getId())) {
            // Blank candidates are skipped and count as neither filed nor unattributed.
            if (candidate == null || candidate.getText() == null || candidate.getText().isBlank()) {
                continue;
            }
            String decision = candidate.getUserDecision();
            // Any decision other than REJECTED keeps the promise eligible, and so does having no
            // decision. The comparison ignores case and surrounding spaces.
            if (decision != null && "REJECTED".equalsIgnoreCase(decision.trim())) {
                continue;
            }
            // No resolved person, no fact.
            Optional<UUID> owner = personResolver.resolve(
                    recording.getId(), candidate.getProposedAssigneeKey(), workspaceId);
            if (owner.isEmpty()) {
                // Handed to the guest service when there is one, and counted.
                if (meetingGuestService != null) {
                    meetingGuestService.remember(
                            workspaceId, recording.getId(), candidate.getProposedAssigneeKey());
                }
                // Unresolved assignees are counted whether or not the guest service exists. The
                // total is logged once, after the loop.
                unattributed++;
                continue;
            }

            Map<String, Object> evidence = evidence(recording, candidate.getEvidenceJson(), null);
            evidence.put("kind", "PROMISE");
            evidence.put("text", candidate.getText());
            evidence.put("dueDate", candidate.getProposedDueDate());
            // A null candidate id throws here, and publish catches it, which ends all three
            // passes. The same id also forms the source token MEETING_PROMISE:<id>, which lets a
            // rerun update the fact it filed before.
            evidence.put("candidateId", candidate.getId().toString());

            // A promise is something its owner has to START.
            attentionFacts.upsertMeetingObligation(
                    owner.get(), workspaceId, pageId,
                    AttentionVerb.START, AttentionPriority.HIGH,
                    "MEETING_PROMISE:" + candidate.getId(),
                    candidate.getText(),
                    evidence,
                    dueAt(candidate.getProposedDueDate())
            ).ifPresent(fact -> pushPromise(fact, workspaceId, sourceLabel, pageId, candidate.getText()));
            // This counts every upsert call, including those that returned no fact and so sent no
            // push.
            filed++;
        }
        if (unattributed > 0) {
            log.info("Promises with nobody to give them to. recordingId={} count={}",
                    recording.getId(), unattributed);
        }
        return filed;
    }

    /**
     * Notifies the owner of a filed promise. Best effort: the fact is what
     * survives.
     */
    private void pushPromise(AttentionFact fact, UUID workspaceId, String sourceLabel,
                             UUID pageId, String promise) {
        // A missing push service, or a fact without an id, only skips the notification; the fact
        // is already stored.
        if (mobilePushService == null || fact == null || fact.getId() == null) {
            return;
        }
        try {
            // The sender label falls back to "Layers" when blank. The tag "attention:<fact id>"
            // ties the notification to one fact.
            mobilePushService.pushAttentionItem(
                    fact.getForUserId(), fact.getId(), workspaceId, pageId,
                    sourceLabel != null && !sourceLabel.isBlank() ? sourceLabel : "Layers",
                    promise,
                    "attention:" + fact.getId());
        } catch (Exception e) {
            log.warn("Could not notify about a promise. factId={} errorType={}",
                    fact.getId(), e.getClass().getSimpleName());
        }
    }

    // ========================= Questions =========================

    private int publishQuestions(LiveKitRecording recording, UUID workspaceId,
                                 String sourceLabel, UUID pageId) {
        // Questions are looked up by video, so a recording without a video files none.
        if (recording.getVideoId() == null) {
            return 0;
        }
        Set<UUID> attendees = attendees(recording.getId());
        // With no identified attendee there is nobody to own a question.
        if (attendees.isEmpty()) {
            return 0;
        }

        List<MeetingFinding> questions = findingRepository.findOpenByVideoIdsAndKind(
                List.of(recording.getVideoId()), "OPEN_QUESTION");
        int filed = 0;
        for (MeetingFinding question : questions) {
            // The cap counts questions, not facts. For example, three questions and four attendees
            // give twelve upserts and a return value of 3.
            if (filed >= MAX_QUESTIONS_PER_MEETING) {
                break;
            }
            // Blank questions are skipped without using up the cap.
            if (question.getText() == null || question.getText().isBlank()) {
                continue;
            }
            // One evidence map is built per question and passed to every attendee's upsert.
            Map<String, Object> evidence = evidence(recording, null, question.getStartMs());
            evidence.put("kind", "QUESTION");
            evidence.put("text", question.getText());
            evidence.put("findingId", question.getId().toString());
            // Filed for every attendee, with no due date.
            for (UUID attendee : attendees) {
                // Every attendee's fact carries the same source token, MEETING_QUESTION:<finding
                // id>.
                attentionFacts.upsertMeetingObligation(
                        attendee, workspaceId, pageId,
                        AttentionVerb.RESPOND, AttentionPriority.MED,
                        "MEETING_QUESTION:" + question.getId(),
                        question.getText(),
                        evidence,
                        null);
            }
            filed++;
        }
        return filed;
    }

    // ========================= Review =========================

    private int publishReview(LiveKitRecording recording, UUID workspaceId,
                              String sourceLabel, UUID pageId) {
        UUID owner = recording.getStartedBy();
        // Review items go only to the user who started the recording. Without that user, or
        // without a video, nothing is filed.
        if (owner == null || recording.getVideoId() == null) {
            return 0;
        }
        List<MeetingFinding> unreviewed = findingRepository
                .findUnreviewedByVideoIds(List.of(recording.getVideoId()));
        int filed = 0;
        for (MeetingFinding finding : unreviewed) {
            // Only filed items use up the cap of five. Blank findings and open questions do not.
            if (filed >= MAX_REVIEW_PER_MEETING) {
                break;
            }
            if (finding.getText() == null || finding.getText().isBlank()) {
                continue;
            }
            // Open questions are already filed to the attendees by publishQuestions.
            if ("OPEN_QUESTION".equalsIgnoreCase(String.valueOf(finding.getKind()))) {
                continue;
            }

            Map<String, Object> evidence = evidence(recording, null, finding.getStartMs());
            evidence.put("kind", "REVIEW");
            evidence.put("text", finding.getText());
            evidence.put("findingKind", finding.getKind());
            evidence.put("findingId", finding.getId().toString());
            // No due date.
            attentionFacts.upsertMeetingObligation(
                    owner, workspaceId, pageId,
                    AttentionVerb.REVIEW, AttentionPriority.LOW,
                    "MEETING_REVIEW:" + finding.getId(),
                    finding.getText(),
                    evidence,
                    null);
            filed++;
        }
        return filed;
    }

    // ========================= Shared =========================

    private Set<UUID> attendees(UUID recordingId) {
        // The set keeps the order of the participants' start times. A user with several
        // participant rows appears once, and rows with no user are left out.
        Set<UUID> attendees = new LinkedHashSet<>();
        for (LiveKitParticipantRecording participant
                : participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recordingId)) {
            if (participant != null && participant.getParticipantUserId() != null) {
                attendees.add(participant.getParticipantUserId());
            }
        }
        return attendees;
    }

    /**
     * Due instant for a proposed ISO date, or null when there is no date or it
     * does not parse.
     */
    private static Instant dueAt(String proposedDueDate) {
        // A missing or blank date gives a fact with no deadline.
        if (proposedDueDate == null || proposedDueDate.isBlank()) {
            return null;
        }
        try {
            // Due at the end of the day they named.
            return LocalDate.parse(proposedDueDate.trim())
                    .plusDays(1)
                    .atStartOfDay(ZoneOffset.UTC)
                    .toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Where an item points back to: the recording, its video and the moment,
     * plus the quotes cited for it. Without quotes, the evidence is the moment
     * itself.
     */
    private Map<String, Object> evidence(LiveKitRecording recording, String evidenceJson, Long startMs) {
        // The map is mutable because callers add kind, text and ids after it is built.
        Map<String, Object> payload = new HashMap<>();
        payload.put("recordingId", recording.getId().toString());
        payload.put("videoId", recording.getVideoId() == null ? null : recording.getVideoId().toString());
        payload.put("startMs", startMs);
        // Quotes from the candidate's evidence JSON take precedence. Otherwise a single pointer to
        // the video and moment stands in.
        List<Object> cited = citedQuotes(evidenceJson);
        if (!cited.isEmpty()) {
            payload.put("evidence", cited);
            return payload;
        }
        Map<String, Object> moment = new HashMap<>();
        moment.put("videoId", recording.getVideoId() == null ? null : recording.getVideoId().toString());
        moment.put("startMs", startMs);
        payload.put("evidence", List.of(moment));
        return payload;
    }

    private List<Object> citedQuotes(String evidenceJson) {
        // Questions and reviews pass null JSON, so their evidence is always the moment.
        if (evidenceJson == null || evidenceJson.isBlank() || objectMapper == null) {
            return List.of();
        }
        try {
            Object parsed = objectMapper.readValue(evidenceJson, Object.class);
            // Only a non-empty JSON array counts as quotes. An object, a scalar or [] falls back
            // to the moment.
            if (parsed instanceof List<?> list && !list.isEmpty()) {
                return List.copyOf(list);
            }
        } catch (Exception ignored) {
            // Not JSON -> no cited quotes.
        }
        return List.of();
    }
}
