/*
 * Builds, stores and serves an emotional-tone reading of a meeting transcript. contextFor turns a
 * video or attachment id into index-aligned lists of transcript lines, times, segment ids and
 * speakers. askForTone sends the numbered lines to a chat-completions endpoint under a strict JSON
 * schema, and MeetingToneReader.read splits the returned spans into accepted drafts and refusals.
 * build stores a reading through record, adopt stores spans a neighbour computed, and
 * readWithoutStoring keeps one in memory; both storing paths first mark the video's current spans
 * SUPERSEDED and tie the new rows to a fresh MeetingAnalysisRun. toneFor reads back the accepted
 * spans of the current revision, and toneFor and readWithoutStoring derive mood, shares and the
 * bucketed timeline the same way.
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
import com.eldanix.dto.meeting.MeetingToneEvidenceDto;
import com.eldanix.dto.meeting.MeetingToneResponse;
import com.eldanix.dto.meeting.MeetingToneSpanDto;
import com.eldanix.dto.meeting.MeetingToneTimelineDto;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.model.MeetingToneSpan;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingToneSpanRepository;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Extracts the <b>emotional tone</b> of a meeting: the moments of the transcript that
 * carried a positive or negative feeling.
 *
 * <p>There is no numeric score. The model names a tone and quotes the transcript lines
 * that carry it; the times are taken from the cited lines, and {@link MeetingToneReader}
 * decides which spans are accepted and which are refused. Refusals are stored too, and
 * earlier spans are superseded rather than deleted.
 */
@Service
public class MeetingToneService {

    private static final Logger log = LoggerFactory.getLogger(MeetingToneService.class);

    /**
     * Optional bean; it may be null and is passed unchanged to MeetingAiSpend.chat, which wraps
     * every model call.
     */
    @Autowired(required = false)
    private MeetingAiSpend meetingAiSpend;

    /** Prompt version stamped on every run and span this service writes. */
    static final String TONE_PROMPT_VERSION = "meeting-tone-v2";

    /** How many buckets the emotional-atmosphere lane is drawn in by default. */
    static final int DEFAULT_BUCKETS = 48;

    /** Bounds on a requested bucket count. */
    static final int MIN_BUCKETS = 12;
    static final int MAX_BUCKETS = 240;

    /** Below this emotionality a meeting reads as CALM. */
    static final double CALM_BELOW = 0.05;

    /** Above this net tone a meeting reads as POSITIVE, below its negative it reads as
     *  NEGATIVE, and between them as MIXED. */
    static final double DECIDED_ABOVE = 0.30;

    /**
     * Repositories and config come through the constructor; the three field-injected beans below
     * are optional and checked for null where used.
     */
    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final MeetingToneSpanRepository spanRepository;
    private final MeetingAnalysisRunRepository runRepository;
    private final ExternalConfig config;
    private final OpenAiKeyResolver openAiKeyResolver;

    /**
     * Optional; passed, possibly null, to MeetingAiTarget.of together with config and the key
     * resolver to pick the endpoint, model and key.
     */
    @Autowired(required = false)
    private MeetingAiTarget meetingAiTarget;

    /**
     * When present, build wraps record in a TransactionTemplate; when absent, record runs without
     * a template.
     */
    @Autowired(required = false)
    private PlatformTransactionManager transactionManager;

    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Shared by request building, response parsing and the evidence JSON written to and read from
     * span rows.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Value("${livekit.meeting-tone.enabled:true}")
    private boolean toneEnabled;

    /**
     * Character budget handed to Context.renderedTranscript; longer transcripts keep only head and
     * tail lines.
     */
    @Value("${livekit.meeting-tone.maxTranscriptChars:60000}")
    private int maxTranscriptChars;

    public MeetingToneService(
            VideoAssetRepository videoAssetRepository,
            LiveKitRecordingRepository recordingRepository,
            TranscriptRevisionRepository revisionRepository,
            TranscriptSegmentRepository segmentRepository,
            MeetingToneSpanRepository spanRepository,
            MeetingAnalysisRunRepository runRepository,
            ExternalConfig config,
            OpenAiKeyResolver openAiKeyResolver) {
        this.videoAssetRepository = videoAssetRepository;
        this.recordingRepository = recordingRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.spanRepository = spanRepository;
        this.runRepository = runRepository;
        this.config = config;
        this.openAiKeyResolver = openAiKeyResolver;
    }

