/*
 * Builds a standalone HTML read page for a public template. It chooses one of four paths by file
 * extension: a workbook page from LiveTableWorkbook, extracted DOCX text, per-slide PPTX text, or
 * markdown shown as plain paragraphs. Each path can be preceded by a gallery of preview images.
 * The finished page is then patched by literal string replacement: caller metadata and the gallery
 * CSS go before the closing head tag, and a page-view analytics script goes before the closing
 * body tag. Extracted text is capped at MAX_TEXT and escaped. If Apache POI reports a W3CDTF date
 * failure, PPTX loading retries once on an in-memory repaired copy.
 */
package com.eldanix.guesttemplates;

import com.eldanix.livetable.LiveTableWorkbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.web.util.HtmlUtils;

/**
 * Escaped read-only rendering of public template files. Workbook rendering reuses
 * {@link LiveTableWorkbook}.
 */
final class GuestTemplateReadPage {
	/**
	 * limited() cuts text to this many characters and adds an ellipsis. presentation() also stops
	 * adding slides once the escaped HTML body reaches this length.
	 */
	private static final int MAX_TEXT = 90_000;
	private static final Pattern CORE_TERMS_NAMESPACE = Pattern.compile(
			"xmlns:([A-Za-z_][\\w.-]*)=[\\\"']http://purl\\.org/dc/terms/[\\\"']");
	/**
	 * Injected into the head only when the gallery string is non-empty.
	 */
	private static final String GALLERY_STYLE =
			"<style>.pages{max-width:880px;margin:16px auto 0;padding:0 8px;display:grid;gap:14px}"
					+ ".pages figure{margin:0;background:#fff;border:1px solid #ddd;border-radius:8px;overflow:hidden;box-shadow:0 1px 3px rgba(0,0,0,.06)}"
					+ ".pages img{display:block;width:100%;height:auto}"
					+ ".cta{max-width:880px;margin:14px auto 0;padding:0 8px;display:flex;justify-content:center}"
					+ ".cta .action{font-size:17px;padding:12px 22px}"
					+ ".doc-text{color:#5f6368;font-size:14px}"
					+ ".doc-text>h2{font-size:15px;color:#3c4043}</style>";

	/**
	 * Static helpers only; never instantiated.
	 */
	private GuestTemplateReadPage() {
	}

	/** Dispatches the template by extension; other formats show the escaped text. */
	static String render(GuestTemplateCatalog.Template t, String action, String from, String metadata) {
		// Preview-box state defaults to false.
		return render(t, action, from, metadata, false);
	}

	/** Same as {@link #render(GuestTemplateCatalog.Template,String,String,String)} with explicit preview-box state. */
	static String render(GuestTemplateCatalog.Template t, String action, String from, String metadata,
			boolean previewBox) {
		// The gallery is built first so each page builder can place it. Its emptiness also decides
		// whether GALLERY_STYLE is added below.
		String gallery = GuestTemplatePages.imagesPossible(t, previewBox) ? gallery(t, action) : "";
		String page = switch (t.ext()) {
			case "xlsx", "xlsm" -> spreadsheet(t, action, gallery);
			case "docx" -> document(t, action, gallery);
			case "pptx" -> presentation(t, action, gallery);
			// Any unlisted extension renders the template's markdown, and this path never receives
			// the gallery.
			default -> textPage(t, action);
		};
		String headStyle = gallery.isEmpty() ? "" : GALLERY_STYLE;
		// Metadata is inserted verbatim and must already be valid head HTML. String.replace is
		// literal, so "$" or "\" in metadata or the script need no quoting.
		return page.replace("</head>", metadata + headStyle + "</head>")
				.replace("</body>", analytics(t.slug(), from) + "</body>");
	}

