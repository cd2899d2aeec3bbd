package com.eldanix.ai;

import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.config.ExternalConfig;
import com.eldanix.util.PublicRequestUrlUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Адрес собственного MCP-сервера Layers для ассистента.
 *
 * Берётся из настроек узла, а если там пусто — из свойств или вычисляется
 * по публичному адресу самого Layers.
 */
@Component
public class AssistantMcpUrl {

    private static final String MCP_PATH = "/mcp";
    /**
     * Hosts are compared after lowercasing and stripping IPv6 brackets. An origin or domain with
     * one of these hosts is never used, because such an address points back at the machine itself.
     */
    private static final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1", "::1", "0.0.0.0");

    private final AiNodeSettings settings;
    private final ExternalConfig config;

    public AssistantMcpUrl(@Lazy AiNodeSettings settings, ExternalConfig config) {
        this.settings = settings;
        this.config = config;
    }

    /**
     * Источники по порядку: настройка узла, явное свойство, нелокальный дефолт
     * из свойств, публичный адрес приложения, адрес текущего запроса и, наконец,
     * дефолт из свойств, если MCP включён. Иначе — пустая строка.
     */
    public String resolve() {
        String fromRegistry = settings.mcpUrl();
        if (isSet(fromRegistry)) return fromRegistry.trim();

        /* Явно заданный адрес ассистента из свойств. */
        String fromProperties = config.getAssistantMcpUrlRaw();
        if (isSet(fromProperties)) return fromProperties.trim();

        /* Дефолт из свойств годится, только если это не локальный адрес разработки. */
        String propertiesDefault = config.getAssistantMcpUrlDefault();
        // Only this exact string counts as the dev default. A trailing slash or another port makes
        // it count as non-local. Even when skipped here, it is still the last fallback below.
        boolean isLocalDevDefault = "http://localhost:8091/mcp".equals(propertiesDefault);
        if (isSet(propertiesDefault) && !isLocalDevDefault) return propertiesDefault.trim();

        /* Публичный адрес приложения: appRedirectUrl или домен Layers. */
        String fromAppAddress = fromAppAddress();
        if (isSet(fromAppAddress)) return fromAppAddress;

        /* Адрес, по которому пришёл текущий запрос. */
        String fromRequest = fromCurrentRequest();
        if (isSet(fromRequest)) return fromRequest;

        /* Последний шанс: дефолт из свойств, но только при включённом MCP. */
        return (config.isMcpEnabled() && isSet(propertiesDefault)) ? propertiesDefault.trim() : "";
    }

    /** @return адрес или {@code null}, если его не удалось определить. */
    public String resolveOrNull() {
        // A blank result from resolve() becomes null, so callers can test for a missing address
        // with a null check only.
        String url = resolve();
        return url.isBlank() ? null : url;
    }

    /* ---------------------------------------------------------------- */

    /**
     * MCP-адрес по публичному адресу Layers: сначала {@code appRedirectUrl},
     * затем нелокальный домен приложения со схемой по настройке SSL.
     */
    private String fromAppAddress() {
        String base = originOf(config.getAppRedirectUrl());
        if (isSet(base)) return base + MCP_PATH;
        String domain = config.getLayersAppDomain();
        if (isSet(domain) && !isLocal(domain.trim())) {
            String scheme = config.isSslEnabled() ? "https://" : "http://";
            return originOf(scheme + domain.trim()) + MCP_PATH;
        }
        return "";
    }

    /** Общая часть URL-а: {@code https://app.example:443/app} → {@code https://app.example:443}; для локальных хостов — пусто. */
    private static String originOf(String url) {
        if (!isSet(url)) return "";
        String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            // Without a scheme, "app.example" would parse as a path with no host and the result
            // would be empty, so https is assumed.
            trimmed = "https://" + trimmed;
        }
        try {
            URI uri = new URI(trimmed);
            String host = uri.getHost();
            // The host is null when the authority cannot be parsed as a server name, and that is
            // treated like a local host.
            if (host == null || isLocal(host)) return "";
            StringBuilder origin = new StringBuilder(uri.getScheme()).append("://").append(host);
            // getPort() returns -1 when no port is written, so the default port is left out of the
            // origin.
            if (uri.getPort() > 0) origin.append(':').append(uri.getPort());
            return origin.toString();
        } catch (URISyntaxException notAnUrl) {
            return "";
        }
    }

    private static boolean isLocal(String host) {
        /* URI отдаёт IPv6-хост в квадратных скобках */
        String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return LOCAL_HOSTS.contains(bare.toLowerCase());
    }

    /**
     * MCP-адрес по текущему входящему запросу.
     */
    private String fromCurrentRequest() {
        try {
            // Outside an HTTP request this throws, and the catch turns that into an empty string
            // so resolve() can still reach its last fallback.
            String base = PublicRequestUrlUtils.currentContextPathWith(MCP_PATH);
            return base == null ? "" : base.trim();
        } catch (RuntimeException outsideRequest) {
            /* вызов вне запроса */
            return "";
        }
    }

    private static boolean isSet(String value) {
        return value != null && !value.isBlank();
    }
}
