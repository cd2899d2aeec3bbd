/*
 * Downloads a calendar feed over HTTP(S) within one overall deadline and a byte cap, and checks
 * feed URLs. normalize checks a raw URL and rewrites webcal to https. fetch does not call
 * normalize on its start URI, but it runs every redirect target through it before following. One
 * deadline, set when fetch starts, is shared by up to four requests, and a shared daemon watchdog
 * thread cancels whichever request is running when that deadline expires. Status codes, size and
 * time limits and I/O failures all leave fetch as a FeedException carrying a short status id such
 * as TIMEOUT or NOT_FOUND.
 */
package com.eldanix.calendar.subscriptions;

import com.eldanix.mailbox.service.MailboxUnsubscribeService;

import jakarta.annotation.PreDestroy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/** Fetcher for {@code .ics} feeds. It uses the DNS resolver of
 *  {@code MailboxUnsubscribeService} with its own HTTP client: a small
 *  connection pool, a wall-clock deadline that also bounds the response-body
 *  read, a size cap, at most three manually re-validated redirects, and a
 *  watchdog that cancels the request if the deadline expires while the
 *  peer is silent. Errors are reduced to short status ids before they leave
 *  the class. */
@Component
@Profile("server")
public class IcsFeedFetcher {

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes; the limit applies both to a declared Content-Length and
     * to the bytes actually read.
     */
    static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * Default time for a whole fetch call, with redirects and the body read included; the
     * constructor also uses it for the client's base timeouts.
     */
    static final Duration DEADLINE = Duration.ofSeconds(15);
    /**
     * Counts followed redirects, so fetch makes at most four requests: the start URI plus three
     * Location hops.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * A single thread, shared by every instance, runs the per-request cancel tasks; being a
     * daemon, it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ics-feed-watchdog");
                t.setDaemon(true);
                return t;
            });

    public static class FeedException extends Exception {
        private final String status;
        public FeedException(String status) { super(status); this.status = status; }
        public String status() { return status; }
    }

    private final CloseableHttpClient http;
    private final boolean allowHttp;
    private final Duration deadline;
    private final int maxBytes;

    /**
     * Only the private-hosts flag is configurable here; plain http stays off and the default
     * deadline and size cap apply.
     */
    @Autowired
    public IcsFeedFetcher(@Value("${calendar.subscriptions.allow-private-hosts:false}")
                          boolean allowPrivateHosts) {
        this(allowPrivateHosts, false, DEADLINE, MAX_BYTES);
    }

    /**
     * allowHttp is also passed to normalize for redirect targets, so this fetcher follows http
     * redirects and skips the localhost check when the flag is set.
     */
    IcsFeedFetcher(boolean allowPrivateHosts, boolean allowHttp,
                   Duration deadline, int maxBytes) {
        this.allowHttp = allowHttp;
        this.deadline = deadline;
        this.maxBytes = maxBytes;
        // At most 10 pooled connections, 2 per route; host lookups go through the resolver from
        // MailboxUnsubscribeService.safeDns, given the allow-private-hosts flag.
        PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setDnsResolver(MailboxUnsubscribeService.safeDns(allowPrivateHosts))
                .setMaxConnTotal(10).setMaxConnPerRoute(2).build();
        // Fallback timeouts; fetch replaces them on each request with the time still left.
        RequestConfig base = RequestConfig.custom()
                .setConnectTimeout(Timeout.of(deadline))
                .setConnectionRequestTimeout(Timeout.of(deadline))
                .setResponseTimeout(Timeout.of(deadline))
                .build();
        // Redirect handling is off so fetch can check each Location itself, and without
        // decompression the cap counts the body bytes as received.
        this.http = HttpClients.custom()
                .setConnectionManager(cm)
                .setDefaultRequestConfig(base)
                .disableAutomaticRetries()
                .disableCookieManagement()
                .disableRedirectHandling()
                .disableContentCompression()
                .setUserAgent("Layers-Calendar/1.0 (ICS subscription)")
                .build();
    }

    @PreDestroy
    void close() throws IOException { http.close(); }

    /** Accepts {@code https://} URLs without userinfo and with the default port;
    * {@code webcal://} is treated as {@code https://}. Localhost names are
    * rejected. */
    public static URI normalize(String raw) {
        // The public form never allows http, so only https and webcal URLs pass.
        return normalize(raw, false);
    }

