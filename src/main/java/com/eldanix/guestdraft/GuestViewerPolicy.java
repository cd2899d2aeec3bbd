/*
 * Admits an uploaded file for viewing only when its name, declared type, size and content agree,
 * and otherwise throws Rejected with an HTTP status and error code. verify runs these checks in a
 * fixed order. It cleans the name, takes the extension, and compares the declared type against
 * that extension. It then loads PDFs with PDFBox. For docx, xlsx and pptx, it hands the bytes to
 * UntrustedOoxmlPolicy and then walks the ZIP entries itself. safeName, extension and
 * extensionForMime are public so that other classes can derive names the same way.
 */
package com.eldanix.guestdraft;

import com.eldanix.security.UntrustedOoxmlPolicy;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/** Name, type and package limits checked before any engine receives guest bytes. */
public final class GuestViewerPolicy {
  /**
   * Equals 10 × 1024 × 1024 = 10,485,760 bytes.
   */
  public static final long DEFAULT_MAX_BYTES = 10L * 1024 * 1024;
  public static final Set<String> EXTENSIONS = Set.of("docx", "xlsx", "pptx", "pdf");
  /**
   * These declared types carry no format information, so the extension alone decides. The empty
   * string covers a missing or blank header.
   */
  private static final Set<String> GENERIC_MIME =
      Set.of("", "application/octet-stream", "application/zip");
  /**
   * Each extension has one expected type and the values are distinct, so the reverse lookup in
   * extensionForMime finds at most one key.
   */
  private static final Map<String, String> MIME =
      Map.of(
          "docx",
          "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
          "xlsx",
          "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
          "pptx",
          "application/vnd.openxmlformats-officedocument.presentationml.presentation",
          "pdf",
          "application/pdf");

  private final long maxBytes;
  private final UntrustedOoxmlPolicy archivePolicy;

  public GuestViewerPolicy(long maxBytes, long maxExpandedBytes, int maxParts) {
    // A zero or negative cap is raised to 1, so every non-empty upload is still measured against a
    // positive limit.
    this.maxBytes = Math.max(1, maxBytes);
    this.archivePolicy = new UntrustedOoxmlPolicy(maxExpandedBytes, maxParts);
  }

  public Admitted verify(String fileName, String declaredMime, byte[] bytes) {
    // The cheapest checks run first and content is parsed last. Null and empty arrays get the same
    // 413 code as oversized ones.
    if (bytes == null || bytes.length == 0 || bytes.length > maxBytes) {
      reject(413, "ERR_VIEWER_TOO_LARGE");
    }
    String safeName = safeName(fileName);
    String extension = extension(safeName);
    if (!EXTENSIONS.contains(extension)) reject(415, "ERR_VIEWER_FILE_TYPE");
    String mime = cleanMime(declaredMime);
    // MIME.get cannot return null here because the extension already passed the EXTENSIONS check.
    // For example, report.docx declared as application/pdf is rejected, while application/zip
    // passes on to the package checks.
    if (!GENERIC_MIME.contains(mime) && !MIME.get(extension).equals(mime)) {
      reject(415, "ERR_VIEWER_FILE_TYPE");
    }
    if ("pdf".equals(extension)) {
      verifyPdf(bytes);
      return new Admitted(safeName, extension);
    }
    try {
      archivePolicy.verify(bytes);
    } catch (UntrustedOoxmlPolicy.Violation violation) {
      // Only the two draft codes are renamed to viewer codes. Any other violation code becomes
      // ERR_VIEWER_FILE_TYPE, and the violation's status is kept.
      String code =
          "ERR_DRAFT_ACTIVE_CONTENT".equals(violation.code)
              ? "ERR_VIEWER_ACTIVE_CONTENT"
              : "ERR_DRAFT_ARCHIVE_LIMIT".equals(violation.code)
                  ? "ERR_VIEWER_ARCHIVE_LIMIT"
                  : "ERR_VIEWER_FILE_TYPE";
      reject(violation.status, code);
    }
    verifyEditedPackage(extension, bytes);
    return new Admitted(safeName, extension);
  }

