/*
 * Serves public HTML pages for guest templates at /t/{slug}, plus a sitemap of the listed
 * templates. template() looks the slug up in the catalog, and when enabled it falls back to owner
 * file slugs. It then either renders a standalone read page or rewrites the bundled
 * static/index.html app shell, and both paths carry head markup built by metadata(). The app shell
 * is chosen only when appQuery flags a query key that is not attribution. The base site is
 * normalized once in the constructor and prefixes every canonical, image and sitemap URL. The
 * brand and preview beans are optional and may be null.
 */
package com.eldanix.guesttemplates;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.preview.DocumentPreviewClient;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@Profile("server")
public class GuestTemplateSeoController {
    /**
     * Used when the property is absent, or when it is blank after normalizeSite strips it.
     */
    static final String DEFAULT_SITE = "https://app.docs-hub.example";

    /**
     * Read on every app-shell request; if the resource is missing, that branch answers 404.
     */
    private static final ClassPathResource INDEX_HTML = new ClassPathResource("static/index.html");
    private final GuestTemplateCatalog catalog;
    private final ObjectMapper objectMapper;
    private final String site;
    /**
     * When false, the owner file fallback is skipped and the sitemap is empty, but catalog.find in
     * template() still runs.
     */
    private final boolean enabled;
    @Autowired(required = false)
    NodeBrand brand;
    @Autowired(required = false)
    DocumentPreviewClient preview;

    private String brandName() {
        return brand == null ? "Layers" : brand.name();
    }

    public GuestTemplateSeoController(GuestTemplateCatalog catalog, ObjectMapper objectMapper,
                                      @Value("${layers.guest-templates.public-base-url:" + DEFAULT_SITE + "}") String site) {
        // Delegates with enabled set to true.
        this(catalog, objectMapper, site, true);
    }

    @Autowired
    public GuestTemplateSeoController(GuestTemplateCatalog catalog, ObjectMapper objectMapper,
                                      @Value("${layers.guest-templates.public-base-url:" + DEFAULT_SITE + "}") String site,
                                      @Value("${layers.guest-templates.enabled:true}") boolean enabled) {
        this.catalog = catalog;
        this.objectMapper = objectMapper;
        // normalizeSite throws for anything that is not a bare origin, so a bad property fails
        // bean creation.
        this.site = normalizeSite(site);
        this.enabled = enabled;
    }

