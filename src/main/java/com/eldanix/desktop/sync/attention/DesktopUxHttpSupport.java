/*
 * Builds pooled Apache HttpClient instances wrapped in Spring request factories and RestTemplates,
 * caching one set per timeout after clamping it to 250–60000 ms. createRequestFactory and
 * restTemplate read the same cache entry, so for a given timeout both return objects backed by one
 * client. shutdown closes and removes every cached client.
 */
package com.eldanix.desktop.sync.attention;

import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Cached HTTP client support for Desktop UX endpoints (one client per clamped timeout).
 */
public final class DesktopUxHttpSupport {
    
    private DesktopUxHttpSupport() {}
    
    /**
     * Keyed by clamped timeout in milliseconds; computeIfAbsent builds at most one Holder per key,
     * even under concurrent calls.
     */
    private static final ConcurrentHashMap<Integer, Holder> CACHE = new ConcurrentHashMap<>();
    
    public static HttpComponentsClientHttpRequestFactory createRequestFactory(int timeoutMs) {
        int t = clampTimeout(timeoutMs);
        // Example: 100 and 250 both map to key 250 and share one client; 90000 maps to 60000.
        return CACHE.computeIfAbsent(t, DesktopUxHttpSupport::build).requestFactory;
    }
    
    public static RestTemplate restTemplate(int timeoutMs) {
        int t = clampTimeout(timeoutMs);
        return CACHE.computeIfAbsent(t, DesktopUxHttpSupport::build).restTemplate;
    }
    
    /**
     * Package-private so the lifecycle component can call it. remove(k, h) succeeds only while the
     * entry still holds this Holder, so a client that another thread has just put there is not
     * closed. A call after shutdown simply builds a new client.
     */
    static void shutdown() {
        CACHE.forEach((k, h) -> {
            if (!CACHE.remove(k, h)) {
                return;
            }
            try {
                h.close();
            } catch (Exception ignore) {
                // best-effort
            }
        });
    }
    
    private static int clampTimeout(int timeoutMs) {
        int t = Math.max(250, timeoutMs);
        return Math.min(60_000, t);
    }
    
    private static Holder build(int timeoutMs) {
        // The single timeout governs connect, pool lease, response wait and socket reads alike.
        Timeout timeout = Timeout.ofMilliseconds(timeoutMs);

        // JVM-default trust material, TLS 1.2/1.3 only.
        SSLContext sslContext = SSLContexts.createDefault();

        SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(sslContext)
                .setTlsVersions(TLS.V_1_2, TLS.V_1_3)
                .build();

        SocketConfig socketConfig = SocketConfig.custom()
                .setSoTimeout(timeout)
                .build();

        // At most 20 pooled connections in total and 10 to one route; connections older than two
        // minutes are not reused.
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setConnectionTimeToLive(TimeValue.ofMinutes(2))
                .setMaxConnTotal(20)
                .setMaxConnPerRoute(10)
                .setDefaultSocketConfig(socketConfig)
                .setSSLSocketFactory(sslSocketFactory)
                .build();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setResponseTimeout(timeout)
                .build();

        // A background evictor closes connections left idle for 30 s.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .evictIdleConnections(TimeValue.ofSeconds(30))
                .build();
        
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        
        return new Holder(httpClient, requestFactory, restTemplate);
    }
    
    /**
     * Keeps the client alongside the factory and template built on it, so shutdown can close the
     * client.
     */
    private static final class Holder implements AutoCloseable {
        private final CloseableHttpClient httpClient;
        private final HttpComponentsClientHttpRequestFactory requestFactory;
        private final RestTemplate restTemplate;
        
        private Holder(CloseableHttpClient httpClient, HttpComponentsClientHttpRequestFactory requestFactory, RestTemplate restTemplate) {
            this.httpClient = httpClient;
            this.requestFactory = requestFactory;
            this.restTemplate = restTemplate;
        }
        
        @Override
        public void close() throws Exception {
            httpClient.close();
        }
    }
}
