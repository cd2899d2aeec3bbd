/*
 * Adopts a neighbour's meeting analysis, delivered as a JSON tree, into the local meeting
 * services, and reads back adopted results stored on network compute delegations. adopt looks up
 * the recording by source attachment, then hands findings, task candidates, tone, decision links,
 * mentions and portraits in turn to their local services. Findings and task candidates must be
 * adopted first, because decision links point at them by their position in the body, and each is
 * turned back into a positional list of local ids. Optional beans may be absent; any step that
 * needs one is then skipped.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.network.compute.NetworkComputeDelegation;
import com.eldanix.network.compute.NetworkComputeDelegationRepository;
import com.eldanix.network.compute.NetworkComputeDelegationState;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Turns a neighbour's adopted meeting analysis into local state. Adoption writes
 * through the local meeting intelligence services and repositories. Speaker
 * portraits ride the same JSON result as base64 and are saved as real attachments.
 */
@Service
@lombok.extern.slf4j.Slf4j
public class NeighbourAnalysisAdapter {
    /**
     * Passed as the provider in the analysis context of every batch of findings recorded by
     * adoptFindings.
     */
    static final String PROVIDER = "network:neighbour";
    /**
     * Passed as the prompt version in that same analysis context.
     */
    static final String PROMPT_VERSION = "neighbour_meeting_model";

