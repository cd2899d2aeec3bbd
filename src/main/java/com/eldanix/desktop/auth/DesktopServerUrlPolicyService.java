package com.eldanix.desktop.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Checks a server URL given to the desktop program (sign-in, sync, hand-off) and returns it in the
 * form the desktop stores: trimmed, without trailing slashes.
 */
@Service
@Profile("desktop")
public class DesktopServerUrlPolicyService {

    /**
     * @throws IllegalArgumentException when the URL is empty, not absolute http(s), has no host, or
     *                                  carries credentials, a query or a fragment
     */
    public String validateAndNormalize(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            throw new IllegalArgumentException("serverUrl is empty");
        }
        String url = rawUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("serverUrl is not a valid URL: " + e.getReason());
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("serverUrl must start with http:// or https://");
        }
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException("serverUrl has no host");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("serverUrl must not contain credentials");
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("serverUrl must not contain a query or fragment");
        }
        return url;
    }
}
