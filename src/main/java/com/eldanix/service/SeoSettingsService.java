/*
 * Loads a hierarchy entity, reads the JSON object kept under the "seo" key of its additionalData
 * string, and merges it with computed fallbacks so every effective field has a value.
 * resolveItemId turns a client reference into an id, and getSeo, getAdditionalDataNode and
 * patchSeo take that id. The three id-based methods return null when the entity is missing or
 * flagged deleted. Each parses additionalData into a fresh ObjectNode, and buildEffectiveSeo fills
 * gaps from the workspace item, page text and ExternalConfig. patchSeo edits the parsed tree in
 * place, writes it back as a string, saves the entity, and then re-reads that string so the
 * response matches what was stored.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.PublicAlias;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.UpdateSeoRequest;
import com.eldanix.payload.response.SeoSettingsResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.HierarchyRepository;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Чтение и частичное обновление SEO-настроек поверх HierarchyEntity.additionalData
 * и {@link PublicAlias}. Доступ к произвольному узлу additionalData по пути —
 * {@link #getAdditionalDataNode(UUID, String, boolean)}.
 */
@Service
@RequiredArgsConstructor
public class SeoSettingsService {

    /**
     * Limit in characters for descriptions derived from page or item text; ellipsize may cut
     * earlier at a space and then appends one ellipsis character.
     */
    private static final int DEFAULT_DESC_LEN = 160;

    private final HierarchyRepository hierarchyRepository;
    private final EntityManager entityManager;
    private final PublicAliasService aliasService;
    private final PageService pageService;
    private final ExternalConfig externalConfig;
    private final ObjectMapper objectMapper;

    /**
     * Резолвит то, что указал клиент, в itemId (id сущности, на которой лежит SEO).
     * Принимает либо UUID, либо публичный alias; удалённые alias игнорируются.
     */
    public UUID resolveItemId(String itemRef) {
        // Null or blank references give null, the same result as an unknown or deleted alias.
        if (itemRef == null || itemRef.isBlank()) return null;
        // A reference that parses as a UUID is returned unchanged with no existence check; only
        // other strings go through the alias lookup.
        Optional<UUID> direct = aliasService.parseAsUUID(itemRef);
        if (direct.isPresent()) return direct.get();
        return aliasService.findByAliasValue(itemRef)
                .filter(a -> !a.isDeleted())
                .map(PublicAlias::getItemId)
                .orElse(null);
    }

    /** Читаем SEO-блок сущности: как лежит в JSON + эффективные значения. */
    @Transactional(readOnly = true)
    public SeoSettingsResponse getSeo(UUID itemId) {
        HierarchyEntity he = hierarchyRepository.findById(itemId).orElse(null);
        // A soft-deleted entity is treated exactly like a missing one.
        if (he == null || he.isDeleted()) return null;

        SeoSettingsResponse.Seo stored = readStoredSeo(he.getAdditionalData());
        SeoSettingsResponse.Seo effective = buildEffectiveSeo(itemId, he.getType(), stored);
        return new SeoSettingsResponse(itemId, stored, effective);
    }

    /**
     * Доступ к узлу additionalData по пути.
     *
     * <ul>
     *   <li>{@code path} может быть "seo" или "seo.title" — возвращаем только это поддерево.</li>
     *   <li>если {@code effectiveSeo=true} и path пуст или просит seo* — отдаём
     *       «эффективные» Open Graph данные (title/description/image/site_name/index),
     *       с фолбэками по данным сущности.</li>
     * </ul>
     */
    @Transactional(readOnly = true)
    public Object getAdditionalDataNode(UUID itemId, String path, boolean effectiveSeo) {
        HierarchyEntity he = hierarchyRepository.findById(itemId).orElse(null);
        if (he == null || he.isDeleted()) return null;

        // Only "seo" itself and paths under "seo." take this branch; other keys such as "seoExtra"
        // are read from the stored JSON below.
        if (effectiveSeo && (path == null || path.isBlank() || "seo".equals(path) || path.startsWith("seo."))) {
            SeoSettingsResponse.Seo stored = readStoredSeo(he.getAdditionalData());
            SeoSettingsResponse.Seo eff = buildEffectiveSeo(itemId, he.getType(), stored);
            // Sub-paths below are resolved against the serialized effective Seo, so field names
            // follow how Jackson maps SeoSettingsResponse.Seo, not the stored JSON keys.
            JsonNode node = objectMapper.valueToTree(eff);
            if (path == null || path.isBlank() || "seo".equals(path)) return node;
            if (path.startsWith("seo.")) {
                // For example "seo.title" becomes "title", and "seo.a.b" becomes "a.b".
                String sub = path.substring("seo.".length());
                return resolvePath(node, sub);
            }
            return node;
        }

        // Without effectiveSeo, or for a path outside seo, the raw stored JSON is returned; here
        // "seo" yields the stored subtree with no fallbacks.
        ObjectNode root = parseAdditionalData(he.getAdditionalData());
        if (path == null || path.isBlank()) return root;
        // A path that ends at an absent key or a JSON null gives null.
        return resolvePath(root, path);
    }

