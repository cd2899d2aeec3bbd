/*
 * Turns a request URI and forwarded headers into preview metadata, then into a small HTML page.
 * resolve strips the query and fragment, builds the absolute URL, and tries the call-link preview
 * first. When that yields nothing, it looks the path up as an item. publicItem maps one or two
 * path segments to a public item, and storedSeo reads the item's seo object. Each card field takes
 * the first non-blank of the stored value, the computed default and the app-wide fallback.
 * renderHtml passes every value through esc before it enters the markup.
 */
package com.eldanix.service.unfurl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.service.PageService;
import com.eldanix.service.WorkspaceItemService;
import com.eldanix.service.WorkspaceService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

/**
 * Link-preview metadata for a public URL of the web app, for crawlers and messengers.
 *
 * <p>Call links ({@code /i/*}, {@code /c/*}) go to {@link CallLinkPreview}. Public item URLs
 * ({@code /{item}} or {@code /{workspace}/{item}}, UUIDs or aliases) use the item's stored SEO
 * block with defaults from {@link SeoDefaults}. Anything else, including items that are not
 * public, gets the generic app card, which is never indexed.
 */
@Service
@RequiredArgsConstructor
public class UnfurlService {

    /** What a preview card shows. {@code index} tells crawlers whether the page may be indexed. */
    public record UnfurlMeta(String url, String title, String description, String image,
                             String siteName, boolean index) {}

    private final CallLinkPreview callLinkPreview;
    private final PublicIdResolver publicIdResolver;
    private final WorkspaceItemService workspaceItemService;
    private final WorkspaceService workspaceService;
    private final PageService pageService;
    private final HierarchyRepository hierarchyRepository;
    private final SeoDefaults seoDefaults;
    private final ExternalConfig externalConfig;
    private final ObjectMapper objectMapper;

    @Transactional(readOnly = true)
    public UnfurlMeta resolve(String uri, String forwardedProto, String forwardedHost) {
        // A blank URI becomes "/"; "/abc?x=1#y" becomes "/abc".
        String path = stripQuery(uri == null || uri.isBlank() ? "/" : uri.trim());
        String baseUrl = baseUrl(forwardedProto, forwardedHost);
        // A path without a leading slash gets one: "abc" yields base + "/abc".
        String url = baseUrl + (path.startsWith("/") ? path : "/" + path);

        if (CallLinkPreview.isCallPath(path)) {
            // A call path whose preview comes back empty falls through to item resolution rather
            // than the generic card.
            UnfurlMeta call = callLinkPreview.resolve(path, baseUrl).orElse(null);
            if (call != null) return call;
        }

        WorkspaceItem item = publicItem(path);
        if (item == null) {
            // The generic card is never indexable, whatever the path.
            return new UnfurlMeta(url, seoDefaults.appName(), seoDefaults.openInApp(),
                    seoDefaults.defaultImage(null, baseUrl), siteName(null), false);
        }
        if (item instanceof Page) {
            try {
                // The page is reloaded through the page service; on any failure the item already
                // found is kept.
                item = pageService.findPageWithPayloadOrThrow(item.getId());
            } catch (Exception ignored) {
                // The plain item still gives a title.
            }
        }

        JsonNode seo = storedSeo(item.getId());
        String title = firstNonBlank(text(seo, "title"), seoDefaults.defaultTitle(item), seoDefaults.appName());
        String description = firstNonBlank(text(seo, "description"),
                seoDefaults.defaultDescription(item), seoDefaults.openInApp());
        String image = firstNonBlank(text(seo, "image"), seoDefaults.defaultImage(item, baseUrl));
        // The snake-case key is tried before the camel-case one. Without either, siteName(null)
        // falls back to the configured domain, then to the app name.
        String site = firstNonBlank(text(seo, "site_name"), text(seo, "siteName"), siteName(null));
        // Indexing is opt-in: a missing seo block or missing index flag gives false.
        boolean index = seo != null && seo.path("index").asBoolean(false);
        return new UnfurlMeta(url, title, description, image, site, index);
    }

