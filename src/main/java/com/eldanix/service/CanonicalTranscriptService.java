/*
 * Turns a transcript, given either as WebVTT text or as provider segments, into a numbered
 * revision for one source attachment, with its segments and a quality report stored through three
 * repositories. Both entry points validate their input and then share createReadyRevision, which
 * saves the revision as BUILDING, stores its segments, and scores them with buildQualityReport. A
 * REJECTED report leaves the revision inactive. Any other status deactivates the current active
 * revision and activates the new one. ensureActiveRevisionFromSegments first reuses an active or
 * newest revision with identical content, and stops adding revisions once a source reaches the
 * cap. Each result is rendered back to VTT from the stored segments.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.TranscriptQualityReport;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.repository.TranscriptQualityReportRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.video.WebVttUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates transcript revisions from VTT or provider segments, normalizes them, runs a quality
 * check and publishes the result as the active revision unless it is rejected.
 */
@Slf4j
@Service
public class CanonicalTranscriptService {

    /** Terminal quality status for a draft that must never become active. */
    public static final String STATUS_REJECTED = "REJECTED";

    /** Repetition shares are judged only from this many segments on. */
    private static final int REPETITION_MIN_SEGMENTS = 20;

    /** Half or more of the segments repeating their predecessor marks the transcript as repetition. */
    private static final double REPETITION_SHARE_LIMIT = 0.5;

    /** Distinct segments must cover more than this share of all segments. */
    private static final double VARIETY_SHARE_FLOOR = 0.05;

    /** One short phrase stretched across at least this span is degradation, not dialogue. */
    private static final long SINGLE_PHRASE_MIN_SPAN_MS = 30_000L;

    /** Cap on revisions per source; reaching it is logged once per source. */
    static final int MAX_REVISIONS_PER_SOURCE = 50;

    /** A hole wider than this between consecutive segments is real signal loss, not pacing. */
    private static final long LARGE_GAP_MS = 10_000L;

    /**
     * One shared mapper, used only to serialize the small details map of a quality report.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final TranscriptQualityReportRepository qualityReportRepository;
    /**
     * Source attachments whose cap warning has already been logged, so each one warns once per
     * service instance. It is held in memory and is concurrent because the singleton service can
     * be called from several threads at once.
     */
    private final Set<UUID> revisionCapWarned = ConcurrentHashMap.newKeySet();

    public CanonicalTranscriptService(TranscriptRevisionRepository revisionRepository,
                                      TranscriptSegmentRepository segmentRepository,
                                      TranscriptQualityReportRepository qualityReportRepository) {
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.qualityReportRepository = qualityReportRepository;
    }

    /**
     * Result of every entry point: the revision used, its segments rendered as VTT, and its
     * status. A reused revision reports its stored status rather than a freshly computed one.
     */
    public record CanonicalTranscript(UUID revisionId, String vtt, String qualityStatus) {}

    /**
     * Carries the language requested from the provider and the language detected on resolved
     * audio. {@link #effective()} prefers the detected language when it is present.
     */
    public record TranscriptLanguage(String requested, String detected) {
        /**
         * Builds a language with nothing detected, so effective() falls back to the requested
         * value.
         */
        public static TranscriptLanguage requested(String requested) {
            return new TranscriptLanguage(requested, null);
        }

        /**
         * For example, detected " de " gives "de", while requested "en" with a blank detected
         * value gives "en". When both are null or blank the result is "und".
         */
        public String effective() {
            if (detected != null && !detected.isBlank()) return detected.trim();
            return requested == null || requested.isBlank() ? "und" : requested.trim();
        }
    }

    /**
     * One timed piece of text in seconds. Validation requires non-blank text, startSec of at least
     * 0, endSec strictly after startSec, and starts that never decrease from one segment to the
     * next.
     */
    public record InputSegment(double startSec,
                               double endSec,
                               String speakerKey,
                               String speakerName,
                               String text,
                               UUID sourceTrackId) {
        /**
         * Convenience form with no source track; the stored segment's sourceTrackId is then null.
         */
        public InputSegment(double startSec, double endSec, String speakerKey,
                            String speakerName, String text) {
            this(startSec, endSec, speakerKey, speakerName, text, null);
        }
    }

