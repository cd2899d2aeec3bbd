/*
 * Turns a DOCX's main document XML into a simple HTML fragment in one streaming pass, and
 * separately reports whether that XML holds tracked insertions or deletions. docx keeps a stack of
 * output buffers, one per open table or cell, and a stack of open paragraphs. A run gathers
 * escaped text and formatting until it closes, then is wrapped into the innermost paragraph. A
 * closed paragraph is written into the innermost buffer. Counters track open insertion, deletion
 * and Fallback elements.
 */
package com.eldanix.externalroom;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class ExternalRoomHtml {
  /**
   * Limit on the outermost buffer's length, checked after each end element. Passing it stops
   * parsing and appends an ellipsis paragraph.
   */
  static final int MAX_HTML_CHARS = 2_000_000;

  private ExternalRoomHtml() {}

  /**
   * Paragraph in progress: the HTML of its runs, a tag from its style (p or h1 to h4), an optional
   * CSS alignment and a bullet flag.
   */
  private static final class Para {
    final StringBuilder text = new StringBuilder();
    String tag = "p";
    String align;
    boolean bullet;
  }

  /**
   * Run in progress: escaped text plus flags from its run properties, applied as tags when the run
   * ends.
   */
  private static final class Run {
    final StringBuilder text = new StringBuilder();
    boolean bold;
    boolean italic;
    boolean underline;
    boolean strike;
  }

  static String docx(Map<String, byte[]> parts) throws Exception {
    byte[] xml = parts.get("word/document.xml");
    if (xml == null) throw new ExternalRoomPdf.BadDocument("DOCX не содержит document.xml");
    // The bottom buffer is the document body. tbl and tc push fresh buffers, which are popped and
    // wrapped when their element ends.
    Deque<StringBuilder> out = new ArrayDeque<>();
    out.push(new StringBuilder());
    Deque<Para> paras = new ArrayDeque<>();
    Run run = null;
    // ins and del count open revision elements so runs inside them get marked. skip counts nested
    // Fallback elements.
    int ins = 0, del = 0, skip = 0;
    boolean inRunProps = false, inParaProps = false, truncated = false;
    XMLStreamReader r = ExternalRoomPdf.reader(xml);
    try {
      while (r.hasNext()) {
        int ev = r.next();
        if (ev == XMLStreamConstants.START_ELEMENT) {
          String name = r.getLocalName();
          // mc:AlternateContent holds the primary content and a Fallback copy; skip the Fallback
          // so its text is not rendered a second time.
          if ("Fallback".equals(name)) { skip++; continue; }
          // Inside a Fallback every start element is ignored, so no paragraph, run or table state
          // changes there.
          if (skip > 0) continue;
          switch (name) {
            case "tbl" -> out.push(new StringBuilder());
            case "tr" -> out.peek().append("<tr>");
            case "tc" -> out.push(new StringBuilder());
            case "p" -> paras.push(new Para());
            case "pPr" -> inParaProps = true;
            case "rPr" -> inRunProps = true;
            // Style, alignment and numbering count only inside pPr, so the same element names
            // elsewhere leave the paragraph alone.
            case "pStyle" -> { if (inParaProps && !paras.isEmpty()) paras.peek().tag = headingTag(val(r)); }
            case "jc" -> { if (inParaProps && !paras.isEmpty()) paras.peek().align = align(val(r)); }
            case "numPr" -> { if (inParaProps && !paras.isEmpty()) paras.peek().bullet = true; }
            case "r" -> run = new Run();
            // A toggle with no val, or a val other than 0, false or off, turns the flag on.
            // Underline is on unless val is "none", including when val is missing.
            case "b" -> { if (inRunProps && run != null) run.bold = on(val(r)); }
            case "i" -> { if (inRunProps && run != null) run.italic = on(val(r)); }
            case "u" -> { if (inRunProps && run != null) run.underline = !"none".equals(val(r)); }
            case "strike", "dstrike" -> { if (inRunProps && run != null) run.strike = on(val(r)); }
            case "ins" -> ins++;
            case "del" -> del++;
            // getElementText reads up to the matching end element, so no END_ELEMENT for t or
            // delText reaches the loop. Text outside a run goes straight into the paragraph, and
            // text outside both is dropped.
            case "t", "delText" -> {
              String t = r.getElementText();
              if (run != null) run.text.append(ExternalRoomPdf.esc(t));
              else if (!paras.isEmpty()) paras.peek().text.append(ExternalRoomPdf.esc(t));
            }
            // A tab inside pPr is a tab stop definition, not a character, so only tabs elsewhere
            // become an em space.
            case "tab" -> { if (!inParaProps && run != null) run.text.append("&emsp;"); }
            case "br", "cr" -> { if (run != null) run.text.append("<br>"); }
            default -> {}
          }
        } else if (ev == XMLStreamConstants.END_ELEMENT) {
          String name = r.getLocalName();
          if ("Fallback".equals(name)) { skip--; continue; }
          if (skip > 0) continue;
          switch (name) {
            case "pPr" -> inParaProps = false;
            case "rPr" -> inRunProps = false;
            case "r" -> {
              // The run's tags are set from the ins and del counts open at its end. A run with no
              // open paragraph is discarded.
              if (run != null && !paras.isEmpty()) paras.peek().text.append(wrap(run, ins, del));
              run = null;
            }
            case "ins" -> ins--;
            case "del" -> del--;
            // The paragraph goes into the innermost buffer, which is the current cell when inside
            // a table.
            case "p" -> { var p = paras.pop(); out.peek().append(paragraph(p)); }
            // The finished cell buffer is wrapped in td inside the enclosing buffer, the same
            // table buffer that received the tr tags.
            case "tc" -> { var cell = out.pop().toString(); out.peek().append("<td>").append(cell).append("</td>"); }
            case "tr" -> out.peek().append("</tr>");
            case "tbl" -> {
              var table = out.pop().toString();
              out.peek().append("<table>").append(table).append("</table>");
            }
            default -> {}
          }
          // Only the outermost buffer is measured, so content inside an unfinished table is not
          // counted until the table closes. break leaves the whole read loop.
          if (out.peekLast().length() > MAX_HTML_CHARS) { truncated = true; break; }
        }
      }
    } finally {
      r.close();
    }
    // After truncation, buffers of unclosed tables or cells are dropped and only the body is
    // returned.
    StringBuilder html = out.peekLast();
    if (truncated) html.append("<p class=\"more\">…</p>");
    return html.toString();
  }

  private static String paragraph(Para p) {
    // An empty paragraph gets a line break as its body, e.g. <p><br></p>.
    String body = p.text.length() == 0 ? "<br>" : p.text.toString();
    var h = new StringBuilder("<").append(p.tag);
    if (p.align != null) h.append(" style=\"text-align:").append(p.align).append('"');
    if (p.bullet) h.append(" class=\"li\"");
    h.append('>');
    if (p.bullet) h.append("• ");
    return h.append(body).append("</").append(p.tag).append('>').toString();
  }

  private static String wrap(Run run, int ins, int del) {
    if (run.text.length() == 0) return "";
    String t = run.text.toString();
    // Tags wrap in a fixed order, so a bold italic run becomes <i><b>x</b></i>. When both revision
    // counts are open, deletion wins over insertion.
    if (run.bold) t = "<b>" + t + "</b>";
    if (run.italic) t = "<i>" + t + "</i>";
    if (run.underline) t = "<u>" + t + "</u>";
    if (run.strike) t = "<s>" + t + "</s>";
    if (del > 0) t = "<del>" + t + "</del>";
    else if (ins > 0) t = "<ins>" + t + "</ins>";
    return t;
  }

  /**
   * Title maps to h1. A heading style with number n from ExternalRoomPdf.parseInt, defaulting to
   * 1, gives h(n+1) kept within h2 to h4: 1 gives h2, 3 gives h4, 9 also gives h4.
   */
  static String headingTag(String style) {
    if (style == null) return "p";
    String s = style.toLowerCase(Locale.ROOT);
    if (s.equals("title") || s.equals("название")) return "h1";
    if (s.startsWith("heading") || s.startsWith("заголовок")) {
      int n = ExternalRoomPdf.parseInt(s, 1);
      return "h" + Math.min(4, Math.max(2, n + 1));
    }
    return "p";
  }

  private static String align(String jc) {
    if (jc == null) return null;
    // Word alignment values map to CSS text-align. left, start and unknown values give null, so no
    // style attribute is written.
    return switch (jc) {
      case "center" -> "center";
      case "right", "end" -> "right";
      case "both", "distribute" -> "justify";
      default -> null;
    };
  }

  private static boolean on(String v) {
    // A missing val means the toggle is on.
    return v == null || (!v.equals("0") && !v.equals("false") && !v.equals("off"));
  }

  private static String val(XMLStreamReader r) {
    // Matches the attribute by local name only, whatever its namespace.
    for (int i = 0; i < r.getAttributeCount(); i++) {
      if ("val".equals(r.getAttributeLocalName(i))) return r.getAttributeValue(i);
    }
    return null;
  }

  /**
   * Unlike docx, this checks the WordprocessingML namespace, so ins or del from other namespaces
   * do not count. It returns true at the first match and false when document.xml is absent.
   */
  static boolean hasRevisions(Map<String, byte[]> parts) throws Exception {
    byte[] xml = parts.get("word/document.xml");
    if (xml == null) return false;
    XMLStreamReader r = ExternalRoomPdf.reader(xml);
    try {
      while (r.hasNext()) {
        if (r.next() != XMLStreamConstants.START_ELEMENT) continue;
        String n = r.getLocalName();
        if (("ins".equals(n) || "del".equals(n))
            && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(r.getNamespaceURI())) return true;
      }
    } finally {
      r.close();
    }
    return false;
  }

}