    /**
     * Частичное обновление блока seo.* в additionalData.
     * Остальные данные в JSON не трогаем.
     */
    @Transactional
    public SeoSettingsResponse patchSeo(UUID itemId, UpdateSeoRequest patch) {
        HierarchyEntity he = hierarchyRepository.findById(itemId).orElse(null);
        if (he == null || he.isDeleted()) return null;

        // If additionalData is blank, not JSON, or not an object, this starts from an empty
        // object, so the save below stores only what the patch builds.
        ObjectNode root = parseAdditionalData(he.getAdditionalData());
        // An existing "seo" value that is not an object, such as a string, is replaced by an empty
        // object.
        ObjectNode seo = ensureObject(root, "seo");

        // A null patch changes no fields but still writes the data back, sets updatedAt and saves.
        Set<String> unset = normalizeUnset(patch == null ? null : patch.getUnset());

        applyString(seo, "title", patch == null ? null : patch.getTitle(), unset);
        applyString(seo, "description", patch == null ? null : patch.getDescription(), unset);
        applyString(seo, "image", patch == null ? null : patch.getImage(), unset);
        // The "sitename" alias lets an unset entry written that way also clear site_name.
        applyString(seo, "site_name", patch == null ? null : patch.getSiteName(), unset, "sitename");
        // Unlike the string fields, index has no empty-value form; only listing "index" in unset
        // removes it.
        applyBoolean(seo, "index", patch == null ? null : patch.getIndex(), unset);

        try {
            he.setAdditionalData(objectMapper.writeValueAsString(root));
        } catch (Exception e) {
            // Both branches serialize the same tree; toString is used only if Jackson's writer
            // throws.
            he.setAdditionalData(root.toString());
        }
        he.setUpdatedAt(new Date());
        hierarchyRepository.save(he);

        // The response is rebuilt from the string just written, so it reflects the persisted JSON.
        SeoSettingsResponse.Seo stored = readStoredSeo(he.getAdditionalData());
        SeoSettingsResponse.Seo effective = buildEffectiveSeo(itemId, he.getType(), stored);
        return new SeoSettingsResponse(itemId, stored, effective);
    }

    // ---------- internals ----------

    private SeoSettingsResponse.Seo readStoredSeo(String additionalData) {
        ObjectNode root = parseAdditionalData(additionalData);
        JsonNode seo = root.get("seo");
        // A missing or non-object seo block yields a Seo with every field null.
        if (seo instanceof ObjectNode so) {
            // textOrNull trims, so whitespace-only stored values read as null.
            String title = textOrNull(so.get("title"));
            String desc = textOrNull(so.get("description"));
            String image = textOrNull(so.get("image"));
            String site = textOrNull(so.get("site_name"));
            // A present, non-null index is converted with asBoolean, so non-boolean JSON values
            // are coerced rather than rejected.
            Boolean index = so.has("index") && !so.get("index").isNull() ? so.get("index").asBoolean() : null;
            return new SeoSettingsResponse.Seo(title, desc, image, site, index);
        }
        // нет блока — возвращаем пустые поля
        return new SeoSettingsResponse.Seo(null, null, null, null, null);
    }

