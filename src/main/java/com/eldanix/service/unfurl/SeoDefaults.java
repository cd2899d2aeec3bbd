package com.eldanix.service.unfurl;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.Page;
import com.eldanix.model.WorkspaceItem;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Default link-preview (SEO / Open Graph) texts for an item when the user set none: the page
 * title or item name, the page text or item description, the page cover, and app-level
 * fallbacks.
 */
@Component
@RequiredArgsConstructor
public class SeoDefaults {

    /** Descriptions taken from page text or an item's description are cut to this many characters. */
    private static final int DEFAULT_DESC_LEN = 160;

    private final ExternalConfig externalConfig;

    /** The product name shown as the site brand. */
    public String appName() {
        String n = externalConfig == null ? null : nonBlank(externalConfig.getFrontendAppName());
        return n == null ? "Layers" : n;
    }

    /** Generic description used when nothing better is known. */
    public String openInApp() {
        return "Открыть в " + appName();
    }

    /** The page title or item name, or null. */
    public String defaultTitle(WorkspaceItem item) {
        if (item == null) return null;
        String title = item instanceof Page p ? nonBlank(p.getTitle()) : null;
        return title != null ? title : nonBlank(item.getName());
    }

    /** Page text (draft first), else the item's description, else "Открыть «title» в app"; null without an item. */
    public String defaultDescription(WorkspaceItem item) {
        if (item == null) return null;
        String raw = null;
        if (item instanceof Page p) {
            raw = nonBlank(p.getDraftPlain());
            if (raw == null) raw = nonBlank(p.getPlainText());
        }
        if (raw == null) {
            try {
                // Not every item type has a description.
                Object v = item.getClass().getMethod("getDescription").invoke(item);
                if (v instanceof String s) raw = nonBlank(s);
            } catch (Exception ignore) { }
        }
        if (raw != null) {
            String text = raw.replaceAll("\\s+", " ").trim();
            return text.length() <= DEFAULT_DESC_LEN ? text : text.substring(0, DEFAULT_DESC_LEN).trim() + "…";
        }
        String title = defaultTitle(item);
        return title == null ? null : "Открыть «" + title + "» в " + appName();
    }

    /** The page cover (made absolute against baseUrl), else the site banner; null when neither is known. */
    public String defaultImage(WorkspaceItem item, String baseUrl) {
        String base = nonBlank(baseUrl);
        if (base != null) base = base.replaceAll("/+$", "");
        if (item instanceof Page p) {
            String cover = nonBlank(p.getCoverPictureUrl());
            if (cover != null) {
                if (cover.startsWith("/") && !cover.startsWith("//") && base != null) return base + cover;
                return cover;
            }
        }
        return base == null ? null : base + "/og-banner.png";
    }

    private static String nonBlank(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
