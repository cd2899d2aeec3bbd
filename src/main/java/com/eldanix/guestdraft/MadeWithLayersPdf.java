package com.eldanix.guestdraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stamp a faint "Made with Layers - layers.md" line at the bottom of every page of a PDF.
 * Stamping is best-effort: any failure returns empty and the caller keeps the unstamped PDF.
 */
public final class MadeWithLayersPdf {

  /** Fixed ASCII brand line drawn with Helvetica. */
  public static final String LINE = "Made with Layers - layers.md";

  private MadeWithLayersPdf() {}

  /** Stamped copy, or empty on any load/shape problem. */
  public static Optional<byte[]> stamp(byte[] pdf) {
    return stamp(pdf, null);
  }

  /**
   * {@code line} overrides the default stamp text; anything outside printable ASCII is stripped,
   * and a line left blank by that keeps {@link #LINE}. {@code null} keeps {@link #LINE}.
   */
  public static Optional<byte[]> stamp(byte[] pdf, String line) {
    String text = LINE;
    if (line != null) {
      StringBuilder sb = new StringBuilder();
      // Only printable ASCII is kept, because standard Helvetica cannot encode other characters
      // and showText would throw on them.
      for (char c : line.toCharArray()) {
        if (c >= 0x20 && c < 0x7f) sb.append(c);
      }
      if (!sb.toString().isBlank()) text = sb.toString().trim();
    }
    if (pdf == null || pdf.length == 0) return Optional.empty();
    try (PDDocument doc = PDDocument.load(pdf)) {
      for (PDPage page : doc.getPages()) {
        PDRectangle box = page.getMediaBox();
        try (PDPageContentStream cs =
            new PDPageContentStream(
                doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
          cs.setNonStrokingColor(0.45f, 0.45f, 0.45f);
          cs.beginText();
          cs.setFont(PDType1Font.HELVETICA, 7);
          // Bottom-left footer: 36pt in from the left edge, 14pt above the bottom edge.
          cs.newLineAtOffset(box.getLowerLeftX() + 36, box.getLowerLeftY() + 14);
          cs.showText(text);
          cs.endText();
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      doc.save(out);
      return Optional.of(out.toByteArray());
    } catch (IOException | IllegalArgumentException e) {
      return Optional.empty();
    }
  }
}