    /**
     * Parses the VTT, checks the cues and converts each one into an InputSegment, then follows the
     * same creation path as provider segments with source format "vtt". language must not be null,
     * because createReadyRevision calls effective() on it.
     */
    @Transactional
    public CanonicalTranscript createReadyRevisionFromVtt(UUID sourceAttachmentId,
                                                          UUID recordingId,
                                                          String vtt,
                                                          String provider,
                                                          String model,
                                                          TranscriptLanguage language) {
        if (sourceAttachmentId == null) {
            throw new IllegalArgumentException("sourceAttachmentId is required");
        }
        // Validation runs on the parsed cues, so any text that parses to no cues fails here as
        // TRANSCRIPT_EMPTY.
        List<WebVttUtils.Cue> cues = WebVttUtils.parseCues(vtt);
        validateCues(cues);
        List<InputSegment> inputSegments = new ArrayList<>(cues.size());
        for (WebVttUtils.Cue cue : cues) {
            // A speaker reported by the cue is trimmed and used as is. Otherwise splitSpeaker
            // tries to split a leading "Name: " prefix from the text.
            SpeakerText st = cue.hasSpeaker()
                    ? new SpeakerText(cue.speaker().trim(), cue.text())
                    : splitSpeaker(cue.text());
            // The single speaker string fills both speakerKey and speakerName, since VTT carries
            // no separate key.
            inputSegments.add(new InputSegment(
                    cue.startSec(), cue.endSec(), st.speaker(), st.speaker(), st.text()));
        }
        return createReadyRevision(sourceAttachmentId, recordingId, inputSegments,
                provider, model, language, "vtt");
    }

    /**
     * Persists a provider's structured transcript segments through the same normalization,
     * quality check and activation as the VTT path.
     */
    @Transactional
    public CanonicalTranscript createReadyRevisionFromSegments(UUID sourceAttachmentId,
                                                               UUID recordingId,
                                                               List<InputSegment> segments,
                                                               String provider,
                                                               String model,
                                                               TranscriptLanguage language,
                                                               String sourceFormat) {
        if (sourceAttachmentId == null) {
            throw new IllegalArgumentException("sourceAttachmentId is required");
        }
        // Rejects a null or empty list and out-of-order or badly timed segments before anything is
        // written.
        validateInputSegments(segments);
        // A blank sourceFormat is stored as "provider_segments".
        return createReadyRevision(sourceAttachmentId, recordingId, segments, provider, model,
                language, normalized(sourceFormat, "provider_segments"));
    }

    /**
     * If the current active or newest revision already contains the same content, it is returned
     * instead of creating a duplicate. Once the revision cap is reached, the active (or newest)
     * revision is returned instead of a new one.
     */
    @Transactional
    public CanonicalTranscript ensureActiveRevisionFromSegments(UUID sourceAttachmentId,
                                                                UUID recordingId,
                                                                List<InputSegment> segments,
                                                                String provider,
                                                                String model,
                                                                TranscriptLanguage language,
                                                                String sourceFormat) {
        if (sourceAttachmentId == null) {
            throw new IllegalArgumentException("sourceAttachmentId is required");
        }
        validateInputSegments(segments);
        String format = normalized(sourceFormat, "provider_segments");

        // The active revision is checked first, so when it matches it wins over a newer inactive
        // revision with the same content.
        TranscriptRevision active = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .orElse(null);
        if (active != null) {
            List<TranscriptSegment> stored = segmentRepository
                    .findByRevisionIdOrderByOrdinalAsc(active.getId());
            // A match returns the stored revision as is: nothing is written and no quality report
            // is built again.
            if (sameContent(active, stored, segments, provider, model, language, format)) {
                return new CanonicalTranscript(active.getId(), renderVtt(stored), active.getStatus());
            }
        }

        TranscriptRevision latest = revisionRepository
                .findFirstBySourceAttachmentIdOrderByRevisionDesc(sourceAttachmentId)
                .orElse(null);
        // The newest revision is compared only when it is not the active one already checked. This
        // also catches an identical earlier draft, for example a REJECTED one, and returns it
        // instead of repeating it.
        if (latest != null && (active == null || !latest.getId().equals(active.getId()))) {
            List<TranscriptSegment> stored = segmentRepository
                    .findByRevisionIdOrderByOrdinalAsc(latest.getId());
            if (sameContent(latest, stored, segments, provider, model, language, format)) {
                return new CanonicalTranscript(latest.getId(), renderVtt(stored), latest.getStatus());
            }
        }

        // Only reached when the content is new. At 50 or more stored revisions no further one is
        // created, and latest is non-null whenever any revision exists.
        if (latest != null
                && revisionRepository.countBySourceAttachmentId(sourceAttachmentId)
                >= MAX_REVISIONS_PER_SOURCE) {
            // add returns false for a source already in the set, so the warning appears only the
            // first time the cap stops that source.
            if (revisionCapWarned.add(sourceAttachmentId)) {
                log.warn("Предел ревизий расшифровки достигнут, новые не создаются. "
                        + "sourceAttachmentId={} предел={}",
                        sourceAttachmentId, MAX_REVISIONS_PER_SOURCE);
            }
            // Prefers the active revision, so callers keep the published transcript. A source with
            // no active revision gets its newest revision, which may be rejected.
            TranscriptRevision kept = active != null ? active : latest;
            return new CanonicalTranscript(kept.getId(),
                    renderVtt(segmentRepository.findByRevisionIdOrderByOrdinalAsc(kept.getId())),
                    kept.getStatus());
        }

        return createReadyRevision(sourceAttachmentId, recordingId, segments, provider, model,
                language, format);
    }

