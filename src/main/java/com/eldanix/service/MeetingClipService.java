package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.VideoAssetRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Cuts a clip on a time range out of the original recording behind a meeting
 * video and saves it as an attachment on the meeting's summary page. The clip
 * is the contiguous original range with nothing added.
 */
@Slf4j
@Service
public class MeetingClipService {

    /**
     * Upper bound on one ffmpeg run; past it the process is killed and the cut comes back empty.
     */
    private static final int TIMEOUT_SECONDS = 180;

    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final AttachmentService attachmentService;
    /**
     * Looked up on each cut, so a missing media source makes cut return empty instead of failing
     * at startup.
     */
    private final ObjectProvider<MeetingShortService.MediaSourceAccess> mediaSource;

    /**
     * Reuses the transcription ffmpeg setting; the default "ffmpeg" is resolved on the process
     * PATH.
     */
    @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}")
    private String ffmpegBinary;

    public MeetingClipService(VideoAssetRepository videoAssetRepository,
                              LiveKitRecordingRepository recordingRepository,
                              AttachmentService attachmentService,
                              ObjectProvider<MeetingShortService.MediaSourceAccess> mediaSource) {
        this.videoAssetRepository = videoAssetRepository;
        this.recordingRepository = recordingRepository;
        this.attachmentService = attachmentService;
        this.mediaSource = mediaSource;
    }

    /** A cut clip, saved as an attachment. */
    public record Clip(UUID attachmentId, String url, double startSec, double seconds) {
    }

    /**
     * What is needed to cut a clip out of a video: the original recording's
     * attachment and the summary page the clip is saved on.
     */
    public record Source(UUID videoId, UUID sourceAttachmentId, UUID pageId, Double seconds) {
    }

    /**
     * The source behind a video, or empty for a video that has no meeting
     * recording with a summary page behind it.
     */
    public Optional<Source> source(UUID videoId) {
        if (videoId == null) {
            return Optional.empty();
        }
        VideoAsset video = videoAssetRepository.findById(videoId).orElse(null);
        if (video == null || video.getSourceAttachmentId() == null) {
            return Optional.empty();
        }
        LiveKitRecording recording = recordingRepository
                .findBySourceAttachmentId(video.getSourceAttachmentId()).orElse(null);
        if (recording == null || recording.getSummaryPageId() == null) {
            return Optional.empty();
        }
        // A recording with no stored duration gives a Source with null seconds, not zero.
        Double seconds = recording.getDurationSec() == null ? null : recording.getDurationSec().doubleValue();
        return Optional.of(new Source(videoId, video.getSourceAttachmentId(),
                recording.getSummaryPageId(), seconds));
    }

    /**
     * Cuts and saves the clip. Returns empty when the media source is not
     * available, an argument is missing, or the cut fails.
     */
    public Optional<Clip> cut(Source source, MeetingClipRequest request, UUID actorUserId) {
        MeetingShortService.MediaSourceAccess media = mediaSource.getIfAvailable();
        if (media == null || source == null || request == null || actorUserId == null) {
            return Optional.empty();
        }
        Path workspace = null;
        try {
            // A fresh directory per call keeps concurrent cuts from overwriting each other's
            // files.
            workspace = Files.createTempDirectory("meeting-clip-");
            Path original = workspace.resolve("source.mp4");
            // A recording the media source cannot open becomes an IOException, which the catch
            // below turns into empty.
            try (InputStream stream = media.open(source.sourceAttachmentId())
                    .orElseThrow(() -> new IOException("recording is unavailable"))) {
                Files.copy(stream, original, StandardCopyOption.REPLACE_EXISTING);
            }
            Path cut = workspace.resolve("clip.mp4");
            run(MeetingClipRenderer.trimCommand(
                    ffmpegBinary, original, request.startSec(), request.seconds(), cut));
            // The whole clip is held in memory, because the attachment is saved from a byte array.
            byte[] bytes = Files.readAllBytes(cut);
            if (bytes.length == 0) {
                // An empty output would be saved as a clip that plays nothing.
                log.warn("Meeting clip came out empty. videoId={}", source.videoId());
                return Optional.empty();
            }
            Attachment attachment = attachmentService.saveAttachmentIncremental(
                    new MeetingShortService.InMemoryMp4(
                            request.fileName(source.videoId()), bytes),
                    source.pageId(), "PAGE", actorUserId, null);
            log.info("Meeting clip cut. videoId={} startSec={} seconds={} bytes={} attachmentId={}",
                    source.videoId(), request.startSec(), request.seconds(), bytes.length, attachment.getId());
            return Optional.of(new Clip(attachment.getId(),
                    "/v1/attachments/" + attachment.getId(), request.startSec(), request.seconds()));
        } catch (Exception e) {
            log.warn("Meeting clip was not cut. videoId={} errorType={} error={}",
                    source.videoId(), e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        } finally {
            // Runs on every exit, including the empty-output return; workspace stays null if the
            // directory was never created.
            cleanUp(workspace);
        }
    }

    private void run(List<String> command) throws IOException, InterruptedException {
        // Merging stderr into stdout means one drain thread is enough to keep both pipes from
        // filling.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Drain the merged output so ffmpeg cannot block on a full pipe; the
        // output itself is not needed.
        Thread drain = new Thread(() -> {
            try (InputStream out = process.getInputStream()) {
                out.transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a drain thread still reading from a killed process cannot keep the JVM alive.
        drain.setDaemon(true);
        drain.start();
        boolean finished;
        try {
            finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw e;
        }
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("ffmpeg did not finish in " + TIMEOUT_SECONDS + "s");
        }
        // A nonzero exit is thrown as an IOException, so the caller returns empty and keeps no
        // partial clip.
        if (process.exitValue() != 0) {
            throw new IOException("ffmpeg exited with " + process.exitValue());
        }
    }

    private void cleanUp(Path workspace) {
        if (workspace == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(workspace)) {
            // Reverse path order deletes files before the directory that holds them, so the
            // directory is empty when its turn comes.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // Best effort.
                }
            });
        } catch (IOException ignored) {
        }
    }
}
