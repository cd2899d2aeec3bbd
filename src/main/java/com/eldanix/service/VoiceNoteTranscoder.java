/*
 * Rewrites a browser-recorded voice note into a mono AAC audio/mp4 attachment with ffmpeg, and
 * returns the original upload whenever any step fails. normalize first filters with
 * isBrowserVoiceNote, copies the upload to a temporary input file, has runFfmpeg write a temporary
 * output file, then wraps the output bytes in an in-memory MultipartFile renamed to .m4a. Deletion
 * of both temporary files is attempted on every path out of normalize. When the enabled flag is
 * off, every upload passes through unchanged.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Converts browser-recorded voice notes into regular {@code audio/mp4} attachments.
 */
@Service
public class VoiceNoteTranscoder {

    private static final Logger log = LoggerFactory.getLogger(VoiceNoteTranscoder.class);

    /**
     * ffmpeg gets this many seconds; past it the process is killed and the original upload is
     * kept.
     */
    private static final long TRANSCODE_TIMEOUT_SECONDS = 30L;
    private static final String TARGET_MIME = "audio/mp4";
    private static final String TARGET_EXTENSION = ".m4a";

    private final LoggingService loggingService;

    /**
     * A null or blank value falls back to plain "ffmpeg", which the operating system finds on the
     * PATH.
     */
    @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}")
    private String ffmpegBinary;

    @Value("${chat.voice.transcode.enabled:true}")
    private boolean enabled;

    public VoiceNoteTranscoder(LoggingService loggingService) {
        this.loggingService = loggingService;
    }

    /**
     * Returns either the same file object or a new in-memory one; any exception is logged and also
     * yields the original.
     */
    public MultipartFile normalize(MultipartFile file) {
        if (!enabled || !isBrowserVoiceNote(file)) {
            return file;
        }

        Path input = null;
        Path output = null;
        try {
            // The input keeps the upload's own extension, or ".webm" when the name has none.
            input = Files.createTempFile("layers-voice-in-", sourceExtension(file));
            output = Files.createTempFile("layers-voice-out-", TARGET_EXTENSION);
            file.transferTo(input.toFile());
            // Remove the placeholder so ffmpeg writes a fresh output file.
            Files.deleteIfExists(output);

            // False covers timeout, a nonzero exit and a missing output file; each keeps the
            // original upload.
            if (!runFfmpeg(input, output)) {
                return file;
            }
            byte[] transcoded = Files.readAllBytes(output);
            if (transcoded.length == 0) {
                log.warn("Voice-note transcode produced an empty file; keeping the original upload");
                return file;
            }
            // The form field name is kept and only the extension changes, e.g.
            // "voice-message-1.webm" becomes "voice-message-1.m4a".
            return new InMemoryMultipartFile(
                    file.getName(),
                    targetFileName(file.getOriginalFilename()),
                    TARGET_MIME,
                    transcoded);
        } catch (Exception e) {
            loggingService.logException(e);
            return file;
        } finally {
            deleteQuietly(input);
            deleteQuietly(output);
        }
    }

    private boolean isBrowserVoiceNote(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            return false;
        }
        // Parameters are dropped before comparing, so "audio/webm;codecs=opus" becomes
        // "audio/webm".
        String mime = baseMime(file.getContentType());
        // Only WebM and Ogg recordings are transcoded; audio/mp4 is left untouched.
        if (!"audio/webm".equals(mime) && !"audio/ogg".equals(mime)) {
            return false;
        }
        // The name must start with "voice-message", compared case-insensitively; a null name never
        // qualifies.
        String originalFilename = file.getOriginalFilename();
        // Fail closed: ordinary WebM/Ogg chat uploads must not be silently retranscoded.
        return originalFilename != null
                && originalFilename.toLowerCase(Locale.ROOT).startsWith("voice-message");
    }

    private boolean runFfmpeg(Path input, Path output) throws IOException, InterruptedException {
        String binary = ffmpegBinary == null || ffmpegBinary.isBlank()
                ? "ffmpeg"
                : ffmpegBinary.trim();
        // One channel, AAC at 32 kbit/s; -y lets ffmpeg overwrite the output path, and +faststart
        // puts the MP4 index at the front of the file.
        List<String> command = List.of(
                binary,
                "-hide_banner",
                "-loglevel",
                "error",
                "-y",
                "-i",
                input.toString(),
                "-vn",
                "-ac",
                "1",
                "-c:a",
                "aac",
                "-b:a",
                "32k",
                "-movflags",
                "+faststart",
                output.toString());

        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
        boolean finished = process.waitFor(TRANSCODE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (!finished) {
            process.destroyForcibly();
            log.warn("Voice-note transcode timed out after {}s; keeping the original upload",
                    TRANSCODE_TIMEOUT_SECONDS);
            return false;
        }
        if (process.exitValue() != 0) {
            log.warn("Voice-note transcode failed (ffmpeg exit {}); keeping the original upload",
                    process.exitValue());
            return false;
        }
        // A zero exit code alone is not enough; the output file must also exist.
        return Files.exists(output);
    }

    /**
     * Examples: "note.ogg" gives "note.m4a"; ".hidden" has its dot at index 0, so the whole name
     * is the stem and gives ".hidden.m4a"; null or blank gives "voice-message.m4a".
     */
    private static String targetFileName(String originalName) {
        if (originalName == null || originalName.isBlank()) {
            return "voice-message" + TARGET_EXTENSION;
        }
        int dot = originalName.lastIndexOf('.');
        String stem = dot > 0 ? originalName.substring(0, dot) : originalName;
        return stem + TARGET_EXTENSION;
    }

    /**
     * The dot must be neither the first nor the last character: "a.ogg" gives ".ogg", while
     * "clip." and ".webm" both fall back to ".webm".
     */
    private static String sourceExtension(MultipartFile file) {
        String name = file.getOriginalFilename();
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot > 0 && dot < name.length() - 1) {
                return name.substring(dot);
            }
        }
        return ".webm";
    }

    /**
     * Null becomes the empty string, which matches no accepted audio type.
     */
    private static String baseMime(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType)
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignore) {
            // Best-effort cleanup.
        }
    }

    /** In-memory multipart file holding the transcoded bytes. */
    private record InMemoryMultipartFile(String formFieldName,
                                         String fileName,
                                         String contentType,
                                         byte[] bytes) implements MultipartFile {

        @Override
        public String getName() {
            return formFieldName;
        }

        @Override
        public String getOriginalFilename() {
            return fileName;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public boolean isEmpty() {
            // normalize never builds this record from empty output, so for its results this stays
            // false.
            return bytes.length == 0;
        }

        @Override
        public long getSize() {
            return bytes.length;
        }

        @Override
        public byte[] getBytes() {
            // Hands out the record's own array rather than a copy, so changes to it show in later
            // reads.
            return bytes;
        }

        @Override
        public InputStream getInputStream() {
            // Each call returns a fresh stream that starts at the first byte.
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Files.write with default options creates the destination or truncates an existing
            // one before writing.
            Files.write(dest.toPath(), bytes);
        }
    }
}