    // ------------------------------------------------------------------ read
    public Optional<MeetingToneResponse> toneFor(UUID videoId, Integer requestedBuckets) {
        // Returns empty only when no video matches the id; a video without a transcript still
        // yields a response. Stored spans are filtered to the current revision, UNSUPPORTED rows
        // are counted as refusals, ACCEPTED rows are drawn, and rows with any other status, such
        // as SUPERSEDED, are skipped.
        Context context = contextFor(videoId).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        List<MeetingToneSpan> stored = spanRepository.findByVideoId(context.videoId());

        // A span stored against another revision does not describe this transcript.
        boolean analysed = false;
        int refused = 0;
        List<MeetingToneSpan> live = new ArrayList<>();
        for (MeetingToneSpan span : stored) {
            if (!sameTranscript(span, context.revisionId())) {
                continue;
            }
            analysed = true;
            if ("UNSUPPORTED".equals(span.getStatus())) {
                refused++;
            } else if ("ACCEPTED".equals(span.getStatus())) {
                live.add(span);
            }
        }
        // Consulted only when no span of this revision exists. The run lookup matches both the
        // revision and TONE_PROMPT_VERSION, so runs written under another prompt version leave the
        // video NOT_ANALYZED, and a null revision always does.
        if (!analysed) {
            // Nothing stored yet is not the same as a neutral meeting: a finished run
            // with no spans still counts as analysed.
            analysed = runRepository != null && context.revisionId() != null
                    && runRepository.existsByTranscriptRevisionIdAndPromptVersion(
                            context.revisionId(), TONE_PROMPT_VERSION);
        }
        // Sorting by start fixes the order of the span DTO list, and timeline's dominant indices
        // point into this same order.
        live.sort((a, b) -> Long.compare(a.getStartMs(), b.getStartMs()));

        MeetingSpeakerDirectory directory = context.speakers();
        List<MeetingToneSpanDto> spans = live.stream().map(span -> toDto(span, directory)).toList();
        long durationMs = context.durationMs();
        int bucketCount = clampBuckets(requestedBuckets);

        // NEUTRAL covers an analysed revision whose spans were all refused or never reported;
        // READY needs at least one accepted span.
        String status = !analysed ? "NOT_ANALYZED" : (spans.isEmpty() ? "NEUTRAL" : "READY");
        Shares shares = shares(live, context);
        return Optional.of(new MeetingToneResponse(
                context.videoId(), context.recordingId(), context.pageId(), status, mood(shares),
                durationMs, context.revisionId(),
                round(shares.emotionality()), round(shares.netTone()), round(shares.coloredShare()),
                round(shares.positiveShare()), round(shares.negativeShare()), refused, spans,
                timeline(live, durationMs, bucketCount)));
    }

    /**
     * Tone shares over the transcript lines the spans cover.
     *
     * @param emotionality the lines covered by each span, weighted by its strength, per
     *                     transcript line
     * @param netTone      positive weight minus negative weight over their sum, -1..1
     * @param coloredShare share of lines covered by any span, each line counted once
     */
    record Shares(double emotionality, double netTone, double coloredShare,
                  double positiveShare, double negativeShare) {
    }

    /**
     * Example: 100 lines and one NEGATIVE span of strength 2 covering 3 lines give outWeight 6,
     * emotionality 0.06, netTone -1, coloredShare 0.03 and negativeShare 0.03.
     */
    Shares shares(List<MeetingToneSpan> spans, Context context) {
        // The line count is the denominator of every share; with no lines or no spans all shares
        // are zero, which mood reads as CALM.
        int parts = context.transcriptLines().size();
        if (parts == 0 || spans.isEmpty()) {
            return new Shares(0d, 0d, 0d, 0d, 0d);
        }
        Set<Integer> in = new LinkedHashSet<>();
        Set<Integer> out = new LinkedHashSet<>();
        // Weight by the span's strength: a faint trace and an open argument should not
        // count the same.
        double inWeight = 0;
        double outWeight = 0;
        for (MeetingToneSpan span : spans) {
            // Any tone other than POSITIVE is counted on the negative side, here and in timeline.
            boolean positive = "POSITIVE".equals(span.getTone());
            // The span is rebuilt as a reader draft with no evidence so
            // MeetingToneReader.linesWithin can map its stored times back onto line indices; the
            // returned set serves both as the covered lines and as the count for the weight.
            Set<Integer> touches = MeetingToneReader.linesWithin(
                    new MeetingToneReader.ToneDraft(span.getTone(), span.getStrength(),
                            span.getStartMs(), span.getEndMs(), span.getSummary(), List.of()),
                    context.lineStartsMs(), context.lineEndsMs());
            (positive ? in : out).addAll(touches);
            // Strength scales the covered lines, so a strength-3 span over 2 lines weighs 6, as
            // much as a strength-1 span over 6 lines.
            double weight = touches.size() * span.getStrength();
            if (positive) inWeight += weight; else outWeight += weight;
        }
        // A line covered by both a positive and a negative span counts once in coloredShare but in
        // both positiveShare and negativeShare.
        Set<Integer> coloured = new LinkedHashSet<>(in);
        coloured.addAll(out);
        // The sum is zero when the spans cover no lines or have zero strength; the guard keeps
        // netTone at 0 instead of NaN.
        double tone = inWeight + outWeight;
        return new Shares(
                (inWeight + outWeight) / parts,
                tone == 0 ? 0d : (inWeight - outWeight) / tone,
                (double) coloured.size() / parts,
                (double) in.size() / parts,
                (double) out.size() / parts);
    }

    /**
     * Names the meeting rather than measures it. Emotionality is checked first, so a
     * meeting with too little colour is CALM whatever its net tone.
     */
    static String mood(Shares shares) {
        // Example: emotionality 0.04 gives CALM even at netTone 1; emotionality 0.2 with netTone
        // 0.5 gives POSITIVE, with -0.5 NEGATIVE, with 0.3 exactly MIXED, since both comparisons
        // are strict.
        if (shares.emotionality() < CALM_BELOW) {
            return "CALM";
        }
        if (shares.netTone() > DECIDED_ABOVE) {
            return "POSITIVE";
        }
        if (shares.netTone() < -DECIDED_ABOVE) {
            return "NEGATIVE";
        }
        return "MIXED";
    }

