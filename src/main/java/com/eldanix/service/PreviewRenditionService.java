/*
 * Produces a resized JPEG or PNG of an original image for one aspect ratio. render normalizes the
 * aspect and format, then derives the output size from the width and the ratio. It takes the
 * stored normalized rectangle for that preview and aspect, scales it to source pixels and trims it
 * to the exact ratio. Without a stored row it uses the largest centered crop that fits. The
 * cropped region is scaled onto the output canvas with bilinear interpolation and encoded into a
 * byte array.
 */
package com.eldanix.service;

import com.eldanix.model.PreviewCrop;
import com.eldanix.repository.PreviewCropRepository;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Renders preview images from an original file and a stored crop rectangle for a target aspect ratio.
 *
 * <p>The crop is stored as normalized (0..1) x/y/w/h so it can be applied to any resolution of the original.</p>
 */
@Service
@AllArgsConstructor
public class PreviewRenditionService {

    private final PreviewCropRepository cropRepo;

    /**
     * Encoded image bytes with the matching MIME type, either image/png or image/jpeg.
     */
    public record Rendition(byte[] bytes, String contentType) {}

    /**
     * Generates a rendered image for the given preview + aspect.
     *
     * @param srcImage local file path (original)
     * @param previewId preview metadata UUID (used to load crop)
     * @param aspect "w:h" (e.g. "16:9")
     * @param outWidth output width in px
     * @param format "jpg" or "png"
     */
    public Rendition render(Path srcImage, UUID previewId, String aspect, int outWidth, String format) throws Exception {
        if (srcImage == null) throw new IllegalArgumentException("srcImage is required");
        if (!Files.exists(srcImage)) throw new IllegalArgumentException("Source image not found");

        final String a = normalizeAspect(aspect);
        // The crop lookup below uses the normalized string, not the parsed ratio. An unparseable
        // aspect therefore renders at 16:9 but still looks for a crop stored under its own text.
        final AspectRatio ar = AspectRatio.parse(a);

        final int ow = clamp(outWidth, 64, 2048);
        // Height follows the ratio: width 1280 at 16:9 gives 720. A 1:4 ratio at width 2048 gives
        // 8192, which the clamp caps at 2048.
        final int oh = clamp((int) Math.round(ow / ar.ratio()), 64, 2048);

        final String fmt = normalizeFormat(format);
        final String contentType = (fmt.equals("png") ? "image/png" : "image/jpeg");

        BufferedImage src = ImageIO.read(srcImage.toFile());
        // ImageIO.read returns null when no installed reader recognizes the file.
        if (src == null) throw new IllegalArgumentException("Unsupported image format");

        CropRect crop = cropRepo.findByPreviewIdAndAspect(previewId, a)
                .map(c -> toCropRect(src, c, ar))
                .orElseGet(() -> defaultCenterCrop(src, ar));

        // Both crop builders clamp the rectangle to the source bounds, which getSubimage requires.
        BufferedImage cropped = src.getSubimage(crop.x, crop.y, crop.w, crop.h);

        // JPEG has no alpha channel, so jpg output is drawn on a three-byte BGR canvas and only
        // png gets ARGB.
        BufferedImage out = new BufferedImage(ow, oh, fmt.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Scales the crop to fill the whole canvas, stretching it if the crop and output
            // ratios differ.
            g.drawImage(cropped, 0, 0, ow, oh, null);
        } finally {
            // Releases the graphics context even when drawing fails.
            g.dispose();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, fmt, bos);
        return new Rendition(bos.toByteArray(), contentType);
    }

