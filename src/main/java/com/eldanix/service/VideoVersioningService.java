/*
 * Manages revisions of a video: init creates a draft version with its own attachment, chunks are
 * appended through the upload service, status reports progress, and the draft is either activated,
 * which copies its file fields onto the video row, or cancelled. Before list and init, revision 1
 * is seeded from the video when it has no versions at all, and the video's fields are copied onto
 * the active version, so the video row decides what the active revision shows. Draft status is
 * assembled from the version row, its attachment, processing tasks and checks of local files and
 * shared storage. Active status is mapped from the existing video status service. Storage quota of
 * the top-level workspace is reserved at init and released at cancel, and each change schedules a
 * workspace recalculation.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.VodPathHelper;
import com.eldanix.dto.video.VideoCapabilitiesDTO;
import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.dto.video.VideoVersionInitRequestDTO;
import com.eldanix.dto.video.VideoVersionInitResponseDTO;
import com.eldanix.dto.video.VideoVersionListDTO;
import com.eldanix.dto.video.VideoVersionStatusDTO;
import com.eldanix.dto.video.VideoVersionSummaryDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.ParentType;
import com.eldanix.model.Preview;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.model.VideoVersion;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoVersionRepository;
import com.eldanix.service.preview.PreviewSharedStorage;
import com.eldanix.service.storyboard.StoryboardSharedStorage;
import com.eldanix.service.vod.VodSharedStorage;
import com.eldanix.util.PathHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring builds this service through the Lombok constructor over the final fields. Methods marked
 * transactional run their reads and writes in one transaction, so a runtime exception thrown
 * midway, such as the quota check in init, rolls back rows already saved in that call.
 */
@Service
@RequiredArgsConstructor
public class VideoVersioningService {

  /**
   * Video rows hold the mirror fields (source attachment, sizes, name, type, state) that activate
   * overwrites and the sync step copies back onto the active version.
   */
  private final VideoAssetRepository videoRepo;
  /**
   * Version rows, one per revision; the draft and active lookups all go through the
   * revision-descending query or the active-true query.
   */
  private final VideoVersionRepository versionRepo;
  private final AttachmentRepository attachmentRepo;
  private final PreviewRepository previewRepo;
  /**
   * Processing tasks are looked up per attachment and task type to build draft status.
   */
  private final ProcessingTaskRepository taskRepo;
  /**
   * Used only to walk comment chains when a video's parent is a comment.
   */
  private final CommentRepository commentRepository;

  /**
   * Resolves the top workspace of a parent item and loads and saves workspaces for quota changes.
   */
  private final EntityManager entityManager;
  /**
   * Supplies the effective max upload size and whether processing workers are available.
   */
  private final VideoCapabilitiesService capabilitiesService;

  // reuse existing "active" status logic
  private final VideoStatusService videoStatusService;

  // low-level chunk saver
  private final VideoVersionUploadService uploadService;

  // quota
  private final WorkspaceQuotaService workspaceQuotaService;
  /**
   * Asked to recalculate a workspace after each quota reservation or release, since those adjust
   * the stored used bytes directly.
   */
  private final WorkspaceRecalcManager workspaceRecalcManager;
  /**
   * Fallback for parent lookup when the stored parent type gives no item.
   */
  private final VideoIngestService videoIngestService;
  /**
   * Gives the file storage root under which upload staging files live.
   */
  private final ExternalConfig externalConfig;

  /**
   * Answers VIEW and EDIT permission checks on the video's parent id.
   */
  private final AccessManager accessManager;

  /**
   * Local paths for VOD output (master manifest, proxy file); the shared storage fields are probed
   * when the local file is absent.
   */
  private final VodPathHelper vodPathHelper;
  private final PathHelper previewPathHelper;
  private final PreviewSharedStorage previewSharedStorage;
  private final StoryboardSharedStorage storyboardSharedStorage;
  private final VodSharedStorage vodSharedStorage;

  // ============================================================
  // List
  // ============================================================
  @Transactional
  public VideoVersionListDTO list(UUID videoId, UUID userId) {
    // A missing video throws IllegalArgumentException before any permission check.
    VideoAsset v = videoRepo.findById(videoId)
        .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    // The permission check comes before the seeding and sync writes below, so a caller without
    // access changes nothing.
    assertView(v, userId);

    // ensure baseline exists + active aligned with video mirror
    ensureBaselineVersionExists(v);
    // Runs after seeding so a freshly created baseline is also refreshed from the video row; both
    // steps write, which is why list is a read-write transaction.
    syncActiveVersionFromVideo(v);

    // Read after the seeding and sync so the returned list includes the baseline row if it was
    // just created.
    List<VideoVersion> versions = versionRepo.findByVideoIdOrderByRevisionNumberDesc(videoId);

    // Versions come in descending revision order, so findFirst yields the highest-revision active
    // row.
    VideoVersion active = versions.stream().filter(VideoVersion::getActive).findFirst().orElse(null);
    // Uses the same rule as init's draft lookup, the highest revision that is neither active,
    // cancelled nor ever activated, so list and init agree on which draft is open.
    VideoVersion draft = versions.stream()
        .filter(x -> !x.getActive() && !x.getCancelled() && x.getActivatedAt() == null)
        .max(Comparator.comparingLong(VideoVersion::getRevisionNumber))
        .orElse(null);

    List<VideoVersionSummaryDTO> items = new ArrayList<>();
    // Every version, cancelled ones included, appears in the list, newest revision first.
    for (VideoVersion ver : versions) {
      items.add(toSummary(ver));
    }

    VideoVersionListDTO dto = new VideoVersionListDTO();
    dto.setVideoId(videoId);
    dto.setActiveVersionId(active == null ? null : active.getId());
    dto.setDraftVersionId(draft == null ? null : draft.getId());
    // Relative API path the client posts to in order to start or resume a draft.
    dto.setInitUrl("/v1/videos/" + videoId + "/versions/init");
    dto.setVersions(items);
    return dto;
  }

