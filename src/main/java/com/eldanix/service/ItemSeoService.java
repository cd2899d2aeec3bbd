/*
 * Reads, patches and regenerates the SEO settings kept as JSON under the "seo" key of a hierarchy
 * row's additional-data text. The request methods first turn an item reference (a UUID or a public
 * alias) into an id and require EDIT permission, then parse the stored JSON and read or change it.
 * Reads merge stored values over generated defaults and configured domains to give an effective
 * view. Each write stamps the row with a new change-log sequence number, sets created_seq only
 * while it is still 0, and saves. refreshSeoAfterPublish regenerates values for one item or a
 * subtree, but skips any item whose auto flag is false, so manual settings survive a publish.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.AccessRight;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Page;
import com.eldanix.model.PublicAlias;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.SeoPatchRequest;
import com.eldanix.payload.response.ItemSeoResponse;
import com.eldanix.payload.response.SeoDto;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.service.unfurl.SeoDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class ItemSeoService {

    private final HierarchyRepository hierarchyRepository;
    private final WorkspaceItemService workspaceItemService;
    private final PageService pageService;
    private final PublicAliasService publicAliasService;
    private final AccessManager accessManager;
    private final ChangeLogSeqService changeLogSeqService;
    /**
     * Checked for null at every use, so a missing config only leaves domain-based values empty.
     */
    private final ExternalConfig externalConfig;
    private final SeoDefaults seoDefaults;
    private final ObjectMapper objectMapper;

    /**
     * Returns both the raw stored values and the effective merge. A missing row yields all-null
     * stored values, and the effective side is then pure defaults.
     */
    @Transactional(readOnly = true)
    public ItemSeoResponse getSeo(String itemRef, UUID userId) {
        UUID itemId = resolveItemIdOrThrow(itemRef);
        assertCanEdit(userId, itemId);

        HierarchyEntity he = hierarchyRepository.findById(itemId).orElse(null);
        SeoDto stored = readStoredSeo(he);
        SeoDto effective = computeEffectiveSeo(itemId, stored);

        return new ItemSeoResponse(itemId.toString(), stored, effective);
    }

    /**
     * Creates the hierarchy row if none exists yet, so a patch on a never-stored item still
     * persists.
     */
    @Transactional
    public ItemSeoResponse patchSeo(String itemRef, SeoPatchRequest patch, UUID userId) {
        UUID itemId = resolveItemIdOrThrow(itemRef);
        assertCanEdit(userId, itemId);

        HierarchyEntity he = hierarchyRepository.findById(itemId).orElseGet(HierarchyEntity::new);
        // A freshly constructed entity has no id, so it takes the requested item id before saving.
        if (he.getId() == null) he.setId(itemId);
        ensureHierarchyRowBasics(he, itemId);

        ObjectNode root = readAdditionalDataRoot(he);
        ObjectNode seo = root.with("seo");

        if (patch != null) {
            // Apply fields only when explicitly provided (null means "not provided").
            if (patch.getTitle() != null) putOrNull(seo, "title", normalizeBlankToNull(patch.getTitle()));
            if (patch.getDescription() != null) putOrNull(seo, "description", normalizeBlankToNull(patch.getDescription()));
            if (patch.getImage() != null) putOrNull(seo, "image", normalizeBlankToNull(patch.getImage()));
            if (patch.getSiteName() != null) putOrNull(seo, "site_name", normalizeBlankToNull(patch.getSiteName()));
            if (patch.getIndex() != null) seo.put("index", patch.getIndex());

            // A field sent as blank still counts as touched, so clearing a title also turns auto
            // off.
            boolean touchedContentFields =
                    patch.getTitle() != null
                    || patch.getDescription() != null
                    || patch.getImage() != null
                    || patch.getSiteName() != null;

            // Manual-first model:
            // - explicit patch.auto wins,
            // - user content edits imply auto=false,
            // - unrelated patches leave the existing auto value untouched.
            if (patch.getAuto() != null) {
                seo.put("auto", patch.getAuto());
            } else if (touchedContentFields) {
                seo.put("auto", false);
            }
        }

        // Always fill site_name from config when it's missing or blank.
        if (!seo.hasNonNull("site_name") || seo.get("site_name").asText("").isBlank()) {
            String domain = externalConfig != null ? externalConfig.getLayersDomain() : null;
            if (domain != null && !domain.isBlank()) {
                seo.put("site_name", domain.trim());
            }
        }

        // The JSON is serialized onto the entity before the sequence is taken, so a serialization
        // failure throws before any sequence number is used.
        he.setAdditionalData(writeJson(root));
        long seq = changeLogSeqService.nextSeq();
        // A created_seq of 0 marks a row that was never stamped, for example one just created
        // above.
        if (he.getCreatedSeq() == 0) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        he.setUpdatedAt(new Date());
        hierarchyRepository.save(he);

        // Re-reads from the entity just written, so the response shows trimmed, normalized values
        // rather than the raw request.
        SeoDto stored = readStoredSeo(he);
        SeoDto effective = computeEffectiveSeo(itemId, stored);
        return new ItemSeoResponse(itemId.toString(), stored, effective);
    }

    @Transactional(readOnly = true)
    public JsonNode getAdditionalData(String itemRef, String path, UUID userId) {
        UUID itemId = resolveItemIdOrThrow(itemRef);
        assertCanEdit(userId, itemId);

        HierarchyEntity he = hierarchyRepository.findById(itemId).orElse(null);
        ObjectNode root = readAdditionalDataRoot(he);
        // A null or blank path returns the whole additional-data object.
        if (path == null || path.isBlank()) return root;

        // Very small dotted-path implementation (e.g. "seo.title").
        String[] parts = path.split("\\.");
        JsonNode node = root;
        for (String p : parts) {
            if (p == null || p.isBlank()) continue;
            node = node.path(p.trim());
        }
        return node.isMissingNode() ? objectMapper.nullNode() : node;
    }

    @Transactional
    public void refreshSeoAfterPublish(UUID rootItemId, boolean recursive) {
        // Takes a raw id rather than an item reference, so there is no alias lookup here.
        if (rootItemId == null) return;

        // Collect target item ids.
        List<UUID> ids = new ArrayList<>();
        if (recursive) {
            List<HierarchyRepository.PathRow> rows = hierarchyRepository.findSubtree(rootItemId);
            for (HierarchyRepository.PathRow r : rows) {
                if (r == null) continue;
                try {
                    // Subtree rows carry ids as strings. Any row whose id does not parse as a UUID
                    // is skipped instead of aborting the whole refresh.
                    ids.add(UUID.fromString(r.getId()));
                } catch (Exception ignored) {
                    // skip malformed id rows
                }
            }
        } else {
            ids.add(rootItemId);
        }

        // Computed once and shared by every item; it stays null when no app domain is configured.
        String baseUrl = null;
        if (externalConfig != null && externalConfig.getLayersAppDomain() != null && !externalConfig.getLayersAppDomain().isBlank()) {
            baseUrl = "https://" + externalConfig.getLayersAppDomain().trim();
        }

        // One timestamp is shared, so every refreshed row gets the same updatedAt.
        Date now = new Date();
        for (UUID id : ids) {
            refreshSeoOne(id, baseUrl, now);
        }
    }

    private void refreshSeoOne(UUID itemId, String baseUrl, Date now) {
        if (itemId == null) return;

        WorkspaceItem item = workspaceItemService.findWorkspaceItemById(itemId);
        // Ids with no workspace item are skipped silently.
        if (item == null) return;

        // Pages are loaded with their payload for the defaults.
        WorkspaceItem itemForDefaults = item;
        // Pages are reloaded with their payload for the defaults; if that load fails, the plain
        // item is used instead.
        if (item instanceof Page) {
            try {
                itemForDefaults = pageService.findPageWithPayloadOrThrow(itemId);
            } catch (Exception ignored) {
                // If the page can't be loaded, fall back to the plain item.
            }
        }

        HierarchyEntity he = hierarchyRepository.findById(itemId).orElseGet(HierarchyEntity::new);
        if (he.getId() == null) he.setId(itemId);
        ensureHierarchyRowBasics(he, itemId);

        he.setUpdatedAt(now);

        ObjectNode root = readAdditionalDataRoot(he);
        ObjectNode seo = root.with("seo");

        // A missing auto key counts as auto, so rows never patched are regenerated. Only a stored
        // false stops the refresh, and save is never reached for such rows.
        boolean auto = !seo.has("auto") || seo.path("auto").asBoolean(true);
        if (!auto) {
            // Manual-first:
            // Keep user-defined SEO unchanged and do not touch `updated_seq`.
            return;
        }

        // Always fill these in auto mode, falling back to app-level texts when the item gives none.
        seo.put("title", firstNonBlank(seoDefaults.defaultTitle(itemForDefaults), seoDefaults.appName()));
        seo.put("description", firstNonBlank(seoDefaults.defaultDescription(itemForDefaults), seoDefaults.openInApp()));
        // With no default image the key is set to JSON null, which clears any earlier generated
        // image.
        String img = seoDefaults.defaultImage(itemForDefaults, baseUrl);
        if (img != null && !img.isBlank()) {
            seo.put("image", img);
        } else {
            seo.putNull("image");
        }

        // Ensure site_name always has at least the platform domain.
        if (!seo.hasNonNull("site_name") || seo.get("site_name").asText("").isBlank()) {
            String domain = externalConfig != null ? externalConfig.getLayersDomain() : null;
            if (domain != null && !domain.isBlank()) {
                seo.put("site_name", domain.trim());
            }
        }

        // Not indexed unless set explicitly.
        if (!seo.has("index") || seo.get("index").isNull()) {
            seo.put("index", false);
        }

        // Written back explicitly, so the row now carries auto=true instead of relying on the
        // absent-key default.
        seo.put("auto", true);
        he.setAdditionalData(writeJson(root));

        long seq = changeLogSeqService.nextSeq();
        if (he.getCreatedSeq() == 0) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        hierarchyRepository.save(he);
    }

    /**
     * A value that parses as a UUID is used directly without checking that it exists. Otherwise it
     * is looked up as an alias: the alias's item id is preferred and its workspace id is the
     * fallback. An unknown alias, or one with neither id, gives 404.
     */
    private UUID resolveItemIdOrThrow(String itemRef) {
        if (itemRef == null || itemRef.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "itemRef is required");
        }
        Optional<UUID> asUuid = publicAliasService.parseAsUUID(itemRef);
        if (asUuid.isPresent()) return asUuid.get();

        Optional<PublicAlias> pa = publicAliasService.findByAliasValue(itemRef);
        if (pa.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Item not found by id/alias: " + itemRef);
        }
        UUID id = pa.get().getItemId() != null ? pa.get().getItemId() : pa.get().getWorkspaceId();
        if (id == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Alias has no target id: " + itemRef);
        }
        return id;
    }

    /**
     * Gives 401 when there is no user and 403 when the user lacks EDIT on the resolved id.
     */
    private void assertCanEdit(UUID userId, UUID itemId) {
        if (userId == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unauthorized");
        }
        boolean ok = accessManager.hasPermission(userId.toString(), itemId, AccessRight.EDIT);
        if (!ok) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "No EDIT permission for item: " + itemId);
        }
    }

    /**
     * Called before saving so that a new or incomplete row gets the required columns; a null
     * deletedAt is set to the epoch date.
     */
    private void ensureHierarchyRowBasics(HierarchyEntity he, UUID itemId) {
        if (he.getDeletedAt() == null) he.setDeletedAt(new Date(0));

        // If row is missing or incomplete, populate from workspace item.
        if (he.getType() == null || he.getType().isBlank() || he.getName() == null || he.getName().isBlank()) {
            WorkspaceItem wi = workspaceItemService.findWorkspaceItemById(itemId);
            if (wi != null) {
                he.setName(wi.getName() != null && !wi.getName().isBlank() ? wi.getName() : wi.getClass().getSimpleName());
                he.setParentId(wi.getParentId());
                he.setType(wi.getClass().getSimpleName().toUpperCase(Locale.ROOT));
            } else {
                // With no workspace item, only null values are replaced, so a blank but non-null
                // name or type stays blank.
                he.setName(he.getName() == null ? "Item" : he.getName());
                he.setType(he.getType() == null ? "ITEM" : he.getType());
            }
        }
        if (he.getUpdatedAt() == null) {
            he.setUpdatedAt(new Date());
        }
    }

    /**
     * Accepts both "site_name" and "siteName". Any parse failure, like an empty row, yields
     * all-null values rather than an error.
     */
    private SeoDto readStoredSeo(HierarchyEntity he) {
        if (he == null || he.getAdditionalData() == null || he.getAdditionalData().isBlank()) {
            return new SeoDto(null, null, null, null, null);
        }
        try {
            JsonNode root = objectMapper.readTree(he.getAdditionalData());
            JsonNode seo = root.path("seo");
            String title = text(seo, "title");
            String description = text(seo, "description");
            String image = text(seo, "image");
            String siteName = firstNonBlank(text(seo, "site_name"), text(seo, "siteName"));
            Boolean index = bool(seo, "index");
            return new SeoDto(title, description, image, siteName, index);
        } catch (Exception ignored) {
            return new SeoDto(null, null, null, null, null);
        }
    }

    /**
     * Each stored value wins when it is non-blank; otherwise the generated default is used. Index
     * defaults to false, so an item is only indexed when index is stored as true.
     */
    private SeoDto computeEffectiveSeo(UUID itemId, SeoDto stored) {
        WorkspaceItem item = workspaceItemService.findWorkspaceItemById(itemId);
        if (item instanceof Page) {
            try {
                item = pageService.findPageWithPayloadOrThrow(itemId);
            } catch (Exception ignored) {
                // Keep using the plain item if the page can't be loaded.
            }
        }
        String baseUrl = null;
        if (externalConfig != null && externalConfig.getLayersAppDomain() != null && !externalConfig.getLayersAppDomain().isBlank()) {
            baseUrl = "https://" + externalConfig.getLayersAppDomain().trim();
        }

        // Effective = defaults + overrides.
        String title = firstNonBlank(stored != null ? stored.getTitle() : null, seoDefaults.defaultTitle(item));
        String description = firstNonBlank(stored != null ? stored.getDescription() : null, seoDefaults.defaultDescription(item));
        // The default image receives the https base built from the app domain, or null when that
        // is not configured.
        String image = firstNonBlank(stored != null ? stored.getImage() : null, seoDefaults.defaultImage(item, baseUrl));
        String siteName = firstNonBlank(stored != null ? stored.getSiteName() : null, externalConfig != null ? externalConfig.getLayersDomain() : null);
        Boolean index = stored != null && stored.getIndex() != null ? stored.getIndex() : Boolean.FALSE;

        return new SeoDto(title, description, image, siteName, index);
    }

    /**
     * Invalid JSON or a non-object root, such as an array, gives a fresh empty object, and the
     * next write then replaces the old content.
     */
    private ObjectNode readAdditionalDataRoot(HierarchyEntity he) {
        if (he == null || he.getAdditionalData() == null || he.getAdditionalData().isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode node = objectMapper.readTree(he.getAdditionalData());
            if (node instanceof ObjectNode on) return on;
        } catch (Exception ignored) {
            // ignore and fall through
        }
        return objectMapper.createObjectNode();
    }

    /**
     * Failures surface as an HTTP 500 instead of a checked exception.
     */
    private String writeJson(ObjectNode node) {
        try {
            return objectMapper.writeValueAsString(node);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to serialize additionalData");
        }
    }

    /**
     * A null value writes an explicit JSON null instead of removing the key.
     */
    private static void putOrNull(ObjectNode obj, String field, String value) {
        if (obj == null || field == null) return;
        if (value == null) {
            obj.putNull(field);
        } else {
            obj.put(field, value);
        }
    }

    private static String normalizeBlankToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Numbers come back as their text form. A blank or whitespace-only value, like a null, becomes
     * null.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || field == null) return null;
        JsonNode v = node.get(field);
        if (v == null || v.isNull()) return null;
        String s = v.asText(null);
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Real booleans are returned as they are. Text or numbers are trimmed and lowercased: "true",
     * "1" and "yes" give true, "No" or "0" give false, and blank text gives null.
     */
    private static Boolean bool(JsonNode node, String field) {
        if (node == null || field == null) return null;
        JsonNode v = node.get(field);
        if (v == null || v.isNull()) return null;
        if (v.isBoolean()) return v.booleanValue();
        String s = v.asText(null);
        if (s == null) return null;
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return null;
        return "true".equals(t) || "1".equals(t) || "yes".equals(t);
    }

    /**
     * Returns the first value that is not blank, already trimmed: (null, "  ", " ab ") gives "ab".
     * All-blank or no values give null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v == null) continue;
            if (!v.trim().isEmpty()) return v.trim();
        }
        return null;
    }
}