    /**
     * Draws the atmosphere as two independent intensity series, one positive and one
     * negative, plus the index of the strongest span in each bucket.
     *
     * <p>Intensity is the STRONGEST span covering the bucket, not a sum.
     */
    static MeetingToneTimelineDto timeline(List<MeetingToneSpan> spans, long durationMs, int buckets) {
        // Example: 96000 ms in 48 buckets gives 2000 ms per bucket, so bucket 3 spans 6000 to 8000
        // ms. With zero or negative duration every bucket is empty at 0 ms wide, and any span with
        // a non-negative start is skipped, so all intensities are 0 and all dominant indices -1.
        double bucketMs = durationMs <= 0 ? 0d : (double) durationMs / buckets;
        List<Double> positive = new ArrayList<>(buckets);
        List<Double> negative = new ArrayList<>(buckets);
        List<Integer> dominant = new ArrayList<>(buckets);
        for (int b = 0; b < buckets; b++) {
            double lo = b * bucketMs;
            double hi = lo + bucketMs;
            double p = 0;
            double n = 0;
            double strongest = 0;
            int index = -1;
            for (int i = 0; i < spans.size(); i++) {
                MeetingToneSpan span = spans.get(i);
                // Overlap is half-open: a span ending exactly at a bucket's start or starting
                // exactly at its end does not touch it, so a span from 7000 to 8000 ms falls in
                // bucket 3 only.
                if (span.getStartMs() >= hi || span.getEndMs() <= lo) {
                    continue;
                }
                double s = span.getStrength();
                if ("POSITIVE".equals(span.getTone())) {
                    p = Math.max(p, s);
                } else {
                    n = Math.max(n, s);
                }
                // The strict comparison keeps the earliest of equally strong spans; index refers
                // to the position in the list passed in and stays -1 when no span with positive
                // strength covers the bucket.
                if (s > strongest) {
                    strongest = s;
                    index = i;
                }
            }
            positive.add(round(p));
            negative.add(round(n));
            dominant.add(index);
        }
        return new MeetingToneTimelineDto(bucketMs, buckets,
                List.copyOf(positive), List.copyOf(negative), List.copyOf(dominant));
    }

    /**
     * Example: null gives 48, 5 is raised to 12, 1000 is lowered to 240, and 100 is kept.
     */
    static int clampBuckets(Integer requested) {
        if (requested == null) {
            return DEFAULT_BUCKETS;
        }
        return Math.max(MIN_BUCKETS, Math.min(MAX_BUCKETS, requested));
    }

    /** Whether the span was stored against the given transcript revision. */
    private static boolean sameTranscript(MeetingToneSpan span, UUID revisionId) {
        // Two null revision ids count as the same transcript; a span with a revision id never
        // matches a context without one, and the reverse.
        if (span.getTranscriptRevisionId() != null && revisionId != null) {
            return span.getTranscriptRevisionId().equals(revisionId);
        }
        return span.getTranscriptRevisionId() == null && revisionId == null;
    }

    /**
     * Reads the evidence JSON written by evidenceJson or adoptedEvidenceJson; an entry without
     * times inherits the span's own start and end.
     */
    private MeetingToneSpanDto toDto(MeetingToneSpan span, MeetingSpeakerDirectory directory) {
        List<MeetingToneEvidenceDto> evidence = new ArrayList<>();
        try {
            // A span without evidence, such as a refusal, yields an empty evidence list.
            String json = span.getEvidenceJson() != null ? span.getEvidenceJson() : "[]";
            JsonNode array = mapper.readTree(json);
            for (JsonNode node : array) {
                // A blank segment id becomes null; a malformed one makes UUID.fromString throw,
                // which ends the loop and keeps only the entries read before it.
                String segmentId = node.path("segmentId").asText("");
                evidence.add(new MeetingToneEvidenceDto(
                        node.path("quote").asText(""),
                        node.path("startMs").asLong(span.getStartMs()),
                        node.path("endMs").asLong(span.getEndMs()),
                        segmentId.isBlank() ? null : UUID.fromString(segmentId)));
            }
        } catch (Exception e) {
            // On any read failure the span is still returned, with whatever evidence was collected
            // before the error.
            log.warn("Could not read tone evidence. spanId={}", span.getId());
        }
        // The speaker key and display name come from the directory built from the transcript's
        // per-line speakers.
        MeetingSpeakerDirectory.Reference speaker = directory.resolve(span.getSpeakerKey());
        return new MeetingToneSpanDto(span.getId(), span.getTone(), span.getStrength(),
                span.getStartMs(), span.getEndMs(), span.getSummary(),
                speaker.speakerKey(), speaker.speakerName(), List.copyOf(evidence));
    }

    // ------------------------------------------------------------------ build
    /**
     * Reads the tone of the current transcript with the model and stores the result.
     * Returns the number of accepted spans, or empty when the feature is off, there is
     * no transcript, or the model call failed.
     */
    public Optional<Integer> build(UUID videoId, UUID ownerId) {
        // A disabled feature or null id returns empty before any lookup; a transcript with no
        // lines also returns empty without calling the model.
        if (!toneEnabled || videoId == null) {
            return Optional.empty();
        }
        Context context = contextFor(videoId).orElse(null);
        if (context == null || context.transcriptLines().isEmpty()) {
            return Optional.empty();
        }
        // The model gives no times; they come from the lines it cites.
        JsonNode raw = askForTone(context, ownerId).orElse(null);
        if (raw == null) {
            // A failed call is not an empty reading. Storing "no emotion found" here
            // would supersede the previous reading.
            return Optional.empty();
        }
        // The reader gets the lines together with their start and end times, so accepted drafts
        // carry times taken from the lines they cite rather than from the model.
        MeetingToneReader.Result result = MeetingToneReader.read(
                raw, context.transcriptLines(), context.lineStartsMs(), context.lineEndsMs());
        // record is called on this instance, so a Spring proxy does not intercept it; the template
        // puts superseding, the run and the new rows into one transaction.
        if (transactionManager == null) {
            record(context, result);
        } else {
            new TransactionTemplate(transactionManager).executeWithoutResult(status -> record(context, result));
        }
        log.info("Read meeting tone. videoId={} kept={} refused={} lines={} revisionId={}",
                context.videoId(), result.accepted().size(), result.rejected().size(),
                context.transcriptLines().size(), context.revisionId());
        // Counts accepted spans only; refusals are stored but not included in the returned number.
        return Optional.of(result.accepted().size());
    }

