/*
 * Converts a media file into 16 kHz mono WAV audio for speech transcription by running an external
 * ffmpeg process, either as one file or as a batch of timed chunks. prepare converts the whole
 * input; prepareBatch either falls back to prepare, lets ffmpeg's segment muxer cut fixed-length
 * pieces, or, in pause-aware mode, normalizes once, detects silences, plans overlapping windows
 * that snap to pause midpoints and extracts each window. Each ffmpeg run goes through runFfmpeg,
 * which captures merged output in a temporary log and enforces the timeout. Results are
 * AutoCloseable holders that delete the temporary files and directories they own, so callers must
 * close them.
 */
package com.eldanix.ai;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TranscriptionAudioPreparer {

    private static final Logger log = LoggerFactory.getLogger(TranscriptionAudioPreparer.class);
    /**
     * Capture the seconds value that ffmpeg's silencedetect filter prints, such as "silence_start:
     * 12.5"; integer and decimal forms both match.
     */
    private static final Pattern SILENCE_START = Pattern.compile("silence_start:\\s*([0-9]+(?:\\.[0-9]+)?)");
    private static final Pattern SILENCE_END = Pattern.compile("silence_end:\\s*([0-9]+(?:\\.[0-9]+)?)");

    /**
     * Master switch: when false, prepare hands back the original file and prepareBatch returns it
     * as a single untimed chunk.
     */
    @Value("${video.subtitles.transcription.audio.prepare.enabled:true}")
    private boolean enabled;

    @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}")
    private String ffmpegBinary;

    /**
     * Decides whether a missing ffmpeg makes prepare return the original media or throw an
     * IllegalStateException.
     */
    @Value("${video.subtitles.transcription.audio.prepare.fallbackToOriginalOnMissingFfmpeg:true}")
    private boolean fallbackToOriginalOnMissingFfmpeg;

    /**
     * Filter chain passed via -af to the whole-file, fixed-split and normalize commands; a blank
     * value omits -af entirely.
     */
    @Value("${video.subtitles.transcription.audio.filter:loudnorm=I=-16:TP=-1.5:LRA=11,highpass=f=80}")
    private String audioFilter;

    /**
     * Target chunk length; zero or negative turns chunking off, and any positive value below 30 is
     * raised to 30 where it is used.
     */
    @Value("${video.subtitles.transcription.audio.chunkSeconds:300}")
    private int chunkSeconds;

    @Value("${video.subtitles.transcription.audio.pause-aware.enabled:false}")
    private boolean pauseAwareChunkingEnabled;

    /**
     * Seconds each pause-aware chunk after the first repeats from the end of the previous one; the
     * planner also caps it at half the chunk length.
     */
    @Value("${video.subtitles.transcription.audio.chunkOverlapSeconds:10}")
    private int chunkOverlapSeconds;

    /**
     * How far, in seconds, before or after the ideal cut the planner may look for a pause
     * midpoint.
     */
    @Value("${video.subtitles.transcription.audio.boundarySearchSeconds:30}")
    private int boundarySearchSeconds;

    /**
     * Loudness threshold in dB below which silencedetect treats audio as a pause.
     */
    @Value("${video.subtitles.transcription.audio.silenceNoiseDb:-35}")
    private int silenceNoiseDb;

    /**
     * Shortest pause that counts, in milliseconds; values under 100 are raised to 100 before being
     * passed to ffmpeg in seconds.
     */
    @Value("${video.subtitles.transcription.audio.silenceMinDurationMs:400}")
    private int silenceMinDurationMs;

    /**
     * Applied to each individual ffmpeg run, not to a whole batch, and floored at one second in
     * runFfmpeg.
     */
    @Value("${video.subtitles.transcription.audio.prepare.timeoutMs:600000}")
    private long prepareTimeoutMs;

    @PostConstruct
    void announceIfFfmpegIsMissing() {
        if (!enabled) return;
        // A null or blank setting falls back to "ffmpeg" resolved from the PATH; the same rule is
        // repeated in prepare and prepareBatch.
        String binary = ffmpegBinary == null || ffmpegBinary.isBlank()
                ? "ffmpeg" : ffmpegBinary.trim();
        if (!ffmpegAvailable(binary)) {
            log.error("ffmpeg отсутствует ('{}'), а подготовка звука включена. Встречи будут уходить на "
                    + "распознавание видеофайлом целиком: крупные записи получат отказ по размеру и "
                    + "останутся без расшифровки, участников и тональности.", binary);
        }
    }

    /**
     * Returns the original path wrapped as non-temporary when preparation is disabled or ffmpeg is
     * absent with fallback on; otherwise returns a temporary WAV that close() deletes. Any failure
     * after the temp file exists deletes it before the exception propagates.
     */
    public PreparedAudio prepare(Path input) {
        if (input == null) throw new IllegalArgumentException("input media is required");
        if (!enabled) return PreparedAudio.original(input);

        String binary = ffmpegBinary == null || ffmpegBinary.isBlank()
                ? "ffmpeg"
                : ffmpegBinary.trim();
        if (!ffmpegAvailable(binary)) {
            if (fallbackToOriginalOnMissingFfmpeg) {
                log.warn("Audio preparation is enabled, but ffmpeg binary '{}' is not available; "
                        + "using original media for transcription", binary);
                return PreparedAudio.original(input);
            }
            throw new IllegalStateException("ffmpeg binary is not available for transcription audio preparation: " + binary);
        }

        Path output;
        try {
            // The empty file is created up front to get a unique name; the -y flag below lets
            // ffmpeg overwrite it without prompting.
            output = Files.createTempFile("layers-transcription-", ".wav");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create temporary audio file for transcription", e);
        }

        List<String> command = new ArrayList<>();
        command.add(binary);
        command.add("-hide_banner");
        command.add("-y");
        command.add("-i");
        command.add(input.toString());
        // Drop video, downmix to one channel and resample to 16000 Hz.
        command.add("-vn");
        command.add("-ac");
        command.add("1");
        command.add("-ar");
        command.add("16000");
        if (audioFilter != null && !audioFilter.isBlank()) {
            command.add("-af");
            command.add(audioFilter.trim());
        }
        command.add(output.toString());

        try {
            ProcessResult result = runFfmpeg(command, "prepare audio");
            int code = result.exitCode();
            // A zero exit code alone is not treated as success: the output must also exist as a
            // regular, non-empty file.
            if (code != 0 || !Files.isRegularFile(output) || Files.size(output) == 0L) {
                deleteQuietly(output);
                throw new IllegalStateException("Failed to prepare audio for transcription: ffmpeg exit="
                        + code + ", output=" + abbreviate(result.output()));
            }
            return PreparedAudio.temporary(output);
        } catch (IOException e) {
            deleteQuietly(output);
            throw new IllegalStateException("Failed to prepare audio for transcription", e);
        } catch (RuntimeException e) {
            // Covers the IllegalStateException thrown above and timeouts or interruptions from
            // runFfmpeg, so no partial WAV is left behind.
            deleteQuietly(output);
            throw e;
        }
    }

    /**
     * Chooses between three outcomes: a single prepared file, fixed-length segments or pause-aware
     * windows. When ffmpeg is missing it defers to prepare, which either returns the original file
     * or throws, so fallback behaviour stays in one place.
     */
    public PreparedAudioBatch prepareBatch(Path input) {
        if (input == null) throw new IllegalArgumentException("input media is required");
        if (!enabled || chunkSeconds <= 0) return PreparedAudioBatch.single(prepare(input));

        String binary = ffmpegBinary == null || ffmpegBinary.isBlank()
                ? "ffmpeg"
                : ffmpegBinary.trim();
        if (!ffmpegAvailable(binary)) {
            return PreparedAudioBatch.single(prepare(input));
        }

        if (pauseAwareChunkingEnabled) return preparePauseAwareBatch(input, binary);

        Path directory;
        try {
            directory = Files.createTempDirectory("layers-transcription-chunks-");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create transcription chunk directory", e);
        }
        List<String> command = new ArrayList<>();
        command.add(binary);
        command.add("-hide_banner");
        command.add("-y");
        command.add("-i");
        command.add(input.toString());
        command.add("-vn");
        command.add("-threads");
        command.add("1");
        command.add("-ac");
        command.add("1");
        command.add("-ar");
        command.add("16000");
        if (audioFilter != null && !audioFilter.isBlank()) {
            command.add("-af");
            command.add(audioFilter.trim());
        }
        command.add("-f");
        command.add("segment");
        command.add("-segment_time");
        // The segment muxer cuts at this many seconds; for example chunkSeconds=10 becomes 30,
        // while 300 stays 300.
        command.add(Integer.toString(Math.max(30, chunkSeconds)));
        command.add("-reset_timestamps");
        command.add("1");
        // Five-digit zero padding keeps name order equal to segment order, which the string sort
        // below relies on.
        command.add(directory.resolve("chunk-%05d.wav").toString());

        try {
            ProcessResult result = runFfmpeg(command, "split audio");
            int code = result.exitCode();
            List<Path> chunks;
            // Chunks are discovered by listing the directory rather than parsed from ffmpeg's
            // output.
            try (Stream<Path> stream = Files.list(directory)) {
                chunks = stream.filter(Files::isRegularFile)
                        .sorted(Comparator.comparing(Path::toString))
                        .toList();
            }
            // A non-zero exit discards any segments already written, and a zero exit with no files
            // is still a failure.
            if (code != 0 || chunks.isEmpty()) {
                deleteTreeQuietly(directory);
                throw new IllegalStateException("Failed to split audio for transcription: ffmpeg exit="
                        + code + ", output=" + abbreviate(result.output()));
            }
            log.info("Prepared transcription media in {} chunks (chunkSeconds={})",
                    chunks.size(), Math.max(30, chunkSeconds));
            // Fixed segments have no overlap; their start times come from summing each WAV's
            // measured length.
            return new PreparedAudioBatch(directory, toTimedChunks(chunks), Math.max(30, chunkSeconds));
        } catch (IOException e) {
            deleteTreeQuietly(directory);
            throw new IllegalStateException("Failed to split audio for transcription", e);
        } catch (RuntimeException e) {
            deleteTreeQuietly(directory);
            throw e;
        }
    }

    /**
     * Normalizes the whole input once into the chunk directory, measures it, detects pauses, plans
     * windows and cuts each window out of the normalized file, so the filter runs only once. Every
     * chunk file and the directory itself belong to the returned batch; on any failure the whole
     * directory is removed.
     */
    private PreparedAudioBatch preparePauseAwareBatch(Path input, String binary) {
        Path directory;
        try {
            directory = Files.createTempDirectory("layers-transcription-chunks-");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create transcription chunk directory", e);
        }
        Path normalized = directory.resolve("normalized.wav");
        try {
            ProcessResult normalizeResult = runFfmpeg(normalizeCommand(binary, input, normalized), "normalize audio");
            if (normalizeResult.exitCode() != 0 || !Files.isRegularFile(normalized) || Files.size(normalized) == 0) {
                throw new IllegalStateException("Failed to normalize audio for pause-aware transcription: ffmpeg exit="
                        + normalizeResult.exitCode() + ", output=" + abbreviate(normalizeResult.output()));
            }
            // Duration comes from the WAV header, so the planner works on the timeline of the
            // resampled audio.
            long durationMs = wavDurationMs(normalized);
            List<SilenceInterval> silences = detectSilences(binary, normalized);
            List<ChunkWindow> windows = planChunkWindows(durationMs,
                    Math.max(30, chunkSeconds) * 1000L,
                    Math.max(0, chunkOverlapSeconds) * 1000L,
                    Math.max(0, boundarySearchSeconds) * 1000L,
                    silences);
            List<PreparedChunk> chunks = new ArrayList<>(windows.size());
            for (int index = 0; index < windows.size(); index++) {
                ChunkWindow window = windows.get(index);
                Path output = directory.resolve("chunk-%05d.wav".formatted(index));
                // Each chunk is a separate ffmpeg run, so the timeout applies per chunk rather
                // than to the whole input.
                ProcessResult splitResult = runFfmpeg(extractCommand(binary, normalized, output, window), "extract audio chunk");
                if (splitResult.exitCode() != 0 || !Files.isRegularFile(output) || Files.size(output) == 0L) {
                    throw new IllegalStateException("Failed to extract pause-aware transcription chunk " + index
                            + ": ffmpeg exit=" + splitResult.exitCode()
                            + ", output=" + abbreviate(splitResult.output()));
                }
                // The extracted file can be shorter than the requested window, so the end uses its
                // measured length, capped at the total duration; for example start 580000 with a
                // 119990 ms file gives 699990.
                long actualEndMs = Math.min(durationMs, window.startMs() + wavDurationMs(output));
                chunks.add(new PreparedChunk(output, index, window.startMs(), actualEndMs,
                        Math.min(window.overlapMs(), actualEndMs - window.startMs())));
            }
            // The normalized source is removed before returning so the batch directory holds only
            // chunk files.
            deleteQuietly(normalized);
            log.info("Prepared pause-aware transcription media in {} chunks (chunkSeconds={}, overlapSeconds={}, silenceCount={})",
                    chunks.size(), Math.max(30, chunkSeconds), Math.max(0, chunkOverlapSeconds), silences.size());
            return new PreparedAudioBatch(directory, chunks, Math.max(30, chunkSeconds));
        } catch (IOException e) {
            deleteTreeQuietly(directory);
            throw new IllegalStateException("Failed to prepare pause-aware transcription chunks", e);
        } catch (RuntimeException e) {
            deleteTreeQuietly(directory);
            throw e;
        }
    }

    /**
     * Runs silencedetect over the normalized audio, sending the decoded result to ffmpeg's null
     * muxer; only the log text is used. With silenceMinDurationMs=400 the filter gets d=0.4. A
     * failed run yields an empty list, which makes the planner fall back to evenly spaced cuts.
     */
    private List<SilenceInterval> detectSilences(String binary, Path normalized) throws IOException {
        List<String> command = List.of(binary, "-hide_banner", "-i", normalized.toString(),
                "-af", "silencedetect=noise=" + silenceNoiseDb + "dB:d="
                        + (Math.max(100, silenceMinDurationMs) / 1000.0),
                "-f", "null", "-");
        ProcessResult result = runFfmpeg(command, "detect speech pauses");
        if (result.exitCode() != 0) {
            log.warn("Pause detection failed; fixed boundaries will be used. exit={} output={}",
                    result.exitCode(), abbreviate(result.output()));
            return List.of();
        }
        return parseSilences(result.output());
    }

    /**
     * Same conversion as prepare, plus -threads 1, but written to a caller-chosen path inside the
     * chunk directory.
     */
    private List<String> normalizeCommand(String binary, Path input, Path output) {
        List<String> command = new ArrayList<>();
        command.add(binary);
        command.add("-hide_banner");
        command.add("-y");
        command.add("-i");
        command.add(input.toString());
        command.add("-vn");
        command.add("-threads");
        command.add("1");
        command.add("-ac");
        command.add("1");
        command.add("-ar");
        command.add("16000");
        if (audioFilter != null && !audioFilter.isBlank()) {
            command.add("-af");
            command.add(audioFilter.trim());
        }
        command.add(output.toString());
        return command;
    }

    /**
     * -ss and -t come before -i, so ffmpeg seeks in the input. The audio filter is not applied
     * again because the normalized file has already been filtered; the output is forced to 16-bit
     * PCM.
     */
    private static List<String> extractCommand(String binary, Path normalized, Path output, ChunkWindow window) {
        return List.of(binary, "-hide_banner", "-y",
                "-ss", formatSeconds(window.startMs()),
                "-t", formatSeconds(window.endMs() - window.startMs()),
                "-i", normalized.toString(),
                "-ac", "1",
                "-ar", "16000",
                "-c:a", "pcm_s16le",
                output.toString());
    }

    private static String formatSeconds(long millis) {
        // Locale.ROOT guarantees a dot as decimal separator so ffmpeg can parse the value under
        // any default locale; 280000 ms becomes "280.000", and negatives become "0.000".
        return String.format(Locale.ROOT, "%.3f", Math.max(0L, millis) / 1000.0);
    }

    /**
     * Returns the exit code and up to 64 KiB of merged output, or throws IllegalStateException on
     * timeout or interruption. The log file is deleted on every path.
     */
    private ProcessResult runFfmpeg(List<String> command, String operation) throws IOException {
        Path processLog = Files.createTempFile("layers-ffmpeg-", ".log");
        Process process = null;
        try {
            // Stdout and stderr are merged and written to a file, so ffmpeg's output goes to disk
            // instead of a pipe that would have to be drained while waiting.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(processLog.toFile())
                    .start();
            long timeoutMs = Math.max(1_000L, prepareTimeoutMs);
            // On timeout a polite termination is tried first, then a forcible one after two
            // seconds; either way the call fails rather than returning a partial result.
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                terminateProcessTree(process, false);
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    terminateProcessTree(process, true);
                    process.waitFor(2, TimeUnit.SECONDS);
                }
                throw new IllegalStateException("Timed out while attempting to " + operation
                        + " after " + timeoutMs + "ms");
            }
            return new ProcessResult(process.exitValue(), readBounded(processLog));
        } catch (InterruptedException e) {
            if (process != null && process.isAlive()) {
                terminateProcessTree(process, true);
            }
            // Restores the interrupt flag cleared by waitFor so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while attempting to " + operation, e);
        } finally {
            deleteQuietly(processLog);
        }
    }

    private static String readBounded(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            // Reads at most 64 KiB; a multi-byte UTF-8 character cut at that limit decodes as a
            // replacement character.
            return new String(input.readNBytes(64 * 1024), StandardCharsets.UTF_8);
        }
    }

    /**
     * Signals every descendant of the ffmpeg process, highest pid first, and then the process
     * itself, with either destroy or destroyForcibly depending on the flag.
     */
    private static void terminateProcessTree(Process process, boolean forcibly) {
        process.descendants()
                .sorted(Comparator.comparingLong(ProcessHandle::pid).reversed())
                .forEach(handle -> {
                    if (forcibly) handle.destroyForcibly();
                    else handle.destroy();
                });
        if (forcibly) process.destroyForcibly();
        else process.destroy();
    }

    private record ProcessResult(int exitCode, String output) {}

    /**
     * Probes the binary with -version and a five-second limit; a missing executable throws from
     * start(), which is caught and reported as unavailable, as are a hang and a non-zero exit.
     */
    private static boolean ffmpegAvailable(String binary) {
        try {
            Process process = new ProcessBuilder(binary, "-version")
                    .redirectErrorStream(true)
                    .start();
            boolean exited = process.waitFor(5, TimeUnit.SECONDS);
            if (!exited) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String abbreviate(String value) {
        if (value == null) return "";
        // Collapses every run of whitespace to one space so multi-line ffmpeg logs fit on one
        // line, then keeps at most 1000 characters plus "...".
        String compact = value.replaceAll("\\s+", " ").trim();
        return compact.length() <= 1000 ? compact : compact.substring(0, 1000) + "...";
    }

    private static void deleteQuietly(Path path) {
        try {
            if (path != null) Files.deleteIfExists(path);
        } catch (Exception ignored) {
        }
    }

    private static void deleteTreeQuietly(Path directory) {
        if (directory == null) return;
        // Reverse path order lists entries inside a directory before the directory itself, so
        // files are deleted before the folders that contain them; errors are ignored.
        try (Stream<Path> stream = Files.walk(directory)) {
            stream.sorted(Comparator.reverseOrder())
                    .forEach(TranscriptionAudioPreparer::deleteQuietly);
        } catch (Exception ignored) {
        }
    }

    /**
     * Start times are a running sum of measured durations: files of 300000, 300000 and 120500 ms
     * get starts 0, 300000 and 600000 and ends 300000, 600000 and 720500.
     */
    private static List<PreparedChunk> toTimedChunks(List<Path> paths) {
        List<PreparedChunk> chunks = new ArrayList<>(paths.size());
        long startMs = 0;
        for (int index = 0; index < paths.size(); index++) {
            Path path = paths.get(index);
            long durationMs = wavDurationMs(path);
            long endMs = startMs + durationMs;
            chunks.add(new PreparedChunk(path, index, startMs, endMs, 0L));
            startMs = endMs;
        }
        return List.copyOf(chunks);
    }

    /**
     * Pairs each silence_end with the latest silence_start seen before it and converts seconds to
     * rounded milliseconds; "silence_start: 12.5" followed by "silence_end: 13.2" gives (12500,
     * 13200). An end with no pending start, or not after it, is dropped, and a start without a
     * following end is ignored.
     */
    static List<SilenceInterval> parseSilences(String output) {
        if (output == null || output.isBlank()) return List.of();
        List<SilenceInterval> result = new ArrayList<>();
        Double start = null;
        for (String line : output.lines().toList()) {
            Matcher startMatcher = SILENCE_START.matcher(line);
            // A later start overwrites an unmatched earlier one.
            if (startMatcher.find()) start = Double.parseDouble(startMatcher.group(1));
            Matcher endMatcher = SILENCE_END.matcher(line);
            if (endMatcher.find()) {
                double end = Double.parseDouble(endMatcher.group(1));
                if (start != null && end > start) {
                    result.add(new SilenceInterval(Math.round(start * 1000.0), Math.round(end * 1000.0)));
                }
                // Cleared after every end so one start is never paired with two ends.
                start = null;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Splits [0, durationMs) into consecutive owned ranges of about targetChunkMs, then widens
     * each range after the first backwards by the overlap. Example: 700000 ms, target 300000,
     * overlap 10000, search 30000, one pause midpoint at 290000 gives boundaries 0, 290000,
     * 590000, 700000 and windows (0, 290000, 0), (280000, 590000, 10000), (580000, 700000, 10000).
     */
    static List<ChunkWindow> planChunkWindows(long durationMs,
                                              long targetChunkMs,
                                              long overlapMs,
                                              long boundarySearchMs,
                                              List<SilenceInterval> silences) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        long target = Math.max(30_000L, targetChunkMs);
        long search = Math.max(0L, boundarySearchMs);
        long overlap = Math.min(Math.max(0L, overlapMs), target / 2L);
        // Boundaries snap to the pause midpoint nearest the ideal cut; each later chunk starts earlier by the overlap.
        List<Long> boundaries = new ArrayList<>();
        boundaries.add(0L);
        long previous = 0L;
        // Loops only while more than one target length remains, so the last chunk can be shorter
        // than the target but never longer.
        while (durationMs - previous > target) {
            long ideal = Math.min(durationMs, previous + target);
            // Keeps a cut at least 30 s, or half the target if smaller, after the previous one,
            // and never within 5 s of the end; if these limits cross, the ideal cut is used.
            long minimum = Math.max(previous + Math.min(30_000L, target / 2L), ideal - search);
            long maximum = Math.min(durationMs - 5_000L, ideal + search);
            long boundary = nearestSilenceMidpoint(ideal, minimum, maximum, silences);
            // Every accepted boundary lies strictly after the previous one, so the loop always
            // advances and terminates.
            if (boundary <= previous || boundary >= durationMs) boundary = ideal;
            boundaries.add(boundary);
            previous = boundary;
        }
        boundaries.add(durationMs);

        List<ChunkWindow> windows = new ArrayList<>(boundaries.size() - 1);
        for (int index = 0; index < boundaries.size() - 1; index++) {
            long ownedStart = boundaries.get(index);
            long start = index == 0 ? ownedStart : Math.max(0L, ownedStart - overlap);
            long end = boundaries.get(index + 1);
            // overlapMs records how much of the window's start repeats the previous chunk; it is 0
            // for the first chunk and smaller when clamping at zero applies.
            windows.add(new ChunkWindow(start, end, ownedStart - start));
        }
        return List.copyOf(windows);
    }

    private static long nearestSilenceMidpoint(long ideal, long minimum, long maximum,
                                               List<SilenceInterval> silences) {
        // Midpoints use integer halving, so a pause from 1000 to 1501 ms yields 1250; only
        // midpoints inside [minimum, maximum] are candidates, and the one closest to the ideal cut
        // wins.
        if (silences == null || silences.isEmpty() || minimum > maximum) return ideal;
        return silences.stream()
                .mapToLong(interval -> interval.startMs()
                        + (interval.endMs() - interval.startMs()) / 2L)
                .filter(midpoint -> midpoint >= minimum && midpoint <= maximum)
                .boxed()
                .min(Comparator.comparingLong(midpoint -> Math.abs(midpoint - ideal)))
                .orElse(ideal);
    }

    /**
     * Reads frame count and frame rate from the audio header: 4,800,000 frames at 16000 Hz gives
     * 300000 ms. Any failure, including missing metadata, surfaces as an IllegalStateException
     * naming the file, and a positive result is never below 1 ms.
     */
    private static long wavDurationMs(Path path) {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(path.toFile())) {
            long frames = stream.getFrameLength();
            float frameRate = stream.getFormat().getFrameRate();
            if (frames <= 0 || frameRate <= 0) {
                throw new IllegalStateException("WAV duration metadata is unavailable: " + path);
            }
            return Math.max(1L, Math.round(frames * 1000.0 / frameRate));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to inspect transcription chunk duration: " + path, e);
        }
    }

    /**
     * Owns a path and deletes it on close only when it was created by prepare; an original input
     * file is never touched.
     */
    public static final class PreparedAudio implements AutoCloseable {
        private final Path path;
        private final boolean temporary;

        private PreparedAudio(Path path, boolean temporary) {
            this.path = path;
            this.temporary = temporary;
        }

        static PreparedAudio original(Path path) {
            return new PreparedAudio(path, false);
        }

        static PreparedAudio temporary(Path path) {
            return new PreparedAudio(path, true);
        }

        public Path path() {
            return path;
        }

        @Override
        public void close() {
            if (temporary) deleteQuietly(path);
        }
    }

    /**
     * Holds the chunks to transcribe and, when closing, releases whichever resource it owns: the
     * temporary chunk directory or the single prepared file.
     */
    public static final class PreparedAudioBatch implements AutoCloseable {
        private final Path temporaryDirectory;
        private final List<PreparedChunk> chunks;
        private final int chunkSeconds;
        private final PreparedAudio single;

        private PreparedAudioBatch(Path temporaryDirectory, List<PreparedChunk> chunks,
                                   int chunkSeconds) {
            this.temporaryDirectory = temporaryDirectory;
            this.chunks = List.copyOf(chunks);
            this.chunkSeconds = chunkSeconds;
            this.single = null;
        }

        private PreparedAudioBatch(PreparedAudio single) {
            this.temporaryDirectory = null;
            // The single-file form has no timing, so its only chunk reports start, end and overlap
            // as 0.
            this.chunks = List.of(new PreparedChunk(single.path(), 0, 0L, 0L, 0L));
            this.chunkSeconds = 0;
            this.single = single;
        }

        static PreparedAudioBatch single(PreparedAudio single) {
            return new PreparedAudioBatch(single);
        }

        public List<Path> paths() {
            return chunks.stream().map(PreparedChunk::path).toList();
        }

        public List<PreparedChunk> chunks() {
            return chunks;
        }

        /**
         * Converts the chunk's start to seconds, e.g. 280000 ms gives 280.0; for pause-aware
         * chunks this is the window start including its overlap, not the owned start.
         */
        public double offsetSeconds(int index) {
            return chunks.get(index).startMs() / 1000.0;
        }

        @Override
        public void close() {
            if (single != null) single.close();
            // A null directory in the single-file form is ignored by deleteTreeQuietly.
            deleteTreeQuietly(temporaryDirectory);
        }
    }

    /**
     * Times are milliseconds on the timeline of the prepared audio; overlapMs is the leading span
     * also covered by the previous chunk.
     */
    public record PreparedChunk(Path path, int index, long startMs, long endMs, long overlapMs) {}

    record SilenceInterval(long startMs, long endMs) {}

    record ChunkWindow(long startMs, long endMs, long overlapMs) {}
}