    static URI normalize(String raw, boolean allowHttp) {
        if (raw == null) throw new IllegalArgumentException("empty");
        String s = raw.strip();
        if (s.isEmpty() || s.length() > 4096) throw new IllegalArgumentException("length");
        if (s.regionMatches(true, 0, "webcal://", 0, 9)) s = "https://" + s.substring(9);
        URI uri;
        try {
            uri = new URI(s);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("syntax");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean https = "https".equals(scheme);
        if (!https && !(allowHttp && "http".equals(scheme)))
            throw new IllegalArgumentException("scheme");
        if (uri.getRawUserInfo() != null) throw new IllegalArgumentException("userinfo");
        if (uri.getHost() == null || uri.getHost().isBlank())
            throw new IllegalArgumentException("host");
        if (https && uri.getPort() != -1 && uri.getPort() != 443)
            throw new IllegalArgumentException("port");
        // The host is converted to ASCII and lowercased only for this check; the returned URI
        // keeps the host as written.
        String host = IDN.toASCII(uri.getHost()).toLowerCase(Locale.ROOT);
        if (!allowHttp && (host.equals("localhost") || host.endsWith(".localhost")))
            throw new IllegalArgumentException("host");
        return uri;
    }

    public byte[] fetch(URI start) throws FeedException {
        // Set once per call, so time spent on earlier hops shrinks what later hops and the body
        // read may use.
        long deadlineAt = System.nanoTime() + deadline.toNanos();
        URI current = start;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            long left = deadlineAt - System.nanoTime();
            if (left <= 0) throw new FeedException("TIMEOUT");
            HttpGet get = new HttpGet(current);
            get.setHeader("Accept", "text/calendar, */*;q=0.1");
            // Nanoseconds left become whole milliseconds with a floor of 1: 2,500,000 ns gives 2
            // ms, and 500,000 ns gives 0, which is raised to 1 ms.
            Timeout remaining = Timeout.ofMilliseconds(Math.max(1L, left / 1_000_000L));
            get.setConfig(RequestConfig.custom()
                    .setConnectTimeout(remaining)
                    .setConnectionRequestTimeout(remaining)
                    .setResponseTimeout(remaining)
                    .build());
            // The per-request timeouts do not bound the whole exchange; the watchdog
            // cancels the request (including a stalled body read) when the
            // overall deadline expires.
            ScheduledFuture<?> watchdog = WATCHDOG.schedule(get::cancel, left, TimeUnit.NANOSECONDS);
            // The finally clause cancels this hop's watchdog even on continue, so a late cancel
            // cannot hit the next request.
            try (ClassicHttpResponse resp = http.executeOpen(null, get, null)) {
                int code = resp.getCode();
                if (code >= 300 && code < 400) {
                    Header loc = resp.getFirstHeader("Location");
                    get.cancel();
                    if (loc == null) throw new FeedException("HTTP_" + code);
                    try {
                        // Relative Locations resolve against the current URI, and the result must
                        // pass normalize again.
                        current = normalize(current.resolve(loc.getValue()).toString(), allowHttp);
                    } catch (IllegalArgumentException e) {
                        throw new FeedException("REDIRECT_REFUSED");
                    }
                    continue;
                }
                // 401/403 map to FORBIDDEN and 404/410 to NOT_FOUND; any other non-2xx code, 1xx
                // included, maps to HTTP_ followed by the code.
                if (code < 200 || code >= 300) {
                    get.cancel();
                    if (code == 401 || code == 403) throw new FeedException("FORBIDDEN");
                    if (code == 404 || code == 410) throw new FeedException("NOT_FOUND");
                    throw new FeedException("HTTP_" + code);
                }
                HttpEntity entity = resp.getEntity();
                if (entity == null) throw new FeedException("EMPTY");
                // An unknown length is reported as -1 and passes here; readLimited then enforces
                // the cap.
                if (entity.getContentLength() > maxBytes) {
                    get.cancel();
                    throw new FeedException("TOO_LARGE");
                }
                InputStream in = entity.getContent();
                try {
                    return readLimited(in, maxBytes, deadlineAt);
                } catch (FeedException e) {
                    get.cancel();
                    throw e;
                }
            } catch (IOException e) {
                throw new FeedException(System.nanoTime() >= deadlineAt
                        ? "TIMEOUT" : "UNREACHABLE");
            } finally {
                watchdog.cancel(false);
            }
        }
        throw new FeedException("TOO_MANY_REDIRECTS");
    }

    /** Reads the body, but never more than {@code max} bytes, and fails once
     *  the deadline has passed. */
    static byte[] readLimited(InputStream in, int max, long deadlineNanos)
            throws IOException, FeedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            // The check runs before writing, so a body of exactly max bytes is accepted: with
            // 5,242,000 bytes buffered, a full 16,384-byte chunk fails.
            if (out.size() + n > max) throw new FeedException("TOO_LARGE");
            // This check runs only after a read returns; a stalled read is ended by the watchdog
            // instead.
            if (System.nanoTime() > deadlineNanos) throw new FeedException("TIMEOUT");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