  // ============================================================
  // Init (create draft + attachment + quota reserve)
  // ============================================================
  @Transactional
  public VideoVersionInitResponseDTO init(
      UUID videoId,
      VideoVersionInitRequestDTO req,
      UUID userId,
      UUID deviceId
  ) {
    // Missing video throws IllegalArgumentException; EDIT is required because init may reserve
    // quota and create rows.
    VideoAsset v = videoRepo.findById(videoId)
        .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    assertEdit(v, userId);

    // Resolved before the draft check so a resumed draft also reports current quota figures; null
    // when no workspace is found above the parent.
    StorageQuota quota = resolveQuota(v.getParentId(), v.getParentType());

    ensureBaselineVersionExists(v);
    // Seeding and sync run first so the draft lookup below never mistakes a video without versions
    // for having no active revision.
    syncActiveVersionFromVideo(v);

    // если уже есть draft — возвращаем его
    Optional<VideoVersion> draftOpt =
        versionRepo.findByVideoIdOrderByRevisionNumberDesc(videoId).stream()
            .filter(x -> !Boolean.TRUE.equals(x.getActive()) && !Boolean.TRUE.equals(x.getCancelled())
                && x.getActivatedAt() == null)
            .findFirst();

    // An open draft is returned before the request is validated, so a resume call needs no file
    // details and reserves no further quota.
    if (draftOpt.isPresent()) {
      VideoVersion d = draftOpt.get();
      VideoVersionInitResponseDTO resp = new VideoVersionInitResponseDTO();
      resp.setVideoId(videoId);
      resp.setVersionId(d.getId());
      resp.setRevisionNumber(d.getRevisionNumber());
      resp.setExistingDraft(true);

      resp.setUploadUrl("/v1/videos/" + videoId + "/versions/" + d.getId() + "/upload");
      resp.setStatusUrl("/v1/videos/" + videoId + "/versions/" + d.getId() + "/status");
      resp.setRawUrl("/v1/videos/" + videoId + "/versions/" + d.getId() + "/raw");
      resp.setActivateUrl("/v1/videos/" + videoId + "/versions/" + d.getId() + "/activate");
      resp.setCancelUrl("/v1/videos/" + videoId + "/versions/" + d.getId() + "/cancel");

      // отдаём следующий offset для resume
      resp.setNextOffset(d.getBytesReceived() == null ? 0L : d.getBytesReceived());

      // Quota fields stay unset in the response when no workspace could be resolved.
      if (quota != null) {
        resp.setStorageUsedBytes(quota.usedBytes);
        resp.setStorageLimitBytes(quota.limitBytes);
        resp.setStorageAvailableBytes(quota.availableBytes);
      }
      return resp;
    }

    // validate required fields
    if (req == null || req.getFile() == null) {
      // Reached only when no draft is open; a new draft needs the file description to size the
      // reservation.
      throw new IllegalArgumentException("file is required");
    }
    // Zero or negative sizes are rejected, so the reservation below is always positive.
    Long total = req.getFile().getBytesTotal();
    if (total == null || total <= 0) {
      throw new IllegalArgumentException("file.bytesTotal must be > 0");
    }

    // caps max size (optional)
    VideoCapabilitiesDTO caps = capabilitiesService.getCapabilities();
    // A missing capabilities object or effective section means no size cap; for example maxBytes
    // 1000 with total 1001 throws.
    Long maxBytes = (caps == null || caps.getEffective() == null) ? null : caps.getEffective().getMaxBytes();
    if (maxBytes != null && total > maxBytes) {
      throw new IllegalArgumentException("File is too large. maxBytes=" + maxBytes);
    }

    // reserve quota early
    quota = reserveQuota(v.getParentId(), v.getParentType(), total);

    // Cleaned name and type are stored on both the attachment and the version, so both carry the
    // same values.
    String originalName = safeOriginalName(req.getFile().getOriginalFileName());
    String contentType = safeContentType(req.getFile().getContentType());
    // Extension comes from the file name, else from the content type, then is reduced to lowercase
    // letters and digits.
    String ext = sanitizeExt(extOf(originalName, contentType));

    // create attachment raw holder
    UUID attachmentId = UUID.randomUUID();
    // The attachment exists before any bytes arrive; storage path and type stay null until the
    // upload service fills them.
    Attachment att = new Attachment();
    att.setId(attachmentId);
    // Stored name is the attachment id plus the extension, e.g. id "…" and ext "mp4" give
    // "<id>.mp4"; an empty extension gives the bare id.
    att.setFileName(attachmentId.toString() + (ext.isBlank() ? "" : ("." + ext)));
    att.setOriginalFileName(originalName);
    att.setContentType(contentType);
    att.setFileSize(total); // allocate
    att.setStoragePath(null);
    att.setStorageType(null);

    // The attachment takes the video's parent, so later quota lookups on either resolve the same
    // workspace.
    att.setParentId(v.getParentId());
    att.setParentType(v.getParentType());
    att.setOwnerId(userId);
    att.setDeleted(false);
    Date now = new Date();
    att.setCreatedAt(now);
    att.setUpdatedAt(now);
    att.setVersion(0L);
    attachmentRepo.save(att);

    // Counts every version, cancelled ones too, so revision numbers are never reused: with
    // revisions 1 and 2 (cancelled) the new draft gets 3.
    long nextNo = versionRepo.findByVideoIdOrderByRevisionNumberDesc(videoId).stream()
        .mapToLong(VideoVersion::getRevisionNumber).max().orElse(0L) + 1L;

    VideoVersion ver = new VideoVersion();
    ver.setId(UUID.randomUUID());
    ver.setVideoId(videoId);
    ver.setAttachmentId(attachmentId);
    ver.setRevisionNumber(nextNo);
    ver.setActive(false);
    ver.setCancelled(false);

    ver.setOriginalFileName(originalName);
    ver.setContentType(contentType);
    ver.setExt(ext);
    ver.setBytesTotal(total);
    // Zero received bytes with a positive total keeps the draft in UPLOADING until the upload
    // service advances the count.
    ver.setBytesReceived(0L);
    ver.setUploadStartedAt(null);
    ver.setUploadUpdatedAt(null);

    // Pipeline mode is fixed at draft creation from the video; activate later reads the video's
    // own mode, not this copy.
    ver.setPipelineMode(v.getPipelineMode());
    ver.setState(VideoState.UPLOADING);
    ver.setErrorCode(null);
    ver.setErrorMessage(null);

    ver.setCreatedAt(now);
    ver.setUpdatedAt(now);
    // A null activatedAt together with not active and not cancelled is what the draft lookups in
    // list and init treat as the open draft.
    ver.setActivatedAt(null);

    // Saved after the attachment so the version's attachment id already refers to a stored row.
    versionRepo.save(ver);

    VideoVersionInitResponseDTO resp = new VideoVersionInitResponseDTO();
    resp.setVideoId(videoId);
    resp.setVersionId(ver.getId());
    resp.setRevisionNumber(ver.getRevisionNumber());
    resp.setExistingDraft(false);

    resp.setUploadUrl("/v1/videos/" + videoId + "/versions/" + ver.getId() + "/upload");
    resp.setStatusUrl("/v1/videos/" + videoId + "/versions/" + ver.getId() + "/status");
    resp.setRawUrl("/v1/videos/" + videoId + "/versions/" + ver.getId() + "/raw");
    resp.setActivateUrl("/v1/videos/" + videoId + "/versions/" + ver.getId() + "/activate");
    resp.setCancelUrl("/v1/videos/" + videoId + "/versions/" + ver.getId() + "/cancel");

    // A new draft always starts at offset zero.
    resp.setNextOffset(0L);

    if (quota != null) {
      resp.setStorageUsedBytes(quota.usedBytes);
      resp.setStorageLimitBytes(quota.limitBytes);
      resp.setStorageAvailableBytes(quota.availableBytes);
    }

    return resp;
  }

  // ============================================================
  // Upload raw (version draft)
  // ============================================================
  public VideoVersionUploadService.UploadResult uploadChunk(
      UUID videoId,
      UUID versionId,
      UUID userId,
      UUID deviceId,
      String contentRangeHeader,
      InputStream chunkStream
  ) throws IOException {
    return uploadService.appendChunk(videoId, versionId, userId, deviceId, contentRangeHeader, chunkStream);
  }

  // ============================================================
  // Status (version-aware)
  // ============================================================
  @Transactional(readOnly = true)
  public VideoVersionStatusDTO status(UUID videoId, UUID versionId, UUID userId) {
    // Read-only: unlike list, status neither seeds nor syncs versions.
    VideoAsset v = videoRepo.findById(videoId)
        .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    assertView(v, userId);

    VideoVersion ver = versionRepo.findById(versionId)
        .orElseThrow(() -> new IllegalArgumentException("Version not found: " + versionId));

    // Guards against reading a version of another video through this video's permission check.
    if (!videoId.equals(ver.getVideoId())) {
      throw new IllegalArgumentException("Version does not belong to video");
    }

    // active => reuse existing video status + map
    if (Boolean.TRUE.equals(ver.getActive())) {
      // The active revision's status comes from the video status service, because the video row
      // mirrors the active version.
      VideoStatusDTO base = videoStatusService.getStatus(videoId, userId);
      return mapActiveFromVideoStatus(ver, base);
    }

    // draft => build status using version + attachment + tasks
    return buildDraftStatus(v, ver);
  }

  // ============================================================
  // Attachment access
  // ============================================================
  @Transactional(readOnly = true)
  public Attachment getAttachmentForVersion(UUID videoId, UUID versionId, UUID userId) {
    // VIEW or EDIT is enough to read a version's attachment.
    VideoAsset v = videoRepo.findById(videoId)
        .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    assertView(v, userId);

    VideoVersion ver = versionRepo.findById(versionId)
        .orElseThrow(() -> new IllegalArgumentException("Version not found: " + versionId));
    if (!videoId.equals(ver.getVideoId())) {
      throw new IllegalArgumentException("Version does not belong to video");
    }

    // A version whose attachment row is gone is treated as inconsistent state, hence
    // IllegalStateException rather than IllegalArgumentException.
    return attachmentRepo.findById(ver.getAttachmentId())
        .orElseThrow(() -> new IllegalStateException("Attachment not found: " + ver.getAttachmentId()));
  }

