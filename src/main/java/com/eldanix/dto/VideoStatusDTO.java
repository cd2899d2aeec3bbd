/*
 * Describes a video's status as one object that Jackson turns into JSON. The root holds the
 * video's ids, overall state, pipeline mode and warnings, plus optional blocks for the file,
 * upload, processing, playback, cover, previews, storyboard and failure. Lombok generates
 * accessors, equals, hashCode, toString and both constructors for the root and for every nested
 * class. Every class uses NON_NULL inclusion, so any field or block left null is left out of the
 * JSON.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering or adding fields
 * changes its parameter list for every caller that passes them by position.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoStatusDTO {

    // domain-уровень
    public enum State { UPLOADING, PROCESSING, READY, FAILED }
    /**
     * By default Jackson writes enum constants by name, so renaming a constant changes the values
     * clients see.
     */
    public enum ProcessingStage { QUEUED, TRANSCODING, PACKAGING, THUMBNAILS }

    // корневые поля
    private UUID videoId;
    private UUID sourceAttachmentId;
    private State state;

    private String pipelineMode;
    /**
     * A Boolean rather than a boolean lets the flag stay null and be left out, while a primitive
     * would always be written as false.
     */
    private Boolean processingAvailable;
    /**
     * Only a null list is left out, and an empty list is still written as [].
     */
    private List<String> warnings;

    // суб-блоки
    private FileInfo file;
    private UploadInfo upload;
    private ProcessingInfo processing;
    private PlaybackInfo playback;
    private CoverInfo cover;
    private List<PreviewInfo> previews;
    private StoryboardInfo storyboard;
    private FailureInfo failure;

    /**
     * The NON_NULL rule is repeated on each nested class because the outer annotation covers only
     * the outer class's own properties.
     */
    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FileInfo {
        private String ext;
        private Long bytesTotal;
        private String contentType;
        private String originalFileName;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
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

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ProcessingInfo {
        private ProcessingStage stage;
        private Integer percent;
        private String message;
        private Long etaSec;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PlaybackInfo {
        private String primaryUrl;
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

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PreviewInfo {
        private UUID id;
        private Integer order;
        private String url;
        private String hoverUrl;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class StoryboardInfo {
        private Boolean ready;
        private String vttUrl;
        private String metaUrl;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CoverInfo {
        private UUID previewId;
        private String url;
        private String hoverUrl;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FailureInfo {
        private String code;
        private String message;
        private java.util.List<Action> actions;
    }

    @Data @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action {
        private String id;
        private String label;
        private String url;
    }
}
