/*
 * Serves authenticated reads and patches of an item's SEO/OpenGraph settings and reads of its
 * additional-data JSON. Each handler resolves the path reference to an item id through
 * SeoSettingsService, checks VIEW or EDIT with AccessManager, then delegates to the service. A
 * null from resolution or from the service becomes 404, and any exception becomes a 500 with a
 * fixed message and no detail. On the SEO read, the mode and fields parameters narrow the result:
 * parseFields normalises a comma list and filterSeo copies only the named fields into a new
 * object.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.payload.request.UpdateSeoRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.SeoSettingsResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.SeoSettingsService;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Item-scoped SEO/OpenGraph settings.
 * 
 * <p>
 * This controller centralizes OG/SEO logic. It stores and serves settings from
 * hierarchy_entity.additional_data.seo.*.
 */
@RestController
@RequestMapping("/v1/items")
@RequiredArgsConstructor
@io.swagger.v3.oas.annotations.tags.Tag(name = "SEO", description = "SEO/OpenGraph settings for workspace items")
public class ItemSeoController {

    /**
     * Returns whatever the service resolves for the reference; every caller treats null as item
     * not found.
     */
    private UUID resolveItemIdOrNull(String itemRef) {
        return seoSettingsService.resolveItemId(itemRef);
    }

    /**
     * The permission check uses the user id as a string together with the item id.
     */
    private boolean canView(UserPrincipal user, UUID itemId) {
        return accessManager.hasPermissionFast(user.getId().toString(), itemId, AccessRight.VIEW);
    }

    private boolean canEdit(UserPrincipal user, UUID itemId) {
        return accessManager.hasPermissionFast(user.getId().toString(), itemId, AccessRight.EDIT);
    }

    @GetMapping("/{itemRef}/seo")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Get SEO/OpenGraph settings for an item", description = "Returns stored and effective SEO settings. Use mode=stored|effective and compact=true to get only one object.")
    public ResponseEntity<Object> getSeo(
            @PathVariable String itemRef,
            @RequestParam(value = "mode", defaultValue = "effective") String mode,
            @RequestParam(value = "fields", required = false) String fieldsCsv,
            @RequestParam(value = "compact", defaultValue = "false") boolean compact,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // Any exception, including from resolution or the permission check, becomes a generic 500.
        try {
            UUID itemId = resolveItemIdOrNull(itemRef);
            if (itemId == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
            }

            if (!canView(currentUser, itemId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission", "ERR_NO_PERMISSION"));
            }

            SeoSettingsResponse resp = seoSettingsService.getSeo(itemId);
            if (resp == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
            }

            // mode defaults to "effective" and is trimmed and lowercased, so " Stored " selects
            // "stored".
            String m = mode == null ? "effective" : mode.trim().toLowerCase(Locale.ROOT);
            Set<String> fields = parseFields(fieldsCsv);

            // In compact mode, every mode other than "stored" returns the effective object,
            // whereas the non-compact branch returns both for unknown modes; mode=both with
            // compact=true yields only effective.
            if (compact) {
                SeoSettingsResponse.Seo one = "stored".equals(m) ? resp.getStored() : resp.getEffective();
                return ResponseEntity.ok(filterSeo(one, fields));
            }

            // The non-compact branch nulls the unused side on the returned response object and
            // filters the side it keeps.
            if ("stored".equals(m)) {
                resp.setEffective(null);
                resp.setStored(filterSeo(resp.getStored(), fields));
            } else if ("effective".equals(m)) {
                resp.setStored(null);
                resp.setEffective(filterSeo(resp.getEffective(), fields));
            } else { // any other mode: both
                resp.setStored(filterSeo(resp.getStored(), fields));
                resp.setEffective(filterSeo(resp.getEffective(), fields));
            }

            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to get SEO settings", "ERR500"));
        }
    }

    @PatchMapping("/{itemRef}/seo")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Patch SEO/OpenGraph settings for an item")
    public ResponseEntity<Object> patchSeo(
            @PathVariable String itemRef,
            @RequestBody @Valid UpdateSeoRequest req,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID itemId = resolveItemIdOrNull(itemRef);
            if (itemId == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
            }

            if (!canEdit(currentUser, itemId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT permission", "ERR_NO_PERMISSION"));
            }

            // The service applies the patch and returns the updated settings; a null result is
            // reported as 404.
            SeoSettingsResponse resp = seoSettingsService.patchSeo(itemId, req);
            if (resp == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
            }
            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to update SEO settings", "ERR500"));
        }
    }

    /**
     * Get hierarchy_entity.additional_data with optional path selection.
     */
    @GetMapping("/{itemRef}/additional-data")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Get hierarchy_entity.additional_data (whole or subtree)", description = "Use ?path=seo or ?path=seo.title to return only a subtree/value. Use ?effectiveSeo=true to get effective seo.* values.")
    public ResponseEntity<Object> getAdditionalData(
            @PathVariable String itemRef,
            @RequestParam(value = "path", required = false) String path,
            @RequestParam(value = "effectiveSeo", defaultValue = "false") boolean effectiveSeo,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID itemId = resolveItemIdOrNull(itemRef);
            if (itemId == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
            }

            if (!canView(currentUser, itemId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No VIEW permission", "ERR_NO_PERMISSION"));
            }

            // path and effectiveSeo are passed through to the service; a null node is reported as
            // 404 with the item-not-found code.
            Object node = seoSettingsService.getAdditionalDataNode(itemId, path, effectiveSeo);
            if (node == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "additional_data not found", "ERR_ITEM_NOT_FOUND"));
            }
            return ResponseEntity.ok(node);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to get additional_data", "ERR500"));
        }
    }

    /**
     * Lombok's RequiredArgsConstructor builds the constructor from these final fields, so both are
     * injected even though they are declared after the methods.
     */
    private final AccessManager accessManager;
    private final SeoSettingsService seoSettingsService;

    /**
     * Null or blank input gives an empty set, which means no filtering; entries are trimmed,
     * lowercased and deduplicated, and empty ones are skipped. Example: "Title, siteName,,IMAGE"
     * gives {title, site_name, image}.
     */
    private static Set<String> parseFields(String csv) {
        if (csv == null || csv.isBlank()) {
            return Collections.emptySet();
        }
        Set<String> out = new HashSet<>();
        for (String p : csv.split(",")) {
            if (p == null)
                continue;
            String k = p.trim().toLowerCase(Locale.ROOT);
            if (k.isEmpty())
                continue;
            // Three spellings of the site-name field collapse to "site_name", the only name
            // filterSeo checks for it.
            if ("site_name".equals(k) || "sitename".equals(k) || "site-name".equals(k)) {
                k = "site_name";
            }
            out.add(k);
        }
        return out;
    }

    /**
     * A null input stays null and an empty field set returns the same instance. Otherwise a new
     * Seo receives only the recognised names, so unknown names are ignored: fields=foo yields an
     * object with every field unset.
     */
    private static SeoSettingsResponse.Seo filterSeo(SeoSettingsResponse.Seo in, Set<String> fields) {
        if (in == null)
            return null;
        if (fields == null || fields.isEmpty())
            return in;

        SeoSettingsResponse.Seo out = new SeoSettingsResponse.Seo();
        if (fields.contains("title"))
            out.setTitle(in.getTitle());
        if (fields.contains("description"))
            out.setDescription(in.getDescription());
        if (fields.contains("image"))
            out.setImage(in.getImage());
        if (fields.contains("site_name"))
            out.setSiteName(in.getSiteName());
        if (fields.contains("index"))
            out.setIndex(in.getIndex());
        return out;
    }
}