  // ============================================================
  // Activate version (swap attachment into active video mirror)
  // ============================================================
  @Transactional
  public void activate(UUID videoId, UUID versionId, UUID userId, UUID deviceId) {
    VideoAsset v = videoRepo.findById(videoId)
        .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    assertEdit(v, userId);

    VideoVersion target = versionRepo.findById(versionId)
        .orElseThrow(() -> new IllegalArgumentException("Version not found: " + versionId));
    if (!videoId.equals(target.getVideoId())) {
      throw new IllegalArgumentException("Version does not belong to video");
    }

    // Cancelled versions can never be activated; there is no check against re-activating an
    // already active version.
    if (Boolean.TRUE.equals(target.getCancelled())) {
      throw new IllegalStateException("Cannot activate a cancelled version");
    }

    // Null counts become zero, so a version without a total is never complete; e.g. total 1000 and
    // received 999 throws.
    long total = target.getBytesTotal() == null ? 0L : target.getBytesTotal();
    long received = target.getBytesReceived() == null ? 0L : target.getBytesReceived();
    if (total <= 0 || received < total) {
      throw new IllegalStateException("Version upload is not complete");
    }

    // deactivate current active version
    versionRepo.findByVideoIdAndActiveTrue(videoId).ifPresent(prev -> {
      // The previous active row is cleared first so the target becomes the only active version of
      // this video.
      prev.setActive(false);
      prev.setUpdatedAt(new Date());
      versionRepo.save(prev);
    });

    // activate target
    target.setActive(true);
    // Setting activatedAt removes the version from the draft lookups for good, even if it is later
    // deactivated.
    target.setActivatedAt(new Date());
    target.setUpdatedAt(new Date());
    versionRepo.save(target);

    // update video mirror fields
    v.setSourceAttachmentId(target.getAttachmentId());
    // The video now points at the target's attachment and file details, which the next sync copies
    // back onto the active version.
    v.setBytesTotal(target.getBytesTotal());
    v.setBytesReceived(target.getBytesTotal()); // treat complete
    v.setOriginalFileName(target.getOriginalFileName());
    v.setContentType(target.getContentType());
    v.setExt(target.getExt());

    // reset cached cover
    v.setCoverPreviewId(null);

    // state: upload_only ready immediately, otherwise processing
    if (v.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY) {
      // UPLOAD_ONLY videos become READY at once; any other mode is set to PROCESSING, and nothing
      // here starts that processing.
      v.setState(VideoState.READY);
    } else {
      v.setState(VideoState.PROCESSING);
    }

    v.setUpdatedAt(new Date());
    // Quota is not touched here, since the bytes were already reserved when the draft was created.
    videoRepo.save(v);
  }

  // ============================================================
  // Cancel draft version
  // ============================================================
  @Transactional
  public void cancel(UUID videoId, UUID versionId, UUID userId) {
    VideoAsset v = videoRepo.findById(videoId)
        .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    assertEdit(v, userId);

    VideoVersion ver = versionRepo.findById(versionId)
        .orElseThrow(() -> new IllegalArgumentException("Version not found: " + versionId));
    if (!videoId.equals(ver.getVideoId())) {
      throw new IllegalArgumentException("Version does not belong to video");
    }

    // The active version cannot be cancelled; activate another revision first.
    if (Boolean.TRUE.equals(ver.getActive())) {
      throw new IllegalStateException("Cannot cancel active version");
    }

    // Repeat cancels return early, so the quota below is released only once per version.
    if (Boolean.TRUE.equals(ver.getCancelled())) {
      return;
    }

    // The cancelled flag keeps this version out of the draft lookups, so the next init opens a new
    // draft.
    ver.setCancelled(true);
    ver.setUpdatedAt(new Date());
    versionRepo.save(ver);

    // mark attachment deleted
    attachmentRepo.findById(ver.getAttachmentId()).ifPresent(att -> {
      // Soft delete only: the row is flagged with a timestamp and kept.
      att.setDeleted(true);
      att.setDeletedAt(new Date());
      att.setUpdatedAt(new Date());
      attachmentRepo.save(att);
    });

    // Releases the same bytesTotal that init reserved; a missing total releases nothing.
    releaseReservedQuota(v.getParentId(), v.getParentType(), ver.getBytesTotal());
  }

  // ============================================================
  // Baseline seeding
  // ============================================================
  private void ensureBaselineVersionExists(VideoAsset v) {
    // Seeds revision 1 as the active version from the video's own fields, but only when the video
    // has no versions at all. Rows with none active are left untouched. Any error is passed on to
    // the caller.
    try {
      // if active already exists -> ok
      Optional<VideoVersion> act = versionRepo.findByVideoIdAndActiveTrue(v.getId());
      // An existing active version means the video has already been seeded or activated.
      if (act.isPresent()) return;

      // if any versions exist but no active (shouldn't happen)
      if (!versionRepo.findByVideoIdOrderByRevisionNumberDesc(v.getId()).isEmpty()) {
        // Leaving rows with no active version untouched avoids creating a second revision 1 next
        // to existing revisions.
        return;
      }

      // create baseline from existing "active" video mirror
      VideoVersion base = new VideoVersion();
      base.setId(UUID.randomUUID());
      base.setVideoId(v.getId());
      // The baseline shares the video's current source attachment, so no file is copied.
      base.setAttachmentId(v.getSourceAttachmentId());
      // Always revision 1, so the first draft created afterwards gets revision 2.
      base.setRevisionNumber(1L);
      base.setActive(true);
      base.setCancelled(false);

      base.setOriginalFileName(v.getOriginalFileName());
      base.setContentType(v.getContentType());
      base.setExt(v.getExt());
      base.setBytesTotal(v.getBytesTotal());
      base.setBytesReceived(v.getBytesReceived());
      base.setUploadStartedAt(v.getUploadStartedAt());
      base.setUploadUpdatedAt(v.getUploadUpdatedAt());

      base.setPipelineMode(v.getPipelineMode());
      base.setState(v.getState());
      base.setErrorCode(v.getErrorCode());
      base.setErrorMessage(v.getErrorMessage());

      Date now = new Date();
      // Falls back to the current time when the video has no creation date; activatedAt below
      // follows the same rule.
      base.setCreatedAt(v.getCreatedAt() == null ? now : v.getCreatedAt());
      base.setUpdatedAt(now);
      // activatedAt takes the video's creation time, or now when that is missing.
      base.setActivatedAt(v.getCreatedAt() == null ? now : v.getCreatedAt());

      versionRepo.save(base);
    } catch (RuntimeException e) {
      throw e;
    }
  }

  /**
   * Copies the video's file, upload and pipeline fields onto the active version, so a change made
   * to the video elsewhere shows up in the version list.
   */
  private void syncActiveVersionFromVideo(VideoAsset v) {
    // Any exception is swallowed, so list and init continue with the stored values if the sync
    // fails.
    try {
      versionRepo.findByVideoIdAndActiveTrue(v.getId()).ifPresent(av -> {
        av.setAttachmentId(v.getSourceAttachmentId());
        av.setOriginalFileName(v.getOriginalFileName());
        av.setContentType(v.getContentType());
        av.setExt(v.getExt());
        av.setBytesTotal(v.getBytesTotal());
        av.setBytesReceived(v.getBytesReceived());
        av.setUploadStartedAt(v.getUploadStartedAt());
        av.setUploadUpdatedAt(v.getUploadUpdatedAt());
        av.setPipelineMode(v.getPipelineMode());
        av.setState(v.getState());
        av.setErrorCode(v.getErrorCode());
        av.setErrorMessage(v.getErrorMessage());
        av.setUpdatedAt(new Date());
        versionRepo.save(av);
      });
    } catch (Exception ignore) {
    }
  }

