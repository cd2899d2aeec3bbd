package com.eldanix.semantic;

import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPayer;
import com.eldanix.aigate.AiSpend;
import com.eldanix.dto.meeting.SemanticMemoryHitDto;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.TranscriptSegmentEmbedding;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentEmbeddingRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.MeetingWorkspaceResolver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Meaning-based memory over transcripts: index every segment once, then answer a
 * question by ranking segments by meaning rather than by shared words.
 *
 * <p>The index is keyed to a specific {@link TranscriptRevision}; a revision already
 * fully embedded with the current model is not re-embedded.
 */
@Service
public class SemanticMeetingMemoryService {

    /**
     * Log lines carry the "[semantic-memory]" prefix and identifiers only; segment text is never
     * logged.
     */
    private static final Logger log = LoggerFactory.getLogger(SemanticMeetingMemoryService.class);

    /** Default and ceiling for how many hits a search returns. */
    private static final int DEFAULT_TOP_K = 20;
    /**
     * topK of 0 or below means DEFAULT_TOP_K; anything above MAX_TOP_K is cut to it. For example,
     * 250 gives 100.
     */
    private static final int MAX_TOP_K = 100;

    /**
     * Hard cap on how many candidate vectors one query will score. Ranking is an
     * exact, in-process cosine scan over every candidate row; this cap bounds
     * worst-case latency and heap. A scan that hits it is logged.
     */
    private static final int MAX_CANDIDATES = 5_000;

    /**
     * Caps both indexing and per-user queries to one in-flight embeddings call at a
     * time for the whole node. Held for one provider call only, so a user's
     * foreground question waits one call, not the whole index.
     */
    private static final ReentrantLock EMBEDDING_LANE = new ReentrantLock(true);

    /**
     * All collaborators are injected through the constructor and never reassigned.
     */
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final TranscriptSegmentEmbeddingRepository embeddingRepository;
    private final EmbeddingClient embeddingClient;
    private final MeetingWorkspaceResolver workspaceResolver;
    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payer;

    public SemanticMeetingMemoryService(TranscriptRevisionRepository revisionRepository,
                                        TranscriptSegmentRepository segmentRepository,
                                        TranscriptSegmentEmbeddingRepository embeddingRepository,
                                        EmbeddingClient embeddingClient,
                                        MeetingWorkspaceResolver workspaceResolver,
                                        VideoAssetRepository videoAssetRepository,
                                        LiveKitRecordingRepository recordingRepository,
                                        AiSpend spend,
                                        AiEstimate estimate,
                                        AiPayer payer) {
        this.spend = spend;
        this.estimate = estimate;
        this.payer = payer;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.embeddingRepository = embeddingRepository;
        this.embeddingClient = embeddingClient;
        this.workspaceResolver = workspaceResolver;
        this.videoAssetRepository = videoAssetRepository;
        this.recordingRepository = recordingRepository;
    }

    /**
     * Indexes every segment of the recording's <em>current active</em> revision,
     * skipping a revision already fully embedded with the current model. The spend
     * is metered against the actor.
     *
     * <p>Runs outside a transaction, since it makes a slow provider call. Best
     * effort: a failure is logged and yields 0 rather than being thrown at the caller.
     *
     * @param sourceAttachmentId media whose active revision should be indexed
     * @param actorUserId        user responsible for the metered stage
     * @return number of segments embedded in this pass (0 if already current)
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public int indexActiveRevision(UUID sourceAttachmentId, UUID actorUserId) {
        // A public caller is always actor-metered; the node-metered branch is reachable only
        // through reindexActiveRevision.
        return indexActiveRevision(sourceAttachmentId, actorUserId, false);
    }

    /**
     * Outcome of {@link #reindexActiveRevision}: how many vectors were written, why,
     * and whether stale vectors were removed.
     */
    public record ReindexResult(int vectorsWritten, String reason, boolean staleRowsDeleted) { }

