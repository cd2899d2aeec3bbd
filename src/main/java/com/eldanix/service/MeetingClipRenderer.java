package com.eldanix.service;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * The ffmpeg command that cuts a clip out of a meeting recording. Pure: it
 * only builds the argument list.
 */
final class MeetingClipRenderer {

    private MeetingClipRenderer() {
    }

    /** Re-encodes {@code seconds} from {@code startSec} into an MP4 that starts playing at once. */
    static List<String> trimCommand(String ffmpeg, Path source, double startSec, double seconds, Path output) {
        return List.of(ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "error", "-y",
                "-ss", num(Math.max(0.0, startSec)), "-i", source.toString(),
                "-t", num(seconds),
                "-map", "0:v:0", "-map", "0:a:0?",
                "-c:v", "libx264", "-preset", "veryfast", "-crf", "23", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "128k",
                "-movflags", "+faststart", output.toString());
    }

    static String num(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