    /** A tone reading computed without being stored. */
    public record ToneReading(String mood,
                              double emotionality,
                              double netTone,
                              double coloredShare,
                              double positiveShare,
                              double negativeShare,
                              int refusedSpans,
                              List<MeetingToneSpanDto> spans,
                              MeetingToneTimelineDto timeline) {}

    /**
     * Reads the tone of a meeting WITHOUT storing it. The model call is billed to
     * {@code billedTo}.
     */
    @Transactional(readOnly = true)
    public Optional<ToneReading> readWithoutStoring(UUID videoId, UUID billedTo, Integer requestedBuckets) {
        // Gated like build: disabled feature, null id, unknown video or empty transcript give
        // empty, and the model call is billed to the given id instead of an owner.
        if (!toneEnabled || videoId == null) {
            return Optional.empty();
        }
        Context context = contextFor(videoId).orElse(null);
        if (context == null || context.transcriptLines().isEmpty()) {
            return Optional.empty();
        }
        JsonNode raw = askForTone(context, billedTo).orElse(null);
        if (raw == null) {
            // Same rule as build(): no response is not the same as a neutral meeting.
            return Optional.empty();
        }
        MeetingToneReader.Result result = MeetingToneReader.read(
                raw, context.transcriptLines(), context.lineStartsMs(), context.lineEndsMs());

        // Held as unsaved entities so shares and timeline can be computed the same way
        // as for stored spans. Nothing below persists them.
        List<MeetingToneSpan> spans = new ArrayList<>();
        // Each accepted draft is copied with the same rules record uses, but without an id, run,
        // revision or fingerprint, since the entity is never saved.
        for (MeetingToneReader.ToneDraft draft : result.accepted()) {
            MeetingToneSpan span = new MeetingToneSpan();
            span.setTone(draft.tone());
            span.setStrength(draft.strength());
            span.setStartMs(draft.startMs());
            span.setEndMs(draft.endMs());
            span.setSummary(trim(draft.summary(), 500));
            // Takes the speaker of the first cited line, the same rule record applies to stored
            // spans.
            span.setSpeakerKey(context.speakerAt(draft.evidence().get(0).index()));
            span.setEvidenceJson(evidenceJson(context, draft));
            span.setStatus("ACCEPTED");
            spans.add(span);
        }
        // Sorting keeps timeline's dominant indices aligned with the DTO list returned alongside
        // it.
        spans.sort((a, b) -> Long.compare(a.getStartMs(), b.getStartMs()));

        Shares shares = shares(spans, context);
        log.info("Read the tone of a borrowed meeting without storing it. videoId={} kept={} refused={}",
                context.videoId(), spans.size(), result.rejected().size());
        return Optional.of(new ToneReading(
                mood(shares),
                round(shares.emotionality()),
                round(shares.netTone()),
                round(shares.coloredShare()),
                round(shares.positiveShare()),
                round(shares.negativeShare()),
                result.rejected().size(),
                spans.stream().map(span -> toDto(span, context.speakers())).toList(),
                timeline(spans, context.durationMs(), clampBuckets(requestedBuckets))));
    }

    /** One span of a tone reading computed by a neighbour. */
    public record AdoptedSpan(String tone, double strength, long startMs, long endMs,
                              String summary, String speakerKey,
                              List<AdoptedEvidence> evidence) {
    }

    /**
     * Carries no line index, so adoptedEvidenceJson links each quote to the line whose start is
     * nearest its own start.
     */
    public record AdoptedEvidence(String quote, long startMs, long endMs) {
    }

    // ---------------------------------------------- neighbour adoption
    /**
     * Stores a tone reading that a neighbour computed, superseding the earlier spans of
     * the video. Spans without a tone are dropped.
     */
    @Transactional
    public Optional<Integer> adopt(UUID videoId, List<AdoptedSpan> spans) {
        // Only an unknown video or null id returns empty; a null or empty span list still writes
        // an EMPTY run and supersedes the earlier spans.
        if (videoId == null) {
            return Optional.empty();
        }
        Context context = contextFor(videoId).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        // Null entries and spans with a null tone are dropped; the rest are stored with strength,
        // times and summary as sent.
        List<AdoptedSpan> accepted = spans == null ? List.of()
                : spans.stream().filter(s -> s != null && s.tone() != null).toList();
        Date now = new Date();
        // Saving a run even when nothing is kept makes toneFor treat this revision as analysed, so
        // it reports NEUTRAL instead of NOT_ANALYZED.
        MeetingAnalysisRun run = newRun(context, now, accepted.isEmpty());
        runRepository.save(run);

        // Same superseding step as record: only rows not yet superseded are touched, so earlier
        // supersession dates are kept.
        for (MeetingToneSpan previous : spanRepository.findByVideoId(context.videoId())) {
            if (previous.getSupersededAt() == null) {
                previous.setStatus("SUPERSEDED");
                previous.setSupersededAt(now);
                previous.setUpdatedAt(now);
                spanRepository.save(previous);
            }
        }
        for (AdoptedSpan span : accepted) {
            MeetingToneSpan row = newSpan(context, run, now);
            // Example: "positive" or "Positive" is stored as POSITIVE, while "negative", "mixed"
            // or any other value becomes NEGATIVE.
            String tone = "POSITIVE".equalsIgnoreCase(span.tone()) ? "POSITIVE" : "NEGATIVE";
            row.setTone(tone);
            row.setStrength(span.strength());
            row.setStartMs(span.startMs());
            row.setEndMs(span.endMs());
            row.setSummary(trim(span.summary(), 500));
            // The sender's speaker key, or else the speaker of the line nearest the start.
            row.setSpeakerKey(span.speakerKey() != null
                    ? span.speakerKey() : context.speakerAt(lineAt(context, span.startMs())));
            row.setEvidenceJson(adoptedEvidenceJson(context, span.evidence()));
            row.setStatus("ACCEPTED");
            // The fingerprint uses the normalised tone, so spans differing only in the sender's
            // tone casing match.
            row.setFingerprint(fingerprint(tone, span.startMs(), span.summary()));
            spanRepository.save(row);
        }
        log.info("Adopted a neighbour's tone reading. videoId={} kept={} revisionId={}",
                context.videoId(), accepted.size(), context.revisionId());
        return Optional.of(accepted.size());
    }

