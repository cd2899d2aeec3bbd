package com.eldanix.profile;

import com.eldanix.network.NodeIdentityService;

import java.net.URI;
import java.util.Locale;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Идентичность этого узла в профилях федерации: хост, относительно которого
 * строится канонический {@code @имя@домен}, и идентификатор узла.
 */
@Component
public class ProfileNodeIdentity {

    /**
     * With ObjectProvider the node identity service may be absent. It is looked up again on every
     * call.
     */
    private final ObjectProvider<NodeIdentityService> nodeIdentityProvider;
    private final String configuredHost;

    public ProfileNodeIdentity(ObjectProvider<NodeIdentityService> nodeIdentityProvider,
                               @Value("${layers.profile.host:}") String configuredHost,
                               @Value("${app.redirect-url:}") String appRedirectUrl) {
        this.nodeIdentityProvider = nodeIdentityProvider;
        // The host is resolved once at construction and is already lower-cased.
        this.configuredHost = resolveHost(configuredHost, appRedirectUrl);
    }

    /**
     * Собственный хост узла: {@code layers.profile.host}, иначе хост из
     * {@code app.redirect-url}, иначе пустая строка.
     */
    private static String resolveHost(String configured, String appRedirectUrl) {
        if (configured != null && !configured.isBlank()) {
            // Locale.ROOT keeps lower-casing independent of the server locale.
            return configured.trim().toLowerCase(Locale.ROOT);
        }
        if (appRedirectUrl == null || appRedirectUrl.isBlank()) {
            return "";
        }
        try {
            // URI.create throws IllegalArgumentException on malformed input, and getHost is null
            // when the URL has no host part. Both cases yield an empty host.
            String host = URI.create(appRedirectUrl.trim()).getHost();
            return (host == null || host.isBlank()) ? "" : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Узел, которому принадлежат профили этого инстанса. */
    public String host() {
        return configuredHost;
    }

    /**
     * Идентификатор узла из {@link NodeIdentityService}; если его нет —
     * собственный хост.
     */
    public String nodeId() {
        NodeIdentityService svc = nodeIdentityProvider.getIfAvailable();
        if (svc != null) {
            try {
                // A blank id or a failing service falls back to the host, which may be an empty
                // string.
                String id = svc.nodeId();
                if (id != null && !id.isBlank()) {
                    return id;
                }
            } catch (RuntimeException ignore) {
                // идентификатор недоступен — берётся хост
            }
        }
        return configuredHost;
    }

    /** Хост — наш, если пустой или совпадает с нашим хостом либо идентификатором узла. */
    public boolean isSelf(String host) {
        if (host == null || host.isBlank()) {
            // A missing host means the local node.
            return true;
        }
        String h = host.trim().toLowerCase(Locale.ROOT);
        // The node id is compared exactly as the service returns it, against lower-cased input.
        return h.equals(configuredHost) || h.equals(nodeId());
    }

    /** Каноническое имя относительно хоста этого узла. */
    public String canonical(String username) {
        // Canonical names always use the configured host, never the node id.
        return UsernamePolicy.canonical(username, configuredHost);
    }
}