    /** A minimal HTML document carrying the card's title, Open Graph and Twitter tags. */
    public String renderHtml(UnfurlMeta meta) {
        StringBuilder html = new StringBuilder(1024);
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        html.append("<title>").append(esc(meta.title())).append("</title>");
        // The robots tag follows the same flag that resolve set.
        html.append("<meta name=\"robots\" content=\"")
                .append(meta.index() ? "index, follow" : "noindex, nofollow").append("\">");
        html.append("<meta name=\"description\" content=\"").append(esc(meta.description())).append("\">");
        html.append("<link rel=\"canonical\" href=\"").append(esc(meta.url())).append("\">");
        html.append(og("og:type", "website"));
        html.append(og("og:title", meta.title()));
        html.append(og("og:description", meta.description()));
        html.append(og("og:url", meta.url()));
        html.append(og("og:site_name", meta.siteName()));
        // An image selects the large-image Twitter card; without one the plain summary card is
        // used.
        if (meta.image() != null && !meta.image().isBlank()) {
            html.append(og("og:image", meta.image()));
            html.append("<meta name=\"twitter:card\" content=\"summary_large_image\">");
            html.append("<meta name=\"twitter:image\" content=\"").append(esc(meta.image())).append("\">");
        } else {
            html.append("<meta name=\"twitter:card\" content=\"summary\">");
        }
        html.append("<meta name=\"twitter:title\" content=\"").append(esc(meta.title())).append("\">");
        html.append("<meta name=\"twitter:description\" content=\"").append(esc(meta.description())).append("\">");
        html.append("</head><body><h1>").append(esc(meta.title())).append("</h1><p>")
                .append(esc(meta.description())).append("</p><a href=\"").append(esc(meta.url())).append("\">")
                .append(esc(meta.url())).append("</a></body></html>");
        return html.toString();
    }

    /** The public, not deleted item (or workspace) the path names, or null. */
    private WorkspaceItem publicItem(String path) {
        // Empty pieces from leading, trailing or doubled slashes are dropped, so "/ws//item/"
        // gives two segments.
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isBlank()) segments.add(s);
        }
        UUID itemId = null;
        try {
            if (segments.size() == 1) {
                // A single segment is tried as a workspace first, then as a page item. A workspace
                // id becomes the item id and is found through the workspace fallback below.
                itemId = publicIdResolver.resolveWorkspaceId(segments.get(0));
                if (itemId == null) itemId = publicIdResolver.resolveItemId(segments.get(0), ParentType.PAGE);
            } else if (segments.size() == 2 && publicIdResolver.resolveWorkspaceId(segments.get(0)) != null) {
                itemId = publicIdResolver.resolveItemId(segments.get(1), ParentType.PAGE);
            }
            if (itemId == null) return null;
            WorkspaceItem item = workspaceItemService.findWorkspaceItemById(itemId);
            if (item == null) item = workspaceService.findWorkspaceById(itemId).orElse(null);
            // Only an item that is public and not deleted passes; anything else gives the generic
            // card.
            return item != null && item.isPublic() && !item.isDeleted() ? item : null;
        } catch (RuntimeException e) {
            // An unreadable token or item gives the generic card.
            return null;
        }
    }

    private JsonNode storedSeo(UUID itemId) {
        HierarchyEntity he = hierarchyRepository.findById(itemId).orElse(null);
        if (he == null || he.getAdditionalData() == null || he.getAdditionalData().isBlank()) return null;
        try {
            // path yields a missing node when there is no seo member, and isObject rejects it as
            // well as a non-object seo value.
            JsonNode seo = objectMapper.readTree(he.getAdditionalData()).path("seo");
            return seo.isObject() ? seo : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String baseUrl(String forwardedProto, String forwardedHost) {
        String proto = firstValue(forwardedProto);
        String host = firstValue(forwardedHost);
        // Configured hosts are used only when no forwarded host arrived, the app domain before the
        // plain domain.
        if (host == null && externalConfig != null) {
            host = firstNonBlank(externalConfig.getLayersAppDomain(), externalConfig.getLayersDomain());
        }
        if (host == null) host = "localhost";
        // The scheme is lower-cased and defaults to https; trailing slashes are stripped from the
        // host.
        return (proto == null ? "https" : proto.toLowerCase()) + "://" + host.replaceAll("/+$", "");
    }

    private String siteName(String stored) {
        return firstNonBlank(stored, externalConfig == null ? null : externalConfig.getLayersDomain(),
                seoDefaults.appName());
    }

    /** First entry of a possibly comma-separated forwarded header, or null. */
    private static String firstValue(String header) {
        if (header == null) return null;
        // "https, http" gives "https"; a header that is blank before its first comma gives null.
        String v = header.split(",", 2)[0].trim();
        return v.isEmpty() ? null : v;
    }

    private static String text(JsonNode node, String field) {
        if (node == null) return null;
        JsonNode v = node.get(field);
        // Objects and arrays are ignored; numbers and booleans are returned as their text.
        return v == null || v.isNull() || !v.isValueNode() ? null : v.asText(null);
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            // Returns the first non-blank value trimmed, or null when every value is null or
            // blank.
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    private static String stripQuery(String path) {
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        // Cuts at whichever of ? or # comes first: "/a#x?y" gives "/a".
        int cut = q < 0 ? h : h < 0 ? q : Math.min(q, h);
        return cut < 0 ? path : path.substring(0, cut);
    }

    private static String og(String property, String value) {
        return "<meta property=\"" + property + "\" content=\"" + esc(value) + "\">";
    }

    private static String esc(String value) {
        // Null is rendered as empty text, so a missing title or description yields an empty
        // attribute rather than the word "null".
        return HtmlUtils.htmlEscape(value == null ? "" : value, StandardCharsets.UTF_8.name())
                .replace("'", "&#39;");
    }
}