  // ============================================================
  // DRAFT status builder
  // ============================================================
  private VideoVersionStatusDTO buildDraftStatus(VideoAsset video, VideoVersion ver) {
    // Draft status needs the attachment id for tasks, previews and storage probes, so a missing
    // attachment throws.
    Attachment att = attachmentRepo.findById(ver.getAttachmentId())
        .orElseThrow(() -> new IllegalStateException("Attachment not found: " + ver.getAttachmentId()));

    // Passed to the DTO and to processingInfo, where it decides whether pending tasks are reported
    // as waiting for a worker.
    boolean processingAvailable = capabilitiesService.isProcessingAvailable();

    long bytesTotal = ver.getBytesTotal() == null ? 0L : ver.getBytesTotal();
    // Takes the larger of the stored count and the staging file's current size, e.g. stored 4 MB
    // and 6 MB on disk reports 6 MB.
    long bytesReceived = Math.max(ver.getBytesReceived() == null ? 0L : ver.getBytesReceived(), stagingPartSize(att));
    // Upload percent from the merged count; e.g. 512 of 2048 bytes gives 25.
    int uploadPercent = percent(bytesReceived, bytesTotal);

    VideoVersionStatusDTO dto = new VideoVersionStatusDTO();
    dto.setVideoId(video.getId());
    dto.setVersionId(ver.getId());
    dto.setSourceAttachmentId(ver.getAttachmentId());
    dto.setRevisionNumber(ver.getRevisionNumber());
    dto.setActive(false);
    dto.setCancelled(Boolean.TRUE.equals(ver.getCancelled()));
    dto.setProcessingAvailable(processingAvailable);

    dto.setFile(new VideoVersionStatusDTO.FileInfo(
        ver.getExt(),
        bytesTotal,
        ver.getContentType(),
        ver.getOriginalFileName()
    ));

    // The received count doubles as the resume offset; speed and ETA are not computed for drafts.
    dto.setUpload(new VideoVersionStatusDTO.UploadInfo(
        bytesReceived,
        epoch(ver.getUploadStartedAt()),
        epoch(ver.getUploadUpdatedAt()),
        uploadPercent,
        bytesReceived,
        null,
        null
    ));

    // A draft with zero total never counts as uploaded and stays in UPLOADING.
    boolean uploaded = bytesTotal > 0 && bytesReceived >= bytesTotal;
    // While uploading, only status and cancel actions are offered and all media sections are null.
    if (!uploaded) {
      dto.setState(VideoVersionStatusDTO.State.UPLOADING);
      dto.setPlayback(null);
      dto.setProcessing(null);
      dto.setPreviews(null);
      dto.setCover(null);
      dto.setStoryboard(null);
      dto.setActions(actionsUploading(video.getId(), ver));
      return dto;
    }

    // UPLOAD_ONLY drafts skip task checks: state is READY and playback uses the raw file, playable
    // only if the browser can play its format.
    if (ver.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY) {
      boolean rawPlayable = isBrowserPlayable(ver.getExt(), ver.getContentType());
      dto.setState(VideoVersionStatusDTO.State.READY);
      dto.setPlayback(playbackForDraft(ver, att, false, rawPlayable, null));
      dto.setProcessing(null);
      dto.setPreviews(loadPreviews(att.getId()));
      dto.setCover(deriveCover(dto.getPreviews()));
      dto.setStoryboard(storyboardInfo(att.getId()));
      dto.setActions(actionsDraft(video.getId(), ver, true));
      return dto;
    }

    // processing tasks for attachment
    ProcessingTask previewTask = taskRepo.findByAttachmentIdAndType(att.getId(), TaskTypeAtt.VIDEO_PREVIEW).orElse(null);
    // Each task type is looked up separately; an absent task counts as neither pending, done nor
    // failed.
    ProcessingTask storyboardTask = taskRepo.findByAttachmentIdAndType(att.getId(), TaskTypeAtt.VIDEO_STORYBOARD).orElse(null);
    ProcessingTask vodTask = taskRepo.findByAttachmentIdAndType(att.getId(), TaskTypeAtt.VOD_HLS_CMAF).orElse(null);

    // Readiness comes from stored previews and files present locally or in shared storage,
    // independent of task status.
    boolean previewsReady = hasPreviewThumbs(att.getId());
    boolean storyboardReady = hasStoryboard(att.getId());

    boolean vodReady = hasVodMaster(att.getId());
    boolean proxyReady = hasProxyMp4(att.getId());

    // An ERROR in any of the three tasks marks the whole draft FAILED, even if other outputs are
    // ready.
    boolean error = isError(previewTask) || isError(storyboardTask) || isError(vodTask);
    if (error) {
      dto.setState(VideoVersionStatusDTO.State.FAILED);
      dto.setFailure(failureFromTasks(video.getId(), ver, previewTask, storyboardTask, vodTask));

      // The failed state still offers playback, marked playable, preferring VOD, then proxy, then
      // the raw file.
      dto.setPlayback(playbackForDraft(ver, att, vodReady, true, proxyReady ? proxyUrl(att.getId()) : null));
      dto.setPreviews(loadPreviews(att.getId()));
      dto.setCover(deriveCover(dto.getPreviews()));
      dto.setStoryboard(storyboardInfo(att.getId()));

      dto.setActions(actionsDraft(video.getId(), ver, true));
      return dto;
    }

    // The draft can be watched once any of VOD output, proxy file or a browser-playable raw file
    // exists.
    boolean rawPlayable = isBrowserPlayable(ver.getExt(), ver.getContentType());
    // For example an .mkv raw upload with no proxy or VOD yet gives false, so the state below is
    // PROCESSING.
    boolean canWatchNow = vodReady || proxyReady || rawPlayable;

    dto.setPreviews(loadPreviews(att.getId()));
    dto.setCover(deriveCover(dto.getPreviews()));
    dto.setStoryboard(storyboardInfo(att.getId()));

    // processingInfo returns null once previews, storyboard and a VOD or proxy are all ready,
    // which hides the progress section.
    dto.setProcessing(processingInfo(previewTask, storyboardTask, vodTask, previewsReady, storyboardReady, vodReady, proxyReady, processingAvailable));

    dto.setPlayback(playbackForDraft(
        ver,
        att,
        vodReady,
        canWatchNow,
        proxyReady ? proxyUrl(att.getId()) : null
    ));

    // READY here only means something can be played now; processing may still be running.
    dto.setState(canWatchNow ? VideoVersionStatusDTO.State.READY : VideoVersionStatusDTO.State.PROCESSING);
    dto.setActions(actionsDraft(video.getId(), ver, true));
    return dto;
  }

  // ============================================================
  // Helpers (previews, storyboard, vod, playback, actions)
  // ============================================================

  private VideoVersionStatusDTO mapActiveFromVideoStatus(VideoVersion ver, VideoStatusDTO base) {
    // Maps the video status DTO field by field into the version status DTO, keeping only this
    // version's id, revision and attachment id from the version row.
    VideoVersionStatusDTO dto = new VideoVersionStatusDTO();
    dto.setVideoId(base.getVideoId());
    dto.setVersionId(ver.getId());
    dto.setSourceAttachmentId(ver.getAttachmentId());
    dto.setRevisionNumber(ver.getRevisionNumber());
    dto.setActive(true);
    dto.setCancelled(false);

    dto.setProcessingAvailable(base.getProcessingAvailable());
    // State and processing stage are converted between the two DTO enums by name.
    dto.setState(mapState(base.getState()));

    // Each optional section stays null in the result when the source section is null.
    if (base.getFile() != null) {
      dto.setFile(new VideoVersionStatusDTO.FileInfo(
          base.getFile().getExt(),
          base.getFile().getBytesTotal(),
          base.getFile().getContentType(),
          base.getFile().getOriginalFileName()
      ));
    }

    if (base.getUpload() != null) {
      dto.setUpload(new VideoVersionStatusDTO.UploadInfo(
          base.getUpload().getBytesReceived(),
          base.getUpload().getStartedAt(),
          base.getUpload().getUpdatedAt(),
          base.getUpload().getPercent(),
          base.getUpload().getNextOffset(),
          base.getUpload().getSpeedBps(),
          base.getUpload().getEtaSec()
      ));
    }

    if (base.getProcessing() != null) {
      dto.setProcessing(new VideoVersionStatusDTO.ProcessingInfo(
          mapStage(base.getProcessing().getStage()),
          base.getProcessing().getPercent(),
          base.getProcessing().getMessage(),
          base.getProcessing().getEtaSec()
      ));
    }

    if (base.getPlayback() != null) {
      dto.setPlayback(mapPlayback(base.getPlayback()));
    }

    if (base.getPreviews() != null) {
      List<VideoVersionStatusDTO.PreviewInfo> ps = new ArrayList<>();
      for (VideoStatusDTO.PreviewInfo p : base.getPreviews()) {
        // A preview with order 0 is flagged recommended, matching the rule used for draft
        // previews.
        ps.add(new VideoVersionStatusDTO.PreviewInfo(
            p.getId(),
            p.getOrder(),
            p.getUrl(),
            p.getHoverUrl(),
            (p.getOrder() != null && p.getOrder() == 0)
        ));
      }
      dto.setPreviews(ps);
    }

    if (base.getCover() != null) {
      dto.setCover(new VideoVersionStatusDTO.CoverInfo(
          base.getCover().getPreviewId(),
          base.getCover().getUrl(),
          base.getCover().getHoverUrl()
      ));
    }

    if (base.getStoryboard() != null) {
      dto.setStoryboard(new VideoVersionStatusDTO.StoryboardInfo(
          base.getStoryboard().getReady(),
          base.getStoryboard().getVttUrl(),
          base.getStoryboard().getMetaUrl()
      ));
    }

    if (base.getFailure() != null) {
      dto.setFailure(new VideoVersionStatusDTO.FailureInfo(
          base.getFailure().getCode(),
          base.getFailure().getMessage(),
          mapActions(base.getFailure().getActions())
      ));
    }

    // Active versions offer a single action pointing to the video's own status endpoint.
    dto.setActions(List.of(
        new VideoVersionStatusDTO.Action("open_status", "Открыть статус", "/v1/videos/" + base.getVideoId() + "/status", "GET")
    ));

    return dto;
  }

