package com.eldanix.service.meetinganalysis.relation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingRelation;
import com.eldanix.repository.MeetingFindingRelationRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiCallRecorder;
import com.eldanix.service.meetinganalysis.ai.MeetingAiClientRouter;
import com.eldanix.service.meetinganalysis.ai.MeetingAiRequest;
import com.eldanix.service.meetinganalysis.ai.MeetingAiResponse;
import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;
import com.eldanix.service.meetinganalysis.consolidation.MeetingFindingFingerprint;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingRelationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The relations stage.
 *
 * <p>A single model call over <em>candidate pairs</em> of findings, not the full cross product.
 * Candidates are pairs that share a domain or sit close together in the timeline, capped at a
 * fixed number of pairs.
 *
 * <p>For each pair the model decides whether a connection exists at all and which kind. A pair with
 * no real connection stays unrelated; the prompt says so explicitly.
 *
 * <p>Every returned relation is checked: both indexes must exist, must differ, and must name a real
 * {@link MeetingFindingRelationType}. A relation that fails these checks is dropped, not clamped.
 */
@Service
public class MeetingRelationService {

    private static final Logger log = LoggerFactory.getLogger(MeetingRelationService.class);

    /**
     * Sent with the request and stamped on every written relation as its prompt version.
     */
    public static final String VERSION = "relations-v2.0";
    public static final String SCHEMA_NAME = "meeting_relations_v2";

    /** Two findings within this many milliseconds are a candidate on time alone. */
    private static final long NEAR_MS = 300_000L;
    /** Guardrail: never ask about more than this many pairs, whatever the finding count. */
    private static final int MAX_CANDIDATES = 120;

    private final MeetingFindingRepository findingRepository;
    private final MeetingFindingRelationRepository relationRepository;
    private final MeetingAiClientRouter router;
    private final ObjectMapper objectMapper;

    /** Proxied handle to this bean, so the {@link Transactional} on {@link #write} applies when called from {@link #infer}. */
    @Autowired
    @Lazy
    private MeetingRelationService self;

    /**
     * Sets the handle directly instead of through injection. infer calls write on whatever is set
     * here.
     */
    void useSelf(MeetingRelationService self) {
        this.self = self;
    }

    public MeetingRelationService(MeetingFindingRepository findingRepository,
                                  MeetingFindingRelationRepository relationRepository,
                                  MeetingAiClientRouter router,
                                  ObjectMapper objectMapper) {
        this.findingRepository = findingRepository;
        this.relationRepository = relationRepository;
        this.router = router;
        this.objectMapper = objectMapper;
    }

    /** Outcome of the stage. When nothing could be inferred, {@code reason} says why. */
    public record RelationOutcome(int written, int rejected, int candidates, String reason) {}

    /**
     * @param videoId              the video whose findings are related
     * @param recordingId          copied onto each relation
     * @param analysisRunId        written onto every relation, and used to select the findings being related
     * @param transcriptRevisionId copied onto every relation
     */
    public RelationOutcome infer(UUID videoId,
                                 UUID recordingId,
                                 UUID analysisRunId,
                                 UUID transcriptRevisionId,
                                 StageModelConfig config) {
        // Only non-rejected findings written by the given analysis run.
        List<MeetingFinding> findings = findingRepository.findByVideoId(videoId).stream()
                .filter(f -> analysisRunId.equals(f.getAnalysisRunId()))
                .filter(f -> !"REJECTED".equals(f.getReviewStatus()))
                .toList();

        // Fewer than two findings cannot form a pair. This is checked before the model config, so
        // such a run reports this reason even when no model is configured.
        if (findings.size() < 2) {
            return new RelationOutcome(0, 0, 0, "связывать нечего");
        }
        if (!config.isUsable()) {
            return new RelationOutcome(0, 0, 0, "модель для связей не настроена");
        }

        // Each pair holds positions in findings. The prompt text and write both depend on this
        // same list order.
        List<int[]> candidates = candidatePairs(findings);
        if (candidates.isEmpty()) {
            return new RelationOutcome(0, 0, 0, "подходящих пар не нашлось");
        }

        MeetingAiRequest request = new MeetingAiRequest(
                MeetingAnalysisStage.RELATIONS,
                VERSION,
                instructions(),
                renderCandidates(findings, candidates),
                schema(),
                SCHEMA_NAME,
                config,
                analysisRunId,
                videoId,
                transcriptRevisionId,
                null,
                1);

        // The model call happens before write is entered. Only write, reached through self, is
        // transactional, so no transaction opened here is held open while the model answers.
        MeetingAiResponse response = router.call(request, MeetingAiCallRecorder.Counts.none());
        // The candidate count is still reported, so the outcome shows how many pairs were asked
        // about.
        if (response.parsedJson() == null) {
            return new RelationOutcome(0, 0, candidates.size(), "модель не вернула связи");
        }

        // Goes through self rather than this. A direct call would bypass the proxy, so the
        // Transactional on write would not apply.
        return self.write(videoId, recordingId, analysisRunId, transcriptRevisionId, findings,
                candidates, response);
    }

