/*
 * Loads a fixed list of built-in sticker packs from classpath JSON at startup and writes them,
 * with their stickers, into the pack and item repositories. Every pack is read and validated
 * before any is saved. Each pack's sort order comes from its position in BUILT_IN_PACKS, and each
 * sticker's from its position in pack.json. The read side returns only active PUBLIC or FEATURED
 * packs, with all their items loaded by one batch query, and looks up single stickers by
 * normalized ids. Asset URLs get the configured API base URL as a prefix when one is set.
 */
package com.eldanix.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.StickerItemEntity;
import com.eldanix.model.StickerItemKey;
import com.eldanix.model.StickerPackEntity;
import com.eldanix.repository.StickerItemRepository;
import com.eldanix.repository.StickerPackRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class StickerCatalogService {

    /**
     * The order here sets each pack's sortOrder at seeding, so layers-basic gets 0 and
     * layers-core-reactions gets 1. The list is also the allow-list that validatePack checks. Each
     * id names a classpath folder static/stickers/<id>/ that holds pack.json and the image files.
     */
    private static final List<String> BUILT_IN_PACKS = List.of(
            "layers-basic",
            "layers-core-reactions",
            "layers-social",
            "layers-workflow",
            "layers-money-moods",
            "layers-reaction-hits",
            "layers-social-drama",
            "layers-surreal-reactions",
            "office-masterpiece-sticker-pack",
            "programmer-animal-stickers",
            "programmer-sticker-pack",
            "stickers-office-common",
            "stickers-office-tools",
            "meme-sticker-pack",
            "sticker-pack-meme-safe",
            "sticker-pack-transparent"
    );
    /**
     * These are the visibilities listPacks returns. upsertPack only ever assigns one of these two
     * values.
     */
    private static final Set<String> PUBLIC_VISIBILITY = Set.of("PUBLIC", "FEATURED");

    private final StickerPackRepository stickerPackRepository;
    private final StickerItemRepository stickerItemRepository;
    private final ObjectMapper objectMapper;

    /**
     * Defaults to an empty string when the property is absent, and publicUrl then leaves asset
     * paths relative.
     */
    @Value("${frontend.api-base-url:}")
    private String configuredApiBaseUrl;

    public record StickerPack(String id, String title, String description, String license, String attribution,
                              String status, String visibility, List<StickerItem> stickers) {
    }

    public record StickerItem(String id, String packId, String emoji, String title, String imageUrl,
                              String thumbnailUrl, String mimeType, int width, int height, String license,
                              String attribution) {
    }

    @PostConstruct
    @Transactional
    public void seedBuiltInPacks() {
        // The first loop reads and validates every pack, so one missing or invalid pack throws
        // before any pack is saved in the second loop.
        List<BuiltInPack> packs = new ArrayList<>();
        for (String packId : BUILT_IN_PACKS) {
            BuiltInPack pack = readPack(packId);
            validatePack(pack);
            packs.add(pack);
        }
        int sort = 0;
        for (BuiltInPack pack : packs) {
            upsertPack(pack, sort++);
        }
    }

    @Transactional(readOnly = true)
    public List<StickerPack> listPacks() {
        // Matches only ACTIVE packs whose visibility is in PUBLIC_VISIBILITY, ordered by sortOrder
        // and then id.
        List<StickerPackEntity> packs = stickerPackRepository
                .findByStatusAndVisibilityInOrderBySortOrderAscIdAsc("ACTIVE", PUBLIC_VISIBILITY);
        // Returning early means no item query is run with an empty id list.
        if (packs.isEmpty()) return List.of();
        List<String> packIds = packs.stream().map(StickerPackEntity::getId).toList();
        // A single query fetches the items of all listed packs. The LinkedHashMap keeps the
        // query's grouping order, and packs with no items fall back to an empty list below.
        Map<String, List<StickerItemEntity>> itemsByPack = stickerItemRepository
                .findByPackIdInOrderByPackIdAscSortOrderAscIdAsc(packIds)
                .stream()
                .collect(Collectors.groupingBy(StickerItemEntity::getPackId, LinkedHashMap::new, Collectors.toList()));
        return packs.stream()
                .map(pack -> toPack(pack, itemsByPack.getOrDefault(pack.getId(), List.of())))
                .toList();
    }

    @Transactional(readOnly = true)
    public StickerItem findSticker(String packId, String stickerId) {
        // Returns null, rather than throwing, when either id is null or when no row matches the
        // key.
        if (packId == null || stickerId == null) return null;
        // Both ids are trimmed and lowercased before the composite-key lookup, so " Layers-Basic "
        // looks up "layers-basic".
        String normalizedPackId = normalizeId(packId);
        String normalizedStickerId = normalizeId(stickerId);
        return stickerItemRepository.findById(new StickerItemKey(normalizedPackId, normalizedStickerId))
                .map(this::toItem)
                .orElse(null);
    }

    public Map<String, Object> toDto(StickerItem sticker) {
        if (sticker == null) return null;
        // The LinkedHashMap keeps key order stable in serialized output, and width and height are
        // boxed as Integer values.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", sticker.id());
        out.put("packId", sticker.packId());
        out.put("emoji", sticker.emoji());
        out.put("title", sticker.title());
        out.put("imageUrl", sticker.imageUrl());
        out.put("thumbnailUrl", sticker.thumbnailUrl());
        out.put("mimeType", sticker.mimeType());
        out.put("width", sticker.width());
        out.put("height", sticker.height());
        out.put("license", sticker.license());
        out.put("attribution", sticker.attribution());
        return out;
    }

    public static String normalizeId(String value) {
        // A null value becomes an empty string, and "  Foo " becomes "foo". Locale.ROOT keeps the
        // case mapping independent of the default locale, such as the Turkish dotless i.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private void upsertPack(BuiltInPack pack, int sortOrder) {
        // Validates again because upsertPack saves whatever it is given.
        validatePack(pack);
        Date now = new Date();
        // A freshly constructed entity has no id, so the id and createdAt are set only on first
        // insert. Existing rows keep their createdAt, while every other field below is overwritten
        // on each startup.
        StickerPackEntity entity = stickerPackRepository.findById(pack.id()).orElseGet(StickerPackEntity::new);
        if (!StringUtils.hasText(entity.getId())) {
            entity.setId(pack.id());
            entity.setCreatedAt(now);
        }
        entity.setTitle(pack.title());
        entity.setDescription(pack.description());
        entity.setLicense(pack.license());
        entity.setAttribution(pack.attribution());
        entity.setStatus("ACTIVE");
        // Only layers-basic is PUBLIC, and every other built-in pack is FEATURED.
        entity.setVisibility(pack.id().equals("layers-basic") ? "PUBLIC" : "FEATURED");
        entity.setOwnerUserId(null);
        entity.setSortOrder(sortOrder);
        entity.setUpdatedAt(now);
        stickerPackRepository.save(entity);

        // The list index i becomes the sticker's sortOrder, so stickers follow their order in
        // pack.json starting at 0.
        List<BuiltInSticker> stickers = new ArrayList<>(pack.stickers());
        for (int i = 0; i < stickers.size(); i++) {
            upsertSticker(pack, stickers.get(i), i, now);
        }
    }

    private void upsertSticker(BuiltInPack pack, BuiltInSticker sticker, int sortOrder, Date now) {
        String assetPath = "/stickers/" + pack.id() + "/" + sticker.file();
        StickerItemEntity entity = stickerItemRepository.findById(new StickerItemKey(pack.id(), sticker.id()))
                .orElseGet(StickerItemEntity::new);
        // The existing row is detected by a non-blank packId, and the key fields are set only when
        // the row is new.
        if (!StringUtils.hasText(entity.getPackId())) {
            entity.setPackId(pack.id());
            entity.setId(sticker.id());
            entity.setCreatedAt(now);
        }
        entity.setEmoji(sticker.emoji());
        entity.setTitle(sticker.title());
        // The image and thumbnail point to the same asset URL.
        entity.setImageUrl(publicUrl(assetPath));
        entity.setThumbnailUrl(publicUrl(assetPath));
        entity.setMimeType(sticker.mimeType());
        entity.setWidth(sticker.width());
        entity.setHeight(sticker.height());
        // Tags are stored as JSON text. License and attribution are copied from the pack, not from
        // the sticker.
        entity.setTagsJson(toJson(sticker.tags()));
        entity.setSortOrder(sortOrder);
        entity.setLicense(pack.license());
        entity.setAttribution(pack.attribution());
        entity.setUpdatedAt(now);
        stickerItemRepository.save(entity);
    }

    private StickerPack toPack(StickerPackEntity pack, Collection<StickerItemEntity> items) {
        return new StickerPack(
                pack.getId(),
                pack.getTitle(),
                pack.getDescription(),
                pack.getLicense(),
                pack.getAttribution(),
                pack.getStatus(),
                pack.getVisibility(),
                items.stream().sorted(Comparator.comparingInt(StickerItemEntity::getSortOrder))
                        .map(this::toItem)
                        .toList()
        );
    }

    private StickerItem toItem(StickerItemEntity sticker) {
        return new StickerItem(
                sticker.getId(),
                sticker.getPackId(),
                sticker.getEmoji(),
                sticker.getTitle(),
                sticker.getImageUrl(),
                sticker.getThumbnailUrl(),
                sticker.getMimeType(),
                sticker.getWidth(),
                sticker.getHeight(),
                sticker.getLicense(),
                sticker.getAttribution()
        );
    }

    private String publicUrl(String path) {
        // A null or blank base returns the path unchanged. Otherwise trailing slashes are
        // stripped, so a base of "host//" plus "/stickers/a/b.png" gives "host/stickers/a/b.png".
        String base = configuredApiBaseUrl == null ? "" : configuredApiBaseUrl.trim();
        if (!StringUtils.hasText(base)) return path;
        return base.replaceAll("/+$", "") + path;
    }

    private BuiltInPack readPack(String packId) {
        ClassPathResource resource = new ClassPathResource("static/stickers/" + packId + "/pack.json");
        // A missing pack.json and a read or parse failure both surface as IllegalStateException,
        // which aborts startup when called from seedBuiltInPacks.
        if (!resource.exists()) {
            throw new IllegalStateException("Built-in sticker pack is missing: " + packId);
        }
        try {
            return objectMapper.readValue(resource.getInputStream(), BuiltInPack.class);
        } catch (IOException e) {
            throw new IllegalStateException("Built-in sticker pack cannot be read: " + packId, e);
        }
    }

    /**
     * Requires non-blank text fields, an id from BUILT_IN_PACKS and at least one sticker. Sticker
     * ids must be unique within the pack, compared case-sensitively by the Set.
     */
    private void validatePack(BuiltInPack pack) {
        require(pack.id(), "pack.id");
        require(pack.title(), "pack.title");
        require(pack.description(), "pack.description");
        require(pack.license(), "pack.license");
        require(pack.attribution(), "pack.attribution");
        if (!BUILT_IN_PACKS.contains(pack.id())) {
            throw new IllegalStateException("Unexpected built-in sticker pack id: " + pack.id());
        }
        if (pack.stickers() == null || pack.stickers().isEmpty()) {
            throw new IllegalStateException("Sticker pack has no stickers: " + pack.id());
        }
        Set<String> ids = new LinkedHashSet<>();
        for (BuiltInSticker sticker : pack.stickers()) {
            validateSticker(pack.id(), sticker);
            if (!ids.add(sticker.id())) {
                throw new IllegalStateException("Duplicate sticker id " + sticker.id() + " in " + pack.id());
            }
        }
    }

    /**
     * Accepts only image/png with positive width and height. Tags must be present, although an
     * empty list passes. The asset file must exist in the pack's classpath folder.
     */
    private void validateSticker(String packId, BuiltInSticker sticker) {
        require(sticker.id(), "sticker.id");
        require(sticker.emoji(), "sticker.emoji");
        require(sticker.title(), "sticker.title");
        require(sticker.file(), "sticker.file");
        require(sticker.mimeType(), "sticker.mimeType");
        if (!"image/png".equals(sticker.mimeType())) {
            throw new IllegalStateException("Sticker must be image/png: " + packId + "/" + sticker.id());
        }
        if (sticker.width() <= 0 || sticker.height() <= 0) {
            throw new IllegalStateException("Sticker dimensions are invalid: " + packId + "/" + sticker.id());
        }
        if (sticker.tags() == null) {
            throw new IllegalStateException("Sticker tags are missing: " + packId + "/" + sticker.id());
        }
        ClassPathResource file = new ClassPathResource("static/stickers/" + packId + "/" + sticker.file());
        if (!file.exists()) {
            throw new IllegalStateException("Sticker asset is missing: " + packId + "/" + sticker.file());
        }
    }

    private void require(String value, String field) {
        // hasText rejects null, empty and whitespace-only strings alike.
        if (!StringUtils.hasText(value)) {
            throw new IllegalStateException("Built-in sticker metadata is missing " + field);
        }
    }

    private String toJson(Object value) {
        try {
            // A null value is written as "[]", and serialization failures are wrapped as
            // IllegalStateException.
            return objectMapper.writeValueAsString(value == null ? List.of() : value);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to serialize sticker metadata", e);
        }
    }

    /**
     * These records map pack.json, and unknown JSON properties are ignored. Absent string fields
     * arrive as null and absent ints as 0, and the validators reject both.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record BuiltInPack(String id, String title, String description, String license, String attribution,
                               List<BuiltInSticker> stickers) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record BuiltInSticker(String id, String emoji, String title, String file, String mimeType, int width,
                                  int height, List<String> tags) {
    }
}
