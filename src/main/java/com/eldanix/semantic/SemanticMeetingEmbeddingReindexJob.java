/*
 * Periodically re-embeds attachments whose stored transcript vectors carry a model id other than
 * the client's current one. Each run picks up to a clamped batch of stale sources, skipping any
 * already tried in the current pass, and asks the memory service to reindex each one, tallying
 * vectors written and skip reasons. A pass ends when no untried stale source is left: the
 * attempted set is cleared so skipped sources get another try, or the job reports completion when
 * nothing is stale. An atomic flag keeps runs from overlapping, which also guards the
 * unsynchronized attempted set.
 */
package com.eldanix.semantic;

import com.eldanix.repository.TranscriptSegmentEmbeddingRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Scheduled re-embedding of sources whose stored vectors belong to another model. */
@Component
@Profile("!desktop")
@ConditionalOnProperty(name = "semantic.meeting.reindex.enabled", havingValue = "true")
public class SemanticMeetingEmbeddingReindexJob {
    private static final Logger log = LoggerFactory.getLogger(SemanticMeetingEmbeddingReindexJob.class);

    private final TranscriptSegmentEmbeddingRepository embeddings;
    private final SemanticMeetingMemoryService memory;
    private final EmbeddingClient client;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Sources tried in the current pass, kept in insertion order; nextSources excludes them so a
     * source that stays stale is not retried until the pass resets.
     */
    private final Set<UUID> attemptedThisPass = new LinkedHashSet<>();

    @Value("${semantic.meeting.reindex.batch-size:10}")
    private int batchSize = 10;

    public SemanticMeetingEmbeddingReindexJob(
            TranscriptSegmentEmbeddingRepository embeddings,
            SemanticMeetingMemoryService memory,
            EmbeddingClient client) {
        this.embeddings = embeddings;
        this.memory = memory;
        this.client = client;
    }

    @Scheduled(
            initialDelayString = "${semantic.meeting.reindex.initial-delay-ms:60000}",
            fixedDelayString = "${semantic.meeting.reindex.pause-ms:30000}")
    void reindexBatch() {
        // A run that finds another still in progress returns at once.
        if (!running.compareAndSet(false, true)) return;
        try {
            String model = client.model();
            // The batch size is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
            int limit = Math.max(1, Math.min(batchSize, 100));
            List<UUID> sources = nextSources(model, limit);
            // Nothing untried was found, so the pass is over; the stale count decides whether it
            // is complete or must restart.
            if (sources.isEmpty()) {
                long stale = embeddings.countByModelNot(model);
                if (stale == 0) {
                    attemptedThisPass.clear();
                    log.info("[semantic-reindex] complete model={} stale=0", model);
                    return;
                }
                log.info("[semantic-reindex] pass exhausted model={} stale={} retrying skipped sources on next pass",
                        model, stale);
                // Clearing here lets sources that failed or wrote nothing be picked again on the
                // next run.
                attemptedThisPass.clear();
                return;
            }
            int written = 0;
            Map<String, Integer> skipped = new LinkedHashMap<>();
            for (UUID source : sources) {
                // A source is marked before reindexing, so it counts as attempted even when it
                // throws.
                attemptedThisPass.add(source);
                try {
                    var result = memory.reindexActiveRevision(source);
                    written += result.vectorsWritten();
                    // Zero vectors written counts as a skip under the service's reason, for
                    // example reason to count.
                    if (result.vectorsWritten() == 0) skipped.merge(result.reason(), 1, Integer::sum);
                } catch (RuntimeException failure) {
                    // A failure skips only this source. Only the exception type
                    // is logged, never its message.
                    skipped.merge("exception:" + failure.getClass().getSimpleName(), 1, Integer::sum);
                    log.warn("[semantic-reindex] source={} skipped after {}", source,
                            failure.getClass().getSimpleName());
                }
            }
            // Recounted after the batch so the log shows progress for this model.
            long remaining = embeddings.countByModelNot(model);
            log.info("[semantic-reindex] model={} sources={} vectorsWritten={} skipped={} staleRemaining={}",
                    model, sources.size(), written, skipped, remaining);
        } finally {
            // Released in finally so an unexpected exception cannot block later runs.
            running.set(false);
        }
    }

    private List<UUID> nextSources(String model, int limit) {
        ArrayList<UUID> out = new ArrayList<>(limit);
        int page = 0;
        // Pages of size limit are scanned until enough untried sources are collected; with limit
        // 10 and page 0 entirely attempted, page 1 is read next.
        while (out.size() < limit) {
            List<UUID> candidates = embeddings.findStaleSourceAttachmentIds(
                    model, PageRequest.of(page, limit));
            if (candidates.isEmpty()) break;
            for (UUID source : candidates) {
                if (attemptedThisPass.contains(source)) continue; // deterministic per-source skip
                out.add(source);
                if (out.size() == limit) break;
            }
            // A page shorter than limit is the last one, so no further query is issued.
            if (candidates.size() < limit) break;
            page++;
        }
        return out;
    }
}
