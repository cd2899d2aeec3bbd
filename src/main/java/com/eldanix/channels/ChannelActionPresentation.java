package com.eldanix.channels;

import com.eldanix.guesttemplates.GuestTemplateCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Server-side presentation enrichment for a channel-action's doc reference. The persisted map
 * already carries `slug` + `url`; this adds a `title` resolved from the
 * {@link com.eldanix.guesttemplates.GuestTemplateCatalog} (file templates resolve to their file
 * name). If the doc isn't found the map is left un-enriched.
 */
@Profile("!desktop")
@Component
public class ChannelActionPresentation {

  private final GuestTemplateCatalog catalog;

  public ChannelActionPresentation(GuestTemplateCatalog catalog) {
    this.catalog = catalog;
  }

  /** Add a `title` key for a doc action. Returns the input unchanged for any other type. */
  public Map<String, Object> enrich(Map<String, Object> action) {
    if (action == null) return null;
    // An exact match is enough because parse always stores the type lower-cased.
    if (!"doc".equals(action.get("type"))) return action;
    Object rawSlug = action.get("slug");
    // A missing or non-string slug leaves the action untouched rather than failing.
    if (!(rawSlug instanceof String slug)) return action;
    Optional<GuestTemplateCatalog.Template> tpl = catalog.findForGuest(slug);
    String title = tpl.map(t -> t.isFile() ? t.fileName() : t.title()).orElse(null);
    if (title == null || title.isBlank()) return action;
    // A copy is made, so the caller's map is never mutated. A new map is returned only when a
    // title was found.
    Map<String, Object> out = new LinkedHashMap<>(action);
    out.put("title", title);
    return out;
  }
}
