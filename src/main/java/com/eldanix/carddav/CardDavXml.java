/*
 * Builds WebDAV multistatus and error bodies as strings using the d:, c: and cs: prefixes, and
 * pulls hrefs and a sync token out of request bodies with regular expressions rather than an XML
 * parser. Fragments from okResponse, notFoundResponse, property and hrefProperty are concatenated
 * into multiStatus, and the sync-token variant adds its token just before the closing tag. Text
 * placed by href, message and token parameters is escaped, while values given to property and the
 * property fragments given to okResponse are inserted as they are.
 */
package com.eldanix.carddav;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small XML builder/parser helpers for CardDAV responses and request bodies.
 */
public final class CardDavXml {

    /**
     * Matches any element whose tag contains "href", with any prefix or attributes, and captures
     * its trimmed text; an element whose content holds a '<' does not match.
     */
    private static final Pattern HREF_PATTERN = Pattern.compile(
            "<[^>]*href[^>]*>\\s*([^<]+?)\\s*</[^>]*href[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Unlike the href pattern, the content may be empty, so an empty sync-token element yields ""
     * rather than null.
     */
    private static final Pattern SYNC_TOKEN_PATTERN = Pattern.compile(
            "<[^>]*sync-token[^>]*>\\s*([^<]*?)\\s*</[^>]*sync-token[^>]*>", Pattern.CASE_INSENSITIVE);

    /** RFC 3744 error precondition for missing privileges. */
    public static final String NEED_PRIVILEGES =
            "d:need-privileges";

    /**
     * Precondition element name for an unsupported REPORT, meant for error(precondition, message).
     */
    public static final String SUPPORTED_REPORT =
            "d:supported-report";

    /** CardDAV error precondition for an unusable vCard body. */
    public static final String VALID_ADDRESS_DATA =
            "c:valid-address-data";

    private CardDavXml() {}

    /** RFC 6578 sync-collection REPORT response. */
    public static String multiStatus(List<String> responses, String syncToken) {
        String body = multiStatus(responses);
        // Relies on multiStatus always ending with "</d:multistatus>": cutting those 16 characters
        // reopens the root, the token element is appended, and the closing tag is restored, making
        // the token the last child.
        return body.substring(0, body.length() - "</d:multistatus>".length())
                + property("d:sync-token", escape(syncToken))
                + "</d:multistatus>";
    }

    /**
     * Wraps the given property fragments in one 200 OK propstat; null entries are skipped, and
     * fragments are appended unescaped, so they should already be markup from property or
     * hrefProperty.
     */
    public static String okResponse(String href, String... properties) {
        StringBuilder out = new StringBuilder(512);
        out.append("<d:response>");
        out.append("<d:href>").append(escape(href)).append("</d:href>");
        out.append("<d:propstat><d:prop>");
        for (String property : properties) {
            if (property != null) out.append(property);
        }
        out.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>");
        out.append("</d:response>");
        return out.toString();
    }

    public static String notFoundResponse(String href) {
        return "<d:response><d:href>" + escape(href) +
                "</d:href><d:status>HTTP/1.1 404 Not Found</d:status></d:response>";
    }

    public static String multiStatus(List<String> responses) {
        StringBuilder out = new StringBuilder(2048);
        // The text block closes on the same line, so the declaration has no trailing newline and
        // the root element follows it directly.
        out.append("""
                <?xml version="1.0" encoding="UTF-8"?>""");
        out.append("<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:carddav\" " +
                "xmlns:cs=\"http://calendarserver.org/ns/\">");
        for (String response : responses) {
            // Null and blank fragments are dropped, so optional responses can be passed without
            // filtering.
            if (response != null && !response.isBlank()) {
                out.append(response);
            }
        }
        out.append("</d:multistatus>");
        return out.toString();
    }

    public static String property(String name, String value) {
        // The value is inserted unescaped so nested markup can be passed; a null value gives an
        // empty element such as <d:getetag></d:getetag>.
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }

    public static String hrefProperty(String name, String href) {
        return "<" + name + "><d:href>" + escape(href) + "</d:href></" + name + ">";
    }

    /**
     * DAV:error body with a response description.
     */
    public static String error(String message) {
        return error(null, message);
    }

    /**
     * DAV:error body with an optional error precondition element such as
     * {@code d:need-privileges}.
     */
    public static String error(String precondition, String message) {
        // Produces a standalone document with its own XML declaration; a precondition such as
        // NEED_PRIVILEGES becomes an empty element <d:need-privileges/> placed before the
        // description.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<d:error xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:carddav\">" +
                (precondition == null ? "" : "<" + precondition + "/>") +
                "<d:responsedescription>" + escape(message) + "</d:responsedescription>" +
                "</d:error>";
    }

    /** Returns hrefs in document order with XML entities left encoded. */
    public static List<String> extractHrefs(String body) {
        // Null input returns an empty, mutable list instead of null.
        ArrayList<String> hrefs = new ArrayList<>();
        if (body == null) return hrefs;
        Matcher matcher = HREF_PATTERN.matcher(body);
        while (matcher.find()) {
            hrefs.add(matcher.group(1));
        }
        return hrefs;
    }

    /** Returns the RFC 6578 sync-token value, or null if absent. */
    public static String extractSyncToken(String body) {
        if (body == null) return null;
        Matcher matcher = SYNC_TOKEN_PATTERN.matcher(body);
        // Only the first sync-token match is used; any later ones are ignored.
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String cdata(String raw) {
        // A "]]>" inside the data would end the section early, so it is split across two sections:
        // "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>.
        return "<![CDATA[" + (raw == null ? "" : raw.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
    }

    public static String escape(String raw) {
        if (raw == null) return "";
        // Ampersand is replaced first; replacing it later would turn the &lt; produced for '<'
        // into &amp;lt;. Null becomes an empty string.
        return raw
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