    /**
     * Each field uses the stored non-blank value first, then a fallback chain; the result never
     * has a null field.
     */
    private SeoSettingsResponse.Seo buildEffectiveSeo(UUID itemId, String entityType, SeoSettingsResponse.Seo stored) {
        SeoSettingsResponse.Seo eff = new SeoSettingsResponse.Seo();

        String title = nonBlank(stored == null ? null : stored.getTitle());
        String desc = nonBlank(stored == null ? null : stored.getDescription());
        String image = nonBlank(stored == null ? null : stored.getImage());
        String siteName = nonBlank(stored == null ? null : stored.getSiteName());
        Boolean index = stored == null ? null : stored.getIndex();

        // Определяем parentType: из типа сущности, иначе автоопределением
        ParentType pt = null;
        if (entityType != null && !entityType.isBlank()) {
            // The entity type string is matched to the enum ignoring case and surrounding spaces;
            // an unknown name falls back to detectParentType.
            try { pt = ParentType.valueOf(entityType.trim().toUpperCase(Locale.ROOT)); } catch (Exception ignore) { pt = entityManager.detectParentType(itemId); }
        } else {
            pt = entityManager.detectParentType(itemId);
        }

        WorkspaceItem item = null;
        // Lookup failures are swallowed, and item then stays null, so only config-based fallbacks
        // apply.
        try {
            if (pt != null && pt != ParentType.NONE) {
                item = entityManager.findWorkspaceItemById(itemId, pt).orElse(null);
            }
        } catch (Exception ignore) {
            item = null;
        }

        // title fallback
        if (title == null) {
            // A Page title is preferred over the generic item name, and the configured app name is
            // the last resort.
            if (item instanceof Page p) title = nonBlank(p.getTitle());
            if (title == null && item != null) title = nonBlank(item.getName());
            if (title == null) title = appName();
        }

        // description fallback
        if (desc == null) {
            // для PAGE: пробуем plain-текст черновика, затем публичной версии
            if (pt == ParentType.PAGE) {
                try {
                    // Only for PAGE is the full page loaded; draft plain text wins over published
                    // plain text, and any exception leaves desc null for the next fallback.
                    Page full = pageService.findPageWithPayloadOrThrow(itemId);
                    String raw = firstNonBlank(full.getDraftPlain(), full.getPlainText());
                    // normalizeWhitespace returns an empty string for null, which the nonBlank
                    // check on the next line rejects.
                    raw = normalizeWhitespace(raw);
                    if (nonBlank(raw) != null) desc = ellipsize(raw, DEFAULT_DESC_LEN);
                } catch (Exception ignore) { }
            }
            // общий description, если есть
            if (desc == null && item != null) {
                try {
                    // Reflection lets any item class with a public no-arg getDescription returning
                    // a String supply text; classes without it throw and are skipped.
                    Object v = item.getClass().getMethod("getDescription").invoke(item);
                    if (v instanceof String s && nonBlank(s) != null) desc = ellipsize(normalizeWhitespace(s), DEFAULT_DESC_LEN);
                } catch (Exception ignore) { }
            }
            if (desc == null) {
                // Built from the already resolved title; for example, title "Roadmap" with app
                // name "Layers" gives "Открыть «Roadmap» в Layers".
                desc = "Открыть «" + title + "» в " + appName();
            }
        }

        // image fallback
        if (image == null) {
            if (item instanceof Page p && nonBlank(p.getCoverPictureUrl()) != null) {
                image = p.getCoverPictureUrl();
            }
            if (image == null) {
                String domain = nonBlank(externalConfig.getLayersDomain());
                if (domain == null) domain = "layers.md";
                image = "https://" + domain + "/og-banner.png";
            }
        }

        // site_name fallback
        if (siteName == null) {
            // The same configured domain is reused as the site name.
            siteName = nonBlank(externalConfig.getLayersDomain());
            if (siteName == null) siteName = "layers.md";
        }

        // index fallback
        if (index == null) index = Boolean.FALSE;

        eff.setTitle(title);
        eff.setDescription(desc);
        eff.setImage(image);
        eff.setSiteName(siteName);
        eff.setIndex(index);
        return eff;
    }

    private String appName() {
        // A null config or a blank app name both yield "Layers".
        String n = externalConfig == null ? null : nonBlank(externalConfig.getFrontendAppName());
        return n == null ? "Layers" : n.trim();
    }

    private ObjectNode parseAdditionalData(String json) {
        // A new object is returned on every call; edits to it reach the entity only when written
        // back as in patchSeo.
        if (json == null || json.isBlank()) return objectMapper.createObjectNode();
        try {
            JsonNode n = objectMapper.readTree(json);
            // Valid JSON that is an array or a scalar also falls through to an empty object.
            if (n instanceof ObjectNode on) return on;
        } catch (Exception ignore) {
            // если additionalData не JSON-объект — возвращаем новый пустой ObjectNode
        }
        return objectMapper.createObjectNode();
    }