    private static CropRect defaultCenterCrop(BufferedImage src, AspectRatio ar) {
        final int iw = src.getWidth();
        final int ih = src.getHeight();
        // A source one pixel wide or high is used whole.
        if (iw <= 1 || ih <= 1) {
            return new CropRect(0, 0, Math.max(1, iw), Math.max(1, ih));
        }
        final double imgRatio = iw / (double) ih;
        final double target = ar.ratio();

        final int cw;
        final int ch;
        final int cx;
        final int cy;

        // A 4000x3000 source at 16:9 (about 1.778) is too tall. The width stays 4000, the height
        // becomes round(4000 / 1.778) = 2250, and the top offset is (3000 - 2250) / 2 = 375.
        if (imgRatio > target) {
            // Too wide -> crop horizontally.
            ch = ih;
            cw = (int) Math.round(ih * target);
            cx = (iw - cw) / 2;
            cy = 0;
        } else {
            // Too tall -> crop vertically.
            cw = iw;
            ch = (int) Math.round(iw / target);
            cx = 0;
            cy = (ih - ch) / 2;
        }

        // clamp
        final int cwc = clamp(cw, 1, iw);
        final int chc = clamp(ch, 1, ih);
        final int cxc = clamp(cx, 0, iw - cwc);
        final int cyc = clamp(cy, 0, ih - chc);

        return new CropRect(cxc, cyc, cwc, chc);
    }

    private static CropRect toCropRect(BufferedImage src, PreviewCrop c, AspectRatio ar) {
        final int iw = src.getWidth();
        final int ih = src.getHeight();

        final int x = (int) Math.round(c.getX() * iw);
        final int y = (int) Math.round(c.getY() * ih);
        final int w = (int) Math.round(c.getW() * iw);
        // Stored fractions are scaled by the current source size, so one crop serves any
        // resolution of the original.
        final int h = (int) Math.round(c.getH() * ih);

        // Safety clamp
        final int wc = clamp(w, 1, iw);
        final int hc = clamp(h, 1, ih);
        final int xc = clamp(x, 0, iw - wc);
        // Offsets are clamped after the size, so the rectangle ends within the image.
        final int yc = clamp(y, 0, ih - hc);

        // Enforce aspect ratio for the rect (keep center, adjust the larger dimension)
        final double target = ar.ratio();
        final double current = wc / (double) hc;

        int finalW = wc;
        int finalH = hc;
        // The rectangle only shrinks, around its center. For example, 0.1/0.1/0.5/0.5 on a
        // 1000x1000 source at 16:9 gives 500x500. The height then becomes round(500 / 1.778) =
        // 281, and the rectangle moves down by (500 - 281) / 2 = 109 to y 209.
        if (current > target) {
            // rect too wide -> reduce width
            finalW = (int) Math.round(finalH * target);
        } else if (current < target) {
            // rect too tall -> reduce height
            finalH = (int) Math.round(finalW / target);
        }
        // Keeps the adjusted size between 1 and the clamped rectangle, so rounding cannot make it
        // larger.
        finalW = clamp(finalW, 1, wc);
        finalH = clamp(finalH, 1, hc);

        final int dx = (wc - finalW) / 2;
        final int dy = (hc - finalH) / 2;

        final int finalX = clamp(xc + dx, 0, iw - finalW);
        final int finalY = clamp(yc + dy, 0, ih - finalH);

        return new CropRect(finalX, finalY, finalW, finalH);
    }

    private static String normalizeAspect(String aspect) {
        if (aspect == null || aspect.isBlank()) return "16:9";
        String v = aspect.trim();
        return v.replace('x', ':').replace('X', ':');
    }

    private static String normalizeFormat(String fmt) {
        if (fmt == null || fmt.isBlank()) return "jpg";
        String f = fmt.trim().toLowerCase(Locale.ROOT);
        if (f.equals("jpeg")) return "jpg";
        if (f.equals("jpg") || f.equals("png")) return f;
        // Any value other than jpg, jpeg or png falls back to jpg, as a blank value does.
        return "jpg";
    }

    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private record CropRect(int x, int y, int w, int h) {}

    private record AspectRatio(int w, int h) {
        double ratio() {
            return w / (double) h;
        }

        static AspectRatio parse(String s) {
            if (s == null || s.isBlank()) return new AspectRatio(16, 9);
            String[] parts = s.split(":");
            // A wrong number of parts, non-numeric text or a non-positive side each fall back to
            // 16:9.
            if (parts.length != 2) return new AspectRatio(16, 9);
            try {
                int w = Integer.parseInt(parts[0].trim());
                int h = Integer.parseInt(parts[1].trim());
                if (w <= 0 || h <= 0) return new AspectRatio(16, 9);
                return new AspectRatio(w, h);
            } catch (Exception ignore) {
                return new AspectRatio(16, 9);
            }
        }
    }
}