    @Transactional
    public RelationOutcome write(UUID videoId,
                                 UUID recordingId,
                                 UUID analysisRunId,
                                 UUID transcriptRevisionId,
                                 List<MeetingFinding> findings,
                                 List<int[]> candidates,
                                 MeetingAiResponse response) {
        // Rebuilds the index-to-finding map from the same list that was rendered into the prompt.
        // The numbers the model returns therefore resolve to the findings it saw.
        Map<Integer, MeetingFinding> byIndex = new HashMap<>();
        for (int i = 0; i < findings.size(); i++) {
            byIndex.put(i, findings.get(i));
        }

        int written = 0;
        int rejected = 0;

        // If "relations" is missing, the loop runs zero times, and the outcome reports nothing
        // written and nothing rejected.
        for (JsonNode edge : response.parsedJson().path("relations")) {
            // isInt holds only for integral JSON numbers within int range. A value such as "1" or
            // 1.5 leaves the index null, and the edge is rejected.
            Integer from = edge.path("from").isInt() ? edge.path("from").asInt() : null;
            Integer to = edge.path("to").isInt() ? edge.path("to").asInt() : null;
            Optional<MeetingFindingRelationType> relation =
                    MeetingFindingRelationType.fromStored(edge.path("relation").asText(null));

            if (from == null || to == null || relation.isEmpty()
                    || !byIndex.containsKey(from) || !byIndex.containsKey(to)
                    || from.equals(to)) {
                // A relation of a finding with itself, a dangling index, or an unknown kind:
                // unverifiable, so dropped rather than guessed at.
                rejected++;
                continue;
            }

            MeetingFinding source = byIndex.get(from);
            MeetingFinding target = byIndex.get(to);
            // The relation kind is part of the fingerprint, so the same pair related in two
            // different ways gives two rows.
            String fingerprint = MeetingFindingFingerprint.ofRelation(
                    source.getFingerprint(), target.getFingerprint(), relation.get().name());

            // One row per (video, relation fingerprint), looked up without the analysis run id:
            // a relation inferred again converges on its existing row instead of duplicating it.
            MeetingFindingRelation row = relationRepository
                    .findByVideoIdAndFingerprint(videoId, fingerprint)
                    .orElseGet(MeetingFindingRelation::new);

            // Only a new row gets an id and creation time. An existing row keeps both, while every
            // field below is overwritten, including analysisRunId, which moves to the latest run.
            if (row.getId() == null) {
                row.setId(UUID.randomUUID());
                row.setCreatedAt(new Date());
            }
            row.setVideoId(videoId);
            row.setRecordingId(recordingId);
            row.setAnalysisRunId(analysisRunId);
            row.setTranscriptRevisionId(transcriptRevisionId);
            row.setSourceFindingId(source.getId());
            row.setTargetFindingId(target.getId());
            row.setRelation(relation.get().name());
            // A missing or non-numeric confidence is stored as null; the edge is still written.
            row.setConfidence(edge.path("confidence").isNumber()
                    ? edge.path("confidence").asDouble() : null);
            // The weaker of the two ends bounds the strength of the connection: a relation rooted in
            // an UNVERIFIED finding cannot be stronger than that finding.
            row.setVerificationStatus(weakerOf(source, target));
            row.setStatus("ACTIVE");
            row.setPromptVersion(VERSION);
            row.setFingerprint(fingerprint);
            row.setUpdatedAt(new Date());

            relationRepository.save(row);
            written++;
        }

        log.info("Meeting relations inferred. videoId={} candidates={} written={} rejected={}",
                videoId, candidates.size(), written, rejected);
        return new RelationOutcome(written, rejected, candidates.size(), null);
    }