    @GetMapping(value = {"/t/{slug}", "/t/{slug}/"}, produces = MediaType.TEXT_HTML_VALUE)
    public void template(
            @PathVariable String slug,
            @RequestParam Map<String, String> query,
            HttpServletResponse response
    ) throws IOException {
        var found = catalog.find(slug);
        var template = found.orElse(null);
        boolean ownerFile = false;
        // The fallback lowercases the slug with Locale.ROOT and accepts only file templates;
        // ownerFile then forces noindex in both the header and the meta tags.
        if (template == null && enabled && slug != null) {
            String key = slug.toLowerCase(Locale.ROOT);
            if (OwnerFileTemplates.isOwnerSlug(key)) {
                template = catalog.findForGuest(key).filter(GuestTemplateCatalog.Template::isFile).orElse(null);
                ownerFile = template != null;
            }
        }
        if (template == null) {
            // With a brand bean, the 404 is a branded page marked noindex and no-store, in "en"
            // for saas and "ru" otherwise.
            if (brand == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setHeader("X-Robots-Tag", "noindex");
            response.setHeader("Cache-Control", "no-store");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType(MediaType.TEXT_HTML_VALUE);
            response.getWriter().write(brand.notFoundHtml(brand.saas() ? "en" : "ru"));
            return;
        }
        // For example, ?utm_source=x&from=home keeps the read page, while ?embed=1 serves the app
        // shell because embed is not an attribution key.
        var application = query.keySet().stream().anyMatch(GuestTemplateSeoController::appQuery);
        String canonical = site + "/t/" + template.slug();
        String title = seoTitle(template.title(), template.lang(), brandName());
        String description = limit(template.description(), 160);
        boolean embedded = query.containsKey("embed");
        // Set before branching, so owner files carry this header on both the read page and the app
        // shell.
        if (ownerFile) response.setHeader("X-Robots-Tag", "noindex, nofollow");
        String meta = metadata(template, title, description, canonical, embedded || ownerFile || isCalculator(template));
        if (!application) {
            // The edit link carries fill, which appQuery treats as app intent, so following it
            // opens the app shell.
            String action = editAction(template.slug(), query);
            String sourceSurface = GuestTemplateAnalytics.cleanFrom(query.get("from"));
            // The preview flag is true only when the preview bean exists and reports itself
            // enabled.
            String html = GuestTemplateReadPage.render(template, action, sourceSurface, meta, preview != null && preview.enabled());
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType(MediaType.TEXT_HTML_VALUE);
            response.setHeader("Cache-Control", "public, max-age=600");
            response.getWriter().write(html);
            return;
        }
        if (!INDEX_HTML.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String html;
        try (InputStream input = INDEX_HTML.getInputStream()) {
            html = StreamUtils.copyToString(input, StandardCharsets.UTF_8);
        }
        // Existing title and og: tags are removed first so the injected metadata is not
        // duplicated. If the shell has no </head>, the metadata is silently not inserted.
        html = html.replaceAll("(?s)<title[^>]*>.*?</title>", "");
        html = html.replaceAll("<meta\\s+property=\"og:[^\"]+\"[^>]*>", "");
        html = html.replaceFirst("<html\\b[^>]*>", "<html lang=\"" + attr(template.lang()) + "\" class=\"notranslate\" translate=\"no\">");
        html = html.replace("</head>", meta + "</head>");

        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.TEXT_HTML_VALUE);
        response.setHeader("Cache-Control", "public, max-age=600");
        response.getWriter().write(html);
    }

    /** Attribution keys (utm_*, ad click ids, from, lang, ref) are not app intent; any other query
     *  parameter serves the app shell instead of the read page. */
    private static final Set<String> AD_PARAMS = Set.of("gclid", "gbraid", "wbraid", "fbclid", "msclkid", "ttclid");

    /**
     * For example, "utm_campaign", "gclid" and "ref" return false, and "fill" or "embed" return
     * true.
     */
    private static boolean appQuery(String name) {
        if (Set.of("from", "lang", "ref").contains(name)) return false;
        if (name.startsWith("utm_") || AD_PARAMS.contains(name)) return false;
        return true;
    }

    private static String editAction(String slug, Map<String, String> query) {
        // %7B%7D is the percent-encoded "{}". Only non-blank values from the seven listed keys are
        // copied, and each value is URL-encoded. For example, slug invoice with from=home gives
        // "/t/invoice?fill=%7B%7D&from=home".
        StringBuilder url = new StringBuilder("/t/").append(slug).append("?fill=%7B%7D");
        for (String name : List.of("from", "lang", "ref", "utm_source", "utm_medium", "utm_campaign", "gclid")) {
            String value = query.get(name);
            if (value != null && !value.isBlank())
                url.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    @GetMapping(value = "/sitemap.xml", produces = MediaType.APPLICATION_XML_VALUE)
    @ResponseBody
    public String sitemap() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
        // When disabled, the response is an empty urlset.
        for (var template : enabled ? catalog.listed() : List.<GuestTemplateCatalog.Template>of()) {
            // Calculator pages are left out of the sitemap.
            if (isCalculator(template)) continue;
            // The loc text is HTML-escaped, which also covers XML's ampersand and angle brackets.
            xml.append("  <url><loc>").append(text(site + "/t/" + template.slug())).append("</loc></url>\n");
        }
        return xml.append("</urlset>\n").toString();
    }

    private String metadata(GuestTemplateCatalog.Template template, String title, String description, String canonical, boolean noindex)
            throws JsonProcessingException {
        Map<String, Object> creative = new LinkedHashMap<>();
        // Only ext "page" maps to CreativeWork; every other extension becomes DigitalDocument.
        creative.put("@type", template.ext().equals("page") ? "CreativeWork" : "DigitalDocument");
        creative.put("name", template.title());
        creative.put("description", description);
        creative.put("url", canonical);
        creative.put("inLanguage", template.lang());
        creative.put("encodingFormat", template.ext());
        Map<String, Object> breadcrumbs = new LinkedHashMap<>();
        breadcrumbs.put("@type", "BreadcrumbList");
        breadcrumbs.put("itemListElement", List.of(
            Map.of("@type", "ListItem", "position", 1, "name", brandName(), "item", site),
            Map.of("@type", "ListItem", "position", 2, "name", template.title(), "item", canonical)
        ));
        // The top level is a Map.of, so its key order in the JSON is not fixed. Replacing "</"
        // with "<\/" keeps the JSON from closing the script element early, and it stays valid JSON
        // because \/ is a legal escape.
        String jsonLd = objectMapper.writeValueAsString(Map.of(
            "@context", "https://schema.org",
            "@graph", List.of(creative, breadcrumbs)
        )).replace("</", "<\\/");

        // The og:image points at a 960-pixel-wide preview under the same site origin.
        String image = site + "/v1/public/templates/" + template.slug() + "/preview?w=960";
        return "<title data-react-helmet=\"true\">" + text(title) + "</title>"
            + "<meta data-react-helmet=\"true\" name=\"description\" content=\"" + attr(description) + "\">"
            // Embedded views, owner files and calculator pages are kept out of the index.
            + (noindex ? "<meta data-react-helmet=\"true\" name=\"robots\" content=\"noindex, nofollow\">" : "")
        + "<link data-react-helmet=\"true\" rel=\"canonical\" href=\"" + attr(canonical) + "\">"
            + "<meta data-react-helmet=\"true\" property=\"og:type\" content=\"website\">"
            + "<meta data-react-helmet=\"true\" property=\"og:title\" content=\"" + attr(title) + "\">"
            + "<meta data-react-helmet=\"true\" property=\"og:description\" content=\"" + attr(description) + "\">"
            + "<meta data-react-helmet=\"true\" property=\"og:url\" content=\"" + attr(canonical) + "\">"
            + "<meta data-react-helmet=\"true\" property=\"og:image\" content=\"" + attr(image) + "\">"
            + "<script data-react-helmet=\"true\" type=\"application/ld+json\">" + jsonLd + "</script>";
    }

    /**
     * Uses "Layers" as the brand regardless of any brand bean.
     */
    static String seoTitle(String name, String lang) {
        return seoTitle(name, lang, "Layers");
    }

    /** Fits the name plus a per-language "free template" phrase and the brand into 60 code points. */
    static String seoTitle(String name, String lang, String brandName) {
        // lang must be non-null, because a switch on a null String throws NullPointerException.
        String s;
        switch (lang) {
            case "es":
                s = "plantilla gratis";
                break;
            case "fr":
                s = "mod\u00e8le gratuit";
                break;
            case "id":
                s = "templat gratis";
                break;
            case "it":
                s = "modello gratuito";
                break;
            case "pt":
                s = "modelo gr\u00e1tis";
                break;
            case "vi":
                s = "m\u1eabu mi\u1ec5n ph\u00ed";
                break;
            case "ru":
                s = "\u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439 \u0448\u0430\u0431\u043b\u043e\u043d";
                break;
            default:
                s = "free template";
                break;
        }
        // For lang "en" and brand "Layers", the suffix " — free template | Layers" is 25 code
        // points, so the name keeps at most 35.
        String suffix = " \u2014 " + s + " | " + brandName;
        return limit(name, 60 - suffix.codePointCount(0, suffix.length())) + suffix;
    }

    /**
     * Whitespace runs collapse to one space and the ends are trimmed, and null becomes "". An
     * over-long value keeps max-1 code points, but never fewer than 1, then trailing spaces are
     * stripped and "…" is added. For example, limit("abcdef", 4) gives "abc…". When max is below 2
     * the result can exceed max, e.g. a 0 budget still keeps one code point.
     */
    static String limit(String value, int max) {
        String normalized = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        int count = normalized.codePointCount(0, normalized.length());
        if (count <= max) {
            return normalized;
        }
        int end = normalized.offsetByCodePoints(0, Math.max(1, max - 1));
        return normalized.substring(0, end).stripTrailing() + "\u2026";
    }

    /** Calculator templates are recognised by "-calc-" in their slug. */
    static boolean isCalculator(GuestTemplateCatalog.Template template) {
        // The match is case-sensitive and can fall anywhere in the slug.
        return template.slug().contains("-calc-");
    }

    static String normalizeSite(String value) {
        String site = value == null ? "" : value.trim().replaceAll("/+$", "");
        if (site.isEmpty()) return DEFAULT_SITE;
        if (!site.matches("https?://[^/?#]+")) {
            throw new IllegalArgumentException("Guest template public base URL must be an absolute origin");
        }
        return site;
    }

    private static String text(String value) {
        return HtmlUtils.htmlEscape(value, StandardCharsets.UTF_8.name());
    }

    private static String attr(String value) {
        // Apostrophes always come out as &#39;, so the value also fits single-quoted attributes.
        return text(value).replace("'", "&#39;");
    }
}
