package com.eldanix.service;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

/**
 * Finds the users mentioned in saved rich-text HTML. A mention is an element
 * marked with {@code data-user-id}, {@code data-layers-mention} or the
 * {@code mention} class, carrying the user's id.
 */
@Service
public class MentionExtractorService {

    private static final String MENTIONS = "[data-layers-mention], [data-user-id], .mention";

    /** Every user mentioned in the HTML, in order of first appearance. */
    public Set<UUID> extract(String html) {
        Set<UUID> ids = new LinkedHashSet<>();
        if (html == null || html.isBlank()) {
            return ids;
        }
        for (Element el : Jsoup.parseBodyFragment(html).select(MENTIONS)) {
            UUID id = idOf(el);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Users mentioned in the new HTML and not in the old one. */
    public Set<UUID> diff(String oldHtml, String newHtml) {
        Set<UUID> added = extract(newHtml);
        added.removeAll(extract(oldHtml));
        return added;
    }

    private static UUID idOf(Element el) {
        for (String attr : new String[] {"data-user-id", "data-layers-mention", "data-id"}) {
            String value = el.attr(attr).trim();
            if (!value.isEmpty()) {
                try {
                    return UUID.fromString(value);
                } catch (IllegalArgumentException notAnId) {
                    // try the next attribute
                }
            }
        }
        return null;
    }
}
