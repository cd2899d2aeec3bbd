/*
 * Takes a video upload in chunks, each described by a Content-Range header, and appends each chunk
 * to a staging file on local disk or to a staging object in S3. Each chunk must start exactly
 * where the staged data ends, so the staged size, not any stored counter, decides the resume
 * offset. When the last byte arrives, the staged data is moved into final storage, the attachment
 * version is bumped and logged, and the video is marked READY or PROCESSING with its processing
 * tasks queued. retryProcessing later resets a fully uploaded video to PROCESSING and puts its
 * tasks back to pending. Both public methods require EDIT permission on the video's parent before
 * reading or writing anything else.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.util.MediaKinds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class VideoUploadService {

    private final ExternalConfig externalConfig;
    private final ContentStorageService contentStorageService;
    private final ChangeLogService changeLogService;

    private final VideoAssetRepository videoRepo;
    private final AttachmentRepository attachmentRepo;
    private final ProcessingTaskRepository processingTaskRepo;
    private final AccessManager accessManager;

    /**
     * When false, which is the default, the early low-quality proxy task is never scheduled during
     * an upload.
     */
    @Value("${video.proxyFromUpload.enabled:false}")
    private boolean proxyFromUploadEnabled;

    /**
     * Bytes that must be received before the early proxy may be scheduled; the default is 64 MiB.
     */
    @Value("${video.proxyFromUpload.minBytes:67108864}")
    private long proxyFromUploadMinBytes;

    /**
     * expectedOffset is the current staged size, which the caller can use to resume at the right
     * byte.
     */
    public static class OffsetMismatchException extends RuntimeException {
        public final long expectedOffset;

        public OffsetMismatchException(long expectedOffset) {
            super("Upload offset mismatch. expected=" + expectedOffset);
            this.expectedOffset = expectedOffset;
        }
    }

    /**
     * appendChunk fills bytesReceived and nextOffset with the same value.
     */
    public static class UploadResult {
        public final long bytesReceived;
        public final long nextOffset;
        public final boolean completed;

        public UploadResult(long bytesReceived, long nextOffset, boolean completed) {
            this.bytesReceived = bytesReceived;
            this.nextOffset = nextOffset;
            this.completed = completed;
        }
    }

    /**
     * Flow: permission check, header checks, offset check against the staged size, append, then
     * progress update. The video row is saved only once, at the end, after any finalize step has
     * changed it.
     */
    public UploadResult appendChunk(UUID videoId, UUID userId, UUID deviceId, String contentRangeHeader, InputStream chunkStream) throws IOException {
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }

        Attachment att = attachmentRepo.findById(v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalStateException("Source attachment not found: " + v.getSourceAttachmentId()));

        // parse already ensures start >= 0 and end >= start, and these checks add the total. For
        // example, "bytes 0-999/5000" gives start 0, end 999, total 5000.
        ContentRange range = ContentRange.parse(contentRangeHeader);
        if (range.total <= 0L) {
            throw new IllegalArgumentException("Invalid Content-Range total");
        }
        if (range.endInclusive >= range.total) {
            throw new IllegalArgumentException("Content-Range end exceeds total");
        }
        // A bytesTotal of zero or less means none was given at init, so any total is accepted here
        // and recorded on completion.
        if (v.getBytesTotal() > 0L && range.total != v.getBytesTotal()) {
            throw new IllegalArgumentException("Content-Range total does not match init bytesTotal");
        }

        FileStorageType storageType = currentStorageType();
        // Both staging locations are built from this name, which is cut down to its last path
        // component.
        String safeFileName = safeAttachmentFileName(att);
        String s3StagingKey = s3UploadStagingKey(videoId, safeFileName);

        // part stays null on the S3 path; only the local path sets it and passes it to
        // finalizeUpload.
        Path part = null;

        // A missing staging object or file counts as 0 bytes, so the first chunk must start at 0.
        long expected = storageType == FileStorageType.S3
                ? contentStorageService.getFileSize(s3StagingKey, FileStorageType.S3).orElse(0L)
                : localPartSize(safeFileName);
        // For example, if 1000 bytes are staged and a chunk arrives as "bytes 0-999/5000",
        // OffsetMismatchException(1000) is thrown before anything is written.
        if (range.start != expected) {
            throw new OffsetMismatchException(expected);
        }

        // The end is inclusive, so "bytes 1000-1999/5000" expects 1000 bytes.
        long expectedLen = range.endInclusive - range.start + 1;

        long written;
        if (storageType == FileStorageType.S3) {
            written = contentStorageService.appendFileBytesToS3Object(s3StagingKey, chunkStream, expectedLen, att.getContentType());
        } else {
            part = localPartPath(safeFileName);
            written = appendToFile(part, chunkStream, expectedLen);
        }
        // Bytes already appended stay staged, so the next call's offset check sees the larger
        // size.
        if (written != expectedLen) {
            throw new IOException("Chunk length mismatch. expected=" + expectedLen + " written=" + written);
        }

        Date now = new Date();
        if (v.getUploadStartedAt() == null) {
            v.setUploadStartedAt(now);
        }
        v.setUploadUpdatedAt(now);
        // Progress is rebuilt from the staged size plus this chunk, not from the old
        // bytesReceived.
        v.setBytesReceived(expected + written);
        v.setUpdatedAt(now);

        // bytesReceived is clamped to the total, so the returned offset never passes it.
        boolean completed = v.getBytesReceived() >= range.total;
        if (completed) {
            v.setBytesReceived(range.total);
            if (v.getBytesTotal() <= 0L) {
                v.setBytesTotal(range.total);
            }
            if (storageType == FileStorageType.S3) {
                finalizeS3Upload(att, v, s3StagingKey, safeFileName, userId, deviceId);
            } else {
                finalizeUpload(att, v, part, userId, deviceId);
            }
        } else {
            // Runs only while the upload is incomplete; once complete, the finalize steps queue
            // the full tasks instead.
            maybeScheduleEarlyLqProxy(att, v, v.getBytesReceived());
        }

        videoRepo.save(v);

        return new UploadResult(v.getBytesReceived(), v.getBytesReceived(), completed);
    }

    /**
     * Counts the upload as complete only when bytesTotal is positive and fully received. A video
     * whose total was never recorded is rejected.
     */
    public void retryProcessing(UUID videoId, UUID userId, UUID deviceId) {
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }

        boolean uploaded = v.getBytesTotal() > 0L && v.getBytesReceived() >= v.getBytesTotal();
        if (!uploaded) {
            throw new IllegalStateException("Upload is not completed yet");
        }

        if (v.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY) {
            throw new IllegalStateException("Upload-only mode: processing is disabled");
        }

        Attachment att = attachmentRepo.findById(v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalStateException("Source attachment not found: " + v.getSourceAttachmentId()));

        Date now = new Date();

        // Audio-only media skips processing entirely: it becomes READY with errors cleared and no
        // tasks.
        if (MediaKinds.isAudioOnly(att.getContentType(), v.getExt())) {
            v.setState(VideoState.READY);
            v.setErrorCode(null);
            v.setErrorMessage(null);
            v.setUpdatedAt(now);
            videoRepo.save(v);
            return;
        }

        // The video is saved as PROCESSING before any task is requeued, and requeueTask swallows
        // its own failures.
        v.setState(VideoState.PROCESSING);
        v.setErrorCode(null);
        v.setErrorMessage(null);
        v.setUpdatedAt(now);
        videoRepo.save(v);

        // A null autogen flag counts as enabled; only an explicit TRUE skips preview and
        // storyboard.
        if (!Boolean.TRUE.equals(v.getAutogenDisabled())) {
            requeueTask(att.getId(), TaskTypeAtt.VIDEO_PREVIEW, now);
            requeueTask(att.getId(), TaskTypeAtt.VIDEO_STORYBOARD, now);
        }

        // Unlike ensureProcessingTask, requeueTask resets an existing task to PENDING, so finished
        // or failed tasks run again.
        requeueTask(att.getId(), TaskTypeAtt.VOD_PROXY_MP4, now);
        requeueTask(att.getId(), TaskTypeAtt.VOD_HLS_CMAF, now);

        // The early low-quality proxy task is requeued here without the enable flag, size and
        // storage checks that maybeScheduleEarlyLqProxy applies.
        try {
            requeueTask(att.getId(), TaskTypeAtt.VOD_PROXY_LQ_EARLY, now);
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches on attachment and type: an existing task is reset to PENDING with its error cleared,
     * otherwise a new PENDING task is created. Any exception is discarded.
     */
    private void requeueTask(UUID attachmentId, TaskTypeAtt type, Date now) {
        try {
            Optional<ProcessingTask> opt = processingTaskRepo.findByAttachmentIdAndType(attachmentId, type);
            if (opt.isPresent()) {
                ProcessingTask t = opt.get();
                t.setStatus(TaskStatusAtt.PENDING);
                t.setErrorMessage(null);
                t.setUpdatedAt(now);
                processingTaskRepo.save(t);
                return;
            }

            ProcessingTask t = new ProcessingTask();
            t.setId(UUID.randomUUID());
            t.setAttachmentId(attachmentId);
            t.setType(type);
            t.setStatus(TaskStatusAtt.PENDING);
            t.setCreatedAt(now);
            t.setUpdatedAt(now);
            t.setErrorMessage(null);
            processingTaskRepo.save(t);
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules the task only when the feature is enabled, the pipeline mode is FULL, enough bytes
     * have arrived (a negative minimum acts as 0) and storage is LOCAL. Because
     * ensureProcessingTask creates a task once, later chunks add no duplicates. Errors, including
     * an unknown storage-type name, are discarded.
     */
    private void maybeScheduleEarlyLqProxy(Attachment att, VideoAsset v, long bytesReceived) {
        try {
            if (!proxyFromUploadEnabled) return;
            if (v.getPipelineMode() != VideoPipelineMode.FULL) return;
            if (bytesReceived < Math.max(0L, proxyFromUploadMinBytes)) return;
            String storageTypeRaw = contentStorageService.saveFileStorageType();
            FileStorageType storageType = FileStorageType.valueOf(storageTypeRaw.toUpperCase());
            if (storageType != FileStorageType.LOCAL) {
                return;
            }
            ensureProcessingTask(att.getId(), TaskTypeAtt.VOD_PROXY_LQ_EARLY);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the storage type again instead of using the caller's value. It changes v but does not
     * save it; appendChunk saves it afterwards.
     */
    private void finalizeUpload(Attachment att, VideoAsset v, Path part, UUID userId, UUID deviceId) throws IOException {
        Date now = new Date();

        FileStorageType storageType = currentStorageType();

        if (storageType == FileStorageType.S3) {
            // The object is named by the bare file name, and the local part file is deleted once
            // the upload returns.
            contentStorageService.uploadLocalFileToS3(part, Paths.get(att.getFileName()).getFileName().toString(), att.getContentType());
            Files.deleteIfExists(part);
            att.setStorageType(FileStorageType.S3);
            att.setStoragePath(contentStorageService.getS3Bucket());
        } else {
            Path baseDir = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
            Files.createDirectories(baseDir);
            // Resolves the bare file name inside the storage directory; the startsWith check
            // rejects any result outside it.
            Path dst = baseDir.resolve(Paths.get(att.getFileName()).getFileName().toString()).normalize();
            if (!dst.startsWith(baseDir)) {
                throw new SecurityException("Path traversal blocked");
            }
            // Any existing file with the same name is overwritten.
            Files.move(part, dst, StandardCopyOption.REPLACE_EXISTING);
            att.setStorageType(FileStorageType.LOCAL);
            att.setStoragePath(baseDir.toString());
        }

        att.setUpdatedAt(now);
        // A null version counts as 0, so the first finalize sets it to 1.
        att.setVersion((att.getVersion() == null ? 0L : att.getVersion()) + 1);
        attachmentRepo.save(att);

        if (changeLogService != null) {
            changeLogService.logChange(att, userId, deviceId, "UPDATE", att.getVersion());
        }

        applyPipelineStateAfterUpload(att, v);
        v.setUpdatedAt(now);
   }

   /**
    * Turns the staging object into the final object named safeFileName, then runs the same
    * metadata steps as the local path.
    */
   private void finalizeS3Upload(Attachment att, VideoAsset v, String stagingKey, String safeFileName, UUID userId, UUID deviceId) throws IOException {
       contentStorageService.completeS3StagedUpload(stagingKey, safeFileName);

       att.setStorageType(FileStorageType.S3);
       att.setStoragePath(contentStorageService.getS3Bucket());

       finalizeCompletedUploadMetadata(att, v, userId, deviceId);
   }

   /**
    * Bumps the version, saves the attachment, logs an UPDATE with the new version, and sets the
    * pipeline state. It does not save v.
    */
   private void finalizeCompletedUploadMetadata(Attachment att, VideoAsset v, UUID userId, UUID deviceId) {
       Date now = new Date();
       att.setUpdatedAt(now);
       att.setVersion((att.getVersion() == null ? 0L : att.getVersion()) + 1);
       attachmentRepo.save(att);

       if (changeLogService != null) {
           changeLogService.logChange(att, userId, deviceId, "UPDATE", att.getVersion());
       }

       applyPipelineStateAfterUpload(att, v);
       v.setUpdatedAt(now);
   }

    /**
     * Sets only the state and tasks: upload-only or audio-only media becomes READY with no tasks;
     * everything else becomes PROCESSING with the MP4 proxy and HLS tasks, plus preview and
     * storyboard unless autogen is disabled.
     */
    private void applyPipelineStateAfterUpload(Attachment att, VideoAsset v) {
        boolean audioOnly = MediaKinds.isAudioOnly(att.getContentType(), v.getExt());
        if (v.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY || audioOnly) {
            v.setState(VideoState.READY);
            return;
        }

        v.setState(VideoState.PROCESSING);

        ensureAutogenProcessingTasksIfEnabled(att.getId(), v);

        ensureProcessingTask(att.getId(), TaskTypeAtt.VOD_PROXY_MP4);
        ensureProcessingTask(att.getId(), TaskTypeAtt.VOD_HLS_CMAF);
    }

    private void ensureAutogenProcessingTasksIfEnabled(UUID attachmentId, VideoAsset video) {
        if (Boolean.TRUE.equals(video.getAutogenDisabled())) {
            return;
        }

        ensureProcessingTask(attachmentId, TaskTypeAtt.VIDEO_PREVIEW);
        ensureProcessingTask(attachmentId, TaskTypeAtt.VIDEO_STORYBOARD);
    }

    /**
     * Creates a task only when none exists for this attachment and type; an existing task keeps
     * its status. Exceptions propagate to the caller.
     */
    private void ensureProcessingTask(UUID attachmentId, TaskTypeAtt type) {
        Optional<ProcessingTask> existing = processingTaskRepo.findByAttachmentIdAndType(attachmentId, type);
        if (existing.isPresent()) {
            return;
        }

        Date now = new Date();
        ProcessingTask t = new ProcessingTask();
        t.setId(UUID.randomUUID());
        t.setAttachmentId(attachmentId);
        t.setType(type);
        t.setStatus(TaskStatusAtt.PENDING);
        t.setCreatedAt(now);
        t.setUpdatedAt(now);
        t.setErrorMessage(null);
        processingTaskRepo.save(t);
    }

    /**
     * Reads at most maxBytes and stops early at end of stream; stream bytes past maxBytes are left
     * unread. For maxBytes 20000 the reads are 8192, 8192 and 3616 bytes. The int cast cannot
     * overflow because the value is capped at the buffer length.
     */
    private static long appendToFile(Path part, InputStream in, long maxBytes) throws IOException {
        try (OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            byte[] buf = new byte[8 * 1024];
            long total = 0L;
            while (total < maxBytes) {
                int toRead = (int) Math.min(buf.length, maxBytes - total);
                int read = in.read(buf, 0, toRead);
                if (read < 0) {
                    break;
                }
                out.write(buf, 0, read);
                total += read;
            }
            return total;
        }
    }

    /**
     * The configured name is upper-cased before lookup; a name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private FileStorageType currentStorageType() {
        String storageTypeRaw = contentStorageService.saveFileStorageType();
        return FileStorageType.valueOf(storageTypeRaw.toUpperCase());
    }

    private String safeAttachmentFileName(Attachment att) {
        // Keeps only the last path component, so "a/b/clip.mp4" becomes "clip.mp4".
        String safeFileName = Paths.get(att.getFileName()).getFileName().toString();
        if (safeFileName.isBlank()) {
            throw new IllegalStateException("Attachment fileName is blank");
        }
        return safeFileName;
    }

    private String s3UploadStagingKey(UUID videoId, String safeFileName) {
        // Each video gets its own S3 staging prefix.
        return ".video_uploads/" + videoId + "/" + safeFileName + ".part";
    }

    /**
     * The local staging file sits in a shared ".video_uploads" directory under the storage root
     * and is keyed only by file name, not by video id. The directory is created if it is missing.
     */
    private Path localPartPath(String safeFileName) throws IOException {
        Path baseDir = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
        Path stagingDir = baseDir.resolve(".video_uploads").normalize();
        Files.createDirectories(stagingDir);

        Path part = stagingDir.resolve(safeFileName + ".part").normalize();
        if (!part.startsWith(stagingDir)) {
            throw new SecurityException("Path traversal blocked");
        }

        return part;
    }

    /**
     * Returns 0 when no part file exists yet.
     */
    private long localPartSize(String safeFileName) throws IOException {
        Path part = localPartPath(safeFileName);
        return Files.exists(part) ? Files.size(part) : 0L;
    }

    /**
     * Parses headers of the form "bytes START-END/TOTAL"; the total is checked by appendChunk, not
     * here.
     */
    private record ContentRange(long start, long endInclusive, long total) {
        static ContentRange parse(String header) {
            if (header == null || header.isBlank()) {
                throw new IllegalArgumentException("Content-Range header is required");
            }

            String h = header.trim();
            if (!h.startsWith("bytes")) {
                throw new IllegalArgumentException("Invalid Content-Range: " + header);
            }

            String rest = h.substring("bytes".length()).trim();
            String[] parts = rest.split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid Content-Range: " + header);
            }

            String rangePart = parts[0].trim();
            String totalPart = parts[1].trim();
            String[] se = rangePart.split("-");
            if (se.length != 2) {
                throw new IllegalArgumentException("Invalid Content-Range: " + header);
            }

            // Text that is not a number throws NumberFormatException, which is a subtype of
            // IllegalArgumentException.
            long s = Long.parseLong(se[0].trim());
            long e = Long.parseLong(se[1].trim());
            long t = Long.parseLong(totalPart);

            if (s < 0 || e < s) {
                throw new IllegalArgumentException("Invalid Content-Range: " + header);
            }

            return new ContentRange(s, e, t);
        }
    }
}
