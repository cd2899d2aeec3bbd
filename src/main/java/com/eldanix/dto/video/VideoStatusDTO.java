/*
 * Holds the JSON status payload for one video: a top-level state plus nested blocks for the file,
 * upload, processing, playback, cover, previews, storyboard, readiness, per-artifact status and
 * failure. Lombok generates accessors, equals/hashCode and no-arg and all-args constructors for
 * every class. Each class carries NON_NULL inclusion, so any field or whole block left null is
 * dropped from the serialized output rather than written as null. The only logic is in
 * ArtifactInfo, whose nine-argument constructor derives its three flags from the status and
 * outcome strings.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Compact status DTO for a video attachment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoStatusDTO {

    private UUID videoId;
    private UUID sourceAttachmentId;

    private State state;
    private String pipelineMode;
    /**
     * Boxed rather than primitive so that an unset value is null and stays out of the JSON instead
     * of appearing as false.
     */
    private Boolean processingAvailable;
    private List<String> warnings;

    private FileInfo file;
    private UploadInfo upload;
    private ProcessingInfo processing;
    private PlaybackInfo playback;
    private CoverInfo cover;
    private List<PreviewInfo> previews;
    private StoryboardInfo storyboard;
    private ReadinessInfo readiness;
    private List<ArtifactInfo> artifacts;
    private Boolean chaptersDisabled;
    private Boolean autogenDisabled;
    private List<VideoSubtitleTrackDTO> subtitles;
    private List<VideoChapterDTO> chapters;
    private FailureInfo failure;

    /**
     * Coarse lifecycle value for the whole video; the finer step while in processing is carried
     * separately by ProcessingInfo.stage.
     */
    public enum State {
        UPLOADING,
        PROCESSING,
        READY,
        FAILED
    }

    public enum ProcessingStage {
        QUEUED,
        PROXY_LQ,
        PROXY_HQ,
        TRANSCODING,
        PACKAGING,
        THUMBNAILS
    }

    /**
     * Each nested class repeats the NON_NULL setting because the top-level annotation does not
     * govern how the nested objects' own fields are written.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FileInfo {
        private String ext;
        private Long bytesTotal;
        private String contentType;
        private String originalFileName;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class UploadInfo {
        private Long bytesReceived;
        private Long startedAt;
        private Long updatedAt;
        private Integer percent;
        private Long nextOffset;
        private Long speedBps;
        private Long etaSec;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ProcessingInfo {
        /**
         * Uses the ProcessingStage enum, so Jackson writes the constant name as a string.
         */
        private ProcessingStage stage;
        private Integer percent;
        private String message;
        private Long etaSec;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PlaybackInfo {
        private String primaryUrl;
        private String proxyLowUrl;
        private Boolean proxyLowReady;
        private Double previewDurationSec;
        private String proxyUrl;
        private Boolean proxyReady;
        private String rawUrl;
        private String fallbackUrl;
        private String downloadUrl;
        private String mime;
        private Boolean supportsRange;
        private Boolean fastStart;
        private Boolean optimizedReady;
        private Boolean rawPlayable;
        private Boolean playable;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PreviewInfo {
        private UUID id;
        private Integer order;
        private String url;
        private String hoverUrl;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class StoryboardInfo {
        /**
         * Boolean like the other flags, so null (omitted) is distinct from an explicit false.
         */
        private Boolean ready;
        private String vttUrl;
        private String metaUrl;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CoverInfo {
        private UUID previewId;
        private String url;
        private String hoverUrl;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FailureInfo {
        private String code;
        private String message;
        /**
         * Actions offered alongside a failure, each a labelled target built from the Action class
         * below.
         */
        private List<Action> actions;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ReadinessInfo {
        private Boolean playbackReady;
        private Boolean pipelineComplete;
        private Integer artifactPercent;
        private String blockingReason;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ArtifactInfo {
        private String type;
        private String status;
        private String outcome;
        private Integer attempts;
        private Date nextAttemptAt;
        private String dependencyReason;
        private String errorCategory;
        private String errorMessage;
        private Date updatedAt;
        private Boolean terminal;
        private Boolean successful;
        private Boolean retryable;

        /**
         * Unlike the Lombok all-args constructor, which copies all twelve fields as given, this
         * one computes successful, terminal and retryable. Example: status "RUNNING" with outcome
         * null matches neither helper, so successful=false, terminal=false, retryable=true. Status
         * "FAILED" gives successful=false, terminal=true, retryable=false. Any status or outcome
         * not listed in the helpers, including null, ends up retryable.
         */
        public ArtifactInfo(String type, String status, String outcome, Integer attempts, Date nextAttemptAt,
                            String dependencyReason, String errorCategory, String errorMessage, Date updatedAt) {
            this.type = type;
            this.status = status;
            this.outcome = outcome;
            this.attempts = attempts;
            this.nextAttemptAt = nextAttemptAt;
            this.dependencyReason = dependencyReason;
            this.errorCategory = errorCategory;
            this.errorMessage = errorMessage;
            this.updatedAt = updatedAt;
            // derive the flags from status and outcome
            this.successful = isSuccessful(status, outcome);
            // Needs successful set first. A success always counts as terminal, so a row matching
            // both lists, such as status "READY" with outcome "TERMINAL_FAILURE", reads as
            // successful and terminal.
            this.terminal = successful || isTerminalFailure(status, outcome);
            // Retryable is simply the negation of terminal, so exactly one of the two is true on
            // every object built through this constructor.
            this.retryable = !terminal;
        }

        /**
         * A match on either argument is enough. Calling equals on the string constant keeps this
         * null-safe: a null status or outcome just fails that comparison.
         */
        private static boolean isSuccessful(String status, String outcome) {
            return "READY".equals(status)
                    || "DISABLED".equals(status)
                    || "READY".equals(outcome)
                    || "READY_WITH_WARNINGS".equals(outcome)
                    || "ALREADY_READY".equals(outcome)
                    || "NO_AUDIO".equals(outcome)
                    || "NO_SPEECH".equals(outcome)
                    || "NOT_APPLICABLE".equals(outcome)
                    || "SKIPPED_BY_POLICY".equals(outcome);
        }

        /**
         * Only checked when isSuccessful returned false. It uses the same null-safe constant-first
         * comparison and the same rule that either argument alone is enough.
         */
        private static boolean isTerminalFailure(String status, String outcome) {
            return "ERROR".equals(status)
                    || "FAILED".equals(status)
                    || "FAILED_PERMANENT".equals(status)
                    || "TERMINAL_FAILURE".equals(outcome)
                    || "PERMANENT_FAILURE".equals(outcome);
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action {
        private String id;
        private String label;
        private String url;
    }
}
