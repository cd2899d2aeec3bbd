package com.eldanix.service.portrait;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Состав команд ffmpeg для портретов. */
public final class PortraitFfmpeg {

    private PortraitFfmpeg() {}

    /**
     * Звук одной дорожкой моно, сырыми 16-битными отсчётами в stdout.
     */
    public static List<String> audioCommand(String binary, Path source, int sampleRate) {
        // Output is little-endian signed 16-bit, 2 bytes per sample. At 16000 Hz that is 32000
        // bytes per second.
        return List.of(
                binary, "-v", "error",
                "-i", source.toString(),
                "-vn",               // без видео
                "-ac", "1",          // моно, чтобы один отсчёт на момент
                "-ar", Integer.toString(sampleRate),
                "-f", "s16le",       // сырые 16-битные, по порядку, без контейнера
                "pipe:1");
    }

    /**
     * Кадры одного интервала: {@code count} снимков, равномерно за {@code seconds} секунд
     * от {@code startSec}.
     */
    public static List<String> sampleFramesCommand(String binary, Path source,
                                                   double startSec, double seconds,
                                                   int count, Path pattern) {
        // For example, 5 frames over 10 seconds gives fps=0.5. The 0.001 floor avoids dividing by
        // zero, and -frames:v caps the output at count.
        double rate = count / Math.max(seconds, 0.001);
        return List.of(
                binary, "-v", "error",
                "-ss", trim(startSec),
                "-t", trim(seconds),
                "-i", source.toString(),
                "-vf", "fps=" + trim(rate),
                "-frames:v", Integer.toString(count),
                "-q:v", "2",          // высокое качество снимков
                "-y",
                pattern.toString());
    }

    /**
     * Вырезает один квадрат и отдаёт его сырыми кадрами в оттенках серого.
     */
    public static List<String> mouthStreamCommand(String binary, Path source,
                                                  double startSec, double seconds,
                                                  int x, int y, int width, int height, int fps) {
        // Width and height are raised to at least 2; x and y pass through unclamped. With gray
        // output, each frame is exactly width × height bytes.
        String filter = String.format("crop=%d:%d:%d:%d,fps=%d,format=gray",
                Math.max(2, width), Math.max(2, height), x, y, fps);
        // -ss placed before -i seeks the input, so -t is measured from startSec.
        return List.of(
                binary, "-v", "error",
                "-ss", trim(startSec),   // перемотка к началу интервала
                "-t", trim(seconds),
                "-i", source.toString(),
                "-vf", filter,
                "-pix_fmt", "gray",
                "-f", "rawvideo",
                "pipe:1");
    }

    /** Число с точкой и тремя знаками после неё, независимо от локали. */
    private static String trim(double value) {
        // Locale.ROOT keeps the decimal point a dot, which ffmpeg parses. For example, 2.5 becomes
        // "2.500".
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