  /**
   * Dates become epoch seconds and the state becomes its enum name, or null when missing.
   */
  private VideoVersionSummaryDTO toSummary(VideoVersion ver) {
    VideoVersionSummaryDTO s = new VideoVersionSummaryDTO();
    s.setVersionId(ver.getId());
    s.setRevisionNumber(ver.getRevisionNumber());
    s.setActive(ver.getActive());
    s.setCancelled(ver.getCancelled());
    s.setOriginalFileName(ver.getOriginalFileName());
    s.setContentType(ver.getContentType());
    s.setBytesTotal(ver.getBytesTotal());
    s.setCreatedAt(epoch(ver.getCreatedAt()));
    s.setActivatedAt(epoch(ver.getActivatedAt()));
    s.setState(ver.getState() == null ? null : ver.getState().name());
    return s;
  }

  /**
   * Builds preview entries in stored order number, skipping entries without a usable asset.
   */
  private List<VideoVersionStatusDTO.PreviewInfo> loadPreviews(UUID attachmentId) {
    try {
      List<Preview> previews = previewRepo.findByAttachmentIdOrderByOrderNumber(attachmentId);
      List<VideoVersionStatusDTO.PreviewInfo> out = new ArrayList<>();
      for (Preview p : previews) {
        // Null or negative order numbers are excluded, the same rule hasPreviewThumbs uses.
        if (p.getOrderNumber() == null || p.getOrderNumber() < 0) continue;
        // Previews whose file is found neither locally nor in shared storage are left out, so the
        // client gets no dead links.
        if (!isPreviewAssetAvailable(p)) continue;

        String url = "/v1/previews/" + p.getId();
        // A hover URL is given only when a hover file is actually available.
        String hoverUrl = hasHoverAssetAvailable(p)
            ? ("/v1/previews/" + p.getId() + "/hover")
            : null;
        boolean recommended = p.getOrderNumber() == 0;

        out.add(new VideoVersionStatusDTO.PreviewInfo(
            p.getId(),
            p.getOrderNumber(),
            url,
            hoverUrl,
            recommended
        ));
      }
      // An empty result becomes null, which makes deriveCover return null too; any exception also
      // yields null.
      return out.isEmpty() ? null : out;
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * The cover is the first preview in the list, which is the lowest order number because the query
   * sorts by it.
   */
  private static VideoVersionStatusDTO.CoverInfo deriveCover(List<VideoVersionStatusDTO.PreviewInfo> previews) {
    if (previews == null || previews.isEmpty()) return null;

    VideoVersionStatusDTO.PreviewInfo first = previews.get(0);
    return new VideoVersionStatusDTO.CoverInfo(
        first.getId(),
        first.getUrl(),
        first.getHoverUrl()
    );
  }


  /**
   * The VTT and meta URLs are always filled in; only the ready flag tells whether the files exist
   * yet.
   */
  private VideoVersionStatusDTO.StoryboardInfo storyboardInfo(UUID attachmentId) {
    String sbBase = "/v1/storyboards/attachment/" + attachmentId;
    boolean ready = hasStoryboard(attachmentId);
    return new VideoVersionStatusDTO.StoryboardInfo(ready, sbBase + "/index.vtt", sbBase + "/meta.json");
  }

  /**
   * Builds draft playback URLs from the version id (raw) and the attachment id (VOD, download).
   */
  private VideoVersionStatusDTO.PlaybackInfo playbackForDraft(VideoVersion ver, Attachment att, boolean vodReady, boolean playable, String proxyUrl) {
    String rawUrl = "/v1/videos/" + ver.getVideoId() + "/versions/" + ver.getId() + "/raw";
    String vodUrl = vodReady ? ("/v1/vod/" + att.getId() + "/master.m3u8") : null;
    String downloadUrl = "/v1/attachments/" + att.getId();
    // Primary source priority: VOD master when ready, else the proxy file, else the raw upload.
    String primary = vodReady ? vodUrl : (proxyUrl != null ? proxyUrl : rawUrl);

    VideoVersionStatusDTO.PlaybackInfo p = new VideoVersionStatusDTO.PlaybackInfo();
    p.setPrimaryUrl(primary);
    p.setProxyUrl(proxyUrl);
    p.setProxyReady(proxyUrl != null);
    p.setRawUrl(rawUrl);
    // The fallback is always the raw endpoint, whatever the primary is.
    p.setFallbackUrl(rawUrl);
    p.setDownloadUrl(downloadUrl);
    p.setMime(ver.getContentType());
    p.setSupportsRange(true);
    // Fast start is set to true only with VOD output; otherwise it is left null instead of false.
    p.setFastStart(vodReady ? true : null);
    p.setOptimizedReady(vodReady);
    p.setRawPlayable(isBrowserPlayable(ver.getExt(), ver.getContentType()));
    p.setPlayable(playable);
    return p;
  }

  /**
   * Copies the fields shared by both playback DTOs directly.
   */
  private VideoVersionStatusDTO.PlaybackInfo mapPlayback(VideoStatusDTO.PlaybackInfo src) {
    if (src == null) return null;
    VideoVersionStatusDTO.PlaybackInfo p = new VideoVersionStatusDTO.PlaybackInfo();
    p.setPrimaryUrl(src.getPrimaryUrl());
    p.setRawUrl(src.getRawUrl());
    p.setFallbackUrl(src.getFallbackUrl());
    p.setDownloadUrl(src.getDownloadUrl());
    p.setMime(src.getMime());
    p.setSupportsRange(src.getSupportsRange());
    p.setFastStart(src.getFastStart());
    p.setOptimizedReady(src.getOptimizedReady());
    p.setPlayable(src.getPlayable());
    // The proxy, raw-playable and preview-duration values are read by getter name through
    // reflection, so a source class without such a getter leaves them null.
    p.setProxyUrl(readString(src, "getProxyUrl"));
    p.setProxyReady(readBoolean(src, "getProxyReady"));
    p.setRawPlayable(readBoolean(src, "getRawPlayable"));
    Number n = readNumber(src, "getPreviewDurationSec");
    if (n != null) p.setPreviewDurationSec(n.doubleValue());
    return p;
  }

  /**
   * The switch covers the four source states; a null state maps to null.
   */
  private static VideoVersionStatusDTO.State mapState(VideoStatusDTO.State s) {
    if (s == null) return null;
    return switch (s) {
      case UPLOADING -> VideoVersionStatusDTO.State.UPLOADING;
      case PROCESSING -> VideoVersionStatusDTO.State.PROCESSING;
      case READY -> VideoVersionStatusDTO.State.READY;
      case FAILED -> VideoVersionStatusDTO.State.FAILED;
    };
  }

  private static VideoVersionStatusDTO.ProcessingStage mapStage(VideoStatusDTO.ProcessingStage s) {
    if (s == null) return null;
    try {
      // Stages with the same name in both enums map directly.
      return VideoVersionStatusDTO.ProcessingStage.valueOf(s.name());
    } catch (Exception ignore) {
      // A TRANSCODING stage becomes PROXY; any other name without a match becomes PACKAGING.
      if ("TRANSCODING".equals(s.name())) {
        try { return VideoVersionStatusDTO.ProcessingStage.PROXY; } catch (Exception ignore2) { /* ignore */ }
        return VideoVersionStatusDTO.ProcessingStage.PACKAGING;
      }
      return VideoVersionStatusDTO.ProcessingStage.PACKAGING;
    }
  }

  /**
   * Copies the id, label and url of each action; a null list stays null.
   */
  private static List<VideoVersionStatusDTO.Action> mapActions(List<VideoStatusDTO.Action> actions) {
    if (actions == null) return null;
    List<VideoVersionStatusDTO.Action> out = new ArrayList<>();
    for (VideoStatusDTO.Action a : actions) {
      out.add(new VideoVersionStatusDTO.Action(a.getId(), a.getLabel(), a.getUrl()));
    }
    return out;
  }

  private VideoVersionStatusDTO.ProcessingInfo processingInfo(
      ProcessingTask previewTask,
      ProcessingTask storyboardTask,
      ProcessingTask vodTask,
      boolean previewsReady,
      boolean storyboardReady,
      boolean vodReady,
      boolean proxyReady,
      boolean processingAvailable
  ) {
    // With everything ready there is nothing to report, and the draft status shows no processing
    // section.
    if (previewsReady && storyboardReady && (vodReady || proxyReady)) return null;

    // Weights: proxy 20, previews 20, storyboard 20, VOD 40; a task marked DONE counts even before
    // its files are seen.
    int percent = 0;
    if (proxyReady) percent += 20;
    if (previewsReady || isDone(previewTask)) percent += 20;
    if (storyboardReady || isDone(storyboardTask)) percent += 20;
    // For example proxy ready and previews done but storyboard and VOD pending gives 40.
    if (vodReady || isDone(vodTask)) percent += 40;
    if (percent > 100) percent = 100;

    VideoVersionStatusDTO.ProcessingStage stage;
    String msg;

    // With processing unavailable and any task still PENDING, the stage is QUEUED regardless of
    // what is ready.
    if (!processingAvailable && (isPending(previewTask) || isPending(storyboardTask) || isPending(vodTask))) {
      stage = VideoVersionStatusDTO.ProcessingStage.QUEUED;
      msg = "Ожидаем воркер конвертации (worker offline).";
    } else if (!proxyReady) {
      stage = VideoVersionStatusDTO.ProcessingStage.PROXY;
      msg = "Готовим быструю версию для просмотра (proxy).";
    } else if (!previewsReady && !isDone(previewTask)) {
      stage = VideoVersionStatusDTO.ProcessingStage.THUMBNAILS;
      msg = "Генерируем превью (обложки).";
    } else if (!storyboardReady && !isDone(storyboardTask)) {
      stage = VideoVersionStatusDTO.ProcessingStage.STORYBOARD;
      msg = "Готовим storyboard (кадры для scrubbing).";
    } else {
      stage = VideoVersionStatusDTO.ProcessingStage.PACKAGING;
      msg = "Готовим версию для потокового просмотра (HLS).";
    }

    // ETA is not estimated for drafts.
    return new VideoVersionStatusDTO.ProcessingInfo(stage, percent, msg, null);
  }

  /**
   * Picks a failure code and message from the first task with a non-blank error message.
   */
  private VideoVersionStatusDTO.FailureInfo failureFromTasks(
      UUID videoId,
      VideoVersion ver,
      ProcessingTask previewTask,
      ProcessingTask storyboardTask,
      ProcessingTask vodTask
  ) {
    String code = "ERR_VERSION_PROCESSING";
    String msg = "Ошибка обработки версии.";

    // Priority is VOD, then storyboard, then preview; if none has a message the generic code and
    // message stay.
    if (vodTask != null && vodTask.getErrorMessage() != null && !vodTask.getErrorMessage().isBlank()) {
      code = "VOD_FAILED";
      msg = vodTask.getErrorMessage();
    } else if (storyboardTask != null && storyboardTask.getErrorMessage() != null && !storyboardTask.getErrorMessage().isBlank()) {
      code = "STORYBOARD_FAILED";
      msg = storyboardTask.getErrorMessage();
    } else if (previewTask != null && previewTask.getErrorMessage() != null && !previewTask.getErrorMessage().isBlank()) {
      code = "PREVIEW_FAILED";
      msg = previewTask.getErrorMessage();
    }

    List<VideoVersionStatusDTO.Action> actions = new ArrayList<>();
    // Failure actions let the user open or download the raw file, or cancel the draft.
    actions.add(new VideoVersionStatusDTO.Action("open_raw", "Открыть оригинал", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/raw"));
    actions.add(new VideoVersionStatusDTO.Action("download", "Скачать", "/v1/attachments/" + ver.getAttachmentId()));
    actions.add(new VideoVersionStatusDTO.Action("cancel", "Отменить", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/cancel"));

    return new VideoVersionStatusDTO.FailureInfo(code, msg, actions);
  }

  /**
   * Actions while bytes are still arriving: check status or cancel.
   */
  private List<VideoVersionStatusDTO.Action> actionsUploading(UUID videoId, VideoVersion ver) {
    List<VideoVersionStatusDTO.Action> actions = new ArrayList<>();
    actions.add(new VideoVersionStatusDTO.Action("status", "Статус", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/status"));
    actions.add(new VideoVersionStatusDTO.Action("cancel", "Отменить", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/cancel"));
    return actions;
  }

  /**
   * Every caller shown here passes true for allowActivate, so the activate action is always listed
   * for uploaded drafts.
   */
  private List<VideoVersionStatusDTO.Action> actionsDraft(UUID videoId, VideoVersion ver, boolean allowActivate) {
    List<VideoVersionStatusDTO.Action> actions = new ArrayList<>();
    actions.add(new VideoVersionStatusDTO.Action("status", "Статус", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/status"));
    actions.add(new VideoVersionStatusDTO.Action("open_raw", "Открыть оригинал", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/raw"));
    actions.add(new VideoVersionStatusDTO.Action("download", "Скачать", "/v1/attachments/" + ver.getAttachmentId()));
    if (allowActivate) {
      actions.add(new VideoVersionStatusDTO.Action("activate", "Сделать активной", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/activate"));
    }
    actions.add(new VideoVersionStatusDTO.Action("cancel", "Отменить", "/v1/videos/" + videoId + "/versions/" + ver.getId() + "/cancel"));
    return actions;
  }

  /**
   * Status helpers treat a null task as not in that status.
   */
  private static boolean isPending(ProcessingTask t) { return t != null && t.getStatus() == TaskStatusAtt.PENDING; }
  private static boolean isDone(ProcessingTask t) { return t != null && t.getStatus() == TaskStatusAtt.DONE; }
  private static boolean isError(ProcessingTask t) { return t != null && t.getStatus() == TaskStatusAtt.ERROR; }

  /**
   * A non-empty local master manifest wins; otherwise the shared storage probe decides, and any
   * exception means not ready.
   */
  private boolean hasVodMaster(UUID attachmentId) {
    try {
      Path master = vodPathHelper.masterManifest(attachmentId);
      if (Files.exists(master) && Files.size(master) > 0) return true;
      // Reached when the local manifest is absent or empty.
      var sr = vodSharedStorage.probeReady(attachmentId);
      return sr != null && sr.ready();
    } catch (Exception ignore) {
      return false;
    }
  }

  /**
   * The proxy file is expected as proxy.mp4 inside the attachment's VOD output directory.
   */
  private boolean hasProxyMp4(UUID attachmentId) {
    try {
      Path proxy = vodPathHelper.outDir(attachmentId).resolve("proxy.mp4");
      if (Files.exists(proxy) && Files.size(proxy) > 0) return true;
    } catch (Exception ignored) {
    }
    // A separate try block, so a failed local check still falls through to the shared storage
    // probe.
    try {
      var pr = vodSharedStorage.probe(attachmentId, "proxy.mp4");
      return pr != null && pr.exists();
    } catch (Exception ignore) {
      return false;
    }
  }

  /**
   * Public URL for the proxy; only used once hasProxyMp4 has returned true.
   */
  private static String proxyUrl(UUID attachmentId) {
    return "/v1/vod/" + attachmentId + "/proxy.mp4";
  }

  /**
   * True when at least one preview row has a non-negative order number; file presence is not
   * checked here, unlike loadPreviews.
   */
  private boolean hasPreviewThumbs(UUID attachmentId) {
    try {
      List<Preview> previews = previewRepo.findByAttachmentIdOrderByOrderNumber(attachmentId);
      return previews.stream().anyMatch(p -> p.getOrderNumber() != null && p.getOrderNumber() >= 0);
    } catch (Exception ignore) {
      return false;
    }
  }

  /**
   * Locally ready only when the VTT, the meta file and the first sheet (index 0) all exist;
   * otherwise shared storage is probed.
   */
  private boolean hasStoryboard(UUID attachmentId) {
    try {
      boolean localReady =
          Files.exists(previewPathHelper.storyboardVtt(attachmentId)) &&
              Files.exists(previewPathHelper.storyboardMeta(attachmentId)) &&
              Files.exists(previewPathHelper.storyboardSheet(attachmentId, 0));
      if (localReady) return true;

      var sr = storyboardSharedStorage.probeReady(attachmentId);
      return sr != null && sr.ready();
    } catch (Exception ignore) {
      return false;
    }
  }


  /**
   * A preview counts as available when its stored path resolves to a non-empty local file or
   * shared storage reports it exists.
   */
  private boolean isPreviewAssetAvailable(Preview preview) {
    if (preview == null) return false;

    String storagePath = preview.getStoragePath();
    if (storagePath != null && !storagePath.isBlank()) {
      Path local = resolvePreviewPath(storagePath);
      // A local hit skips the shared storage call.
      if (local != null) return true;

      var pr = previewSharedStorage.probe(storagePath);
      return pr != null && pr.exists();
    }

    // Previews without a stored path are never available.
    return false;
  }

  /**
   * Same two-step check as isPreviewAssetAvailable, applied to the hover file path.
   */
  private boolean hasHoverAssetAvailable(Preview preview) {
    if (preview == null) return false;

    String hoverPath = preview.getHoverStoragePath();
    if (hoverPath != null && !hoverPath.isBlank()) {
      Path local = resolvePreviewPath(hoverPath);
      if (local != null) return true;

      var pr = previewSharedStorage.probe(hoverPath);
      return pr != null && pr.exists();
    }

    return false;
  }

  /**
   * Returns the first candidate that is a regular, non-empty file, or null when none qualifies.
   */
  private Path resolvePreviewPath(String storagePath) {
    List<Path> candidates = resolvePreviewPathCandidates(storagePath, previewPathHelper.getRoot());

    for (Path candidate : candidates) {
      try {
        // Errors on one candidate are ignored so the next candidate is still tried.
        if (!Files.isRegularFile(candidate)) continue;
        if (Files.size(candidate) <= 0) continue;
        return candidate;
      } catch (Exception ignore) {
      }
    }

    return null;
  }

  /**
   * Yields up to two local paths for a stored preview path relative to the preview root.
   */
  private static List<Path> resolvePreviewPathCandidates(String storagePath, Path previewRoot) {
    List<Path> out = new ArrayList<>(3);
    if (storagePath == null || storagePath.isBlank() || previewRoot == null) {
      return out;
    }

    try {
      Path root = previewRoot.toAbsolutePath().normalize();
      Path raw = Paths.get(storagePath);

      // An absolute stored path is used as is, and no root-based candidate is added.
      if (raw.isAbsolute()) {
        out.add(raw.toAbsolutePath().normalize());
        return out;
      }

      // Relative paths are resolved against the root first.
      Path normalizedRel = raw.normalize();
      out.add(root.resolve(normalizedRel).normalize());

      // A leading "previews" segment is also tried without it, e.g. root /data/previews and
      // "previews/a/b.jpg" give /data/previews/previews/a/b.jpg and /data/previews/a/b.jpg.
      if (normalizedRel.getNameCount() > 0
          && "previews".equalsIgnoreCase(normalizedRel.getName(0).toString())) {
        // A path that is only "previews" reduces to the root itself.
        Path withoutPrefix = normalizedRel.getNameCount() == 1
            ? Paths.get("")
            : normalizedRel.subpath(1, normalizedRel.getNameCount());
        out.add(root.resolve(withoutPrefix).normalize());
      }
    } catch (Exception ignore) {
    }

    return out;
  }

  /**
   * Size of the staging file the upload service appends to, i.e. <storage
   * root>/.video_uploads/<attachment file name>.part, or 0 when it cannot be determined.
   */
  private long stagingPartSize(Attachment att) {
    try {
      String base = externalConfig.getFileStorageLocation();
      if (base == null || base.isBlank()) return 0L;

      Path baseDir = Paths.get(base).toAbsolutePath().normalize();
      Path stagingDir = baseDir.resolve(".video_uploads").normalize();

      // Only the last name segment of the stored file name is used.
      String safeFileName = Paths.get(att.getFileName()).getFileName().toString();
      if (safeFileName.isBlank()) return 0L;

      Path part = stagingDir.resolve(safeFileName + ".part").normalize();
      // A resolved path outside the staging directory yields 0 instead of a size.
      if (!part.startsWith(stagingDir)) return 0L;

      // No staging file yields 0, so the stored received count is used alone.
      return Files.exists(part) ? Files.size(part) : 0L;
    } catch (Exception ignore) {
      return 0L;
    }
  }

  /**
   * A total of zero or less gives 0; the result is clamped to 0..100, e.g. 3000 of 2000 bytes
   * gives 100.
   */
  private static int percent(long received, long total) {
    if (total <= 0) return 0;
    long p = (received * 100L) / total;
    if (p < 0) p = 0;
    if (p > 100) p = 100;
    return (int) p;
  }

  // epoch seconds, or null when the date is missing
  private static Long epoch(Date d) {
    return d == null ? null : (d.getTime() / 1000L);
  }

  /**
   * Extensions mp4, m4v, webm and ogg count as playable; otherwise the content type must contain
   * video/mp4, video/webm or video/ogg.
   */
  private static boolean isBrowserPlayable(String ext, String contentType) {
    String e = (ext == null ? "" : ext.toLowerCase(Locale.ROOT));
    if (e.equals("mp4") || e.equals("m4v") || e.equals("webm") || e.equals("ogg")) return true;

    String ct = (contentType == null ? null : contentType.toLowerCase(Locale.ROOT));
    return ct != null && (ct.contains("video/mp4") || ct.contains("video/webm") || ct.contains("video/ogg"));
  }

  /**
   * Either VIEW or EDIT on the video's parent grants read access; otherwise SecurityException.
   */
  private void assertView(VideoAsset v, UUID userId) {
    if (accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.VIEW)
        || accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) return;
    throw new SecurityException("Access denied");
  }

  /**
   * Changes require EDIT on the video's parent.
   */
  private void assertEdit(VideoAsset v, UUID userId) {
    if (accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) return;
    throw new SecurityException("Access denied");
  }

  /**
   * Calls a no-argument getter by name and returns its value as a string; a missing getter or a
   * failing call gives null.
   */
  private static String readString(Object src, String method) {
    try {
      Method m = src.getClass().getMethod(method);
      Object v = m.invoke(src);
      return v == null ? null : String.valueOf(v);
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * A Boolean result is returned as is, any other non-null value is parsed from its text (only
   * "true", in any case, gives true), and failures give null.
   */
  private static Boolean readBoolean(Object src, String method) {
    try {
      Method m = src.getClass().getMethod(method);
      Object v = m.invoke(src);
      if (v instanceof Boolean b) return b;
      if (v == null) return null;
      return Boolean.valueOf(v.toString());
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Returns the value only when it is a Number; anything else or any failure gives null.
   */
  private static Number readNumber(Object src, String method) {
    try {
      Method m = src.getClass().getMethod(method);
      Object v = m.invoke(src);
      return (v instanceof Number n) ? n : null;
    } catch (Exception ignore) {
      return null;
    }
  }

  // ============================================================
  // Upload helpers
  // ============================================================
  private static String safeOriginalName(String name) {
    // Null, blank or directory-only names fall back to "video".
    if (name == null) return "video";
    String n = name.trim();
    if (n.isBlank()) return "video";
    // Backslashes are treated as separators, so "C:\clips\a.mp4" and "clips/a.mp4" both become
    // "a.mp4".
    n = n.replace("\\", "/");
    int slash = n.lastIndexOf('/');
    if (slash >= 0) n = n.substring(slash + 1);
    if (n.isBlank()) return "video";
    return n;
  }

  /**
   * A missing or blank type falls back to the generic binary type.
   */
  private static String safeContentType(String ct) {
    if (ct == null) return "application/octet-stream";
    String c = ct.trim();
    if (c.isBlank()) return "application/octet-stream";
    return c;
  }

  /**
   * Takes the text after the last dot of the name; a name ending in a dot or having none falls
   * through to the content type.
   */
  private static String extOf(String originalFileName, String contentType) {
    if (originalFileName != null) {
      String n = originalFileName.trim();
      int dot = n.lastIndexOf('.');
      if (dot >= 0 && dot < n.length() - 1) return n.substring(dot + 1);
    }

    if (contentType != null) {
      String ct = contentType.toLowerCase(Locale.ROOT);
      // For a video/ type the subtype before any parameters is used, e.g. "video/webm; codecs=vp9"
      // gives "webm"; non-video types give "".
      if (ct.contains("video/")) {
        String sub = ct.substring(ct.indexOf("video/") + "video/".length());
        int semi = sub.indexOf(';');
        if (semi >= 0) sub = sub.substring(0, semi);
        sub = sub.trim();
        if (!sub.isBlank()) {
          // quicktime is mapped to the mov extension.
          if (sub.equals("quicktime")) return "mov";
          return sub;
        }
      }
    }
    return "";
  }

  /**
   * Lowercases and trims, e.g. " M P4!" gives "mp4"; a null or blank value gives "".
   */
  private static String sanitizeExt(String ext) {
    if (ext == null) return "";
    String e = ext.trim().toLowerCase(Locale.ROOT);
    if (e.isBlank()) return "";
    // Only ASCII letters and digits are kept, so the extension is safe to append to the stored
    // file name.
    e = e.replaceAll("[^a-z0-9]", "");
    // At most 10 characters are kept.
    if (e.length() > 10) e = e.substring(0, 10);
    return e;
  }

  // ============================================================
  // Quota
  // ============================================================
  private record StorageQuota(long usedBytes, long limitBytes, long availableBytes) {}

  /**
   * Quota applies to the top-level workspace above the parent. Parents that resolve to no stored
   * item or workspace give null, which means no quota. Negative used counts as 0.
   */
  private StorageQuota resolveQuota(UUID parentId, String parentTypeRaw) {
    // A missing parent id or type means no quota applies.
    if (parentId == null || parentTypeRaw == null) return null;

    WorkspaceItem parentItem = findParentItem(parentId, parentTypeRaw);
    if (parentItem == null) return null;

    // Quota belongs to the topmost workspace above the parent item, not to the direct parent.
    UUID topWsId = entityManager.findTopWorkspaceIdForItem(parentItem);
    Workspace ws = entityManager.findWorkspaceById(topWsId).orElse(null);
    if (ws == null) return null;

    // e.g. used 700 with limit 1000 gives available 300.
    long used = Math.max(0L, ws.getStorageUsedBytes());
    long limit = workspaceQuotaService.resolveStorageLimitBytes(ws);
    long available = Math.max(0L, limit - used);
    return new StorageQuota(used, limit, available);
  }

  /**
   * Checks and reserves in one step; with no resolvable quota or nothing to reserve, the current
   * figures (possibly null) are returned unchanged.
   */
  private StorageQuota reserveQuota(UUID parentId, String parentTypeRaw, long bytesToReserve) {
    StorageQuota current = resolveQuota(parentId, parentTypeRaw);
    if (current == null || bytesToReserve <= 0) return current;

    // e.g. used 900, reserving 200 against limit 1000 throws; used 500 passes and becomes 700.
    if (current.usedBytes + bytesToReserve > current.limitBytes) {
      throw new StorageLimitExceededException(
          "Storage limit exceeded (used=" + current.usedBytes
              + ", new=" + bytesToReserve
              + ", limit=" + current.limitBytes + ")"
      );
    }

    // The parent and workspace are looked up again so the write goes to a freshly loaded workspace
    // row.
    WorkspaceItem parentItem = findParentItem(parentId, parentTypeRaw);
    if (parentItem == null) return current;

    UUID topWsId = entityManager.findTopWorkspaceIdForItem(parentItem);
    Workspace ws = entityManager.findWorkspaceById(topWsId).orElse(null);
    if (ws == null) return current;

    // The reservation is added straight to the stored used bytes, before any bytes are uploaded.
    long usedAfter = Math.max(0L, ws.getStorageUsedBytes()) + bytesToReserve;
    ws.setStorageUsedBytes(usedAfter);
    entityManager.saveWorkspace(ws);
    // A recalculation is scheduled after the direct change so the stored figure can be brought
    // back in line with actual usage.
    workspaceRecalcManager.scheduleRecalc(ws.getId());

    // An unlimited limit (Long.MAX_VALUE) reports unlimited availability instead of a subtracted
    // value.
    long available = current.limitBytes == Long.MAX_VALUE
        ? Long.MAX_VALUE
        : Math.max(0L, current.limitBytes - usedAfter);

    return new StorageQuota(usedAfter, current.limitBytes, available);
  }

  private void releaseReservedQuota(UUID parentId, String parentTypeRaw, Long bytesToReleaseRaw) {
    // Null or negative amounts release nothing.
    long bytesToRelease = bytesToReleaseRaw == null ? 0L : Math.max(0L, bytesToReleaseRaw);
    if (bytesToRelease <= 0 || parentId == null || parentTypeRaw == null) return;

    WorkspaceItem parentItem = findParentItem(parentId, parentTypeRaw);
    if (parentItem == null) return;

    UUID topWsId = entityManager.findTopWorkspaceIdForItem(parentItem);
    Workspace ws = entityManager.findWorkspaceById(topWsId).orElse(null);
    if (ws == null) return;

    // Used bytes never go below zero, e.g. used 100 minus 300 gives 0.
    ws.setStorageUsedBytes(Math.max(0L, ws.getStorageUsedBytes() - bytesToRelease));
    entityManager.saveWorkspace(ws);
    workspaceRecalcManager.scheduleRecalc(ws.getId());
  }

  /**
   * Resolves the stored parent type like VideoIngestService: an unparsable, USER or mismatched
   * type is looked up against the stored items, so a genuine USER parent still gives null.
   */
  private WorkspaceItem findParentItem(UUID parentId, String parentTypeRaw) {
    ParentType pt;
    try {
      pt = ParentType.valueOf(parentTypeRaw.toUpperCase(Locale.ROOT));
    } catch (Exception e) {
      pt = null;
    }
    // Unparsable and USER types skip the typed lookup and go straight to the any-type lookup.
    WorkspaceItem item = (pt == null || pt == ParentType.USER)
        ? null
        : findRealParentItem(parentId, pt);
    // The fallback also covers a typed lookup that found nothing.
    return item != null ? item : videoIngestService.findParentItemAnyType(parentId);
  }

  private WorkspaceItem findRealParentItem(UUID parentId, ParentType parentType) {
    // Comment parents are resolved to the item the comment thread hangs on.
    if (parentType == ParentType.COMMENT) {
      return findRealParentForComment(parentId);
    }
    return entityManager.findWorkspaceItemById(parentId, parentType).orElse(null);
  }

  /**
   * Follows parent links through nested comments until a non-comment parent is reached; a missing
   * comment throws NoSuchElementException.
   */
  private WorkspaceItem findRealParentForComment(UUID commentId) {
    Comment c = commentRepository.findById(commentId)
        .orElseThrow(() -> new NoSuchElementException("Comment not found: " + commentId));
    // A comment replying to a comment recurses one level up.
    if ("COMMENT".equalsIgnoreCase(c.getParentType())) {
      return findRealParentForComment(c.getParentId());
    }

    ParentType pt;
    try {
      // An unknown parent type ends the search with null instead of throwing.
      pt = ParentType.valueOf(c.getParentType().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      return null;
    }

    // USER parents have no workspace item, so they give null.
    if (pt == ParentType.USER) return null;
    return entityManager.findWorkspaceItemById(c.getParentId(), pt).orElse(null);
  }
}
