package com.eldanix.guesttemplates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * The guest template catalog: the bundled templates, each a file and/or a markdown page, loaded
 * once at construction from {@code antenna-templates/manifest.json} on the classpath.
 *
 * <p>Missing or oversized entries are skipped with a warning; an unreadable manifest leaves the
 * catalog empty.
 */
@Component
public class GuestTemplateCatalog {

    private static final Logger log = LoggerFactory.getLogger(GuestTemplateCatalog.class);

    static final String BASE = "antenna-templates/";

    /**
     * Slugs are 2 to 96 characters: a lowercase letter or digit, then 1 to 95 of lowercase
     * letters, digits or hyphens. "a" fails and "ab" passes. Uppercase never matches, so lookups
     * lowercase their input first.
     */
    static final Pattern SLUG = Pattern.compile("^[a-z0-9][a-z0-9-]{1,95}$");

    static final Set<String> EXTENSIONS = Set.of("docx", "xlsx", "xlsm", "pptx");

    /**
     * 256 KiB (256 × 1024). A page over this is dropped, but the entry can still load if it has a
     * file.
     */
    static final int MAX_MARKDOWN_BYTES = 262144;

    /** One template offering. Immutable; {@code bytes} null means page-only. */
    public record Template(
            String slug,
            // "docx" | "xlsx" | "xlsm" | "pptx" | "page"
            String ext,
            String title,
            String lang,
            String antenna,
            String from,
            // the page's raw markdown; null when there is no page
            String markdown,
            // file bytes; null => page-only
            byte[] bytes,
            String sha256,
            // The file's fillable markers (manifest `fillFields`): field name -> marker strings.
            // Empty when the manifest lists none.
            Map<String, List<String>> fillFields,
            // The specialist of the template (manifest `specialist`); null unless it is one of
            // the known ones.
            String specialist) {

        public Template {
            // A null map becomes empty, so callers never null-check fillFields.
            fillFields = fillFields == null ? Map.of() : fillFields;
            // Any specialist outside this fixed set is stored as null, whatever the manifest says.
            specialist = specialist != null
                    && java.util.Set.of("notary", "bookkeeper", "real_estate", "insurance")
                    .contains(specialist)
                    ? specialist : null;
        }

        /** Constructor for callers that carry no fill-field data. */
        public Template(String slug, String ext, String title, String lang, String antenna,
                        String from, String markdown, byte[] bytes, String sha256) {
            this(slug, ext, title, lang, antenna, from, markdown, bytes, sha256, Map.of());
        }

        /** Constructor carrying markers but no specialist. */
        public Template(String slug, String ext, String title, String lang, String antenna,
                        String from, String markdown, byte[] bytes, String sha256,
                        Map<String, List<String>> fillFields) {
            this(slug, ext, title, lang, antenna, from, markdown, bytes, sha256, fillFields, null);
        }

        /** The page's first body paragraph, stripped of markdown, linked text, and
         *  images; the title when there is none. */
        public String description() {
            if (markdown == null || markdown.isBlank()) return title;
            // Images are stripped before links, because an image's "[caption](url)" would
            // otherwise be turned into its caption. Example: "![logo](a.png) See [guide](x)" gives
            // "See guide". A line that is only an image becomes blank and is skipped by the second
            // blank filter.
            return markdown.lines()
                    .map(String::trim)
                    .filter(l -> !l.isBlank())
                    .filter(l -> !l.startsWith("#"))                       // headings
                    .filter(l -> !l.startsWith("|"))                       // tables
                    .filter(l -> !l.matches("^[-_: |]+$"))                 // table rules
                    .map(l -> l.replaceAll("!\\[[^]]*]\\([^)]*\\)", "")    // images, with caption
                    .replaceAll("\\[([^]]+)]\\([^)]*\\)", "$1")           // links -> label
                    .replaceAll("[*_`>#]", "")                             // emphasis/quotes
                    .replaceAll("\\s+", " ")
                    .trim())
                    .filter(l -> !l.isBlank())
                    .findFirst()
                    .orElse(title);
        }

        /**
         * The file name for a copy: the title with characters unsafe in file names replaced by
         * spaces, always followed by the extension.
         */
        public String fileName() {
            // Example: title "Q1/Q2: Budget" with ext "xlsx" gives "Q1 Q2 Budget.xlsx".
            String clean = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                    .replaceAll("\\s+", " ").trim();
            return clean + "." + ext;
        }

        /** MIME type of the file bytes. */
        public String mediaType() {
            // A page-only template has ext "page" and falls to the default.
            return switch (ext) {
                case "docx" ->
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                case "xlsx" ->
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
                case "pptx" ->
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                default -> "application/octet-stream";
            };
        }

        /**
         * Empty bytes count as no file, matching load, which turns an empty file into null.
         */
        public boolean isFile() {
            return bytes != null && bytes.length > 0;
        }

        public boolean hasPage() {
            return markdown != null && !markdown.isBlank();
        }

        /** Product templates stay out of the public lists. */
        public boolean listed() {
            // A null or empty antenna counts as listed.
            return antenna == null || !antenna.startsWith("product/");
        }

        /** Whether the template's antenna is a teacher-facing or reviewer one. */
        public boolean classroom() {
            String a = antenna == null ? "" : antenna;
            return a.startsWith("teachers/") || a.startsWith("reviewer") || a.endsWith("-reviewer");
        }
    }

