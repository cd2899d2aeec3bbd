/*
 * Assembles the evidence bundle for one analysis run: the run's findings minus rejected and
 * superseded ones, each tagged with a resolved speaker name and up to two supporting quotes, plus
 * per-speaker participants and the run's finding relations. build calls four private loaders in
 * turn. Each loader catches any exception, logs its type and message, and falls back to empty or
 * partial data, so a read failure thins the bundle instead of aborting it.
 */
package com.eldanix.service.projectcontinuity.frame;

import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.MeetingFindingRelation;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRelationRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.service.projectcontinuity.MeetingAnalysisV2CompletedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ContinuityEvidenceBuilder {

    /** Сколько цитат подпирает одну находку в сборнике. */
    private static final int QUOTES_PER_FINDING = 2;

    /**
     * The only required repository, set through the Lombok-generated constructor; the four
     * optional repositories below are field-injected and stay null when no bean exists, which each
     * loader checks before use.
     */
    private final MeetingFindingRepository findingRepository;

    @Autowired(required = false)
    private MeetingFindingEvidenceRepository evidenceRepository;

    @Autowired(required = false)
    private MeetingFindingRelationRepository relationRepository;

    @Autowired(required = false)
    private MeetingSpeakerBindingRepository speakerBindingRepository;

    @Autowired(required = false)
    private MeetingPersonRepository personRepository;

    /**
     * Returns early with no participants, relations or quotes when the run yields no kept
     * findings, so relations are only fetched when there is something to relate; meetingDate is
     * always left null here.
     */
    public ContinuityEvidenceBundle build(MeetingAnalysisV2CompletedEvent event, String meetingTitle) {
        List<MeetingFinding> raw = findingsOf(event.analysisRunId());
        if (raw.isEmpty()) {
            return new ContinuityEvidenceBundle(event.videoId(), event.analysisRunId(), meetingTitle,
                    null, List.of(), List.of(), List.of(), "находок нет");
        }
        Map<String, String> speakerNames = speakerNames(event.sourceAttachmentId());
        Map<UUID, List<String>> quotes = quotesFor(raw);

        List<ContinuityEvidenceBundle.Finding> findings = new ArrayList<>();
        // Keyed by speaker key in first-appearance order, counting kept findings per key: findings
        // spoken by A, B, A yield A→2 then B→1.
        Map<String, Long> spokenBySpeaker = new LinkedHashMap<>();
        for (MeetingFinding finding : raw) {
            String speakerKey = finding.getSpeakerKey();
            // Findings keep the repository order; a finding with no speaker key gets a null name,
            // a key with no bound name also yields null, and a finding without evidence gets an
            // empty quote list.
            findings.add(new ContinuityEvidenceBundle.Finding(
                    finding.getId(),
                    finding.getKind(),
                    finding.getText(),
                    speakerKey,
                    speakerKey == null ? null : speakerNames.get(speakerKey),
                    finding.getStartMs(),
                    finding.getAssertionStatus(),
                    finding.getVerificationStatus(),
                    finding.getImportance(),
                    finding.getReviewStatus(),
                    quotes.getOrDefault(finding.getId(), List.of())));
            if (speakerKey != null) {
                spokenBySpeaker.merge(speakerKey, 1L, Long::sum);
            }
        }
        List<ContinuityEvidenceBundle.Participant> participants = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Map.Entry<String, Long> entry : spokenBySpeaker.entrySet()) {
            if (seen.add(entry.getKey())) {
                // userId is always null here, and the fourth value carries the finding count for
                // that key.
                participants.add(new ContinuityEvidenceBundle.Participant(
                        entry.getKey(), null, speakerNames.get(entry.getKey()), entry.getValue()));
            }
        }
        return new ContinuityEvidenceBundle(event.videoId(), event.analysisRunId(), meetingTitle,
                null, participants, findings, relationsOf(event.analysisRunId()),
                event.partial() ? "разбор неполный: часть встречи не прочитана" : null);
    }

    /**
     * Returns an empty list for a null run id or any repository failure, which build then treats
     * the same as a run with no findings.
     */
    private List<MeetingFinding> findingsOf(UUID analysisRunId) {
        if (analysisRunId == null) {
            return List.of();
        }
        try {
            List<MeetingFinding> all = findingRepository
                    .findByAnalysisRunIdOrderBySequenceNoAscStartMsAsc(analysisRunId);
            List<MeetingFinding> alive = new ArrayList<>();
            for (MeetingFinding finding : all) {
                String review = finding.getReviewStatus();
                // Findings with a null review status are kept; only these two statuses are
                // dropped.
                if ("REJECTED".equals(review) || "SUPERSEDED".equals(review)) {
                    continue;
                }
                alive.add(finding);
            }
            return alive;
        } catch (Exception e) {
            log.warn("Не смог прочитать находки прогона. тип={} причина={}", e.getClass().getSimpleName(), e.getMessage());
            return List.of();
        }
    }

    /**
     * Returns an empty map when either optional repository is absent or the attachment id is null;
     * on a failure mid-loop the names gathered so far are still returned.
     */
    private Map<String, String> speakerNames(UUID sourceAttachmentId) {
        Map<String, String> names = new HashMap<>();
        if (speakerBindingRepository == null || personRepository == null || sourceAttachmentId == null) {
            return names;
        }
        try {
            for (MeetingSpeakerBinding binding : speakerBindingRepository.findBySourceAttachmentId(sourceAttachmentId)) {
                if (binding.getSpeakerKey() == null || binding.getPersonId() == null) {
                    continue;
                }
                // One person lookup per binding; putIfAbsent lets the first binding with a
                // non-blank display name win when several bind the same speaker key.
                personRepository.findById(binding.getPersonId())
                        .map(MeetingPerson::getDisplayName)
                        .filter(name -> name != null && !name.isBlank())
                        .ifPresent(name -> names.putIfAbsent(binding.getSpeakerKey(), name));
            }
        } catch (Exception e) {
            log.warn("Не смог подставить имена говорящих. тип={} причина={}", e.getClass().getSimpleName(), e.getMessage());
        }
        return names;
    }

    private Map<UUID, List<String>> quotesFor(List<MeetingFinding> findings) {
        Map<UUID, List<String>> quotes = new HashMap<>();
        if (evidenceRepository == null || findings.isEmpty()) {
            return quotes;
        }
        try {
            List<UUID> ids = findings.stream().map(MeetingFinding::getId).toList();
            // Evidence for all findings comes back in one query sorted by evidence order, so the
            // cap below keeps the lowest-ordered quotes: a finding with orders 1, 2, 3 gets quotes
            // 1 and 2.
            for (MeetingFindingEvidence evidence : evidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(ids)) {
                // Rows without a finding id or quote are skipped and do not count toward the
                // per-finding cap.
                if (evidence.getFindingId() == null || evidence.getQuote() == null) {
                    continue;
                }
                List<String> forFinding = quotes.computeIfAbsent(evidence.getFindingId(), key -> new ArrayList<>());
                if (forFinding.size() < QUOTES_PER_FINDING) {
                    forFinding.add(evidence.getQuote());
                }
            }
        } catch (Exception e) {
            log.warn("Не смог прочитать цитаты. тип={} причина={}", e.getClass().getSimpleName(), e.getMessage());
        }
        return quotes;
    }

    /**
     * Maps each stored relation one-to-one, source to from and target to to; unlike the quote and
     * name loaders, a failure discards any relations already collected.
     */
    private List<ContinuityEvidenceBundle.Relation> relationsOf(UUID analysisRunId) {
        if (relationRepository == null || analysisRunId == null) {
            return List.of();
        }
        try {
            List<ContinuityEvidenceBundle.Relation> out = new ArrayList<>();
            for (MeetingFindingRelation relation : relationRepository.findByAnalysisRunId(analysisRunId)) {
                out.add(new ContinuityEvidenceBundle.Relation(
                        relation.getSourceFindingId(),
                        relation.getTargetFindingId(),
                        relation.getRelation()));
            }
            return out;
        } catch (Exception e) {
            log.warn("Не смог прочитать связи находок. тип={} причина={}", e.getClass().getSimpleName(), e.getMessage());
            return List.of();
        }
    }
}
