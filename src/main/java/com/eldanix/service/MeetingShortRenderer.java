package com.eldanix.service;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ffmpeg commands that make the fragments of a meeting short and join
 * them. Pure: it only builds argument lists and the concat list file.
 *
 * <p>Every fragment comes out in the same shape — vertical 720×1280 at 30 fps,
 * H.264 and stereo AAC at 48 kHz — so the fragments can be joined without
 * re-encoding.
 */
final class MeetingShortRenderer {

    static final int WIDTH = 720;
    static final int HEIGHT = 1280;
    private static final String BACKGROUND = "0x111827";

    private MeetingShortRenderer() {
    }

    /** The concat demuxer's list: one {@code file '...'} line per fragment, in order. */
    static String listFileContents(List<Path> fragments) {
        StringBuilder out = new StringBuilder();
        for (Path fragment : fragments) {
            out.append("file '")
                    .append(fragment.toAbsolutePath().toString().replace("'", "'\\''"))
                    .append("'\n");
        }
        return out.toString();
    }

    static List<String> joinCommand(String ffmpeg, Path listFile, Path output) {
        List<String> cmd = head(ffmpeg);
        cmd.addAll(List.of("-f", "concat", "-safe", "0", "-i", listFile.toString(),
                "-c", "copy", "-movflags", "+faststart", output.toString()));
        return cmd;
    }

    /** The whole frame of the recording from {@code startSec}, letterboxed into the short. */
    static List<String> cutCommand(String ffmpeg, Path recording, double startSec, double seconds,
                                   Path output) {
        List<String> cmd = head(ffmpeg);
        cmd.addAll(List.of("-ss", num(startSec), "-t", num(seconds), "-i", recording.toString(),
                "-vf", fit() + ",setsar=1,fps=30",
                "-map", "0:v:0", "-map", "0:a:0"));
        return tail(cmd, seconds, output);
    }

    /**
     * Up to three people's grid tiles cut out of the recording and stacked one above the other,
     * each filling an equal band of the frame.
     */
    static List<String> bandsCommand(String ffmpeg, Path recording, double startSec, double seconds,
                                     List<MeetingRecapFraming.Band> bands, Path output) {
        if (bands == null || bands.isEmpty()) {
            return cutCommand(ffmpeg, recording, startSec, seconds, output);
        }
        int n = bands.size();
        int bandHeight = (HEIGHT / n) / 2 * 2;
        StringBuilder graph = new StringBuilder("[0:v]split=").append(n);
        for (int i = 0; i < n; i++) {
            graph.append("[s").append(i).append(']');
        }
        graph.append(';');
        for (int i = 0; i < n; i++) {
            MeetingRecapFraming.Band b = bands.get(i);
            graph.append("[s").append(i).append("]crop=")
                    .append(String.format(Locale.ROOT, "iw/%d:ih/%d:%d*iw/%d:%d*ih/%d",
                            b.gridCols(), b.gridRows(), b.col(), b.gridCols(), b.row(), b.gridRows()))
                    .append(",scale=").append(WIDTH).append(':').append(bandHeight)
                    .append(":force_original_aspect_ratio=increase,crop=")
                    .append(WIDTH).append(':').append(bandHeight)
                    .append("[b").append(i).append("];");
        }
        for (int i = 0; i < n; i++) {
            graph.append("[b").append(i).append(']');
        }
        graph.append(n > 1 ? "vstack=inputs=" + n + "," : "null,")
                .append("scale=").append(WIDTH).append(':').append(HEIGHT)
                .append(",setsar=1,fps=30[v]");
        List<String> cmd = head(ffmpeg);
        cmd.addAll(List.of("-ss", num(startSec), "-t", num(seconds), "-i", recording.toString(),
                "-filter_complex", graph.toString(),
                "-map", "[v]", "-map", "0:a:0"));
        return tail(cmd, seconds, output);
    }

    /** A picture held on screen over silence. */
    static List<String> stillCommand(String ffmpeg, Path image, double seconds, Path output) {
        List<String> cmd = head(ffmpeg);
        cmd.addAll(List.of("-loop", "1", "-t", num(seconds), "-i", image.toString(),
                "-f", "lavfi", "-t", num(seconds), "-i", silence(),
                "-vf", fit() + ",setsar=1,fps=30",
                "-map", "0:v:0", "-map", "1:a:0"));
        return tail(cmd, seconds, output);
    }

    /**
     * A picture over the blurred recording at {@code atSec}, with the recording's sound of that
     * moment.
     */
    static List<String> stillOverRecordingCommand(String ffmpeg, Path image, Path recording,
                                                  double atSec, double seconds, Path output) {
        int side = WIDTH * 5 / 6;
        String graph = "[0:v]scale=" + WIDTH + ':' + HEIGHT + ":force_original_aspect_ratio=increase,crop="
                + WIDTH + ':' + HEIGHT + ",boxblur=20:1[bg];"
                + "[1:v]scale=" + side + ':' + side + ":force_original_aspect_ratio=decrease[fg];"
                + "[bg][fg]overlay=(W-w)/2:(H-h)/2:shortest=1,setsar=1,fps=30[v]";
        List<String> cmd = head(ffmpeg);
        cmd.addAll(List.of("-ss", num(atSec), "-t", num(seconds), "-i", recording.toString(),
                "-loop", "1", "-t", num(seconds), "-i", image.toString(),
                "-filter_complex", graph,
                "-map", "[v]", "-map", "0:a:0"));
        return tail(cmd, seconds, output);
    }

    /** A plain card of the short's background colour over silence. */
    static List<String> cardCommand(String ffmpeg, double seconds, Path output) {
        List<String> cmd = head(ffmpeg);
        cmd.addAll(List.of(
                "-f", "lavfi", "-i", "color=c=" + BACKGROUND + ":s=" + WIDTH + 'x' + HEIGHT
                        + ":r=30:d=" + num(seconds),
                "-f", "lavfi", "-t", num(seconds), "-i", silence(),
                "-map", "0:v:0", "-map", "1:a:0"));
        return tail(cmd, seconds, output);
    }

    private static String fit() {
        return "scale=" + WIDTH + ':' + HEIGHT + ":force_original_aspect_ratio=decrease,pad="
                + WIDTH + ':' + HEIGHT + ":(ow-iw)/2:(oh-ih)/2:color=" + BACKGROUND;
    }

    private static String silence() {
        return "anullsrc=r=48000:cl=stereo";
    }

    private static List<String> head(String ffmpeg) {
        return new ArrayList<>(List.of(ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "error", "-y"));
    }

    /** The shared encoding, so every fragment can be joined with stream copy. */
    private static List<String> tail(List<String> cmd, double seconds, Path output) {
        cmd.addAll(List.of("-t", num(seconds),
                "-c:v", "libx264", "-preset", "veryfast", "-crf", "23", "-pix_fmt", "yuv420p",
                "-r", "30", "-c:a", "aac", "-b:a", "128k", "-ar", "48000", "-ac", "2",
                output.toString()));
        return cmd;
    }

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.3f", Math.max(0.0, value));
    }
}
