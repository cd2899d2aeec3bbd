/*
 * Rewrites HTML so that video tags marked with chapters disabled are switched to enabled when any
 * id inside the tag leads to chapters already saved. enableStoredChapters scans the matching
 * opening tags, and referencesStoredChapters pulls UUIDs out of each tag and caches the answers.
 * hasStoredChapters asks the repositories. Tags without such ids are left byte-for-byte unchanged.
 */
package com.eldanix.service;

import com.eldanix.model.VideoAsset;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoChapterRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Если HTML содержит видео с уже сохранёнными главами, флаг на <video data-lexical-chapters-disabled=true> надо
 * перевернуть в false
 */
@Service
@RequiredArgsConstructor
public class VideoChapterEmbedFlagService {

    /**
     * Matches one opening video tag whose attribute value is exactly "true" in double quotes;
     * single quotes or spaces around the equals sign do not match.
     */
    private static final Pattern VIDEO_TAG_WITH_DISABLED_CHAPTERS =
            Pattern.compile("<video\\b[^>]*data-lexical-chapters-disabled=\"true\"[^>]*>");
    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final VideoAssetRepository videoAssetRepository;
    private final VideoChapterRepository videoChapterRepository;

    public String enableStoredChapters(String html) {
        // A cheap substring check skips regex work and database access for most HTML; null and
        // blank input are returned as given.
        if (html == null || html.isBlank() || !html.contains("data-lexical-chapters-disabled=\"true\"")) {
            return html;
        }

        Matcher matcher = VIDEO_TAG_WITH_DISABLED_CHAPTERS.matcher(html);
        StringBuffer out = new StringBuffer();
        boolean changed = false;
        Map<UUID, Boolean> hasChaptersByReferencedId = new HashMap<>();

        while (matcher.find()) {
            String tag = matcher.group();
            if (referencesStoredChapters(tag, hasChaptersByReferencedId)) {
                String patched = tag.replace(
                        "data-lexical-chapters-disabled=\"true\"",
                        "data-lexical-chapters-disabled=\"false\""
                );
                // Unpatched matches are not appended here, and the next appendReplacement or
                // appendTail copies them from the last append position, so they survive untouched.
                // quoteReplacement keeps any $ or backslash in the tag literal.
                matcher.appendReplacement(out, Matcher.quoteReplacement(patched));
                changed = true;
            }
        }

        // Returns the original instance when no tag was patched.
        if (!changed) return html;
        matcher.appendTail(out);
        return out.toString();
    }

    private boolean referencesStoredChapters(String tag, Map<UUID, Boolean> cache) {
        Matcher uuidMatcher = UUID_PATTERN.matcher(tag);
        while (uuidMatcher.find()) {
            UUID id;
            try {
                id = UUID.fromString(uuidMatcher.group());
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            // The cache lasts for one enableStoredChapters call, so an id that repeats across
            // several tags reaches the repositories only once.
            Boolean cached = cache.get(id);
            if (cached == null) {
                cached = hasStoredChapters(id);
                cache.put(id, cached);
            }
            if (cached) return true;
        }
        return false;
    }

    /**
     * Treats the id three ways in turn: as a source attachment id, as a video asset id whose
     * source attachment has chapters, and as a source attachment id used to find an asset whose
     * own source attachment has chapters. This costs up to three existence checks and two asset
     * lookups for each new id.
     */
    private boolean hasStoredChapters(UUID referencedId) {
        if (videoChapterRepository.existsBySourceAttachmentId(referencedId)) return true;

        Optional<VideoAsset> byVideoId = videoAssetRepository.findById(referencedId);
        if (byVideoId.isPresent() && byVideoId.get().getSourceAttachmentId() != null
                && videoChapterRepository.existsBySourceAttachmentId(byVideoId.get().getSourceAttachmentId())) {
            return true;
        }

        Optional<VideoAsset> bySourceAttachmentId = videoAssetRepository.findTopBySourceAttachmentId(referencedId);
        return bySourceAttachmentId.isPresent() && bySourceAttachmentId.get().getSourceAttachmentId() != null
                && videoChapterRepository.existsBySourceAttachmentId(bySourceAttachmentId.get().getSourceAttachmentId());
    }
}