	/** Responsive preview image figures ({@code srcset} up to 1440), or an empty string. */
	static String gallery(GuestTemplateCatalog.Template t, String action) {
		// Each image URL appends a 1-based page number and a requested width of 480, 960 or 1440.
		String base = "/v1/public/templates/" + t.slug() + "/preview";
		int slides;
		int w;
		int h;
		// PPTX takes its slide count and size from the deck. DOCX uses A4 in millimetres, since
		// only the ratio matters. Other formats get one image and no known size, so no height
		// attribute is written.
		switch (t.ext()) {
			case "pptx" -> {
				GuestTemplatePages.SlideDeck deck = GuestTemplatePages.deck(t.bytes());
				slides = deck.slides();
				w = deck.width();
				h = deck.height();
			}
			// DOCX previews show the first three A4 pages.
			case "docx" -> {
				slides = 3;
				w = 210;
				h = 297;
			}
			default -> {
				slides = 1;
				w = 0;
				h = 0;
			}
		}
		// A deck with zero slides produces no gallery and no call-to-action paragraph.
		if (slides <= 0) {
			return "";
		}
		boolean slidesUnit = "pptx".equals(t.ext());
		StringBuilder out = new StringBuilder("<div class=pages>");
		for (int i = 1; i <= slides; i++) {
			String url = base + "?page=" + i + "&w=";
			out.append("<figure><img src=\"").append(attr(url + "960"))
					.append("\" srcset=\"").append(attr(url + "480 480w, " + url + "960 960w, " + url + "1440 1440w"))
					.append("\" sizes=\"(max-width:900px) 100vw, 880px\" width=960");
			// The height keeps the aspect ratio at width 960. For A4, 960 × 297 / 210 = 1357.7,
			// which rounds to 1358.
			if (w > 0 && h > 0) {
				out.append(" height=").append(Math.round(960.0 * h / w));
			}
			// Alt text reads like "Title — page 2", or "slide 2" for PPTX, and is escaped for the
			// attribute.
			out.append(" alt=\"").append(attr(t.title() + " — " + pageWord(t.lang(), slidesUnit) + " " + i)).append("\"")
					// The first image loads eagerly, the rest lazily.
					.append(i == 1 ? " loading=eager fetchpriority=high" : " loading=lazy")
					.append(" decoding=async onerror=\"this.closest('figure').remove()\"></figure>");
		}
		// The gallery ends with a second copy of the action link.
		out.append("</div><p class=cta>")
				.append(action(action, label(t.lang()))).append("</p>");
		return out.toString();
	}

	private static String pageWord(String lang, boolean slides) {
		// Only "ru" is localized; every other value, including null, falls back to English.
		return "ru".equals(lang) ? (slides ? "слайд" : "страница") : (slides ? "slide" : "page");
	}

	private static String textHeading(String lang) {
		return "ru".equals(lang) ? "Текст документа" : "Document text";
	}

	private static String spreadsheet(GuestTemplateCatalog.Template t, String action, String gallery) {
		// The workbook page is generated with "#" as its link target. The placeholder action link
		// below is then swapped for the real one.
		String html = LiveTableWorkbook.render(t.bytes(), t.title(), "#", false);
		// This must match the workbook markup exactly; otherwise replace finds nothing and the
		// placeholder link remains.
		String subscription = "<a class=action href=\"#\">Сообщить об изменениях</a>";
		// Only a bare "<html>" tag is replaced with the language-tagged one.
		html = html.replace("<html>", htmlTag(t.lang())).replace(
				subscription,
				action(action, label(t.lang())));
		// replaceFirst treats its replacement as a regex replacement, hence quote(). The gallery
		// is inserted after the first closing header tag only.
		return gallery.isEmpty() ? html : html.replaceFirst("</header>", "</header>" + quote(gallery));
	}

	// The gallery HTML cannot be used literally as a regex replacement (‘$’, ‘\’).
	private static String quote(String s) {
		return Matcher.quoteReplacement(s);
	}

