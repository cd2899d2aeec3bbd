package com.eldanix.service.unfurl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.util.HtmlUtils;

/**
 * Serves the SPA shell for {@code /i/*} and {@code /c/*} with call-link
 * Open Graph metadata.
 *
 * <p>Reads the built {@code index.html} off the classpath, rewrites its head
 * metadata and serves it; without the built shell the route answers 404.
 */
@Controller
@Profile("server")
public class CallLinkSeoController {

    private static final ClassPathResource INDEX_HTML = new ClassPathResource("static/index.html");

    private final UnfurlService unfurlService;

    public CallLinkSeoController(UnfurlService unfurlService) {
        this.unfurlService = unfurlService;
    }

    @GetMapping(value = {"/i/{slug}", "/i/{slug}/", "/c/{slug}", "/c/{slug}/"},
            produces = MediaType.TEXT_HTML_VALUE)
    public void call(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // This is checked on every request, so a shell added to the classpath is picked up without
        // a restart.
        if (!INDEX_HTML.exists()) {
            // No built shell: nothing to decorate.
            response.sendError(404);
            return;
        }

        String html;
        try (InputStream in = INDEX_HTML.getInputStream()) {
            html = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }

        // Forwarded headers take precedence over the scheme and Host header, so links built behind
        // a proxy use the public origin.
        UnfurlService.UnfurlMeta meta = unfurlService.resolve(
                request.getRequestURI(),
                firstNonBlank(request.getHeader("X-Forwarded-Proto"), request.getScheme()),
                firstNonBlank(request.getHeader("X-Forwarded-Host"), request.getHeader("Host")));

        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.TEXT_HTML_VALUE);
        // The preview changes once a call ends or a link is revoked, so a stored copy would show
        // stale state.
        response.setHeader("Cache-Control", "no-store");
        response.getWriter().write(withMeta(html, meta));
    }

    /**
     * Rewrite the shell's head metadata for a call link: the title, every
     * {@code og:*} and every {@code twitter:*} tag are removed and replaced with
     * the call link's values, and the page is marked {@code noindex, nofollow}.
     */
    static String withMeta(String html, UnfurlService.UnfurlMeta meta) {
        // (?s) lets the title span several lines. The reluctant match stops at the first closing
        // tag.
        String out = html.replaceAll("(?s)<title[^>]*>.*?</title>", "");
        // Only tags whose first attribute is a double-quoted property or name are removed. Other
        // forms are kept.
        out = out.replaceAll("<meta\\s+property=\"og:[^\"]+\"[^>]*>", "");
        out = out.replaceAll("<meta\\s+name=\"twitter:[^\"]+\"[^>]*>", "");

        StringBuilder tags = new StringBuilder();
        tags.append("<title>").append(esc(meta.title())).append("</title>");
        // Call links are kept out of search results.
        tags.append("<meta name=\"robots\" content=\"noindex, nofollow\">");
        tags.append(og("og:type", "website"));
        tags.append(og("og:title", meta.title()));
        tags.append(og("og:description", meta.description()));
        tags.append(og("og:url", meta.url()));
        tags.append(og("og:site_name", meta.siteName()));
        // A null or blank image leaves out og:image entirely rather than emitting an empty one.
        if (meta.image() != null && !meta.image().isBlank()) {
            tags.append(og("og:image", meta.image()));
        }
        tags.append("<meta name=\"twitter:card\" content=\"summary_large_image\">");

        // New tags go before every "</head>". If the shell has none, the old tags are still
        // removed and no new ones are added.
        return out.replace("</head>", tags + "</head>");
    }

    private static String og(String property, String value) {
        return "<meta property=\"" + property + "\" content=\"" + esc(value) + "\">";
    }

    /** HTML-escape a value placed in a double-quoted attribute. */
    private static String esc(String value) {
        // A null value is written as an empty attribute.
        return HtmlUtils.htmlEscape(value == null ? "" : value, StandardCharsets.UTF_8.name())
                .replace("'", "&#39;");
    }

    private static String firstNonBlank(String a, String b) {
        // Falls back to b even when b is itself null or blank.
        return (a != null && !a.isBlank()) ? a : b;
    }
}
