package com.eldanix.guestdraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Emit a one-line "Made with Layers" stamp into DOCX / XLSX / PPTX bytes by rewriting the OOXML zip.
 * Sibling of {@link MadeWithLayersPdf}: every error path yields empty, so callers keep the original
 * document bytes when nothing changes.
 *
 * <p>Each format gets a passive placement:
 * <ul>
 *   <li>DOCX — a grey 8pt paragraph inside {@code w:body}, before the body's last section properties
 *       when possible, otherwise right before {@code </w:body>}.</li>
 *   <li>XLSX — a {@code headerFooter/oddFooter} on every worksheet; an existing footer gets the line
 *       merged in, unless its right section is already taken.</li>
 *   <li>PPTX — a small grey text box along the bottom of the LAST slide, geometry from
 *       {@code presentation.xml}'s {@code p:sldSz}.</li>
 * </ul>
 */
public final class MadeWithLayersOoxml {

  /** Brand line written into the document parts. */
  public static final String LINE = "Made with Layers · layers.md";

  /** Safety rail against a zip-bomb entry. */
  private static final long MAX_PART_BYTES = 64L * 1024 * 1024;

  private MadeWithLayersOoxml() {}

  public static boolean supports(String ext) {
    return "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext);
  }

  /** Stamped copy, or empty on any parse/shape problem. */
  public static Optional<byte[]> stamp(String ext, byte[] input) {
    return stamp(ext, input, null);
  }