    /**
     * Candidate selection: pairs sharing a domain, or close in time, capped. Deterministic —
     * the model never chooses what it is being asked about.
     */
    List<int[]> candidatePairs(List<MeetingFinding> findings) {
        List<int[]> pairs = new ArrayList<>();
        // Both loops stop once the cap is reached, so with many findings the earliest findings in
        // list order win. Example: 17 findings give up to 136 pairs, and only the first 120
        // qualifying pairs are kept.
        for (int i = 0; i < findings.size() && pairs.size() < MAX_CANDIDATES; i++) {
            for (int j = i + 1; j < findings.size() && pairs.size() < MAX_CANDIDATES; j++) {
                MeetingFinding a = findings.get(i);
                MeetingFinding b = findings.get(j);
                // A null domain never matches, so two findings without a domain can pair only on
                // time.
                boolean sameDomain = a.getDomain() != null && a.getDomain().equals(b.getDomain());
                // The bound is inclusive: starts exactly 300000 ms (five minutes) apart still
                // count. A missing start time on either side turns this test off.
                boolean nearInTime = a.getStartMs() != null && b.getStartMs() != null
                        && Math.abs(a.getStartMs() - b.getStartMs()) <= NEAR_MS;
                if (sameDomain || nearInTime) {
                    pairs.add(new int[]{i, j});
                }
            }
        }
        return pairs;
    }

    private String instructions() {
        return """
                Тебе дан список находок встречи и пары, которые могут быть связаны.

                Для каждой пары реши, есть ли между находками СОДЕРЖАТЕЛЬНАЯ связь, и какая:
                GROUNDS (вторая — основание первой), LEADS_TO (первая приводит ко второй),
                IMPLEMENTS (первая — способ выполнить вторую), DEPENDS_ON, BLOCKS, RESOLVES,
                CONTRADICTS, REFINES, ASSIGNS.

                Не выдумывай связь там, где находки просто про одно и то же. «Обе про оплату» — не связь.
                Если не уверен — не возвращай пару вовсе. Пропущенная связь безобидна, выдуманная — нет:
                она утверждает о встрече то, чего никто не говорил.

                Отвечай JSON по схеме, ничего не добавляя вне JSON.
                """;
    }

    private JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);

        ObjectNode properties = root.putObject("properties");
        ObjectNode relations = properties.putObject("relations");
        relations.put("type", "array");

        ObjectNode item = relations.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode fields = item.putObject("properties");
        fields.putObject("from").put("type", "integer");
        fields.putObject("to").put("type", "integer");
        ObjectNode relation = fields.putObject("relation");
        relation.put("type", "string");
        // The enum is built from MeetingFindingRelationType.values(), so a new constant reaches
        // the schema without edits. The kinds described in instructions are written out by hand
        // and must be kept in step.
        ArrayNode allowed = relation.putArray("enum");
        for (MeetingFindingRelationType type : MeetingFindingRelationType.values()) {
            allowed.add(type.name());
        }
        fields.putObject("confidence").put("type", "number");
        ArrayNode required = item.putArray("required");
        required.add("from");
        required.add("to");
        required.add("relation");
        required.add("confidence");

        root.putArray("required").add("relations");
        return root;
    }

    private String renderCandidates(List<MeetingFinding> findings, List<int[]> pairs) {
        StringBuilder out = new StringBuilder("Находки (номер — вид — текст):\n");
        for (int i = 0; i < findings.size(); i++) {
            MeetingFinding f = findings.get(i);
            // The number printed here is the list index the model must answer with in "from" and
            // "to".
            out.append(i).append(" — ").append(f.getKind()).append(" — ").append(f.getText()).append('\n');
        }
        out.append("\nПары для оценки:\n");
        for (int[] pair : pairs) {
            out.append(pair[0]).append(" ↔ ").append(pair[1]).append('\n');
        }
        return out.toString();
    }

    /** VERIFIED_SPAN only when both statuses start with "VERIFIED"; otherwise UNVERIFIED. */
    private static String weakerOf(MeetingFinding a, MeetingFinding b) {
        String va = a.getVerificationStatus();
        String vb = b.getVerificationStatus();
        // Any status beginning with "VERIFIED" counts, and null does not. Example: VERIFIED_SPAN
        // paired with UNVERIFIED gives UNVERIFIED.
        boolean aSpan = va != null && va.startsWith("VERIFIED");
        boolean bSpan = vb != null && vb.startsWith("VERIFIED");
        if (aSpan && bSpan) {
            return "VERIFIED_SPAN";
        }
        return "UNVERIFIED";
    }
}