    /**
     * Converges the vector index with the recording's current active revision:
     * removes every vector when there is no active revision or it has no searchable
     * segments, otherwise indexes the active revision on the node-metered path.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public ReindexResult reindexActiveRevision(UUID sourceAttachmentId) {
        // A null source is reported as a result rather than thrown, and nothing is deleted.
        if (sourceAttachmentId == null) return new ReindexResult(0, "missing_source", false);
        TranscriptRevision active = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .orElse(null);
        if (active == null) {
            // No active transcription → nothing is searchable; sweep any leftover vectors.
            embeddingRepository.deleteBySourceAttachmentId(sourceAttachmentId);
            return new ReindexResult(0, "no_active_revision", true);
        }
        // This must use the same blank-text filter as the indexing pass, so "no_segments" agrees
        // with what indexing would embed.
        long segmentCount = segmentRepository.findByRevisionIdOrderByOrdinalAsc(active.getId()).stream()
                .filter(s -> s.getNormalizedText() != null && !s.getNormalizedText().isBlank())
                .count();
        if (segmentCount == 0L) {
            // A revision with no searchable segments must have its vectors removed,
            // not preserved, so no stale vector outlives the content it came from.
            embeddingRepository.deleteBySourceAttachmentId(sourceAttachmentId);
            return new ReindexResult(0, "no_segments", true);
        }
        // A null actor goes with the node branch. Every 0 from the pass reports "retry_later":
        // already current, keyless, vector-count mismatch, or a caught failure.
        int written = indexActiveRevision(sourceAttachmentId, null, true);
        return new ReindexResult(written, written > 0 ? "indexed" : "retry_later", false);
    }

    /**
     * Core indexing pass. {@code nodeInitiated} selects the metering branch: the node
     * path reserves through {@link #embedForNode}; otherwise the actor pays through
     * {@link #embedPaying}.
     */
    private int indexActiveRevision(UUID sourceAttachmentId, UUID actorUserId, boolean nodeInitiated) {
        // Everything below, up to the save, sits inside one catch so that no RuntimeException
        // reaches the caller.
        if (sourceAttachmentId == null) return 0;
        try {
        TranscriptRevision active = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .orElse(null);
        if (active == null) return 0;

        List<TranscriptSegment> segments = segmentRepository
                .findByRevisionIdOrderByOrdinalAsc(active.getId()).stream()
                .filter(s -> s.getNormalizedText() != null && !s.getNormalizedText().isBlank())
                .toList();
        if (segments.isEmpty()) return 0;

        // A revision already fully embedded with the current model is skipped with no
        // provider call. The comparison is by count rather than by loading the rows.
        int total = segments.size();
        String currentModel = embeddingClient.model();
        long embeddedWithCurrentModel = embeddingRepository
                .countByRevisionIdAndModel(active.getId(), currentModel);
        // Any shortfall, such as a partial index or rows stored under another model name, fails
        // equality and re-embeds the whole revision.
        if (embeddedWithCurrentModel == total) {
            return 0;
        }

        // A node with no usable key embeds nothing and skips.
        if (!embeddingClient.isAvailable(actorUserId, null)) {
            log.info("[semantic-memory] keyless node — skipping index of sourceAttachmentId={} ({} segments). Delegated embeddings are the next step.",
                    sourceAttachmentId, total);
            return 0;
        }
        // Speaker-prefixed text, e.g. "Host: see slide two", so the speaker's name takes part in
        // the meaning that is ranked.
        List<String> texts = segments.stream().map(SemanticMeetingMemoryService::embedText).toList();

        // The attachment's workspace, for attribution and the provider budget.
        UUID workspaceId = resolveWorkspaceId(sourceAttachmentId);

        AiSpend.Context ctx = new AiSpend.Context(workspaceId, null, "EMBEDDINGS",
                embeddingClient.model(), estimateOf(texts));
        // Both branches return Batch.EMPTY when the provider answers nothing, which then fails the
        // size check below.
        EmbeddingClient.Batch batch = nodeInitiated
                ? embedForNode(ctx, texts)
                : embedPaying(ctx, texts, actorUserId, /* overrideApiKey */ null);
        List<float[]> vectors = batch.vectors();
        // Vectors map to segments by position, so a count mismatch cannot be paired safely and
        // nothing is deleted or written.
        if (vectors.size() != total) {
            log.warn("[semantic-memory] provider returned {} vectors for {} segments; leaving sourceAttachmentId={} unindexed for now",
                    vectors.size(), total, sourceAttachmentId);
            return 0;
        }
        // The video id may be null; the column allows it.
        UUID videoId = videoAssetRepository.findTopBySourceAttachmentId(sourceAttachmentId)
                .map(VideoAsset::getId).orElse(null);

        // Replace every vector of this attachment, including other revisions', now
        // that the provider call has succeeded.
        embeddingRepository.deleteBySourceAttachmentId(sourceAttachmentId);

        Instant now = Instant.now();
        // Rows record the model the provider answered. If that differs from
        // embeddingClient.model(), the count check above will not match them, and the revision is
        // re-embedded on the next pass.
        String model = answeredModel(batch, currentModel);
        List<TranscriptSegmentEmbedding> rows = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            TranscriptSegment segment = segments.get(i);
            float[] vector = vectors.get(i);
            TranscriptSegmentEmbedding row = new TranscriptSegmentEmbedding();
            // The delete above must come first: segment_id is UNIQUE in the table, so re-inserting
            // a segment over its old row would fail.
            row.setId(UUID.randomUUID());
            row.setSegmentId(segment.getId());
            row.setRevisionId(active.getId());
            row.setSourceAttachmentId(sourceAttachmentId);
            row.setVideoId(videoId);
            row.setWorkspaceId(workspaceId);
            row.setOrdinal(segment.getOrdinal());
            row.setStartMs(segment.getStartMs());
            row.setEndMs(segment.getEndMs());
            row.setSpeakerName(segment.getSpeakerName());
            row.setSnippet(segment.getNormalizedText());
            row.setModel(model);
            // dims is the provider's vector length; search skips rows whose length differs from
            // the query vector.
            row.setDims(vector.length);
            row.setEmbedding(serialize(vector));
            row.setCreatedAt(now);
            rows.add(row);
        }
        embeddingRepository.saveAll(rows);
        log.info("[semantic-memory] indexed {} segments for sourceAttachmentId={} workspaceId={} model={}",
                rows.size(), sourceAttachmentId, workspaceId, model);
        return rows.size();
        } catch (RuntimeException ex) {
            // Best effort: never throws at the caller.
            log.warn("[semantic-memory] indexing failed for sourceAttachmentId={} errorType={} msg={}",
                    sourceAttachmentId, ex.getClass().getSimpleName(), ex.getMessage());
            // The failure is logged by type and message only, and reported as 0 like the other
            // skip cases.
            return 0;
        }
    }

    /**
     * Ranks the supplied workspaces' segments by meaning against a query.
     *
     * @param query        natural-language question
     * @param workspaceIds workspaces whose memory is in scope; this service only
     *                     filters by the stored {@code workspace_id}. An empty or null
     *                     set returns no hits.
     * @param topK         requested result cap (clamped to {@link #MAX_TOP_K})
     * @param overrideApiKey the caller's own key for this one request, or null
     * @return hits ordered best-first; empty when blank query, no scope,
     *         or no usable query vector
     */
    @Transactional(readOnly = true)
    public List<SemanticMemoryHitDto> search(String query,
                                             List<UUID> workspaceIds,
                                             UUID userId,
                                             String overrideApiKey,
                                             int topK) {
        if (query == null || query.isBlank() || workspaceIds == null || workspaceIds.isEmpty()) return List.of();
        // Nulls and duplicates are dropped, so a list holding only nulls yields no hits.
        List<UUID> scope = workspaceIds.stream().filter(Objects::nonNull).distinct().toList();
        if (scope.isEmpty()) return List.of();

        // The query embedding is metered against the caller.
        UUID ws = scope.size() == 1 ? scope.get(0) : null;
        List<String> asked = List.of(query);
        AiSpend.Context ctx = new AiSpend.Context(payer.workspaceOf(userId, ws),
                userId, "EMBEDDINGS", embeddingClient.model(), estimateOf(asked));
        EmbeddingClient.Batch queryBatch = embedPaying(ctx, asked, userId, overrideApiKey);
        // Only one text is sent, so only the first vector is used.
        float[] queryVector = queryBatch.vectors().isEmpty() ? null : queryBatch.vectors().get(0);
        if (queryVector == null || queryVector.length == 0) return List.of();
        double queryNorm = norm(queryVector);
        // A zero-length query vector has no direction; returning here also avoids dividing by zero
        // in cosine.
        if (queryNorm == 0d) return List.of();

        int limit = topK <= 0 ? DEFAULT_TOP_K : Math.min(topK, MAX_TOP_K);
        List<TranscriptSegmentEmbedding> candidates = embeddingRepository.findByWorkspaceIdIn(scope);
        List<SemanticMemoryHitDto> hits = new ArrayList<>();
        // Vectors of another model live in a different space and cannot be
        // meaningfully compared to the query.
        String currentModel = answeredModel(queryBatch, embeddingClient.model());
        int scanned = 0;
        for (TranscriptSegmentEmbedding candidate : candidates) {
            // This compares against the model the provider answered for the query, not the
            // configured name.
            if (!Objects.equals(candidate.getModel(), currentModel)) continue;
            // Only rows of the matching model count toward the cap, so the ranked prefix is the
            // first 5,000 matching rows in repository order.
            if (++scanned > MAX_CANDIDATES) {
                log.warn("[semantic-memory] candidate set exceeded {} rows for workspaces {}; ranking a prefix",
                        MAX_CANDIDATES, scope);
                break;
            }
            float[] vector = parse(candidate.getEmbedding());
            // This also skips rows that parse failed on, since an empty vector never matches a
            // non-empty query.
            if (vector.length != queryVector.length) continue;
            double score = cosine(queryVector, queryNorm, vector);
            hits.add(new SemanticMemoryHitDto(
                    candidate.getVideoId(),
                    candidate.getSourceAttachmentId(),
                    candidate.getSegmentId(),
                    candidate.getRevisionId(),
                    candidate.getWorkspaceId(),
                    candidate.getStartMs(),
                    candidate.getEndMs(),
                    candidate.getSpeakerName(),
                    candidate.getSnippet(),
                    score));
        }
        // Equal scores put the earlier startMs first; List.sort is stable, so full ties keep the
        // candidate order.
        hits.sort(Comparator.comparingDouble(SemanticMemoryHitDto::score).reversed()
                .thenComparingLong(SemanticMemoryHitDto::startMs));
        // The list is copied so the result does not stay a view onto the full hit list.
        return hits.size() <= limit ? hits : new ArrayList<>(hits.subList(0, limit));
    }

    /**
     * The text embedded for a segment: its normalized text, prefixed with the
     * speaker's name when one is known.
     */
    private static String embedText(TranscriptSegment segment) {
        String base = segment.getNormalizedText() == null ? "" : segment.getNormalizedText().trim();
        String speaker = segment.getSpeakerName();
        return (speaker == null || speaker.isBlank()) ? base : (speaker.trim() + ": " + base);
    }

    /**
     * Reserves spend, embeds one batch and settles with the answered model and the
     * prompt tokens; an empty batch or a failure fails the reservation.
     */
    private EmbeddingClient.Batch embedPaying(AiSpend.Context ctx,
                                              List<String> texts,
                                              UUID userId,
                                              String overrideApiKey) {
        // The reservation is taken before waiting on the lane, and close() runs on every path.
        AiSpend.Reservation reservation = spend.reserve(ctx);
        try {
            EmbeddingClient.Batch batch = embedOneAtATime(texts, userId, overrideApiKey);
            // An empty batch fails the reservation instead of settling zero tokens.
            if (batch.isEmpty()) {
                reservation.fail("провайдер не вернул векторы");
                return EmbeddingClient.Batch.EMPTY;
            }
            reservation.settle(answeredModel(batch, embeddingClient.model()),
                    AiSpend.Usage.tokens(batch.promptTokens(), 0));
            return batch;
        } catch (RuntimeException failure) {
            // The reservation is marked failed before the exception is rethrown. In indexing the
            // pass's catch absorbs it; in search it reaches the caller.
            reservation.fail(failure.toString());
            throw failure;
        } finally {
            reservation.close();
        }
    }

    /**
     * Same as {@link #embedPaying}, but reserves on the node's account and embeds
     * with no user and no override key.
     */
    private EmbeddingClient.Batch embedForNode(AiSpend.Context ctx, List<String> texts) {
        AiSpend.Reservation reservation = spend.reserveForNode(ctx);
        try {
            EmbeddingClient.Batch batch = embedOneAtATime(texts, /* userId */ null, /* overrideApiKey */ null);
            if (batch.isEmpty()) {
                reservation.fail("провайдер не вернул векторы");
                return EmbeddingClient.Batch.EMPTY;
            }
            reservation.settle(answeredModel(batch, embeddingClient.model()),
                    AiSpend.Usage.tokens(batch.promptTokens(), 0));
            return batch;
        } catch (RuntimeException failure) {
            reservation.fail(failure.toString());
            throw failure;
        } finally {
            reservation.close();
        }
    }

    /**
     * The one network-call path for indexing and for the user's query embedding.
     * The {@link #EMBEDDING_LANE} admits one call at a time.
     */
    private EmbeddingClient.Batch embedOneAtATime(List<String> texts, UUID userId, String overrideApiKey) {
        // The lane is static and fair, shared by every instance in the JVM and granted in arrival
        // order. The finally releases it even when the provider throws.
        EMBEDDING_LANE.lock();
        try {
            return embeddingClient.embedBatch(texts, userId, overrideApiKey);
        } finally {
            EMBEDDING_LANE.unlock();
        }
    }

    private static String answeredModel(EmbeddingClient.Batch batch, String requestedModel) {
        // A null or blank answered model falls back to the requested name.
        return batch.model() != null && !batch.model().isBlank() ? batch.model() : requestedModel;
    }

    /**
     * Pre-call estimate of the embedding spend from a rough token count
     * (~4 chars/token).
     */
    private long estimateOf(List<String> texts) {
        long chars = 0;
        for (String text : texts) chars += text == null ? 0 : text.length();
        // For example, 1,000 chars gives 250 tokens. The min keeps the int cast from overflowing
        // on huge inputs.
        long approxTokens = Math.min(Integer.MAX_VALUE, chars / 4);
        return estimate.embeddings(embeddingClient.model(), (int) approxTokens);
    }

    private UUID resolveWorkspaceId(UUID sourceAttachmentId) {
        LiveKitRecording recording = recordingRepository
                .findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        UUID fromRecording = workspaceResolver.resolve(recording);
        if (fromRecording != null) return fromRecording;
        // The recording's workspace wins; the attachment lookup is used only when that resolves to
        // null.
        return workspaceResolver.resolveForAttachment(sourceAttachmentId);
    }

    /** Comma-separated floats. */
    static String serialize(float[] vector) {
        // The capacity is only a sizing hint of about 8 chars per float.
        StringBuilder sb = new StringBuilder(vector.length * 8);
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) sb.append(',');
            // append(float) writes the shortest decimal that Float.parseFloat reads back to the
            // same value, so vectors round-trip exactly.
            sb.append(vector[i]);
        }
        return sb.toString();
    }

    /**
     * Parses stored floats. A malformed token yields an EMPTY vector, not a thrown
     * {@link NumberFormatException}: one bad row must not fail an entire search.
     */
    static float[] parse(String csv) {
        if (csv == null || csv.isBlank()) return new float[0];
        // An empty token such as in "1,,2" fails parseFloat and yields the empty vector.
        String[] parts = csv.split(",");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                return new float[0];
            }
        }
        return out;
    }

    private static double norm(float[] v) {
        double sum = 0d;
        // Squaring in double avoids float overflow and rounding on large components.
        for (float x : v) sum += (double) x * x;
        return Math.sqrt(sum);
    }

    /**
     * The caller must pass vectors of equal length; only query.length is iterated.
     */
    private static double cosine(float[] query, double queryNorm, float[] other) {
        double dot = 0d;
        double otherSum = 0d;
        for (int i = 0; i < query.length; i++) {
            dot += (double) query[i] * other[i];
            otherSum += (double) other[i] * other[i];
        }
        double otherNorm = Math.sqrt(otherSum);
        // A zero stored vector scores 0 rather than NaN, which would disturb the sort.
        if (otherNorm == 0d) return 0d;
        return dot / (queryNorm * otherNorm);
    }
}
