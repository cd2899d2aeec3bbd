/*
 * Manages WebVTT subtitle tracks for a video's source attachment: it lists their metadata, serves
 * sanitized payloads to viewers and to public links, accepts VTT or SRT uploads, changes the
 * default and disabled flags, deletes tracks, and creates tracks by AI transcription or by merging
 * per-participant meeting recordings. Tracks are keyed by the source attachment, not the video, so
 * videos that share an attachment share its tracks, and the code clears old defaults before saving
 * a new one. Automatic generation runs under a database lease per attachment. It picks media from
 * the source or its proxies, copying remote files to temp files that are deleted afterwards, then
 * transcribes, validates, optionally rewrites through the canonical transcript service, enforces
 * the size limit and saves. Each change clears the metadata cache, and each creation also
 * reindexes pages holding the video and publishes a subtitles-ready event.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.OpenAiAudioTranscriptionClient;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.ai.VideoAiPrivilegeService;
import com.eldanix.aigate.AiPayer;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.config.VodPathHelper;
import com.eldanix.dto.video.VideoSubtitleTrackDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.User;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoSubtitleTrack;
import com.eldanix.network.compute.ExternalNodeMedia;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoSubtitleTrackMeta;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.service.CanonicalTranscriptService.CanonicalTranscript;
import com.eldanix.service.CanonicalTranscriptService.InputSegment;
import com.eldanix.service.CanonicalTranscriptService.TranscriptLanguage;
import com.eldanix.service.vod.VodSharedStorage;
import com.eldanix.service.vod.VodSharedStorage.OpenOutcome;
import com.eldanix.service.vod.VodSharedStorage.OpenResult;
import com.eldanix.service.vod.VodSharedStorage.ProbeResult;
import com.eldanix.video.ParticipantTranscriptMerger;
import com.eldanix.video.ParticipantTranscriptMerger.MergeResult;
import com.eldanix.video.WebVttUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lombok's constructor injection fills the final fields. The three recording repositories and the
 * voiceprint service are field-injected as optional and stay null when no bean exists, which the
 * participant-track and voice-parking paths check before use.
 */
@Service
@RequiredArgsConstructor
public class VideoSubtitleService {

    private static final Logger log = LoggerFactory.getLogger(VideoSubtitleService.class);

    /**
     * A single static Jackson mapper, used only to read proxy manifests as trees; a configured
     * ObjectMapper is thread-safe, so every call shares this one instance.
     */
    private static final ObjectMapper MANIFEST_MAPPER = new ObjectMapper();

    /**
     * Cache name used by listMetaOnlyBySourceAttachment. evictSubtitleMetaCache clears the whole
     * cache under this name, not one key.
     */
    public static final String VIDEO_SUBTITLE_META_BY_SOURCE_CACHE = "videoSubtitleMetaBySource";

    /**
     * Upper bound in bytes for both the uploaded file and the final UTF-8 VTT payload. Zero or a
     * negative value turns both checks off. The default is 1048576.
     */
    @Value("${video.subtitles.maxBytes:1048576}")
    private long maxBytes;

    /**
     * Master switch for AI transcription. When it is off, generate and transcribeExternalNodeMedia
     * throw, and the ensure methods report TRANSCRIPTION_DISABLED.
     */
    @Value("${video.subtitles.ai.enabled:false}")
    private boolean aiEnabled;

    /**
     * Lets list start a blocking generation when a video has no tracks and the viewer can edit.
     */
    @Value("${video.subtitles.ai.autoOnRequest:true}")
    private boolean aiAutoOnRequest;

    /**
     * When true, transcription needs the FULL pipeline mode from the capabilities service.
     * Generation throws otherwise, and canTranscribeUploads reports false.
     */
    @Value("${video.subtitles.ai.requireConverter:true}")
    private boolean requireConverter;

    /**
     * Time to live of the per-attachment generation lease, in milliseconds; values below 1 are
     * raised to 1 when the lease is taken.
     */
    @Value("${video.subtitles.ai.autoLeaseTtlMs:600000}")
    private long aiLeaseTtlMs;

    /**
     * When true, a proxy file counts only if a manifest marks it complete and lists it with a
     * positive size. For local proxies that size must also match the file on disk.
     */
    @Value("${vod.shared-storage.require-manifest:false}")
    private boolean requireProxyManifest;

    /**
     * Routes generated and uploaded VTT through the canonical transcript service, whose returned
     * VTT then replaces the payload.
     */
    @Value("${video.transcript.canonical.enabled:false}")
    private boolean canonicalTranscriptEnabled;

    /**
     * Together with the client's own configuration, this decides whether generation tries diarized
     * transcription first.
     */
    @Value("${video.subtitles.diarization.enabled:false}")
    private boolean diarizationEnabled;

    /**
     * When true, a canonical transcript failure fails the whole track creation instead of falling
     * back to the plain VTT.
     */
    @Value("${video.transcript.canonical.required:false}")
    private boolean canonicalTranscriptRequired;

    private final VideoAssetRepository videoRepo;
    private final VideoSubtitleTrackRepository subtitleRepo;
    private final AttachmentRepository attachmentRepo;
    private final AccessManager accessManager;
    private final AttachmentService attachmentService;
    private final VodPathHelper vodPathHelper;

    private final VideoCapabilitiesService capabilitiesService;
    private final OpenAiKeyResolver openAiKeyResolver;
    private final VideoAiPrivilegeService privilegeService;
    private final OpenAiAudioTranscriptionClient transcriptionClient;
    private final DbLeaseService leaseService;
    private final UserRepository userRepository;

    private final CacheManager cacheManager;
    private final VideoPageReindexService videoPageReindexService;
    private final ApplicationEventPublisher eventPublisher;
    private final VodSharedStorage vodSharedStorage;
    private final CanonicalTranscriptService canonicalTranscriptService;
    private final AiPayer aiPayer;

    /**
     * Optional. When this or participantRecordingRepository is absent, assembling tracks from
     * participant recordings is skipped.
     */
    @Autowired(required = false)
    private LiveKitRecordingRepository liveKitRecordingRepository;

    @Autowired(required = false)
    private LiveKitParticipantRecordingRepository participantRecordingRepository;

    /**
     * Optional source of room events, used to fill participant names on recording tracks before
     * they are merged.
     */
    @Autowired(required = false)
    private LiveKitParticipantEventRepository participantEventRepository;

    /**
     * Optional. When null, diarized voices are not parked; setVoiceprintService can also set it.
     */
    @Autowired(required = false)
    private MeetingVoiceprintService voiceprintService;

    /**
     * Pulls a quoted constraint name of up to 128 characters out of a database error message; for
     * example, constraint "uk_track" yields uk_track.
     */
    private static final Pattern CONSTRAINT_NAME = Pattern.compile("constraint \"([^\"]{1,128})\"");

    /**
     * Mapper handed to ParticipantTrackNames.fill when participant recording tracks are named.
     */
    private static final ObjectMapper TRACK_NAMES_MAPPER = new ObjectMapper();

    /** Wires the optional voiceprint service directly. */
    void setVoiceprintService(MeetingVoiceprintService voiceprintService) {
        this.voiceprintService = voiceprintService;
    }

    /**
     * Viewer listing with no API key override; it may still start automatic generation using the
     * resolved key.
     */
    public List<VideoSubtitleTrackDTO> list(UUID videoId, UUID userId) {
        return list(videoId, userId, null);
    }

    /**
     * Read-only listing: it checks view access and, unlike list, never starts generation.
     */
    public List<VideoSubtitleTrackDTO> listMetaOnly(UUID videoId, UUID userId) {
        VideoAsset v = requireVideo(videoId);
        assertView(v, userId);

        return listMetaDtos(videoId, v.getSourceAttachmentId());
    }

    /**
     * Cached per source attachment and video. A null id skips the cache, and sync lets only one caller load
     * a missing entry. Every track change below clears the cache.
     */
    @Transactional(readOnly = true)
    @Cacheable(cacheNames = VIDEO_SUBTITLE_META_BY_SOURCE_CACHE, key = "{#sourceAttachmentId, #videoId}", condition = "#sourceAttachmentId != null", sync = true)
    public List<VideoSubtitleTrackDTO> listMetaOnlyBySourceAttachment(UUID videoId, UUID sourceAttachmentId) {
        // Guards direct calls. Through the cache proxy, a null sourceAttachmentId only bypasses
        // caching and still reaches this line.
        if (videoId == null || sourceAttachmentId == null) {
            return List.of();
        }
        return listMetaDtos(videoId, sourceAttachmentId);
    }

