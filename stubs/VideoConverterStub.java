// Stand-in for the video converter worker (the separate program behind video.processing.workerId,
// default "converter"), for tests and local runs only. It works as that worker does: it shares the
// program's PostgreSQL database and file storage (file.storage.location), beats its heartbeat into
// worker_heartbeat every second, takes PENDING rows of processing_task for LOCAL attachments and
// runs Debian's ffmpeg on the stored source:
//   VOD_PROXY_MP4      -> vod/<attachment>/proxy.mp4 (H.264/AAC)
//   VOD_PROXY_LQ_EARLY -> vod/<attachment>/proxy_360.mp4 and proxy_360.meta.json {"durationSec"}
//   VOD_HLS_CMAF       -> vod/<attachment>/master.m3u8 and v0/stream.m3u8, init.m4s, seg_NNN.m4s
//   VIDEO_STORYBOARD   -> previews/../<attachment>/storyboard/sheet_0.jpg (5x5 tiles, one a second),
//                         index.vtt (xywh cues) and meta.json {"sheetCount"}
//   VIDEO_PREVIEW      -> previews/../<attachment>/thumb_0.jpg and its preview row
//   IMAGE_PREVIEW      -> the same, scaled from the image
//   DOC_PREVIEW        -> previews/../<attachment>/thumb_0.png and its preview row: the first page as
//                         the document preview service (layers.preview.url) renders it at /thumb?w=640
// then marks the task DONE (ERROR with ffmpeg's last line when it fails). Nothing is uploaded to S3.
// Run: java -cp <postgresql JDBC jar> stubs/VideoConverterStub.java <jdbc-url> <user> <password> <storage-dir> [workerId [preview-url]]
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class VideoConverterStub {

    private static Path storage;
    private static String previewUrl;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: VideoConverterStub <jdbc-url> <user> <password> <storage-dir> [workerId [preview-url]]");
            System.exit(2);
        }
        storage = Path.of(args[3]);
        String workerId = args.length > 4 ? args[4] : "converter";
        previewUrl = args.length > 5 ? args[5] : null;
        System.out.println("Video converter stub as worker " + workerId + " on " + args[0]);
        while (true) {
            try (Connection db = DriverManager.getConnection(args[0], args[1], args[2])) {
                while (true) {
                    heartbeat(db, workerId);
                    for (String[] task : pending(db)) run(db, task);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // the tables appear once the program has started; try again
                System.err.println("converter stub: " + e.getMessage());
                Thread.sleep(2000);
            }
        }
    }

    private static void heartbeat(Connection db, String workerId) throws Exception {
        try (PreparedStatement up = db.prepareStatement("UPDATE worker_heartbeat SET lastseenat = ? WHERE workerid = ?")) {
            up.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            up.setString(2, workerId);
            if (up.executeUpdate() > 0) return;
        }
        try (PreparedStatement in = db.prepareStatement("INSERT INTO worker_heartbeat (workerid, lastseenat, meta) VALUES (?, ?, ?)")) {
            in.setString(1, workerId);
            in.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            in.setString(3, "{\"stub\":true}");
            in.executeUpdate();
        }
    }

    /** id, attachment id, type, source file of each due task on a locally stored attachment. */
    private static List<String[]> pending(Connection db) throws Exception {
        List<String[]> out = new ArrayList<>();
        try (PreparedStatement q = db.prepareStatement("SELECT t.id, t.attachmentid, t.type, a.storagepath, a.file_name "
                + "FROM processing_task t JOIN attachments a ON a.id = t.attachmentid "
                + "WHERE t.status = 'PENDING' AND (t.nextattemptat IS NULL OR t.nextattemptat <= ?) "
                + "AND a.storage_type = 'LOCAL' ORDER BY t.createdat LIMIT 20")) {
            q.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) {
                    out.add(new String[] {r.getString(1).trim(), r.getString(2).trim(), r.getString(3),
                            Path.of(r.getString(4), r.getString(5)).toString()});
                }
            }
        }
        return out;
    }

    private static void run(Connection db, String[] task) throws Exception {
        UUID attachment = UUID.fromString(task[1]);
        Path src = Path.of(task[3]);
        Path vod = storage.resolve("vod").resolve(attachment.toString());
        String error = null;
        try {
            switch (task[2]) {
                case "VOD_PROXY_MP4" -> ffmpeg(src, vod.resolve("proxy.mp4"), "-c:v", "libx264", "-preset", "veryfast",
                        "-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "+faststart");
                case "VOD_PROXY_LQ_EARLY" -> {
                    ffmpeg(src, vod.resolve("proxy_360.mp4"), "-vf", "scale=-2:360", "-c:v", "libx264", "-preset", "veryfast",
                            "-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "+faststart");
                    Files.writeString(vod.resolve("proxy_360.meta.json"),
                            "{\"durationSec\":" + String.format(Locale.ROOT, "%.3f", duration(src)) + "}");
                }
                case "VOD_HLS_CMAF" -> hls(src, vod);
                case "VIDEO_STORYBOARD" -> storyboard(src, previewDir(attachment).resolve("storyboard"));
                case "VIDEO_PREVIEW", "IMAGE_PREVIEW" -> preview(db, src, attachment);
                case "DOC_PREVIEW" -> documentPreview(db, src, attachment);
                default -> error = "unknown task";
            }
        } catch (Exception e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        try (PreparedStatement done = db.prepareStatement("UPDATE processing_task SET status = ?, errormessage = ?, "
                + "attempts = COALESCE(attempts, 0) + 1, updatedat = ? WHERE id = ?")) {
            done.setString(1, error == null ? "DONE" : "ERROR");
            done.setString(2, error);
            done.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            done.setString(4, task[0]);
            done.executeUpdate();
        }
        System.out.println("converter stub: " + task[2] + " " + attachment + (error == null ? " done" : " failed: " + error));
    }

    private static void hls(Path src, Path vod) throws Exception {
        Path variant = vod.resolve("v0");
        Files.createDirectories(variant);
        exec(List.of("ffmpeg", "-v", "error", "-y", "-i", src.toString(), "-c:v", "libx264", "-preset", "veryfast",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
                "-hls_segment_type", "fmp4", "-hls_fmp4_init_filename", "init.m4s",
                "-hls_segment_filename", variant.resolve("seg_%03d.m4s").toString(), variant.resolve("stream.m3u8").toString()));
        String size = probe(src, "stream=width,height", "v:0").replace(',', 'x');
        Files.writeString(vod.resolve("master.m3u8"), "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000" + (size.isBlank() ? "" : ",RESOLUTION=" + size) + "\nv0/stream.m3u8\n");
    }

    private static void storyboard(Path src, Path dir) throws Exception {
        ffmpeg(src, dir.resolve("sheet_0.jpg"), "-vf", "fps=1,scale=160:90,tile=5x5", "-frames:v", "1", "-an");
        int frames = (int) Math.min(25, Math.max(1, Math.ceil(duration(src))));
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < frames; i++) {
            vtt.append(stamp(i)).append(" --> ").append(stamp(i + 1)).append('\n')
                    .append("sheet_0.jpg#xywh=").append(i % 5 * 160).append(',').append(i / 5 * 90).append(",160,90\n\n");
        }
        Files.writeString(dir.resolve("index.vtt"), vtt.toString());
        Files.writeString(dir.resolve("meta.json"), "{\"sheetCount\":1,\"intervalSec\":1,\"tileWidth\":160,\"tileHeight\":90,"
                + "\"columns\":5,\"rows\":5,\"frames\":" + frames + "}");
    }

    private static void preview(Connection db, Path src, UUID attachment) throws Exception {
        Path thumb = previewDir(attachment).resolve("thumb_0.jpg");
        ffmpeg(src, thumb, "-frames:v", "1", "-vf", "scale=640:-2", "-an");
        previewRow(db, attachment, thumb);
    }

    private static void documentPreview(Connection db, Path src, UUID attachment) throws Exception {
        if (previewUrl == null) throw new IllegalStateException("no document preview service given");
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(previewUrl + "/thumb?w=640&name="
                + URLEncoder.encode(src.getFileName().toString(), StandardCharsets.UTF_8))).POST(HttpRequest.BodyPublishers.ofFile(src)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IllegalStateException("preview service answered " + r.statusCode());
        Path thumb = previewDir(attachment).resolve("thumb_0.png");
        Files.createDirectories(thumb.getParent());
        Files.write(thumb, r.body());
        previewRow(db, attachment, thumb);
    }

    private static void previewRow(Connection db, UUID attachment, Path thumb) throws Exception {
        try (PreparedStatement in = db.prepareStatement("INSERT INTO preview (id, attachmentid, ordernumber, storagepath, createdat) "
                + "VALUES (?, ?, 0, ?, ?)")) {
            in.setString(1, UUID.randomUUID().toString());
            in.setString(2, attachment.toString());
            in.setString(3, thumb.toString());
            in.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            in.executeUpdate();
        }
    }

    /** The program's layout: previews/ab/cd/<id> from the first four hex digits. */
    private static Path previewDir(UUID id) {
        String s = id.toString().replace("-", "");
        return storage.resolve("previews").resolve(s.substring(0, 2)).resolve(s.substring(2, 4)).resolve(id.toString());
    }

    private static void ffmpeg(Path src, Path out, String... options) throws Exception {
        Files.createDirectories(out.getParent());
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-i", src.toString()));
        cmd.addAll(List.of(options));
        cmd.add(out.toString());
        exec(cmd);
    }

    private static double duration(Path src) throws Exception {
        String d = probe(src, "format=duration", null);
        return d.isBlank() ? 0 : Double.parseDouble(d);
    }

    private static String probe(Path src, String entries, String stream) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffprobe", "-v", "error"));
        if (stream != null) cmd.addAll(List.of("-select_streams", stream));
        cmd.addAll(List.of("-show_entries", entries, "-of", "csv=p=0", src.toString()));
        return exec(cmd).trim();
    }

    private static String exec(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            String[] lines = out.strip().split("\n");
            throw new IllegalStateException(cmd.get(0) + " failed: " + lines[lines.length - 1]);
        }
        return out;
    }

    private static String stamp(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
