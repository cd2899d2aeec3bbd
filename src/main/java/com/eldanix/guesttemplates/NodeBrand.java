package com.eldanix.guesttemplates;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Per-node brand substitution for public guest-template surfaces (credit lines and the generic
 * not-found page).
 *
 * <p>On the canonical SaaS ({@link ExternalConfig#isSaas()}) the canonical brand is kept; on other
 * nodes the name and host come from the admin {@code appName}, the configured frontend app name and
 * the frontend app URL. Returned credit lines are pre-sanitized for their sink, so callers must NOT
 * escape again.
 */
@Component
public class NodeBrand {

    /** Canonical SaaS brand name. */
    static final String SAAS_NAME = "Foliant";

    static final String SAAS_HOST = "foliant.example";

    private final ObjectProvider<ExternalConfig> config;

    private final ObjectProvider<FrontendEnvConfigService> envConfig;

    public NodeBrand(ObjectProvider<ExternalConfig> config, ObjectProvider<FrontendEnvConfigService> envConfig) {
        this.config = config;
        this.envConfig = envConfig;
    }

    /** {@code true} on the canonical SaaS deployment, or when no config is available. */
    public boolean saas() {
        ExternalConfig c = config.getIfAvailable();
        // A missing ExternalConfig counts as SaaS, so every brand method falls back to the
        // canonical name and host rather than an empty brand.
        return c == null || c.isSaas();
    }

    /**
     * Brand name. Precedence off the SaaS: admin-set {@code appName} (admin config) > configured
     * frontend app name > the frontend app URL host > canonical name.
     */
    public String name() {
        if (saas()) {
            return SAAS_NAME;
        }
        FrontendEnvConfigService env = envConfig.getIfAvailable();
        if (env != null) {
            try {
                Object configured = env.getAdminConfig().get("appName");
                // Only a non-blank String counts; another value type or a whitespace-only name
                // falls through to the static config.
                if (configured instanceof String v && !v.isBlank()) {
                    return v.trim();
                }
            } catch (RuntimeException ignored) {
                // Admin config unavailable → fall through to static config/host fallback.
            }
        }
        ExternalConfig c = config.getIfAvailable();
        String configured = c == null ? null : c.getFrontendAppName();
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        String host = host();
        // With no usable host the canonical name is the last resort, so name() never returns null.
        return host == null ? SAAS_NAME : host;
    }

    /** Normalized absolute frontend app URL, no trailing slash, or null when unset. */
    public String appUrl() {
        ExternalConfig c = config.getIfAvailable();
        String url = c == null ? null : c.getResolvedFrontendAppUrl();
        // A run of trailing slashes is stripped as a whole, so a URL ending in "//" loses both and
        // callers can append "/" or a path once.
        return (url == null || url.isBlank()) ? null : url.trim().replaceAll("/+$", "");
    }

    /** The canonical host on the SaaS, else the lower-cased host of {@link #appUrl()}, or null. */
    public String host() {
        if (saas()) {
            return SAAS_HOST;
        }
        String url = appUrl();
        if (url == null) {
            return null;
        }
        try {
            // getHost() is null for a relative or host-less URL, and URI.create throws
            // IllegalArgumentException on malformed syntax; both cases yield null.
            String h = URI.create(url).getHost();
            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            return (h == null || h.isBlank()) ? null : h.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * "Made with {brand} · {host}" credit line (Russian unless another language is given). Returns
     * {@code null} on the canonical SaaS.
     */
    public String madeWithLine(String lang) {
        if (saas()) {
            return null;
        }
        String name = plain(name());
        String host = host();
        // Null, blank or "ru" gives the Russian head; any other value gives the English one.
        boolean en = lang == null || lang.isBlank() || "ru".equals(lang);
        String head = en ? "Сделано в " : "Made with ";
        // The host is appended only when it differs from the name ignoring case, so a brand that
        // fell back to the host isn't printed twice.
        return host != null && !host.equalsIgnoreCase(name) ? head + name + " · " + host : head + name;
    }

    /**
     * ASCII-only credit line for PDFs: "Made with {brand} - {host}". Returns {@code null} on the
     * canonical SaaS.
     */
    public String madeWithPdfLine() {
        if (saas()) {
            return null;
        }
        String name = ascii(plain(name()));
        String host = host();
        // ascii() can empty a name written wholly in a non-Latin script; then the host, or the
        // canonical name, stands in.
        if (name.isBlank()) {
            name = host == null ? SAAS_NAME : host;
        }
        return host != null && !host.equalsIgnoreCase(name) ? "Made with " + name + " - " + host : "Made with " + name;
    }

    /**
     * Self-contained "not found" HTML page linking back to the node's home. Russian unless
     * {@code lang} is "en"; the brand is escaped here, the fragments are static.
     */
    public String notFoundHtml(String lang) {
        // Only the exact, case-sensitive "en" switches to English; null, "EN" or any other tag
        // renders Russian.
        boolean ru = !"en".equals(lang);
        String name = esc(name());
        // Without a frontend URL the link targets the site root; otherwise it is the escaped URL
        // from appUrl() plus "/".
        String home = appUrl() == null ? "/" : esc(appUrl() + "/");
        String title = ru ? "Страница не найдена" : "Page not found";
        String text = ru ? "Такого шаблона или страницы нет: ссылка устарела или в ней опечатка."
                : "This template or page doesn’t exist: the link is outdated or mistyped.";
        String back = ru ? "На главную " + name : "Go to " + name;
        return "<!doctype html><html lang=\"" + (ru ? "ru" : "en") + "\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,"
                + " initial-scale=1\"><meta name=\"robots\" content=\"noindex\"><title>" + title
                + " · " + name + "</title><style>body{margin:0;font:16px/1.5 system-ui,-apple-system,"
                + "Segoe UI,Roboto,sans-serif;color:#1f2328;background:#fff;display:flex;"
                + "min-height:100vh;align-items:center;justify-content:center}main{max-width:420px;"
                + "padding:24px 16px;text-align:center}b{display:block;font-size:14px;color:#6b7280;"
                + "margin-bottom:24px}h1{font-size:22px;margin:0 0 8px}a{display:inline-block;"
                + "margin-top:20px;padding:8px 16px;border-radius:8px;background:#1f2328;color:#fff;"
                + "text-decoration:none}@media(prefers-color-scheme:dark){body{background:#16181d;"
                + "color:#e6e6e6}a{background:#e6e6e6;color:#16181d}}</style></head><body><main>"
                + "<b>" + name + "</b><h1>" + title + "</h1><p>" + text + "</p>"
                + "<a href=\"" + home + "\">" + back + "</a></main></body></html>";
    }

    /** Collapse to one line, strip markup-significant characters. */
    static String plain(String v) {
        // Each run of the listed characters becomes one space, then whitespace runs collapse: "A
        // &amp; B\n" becomes "A amp; B".
        return v == null ? "" : v.replaceAll("[&<>\"'\\r\\n\\t]+", " ").trim().replaceAll("\\s{2,}", " ");
    }

    /** Keep only printable ASCII. */
    static String ascii(String v) {
        StringBuilder out = new StringBuilder();
        for (char ch : v.toCharArray()) {
            // Keeps 0x20 through 0x7E only, so "Café" becomes "Caf" and tabs or newlines are
            // dropped.
            if (ch >= 0x20 && ch < 0x7f) {
                out.append(ch);
            }
        }
        return out.toString().trim();
    }

    private static String esc(String v) {
        return HtmlUtils.htmlEscape(v == null ? "" : v, StandardCharsets.UTF_8.name());
    }
}