    /**
     * Returns the stored tracks when any exist. Only when there are none, autogen is allowed for
     * the video, both AI flags are on and the user can edit does it run a blocking generation
     * under the lease. Any outcome other than ready returns the empty list unchanged.
     */
    public List<VideoSubtitleTrackDTO> list(UUID videoId, UUID userId, String openAiApiKeyOverride) {
        VideoAsset v = requireVideo(videoId);
        assertView(v, userId);

        List<VideoSubtitleTrackDTO> current = listMetaDtos(videoId, v.getSourceAttachmentId());
        if (!current.isEmpty()) return current;

        if (isAutogenDisabled(v) || !aiEnabled || !aiAutoOnRequest) {
            return current;
        }

        if (!canEdit(v, userId)) {
            return current;
        }

        ArtifactAttemptResult result = tryAutoGenerateDefaultTrack(v, userId, openAiApiKeyOverride);
        if (!result.isReady()) {
            return current;
        }

        // Reads again so the newly saved track appears; listMetaDtos is not cached, so this read
        // bypasses the metadata cache.
        return listMetaDtos(videoId, v.getSourceAttachmentId());
    }

    public boolean isAiEnabled() {
        return aiEnabled;
    }

    /**
     * Mirrors the converter check in generateWithResolvedKey, so callers can hide the option
     * wherever generation would throw.
     */
    public boolean canTranscribeUploads() {
        if (!aiEnabled) return false;
        return !requireConverter || capabilitiesService.effectivePipelineMode() == VideoPipelineMode.FULL;
    }

    /**
     * Follows the same checks as ensureDefaultTrackIfMissing except the per-video autogen flag, so
     * it can still generate for a video whose automatic generation is switched off. It passes no
     * key override.
     */
    public ArtifactAttemptResult ensureDefaultTrackForMinutes(UUID videoId, UUID userId) {
        VideoAsset v = requireVideo(videoId);
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return ArtifactAttemptResult.notApplicable("SOURCE_ATTACHMENT_MISSING");
        }

        if (subtitleRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
            return ArtifactAttemptResult.alreadyReady("SUBTITLES_ALREADY_READY");
        }

