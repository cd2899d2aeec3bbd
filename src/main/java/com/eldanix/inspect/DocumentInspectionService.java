/*
 * Turns a document's active and external content into findings and a risk level. The bytes are
 * keyed by their SHA-256 and looked up in the cache table first. On a miss, a compound file goes
 * to the macro-project scan and a zip package is streamed part by part through path and content
 * checks. Any other input gets risk 'none', or 'unknown' when its name has a document extension.
 * Findings collect in an insertion-ordered map keyed by category and location, so repeats collapse
 * and discovery order is kept, and the size and part limits turn oversized archives into an
 * 'unknown' result instead of an error.
 */
package com.eldanix.inspect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.service.AttachmentVersionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DocumentInspectionService {

    /**
     * 200 MiB, the same value as the property default 209715200 used in the constructor.
     */
    public static final long DEFAULT_MAX_UNCOMPRESSED_BYTES = 200L * 1024L * 1024L;
    public static final int DEFAULT_MAX_PARTS = 10_000;
    /**
     * Only the first 8 MiB of each wanted part is kept for content checks, but the rest is still
     * read so that it counts toward the expansion limit.
     */
    private static final int MAX_INSPECTED_PART_BYTES = 8 * 1024 * 1024;
    private static final Pattern MODULE_NAME = Pattern.compile(
            "(?i)Attribute\\s+VB_Name\\s*=\\s*\"([^\"]{1,128})\"");
    private static final Pattern AUTO_RUN = Pattern.compile(
            "(?im)^[ \\t]*(?:public[ \\t]+|private[ \\t]+)?sub[ \\t]+(?:"
                    + "auto_?open|auto_?close|autoexec|autonew|autoexit|document_(?:open|close|new|beforeclose)|"
                    + "documentopen|workbook_(?:open|activate|beforeclose|close)|presentation_open)\\b");
    private static final Pattern RELATIONSHIP = Pattern.compile("<relationship\\b[^>]*>");
    private static final Pattern EXTERNAL_MODE = Pattern.compile("targetmode\\s*=\\s*[\"']external[\"']");
    private static final Pattern RELATIONSHIP_TYPE = Pattern.compile("\\btype\\s*=\\s*[\"']([^\"']*)[\"']");
    private static final Pattern DDE_FIELD = Pattern.compile(
            "(?:<w:instrtext\\b[^>]*>|w:instr\\s*=\\s*[\"'])\\s*(?:ddeauto|dde|includetext|link)\\b");

    private final DocumentInspectionCacheRepository cache;
    private final ObjectMapper mapper;
    private final long maxUncompressedBytes;
    private final int maxParts;

    public DocumentInspectionService(
            DocumentInspectionCacheRepository cache,
            ObjectMapper mapper,
            @Value("${layers.inspect.max-uncompressed-bytes:209715200}") long maxUncompressedBytes,
            @Value("${layers.inspect.max-parts:10000}") int maxParts
    ) {
        this.cache = cache;
        this.mapper = mapper;
        // Clamping to at least 1 means a configured 0 or a negative value makes the limit as
        // strict as possible rather than switching the check off.
        this.maxUncompressedBytes = Math.max(1L, maxUncompressedBytes);
        this.maxParts = Math.max(1, maxParts);
    }

    /**
     * Uses the stored file size so callers can skip loading the content. With the default limit, a
     * 209,715,201-byte file is rejected and a 209,715,200-byte one is not.
     */
    public Optional<DocumentInspectionResult> rejectBySize(long fileSize) {
        return fileSize > maxUncompressedBytes
                ? Optional.of(unknown("archive-limit", "package"))
                : Optional.empty();
    }

    /**
     * The cache key is the content hash alone, so the same bytes under a different file name reuse
     * the first stored result, including the extension-based verdict for input that is not a
     * package.
     */
    public DocumentInspectionResult inspect(String fileName, byte[] bytes) {
        String sha256 = AttachmentVersionService.sha256(bytes);
        Optional<DocumentInspectionResult> cached = readCache(sha256);
        if (cached.isPresent()) return cached.get();
        DocumentInspectionResult result = inspectUncached(fileName, bytes);
        writeCache(sha256, result);
        return result;
    }

    /**
     * Chooses the scan by the leading bytes, not by the extension: empty input is unknown, a
     * compound file goes to the macro scan, and only input starting with "PK" is opened as a zip.
     */
    DocumentInspectionResult inspectUncached(String fileName, byte[] bytes) {
        if (bytes == null || bytes.length == 0) return unknown("empty-file", "package");
        if (VbaProjectReader.isCompoundFile(bytes)) return inspectOle(bytes);
        if (!startsWith(bytes, new byte[]{'P', 'K'})) {
            return officeExtension(fileName)
                    ? unknown("malformed-package", "package")
                    : new DocumentInspectionResult("none", List.of());
        }
        try {
            return inspectZip(bytes);
        } catch (ArchiveLimitException error) {
            return unknown("archive-limit", error.location);
        } catch (IOException | RuntimeException error) {
            // Corrupt zip structure or a runtime failure in the part checks becomes a
            // malformed-package result instead of reaching the caller.
            return unknown("malformed-package", "package");
        }
    }

    private DocumentInspectionResult inspectZip(byte[] bytes) throws IOException {
        Map<String, DocumentInspectionResult.Finding> findings = new LinkedHashMap<>();
        // parts and expanded accumulate over the whole archive, not per entry.
        int parts = 0;
        long expanded = 0L;
        boolean sawPart = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                sawPart = true;
                parts++;
                // Example: with maxParts at 10000, the 10001st entry aborts the scan with the
                // location 'parts'.
                if (parts > maxParts) throw new ArchiveLimitException("parts");
                String name = normalized(entry.getName());
                String lowerName = name.toLowerCase(Locale.ROOT);
                // Only these parts have their bytes captured. Other entries are still fully
                // streamed for the expansion count, and they still get the path checks with an
                // empty byte array.
                boolean wanted = lowerName.endsWith(".xml")
                        || lowerName.endsWith(".rels")
                        || lowerName.endsWith("vbaproject.bin");
                ByteArrayOutputStream captured = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = zip.read(chunk)) != -1) {
                    expanded += read;
                    if (expanded > maxUncompressedBytes) throw new ArchiveLimitException(name);
                    // Example: with 8,388,000 bytes already captured and 8192 just read, remaining
                    // is 608, so only 608 bytes are kept and later chunks add nothing.
                    int remaining = wanted ? MAX_INSPECTED_PART_BYTES - captured.size() : 0;
                    if (remaining > 0) captured.write(chunk, 0, Math.min(remaining, read));
                }
                inspectPart(name, captured.toByteArray(), findings);
                zip.closeEntry();
            }
        }
        // A stream that starts with "PK" but yields no entries counts as malformed, not as an
        // empty clean package.
        if (!sawPart) return unknown("malformed-package", "package");
        List<DocumentInspectionResult.Finding> values = List.copyOf(findings.values());
        return new DocumentInspectionResult(risk(values), values);
    }

    /**
     * Path checks run first and need no content, and content checks run only for .xml and .rels
     * parts. A macro project part is scanned with declared set to true and returns early, so it
     * gets no path checks.
     */
    private void inspectPart(String name, byte[] bytes, Map<String, DocumentInspectionResult.Finding> findings) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith("vbaproject.bin")) {
            inspectVbaProject(name, bytes, true, findings);
            return;
        }
        if (lower.contains("/embeddings/")) add(findings, "embedded-object", name, "Embedded object is present");
        if (lower.contains("/activex/") || lower.contains("/controls/")) {
            add(findings, "embedded-control", name, "Embedded control is present");
        }
        if (lower.contains("/externallinks/") && lower.endsWith(".xml")) {
            add(findings, "external-link", name, "External workbook link is present");
        }
        if (!lower.endsWith(".xml") && !lower.endsWith(".rels")) return;
        // ISO-8859-1 maps every byte to one character, so any bytes decode without error.
        // Lowercasing lets the lowercase patterns and literals match whatever case the part uses.
        String folded = new String(bytes, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".rels")) inspectRelationships(name, lower, folded, findings);
        if (lower.equals("xl/connections.xml")) {
            add(findings, "data-connection", name, "External data connection is present");
            if (folded.contains("microsoft.mashup")) add(findings, "power-query", name, "Power Query content is present");
        }
        if (lower.startsWith("customxml/") && (folded.contains("datamashup") || folded.contains("microsoft.mashup"))) {
            add(findings, "power-query", name, "Power Query content is present");
        }
        if (lower.equals("xl/workbook.xml") && (folded.contains("state=\"hidden\"") || folded.contains("state=\"veryhidden\""))) {
            add(findings, "hidden-sheet", name, "Hidden worksheet is present");
        }
        if (lower.startsWith("word/") && DDE_FIELD.matcher(folded).find()) {
            add(findings, "data-exchange-field", name, "Data exchange field is present");
        }
    }

    /**
     * Looks only at relationship elements with an external target mode. External templates get
     * their own category and external hyperlinks are ignored. Any other external target, including
     * one whose element has no type attribute (an empty kind), is reported as external-link.
     */
    private static void inspectRelationships(
            String name,
            String lower,
            String folded,
            Map<String, DocumentInspectionResult.Finding> findings
    ) {
        Matcher relationship = RELATIONSHIP.matcher(folded);
        while (relationship.find()) {
            String element = relationship.group();
            if (!EXTERNAL_MODE.matcher(element).find()) continue;
            Matcher type = RELATIONSHIP_TYPE.matcher(element);
            String kind = type.find() ? type.group(1) : "";
            if (kind.endsWith("attachedtemplate")) {
                add(findings, "external-template", name, "External document template is present");
            } else if (!kind.endsWith("/hyperlink")) {
                add(findings, "external-link", name, "External document relationship is present");
            }
        }
    }

    /**
     * declared says the caller already knows a project is present; when it is false, nothing is
     * reported unless the reader finds a project. Module names from the reader and from name
     * attributes in the text are merged in order, with duplicates dropped.
     */
    private static void inspectVbaProject(
            String location,
            byte[] bytes,
            boolean declared,
            Map<String, DocumentInspectionResult.Finding> findings
    ) {
        VbaProjectReader.Project project = VbaProjectReader.read(bytes);
        if (!declared && !project.present()) return;
        String source = project.source();
        // An empty extracted source falls back to the raw bytes decoded both as single-byte text
        // and as UTF-16LE, so the name, entry-point and capability searches still see readable
        // strings.
        if (source.isEmpty()) source = text(bytes);
        Set<String> modules = new LinkedHashSet<>(project.modules());
        modules.addAll(moduleNames(source));
        add(findings, "macro-project", location, modules.isEmpty()
                ? "VBA project is present"
                : "VBA modules: " + String.join(", ", modules));
        // AUTO_RUN is case-insensitive on its own, so it runs on the original source. The
        // capability literals are lowercase and need the lowered copy.
        if (AUTO_RUN.matcher(source).find()) add(findings, "macro-autorun", location, "Automatic macro entry point is present");
        inspectMacroCapabilities(source.toLowerCase(Locale.ROOT), location, findings);
    }

    private static void inspectMacroCapabilities(
            String code,
            String location,
            Map<String, DocumentInspectionResult.Finding> findings
    ) {
        // Each capability adds at most one finding per location, however many of its literals
        // match. Matching is plain substring search, so 'open ' also matches at the end of any
        // longer word that is followed by a space.
        capability(findings, code, location, "macro-file-delete", "File deletion", "kill ", "deletefile", "deletefolder", "rmdir");
        capability(findings, code, location, "macro-file-write", "File writing", "saveas", "opentextfile", "adodb.stream", "write #");
        capability(findings, code, location, "macro-file-read", "File reading", "readall", "fileexists", "getattr", "open ");
        capability(findings, code, location, "macro-process-spawn", "Process start", "shell(", "shell \"", "shellexecute", "wscript.shell", ".run(", ".exec(");
        capability(findings, code, location, "macro-network", "Network access", "xmlhttp", "winhttp", "followhyperlink", "urldownloadtofile");
        capability(findings, code, location, "macro-external-object", "External object creation", "createobject", "getobject", "ddeinitiate", "ddeexecute");
    }

    private static void capability(
            Map<String, DocumentInspectionResult.Finding> findings,
            String code,
            String location,
            String category,
            String detail,
            String... needles
    ) {
        if (Arrays.stream(needles).anyMatch(code::contains)) add(findings, category, location, detail);
    }

    /**
     * Scans a compound file as a whole, and all its findings share the location 'ole/vba'. The
     * project counts as declared when a project marker or module attribute appears in the
     * single-byte or UTF-16LE text. With no marker and no project found by the reader, the result
     * is risk 'none'.
     */
    private DocumentInspectionResult inspectOle(byte[] bytes) {
        Map<String, DocumentInspectionResult.Finding> findings = new LinkedHashMap<>();
        String ascii = new String(bytes, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        String utf16 = new String(bytes, StandardCharsets.UTF_16LE).toLowerCase(Locale.ROOT);
        boolean marker = ascii.contains("_vba_project")
                || ascii.contains("attribute vb_name")
                || utf16.contains("_vba_project");
        inspectVbaProject("ole/vba", bytes, marker, findings);
        List<DocumentInspectionResult.Finding> values = List.copyOf(findings.values());
        return new DocumentInspectionResult(risk(values), values);
    }

    private Optional<DocumentInspectionResult> readCache(String sha256) {
        // A row whose JSON fails to parse is treated as a miss, so the document is inspected again
        // and save replaces the row under the same key.
        return cache.findById(sha256).flatMap(row -> {
            try {
                List<DocumentInspectionResult.Finding> findings = mapper.readValue(
                        row.getFindingsJson(), new TypeReference<List<DocumentInspectionResult.Finding>>() {});
                return Optional.of(new DocumentInspectionResult(row.getRiskLevel(), findings));
            } catch (Exception ignored) {
                return Optional.empty();
            }
        });
    }

    private void writeCache(String sha256, DocumentInspectionResult result) {
        try {
            cache.save(DocumentInspectionCache.builder()
                    .sha256(sha256)
                    .riskLevel(result.riskLevel())
                    .findingsJson(mapper.writeValueAsString(result.findings()))
                    .createdAt(Instant.now())
                    .build());
        } catch (Exception ignored) {
            // Caching is best-effort; a failed write does not affect the result.
        }
    }

    private static Set<String> moduleNames(String text) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        Matcher matcher = MODULE_NAME.matcher(text);
        while (matcher.find() && names.size() < 100) names.add(matcher.group(1));
        return names;
    }

    /**
     * Example: hidden-sheet alone gives low, hidden-sheet plus external-link gives medium, and any
     * macro-network finding gives high whatever else is present. 'unknown' never comes from here,
     * only from unknown().
     */
    private static String risk(List<DocumentInspectionResult.Finding> findings) {
        if (findings.isEmpty()) return "none";
        if (findings.stream().anyMatch(value -> value.category().equals("macro-autorun")
                || value.category().startsWith("macro-file-")
                || value.category().equals("macro-process-spawn")
                || value.category().equals("macro-network")
                || value.category().equals("macro-external-object")
                || value.category().equals("data-exchange-field")
                || value.category().equals("embedded-control"))) return "high";
        if (findings.stream().anyMatch(value -> !value.category().equals("hidden-sheet"))) return "medium";
        return "low";
    }

    private static void add(
            Map<String, DocumentInspectionResult.Finding> findings,
            String category,
            String location,
            String detail
    ) {
        // The NUL separator keeps category and location apart in the key. putIfAbsent keeps the
        // first detail, so a repeat at the same location is dropped, while the same category at
        // another part adds a new finding.
        findings.putIfAbsent(category + "\0" + location,
                new DocumentInspectionResult.Finding(category, location, detail));
    }

    /**
     * Every failure case shares this detail text, so only the category and location tell the cases
     * apart.
     */
    private static DocumentInspectionResult unknown(String category, String location) {
        return new DocumentInspectionResult("unknown", List.of(new DocumentInspectionResult.Finding(
                category, location, "Document package could not be inspected safely")));
    }

    /**
     * Example: 'Report.DOCX' matches after lowercasing, while 'report.docx.txt' does not.
     */
    private static boolean officeExtension(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.matches(".*\\.(docx|docm|xlsx|xlsm|pptx|pptm|doc|xls|ppt)$");
    }

    private static String normalized(String name) {
        // Example: '\word\document.xml' becomes 'word/document.xml', so the prefix and equality
        // checks in inspectPart see relative paths with forward slashes.
        return name == null ? "" : name.replace('\\', '/').replaceFirst("^/+", "");
    }

    private static String text(byte[] bytes) {
        String ascii = new String(bytes, StandardCharsets.ISO_8859_1);
        // For a one-byte array the UTF-16LE half is left empty.
        String utf16 = bytes.length > 1 ? new String(bytes, StandardCharsets.UTF_16LE) : "";
        return ascii + "\n" + utf16;
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (bytes[i] != prefix[i]) return false;
        return true;
    }

    /**
     * A checked exception that unwinds the zip loop when a limit is hit, carrying 'parts' or the
     * entry name as its location.
     */
    private static final class ArchiveLimitException extends IOException {
        private final String location;

        private ArchiveLimitException(String location) {
            this.location = location;
        }
    }
}
