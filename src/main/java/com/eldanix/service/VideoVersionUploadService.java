/*
 * Receives a video version's file in strictly sequential chunks, each described by a Content-Range
 * header, and appends each chunk either to a staging object in S3 or to a local ".part" file under
 * the configured storage directory. appendChunk checks EDIT access on the video's parent, that the
 * version belongs to the video and is neither active nor cancelled, then parses the range and
 * requires its start to equal the size already staged. A mismatch raises OffsetMismatchException,
 * which carries the offset the client must resume from. When the received count reaches the
 * declared total, the staged data is moved to its final place, the attachment's version is bumped
 * and logged, and the version becomes READY or PROCESSING with processing tasks queued. The
 * storage type is read from contentStorageService on every call rather than cached.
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
import com.eldanix.model.VideoVersion;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoVersionRepository;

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

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class VideoVersionUploadService {

  /**
   * Supplies the base directory for local staging and final files.
   */
  private final ExternalConfig externalConfig;
  private final ContentStorageService contentStorageService;
  private final ChangeLogService changeLogService;

  private final VideoAssetRepository videoRepo;
  private final VideoVersionRepository versionRepo;
  private final AttachmentRepository attachmentRepo;
  private final ProcessingTaskRepository processingTaskRepo;
  private final AccessManager accessManager;

  /**
   * Carries the size actually staged, so a caller can tell the client where its next chunk must
   * start.
   */
  public static class OffsetMismatchException extends RuntimeException {
    public final long expectedOffset;
    public OffsetMismatchException(long expectedOffset) {
      super("Upload offset mismatch. expected=" + expectedOffset);
      this.expectedOffset = expectedOffset;
    }
  }

  /**
   * appendChunk fills bytesReceived and nextOffset with the same value, and completed is true only
   * on the chunk that reached the declared total.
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
   * Append chunk using Content-Range: bytes start-end/total
   */
  public UploadResult appendChunk(
    UUID videoId,
    UUID versionId,
    UUID userId,
    UUID deviceId,
    String contentRangeHeader,
    InputStream chunkStream
  ) throws IOException {

    VideoAsset v = videoRepo.findById(videoId)
      .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));

    // Permission is checked against the video's parent id, not the video id, with the user id
    // passed as a string.
    if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
      throw new SecurityException("Access denied");
    }

    VideoVersion ver = versionRepo.findById(versionId)
      .orElseThrow(() -> new IllegalArgumentException("Version not found: " + versionId));

    if (!videoId.equals(ver.getVideoId())) {
      throw new IllegalArgumentException("Version does not belong to video: " + versionId);
    }

    // Only a version that is neither active nor cancelled accepts bytes; a null flag counts as
    // false.
    if (Boolean.TRUE.equals(ver.getActive())) {
      throw new IllegalStateException("Cannot upload into active version");
    }
    if (Boolean.TRUE.equals(ver.getCancelled())) {
      throw new IllegalStateException("Version is cancelled");
    }

    // attachment source of truth
    Attachment att = attachmentRepo.findById(ver.getAttachmentId())
      .orElseThrow(() -> new IllegalStateException("Attachment not found: " + ver.getAttachmentId()));

    // parse Content-Range
    ContentRange r = ContentRange.parse(contentRangeHeader);
    // The total must be positive and the inclusive end must fall inside it, so "bytes 0-99/100"
    // passes and "bytes 0-100/100" is rejected.
    if (r.total <= 0) throw new IllegalArgumentException("Invalid Content-Range total");
    if (r.endInclusive >= r.total) throw new IllegalArgumentException("Content-Range end exceeds total");

    // A null or non-positive bytesTotal from init means the first chunk's total is adopted, and
    // every later chunk must repeat that total; the adopted value is only stored by the save after
    // a successful write.
    long expectedTotal = ver.getBytesTotal() == null ? 0L : ver.getBytesTotal();
    if (expectedTotal > 0 && r.total != expectedTotal) {
      throw new IllegalArgumentException("Content-Range total does not match init bytesTotal");
    }
    if (expectedTotal <= 0) {
      ver.setBytesTotal(r.total);
    }

    FileStorageType storageType = currentStorageType();
    String safeFileName = safeAttachmentFileName(att);
    // The S3 key includes the video id, version id and base file name, while the local part path
    // is built from the file name alone.
    String s3StagingKey = s3UploadStagingKey(videoId, versionId, safeFileName);
    Path part = null;

    // The expected offset is the size of what is actually staged, not the stored bytesReceived; a
    // missing object or file counts as 0.
    long expected = storageType == FileStorageType.S3
      ? contentStorageService.getFileSize(s3StagingKey, FileStorageType.S3).orElse(0L)
      : localPartSize(safeFileName);

    // strict sequential upload
    if (r.start != expected) {
      // For example, with 1048576 bytes already staged, a chunk starting at 0 fails with
      // expectedOffset 1048576.
      throw new OffsetMismatchException(expected);
    }

    // The end is inclusive, so "bytes 0-1048575/5000000" gives 1048576 bytes.
    long expectedLen = (r.endInclusive - r.start + 1);
    long written;

    if (storageType == FileStorageType.S3) {
      written = contentStorageService.appendFileBytesToS3Object(s3StagingKey, chunkStream, expectedLen, att.getContentType());
    } else {
      part = localPartPath(safeFileName);
      // At most expectedLen bytes are read, so any extra request body is left unread, and a stream
      // that ends early yields fewer bytes.
      written = appendToFile(part, chunkStream, expectedLen);
    }

    // A short chunk fails here before the version is saved; on the local path the bytes already
    // appended stay in the part file and are counted by the next offset check.
    if (written != expectedLen) {
      throw new IOException("Chunk length mismatch. expected=" + expectedLen + " written=" + written);
    }

    Date now = new Date();
    if (ver.getUploadStartedAt() == null) ver.setUploadStartedAt(now);
    ver.setUploadUpdatedAt(now);
    // The new count is the prior staged size plus this chunk, e.g. 1048576 + 1048576 = 2097152.
    ver.setBytesReceived(expected + written);
    ver.setUpdatedAt(now);

    // With a total of 5000000, completion happens on the chunk whose inclusive end is 4999999.
    boolean completed = (ver.getBytesReceived() != null && ver.getBytesReceived() >= r.total);
    if (completed) {
      // ensure exact total
      ver.setBytesReceived(r.total);

      if (storageType == FileStorageType.S3) {
        // The finalize methods change ver's state and timestamp, and the save below persists those
        // changes together with the byte counts.
        finalizeS3Upload(att, ver, s3StagingKey, safeFileName, userId, deviceId);
      } else {
        finalizeUpload(att, ver, part, userId, deviceId);
      }
    }

    // The version is saved after every successful chunk, complete or not.
    versionRepo.save(ver);

    return new UploadResult(ver.getBytesReceived() == null ? 0L : ver.getBytesReceived(),
                            ver.getBytesReceived() == null ? 0L : ver.getBytesReceived(),
                            completed);
  }

  /**
   * Handles the local staging path: it reads the storage type again, then either uploads the part
   * to S3 under the base file name and deletes it, or moves it into the base directory, replacing
   * any file with the same name.
   */
  private void finalizeUpload(Attachment att, VideoVersion ver, Path part, UUID userId, UUID deviceId) throws IOException {
    Date now = new Date();

    // decide storage type from config (LOCAL or S3)
    String storageTypeRaw = contentStorageService.saveFileStorageType();
    FileStorageType storageType = FileStorageType.valueOf(storageTypeRaw.toUpperCase());

    if (storageType == FileStorageType.S3) {
      // upload to S3 key=fileName
      contentStorageService.uploadLocalFileToS3(
        part,
        Paths.get(att.getFileName()).getFileName().toString(),
        att.getContentType()
      );
      Files.deleteIfExists(part);
      att.setStorageType(FileStorageType.S3);
      att.setStoragePath(contentStorageService.getS3Bucket());
    } else {
      // move part into final location in LOCAL storage
      Path baseDir = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
      Files.createDirectories(baseDir);

      Path dst = baseDir.resolve(Paths.get(att.getFileName()).getFileName().toString()).normalize();
      // The destination must stay under the base directory after normalisation.
      if (!dst.startsWith(baseDir)) throw new SecurityException("Path traversal blocked");

      Files.move(part, dst, StandardCopyOption.REPLACE_EXISTING);

      att.setStorageType(FileStorageType.LOCAL);
      att.setStoragePath(baseDir.toString());
    }

    att.setUpdatedAt(now);
    // A null attachment version counts as 0, so the first finalize sets it to 1.
    att.setVersion((att.getVersion() == null ? 0L : att.getVersion()) + 1L);
    attachmentRepo.save(att);

    // Logging is skipped only if the change-log service is absent.
    if (changeLogService != null) {
      changeLogService.logChange(att, userId, deviceId, "UPDATE", att.getVersion());
    }

    // processing tasks + state by pipeline mode
    if (ver.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY) {
      ver.setState(VideoState.READY);

    } else {
      ver.setState(VideoState.PROCESSING);

      // always enqueue "base" artifacts
      ensureProcessingTask(att.getId(), TaskTypeAtt.VIDEO_PREVIEW);
      ensureProcessingTask(att.getId(), TaskTypeAtt.VIDEO_STORYBOARD);

      // These two task types are queued only when a constant with that name exists in TaskTypeAtt.
      ensureProcessingTaskIfPresent(att.getId(), "VOD_PROXY_LQ_EARLY");
      ensureProcessingTaskIfPresent(att.getId(), "VOD_PROXY_MP4");
      ensureProcessingTask(att.getId(), TaskTypeAtt.VOD_HLS_CMAF);


    }

    ver.setUpdatedAt(now);
  }

  /**
   * Asks the storage service to complete the staged object under the base file name, points the
   * attachment at the S3 bucket, and then runs the shared metadata steps.
   */
  private void finalizeS3Upload(
    Attachment att,
    VideoVersion ver,
    String stagingKey,
    String safeFileName,
    UUID userId,
    UUID deviceId
  ) throws IOException {
    contentStorageService.completeS3StagedUpload(stagingKey, safeFileName);

    att.setStorageType(FileStorageType.S3);
    att.setStoragePath(contentStorageService.getS3Bucket());

    finalizeCompletedUploadMetadata(att, ver, userId, deviceId);
  }

  /**
   * Bumps and saves the attachment version, logs the change, and sets the version's state and
   * queues processing tasks by pipeline mode; the caller saves the version.
   */
  private void finalizeCompletedUploadMetadata(
    Attachment att,
    VideoVersion ver,
    UUID userId,
    UUID deviceId
  ) {
    Date now = new Date();
    att.setUpdatedAt(now);
    att.setVersion((att.getVersion() == null ? 0L : att.getVersion()) + 1L);
    attachmentRepo.save(att);

    if (changeLogService != null) {
      changeLogService.logChange(att, userId, deviceId, "UPDATE", att.getVersion());
    }

    if (ver.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY) {
      ver.setState(VideoState.READY);
    } else {
      ver.setState(VideoState.PROCESSING);
      ensureProcessingTask(att.getId(), TaskTypeAtt.VIDEO_PREVIEW);
      ensureProcessingTask(att.getId(), TaskTypeAtt.VIDEO_STORYBOARD);
      ensureProcessingTaskIfPresent(att.getId(), "VOD_PROXY_LQ_EARLY");
      ensureProcessingTaskIfPresent(att.getId(), "VOD_PROXY_MP4");
      ensureProcessingTask(att.getId(), TaskTypeAtt.VOD_HLS_CMAF);

    }

    ver.setUpdatedAt(now);
  }

  /**
   * Idempotent per attachment and type: an existing task in any status prevents a second one, so
   * finalizing twice creates no duplicates.
   */
  private void ensureProcessingTask(UUID attachmentId, TaskTypeAtt type) {
    Optional<ProcessingTask> existing = processingTaskRepo.findByAttachmentIdAndType(attachmentId, type);
    if (existing.isPresent()) return;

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
   * Looks the type up by constant name; a null, blank or unknown name does nothing.
   */
  private void ensureProcessingTaskIfPresent(UUID attachmentId, String enumName) {
    if (enumName == null || enumName.isBlank()) return;
    TaskTypeAtt type;
    try {
      type = TaskTypeAtt.valueOf(enumName);
    } catch (Exception ignore) {
      // enum value absent in this build
      return;
    }
    ensureProcessingTask(attachmentId, type);
  }

  /**
   * Copies through an 8192-byte buffer, never reading past maxBytes and stopping at end of stream;
   * for maxBytes 20000, reads are capped at 8192, 8192 and 3616 bytes.
   */
  private static long appendToFile(Path part, InputStream in, long maxBytes) throws IOException {
    try (OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
      byte[] buf = new byte[8192];
      long total = 0;
      while (total < maxBytes) {
        int toRead = (int) Math.min(buf.length, (maxBytes - total));
        int r = in.read(buf, 0, toRead);
        if (r < 0) break;
        out.write(buf, 0, r);
        total += r;
      }
      return total;
    }
  }

  /**
   * The configured string is upper-cased before lookup, so "s3" maps to S3; an unknown value makes
   * valueOf throw IllegalArgumentException.
   */
  private FileStorageType currentStorageType() {
    String storageTypeRaw = contentStorageService.saveFileStorageType();
    return FileStorageType.valueOf(storageTypeRaw.toUpperCase());
  }

  private String safeAttachmentFileName(Attachment att) {
    // Keeps only the last path element, so "a/b/clip.mp4" becomes "clip.mp4".
    String safeFileName = Paths.get(att.getFileName()).getFileName().toString();
    if (safeFileName.isBlank()) throw new IllegalStateException("Attachment fileName is blank");
    return safeFileName;
  }

  private String s3UploadStagingKey(UUID videoId, UUID versionId, String safeFileName) {
    return ".video_uploads/" + videoId + "/versions/" + versionId + "/" + safeFileName + ".part";
  }

  /**
   * Creates the staging directory on every call, including the size lookup done before each chunk.
   */
  private Path localPartPath(String safeFileName) throws IOException {
    Path baseDir = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
    Path stagingDir = baseDir.resolve(".video_uploads").normalize();
    Files.createDirectories(stagingDir);
    Path part = stagingDir.resolve(safeFileName + ".part").normalize();
    // The part file must stay inside the staging directory after normalisation.
    if (!part.startsWith(stagingDir)) throw new SecurityException("Path traversal blocked");
    return part;
  }

  private long localPartSize(String safeFileName) throws IOException {
    Path part = localPartPath(safeFileName);
    return Files.exists(part) ? Files.size(part) : 0L;
  }

  /**
   * Parses "bytes start-end/total", so "bytes 0-0/123" gives (0, 0, 123); a non-numeric total such
   * as "*" fails in Long.parseLong with NumberFormatException.
   */
  private record ContentRange(long start, long endInclusive, long total) {
    static ContentRange parse(String header) {
      if (header == null || header.isBlank()) throw new IllegalArgumentException("Content-Range header is required");
      // Accept: "bytes 0-0/123"
      String h = header.trim();
      if (!h.startsWith("bytes")) throw new IllegalArgumentException("Invalid Content-Range: " + header);
      h = h.substring("bytes".length()).trim(); // "0-0/123"
      String[] parts = h.split("/");
      if (parts.length != 2) throw new IllegalArgumentException("Invalid Content-Range: " + header);
      String rangePart = parts[0].trim();
      String totalPart = parts[1].trim();
      String[] se = rangePart.split("-");
      if (se.length != 2) throw new IllegalArgumentException("Invalid Content-Range: " + header);
      long s = Long.parseLong(se[0].trim());
      long e = Long.parseLong(se[1].trim());
      long t = Long.parseLong(totalPart);
      if (s < 0 || e < s) throw new IllegalArgumentException("Invalid Content-Range: " + header);
      return new ContentRange(s, e, t);
    }
  }
}
