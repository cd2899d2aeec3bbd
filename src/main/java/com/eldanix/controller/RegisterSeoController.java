/*
 * Serves the bundled single-page app's index page at /register with a canonical link pointing at
 * the configured public origin plus /register. The canonical URL is built once in the constructor,
 * which validates the configured value, so a malformed setting stops bean creation instead of
 * failing per request. Each request reads index.html from the classpath, removes any canonical
 * link tags, inserts its own before the closing head tag, and writes the page as UTF-8 with
 * Cache-Control no-cache.
 */
package com.eldanix.controller;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Serves the public SPA register route with a canonical URL pointing at the
 * configured public origin. This keeps the app route directly shareable while
 * signalling a single preferred URL to crawlers.
 *
 * <p>Registered only for the {@code server} profile.
 */
@Controller
@Profile("server")
public class RegisterSeoController {

    /**
     * Looked up from the classpath on every request; when absent the route answers 404.
     */
    private static final ClassPathResource INDEX_HTML = new ClassPathResource("static/index.html");

    /**
     * Full canonical URL, fixed for the bean's lifetime.
     */
    private final String canonical;

    /**
     * When the property is unset the built-in default origin is used, and it passes through the
     * same normalisation.
     */
    public RegisterSeoController(@Value("${layers.guest-templates.public-base-url:https://app.meetings.example}") String site) {
        this.canonical = normalizeSite(site) + "/register";
    }

    @GetMapping(value = { "/register", "/register/" }, produces = MediaType.TEXT_HTML_VALUE)
    public void register(HttpServletResponse response) throws IOException {
        if (!INDEX_HTML.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String html;
        try (InputStream in = INDEX_HTML.getInputStream()) {
            // The whole page is read into memory so the head can be edited as a string.
            html = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        // Drop any existing canonical link before inserting ours.
        html = html.replaceAll("<link\\b(?=[^>]*\\brel=\"canonical\")[^>]*>", "");
        // Inserts the tag before every occurrence of the closing head tag; if the page has none,
        // no canonical link is added.
        html = html.replace(
                "</head>",
                "<link rel=\"canonical\" href=\"" + canonical + "\"></head>");

        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.TEXT_HTML_VALUE);
        response.setHeader("Cache-Control", "no-cache");
        response.getWriter().write(html);
    }

    /**
     * Package-private so the normalisation can be called without a running context.
     */
    static String normalizeSite(String value) {
        String normalized = value == null ? "" : value.trim().replaceAll("/+$", "");
        // A null or blank setting falls back to the same default origin as the property default.
        if (normalized.isEmpty()) {
            return "https://app.meetings.example";
        }
        if (!normalized.matches("https?://[^/?#]+")) {
            throw new IllegalArgumentException("Register public base URL must be an absolute origin");
        }
        return normalized;
    }
}