  /**
   * {@code line} swaps the watermark text for a caller-supplied one (markup characters and line
   * breaks are replaced by spaces). {@code null} or blank falls back to the static {@link #LINE}.
   */
  public static Optional<byte[]> stamp(String ext, byte[] input, String line) {
    // Extensions are matched case-sensitively, so "DOCX" is rejected like an unknown format.
    if (input == null || input.length == 0 || !supports(ext)) return Optional.empty();
    try {
      LinkedHashMap<String, byte[]> parts = unzip(input);
      // Runs of markup characters and line breaks collapse to one space, so "a<b>\nc" becomes
      // "a b c" before it goes into element text and the name attribute.
      String own = line == null ? "" : line.replaceAll("[&<>\"'\\r\\n\\t]+", " ").trim();
      if (!own.isEmpty() && !own.equals(LINE)) {
        // An earlier stamp with this same line is turned back into LINE, so the checks below see
        // it; the swap after stamping restores the line.
        String docRun = "<w:szCs w:val=\"16\"/></w:rPr><w:t xml:space=\"preserve\">";
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
          if (!e.getKey().endsWith(".xml")) continue;
          String x = new String(e.getValue(), StandardCharsets.UTF_8);
          String back =
              x.replace(docRun + own + "</w:t>", docRun + LINE + "</w:t>")
                  .replace("&amp;8" + own, "&amp;8" + LINE)
                  .replace("&amp;8 " + own, "&amp;8 " + LINE)
                  .replace("name=\"" + own + "\"/>", "name=\"" + LINE + "\"/>");
          if (!back.equals(x)) e.setValue(back.getBytes(StandardCharsets.UTF_8));
        }
      }
      boolean ok =
          switch (ext) {
            case "docx" -> stampDocx(parts);
            case "xlsx" -> stampXlsx(parts);
            case "pptx" -> stampPptx(parts);
            default -> false;
          };
      if (!ok) return Optional.empty();
      // Stamping always writes the fixed LINE, and a custom line is swapped in afterwards.
      if (!own.isEmpty() && !own.equals(LINE)) {
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
          if (!e.getKey().endsWith(".xml")) continue;
          String x = new String(e.getValue(), StandardCharsets.UTF_8);
          // Every XML part containing LINE is rewritten. The second replace renames the PPTX text
          // box.
          if (x.contains(LINE)) {
            e.setValue(
                x.replace(LINE, own)
                    .replace("name=\"Made with Layers\"", "name=\"" + own + "\"")
                    .getBytes(StandardCharsets.UTF_8));
          }
        }
      }
      // Also reached when the part was already stamped, so a repeat call still returns a rebuilt
      // zip.
      return Optional.of(zip(parts));
    } catch (IOException | IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /**
   * Matches a w:sectPr with no further sectPr opening before </w:body>, so the match found is the
   * body's last sectPr.
   */
  private static final Pattern BODY_SECT =
      Pattern.compile("<w:sectPr[\\s>/](?:(?!<w:sectPr[\\s>/]).)*</w:body>", Pattern.DOTALL);

  static boolean stampDocx(Map<String, byte[]> parts) {
    byte[] docB = parts.get("word/document.xml");
    if (docB == null) return false;
    String doc = new String(docB, StandardCharsets.UTF_8);
    // Returning true keeps repeat calls from stamping twice. The document is rezipped unchanged.
    if (doc.contains(LINE)) return true; // already stamped
    // w:sz is in half-points: 16 = 8pt.
    String stamp =
        "<w:p><w:pPr><w:spacing w:before=\"240\" w:after=\"0\"/></w:pPr>"
            + "<w:r><w:rPr><w:color w:val=\"808080\"/><w:sz w:val=\"16\"/><w:szCs w:val=\"16\"/></w:rPr>"
            + "<w:t xml:space=\"preserve\">"
            + LINE
            + "</w:t></w:r></w:p>";
    // Preferred spot: immediately before the body's last sectPr (no other sectPr opens between it
    // and </w:body>), as long as no paragraph follows it; otherwise right before </w:body>.
    java.util.regex.Matcher m = BODY_SECT.matcher(doc);
    int end = doc.lastIndexOf("</w:body>");
    String out;
    // A closing </w:p> after the match means that sectPr sat inside a paragraph's properties, not
    // directly in the body. Inserting there would split a paragraph, so the fallback is used.
    if (m.find() && !doc.substring(m.start(), end).contains("</w:p>")) {
      out = doc.substring(0, m.start()) + stamp + doc.substring(m.start());
    } else {
      // Checked only here, because a BODY_SECT match already proves </w:body> exists.
      if (end < 0) return false;
      out = doc.substring(0, end) + stamp + doc.substring(end);
    }
    parts.put("word/document.xml", out.getBytes(StandardCharsets.UTF_8));
    return true;
  }

  private static final Pattern SHEET =
      Pattern.compile("^xl/worksheets/sheet[0-9]+\\.xml$");

  /**
   * The worksheet elements a {@code headerFooter} must be inserted BEFORE under CT_Worksheet.xsd's
   * fixed sequence — placing it after any of these makes the part schema-invalid.
   */
  private static final Pattern AFTER_HEADER_FOOTER =
      Pattern.compile(
          "<(?:[A-Za-z_][\\w.-]*:)?(?:rowBreaks|colBreaks|customProperties|cellWatches"
              + "|ignoredErrors|smartTags|drawing|legacyDrawing|legacyDrawingHF|drawingHF"
              + "|picture|oleObjects|controls|webPublishItems|tableParts|extLst)[\\s/>]");
  private static final String PLML =
      "http://schemas.openxmlformats.org/presentationml/2006/main";
  private static final String PADML =
      "http://schemas.openxmlformats.org/drawingml/2006/main";
  private static final String PREL =
      "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
  private static final String PPKGREL =
      "http://schemas.openxmlformats.org/package/2006/relationships";

  /** Optional element prefix as it appears in RAW worksheet text: the sheets are matched as
      strings, so the worksheet root may declare the main namespace as default (no prefix) or under
      any prefix, and the footer children must be named to match — writing {@code <x:oddFooter>}
      into a default-namespace sheet would use an undeclared {@code x} prefix. */
  private static final String PREFIX_PATTERN = "(?:[A-Za-z_][\\w.-]*:)?";
  private static final Pattern ROOT =
      Pattern.compile("<(" + PREFIX_PATTERN + ")worksheet[\\s>]");
  private static final Pattern HEADER_FOOTER_ANY =
      Pattern.compile("<" + PREFIX_PATTERN + "headerFooter[\\s/>]");
  private static final Pattern HEADER_FOOTER_EMPTY =
      Pattern.compile("<" + PREFIX_PATTERN + "headerFooter([^>]*?)\\s*/>");
  private static final Pattern HEADER_FOOTER_OPEN =
      Pattern.compile("<" + PREFIX_PATTERN + "headerFooter[^>]*>");
  private static final Pattern ODD_FOOTER =
      Pattern.compile(
          "(<" + PREFIX_PATTERN + "oddFooter[^>/]*>)(.*?)</" + PREFIX_PATTERN + "oddFooter>",
          Pattern.DOTALL);
  private static final Pattern ODD_FOOTER_EMPTY =
      Pattern.compile("<" + PREFIX_PATTERN + "oddFooter[^>]*/>");
  private static final Pattern ODD_HEADER =
      Pattern.compile(
          "<" + PREFIX_PATTERN + "oddHeader[^>]*/>|<" + PREFIX_PATTERN + "oddHeader[^>/]*>.*?</"
              + PREFIX_PATTERN + "oddHeader>",
          Pattern.DOTALL);

  static boolean stampXlsx(Map<String, byte[]> parts) {
    boolean any = false;
    // Stamp every worksheet part; a sheet that already has a headerFooter gets the line merged
    // in by intoOwnFooter, which leaves it untouched when the right section is taken.
    for (Map.Entry<String, byte[]> e : parts.entrySet()) {
      if (!SHEET.matcher(e.getKey()).matches()) continue;
      String xml = new String(e.getValue(), StandardCharsets.UTF_8);
      java.util.regex.Matcher root = ROOT.matcher(xml);
      // The root element's prefix is reused for every element written into this sheet.
      String px = root.find() && root.group(1) != null ? root.group(1) : ""; // "" or "x:"
      if (HEADER_FOOTER_ANY.matcher(xml).find()) {
        // Only this branch looks for LINE, since this code writes the stamp only inside a
        // headerFooter.
        if (xml.contains(LINE)) { // already stamped (idempotent re-render)
          any = true;
          continue;
        }
        String updated = intoOwnFooter(xml, px);
        if (updated != null) {
          e.setValue(updated.getBytes(StandardCharsets.UTF_8));
          any = true;
        }
        continue;
      }
      int close = xml.lastIndexOf("</" + px + "worksheet>");
      if (close < 0) continue;
      // Insert before the first element the schema sequence puts after headerFooter, else right
      // before the closing worksheet tag.
      java.util.regex.Matcher after = AFTER_HEADER_FOOTER.matcher(xml);
      // The first such element after the last conditionalFormatting wins, under any prefix, so an
      // extLst inside a formatting rule is skipped.
      int from = Math.max(0, xml.lastIndexOf("</" + px + "conditionalFormatting>"));
      int at = after.find(from) ? after.start() : close;
      // "&amp;L" is the left-section code "&L", escaped once for XML.
      String footer =
          "<"
              + px
              + "headerFooter><"
              + px
              + "oddFooter>&amp;L"
              + footerInner()
              + "</"
              + px
              + "oddFooter></"
              + px
              + "headerFooter>";
      String out = xml.substring(0, at) + footer + xml.substring(at);
      e.setValue(out.getBytes(StandardCharsets.UTF_8));
      any = true;
    }
    // False only when no sheet was stamped or merged, which makes stamp return empty.
    return any;
  }

  static boolean stampPptx(Map<String, byte[]> parts) {
    byte[] presentation = parts.get("ppt/presentation.xml");
    byte[] relationships = parts.get("ppt/_rels/presentation.xml.rels");
    if (presentation == null || relationships == null) return false;
    try {
      Document deck = xml(presentation);
      NodeList slideIdNodes = deck.getElementsByTagNameNS(PLML, "sldId");
      if (slideIdNodes.getLength() == 0) return false;
      // The last sldId in document order is the deck's last slide.
      Element lastSlideId = (Element) slideIdNodes.item(slideIdNodes.getLength() - 1);
      String rid = lastSlideId.getAttributeNS(PREL, "id");
      if (rid.isBlank()) return false;

      Document rels = xml(relationships);
      NodeList relNodes = rels.getElementsByTagNameNS(PPKGREL, "Relationship");
      String target = null;
      for (int i = 0; i < relNodes.getLength(); i++) {
        Element r = (Element) relNodes.item(i);
        // Requiring a Type ending in "/slide" keeps an Id match from resolving to a non-slide
        // part.
        if (rid.equals(r.getAttribute("Id")) && r.getAttribute("Type").endsWith("/slide")) {
          target = r.getAttribute("Target");
          break;
        }
      }
      if (target == null || target.isBlank() || target.contains("\\")) return false;
      // Targets resolve against the presentation part, so "slides/slide3.xml" becomes
      // "ppt/slides/slide3.xml". An absolute "/ppt/slides/slide3.xml" keeps a leading slash, which
      // is stripped below.
      String slidePath = java.net.URI.create("ppt/presentation.xml").resolve(target)
          .normalize().getPath();
      if (slidePath.startsWith("/")) slidePath = slidePath.substring(1);
      // Whatever the target said, only a slide part directly under ppt/slides is edited.
      if (!slidePath.matches("ppt/slides/slide[0-9]+\\.xml")) return false;
      byte[] slideBytes = parts.get(slidePath);
      if (slideBytes == null) return false;
      String slideXml = new String(slideBytes, StandardCharsets.UTF_8);
      if (slideXml.contains(LINE)) return true;

      Document slide = xml(slideBytes);
      Element sldRoot = slide.getDocumentElement();
      // lookupPrefix gives null for a default namespace, so "p:" and "a:" are used instead.
      // textBox declares both on the new shape so they resolve.
      String p = prefix(sldRoot, PLML, "p");
      String a = prefix(sldRoot, PADML, "a");
      String closeTree = "</" + p + "spTree>";
      // Searched with the resolved prefix, so a slide whose spTree is unprefixed finds no match
      // and stays unstamped.
      int at = slideXml.lastIndexOf(closeTree);
      if (at < 0) return false;

      // Fallback size in EMU at 914,400 per inch: 10 in by 7.5 in.
      long widthEmu = 9_144_000, heightEmu = 6_858_000;
      NodeList sizeNodes = deck.getElementsByTagNameNS(PLML, "sldSz");
      if (sizeNodes.getLength() > 0) {
        Element size = (Element) sizeNodes.item(0);
        widthEmu = positiveLong(size.getAttribute("cx"), widthEmu);
        heightEmu = positiveLong(size.getAttribute("cy"), heightEmu);
      }
      // The box is 0.25 in tall, with 1/6 in side margins and sits 1/12 in above the bottom edge.
      long boxHeight = 228_600, marginX = 152_400, bottomMargin = 76_200;
      long x = marginX;
      // At the default size, y = 6,858,000 − 228,600 − 76,200 = 6,553,200 and cx = 9,144,000 −
      // 304,800 = 8,839,200. Both are clamped so a tiny slide gives no negative geometry.
      long y = Math.max(0, heightEmu - boxHeight - bottomMargin);
      long cx = Math.max(1, widthEmu - (2 * marginX)), cy = boxHeight;
      // The new id is one above the largest existing cNvPr id and at least 2, so it matches no id
      // on the slide.
      long shapeId = nextShapeId(slide);
      String box = textBox(p, a, shapeId, x, y, cx, cy);
      String out = slideXml.substring(0, at) + box + slideXml.substring(at);
      parts.put(slidePath, out.getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception ignore) {
      return false;
    }
  }

  private static String textBox(String p, String a, long id, long x, long y,
      long cx, long cy) {
    // substring drops the trailing colon to name each prefix in the xmlns declarations. sz="800"
    // is in hundredths of a point, so the text is 8pt.
    return "<" + p + "sp xmlns:" + p.substring(0, p.length() - 1) + "=\"" + PLML
        + "\" xmlns:" + a.substring(0, a.length() - 1) + "=\"" + PADML + "\">"
        + "<" + p + "nvSpPr><" + p + "cNvPr id=\"" + id + "\" name=\"Made with Layers\"/>"
        + "<" + p + "cNvSpPr txBox=\"1\"/><" + p + "nvPr/></" + p + "nvSpPr>"
        + "<" + p + "spPr><" + a + "xfrm><" + a + "off x=\"" + x + "\" y=\"" + y + "\"/>"
        + "<" + a + "ext cx=\"" + cx + "\" cy=\"" + cy + "\"/></" + a + "xfrm>"
        + "<" + a + "prstGeom prst=\"rect\"><" + a + "avLst/></" + a + "prstGeom>"
        + "<" + a + "noFill/><" + a + "ln><" + a + "noFill/></" + a + "ln></" + p + "spPr>"
        + "<" + p + "txBody><" + a + "bodyPr anchor=\"ctr\" lIns=\"0\" rIns=\"0\" tIns=\"0\" "
        + "bIns=\"0\"/><" + a + "lstStyle/><" + a + "p><" + a + "pPr algn=\"ctr\"/>"
        + "<" + a + "r><" + a + "rPr lang=\"en-US\" sz=\"800\"><" + a + "solidFill>"
        + "<" + a + "srgbClr val=\"808080\"/></" + a + "solidFill></" + a + "rPr>"
        + "<" + a + "t>" + LINE + "</" + a + "t></" + a + "r>"
        + "<" + a + "endParaRPr lang=\"en-US\" sz=\"800\"/></" + a + "p></" + p + "txBody></" + p + "sp>";
  }

  private static Document xml(byte[] bytes) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // Any DOCTYPE makes parsing throw, and external entities and DTD or schema fetches are off. A
    // part rejected this way leaves the deck unstamped.
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    f.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
    f.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes));
  }

  private static String prefix(Element root, String namespace, String fallback) {
    String p = root.lookupPrefix(namespace);
    return (p == null || p.isBlank() ? fallback : p) + ":";
  }

  private static long nextShapeId(Document slide) {
    long max = 1; NodeList nodes = slide.getElementsByTagNameNS(PLML, "cNvPr");
    for (int i = 0; i < nodes.getLength(); i++) max = Math.max(max,
        positiveLong(((Element) nodes.item(i)).getAttribute("id"), 1));
    return max + 1;
  }
  private static long positiveLong(String value, long fallback) {
    // A missing attribute arrives as "" and throws here. Missing, non-numeric, zero and negative
    // values all yield fallback.
    try { long n = Long.parseLong(value); return n > 0 ? n : fallback; }
    catch (NumberFormatException ignore) { return fallback; }
  }

  /**
   * The footer as it must appear in the oddFooter text: the 8pt font-size code followed by a space
   * and the XML-escaped line.
   */
  private static String footerInner() {
    return "&amp;8 " + LINE.replace("&", "&amp;");
  }

  /**
   * Merge the line into an existing header/footer: fills a self-closing headerFooter or oddFooter,
   * adds a left section to a footer without one, or appends a right section {@code &amp;R LINE}.
   * An existing {@code &amp;R} section is left untouched — returns null.
   */
  static String intoOwnFooter(String xml, String px) {
    // Cases run in order: a self-closing headerFooter is filled first, then an oddFooter with
    // content, then a self-closing oddFooter. Only after those is a new oddFooter inserted.
    String line = footerInner();
    String inserted = "<" + px + "oddFooter>&amp;L" + line + "</" + px + "oddFooter>";
    java.util.regex.Matcher empty = HEADER_FOOTER_EMPTY.matcher(xml);
    if (empty.find()) {
      return xml.substring(0, empty.start())
          + "<" + px + "headerFooter" + empty.group(1) + ">" + inserted
          + "</" + px + "headerFooter>" + xml.substring(empty.end());
    }
    java.util.regex.Matcher odd = ODD_FOOTER.matcher(xml);
    if (odd.find()) {
      String body = odd.group(2);
      String replacement;
      // For example, "&amp;CPage &amp;P" becomes "&amp;L&amp;8 Made with Layers ·
      // layers.md&amp;CPage &amp;P", with the left section placed first.
      if (!body.contains("&amp;L")) {
        replacement = "&amp;L" + line + body;
      } else if (!body.contains("&amp;R")) {
        replacement = body + "&amp;R" + line;
      } else {
        // Left and right sections are both taken, so the sheet is left as is and counts as not
        // stamped.
        return null;
      }
      return xml.substring(0, odd.start(2)) + replacement + xml.substring(odd.end(2));
    }
    java.util.regex.Matcher oddEmpty = ODD_FOOTER_EMPTY.matcher(xml);
    if (oddEmpty.find()) {
      return xml.substring(0, oddEmpty.start()) + inserted + xml.substring(oddEmpty.end());
    }
    // other header/footer children exist (none of them an oddFooter, since the replacements above
    // would have matched) — place our oddFooter right after the oddHeader if there is one, else
    // right after the opening `<headerFooter…>`.
    java.util.regex.Matcher odd_header = ODD_HEADER.matcher(xml);
    int at;
    // Placing it after oddHeader, or first inside headerFooter, keeps oddFooter ahead of
    // evenHeader, evenFooter, firstHeader and firstFooter, which the schema sequence puts after
    // it.
    if (odd_header.find()) {
      at = odd_header.end();
    } else {
      java.util.regex.Matcher open = HEADER_FOOTER_OPEN.matcher(xml);
      if (!open.find()) return null;
      at = open.end();
    }
    return xml.substring(0, at) + inserted + xml.substring(at);
  }

  private static LinkedHashMap<String, byte[]> unzip(byte[] input) throws IOException {
    LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(input))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        // Directory entries are dropped and not written back.
        if (e.isDirectory()) continue;
        String name = e.getName();
        // An entry name with ".." or a leading "/" aborts the whole stamp.
        if (name.contains("..") || name.startsWith("/")) throw new IOException("bad entry");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        for (int r; (r = zin.read(buf)) > 0; ) {
          total += r;
          // The limit counts decompressed bytes per entry (64 MiB), so a small entry that expands
          // past it is rejected.
          if (total > MAX_PART_BYTES) throw new IOException("part too large");
          bo.write(buf, 0, r);
        }
        // A duplicate name overwrites the earlier bytes but keeps the first position.
        out.put(name, bo.toByteArray());
      }
    }
    // An OOXML package must carry [Content_Types].xml.
    if (!out.containsKey("[Content_Types].xml")) throw new IOException("not ooxml");
    return out;
  }

  private static byte[] zip(Map<String, byte[]> parts) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (ZipOutputStream zo = new ZipOutputStream(bo)) {
      for (Map.Entry<String, byte[]> e : parts.entrySet()) {
        zo.putNextEntry(new ZipEntry(e.getKey()));
        zo.write(e.getValue());
        zo.closeEntry();
      }
    }
    return bo.toByteArray();
  }
}