        if (!aiEnabled) {
            return ArtifactAttemptResult.notApplicable("TRANSCRIPTION_DISABLED");
        }
        if (!canEdit(v, userId)) {
            return ArtifactAttemptResult.notApplicable("EDITOR_ACCESS_REQUIRED");
        }
        return tryAutoGenerateDefaultTrack(v, userId, null);
    }

    public ArtifactAttemptResult ensureDefaultTrackIfMissing(UUID videoId, UUID userId) {
        return ensureDefaultTrackIfMissing(videoId, userId, null);
    }

    /**
     * Checks run in order: missing source, existing ready track, per-video autogen flag, global AI
     * switch, then editor access. Each failing check maps to its own reason code, and generation
     * under the lease starts only when all of them pass.
     */
    public ArtifactAttemptResult ensureDefaultTrackIfMissing(UUID videoId, UUID userId, String openAiApiKeyOverride) {
        VideoAsset v = requireVideo(videoId);
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return ArtifactAttemptResult.notApplicable("SOURCE_ATTACHMENT_MISSING");
        }

        if (subtitleRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
            return ArtifactAttemptResult.alreadyReady("SUBTITLES_ALREADY_READY");
        }
        if (isAutogenDisabled(v)) {
            return ArtifactAttemptResult.notApplicable("AUTOGEN_DISABLED");
        }
        if (!aiEnabled) {
            return ArtifactAttemptResult.notApplicable("TRANSCRIPTION_DISABLED");
        }
        if (!canEdit(v, userId)) {
            return ArtifactAttemptResult.notApplicable("EDITOR_ACCESS_REQUIRED");
        }

        return tryAutoGenerateDefaultTrack(v, userId, openAiApiKeyOverride);
    }

    /**
     * Path with no acting user: editor access is not checked. The video owner's id stands in for
     * the user in key resolution, UI language and the payer's workspace.
     */
    public ArtifactAttemptResult ensureDefaultTrackForMeetingPipeline(UUID videoId) {
        VideoAsset v = requireVideo(videoId);
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return ArtifactAttemptResult.notApplicable("SOURCE_ATTACHMENT_MISSING");
        }
        if (subtitleRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
            return ArtifactAttemptResult.alreadyReady("SUBTITLES_ALREADY_READY");
        }
        if (isAutogenDisabled(v)) {
            return ArtifactAttemptResult.notApplicable("AUTOGEN_DISABLED");
        }
        if (!aiEnabled) {
            return ArtifactAttemptResult.notApplicable("TRANSCRIPTION_DISABLED");
        }

        return tryAutoGenerateDefaultTrack(v, v.getOwnerId(), null);
    }

    /** Whether this installation can separate the voices in a recording. */
    public boolean isDiarizationAvailable() {
        return diarizationEnabled && transcriptionClient.isDiarizationConfigured();
    }

    public boolean isCanonicalTranscriptEnabled() {
        return canonicalTranscriptEnabled;
    }

    /**
     * Transcribe the media of a node that another installation serves.
     *
     * <p>Media that is not recognised as external node media is refused, so this entry point
     * never transcribes this installation's own library without an attributed user.
     *
     * @return whether a job was started; false when the transcription already exists.
     */
    public boolean transcribeExternalNodeMedia(UUID videoId, String lang, boolean diarize) {
        VideoAsset v = requireVideo(videoId);
        if (!ExternalNodeMedia.isExternalNodeMedia(v)) {
            throw new SecurityException(
                    "Refusing an unattributed transcription of media that belongs to this installation: " + videoId);
        }
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            throw new IllegalStateException("Source attachment missing for video " + videoId);
        }
        if (!aiEnabled) {
            throw new IllegalStateException("AI subtitles are disabled");
        }
        if (diarize && !isDiarizationAvailable()) {
            throw new IllegalStateException("Diarization is not configured on this installation");
        }
        // A ready track means there is nothing to do, so false is returned. Errors from generation
        // propagate to the caller instead of becoming a result code.
        if (subtitleRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
            return false;
        }
        // Resolved with no user and no override; when no key or local endpoint is available this
        // throws IllegalStateException.
        OpenAiKeyResolver.ResolvedKey key = resolveTranscriptionKey(null, null);
        String normalizedLang = normalizeLang(lang);
        // Passes the raw lang, which generateWithResolvedKey normalizes again. makeDefault is
        // TRUE, diarization follows the caller's flag (already checked against availability), and
        // the payer is built with a null user.
        generateWithResolvedKey(
                v,
                null,
                key,
                lang,
                normalizeLabel(null, normalizedLang),
                "subtitles",
                Boolean.TRUE,
                Boolean.valueOf(diarize));
        return true;
    }

    @Transactional(readOnly = true)
    public String getVttPayload(UUID videoId, UUID userId, UUID trackId) {
        VideoAsset v = requireVideo(videoId);
        assertView(v, userId);
        return getVttPayloadForSource(v.getSourceAttachmentId(), trackId);
    }

    @Transactional(readOnly = true)
    public String getPublicVttPayload(UUID videoId, UUID trackId) {
        return getPublicVttPayload(videoId, trackId, null, null);
    }

    @Transactional(readOnly = true)
    public String getPublicVttPayload(UUID videoId, UUID trackId, String pinParam, String otpParam) {
        VideoAsset v = requireVideo(videoId);
        // Public access is judged on the source attachment's sharing settings, together with the
        // optional PIN and one-time code; the video item's own permissions are not consulted.
        Attachment attachment = attachmentRepo.findById(v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalArgumentException("Source attachment not found: "
                        + v.getSourceAttachmentId()));
        var access = attachmentService.resolvePublicAccess(attachment);
        if (!attachmentService.isPublicAccessSatisfied(access, pinParam, otpParam)) {
            throw new SecurityException("Access denied");
        }
        return getVttPayloadForSource(v.getSourceAttachmentId(), trackId);
    }

    private String getVttPayloadForSource(UUID sourceAttachmentId, UUID trackId) {
        // The lookup is scoped to the source attachment, so a track id that belongs to another
        // attachment is reported as not found.
        VideoSubtitleTrack t = subtitleRepo.findByIdAndSourceAttachmentId(trackId, sourceAttachmentId)
                .orElseThrow(() -> new IllegalArgumentException("Subtitle track not found: " + trackId));
        // Normalize the stored payload before it reaches the browser subtitle pipeline.
        return WebVttUtils.sanitizeForPlayback(t.getPayload());
    }

    @Transactional
    public VideoSubtitleTrackDTO upload(UUID videoId, UUID userId, MultipartFile file, String lang, String label, String kind, Boolean makeDefault) {
        // A null or zero-byte file is rejected before any lookup.
        if (file == null || file.isEmpty()) throw new IllegalArgumentException("file is required");
        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);

        String normalizedLang = normalizeLang(lang);
        String normalizedLabel = normalizeLabel(label, normalizedLang);
        String normalizedKind = normalizeKind(kind);
        // Reads, size-checks and converts the file (SRT to VTT) before canonicalization. The final
        // payload is checked again afterwards because canonicalization can change its length.
        String vtt = normalizeToVtt(file);
        // Uploaded text has no segments, so the canonical service parses the VTT itself; provider
        // and model are both recorded as manual-upload.
        vtt = canonicalizeIfEnabled(
                v.getSourceAttachmentId(), vtt, "manual-upload", "manual-upload", normalizedLang);
        enforcePayloadLimit(vtt);

        Date now = new Date();
        VideoSubtitleTrack t = new VideoSubtitleTrack();
        t.setId(UUID.randomUUID());
        t.setSourceAttachmentId(v.getSourceAttachmentId());
        t.setLang(normalizedLang);
        t.setLabel(normalizedLabel);
        t.setKind(normalizedKind);
        t.setDisabled(false);
        t.setFormat("vtt");
        t.setPayload(vtt);
        t.setCreatedAt(now);
        t.setUpdatedAt(now);

        // Ensure only ONE default track per sourceAttachmentId (set explicitly by user action or first upload).
        boolean anyDefaultAlready = !subtitleRepo.findBySourceAttachmentIdAndIsDefaultTrue(v.getSourceAttachmentId()).isEmpty();
        // Example: with a default already present and makeDefault null, the new track is not the
        // default. With makeDefault TRUE it becomes the default and the old default is cleared.
        boolean shouldBeDefault = Boolean.TRUE.equals(makeDefault) || !anyDefaultAlready;
        t.setDefault(shouldBeDefault);

        // Clearing runs before the save, so the new track, not yet stored, is never among the
        // cleared ones.
        if (shouldBeDefault) {
            unsetAllDefaults(v.getSourceAttachmentId(), now);
        }

        subtitleRepo.save(t);

        // Clears every cached metadata listing, since evictSubtitleMetaCache empties the whole
        // cache.
        evictSubtitleMetaCache(v.getSourceAttachmentId());

        // Reindexes the pages that contain this video, identified by both the video id and its
        // source attachment.
        videoPageReindexService.reindexPagesContainingVideo(v.getId(), v.getSourceAttachmentId());

        // Only publishes the SUBTITLES ready event for the attachment; listeners decide what
        // follows.
        upsertMeetingSummaryPage(v.getSourceAttachmentId());
        return toDto(v.getId(), t);
    }

    @Transactional
    public VideoSubtitleTrackDTO setDefault(UUID videoId, UUID userId, UUID trackId) {
        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);
        Date now = new Date();

        // An unknown id, or one that belongs to another attachment, throws
        // IllegalArgumentException.
        VideoSubtitleTrack target = subtitleRepo.findByIdAndSourceAttachmentId(trackId, v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalArgumentException("Subtitle track not found: " + trackId));

        // Unset previous default(s) for the same sourceAttachmentId.
        unsetAllDefaultsExcept(v.getSourceAttachmentId(), target.getId(), now);
        target.setDefault(true);
        target.setUpdatedAt(now);
        subtitleRepo.save(target);

        evictSubtitleMetaCache(v.getSourceAttachmentId());
        return toDto(videoId, target);
    }

    @Transactional
    public VideoSubtitleTrackDTO setDisabled(UUID videoId, UUID userId, UUID trackId, boolean isDisabled) {
        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);
        Date now = new Date();

        VideoSubtitleTrack target = subtitleRepo.findByIdAndSourceAttachmentId(trackId, v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalArgumentException("Subtitle track not found: " + trackId));

        // Only disabling the current default changes defaults. Re-enabling a track, or disabling
        // one that is not the default, leaves them as they are.
        boolean disablingDefault = isDisabled && target.isDefault();
        target.setDisabled(isDisabled);
        target.setUpdatedAt(now);

        if (disablingDefault) {
            target.setDefault(false);
            // The replacement is the earliest-created enabled track other than the target, which
            // is excluded by id. With no candidate, no track stays default.
            Optional<VideoSubtitleTrack> replacement = subtitleRepo
                    .findBySourceAttachmentIdOrderByCreatedAtAsc(v.getSourceAttachmentId())
                    .stream()
                    .filter(t -> !t.getId().equals(target.getId()))
                    .filter(t -> !t.isDisabled())
                    .findFirst();
            replacement.ifPresent(r -> {
                r.setDefault(true);
                r.setUpdatedAt(now);
                subtitleRepo.save(r);
            });
        }

        subtitleRepo.save(target);

        evictSubtitleMetaCache(v.getSourceAttachmentId());
        return toDto(videoId, target);
    }

    @Transactional
    public void delete(UUID videoId, UUID userId, UUID trackId) {
        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);
        VideoSubtitleTrack t = subtitleRepo.findByIdAndSourceAttachmentId(trackId, v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalArgumentException("Subtitle track not found: " + trackId));
        // Default status is read before the delete, since the entity is gone afterwards.
        boolean wasDefault = t.isDefault();
        subtitleRepo.delete(t);

        // Runs after the delete, so the deleted track cannot be chosen. The promoted track is the
        // earliest by creation time among the enabled tracks remaining.
        if (wasDefault) {
            // Promote the earliest remaining enabled track (if any).
            Optional<VideoSubtitleTrack> first = subtitleRepo
                    .findBySourceAttachmentIdOrderByCreatedAtAsc(v.getSourceAttachmentId())
                    .stream()
                    .filter(r -> !r.getId().equals(t.getId()))
                    .filter(r -> !r.isDisabled())
                    .findFirst();
            if (first.isPresent()) {
                VideoSubtitleTrack f = first.get();
                f.setDefault(true);
                f.setUpdatedAt(new Date());
                subtitleRepo.save(f);
            }
        }

        evictSubtitleMetaCache(v.getSourceAttachmentId());
    }

    @Transactional
    public VideoSubtitleTrackDTO generate(UUID videoId, UUID userId, String openAiApiKeyOverride, String lang, String label, String kind, Boolean makeDefault) {
        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);
        // Unlike the automatic paths, this throws on disabled AI or a missing key instead of
        // returning a result code; the key is resolved with the caller's override.
        if (!aiEnabled) {
            throw new IllegalStateException("AI subtitles are disabled");
        }

        OpenAiKeyResolver.ResolvedKey key = resolveTranscriptionKey(userId, openAiApiKeyOverride);

        return generateWithResolvedKey(v, userId, key, lang, label, kind, makeDefault);
    }

    /** The payer of a transcription: the workspace of the video's parent item and the user. */
    private OpenAiAudioTranscriptionClient.Payer payerOf(VideoAsset v, UUID userId) {
        // The workspace is looked up from the user and the video's parent item. On system paths
        // the user is null.
        return new OpenAiAudioTranscriptionClient.Payer(
                aiPayer.workspaceOfItem(userId, v.getParentId()), userId);
    }

    private VideoSubtitleTrackDTO generateWithResolvedKey(
            VideoAsset v,
            UUID userId,
            OpenAiKeyResolver.ResolvedKey key,
            String lang,
            String label,
            String kind,
            Boolean makeDefault
    ) {
        // A null diarize override means diarization follows isDiarizationAvailable.
        return generateWithResolvedKey(v, userId, key, lang, label, kind, makeDefault, null);
    }

    private VideoSubtitleTrackDTO generateWithResolvedKey(
            VideoAsset v,
            UUID userId,
            OpenAiKeyResolver.ResolvedKey key,
            String lang,
            String label,
            String kind,
            Boolean makeDefault,
            Boolean diarizeOverride) {
        // Checked before any media is fetched, so a missing converter fails without downloading
        // anything.
        if (requireConverter) {
            VideoPipelineMode pipelineMode = capabilitiesService.effectivePipelineMode();
            if (pipelineMode != VideoPipelineMode.FULL) {
                throw new IllegalStateException("Converter pipeline is not enabled (pipelineMode=" + pipelineMode + ")");
            }
        }

        String normalizedLang = normalizeLang(lang);
        normalizeLabel(label, normalizedLang);
        String normalizedKind = normalizeKind(kind);

        // Tracks with no language are left to the provider to detect; a known language pins
        // recognition. Diarization follows the installation's availability unless the caller
        // overrides it.
        boolean allowDiarize = diarizeOverride == null
                ? isDiarizationAvailable()
                : diarizeOverride.booleanValue() && transcriptionClient.isDiarizationConfigured();
        // Example: lang null normalizes to und and the provider receives null, so it detects the
        // language; lang en is passed on as en.
        String openAiLang = normalizedLang.equalsIgnoreCase("und") ? null : normalizedLang;
        OpenAiAudioTranscriptionClient.DiarizedTranscription heardVoices = null;

        // Media is chosen before the try, so a temporary copy is deleted in the finally whatever
        // the outcome.
        TranscriptionMedia media = pickTranscriptionMedia(v.getSourceAttachmentId());
        String vtt;
        List<InputSegment> canonicalSegments;
        String canonicalSourceFormat;
        String detectedLang;
        try {
            OpenAiAudioTranscriptionClient.DiarizedTranscription diarized = null;
            if (allowDiarize) {
                try {
                    // Diarization goes first. On HTTP 413 diarized stays null and the aligned
                    // transcription below runs instead; any other HTTP error propagates.
                    diarized = transcriptionClient.transcribeDiarized(media.path(), key.apiKey(), openAiLang, payerOf(v, userId));
                } catch (HttpStatusCodeException e) {
                    // Audio too large for diarization falls through to the plain transcription,
                    // which costs only the speaker names.
                    if (e.getStatusCode().value() != HttpStatus.PAYLOAD_TOO_LARGE.value()) {
                        throw e;
                    }
                    log.warn(
                            "Diarization refused this audio as too large; falling back to the chunked transcription so "
                                    + "the meeting still gets its words. videoId={}",
                            v.getId());
                }
            }
            // Diarized segments carry the speaker label as both the speaker key and the speaker
            // name for the canonical input.
            if (diarized != null) {
                vtt = WebVttUtils.fromDiarizedSegments(diarized.segments());
                canonicalSegments = diarized.segments().stream()
                        .map(segment -> new InputSegment(
                                segment.startSec(),
                                segment.endSec(),
                                segment.speaker(),
                                segment.speaker(),
                                segment.text()))
                        .toList();
                canonicalSourceFormat = "diarized_json";
                detectedLang = diarized.detectedLanguage();
                heardVoices = diarized;
            } else {
                // Plain path: the provider returns VTT and aligned segments together, and the
                // recorded source format comes from the current provider and model.
                OpenAiAudioTranscriptionClient.AlignedTranscription aligned = transcriptionClient.transcribeAligned(
                        media.path(), key.apiKey(), openAiLang, payerOf(v, userId));
                vtt = aligned.vtt();
                canonicalSegments = aligned.segments().stream()
                        .map(segment -> new InputSegment(
                                segment.startSec(),
                                segment.endSec(),
                                segment.speaker(),
                                segment.speaker(),
                                segment.text()))
                        .toList();
                canonicalSourceFormat = OpenAiAudioTranscriptionClient.responseFormatFor(
                        transcriptionClient.currentProvider(), transcriptionClient.currentModel());
                detectedLang = aligned.detectedLanguage();
            }
        } finally {
            // Runs even when transcription throws, so temp copies from remote storage are not left
            // behind.
            cleanupTranscriptionMedia(media);
        }
        // Normalizes line endings and the WEBVTT header before validation, so the parser always
        // sees one format.
        vtt = normalizeVtt(vtt);
        // An empty or time-invalid transcript is treated as an extraction failure.
        validateGeneratedVtt(vtt);
        // The language record carries both the requested language (null when undetermined) and the
        // one the provider detected.
        vtt = canonicalizeIfEnabled(v.getSourceAttachmentId(), vtt,
                transcriptionClient.currentProvider(), transcriptionClient.currentModel(),
                new TranscriptLanguage(openAiLang, detectedLang),
                canonicalSegments, canonicalSourceFormat);
        // Checked on the final, possibly canonicalized payload. A payload that is too large throws
        // IllegalArgumentException and nothing is saved; the voices below are not parked either.
        enforcePayloadLimit(vtt);

        // The voices are parked only once the payload has passed validation and the size limit.
        parkDiarizedVoices(v, heardVoices);

        // An unspecified track records the detected language instead.
        String storedLang = normalizedLang.equalsIgnoreCase("und")
                && detectedLang != null
                && !detectedLang.isBlank()
                ? normalizeLang(detectedLang)
                : normalizedLang;

        // Example: lang und with detected de stores de and, when no label was given, labels the
        // track DE. A requested en stays en whatever is detected.
        Date now = new Date();
        VideoSubtitleTrack t = new VideoSubtitleTrack();
        t.setId(UUID.randomUUID());
        t.setSourceAttachmentId(v.getSourceAttachmentId());
        t.setLang(storedLang);
        t.setLabel(normalizeLabel(label, storedLang));
        t.setKind(normalizedKind);
        t.setDisabled(false);
        t.setFormat("vtt");
        t.setPayload(vtt);
        t.setCreatedAt(now);
        t.setUpdatedAt(now);

        // Keep exactly one default per sourceAttachmentId.
        boolean anyDefaultAlready = !subtitleRepo.findBySourceAttachmentIdAndIsDefaultTrue(v.getSourceAttachmentId()).isEmpty();
        // Automatic generation and transcribeExternalNodeMedia both pass makeDefault true, so
        // their track always takes over the default.
        boolean shouldBeDefault = Boolean.TRUE.equals(makeDefault) || !anyDefaultAlready;
        t.setDefault(shouldBeDefault);
        if (shouldBeDefault) {
            unsetAllDefaults(v.getSourceAttachmentId(), now);
        }

        subtitleRepo.save(t);

        evictSubtitleMetaCache(v.getSourceAttachmentId());

        videoPageReindexService.reindexPagesContainingVideo(v.getId(), v.getSourceAttachmentId());

        upsertMeetingSummaryPage(v.getSourceAttachmentId());
        return toDto(v.getId(), t);
    }

    private String canonicalizeIfEnabled(
            UUID sourceAttachmentId,
            String vtt,
            String provider,
            String model,
            String language
    ) {
        // Upload form: there are no segments, so the canonical service parses the VTT, and the
        // source format is vtt.
        return canonicalizeIfEnabled(sourceAttachmentId, vtt, provider, model, language, null, "vtt");
    }

    private String canonicalizeIfEnabled(
            UUID sourceAttachmentId,
            String vtt,
            String provider,
            String model,
            String language,
            List<InputSegment> segments,
            String sourceFormat
    ) {
        return canonicalizeIfEnabled(sourceAttachmentId, vtt, provider, model,
                TranscriptLanguage.requested(language), segments, sourceFormat);
    }

    /**
     * Hands the voices heard in a diarized transcript to the voiceprint service, when it is present.
     * A failure here is logged and never fails the subtitles.
     */
    private void parkDiarizedVoices(
            VideoAsset video,
            OpenAiAudioTranscriptionClient.DiarizedTranscription diarized) {
        // Any missing piece, including a plain non-diarized transcription, makes this a no-op.
        if (voiceprintService == null || video == null || diarized == null) {
            return;
        }
        try {
            voiceprintService.parkDiarizedVoices(
                    video.getId(), video.getSourceAttachmentId(), diarized);
        } catch (RuntimeException e) {
            log.warn("Voices from a diarized transcript were not kept; the subtitles are unaffected."
                    + " sourceAttachmentId={} errorType={}",
                    video.getSourceAttachmentId(), e.getClass().getSimpleName());
        }
    }

    private String canonicalizeIfEnabled(
            UUID sourceAttachmentId,
            String vtt,
            String provider,
            String model,
            TranscriptLanguage language,
            List<InputSegment> segments,
            String sourceFormat
    ) {
        // When disabled, the input VTT is returned untouched and no revision is written.
        if (!canonicalTranscriptEnabled) return vtt;
        try {
            // Segments, when present, are used instead of reparsing the VTT. Both branches create
            // a ready revision and return its VTT, which becomes the stored payload.
            CanonicalTranscript canonical = segments == null
                    ? canonicalTranscriptService.createReadyRevisionFromVtt(
                    sourceAttachmentId, null, vtt, provider, model, language)
                    : canonicalTranscriptService.createReadyRevisionFromSegments(
                    sourceAttachmentId, null, segments, provider, model, language, sourceFormat);
            log.info(
                    "Canonical transcript revision ready. sourceAttachmentId={} revisionId={} qualityStatus={} requestedLanguage={} detectedLanguage={}",
                    sourceAttachmentId, canonical.revisionId(), canonical.qualityStatus(), language.requested(), language.detected());
            return canonical.vtt();
        } catch (RuntimeException e) {
            // Required mode rethrows, failing the upload or generation. Otherwise the log keeps
            // only the error type and the original VTT is stored.
            if (canonicalTranscriptRequired) {
                throw e;
            }
            log.warn(
                    "Canonical transcript shadow write failed; preserving legacy VTT. sourceAttachmentId={} errorType={}",
                    sourceAttachmentId, e.getClass().getSimpleName());
            return vtt;
        }
    }

    /** Announces that the subtitles of this source attachment are ready. */
    private void upsertMeetingSummaryPage(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) return;
        // Listeners receive only the attachment id and the artifact kind SUBTITLES.
        eventPublisher.publishEvent(new MediaArtifactReadyEvent(sourceAttachmentId, "SUBTITLES"));
    }

    /**
     * Uses a DB lease to avoid duplicated jobs across concurrent requests/nodes.
     */
    private ArtifactAttemptResult tryAutoGenerateDefaultTrack(VideoAsset v, UUID userId, String openAiApiKeyOverride) {
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        // The lease key is per source attachment, so videos sharing an attachment also share the
        // lease. When the lease is held elsewhere, this returns runningElsewhere at once without
        // waiting.
        String leaseKey = "video_subtitles_autogen:" + sourceAttachmentId;
        Optional<DbLeaseService.Lease> leaseOpt =
                leaseService.tryAcquire(leaseKey, Duration.ofMillis(Math.max(1, aiLeaseTtlMs)));
        if (leaseOpt.isEmpty()) return ArtifactAttemptResult.runningElsewhere("SUBTITLES_LEASE_HELD");

        DbLeaseService.Lease lease = leaseOpt.get();
        try {
            // Checked again under the lease, because another holder may have finished between the
            // caller's check and this acquisition.
            if (subtitleRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
                return ArtifactAttemptResult.alreadyReady("SUBTITLES_ALREADY_READY");
            }

            // A meeting recorded with separate participant tracks is assembled from those
            // tracks before falling back to the transcription provider.
            VideoSubtitleTrackDTO fromTracks = tryBuildDefaultTrackFromParticipantTracks(v, userId);
            // A validation or size failure inside assembly throws instead of returning null. It
            // therefore ends in the retryable failure below rather than falling back to the
            // provider.
            if (fromTracks != null) {
                return ArtifactAttemptResult.created("SUBTITLES_FROM_PARTICIPANT_TRACKS");
            }

            OpenAiKeyResolver.ResolvedKey key = resolveTranscriptionKeyOrNull(userId, openAiApiKeyOverride);
            // A missing key, or an unconfigured local endpoint, is a waiting state, not a failure.
            if (key == null) {
                return ArtifactAttemptResult.waiting("TRANSCRIPTION_PROVIDER_NOT_CONFIGURED");
            }

            // The user's UI language only names the label. The transcription language stays und,
            // so the provider detects it and the track stores the detected language. Example: UI
            // fr with detected en gives lang en and label FR.
            String uiLang = resolveUserLang(userId);
            String label = normalizeLabel(null, normalizeLang(uiLang));

            generateWithResolvedKey(v, userId, key, null, label, "subtitles", true);
            // Confirms that a ready row exists after generation; a return without one is reported
            // as retryable.
            if (!subtitleRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
                return ArtifactAttemptResult.retryableFailure(
                        "SUBTITLES_NOT_PERSISTED", "Generation completed without a subtitle track");
            }
            return ArtifactAttemptResult.created("SUBTITLES_CREATED");
        } catch (Exception e) {
            log.warn("Failed to auto-generate default video subtitles. videoId={} sourceAttachmentId={} userId={}",
                    v == null ? null : v.getId(), sourceAttachmentId, userId, e);
            return ArtifactAttemptResult.retryableFailure(
                    "SUBTITLES_GENERATION_FAILED", failureName(e));
        } finally {
            // Released on every exit path, so a failed attempt does not block the next one until
            // the TTL runs out.
            leaseService.release(lease);
        }
    }

    /**
     * A short failure handle: the exception type, the root cause type, the SQL state and
     * constraint of a root SQL failure, and a busy marker when any cause in the chain reports
     * the transcription as busy.
     */
    static String failureName(Throwable error) {
        // Walks the cause chain to at most 16 levels and stops at a cause that refers to itself;
        // root ends as the deepest throwable visited.
        Throwable root = error;
        boolean busy = false;
        int depth = 0;
        for (Throwable t = error; t != null && depth < 16; t = t.getCause() == t ? null : t.getCause(), depth++) {
            root = t;
            // The busy marker is matched by exact text against each message in the chain.
            busy |= "Audio transcription is busy; retry later".equals(t.getMessage());
        }
        String name = error.getClass().getSimpleName();
        // Example: a RuntimeException caused by an SQLException with state 23505, whose message
        // names constraint "uk_track", yields RuntimeException/SQLException 23505 uk_track.
        if (root != error) name += "/" + root.getClass().getSimpleName();
        if (root instanceof SQLException sql) {
            String state = sql.getSQLState();
            name += (state == null ? "" : " " + state) + constraintOf(sql.getMessage());
        }
        // When busy, the fixed busy text is appended so callers still see the retry hint.
        return busy ? name + ": Audio transcription is busy; retry later" : name;
    }

    private static String constraintOf(String message) {
        // A null message contributes nothing.
        if (message == null) {
            return "";
        }
        Matcher m = CONSTRAINT_NAME.matcher(message);
        if (m.find()) {
            return " " + m.group(1);
        }
        // These two failures name no constraint in the message.
        if (message.contains("value too long")) {
            return " value_too_long";
        }
        if (message.contains("null value in column")) {
            return " not_null";
        }
        return "";
    }

    /**
     * If this video stored separate participant recordings, assemble the subtitle track from their
     * completed transcript cues. Returns {@code null} when the recording repositories are absent,
     * there is no recording, or not every track has a transcript yet.
     *
     * <p>On {@code null} the caller keeps the normal flow: generate the transcript from the
     * original file via the audio transcription provider.
     */
    private VideoSubtitleTrackDTO tryBuildDefaultTrackFromParticipantTracks(VideoAsset v, UUID userId) {
        // Both of these repositories are required; the event repository is optional and only fills
        // names.
        if (liveKitRecordingRepository == null || participantRecordingRepository == null) {
            return null;
        }

        UUID sourceAttachmentId = v.getSourceAttachmentId();
        LiveKitRecording recording = liveKitRecordingRepository.findBySourceAttachmentId(sourceAttachmentId)
                .orElse(null);
        if (recording == null) {
            return null; // a regular video upload, not a participant-recording meeting
        }

        // Tracks come ordered by start time, and the merger receives them in that order.
        List<LiveKitParticipantRecording> tracks =
                participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId());

        if (participantEventRepository != null && recording.getRoomId() != null) {
            // Fills participant names from the room's events, newest first; the returned tracks
            // are saved when any come back.
            List<LiveKitParticipantRecording> named = ParticipantTrackNames.fill(
                    participantEventRepository.findByRoomIdOrderByCreatedAtDesc(recording.getRoomId()),
                    tracks,
                    TRACK_NAMES_MAPPER);
            if (!named.isEmpty()) {
                participantRecordingRepository.saveAll(named);
            }
        }

        // The merge reports whether every track is covered. An incomplete or empty merge returns
        // null so the provider path runs.
        MergeResult merged = ParticipantTranscriptMerger.mergeWithCoverage(recording, tracks);
        if (!merged.complete() || merged.cues().isEmpty()) {
            // Missing or not-yet-ready transcripts: remain on the existing transcription path.
            return null;
        }

        // Built and validated like provider output; a validation failure throws to the caller.
        String vtt = normalizeVtt(WebVttUtils.fromCues(merged.cues()));
        validateGeneratedVtt(vtt);
        // Unlike provider segments, these carry a separate speaker key and speaker name, plus the
        // id of the source track.
        List<InputSegment> segments = merged.segments().stream()
                .map(segment -> new InputSegment(
                        segment.startSec(),
                        segment.endSec(),
                        segment.speakerKey(),
                        segment.speakerName(),
                        segment.text(),
                        segment.sourceTrackId()))
                .toList();
        // No language is known for merged tracks, so both the requested and the detected language
        // are null.
        vtt = canonicalizeIfEnabled(
                sourceAttachmentId,
                vtt,
                "participant-tracks",
                "merge",
                new TranscriptLanguage(null, null),
                segments,
                "participant_tracks");
        enforcePayloadLimit(vtt);

        // The track language is the user's UI language, or und when it cannot be read; it is not
        // detected from the speech.
        String lang = normalizeLang(resolveUserLang(userId));
        Date now = new Date();
        VideoSubtitleTrack t = new VideoSubtitleTrack();
        t.setId(UUID.randomUUID());
        t.setSourceAttachmentId(sourceAttachmentId);
        t.setLang(lang);
        t.setLabel(normalizeLabel(null, lang));
        t.setKind("subtitles");
        t.setDisabled(false);
        t.setFormat("vtt");
        t.setPayload(vtt);
        t.setCreatedAt(now);
        t.setUpdatedAt(now);

        // This new track replaces any prior default.
        t.setDefault(true);
        unsetAllDefaults(sourceAttachmentId, now);

        subtitleRepo.save(t);

        evictSubtitleMetaCache(sourceAttachmentId);
        videoPageReindexService.reindexPagesContainingVideo(v.getId(), sourceAttachmentId);
        upsertMeetingSummaryPage(sourceAttachmentId);

        log.info("Default subtitle track assembled from participant tracks; transcription provider skipped."
                + " videoId={} sourceAttachmentId={} cues={}",
                v.getId(), sourceAttachmentId, merged.cues().size());

        return toDto(v.getId(), t);
    }

    /**
     * Throwing form used by explicit generation; the message says which provider is not
     * configured.
     */
    private OpenAiKeyResolver.ResolvedKey resolveTranscriptionKey(UUID userId, String openAiApiKeyOverride) {
        OpenAiKeyResolver.ResolvedKey key = resolveTranscriptionKeyOrNull(userId, openAiApiKeyOverride);
        if (key != null) return key;

        if (transcriptionClient.isLocalWhisperProvider()) {
            throw new IllegalStateException("Local Whisper transcription endpoint is not configured");
        }
        throw new IllegalStateException("OpenAI API key is not configured");
    }

    private OpenAiKeyResolver.ResolvedKey resolveTranscriptionKeyOrNull(UUID userId, String openAiApiKeyOverride) {
        // With the local endpoint provider, the key comes from the client's own configuration,
        // marked SYSTEM, and the user and override are ignored.
        if (transcriptionClient.isLocalWhisperProvider()) {
            if (!transcriptionClient.isLocalWhisperConfigured()) return null;
            return new OpenAiKeyResolver.ResolvedKey(
                    transcriptionClient.getConfiguredTranscriptionApiKey(),
                    OpenAiKeyResolver.Source.SYSTEM
            );
        }

        // Otherwise the resolver chooses from the override and the user's settings; an empty
        // result becomes null.
        return openAiKeyResolver.resolveDetailed(userId, openAiApiKeyOverride).orElse(null);
    }

    /**
     * Any lookup failure, a missing user or a blank language yields und; a language that is set is
     * trimmed.
     */
    private String resolveUserLang(UUID userId) {
        try {
            Optional<User> u = userRepository.findById(userId);
            if (u.isEmpty()) return "und";
            String l = u.get().getLang();
            if (l == null || l.trim().isBlank()) return "und";
            return l.trim();
        } catch (Exception e) {
            return "und";
        }
    }

    /**
     * Checks readiness in the same order as pickTranscriptionMedia but without copying: the source
     * attachment, then proxy.mp4 locally and in shared storage, then proxy_360.mp4 the same way.
     * Any exception yields false.
     */
    public boolean isTranscriptionMediaReady(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) return false;
        try {
            if (isSourceAttachmentReadyForTranscription(sourceAttachmentId)) return true;
            if (isLocalProxyReady(sourceAttachmentId, vodPathHelper.proxyMp4(sourceAttachmentId), "proxy.mp4")) return true;
            if (isSharedVodFileReady(sourceAttachmentId, "proxy.mp4")) return true;
            if (isLocalProxyReady(sourceAttachmentId,
                    vodPathHelper.proxy360Mp4(sourceAttachmentId),
                    "proxy_360.mp4")) return true;
            return isSharedVodFileReady(sourceAttachmentId, "proxy_360.mp4");
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns the first usable media. Copies from remote storage come back marked temporary and
     * local files do not. When nothing fits, it throws with the paths it tried.
     */
    private TranscriptionMedia pickTranscriptionMedia(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            throw new IllegalArgumentException("sourceAttachmentId is required");
        }

        Optional<TranscriptionMedia> source = resolveSourceAttachmentMedia(sourceAttachmentId);
        if (source.isPresent()) return source.get();

        Path p = vodPathHelper.proxyMp4(sourceAttachmentId);
        Optional<Path> proxy = isLocalProxyReady(sourceAttachmentId, p, "proxy.mp4") ? Optional.of(p) : Optional.empty();
        if (proxy.isPresent()) return new TranscriptionMedia(proxy.get(), false);
        Optional<TranscriptionMedia> sharedProxy = resolveSharedVodMedia(sourceAttachmentId, "proxy.mp4", "shared proxy");
        if (sharedProxy.isPresent()) return sharedProxy.get();

        Path p360 = vodPathHelper.proxy360Mp4(sourceAttachmentId);
        Optional<Path> proxy360 = isLocalProxyReady(sourceAttachmentId, p360, "proxy_360.mp4")
                ? Optional.of(p360)
                : Optional.empty();
        if (proxy360.isPresent()) return new TranscriptionMedia(proxy360.get(), false);
        Optional<TranscriptionMedia> sharedProxy360 = resolveSharedVodMedia(sourceAttachmentId, "proxy_360.mp4", "shared proxy360");
        if (sharedProxy360.isPresent()) return sharedProxy360.get();

        throw new IllegalStateException(
                "No usable media file found for transcription. Expected source attachment or proxy: "
                        + source.map(media -> media.path().toString()).orElse("<missing-source>")
                        + ", " + p + ", " + p360);
    }

    /**
     * Local storage is tried first and used in place; otherwise the content stream is copied to a
     * temp file. Any failure yields empty, so the caller moves on to the proxies.
     */
    private Optional<TranscriptionMedia> resolveSourceAttachmentMedia(UUID sourceAttachmentId) {
        Optional<Path> local = resolveLocalSourceAttachment(sourceAttachmentId);
        if (local.isPresent()) {
            Optional<Path> media = usableTranscriptionCandidate(local.get(), "source");
            if (media.isPresent()) {
                return Optional.of(new TranscriptionMedia(media.get(), false));
            }
        }
        try {
            Attachment attachment = attachmentRepo.findById(sourceAttachmentId).orElse(null);
            // Deleted attachments and ones with no storage type are not streamed.
            if (attachment == null || attachment.getStorageType() == null || attachment.isDeleted()) {
                return Optional.empty();
            }
            Optional<StreamedContent> contentOpt = attachmentService.openAttachmentContentStream(attachment, false);
            if (contentOpt.isEmpty()) return Optional.empty();

            // The attachment's file name only sets the temp file suffix.
            Path temp = copyToTemp(contentOpt.get().stream(), attachment.getFileName());
            Optional<Path> media = usableTranscriptionCandidate(temp, "source");
            if (media.isPresent()) {
                return Optional.of(new TranscriptionMedia(media.get(), true));
            }
            // A copy that turns out unusable is removed at once, since no TranscriptionMedia will
            // own it.
            deleteQuietly(temp);
            return Optional.empty();
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    /**
     * Only LOCAL attachments resolve. The path is storagePath joined with fileName and normalized,
     * and it must be a regular file.
     */
    private Optional<Path> resolveLocalSourceAttachment(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) return Optional.empty();
        try {
            Attachment attachment = attachmentRepo.findById(sourceAttachmentId).orElse(null);
            if (attachment == null || attachment.getStorageType() != FileStorageType.LOCAL) {
                return Optional.empty();
            }
            String storagePath = attachment.getStoragePath();
            String fileName = attachment.getFileName();
            if (storagePath == null || storagePath.isBlank() || fileName == null || fileName.isBlank()) {
                return Optional.empty();
            }
            Path path = Path.of(storagePath, fileName).normalize();
            if (Files.isRegularFile(path)) {
                return Optional.of(path);
            }
        } catch (Exception ignore) {
        }
        return Optional.empty();
    }

    /**
     * For remote content, readiness is shown only by opening the content stream and closing it at
     * once, without reading.
     */
    private boolean isSourceAttachmentReadyForTranscription(UUID sourceAttachmentId) {
        Optional<Path> local = resolveLocalSourceAttachment(sourceAttachmentId);
        if (local.flatMap(path -> usableTranscriptionCandidate(path, "source")).isPresent()) {
            return true;
        }
        try {
            Attachment attachment = attachmentRepo.findById(sourceAttachmentId).orElse(null);
            if (attachment == null || attachment.getStorageType() == null || attachment.isDeleted()) {
                return false;
            }
            Optional<StreamedContent> contentOpt = attachmentService.openAttachmentContentStream(attachment, false);
            if (contentOpt.isEmpty()) return false;
            try (InputStream in = contentOpt.get().stream()) {
                return in != null;
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * When manifests are required, a shared file counts only after the shared manifest lists it;
     * otherwise a positive probe is enough.
     */
    private boolean isSharedVodFileReady(UUID sourceAttachmentId, String relativePath) {
        if (sourceAttachmentId == null || relativePath == null || relativePath.isBlank()) return false;
        try {
            if (requireProxyManifest && !sharedManifestAllows(sourceAttachmentId, relativePath)) return false;
            ProbeResult probe = vodSharedStorage.probe(sourceAttachmentId, relativePath);
            return probe != null && probe.exists();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The shared file is downloaded to a temp file only when it opens with outcome FOUND and a
     * resource; the label only names the candidate.
     */
    private Optional<TranscriptionMedia> resolveSharedVodMedia(UUID sourceAttachmentId, String relativePath, String label) {
        if (sourceAttachmentId == null || relativePath == null || relativePath.isBlank()) return Optional.empty();
        try {
            if (requireProxyManifest && !sharedManifestAllows(sourceAttachmentId, relativePath)) return Optional.empty();
            OpenResult opened = vodSharedStorage.open(sourceAttachmentId, relativePath);
            if (opened == null
                    || opened.outcome() != OpenOutcome.FOUND
                    || opened.resource() == null) {
                return Optional.empty();
            }
            Path temp = copyToTemp(opened.resource().getInputStream(), relativePath);
            Optional<Path> media = usableTranscriptionCandidate(temp, label);
            if (media.isPresent()) {
                return Optional.of(new TranscriptionMedia(media.get(), true));
            }
            deleteQuietly(temp);
            return Optional.empty();
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    /**
     * Takes ownership of the stream and always closes it. If the copy fails, the temp file is
     * deleted and the error propagates; on success the caller must delete the file.
     */
    private Path copyToTemp(InputStream inputStream, String fileName) throws IOException {
        String suffix = transcriptionTempSuffix(fileName);
        Path temp = Files.createTempFile("layers-video-transcribe-", suffix);
        boolean handedOver = false;
        try (InputStream in = inputStream) {
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            handedOver = true;
            return temp;
        } finally {
            if (!handedOver) {
                try { Files.deleteIfExists(temp); } catch (IOException ignore) { }
            }
        }
    }

    /**
     * Examples: clip.MP4 gives .MP4, a/b/talk.m4a gives .m4a, noext or name. gives .media, an
     * extension longer than 16 characters gives .media, and a null or blank name gives .bin.
     */
    private String transcriptionTempSuffix(String fileName) {
        String safe = fileName == null || fileName.isBlank()
                ? "media.bin"
                : Path.of(fileName).getFileName().toString();
        int dot = safe.lastIndexOf('.');
        if (dot >= 0 && dot < safe.length() - 1) {
            String ext = safe.substring(dot);
            return ext.length() <= 16 ? ext : ".media";
        }
        return ".media";
    }

    /**
     * Only temporary copies are deleted; local source and proxy files are left in place.
     */
    private void cleanupTranscriptionMedia(TranscriptionMedia media) {
        if (media != null && media.temporary()) {
            deleteQuietly(media.path());
        }
    }

    private void deleteQuietly(Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignore) {
        }
    }

    /**
     * A candidate is usable when it is an existing regular file.
     */
    private Optional<Path> usableTranscriptionCandidate(Path file, String label) {
        if (!isRegularFile(file)) return Optional.empty();
        return Optional.of(file);
    }

    /**
     * A local proxy must exist as a regular file. proxy_360.mp4 is also refused while its partial
     * marker exists, or if looking up the marker throws.
     */
    private boolean isLocalProxyReady(UUID attachmentId, Path file, String relativePath) {
        if (!isRegularFile(file)) return false;
        if ("proxy_360.mp4".equals(relativePath)) {
            try {
                Path partialMarker = vodPathHelper.proxy360PartialMarker(attachmentId);
                if (partialMarker != null && Files.exists(partialMarker)) return false;
            } catch (Exception ignore) {
                return false;
            }
        }
        // Without manifests, an existing file (with no partial marker for the 360 proxy) is ready.
        // With them, the local manifest must list the file at its exact size on disk.
        if (!requireProxyManifest) return true;
        try {
            Path manifest = vodPathHelper.proxyManifest(attachmentId);
            if (manifest == null || !Files.isRegularFile(manifest)) return false;
            try (InputStream in = Files.newInputStream(manifest)) {
                return manifestAllows(in, attachmentId, relativePath, Files.size(file));
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Reads proxy-manifest.json from shared storage and passes -1, which skips the size comparison
     * since there is no local file to measure.
     */
    private boolean sharedManifestAllows(UUID attachmentId, String relativePath) {
        try {
            OpenResult opened = vodSharedStorage.open(attachmentId, "proxy-manifest.json");
            if (opened == null || opened.outcome() != OpenOutcome.FOUND || opened.resource() == null) {
                return false;
            }
            try (InputStream in = opened.resource().getInputStream()) {
                return manifestAllows(in, attachmentId, relativePath, -1L);
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Example: complete true, partial false, a matching attachmentId and artifacts holding path
     * proxy.mp4 with bytes 500 allow proxy.mp4 when the expected size is -1 or 500. A missing
     * partial field counts as partial, and only the first artifact entry with a matching path
     * decides.
     */
    private boolean manifestAllows(InputStream input, UUID attachmentId, String relativePath, long expectedLocalBytes)
            throws IOException {
        var root = MANIFEST_MAPPER.readTree(input);
        if (root == null
                || !root.path("complete").asBoolean(false)
                || root.path("partial").asBoolean(true)
                || !attachmentId.toString().equals(root.path("attachmentId").asText())) {
            return false;
        }
        var artifacts = root.path("artifacts");
        if (!artifacts.isArray()) return false;
        for (var artifact : artifacts) {
            if (relativePath.equals(artifact.path("path").asText())) {
                long bytes = artifact.path("bytes").asLong(0L);
                return bytes > 0L && (expectedLocalBytes < 0L || bytes == expectedLocalBytes);
            }
        }
        return false;
    }

    private boolean isRegularFile(Path file) {
        return file != null && Files.isRegularFile(file);
    }

    /**
     * A null payload passes. The count is in UTF-8 bytes, so multibyte text reaches the limit with
     * fewer characters.
     */
    private void enforcePayloadLimit(String vtt) {
        if (vtt == null) return;
        if (maxBytes <= 0) return;
        int bytes = vtt.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > maxBytes) {
            throw new IllegalArgumentException(
                    "Subtitle payload is too large. bytes=" + bytes + ", maxBytes=" + maxBytes);
        }
    }

    /**
     * Uses the metadata projection so payloads are not loaded; tracks are ordered by creation
     * time, oldest first.
     */
    private List<VideoSubtitleTrackDTO> listMetaDtos(UUID videoId, UUID sourceAttachmentId) {
        List<VideoSubtitleTrackMeta> tracks = subtitleRepo.findMetaBySourceAttachmentIdOrderByCreatedAtAsc(sourceAttachmentId);
        List<VideoSubtitleTrackDTO> out = new ArrayList<>();
        for (VideoSubtitleTrackMeta t : tracks) {
            out.add(toDto(videoId, t));
        }
        return out;
    }

    /**
     * The URL is built from the video id, not the attachment, so the same track gets a different
     * URL for each video.
     */
    private VideoSubtitleTrackDTO toDto(UUID videoId, VideoSubtitleTrack t) {
        String url = "/v1/videos/" + videoId + "/subtitles/" + t.getId() + ".vtt";
        return new VideoSubtitleTrackDTO(
                t.getId(),
                t.getLang(),
                t.getLabel(),
                t.getKind(),
                t.isDefault(),
                t.isDisabled(),
                t.getFormat(),
                url
        );
    }

    private VideoSubtitleTrackDTO toDto(UUID videoId, VideoSubtitleTrackMeta t) {
        String url = "/v1/videos/" + videoId + "/subtitles/" + t.getId() + ".vtt";
        return new VideoSubtitleTrackDTO(
                t.getId(),
                t.getLang(),
                t.getLabel(),
                t.getKind(),
                t.getIsDefault(),
                t.getIsDisabled(),
                t.getFormat(),
                url
        );
    }

    /**
     * Falls back to treating the id as a source attachment id and taking the top video for it;
     * when neither matches it throws IllegalArgumentException.
     */
    private VideoAsset requireVideo(UUID videoId) {
        return videoRepo.findById(videoId)
                .or(() -> videoRepo.findTopBySourceAttachmentId(videoId))
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    }

    /**
     * EDIT alone also grants view. Permissions are checked on the video's parent item, and a null
     * userId fails here with NullPointerException.
     */
    private void assertView(VideoAsset v, UUID userId) {
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.VIEW)
                && !accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
    }

    /**
     * Any exception, including one from a null userId, counts as no edit access.
     */
    private boolean canEdit(VideoAsset v, UUID userId) {
        try {
            return accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT);
        } catch (Exception e) {
            return false;
        }
    }

    private void assertEdit(VideoAsset v, UUID userId) {
        if (!canEdit(v, userId)) {
            throw new SecurityException("Access denied");
        }
    }

    /**
     * Only an explicit TRUE disables autogen; null means it is enabled.
     */
    private static boolean isAutogenDisabled(VideoAsset v) {
        return v != null && Boolean.TRUE.equals(v.getAutogenDisabled());
    }

    /**
     * Clears every stored default for the attachment, saving each track in turn.
     */
    private void unsetAllDefaults(UUID sourceAttachmentId, Date now) {
        List<VideoSubtitleTrack> prevDefaults = subtitleRepo.findBySourceAttachmentIdAndIsDefaultTrue(sourceAttachmentId);
        for (VideoSubtitleTrack p : prevDefaults) {
            p.setDefault(false);
            p.setUpdatedAt(now);
            subtitleRepo.save(p);
        }
    }

    /**
     * Same as unsetAllDefaults but leaves exceptId untouched, so setDefault does not clear its own
     * target; a null exceptId clears all defaults.
     */
    private void unsetAllDefaultsExcept(UUID sourceAttachmentId, UUID exceptId, Date now) {
        List<VideoSubtitleTrack> prevDefaults = subtitleRepo.findBySourceAttachmentIdAndIsDefaultTrue(sourceAttachmentId);
        for (VideoSubtitleTrack p : prevDefaults) {
            if (exceptId != null && exceptId.equals(p.getId())) continue;
            p.setDefault(false);
            p.setUpdatedAt(now);
            subtitleRepo.save(p);
        }
    }

    /**
     * Clears every entry in the cache, not only those for this attachment; a missing cache is
     * ignored.
     */
    private void evictSubtitleMetaCache(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) return;
        Cache cache = cacheManager.getCache(VIDEO_SUBTITLE_META_BY_SOURCE_CACHE);
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Example: " en-US " gives en-US, blank gives und, and anything longer than 16 characters is
     * cut to 16.
     */
    private String normalizeLang(String lang) {
        String s = lang == null ? "" : lang.trim();
        if (s.isBlank()) return "und";
        if (s.length() > 16) s = s.substring(0, 16);
        return s;
    }

    /**
     * Example: label " Deutsch " gives Deutsch, no label with lang fr gives FR, and no label with
     * und gives Subtitles. Labels are cut to 128 characters.
     */
    private String normalizeLabel(String label, String lang) {
        String s = label == null ? "" : label.trim();
        if (!s.isBlank()) {
            if (s.length() > 128) s = s.substring(0, 128);
            return s;
        }
        if (lang != null && !lang.isBlank() && !lang.equalsIgnoreCase("und")) {
            return lang.toUpperCase(Locale.ROOT);
        }
        return "Subtitles";
    }

    /**
     * Trimmed and lowercased; blank becomes subtitles and anything longer is cut to 32 characters.
     * Other values are kept as given.
     */
    private String normalizeKind(String kind) {
        String s = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) return "subtitles";
        if (s.length() > 32) s = s.substring(0, 32);
        return s;
    }

    /**
     * The size is checked on the raw bytes before decoding, and the text is read as UTF-8 with a
     * leading BOM dropped. A WEBVTT header wins over the file name; otherwise a .srt name or any
     * --> marker selects SRT conversion. Failures other than IllegalArgumentException are
     * rewrapped as one carrying the read failure's message.
     */
    private String normalizeToVtt(MultipartFile file) {
        try {
            byte[] bytes = file.getBytes();
            if (maxBytes > 0 && bytes.length > maxBytes) {
                throw new IllegalArgumentException(
                        "Subtitle file is too large. bytes=" + bytes.length + ", maxBytes=" + maxBytes);
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);

            String name = file.getOriginalFilename() == null ? "" : file.getOriginalFilename().toLowerCase(Locale.ROOT);
            boolean looksVtt = text.trim().startsWith("WEBVTT");
            boolean isSrt = name.endsWith(".srt") || (!looksVtt && text.contains("-->"));

            if (looksVtt) return normalizeVtt(text);
            if (isSrt) return srtToVtt(text);

            throw new IllegalArgumentException("Unsupported subtitle format. Please upload .vtt or .srt");
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read subtitle file: " + e.getMessage());
        }
    }

    /**
     * Example: CRLF text holding WEBVTT, a newline and a cue becomes WEBVTT, a blank line, the cue
     * and one trailing newline. Text with no header gets WEBVTT and a blank line in front, and
     * null gives just the header.
     */
    private static String normalizeVtt(String raw) {
        if (raw == null) return "WEBVTT\n\n";
        String s = raw.replace("\r\n", "\n").replace("\r", "\n");
        String t = s.trim();
        if (!t.startsWith("WEBVTT")) {
            t = "WEBVTT\n\n" + t;
        }
        if (t.startsWith("WEBVTT\n") && !t.startsWith("WEBVTT\n\n")) {
            t = t.replaceFirst("WEBVTT\n", "WEBVTT\n\n");
        }
        return t + "\n";
    }

    /**
     * Rejects a transcript with no cues, a blank cue, a negative start, an end not after its
     * start, or a start earlier than the previous one; equal starts are allowed. Example: starts
     * 0, 2 and 1 fail on the third cue.
     */
    private static void validateGeneratedVtt(String vtt) {
        List<WebVttUtils.Cue> cues = WebVttUtils.parseCues(vtt);
        if (cues.isEmpty()) {
            throw new IllegalStateException("TRANSCRIPT_EMPTY: generated subtitles contain no cues");
        }
        double previousStart = -1;
        for (WebVttUtils.Cue cue : cues) {
            if (cue.text() == null || cue.text().isBlank()) {
                throw new IllegalStateException("TRANSCRIPT_INVALID: subtitle cue text is empty");
            }
            if (cue.startSec() < 0 || cue.endSec() <= cue.startSec()
                    || cue.startSec() < previousStart) {
                throw new IllegalStateException("TRANSCRIPT_INVALID: subtitle timestamps are not monotonic");
            }
            previousStart = cue.startSec();
        }
    }

    /**
     * Example: 1, then 00:00:01,000 --> 00:00:02,500, then Hello and a blank line becomes WEBVTT,
     * a blank line, 00:00:01.000 --> 00:00:02.500, Hello and a blank line. Every comma in a timing
     * line becomes a dot, other lines before a timing line are skipped, and cue text runs until
     * the next blank line.
     */
    private static String srtToVtt(String rawSrt) {
        String s = (rawSrt == null ? "" : rawSrt).replace("\r\n", "\n").replace("\r", "\n");
        String[] lines = s.split("\n", -1);
        StringBuilder out = new StringBuilder();
        out.append("WEBVTT\n\n");

        int i = 0;
        while (i < lines.length) {
            // skip empty lines
            String line = lines[i].trim();
            if (line.isEmpty()) {
                i++;
                continue;
            }
            // Optional numeric cue index
            if (line.matches("\\d+")) {
                i++;
                // An index on the last line ends the conversion.
                if (i >= lines.length) break;
                line = lines[i].trim();
            }
            // Timing line
            if (!line.contains("-->")) {
                i++;
                continue;
            }
            String ts = line.replace(',', '.'); // 00:00:01,000 -> 00:00:01.000
            out.append(ts).append("\n");
            i++;
            // Cue text until blank line
            while (i < lines.length) {
                String t = lines[i];
                if (t.trim().isEmpty()) break;
                out.append(t).append("\n");
                i++;
            }
            out.append("\n");
            i++; // skip blank
        }
        return out.toString();
    }

    /**
     * The path to transcribe, and whether it is a temp copy that cleanupTranscriptionMedia must
     * delete.
     */
    private record TranscriptionMedia(Path path, boolean temporary) {
    }
}
