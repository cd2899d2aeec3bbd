package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.VideoWaveform;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.VideoWaveformRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Measures and serves a recording's waveform.
 *
 * <p>A failed measurement is non-fatal: callers simply get no waveform. The client receives a fixed
 * number of non-negative peaks.</p>
 */
@Service
public class VideoWaveformService {

    private static final Logger log = LoggerFactory.getLogger(VideoWaveformService.class);

    /** Peaks stored once with every video. */
    private static final int PEAK_COUNT = 1000;

    /** Sample rate of the mono PCM that ffmpeg emits for measurement. */
    private static final int ANALYSIS_RATE = 4000;

    private final ContentStorageService contentStorageService;
    private final VideoWaveformRepository waveformRepository;
    private final ExternalConfig config;

    @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}")
    private String ffmpegBinary;

    @Value("${video.waveform.enabled:true}")
    private boolean enabled;

    /** Lets a waveform be measured from a chat attachment's content. */
    @Autowired(required = false)
    private AttachmentService attachmentService;

    /** Optional; when present, recordings without a stored waveform can be measured on view. */
    @Autowired(required = false)
    private LiveKitRecordingRepository recordingRepository;

    public VideoWaveformService(ContentStorageService contentStorageService,
                                VideoWaveformRepository waveformRepository,
                                ExternalConfig config) {
        this.contentStorageService = contentStorageService;
        this.waveformRepository = waveformRepository;
        this.config = config;
    }

    /** Resolves a video id first, then the original source attachment. */
    public Optional<VideoWaveform> find(UUID videoOrAttachmentId) {
        if (videoOrAttachmentId == null) return Optional.empty();
        Optional<VideoWaveform> row =
                waveformRepository.findFirstByVideoIdOrderByCreatedAtDesc(videoOrAttachmentId);
        return row.isPresent() ? row
                : waveformRepository.findFirstBySourceAttachmentIdOrderByCreatedAtDesc(videoOrAttachmentId);
    }

    /**
     * Returns the stored waveform and, when a live recording has none, creates it from the recording
     * file through {@link #ensure}.
     */
    public Optional<VideoWaveform> findOrMeasure(UUID videoOrAttachmentId) {
        Optional<VideoWaveform> stored = find(videoOrAttachmentId);
        if (stored.isPresent() || recordingRepository == null || videoOrAttachmentId == null) {
            return stored;
        }
        Optional<LiveKitRecording> recording = recordingRepository
                .findFirstByVideoIdOrderByCreatedAtDesc(videoOrAttachmentId)
                .or(() -> recordingRepository.findBySourceAttachmentId(videoOrAttachmentId));
        if (recording.isEmpty()) return Optional.empty();
        LiveKitRecording source = recording.get();
        if (source.getVideoId() == null) return Optional.empty();
        long durationMs = (source.getStartedAt() != null && source.getEndedAt() != null)
                ? Math.max(0L, source.getEndedAt().getTime() - source.getStartedAt().getTime())
                : 0L;
        return ensure(source.getVideoId(), source.getSourceAttachmentId(), source.getFileUrl(), durationMs);
    }

    /** The number of values persisted per recording. */
    public static int storedResolution() {
        return PEAK_COUNT;
    }

    /**
     * Looks up a waveform by the chat attachment and lazily measures an audio attachment when needed.
     * Non-audio files remain absent.
     */
    public Optional<VideoWaveform> findOrMeasureForAttachment(UUID attachmentId, String contentType) {
        Optional<VideoWaveform> known = findOrMeasure(attachmentId);
        if (known.isPresent() || attachmentId == null || attachmentService == null) {
            return known;
        }
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("audio/")) {
            return Optional.empty();
        }
        // Cache under the attachment id, which also serves as the video id here.
        return ensure(attachmentId, attachmentId, null, 0L);
    }

    /**
     * Resamples stored peaks to the requested bucket count. Each bucket keeps its maximum, so a brief
     * peak does not disappear when the width changes; all values remain in {@code [0..255]} range.
     */
    public static int[] fold(byte[] storedPeaks, int bucketCount) {
        if (storedPeaks == null || storedPeaks.length == 0 || bucketCount <= 0) return new int[0];
        int stored = storedPeaks.length;
        int[] out = new int[bucketCount];
        for (int b = 0; b < bucketCount; b++) {
            int start = (int) ((long) b * stored / bucketCount);
            int end = (int) ((long) (b + 1) * stored / bucketCount);
            if (start >= stored) start = stored - 1;
            if (end <= start) end = start + 1;
            if (end > stored) end = stored;
            int max = 0;
            for (int i = start; i < end; i++) {
                int value = storedPeaks[i] & 0xFF;
                if (value > max) max = value;
            }
            out[b] = max;
        }
        return out;
    }

    /** Decodes and folds an entity's stored peaks, without rereading any media resource. */
    public static int[] fold(VideoWaveform waveform, int bucketCount) {
        if (waveform == null || waveform.getPeaksBase64() == null) return new int[0];
        try {
            return fold(Base64.getDecoder().decode(waveform.getPeaksBase64()), bucketCount);
        } catch (IllegalArgumentException ignore) {
            return new int[0];
        }
    }

    /**
     * Creates a missing waveform from the stored recording. Existing data is returned as is, and
     * measurement failure is non-fatal.
     *
     * @param knownDurationMs the duration the caller already knows. When positive it overrides the
     *        duration measured from the bitmap; a non-positive value keeps the bitmap's own figure.
     */
    public Optional<VideoWaveform> ensure(UUID videoId,
                                          UUID sourceAttachmentId,
                                          String fileUrl,
                                          long knownDurationMs) {
        if (!enabled || videoId == null) return Optional.empty();
        // Materialize a recording that exists either as a file (local path or s3:// URL) or in the
        // attachment store. Without one source there is nothing to measure.
        boolean hasFileUrl = fileUrl != null && !fileUrl.isBlank();
        if (!hasFileUrl && (sourceAttachmentId == null || attachmentService == null)) return Optional.empty();
        Optional<VideoWaveform> existing = find(videoId);
        if (existing.isPresent()) return existing;

        Path input = null;
        try {
            input = hasFileUrl ? materialize(fileUrl) : materializeAttachment(sourceAttachmentId);
            Measurement measured = measure(input);
            byte[] peaks = measured.peaks();
            if (peaks.length == 0) return Optional.empty();
            Date now = new Date();
            VideoWaveform entity = VideoWaveform.builder()
                    .id(UUID.randomUUID())
                    .videoId(videoId)
                    .sourceAttachmentId(sourceAttachmentId)
                    .durationMs(knownDurationMs > 0 ? knownDurationMs : measured.durationMs())
                    .hasVideoTrack(hasVideoTrack(input))
                    .peakCount(peaks.length)
                    .peaksBase64(Base64.getEncoder().encodeToString(peaks))
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            return Optional.of(waveformRepository.save(entity));
        } catch (Exception exception) {
            log.warn("Waveform measurement failed; the page is unaffected. videoId={} errorType={} message={}",
                    videoId, exception.getClass().getSimpleName(), exception.getMessage());
            return Optional.empty();
        } finally {
            deleteQuietly(input);
        }
    }

    /**
     * Peaks plus the duration actually covered by the bitmap.
     *
     * <p>Samples are read at {@link #ANALYSIS_RATE} (4 samples/ms) and bucketed in blocks of 160, so the
     * bitmap spans {@code samples * 1000 / ANALYSIS_RATE} ms. That is derived from the samples ffmpeg
     * actually emitted, not from the input file's declared duration. The caller can override it with a
     * duration it already knows.</p>
     */
    private record Measurement(byte[] peaks, long durationMs) {
        static final Measurement NOTHING = new Measurement(new byte[0], 0L);
    }

    /**
     * Whether the recording carries a video stream other than cover art. Returns null when the
     * container cannot be probed.
     */
    private Boolean hasVideoTrack(Path input) {
        String ffprobe = ffprobeBinary();
        Process process = null;
        try {
            process = new ProcessBuilder(ffprobe, "-v", "error",
                    "-select_streams", "v",
                    "-show_entries", "stream_disposition=attached_pic",
                    "-of", "json", input.toString())
                    .redirectErrorStream(false).start();
            // A stalled ffprobe is killed at the limit, which ends the read below.
            CompletableFuture.delayedExecutor(2, TimeUnit.MINUTES).execute(process::destroyForcibly);
            byte[] out;
            try (InputStream stdout = process.getInputStream()) {
                out = stdout.readAllBytes();
            }
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                return null;
            }
            if (process.exitValue() != 0) return null;

            JsonNode streams = new ObjectMapper().readTree(out).path("streams");
            if (streams.isMissingNode() || !streams.isArray()) return null;
            for (JsonNode stream : streams) {
                // attached_pic is cover art stored as a stream, not moving pictures.
                if (stream.path("disposition").path("attached_pic").asInt(0) != 1) return true;
            }
            return false;
        } catch (Exception e) {
            // Not a prerequisite for the waveform; an unknown value is stored instead.
            log.debug("Could not determine whether the recording has a video track. errorType={} message={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        } finally {
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
    }

    /** Looks for ffprobe next to the configured ffmpeg, otherwise falls back to the PATH. */
    private String ffprobeBinary() {
        String configured = ffmpegBinary == null || ffmpegBinary.isBlank()
                ? "ffmpeg"
                : ffmpegBinary.trim();
        int slash = Math.max(configured.lastIndexOf('/'), configured.lastIndexOf('\\'));
        if (slash >= 0) {
            String binary = configured.substring(slash + 1);
            String sibling = configured.substring(0, slash + 1)
                    + (binary.startsWith("ffmpeg") ? binary.replaceFirst("^ffmpeg", "ffprobe") : "ffprobe");
            if (Files.isExecutable(Paths.get(sibling))) return sibling;
        }
        // PATH lookup is resolved by the operating system, not by a shell string.
        return "ffprobe";
    }

    private Measurement measure(Path input) throws IOException, InterruptedException {
        String ffmpeg = ffmpegBinary == null || ffmpegBinary.isBlank() ? "ffmpeg" : ffmpegBinary.trim();
        List<String> command = new ArrayList<>();
        command.add(ffmpeg);
        command.add("-hide_banner");
        command.add("-loglevel");
        command.add("error");
        command.add("-i");
        command.add(input.toString());
        command.add("-vn");
        command.add("-ac");
        command.add("1");
        command.add("-ar");
        command.add(String.valueOf(ANALYSIS_RATE));
        command.add("-f");
        command.add("s16le");
        command.add("pipe:1");

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(false);
        Process process = builder.start();
        // A stalled ffmpeg is killed at the limit, which ends the read below.
        CompletableFuture.delayedExecutor(10, TimeUnit.MINUTES).execute(process::destroyForcibly);
        int[] peaks = new int[PEAK_COUNT];
        long sampleCount = 0;

        // PCM is never persisted. Each chunk is decoded, folded into small buckets and discarded.
        int samplesPerSmallBucket = ANALYSIS_RATE / 25;
        List<Integer> smallBuckets = new ArrayList<>();
        try (InputStream stdout = process.getInputStream()) {
            byte[] chunk = new byte[8192];
            int currentMax = 0;
            int currentCount = 0;
            int read;
            int carry = 0;
            while ((read = stdout.read(chunk, carry, chunk.length - carry)) > 0) {
                read += carry;
                for (int i = 0; i + 1 < read; i += 2) {
                    int sample = (short) ((chunk[i + 1] << 8) | (chunk[i] & 0xFF));
                    int value = Math.abs(sample);
                    if (value > currentMax) currentMax = value;
                    currentCount++;
                    sampleCount++;
                    if (currentCount >= samplesPerSmallBucket) {
                        smallBuckets.add(currentMax);
                        currentMax = 0;
                        currentCount = 0;
                    }
                }
                carry = read & 1;
                if (carry == 1) chunk[0] = chunk[read - 1];
            }
            if (currentCount > 0) smallBuckets.add(currentMax);
        }
        boolean finished = process.waitFor(10, TimeUnit.MINUTES);
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("Waveform measurement timed out");
        }
        if (process.exitValue() != 0 || sampleCount == 0 || smallBuckets.isEmpty()) {
            return Measurement.NOTHING;
        }

        // Reduce the small buckets to the fixed persisted representation.
        long measuredDurationMs = sampleCount * 1000L / ANALYSIS_RATE;
        for (int index = 0; index < smallBuckets.size(); index++) {
            int target = (int) ((long) index * PEAK_COUNT / smallBuckets.size());
            int end = (int) ((long) (index + 1) * PEAK_COUNT / smallBuckets.size());
            if (target >= PEAK_COUNT) target = PEAK_COUNT - 1;
            for (int slot = target; slot < Math.max(end, target + 1); slot++) {
                peaks[slot] = Math.max(peaks[slot], smallBuckets.get(index));
            }
        }
        int max = 0;
        for (int peak : peaks) max = Math.max(max, peak);
        if (max == 0) return Measurement.NOTHING;
        byte[] quantized = new byte[PEAK_COUNT];
        for (int index = 0; index < PEAK_COUNT; index++) {
            quantized[index] = (byte) Math.min(255, Math.round(peaks[index] * 255.0 / max));
        }
        return new Measurement(quantized, measuredDurationMs);
    }

    /**
     * Writes a chat attachment's content into a temporary file for ffmpeg. Throws an IOException when
     * the attachment content is missing, which the caller treats as "no waveform".
     */
    private Path materializeAttachment(UUID sourceAttachmentId) throws IOException {
        Path temporary = Files.createTempFile("layers-waveform-", ".media");
        boolean transferred = false;
        try {
            byte[] content = attachmentService
                    .loadAttachmentContentForInternalProcessing(sourceAttachmentId)
                    .orElseThrow(() -> new IOException(
                            "attachment has no content: " + sourceAttachmentId));
            Files.write(temporary, content);
            transferred = true;
            return temporary;
        } finally {
            if (!transferred) Files.deleteIfExists(temporary);
        }
    }

    private Path materialize(String fileUrl) throws IOException {
        Path temporary = Files.createTempFile("layers-waveform-", ".media");
        boolean transferred = false;
        try {
            // A readable local file is copied directly; otherwise the file is streamed from storage.
            if (!fileUrl.toLowerCase(Locale.ROOT).startsWith("s3://")) {
                try {
                    Path local = Paths.get(fileUrl);
                    if (local.isAbsolute() && Files.isRegularFile(local) && Files.isReadable(local)) {
                        Files.copy(local, temporary, StandardCopyOption.REPLACE_EXISTING);
                        transferred = true;
                        return temporary;
                    }
                } catch (RuntimeException ignore) {
                    // A URL is not necessarily a filesystem path.
                }
            }
            FileStorageType storageType = fileUrl.toLowerCase(Locale.ROOT).startsWith("s3://") || config.isUseAws()
                    ? FileStorageType.S3
                    : FileStorageType.LOCAL;
            String key = LiveKitParticipantRecordingProcessor.storageKey(fileUrl);
            if (key == null || key.isBlank()) throw new IOException("Recording storage key is missing");
            StreamedContent content = contentStorageService.openFileStream(key, storageType)
                    .orElseThrow(() -> new IOException("Recording file is unavailable"));
            try (InputStream input = content.stream()) {
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            transferred = true;
            return temporary;
        } finally {
            if (!transferred) deleteQuietly(temporary);
        }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignore) {
            // Best-effort cleanup.
        }
    }
}