    /**
     * Mirrors the run built in record, except for the provider label, which marks the reading as
     * adopted instead of taking the configured AI provider.
     */
    private MeetingAnalysisRun newRun(Context context, Date now, boolean empty) {
        MeetingAnalysisRun run = new MeetingAnalysisRun();
        run.setId(UUID.randomUUID());
        run.setVideoId(context.videoId());
        run.setRecordingId(context.recordingId());
        run.setSourceAttachmentId(context.attachmentId());
        run.setTranscriptRevisionId(context.revisionId());
        run.setProvider("network:" + "neighbour");
        run.setModelName(config == null ? null : config.getModelFor("meeting"));
        run.setPromptVersion(TONE_PROMPT_VERSION);
        run.setStatus(empty ? "EMPTY" : "COMPLETED");
        run.setStartedAt(now);
        run.setCompletedAt(now);
        run.setCreatedAt(now);
        return run;
    }

    /**
     * Example: line starts 0, 4000 and 9000 with startMs 6000 give gaps 6000, 2000 and 3000, so
     * index 1. Ties keep the earlier line, and an empty transcript gives -1, which speakerAt and
     * segmentIdAt turn into null.
     */
    private static int lineAt(Context context, long startMs) {
        List<Long> starts = context.lineStartsMs();
        int best = -1;
        long bestGap = Long.MAX_VALUE;
        for (int i = 0; i < starts.size(); i++) {
            long gap = Math.abs(starts.get(i) - startMs);
            if (gap < bestGap) {
                bestGap = gap;
                best = i;
            }
        }
        return best;
    }

    /**
     * Writes the same entry shape as evidenceJson, so toDto reads adopted and model evidence
     * alike; a null list or null entries produce fewer or no entries.
     */
    private String adoptedEvidenceJson(Context context, List<AdoptedEvidence> evidence) {
        ArrayNode array = mapper.createArrayNode();
        if (evidence != null) {
            for (AdoptedEvidence item : evidence) {
                if (item == null) {
                    continue;
                }
                ObjectNode entry = array.addObject();
                entry.put("quote", trim(item.quote(), 2000));
                entry.put("startMs", item.startMs());
                entry.put("endMs", item.endMs());
                // Link the quote to the segment of the line nearest its start.
                UUID segmentId = context.segmentIdAt(lineAt(context, item.startMs()));
                if (segmentId != null) {
                    entry.put("segmentId", segmentId.toString());
                }
            }
        }
        return array.toString();
    }

    /**
     * Persists the reading as a new run. Earlier spans of the video are superseded, and
     * every accepted span becomes a row, as does every rejected one.
     */
    @Transactional
    void record(Context context, MeetingToneReader.Result result) {
        // Run status is EMPTY whenever no span was accepted, even if refusals are stored under it;
        // toneFor still counts such a revision as analysed through its refusal rows or the run
        // itself.
        Date now = new Date();
        MeetingAnalysisRun run = new MeetingAnalysisRun();
        run.setId(UUID.randomUUID());
        run.setVideoId(context.videoId());
        run.setRecordingId(context.recordingId());
        run.setSourceAttachmentId(context.attachmentId());
        run.setTranscriptRevisionId(context.revisionId());
        run.setProvider(config == null ? null : config.getAiProvider());
        run.setModelName(config == null ? null : config.getModelFor("meeting"));
        run.setPromptVersion(TONE_PROMPT_VERSION);
        run.setStatus(result.accepted().isEmpty() ? "EMPTY" : "COMPLETED");
        run.setStartedAt(now);
        run.setCompletedAt(now);
        run.setCreatedAt(now);
        runRepository.save(run);

        // Supersede every earlier span of this video that is still current.
        for (MeetingToneSpan previous : spanRepository.findByVideoId(context.videoId())) {
            if (previous.getSupersededAt() == null) {
                previous.setStatus("SUPERSEDED");
                previous.setSupersededAt(now);
                previous.setUpdatedAt(now);
                spanRepository.save(previous);
            }
        }

        // Every accepted draft becomes an ACCEPTED row linked to the new run and the current
        // revision, which toneFor later filters on.
        for (MeetingToneReader.ToneDraft draft : result.accepted()) {
            MeetingToneSpan span = newSpan(context, run, now);
            span.setTone(draft.tone());
            span.setStrength(draft.strength());
            span.setStartMs(draft.startMs());
            span.setEndMs(draft.endMs());
            span.setSummary(trim(draft.summary(), 500));
            // The speaker of the first cited line.
            span.setSpeakerKey(context.speakerAt(draft.evidence().get(0).index()));
            span.setEvidenceJson(evidenceJson(context, draft));
            span.setStatus("ACCEPTED");
            span.setFingerprint(fingerprint(draft.tone(), draft.startMs(), draft.summary()));
            spanRepository.save(span);
        }

        // A refusal is stored without times, strength or evidence.
        for (MeetingToneReader.Rejected rejected : result.rejected()) {
            // Refused rows carry the run and revision so toneFor can count them; zero strength and
            // times keep them out of any share or bucket.
            MeetingToneSpan span = newSpan(context, run, now);
            span.setTone("POSITIVE".equals(rejected.tone()) ? "POSITIVE" : "NEGATIVE");
            span.setStrength(0d);
            span.setStartMs(0);
            span.setEndMs(0);
            span.setSummary(trim(rejected.summary(), 500));
            span.setStatus("UNSUPPORTED");
            span.setRejectionReason(rejected.reason());
            // Because the start is fixed at 0, two refusals with the same tone and summary get the
            // same fingerprint.
            span.setFingerprint(fingerprint(rejected.tone(), 0, rejected.summary()));
            spanRepository.save(span);
        }
    }

