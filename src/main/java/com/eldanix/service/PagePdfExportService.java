/*
 * Turns a Page into PDF bytes: the page's rich HTML is cleaned, embeds and media become printable
 * link cards, relative URLs are made absolute, and the result is wrapped with an optional cover,
 * icon and title plus a page-size stylesheet. The whole document is then re-serialized as XHTML
 * and handed to the openhtmltopdf renderer. Every resource the renderer fetches passes through
 * resolveAllowedUri, which only admits data URIs, same-origin URLs, or http(s) hosts that do not
 * resolve to loopback, private, link-local, wildcard or multicast addresses. One base URL, chosen
 * by resolveBaseUrl, is used for absolutizing, rendering and the origin check.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.Page;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
@RequiredArgsConstructor
public class PagePdfExportService {

  /**
   * Supplies the configured server URL, which takes priority over the request when choosing the
   * base URL.
   */
  private final ExternalConfig externalConfig;

  public enum PagePdfFormat {
    A4,
    LETTER;

    /**
     * Only "letter" in any case selects LETTER; null, blank or any other value, e.g. "legal",
     * falls back to A4.
     */
    public static PagePdfFormat fromParam(String value) {
      if (!"letter".equalsIgnoreCase(value)) {
        return A4;
      }
      return LETTER;
    }
  }

  public record PagePdfOptions(
      PagePdfFormat format,
      boolean includeCover,
      boolean includeIcon
  ) {

    public static PagePdfOptions defaults() {
      return new PagePdfOptions(PagePdfFormat.A4, true, true);
    }

    /**
     * A null flag means "include", so only an explicit false turns the cover or icon off;
     * fromParams("Letter", null, false) gives LETTER, cover on, icon off.
     */
    public static PagePdfOptions fromParams(String formatParam, Boolean includeCoverParam, Boolean includeIconParam) {
      return new PagePdfOptions(
          PagePdfFormat.fromParam(formatParam),
          includeCoverParam == null || includeCoverParam,
          includeIconParam == null || includeIconParam
      );
    }
  }

  public byte[] renderPage(Page page, HttpServletRequest request, PagePdfOptions options) {
    Objects.requireNonNull(page, "page");
    // A null options argument is treated as all defaults: A4 with cover and icon.
    PagePdfOptions effectiveOptions = options == null ? PagePdfOptions.defaults() : options;
    String baseUrl = resolveBaseUrl(request);
    String printableHtml = buildPrintableHtml(page, baseUrl, effectiveOptions);

    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      PdfRendererBuilder builder = new PdfRendererBuilder();
      builder.useFastMode();
      // Arial in the stylesheet resolves to PDFBox's Liberation Sans (same metrics, with Cyrillic).
      builder.useFont(() -> PagePdfExportService.class.getResourceAsStream(
          "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"), "Arial");
      // Every stylesheet, image and font URL the renderer asks for is routed through
      // resolveAllowedUri; a null answer leaves that resource unloaded instead of failing the
      // render.
      builder.useUriResolver((base, uri) -> resolveAllowedUri(base, uri, baseUrl));
      // The same base URL is passed so relative references the renderer meets resolve against the
      // origin that resolveAllowedUri treats as same-origin.
      builder.withHtmlContent(printableHtml, baseUrl);
      builder.toStream(output);
      builder.run();
      return output.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to render page PDF", e);
    }
  }

  /**
   * Assembles the full printable document as a string; the title and icon are escaped here, while
   * mainContent arrives already escaped by jsoup serialization or fallbackBody.
   */
  String buildPrintableHtml(Page page, String baseUrl, PagePdfOptions options) {
    String title = escapeHtml(hasText(page.getTitle()) ? page.getTitle() : "Untitled page");
    String mainContent = preprocessMainContent(page.getContentText(), page.getPlainText(), baseUrl);

    StringBuilder header = new StringBuilder();
    if (options.includeCover() && hasText(page.getCoverPictureUrl())) {
      int vertical = clampVerticalPosition(page.getVerticalPosition());
      String coverUrl = absolutizeUrl(page.getCoverPictureUrl(), baseUrl);
      if (hasText(coverUrl)) {
        // The URL sits inside url('...') in a style attribute, so single quotes are
        // percent-encoded first to keep the CSS string closed, then the whole value is
        // HTML-escaped for the attribute.
        String safeCoverUrl = escapeHtml(coverUrl.replace("'", "%27"));
        header.append("<div class=\"pdf-cover\" style=\"background-image:url('")
            .append(safeCoverUrl)
            .append("');background-position:center ")
            .append(vertical)
            .append("%;\"></div>");
      }
    }

    // With the icon option off, icon stays null and no icon span is emitted, but the header div
    // with the title is always written.
    String icon = options.includeIcon() ? extractEmojiIcon(page.getIcon()) : null;
    header.append("<div class=\"pdf-header\">");
    if (hasText(icon)) {
      header.append("<span class=\"pdf-icon\">").append(escapeHtml(icon)).append("</span>");
    }
    header.append("<h1 class=\"pdf-title\">").append(title).append("</h1>")
        .append("</div>");

    String rawHtml = "<!doctype html><html><head><meta charset=\"UTF-8\"/>"
        + "<style>" + buildCss(options.format()) + "</style>"
        + "</head><body>"
        + header
        + "<main class=\"pdf-content\">" + mainContent + "</main>"
        + "</body></html>";

    // Reparsing and serializing with XML syntax and XHTML escaping yields well-formed markup with
    // closed void tags, which the XML-based renderer needs; the XHTML namespace is added on the
    // root.
    Document normalized = Jsoup.parse(rawHtml);
    normalized.outputSettings().prettyPrint(false).escapeMode(Entities.EscapeMode.xhtml);
    normalized.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
    Element html = normalized.selectFirst("html");
    if (html != null) {
      html.attr("xmlns", "http://www.w3.org/1999/xhtml");
    }
    return normalized.outerHtml();
  }

  /**
   * Content steps run in a fixed order: scripting is stripped first, iframes and media are swapped
   * for cards, details are opened, and URLs are absolutized last so they also cover attributes
   * left after replacement.
   */
  private String preprocessMainContent(String html, String plainText, String baseUrl) {
    if (!hasText(html)) {
      return fallbackBody(plainText);
    }

    try {
      Document doc = Jsoup.parseBodyFragment(html, baseUrl);
      doc.outputSettings().prettyPrint(false).escapeMode(Entities.EscapeMode.xhtml);

      sanitizeDocument(doc);
      replaceIframesWithCards(doc, baseUrl);
      replaceMediaWithCards(doc, baseUrl);
      expandDetails(doc);
      absolutizeResourceUrls(doc, baseUrl);

      String out = doc.body().html();
      // Blank HTML output is still returned when there is no plain text to fall back on; otherwise
      // the plain text wins.
      if (hasText(out) || !hasText(plainText)) {
        return out;
      }
      return fallbackBody(plainText);
    } catch (Exception ex) {
      return fallbackBody(plainText);
    }
  }

  /**
   * Removes script-capable elements, then strips every attribute whose lowercase name starts with
   * "on" (onclick, onload, ...) and any srcdoc attribute.
   */
  private void sanitizeDocument(Document doc) {
    doc.select("script,noscript,object,embed,meta[http-equiv]").remove();

    for (Element el : doc.getAllElements()) {
      // The attribute list is copied because removing attributes while iterating the live list
      // would disturb the iteration.
      List<Attribute> attrs = new ArrayList<>(el.attributes().asList());
      for (Attribute attr : attrs) {
        String name = attr.getKey().toLowerCase(Locale.ROOT);
        if (name.startsWith("on") || "srcdoc".equals(name)) {
          el.removeAttr(attr.getKey());
        }
      }
    }
  }

  private void replaceIframesWithCards(Document doc, String baseUrl) {
    for (Element iframe : doc.select("iframe")) {
      // An explicit data-lexical-platform attribute takes precedence over platform detection from
      // the iframe's URL.
      String rawPlatform = firstNonBlank(iframe.attr("data-lexical-platform"), detectPlatform(iframe));
      String platform = normalizePlatformName(rawPlatform);
      String link = resolveEmbedLink(iframe, rawPlatform, baseUrl);

      Element card = buildLinkCard(doc,
          platform,
          "Embedded content is not available in PDF",
          hasText(link) ? link : null,
          "Open resource"
      );
      replaceElementOrContainer(iframe, card);
    }
  }

  private void replaceMediaWithCards(Document doc, String baseUrl) {
    // Source lookup order is src, then data-src, then the first nested source element with a src.
    for (Element media : doc.select("video,audio")) {
      boolean audio = "audio".equalsIgnoreCase(media.tagName());
      String src = firstNonBlank(media.attr("src"), media.attr("data-src"));
      if (!hasText(src)) {
        Element source = media.selectFirst("source[src]");
        if (source != null) {
          src = source.attr("src");
        }
      }
      // Without any source, audio still gets a card with no link, while a video is dropped
      // entirely.
      if (!hasText(src)) {
        if (audio) {
          media.replaceWith(buildLinkCard(doc,
              "Audio",
              "Audio (missing source)",
              null,
              "Audio source is not available"
          ));
        } else {
          media.remove();
        }
        continue;
      }

      String abs = absolutizeUrl(src, baseUrl);
      media.replaceWith(buildLinkCard(doc,
          audio ? "Audio" : "Video",
          "Media playback is not available in PDF",
          abs,
          audio ? "Download audio" : "Download video"
      ));
    }
  }

  /**
   * Sets open on every details element so collapsed content is printed.
   */
  private void expandDetails(Document doc) {
    for (Element details : doc.select("details")) {
      details.attr("open", "open");
    }
  }

  private void absolutizeResourceUrls(Document doc, String baseUrl) {
    for (Element el : doc.getAllElements()) {
      absolutizeAttr(el, "src", baseUrl);
      absolutizeAttr(el, "href", baseUrl);
      absolutizeAttr(el, "poster", baseUrl);
      absolutizeAttr(el, "data-src", baseUrl);
    }
  }

  /**
   * Missing or blank attributes are left untouched; a value starting with javascript: is replaced
   * by an empty string through absolutizeUrl.
   */
  private void absolutizeAttr(Element el, String attrName, String baseUrl) {
    if (!el.hasAttr(attrName)) {
      return;
    }
    String value = el.attr(attrName);
    if (!hasText(value)) {
      return;
    }
    el.attr(attrName, absolutizeUrl(value, baseUrl));
  }

  /**
   * Only the youtube platform with a video id gets a rebuilt watch URL; every other case uses the
   * embed id, falling back to the iframe source, made absolute.
   */
  private String resolveEmbedLink(Element iframe, String rawPlatform, String baseUrl) {
    String platform = rawPlatform == null ? "" : rawPlatform.trim().toLowerCase(Locale.ROOT);
    String embedId = firstNonBlank(iframe.attr("data-lexical-embedid"), iframe.attr("data-embedid"));
    String src = firstNonBlank(iframe.attr("data-src"), iframe.attr("src"));
    String videoId = firstNonBlank(iframe.attr("data-lexical-videoid"), iframe.attr("data-videoid"));

    if ("youtube".equals(platform) && hasText(videoId)) {
      return "https://www.youtube.com/watch?v=" + videoId;
    }
    if ("google-maps".equals(platform)) {
      return absolutizeUrl(firstNonBlank(embedId, src), baseUrl);
    }
    if ("codepen".equals(platform)) {
      return absolutizeUrl(firstNonBlank(embedId, src), baseUrl);
    }
    return absolutizeUrl(firstNonBlank(embedId, src), baseUrl);
  }

  /**
   * Builds a bordered card with a title, optional note and, when href has text, a link plus the
   * URL as plain text so the address stays readable on paper.
   */
  private Element buildLinkCard(Document doc,
                                String platformName,
                                String note,
                                String href,
                                String linkLabel) {
    Element card = doc.createElement("div").addClass("pdf-integration-card");
    card.appendElement("div").addClass("pdf-integration-title").text(hasText(platformName) ? platformName : "Embedded content");

    if (hasText(note)) {
      card.appendElement("div").addClass("pdf-integration-note").text(note);
    }

    if (hasText(href)) {
      card.appendElement("a")
          .addClass("pdf-integration-link")
          .attr("href", href)
          .attr("target", "_blank")
          .attr("rel", "noopener noreferrer")
          .text(hasText(linkLabel) ? linkLabel : href);
      card.appendElement("div").addClass("pdf-integration-url").text(href);
    }

    return card;
  }

  /**
   * When the replaced element is the sole child of a frame-container or video-container wrapper,
   * the wrapper itself is replaced so no empty box remains.
   */
  private void replaceElementOrContainer(Element source, Element replacement) {
    Element parent = source.parent();
    if (parent != null && parent.childrenSize() == 1
        && (parent.hasClass("frame-container") || parent.hasClass("video-container"))) {
      parent.replaceWith(replacement);
      return;
    }
    source.replaceWith(replacement);
  }

  /**
   * Detection is by substring on the lowercased data-src or src, e.g. a URL containing both
   * "google." and "maps" maps to google-maps; anything unmatched or absent is "embed".
   */
  private String detectPlatform(Element iframe) {
    String src = firstNonBlank(iframe.attr("data-src"), iframe.attr("src"));
    if (!hasText(src)) {
      return "embed";
    }
    String lower = src.toLowerCase(Locale.ROOT);
    if (lower.contains("youtube.com") || lower.contains("youtu.be")) {
      return "youtube";
    }
    if (lower.contains("google.") && lower.contains("maps")) {
      return "google-maps";
    }
    if (lower.contains("codepen.io")) {
      return "codepen";
    }
    return "embed";
  }

  /**
   * Turns platform keys into display titles; unknown keys, including "embed", become "Embedded
   * content".
   */
  private String normalizePlatformName(String rawPlatform) {
    if (!hasText(rawPlatform)) {
      return "Embedded content";
    }
    return switch (rawPlatform.trim().toLowerCase(Locale.ROOT)) {
      case "youtube" -> "YouTube";
      case "google-maps", "googlemaps", "maps" -> "Google Maps";
      case "codepen" -> "CodePen";
      default -> "Embedded content";
    };
  }

  /**
   * The stylesheet is a format string, so literal percent signs are doubled as %% and the only
   * placeholder is the page size, "Letter" or "A4".
   */
  private String buildCss(PagePdfFormat format) {
    String pageSize = format == PagePdfFormat.LETTER ? "Letter" : "A4";
    return """
        @page {
          size: %s;
          margin: 14mm;
        }
        html, body {
          font-family: "Noto Sans", "DejaVu Sans", "Segoe UI Emoji", "Apple Color Emoji", Arial, sans-serif;
          font-size: 12pt;
          color: #1f2937;
          line-height: 1.45;
        }
        body {
          margin: 0;
        }
        .pdf-cover {
          width: 100%%;
          height: 200px;
          border-radius: 10px;
          margin: 0 0 18px 0;
          background-size: cover;
          background-repeat: no-repeat;
        }
        .pdf-header {
          display: block;
          margin-bottom: 18px;
          page-break-after: avoid;
        }
        .pdf-icon {
          display: inline-block;
          font-size: 28px;
          margin: 0 0 8px 0;
        }
        .pdf-title {
          margin: 0;
          font-size: 28px;
          line-height: 1.2;
          word-wrap: break-word;
        }
        .pdf-content {
          font-size: 12pt;
        }
        .pdf-content h1, .pdf-content h2, .pdf-content h3,
        .pdf-content .dsd__theme__h1, .pdf-content .dsd__theme__h2, .pdf-content .dsd__theme__h3 {
          color: #111827;
          font-weight: 700;
          page-break-after: avoid;
        }
        .pdf-content h1, .pdf-content .dsd__theme__h1 { font-size: 22px; margin: 20px 0 12px; }
        .pdf-content h2, .pdf-content .dsd__theme__h2 { font-size: 18px; margin: 18px 0 10px; }
        .pdf-content h3, .pdf-content .dsd__theme__h3 { font-size: 15px; margin: 16px 0 8px; }
        .pdf-content p, .pdf-content .dsd__theme__paragraph {
          margin: 0 0 10px 0;
        }
        .pdf-content ul, .pdf-content .dsd__theme__ul,
        .pdf-content ol, .pdf-content .dsd__theme__ol1,
        .pdf-content .dsd__theme__checklist {
          margin: 0 0 12px 18px;
          padding: 0;
        }
        .pdf-content .dsd__theme__checklist {
          list-style: none;
          margin-left: 0;
        }
        .pdf-content .dsd__theme__checklist li {
          margin: 0 0 6px 0;
        }
        .pdf-content .dsd__theme__listItemChecked::before {
          content: "☑ ";
          color: #059669;
        }
        .pdf-content .dsd__theme__listItemUnchecked::before {
          content: "☐ ";
          color: #6b7280;
        }
        .pdf-content blockquote, .pdf-content .dsd__theme__quote {
          margin: 14px 0;
          padding: 10px 14px;
          border-left: 4px solid #cbd5e1;
          color: #334155;
          background: #f8fafc;
          page-break-inside: avoid;
        }
        .pdf-content table, .pdf-content .dsd__theme__table {
          width: 100%%;
          border-collapse: collapse;
          margin: 12px 0;
          page-break-inside: avoid;
        }
        .pdf-content .dsd__theme__tableCell, .pdf-content th, .pdf-content td {
          border: 1px solid #d1d5db;
          padding: 8px;
          vertical-align: top;
        }
        .pdf-content pre, .pdf-content .dsd__theme__code, .pdf-content .dsd__theme__code-wrapper {
          white-space: pre-wrap;
          word-wrap: break-word;
          background: #0f172a;
          color: #e2e8f0;
          border-radius: 8px;
          padding: 12px;
          margin: 12px 0;
          page-break-inside: avoid;
        }
        .pdf-content .dsd__theme__callout-wrapper {
          border-left: 4px solid #94a3b8;
          background: #f8fafc;
          padding: 10px 12px;
          border-radius: 6px;
          margin: 12px 0;
          page-break-inside: avoid;
        }
        .pdf-content .dsd__theme__callout-wrapper[data-type="alert"] {
          border-left-color: #dc2626;
          background: #fef2f2;
        }
        .pdf-content .dsd__theme__callout-wrapper[data-type="success"] {
          border-left-color: #16a34a;
          background: #f0fdf4;
        }
        .pdf-content .dsd__theme__callout-wrapper[data-type="warning"] {
          border-left-color: #d97706;
          background: #fffbeb;
        }
        .pdf-content hr {
          border: 0;
          border-top: 1px solid #d1d5db;
          margin: 16px 0;
        }
        .pdf-content img, .pdf-content .editor-image img {
          max-width: 100%%;
          height: auto;
          page-break-inside: avoid;
        }
        .pdf-content details {
          margin: 12px 0;
          padding: 8px 10px;
          border: 1px solid #d1d5db;
          border-radius: 6px;
          page-break-inside: avoid;
        }
        .pdf-content summary {
          font-weight: 600;
          margin-bottom: 8px;
        }
        .pdf-integration-card {
          border: 1px solid #d1d5db;
          border-left: 4px solid #64748b;
          border-radius: 6px;
          padding: 10px 12px;
          margin: 12px 0;
          background: #f8fafc;
          page-break-inside: avoid;
        }
        .pdf-integration-title {
          font-weight: 700;
          margin-bottom: 4px;
        }
        .pdf-integration-note {
          color: #475569;
          margin-bottom: 6px;
        }
        .pdf-integration-link {
          color: #1d4ed8;
          text-decoration: underline;
          word-wrap: break-word;
        }
        .pdf-integration-url {
          margin-top: 4px;
          color: #64748b;
          font-size: 10pt;
          word-wrap: break-word;
        }
        """.formatted(pageSize);
  }

  /**
   * Plain text is escaped before line breaks are inserted, so the br tags are the only markup;
   * CRLF is folded to LF first so each Windows line break yields one br, not two.
   */
  private String fallbackBody(String plainText) {
    if (!hasText(plainText)) {
      return "";
    }
    String escaped = escapeHtml(plainText)
        .replace("\r\n", "\n")
        .replace("\n", "<br/>");
    return "<p class=\"pdf-plain-fallback\">" + escaped + "</p>";
  }

  /**
   * Returning null tells the renderer not to load the resource; data URIs pass through unchanged
   * without any network check.
   */
  private String resolveAllowedUri(String base, String uri, String baseUrl) {
    if (!hasText(uri)) {
      return null;
    }
    String value = uri.trim();
    if (value.toLowerCase(Locale.ROOT).startsWith("data:")) {
      return value;
    }
    try {
      // Relative references are resolved against the renderer's current base; the result must be
      // http or https with a host.
      URI target = hasText(base) ? URI.create(base.trim()).resolve(value) : URI.create(value);
      String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase(Locale.ROOT);
      if ((!"http".equals(scheme) && !"https".equals(scheme)) || !hasText(target.getHost())) {
        return null;
      }
      URI origin = URI.create(baseUrl);
      if (scheme.equalsIgnoreCase(origin.getScheme())
          && target.getHost().equalsIgnoreCase(origin.getHost())
          && target.getPort() == origin.getPort()) {
        return target.toString();
      }
      // Every address the host resolves to is checked and one disallowed address rejects the whole
      // URL; an extra first-byte test on IPv6 addresses widens the rejected set.
      for (InetAddress address : InetAddress.getAllByName(target.getHost())) {
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
            || address.isAnyLocalAddress() || address.isMulticastAddress()
            || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
          return null;
        }
      }
      return target.toString();
    } catch (Exception ex) {
      return null;
    }
  }

  private String resolveBaseUrl(HttpServletRequest request) {
    String configured = externalConfig.getDefaultServerUrl();
    if (hasText(configured)) {
      return configured;
    }
    if (request != null && hasText(request.getScheme()) && hasText(request.getServerName())) {
      String scheme = request.getScheme();
      String host = request.getServerName();
      int port = request.getServerPort();
      boolean standardPort = ("http".equalsIgnoreCase(scheme) && port == 80)
          || ("https".equalsIgnoreCase(scheme) && port == 443);
      return scheme + "://" + host + (standardPort ? "" : ":" + port);
    }

    // Used only when neither configuration nor a usable request provides a base.
    return "https://app.docs-hub.example";
  }

  private String absolutizeUrl(String raw, String baseUrl) {
    if (!hasText(raw)) {
      return "";
    }
    String value = raw.trim();
    String lower = value.toLowerCase(Locale.ROOT);
    // Returning an empty string makes callers drop such links, since they test the result with
    // hasText.
    if (lower.startsWith("javascript:")) {
      return "";
    }
    if (lower.startsWith("data:")
        || lower.startsWith("mailto:")
        || lower.startsWith("tel:")
        || lower.startsWith("http://")
        || lower.startsWith("https://")
        || value.startsWith("#")) {
      return value;
    }
    // Protocol-relative URLs borrow the base URL's scheme, falling back to https when the base has
    // none or cannot be parsed.
    if (value.startsWith("//")) {
      String scheme = "https";
      try {
        URI base = URI.create(baseUrl);
        if (hasText(base.getScheme())) {
          scheme = base.getScheme();
        }
      } catch (Exception ignored) {
        // Keep default scheme.
      }
      return scheme + ":" + value;
    }
    // Without a base URL a relative value is returned as given.
    if (!hasText(baseUrl)) {
      return value;
    }
    if (value.startsWith("/")) {
      return baseUrl + value;
    }
    return baseUrl + "/" + value;
  }

  /**
   * An icon stored as a query string yields its e parameter, e.g. "type=emoji&e=abc" gives "abc";
   * otherwise the whole value is URL-decoded, and kept raw if decoding fails.
   */
  private String extractEmojiIcon(String raw) {
    if (!hasText(raw)) {
      return null;
    }
    String value = raw.trim();
    String fromQuery = extractQueryParam(value, "e");
    if (hasText(fromQuery)) {
      return fromQuery;
    }
    try {
      return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return value;
    }
  }

  /**
   * Pairs split on the first "=" only, keys match case-sensitively, pairs without "=" are skipped
   * and the first matching key wins.
   */
  private String extractQueryParam(String query, String key) {
    if (!hasText(query)) {
      return null;
    }
    String[] pairs = query.split("&");
    for (String pair : pairs) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2 && key.equals(kv[0])) {
        try {
          return java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        } catch (Exception ignored) {
          return kv[1];
        }
      }
    }
    return null;
  }

  /**
   * Missing positions default to 50 (centered) and others are clamped to 0..100, e.g. -5 gives 0
   * and 130 gives 100, matching the percentage in background-position.
   */
  private int clampVerticalPosition(Integer raw) {
    int value = raw == null ? 50 : raw;
    if (value < 0) {
      return 0;
    }
    if (value > 100) {
      return 100;
    }
    return value;
  }

  /**
   * Returns the first argument with non-whitespace text, trimmed, or null when none has any.
   */
  private String firstNonBlank(String... values) {
    if (values == null) {
      return null;
    }
    for (String v : values) {
      if (hasText(v)) {
        return v.trim();
      }
    }
    return null;
  }

  /**
   * Null is escaped as an empty string, so callers never need their own null check.
   */
  private String escapeHtml(String value) {
    return HtmlUtils.htmlEscape(value == null ? "" : value, StandardCharsets.UTF_8.name());
  }

  /**
   * Whitespace-only strings count as empty throughout this class.
   */
  private boolean hasText(String value) {
    return value != null && !value.trim().isEmpty();
  }
}
