/*
 * Gathers extra search text for a page from the videos it references. The page's content and draft
 * are scanned for UUID-shaped tokens, and each token is resolved to a source attachment id:
 * through a video asset's source attachment, or directly when subtitles or chapters exist under
 * that id. For each source, the original file name, chapter titles in index order and the cue text
 * of one subtitle track are appended, one per line with whitespace collapsed, until the character
 * budget is reached.
 */
package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.Page;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoChapter;
import com.eldanix.model.VideoSubtitleTrack;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoChapterRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.video.WebVttUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects extra searchable text from page-bound video sources:
 * attachment/video title, chapter titles and subtitle cue text.
 */
@Service
public class VideoSearchTextService {

    /**
     * The pattern has no anchors or word boundaries, so it also matches UUID-shaped runs inside
     * longer tokens such as URLs or file names.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final VideoAssetRepository videoRepo;
    private final VideoSubtitleTrackRepository subtitleRepo;
    private final VideoChapterRepository chapterRepo;
    private final AttachmentRepository attachmentRepo;
    private final int maxChars;

    public VideoSearchTextService(VideoAssetRepository videoRepo,
                                  VideoSubtitleTrackRepository subtitleRepo,
                                  VideoChapterRepository chapterRepo,
                                  AttachmentRepository attachmentRepo,
                                  @Value("${video.search.maxTextChars:50000}") int maxChars) {
        this.videoRepo = videoRepo;
        this.subtitleRepo = subtitleRepo;
        this.chapterRepo = chapterRepo;
        this.attachmentRepo = attachmentRepo;
        // The budget never drops below 1000 characters; a configured 200 becomes 1000.
        this.maxChars = Math.max(1000, maxChars);
    }

    @Transactional(readOnly = true)
    public String collectForPage(Page page) {
        if (page == null) return "";
        Set<UUID> sourceAttachmentIds = resolveVideoSourceIds(page);
        if (sourceAttachmentIds.isEmpty()) return "";

        StringBuilder out = new StringBuilder();
        for (UUID sourceAttachmentId : sourceAttachmentIds) {
            appendAttachmentTitle(out, sourceAttachmentId);
            appendChapterTitles(out, sourceAttachmentId);
            appendSubtitleText(out, sourceAttachmentId);
            // Checked after each source because append only refuses new values once the limit is
            // reached. A single long value can overshoot it, which trimToMax then cuts.
            if (out.length() >= maxChars) break;
        }
        return trimToMax(out.toString());
    }

    /**
     * Insertion-ordered sets remove duplicates and keep content ids ahead of draft ids. Both
     * lookups may add ids for one token: the video's source attachment and the token itself.
     */
    private Set<UUID> resolveVideoSourceIds(Page page) {
        Set<UUID> ids = new LinkedHashSet<>();
        collectUuids(ids, page.getContentText());
        collectUuids(ids, page.getDraftContent());

        Set<UUID> sourceIds = new LinkedHashSet<>();
        for (UUID id : ids) {
            videoRepo.findById(id).map(VideoAsset::getSourceAttachmentId).ifPresent(sourceIds::add);
            if (subtitleRepo.existsBySourceAttachmentId(id) || chapterRepo.existsBySourceAttachmentId(id)) {
                sourceIds.add(id);
            }
        }
        return sourceIds;
    }

    private void collectUuids(Set<UUID> out, String text) {
        if (text == null || text.isBlank()) return;
        Matcher matcher = UUID_PATTERN.matcher(text);
        while (matcher.find()) {
            try {
                out.add(UUID.fromString(matcher.group()));
            } catch (IllegalArgumentException ignored) {
                // Invalid uuid-looking token; ignore it.
            }
        }
    }

    private void appendAttachmentTitle(StringBuilder out, UUID sourceAttachmentId) {
        attachmentRepo.findById(sourceAttachmentId)
                .map(Attachment::getOriginalFileName)
                .filter(s -> s != null && !s.isBlank())
                .ifPresent(s -> append(out, s));
    }

    private void appendChapterTitles(StringBuilder out, UUID sourceAttachmentId) {
        List<VideoChapter> chapters = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(sourceAttachmentId);
        if (chapters == null || chapters.isEmpty()) return;
        for (VideoChapter chapter : chapters) {
            if (chapter == null) continue;
            append(out, chapter.getTitle());
        }
    }

    private void appendSubtitleText(StringBuilder out, UUID sourceAttachmentId) {
        // Prefers the earliest-created default track for the attachment and otherwise takes the
        // earliest-created track of any kind. Only one track is indexed.
        VideoSubtitleTrack track = subtitleRepo
                .findTopBySourceAttachmentIdAndIsDefaultTrueOrderByCreatedAtAsc(sourceAttachmentId)
                .orElseGet(() -> subtitleRepo.findTopBySourceAttachmentIdOrderByCreatedAtAsc(sourceAttachmentId).orElse(null));
        if (track == null || track.getPayload() == null || track.getPayload().isBlank()) return;

        List<WebVttUtils.Cue> cues = WebVttUtils.parseCues(track.getPayload());
        for (WebVttUtils.Cue cue : cues) {
            if (cue == null) continue;
            append(out, cue.textWithSpeaker());
            // Stops parsing results early once the budget is full, since later cues would be
            // dropped by append anyway.
            if (out.length() >= maxChars) break;
        }
    }

    private void append(StringBuilder out, String value) {
        if (value == null || value.isBlank()) return;
        // Once the buffer reaches maxChars, whole values are dropped; the value that crosses the
        // limit is still appended in full.
        if (out.length() >= maxChars) return;
        if (out.length() > 0) out.append('\n');
        // Runs of whitespace, including newlines inside a value, become single spaces, so each
        // appended value occupies exactly one line.
        out.append(value.replaceAll("\\s+", " ").trim());
    }

    private String trimToMax(String value) {
        if (value == null) return "";
        if (value.length() <= maxChars) return value;
        // A hard cut at maxChars, which may end mid-word or mid-line.
        return value.substring(0, maxChars);
    }
}