    /**
     * Sets the fields every stored row shares; the revision id written here is what sameTranscript
     * compares on read.
     */
    private MeetingToneSpan newSpan(Context context, MeetingAnalysisRun run, Date now) {
        MeetingToneSpan span = new MeetingToneSpan();
        span.setId(UUID.randomUUID());
        span.setVideoId(context.videoId());
        span.setRecordingId(context.recordingId());
        span.setAnalysisRunId(run.getId());
        span.setTranscriptRevisionId(context.revisionId());
        span.setPromptVersion(TONE_PROMPT_VERSION);
        span.setCreatedAt(now);
        span.setUpdatedAt(now);
        return span;
    }

    /**
     * One entry per cited line: quote truncated to 2000 characters, the times the reader assigned,
     * and the segment id of the cited line index when it lies inside the transcript.
     */
    private String evidenceJson(Context context, MeetingToneReader.ToneDraft draft) {
        ArrayNode array = mapper.createArrayNode();
        for (MeetingToneReader.ToneEvidence evidence : draft.evidence()) {
            ObjectNode node = array.addObject();
            node.put("quote", trim(evidence.quote(), 2000));
            node.put("startMs", evidence.startMs());
            node.put("endMs", evidence.endMs());
            UUID segmentId = context.segmentIdAt(evidence.index());
            if (segmentId != null) {
                node.put("segmentId", segmentId.toString());
            }
        }
        return array.toString();
    }

