package com.eldanix.appstore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Composes the {@code LAYERS_API_URL} environment variable that App Store
 * modules use to reach this backend.
 *
 * <ul>
 *   <li>If {@code LAYERS_API_URL} is set on the host env, that value
 *       wins as-is.</li>
 *   <li>Otherwise the contributor returns
 *       {@code http://<container-name>:<port>} when running inside a
 *       Docker container, or
 *       {@code http://host.docker.internal:<port>} otherwise.</li>
 * </ul>
 */
@Component
public class BackendAddressContributor implements ComposeEnvContributor {

    private static final Logger log = LoggerFactory.getLogger(BackendAddressContributor.class);

    public static final String HOST_GATEWAY_NAME = "host.docker.internal";

    private final ObjectProvider<DockerAppManager> dockerProvider;
    private final String serverPort;
    /**
     * volatile so a URL derived on one thread is visible to others; once set it is reused for the
     * rest of the process.
     */
    private volatile String cached;

    public BackendAddressContributor(ObjectProvider<DockerAppManager> dockerProvider,
                                     @Value("${server.port:8080}") String serverPort) {
        this.dockerProvider = dockerProvider;
        this.serverPort = serverPort;
    }

    @Override
    public Map<String, String> composeEnv(String appId) {
        String url = backendUrl();
        // An empty map means no LAYERS_API_URL is contributed for this app.
        if (url == null || url.isBlank()) return Map.of();
        Map<String, String> env = new LinkedHashMap<>();
        env.put("LAYERS_API_URL", url);
        return env;
    }

    /**
     * Returns the backend URL to hand to App Store modules.
     */
    public String backendUrl() {
        // Explicit override from the environment.
        String explicit = System.getenv("LAYERS_API_URL");
        // The env var is read on every call, ahead of the cache, so it always wins over a cached
        // value.
        if (explicit != null && !explicit.isBlank()) return explicit;
        if (cached != null) return cached;

        String self = selfContainerName();
        String url = self != null
                ? "http://" + self + ":" + serverPort
                : "http://" + HOST_GATEWAY_NAME + ":" + serverPort;
        // The gateway fallback is cached too, so the container name is not looked up again later.
        cached = url;
        log.info("modules will reach this server at {}", url);
        return url;
    }

    /**
     * Resolves the name of the container this backend runs in by asking the
     * Docker daemon. Returns null if Docker isn't available or we're not
     * inside a container.
     */
    private String selfContainerName() {
        DockerAppManager docker = dockerProvider.getIfAvailable();
        if (docker == null) return null;
        try {
            // /.dockerenv marks a Docker container; /etc/hostname holds the
            // container's hostname, which the daemon resolves to its name.
            if (!Files.exists(Paths.get("/.dockerenv"))) {
                return null;
            }
            // trim drops the trailing newline; an empty hostname falls back to the gateway
            // address.
            String selfId = Files.readString(Paths.get("/etc/hostname")).trim();
            if (selfId.isEmpty()) return null;
            String name = docker.inspectContainerName(selfId);
            if (name == null || name.isBlank()) return null;
            return name.startsWith("/") ? name.substring(1) : name;
        } catch (Exception e) {
            log.debug("could not determine own container name: {}", e.getMessage());
            return null;
        }
    }
}
