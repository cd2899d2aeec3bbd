package com.eldanix.minutes;

import com.eldanix.model.VideoAsset;

import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * The interfaces the minutes flow does its work through.
 */
public final class MinutesPorts {

    /**
     * This class only groups interfaces and records and is never instantiated.
     */
    private MinutesPorts() {}

    /** What this node is able to do. */
    public interface Capabilities {

        /** Whether transcription is available. */
        boolean transcriptionAvailable();

        /** Whether analysis is available for the user. */
        boolean analysisAvailable(UUID userId);
    }

    /** One piece of speech, in seconds from the start of the recording. */
    public record Cue(double startSec, double endSec, String text) {}

    /**
     * What was heard.
     *
     * @param providerCalled whether the transcription provider was called
     */
    public record Transcript(List<Cue> cues, String lang, boolean providerCalled) {

        public Transcript {
            // Null cues become an empty list. The list is copied, so later changes by the caller
            // do not show.
            cues = cues == null ? List.of() : List.copyOf(cues);
        }

        /** The latest end time among the cues, in seconds. */
        public double lastEndSec() {
            // This starts at 0, so no cues, or only negative end times, give 0. Cues ending at 3.5
            // and 2.0 give 3.5, the largest end, not the last cue's.
            double max = 0;
            for (Cue c : cues) {
                max = Math.max(max, c.endSec());
            }
            return max;
        }

        /** The total length of the trimmed cue texts. */
        public int textLength() {
            int n = 0;
            for (Cue c : cues) {
                // A null text counts 0. Texts are trimmed, so "  hi " adds 2 and a whitespace-only
                // cue adds nothing.
                n += c.text() == null ? 0 : c.text().trim().length();
            }
            return n;
        }
    }

    /** Transcribing a recording. */
    public interface Transcriber {
        Transcript transcribe(VideoAsset video, UUID userId);
    }

    /** Analyzing a recording's transcript. */
    public interface Analyzer {
        MinutesAnalysis analyze(VideoAsset video, UUID userId, String lang);
    }

    /** Writing the result files. */
    public interface Drive {

        /** The user's own disk. */
        Target myDisk(UUID userId);

        /**
         * Saves a file next to the video.
         *
         * @return the new file's id
         */
        UUID saveNextTo(VideoAsset video, UUID userId, String name, String mime, byte[] content);

        /**
         * The folder and workspace a result file can be written to.
         */
        record Target(UUID folderId, UUID workspaceId) {}
    }

    /** Registering a recording as an upload. */
    public interface Uploads {

        /**
         * @return the new video's id and its source attachment's id
         */
        Created create(UUID userId, UUID folderId, String fileName, String mime,
                       long sizeBytes, String description);

        record Created(UUID videoId, UUID sourceAttachmentId) {}
    }

    /** The length of a recording. */
    public interface DurationProbe {

        /** The length already known for the video, or empty. */
        OptionalLong known(VideoAsset video);

        /** The length measured from the file, or empty. */
        OptionalLong measure(VideoAsset video);
    }
}
