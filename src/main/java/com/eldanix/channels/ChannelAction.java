package com.eldanix.channels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allow-list validation + JSON serialisation for channel-action cards. A raw action is reduced to
 * a small known-safe shape so a channel message can never carry an arbitrary `javascript:`/`data:`
 * URL or an unexpected field through to the client.
 *
 * <p>Five `type` values are accepted:
 * <ul>
 *   <li>{@code doc}      — carries `slug` OR a `url` of the shape `/t/<slug>` (or absolute
 *       `https://<host>/t/<slug>`). The stored form is always the slug plus the relative
 *       `/t/<slug>` URL. The title is added server-side via {@link ChannelActionPresentation}.</li>
 *   <li>{@code deadline} — carries `date` (ISO), `country` (ISO 3166-1 alpha-2) and an optional
 *       `doc_slug` (allow-list-validated).</li>
 *   <li>{@code service}  — carries an absolute https `url`.</li>
 *   <li>{@code demo}     — same shape as service.</li>
 *   <li>{@code cmd}      — carries a non-blank `text`.</li>
 * </ul>
 *
 * The deadline `doc_slug` is allow-list-validated only; it is not checked against any catalog.
 */
public final class ChannelAction {

  static final ObjectMapper MAPPER = new ObjectMapper();

  /** Doc slug allow-list. */
  private static final Pattern SLUG = Pattern.compile("^[a-z0-9][a-z0-9-]{0,119}$");
  /** Relative or absolute https doc URL: `/t/<slug>` or `https://<host>/t/<slug>`. */
  private static final Pattern DOC_URL = Pattern.compile("^(https://[a-z0-9.-]+(:\\d+)?)?/t/([a-z0-9][a-z0-9-]{0,119})/?$");
  /** ISO 3166-1 alpha-2 country code (uppercase). */
  private static final Pattern COUNTRY = Pattern.compile("^[A-Z]{2}$");
  /** Length ceilings for command text and service/demo URLs. */
  private static final int MAX_CMD = 2000;
  private static final int MAX_URL = 1000;

  private ChannelAction() {}

  /**
   * Validate + reduce a raw JSON-decoded object to a known-safe channel-action map, or empty when
   * it doesn't fit the shape for its `type`.
   */
  public static Optional<Map<String, Object>> parse(Object raw) {
    // Anything that is not a map (null, a list, a bare string) is rejected before any field is
    // read.
    if (!(raw instanceof Map<?, ?> in)) return Optional.empty();
    String type = str(in.get("type"));
    if (type == null) return Optional.empty();
    // Locale.ROOT keeps lower-casing independent of the JVM's default locale, so "DOC" always
    // matches "doc".
    type = type.toLowerCase(Locale.ROOT);

    Map<String, Object> out = new LinkedHashMap<>();
    out.put("type", type);
    switch (type) {
      case "doc" -> {
        String slug = str(in.get("slug"));
        String url = str(in.get("url"));
        // When both slug and url are present, the slug wins and the url is ignored without being
        // checked.
        if (slug == null && url != null) {
          // Accept a /t/<slug> URL — the canonical slug is the regex's capture group, vetted by
          // SLUG. Anything else (javascript:, other paths, ...) is rejected.
          Matcher m = DOC_URL.matcher(url.toLowerCase(Locale.ROOT));
          // Group 3 is the slug; groups 1 and 2 are the optional host and port. Because the url
          // was lower-cased, "/T/Tax-Guide/" yields "tax-guide".
          if (m.matches()) slug = m.group(3);
          else return Optional.empty();
        }
        // A slug given directly is not lower-cased, so "Tax-Guide" fails here. Valid slugs are 1
        // to 120 characters.
        if (slug == null || !SLUG.matcher(slug).matches()) return Optional.empty();
        out.put("slug", slug);
        // Persist the canonical relative doc URL too.
        out.put("url", "/t/" + slug);
      }
      case "deadline" -> {
        String date = str(in.get("date"));
        String country = str(in.get("country"));
        if (date == null || country == null) return Optional.empty();
        try {
          // Used only for validation: strict ISO yyyy-MM-dd, so an impossible day such as the 30th
          // of February fails. The caller's trimmed string is stored unchanged.
          LocalDate.parse(date);
        } catch (DateTimeParseException e) {
          return Optional.empty();
        }
        // Upper-casing first lets "de" pass and be stored as "DE". Only the two-letter shape is
        // checked.
        country = country.toUpperCase(Locale.ROOT);
        if (!COUNTRY.matcher(country).matches()) return Optional.empty();
        out.put("date", date);
        out.put("country", country);
        String docSlug = str(in.get("doc_slug"));
        if (docSlug != null) {
          // A malformed doc_slug rejects the whole action rather than just dropping the field.
          if (!SLUG.matcher(docSlug).matches()) return Optional.empty();
          out.put("doc_slug", docSlug);
        }
      }
      case "service", "demo" -> {
        // Both are an https link of bounded length.
        String url = str(in.get("url"));
        if (url == null || url.length() > MAX_URL || !url.startsWith("https://")) return Optional.empty();
        out.put("url", url);
      }
      case "cmd" -> {
        Object text = in.get("text");
        // Read raw instead of through str, so surrounding whitespace is kept. A blank or
        // over-2000-character text fails.
        if (!(text instanceof String t) || t.isBlank() || t.length() > MAX_CMD) return Optional.empty();
        out.put("text", t);
      }
      default -> {
        // Unknown type — refuse it.
        return Optional.empty();
      }
    }
    // LinkedHashMap keeps "type" as the first key in the serialised JSON.
    return Optional.of(out);
  }

  /** Serialise the sanitised action map to its JSON column form. */
  public static String toJson(Map<String, Object> action) {
    try {
      return MAPPER.writeValueAsString(action);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("channel action not serializable", e);
    }
  }

  /** Parse the stored JSON column back into the action map; null when blank or malformed. */
  public static Map<String, Object> fromJson(String json) {
    // Callers get null, not an empty map, for absent or blank JSON.
    if (json == null || json.isBlank()) return null;
    try {
      // Valid JSON that is not an object also throws a JsonProcessingException and yields null.
      return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {});
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  /**
   * Non-string values such as numbers or booleans count as absent, and so do whitespace-only
   * strings.
   */
  private static String str(Object v) {
    if (!(v instanceof String s)) return null;
    String t = s.trim();
    return t.isEmpty() ? null : t;
  }
}