    // ------------------------------------------------------------ model
    /**
     * Asks the meeting model for the tone spans of the transcript. Returns the
     * {@code spans} node, or empty when no model is configured or the call failed.
     */
    private Optional<JsonNode> askForTone(Context context, UUID billedTo) {
        // Without config or a key resolver no model can be addressed, and the empty result makes
        // build and readWithoutStoring stop without storing anything.
        if (config == null || openAiKeyResolver == null) {
            return Optional.empty();
        }
        // Empty when MeetingAiTarget.of resolves no endpoint, model and key for the billed id.
        MeetingAiTarget.Target target = MeetingAiTarget.of(meetingAiTarget, config, openAiKeyResolver, billedTo).orElse(null);
        if (target == null) {
            return Optional.empty();
        }
        try {
            ObjectNode req = mapper.createObjectNode();
            req.put("model", target.model());
            // Temperature 0.0 is set through ModelParams, which is given the model name along with
            // the request.
            ModelParams.temperature(req, target.model(), 0.0);
            ArrayNode messages = req.putArray("messages");
            messages.addObject().put("role", "system").put("content", systemPrompt());
            messages.addObject().put("role", "user")
                    .put("content", "TRANSCRIPT:\n" + context.renderedTranscript(maxTranscriptChars));
            // Asks for strict json_schema output using schemaJson; ResponseFormatDialect.adapt
            // then receives the request and the target URL before it is sent.
            ObjectNode responseFormat = req.putObject("response_format");
            responseFormat.put("type", "json_schema");
            ObjectNode jsonSchema = responseFormat.putObject("json_schema");
            jsonSchema.put("name", "meeting_tone");
            jsonSchema.put("strict", true);
            jsonSchema.set("schema", schemaJson());
            ResponseFormatDialect.adapt(req, target.url());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(target.apiKey());
            // MeetingAiSpend.chat is given the video id and model, and the supplied lambda
            // performs the POST and returns the raw response body.
            String responseBody = MeetingAiSpend.chat(meetingAiSpend, context.videoId(),
                    target.model(),
                    () -> restTemplate.postForObject(
                            target.url(), new HttpEntity<>(req.toString(), headers), String.class));
            String content = chatContent(responseBody);
            if (content == null || content.isBlank()) {
                return Optional.empty();
            }
            // Only the spans node is returned; the reader works on that array alone.
            return Optional.of(mapper.readTree(content).path("spans"));
        } catch (Exception e) {
            // Any failure, whether HTTP, parsing or in the target, is logged with its exception
            // class only and turned into empty, which callers treat as no reading rather than a
            // neutral one.
            log.warn("Could not read the tone of this meeting. videoId={} errorType={}",
                    context.videoId(), e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * The prompt and schemaJson both omit times: the model must cite line indices and exact
     * quotes, and the reader derives times from those lines.
     */
    static String systemPrompt() {
        return """
                You are reading one meeting transcript to find the moments that carried emotion. Do not summarise the meeting, do not list its topics, and do not judge whether it went well.
                Neutral is the default and the correct answer for most of any working conversation. People reporting status, asking questions, agreeing and moving on are neutral. Return an empty list when nothing stood out; that is a normal and expected result, not a failure.
                NEGATIVE means tension between the people in the room: irritation, reproach, blame, sarcasm, an accusation, somebody being talked over, an argument that got personal, or open frustration aimed at a colleague.
                NEGATIVE does NOT mean that the subject is unpleasant. «Это не работает», «упало на проде», «мы не успеваем», «надо переделать», «баг критичный» are neutral: a room calmly dealing with a problem is a working meeting, not a quarrel. Bad news delivered evenly is neutral. If you cannot tell a difficult topic from a difficult atmosphere, choose neutral.
                POSITIVE means warmth that was actually expressed: relief, thanks that mean something, praise for a person, shared laughter, visible enthusiasm about a result.
                POSITIVE does NOT mean politeness. «Спасибо», «хорошо», «отлично», «ок», greetings and goodbyes are the connective tissue of every meeting and are neutral.
                Report at most a handful of moments for a whole meeting. If you are marking more than a tenth of the lines, you are marking ordinary conversation.
                For each moment give: tone (POSITIVE or NEGATIVE); strength, where 3 is an open argument or real delight, 2 is clearly felt, 1 is a trace; a one-phrase summary in the language of the transcript saying what was good or bad; and the transcript lines that show it.
                Transcript lines are numbered [0], [1], ... For every moment cite at least one line number and copy the words from that line exactly as they appear, including their casing and their mistakes. Do not paraphrase, do not repair the transcript, and do not merge two lines into one quote. A moment you cannot quote is a moment you must not report.
                Do not give times; the times come from the lines you cite.
                Return only JSON, with no markdown, commentary, reasoning or <think> blocks.""";
    }

    /**
     * Mirrors the prompt: each span must have a tone from the two allowed values, an integer
     * strength from 1 to 3, a summary and evidence entries of line index and quote, with every
     * property required and no extra ones.
     */
    private ObjectNode schemaJson() {
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        ObjectNode properties = schema.putObject("properties");
        ObjectNode spans = properties.putObject("spans");
        spans.put("type", "array");
        ObjectNode item = spans.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode itemProps = item.putObject("properties");
        ObjectNode tone = itemProps.putObject("tone");
        tone.put("type", "string");
        tone.putArray("enum").add("POSITIVE").add("NEGATIVE");
        ObjectNode strength = itemProps.putObject("strength");
        strength.put("type", "integer");
        strength.put("minimum", 1);
        strength.put("maximum", 3);
        itemProps.putObject("summary").put("type", "string");
        ObjectNode evidence = itemProps.putObject("evidence");
        evidence.put("type", "array");
        ObjectNode evidenceItem = evidence.putObject("items");
        evidenceItem.put("type", "object");
        evidenceItem.put("additionalProperties", false);
        ObjectNode evidenceProps = evidenceItem.putObject("properties");
        evidenceProps.putObject("index").put("type", "integer");
        evidenceProps.putObject("quote").put("type", "string");
        evidenceItem.putArray("required").add("index").add("quote");
        item.putArray("required").add("tone").add("strength").add("summary").add("evidence");
        schema.putArray("required").add("spans");
        return schema;
    }

    /**
     * Follows the chat-completions shape choices[0].message.content; a missing path gives an empty
     * string, which askForTone treats like a null or blank body.
     */
    private String chatContent(String responseBody) throws Exception {
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }
        JsonNode root = mapper.readTree(responseBody);
        return root.path("choices").path(0).path("message").path("content").asText("");
    }

    // --------------------------------------------------------- context
    record Context(UUID videoId,
                   UUID recordingId,
                   UUID pageId,
                   UUID attachmentId,
                   UUID revisionId,
                   long durationMs,
                   List<String> transcriptLines,
                   List<Long> lineStartsMs,
                   List<Long> lineEndsMs,
                   List<UUID> lineSegmentIds,
                   List<String> lineSpeakers,
                   List<String> lineSpeakerNames) {

        /**
         * Out-of-range indices, including the -1 from lineAt, give null so no segment id is
         * written.
         */
        UUID segmentIdAt(int index) {
            return index >= 0 && index < lineSegmentIds.size() ? lineSegmentIds.get(index) : null;
        }

        /**
         * Built from the parallel speaker key and name lists, index by index.
         */
        MeetingSpeakerDirectory speakers() {
            return MeetingSpeakerDirectory.ofPairs(lineSpeakers, lineSpeakerNames);
        }

        /** The speaker key of the line at this index, or null outside the transcript. */
        String speakerAt(int index) {
            // Index -1, returned by lineAt on an empty transcript, falls outside and yields null.
            return index >= 0 && index < lineSpeakers.size() ? lineSpeakers.get(index) : null;
        }

        /** The transcript the model reads; bounded so a long meeting does not overrun the prompt. */
        String renderedTranscript(int maxChars) {
            List<String> rendered = new ArrayList<>(transcriptLines.size());
            int total = 0;
            for (int i = 0; i < transcriptLines.size(); i++) {
                String line = "[" + i + "] " + transcriptLines.get(i) + "\n";
                rendered.add(line);
                total += line.length();
            }
            // A transcript within budget, or an empty one, is sent whole.
            if (total <= maxChars || rendered.isEmpty()) {
                return String.join("", rendered);
            }
            // Keep whole lines from the head and the tail, each within half the budget,
            // and mark the cut between them.
            StringBuilder out = new StringBuilder();
            // The marker line is added on top of both halves, so the result can exceed maxChars by
            // its length.
            int budget = maxChars / 2;
            int head = 0;
            int used = 0;
            while (head < rendered.size() && used + rendered.get(head).length() <= budget) {
                used += rendered.get(head).length();
                out.append(rendered.get(head++));
            }
            out.append("[...]\n");
            int tail = rendered.size();
            used = 0;
            // Stopping at head keeps the tail from repeating lines already in the head.
            while (tail > head && used + rendered.get(tail - 1).length() <= budget) {
                used += rendered.get(--tail).length();
            }
            for (int i = tail; i < rendered.size(); i++) {
                out.append(rendered.get(i));
            }
            return out.toString();
        }
    }

    /**
     * Resolves a video or attachment id to the lines of its active transcript revision.
     */
    Optional<Context> contextFor(UUID key) {
        // The key is tried as a video id first, then as a source attachment id; an unknown key
        // gives empty, while a video without attachment, recording or active revision still gives
        // a context with no lines.
        VideoAsset video = videoAssetRepository.findById(key)
                .or(() -> videoAssetRepository.findTopBySourceAttachmentId(key))
                .orElse(null);
        if (video == null) {
            return Optional.empty();
        }
        UUID attachmentId = video.getSourceAttachmentId();
        LiveKitRecording recording = attachmentId == null ? null
                : recordingRepository.findBySourceAttachmentId(attachmentId).orElse(null);
        Optional<TranscriptRevision> revision = attachmentId == null ? Optional.empty()
                : revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
        // Segments come in ordinal order, and the position in every list built below is the line
        // index used by the prompt, evidence and speaker lookups.
        List<TranscriptSegment> segments = revision
                .map(r -> segmentRepository.findByRevisionIdOrderByOrdinalAsc(r.getId()))
                .orElse(List.of());

        List<String> lines = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        List<UUID> segmentIds = new ArrayList<>();
        List<String> speakers = new ArrayList<>();
        List<String> speakerNames = new ArrayList<>();
        long durationMs = 0;
        for (TranscriptSegment segment : segments) {
            // Normalized text is preferred and raw text is the fallback; a missing speaker name
            // falls back to the speaker key.
            String text = segment.getNormalizedText() != null && !segment.getNormalizedText().isBlank()
                    ? segment.getNormalizedText() : segment.getRawText();
            String name = segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()
                    ? segment.getSpeakerName() : segment.getSpeakerKey();
            // Each line reads as timestamp, dash, optional "name: " prefix and text, and this
            // exact string is what the model quotes from.
            lines.add(MeetingDecisionChainService.timestamp(segment.getStartMs()) + " — "
                    + ((name != null && !name.isBlank()) ? name + ": " : "") + (text == null ? "" : text));
            starts.add(segment.getStartMs());
            ends.add(segment.getEndMs());
            segmentIds.add(segment.getId());
            speakers.add(segment.getSpeakerKey());
            speakerNames.add(segment.getSpeakerName());
            // Duration is the latest segment end, not the last segment's end, so out-of-order ends
            // cannot shorten it.
            durationMs = Math.max(durationMs, segment.getEndMs());
        }
        // Only when no segment gives a positive end does the recording's length in seconds supply
        // the duration.
        if (durationMs == 0 && recording != null && recording.getDurationSec() != null) {
            durationMs = recording.getDurationSec() * 1000L;
        }
        // Speaker lists go through NullTolerantList because segments may lack a speaker key or
        // name, and List.copyOf rejects null elements.
        return Optional.of(new Context(video.getId(),
                recording == null ? null : recording.getId(),
                recording == null ? null : recording.getSummaryPageId(),
                attachmentId,
                revision.map(TranscriptRevision::getId).orElse(null),
                durationMs,
                List.copyOf(lines),
                List.copyOf(starts),
                List.copyOf(ends),
                List.copyOf(segmentIds),
                NullTolerantList.copyOf(speakers),
                NullTolerantList.copyOf(speakerNames)));
    }

    /** Stable identity for "the same reading", independent of casing and whitespace. */
    static String fingerprint(String tone, long startMs, String summary) {
        // Example: tone "negative", start 12000 and summary " Blame  over Deadline " give the key
        // "NEGATIVE|12000|blame over deadline", so casing and whitespace changes keep the same
        // fingerprint.
        String normalized = (summary == null ? "" : summary.trim().toLowerCase(Locale.ROOT))
                .replaceAll("\\s+", " ");
        String key = (tone == null ? "" : tone.toUpperCase(Locale.ROOT)) + "|" + startMs + "|" + normalized;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A SHA-256 digest is 32 bytes, which formats to 64 hex characters.
            return HexFormat.of().formatHex(digest.digest(key.getBytes(StandardCharsets.UTF_8))).substring(0, 64);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    /**
     * Rounds to two decimals, halves upward: 0.0625 becomes 0.06, 0.125 becomes 0.13 and -0.125
     * becomes -0.12.
     */
    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Cuts by UTF-16 char count and keeps null as null, so a summary of 600 characters is stored
     * as its first 500.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        return value.length() <= max ? value : value.substring(0, max);
    }
}
