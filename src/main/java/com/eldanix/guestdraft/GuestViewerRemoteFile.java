/*
 * Downloads one remote document for the viewer and returns its bytes, declared type and a derived
 * file name, or throws Rejected. fetch normalizes the URL, then runs a loop with one pass per hop.
 * Each pass rewrites drive.google.com file links, validates scheme, port, host and resolved
 * addresses, and issues a GET. The client's own resolver checks addresses again at connect time.
 * Redirects are followed by hand, up to MAX_REDIRECTS. One DownloadDeadline per fetch, driven by
 * the shared scheduler thread, bounds total time by cancelling the in-flight request. close
 * releases both the HTTP client and that thread.
 */
package com.eldanix.guestdraft;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.util.Timeout;

/** Fetches a caller-supplied URL with DNS re-validation on each redirect hop. */
public class GuestViewerRemoteFile implements AutoCloseable {
  /**
   * Three redirects mean at most four requests per fetch.
   */
  static final int MAX_REDIRECTS = 3;
  static final int MAX_URL_CHARS = 4096;
  /**
   * Matches paths such as /file/d/ID, /file/d/ID/view or /file/d/ID/edit/, where ID has at least
   * ten characters.
   */
  private static final Pattern DRIVE_FILE =
      Pattern.compile("^/file/d/([A-Za-z0-9_-]{10,})(?:/(?:view|edit)?)?/?$");
  /**
   * Captures the still percent-encoded value after filename*=UTF-8'' up to the next semicolon. The
   * match ignores case.
   */
  private static final Pattern RFC5987 =
      Pattern.compile("(?i)(?:^|;)\\s*filename\\*=UTF-8''([^;]+)");
  /**
   * Captures a filename= value without its quotes, stopping at a semicolon or quote.
   */
  private static final Pattern SIMPLE_NAME =
      Pattern.compile("(?i)(?:^|;)\\s*filename=\\\"?([^;\\\"]+)\\\"?");
  private final long maxBytes;
  private final CloseableHttpClient http;
  private final Duration totalTimeout;
  /**
   * A single daemon thread serves the deadlines of every fetch and does not keep the JVM alive.
   */
  private final ScheduledExecutorService deadlineExecutor;

