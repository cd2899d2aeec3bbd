package com.eldanix.minutes;

import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.service.MeetingAnalysis;
import com.eldanix.service.MeetingAnalysisService;
import com.eldanix.service.MeetingEditorialSection;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.MeetingAnalysisRunOutcome;
import com.eldanix.service.meetinganalysis.MeetingAnalysisTrigger;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyses a recording for the quick-minutes flow, preferring the V2 engine
 * ({@link MeetingAnalysisTrigger}) when it can run and the recording has a
 * transcript revision, and falling back to V1 ({@link MeetingAnalysisService})
 * when V2 refuses, fails or produces nothing usable.
 */
final class PlatformMinutesAnalyzer implements MinutesPorts.Analyzer {

    private static final Logger log = LoggerFactory.getLogger(PlatformMinutesAnalyzer.class);

    /** A diarized speaker with no resolved identity. */
    private static final Pattern SPEAKER_LABEL = Pattern.compile("(?i)^(speaker|спикер)[ _-]?\\d+$");
    /** An opaque id rather than a name. */
    private static final Pattern UUID_LIKE = Pattern.compile(
            "(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /** Cap on topics kept, so a very long recording cannot flood the document. */
    private static final int MAX_TOPICS = 12;

    private final MeetingAnalysisProperties v2Properties;
    private final MeetingAnalysisTrigger v2Trigger;
    private final MeetingHeavyAnalysisGate heavyGate;
    private final MeetingFindingRepository findings;
    private final MeetingActionCandidateRepository candidates;
    private final TranscriptRevisionRepository revisions;
    private final MeetingAnalysisService v1;

    PlatformMinutesAnalyzer(MeetingAnalysisProperties v2Properties,
                            MeetingAnalysisTrigger v2Trigger,
                            MeetingHeavyAnalysisGate heavyGate,
                            MeetingFindingRepository findings,
                            MeetingActionCandidateRepository candidates,
                            TranscriptRevisionRepository revisions,
                            MeetingAnalysisService v1) {
        this.v2Properties = v2Properties;
        this.v2Trigger = v2Trigger;
        this.heavyGate = heavyGate;
        this.findings = findings;
        this.candidates = candidates;
        this.revisions = revisions;
        this.v1 = v1;
    }

    /**
     * True when V2 is configured and its trigger reports that it can run.
     */
    boolean v2Runnable() {
        return v2Properties != null
                && v2Trigger != null
                && v2Trigger.canRun();
    }

    @Override
    public MinutesAnalysis analyze(VideoAsset video, UUID userId, String lang) {
        // V2 is tried only when it can run and an active transcript revision exists; otherwise V1
        // is used directly. Because the check short-circuits, the revision lookup is skipped when
        // V2 cannot run.
        if (v2Runnable() && hasRevision(video)) {
            try {
                MinutesAnalysis v2 = runV2(video, userId);
                if (v2 != null) {
                    return v2;
                }
            } catch (RuntimeException e) {
                // Only a runtime failure in V2 is absorbed here. Failures inside V1 reach the
                // caller as MinutesFailure.
                log.warn("minutes: V2 analysis failed, falling back to V1. videoId={}", video.getId(), e);
            }
        }
        // V2 was unavailable or produced nothing usable.
        return runV1(video, userId, lang);
    }

    private boolean hasRevision(VideoAsset video) {
        // Only active revisions count, and only whether one exists matters. With no revision
        // repository or no source attachment, V2 is never attempted.
        return revisions != null && video.getSourceAttachmentId() != null
                && revisions.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(
                video.getSourceAttachmentId()).isPresent();
    }

    /**
     * Runs V2 on behalf of the requesting user and builds the minutes from the
     * run's findings and action candidates. Returns null when V2 refused or the
     * run failed.
     */
    private MinutesAnalysis runV2(VideoAsset video, UUID userId) {
        UUID videoId = video.getId();
        // The gate is optional; without it the run goes ahead with no bookkeeping. The requesting
        // person is recorded before the run starts.
        if (heavyGate != null) {
            heavyGate.rememberRequestedByAPerson(videoId, userId);
        }

        MeetingAnalysisTrigger.TriggerResult result;
        try {
            result = v2Trigger.run(videoId, userId);
            // The gate is always told that the run finished, as READY only when it started and did not fail.
            if (heavyGate != null) {
                boolean ready = result.started() && result.outcome() != null
                        && !"FAILED".equals(result.outcome().status());
                heavyGate.rememberFinished(videoId, ready ? "READY" : "FAILED", null);
            }
        } catch (RuntimeException e) {
            // The gate is marked failed before the rethrow, so analyze still sees the exception
            // and falls back to V1.
            if (heavyGate != null) {
                heavyGate.rememberFinished(videoId, "FAILED", "INTERNAL_ERROR");
            }
            throw e;
        }

        // A refusal does not always carry a code, so null is logged in that case. Returning null
        // sends analyze to V1.
        if (!result.started() || result.outcome() == null) {
            log.info("minutes: V2 refused videoId={} code={}", videoId,
                    result.refusal() == null ? null : result.refusal().code());
            return null;
        }
        MeetingAnalysisRunOutcome outcome = result.outcome();
        // A failed status also returns null, which means V1 runs instead.
        if ("FAILED".equals(outcome.status()) || outcome.analysisRunId() == null) {
            // Without a run id there is nothing to read the document out of.
            return null;
        }

        // Decisions and key statements come from the findings; tasks come only from
        // the action candidates attached to findings that were not dismissed.
        List<MeetingFinding> rows =
                findings.findByAnalysisRunIdOrderBySequenceNoAscStartMsAsc(outcome.analysisRunId());
        List<String> decisions = new ArrayList<>();
        List<String> topics = new ArrayList<>();
        List<UUID> reviewable = new ArrayList<>();
        // Rows arrive ordered by sequence number, then start time, so decisions and topics keep
        // the order of the meeting.
        for (MeetingFinding finding : rows) {
            if (finding == null || finding.getText() == null || finding.getText().isBlank()) {
                continue;
            }
            String review = finding.getReviewStatus();
            // A dismissed finding is not part of what was established.
            if ("REJECTED".equals(review) || "SUPERSEDED".equals(review)) {
                continue;
            }
            // Every kept finding of any kind is collected here, not only decisions and key
            // statements. Candidates attached to other kinds still become tasks.
            reviewable.add(finding.getId());
            if ("DECISION".equals(finding.getKind())) {
                decisions.add(finding.getText().trim());
            } else if ("KEY_STATEMENT".equals(finding.getKind())
                    && topics.size() < MAX_TOPICS) {
                topics.add(finding.getText().trim());
            }
        }

        List<MinutesActionItem> tasks = new ArrayList<>();
        // The owner comes from the proposed assignee text, else from its key, and is
        // only kept when it reads as a person's name.
        Set<String> participants = new LinkedHashSet<>();
        // With no kept findings the repository is not queried and no tasks are produced.
        List<MeetingActionCandidate> actionCandidates =
                reviewable.isEmpty() ? List.of() : candidates.findByFindingIdIn(reviewable);
        for (MeetingActionCandidate candidate : actionCandidates) {
            if (candidate == null || candidate.getText() == null || candidate.getText().isBlank()) {
                continue;
            }
            // Both the text and the key go through the same name filter. The set keeps first-seen
            // order and drops exact duplicates; matching is case-sensitive, so "Anna" and "anna"
            // are both kept.
            String owner = humanName(candidate.getProposedAssigneeText());
            if (owner == null) {
                owner = humanName(candidate.getProposedAssigneeKey());
            }
            if (owner != null) {
                participants.add(owner);
            }
            // The structured due date wins over the free-text one. When neither parses, null is
            // passed on, and the date is anchored against today's UTC date.
            LocalDate due = MinutesDates.parse(candidate.getProposedDueDate());
            if (due == null) {
                due = MinutesDates.parse(candidate.getProposedDueText());
            }
            tasks.add(new MinutesActionItem(candidate.getText().trim(), owner,
                    MinutesDates.anchor(due, LocalDate.now(ZoneOffset.UTC))));
        }

        // V2 yields no summary, so the first argument is null. The source tag tells V2 and V1
        // results apart.
        return new MinutesAnalysis(null, topics, decisions, tasks,
                new ArrayList<>(participants), "V2");
    }

    private MinutesAnalysis runV1(VideoAsset video, UUID userId, String lang) {
        if (v1 == null) {
            throw new MinutesFailure("MINUTES_AI_DISABLED", "Meeting analysis is not available", true);
        }
        Optional<MeetingAnalysisService.Outcome> outcome =
                v1.analyze(new MeetingAnalysisService.Request(video.getId(), userId, lang));
        // An empty outcome and an outcome without an analysis are both reported as having no
        // transcript.
        if (outcome.isEmpty() || outcome.get().analysis() == null) {
            throw new MinutesFailure("MINUTES_NO_SPEECH", "There is no transcript to analyse", true);
        }
        MeetingAnalysis analysis = outcome.get().analysis();
        // An analysis that was not AI-generated is rejected instead of being turned into minutes.
        if (!analysis.aiGenerated()) {
            throw new MinutesFailure("MINUTES_ANALYSIS_FAILED", "The model did not return an analysis", false);
        }

        List<String> topics = new ArrayList<>();
        if (analysis.editorialSections() != null) {
            for (MeetingEditorialSection section : analysis.editorialSections()) {
                // Blank and null titles are skipped without using up any of the twelve topic
                // slots.
                if (section != null && section.title() != null && !section.title().isBlank()
                        && topics.size() < MAX_TOPICS) {
                    topics.add(section.title().trim());
                }
            }
        }
        // Key points are used only when there are no editorial section titles.
        if (topics.isEmpty() && analysis.keyPoints() != null) {
            for (String point : analysis.keyPoints()) {
                if (point != null && !point.isBlank() && topics.size() < MAX_TOPICS) {
                    topics.add(point.trim());
                }
            }
        }

        List<MinutesActionItem> tasks = new ArrayList<>();
        Set<String> participants = new LinkedHashSet<>();
        // Every commitment becomes a task, with no cap. Owners are filtered the same way as in V2.
        for (MeetingAnalysis.Commitment commitment : analysis.commitments()) {
            String owner = humanName(commitment.proposedAssignee());
            if (owner != null) {
                participants.add(owner);
            }
            LocalDate parsed = MinutesDates.parse(commitment.proposedDueDate());
            tasks.add(new MinutesActionItem(commitment.text().trim(), owner,
                    MinutesDates.anchor(parsed, LocalDate.now(ZoneOffset.UTC))));
        }

        List<String> decisions = new ArrayList<>();
        if (analysis.decisions() != null) {
            for (String decision : analysis.decisions()) {
                if (decision != null && !decision.isBlank()) {
                    decisions.add(decision.trim());
                }
            }
        }
        // Only V1 carries a summary into the minutes.
        return new MinutesAnalysis(analysis.summary(), topics, decisions, tasks,
                new ArrayList<>(participants), "V1");
    }

    /**
     * A person's name, or null when the text is blank, a diarized speaker label,
     * an opaque id, or a placeholder such as "unknown" or "null".
     */
    static String humanName(String raw) {
        if (raw == null) {
            return null;
        }
        String cleaned = raw.trim();
        // For example, "Speaker 2", "спикер_3" and "SPEAKER-10" give null. "Speaker" with no
        // number is kept, and so is "Unknown person", because only an exact "unknown" or "null" is
        // dropped. The trimmed text is what gets returned.
        if (cleaned.isEmpty()
                || SPEAKER_LABEL.matcher(cleaned).matches()
                || UUID_LIKE.matcher(cleaned).matches()
                || cleaned.equalsIgnoreCase("unknown")
                || cleaned.equalsIgnoreCase("null")) {
            return null;
        }
        return cleaned;
    }
}
