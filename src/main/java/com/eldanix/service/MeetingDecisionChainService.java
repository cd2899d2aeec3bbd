/*
 * Builds, stores and reads back a decision chain for one meeting: links saying which extracted
 * conclusion rests on which other one. contextFor turns the active transcript revision into
 * numbered lines and turns the visible findings and validated action candidates into nodes with
 * roles. askForLinks sends both to a chat-completions endpoint under a strict JSON schema.
 * MeetingDecisionChainBuilder checks each returned link against the transcript, and record stores
 * the accepted and rejected links under a new analysis run, superseding the video's earlier links.
 * chainFor reads the links back for drawing, linksWithoutStoring runs the same check for
 * conclusions the caller supplies, and adopt stores links found elsewhere by list position.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.MeetingAiTarget;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.ai.registry.ResponseFormatDialect;
import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.meeting.MeetingDecisionChainEdgeDto;
import com.eldanix.dto.meeting.MeetingDecisionChainNodeDto;
import com.eldanix.dto.meeting.MeetingDecisionChainResponse;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.model.MeetingDecisionLink;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingDecisionLinkRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;
import com.eldanix.util.NullTolerantList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Service
public class MeetingDecisionChainService {

    private static final Logger log = LoggerFactory.getLogger(MeetingDecisionChainService.class);

    /**
     * Optional bean handed to MeetingAiSpend.chat around the model call; it stays null when no
     * such bean exists.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MeetingAiSpend meetingAiSpend;
    /**
     * Stamped on every run and link this class writes. chainFor looks runs up by this value, so
     * changing it stops earlier chain runs of a revision from counting as analysed.
     */
    static final String CHAIN_PROMPT_VERSION = "meeting-decision-chain-v1";
    /**
     * Shared cap on nodes per context. Findings are collected before actions, so findings take the
     * slots first and anything past the cap is dropped.
     */
    private static final int MAX_NODES = 40;
    /**
     * Cap on links written by record and adopt and on links returned by localLinks; rejected links
     * in record are not counted against it.
     */
    private static final int MAX_LINKS = 40;

    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final MeetingFindingService meetingFindingService;
    private final MeetingActionCandidateRepository actionCandidateRepository;
    private final MeetingDecisionLinkRepository linkRepository;
    private final MeetingAnalysisRunRepository runRepository;
    private final ExternalConfig config;
    private final OpenAiKeyResolver openAiKeyResolver;

    /**
     * Optional bean passed to MeetingAiTarget.of along with the config and key resolver when the
     * endpoint is chosen.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MeetingAiTarget meetingAiTarget;
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper mapper = new ObjectMapper();

    /** Kill switch. */
    @Value("${livekit.meeting-decision-chain.enabled:true}")
    private boolean chainEnabled;

    /**
     * Budget for the transcript lines shown to the model. Beyond it the middle of
     * the transcript is left out; the lines keep their numbers.
     */
    @Value("${livekit.meeting-decision-chain.maxTranscriptChars:60000}")
    private int maxTranscriptChars;

    /**
     * The node type becomes the prefix of a node id (see nodeId), so a stored link only meets a
     * node that has both the same type and the same entity id.
     */
    public static final String NODE_FINDING = "FINDING";
    public static final String NODE_TASK_CANDIDATE = "TASK_CANDIDATE";

    public MeetingDecisionChainService(
            VideoAssetRepository videoAssetRepository,
            LiveKitRecordingRepository recordingRepository,
            TranscriptRevisionRepository revisionRepository,
            TranscriptSegmentRepository segmentRepository,
            MeetingFindingService meetingFindingService,
            MeetingActionCandidateRepository actionCandidateRepository,
            MeetingDecisionLinkRepository linkRepository,
            MeetingAnalysisRunRepository runRepository,
            ExternalConfig config,
            OpenAiKeyResolver openAiKeyResolver) {
        this.videoAssetRepository = videoAssetRepository;
        this.recordingRepository = recordingRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.meetingFindingService = meetingFindingService;
        this.actionCandidateRepository = actionCandidateRepository;
        this.linkRepository = linkRepository;
        this.runRepository = runRepository;
        this.config = config;
        this.openAiKeyResolver = openAiKeyResolver;
    }

    /**
     * The chain for one meeting, ready to draw — or a state explaining why there is none.
     *
     * <p>The nodes come from the current structured conclusions, the edges from the
     * accepted links between them. Links whose two ends are no longer both present are
     * dropped rather than returned half-connected.
     */
    public Optional<MeetingDecisionChainResponse> chainFor(UUID videoId) {
        // Empty only when no video asset is found under the id, either as the asset's own id or as
        // its source attachment's id.
        Context context = contextFor(videoId).orElse(null);
        if (context == null) return Optional.empty();

        List<MeetingDecisionChainNodeDto> nodes = context.nodeDtos();
        // Keyed by the composite "TYPE:uuid" id, so a link endpoint can be checked against the
        // nodes that exist now.
        Map<String, MeetingDecisionChainNodeDto> byId = new LinkedHashMap<>();
        for (MeetingDecisionChainNodeDto node : nodes) byId.put(node.id(), node);

        // Returns every link of the video, superseded ones included. Superseded links carry status
        // SUPERSEDED, which is neither UNSUPPORTED nor ACCEPTED, so the loop drops them.
        List<MeetingDecisionLink> stored = linkRepository.findByVideoId(context.videoId());
        boolean analysed = false;
        int unsupported = 0;
        List<MeetingDecisionChainEdgeDto> edges = new ArrayList<>();
        for (MeetingDecisionLink link : stored) {
            // Links of another transcript revision are skipped before they can mark the chain as
            // analysed.
            if (!sameTranscript(link, context.revisionId())) continue;
            analysed = true;
            // Refused links show that analysis ran, but they never become edges; they only add to
            // the count returned with the chain.
            if ("UNSUPPORTED".equals(link.getStatus())) {
                unsupported++;
                continue;
            }
            if (!"ACCEPTED".equals(link.getStatus())) continue;
            String sourceId = nodeId(link.getSourceType(), link.getSourceId());
            String targetId = nodeId(link.getTargetType(), link.getTargetId());
            // Drops an accepted link whose endpoint is gone. For example, a link FINDING:a >
            // ACTION:b is skipped once candidate b is rejected by the user, because collectActions
            // no longer makes b a node.
            if (!byId.containsKey(sourceId) || !byId.containsKey(targetId)) continue;
            edges.add(new MeetingDecisionChainEdgeDto(
                    link.getId(), sourceId, targetId, link.getRelation(),
                    link.getQuote(), link.getStartMs(), link.getEndMs()));
        }
        // A chain run of this revision that stored no link (EMPTY) still counts as analysed.
        if (!analysed && context.revisionId() != null) {
            analysed = runRepository.existsByTranscriptRevisionIdAndPromptVersion(context.revisionId(), CHAIN_PROMPT_VERSION);
        }
        // No link and no chain run of this revision gives NOT_ANALYZED. Links whose accepted ends
        // all fell away, or only UNSUPPORTED links (counted in unsupported), give NO_LINKS.
        String state = !analysed ? "NOT_ANALYZED" : edges.isEmpty() ? "NO_LINKS" : "READY";
        // Edges are copied into an immutable list; the node list is the context's already
        // immutable copy.
        return Optional.of(new MeetingDecisionChainResponse(
                context.videoId(), context.recordingId(), context.pageId(),
                state, nodes, List.copyOf(edges), unsupported));
    }

    /**
     * Two null revisions count as the same transcript, so a recording without a revision still
     * matches its own links. One null and one non-null never match.
     */
    private static boolean sameTranscript(MeetingDecisionLink link, UUID revisionId) {
        if (link.getTranscriptRevisionId() == null || revisionId == null) {
            return link.getTranscriptRevisionId() == null && revisionId == null;
        }
        return link.getTranscriptRevisionId().equals(revisionId);
    }

    /**
     * Ask once whether the meeting's conclusions rest on one another, verify every
     * answer against the transcript, and store the result.
     */
    public Optional<Integer> build(UUID videoId, UUID ownerId) {
        // Disabled or null input returns before any repository or model access, so nothing is
        // recorded.
        if (!chainEnabled || videoId == null) return Optional.empty();
        Context context = contextFor(videoId).orElse(null);
        // At least two nodes are needed to form a link, and transcript lines are needed to cite
        // one. Returning here records no run, so chainFor keeps reporting NOT_ANALYZED.
        if (context == null || context.nodes().size() < 2 || context.transcriptLines().isEmpty()) {
            return Optional.empty();
        }
        // Empty when no endpoint is configured, the call failed or the answer was blank. Nothing
        // is stored in that case, so the earlier links stay current.
        JsonNode links = askForLinks(context, ownerId).orElse(null);
        if (links == null) return Optional.empty();
        // The nodes are passed in the same order they were numbered C0, C1, ... in the prompt, and
        // the lines are passed with their timings, so the builder's indices match what the model
        // saw.
        MeetingDecisionChainBuilder.Result result = MeetingDecisionChainBuilder.build(
                links, context.nodes(), context.transcriptLines(),
                context.lineStartsMs(), context.lineEndsMs());
        // The count returned below is the builder's accepted size, while record writes at most
        // MAX_LINKS of those links.
        record(context, result);
        log.info("Built meeting decision chain. videoId={} nodes={} accepted={} refused={} revisionId={}",
                context.videoId(), context.nodes().size(), result.accepted().size(),
                result.rejected().size(), context.revisionId());
        return Optional.of(result.accepted().size());
    }

    /**
     * One conclusion, named by where it sits in the caller's list and carrying its own
     * position in the transcript.
     *
     * <p>{@code null}, {@code null} means nobody could say where the conclusion came
     * from.
     */
    public record Conclusion(String nodeType, String kind, int index, String text,
                             String quote, Long startMs, Long endMs) {}

    /** One verified link between two of the conclusions given to {@link #linksWithoutStoring}. */
    public record Link(String sourceType, int sourceIndex, String targetType,
                       int targetIndex, String relation, String quote,
                       Long startMs, Long endMs) {}

    /**
     * Find the links between conclusions <em>without</em> storing them.
     *
     * <p>The conclusions are given by the caller and are not persisted either; each
     * gets a handle of its own for this call only.
     *
     * <p>Everything the model said is checked against the transcript before it is
     * returned, exactly as in {@link #build}.
     */
    @Transactional(readOnly = true)
    public List<Link> linksWithoutStoring(UUID videoId, UUID billedTo,
                                          List<Conclusion> conclusions) {
        // A single conclusion cannot link to anything, so fewer than two returns an empty list
        // without a model call.
        if (!chainEnabled || videoId == null) return List.of();
        if (conclusions == null || conclusions.size() < 2) return List.of();
        Context transcript = contextFor(videoId).orElse(null);
        if (transcript == null || transcript.transcriptLines().isEmpty()) return List.of();

        List<MeetingDecisionChainBuilder.ChainNode> nodes = new ArrayList<>();
        List<MeetingDecisionChainNodeDto> dtos = new ArrayList<>();
        List<String> quotes = new ArrayList<>();
        Map<UUID, Conclusion> byNodeId = new LinkedHashMap<>();
        for (Conclusion conclusion : conclusions) {
            // The cap counts conclusions kept as nodes, not positions read from the input.
            if (nodes.size() >= MAX_NODES) break;
            // TASK_CANDIDATE is always an assignment; every other type takes its role from the
            // kind. A kind roleOf does not know gives null and the conclusion is skipped, but the
            // others keep their own index, so callers still get their original positions back.
            String role = "TASK_CANDIDATE".equals(conclusion.nodeType())
                    ? "ASSIGNMENT" : roleOf(conclusion.kind());
            if (role == null || conclusion.text() == null || conclusion.text().isBlank()) continue;

            // A fresh random handle for this call only; byNodeId maps it back to the caller's
            // conclusion, and it is never written anywhere.
            UUID handle = UUID.randomUUID();
            byNodeId.put(handle, conclusion);
            // The anchored times feed only the builder's node. The DTO keeps the conclusion's own
            // times, which may be null.
            long[] at = anchor(conclusion, transcript);
            nodes.add(new MeetingDecisionChainBuilder.ChainNode(
                    conclusion.nodeType(), handle, role,
                    at == null ? conclusion.startMs() : Long.valueOf(at[0]),
                    at == null ? conclusion.endMs() : Long.valueOf(at[1])));
            dtos.add(new MeetingDecisionChainNodeDto(
                    nodeId(conclusion.nodeType(), handle), conclusion.nodeType(), handle,
                    role, conclusion.kind(), conclusion.text(),
                    null, null, null, conclusion.startMs(), conclusion.endMs()));
            // quotes, nodes and dtos are appended together, so position i in each list describes
            // the same conclusion, which is what textAt and quoteAt rely on.
            quotes.add(conclusion.quote());
        }
        // Skipped conclusions can leave fewer than two nodes even when two or more were given.
        if (nodes.size() < 2) return List.of();

        // Pairs the caller's conclusions with the stored meeting's transcript; the recording and
        // page ids are left null because nothing here is stored.
        Context context = new Context(
                transcript.videoId(), null, null, transcript.attachmentId(),
                transcript.revisionId(), List.copyOf(nodes), List.copyOf(dtos),
                NullTolerantList.copyOf(quotes), transcript.transcriptLines(),
                transcript.lineStartsMs(), transcript.lineEndsMs(),
                transcript.lineSegmentIds());

        // billedTo is the owner that target resolution uses to pick the model and key.
        JsonNode links = askForLinks(context, billedTo).orElse(null);
        if (links == null) return List.of();

        MeetingDecisionChainBuilder.Result result = MeetingDecisionChainBuilder.build(
                links, context.nodes(), context.transcriptLines(),
                context.lineStartsMs(), context.lineEndsMs());
        // Turns the builder's handles back into the caller's types and indices and caps the result
        // at MAX_LINKS.
        List<Link> out = localLinks(result, byNodeId);
        log.info("Built a decision chain for a borrowed meeting without storing it. videoId={} nodes={} accepted={} refused={}",
                context.videoId(), nodes.size(), out.size(), result.rejected().size());
        return out;
    }

    /**
     * Where one conclusion came from, when nobody said.
     *
     * <p>A conclusion that arrived with an origin anchors itself. One that did not
     * is anchored here, against the transcript, by the words it was taken from.
     * Failing that it has no position and {@code null} is returned.
     */
    static long[] anchor(Conclusion conclusion, Context transcript) {
        // A conclusion that already has a start time keeps its own position, and null tells the
        // caller to use it.
        if (conclusion.startMs() != null) return null;
        if (conclusion.quote() == null) return null;
        for (int line = 0; line < transcript.transcriptLines().size(); line++) {
            if (MeetingEvidenceValidator.saysAtOrNextTo(transcript.transcriptLines(), line, conclusion.quote())) {
                return new long[]{
                        transcript.lineStartsMs().get(line), transcript.lineEndsMs().get(line)};
            }
        }
        return null;
    }

    /** Translate the verified links back to the caller's own ids. */
    static List<Link> localLinks(MeetingDecisionChainBuilder.Result result,
                                 Map<UUID, Conclusion> byNodeId) {
        // Walks the accepted drafts in the builder's order and stops once MAX_LINKS links are
        // collected.
        List<Link> out = new ArrayList<>();
        for (MeetingDecisionChainBuilder.LinkDraft draft : result.accepted()) {
            if (out.size() >= MAX_LINKS) break;
            Conclusion source = byNodeId.get(draft.source().id());
            Conclusion target = byNodeId.get(draft.target().id());
            // A draft whose handle is not in the map is skipped instead of being reported with a
            // missing end.
            if (source == null || target == null) continue;
            // The quote is cut to at most 2000 characters, the same limit used when links are
            // stored.
            out.add(new Link(source.nodeType(), source.index(), target.nodeType(), target.index(),
                    draft.relation(), trim(draft.quote(), 2000), draft.startMs(), draft.endMs()));
        }
        return List.copyOf(out);
    }

    /**
     * One link proposed by a neighbour.
     *
     * <p>The indices are positions in the finding and action candidate id lists
     * given to {@link #adopt}.
     */
    public record AdoptedLink(String sourceType, int sourceIndex, String targetType,
                              int targetIndex, String relation, String quote,
                              Long startMs, Long endMs) {}

    /**
     * Store the chain a neighbour already found, superseding the links stored before.
     *
     * <p>Each endpoint is resolved through the given id lists; a link whose index
     * points at no id is dropped.
     */
    @Transactional
    public int adopt(
            UUID videoId, List<UUID> findingIds, List<UUID> candidateIds, List<AdoptedLink> links) {
        // An empty or null list leaves the earlier links current and records no run.
        if (videoId == null || links == null || links.isEmpty()) return 0;
        Context context = contextFor(videoId).orElse(null);
        if (context == null) return 0;

        Date now = new Date();
        // A run is recorded for provenance with provider network:neighbour and status COMPLETED,
        // even if every link below turns out to be dropped.
        MeetingAnalysisRun run = new MeetingAnalysisRun();
        run.setId(UUID.randomUUID());
        run.setVideoId(context.videoId());
        run.setRecordingId(context.recordingId());
        run.setSourceAttachmentId(context.attachmentId());
        run.setTranscriptRevisionId(context.revisionId());
        run.setProvider("network:neighbour");
        // Only the model name comes from config here; the provider is fixed for adopted chains.
        run.setModelName(config == null ? null : config.getModelFor("meeting"));
        run.setPromptVersion(CHAIN_PROMPT_VERSION);
        run.setStatus("COMPLETED");
        run.setStartedAt(now);
        run.setCompletedAt(now);
        run.setCreatedAt(now);
        runRepository.save(run);

        // Supersedes every link of the video that is not yet superseded, whatever its revision,
        // before the adopted links are written.
        for (MeetingDecisionLink previous : linkRepository.findByVideoId(context.videoId())) {
            if (previous.getSupersededAt() != null) continue;
            previous.setStatus("SUPERSEDED");
            previous.setSupersededAt(now);
            previous.setUpdatedAt(now);
            linkRepository.save(previous);
        }

        int written = 0;
        for (AdoptedLink adopted : links) {
            // Uses continue rather than break, so once MAX_LINKS links are written the remaining
            // entries are only skipped.
            if (adopted == null || written >= MAX_LINKS) continue;
            // Any type other than FINDING becomes ACTION, the type collectActions gives action
            // candidates, so chainFor can match these links to its nodes.
            String sourceType = adoptedNodeType(adopted.sourceType());
            String targetType = adoptedNodeType(adopted.targetType());
            UUID sourceId = adoptedId(sourceType, adopted.sourceIndex(), findingIds, candidateIds);
            UUID targetId = adoptedId(targetType, adopted.targetIndex(), findingIds, candidateIds);
            // An index outside its id list resolves to null and the link is dropped.
            if (sourceId == null || targetId == null) continue;

            MeetingDecisionLink link = newLink(context, run, now);
            link.setSourceType(sourceType);
            link.setSourceId(sourceId);
            link.setTargetType(targetType);
            link.setTargetId(targetId);
            // A missing or blank relation is stored as GROUNDS.
            link.setRelation(adopted.relation() == null || adopted.relation().isBlank()
                    ? "GROUNDS" : adopted.relation());
            link.setQuote(trim(adopted.quote(), 2000));
            link.setStartMs(adopted.startMs());
            link.setEndMs(adopted.endMs());
            link.setStatus("ACCEPTED");
            // The fingerprint depends only on the two typed endpoints, so the same pair gets the
            // same value in every run.
            link.setFingerprint(fingerprint(sourceType, sourceId, targetType, targetId));
            linkRepository.save(link);
            written++;
        }
        log.info("Adopted a neighbour's decision chain. videoId={} kept={} revisionId={}",
                context.videoId(), written, context.revisionId());
        return written;
    }

    /** A neighbour's node type other than a finding is stored as an action. */
    private static String adoptedNodeType(String neighbourType) {
        // For example "TASK_CANDIDATE", null or any other value maps to "ACTION"; only an exact
        // "FINDING" keeps its type.
        return MeetingDecisionChainService.NODE_FINDING.equals(neighbourType)
                ? MeetingDecisionChainService.NODE_FINDING
                : "ACTION";
    }

    /**
     * Picks the finding list for FINDING and the candidate list otherwise. A null list, a negative
     * index or an index past the end gives null.
     */
    private static UUID adoptedId(
            String nodeType, int index, List<UUID> findingIds, List<UUID> candidateIds) {
        List<UUID> ids = MeetingDecisionChainService.NODE_FINDING.equals(nodeType)
                ? findingIds : candidateIds;
        return ids != null && index >= 0 && index < ids.size() ? ids.get(index) : null;
    }

    // --- Storage --------------------------------------------------------

    @Transactional
    void record(Context context, MeetingDecisionChainBuilder.Result result) {
        // One timestamp is shared by the run, the superseded links and the new links, so they can
        // be matched up by time.
        Date now = new Date();
        MeetingAnalysisRun run = new MeetingAnalysisRun();
        run.setId(UUID.randomUUID());
        run.setVideoId(context.videoId());
        run.setRecordingId(context.recordingId());
        run.setSourceAttachmentId(context.attachmentId());
        run.setTranscriptRevisionId(context.revisionId());
        run.setProvider(config == null ? null : config.getAiProvider());
        run.setModelName(config == null ? null : config.getModelFor("meeting"));
        run.setPromptVersion(CHAIN_PROMPT_VERSION);
        // EMPTY when the builder accepted nothing. chainFor still counts such a run as analysed
        // and reports NO_LINKS instead of NOT_ANALYZED.
        run.setStatus(result.accepted().isEmpty() ? "EMPTY" : "COMPLETED");
        run.setStartedAt(now);
        run.setCompletedAt(now);
        run.setCreatedAt(now);
        runRepository.save(run);

        // Every earlier link of this video is superseded by the new run.
        for (MeetingDecisionLink previous : linkRepository.findByVideoId(context.videoId())) {
            if (previous.getSupersededAt() != null) continue;
            previous.setStatus("SUPERSEDED");
            previous.setSupersededAt(now);
            previous.setUpdatedAt(now);
            linkRepository.save(previous);
        }

        int written = 0;
        for (MeetingDecisionChainBuilder.LinkDraft draft : result.accepted()) {
            // The counter is incremented inside the test. With MAX_LINKS 40, drafts seen at counts
            // 0 to 39 are stored and the 41st sees 40 and stops, so exactly 40 are stored.
            if (written++ >= MAX_LINKS) break;
            MeetingDecisionLink link = newLink(context, run, now);
            link.setSourceType(draft.source().nodeType());
            link.setSourceId(draft.source().id());
            link.setTargetType(draft.target().nodeType());
            link.setTargetId(draft.target().id());
            link.setRelation(draft.relation());
            link.setQuote(trim(draft.quote(), 2000));
            // The evidence index is a transcript line number, and lines are built one per segment
            // in order, so it maps to the segment id at the same position; out-of-range gives
            // null.
            link.setEvidenceSegmentId(context.segmentIdAt(draft.evidenceIndex()));
            link.setStartMs(draft.startMs());
            link.setEndMs(draft.endMs());
            link.setStatus("ACCEPTED");
            link.setFingerprint(fingerprint(
                    draft.source().nodeType(), draft.source().id(),
                    draft.target().nodeType(), draft.target().id()));
            linkRepository.save(link);
        }
        // Refused links are all stored, with no cap. Their indices are node positions, the same C
        // numbers the prompt used.
        for (MeetingDecisionChainBuilder.Rejected rejected : result.rejected()) {
            MeetingDecisionChainBuilder.ChainNode source = context.nodeAt(rejected.sourceIndex());
            MeetingDecisionChainBuilder.ChainNode target = context.nodeAt(rejected.targetIndex());
            // A refusal that points outside the node list cannot name its ends, so it is skipped.
            if (source == null || target == null) continue;
            MeetingDecisionLink link = newLink(context, run, now);
            link.setSourceType(source.nodeType());
            link.setSourceId(source.id());
            link.setTargetType(target.nodeType());
            link.setTargetId(target.id());
            // The relation is derived from the two roles when the builder offers one, and is
            // GROUNDS otherwise.
            link.setRelation(Optional.ofNullable(
                    MeetingDecisionChainBuilder.relationFor(source.role(), target.role()))
                    .orElse("GROUNDS"));
            link.setStatus("UNSUPPORTED");
            link.setRejectionReason(rejected.reason());
            link.setFingerprint(fingerprint(
                    source.nodeType(), source.id(), target.nodeType(), target.id()));
            linkRepository.save(link);
        }
    }

    /**
     * Fills the fields every stored link shares. The caller sets the endpoints, relation, status
     * and fingerprint.
     */
    private MeetingDecisionLink newLink(Context context, MeetingAnalysisRun run, Date now) {
        MeetingDecisionLink link = new MeetingDecisionLink();
        link.setId(UUID.randomUUID());
        link.setVideoId(context.videoId());
        link.setRecordingId(context.recordingId());
        link.setAnalysisRunId(run.getId());
        link.setTranscriptRevisionId(context.revisionId());
        link.setPromptVersion(CHAIN_PROMPT_VERSION);
        link.setCreatedAt(now);
        link.setUpdatedAt(now);
        return link;
    }

    // --- Model call -----------------------------------------------------

    /**
     * Ask the model for the links between the numbered conclusions.
     *
     * <p>The conclusions are numbered in the prompt and the model writes those
     * numbers into <em>source</em> and <em>target</em>; the transcript lines are
     * numbered separately, and the number it writes into <em>index</em> belongs to
     * the line the connection is visible in.
     */
    private Optional<JsonNode> askForLinks(Context context, UUID ownerId) {
        // Without config or a key resolver there is no endpoint, so no request is made.
        if (config == null || openAiKeyResolver == null) return Optional.empty();
        // Resolves model, URL and API key for the owner; when none can be resolved the call is
        // skipped.
        MeetingAiTarget.Target target = MeetingAiTarget.of(
                meetingAiTarget, config, openAiKeyResolver, ownerId).orElse(null);
        if (target == null) return Optional.empty();
        try {
            ObjectNode req = mapper.createObjectNode();
            req.put("model", target.model());
            // ModelParams decides, per model, how the zero temperature goes into the request.
            ModelParams.temperature(req, target.model(), 0.0d);
            ArrayNode messages = req.putArray("messages");
            messages.addObject().put("role", "system").put("content", systemPrompt());
            messages.addObject().put("role", "user").put("content", userPrompt(context));
            // Asks for a strict json_schema answer shaped by schemaJson, then passes the request
            // and endpoint URL to ResponseFormatDialect.adapt.
            ObjectNode responseFormat = req.putObject("response_format");
            responseFormat.put("type", "json_schema");
            ObjectNode jsonSchema = responseFormat.putObject("json_schema");
            jsonSchema.put("name", "meeting_decision_chain");
            jsonSchema.put("strict", true);
            jsonSchema.set("schema", schemaJson());
            ResponseFormatDialect.adapt(req, target.url());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(target.apiKey());
            // The HTTP post runs inside MeetingAiSpend.chat, which receives the video id and model
            // along with it.
            String response = MeetingAiSpend.chat(meetingAiSpend, context.videoId(), target.model(),
                    () -> restTemplate.postForObject(
                            target.url(), new HttpEntity<>(req.toString(), headers), String.class));
            String content = chatContent(response);
            if (content == null || content.isBlank()) return Optional.empty();
            // Jackson's path returns a missing node rather than null when "links" is absent, so
            // the Optional is present and the builder gets an empty value.
            return Optional.of(mapper.readTree(content).path("links"));
        } catch (Exception e) {
            log.warn("Could not ask for the meeting decision chain. videoId={} errorType={}",
                    context.videoId(), e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * The instructions for the model: which roles may be linked, in which direction,
     * and how a link must be cited from the transcript.
     */
    static String systemPrompt() {
        // The C numbers and bracketed line numbers it describes must match what userPrompt and
        // renderedTranscript produce, because the builder reads the model's source, target and
        // index against those positions.
        return "You are given the conclusions already extracted from one meeting, each tagged with its role, and the transcript they came from. "
                + "Your only task is to say which conclusion rests on which other conclusion. Do not restate the meeting and do not propose new conclusions.\n"
                + "A meeting reasons in one direction: THESIS → OBJECTION → DECISION → ASSIGNMENT. Only these links exist, and only these are worth reporting:\n"
                + "- THESIS → OBJECTION: the statement is what the question or risk was raised against.\n"
                + "- THESIS → DECISION: the statement is the ground the decision was taken on.\n"
                + "- OBJECTION → DECISION: the decision answers the question or settles the risk.\n"
                + "- THESIS, OBJECTION or DECISION → ASSIGNMENT: the work was handed out because of it.\n"
                + "Never link two conclusions of the same role. Two decisions, or two statements, cannot rest on each other however similar they look "
                + "— near-identical wording means the extraction produced them twice, not that one caused the other.\n"
                + "Report a link only when the transcript itself shows the connection: someone gives a reason, answers a question, objects to a statement, "
                + "or names work that follows from something already said. Sharing a topic, a speaker or a chapter is not a connection. "
                + "An empty list is the correct and expected answer for a meeting that never joined its own points together.\n"
                + "Conclusions are numbered C0, C1, ...; transcript lines are numbered [0], [1], ... "
                + "The source and target of a link are conclusion numbers; the index of a citation is a transcript line number. "
                + "Never confuse the two.\n"
                + "Each conclusion is shown with the line it was itself taken from. Citing that line back as the reason for the conclusion proves nothing "
                + "— it is the conclusion. Cite the line where one conclusion is joined to the other, which is a different line from either of them.\n"
                + "For every link, cite the transcript line number where the connection is visible and copy the words from that line exactly as they appear, "
                + "including their casing and their mistakes. "
                + "Do not paraphrase, do not repair the transcript, do not merge two lines, and do not cite a line that merely restates one of the two conclusions without joining them to the other.\n"
                + "Return only JSON, with no markdown, commentary, reasoning or <think> blocks.";
    }

    /**
     * Each conclusion is rendered as, for example, "C0 THESIS — text (00:01:05)", followed when
     * known by the line it was taken from, and then the numbered transcript comes after all of
     * them.
     */
    private String userPrompt(Context context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("CONCLUSIONS:\n");
        List<MeetingDecisionChainBuilder.ChainNode> nodes = context.nodes();
        for (int i = 0; i < nodes.size(); i++) {
            MeetingDecisionChainBuilder.ChainNode node = nodes.get(i);
            prompt.append('C').append(i).append(' ').append(node.role())
                    .append(" — ").append(context.textAt(i));
            // The time is shown only for nodes that have a start; anchored times from
            // linksWithoutStoring count here too.
            if (node.startMs() != null) {
                prompt.append(" (").append(timestamp(node.startMs())).append(')');
            }
            prompt.append('\n');
            // The line the conclusion was itself taken from, so the model can tell
            // it apart from the line that joins two conclusions.
            String own = context.quoteAt(i);
            if (own != null && !own.isBlank()) {
                prompt.append("   taken from: «").append(own).append("»\n");
            }
        }
        prompt.append("\nTRANSCRIPT:\n");
        // The configured budget applies only to the transcript; the conclusions block is never
        // shortened.
        prompt.append(context.renderedTranscript(maxTranscriptChars));
        return prompt.toString();
    }

    /**
     * Requires an object holding a "links" array whose items carry integer source and target and
     * an evidence array of {index, quote}. Every object forbids extra properties, as strict mode
     * needs.
     */
    private ObjectNode schemaJson() {
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        ObjectNode properties = schema.putObject("properties");
        ObjectNode links = properties.putObject("links");
        links.put("type", "array");
        ObjectNode item = links.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode itemProps = item.putObject("properties");
        itemProps.putObject("source").put("type", "integer");
        itemProps.putObject("target").put("type", "integer");
        ObjectNode evidence = itemProps.putObject("evidence");
        evidence.put("type", "array");
        ObjectNode evidenceItem = evidence.putObject("items");
        evidenceItem.put("type", "object");
        evidenceItem.put("additionalProperties", false);
        ObjectNode evidenceProps = evidenceItem.putObject("properties");
        evidenceProps.putObject("index").put("type", "integer");
        evidenceProps.putObject("quote").put("type", "string");
        evidenceItem.putArray("required").add("index").add("quote");
        item.putArray("required").add("source").add("target").add("evidence");
        schema.putArray("required").add("links");
        return schema;
    }

    /**
     * Reads the first choice's message content. A missing path gives "" through asText, which
     * askForLinks treats as no answer; invalid JSON throws to the caller's catch.
     */
    private String chatContent(String response) throws Exception {
        if (response == null || response.isBlank()) return null;
        JsonNode root = mapper.readTree(response);
        return root.path("choices").path(0).path("message").path("content").asText("");
    }

    // --- Context --------------------------------------------------------

    /**
     * Everything the chain of a meeting is built from.
     *
     * @param nodeDtos   the same nodes as {@code nodes}, already named
     * @param nodeQuotes the words each conclusion was itself taken from; an entry
     *                   may be {@code null}
     */
    record Context(
            UUID videoId,
            UUID recordingId,
            UUID pageId,
            UUID attachmentId,
            UUID revisionId,
            List<MeetingDecisionChainBuilder.ChainNode> nodes,
            List<MeetingDecisionChainNodeDto> nodeDtos,
            List<String> nodeQuotes,
            List<String> transcriptLines,
            List<Long> lineStartsMs,
            List<Long> lineEndsMs,
            List<UUID> lineSegmentIds) {

        /**
         * Range-checked because refusal indices can come from model output; out of range gives
         * null.
         */
        MeetingDecisionChainBuilder.ChainNode nodeAt(int globalIndex) {
            if (globalIndex < 0 || globalIndex >= nodes.size()) return null;
            return nodes.get(globalIndex);
        }

        /**
         * An empty string for an out-of-range index keeps the prompt line well formed.
         */
        String textAt(int globalIndex) {
            return globalIndex >= 0 && globalIndex < nodeDtos.size()
                    ? nodeDtos.get(globalIndex).text() : "";
        }

        /** The line a conclusion was taken from, exactly as extracted. */
        String quoteAt(int globalIndex) {
            // Returns null both out of range and for a conclusion stored without a quote; callers
            // treat both as no quote.
            return globalIndex >= 0 && globalIndex < nodeQuotes.size()
                    ? nodeQuotes.get(globalIndex) : null;
        }

        /**
         * Null for an index outside the transcript, so such a link is stored with no evidence
         * segment.
         */
        UUID segmentIdAt(int lineIndex) {
            return lineIndex >= 0 && lineIndex < lineSegmentIds.size()
                    ? lineSegmentIds.get(lineIndex) : null;
        }

        /**
         * The transcript with every line numbered, kept within a budget.
         *
         * <p>When it does not fit, the head and the tail are kept, each within half
         * the budget, and the middle is replaced by a marker.
         */
        String renderedTranscript(int budgetChars) {
            // Every line is numbered from the full list before any is cut, so kept tail lines keep
            // their original numbers and citations still point at the right line.
            List<String> rendered = new ArrayList<>(transcriptLines.size());
            int total = 0;
            for (int i = 0; i < transcriptLines.size(); i++) {
                String line = "[" + i + "] " + transcriptLines.get(i) + "\n";
                rendered.add(line);
                total += line.length();
            }
            // A transcript that fits, or has no lines, is returned whole with no marker.
            if (total <= budgetChars || rendered.isEmpty()) {
                StringBuilder out = new StringBuilder();
                rendered.forEach(out::append);
                return out.toString();
            }
            StringBuilder out = new StringBuilder();
            // Each side gets half the budget. With budget 100 and ten 30-character lines (300 in
            // total), the head keeps one line because a second would reach 60, which is over 50;
            // the tail likewise keeps one line, around the marker.
            int budget = budgetChars / 2;
            int head = 0;
            int used = 0;
            // Stops at the first line that does not fit, even if a shorter line comes after it.
            while (head < rendered.size() && used + rendered.get(head).length() <= budget) {
                used += rendered.get(head).length();
                out.append(rendered.get(head++));
            }
            out.append("[...]\n");
            int tail = rendered.size();
            used = 0;
            // The tail walks back from the end and never passes the head, so no line is shown
            // twice.
            while (tail > head && used + rendered.get(tail - 1).length() <= budget) {
                used += rendered.get(--tail).length();
            }
            for (int i = tail; i < rendered.size(); i++) out.append(rendered.get(i));
            return out.toString();
        }
    }

    /**
     * Build the chain context of one recording.
     *
     * <p>The id may be the video asset's own or its source attachment's.
     */
    Optional<Context> contextFor(UUID videoId) {
        // Tries the id as the asset's own id first, then as the source attachment of an asset.
        VideoAsset video = videoAssetRepository.findById(videoId)
                .or(() -> videoAssetRepository.findTopBySourceAttachmentId(videoId))
                .orElse(null);
        if (video == null) return Optional.empty();
        UUID attachmentId = video.getSourceAttachmentId();
        // An asset without an attachment has no recording and no revision, but a context is still
        // returned with its findings as the only nodes.
        LiveKitRecording recording = attachmentId == null ? null
                : recordingRepository.findBySourceAttachmentId(attachmentId).orElse(null);

        // Takes the active revision with the highest revision number.
        Optional<TranscriptRevision> revision = attachmentId == null ? Optional.empty()
                : revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
        List<TranscriptSegment> segments = revision
                .map(r -> segmentRepository.findByRevisionIdOrderByOrdinalAsc(r.getId()))
                .orElseGet(List::of);

        List<String> lines = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        List<UUID> segmentIds = new ArrayList<>();
        for (TranscriptSegment segment : segments) {
            // Normalized text is preferred over raw text, and the speaker's name over their key,
            // with blanks falling through to the second choice.
            String text = segment.getNormalizedText() != null && !segment.getNormalizedText().isBlank()
                    ? segment.getNormalizedText() : segment.getRawText();
            String speaker = segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()
                    ? segment.getSpeakerName() : segment.getSpeakerKey();
            // A line reads like "00:01:05 — speaker: text"; the speaker part is left out when
            // there is neither a name nor a key.
            lines.add(timestamp(segment.getStartMs()) + " — "
                    + (speaker == null || speaker.isBlank() ? "" : speaker + ": ")
                    + (text == null ? "" : text));
            // Starts, ends and segment ids are filled in step with the lines, so index i refers to
            // the same segment in all four lists.
            starts.add(segment.getStartMs());
            ends.add(segment.getEndMs());
            segmentIds.add(segment.getId());
        }

        List<MeetingDecisionChainBuilder.ChainNode> nodes = new ArrayList<>();
        List<MeetingDecisionChainNodeDto> dtos = new ArrayList<>();
        List<String> quotes = new ArrayList<>();
        // Findings are collected first and take node slots before actions do, since both count
        // against MAX_NODES.
        collectFindings(video.getId(), nodes, dtos, quotes);
        collectActions(recording, revision.map(TranscriptRevision::getId).orElse(null), segments, nodes, dtos, quotes);

        // Quotes use NullTolerantList because entries may be null, and List.copyOf throws on null
        // elements.
        return Optional.of(new Context(
                video.getId(), recording == null ? null : recording.getId(),
                recording == null ? null : recording.getSummaryPageId(),
                attachmentId, revision.map(TranscriptRevision::getId).orElse(null),
                List.copyOf(nodes), List.copyOf(dtos), NullTolerantList.copyOf(quotes),
                List.copyOf(lines), List.copyOf(starts), List.copyOf(ends),
                List.copyOf(segmentIds)));
    }

    private void collectFindings(
            UUID videoId, List<MeetingDecisionChainBuilder.ChainNode> nodes,
            List<MeetingDecisionChainNodeDto> dtos, List<String> quotes) {
        // Only visible findings become nodes; the evidence for them is fetched in one call below.
        List<MeetingFinding> findings = meetingFindingService.visibleFindings(videoId);
        Map<UUID, String> ownQuotes = new LinkedHashMap<>();
        for (MeetingFindingEvidence evidence : meetingFindingService.evidenceFor(findings)) {
            // putIfAbsent keeps the first evidence quote seen for each finding, in the order
            // evidenceFor returns them.
            ownQuotes.putIfAbsent(evidence.getFindingId(), evidence.getQuote());
        }
        for (MeetingFinding finding : findings) {
            // Returns once the cap is reached, since no later finding can be added either.
            if (nodes.size() >= MAX_NODES) return;
            String role = roleOf(finding.getKind());
            if (role == null) continue;
            // The quote is added only after the role check, so quotes, nodes and dtos stay
            // index-aligned for findings that are skipped.
            quotes.add(ownQuotes.get(finding.getId()));
            nodes.add(new MeetingDecisionChainBuilder.ChainNode(
                    NODE_FINDING, finding.getId(), role, finding.getStartMs(), finding.getEndMs()));
            dtos.add(new MeetingDecisionChainNodeDto(
                    nodeId(NODE_FINDING, finding.getId()), NODE_FINDING, finding.getId(), role,
                    finding.getKind(), finding.getText(), finding.getSpeakerKey(),
                    finding.getSpeakerKey(), null, finding.getStartMs(), finding.getEndMs()));
        }
    }

    private void collectActions(
            LiveKitRecording recording, UUID revisionId, List<TranscriptSegment> segments,
            List<MeetingDecisionChainBuilder.ChainNode> nodes,
            List<MeetingDecisionChainNodeDto> dtos, List<String> quotes) {
        // Without a recording there are no action candidates, so only findings become nodes.
        if (recording == null) return;
        for (MeetingActionCandidate candidate : actionCandidateRepository.findByRecordingIdOrderByCreatedAtAsc(recording.getId())) {
            if (nodes.size() >= MAX_NODES) return;
            // Only candidates that passed validation and were not rejected by the user become
            // assignment nodes.
            if (!"VALIDATED".equals(candidate.getValidationStatus())
                    || "REJECTED".equals(candidate.getUserDecision())) continue;
            Long startMs = null;
            Long endMs = null;
            // A position is taken only when the candidate came from the current revision, because
            // its evidence index counts segments of the revision it was extracted from.
            if (revisionId != null && revisionId.equals(candidate.getSourceRevisionId())) {
                // A missing or unreadable index gives -1, which finds no segment, so the times
                // stay null.
                TranscriptSegment segment = segmentAt(segments, firstEvidenceIndex(candidate));
                if (segment != null) {
                    startMs = segment.getStartMs();
                    endMs = segment.getEndMs();
                }
            }
            quotes.add(firstEvidenceQuote(candidate));
            nodes.add(new MeetingDecisionChainBuilder.ChainNode(
                    "ACTION", candidate.getId(), "ASSIGNMENT", startMs, endMs));
            dtos.add(new MeetingDecisionChainNodeDto(
                    nodeId("ACTION", candidate.getId()), "ACTION",
                    candidate.getId(), "ASSIGNMENT", candidate.getCommitmentType(),
                    candidate.getText(), null, null, candidate.getProposedAssigneeKey(),
                    startMs, endMs));
        }
    }

    /**
     * Returns the quote of the first evidence entry. Unparseable JSON, a non-array value, an empty
     * array or a blank quote all give null.
     */
    private String firstEvidenceQuote(MeetingActionCandidate candidate) {
        try {
            JsonNode evidence = mapper.readTree(candidate.getEvidenceJson());
            if (!evidence.isArray() || evidence.isEmpty()) return null;
            String quote = evidence.get(0).path("quote").asText("");
            return quote.isBlank() ? null : quote;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the index of the first evidence entry, or -1 when the JSON cannot be read, holds no
     * entries or lacks an integer index.
     */
    private int firstEvidenceIndex(MeetingActionCandidate candidate) {
        try {
            JsonNode evidence = mapper.readTree(candidate.getEvidenceJson());
            if (!evidence.isArray() || evidence.isEmpty()) return -1;
            return evidence.get(0).path("index").asInt(-1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Null for a negative index or one past the end.
     */
    private static TranscriptSegment segmentAt(List<TranscriptSegment> segments, int index) {
        return index >= 0 && index < segments.size() ? segments.get(index) : null;
    }

    // --- Pure helpers ---------------------------------------------------

    /**
     * Where in the sequence a conclusion of this kind may stand.
     *
     * <p>The role depends on the kind alone — never on where the conclusion sits in
     * the list.
     */
    static String roleOf(String kind) {
        // Maps KEY_STATEMENT to THESIS, OPEN_QUESTION and RISK to OBJECTION, and DECISION to
        // DECISION. Any other kind, null included, gives null and the conclusion is left out of
        // the chain.
        if ("KEY_STATEMENT".equals(kind)) return "THESIS";
        if ("OPEN_QUESTION".equals(kind) || "RISK".equals(kind)) {
            return "OBJECTION";
        }
        if ("DECISION".equals(kind)) return "DECISION";
        return null;
    }

    /**
     * The form "FINDING:<uuid>" is the key chainFor builds from both nodes and stored links, so
     * the two must be formed the same way.
     */
    static String nodeId(String nodeType, UUID entityId) {
        return nodeType + ":" + entityId;
    }

    /**
     * Lowercasing makes the value independent of case, so "FINDING:a>ACTION:b" and
     * "finding:a>action:b" hash the same. SHA-256 is 32 bytes, 64 hex characters, so the substring
     * keeps the whole digest.
     */
    static String fingerprint(String sourceType, UUID sourceId, String targetType, UUID targetId) {
        String normalized = (sourceType + ":" + sourceId + ">" + targetType + ":" + targetId)
                .toLowerCase(Locale.ROOT);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(
                    normalized.getBytes(StandardCharsets.UTF_8))).substring(0, 64);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    /**
     * Negative values are clamped to zero. For example, 3,725,000 ms is 3725 s, which gives
     * "01:02:05"; hours are not wrapped at 24.
     */
    static String timestamp(long millis) {
        long totalSeconds = Math.max(0L, millis) / 1000L;
        return String.format("%02d:%02d:%02d",
                totalSeconds / 3600L, (totalSeconds % 3600L) / 60L, totalSeconds % 60L);
    }

    /**
     * Cuts to the first max UTF-16 characters; null stays null.
     */
    private static String trim(String value, int max) {
        if (value == null) return null;
        return value.length() <= max ? value : value.substring(0, max);
    }
}
