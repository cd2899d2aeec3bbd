/*
 * Turns a video's stored loudness envelope into a 1600×400 PNG with a dark gradient and up to 180
 * rounded bars, then attaches it to a meeting page. coverUrl checks its inputs and skips pages
 * that already have a cover. It then fetches or measures the waveform and runs decode, render and
 * the save in that order inside one try block. InMemoryPng wraps the bytes so the attachment
 * service can take them like an uploaded file, and every failure path ends in an empty result.
 */
package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.Page;
import com.eldanix.model.VideoWaveform;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Renders and stores the cover picture of a meeting page — a wide dark panel with
 * a gradient and the call's voice wave.
 *
 * <p>The wave comes from {@link VideoWaveformService}. The PNG is stored as an
 * incremental attachment of the page.
 *
 * <p>Cover generation never fails the page: any error simply means the page keeps
 * no cover.
 */
@Slf4j
@Service
public class MeetingCoverService {

    /**
     * Fixed canvas size; the bar count, heights and spacing below are all derived from these two
     * values.
     */
    private static final int WIDTH = 1600;
    private static final int HEIGHT = 400;

    public static final String SUMMARY_ICON = "e=%F0%9F%97%92%EF%B8%8F";
    public static final String DECISIONS_ICON = "e=%E2%9C%85";

    private final AttachmentService attachmentService;
    private final VideoWaveformService waveformService;

    public MeetingCoverService(AttachmentService attachmentService,
                               VideoWaveformService waveformService) {
        this.attachmentService = attachmentService;
        this.waveformService = waveformService;
    }

    /**
     * Renders and stores the cover. Returns the attachment URL, or empty when no
     * cover was produced (including when the page already has one).
     */
    public Optional<String> coverUrl(Page page, UUID videoId, UUID ownerId) {
        if (page == null || videoId == null || ownerId == null) {
            return Optional.empty();
        }
        // A non-blank existing URL wins: the method returns empty instead of replacing it, so
        // repeated calls don't pile up attachments.
        if (page.getCoverPictureUrl() != null && !page.getCoverPictureUrl().isBlank()) {
            return Optional.empty();
        }
        Optional<VideoWaveform> waveform = waveformService.findOrMeasure(videoId);
        if (waveform.isEmpty()) {
            return Optional.empty();
        }
        // Base64 errors from decode, image errors from render and failures while saving all land
        // in the catch below. Only the exception's class name is logged, not its message.
        try {
            float[] peaks = decode(waveform.get());
            byte[] png = render(peaks);
            // render returns an empty array for an envelope with zero samples, so nothing is
            // stored in that case.
            if (png.length == 0) {
                return Optional.empty();
            }
            Attachment saved = attachmentService.saveAttachmentIncremental(
                    new InMemoryPng("meeting-cover-" + videoId + ".png", png),
                    page.getId(), "PAGE", ownerId, null
            );
            return Optional.of("/v1/attachments/" + saved.getId());
        } catch (Exception ex) {
            log.warn("Meeting cover was not created; the page is unaffected. videoId={} errorType={}",
                    videoId, ex.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /** Decodes the stored 0..255 envelope back to 0..1 peaks. */
    private static float[] decode(VideoWaveform waveform) {
        byte[] raw = Base64.getDecoder().decode(waveform.getPeaksBase64());
        float[] peaks = new float[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Masking with 0xFF reads the signed Java byte as unsigned. Stored byte -1 becomes 255
            // and maps to 1.0, and -128 becomes 128 and maps to about 0.502; without the mask,
            // loud samples would come out negative.
            peaks[i] = (raw[i] & 0xFF) / 255f;
        }
        return peaks;
    }

    private static byte[] render(float[] peaks) throws IOException {
        if (peaks.length == 0) {
            return new byte[0];
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Background: dark diagonal gradient.
            g.setPaint(new GradientPaint(0, 0, new Color(22, 27, 46),
                    WIDTH, HEIGHT, new Color(11, 13, 22)));
            g.fillRect(0, 0, WIDTH, HEIGHT);

            // At most 180 bars; with fewer samples, each bar shows one sample. Example: 100 peaks
            // give 100 bars, barWidth 16, gap max(2, 5.6) = 5.6 and a bar width of 10.4.
            int bars = Math.min(180, peaks.length);
            double barWidth = (double) WIDTH / bars;
            double gap = Math.max(2.0, barWidth * 0.35);
            int centre = HEIGHT / 2;
            for (int i = 0; i < bars; i++) {
                // Splits the samples into equal buckets, and the long cast keeps i times the
                // length from overflowing int on long envelopes. With 360 peaks and 180 bars, bar
                // 5 covers samples 10 and 11.
                int from = (int) ((long) i * peaks.length / bars);
                int to = (int) ((long) (i + 1) * peaks.length / bars);
                float loudest = 0f;
                // Takes the loudest sample in the bucket, reading at least one sample and never
                // going past the end of the array.
                for (int j = from; j < Math.max(from + 1, to) && j < peaks.length; j++) {
                    loudest = Math.max(loudest, peaks[j]);
                }
                // Height scales to the 248 px left after 76 px margins top and bottom, and a 6 px
                // floor keeps silent stretches visible as a stub. A loudest value of 0.5 gives 124
                // px, centred vertically.
                double h = Math.max(6.0, loudest * (HEIGHT - 152));
                // Half the gap on each side keeps the bar centred in its slot.
                double x = i * barWidth + gap / 2;
                double w = Math.max(1.5, barWidth - gap);
                // Louder bars are brighter.
                int alpha = (int) (120 + 110 * loudest);
                // Alpha runs from 120 for silence to 230 at full level; the cap at 255 only keeps
                // the value inside the Color constructor's range.
                g.setColor(new Color(199, 210, 254, Math.min(255, alpha)));
                // Setting both arc sizes to the bar width rounds the ends of each bar fully.
                g.fill(new RoundRectangle2D.Double(x, centre - h / 2, w, h, w, w));
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } finally {
            // Releases the Graphics2D even if drawing or PNG encoding throws.
            g.dispose();
        }
    }

    /** Minimal in-memory {@link MultipartFile} for a rendered PNG. */
    private record InMemoryPng(String filename, byte[] content) implements MultipartFile {
        @Override
        public String getName() {
            // Fixed form-field name; the real file name comes through getOriginalFilename instead.
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return filename;
        }

        @Override
        public String getContentType() {
            return "image/png";
        }

        @Override
        public boolean isEmpty() {
            return content.length == 0;
        }

        @Override
        public long getSize() {
            return content.length;
        }

        @Override
        public byte[] getBytes() {
            // Returns the held array itself, not a copy.
            return content;
        }

        @Override
        public InputStream getInputStream() {
            // A new stream on each call lets the content be read more than once.
            return new ByteArrayInputStream(content);
        }

        @Override
        public void transferTo(File destination) throws IOException {
            // Files.newOutputStream creates the file, or truncates an existing one, before
            // writing, and try-with-resources closes it even if the write fails.
            try (OutputStream out = Files.newOutputStream(destination.toPath())) {
                out.write(content);
            }
        }
    }
}
