/*
 * Keeps a cached reachability flag for the server at the configured URL. A scheduled run, first 5
 * seconds after startup and then 60 seconds after each run ends, checks that the URL, API key and
 * secret are all set. It then only opens and closes a TCP connection to the URL's host and port.
 * Each outcome goes into volatile fields read by the getters, and a log line is written only when
 * the flag changes.
 */
package com.eldanix.config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Periodically checks reachability of the LiveKit server. Reachability is a TCP
 * handshake to the host and port of the configured LiveKit URL.
 */
@Slf4j
@Service
public class LiveKitHealthProbe {

    private static final int CONNECT_TIMEOUT_MS = 2_000;

    private final ExternalConfig cfg;

    private volatile boolean reachable;
    private volatile long lastProbeMs;
    private volatile String lastError;

    public LiveKitHealthProbe(ExternalConfig cfg) {
        this.cfg = cfg;
    }

    @Scheduled(initialDelay = 5_000, fixedDelay = 60_000)
    public void probe() {
        String url = cfg.getLivekitUrl();
        if (!StringUtils.hasText(url) || !StringUtils.hasText(cfg.getLivekitApiKey())
                || !StringUtils.hasText(cfg.getLivekitApiSecret())) {
            updateState(false, "credentials not configured");
            return;
        }
        try {
            URI uri = URI.create(toHttpScheme(url.trim()));
            String host = uri.getHost();
            if (!StringUtils.hasText(host)) {
                updateState(false, "invalid url: " + url);
                return;
            }
            int port = uri.getPort() > 0 ? uri.getPort() : (("https".equalsIgnoreCase(uri.getScheme())) ? 443 : 80);
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                updateState(true, null);
            }
        } catch (Exception e) {
            // Any failure, including a connect timeout after 2 seconds or a malformed URL, marks
            // the server unreachable with the exception's class name and message.
            updateState(false, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public boolean isReachable() {
        return reachable;
    }

    public long getLastProbeMs() {
        return lastProbeMs;
    }

    public String getLastError() {
        return lastError;
    }

    private void updateState(boolean ok, String error) {
        // reachable starts false, so a first failed probe logs nothing while the first success is
        // logged as a change.
        boolean prev = reachable;
        this.reachable = ok;
        this.lastError = error;
        this.lastProbeMs = System.currentTimeMillis();
        if (prev != ok) {
            if (ok) {
                log.info("LiveKit server reachable at {}", cfg.getLivekitUrl());
            } else {
                log.warn("LiveKit server unreachable at {} — {}", cfg.getLivekitUrl(), error);
            }
        }
    }

    /** ws(s)://host[:port]/path → http(s)://host[:port]/path for socket connect. */
    private static String toHttpScheme(String url) {
        if (url.startsWith("wss://")) return "https://" + url.substring(6);
        if (url.startsWith("ws://")) return "http://" + url.substring(5);
        return url;
    }
}
