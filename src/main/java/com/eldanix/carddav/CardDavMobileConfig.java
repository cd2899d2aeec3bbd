package com.eldanix.carddav;

import java.net.URI;
import java.util.UUID;

/**
 * Builds an unsigned Apple {@code .mobileconfig} profile with exactly one
 * {@code com.apple.carddav.account} payload, pre-filled with the server,
 * login and password of the CardDAV address book.
 * <p>
 * Plain XML, no libraries: the payload is small and static, so escaping is
 * all that's needed.
 */
public final class CardDavMobileConfig {

    /** Content type of the profile document. */
    public static final String CONTENT_TYPE = "application/x-apple-aspen-config";

    private CardDavMobileConfig() {}

    /**
     * @param serverUrl   CardDAV server base URL.
     * @param login       CardDAV username.
     * @param password    CardDAV password.
     * @param displayName name shown for the profile and the contact account.
     */
    public static String build(String serverUrl, String login, String password, String displayName) {
        // URI.create throws IllegalArgumentException for a malformed URL.
        URI uri = URI.create(serverUrl);
        // Any scheme other than http, including none, turns SSL on. The comparison ignores case,
        // so "HTTP" means no SSL.
        boolean ssl = !"http".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : (ssl ? 443 : 80);
        // When no host can be parsed, e.g. "h/dav" without a scheme, the whole string is used as
        // the host name.
        String host = uri.getHost() != null ? uri.getHost() : serverUrl;
        // The principal lives under the server base path.
        String principalPath = trimToSlash(uri.getPath()) + "principal/";

        // Both UUIDs are fresh on every call, so each downloaded profile carries new identifiers.
        String payloadUuid = UUID.randomUUID().toString();
        String profileUuid = UUID.randomUUID().toString();

        // %1$s fills both the payload identifier and its UUID, and %9$s and %10$s both take
        // profileUuid.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                  <key>PayloadContent</key>
                  <array>
                    <dict>
                      <key>PayloadType</key><string>com.apple.carddav.account</string>
                      <key>PayloadVersion</key><integer>1</integer>
                      <key>PayloadIdentifier</key><string>md.layers.carddav.account.%1$s</string>
                      <key>PayloadUUID</key><string>%1$s</string>
                      <key>PayloadDisplayName</key><string>%2$s</string>
                      <key>CardDAVAccountDescription</key><string>%2$s</string>
                      <key>CardDAVHostName</key><string>%3$s</string>
                      <key>CardDAVPort</key><integer>%4$d</integer>
                      <key>CardDAVUseSSL</key><%5$s/>
                      <key>CardDAVPrincipalURL</key><string>%6$s</string>
                      <key>CardDAVUsername</key><string>%7$s</string>
                      <key>CardDAVPassword</key><string>%8$s</string>
                    </dict>
                  </array>
                  <key>PayloadType</key><string>Configuration</string>
                  <key>PayloadVersion</key><integer>1</integer>
                  <key>PayloadIdentifier</key><string>md.layers.carddav.%9$s</string>
                  <key>PayloadUUID</key><string>%10$s</string>
                  <key>PayloadDisplayName</key><string>%2$s</string>
                  <key>PayloadRemovalDisallowed</key><false/>
                </dict>
                </plist>
                """.formatted(
                payloadUuid,
                escape(displayName),
                escape(host),
                port,
                ssl ? "true" : "false",
                escape(principalPath),
                escape(login),
                escape(password),
                profileUuid,
                profileUuid,
                escape(displayName));
    }

    private static String trimToSlash(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    private static String escape(String raw) {
        if (raw == null) {
            return "";
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // twice. A null value yields an empty string element.
        return raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
