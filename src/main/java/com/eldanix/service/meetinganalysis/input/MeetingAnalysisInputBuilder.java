package com.eldanix.service.meetinganalysis.input;

import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Turns a recording's active transcript revision into a {@link MeetingAnalysisInput} and renders transcript windows the
 * model reads. Rendering prefixes every segment with its ordinal.
 */
@Component
public class MeetingAnalysisInputBuilder {

    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;

    public MeetingAnalysisInputBuilder(TranscriptRevisionRepository revisionRepository,
                                       TranscriptSegmentRepository segmentRepository) {
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
    }

    /**
     * Builds the input from the active revision of the given source. Returns empty when no active revision exists.
     * Segments without text are left out.
     */
    public Optional<MeetingAnalysisInput> build(UUID videoId, UUID recordingId, UUID sourceAttachmentId,
                                                long durationMs, List<MeetingAnalysisParticipant> participants) {
        // If several revisions are active, the one with the highest revision number is used.
        Optional<TranscriptRevision> revision = revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId);
        if (revision.isEmpty()) {
            return Optional.empty();
        }
        // Rows come back in ordinal order. The input, the hash and every window inherit this
        // order.
        List<TranscriptSegment> rows = segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId());
        List<MeetingAnalysisSegment> segments = new ArrayList<>(rows.size());
        for (TranscriptSegment row : rows) {
            MeetingAnalysisSegment segment = toSegment(row);
            // Dropped segments leave gaps in the ordinal sequence, so ordinals are not list
            // indices.
            if (segment.hasText()) {
                segments.add(segment);
            }
        }
        String language = revision.get().getLanguage();
        return Optional.of(new MeetingAnalysisInput(videoId, recordingId, sourceAttachmentId,
                revision.get().getId(), language, durationMs,
                participants == null ? List.of() : List.copyOf(participants),
                List.copyOf(segments), inputHash(revision.get().getId(), segments)));
    }

    private static MeetingAnalysisSegment toSegment(TranscriptSegment row) {
        return new MeetingAnalysisSegment(
                row.getId(), row.getOrdinal(), row.getStartMs(), row.getEndMs(),
                row.getSpeakerKey(), row.getSpeakerName(), row.getRawText(), row.getNormalizedText(),
                row.getConfidence(), qualityFlags(row.getQualityFlags()));
    }

    /**
     * {@code TranscriptSegment.qualityFlags} is a single string; split it on commas, semicolons and whitespace.
     * Unsplit text still yields one entry.
     */
    private static List<String> qualityFlags(String stored) {
        if (stored == null || stored.isBlank()) {
            return List.of();
        }
        List<String> flags = new ArrayList<>();
        // For example, "low_conf, overlap;noise" yields [low_conf, overlap, noise]. A leading
        // delimiter produces an empty first part, which the check below skips.
        for (String part : stored.split("[,;\\s]+")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                flags.add(trimmed);
            }
        }
        return List.copyOf(flags);
    }

    /**
     * SHA-256 over the revision id followed by each segment's ordinal and analysis text, in order.
     */
    private static String inputHash(UUID revisionId, List<MeetingAnalysisSegment> segments) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null revision id is hashed as the text "null".
            digest.update(String.valueOf(revisionId).getBytes(StandardCharsets.UTF_8));
            for (MeetingAnalysisSegment segment : segments) {
                digest.update(String.valueOf(segment.ordinal()).getBytes(StandardCharsets.UTF_8));
                // The zero byte separates the ordinal from the text. Without it, ordinal 1 with
                // text "2a" would hash the same as ordinal 12 with text "a".
                digest.update((byte) 0);
                String text = segment.analysisText();
                digest.update(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
                // The newline closes each segment, so text cannot run into the next ordinal.
                digest.update((byte) '\n');
            }
            // The result is 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            // SHA-256 is required to be present on every JRE.
            return null;
        }
    }

    // ── Window rendering ──────────────────────────────────────────────────────────────────────────

    /**
     * Renders a planned window as a transcript block. Every line leads with the segment ordinal; doubtful segments are
     * marked.
     */
    public String render(TranscriptWindow window) {
        StringBuilder out = new StringBuilder();
        for (MeetingAnalysisSegment segment : window.segments()) {
            out.append('[').append(segment.ordinal()).append("] ");
            String speaker = segment.speakerName();
            if (speaker == null || speaker.isBlank()) {
                // The name falls back to the speaker key, and to "?" when both are missing.
                speaker = segment.speakerKey() == null ? "?" : segment.speakerKey();
            }
            out.append(speaker).append(": ").append(segment.analysisText());
            if (segment.isDoubtful()) {
                // The marker is added only to segments that carry quality flags.
                out.append("  ⟨расшифровка сомнительна⟩");
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** Display names by speaker key, skipping participants missing either value. */
    public static Map<String, String> namesBySpeakerKey(List<MeetingAnalysisParticipant> people) {
        Map<String, String> names = new LinkedHashMap<>();
        // A later participant with the same speaker key overwrites the earlier name. The key keeps
        // its first insertion position.
        for (MeetingAnalysisParticipant person : people) {
            if (person.speakerKey() != null && person.displayName() != null) {
                names.put(person.speakerKey(), person.displayName());
            }
        }
        return names;
    }
}