  public GuestViewerRemoteFile(
      long maxBytes, Duration connectTimeout, Duration responseTimeout, Duration totalTimeout) {
    this.maxBytes = Math.max(1, maxBytes);
    // A null, zero or negative total timeout falls back to 30 seconds.
    this.totalTimeout = positive(totalTimeout, Duration.ofSeconds(30));
    this.deadlineExecutor =
        Executors.newSingleThreadScheduledExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "guest-viewer-download-deadline");
              thread.setDaemon(true);
              return thread;
            });
    // The client uses this resolver at connect time and refuses the whole host if any resolved
    // address is non-public. A name that resolves differently after validate() therefore still
    // cannot connect to a blocked address.
    DnsResolver safeDns =
        new DnsResolver() {
          public InetAddress[] resolve(String host) throws UnknownHostException {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length == 0) throw new UnknownHostException(host);
            for (InetAddress address : addresses) requirePublic(address);
            return addresses;
          }

          public String resolveCanonicalHostname(String host) throws UnknownHostException {
            resolve(host);
            return host;
          }
        };
    PoolingHttpClientConnectionManager manager =
        PoolingHttpClientConnectionManagerBuilder.create()
            .setDnsResolver(safeDns)
            .setMaxConnTotal(20)
            .setMaxConnPerRoute(4)
            .build();
    RequestConfig config =
        RequestConfig.custom()
            .setConnectTimeout(Timeout.of(connectTimeout))
            .setConnectionRequestTimeout(Timeout.of(connectTimeout))
            .setResponseTimeout(Timeout.of(responseTimeout))
            .build();
    // Redirect handling is off so that the fetch loop validates every hop itself. Compression is
    // off so the bytes counted are the bytes on the wire.
    http =
        HttpClients.custom()
            .setConnectionManager(manager)
            .setDefaultRequestConfig(config)
            .disableAutomaticRetries()
            .disableCookieManagement()
            .disableRedirectHandling()
            .disableContentCompression()
            .setUserAgent("Layers-Viewer/1.0")
            .build();
  }

  public Download fetch(String rawUrl) {
    // One deadline spans every hop. Closing it cancels the timer when fetch returns or throws.
    try (DownloadDeadline deadline = deadline()) {
      return fetch(rawUrl, deadline);
    }
  }

  private Download fetch(String rawUrl, DownloadDeadline deadline) {
    URI current = normalize(rawUrl);
    for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
      deadline.requireTime();
      // The rewrite happens before validate, so the rewritten host is checked like any other, and
      // the rewrite is tried again on each redirect hop.
      current = googleDriveDownload(current);
      validate(current);
      HttpGet get = new HttpGet(current);
      // The request is registered before execute so that the timer can cancel it mid-transfer.
      deadline.track(get);
      get.setHeader("Accept-Encoding", "identity");
      get.setHeader(
          "Accept",
          "application/vnd.openxmlformats-officedocument.wordprocessingml.document,"
              + "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,"
              + "application/vnd.openxmlformats-officedocument.presentationml.presentation,"
              + "application/octet-stream;q=0.8");
      try (CloseableHttpResponse response = http.execute(get)) {
        int status = response.getCode();
        if (isRedirect(status)) {
          Header location = response.getFirstHeader("Location");
          // A redirect on the fourth request (redirect == 3) is refused rather than followed.
          if (location == null || redirect == MAX_REDIRECTS)
            throw new Rejected(422, "ERR_VIEWER_REMOTE_REDIRECT");
          try {
            // A relative Location such as "/files/b.pdf" is resolved against the current URI. The
            // next pass validates the result.
            current = current.resolve(location.getValue());
          } catch (IllegalArgumentException badLocation) {
            throw new Rejected(422, "ERR_VIEWER_REMOTE_REDIRECT");
          }
          continue;
        }
        if (status != 200) throw new Rejected(422, "ERR_VIEWER_REMOTE_STATUS");
        Header encoding = response.getFirstHeader("Content-Encoding");
        if (encoding != null && !"identity".equalsIgnoreCase(encoding.getValue().strip()))
          throw new Rejected(415, "ERR_VIEWER_REMOTE_ENCODING");
        HttpEntity entity = response.getEntity();
        if (entity == null) throw new Rejected(422, "ERR_VIEWER_REMOTE_EMPTY");
        // A length of -1 (unknown) passes here. The real limit is applied after reading.
        if (entity.getContentLength() > maxBytes) throw new Rejected(413, "ERR_VIEWER_TOO_LARGE");
        byte[] bytes;
        try (InputStream input = entity.getContent()) {
          // Reading one byte past the cap exposes oversized bodies. With the 10 MiB default it
          // reads at most 10,485,761 bytes. The Integer.MAX_VALUE - 8 bound keeps the int cast
          // within array limits.
          bytes = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 8L, maxBytes + 1));
        }
        // A read that completed only after the timer fired is still reported as a timeout.
        deadline.requireTime();
        if (bytes.length == 0) throw new Rejected(422, "ERR_VIEWER_REMOTE_EMPTY");
        if (bytes.length > maxBytes) throw new Rejected(413, "ERR_VIEWER_TOO_LARGE");
        String mime = header(response.getFirstHeader("Content-Type"));
        String fileName = fileName(response.getFirstHeader("Content-Disposition"), current, mime);
        return new Download(fileName, mime, bytes);
      } catch (Rejected rejected) {
        throw rejected;
      } catch (IOException e) {
        // A cancelled request surfaces as an IOException, so the expired flag is what separates a
        // timeout (504) from other fetch failures (422).
        if (deadline.expired()) throw new Rejected(504, "ERR_VIEWER_REMOTE_TIMEOUT");
        throw new Rejected(422, "ERR_VIEWER_REMOTE_FETCH");
      }
    }
    throw new Rejected(422, "ERR_VIEWER_REMOTE_REDIRECT");
  }

  static URI normalize(String raw) {
    if (raw == null || raw.isBlank() || raw.length() > MAX_URL_CHARS)
      throw new Rejected(400, "ERR_VIEWER_URL");
    try {
      // The fragment is dropped, and the multi-argument constructor quotes illegal characters in
      // the path.
      URI uri = URI.create(raw.strip());
      URI base =
          new URI(
              uri.getScheme(),
              uri.getUserInfo(),
              uri.getHost(),
              uri.getPort(),
              uri.getPath(),
              null,
              null);
      // The raw query is kept as sent so encoded reserved characters keep their meaning.
      return uri.getRawQuery() == null ? base : URI.create(base + "?" + uri.getRawQuery());
    } catch (Exception badUrl) {
      throw new Rejected(400, "ERR_VIEWER_URL");
    }
  }

  static void validate(URI uri) {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if ((!"https".equals(scheme) && !"http".equals(scheme))
        || uri.getRawUserInfo() != null
        || uri.getHost() == null) throw new Rejected(400, "ERR_VIEWER_URL");
    int port = uri.getPort();
    // Only the default port or an explicit 80 or 443 is accepted, so ":8080" is rejected.
    if (port != -1 && port != 80 && port != 443) throw new Rejected(400, "ERR_VIEWER_URL");
    String host;
    try {
      // A Unicode host is converted to its ASCII form before the localhost checks and the lookup.
      host = IDN.toASCII(uri.getHost()).toLowerCase(Locale.ROOT);
    } catch (IllegalArgumentException invalidHost) {
      throw new Rejected(400, "ERR_VIEWER_URL");
    }
    if (host.isBlank() || host.equals("localhost") || host.endsWith(".localhost"))
      throw new Rejected(400, "ERR_VIEWER_PRIVATE_ADDRESS");
    try {
      // The check rejects the host if any of its addresses is non-public. requirePublic signals
      // this with the message "non-public address", which maps to 400 ERR_VIEWER_PRIVATE_ADDRESS.
      // Real lookup failures map to 422 ERR_VIEWER_REMOTE_DNS.
      for (InetAddress address : InetAddress.getAllByName(host)) requirePublic(address);
    } catch (UnknownHostException e) {
      throw new Rejected(
          "non-public address".equals(e.getMessage()) ? 400 : 422,
          "non-public address".equals(e.getMessage())
              ? "ERR_VIEWER_PRIVATE_ADDRESS"
              : "ERR_VIEWER_REMOTE_DNS");
    }
  }

  static void requirePublic(InetAddress address) throws UnknownHostException {
    byte[] bytes = address.getAddress();
    boolean blocked =
        address.isAnyLocalAddress()
            || address.isLoopbackAddress()
            || address.isLinkLocalAddress()
            || address.isSiteLocalAddress()
            || address.isMulticastAddress();
    if (bytes.length == 4) {
      int octet0 = bytes[0] & 0xFF;
      int octet1 = bytes[1] & 0xFF;
      blocked |=
          octet0 == 0
              || octet0 == 127
              || (octet0 == 100 && octet1 >= 64 && octet1 <= 127)
              || (octet0 == 169 && octet1 == 254)
              || (octet0 == 198 && (octet1 == 18 || octet1 == 19))
              || octet0 >= 224;
    } else if (bytes.length == 16) {
      int first = bytes[0] & 0xFF;
      // Blocks addresses whose first byte is 0xFC or 0xFD.
      blocked |= (first & 0xFE) == 0xFC;
      byte[] embedded = embeddedIpv4(bytes);
      // An IPv4 address carried inside an IPv6 one is checked recursively by the IPv4 rules above.
      if (embedded != null) requirePublic(InetAddress.getByAddress(embedded));
    }
    if (blocked) throw new UnknownHostException("non-public address");
  }

  private static byte[] embeddedIpv4(byte[] address) {
    if (address.length != 16) return null;
    // Under either of two fixed 12-byte prefixes, the last four bytes are taken as the IPv4
    // address.
    if (prefix(address, new int[] {0, 100, 255, 155, 0, 0, 0, 0, 0, 0, 0, 0}, 12)
        || prefix(address, new int[12], 12)) return Arrays.copyOfRange(address, 12, 16);
    // Addresses starting with bytes 0x20, 0x02 carry their IPv4 address in bytes 2 to 5.
    if ((address[0] & 0xFF) == 0x20 && (address[1] & 0xFF) == 0x02)
      return Arrays.copyOfRange(address, 2, 6);
    return null;
  }

  private static boolean prefix(byte[] address, int[] prefix, int bytes) {
    for (int i = 0; i < bytes; i++)
      if ((address[i] & 0xFF) != prefix[i]) return false;
    return true;
  }

  private DownloadDeadline deadline() {
    return new DownloadDeadline(deadlineExecutor, totalTimeout);
  }

  private static Duration positive(Duration value, Duration fallback) {
    return value == null || value.isZero() || value.isNegative() ? fallback : value;
  }

  static URI googleDriveDownload(URI uri) {
    // Other hosts pass through unchanged.
    if (!"drive.google.com".equalsIgnoreCase(uri.getHost())) return uri;
    Matcher path = DRIVE_FILE.matcher(uri.getPath() == null ? "" : uri.getPath());
    // The path form wins. Otherwise the decoded "id" query value is used, so
    // "/open?id=abcdefghij12" also rewrites.
    String id = path.matches() ? path.group(1) : query(uri.getRawQuery(), "id");
    return id == null || !id.matches("[A-Za-z0-9_-]{10,}")
        ? uri
        : URI.create(
            "https://drive.usercontent.google.com/download?id="
                + id
                + "&export=download&confirm=t");
  }

  private static String query(String raw, String name) {
    if (raw == null) return null;
    // The first pair with a matching name decides. A value that fails to decode yields null, which
    // leaves the URI unchanged.
    for (String part : raw.split("&")) {
      String[] pair = part.split("=", 2);
      if (pair.length == 2 && name.equals(pair[0])) {
        try {
          return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
          return null;
        }
      }
    }
    return null;
  }

  private static String fileName(Header disposition, URI uri, String mime) {
    String raw = header(disposition);
    Matcher encoded = RFC5987.matcher(raw);
    Matcher simple = SIMPLE_NAME.matcher(raw);
    // The encoded form is preferred over the plain filename= form when both are present.
    String name =
        encoded.find() ? decodeExtended(encoded.group(1)) : simple.find() ? simple.group(1) : "";
    if (name.isBlank()) {
      String path = uri.getPath() == null ? "" : uri.getPath();
      name = path.substring(path.lastIndexOf('/') + 1);
    }
    String ext = GuestViewerPolicy.extension(name);
    if (!GuestViewerPolicy.EXTENSIONS.contains(ext)) {
      ext = GuestViewerPolicy.extensionForMime(mime);
      // For example, a URL path "/files/" with type application/pdf gives the name "document.pdf".
      if (!ext.isBlank()) name = "document." + ext;
    }
    // A blank name, for example with no header, an empty path segment and an unknown type, makes
    // safeName throw GuestViewerPolicy.Rejected. That type is not caught by fetch's catch blocks.
    return GuestViewerPolicy.safeName(name);
  }

  private static String header(Header value) {
    return value == null ? "" : value.getValue();
  }

  private static String decodeExtended(String value) {
    try {
      // A literal plus is a valid character in this form and is not a space.
      return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException invalid) {
      return value;
    }
  }

  private static boolean isRedirect(int status) {
    return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
  }

  @Override
  @PreDestroy
  public void close() {
    // Pending deadline tasks are dropped, so later fetches have no working timer thread.
    deadlineExecutor.shutdownNow();
    try {
      http.close();
    } catch (IOException ignored) {
    }
  }

  public record Download(String fileName, String mime, byte[] bytes) {}

  /**
   * Tracks one fetch's total time. A scheduled task sets the expired flag and cancels whichever
   * request is active at that moment.
   */
  static final class DownloadDeadline implements AutoCloseable {
    private final AtomicBoolean expired = new AtomicBoolean();
    private final AtomicReference<HttpGet> active = new AtomicReference<>();
    private final ScheduledFuture<?> timeout;

    DownloadDeadline(ScheduledExecutorService executor, Duration timeoutDuration) {
      this.timeout =
          executor.schedule(
              () -> {
                expired.set(true);
                HttpGet request = active.get();
                if (request != null) request.cancel();
              },
              timeoutDuration.toNanos(),
              TimeUnit.NANOSECONDS);
    }

    void track(HttpGet request) {
      requireTime();
      active.set(request);
      // This covers the timer firing between requireTime and set, when the task would have found
      // no active request to cancel.
      if (expired()) request.cancel();
    }

    void requireTime() {
      if (expired()) throw new Rejected(504, "ERR_VIEWER_REMOTE_TIMEOUT");
    }

    boolean expired() {
      return expired.get();
    }

    @Override
    public void close() {
      // Uses false so a timer task already running is not interrupted. Clearing the active request
      // lets the last HttpGet be released.
      timeout.cancel(false);
      active.set(null);
    }
  }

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
