package com.eldanix.loop;

import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.reminders.ReminderMailer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a {@link Ref} — a calc file path, a guest template slug or a guest draft — into the file
 * to email back: attached when small enough, otherwise offered as a link and/or a handoff copy.
 * Anything that fails a check resolves to {@code Optional.empty()}.
 */
public class LoopFiles {

  /** Inline-attachment ceiling. Above it the file is not attached. */
  public static final long MAX_ATTACHMENT = 1024 * 1024;

  /** Default handoff ceiling, 20 MiB. */
  public static final long HANDOFF_MAX = 20L * 1024 * 1024;

  /**
   * Calc file paths accepted for fetching: a lowercase slug and an .xlsx or .docx file name;
   * group 1 is the file name, group 2 its extension.
   */
  public static final Pattern CALC = Pattern.compile("^/files/calc/[a-z0-9-]+/([A-Za-z0-9._-]+\\.(xlsx|docx))$");

  /**
   * Must start with a letter or digit, is 1 to 80 characters long, and cannot contain slashes.
   */
  private static final Pattern SLUG = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,79}");
  private static final Logger log = LoggerFactory.getLogger(LoopFiles.class);

  /**
   * Fetches a calc file by URL, reading at most {@code maxBytes + 1} bytes; a larger body comes
   * back flagged {@code tooLarge}.
   */
  public interface Fetcher {
    /** Returns null when the file can't be read. */
    Fetched fetch(URI uri, long maxBytes);
  }

  /**
   * bytes is null when tooLarge is true.
   */
  public record Fetched(byte[] bytes, boolean tooLarge) {}

  /**
   * A resolved reference. {@code attachment} goes in the mail; {@code link} is offered when the
   * file is not attached; {@code handoff} is the copy to park for a handoff code. Any of them may
   * be null.
   */
  public record Resolved(String kind, ReminderMailer.File attachment, String link, ReminderMailer.File handoff) {

    /**
     * Here the handoff copy is the attachment itself, which may be null.
     */
    public Resolved(String kind, ReminderMailer.File attachment, String link) {
      this(kind, attachment, link, attachment);
    }
  }

  /** Names exactly one of calc, template or draft; {@code token} accompanies a draft. */
  public record Ref(String calc, String template, String draft, String token) {}

  private final GuestTemplateCatalog catalog;
  private final Supplier<GuestDraftService> drafts;
  private final Fetcher fetcher;
  private final String filesBaseUrl;
  private final String apiBaseUrl;
  private final long handoffMax;

  public LoopFiles(
      GuestTemplateCatalog catalog,
      Supplier<GuestDraftService> drafts,
      Fetcher fetcher,
      String filesBaseUrl,
      String apiBaseUrl) {
    this(catalog, drafts, fetcher, filesBaseUrl, apiBaseUrl, HANDOFF_MAX);
  }

  /** {@code drafts} may supply null when the guest-draft backend is absent; {@code handoffMax} is
   *  raised to at least {@link #MAX_ATTACHMENT}. */
  public LoopFiles(
      GuestTemplateCatalog catalog,
      Supplier<GuestDraftService> drafts,
      Fetcher fetcher,
      String filesBaseUrl,
      String apiBaseUrl,
      long handoffMax) {
    // For example, a configured 512 KiB becomes 1 MiB. The calc fetch limit therefore always
    // covers every attachable size.
    this.handoffMax = Math.max(MAX_ATTACHMENT, handoffMax);
    this.catalog = catalog;
    this.drafts = drafts;
    this.fetcher = fetcher;
    // Trailing slashes and surrounding spaces are stripped so that appending a path beginning with
    // "/" gives a single slash. A null URL becomes "".
    this.filesBaseUrl = trim(filesBaseUrl);
    this.apiBaseUrl = trim(apiBaseUrl);
  }

  private static String trim(String url) {
    return url == null ? "" : url.trim().replaceAll("/+$", "");
  }

  public Optional<Resolved> resolve(Ref ref) {
    if (ref == null) return Optional.empty();
    // Exactly one source must be named; an ambiguous reference resolves to nothing.
    int n = (ref.calc() != null ? 1 : 0) + (ref.template() != null ? 1 : 0) + (ref.draft() != null ? 1 : 0);
    // Only null counts as absent, so an empty string still names a source.
    if (n != 1) return Optional.empty();
    if (ref.calc() != null) return calc(ref.calc());
    if (ref.template() != null) return template(ref.template());
    return draft(ref.draft(), ref.token());
  }

  private Optional<Resolved> calc(String path) {
    Matcher m = CALC.matcher(path);
    if (!m.matches()) return Optional.empty();
    String url = filesBaseUrl + path;
    // One read of at most handoffMax + 1 bytes; a failed fetch degrades instead of throwing.
    Fetched got = null;
    try {
      // Fetches up to handoffMax bytes, which defaults to 20 MiB.
      got = fetcher.fetch(URI.create(url), handoffMax);
    } catch (RuntimeException e) {
      log.warn("loop calc fetch failed path={} err={}", path, e.toString());
    }
    // An empty body is treated like a failed fetch.
    if (got == null || got.tooLarge() || got.bytes() == null || got.bytes().length == 0) {
      // Not retrievable now: offer the link only.
      return Optional.of(new Resolved("calc", null, url));
    }
    // Small enough to attach; otherwise the link, with the fetched bytes as the handoff copy.
    ReminderMailer.File file =
        new ReminderMailer.File(m.group(1), mediaType(m.group(2)), got.bytes());
    // With the default ceilings, a 5 MiB file resolves to the link plus a handoff copy.
    if (got.bytes().length > MAX_ATTACHMENT)
      return Optional.of(new Resolved("calc", null, url, file));
    return Optional.of(new Resolved("calc", file, null));
  }

  private Optional<Resolved> template(String slug) {
    if (!SLUG.matcher(slug).matches()) return Optional.empty();
    // Only file templates can be sent.
    Optional<GuestTemplateCatalog.Template> found =
        catalog == null
            ? Optional.empty()
            : catalog.findForGuest(slug).filter(GuestTemplateCatalog.Template::isFile);
    if (found.isEmpty()) return Optional.empty();
    var t = found.get();
    ReminderMailer.File file =
        new ReminderMailer.File(t.fileName(), t.mediaType(), t.bytes());
    // A file of exactly 1,048,576 bytes is still attached.
    if (t.bytes().length <= MAX_ATTACHMENT) return Optional.of(new Resolved("template", file, null));
    // Too large to attach: link to the download, with a handoff copy if within the handoff ceiling.
    return Optional.of(
        new Resolved(
            "template",
            null,
            apiBaseUrl + "/v1/public/templates/" + t.slug() + "/download",
            t.bytes().length <= handoffMax ? file : null));
  }

  private Optional<Resolved> draft(String id, String token) {
    // Covers both a null supplier and a supplier that returns null.
    GuestDraftService service = drafts == null ? null : drafts.get();
    // No draft backend on this server.
    if (service == null) return Optional.empty();
    GuestDraftService.Draft d;
    try {
      // Only Rejected maps to empty; any other exception propagates to the caller.
      d = service.open(id, token);
    } catch (GuestDraftService.Rejected e) {
      return Optional.empty();
    }
    // A draft that opened but is empty or over the ceiling still resolves, with nothing to send.
    // This differs from Optional.empty(), which marks a bad reference.
    if (d.content() == null || d.content().length == 0 || d.content().length > handoffMax) {
      return Optional.of(new Resolved("draft", null, null, null));
    }
    // A missing or blank name becomes "document." plus the extension.
    String name =
        d.fileName() != null && !d.fileName().isBlank() ? d.fileName() : "document." + d.ext();
    ReminderMailer.File file =
        new ReminderMailer.File(name, mediaType(d.ext()), d.content());
    // Too large to attach: handoff copy only, no link.
    if (d.content().length > MAX_ATTACHMENT)
      return Optional.of(new Resolved("draft", null, null, file));
    return Optional.of(new Resolved("draft", file, null));
  }

  /**
   * Matching is exact and case-sensitive, so "XLSX" maps to application/octet-stream.
   */
  static String mediaType(String ext) {
    return switch (ext == null ? "" : ext) {
      case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
      case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      default -> "application/octet-stream";
    };
  }

  /** The default HTTP fetcher. Redirects are never followed; non-200 responses and I/O errors give null. */
  public static Fetcher http() {
    // Refusing redirects keeps the fetch on the configured host; a 3xx fails the status check
    // below.
    var client =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    return (url, maxBytes) -> {
      try {
        // The 8-second limit covers waiting for the response; reading the body is bounded by
        // maxBytes.
        var rsp =
            client.send(
                HttpRequest.newBuilder(url)
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = rsp.body()) {
          // The stream is closed by the try block even when the status is rejected.
          if (rsp.statusCode() != 200) return null;
          // Reading one byte past the limit shows oversize without reading the rest. With
          // 20,971,520 it reads at most 20,971,521 bytes.
          byte[] bytes = in.readNBytes((int) maxBytes + 1);
          if (bytes.length > maxBytes) return new Fetched(null, true);
          return new Fetched(bytes, false);
        }
      } catch (IOException e) {
        // Only I/O and interrupt errors become null here; runtime exceptions reach the caller,
        // which logs them.
        return null;
      } catch (InterruptedException e) {
        // Restores the interrupt flag that the caught exception cleared.
        Thread.currentThread().interrupt();
        return null;
      }
    };
  }
}