    /** slug → template, in manifest order. */
    private final Map<String, Template> bySlug;

    /** slug → persona sidecar. */
    private final Map<String, GuestTemplatePersona> personas;

    /** alias → current slug (renamed templates keep their old slug findable). */
    private final Map<String, String> aliases;

    private final String license;
    private final String attribution;

    /**
     * The owner's file-linked templates, used by {@link #findForGuest}. Optional and resolved
     * lazily.
     */
    private volatile ObjectProvider<OwnerFileTemplates> ownerFiles;

    @Autowired
    public GuestTemplateCatalog(ObjectMapper objectMapper) {
        this(objectMapper, BASE + "manifest.json");
    }

    /** Loads from the given manifest path. */
    GuestTemplateCatalog(ObjectMapper objectMapper, String manifestPath) {
        // Insertion order is kept so listed() and all() follow manifest order.
        Map<String, Template> loaded = new LinkedHashMap<>();
        Map<String, GuestTemplatePersona> loadedPersonas = new LinkedHashMap<>();
        Map<String, String> loadedAliases = new LinkedHashMap<>();
        String lic = "";
        String attr = "";

        ClassPathResource manifestResource = new ClassPathResource(manifestPath);
        // A missing manifest leaves the catalog empty with no warning; only a read or parse
        // failure is logged.
        if (manifestResource.exists()) {
            try (InputStream in = manifestResource.getInputStream()) {
                JsonNode root = objectMapper.readTree(in);
                lic = root.path("license").asText("");
                attr = root.path("attribution").asText("");
                for (JsonNode node : root.path("templates")) {
                    Template template = load(node);
                    if (template == null) continue;
                    // The skipped duplicate brings no persona and no aliases, because both are
                    // loaded after this check.
                    if (loaded.containsKey(template.slug())) {
                        // The first entry with a slug holds.
                        continue;
                    }
                    loaded.put(template.slug(), template);
                    loadPersona(objectMapper, template.slug())
                            .ifPresent(p -> loadedPersonas.put(template.slug(), p));
                    for (JsonNode alias : node.path("aliases")) {
                        String a = alias.asText("");
                        // An alias must itself be a valid slug, and the first template to claim it
                        // keeps it.
                        if (SLUG.matcher(a).matches() && !loadedAliases.containsKey(a)) {
                            loadedAliases.put(a, template.slug());
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("guest templates: manifest {} unreadable: {}", manifestPath, e.toString());
            }
        }
        // An alias must never shadow a live slug.
        loadedAliases.keySet().removeAll(loaded.keySet());

        this.bySlug = Collections.unmodifiableMap(loaded);
        this.personas = Collections.unmodifiableMap(loadedPersonas);
        this.aliases = Collections.unmodifiableMap(loadedAliases);
        this.license = lic;
        this.attribution = attr;
        log.info("guest templates: {} in catalog, {} with persona", loaded.size(), loadedPersonas.size());
    }

    /** One manifest entry, or null (with a warning) when it is invalid or its files are missing/oversized. */
    private Template load(JsonNode node) {
        String slug = node.path("slug").asText("");
        // "docx"|"xlsx"|"xlsm"|"pptx" = ships in that format;
        // "" = page-only (markdown IS the content).
        String ext = node.path("ext").asText("").toLowerCase(Locale.ROOT);
        String title = node.path("title").asText("").trim();
        if (!SLUG.matcher(slug).matches() || title.isEmpty()) {
            log.warn("guest templates: skipped entry with slug '{}'", slug);
            return null;
        }

        String lang = node.path("lang").asText("en");
        String antenna = node.path("antenna").asText("");
        String from = node.path("from").asText("");

        String markdown = null;
        // The page is read only when the manifest sets "page": true. A missing or oversized page
        // leaves markdown null rather than rejecting the entry.
        if (node.path("page").asBoolean(false)) {
            byte[] md = read(BASE + slug + ".md");
            if (md == null || md.length > MAX_MARKDOWN_BYTES) {
                log.warn("guest templates: page of '{}' is missing or too large", slug);
            } else {
                markdown = new String(md, java.nio.charset.StandardCharsets.UTF_8);
            }
        }

        byte[] bytes = null;
        if (!ext.isEmpty()) {
            // An unknown ext rejects the whole entry, even one with a page. A missing file only
            // falls back to page-only.
            if (!EXTENSIONS.contains(ext)) {
                log.warn("guest templates: '{}' has unsupported ext '{}'", slug, ext);
                return null;
            }
            bytes = read(BASE + slug + "." + ext);
            // A zero-byte file is treated as missing.
            if (bytes == null || bytes.length == 0) {
                log.warn("guest templates: file for '{}' is missing", slug);
                bytes = null;
            }
        }

        // Drops an entry that ends up with neither a file nor a page.
        if (bytes == null && markdown == null) {
            return null;
        }
        final Map<String, List<String>> fillFields = new LinkedHashMap<>();
        node.path("fillFields").fields().forEachRemaining(e -> {
            // Field names start with a letter and have at most 64 characters; other keys are
            // ignored.
            if (!e.getKey().matches("[A-Za-z][A-Za-z0-9_]{0,63}")) return;
            List<String> opts = new java.util.ArrayList<>();
            JsonNode v = e.getValue();
            if (v.isTextual()) {
                opts.add(v.asText());
            } else if (v.isArray()) {
                v.forEach(o -> {
                    if (o.isTextual()) opts.add(o.asText());
                });
            }
            // Blank markers and markers over 160 characters are dropped. A field with none left is
            // omitted.
            opts.removeIf(o -> o.isBlank() || o.length() > 160);
            if (!opts.isEmpty()) fillFields.put(e.getKey(), List.copyOf(opts));
        });
        // ext becomes "page" whenever no bytes loaded, even if the manifest named a file format.
        // sha256 is set only for files. A missing specialist is passed as null and filtered by the
        // record constructor.
        return new Template(slug, bytes != null ? ext : "page", title, lang, antenna, from,
                markdown, bytes, bytes != null ? sha256(bytes) : null, Map.copyOf(fillFields),
                node.path("specialist").asText(null));
    }

    /** The persona sidecar for a slug, or empty when absent/invalid. */
    private static java.util.Optional<GuestTemplatePersona> loadPersona(
            ObjectMapper objectMapper, String slug) {
        byte[] bytes = read(BASE + slug + ".persona.json");
        // No sidecar gives an empty result silently; only a sidecar that fails parsing or
        // validation is logged.
        if (bytes == null) {
            return java.util.Optional.empty();
        }
        try {
            java.util.Optional<GuestTemplatePersona> parsed = GuestTemplatePersona.parse(objectMapper.readTree(bytes));
            if (parsed.isEmpty()) {
                log.warn("guest templates: persona of '{}' failed validation", slug);
            }
            return parsed;
        } catch (IOException e) {
            log.warn("guest templates: persona of '{}' unreadable: {}", slug, e.toString());
            return java.util.Optional.empty();
        }
    }

    /** Classpath read, or null when the resource doesn't exist or can't be read. */
    private static byte[] read(String path) {
        ClassPathResource resource = new ClassPathResource(path);
        // A resource that doesn't exist returns null without a log line; callers decide whether to
        // warn.
        if (!resource.exists()) return null;
        try (InputStream in = resource.getInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            log.warn("guest templates: {} unreadable: {}", path, e.toString());
            return null;
        }
    }

    /** Slug lookup (case-insensitive; an aliased old slug still resolves); empty when absent. */
    public java.util.Optional<Template> find(String slug) {
        if (slug == null) return java.util.Optional.empty();
        // Lowercased before the pattern check, so "My-Template" resolves to "my-template".
        String key = slug.toLowerCase(Locale.ROOT);
        if (!SLUG.matcher(key).matches()) return java.util.Optional.empty();
        var direct = bySlug.get(key);
        if (direct != null) return java.util.Optional.of(direct);
        String aliased = aliases.get(key);
        return aliased == null ? java.util.Optional.empty()
                : java.util.Optional.ofNullable(bySlug.get(aliased));
    }

    /** Persona sidecar of a template, or empty when it has none. */
    public java.util.Optional<GuestTemplatePersona> persona(Template template) {
        return template == null
                ? java.util.Optional.empty()
                : java.util.Optional.ofNullable(personas.get(template.slug()));
    }

    @Autowired(required = false)
    public void setOwnerFiles(ObjectProvider<OwnerFileTemplates> ownerFiles) {
        this.ownerFiles = ownerFiles;
    }

    /**
     * Guest-facing single-slug lookup. The static bundle first; any other slug falls to the
     * owner's file-linked templates, but only when it is a valid owner slug.
     */
    public java.util.Optional<Template> findForGuest(String slug) {
        java.util.Optional<Template> s = find(slug);
        if (s.isPresent()) return s;
        // ownerFiles stays null when no provider was injected, and getIfAvailable may still return
        // null. Either way only bundled templates resolve.
        OwnerFileTemplates files = ownerFiles == null ? null : ownerFiles.getIfAvailable();
        if (files == null || slug == null) return java.util.Optional.empty();
        String key = slug.toLowerCase(Locale.ROOT);
        // Owner lookup is tried only for keys OwnerFileTemplates accepts as owner slugs.
        return OwnerFileTemplates.isOwnerSlug(key) ? files.find(key) : java.util.Optional.empty();
    }

    /** The guest-facing listing, in manifest order, without product templates. */
    public List<Template> listed() {
        // Returns an unmodifiable list; all() returns a fresh mutable copy.
        return bySlug.values().stream().filter(Template::listed).toList();
    }

    /** Every loaded offering. */
    public List<Template> all() {
        return new java.util.ArrayList<>(bySlug.values());
    }

    public String license() {
        return license;
    }

    public String attribution() {
        return attribution;
    }

    /** lowercase hex sha256. */
    static String sha256(byte[] bytes) {
        try {
            return java.util.HexFormat.of().formatHex(
                    java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JDK has SHA-256
        }
    }
}
