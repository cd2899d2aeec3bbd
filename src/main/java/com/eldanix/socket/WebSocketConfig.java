package com.eldanix.socket;

import com.eldanix.collab.CollabHandshakeInterceptor;
import com.eldanix.collab.YjsCollabHandler;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.socket.config.annotation.ServletWebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Configuration class for WebSockets.
 * Defines the endpoints "/ws", "/v1/ws", "/ws/gpu" and, when available, "/ws/collab/*",
 * with configurable allowed origin patterns.
 */
@Configuration
@Lazy(false)
public class WebSocketConfig {

    // Handlers injected into WebSocket config.
    private final PingHandler pingHandler;
    private final GpuProxyHandler gpuProxyHandler;

    // Optional collab handler; @Autowired(required = false) tolerates its absence.
    // When present, the collab route is registered in the same registry below.
    @Autowired(required = false)
    private YjsCollabHandler yjsCollabHandler;

    // Optional handshake interceptor, registered only alongside the collab handler.
    @Autowired(required = false)
    private CollabHandshakeInterceptor collabHandshakeInterceptor;

    @Value("${layers.ws.allowed-origin-patterns:*}")
    private String allowedOriginPatternsCsv;

    //region Constructor
    public WebSocketConfig(PingHandler pingHandler, GpuProxyHandler gpuProxyHandler) {
        this.pingHandler = pingHandler;
        this.gpuProxyHandler = gpuProxyHandler;
    }
    //endregion

    @Bean
    @Lazy(false)
    public HandlerMapping layersWebSocketHandlerMapping() {
        final var registry = new ServletWebSocketHandlerRegistry();
        registry.setOrder(Integer.MIN_VALUE);

        registry.addHandler(pingHandler, "/ws", "/v1/ws")
                .setAllowedOriginPatterns(getAllowedOriginPatterns());

        registry.addHandler(gpuProxyHandler, "/ws/gpu")
                .setAllowedOriginPatterns(getAllowedOriginPatterns());

        if (yjsCollabHandler != null) {
            var registration = registry.addHandler(yjsCollabHandler, "/ws/collab/*")
                    .setAllowedOriginPatterns(getAllowedOriginPatterns());
            if (collabHandshakeInterceptor != null) {
                registration.addInterceptors(collabHandshakeInterceptor);
            }
        }

        return registry.getHandlerMapping();
    }

    /**
     * Container WebSocket :
     *  - taille des buffers de messages
     *  - idle timeout global
     */
    @Bean
    public ServletServerContainerFactoryBean createWebSocketContainer() {
        final var container = new ServletServerContainerFactoryBean();
        // Allow large binary payloads.
        container.setMaxBinaryMessageBufferSize(10 * 1024 * 1024); // 10MB
        container.setMaxTextMessageBufferSize(1024 * 1024); // 1MB
        container.setMaxSessionIdleTimeout(300_000L); // 5 min
        return container;
    }

    private String[] getAllowedOriginPatterns() {
        if (allowedOriginPatternsCsv == null || allowedOriginPatternsCsv.isBlank()) {
            return new String[]{"*"};
        }

        return Arrays
                .stream(allowedOriginPatternsCsv.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toArray(String[]::new);
    }
}