    /**
     * Applies the same normalization as createReadyRevision and toSegments, so a stored revision
     * matches exactly when a new revision built from this input would have the same metadata and
     * segments.
     */
    private static boolean sameContent(TranscriptRevision revision,
                                       List<TranscriptSegment> stored,
                                       List<InputSegment> incoming,
                                       String provider,
                                       String model,
                                       TranscriptLanguage language,
                                       String sourceFormat) {
        // Different segment counts differ outright, which also keeps the index loop below within
        // both lists.
        if (stored == null || stored.size() != incoming.size()) return false;
        // Metadata is compared only when a revision is given. Both callers pass one, so language
        // is dereferenced here and must not be null.
        if (revision != null && (
                !Objects.equals(revision.getProvider(), normalized(provider, "unknown"))
                        || !Objects.equals(revision.getModel(), normalized(model, "unknown"))
                        || !Objects.equals(revision.getSourceFormat(), sourceFormat)
                        || !Objects.equals(revision.getLanguage(), normalized(language.effective(), "und"))
                        || !Objects.equals(revision.getRequestedLanguage(),
                        normalizedOrNull(language.requested()))
                        || !Objects.equals(revision.getDetectedLanguage(),
                        normalizedOrNull(language.detected())))) {
            return false;
        }
        for (int i = 0; i < stored.size(); i++) {
            TranscriptSegment left = stored.get(i);
            InputSegment right = incoming.get(i);
            // Times are compared after the same millisecond rounding used when storing, so 1.2344
            // s and 1.2341 s both become 1234 ms and count as equal.
            if (left.getStartMs() != toMillis(right.startSec())
                    || left.getEndMs() != toMillis(right.endSec())
                    || !Objects.equals(left.getSpeakerKey(), normalizedOrNull(right.speakerKey()))
                    || !Objects.equals(left.getSpeakerName(), normalizedOrNull(right.speakerName()))
                    || !Objects.equals(left.getSourceTrackId(), right.sourceTrackId())
                    || !Objects.equals(left.getNormalizedText(), right.text().trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sourceFormat passed in is stored as given; the public callers have already applied its
     * fallback.
     */
    private CanonicalTranscript createReadyRevision(UUID sourceAttachmentId,
                                                    UUID recordingId,
                                                    List<InputSegment> inputSegments,
                                                    String provider,
                                                    String model,
                                                    TranscriptLanguage language,
                                                    String sourceFormat) {
        Instant now = Instant.now();
        TranscriptRevision revision = new TranscriptRevision();
        revision.setId(UUID.randomUUID());
        revision.setSourceAttachmentId(sourceAttachmentId);
        revision.setRecordingId(recordingId);
        // Takes the next number after the highest revision stored for this source. Two concurrent
        // calls can read the same maximum.
        revision.setRevision(revisionRepository.findMaxRevision(sourceAttachmentId) + 1);
        // The revision is saved first, inactive and BUILDING, so that segments and the report can
        // refer to its id before the outcome is known.
        revision.setStatus("BUILDING");
        revision.setActive(false);
        revision.setProvider(normalized(provider, "unknown"));
        revision.setModel(normalized(model, "unknown"));
        revision.setLanguage(normalized(language.effective(), "und"));
        revision.setRequestedLanguage(normalizedOrNull(language.requested()));
        revision.setDetectedLanguage(normalizedOrNull(language.detected()));
        revision.setSourceFormat(sourceFormat);
        revision.setCreatedAt(now);
        revision.setUpdatedAt(now);
        revisionRepository.save(revision);

        // Segments keep input order as their ordinal, and that order is the one renderVtt later
        // reads back.
        List<TranscriptSegment> segments = toSegments(revision, inputSegments, now);
        segmentRepository.saveAll(segments);

        TranscriptQualityReport report = buildQualityReport(revision.getId(), segments, now);
        qualityReportRepository.save(report);

        // A rejected draft is finished but never activated, and whatever revision was active
        // before stays active.
        if (STATUS_REJECTED.equals(report.getStatus())) {
            revision.setStatus(report.getStatus());
            revision.setActive(false);
            revision.setCompletedAt(now);
            revision.setUpdatedAt(now);
            revisionRepository.saveAndFlush(revision);
            log.warn("Забракованная расшифровка не публикуется. sourceAttachmentId={} "
                            + "revisionId={} отрезков={} флаги={}",
                    sourceAttachmentId, revision.getId(), segments.size(),
                    report.getQualityFlags());
            return new CanonicalTranscript(revision.getId(),
                    renderVtt(segments), report.getStatus());
        }

        // The old active revision is cleared before the new one is marked active, so a source
        // keeps at most one active revision when no other call interleaves.
        revisionRepository.deactivateActive(sourceAttachmentId, now);
        revision.setStatus(report.getStatus());
        revision.setActive(true);
        revision.setCompletedAt(now);
        revision.setUpdatedAt(now);
        // The flush forces the update to run inside this try, so a constraint violation surfaces
        // here and not at commit.
        try {
            revisionRepository.saveAndFlush(revision);
        } catch (org.springframework.dao.DataIntegrityViolationException conflict) {
            // Another revision of the same source became active between the de-activation
            // above and this save. Adopt the winner instead of failing the caller.
            TranscriptRevision winner = revisionRepository
                    .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                    .orElse(null);
            // With no active revision to adopt, the conflict has another cause and is rethrown
            // unchanged.
            if (winner == null) {
                throw conflict;
            }
            log.warn("Concurrent canonical revision publish; adopting the winner. "
                            + "sourceAttachmentId={} winnerRevisionId={} discardedRevisionId={}",
                    sourceAttachmentId, winner.getId(), revision.getId());
            List<TranscriptSegment> stored = segmentRepository
                    .findByRevisionIdOrderByOrdinalAsc(winner.getId());
            return new CanonicalTranscript(winner.getId(), renderVtt(stored), winner.getStatus());
        }

        return new CanonicalTranscript(revision.getId(), renderVtt(segments), report.getStatus());
    }

    /**
     * Renders the active revision's segments in ordinal order, and throws IllegalArgumentException
     * when the source has no active revision.
     */
    @Transactional(readOnly = true)
    public String renderActiveVtt(UUID sourceAttachmentId) {
        TranscriptRevision revision = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Active transcript revision not found: " + sourceAttachmentId));
        return renderVtt(segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.getId()));
    }

    /**
     * Raw and normalized text are both the trimmed input, and every segment is marked SUBSTANTIVE
     * and takes the revision's language.
     */
    private static List<TranscriptSegment> toSegments(TranscriptRevision revision,
                                                      List<InputSegment> inputSegments,
                                                      Instant now) {
        List<TranscriptSegment> segments = new ArrayList<>(inputSegments.size());
        for (int i = 0; i < inputSegments.size(); i++) {
            InputSegment input = inputSegments.get(i);
            TranscriptSegment segment = new TranscriptSegment();
            segment.setId(UUID.randomUUID());
            segment.setRevisionId(revision.getId());
            segment.setOrdinal(i);
            segment.setStartMs(toMillis(input.startSec()));
            segment.setEndMs(toMillis(input.endSec()));
            segment.setSourceTrackId(input.sourceTrackId());
            segment.setSpeakerKey(normalizedOrNull(input.speakerKey()));
            segment.setSpeakerName(normalizedOrNull(input.speakerName()));
            segment.setRawText(input.text().trim());
            segment.setNormalizedText(input.text().trim());
            segment.setLanguage(revision.getLanguage());
            segment.setSegmentKind("SUBSTANTIVE");
            segment.setCreatedAt(now);
            segments.add(segment);
        }
        return segments;
    }

    /**
     * Works in one pass over the segments in order. It sums non-whitespace characters, flags gaps
     * and immediate repeats, and collects distinct lower-cased texts, then derives the shares,
     * score and status from those counts.
     */
    private static TranscriptQualityReport buildQualityReport(UUID revisionId,
                                                              List<TranscriptSegment> segments,
                                                              Instant now) {
        Set<String> flags = new LinkedHashSet<>();
        int characters = 0;
        long previousEnd = -1L;
        String previousText = null;
        int repeated = 0;
        // Every distinct non-blank phrase seen so far, compared case-insensitively.
        Set<String> distinct = new LinkedHashSet<>();
        for (TranscriptSegment segment : segments) {
            // Counts characters with all whitespace removed, so "a b" adds 2.
            characters += segment.getNormalizedText().replaceAll("\\s+", "").length();
            // The gap is measured from the furthest end seen so far. A segment ending at 5000 ms
            // followed by one starting at 16000 ms gives 11000 > 10000 and is flagged, while
            // exactly 10000 is not.
            if (previousEnd >= 0 && segment.getStartMs() - previousEnd > LARGE_GAP_MS) {
                flags.add("TIMESTAMP_GAP");
            }
            // Case and surrounding spaces are ignored, so "Yes" followed by "yes " counts as a
            // repeat.
            String comparable = segment.getNormalizedText().trim().toLowerCase(Locale.ROOT);
            if (!comparable.isBlank()) {
                distinct.add(comparable);
                if (comparable.equals(previousText)) {
                    flags.add("REPEATED_ASR");
                    repeated++;
                }
            }
            // Updated even for blank text, so a blank segment breaks a run of repeats.
            previousText = comparable;
            // Kept as a running maximum so that a long segment overlapping later ones is not read
            // as a gap.
            previousEnd = Math.max(previousEnd, segment.getEndMs());
        }
        // Fewer than two non-whitespace characters across the whole transcript, such as a single
        // "a", is flagged as low confidence.
        if (characters < 2) flags.add("LOW_CONFIDENCE");

        // Validation ensures segments is non-empty here; the empty branches only keep the division
        // defined.
        double repeatedShare = segments.isEmpty() ? 0.0 : (double) repeated / segments.size();
        double varietyShare = segments.isEmpty() ? 1.0
                : (double) distinct.size() / segments.size();
        // Apart from one phrase stretched over a long span, repetition is judged by its shares
        // only once enough segments exist for them to mean anything.
        boolean mostlyRepetition = singlePhraseStretchedOverTheRecording(distinct.size(), segments)
                || (segments.size() >= REPETITION_MIN_SEGMENTS
                && (repeatedShare >= REPETITION_SHARE_LIMIT
                || varietyShare <= VARIETY_SHARE_FLOOR));
        if (mostlyRepetition) flags.add("MOSTLY_REPETITION");

        // Each flag costs 0.15, floored at 0. For example, TIMESTAMP_GAP plus REPEATED_ASR gives 1
        // - 0.30 = 0.70.
        double score = Math.max(0.0, 1.0 - flags.size() * 0.15);
        // With 20 segments of which 12 repeat their predecessor, repeatedShare is 0.6 and the
        // flags are REPEATED_ASR and MOSTLY_REPETITION. The score is then min(0.70, 0.40) = 0.40.
        if (mostlyRepetition) score = Math.min(score, 1.0 - repeatedShare);

        // Repetition alone decides rejection. Every other flag only downgrades the status to
        // READY_WITH_WARNINGS.
        String status = mostlyRepetition ? STATUS_REJECTED
                : (flags.isEmpty() ? "READY" : "READY_WITH_WARNINGS");
        TranscriptQualityReport report = new TranscriptQualityReport();
        report.setId(UUID.randomUUID());
        report.setRevisionId(revisionId);
        report.setStatus(status);
        report.setScore(score);
        report.setSegmentCount(segments.size());
        // Reads the last segment, which exists because every creation path rejects empty input
        // first.
        report.setDurationMs(segments.get(segments.size() - 1).getEndMs());
        report.setNonBlankCharacters(characters);
        report.setQualityFlags(String.join(",", flags));
        report.setDetailsJson(detailsJson(flags, segments.size(), characters));
        report.setCreatedAt(now);
        return report;
    }

    /**
     * True when the whole transcript is one phrase repeated over at least
     * {@link #SINGLE_PHRASE_MIN_SPAN_MS}, regardless of segment count.
     */
    private static boolean singlePhraseStretchedOverTheRecording(int distinctTexts,
                                                                 List<TranscriptSegment> segments) {
        // A single segment never counts, however long it is, and distinctTexts ignores case.
        if (distinctTexts != 1 || segments.size() < 2) return false;
        // For example, "thanks" at 0 to 2000 ms and again at 31000 to 32000 ms spans 32000 ms,
        // which reaches the 30000 ms limit.
        long span = segments.get(segments.size() - 1).getEndMs() - segments.get(0).getStartMs();
        return span >= SINGLE_PHRASE_MIN_SPAN_MS;
    }

    /**
     * Converts milliseconds back to seconds and passes speakerName, not speakerKey, as the cue
     * speaker.
     */
    private static String renderVtt(List<TranscriptSegment> segments) {
        List<WebVttUtils.Cue> cues = new ArrayList<>(segments.size());
        for (TranscriptSegment segment : segments) {
            cues.add(new WebVttUtils.Cue(segment.getStartMs() / 1000.0,
                    segment.getEndMs() / 1000.0,
                    segment.getNormalizedText(),
                    segment.getSpeakerName()));
        }
        return WebVttUtils.fromCues(cues);
    }

    /**
     * Same rules as validateInputSegments, applied to parsed cues. Equal starts are allowed, but a
     * cue starting before the previous one fails.
     */
    private static void validateCues(List<WebVttUtils.Cue> cues) {
        if (cues.isEmpty()) {
            throw new IllegalStateException("TRANSCRIPT_EMPTY: canonical transcript has no segments");
        }
        // Starts at -1 so the first cue passes the order check for any start of 0 or more.
        double previousStart = -1;
        for (WebVttUtils.Cue cue : cues) {
            if (cue.text() == null || cue.text().isBlank()
                    || cue.startSec() < 0 || cue.endSec() <= cue.startSec()
                    || cue.startSec() < previousStart) {
                throw new IllegalStateException("TRANSCRIPT_INVALID: canonical segments are invalid");
            }
            previousStart = cue.startSec();
        }
    }

    /**
     * A null segment, blank text, a negative start, a zero or negative length, or a start earlier
     * than the previous start all fail as TRANSCRIPT_INVALID.
     */
    private static void validateInputSegments(List<InputSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            throw new IllegalStateException("TRANSCRIPT_EMPTY: canonical transcript has no segments");
        }
        double previousStart = -1;
        for (InputSegment segment : segments) {
            if (segment == null || segment.text() == null || segment.text().isBlank()
                    || segment.startSec() < 0 || segment.endSec() <= segment.startSec()
                    || segment.startSec() < previousStart) {
                throw new IllegalStateException("TRANSCRIPT_INVALID: canonical segments are invalid");
            }
            previousStart = segment.startSec();
        }
    }

    /**
     * Rounds to the nearest millisecond and clamps below at 0. For example, 1.2345 s becomes 1235
     * ms and -0.0004 s becomes 0.
     */
    private static long toMillis(double seconds) {
        return Math.max(0L, Math.round(seconds * 1000.0));
    }

    /**
     * Splits a leading "Speaker: " prefix off the text, unless the prefix looks like markup
     * or contains a timestamp.
     */
    private static SpeakerText splitSpeaker(String text) {
        // Null text becomes an empty string, which has no separator and so yields no speaker.
        String s = text == null ? "" : text.trim();
        int idx = s.indexOf(": ");
        // Requires a separator that is neither at the start nor beyond position 80. ": hi" and
        // text with no ": " keep their whole text and get no speaker.
        if (idx <= 0 || idx > 80) return new SpeakerText(null, s);
        String speaker = s.substring(0, idx).trim();
        // "12:30 Host: hi" keeps its full text, because the candidate prefix "12:30 Host" contains
        // a timestamp pattern.
        if (speaker.contains("<") || speaker.contains(">") || speaker.matches(".*\\d{2}:\\d{2}.*")) {
            return new SpeakerText(null, s);
        }
        // "Host: hello" gives speaker "Host" and text "hello"; the two characters of ": " are
        // skipped.
        return new SpeakerText(speaker, s.substring(idx + 2).trim());
    }

    /**
     * Serializes the flags together with the two counts. A failure is rethrown unchecked so the
     * surrounding transaction fails.
     */
    private static String detailsJson(Set<String> flags, int segmentCount, int characters) {
        try {
            return MAPPER.writeValueAsString(Map.of(
                    "flags", flags,
                    "segmentCount", segmentCount,
                    "nonBlankCharacters", characters));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize transcript quality report", e);
        }
    }

    /**
     * Trims the value and replaces null or blank with the fallback, so " openai " and "" become
     * "openai" and the fallback.
     */
    private static String normalized(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Same trimming, but null or blank becomes null so optional columns stay empty.
     */
    private static String normalizedOrNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Speaker and text split from a cue; speaker is null when none was found.
     */
    private record SpeakerText(String speaker, String text) {}
}