    private ObjectNode ensureObject(ObjectNode root, String key) {
        JsonNode n = root.get(key);
        if (n instanceof ObjectNode on) return on;
        ObjectNode created = objectMapper.createObjectNode();
        root.set(key, created);
        return created;
    }

    private static String textOrNull(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) return null;
        // Numeric and boolean nodes come back as their text form before trimming.
        String s = n.asText(null);
        return nonBlank(s);
    }

    private static String nonBlank(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private static String firstNonBlank(String a, String b) {
        String x = nonBlank(a);
        if (x != null) return x;
        return nonBlank(b);
    }

    private static String normalizeWhitespace(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        // Starting with prevSpace true drops leading whitespace; any run of spaces, tabs or
        // newlines becomes one space, so "  a \n\t b " becomes "a b".
        boolean prevSpace = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!prevSpace) {
                    out.append(' ');
                    prevSpace = true;
                }
            } else { out.append(c); prevSpace = false; }
        }
        return out.toString().trim();
    }

    /**
     * Hard limit at max characters, plus one appended ellipsis character.
     */
    private static String ellipsize(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        // аккуратно отступаем назад до пробела, чтобы не обрезать слово
        int cut = max;
        // The backward search for a space stops at 75% of max; for max 160, it checks characters
        // at indices 159 down to 119.
        int min = Math.max(0, (int) (max * 0.75));
        for (int i = max; i >= min; i--) {
            // With a space at index 150, cut becomes 150, and the result is the first 150
            // characters plus "…". With no space in the window, the text is cut at exactly 160.
            if (Character.isWhitespace(s.charAt(i - 1))) { cut = i - 1; break; }
        }
        String trimmed = s.substring(0, Math.max(0, cut)).trim();
        return trimmed + "\u2026";
    }

    /**
     * Keys are trimmed and lower-cased, nulls and blanks are dropped, and "sitename" or
     * "site-name" map to "site_name"; for example, " Site-Name " becomes "site_name".
     */
    private static Set<String> normalizeUnset(List<String> unset) {
        if (unset == null || unset.isEmpty()) return Collections.emptySet();
        Set<String> s = new HashSet<>();
        for (String u : unset) {
            if (u == null) continue;
            String k = u.trim().toLowerCase(Locale.ROOT);
            if (k.isEmpty()) continue;
            // совместимость ключей
            if ("sitename".equals(k)) k = "site_name";
            if ("site-name".equals(k)) k = "site_name";
            s.add(k);
        }
        return s;
    }

    /**
     * Unset wins over a value given in the same patch, a null value leaves the field untouched,
     * and a blank value removes it.
     */
    private static void applyString(ObjectNode seo, String key, String value, Set<String> unset, String... aliases) {
        if (seo == null || key == null) return;
        String k = key.toLowerCase(Locale.ROOT);

        // unset объявлен -> удаляем только это поле
        if (unset.contains(k)) { seo.remove(key); return; }
        if (aliases != null) {
            for (String a : aliases) {
                if (a != null && unset.contains(a.toLowerCase(Locale.ROOT))) { seo.remove(key); return; }
            }
        }

        // поле не упоминалось -> ничего не делаем
        if (value == null) return;

        String v = value.trim();
        if (v.isEmpty()) {
            // пустая строка == unset
            seo.remove(key);
        } else {
            seo.put(key, v);
        }
    }

    /**
     * A false value is stored, not removed; only unset deletes the key.
     */
    private static void applyBoolean(ObjectNode seo, String key, Boolean value, Set<String> unset) {
        if (seo == null || key == null) return;
        String k = key.toLowerCase(Locale.ROOT);
        if (unset.contains(k)) { seo.remove(key); return; }
        if (value == null) return;
        seo.put(key, value.booleanValue());
    }

    /**
     * Dot-separated segments are field names, and empty segments are skipped, so "a..b" equals
     * "a.b".
     */
    private Object resolvePath(JsonNode root, String path) {
        if (root == null) return null;
        if (path == null || path.isBlank()) return root;

        String[] parts = path.split("\\.");
        JsonNode cur = root;
        for (String p : parts) {
            if (p == null || p.isBlank()) continue;
            // path never returns null; an absent key or a non-object step gives MissingNode, so
            // the loop cannot throw, and it does not index into arrays.
            cur = cur.path(p);
        }

        if (cur.isMissingNode()) return null;
        if (cur.isNull()) return null;
        return cur;
    }
}