    /**
     * findings and taskCandidates count only slots that resolved to a local id; toneSpans,
     * decisionLinks and mentions are the counts the local services report; portraits counts saved
     * attachments.
     */
    public record Result(int findings, int taskCandidates, int toneSpans,
            int decisionLinks, int mentions, int portraits) {
        /**
         * Returned by adopt when there is no video id or no model, so callers always get a result
         * and never null.
         */
        static Result none() {
            return new Result(0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Reused across calls; only adoptedSummary uses it, to parse result JSON stored on a
     * delegation.
     */
    private static final ObjectMapper RESULT_JSON = new ObjectMapper();

    // Whether an applied neighbour result with a body exists for this video.
    @Transactional(readOnly = true)
    public boolean hasAdoptedAnalysis(UUID videoId) {
        // The repository is an optional bean, so without it no adopted analysis can be found and
        // the answer is false.
        if (videoId == null || delegationRepository == null) {
            return false;
        }
        // Checks every delegation of the video, not only the newest; a single applied one with a
        // body is enough.
        return delegationRepository.findByVideoIdOrderByCreatedAtDesc(videoId).stream()
                .anyMatch(d -> d.stateOrPending() == NetworkComputeDelegationState.APPLIED
                        && d.getResultJson() != null);
    }

    /** The neighbour's editorially structured summary of an adopted run. */
    public record AdoptedSummary(String summary, List<AdoptedEditorialSection> editorialSections) {
    }

    public record AdoptedEditorialSection(String title, String body, List<String> bullets) {
    }

    // The structured summary from the newest applied neighbour result, if it has one.
    @Transactional(readOnly = true)
    public Optional<AdoptedSummary> adoptedSummary(UUID videoId) {
        if (videoId == null || delegationRepository == null) {
            return Optional.empty();
        }
        // Delegations come back newest first, so findFirst takes the newest applied result with a
        // body. Older applied results are never consulted, even if the newest one later has no
        // usable summary.
        String json = delegationRepository
                .findByVideoIdOrderByCreatedAtDesc(videoId)
                .stream()
                .filter(d -> d.stateOrPending() == NetworkComputeDelegationState.APPLIED
                        && d.getResultJson() != null)
                .map(NetworkComputeDelegation::getResultJson)
                .findFirst()
                .orElse(null);
        if (json == null) {
            return Optional.empty();
        }
        JsonNode model;
        try {
            model = RESULT_JSON.readTree(json);
        } catch (Exception e) {
            // Stored JSON that will not parse gives an empty result rather than an exception.
            return Optional.empty();
        }
        String summary = text(model, "summary");
        // Without a non-blank summary the whole result is empty, even if editorial sections are
        // present.
        if (summary == null || summary.isBlank()) {
            return Optional.empty();
        }
        List<AdoptedEditorialSection> sections = new ArrayList<>();
        // path yields a missing node for an absent field, so isArray is false and no null check is
        // needed.
        JsonNode sectionNodes = model.path("editorialSections");
        if (sectionNodes.isArray()) {
            for (JsonNode sectionNode : sectionNodes) {
                String title = text(sectionNode, "title");
                String body = text(sectionNode, "body");
                List<String> bullets = new ArrayList<>();
                JsonNode bulletNodes = sectionNode.path("bullets");
                if (bulletNodes.isArray()) {
                    for (JsonNode bullet : bulletNodes) {
                        // A JSON null bullet is skipped; any other node goes through asText, so a
                        // number such as 3 becomes "3", and an object or array gives blank text in
                        // Jackson and is dropped.
                        if (bullet == null || bullet.isNull()) {
                            continue;
                        }
                        String item = bullet.asText();
                        if (item != null && !item.isBlank()) {
                            bullets.add(item);
                        }
                    }
                }
                // A section is kept when any part is present. For example, a section holding only
                // bullets ["Ship it"] is kept with a null title and body; a section that is
                // entirely empty is dropped.
                if (title != null || body != null || !bullets.isEmpty()) {
                    // Copies make the bullet and section lists returned in the record
                    // unmodifiable.
                    sections.add(new AdoptedEditorialSection(title, body, List.copyOf(bullets)));
                }
            }
        }
        return Optional.of(new AdoptedSummary(summary, List.copyOf(sections)));
    }

    private final MeetingFindingService meetingFindingService;
    private final MeetingActionCandidateService meetingActionCandidateService;
    private final MeetingActionCandidateRepository actionCandidateRepository;
    private final MeetingToneService meetingToneService;
    private final MeetingDecisionChainService meetingDecisionChainService;
    private final MeetingMentionService meetingMentionService;
    private final LiveKitRecordingRepository recordingRepository;

    /**
     * These four are optional beans and stay null when none exists; hasAdoptedAnalysis,
     * adoptedSummary and adoptPortraits check for null before use.
     */
    @Autowired(required = false)
    private MeetingPersonService personService;
    @Autowired(required = false)
    private AttachmentService attachmentService;
    @Autowired(required = false)
    private MeetingSpeakerBindingRepository speakerBindingRepository;
    @Autowired(required = false)
    private NetworkComputeDelegationRepository delegationRepository;

    /**
     * Only the services adopt always calls are constructor-injected; each must be present for the
     * bean to be created.
     */
    public NeighbourAnalysisAdapter(
            MeetingFindingService meetingFindingService,
            MeetingActionCandidateService meetingActionCandidateService,
            MeetingActionCandidateRepository actionCandidateRepository,
            MeetingToneService meetingToneService,
            MeetingDecisionChainService meetingDecisionChainService,
            MeetingMentionService meetingMentionService,
            LiveKitRecordingRepository recordingRepository) {
        this.meetingFindingService = meetingFindingService;
        this.meetingActionCandidateService = meetingActionCandidateService;
        this.actionCandidateRepository = actionCandidateRepository;
        this.meetingToneService = meetingToneService;
        this.meetingDecisionChainService = meetingDecisionChainService;
        this.meetingMentionService = meetingMentionService;
        this.recordingRepository = recordingRepository;
    }

    /**
     * Adopt one result: findings, task candidates, tone, decision links, mentions
     * and portraits are each handed to the local service that owns them.
     */
    @Transactional
    public Result adopt(UUID videoId, UUID sourceAttachmentId, JsonNode model) {
        if (videoId == null || model == null || model.isNull()) {
            return Result.none();
        }
        // A missing source attachment id or an unknown recording leaves the recording, workspace
        // and owner null. Findings, tone and decision links are still adopted, while task
        // candidates, mentions and portraits are skipped by their guards.
        LiveKitRecording recording = sourceAttachmentId == null ? null
                : recordingRepository.findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        UUID recordingId = recording == null ? null : recording.getId();
        UUID workspaceId = recording == null ? null : recording.getWorkspaceId();
        UUID ownerId = recording == null ? null : recording.getStartedBy();
        // Falls back from the recording's start time to its creation time and then to now;
        // mentions are adopted with this date.
        Date when = when(recording);
        String modelRevision = text(model, "modelRevision");

        // Findings and task candidates must come before the decision links, because a link's
        // source and target indexes are looked up in these two positional id lists.
        List<UUID> findingIds = adoptFindings(videoId, recordingId, sourceAttachmentId,
                modelRevision, model.path("findings"));
        List<UUID> candidateIds = adoptTaskCandidates(recording, ownerId, model.path("taskCandidates"));
        int toneSpans = adoptTone(videoId, model.path("tone"));
        List<MeetingDecisionChainService.AdoptedLink> adoptedLinks = adoptedLinks(model.path("decisionLinks"));
        // The decision-chain service is not called at all when the body has no links.
        int links = adoptedLinks.isEmpty() ? 0
                : meetingDecisionChainService.adopt(videoId, findingIds, candidateIds, adoptedLinks);
        int mentions = adoptMentions(workspaceId, recording, sourceAttachmentId, when, model.path("mentions"));
        int portraits = adoptPortraits(recording, workspaceId, model.path("portraits"));

        // Null slots are unusable or unresolved entries. For example, with three findings where
        // the second has blank text and the third is not found by fingerprint, findingCount is 1.
        int findingCount = (int) findingIds.stream().filter(java.util.Objects::nonNull).count();
        int candidateCount = (int) candidateIds.stream().filter(java.util.Objects::nonNull).count();
        log.info("Adopted a neighbour's meeting model locally. videoId={} findings={} taskCandidates={} toneSpans={} decisionLinks={} mentions={} portraits={}",
                videoId, findingCount, candidateCount, toneSpans, links, mentions, portraits);
        return new Result(findingCount, candidateCount, toneSpans, links, mentions, portraits);
    }

    /**
     * Positional: the i-th slot is the id of the i-th finding (null where it was
     * unusable), so decision-chain links can reference findings by the body's own
     * {@code sourceIndex}/{@code targetIndex}. Findings are recorded through the
     * service, then re-resolved by fingerprint to their local ids.
     */
    private List<UUID> adoptFindings(UUID videoId, UUID recordingId, UUID sourceAttachmentId,
            String modelRevision, JsonNode node) {
        // drafts holds one slot per body entry, with null for unusable ones, so its indexes match
        // the body's indexes.
        List<MeetingFindingService.FindingDraft> drafts = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (JsonNode entry : node) {
                String findingText = text(entry, "text");
                if (findingText == null || findingText.isBlank()) {
                    // A null placeholder rather than a skip keeps the i-th id aligned with the
                    // i-th finding in the body.
                    drafts.add(null);
                    continue;
                }
                drafts.add(new MeetingFindingService.FindingDraft(
                        text(entry, "kind"), text(entry, "subtype"), findingText,
                        text(entry, "speakerKey"), longOrNull(entry, "startMs"), longOrNull(entry, "endMs"),
                        doubleOrNull(entry, "confidence"), evidenceDrafts(entry.path("evidence"))));
            }
        }
        // Only the real drafts are recorded; the placeholders exist only to keep positions.
        List<MeetingFindingService.FindingDraft> usable = drafts.stream()
                .filter(java.util.Objects::nonNull).toList();
        meetingFindingService.recordAnalysis(
                new MeetingFindingService.AnalysisContext(videoId, recordingId, sourceAttachmentId,
                        PROVIDER, modelRevision, PROMPT_VERSION), usable);

        // Ids are found again by fingerprint among the video's visible findings. putIfAbsent keeps
        // the first finding met when two share a fingerprint.
        Map<String, UUID> byFingerprint = new HashMap<>();
        for (MeetingFinding finding : meetingFindingService.visibleFindings(videoId)) {
            if (finding.getFingerprint() != null) {
                byFingerprint.putIfAbsent(finding.getFingerprint(), finding.getId());
            }
        }
        List<UUID> ids = new ArrayList<>(drafts.size());
        for (MeetingFindingService.FindingDraft draft : drafts) {
            // A draft whose fingerprint matches no visible finding gets null. Two drafts with the
            // same kind and text both get the same id.
            ids.add(draft == null ? null : byFingerprint.get(
                    MeetingFindingService.fingerprint(draft.kind(), draft.text())));
        }
        return ids;
    }

    /**
     * Evidence with a missing or blank quote is dropped; a missing evidence array gives an empty
     * list.
     */
    private List<MeetingFindingService.EvidenceDraft> evidenceDrafts(JsonNode node) {
        List<MeetingFindingService.EvidenceDraft> out = new ArrayList<>();
        if (node == null || !node.isArray()) {
            return out;
        }
        for (JsonNode entry : node) {
            String quote = text(entry, "quote");
            if (quote != null && !quote.isBlank()) {
                out.add(new MeetingFindingService.EvidenceDraft(
                        quote, longOrNull(entry, "startMs"), longOrNull(entry, "endMs")));
            }
        }
        return out;
    }

    /**
     * One null per element of the array (none for a non-array), so links that point into a section
     * which was not adopted still find a slot at their index.
     */
    private static List<UUID> blanks(JsonNode node) {
        int size = node == null || !node.isArray() ? 0 : node.size();
        List<UUID> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(null);
        }
        return ids;
    }

    /**
     * The candidates go through {@link MeetingActionCandidateService#upsertValidated}.
     * Ids resolve back positionally: persisted candidates are looked up by their
     * trimmed text.
     */
    private List<UUID> adoptTaskCandidates(LiveKitRecording recording, UUID ownerId, JsonNode node) {
        // Without a recording or owner, no candidate is stored, but the positional list of nulls
        // is still returned for the decision links.
        if (node == null || !node.isArray() || node.isEmpty()
                || recording == null || ownerId == null) {
            return blanks(node);
        }
        List<String> texts = new ArrayList<>();
        List<MeetingEvidenceValidator.ValidatedClaim> claims = new ArrayList<>();
        for (JsonNode entry : node) {
            String candidateText = text(entry, "text");
            // The text is recorded before the blank check so that texts stays one-to-one with the
            // body's entries, null and blank ones included.
            texts.add(candidateText);
            if (candidateText == null || candidateText.isBlank()) {
                continue;
            }
            List<MeetingEvidenceValidator.Evidence> evidence = new ArrayList<>();
            JsonNode evidenceNode = entry.path("evidence");
            if (evidenceNode.isArray()) {
                for (JsonNode quoteNode : evidenceNode) {
                    String quote = text(quoteNode, "quote");
                    if (quote != null && !quote.isBlank()) {
                        evidence.add(new MeetingEvidenceValidator.Evidence(0, quote));
                    }
                }
            }
            claims.add(new MeetingEvidenceValidator.ValidatedClaim(
                    candidateText, text(entry, "commitmentType"), List.copyOf(evidence),
                    text(entry, "proposedAssignee"), text(entry, "proposedDueDate")));
        }
        // Once the claims are stored, all of the recording's candidates are read back, oldest
        // first, to map text to id.
        meetingActionCandidateService.upsertValidated(recording, ownerId, claims);
        Map<String, UUID> byText = new HashMap<>();
        for (MeetingActionCandidate candidate
                : actionCandidateRepository.findByRecordingIdOrderByCreatedAtAsc(recording.getId())) {
            if (candidate.getText() != null) {
                // Keys are trimmed and the oldest candidate wins, so " Send deck " and "Send deck"
                // both resolve to the first stored "Send deck".
                byText.putIfAbsent(candidate.getText().trim(), candidate.getId());
            }
        }
        List<UUID> ids = new ArrayList<>(texts.size());
        for (String candidateText : texts) {
            // An entry with null text gets null; a blank one was not sent as a claim and resolves
            // only if a stored candidate trims to the same empty text.
            ids.add(candidateText == null ? null : byText.get(candidateText.trim()));
        }
        return ids;
    }

    private int adoptTone(UUID videoId, JsonNode node) {
        // An absent or JSON-null tone section adopts nothing and reports 0.
        if (node == null || node.isMissingNode() || node.isNull()) {
            return 0;
        }
        List<MeetingToneService.AdoptedSpan> spans = new ArrayList<>();
        JsonNode spanNodes = node.path("spans");
        if (spanNodes.isArray()) {
            for (JsonNode entry : spanNodes) {
                String tone = text(entry, "tone");
                // Only a missing or null tone skips a span; a blank tone string is still passed
                // on.
                if (tone == null) {
                    continue;
                }
                List<MeetingToneService.AdoptedEvidence> evidence = new ArrayList<>();
                JsonNode evidenceNode = entry.path("evidence");
                if (evidenceNode.isArray()) {
                    for (JsonNode evidenceEntry : evidenceNode) {
                        String quote = text(evidenceEntry, "quote");
                        if (quote != null && !quote.isBlank()) {
                            evidence.add(new MeetingToneService.AdoptedEvidence(quote,
                                    longOr(evidenceEntry, "startMs", 0L), longOr(evidenceEntry, "endMs", 0L)));
                        }
                    }
                }
                // Missing strength and time fields default to 0 instead of failing the span.
                spans.add(new MeetingToneService.AdoptedSpan(tone, doubleOr(entry, "strength", 0d),
                        longOr(entry, "startMs", 0L), longOr(entry, "endMs", 0L),
                        text(entry, "summary"), text(entry, "speakerKey"), List.copyOf(evidence)));
            }
        }
        if (spans.isEmpty()) {
            return 0;
        }
        // The tone service reports its count as an Optional; an empty one counts as 0.
        return meetingToneService.adopt(videoId, spans).orElse(0);
    }

    /**
     * Every link is passed on as given; its endpoints are positional indexes into
     * the findings and task candidates adopted in the same result.
     */
    private List<MeetingDecisionChainService.AdoptedLink> adoptedLinks(JsonNode node) {
        List<MeetingDecisionChainService.AdoptedLink> links = new ArrayList<>();
        if (node == null || !node.isArray()) {
            return links;
        }
        for (JsonNode entry : node) {
            // A missing index becomes -1; the kinds say whether an index refers to the findings
            // list or the task-candidate list.
            links.add(new MeetingDecisionChainService.AdoptedLink(
                    text(entry, "sourceKind"), (int) longOr(entry, "sourceIndex", -1L),
                    text(entry, "targetKind"), (int) longOr(entry, "targetIndex", -1L),
                    text(entry, "relation"), text(entry, "quote"),
                    longOrNull(entry, "startMs"), longOrNull(entry, "endMs")));
        }
        return links;
    }

    private int adoptMentions(UUID workspaceId, LiveKitRecording recording, UUID sourceAttachmentId,
            Date when, JsonNode node) {
        // Mentions need a workspace, which only comes from a found recording, and the source
        // attachment.
        if (workspaceId == null || sourceAttachmentId == null || node == null || !node.isArray()) {
            return 0;
        }
        List<MeetingMentionService.AdoptedMention> mentions = new ArrayList<>();
        for (JsonNode entry : node) {
            String surface = text(entry, "surfaceForm");
            if (surface == null || surface.isBlank()) {
                continue;
            }
            mentions.add(new MeetingMentionService.AdoptedMention(
                    longOr(entry, "startMs", 0L), surface, text(entry, "kind")));
        }
        if (mentions.isEmpty()) {
            return 0;
        }
        // Only the number of mentions the service reports as confirmed is counted, which may be
        // fewer than were sent.
        return meetingMentionService.adopt(workspaceId, recording, sourceAttachmentId, when,
                mentions).confirmed();
    }

    /**
     * A portrait is bytes: the body carries it base64, so it is decoded and saved
     * as a real attachment. The person id resolves through this node's own
     * confirmed speaker bindings by speaker key.
     */
    private int adoptPortraits(LiveKitRecording recording, UUID workspaceId, JsonNode node) {
        // Every optional bean and a found recording with a workspace must be present, otherwise no
        // portrait is attempted.
        if (recording == null || workspaceId == null || personService == null
                || attachmentService == null || speakerBindingRepository == null
                || node == null || !node.isArray() || node.isEmpty()) {
            return 0;
        }
        int stored = 0;
        for (JsonNode entry : node) {
            String speakerKey = text(entry, "speakerKey");
            String base64 = text(entry, "imageBase64");
            if (speakerKey == null || base64 == null || base64.isBlank()) {
                continue;
            }
            // A portrait whose speaker key has no confirmed person is skipped and does not count.
            UUID personId = boundPerson(recording.getSourceAttachmentId(), speakerKey);
            if (personId == null) {
                continue;
            }
            try {
                // Malformed base64 makes the decoder throw IllegalArgumentException, which the
                // catch below turns into a warning for this portrait only.
                byte[] jpeg = Base64.getDecoder().decode(base64);
                if (jpeg.length == 0) {
                    continue;
                }
                // The image is stored against the recording's summary page, with the type "PAGE",
                // on behalf of the user who started the recording.
                Attachment portraitAttachment = attachmentService.saveAttachmentIncremental(
                        new InMemoryJpeg("portrait-" + personId + ".jpg", jpeg),
                        recording.getSummaryPageId(), "PAGE", recording.getStartedBy(), null);
                // The portrait's time and grid tile default to 0 when the body omits them.
                personService.saveMeetingPortrait(workspaceId, recording.getId(),
                        recording.getSourceAttachmentId(), personId, portraitAttachment.getId(),
                        doubleOr(entry, "atSecond", 0d), new MeetingPersonService.GridTile(
                                (int) longOr(entry, "tile", 0L), (int) longOr(entry, "gridRows", 0L),
                                (int) longOr(entry, "gridCols", 0L)));
                stored++;
            } catch (Exception e) {
                // Only the exception type is logged, and the loop goes on with the next portrait.
                log.warn("A neighbour's portrait was not adopted. recordingId={} errorType={}",
                        recording.getId(), e.getClass().getSimpleName());
            }
        }
        return stored;
    }

    /**
     * Returns the first binding that has a person, is not retired and is in state CONFIRMED;
     * otherwise null.
     */
    private UUID boundPerson(UUID sourceAttachmentId, String speakerKey) {
        if (sourceAttachmentId == null || speakerKey == null) {
            return null;
        }
        for (MeetingSpeakerBinding binding : speakerBindingRepository
                .findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, speakerKey)) {
            if (binding.getPersonId() != null && binding.getRetiredAt() == null
                    && "CONFIRMED".equals(binding.getState())) {
                return binding.getPersonId();
            }
        }
        return null;
    }

