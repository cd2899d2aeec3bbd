/*
 * Manages one podcast generation job per page: it checks page permissions, enforces a job count
 * limit on free-plan workspaces, replaces any earlier job and stores a PENDING row that carries
 * over the last playable audio as a fallback. Reads resolve the job's playable audio by trying the
 * completed attachment first and then the carried-over previous one, probing LOCAL storage and
 * undeleting soft-deleted LOCAL files that still have bytes. When neither attachment is usable, a
 * completed job row is deleted. Voice settings are normalized, stored as JSON on the job and
 * parsed back with defaults.
 */
package com.eldanix.service.podcast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.PlanType;
import com.eldanix.model.PodcastJob;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.podcast.GenerateRequest;
import com.eldanix.payload.podcast.JobResponse;
import com.eldanix.payload.podcast.JobStatus;
import com.eldanix.payload.podcast.PodcastResponse;
import com.eldanix.payload.podcast.VoiceConfig;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.PodcastJobRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Async podcast generation service.
 *
 * <p>Responsibilities (no network calls, no worker logic):
 * <ul>
 *   <li>Create/replace a single podcast job per page.</li>
 *   <li>Persist job status and metadata.</li>
 *   <li>Resolve completed page podcasts from the shared attachment model.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PodcastService {

    /**
     * Device id passed with every attachment deletion made here.
     */
    private static final UUID SYNC_API_DEVICE_ID =
            UUID.fromString("00000000-0000-0000-0000-0000000000AA");
    /**
     * Applies per user across all pages on a FREE workspace, and only when a page has no job yet,
     * so regenerating a page never counts against it.
     */
    private static final int FREE_PLAN_PODCAST_LIMIT = 3;

    private final PodcastJobRepository podcastJobRepository;
    private final AccessManager accessManager;
    private final AttachmentService attachmentService;
    private final ObjectMapper objectMapper;
    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;

    /**
     * Job status is stored as a string and compared with these values case-insensitively, so
     * "completed" also counts as COMPLETED.
     */
    private static final String STATUS_PENDING = JobStatus.PENDING.value();
    private static final String STATUS_COMPLETED = JobStatus.COMPLETED.value();

    @Transactional
    public JobResponse generate(final UserPrincipal principal, final GenerateRequest req)
            throws Exception {
        Objects.requireNonNull(principal, "principal");
        Objects.requireNonNull(req, "req");
        final UUID userId = principal.getId();

        final UUID pageId = req.getPageId();
        if (pageId == null) {
            throw new IllegalArgumentException("page_id is required");
        }
        // EDIT is required here because generation replaces and may delete the page's audio, while
        // the read methods need only VIEW.
        if (!this.accessManager.hasPermission(userId.toString(), pageId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on page");
        }

        final Optional<PodcastJob> existing =
                this.podcastJobRepository.findByPageId(pageId);
        // Replacing a page's existing job skips the limit; for example, a free user with 3 jobs
        // can regenerate a page that already has one, but starting a fourth page gives count 3 >=
        // 3 and throws.
        if (existing.isEmpty()) {
            final Workspace workspace = this.resolveWorkspaceForPage(pageId);
            // A null workspace, from a missing page or any lookup failure, skips the limit.
            if (workspace != null && workspace.getPlan() == PlanType.FREE) {
                final long count = this.podcastJobRepository.countByUserId(userId);
                if (count >= FREE_PLAN_PODCAST_LIMIT) {
                    throw new IllegalStateException("PODCAST_LIMIT_EXCEEDED");
                }
            }
        }
        UUID previousAudioAttachmentId = null;
        Double previousDurationSeconds = null;
        if (existing.isPresent()) {
            final PodcastJob existingJob = existing.get();
            // Cleanup is off here because the old row is deleted below anyway; a soft-deleted
            // LOCAL file may still be undeleted by this probe.
            final Attachment previousAudio =
                    this.resolveUsableAudioAttachment(existingJob, false);
            // When no attachment is playable, the effective id is carried over anyway, so the new
            // job still points at the last known audio.
            previousAudioAttachmentId = previousAudio == null
                    ? this.effectiveAudioAttachmentId(existingJob)
                    : previousAudio.getId();
            previousDurationSeconds = existingJob.getDurationSeconds();
            // Keeps at most one carried-over attachment: if the old job held completed audio A and
            // previous P, A becomes the new previous and P is deleted; when both ids match,
            // nothing is deleted.
            if (existingJob.getPreviousAudioAttachmentId() != null
                    && !existingJob.getPreviousAudioAttachmentId().equals(previousAudioAttachmentId)) {
                this.deleteAttachmentBestEffort(existingJob.getPreviousAudioAttachmentId(), userId);
            }
            // Deleting before the save below keeps one job row per page inside this transaction.
            this.podcastJobRepository.deleteByPageId(pageId);
        }

        // Normalize + persist VoiceConfig
        final VoiceConfig raw = req.getVoiceConfig();
        // Observability: log incoming req and language normalization
        log.info("[podcast-svc] req.voiceConfig={} (lang={})", raw == null ? "null" : this.toJson(raw), raw == null ? "null" : raw.getLanguage());
        // normalizeVoiceConfig fills defaults into the request's own object when one is given, so
        // the raw values have to be logged before this call.
        final VoiceConfig cfg = this.normalizeVoiceConfig(raw);
        final String cfgJson = this.toJson(cfg);
        log.info("[podcast-svc] normalized.lang={} cfgJson={}", cfg.getLanguage(), cfgJson);

        final Date now = new Date();
        final PodcastJob job = new PodcastJob();
        job.setJobId(UUID.randomUUID());
        job.setPageId(pageId);
        job.setUserId(userId);
        job.setStatus(STATUS_PENDING);
        job.setProgress(0);
        job.setMessage(null);
        job.setAudioAttachmentId(null);
        // The new job starts with no audio of its own; reads fall back to this previous attachment
        // until the job reaches COMPLETED with an audio id.
        job.setPreviousAudioAttachmentId(previousAudioAttachmentId);
        // The old duration is kept so the fallback audio shows a matching length while the new job
        // is pending.
        job.setDurationSeconds(previousDurationSeconds);
        job.setVoiceConfigJson(cfgJson);
        job.setTitle(req.getTitle());
        job.setContentHtml(req.getContent());
        job.setErrorMessage(null);
        job.setCreatedAt(now);
        job.setUpdatedAt(now);

        final PodcastJob saved = this.podcastJobRepository.save(job);
        return this.toJobResponse(saved);
    }

    @Transactional(readOnly = true)
    public JobResponse getJob(final UserPrincipal principal, final UUID jobId) throws Exception {
        Objects.requireNonNull(principal, "principal");
        if (jobId == null) {
            throw new IllegalArgumentException("job_id is required");
        }

        // The job is loaded before the permission check, because the page to check comes from the
        // job row.
        final PodcastJob job = this.podcastJobRepository.findById(jobId)
                .orElseThrow(() -> new NoSuchElementException("Job not found"));
        if (!this.accessManager.hasPermission(principal.getId().toString(), job.getPageId(), AccessRight.VIEW)) {
            throw new IllegalAccessException("No VIEW permission on page");
        }
        return this.toJobResponse(job);
    }

    /**
     * Not read-only: resolving the audio can undelete attachments and delete a stale job row.
     */
    @Transactional
    public PodcastResponse getPagePodcast(final UserPrincipal principal, final UUID pageId)
            throws Exception {
        Objects.requireNonNull(principal, "principal");
        if (pageId == null) {
            throw new IllegalArgumentException("page_id is required");
        }
        if (!this.accessManager.hasPermission(principal.getId().toString(), pageId, AccessRight.VIEW)) {
            throw new IllegalAccessException("No VIEW permission on page");
        }

        final PodcastJob job = this.podcastJobRepository.findByPageId(pageId).orElse(null);
        if (job == null) {
            // Returns null both for no job and for a job whose audio cannot be played.
            return null;
        }

        final Attachment audioAttachment = this.resolveUsableAudioAttachment(job);
        if (audioAttachment == null) {
            return null;
        }

        final PodcastResponse resp = new PodcastResponse();
        resp.setPageId(job.getPageId());
        resp.setAudioUrl(this.audioUrl(audioAttachment.getId()));
        // A missing duration becomes 0.0, unlike toJobResponse, which passes null through.
        resp.setDurationSeconds(job.getDurationSeconds() == null
                ? 0.0
                : job.getDurationSeconds().doubleValue());
        resp.setVoiceConfig(this.fromJson(job.getVoiceConfigJson()));
        resp.setCreatedAt(this.toInstant(job.getCreatedAt()));
        return resp;
    }

    @Transactional
    public void deletePagePodcast(final UserPrincipal principal, final UUID pageId) throws Exception {
        Objects.requireNonNull(principal, "principal");
        if (pageId == null) {
            throw new IllegalArgumentException("page_id is required");
        }
        if (!this.accessManager.hasPermission(principal.getId().toString(), pageId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on page");
        }

        // Unlike generate, deleting requires an existing job and throws when none exists.
        final PodcastJob job = this.podcastJobRepository.findByPageId(pageId)
                .orElseThrow(NoSuchElementException::new);
        final UUID attId = job.getAudioAttachmentId();
        if (attId != null) {
            this.deleteAttachmentBestEffort(attId, principal.getId());
        }
        final UUID previousAttId = job.getPreviousAudioAttachmentId();
        // The previous attachment is deleted only when it differs from the current one, so the
        // same id is never deleted twice.
        if (previousAttId != null && !previousAttId.equals(attId)) {
            this.deleteAttachmentBestEffort(previousAttId, principal.getId());
        }
        this.podcastJobRepository.deleteByPageId(pageId);
    }

    /**
     * Every exception is swallowed so the job row deletion that follows still runs when storage
     * cleanup fails.
     */
    private void deleteAttachmentBestEffort(final UUID attachmentId, final UUID userId) {
        try {
            this.attachmentService.deleteAttachment(attachmentId, userId, SYNC_API_DEVICE_ID);
        } catch (final IOException ignored) {
            // Best-effort cleanup. If the attachment is already gone, podcast row deletion can still proceed.
        } catch (final Exception ignored) {
            // Best-effort cleanup between relational and file storage.
        }
    }

    /**
     * Read paths use this overload, which deletes a completed job row whose referenced audio is
     * gone.
     */
    private Attachment resolveUsableAudioAttachment(final PodcastJob job) {
        return this.resolveUsableAudioAttachment(job, true);
    }

    private Attachment resolveUsableAudioAttachment(final PodcastJob job, final boolean cleanUpStale) {
        if (job == null) {
            return null;
        }
        // A non-completed job's own audio id is ignored, so a pending or failed job falls back to
        // its previous attachment.
        final UUID currentId = STATUS_COMPLETED.equalsIgnoreCase(job.getStatus())
                ? job.getAudioAttachmentId()
                : null;
        final Attachment current = this.resolveUsableAudioAttachment(job, currentId);
        if (current != null) {
            return current;
        }

        final UUID previousId = job.getPreviousAudioAttachmentId();
        if (previousId != null && !previousId.equals(currentId)) {
            final Attachment previous = this.resolveUsableAudioAttachment(job, previousId);
            if (previous != null) {
                return previous;
            }
        }

        // Cleanup runs only when some attachment was referenced; cleanUpStaleCompletedJob then
        // removes only COMPLETED rows, so a pending job with a missing fallback stays.
        if (cleanUpStale && (currentId != null || previousId != null)) {
            this.cleanUpStaleCompletedJob(job);
        }
        return null;
    }

    /**
     * Returns the attachment only when it is playable: a missing row gives null, a soft-deleted
     * LOCAL attachment with content is undeleted and returned, other soft-deleted ones give null,
     * a live LOCAL one must have a positive content size, and a live non-LOCAL one is returned
     * without probing storage.
     */
    private Attachment resolveUsableAudioAttachment(final PodcastJob job, final UUID attachmentId) {
        if (attachmentId == null) {
            return null;
        }

        final Optional<Attachment> optAtt = this.attachmentService.findAttachmentById(attachmentId);
        if (optAtt.isEmpty()) {
            log.warn(
                    "[podcast] audio attachment missing for job={} page={} attachment={}",
                    job.getJobId(),
                    job.getPageId(),
                    attachmentId);
            return null;
        }

        final Attachment att = optAtt.get();
        if (att.isDeleted()) {
            // Resurrect a soft-deleted LOCAL attachment whose file still has content:
            // probe the storage bypassing the deleted guard and undelete the row in place.
            if (att.getStorageType() != FileStorageType.LOCAL) {
                return null;
            }
            try {
                // The true flag is the deleted-guard bypass described above; a size of 0 or an
                // empty result leaves the attachment deleted and returns null.
                final Optional<Long> size =
                        this.attachmentService.getAttachmentContentSize(att, true);
                if (size.isPresent() && size.get() > 0L) {
                    log.info(
                            "[podcast] resurrecting soft-deleted LOCAL attachment={} for page={}",
                            att.getId(),
                            job.getPageId());
                    return this.attachmentService.undeleteAttachment(att);
                }
            } catch (final Exception ignored) {
                log.warn(
                        "[podcast] cannot resurrect attachment={} for page={}: {}",
                        att.getId(),
                        job.getPageId(),
                        ignored.getMessage());
            }
            return null;
        }
        if (att.getStorageType() == FileStorageType.LOCAL) {
            // Probe the actual file via the attachment service. A LOCAL row whose
            // bytes are missing or empty is treated as missing.
            try {
                final Optional<Long> size =
                        this.attachmentService.getAttachmentContentSize(att, false);
                // A zero-byte file counts as missing, so an empty LOCAL file never produces an
                // audio URL.
                if (size.isEmpty() || size.get() <= 0L) {
                    log.warn(
                            "[podcast] local audio file is not accessible for job={} page={} attachment={}",
                            job.getJobId(),
                            job.getPageId(),
                            att.getId());
                    return null;
                }
                return att;
            } catch (final Exception ignored) {
                log.warn(
                        "[podcast] local audio file check failed for job={} attachment={}: {}",
                        job.getJobId(),
                        att.getId(),
                        ignored.getMessage());
                return null;
            }
        }
        return att;
    }

    /**
     * Deletes by page id rather than job id, so the page's single job row is removed.
     */
    private void cleanUpStaleCompletedJob(final PodcastJob job) {
        if (job == null || !STATUS_COMPLETED.equalsIgnoreCase(job.getStatus())) {
            return;
        }
        try {
            this.podcastJobRepository.deleteByPageId(job.getPageId());
            log.info(
                    "[podcast] cleaned up stale completed job={} for page={}",
                    job.getJobId(),
                    job.getPageId());
        } catch (final Exception ignored) {
            log.warn(
                    "[podcast] failed to clean up stale completed job={}: {}",
                    job.getJobId(),
                    ignored.getMessage());
        }
    }

    /**
     * The audio URL here comes from the stored ids without any storage probe, so it may point at
     * audio that getPagePodcast would reject.
     */
    private JobResponse toJobResponse(final PodcastJob job) {
        final JobResponse resp = new JobResponse();
        resp.setJobId(job.getJobId());
        resp.setStatus(this.parseStatus(job.getStatus()));
        resp.setProgress(job.getProgress());
        resp.setMessage(job.getMessage());

        final UUID audioAttachmentId = this.effectiveAudioAttachmentId(job);
        resp.setAudioUrl(audioAttachmentId == null ? null : this.audioUrl(audioAttachmentId));
        resp.setDurationSeconds(job.getDurationSeconds());
        resp.setCreatedAt(this.toInstant(job.getCreatedAt()));
        resp.setUpdatedAt(this.toInstant(job.getUpdatedAt()));
        return resp;
    }

    /**
     * Picks the job's own audio only when it is COMPLETED and set; otherwise the previous
     * attachment id, which may be null.
     */
    private UUID effectiveAudioAttachmentId(final PodcastJob job) {
        if (job == null) {
            return null;
        }
        if (job.getAudioAttachmentId() != null
                && STATUS_COMPLETED.equalsIgnoreCase(job.getStatus())) {
            return job.getAudioAttachmentId();
        }
        return job.getPreviousAudioAttachmentId();
    }

    /**
     * Null, blank or unknown status strings all map to PENDING, so a bad stored value never fails
     * a response.
     */
    private JobStatus parseStatus(final String status) {
        if (status == null || status.isBlank()) {
            return JobStatus.PENDING;
        }
        try {
            return JobStatus.fromValue(status);
        } catch (final Exception ignored) {
            return JobStatus.PENDING;
        }
    }

    /**
     * Builds a relative path from the attachment id only; the attachment is not looked up here.
     */
    private String audioUrl(final UUID attachmentId) {
        return "/v1/attachments/" + attachmentId;
    }

    private Instant toInstant(final Date date) {
        return date == null ? null : date.toInstant();
    }

    /**
     * Only missing or out-of-range fields are replaced; for example, speed 2.5 or NaN becomes 1.0,
     * music volume 1.2 becomes 0.15, and a blank voice name takes the default.
     */
    private VoiceConfig normalizeVoiceConfig(final VoiceConfig cfg) {
        final VoiceConfig voice = cfg == null ? new VoiceConfig() : cfg;
        // Language is replaced only when null, so a blank language is kept as it is.
        if (voice.getLanguage() == null) {
            voice.setLanguage(new VoiceConfig().getLanguage());
        }
        if (voice.getHostVoice() == null || voice.getHostVoice().isBlank()) {
            voice.setHostVoice(new VoiceConfig().getHostVoice());
        }
        if (voice.getExpertVoice() == null || voice.getExpertVoice().isBlank()) {
            voice.setExpertVoice(new VoiceConfig().getExpertVoice());
        }
        if (Double.isNaN(voice.getSpeed()) || voice.getSpeed() < 0.5 || voice.getSpeed() > 2.0) {
            voice.setSpeed(1.0);
        }
        if (Double.isNaN(voice.getMusicVolume())
                || voice.getMusicVolume() < 0.0
                || voice.getMusicVolume() > 1.0) {
            voice.setMusicVolume(0.15);
        }
        return voice;
    }

    private String toJson(final VoiceConfig cfg) {
        try {
            return this.objectMapper.writeValueAsString(cfg);
        } catch (final JsonProcessingException ignored) {
            // A serialization failure stores an empty JSON object, which fromJson later reads back
            // as default settings.
            return "{}";
        }
    }

    /**
     * Blank or unparseable JSON yields a default VoiceConfig, so getPagePodcast always returns
     * voice settings.
     */
    private VoiceConfig fromJson(final String json) {
        if (json == null || json.isBlank()) {
            return new VoiceConfig();
        }
        try {
            return this.objectMapper.readValue(json, VoiceConfig.class);
        } catch (final Exception ignored) {
            return new VoiceConfig();
        }
    }

    private Workspace resolveWorkspaceForPage(final UUID pageId) {
        if (pageId == null) {
            return null;
        }
        try {
            // The page's root id is looked up as a workspace id; a missing page or workspace gives
            // null.
            return this.pageRepository
                    .findById(pageId)
                    .map(WorkspaceItem::getRootId)
                    .flatMap(this.workspaceRepository::findById)
                    .orElse(null);
        } catch (final Exception ignored) {
            return null;
        }
    }
}
