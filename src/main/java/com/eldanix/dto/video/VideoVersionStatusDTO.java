/*
 * Describes one video version for the client: its identity, an overall state, and optional blocks
 * for the file, upload progress, processing stage, playback URLs, previews, cover, storyboard and
 * failure, plus actions the client may offer. Every type here drops null fields from JSON, so any
 * block that is not set is left out. The nested types are plain holders; Action adds a
 * three-argument constructor that leaves method null.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of one version of a video: the active version mirrors the video's own status, a draft
 * version is built from its upload and processing tasks.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoVersionStatusDTO {

    private UUID videoId;
    private UUID versionId;
    private UUID sourceAttachmentId;
    private Long revisionNumber;
    /**
     * Boxed flags: a null one is left out of the JSON, so its absence means unset, not false.
     */
    private Boolean active;
    private Boolean cancelled;

    /**
     * Jackson writes enum constants by name by default, so renaming one changes the value clients
     * receive.
     */
    private State state;
    private Boolean processingAvailable;

    private FileInfo file;
    private UploadInfo upload;
    private ProcessingInfo processing;
    private PlaybackInfo playback;
    private List<PreviewInfo> previews;
    private CoverInfo cover;
    private StoryboardInfo storyboard;
    private FailureInfo failure;
    /**
     * Actions also appear inside FailureInfo; the two lists are separate fields.
     */
    private List<Action> actions;

    public enum State {
        UPLOADING,
        PROCESSING,
        READY,
        FAILED
    }

    /**
     * The stage that the processing block reports; like State, it goes out by name.
     */
    public enum ProcessingStage {
        QUEUED,
        PROXY,
        THUMBNAILS,
        STORYBOARD,
        PACKAGING
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FileInfo {
        /**
         * Extension, size, content type and original name of the uploaded file, each omitted when
         * null.
         */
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
        private ProcessingStage stage;
        private Integer percent;
        private String message;
        private Long etaSec;
    }

    /**
     * Holds several alternative URLs and readiness flags side by side; all are boxed, so any the
     * server leaves null are omitted.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PlaybackInfo {
        private String primaryUrl;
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
        /**
         * Boxed flag, omitted unless set.
         */
        private Boolean recommended;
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

    /**
     * Same content as StoryboardStatusDto, but with a boxed ready flag and mutable fields.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class StoryboardInfo {
        private Boolean ready;
        private String vttUrl;
        private String metaUrl;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FailureInfo {
        private String code;
        private String message;
        private List<Action> actions;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action {
        private String id;
        private String label;
        private String url;
        /** HTTP method of the action; null means the client's default. */
        private String method;

        /**
         * Delegates to the four-argument constructor with method null, so NON_NULL leaves method
         * out of the JSON.
         */
        public Action(String id, String label, String url) {
            this(id, label, url, null);
        }
    }
}
