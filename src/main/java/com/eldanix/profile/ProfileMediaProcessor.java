package com.eldanix.profile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Обработка медиа профиля.
 *
 * <p>Фотографии пересохраняются через {@link ImageIO} в плоский RGB и
 * уменьшаются до {@code maxDimension}. Decode→encode отбрасывает контейнер, поэтому
 * EXIF, комментарии и ICC-профили не переживают обработку.
 *
 * <p>Видео не декодируется само по себе: длительность и размеры снимает
 * внешний {@code ffprobe}, обложка — кадр через {@code ffmpeg}, метаданные
 * снимает {@link #stripVideoMetadata}. Без {@code ffprobe} разбор видео
 * отказывает с {@code MEDIA_PROCESSING_UNAVAILABLE}.
 */
@Component
public class ProfileMediaProcessor {

    private static final Logger log = LoggerFactory.getLogger(ProfileMediaProcessor.class);

    /** Момент кадра-обложки; если кадр не снялся, берётся первый кадр. */
    private static final String POSTER_TIMESTAMP = "00:00:00.500";

    /** Таймаут ffprobe: это метаданные, не перекодирование. */
    private static final long PROBE_TIMEOUT_SECONDS = 20;

    /** Таймаут запусков ffmpeg с выходом в файл. */
    private static final long TRANSCODE_TIMEOUT_SECONDS = 60;

    /** Путь к ffmpeg; ffprobe ищется рядом с ним. */
    private final String ffmpegBinary;

    /**
     * A null or blank property falls back to the bare name "ffmpeg", which the OS then resolves
     * through PATH.
     */
    public ProfileMediaProcessor(
            @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}") String ffmpegBinary) {
        this.ffmpegBinary = (ffmpegBinary == null || ffmpegBinary.isBlank())
                ? "ffmpeg" : ffmpegBinary;
    }

    /** Преобразованная фотография: полный JPEG и его фактические размеры. */
    public record Photo(byte[] jpeg, int width, int height) {
    }

    /** Сведения о видеоролике, снятые {@code ffprobe}. */
    public record VideoProbe(int width, int height, long durationMs) {
    }

    /**
     * Декодирует принятые байты и пересохраняет их в плоский RGB-поток, уменьшая
     * <b>до {@code maxDimension}</b>.
     *
     * <p>Поток декодируется {@link ImageIO}, а при неудаче — через {@code ffmpeg}:
     * так читаются форматы, которых нет в JDK.
     *
     * @throws ProfileException {@code MEDIA_PROCESSING_FAILED}, если поток не
     *     распознан как изображение
     */
    public Photo normalizePhoto(byte[] source, int maxDimension) {
        // Both decoders return null instead of throwing, so only input that both ImageIO and
        // ffmpeg reject reaches the exception below.
        BufferedImage image = decode(source);
        if (image == null) {
            image = decodeViaFfmpeg(source);
        }
        if (image == null) {
            throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED,
                    "файл не читается как изображение")
                    .with("stage", "decode");
        }
        // fit always returns TYPE_INT_RGB, so the JPEG encoder never receives an alpha channel.
        BufferedImage bounded = fit(image, maxDimension);
        // The returned dimensions are those of the bounded image, not the source.
        return new Photo(encodeJpeg(bounded), bounded.getWidth(), bounded.getHeight());
    }

    /**
     * Уменьшает JPEG до {@code maxDimension}; если уменьшать нечего или картинка
     * не читается, возвращает исходные байты.
     */
    public byte[] scale(byte[] jpeg, int maxDimension) {
        // Unreadable input is returned as is rather than failing.
        BufferedImage image = decode(jpeg);
        if (image == null) {
            return jpeg;
        }
        // Already within the bound: the original bytes come back untouched, with no re-encode.
        if (Math.max(image.getWidth(), image.getHeight()) <= maxDimension) {
            return jpeg;
        }
        return encodeJpeg(fit(image, maxDimension));
    }

    /**
     * Снимает длительность и размеры видеоролика через {@code ffprobe}.
     *
     * @throws ProfileException {@code MEDIA_PROCESSING_FAILED} для поврежденного входа
     * @throws ProfileException {@code MEDIA_PROCESSING_UNAVAILABLE}, если на узле нет
     *     {@code ffprobe}
     */
    public VideoProbe probeVideo(Path file) {
        // This check runs first so that a missing ffprobe is reported as UNAVAILABLE and not as a
        // corrupt file.
        String probe = ffprobeBinary();
        if (probe == null) {
            throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_UNAVAILABLE,
                    "на узле нет ffprobe");
        }
        // Output is one key=value line per field, e.g. "width=1920", "height=1080",
        // "duration=12.345". Only the first video stream is read. Because stderr is merged into
        // this output, error lines without "=" are skipped by the parser.
        String out = run(List.of(probe, "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height",
                "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=0",
                file.toString()), PROBE_TIMEOUT_SECONDS);
        // run returns null on a start failure, a timeout or a non-zero exit, and all three are
        // reported as FAILED.
        if (out == null) {
            throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED,
                    "ffprobe не разобрал файл")
                    .with("stage", "probe");
        }
        int width = 0;
        int height = 0;
        long durationMs = 0;
        // \R also splits on \r\n, so a Windows-style line end does not stay in the value.
        for (String line : out.split("\\R")) {
            // The limit of 2 keeps any later "=" inside the value.
            String[] kv = line.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            String key = kv[0].trim();
            String value = kv[1].trim();
            try {
                switch (key) {
                    // The value is parsed as a double and truncated, so "1920.0" still reads as
                    // 1920. If a key repeats, the last value wins.
                    case "width" -> width = (int) Double.parseDouble(value);
                    case "height" -> height = (int) Double.parseDouble(value);
                    // Seconds become rounded milliseconds: "12.3456" gives 12346. A non-numeric
                    // duration leaves 0, and 0 is accepted.
                    case "duration" -> durationMs = Math.round(Double.parseDouble(value) * 1000);
                    default -> {
                        // Посторонняя секция вывода.
                    }
                }
            } catch (NumberFormatException ignored) {
                // Нечисловое значение пропускается.
            }
        }
        // A missing width or height means there is no video stream. A missing duration does not
        // count as one.
        if (width <= 0 || height <= 0) {
            throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED,
                    "в файле не найдено видео-дорожки")
                    .with("stage", "probe");
        }
        return new VideoProbe(width, height, durationMs);
    }

    /**
     * Снимает кадр-обложку. {@code null} означает, что кадр не получился.
     */
    public byte[] extractPoster(Path video, int maxDimension) {
        Path out = null;
        try {
            // createTempFile already creates an empty file. This is why -y is needed below and why
            // the checks test size as well as existence.
            out = Files.createTempFile("profile-poster-", ".jpg");
            Integer code = runToFile(List.of(ffmpegBinary, "-y",
                    "-ss", POSTER_TIMESTAMP,
                    "-i", video.toString(),
                    "-frames:v", "1",
                    "-vf", "scale=w='min(" + maxDimension + ",iw)':h='min(" + maxDimension
                            + ",ih)':force_original_aspect_ratio=decrease",
                    out.toString()));
            // A clip shorter than POSTER_TIMESTAMP yields no frame at that point, so the second
            // run drops -ss.
            if (code == null || code != 0 || !Files.exists(out) || Files.size(out) == 0) {
                // Кадр в заданный момент не снялся: берётся первый кадр.
                code = runToFile(List.of(ffmpegBinary, "-y",
                        "-i", video.toString(),
                        "-frames:v", "1",
                        "-vf", "scale=w='min(" + maxDimension + ",iw)':h='min(" + maxDimension
                                + ",ih)':force_original_aspect_ratio=decrease",
                        out.toString()));
            }
            if (code == null || code != 0 || !Files.exists(out) || Files.size(out) == 0) {
                return null;
            }
            return Files.readAllBytes(out);
        } catch (IOException e) {
            log.warn("[profile] постер не сделан: {}", e.toString());
            return null;
        } finally {
            // The temp file is removed on every path, after its bytes have been read.
            quietDelete(out);
        }
    }

    /**
     * Перепаковывает ролик без перекодирования, снимая метаданные и главы контейнера.
     *
     * <p>{@code true} означает, что целевой файл создан и ненулевой.
     */
    public boolean stripVideoMetadata(Path source, Path target) {
        // -c copy remuxes the streams without re-encoding them. -y overwrites a target that
        // already exists.
        Integer code = runToFile(List.of(ffmpegBinary, "-y", "-v", "error",
                "-i", source.toString(),
                "-map_metadata", "-1",
                "-map_chapters", "-1",
                "-c", "copy",
                target.toString()));
        // A null code means a start failure or a timeout, and the log then shows "null".
        if (code == null || code != 0) {
            log.warn("[profile] метаданные видео не сняты: ffmpeg вернул {}", code);
            return false;
        }
        try {
            return Files.exists(target) && Files.size(target) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Доступна ли обработка видео на узле (есть ли ffprobe). */
    public boolean transcodeAvailable() {
        // Availability depends on ffprobe alone. When ffprobe is not next to ffmpeg, each call
        // starts a process.
        return ffprobeBinary() != null;
    }

    private BufferedImage decode(byte[] bytes) {
        try {
            // ImageIO.read returns null when no reader matches. Runtime exceptions from malformed
            // data are also turned into null.
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Раскрытие формата, которого нет в JDK, через ffmpeg. {@code null} — не вышло. */
    private BufferedImage decodeViaFfmpeg(byte[] source) {
        Path in = null;
        Path out = null;
        try {
            in = Files.createTempFile("profile-src-", ".bin");
            Files.write(in, source);
            out = Files.createTempFile("profile-dec-", ".jpg");
            // ffmpeg picks the output format from the .jpg extension. -y is required because the
            // temp file already exists.
            Integer code = runToFile(List.of(ffmpegBinary, "-y",
                    "-i", in.toString(), out.toString()));
            // An empty output file is how a run that wrote nothing shows up, because the file
            // exists before ffmpeg starts.
            if (code == null || code != 0 || Files.size(out) == 0) {
                return null;
            }
            return decode(Files.readAllBytes(out));
        } catch (IOException e) {
            return null;
        } finally {
            quietDelete(in);
            quietDelete(out);
        }
    }

    /** Ужимает изображение так, чтобы длинная сторона не превышала {@code maxDimension}; результат в RGB. */
    private BufferedImage fit(BufferedImage source, int maxDimension) {
        int w = source.getWidth();
        int h = source.getHeight();
        int longest = Math.max(w, h);
        if (longest <= maxDimension) {
            return toRgb(source);
        }
        // Example: 4000x3000 with maxDimension 1000 gives a factor of 0.25, so the result is
        // 1000x750.
        double factor = (double) maxDimension / longest;
        // The floor of 1 keeps very thin images valid: 5000x2 at 1000 would round its height to 0.
        int tw = Math.max(1, (int) Math.round(w * factor));
        int th = Math.max(1, (int) Math.round(h * factor));
        BufferedImage target = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, tw, th);
            g.drawImage(source, 0, 0, tw, th, null);
        } finally {
            g.dispose();
        }
        return target;
    }

    /** Переводит изображение в {@code TYPE_INT_RGB}, заливая прозрачность белым. */
    private BufferedImage toRgb(BufferedImage source) {
        // The same instance is returned, not a copy.
        if (source.getType() == BufferedImage.TYPE_INT_RGB) {
            return source;
        }
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            // A new INT_RGB image starts out black, so the white fill is what makes transparent
            // pixels come out white.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, source.getWidth(), source.getHeight());
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return rgb;
    }

    /**
     * Кодирует изображение в JPEG.
     */
    private byte[] encodeJpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer accepts the image. This is turned into
            // FAILED instead of returning empty bytes.
            if (!ImageIO.write(image, "jpg", out)) {
                throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED,
                        "JPEG-кодировщик недоступен");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED,
                    "не удалось закодировать картинку", e);
        }
    }

    /** Ищет {@code ffprobe} рядом с настроенным {@code ffmpeg}, иначе в {@code PATH}. */
    private String ffprobeBinary() {
        Path ffmpeg = Path.of(ffmpegBinary);
        // A bare name like "ffmpeg" has no parent, so ffprobe is then looked up in PATH by running
        // it. For "/opt/ff/bin/ffmpeg" the sibling is "/opt/ff/bin/ffprobe".
        if (ffmpeg.getParent() != null) {
            Path sibling = ffmpeg.getParent().resolve("ffprobe");
            if (Files.isExecutable(sibling)) {
                return sibling.toString();
            }
        }
        return probeExists("ffprobe") ? "ffprobe" : null;
    }

    private boolean probeExists(String binary) {
        // Presence is tested by running "-version" with a 5-second limit. Any failure counts as
        // absent.
        return run(List.of(binary, "-version"), 5) != null;
    }

    /** Запускает процесс и возвращает его вывод, {@code null} при любой неудаче. */
    private String run(List<String> command, long timeoutSeconds) {
        Process process = null;
        try {
            // Merging stderr into stdout lets a single reader empty both pipes. The returned text
            // therefore includes stderr lines.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The reader starts before waitFor, so a full pipe cannot stall the process until the
            // timeout.
            CompletableFuture<byte[]> drained = drain(process);
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // After exit, the output is awaited for up to 5 more seconds. If the reader does not
            // finish, the result is an empty string.
            return process.exitValue() == 0 ? new String(await(drained), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // This kills a process still alive after an exception, for example an interrupted
            // waitFor.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /** Запускает процесс с выходом в файл, возвращает код выхода или {@code null} при неудаче. */
    private Integer runToFile(List<String> command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            CompletableFuture<byte[]> drained = drain(process);
            if (!process.waitFor(TRANSCODE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // The output is discarded, but it is still awaited so that the reader has finished
            // with the stream.
            await(drained);
            return process.exitValue();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /** Читает stdout отдельным потоком, иначе полный pipe останавливает процесс. */
    private static CompletableFuture<byte[]> drain(Process process) {
        // Without an executor this runs on the common ForkJoinPool. Each running process holds one
        // of its threads until its stream closes.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = process.getInputStream()) {
                return in.readAllBytes();
            } catch (IOException e) {
                // A read error yields empty output, not a failure.
                return new byte[0];
            }
        });
    }

    private static byte[] await(CompletableFuture<byte[]> drained) {
        try {
            return drained.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        } catch (ExecutionException | TimeoutException e) {
            return new byte[0];
        }
    }

    /**
     * A null path is accepted because temp-file creation may have failed before the path was
     * assigned.
     */
    private void quietDelete(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Неудачное удаление временного файла не критично.
        }
    }
}