    /**
     * Gives null for an absent or JSON-null field; other values go through asText, so a number 5
     * becomes "5".
     */
    private static String text(JsonNode node, String field) {
        return node != null && node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static Long longOrNull(JsonNode node, String field) {
        // Unlike longOr, a present but non-numeric value such as "abc" gives 0 here, not null.
        return node != null && node.hasNonNull(field) ? node.get(field).asLong() : null;
    }

    private static long longOr(JsonNode node, String field, long fallback) {
        // A present but non-numeric value such as "abc" also yields the fallback, so -1 link
        // indexes and 0 times hold in both cases.
        return node != null && node.hasNonNull(field) ? node.get(field).asLong(fallback) : fallback;
    }

    private static Double doubleOrNull(JsonNode node, String field) {
        // As with longOrNull, a present non-numeric value gives 0.0 rather than null.
        return node != null && node.hasNonNull(field) ? node.get(field).asDouble() : null;
    }

    private static double doubleOr(JsonNode node, String field, double fallback) {
        return node != null && node.hasNonNull(field) ? node.get(field).asDouble(fallback) : fallback;
    }

    /**
     * With no recording, or one with neither time set, the current time is used.
     */
    private static Date when(LiveKitRecording recording) {
        if (recording == null) {
            return new Date();
        }
        if (recording.getStartedAt() != null) {
            return recording.getStartedAt();
        }
        return recording.getCreatedAt() != null ? recording.getCreatedAt() : new Date();
    }

    /** An in-memory JPEG handed to the attachment service as a multipart file. */
    private record InMemoryJpeg(String filename, byte[] content) implements MultipartFile {

        @Override
        public String getName() {
            // The multipart form field name reported to the attachment service.
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return filename;
        }

        @Override
        public String getContentType() {
            return "image/jpeg";
        }

        @Override
        public boolean isEmpty() {
            return content.length == 0;
        }

        @Override
        public long getSize() {
            return content.length;
        }

        @Override
        public byte[] getBytes() {
            // Returns the held array itself, not a copy.
            return content;
        }

        @Override
        public InputStream getInputStream() {
            // A new stream on each call, so the content can be read more than once.
            return new ByteArrayInputStream(content);
        }

        @Override
        public void transferTo(File destination) throws IOException {
            // Writes the whole content at once, creating or overwriting the destination file.
            Files.write(destination.toPath(), content);
        }
    }
}