  /** Checks that the package holds its main part and declares its main content type. */
  static void verifyEditedPackage(String extension, byte[] bytes) {
    if ("pdf".equals(extension)) {
      verifyPdf(bytes);
      return;
    }
    if (!EXTENSIONS.contains(extension)) reject(415, "ERR_VIEWER_FILE_TYPE");
    boolean main = false;
    boolean type = false;
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
        String lower = name.toLowerCase(Locale.ROOT);
        // Backslashes were turned into slashes just above, so "..\\x" is caught as "../x". Names
        // such as "/x" or "a/../b" are rejected with 400.
        if (lower.contains("../") || lower.startsWith("/") || lower.contains("/../")) {
          reject(400, "ERR_VIEWER_FILE_TYPE");
        }
        // The comparison is exact on the lowercased name, so "Word/Document.xml" matches but
        // "word/document.xml.bak" does not.
        if (mainPart(extension).equals(lower)) main = true;
        if ("[content_types].xml".equals(lower)) {
          // At most 512,000 bytes of the content-types part are searched as plain text. A later
          // entry with the same name overwrites the earlier result.
          String xml = new String(zip.readNBytes(512_000), StandardCharsets.UTF_8);
          type = xml.contains(mainContentType(extension));
        }
      }
    } catch (Rejected rejected) {
      throw rejected;
    } catch (Exception malformed) {
      reject(400, "ERR_VIEWER_FILE_TYPE");
    }
    if (!main || !type) reject(415, "ERR_VIEWER_FILE_TYPE");
  }

  private static void verifyPdf(byte[] bytes) {
    // The first four bytes must read "%PDF" before PDFBox parses the whole array.
    if (bytes.length < 5
        || bytes[0] != '%'
        || bytes[1] != 'P'
        || bytes[2] != 'D'
        || bytes[3] != 'F') reject(415, "ERR_VIEWER_FILE_TYPE");
    try {
      try (PDDocument ignored = PDDocument.load(bytes)) {
        // A successful load is the check.
      }
    } catch (Exception malformed) {
      reject(415, "ERR_VIEWER_FILE_TYPE");
    }
  }

  private static String mainPart(String extension) {
    return switch (extension) {
      case "docx" -> "word/document.xml";
      case "xlsx" -> "xl/workbook.xml";
      case "pptx" -> "ppt/presentation.xml";
      default -> "";
    };
  }

  private static String mainContentType(String extension) {
    return switch (extension) {
      case "docx" -> "wordprocessingml.document.main+xml";
      case "xlsx" -> "spreadsheetml.sheet.main+xml";
      case "pptx" -> "presentationml.presentation.main+xml";
      default -> "";
    };
  }

  public static String extensionForMime(String declaredMime) {
    String mime = cleanMime(declaredMime);
    return MIME.entrySet().stream()
        .filter(entry -> entry.getValue().equals(mime))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElse("");
  }

  public static String safeName(String raw) {
    // For example, "C:\\docs\\a%20b.docx" becomes "C:/docs/a b.docx" and then the leaf "a b.docx".
    // A %2F decodes to a slash and is cut off with the directory part.
    String value = raw == null ? "" : raw.strip().replace('\\', '/');
    try {
      // Malformed percent sequences leave the value undecoded instead of failing. URLDecoder also
      // turns "+" into a space.
      value = URLDecoder.decode(value, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ignored) {
    }
    String leaf = value.substring(value.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}]", "");
    // The limit is checked after control characters are removed, so a name made only of controls
    // counts as blank.
    if (leaf.isBlank() || leaf.length() > 160) reject(415, "ERR_VIEWER_FILE_TYPE");
    return leaf;
  }

  public static String extension(String fileName) {
    if (fileName == null) return "";
    // Everything from the first "?" onward is dropped. For example, "Report.Final.DOCX?x=1" yields
    // "docx", and a name without a dot yields "".
    int query = fileName.indexOf('?');
    String clean = query < 0 ? fileName : fileName.substring(0, query);
    int dot = clean.lastIndexOf('.');
    return dot < 0 ? "" : clean.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  private static String cleanMime(String value) {
    // Parameters and case are dropped, so "Application/PDF; charset=x" becomes "application/pdf".
    return value == null ? "" : value.strip().toLowerCase(Locale.ROOT).split(";", 2)[0];
  }

  private static void reject(int status, String code) {
    throw new Rejected(status, code);
  }

  public record Admitted(String fileName, String extension) {}
  public static final class Rejected extends RuntimeException {
    public final int status;
    public final String code;

    Rejected(int status, String code) {
      super(code);
      this.status = status;
      this.code = code;
    }
  }
}
