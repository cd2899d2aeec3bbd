package com.eldanix.service;

import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.Page;
import com.eldanix.repository.PageRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Supports sharing pages into chats: embeds page content (small pages only) in the preview,
 * grants recipients read access when a page is shared, and lets recipients view shared pages.
 */
@Service
@Slf4j
public class ChatPageShareService {

    private static final int PREVIEW_CHARS = 220;

    private final PageRepository pageRepository;
    private final AccessManager accessManager;
    private final ObjectProvider<LiveKitService> liveKitServiceProvider;

    public ChatPageShareService(PageRepository pageRepository,
                                AccessManager accessManager,
                                ObjectProvider<LiveKitService> liveKitServiceProvider) {
        this.pageRepository = pageRepository;
        this.accessManager = accessManager;
        this.liveKitServiceProvider = liveKitServiceProvider;
    }

    /** A lightweight preview of a page. */
    public record PagePreview(UUID pageId,
                              String title,
                              String icon,
                              String cover,
                              String snippet,
                              String content,
                              Long version,
                              Date updatedAt,
                              boolean embedded) {}

    /**
     * Grant {@link AccessRight#VIEW} on the page to every member of the room/DM (except the
     * sharer).
     */
    @Transactional
    public void shareWithRoom(LiveKitRoom room, UUID pageId, UUID actorUserId, UUID actorDeviceId) {
        if (room == null || pageId == null) {
            return;
        }
        for (UUID memberId : members(room)) {
            if (memberId == null || memberId.equals(actorUserId)) {
                continue;
            }
            try {
                accessManager.createPermission(
                        pageId,
                        memberId,
                        null,
                        AccessRight.VIEW,
                        AccessType.PRIVATE,
                        List.of(AccessMethod.NONE),
                        actorDeviceId);
            } catch (Exception e) {
                // Best-effort: one failed grant must not abort sharing with the rest of the room.
                log.warn("Could not share a page with a room member. pageId={} errorType={}",
                        pageId, e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Grant {@link AccessRight#VIEW} on each of the given pages to a specific member.
     * Best-effort: skips pages they can already read and tolerates individual grant failures.
     */
    @Transactional
    public void shareWithMember(Iterable<UUID> pageIds, UUID memberId) {
        if (pageIds == null || memberId == null) {
            return;
        }
        for (UUID pageId : pageIds) {
            if (pageId == null) continue;
            try {
                if (accessManager.hasPermission(memberId.toString(), pageId, AccessRight.VIEW)) {
                    continue;
                }
                accessManager.createPermission(
                        pageId,
                        memberId,
                        null,
                        AccessRight.VIEW,
                        AccessType.PRIVATE,
                        List.of(AccessMethod.NONE),
                        null);
            } catch (Exception e) {
                log.warn("Could not share a page with a new room member. pageId={} errorType={}",
                        pageId, e.getClass().getSimpleName());
            }
        }
    }

    /** True when the sender can view (and therefore share) the page. */
    public boolean canShare(UUID pageId, UUID senderId) {
        if (pageId == null || senderId == null) {
            return false;
        }
        return accessManager.hasPermission(senderId.toString(), pageId, AccessRight.VIEW);
    }

    /**
     * Resolve a page preview. Returns empty when the page is missing or soft-deleted.
     */
    public Optional<PagePreview> preview(UUID pageId) {
        if (pageId == null) {
            return Optional.empty();
        }
        return pageRepository.findOneWithPayloadById(pageId)
                .filter(page -> !page.isDeleted())
                .map(page -> {
                    String content = embeddableContent(page);
                    return new PagePreview(
                            page.getId(),
                            page.getTitle() != null && !page.getTitle().isBlank()
                                    ? page.getTitle()
                                    : page.getName(),
                            page.getIcon(),
                            page.getCoverPictureUrl(),
                            snippet(page),
                            content,
                            page.getVersion(),
                            page.getUpdatedAt(),
                            content != null);
                });
    }

    /**
     * Per-response cap on the total embedded page content across all previews built while a
     * budget is open. Past the budget a doc degrades to snippet/not-embedded, like the size cap.
     * The budget is held in a ThreadLocal opened by {@link #openEmbedBudget()}.
     */
    private static final int MAX_EMBEDDED_PER_RESPONSE_CHARS = 262_144;
    private static final ThreadLocal<int[]> EMBED_BUDGET = new ThreadLocal<>();

    /** Open a fresh per-response embed budget. */
    public static void openEmbedBudget() {
        EMBED_BUDGET.set(new int[] {MAX_EMBEDDED_PER_RESPONSE_CHARS});
    }

    /** Close the budget (paired with openEmbedBudget). */
    public static void closeEmbedBudget() {
        EMBED_BUDGET.remove();
    }

    /**
     * Reserve {@code chars} from the open budget; return whether content of that size may embed.
     * With no budget open embedding is allowed.
     */
    private static boolean affordable(int chars) {
        int[] budget = EMBED_BUDGET.get();
        if (budget == null) {
            return true;
        }
        if (chars > budget[0]) {
            return false;
        }
        budget[0] -= chars;
        return true;
    }

    /** Map-based payload suitable for a JSON body. */
    public Map<String, Object> previewPayload(UUID pageId) {
        return preview(pageId)
                .map(p -> {
                    // If this doc would overflow the per-response budget, drop content (snippet only).
                    if (p.content() != null && !affordable(p.content().length())) {
                        return new PagePreview(p.pageId(), p.title(), p.icon(), p.cover(), p.snippet(),
                                null, p.version(), p.updatedAt(), false);
                    }
                    return p;
                })
                .map(p -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("pageId", p.pageId());
                    map.put("title", p.title());
                    map.put("icon", p.icon());
                    map.put("cover", p.cover());
                    map.put("snippet", p.snippet());
                    map.put("content", p.content());
                    map.put("version", p.version());
                    map.put("updatedAt", p.updatedAt());
                    map.put("embedded", p.embedded());
                    return map;
                })
                .orElseGet(Map::of);
    }

    /**
     * Decide whether a page's content travels with the preview. Only database-stored pages
     * (or pages without a storage type) with non-blank content text under the size cap embed.
     */
    private static final int MAX_EMBEDDED_DOCUMENT_CHARS = 65_536;

    private static String embeddableContent(Page page) {
        if (page.getStorageType() != null && page.getStorageType() != ContentStorageType.DATABASE) {
            return null; // reference-only
        }
        String text = page.getContentText();
        if (text == null || text.isBlank() || text.length() > MAX_EMBEDDED_DOCUMENT_CHARS) {
            return null; // empty or too large to travel with the preview
        }
        return text;
    }

    private static String snippet(Page page) {
        String plain = page.getPlainText();
        if (plain == null || plain.isBlank()) {
            return null;
        }
        String flat = plain.replaceAll("\\s+", " ").trim();
        return flat.length() <= PREVIEW_CHARS ? flat : flat.substring(0, PREVIEW_CHARS - 1) + "…";
    }

    /** Member user ids of a room: the two DM participants, or the group's membership. */
    private Set<UUID> members(LiveKitRoom room) {
        Set<UUID> members = new LinkedHashSet<>();
        if (room.getType() == LiveKitRoomType.DM) {
            members.add(room.getDmUserA());
            members.add(room.getDmUserB());
            return members;
        }
        LiveKitService liveKit = liveKitServiceProvider.getIfAvailable();
        if (liveKit != null) {
            try {
                List<UUID> ids = liveKit.listGroupMemberUserIds(room.getId());
                if (ids != null) {
                    members.addAll(ids);
                }
            } catch (Exception e) {
                log.warn("Could not list room members for sharing. roomId={} errorType={}",
                        room.getId(), e.getClass().getSimpleName());
            }
        }
        return new LinkedHashSet<>(new ArrayList<>(members));
    }
}
