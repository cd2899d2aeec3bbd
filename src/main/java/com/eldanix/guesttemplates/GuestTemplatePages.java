package com.eldanix.guesttemplates;

import com.eldanix.preview.DocumentPreviewClient;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;

/**
 * Page images of template documents: slides of a pptx are drawn with POI, pages of other
 * documents are rendered from the preview service's PDF with PDFBox. Results are cached per
 * template content, page and width.
 */
public class GuestTemplatePages {

    /** Slide count and slide size (millimetres) of a deck. */
    public record SlideDeck(int slides, int width, int height) {
        static final SlideDeck EMPTY = new SlideDeck(0, 0, 0);
    }

    private static final double MM_PER_POINT = 25.4 / 72;

    private final DocumentPreviewClient preview;
    private final Cache<String, Optional<byte[]>> images = Caffeine.newBuilder().maximumSize(500).build();
    private final Cache<String, Optional<byte[]>> pdfs = Caffeine.newBuilder().maximumSize(50).build();

    public GuestTemplatePages(DocumentPreviewClient preview) {
        this.preview = preview;
    }

    /** Whether page images can be shown for the template at all. */
    static boolean imagesPossible(GuestTemplateCatalog.Template t, boolean previewBox) {
        return t != null && t.isFile() && ("pptx".equals(t.ext()) || previewBox);
    }

    /** The slide metadata of pptx bytes; no slides when unreadable. */
    public static SlideDeck deck(byte[] pptx) {
        if (pptx == null || pptx.length == 0) return SlideDeck.EMPTY;
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(pptx))) {
            Dimension d = show.getPageSize();
            return new SlideDeck(show.getSlides().size(),
                    (int) Math.round(d.getWidth() * MM_PER_POINT), (int) Math.round(d.getHeight() * MM_PER_POINT));
        } catch (Exception | LinkageError e) {
            return SlideDeck.EMPTY;
        }
    }

    /** PNG of page {@code page} (1-based) at {@code width} pixels; empty when there is no such page. */
    public Optional<byte[]> page(GuestTemplateCatalog.Template t, int page, int width) {
        if (t == null || !t.isFile() || page < 1 || width < 1) return Optional.empty();
        String key = t.slug() + ":" + t.sha256() + ":" + page + ":" + width;
        Optional<byte[]> result = images.get(key, k -> "pptx".equals(t.ext()) ? slide(t.bytes(), page, width) : pdfPage(t, page, width));
        return result == null ? Optional.empty() : result;
    }

    private static Optional<byte[]> slide(byte[] pptx, int page, int width) {
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(pptx))) {
            List<XSLFSlide> slides = show.getSlides();
            if (page > slides.size()) return Optional.empty();
            Dimension d = show.getPageSize();
            double scale = width / d.getWidth();
            int height = (int) Math.round(d.getHeight() * scale);
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setPaint(java.awt.Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.scale(scale, scale);
                slides.get(page - 1).draw(g);
            } finally {
                g.dispose();
            }
            return Optional.of(png(img));
        } catch (Exception | LinkageError e) {
            return Optional.empty();
        }
    }

    private Optional<byte[]> pdfPage(GuestTemplateCatalog.Template t, int page, int width) {
        if (preview == null || !preview.enabled()) return Optional.empty();
        Optional<byte[]> pdf = pdfs.get(t.slug() + ":" + t.sha256(), k -> {
            try {
                // An empty answer is a failed conversion; null keeps it out of the cache, so it is retried.
                Optional<byte[]> made = preview.pdf(t.fileName(), t.bytes());
                return made.isPresent() ? made : null;
            } catch (RuntimeException e) {
                return null;
            }
        });
        if (pdf == null) return null;
        try (PDDocument doc = PDDocument.load(pdf.get())) {
            if (page > doc.getNumberOfPages()) return Optional.empty();
            float pageWidth = doc.getPage(page - 1).getMediaBox().getWidth();
            float scale = pageWidth <= 0 ? 1f : width / pageWidth;
            BufferedImage img = new PDFRenderer(doc).renderImage(page - 1, scale);
            return Optional.of(png(img));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static byte[] png(BufferedImage img) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
