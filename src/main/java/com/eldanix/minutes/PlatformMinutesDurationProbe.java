/*
 * Finds a recording's duration in milliseconds. known checks the newest waveform by video id, then
 * by source attachment, then the attachment row itself, and logs any runtime error at debug level
 * and returns empty. measure calls known first, and only when that is empty and a source
 * attachment exists does it stream the content to a temp file, run ffprobe on it and delete the
 * file. Every failure path returns an empty OptionalLong instead of throwing.
 */
package com.eldanix.minutes;

import com.eldanix.model.Attachment;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoWaveform;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.VideoWaveformRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.StreamedContent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the recording's duration: from a stored waveform or attachment row when
 * one has a positive value, otherwise by running ffprobe on a temporary copy of
 * the source. Any failure degrades to "unknown".
 */
final class PlatformMinutesDurationProbe implements MinutesPorts.DurationProbe {

    private static final Logger log = LoggerFactory.getLogger(PlatformMinutesDurationProbe.class);

    /**
     * May be null, in which case only the attachment row is consulted.
     */
    private final VideoWaveformRepository waveforms;
    private final AttachmentRepository attachmentRepository;
    private final AttachmentService attachments;
    /**
     * Used only to locate an ffprobe binary beside it.
     */
    private final String ffmpegBinary;

    PlatformMinutesDurationProbe(VideoWaveformRepository waveforms,
                                 AttachmentRepository attachmentRepository,
                                 AttachmentService attachments,
                                 String ffmpegBinary) {
        this.waveforms = waveforms;
        this.attachmentRepository = attachmentRepository;
        this.attachments = attachments;
        this.ffmpegBinary = ffmpegBinary;
    }

    @Override
    public OptionalLong known(VideoAsset video) {
        try {
            if (waveforms != null) {
                // Only a positive value counts as a known duration.
                Optional<VideoWaveform> waveform = waveforms
                        .findFirstByVideoIdOrderByCreatedAtDesc(video.getId())
                        .or(() -> video.getSourceAttachmentId() == null
                                ? Optional.<VideoWaveform>empty()
                                : waveforms.findFirstBySourceAttachmentIdOrderByCreatedAtDesc(video.getSourceAttachmentId()));
                // A zero or negative waveform duration does not end the search; it falls through
                // to the attachment row.
                if (waveform.isPresent() && waveform.get().getDurationMs() > 0) {
                    return OptionalLong.of(waveform.get().getDurationMs());
                }
            }
            if (video.getSourceAttachmentId() != null) {
                Optional<Attachment> attachment = attachmentRepository.findById(video.getSourceAttachmentId());
                // The attachment's duration is nullable and is checked before being compared.
                if (attachment.isPresent()
                        && attachment.get().getDurationMs() != null
                        && attachment.get().getDurationMs() > 0) {
                    return OptionalLong.of(attachment.get().getDurationMs());
                }
            }
        } catch (RuntimeException e) {
            // Repository failures are swallowed here, and only the exception's toString is logged,
            // with no stack trace.
            log.debug("minutes: stored duration unavailable for {}: {}", video.getId(), e.toString());
        }
        return OptionalLong.empty();
    }

    /**
     * Returns the stored duration when known; otherwise copies the source to a
     * temp file and reads the duration out of the container with ffprobe.
     */
    @Override
    public OptionalLong measure(VideoAsset video) {
        OptionalLong stored = known(video);
        // With no source attachment there is nothing to probe, so the empty stored result is
        // returned as it is.
        if (stored.isPresent() || video.getSourceAttachmentId() == null) {
            return stored;
        }
        Path temp = null;
        try {
            Optional<StreamedContent> content = attachments.openAttachmentContentStream(video.getSourceAttachmentId(), false);
            if (content.isEmpty()) {
                return OptionalLong.empty();
            }
            // Keeps a sanitized form of the recording's extension on the temp name.
            temp = Files.createTempFile("minutes-probe-", "." + safeExt(video.getExt()));
            try (InputStream in = content.get().stream()) {
                // REPLACE_EXISTING is required because createTempFile has already created the
                // empty file.
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            // The input stream is closed by this point, before ffprobe reads the copy.
            return ffprobe(temp);
        } catch (Exception e) {
            // I/O, process and interruption failures all end here as an empty result.
            log.debug("minutes: could not measure {}: {}", video.getId(), e.toString());
            return OptionalLong.empty();
        } finally {
            // The temp file is removed on every path once it exists; a failed delete is ignored.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (Exception ignored) {
                    // best effort
                }
            }
        }
    }

    private OptionalLong ffprobe(Path file) throws Exception {
        // Only the format duration is printed, as a bare number; stderr is merged into the same
        // stream, so error text fails to parse and yields empty.
        Process process = new ProcessBuilder(List.of(
                ffprobeBinary(),
                "-v", "error",
                "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1",
                file.toString()
        )).redirectErrorStream(true).start();
        try {
            // A probe still running after 60 seconds gives empty, and the finally block kills it.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                return OptionalLong.empty();
            }
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.exitValue() != 0 || out.isEmpty()) {
                return OptionalLong.empty();
            }
            // Only the first line is parsed: "12.3456" becomes 12345.6, rounded to 12346 ms; zero
            // or less gives empty, and "N/A" throws NumberFormatException, which also gives empty.
            double seconds = Double.parseDouble(out.lines().findFirst().orElse("").trim());
            return seconds > 0
                    ? OptionalLong.of(Math.round(seconds * 1000d))
                    : OptionalLong.empty();
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        } finally {
            // Runs on every path, including the timeout above.
            process.destroyForcibly();
        }
    }

    /** Prefers an ffprobe next to the configured ffmpeg binary, else the one on the PATH. */
    private String ffprobeBinary() {
        // A null or blank setting falls back to "ffmpeg", which has no separator, so the PATH
        // ffprobe is used.
        String configured = ffmpegBinary == null || ffmpegBinary.isBlank() ? "ffmpeg" : ffmpegBinary.trim();
        // Handles both separator styles: "C:\tools\ffmpeg.exe" gives name "ffmpeg.exe" and sibling
        // "C:\tools\ffprobe.exe", while "/opt/bin/avconv" gives "/opt/bin/ffprobe".
        int slash = Math.max(configured.lastIndexOf('/'), configured.lastIndexOf('\\'));
        if (slash >= 0) {
            String name = configured.substring(slash + 1);
            String sibling = configured.substring(0, slash + 1)
                    + (name.startsWith("ffmpeg") ? name.replaceFirst("^ffmpeg", "ffprobe") : "ffprobe");
            // The sibling is used only when it exists and is executable; otherwise the PATH lookup
            // applies.
            if (Files.isExecutable(Paths.get(sibling))) {
                return sibling;
            }
        }
        return "ffprobe";
    }

    private static String safeExt(String ext) {
        if (ext == null) {
            return "bin";
        }
        // Non-alphanumerics are stripped, so ".mp4" becomes "mp4"; an empty result or one over 10
        // characters falls back to "bin".
        String sanitized = ext.replaceAll("[^A-Za-z0-9]", "");
        return sanitized.isEmpty() || sanitized.length() > 10 ? "bin" : sanitized;
    }
}
