package com.eldanix.sendlink.envelope;

import com.eldanix.guesttemplates.GuestTemplateCatalog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The sign → recipient loop: the sign page offers a signing recipient the catalog
 * template matching the file they just signed, or the register page when none matches.
 *
 * The template is found by normalising the file NAME and looking it up among the
 * catalog's file templates.
 *
 * Read-only and degrading: a guest-templates outage leaves the index empty instead of
 * failing the signing page.
 */
public final class SignRecipientLoop {

    /** The {@code from} marker appended to the CTA URLs. */
    public static final String FROM = "sign-recipient";

    private final Supplier<List<GuestTemplateCatalog.Template>> templates;

    /** Built lazily once, then reused. */
    private volatile Map<String, String> byName;

    public SignRecipientLoop(Supplier<List<GuestTemplateCatalog.Template>> templates) {
        this.templates = templates;
    }

    /** The `/t/` slug of the template matching the signed file, if any. */
    public Optional<String> slugFor(String fileName) {
        String key = normalize(fileName);
        // A null, blank or fully stripped name such as "(1).pdf" is never looked up.
        if (key.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(index().get(key));
    }

    /**
     * Where the sign page's CTA points: the matching template, or the register page
     * when there is no match.
     */
    public String url(String appBase, String fileName) {
        return urlFor(appBase, slugFor(fileName).orElse(null));
    }

    public static String urlFor(String appBase, String slug) {
        // A base ending in "//" still yields one slash before the path; a null base gives a
        // relative URL.
        String base = appBase == null ? "" : appBase.replaceAll("/+$", "");
        if (slug == null || slug.isBlank()) {
            return base + "/register?from=" + FROM;
        }
        return base + "/t/" + URLEncoder.encode(slug, StandardCharsets.UTF_8) + "?from=" + FROM;
    }

    /** Whether the signed file matches a catalog template. */
    public boolean fromCatalog(String fileName) {
        return slugFor(fileName).isPresent();
    }

    private Map<String, String> index() {
        Map<String, String> m = byName;
        if (m != null) {
            return m;
        }
        // Whatever is built, even an empty or partial map after an exception, is cached for the
        // instance's lifetime; two threads racing here may both build, and the last write wins.
        Map<String, String> out = new HashMap<>();
        try {
            for (GuestTemplateCatalog.Template t : templates.get()) {
                if (t == null || !t.isFile() || t.slug().contains("-calc-")) {
                    continue;
                }
                // On duplicate normalized names the first template in supplier order keeps the
                // key.
                out.putIfAbsent(normalize(t.fileName()), t.slug());
            }
        } catch (RuntimeException ignored) {
            // An empty index is a working state: the CTA falls back to the register page.
        }
        byName = out;
        return out;
    }

    /**
     * Lower-cases a file name and strips "signed", "(n)" and "copy" suffixes from its
     * base, keeping the extension.
     */
    static String normalize(String fileName) {
        if (fileName == null) {
            return "";
        }
        String v = fileName.trim().toLowerCase(Locale.ROOT);
        // dot > 0 keeps a leading dot in the base, so ".env" has no extension.
        int dot = v.lastIndexOf('.');
        String ext = dot > 0 ? v.substring(dot) : "";
        String base = dot > 0 ? v.substring(0, dot) : v;
        // Order matters: "lease (2) - signed" loses "- signed" then "(2)" to give "lease", while
        // "lease - signed (2)" only loses "(2)".
        base = base
                .replaceAll("\\s*[—–-]\\s*(signed|подписан|firmado)$", "")
                .replaceAll("\\s*\\(\\d+\\)$", "")
                .replaceAll("\\s*-\\s*(copy|копия)$", "")
                .replaceAll("\\s+", " ")
                .trim();
        return base.isEmpty() ? "" : base + ext;
    }
}