	private static String document(GuestTemplateCatalog.Template t, String action, String gallery) {
		// Both resources close on exit. Any parse or extraction failure surfaces as
		// IllegalArgumentException with this code as the message.
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(t.bytes()));
				XWPFWordExtractor ex = new XWPFWordExtractor(doc)) {
			StringBuilder body = new StringBuilder();
			// Text is truncated before splitting. \R matches any line-break sequence, each
			// non-blank line becomes one paragraph, and empty lines are dropped.
			for (String line : limited(ex.getText()).split("\\R")) {
				if (!line.isBlank()) {
					body.append("<p>").append(text(line)).append("</p>");
				}
			}
			return shell(t, action, gallery, body.toString());
		} catch (Exception e) {
			throw new IllegalArgumentException("ERR_GUEST_READ_DOCX", e);
		}
	}

	private static String presentation(GuestTemplateCatalog.Template t, String action, String gallery) {
		try (XMLSlideShow show = openPresentation(t.bytes())) {
			StringBuilder body = new StringBuilder();
			// The length check runs before each slide, so the output can exceed MAX_TEXT by one
			// whole slide.
			for (int i = 0; i < show.getSlides().size() && body.length() < MAX_TEXT; i++) {
				// Slide headings are numbered from 1, for example "Slide 3".
				body.append("<section><h2>").append(text(slide(t.lang(), i + 1))).append("</h2>");
				for (XSLFShape shape : show.getSlides().get(i).getShapes()) {
					// Only top-level shapes that are text shapes contribute; shapes of other kinds
					// are skipped, and so are empty text boxes.
					if (shape instanceof XSLFTextShape text && !text.getText().isBlank()) {
						body.append("<p>").append(text(text.getText())).append("</p>");
					}
				}
				body.append("</section>");
			}
			return shell(t, action, gallery, body.toString());
		} catch (Exception e) {
			throw new IllegalArgumentException("ERR_GUEST_READ_PPTX", e);
		}
	}

	/**
	 * Opens a public PPTX while tolerating the OOXML namespace-prefix variant of invalid core-
	 * property dates. The repair is in memory, limited to {@code docProps/core.xml} and only enabled
	 * when Apache POI reports that exact W3CDTF package failure.
	 */
	static XMLSlideShow openPresentation(byte[] bytes) throws IOException {
		try {
			// The first attempt uses the bytes unchanged.
			return new XMLSlideShow(new ByteArrayInputStream(bytes));
		} catch (POIXMLException e) {
			// Any other POIXMLException is rethrown as is. A failure of the second attempt also
			// propagates without another retry.
			if (!isCoreDateTypeMismatch(e)) {
				throw e;
			}
			return new XMLSlideShow(new ByteArrayInputStream(repairCoreDateTypeNamespace(bytes)));
		}
	}

	private static boolean isCoreDateTypeMismatch(Throwable e) {
		// Walks the whole cause chain because the format error may be wrapped several levels deep.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof InvalidFormatException
					&& t.getMessage() != null && t.getMessage().contains("W3CDTF")) {
				return true;
			}
		}
		return false;
	}

	private static byte[] repairCoreDateTypeNamespace(byte[] bytes) throws IOException {
		// The original size serves only as the initial buffer capacity.
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		boolean changed = false;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes));
				ZipOutputStream z = new ZipOutputStream(out)) {
			// Every entry is rewritten in its original order; only core.xml content can differ.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] content = in.readAllBytes();
				if ("docProps/core.xml".equals(entry.getName())) {
					String xml = new String(content, StandardCharsets.UTF_8);
					Matcher m = CORE_TERMS_NAMESPACE.matcher(xml);
					// If the terms namespace is already bound to "dcterms", nothing is rewritten
					// and changed stays false.
					if (m.find() && !"dcterms".equals(m.group(1))) {
						String prefix = m.group(1);
						// Points xsi:type at the real prefix. With prefix "dc2",
						// xsi:type="dcterms:W3CDTF" becomes xsi:type="dc2:W3CDTF", in both quote
						// styles.
						String fixed = xml.replace("xsi:type=\"dcterms:W3CDTF\"", "xsi:type=\"" + prefix + ":W3CDTF\"")
								.replace("xsi:type='dcterms:W3CDTF'", "xsi:type='" + prefix + ":W3CDTF'");
						// Set only when at least one xsi:type value was actually rewritten.
						changed = !fixed.equals(xml);
						content = fixed.getBytes(StandardCharsets.UTF_8);
					}
				}
				// A fresh entry lets ZipOutputStream recompute size and CRC for changed content.
				// The time is copied only when known, since getTime returns -1 otherwise.
				ZipEntry copy = new ZipEntry(entry.getName());
				if (entry.getTime() >= 0) {
					copy.setTime(entry.getTime());
				}
				z.putNextEntry(copy);
				z.write(content);
				z.closeEntry();
			}
		}
		// Reached after the streams close. The IOException ends up in presentation() as
		// ERR_GUEST_READ_PPTX.
		if (!changed) {
			throw new IOException("PPTX core date namespace was not repairable");
		}
		return out.toByteArray();
	}

	private static String textPage(GuestTemplateCatalog.Template t, String action) {
		StringBuilder body = new StringBuilder();
		for (String row : limited(t.markdown()).split("\\R")) {
			// Strips a leading run of one to six "#" characters plus following spaces, so "##
			// Terms" becomes "Terms". Other markdown is shown literally.
			String line = row.replaceFirst("^#{1,6}\\s*", "").trim();
			if (!line.isBlank()) {
				body.append("<p>").append(text(line)).append("</p>");
			}
		}
		// No gallery is passed, so the text sits in a plain main element.
		return shell(t, action, "", body.toString());
	}

	/**
	 * With a gallery, the body moves under a localized "Document text" heading inside
	 * main.doc-text; without one, it fills the main element directly.
	 */
	private static String shell(GuestTemplateCatalog.Template t, String action, String gallery, String body) {
		return "<!doctype html>" + htmlTag(t.lang()) + "<head><meta charset=utf-8>"
				+ "<meta name=viewport content=\"width=device-width,initial-scale=1\"><title>" + text(t.title()) + "</title>"
				+ "<style>*{box-sizing:border-box}body{margin:0;background:#f7f7f8;color:#202124;font:16px/1.55 system-ui}"
				+ "header{position:sticky;top:0;display:flex;align-items:center;gap:12px;padding:14px 16px;background:#fff;border-bottom:1px solid #ddd}"
				+ "h1{margin:0;flex:1;font-size:18px}.action{padding:9px 14px;border-radius:8px;background:#185abc;color:#fff;text-decoration:none;font-weight:650}"
				+ "main{max-width:880px;margin:16px auto;padding:16px 24px;background:#fff;border:1px solid #ddd;border-radius:10px}"
				+ "section+section{border-top:1px solid #ddd;margin-top:24px;padding-top:16px}h2{font-size:16px}"
				+ "p{white-space:pre-wrap;overflow-wrap:anywhere}@media(max-width:640px){header{padding:10px}main{margin:8px 6px;padding:14px}}</style></head>"
				+ "<body><header><h1>" + text(t.title()) + "</h1>" + action(action, label(t.lang())) + "</header>"
				+ gallery
				+ (gallery.isEmpty() ? "<main>" + body + "</main>"
								: "<main class=doc-text><h2>" + text(textHeading(t.lang())) + "</h2>" + body + "</main>")
				+ "</body></html>";
	}

	private static String action(String action, String label) {
		// The URL is attribute-escaped and the label is text-escaped.
		return "<a class=action href=\"" + attr(action) + "\">" + text(label) + "</a>";
	}

	/** Reuses the live-tables events endpoint to report when the page was shown. */
	private static String analytics(String slug, String from) {
		// A null from omits the field instead of sending an empty value.
		String dataFrom = from == null ? "" : ",from:'" + js(from) + "'";
		// The script waits two animation frames so timing is read after the first paint. It reuses
		// a session id stored in localStorage, or a fresh UUID if storage fails. It posts with
		// keepalive and swallows network errors.
		return "<script>(()=>{requestAnimationFrame(()=>requestAnimationFrame(()=>{let sid='';"
				+ "try{let k='pages-local-data',v=JSON.parse(localStorage.getItem(k)||'{}');"
				+ "sid=v.state&&v.state.sid||crypto.randomUUID();v.state=Object.assign({pages:[]},v.state,{sid});localStorage.setItem(k,JSON.stringify(v))}"
				+ "catch(e){sid=crypto.randomUUID()}"
				+ "let device=matchMedia('(max-width:639px)').matches?'mobile':'desktop',"
				+ "load_ms=String(Math.round(performance.now())),"
				+ "fcp=(performance.getEntriesByName('first-contentful-paint')[0]||{}).startTime,"
				+ "ms_to_first_paint=String(Math.round(fcp>0?fcp:performance.now()));"
				+ "fetch('/v1/public/live/events',{method:'POST',headers:{'Content-Type':'application/json'},keepalive:true,"
				+ "body:JSON.stringify({sid,events:[{type:'result_shown',data:{slug:'" + js(slug) + "',device,load_ms,ms_to_first_paint" + dataFrom + "}}]})}).catch(()=>{})"
				+ "}))})()</script>";
	}

	private static String label(String lang) {
		return "ru".equals(lang) ? "Изменить" : "Fill in";
	}

	private static String slide(String lang, int n) {
		return "ru".equals(lang) ? "Слайд " + n : "Slide " + n;
	}

	private static String htmlTag(String lang) {
		// Lowercases and keeps only a–z and "-", so "pt_BR" becomes "ptbr". A null or emptied
		// value falls back to "en".
		String l = lang == null ? "en" : lang.toLowerCase(Locale.ROOT).replaceAll("[^a-z-]", "");
		return "<html lang=\"" + (l.isBlank() ? "en" : l) + "\">";
	}

	private static String limited(String value) {
		if (value == null) {
			return "";
		}
		// A truncated result is MAX_TEXT + 1 characters long because of the ellipsis.
		return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT) + "…";
	}

	private static String text(String value) {
		// Null becomes an empty string, so callers can pass absent titles or text directly.
		return HtmlUtils.htmlEscape(value == null ? "" : value, StandardCharsets.UTF_8.name());
	}

	private static String attr(String value) {
		// Also turns single quotes into &#39;, so the value is safe inside a quoted attribute
		// either way.
		return text(value).replace("'", "&#39;");
	}

	private static String js(String value) {
		// Prepares a single-quoted JavaScript literal inside a script block. Backslashes are
		// doubled first so the added escapes are not doubled again, and "</" is split so the value
		// cannot close the script tag.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");
	}
}
