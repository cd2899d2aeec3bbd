/*
 * Spring service behind stories: it creates image and video bundles and live bundles, builds the
 * feed and the "live now" list, records views, reactions and replies, lists viewers for the
 * author, soft-deletes bundles and items, and runs live streams (heartbeats, overlays, moderation,
 * token checks). Live state is a JSON map in each live item's liveJson column. It is read through
 * livePayload, which fills in defaults, and written back with writeJson. Any read path that finds
 * an active or starting live without a heartbeat for two minutes marks it expired and announces
 * the end. The feed and announcements use visibleAuthorIds to pick authors, while single-story
 * access goes through canView. Live management calls first pass loadLiveContext and then broadcast
 * a data message into the LiveKit room.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.stories.CreateLiveStoryRequest;
import com.eldanix.dto.stories.CreateStoryItemRequest;
import com.eldanix.dto.stories.CreateStoryRequest;
import com.eldanix.dto.stories.StoryAuthorResponse;
import com.eldanix.dto.stories.StoryBundleResponse;
import com.eldanix.dto.stories.StoryFeedResponse;
import com.eldanix.dto.stories.StoryItemResponse;
import com.eldanix.dto.stories.StoryLiveModerationRequest;
import com.eldanix.dto.stories.StoryLiveNowEntryResponse;
import com.eldanix.dto.stories.StoryLiveNowResponse;
import com.eldanix.dto.stories.StoryLiveOverlayRequest;
import com.eldanix.dto.stories.StoryLiveOverlayResponse;
import com.eldanix.dto.stories.StoryLiveStateResponse;
import com.eldanix.dto.stories.StoryMediaResponse;
import com.eldanix.dto.stories.StoryReactionRequest;
import com.eldanix.dto.stories.StoryReactionResponse;
import com.eldanix.dto.stories.StoryReplyRequest;
import com.eldanix.dto.stories.StoryReplyResponse;
import com.eldanix.dto.stories.StoryViewResponse;
import com.eldanix.dto.stories.StoryViewerResponse;
import com.eldanix.dto.stories.StoryViewerUserResponse;
import com.eldanix.dto.stories.StoryViewersResponse;
import com.eldanix.exception.StoryException;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.Attachment;
import com.eldanix.model.ContactStatus;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.Preview;
import com.eldanix.model.StoryBundle;
import com.eldanix.model.StoryItem;
import com.eldanix.model.StoryLiveModeration;
import com.eldanix.model.StoryLiveOverlay;
import com.eldanix.model.StoryLiveViewerModeration;
import com.eldanix.model.StoryReaction;
import com.eldanix.model.StoryReply;
import com.eldanix.model.StoryView;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.privacy.PrivacyDoor;
import com.eldanix.privacy.UserPrivacyService;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.repository.StoryBundleRepository;
import com.eldanix.repository.StoryItemRepository;
import com.eldanix.repository.StoryLiveModerationRepository;
import com.eldanix.repository.StoryLiveOverlayRepository;
import com.eldanix.repository.StoryLiveViewerModerationRepository;
import com.eldanix.repository.StoryReactionRepository;
import com.eldanix.repository.StoryReplyRepository;
import com.eldanix.repository.StoryViewRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean is created only when the desktop profile is not active. RequiredArgsConstructor injects
 * the fourteen final repository and service fields. The three non-final collaborators below are
 * filled by optional field injection and stay null when no such bean exists, so every use of them
 * checks for null first.
 */
@Profile("!desktop")
@Service
@RequiredArgsConstructor
public class StoryService {
    private static final Logger log = LoggerFactory.getLogger(StoryService.class);

    /**
     * Privacy values as stored after normalizePrivacy trims and lower-cases them. Creation accepts
     * only these two, and a blank request value becomes contacts.
     */
    private static final String PRIVACY_CONTACTS = "contacts";
    private static final String PRIVACY_PUBLIC = "public";
    /**
     * Screenshot policies stored on a bundle. A blank request value becomes allow, and any other
     * unknown value is passed through so that validation can reject it.
     */
    private static final String SCREENSHOT_ALLOW = "allow";
    private static final String SCREENSHOT_BLOCK = "block";
    /**
     * Item kinds. normalizePersistedKind maps free text onto them by substring, checking video
     * first, then live, then image.
     */
    private static final String KIND_IMAGE = "image";
    private static final String KIND_VIDEO = "video";
    private static final String KIND_LIVE = "live";
    // События старта и завершения эфира.
    private static final String STORY_LIVE_STARTED = "story_live_started";
    private static final String STORY_LIVE_ENDED = "story_live_ended";
    /**
     * Values of the "status" key in a live item's JSON. ended, failed and expired are terminal
     * (see isTerminalLiveStatus). Only active and starting appear in feeds, and only those two can
     * go stale.
     */
    private static final String LIVE_STATUS_STARTING = "starting";
    private static final String LIVE_STATUS_ACTIVE = "active";
    private static final String LIVE_STATUS_ENDED = "ended";
    private static final String LIVE_STATUS_FAILED = "failed";
    private static final String LIVE_STATUS_EXPIRED = "expired";
    /**
     * Layouts accepted for regular items. A blank layout becomes fit, and every live item is given
     * fit.
     */
    private static final String LAYOUT_FIT = "fit";
    private static final String LAYOUT_FILL = "fill";
    private static final String LAYOUT_GRID = "grid";
    private static final String LAYOUT_COLLAGE = "collage";
    /**
     * Display durations used when a request gives none or a non-positive one: 5000 ms for images
     * and 15000 ms for video.
     */
    private static final int DEFAULT_DURATION_MS = 5000;
    private static final int DEFAULT_VIDEO_DURATION_MS = 15000;
    /**
     * Upper bound for requested item durations and for trim.endMs. It is also the fixed duration
     * given to every live item.
     */
    private static final int MAX_STORY_DURATION_MS = 60000;
    /**
     * Used only by live creation, which accepts any whole number of hours from 1 to 48. Regular
     * stories must pick from the fixed set below, so 36 hours is valid for a live story but
     * rejected for a regular one.
     */
    private static final int MAX_EXPIRES_IN_HOURS = 48;
    private static final Set<Integer> ALLOWED_EXPIRES_IN_HOURS = Set.of(6, 12, 24, 48);
    /**
     * Caps on per-item metadata, checked only while validating createStory. Going past any of them
     * gives a 400 with STORY_METADATA_INVALID.
     */
    private static final int MAX_MEDIA_AREAS = 20;
    private static final int MAX_STICKERS = 50;
    private static final int MAX_DRAWING_STROKES = 100;
    private static final int MAX_DRAWING_POINTS_PER_STROKE = 2000;
    private static final int MAX_STORY_TEXT_LENGTH = 1000;
    private static final int MAX_STICKER_TEXT_LENGTH = 64;
    /**
     * Applied to the trimmed reply text.
     */
    private static final int MAX_REPLY_LENGTH = 4000;
    /**
     * Measured on the length of the serialized JSON string, not on the number of keys in the
     * payload.
     */
    private static final int MAX_LIVE_OVERLAY_PAYLOAD_JSON_LENGTH = 32_000;
    /**
     * 10 * 60 * 1000 = 600000 ms, the same bound quoted in the overlay validation message.
     */
    private static final int MAX_LIVE_OVERLAY_DURATION_MS = 10 * 60 * 1000;
    /**
     * 24 * 60 * 60 = 86400 seconds, the longest mute muteLiveViewer accepts.
     */
    private static final int MAX_LIVE_VIEWER_MUTE_SECONDS = 24 * 60 * 60;
    /**
     * 2 * 60 * 1000 = 120000 ms. An active or starting live whose last heartbeat (or, failing
     * that, start time) is older than this counts as stale in isLiveStale.
     */
    private static final long LIVE_HEARTBEAT_GRACE_MS = 2 * 60 * 1000;

    /**
     * Overlay kinds accepted once the request kind has been trimmed and lower-cased.
     */
    private static final Set<String> LIVE_OVERLAY_KINDS = Set.of(
        "text", "sticker", "emoji", "gif", "drawing", "effect", "poll", "question", "link"
    );
    /**
     * Overlay audiences: all is everyone, host is only the story author, and viewer is only
     * targetUserId (see overlayVisibleFor).
     */
    private static final Set<String> LIVE_OVERLAY_TARGETS = Set.of("all", "host", "viewer");
    /**
     * A single shared Jackson mapper serves every JSON column and the byte payloads of room
     * broadcasts. The two TypeReferences fix the generic shapes used when JSON is read back.
     */
    private static final ObjectMapper STORY_JSON = new ObjectMapper();
    private static final TypeReference<List<Map<String, Object>>> LIST_OF_MAPS_TYPE = new TypeReference<>() {};
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /**
     * Repositories for bundles, items and each per-item record: overlays, host moderation,
     * per-viewer moderation, views, reactions and replies. They are used inside the transactions
     * of the public methods below.
     */
    private final StoryBundleRepository storyBundleRepository;
    private final StoryItemRepository storyItemRepository;
    private final StoryLiveOverlayRepository storyLiveOverlayRepository;
    private final StoryLiveModerationRepository storyLiveModerationRepository;
    private final StoryLiveViewerModerationRepository storyLiveViewerModerationRepository;
    private final StoryViewRepository storyViewRepository;
    private final StoryReactionRepository storyReactionRepository;
    private final StoryReplyRepository storyReplyRepository;
    private final AttachmentRepository attachmentRepository;
    private final PreviewRepository previewRepository;
    /**
     * attachmentService decides whether a non-owner may see an attachment. liveKitService supplies
     * rooms, DMs, chat messages, audience snapshots, room data sends and participant removal.
     */
    private final AttachmentService attachmentService;
    private final LiveKitService liveKitService;
    // Для матрицы видимости историй.
    private final ContactRepository contactRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final UserRepository userRepository;

    // Потолок ленты «Сейчас в эфире».
    private static final int LIVE_NOW_LIMIT = 50;

    // Реестр приватности и шина WS-событий. Опциональны: без реестра работает
    // прежняя матрица видимости, без шины рассылка событий эфира пропускается.
    @Autowired(required = false)
    UserPrivacyService privacyService;
    @Autowired(required = false)
    LiveKitEventBus eventBus;
    // Опциональный MOBILE push при старте эфира.
    @Autowired(required = false)
    MobilePushService mobilePushService;

    /**
     * Builds the caller's feed from bundles of visible authors plus public bundles of anyone else,
     * deduplicated by id in first-seen order. The caller's own active bundles are merged into a
     * single myBundle. The transaction is writable because filtering live items can save an
     * expired status and announce the end.
     */
    @Transactional
    public StoryFeedResponse getFeed(UUID currentUserId) {
        Date now = new Date();
        // visibleAuthorIds already excludes the caller, and an empty set skips the author query
        // entirely.
        Set<UUID> authorIds = visibleAuthorIds(currentUserId);
        Map<UUID, StoryBundle> visibleBundlesById = new LinkedHashMap<>();
        if (!authorIds.isEmpty()) {
            for (StoryBundle bundle : storyBundleRepository.findActiveBundlesByAuthors(authorIds, now)) {
                visibleBundlesById.put(bundle.getId(), bundle);
            }
        }
        // Публичные истории видны всем, кроме самого автора.
        for (StoryBundle bundle : storyBundleRepository.findActivePublicBundlesExcludingAuthor(PRIVACY_PUBLIC, currentUserId, now)) {
            // putIfAbsent keeps the copy already found through contacts or workspaces when a
            // bundle is also public.
            visibleBundlesById.putIfAbsent(bundle.getId(), bundle);
        }
        List<StoryBundle> visibleBundles = new ArrayList<>(visibleBundlesById.values());
        // The single newest-bundle lookup matters only when the list query yields nothing,
        // including a null result mapped to an empty list.
        Optional<StoryBundle> legacyFirstOwnStory = storyBundleRepository
            .findFirstByAuthorIdAndDeletedFalseAndExpiresAtAfterOrderByCreatedAtDesc(currentUserId, now);
        List<StoryBundle> activeOwnStories = Optional.ofNullable(
            storyBundleRepository.findByAuthorIdAndDeletedFalseAndExpiresAtAfterOrderByCreatedAtDesc(currentUserId, now)
        ).orElse(List.of());
        if (activeOwnStories.isEmpty() && legacyFirstOwnStory.isPresent()) {
            activeOwnStories = List.of(legacyFirstOwnStory.get());
        }
        // This is null when the caller has no active bundle, so myBundle is omitted rather than
        // sent as an empty bundle.
        StoryBundleResponse myBundle = toMergedOwnBundleResponse(activeOwnStories, currentUserId);
        // Bundles authored by the caller are dropped here because they appear only in myBundle.
        // toVisibleBundleResponse returns null when no item survives its filters, so a bundle
        // whose items all expired or whose live ended disappears from the list.
        List<StoryBundleResponse> bundles = visibleBundles.stream()
            .filter(bundle -> !currentUserId.equals(bundle.getAuthorId()))
            .map(bundle -> toVisibleBundleResponse(bundle, currentUserId))
            .filter(Objects::nonNull)
            .toList();
        return StoryFeedResponse.builder()
            .myBundle(myBundle)
            .bundles(bundles)
            .build();
    }

    // «Сейчас в эфире»: активные live-ячейки историй, видимые viewer-у по той же
    // модели, что и основная лента (visibleAuthorIds), плюс публичные эфиры и свои.
    // Терминальные и протухшие эфиры отсекаются через includeItemInActiveFeed.
    @Transactional
    public StoryLiveNowResponse getLiveNow(UUID currentUserId) {
        Date now = new Date();
        Map<UUID, StoryBundle> bundlesById = new LinkedHashMap<>();
        Set<UUID> authorIds = visibleAuthorIds(currentUserId);
        if (!authorIds.isEmpty()) {
            for (StoryBundle b : storyBundleRepository.findActiveBundlesByAuthors(authorIds, now)) {
                bundlesById.put(b.getId(), b);
            }
        }
        // Публичные эфиры видны всем; putIfAbsent не перетирает уже найденные.
        for (StoryBundle b : storyBundleRepository.findActivePublicBundlesExcludingAuthor(PRIVACY_PUBLIC, currentUserId, now)) {
            bundlesById.putIfAbsent(b.getId(), b);
        }
        // Свои live — тоже часть списка «в эфире», я автор.
        for (StoryBundle b : Optional.ofNullable(
                storyBundleRepository.findByAuthorIdAndDeletedFalseAndExpiresAtAfterOrderByCreatedAtDesc(currentUserId, now))
            .orElse(List.of())) {
            bundlesById.putIfAbsent(b.getId(), b);
        }

        List<StoryLiveNowEntryResponse> entries = new ArrayList<>();
        for (StoryBundle b : bundlesById.values()) {
            // Items are loaded with one query per bundle. Only live items whose own expiry is
            // still in the future go further.
            for (StoryItem item : storyItemRepository.findByStoryIdOrderBySortOrderAsc(b.getId())) {
                if (!KIND_LIVE.equals(normalizePersistedKind(item.getKind()))) continue;
                if (item.getExpiresAt() == null || !item.getExpiresAt().after(now)) continue;
                // This call may mark a stale live expired, saving it and announcing the end,
                // before the item is skipped.
                if (!includeItemInActiveFeed(item, now)) continue;
                // The payload is read again here so that its title, counters and room fields can
                // feed the entry. The status check repeats the active-or-starting rule on that
                // copy.
                Map<String, Object> live = livePayload(item);
                String status = liveStatus(live);
                if (!LIVE_STATUS_ACTIVE.equals(status) && !LIVE_STATUS_STARTING.equals(status)) continue;
                entries.add(toLiveNowEntry(b, item, live, status, currentUserId));
            }
        }

        // Свежие сверху по времени старта эфира.
        entries.sort(Comparator.comparing(
            (StoryLiveNowEntryResponse e) -> e.getStartedAt() == null ? "" : e.getStartedAt()).reversed());
        // total is counted before the list is cut. For example, 73 matching entries return total
        // 73 and only the 50 newest. The sort compares startedAt as strings, which orders
        // correctly because the values come from Instant.toString. A missing start sorts as "" and
        // so ends up last after the reversal.
        int total = entries.size();
        if (entries.size() > LIVE_NOW_LIMIT) {
            entries = entries.subList(0, LIVE_NOW_LIMIT);
        }
        // List.copyOf returns an unmodifiable copy that no longer depends on the subList view.
        return StoryLiveNowResponse.builder()
            .entries(List.copyOf(entries))
            .total(total)
            .build();
    }

    // MOBILE push зрителю о старте эфира; ошибки только логируются.
    private void pushLiveStartedQuietly(String type, StoryBundle story, StoryItem item, UUID viewerId,
                                        UUID authorId, Map<String, Object> data) {
        // announceLive calls this once per recipient. Ended events, a missing push service and a
        // null item all return early, so end notifications travel only over the event bus.
        if (mobilePushService == null || !STORY_LIVE_STARTED.equals(type) || item == null) return;
        try {
            mobilePushService.pushLiveStarted(
                viewerId, authorId, story.getId(), item.getId(),
                asString(data.get("title")));
        } catch (RuntimeException ex) {
            log.warn("Толчок об эфире не ушёл получателю {}: {}", viewerId, ex.toString());
        }
    }

    // Ряд ленты «Сейчас в эфире» — ячейка + автор + инфо эфира.
    private StoryLiveNowEntryResponse toLiveNowEntry(StoryBundle bundle, StoryItem item,
                                                     Map<String, Object> live, String status,
                                                     UUID viewerId) {
        // A deleted or access-disabled author still yields an entry with its id, but with a null
        // name and avatar.
        User author = userRepository.findById(bundle.getAuthorId())
            .filter(u -> !u.isDeletedOrAccessDisabled()).orElse(null);
        // viewerCount is passed through only when the JSON holds a number. Any other value becomes
        // null rather than causing an error.
        Object vc = live.get("viewerCount");
        return StoryLiveNowEntryResponse.builder()
            .storyId(bundle.getId() == null ? null : bundle.getId().toString())
            .storyItemId(item.getId() == null ? null : item.getId().toString())
            .author(StoryAuthorResponse.builder()
                .id(bundle.getAuthorId())
                .name(author == null ? null : author.getName())
                .avatarUrl(author == null ? null : UserAvatarUrl.of(author))
                .build())
            // Заголовок эфира: из live-state, откат — подпись ячейки.
            .title(trimToNull(asString(live.get("title"))) == null
                ? item.getCaption() : asString(live.get("title")))
            .privacy(bundle.getPrivacy())
            .status(status)
            .startedAt(asString(live.get("startedAt")))
            .livekitRoomName(asString(live.get("livekitRoomName")))
            .channelId(asString(live.get("channelId")))
            .publicLink(asString(live.get("publicLink")))
            .viewerCount(vc instanceof Number n ? n.intValue() : null)
            .mine(bundle.getAuthorId() != null && bundle.getAuthorId().equals(viewerId))
            .build();
    }

    // Снимает clientStoryId с удалённого бандла того же автора, чтобы ключ можно было занять заново.
    private void releaseClientStoryIdHeldByDeletedBundle(UUID authorId, String clientStoryId) {
        // saveAndFlush writes the cleared key right away, before the caller saves a new bundle
        // that carries the same clientStoryId in this transaction.
        storyBundleRepository.findByAuthorIdAndClientStoryId(authorId, clientStoryId)
            .filter(StoryBundle::isDeleted)
            .ifPresent(stale -> {
                stale.setClientStoryId(null);
                storyBundleRepository.saveAndFlush(stale);
            });
    }

    /**
     * Creates a bundle of image or video items. A repeated clientStoryId for a live bundle of the
     * same author returns that bundle as it is, even if the new request differs. Validation runs
     * before any lookup, so an invalid repeat still gets a 400.
     */
    @Transactional
    public StoryBundleResponse createStory(UUID currentUserId, CreateStoryRequest request) {
        validateCreateRequest(request);

        String clientStoryId = trimToNull(request.getClientStoryId());
        if (clientStoryId != null) {
            Optional<StoryBundle> existing = storyBundleRepository
                .findByAuthorIdAndClientStoryIdAndDeletedFalse(currentUserId, clientStoryId);
            if (existing.isPresent()) {
                return toBundleResponse(existing.get(), currentUserId);
            }
            // Живого бандла с этим clientStoryId нет, но ключ может держать удалённый —
            // освобождаем его перед созданием нового.
            releaseClientStoryIdHeldByDeletedBundle(currentUserId, clientStoryId);
        }

        Date now = new Date();
        // Hours are turned into milliseconds with long arithmetic. For example, 24 hours gives now
        // + 24 * 60 * 60 * 1000 = now + 86400000 ms. The bundle and every item share this expiry.
        Date expiresAt = new Date(now.getTime() + request.getExpiresInHours() * 60L * 60L * 1000L);
        StoryBundle story = StoryBundle.builder()
            .authorId(currentUserId)
            .clientStoryId(clientStoryId)
            .privacy(normalizePrivacy(request.getPrivacy()))
            .screenshotPolicy(normalizeScreenshotPolicy(request.getScreenshotPolicy()))
            .createdAt(now)
            .expiresAt(expiresAt)
            .build();
        // The bundle is saved first so that its generated id can be used as storyId on the items.
        story = storyBundleRepository.save(story);

        List<StoryItem> items = new ArrayList<>();
        // sortOrder is the position in the request list. Each attachment must exist, be undeleted
        // and belong to the caller; otherwise loadOwnedAttachment throws a 400 and the whole
        // transaction fails.
        for (int i = 0; i < request.getItems().size(); i++) {
            CreateStoryItemRequest item = request.getItems().get(i);
            Attachment attachment = loadOwnedAttachment(currentUserId, item.getAttachmentId());
            // The kind is decided by the requested kind or by the attachment's content type, so a
            // video file sent as "image" is stored as video.
            String kind = normalizeStoryKind(item, attachment);
            items.add(StoryItem.builder()
                .storyId(story.getId())
                .attachmentId(attachment.getId())
                .kind(kind)
                .caption(trimToNull(item.getCaption()))
                .durationMs(resolveDurationMs(kind, item.getDurationMs()))
                .layout(normalizeLayout(item.getLayout()))
                .mediaAreasJson(writeJson(item.getMediaAreas(), "mediaAreas"))
                .stickersJson(writeJson(item.getStickers(), "stickers"))
                .drawingJson(writeJson(item.getDrawing(), "drawing"))
                .adjustmentsJson(writeJson(item.getAdjustments(), "adjustments"))
                .trimJson(writeJson(item.getTrim(), "trim"))
                .sortOrder(i)
                .createdAt(now)
                .expiresAt(expiresAt)
                .build());
        }
        // The response is built from this in-memory list rather than by reloading the items.
        storyItemRepository.saveAll(items);

        return toBundleResponse(story, currentUserId, items);
    }

        /**
         * Creates a bundle holding a single live item bound to a LiveKit room, with the same
         * clientStoryId handling as createStory. Its expiry may be any whole number of hours from
         * 1 to 48.
         */
        @Transactional
        public StoryBundleResponse createLiveStory(UUID currentUserId, CreateLiveStoryRequest request) {
                validateCreateLiveRequest(request);

                String clientStoryId = trimToNull(request.getClientStoryId());
                if (clientStoryId != null) {
                        Optional<StoryBundle> existing = storyBundleRepository
                                .findByAuthorIdAndClientStoryIdAndDeletedFalse(currentUserId, clientStoryId);
                        if (existing.isPresent()) {
                                return toBundleResponse(existing.get(), currentUserId);
                        }
                        // Освобождаем clientStoryId удалённого бандла (см. createStory).
                        releaseClientStoryIdHeldByDeletedBundle(currentUserId, clientStoryId);
                }

                Date now = new Date();
                // For example, 2 hours gives now + 7200000 ms, used for both the bundle and its
                // live item.
                Date expiresAt = new Date(now.getTime() + request.getExpiresInHours() * 60L * 60L * 1000L);
                StoryBundle story = StoryBundle.builder()
                        .authorId(currentUserId)
                        .clientStoryId(clientStoryId)
                        .privacy(normalizePrivacy(request.getPrivacy()))
                        .screenshotPolicy(normalizeScreenshotPolicy(request.getScreenshotPolicy()))
                        .createdAt(now)
                        .expiresAt(expiresAt)
                        .build();
                story = storyBundleRepository.save(story);

                String channelId = trimToNull(request.getChannelId());
                String livekitRoomName = trimToNull(request.getLivekitRoomName());
                String publicLink = trimToNull(request.getPublicLink());
                // If either the channel id or the room name is missing, both are replaced by a new
                // invite room created for the caller with the requested hours. A public link "/i/"
                // + slug is derived only when the request gave none and the room has a slug.
                if (channelId == null || livekitRoomName == null) {
                        LiveKitRoom liveRoom = liveKitService.createInvite(null, currentUserId, request.getExpiresInHours(), "VIDEO");
                        channelId = liveRoom.getId().toString();
                        livekitRoomName = liveRoom.getLivekitRoomName();
                        if (publicLink == null && trimToNull(liveRoom.getInviteSlug()) != null) {
                                publicLink = "/i/" + liveRoom.getInviteSlug();
                        }
                } else {
                        // A given channel must be that room, and one the author may use.
                        LiveKitRoom liveRoom = liveKitService.findRoomByLivekitName(livekitRoomName).orElse(null);
                        // When both values are given, the room found by name must have exactly
                        // that id and the caller must be allowed into it. Otherwise a 403 is
                        // thrown, after the bundle was saved in this same transaction.
                        if (liveRoom == null || !liveRoom.getId().toString().equals(channelId)
                                || !liveKitService.canAccessRoom(currentUserId, liveRoom)) {
                                throw storyError(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "You cannot go live in this channel");
                        }
                }

                // The initial live state starts as active, with lastHeartbeatAt set to now, so the
                // two-minute heartbeat window begins at creation. The counters start at 0 viewers,
                // 1 participant and 1 speaker.
                Map<String, Object> live = new LinkedHashMap<>();
                live.put("channelId", channelId);
                live.put("livekitRoomName", livekitRoomName);
                String title = trimToNull(request.getTitle());
                if (title != null) live.put("title", title);
                if (publicLink != null) live.put("publicLink", publicLink);
                live.put("status", LIVE_STATUS_ACTIVE);
                live.put("startedAt", now.toInstant().toString());
                live.put("endedAt", null);
                live.put("lastHeartbeatAt", now.toInstant().toString());
                live.put("hostUserId", currentUserId.toString());
                if (clientStoryId != null) live.put("clientStoryId", clientStoryId);
                live.put("viewerCount", 0);
                live.put("participantCount", 1);
                live.put("speakerCount", 1);

                // Live items have no attachment. They carry the title as caption, the maximum
                // duration and the fit layout.
                StoryItem item = StoryItem.builder()
                        .storyId(story.getId())
                        .attachmentId(null)
                        .kind(KIND_LIVE)
                        .caption(title)
                        .durationMs(MAX_STORY_DURATION_MS)
                        .layout(LAYOUT_FIT)
                        .liveJson(writeJson(live, "live"))
                        .sortOrder(0)
                        .createdAt(now)
                        .expiresAt(expiresAt)
                        .build();
                storyItemRepository.saveAll(List.of(item));
                // The item is saved before the announcement so that the event and the push can
                // carry its id.
                announceLive(STORY_LIVE_STARTED, story, item, live);
                return toBundleResponse(story, currentUserId, List.of(item));
        }

        /**
         * Keeps a live item alive for its host. Only the bundle's author may call it, and terminal
         * statuses give a 409. The bundle's expiry is not checked here.
         */
        @Transactional
        public Map<String, Object> heartbeatLiveStory(UUID currentUserId, UUID storyItemId) {
                if (storyItemId == null) {
                        throw storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Story item not found");
                }
                StoryItem item = storyItemRepository.findById(storyItemId)
                        .filter(candidate -> KIND_LIVE.equals(normalizePersistedKind(candidate.getKind())))
                        .orElseThrow(() -> storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Story live item not found"));
                StoryBundle story = storyBundleRepository.findById(item.getStoryId())
                        .filter(bundle -> !bundle.isDeleted())
                        .orElseThrow(() -> notFound("Story not found"));
                if (!story.getAuthorId().equals(currentUserId)) {
                        throw storyError(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "Only the live host can heartbeat this story");
                }

                Map<String, Object> live = livePayload(item);
                String status = liveStatus(live);
                // Only terminal statuses are rejected. A stale live that no read path has expired
                // yet is set back to active by this heartbeat.
                if (isTerminalLiveStatus(status)) {
                        throw storyError(HttpStatus.CONFLICT, "LIVE_ENDED", "Live story already ended");
                }
                Date now = new Date();
                // status is forced to active and lastHeartbeatAt moves to now, which restarts the
                // 120000 ms grace window. The updated map is returned to the caller.
                live.put("status", LIVE_STATUS_ACTIVE);
                live.putIfAbsent("startedAt", item.getCreatedAt().toInstant().toString());
                live.put("lastHeartbeatAt", now.toInstant().toString());
                live.put("hostUserId", story.getAuthorId().toString());
                item.setLiveJson(writeJson(live, "live"));
                storyItemRepository.save(item);
                return live;
        }

        /**
         * Ends every unexpired live item bound to the room's LiveKit name, whatever its current
         * status, and announces each end. A null room returns the success shape without touching
         * anything.
         */
        @Transactional
        public Map<String, Object> endLiveStoryForRoom(LiveKitRoom room, String reason) {
                Date now = new Date();
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("success", true);
                response.put("status", LIVE_STATUS_ENDED);
                response.put("endedAt", now.toInstant().toString());
                if (room == null) {
                        return response;
                }
                response.put("channelId", room.getId().toString());
                response.put("livekitRoomName", room.getLivekitRoomName());
                // Matching uses the room name stored in each item's live JSON, not the room id.
                List<StoryItem> items = findLiveItemsByRoomName(room.getLivekitRoomName(), now);
                for (StoryItem item : items) {
                        Map<String, Object> live = livePayload(item);
                        live.put("status", LIVE_STATUS_ENDED);
                        live.put("endedAt", now.toInstant().toString());
                        live.put("lastHeartbeatAt", now.toInstant().toString());
                        // A blank or null reason becomes "explicit_end". Otherwise the reason is
                        // trimmed, so "  host_left " is stored as "host_left".
                        live.put("endReason", trimToNull(reason) == null ? "explicit_end" : reason.trim());
                        item.setLiveJson(writeJson(live, "live"));
                        storyItemRepository.save(item);
                        // Рассылаем "эфир завершён" тем же каналом, что и старт.
                        announceLive(STORY_LIVE_ENDED,
                                storyBundleRepository.findById(item.getStoryId()).orElse(null), item, live);
                }
                return response;
        }

        // Решение о доступе к токену комнаты эфира. matched=false — комната не
        // принадлежит ни одной живой live-истории.
        //   publish — только host.
        //   subscribe — через canView (автор проходит всегда).
        public record LiveStoryTokenAccess(
            boolean matched, boolean allowed, HttpStatus status, String code, String message, boolean storyLive) {
            /**
             * noMatch reports storyLive false, telling the caller the room is not a story live.
             * denied always reports a match and storyLive true.
             */
            public static LiveStoryTokenAccess noMatch() {
                return new LiveStoryTokenAccess(false, false, null, null, null, false);
            }

            public static LiveStoryTokenAccess allowed(boolean storyLive) {
                return new LiveStoryTokenAccess(true, true, null, null, null, storyLive);
            }

            public static LiveStoryTokenAccess denied(HttpStatus status, String code, String message) {
                return new LiveStoryTokenAccess(true, false, status, code, message, true);
            }
        }

        /**
         * Decides whether a user may receive a token for a room that may belong to a story live.
         * Items are checked newest first. The first item whose bundle is undeleted and unexpired
         * decides for most outcomes. A subscribe request that fails canView, or a request with
         * neither flag, moves on to the next item. If nothing decides, the result is noMatch.
         */
        @Transactional
        public LiveStoryTokenAccess checkLiveStoryTokenAccess(
            UUID currentUserId, String livekitRoomName, boolean canPublish, boolean canSubscribe) {
            if (currentUserId == null || trimToNull(livekitRoomName) == null) {
                return LiveStoryTokenAccess.noMatch();
            }
            Date now = new Date();
            // Returning noMatch early for a null user or blank room name means the loop always has
            // a usable name.
            for (StoryItem item : findLiveItemsByRoomName(livekitRoomName, now)) {
                StoryBundle story = storyBundleRepository.findById(item.getStoryId())
                    .filter(bundle -> !bundle.isDeleted())
                    .orElse(null);
                if (story == null || !story.getExpiresAt().after(now)) {
                    continue;
                }
                Map<String, Object> live = livePayload(item);
                String status = liveStatus(live);
                if (isTerminalLiveStatus(status)) {
                    return LiveStoryTokenAccess.denied(HttpStatus.CONFLICT, "LIVE_ENDED", "Live story already ended");
                }
                // A stale live found here is marked expired, saved and announced, and the request
                // is refused with LIVE_NOT_ACTIVE.
                if (isLiveStale(live, now)) {
                    expireLiveItem(item, live, now, "heartbeat_timeout");
                    return LiveStoryTokenAccess.denied(HttpStatus.CONFLICT, "LIVE_NOT_ACTIVE", "Live story is not active");
                }
                if (!LIVE_STATUS_ACTIVE.equals(status) && !LIVE_STATUS_STARTING.equals(status)) {
                    return LiveStoryTokenAccess.denied(HttpStatus.CONFLICT, "LIVE_NOT_ACTIVE", "Live story is not active");
                }
                boolean host = story.getAuthorId().equals(currentUserId);
                StoryLiveViewerModeration viewerModeration = storyLiveViewerModerationRepository
                    .findByItemIdAndUserId(item.getId(), currentUserId)
                    .orElse(null);
                // The ban check comes before the publish and subscribe checks, so a banned viewer
                // is refused either way. The host is never refused for a ban record.
                if (!host && viewerModeration != null && viewerModeration.getBannedAt() != null) {
                    return LiveStoryTokenAccess.denied(HttpStatus.FORBIDDEN, "LIVE_VIEWER_BANNED", "You are banned from this live stream");
                }
                // Publishing is decided here for host and non-host alike, so a publish request
                // never falls through to the subscribe check.
                if (canPublish) {
                    return host
                        ? LiveStoryTokenAccess.allowed(true)
                        : LiveStoryTokenAccess.denied(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "Only the live host can publish");
                }
                // The author passes canView at once, so a host asking only to subscribe is also
                // allowed.
                if (canSubscribe && canView(currentUserId, story)) {
                    return LiveStoryTokenAccess.allowed(true);
                }
            }
            // Reached when no item matches the name, when every match has a deleted or expired
            // bundle, or when subscribe access was refused for each match.
            return LiveStoryTokenAccess.noMatch();
        }

        /**
         * Returns the live state for the host or for any viewer allowed by canView. Stale lives
         * are expired by loadLiveContext and refused with 409.
         */
        @Transactional
        public StoryLiveStateResponse getLiveState(UUID currentUserId, UUID storyItemId) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, false);
                return liveStateResponse(ctx, currentUserId);
        }

        /**
         * Host-only create or update of an overlay. The key is the item, the author and
         * clientOverlayId. A request without clientOverlayId always creates a new row. An existing
         * row is overwritten field by field and revived if it had been soft-deleted.
         */
        @Transactional
        public StoryLiveOverlayResponse upsertLiveOverlay(UUID currentUserId, UUID storyItemId, StoryLiveOverlayRequest request) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                validateLiveOverlayRequest(request);
                String clientOverlayId = trimToNull(request.getClientOverlayId());
                Date now = new Date();
                // The context is loaded before validation, so an ended or stale live gives a 409
                // even for a malformed request.
                StoryLiveOverlay overlay = clientOverlayId == null
                        ? null
                        : storyLiveOverlayRepository.findByItemIdAndAuthorIdAndClientOverlayId(ctx.item().getId(), currentUserId, clientOverlayId)
                        .orElse(null);
                if (overlay == null) {
                        overlay = StoryLiveOverlay.builder()
                                .storyId(ctx.story().getId())
                                .itemId(ctx.item().getId())
                                .roomId(ctx.roomId())
                                .livekitRoomName(ctx.livekitRoomName())
                                .authorId(currentUserId)
                                .clientOverlayId(clientOverlayId)
                                .createdAt(now)
                                .build();
                }
                overlay.setKind(normalizeLiveOverlayKind(request.getKind()));
                overlay.setPayloadJson(writeJson(request.getPayload(), "liveOverlay.payload"));
                overlay.setX(request.getX());
                overlay.setY(request.getY());
                // Defaults are scale 1.0, rotation 0.0 and z-index 0.
                overlay.setScale(request.getScale() == null ? 1.0 : request.getScale());
                overlay.setRotation(request.getRotation() == null ? 0.0 : request.getRotation());
                overlay.setZIndex(request.getZIndex() == null ? 0 : request.getZIndex());
                overlay.setDurationMs(request.getDurationMs());
                overlay.setTarget(normalizeLiveOverlayTarget(request.getTarget()));
                // targetUserId is kept only for the viewer target, so switching an overlay to all
                // or host clears any earlier target user.
                overlay.setTargetUserId(overlay.getTarget().equals("viewer") ? request.getTargetUserId() : null);
                overlay.setUpdatedAt(now);
                overlay.setDeletedAt(null);
                // A duration sets an absolute expiry, for example 30000 ms gives now + 30 s.
                // Without a duration the overlay stays until it is deleted. Expired overlays are
                // filtered out when state is read.
                if (request.getDurationMs() != null && request.getDurationMs() > 0) {
                        overlay.setExpiresAt(new Date(now.getTime() + request.getDurationMs()));
                } else {
                        overlay.setExpiresAt(null);
                }
                StoryLiveOverlay saved = storyLiveOverlayRepository.save(overlay);
                StoryLiveOverlayResponse response = toLiveOverlayResponse(saved);
                // The broadcast goes out after the save, so the revision in the envelope already
                // counts this overlay.
                broadcastLiveEvent(ctx, "story_live_overlay_upsert", Map.of("overlay", liveOverlayWireMap(response)));
                return response;
        }

        /**
         * Host-only soft delete of an overlay. The overlay must belong to this live item,
         * otherwise the result is 404 as if it did not exist.
         */
        @Transactional
        public StoryLiveStateResponse deleteLiveOverlay(UUID currentUserId, UUID storyItemId, UUID overlayId) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                StoryLiveOverlay overlay = storyLiveOverlayRepository.findById(overlayId)
                        .filter(candidate -> candidate.getItemId().equals(ctx.item().getId()))
                        .orElseThrow(() -> storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Live overlay not found"));
                overlay.setDeletedAt(new Date());
                overlay.setUpdatedAt(new Date());
                storyLiveOverlayRepository.save(overlay);
                // The revision is the count of undeleted overlays, so after this delete it is one
                // lower than before.
                broadcastLiveEvent(ctx, "story_live_overlay_delete", Map.of("overlayId", overlay.getId().toString(), "revision", overlayRevision(ctx.item())));
                return liveStateResponse(ctx, currentUserId);
        }

        /**
         * Host-only switch for live chat. A null request or a null enabled value turns chat on.
         * The moderation row is created on first use and broadcast to the room.
         */
        @Transactional
        public StoryLiveStateResponse setLiveChatEnabled(UUID currentUserId, UUID storyItemId, StoryLiveModerationRequest request) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                // Only an explicit false disables the feature. The same rule applies in
                // setLiveReactionsEnabled.
                boolean enabled = request == null || request.getEnabled() == null || request.getEnabled();
                StoryLiveModeration moderation = moderationFor(ctx);
                moderation.setChatEnabled(enabled);
                moderation.setUpdatedAt(new Date());
                storyLiveModerationRepository.save(moderation);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_moderation", Map.of("moderation", response.getModeration()));
                return response;
        }

        @Transactional
        public StoryLiveStateResponse setLiveReactionsEnabled(UUID currentUserId, UUID storyItemId, StoryLiveModerationRequest request) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                boolean enabled = request == null || request.getEnabled() == null || request.getEnabled();
                StoryLiveModeration moderation = moderationFor(ctx);
                moderation.setReactionsEnabled(enabled);
                moderation.setUpdatedAt(new Date());
                storyLiveModerationRepository.save(moderation);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_moderation", Map.of("moderation", response.getModeration()));
                return response;
        }

        /**
         * Host-only mute of one viewer. The host cannot mute themselves, and the mute lasts a
         * number of seconds given in the request or 300 by default.
         */
        @Transactional
        public StoryLiveStateResponse muteLiveViewer(UUID currentUserId, UUID storyItemId, UUID viewerId, StoryLiveModerationRequest request) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                ensureModeratorDoesNotTargetSelf(currentUserId, viewerId);
                // Accepted range is 1 to 86400 seconds. The default 300 gives mutedUntil = now +
                // 300000 ms, and viewerState reports muted only until that moment.
                int durationSeconds = request == null || request.getDurationSeconds() == null
                        ? 300
                        : request.getDurationSeconds();
                if (durationSeconds <= 0 || durationSeconds > MAX_LIVE_VIEWER_MUTE_SECONDS) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_MODERATION_INVALID", "durationSeconds must be between 1 and 86400");
                }
                Date now = new Date();
                StoryLiveViewerModeration row = viewerModerationFor(ctx, viewerId);
                row.setMutedUntil(new Date(now.getTime() + durationSeconds * 1000L));
                row.setReason(trimLiveReason(request == null ? null : request.getReason()));
                row.setUpdatedBy(currentUserId);
                row.setUpdatedAt(now);
                storyLiveViewerModerationRepository.save(row);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_viewer_moderation", Map.of("userId", viewerId.toString(), "viewer", viewerState(ctx, viewerId)));
                return response;
        }

        /**
         * Clears the mute. A moderation row is created for the viewer if none existed.
         */
        @Transactional
        public StoryLiveStateResponse unmuteLiveViewer(UUID currentUserId, UUID storyItemId, UUID viewerId) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                StoryLiveViewerModeration row = viewerModerationFor(ctx, viewerId);
                row.setMutedUntil(null);
                row.setUpdatedBy(currentUserId);
                row.setUpdatedAt(new Date());
                storyLiveViewerModerationRepository.save(row);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_viewer_moderation", Map.of("userId", viewerId.toString(), "viewer", viewerState(ctx, viewerId)));
                return response;
        }

        /**
         * Host-only ban. bannedAt and kickedAt are both set, and the row lives until an unban.
         * checkLiveStoryTokenAccess then refuses this viewer new tokens for the item.
         */
        @Transactional
        public StoryLiveStateResponse banLiveViewer(UUID currentUserId, UUID storyItemId, UUID viewerId, StoryLiveModerationRequest request) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                ensureModeratorDoesNotTargetSelf(currentUserId, viewerId);
                Date now = new Date();
                StoryLiveViewerModeration row = viewerModerationFor(ctx, viewerId);
                row.setBannedAt(now);
                row.setKickedAt(now);
                row.setReason(trimLiveReason(request == null ? null : request.getReason()));
                row.setUpdatedBy(currentUserId);
                row.setUpdatedAt(now);
                storyLiveViewerModerationRepository.save(row);
                // Removal from the LiveKit room is attempted after the row is saved. A failure
                // there is only logged and does not undo the ban.
                removeLiveParticipantBestEffort(ctx, viewerId);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_viewer_banned", Map.of("userId", viewerId.toString(), "viewer", viewerState(ctx, viewerId)));
                return response;
        }

        /**
         * Lifts the ban and clears the reason. kickedAt is left as it was.
         */
        @Transactional
        public StoryLiveStateResponse unbanLiveViewer(UUID currentUserId, UUID storyItemId, UUID viewerId) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                StoryLiveViewerModeration row = viewerModerationFor(ctx, viewerId);
                row.setBannedAt(null);
                row.setReason(null);
                row.setUpdatedBy(currentUserId);
                row.setUpdatedAt(new Date());
                storyLiveViewerModerationRepository.save(row);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_viewer_moderation", Map.of("userId", viewerId.toString(), "viewer", viewerState(ctx, viewerId)));
                return response;
        }

        /**
         * Kick records kickedAt and removes the participant, but sets no ban. Because of that, the
         * viewer can still obtain a new token.
         */
        @Transactional
        public StoryLiveStateResponse kickLiveViewer(UUID currentUserId, UUID storyItemId, UUID viewerId, StoryLiveModerationRequest request) {
                LiveContext ctx = loadLiveContext(currentUserId, storyItemId, true);
                ensureModeratorDoesNotTargetSelf(currentUserId, viewerId);
                StoryLiveViewerModeration row = viewerModerationFor(ctx, viewerId);
                row.setKickedAt(new Date());
                row.setReason(trimLiveReason(request == null ? null : request.getReason()));
                row.setUpdatedBy(currentUserId);
                row.setUpdatedAt(new Date());
                storyLiveViewerModerationRepository.save(row);
                removeLiveParticipantBestEffort(ctx, viewerId);
                StoryLiveStateResponse response = liveStateResponse(ctx, currentUserId);
                broadcastLiveEvent(ctx, "story_live_viewer_kicked", Map.of("userId", viewerId.toString(), "viewer", viewerState(ctx, viewerId)));
                return response;
        }

        /**
         * Records that the caller saw an item of a story visible to them. The result is the
         * story's count of distinct viewers.
         */
        @Transactional
        public StoryViewResponse markView(UUID currentUserId, UUID storyId, UUID itemId) {
                StoryBundle story = loadVisibleStory(currentUserId, storyId);
                StoryItem item = loadStoryItem(story.getId(), itemId);
                if (!canViewerReadStoryMedia(item, currentUserId)) {
                        throw forbidden("Story media is not visible for this user");
                }
                // The author's own views are never stored. Each (story, item, viewer) is stored
                // once, so repeat views leave the count unchanged.
                if (!story.getAuthorId().equals(currentUserId)
                    && storyViewRepository.findByStoryIdAndItemIdAndViewerId(story.getId(), item.getId(), currentUserId).isEmpty()) {
                        storyViewRepository.save(StoryView.builder()
                            .storyId(story.getId())
                            .itemId(item.getId())
                            .viewerId(currentUserId)
                            .createdAt(new Date())
                            .build());
                }
                return StoryViewResponse.builder()
                    .storyId(story.getId())
                    .itemId(item.getId())
                    .viewCount(storyViewRepository.countDistinctViewersByStoryId(story.getId()))
                    .build();
        }

        /**
         * Sets the caller's reaction on an item. There is one row per (story, item, user), and a
         * new reaction replaces the old text in place. The result is the story's total reaction
         * count.
         */
        @Transactional
        public StoryReactionResponse react(UUID currentUserId, UUID storyId, StoryReactionRequest request) {
                validateReactionRequest(request);
                StoryBundle story = loadVisibleStory(currentUserId, storyId);
                StoryItem item = loadStoryItem(story.getId(), request.getItemId());
                if (!canViewerReadStoryMedia(item, currentUserId)) {
                        throw forbidden("Story media is not visible for this user");
                }

                // The existing row is reused when found, keeping its createdAt and moving
                // updatedAt. getViewers relies on updatedAt to pick each user's latest reaction.
                StoryReaction reaction = storyReactionRepository.findByStoryIdAndItemIdAndUserId(story.getId(), item.getId(), currentUserId)
                    .orElseGet(() -> StoryReaction.builder()
                        .storyId(story.getId())
                        .itemId(item.getId())
                        .userId(currentUserId)
                        .createdAt(new Date())
                        .build());
                // Validation already ensured 1 to 64 characters after trimming, so the stored text
                // is never blank.
                reaction.setReaction(request.getReaction().trim());
                reaction.setUpdatedAt(new Date());
                storyReactionRepository.save(reaction);

                return StoryReactionResponse.builder()
                    .ok(true)
                    .storyId(story.getId())
                    .itemId(item.getId())
                    .reaction(reaction.getReaction())
                    .reactionCount(storyReactionRepository.countByStoryId(story.getId()))
                    .build();
        }

        /**
         * Sends a reply to a story as a direct message to its author and records the link between
         * them. Checks run in order: validation, visibility, no replying to one's own story, then
         * media readability. clientReplyId is required and makes retries idempotent.
         */
        @Transactional
        public StoryReplyResponse reply(UUID currentUserId, UUID storyId, StoryReplyRequest request) {
                validateReplyRequest(request);
                StoryBundle story = loadVisibleStory(currentUserId, storyId);
                if (story.getAuthorId().equals(currentUserId)) {
                        throw storyError(HttpStatus.FORBIDDEN, "STORY_REPLY_TO_OWN_STORY_FORBIDDEN", "Cannot reply to your own story");
                }
                StoryItem item = loadStoryItem(story.getId(), request.getItemId());
                if (!canViewerReadStoryMedia(item, currentUserId)) {
                        throw storyError(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "Story media is not visible for this user");
                }

                String clientReplyId = trimToNull(request.getClientReplyId());
                String message = request.getMessage().trim();
                // A repeat with the same story, item, viewer and clientReplyId returns the stored
                // room and message ids without sending another message.
                Optional<StoryReply> existing = storyReplyRepository
                    .findByStoryIdAndItemIdAndViewerUserIdAndClientReplyId(story.getId(), item.getId(), currentUserId, clientReplyId);
                if (existing.isPresent()) {
                        StoryReply reply = existing.get();
                        return StoryReplyResponse.builder()
                            .ok(true)
                            .roomId(reply.getRoomId())
                            .messageId(reply.getMessageId())
                            .clientReplyId(reply.getClientReplyId())
                            .build();
                }

                // The DM room between the two users is found or created. The sender name falls
                // back to "User" when the account is missing or its name is blank.
                LiveKitRoom dm = liveKitService.findOrCreateDm(currentUserId, story.getAuthorId());
                String senderName = userRepository.findById(currentUserId)
                    .map(User::getName)
                    .map(this::trimToNull)
                    .orElse(null);
                if (senderName == null) senderName = "User";
                // The chat message gets its own client id built from the story id and
                // clientReplyId, for example "story-reply:" + storyId + ":r1" for clientReplyId
                // "r1".
                String liveKitClientMessageId = "story-reply:" + story.getId() + ":" + clientReplyId;
                LiveKitChatMessage chatMessage = liveKitService.saveMessage(
                    dm.getId(),
                    currentUserId,
                    senderName,
                    message,
                    "STORY_REPLY",
                    null,
                    null,
                    null,
                    liveKitClientMessageId
                );

                // Map.of rejects null values, so a missing attachment id is stored as an empty
                // string in the context JSON.
                String contextJson = writeJson(Map.of(
                    "storyId", story.getId().toString(),
                    "itemId", item.getId().toString(),
                    "storyAuthorId", story.getAuthorId().toString(),
                    "viewerUserId", currentUserId.toString(),
                    "attachmentId", item.getAttachmentId() == null ? "" : item.getAttachmentId().toString(),
                    "messageId", chatMessage.getId().toString()
                ), "storyReplyContext");
                StoryReply saved = storyReplyRepository.save(StoryReply.builder()
                    .storyId(story.getId())
                    .itemId(item.getId())
                    .storyAuthorId(story.getAuthorId())
                    .viewerUserId(currentUserId)
                    .clientReplyId(clientReplyId)
                    .roomId(dm.getId())
                    .messageId(chatMessage.getId())
                    .message(message)
                    .contextJson(contextJson)
                    .createdAt(new Date())
                    .build());
                return StoryReplyResponse.builder()
                    .ok(true)
                    .roomId(saved.getRoomId())
                    .messageId(saved.getMessageId())
                    .clientReplyId(saved.getClientReplyId())
                    .build();
        }

        /**
         * Author-only list of everyone who viewed or reacted to an unexpired, undeleted story.
         * Each user gets one row with the items they viewed, their latest view time and their
         * latest reaction.
         */
        @Transactional(readOnly = true)
        public StoryViewersResponse getViewers(UUID currentUserId, UUID storyId) {
                StoryBundle story = storyBundleRepository.findById(storyId)
                    .filter(bundle -> !bundle.isDeleted())
                    .orElseThrow(() -> notFound("Story not found"));
                if (!story.getExpiresAt().after(new Date())) {
                        throw storyError(HttpStatus.GONE, "STORY_EXPIRED", "Story expired");
                }
                if (!story.getAuthorId().equals(currentUserId)) {
                        throw storyError(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "Only the story author can see viewers");
                }

                List<StoryView> views = storyViewRepository.findByStoryIdOrderByCreatedAtDesc(story.getId());
                List<StoryReaction> reactions = storyReactionRepository.findByStoryId(story.getId());
                // Only the most recently updated reaction is kept per user. compareDates treats a
                // null updatedAt as the epoch, so any dated reaction wins over an undated one.
                Map<UUID, StoryReaction> reactionsByUser = new LinkedHashMap<>();
                for (StoryReaction reaction : reactions) {
                        if (reaction == null || reaction.getUserId() == null) continue;
                        StoryReaction existing = reactionsByUser.get(reaction.getUserId());
                        if (existing == null || compareDates(reaction.getUpdatedAt(), existing.getUpdatedAt()) > 0) {
                                reactionsByUser.put(reaction.getUserId(), reaction);
                        }
                }
                // Views arrive newest first. Each viewer's item list therefore starts with the
                // item from their latest view, and itemId below takes that first entry.
                Map<UUID, StoryViewerAccumulator> viewersById = new LinkedHashMap<>();
                for (StoryView view : views) {
                        if (view == null || view.getViewerId() == null) continue;
                        viewersById.computeIfAbsent(view.getViewerId(), StoryViewerAccumulator::new)
                            .addView(view);
                }
                // Users who reacted without a stored view still get a row, with no items and a
                // null viewedAt.
                for (UUID userId : reactionsByUser.keySet()) {
                        viewersById.computeIfAbsent(userId, StoryViewerAccumulator::new);
                }
                // Deleted or access-disabled users are left out of this map, so their rows keep
                // the id but show a null name.
                Map<UUID, User> usersById = new LinkedHashMap<>();
                userRepository.findAllById(viewersById.keySet()).stream()
                    .filter(user -> user != null && user.getId() != null && !user.isDeletedOrAccessDisabled())
                    .forEach(user -> usersById.put(user.getId(), user));
                List<StoryViewerResponse> viewerResponses = viewersById.values().stream()
                    .map(accumulator -> {
                        StoryReaction reaction = reactionsByUser.get(accumulator.viewerId);
                        User user = usersById.get(accumulator.viewerId);
                        return StoryViewerResponse.builder()
                            .viewerId(accumulator.viewerId)
                            .viewer(StoryViewerUserResponse.builder()
                            .id(accumulator.viewerId)
                            .name(user == null ? null : user.getName())
                            .avatarUrl(UserAvatarUrl.of(user))
                            .build())
                            .viewedAt(toInstant(accumulator.viewedAt))
                            .itemIds(new ArrayList<>(accumulator.itemIds))
                            .itemId(accumulator.itemIds.stream().findFirst().orElse(null))
                            .reaction(reaction == null ? null : reaction.getReaction())
                            .reactedAt(reaction == null ? null : toInstant(reaction.getUpdatedAt()))
                            .build();
                    })
                    .toList();

                // viewerCount comes from the distinct-viewer query, so it counts users with stored
                // views and not those who only reacted.
                return StoryViewersResponse.builder()
                    .storyId(story.getId())
                    .viewerCount(storyViewRepository.countDistinctViewersByStoryId(story.getId()))
                    .reactionCount(storyReactionRepository.countByStoryId(story.getId()))
                    .viewers(viewerResponses)
                    .build();
        }

        /**
         * Soft-deletes the story and every other active bundle of the same author, matching the
         * feed, which shows all of them merged as one myBundle. Only the author may do this.
         * expiresAt is set to now, so feed queries stop returning these bundles.
         */
        @Transactional
        public void deleteStory(UUID currentUserId, UUID storyId) {
                if (storyId == null) {
                        throw notFound("Story not found");
                }
                StoryBundle story = storyBundleRepository.findById(storyId)
                    .filter(bundle -> !bundle.isDeleted())
                    .orElseThrow(() -> notFound("Story not found"));
                if (!story.getAuthorId().equals(currentUserId)) {
                        throw forbidden("Only the story author can delete this story");
                }
                Date now = new Date();
                List<StoryBundle> activeOwnStories = Optional.ofNullable(
                    storyBundleRepository.findByAuthorIdAndDeletedFalseAndExpiresAtAfterOrderByCreatedAtDesc(currentUserId, now)
                ).orElse(List.of());
                // An undeleted bundle whose expiry has passed is not in the active list, so it is
                // added here and still gets marked deleted.
                if (activeOwnStories.stream().noneMatch(candidate -> candidate.getId().equals(story.getId()))) {
                        activeOwnStories = List.of(story);
                }
                for (StoryBundle activeStory : activeOwnStories) {
                        activeStory.setDeleted(true);
                        activeStory.setDeletedAt(now);
                        activeStory.setExpiresAt(now);
                        storyBundleRepository.save(activeStory);
                }
        }

        /**
         * Ends a single item by setting its expiry to now. If no other active item remains, the
         * bundle is soft-deleted too. An item that has already expired returns quietly.
         */
        @Transactional
        public void deleteStoryItem(UUID currentUserId, UUID storyId, UUID itemId) {
                if (storyId == null) {
                        throw notFound("Story not found");
                }
                if (itemId == null) {
                        throw storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Story item not found");
                }
                StoryBundle story = storyBundleRepository.findById(storyId)
                    .filter(bundle -> !bundle.isDeleted())
                    .orElseThrow(() -> notFound("Story not found"));
                if (!story.getAuthorId().equals(currentUserId)) {
                        throw forbidden("Only the story author can delete this story item");
                }
                Date now = new Date();
                if (!story.getExpiresAt().after(now)) {
                        throw storyError(HttpStatus.GONE, "STORY_EXPIRED", "Story expired");
                }
                StoryItem item = loadStoryItem(storyId, itemId);
                if (!item.getExpiresAt().after(now)) {
                        return;
                }
                // The active list is taken before the item changes. For example, with items A and
                // B active, deleting A leaves B and keeps the bundle; deleting B later finds no
                // other active item and deletes the bundle.
                List<StoryItem> activeItems = storyItemRepository.findByStoryIdOrderBySortOrderAsc(storyId).stream()
                    .filter(candidate -> candidate.getExpiresAt().after(now))
                    .toList();
                item.setExpiresAt(now);
                storyItemRepository.save(item);

                boolean hasOtherActiveItems = activeItems.stream()
                    .anyMatch(candidate -> !candidate.getId().equals(itemId));
                if (!hasOtherActiveItems) {
                    story.setDeleted(true);
                    story.setDeletedAt(now);
                    story.setExpiresAt(now);
                    storyBundleRepository.save(story);
                }
        }

        /**
         * Checks run in order: 404 for a missing or deleted bundle, 410 when expired, 403 when
         * canView refuses.
         */
        private StoryBundle loadVisibleStory(UUID currentUserId, UUID storyId) {
                StoryBundle story = storyBundleRepository.findById(storyId)
                    .filter(bundle -> !bundle.isDeleted())
                    .orElseThrow(() -> notFound("Story not found"));
                if (!story.getExpiresAt().after(new Date())) {
                        throw storyError(HttpStatus.GONE, "STORY_EXPIRED", "Story expired");
                }
                if (!canView(currentUserId, story)) {
                        throw storyError(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "Story is not visible for this user");
                }
                return story;
        }

        /**
         * A null date counts as the epoch (0 ms), so any real date compares greater.
         */
        private static int compareDates(Date left, Date right) {
                long leftTime = left == null ? 0L : left.getTime();
                long rightTime = right == null ? 0L : right.getTime();
                return Long.compare(leftTime, rightTime);
        }

        private static Instant toInstant(Date value) {
                return value == null ? null : value.toInstant();
        }

        /**
         * An item that exists but belongs to another story gets the same 404 as a missing one.
         */
        private StoryItem loadStoryItem(UUID storyId, UUID itemId) {
                return storyItemRepository.findById(itemId)
                    .filter(item -> storyId.equals(item.getStoryId()))
                    .orElseThrow(() -> storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Story item not found"));
        }

        /**
         * The author can always see their own story, and public stories are visible to everyone. A
         * privacy value other than contacts means no one else may view.
         */
        private boolean canView(UUID currentUserId, StoryBundle story) {
                if (story.getAuthorId().equals(currentUserId)) return true;
                // Публичные истории видны всем.
                if ("public".equalsIgnoreCase(story.getPrivacy())) return true;
                if (!PRIVACY_CONTACTS.equalsIgnoreCase(story.getPrivacy())) return false;
                // Приватность contacts-историй: блок в любую сторону скрывает историю;
                // дальше решает реестр приватности, а без него — контакт или общий воркспейс.
                UUID authorId = story.getAuthorId();
                // A block in either direction hides the story before the privacy registry or the
                // contact and workspace fallback is consulted.
                if (isBlockedEitherWay(currentUserId, authorId)) return false;
                if (privacyService != null) {
                    return privacyService.canReach(currentUserId, authorId, PrivacyDoor.STORY);
                }
                return contactRepository.existsAcceptedContactBetween(currentUserId, authorId)
                    || sharesAliveWorkspace(currentUserId, authorId);
        }

        // Рассылка события эфира (старт/завершение) всем, кто видит автора, через
        // личную сессию каждого зрителя; при старте — ещё и MOBILE push.
        private void announceLive(String type, StoryBundle story, StoryItem item, Map<String, Object> live) {
                // Without an event bus or a bundle, nothing is sent, including pushes. All other
                // failures are caught and logged, so an announcement never aborts the create, end
                // or expire that triggered it.
                if (eventBus == null || story == null || story.getAuthorId() == null) return;
                try {
                    UUID authorId = story.getAuthorId();
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("authorId", authorId.toString());
                    data.put("storyId", story.getId() == null ? null : story.getId().toString());
                    data.put("storyItemId", item != null && item.getId() != null ? item.getId().toString() : null);
                    data.put("privacy", story.getPrivacy());
                    data.put("timestamp", System.currentTimeMillis());
                    data.put("status", live == null ? null : live.get("status"));
                    if (live != null) {
                        data.put("livekitRoomName", live.get("livekitRoomName"));
                        data.put("channelId", live.get("channelId"));
                        if (live.get("title") != null) data.put("title", live.get("title"));
                    }
                    userRepository.findById(authorId).ifPresent(author -> {
                        if (author.getName() != null) data.put("authorName", author.getName());
                        data.put("authorAvatarUrl", UserAvatarUrl.of(author));
                    });
                    int delivered = 0;
                    // visibleAuthorIds = контакты-принято + воркспейс, минус block-и (обе стороны).
                    for (UUID viewerId : visibleAuthorIds(authorId)) {
                        // Recipients are the author's contacts and workspace peers, not the
                        // story's privacy audience, so a public live is announced only to that
                        // set.
                        if (viewerId == null || viewerId.equals(authorId)) continue;
                        eventBus.publish(new LiveKitEventBus.Event(
                            type, null, viewerId, story.getId(), data));
                        delivered++;
                        pushLiveStartedQuietly(type, story, item, viewerId, authorId, data);
                    }
                    log.info("[stories] {} разослано зрителям: {}", type, delivered);
                } catch (RuntimeException ex) {
                    log.warn("Не удалось разослать {}: {}", type, ex.toString());
                }
        }

        // Взаимный блок (в любую сторону): я заблокировал его ИЛИ он меня.
        private boolean isBlockedEitherWay(UUID a, UUID b) {
            // Two lookups of BLOCKED contacts, first from a to b and then from b to a.
            return contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(a, b, ContactStatus.BLOCKED)
                || contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(b, a, ContactStatus.BLOCKED);
        }

        // Разделяют ли двое хоть один живой воркспейс.
        private boolean sharesAliveWorkspace(UUID a, UUID b) {
            // The second user's workspaces are not queried when the first has none.
            if (a == null || b == null) return false;
            List<UUID> mine = membershipRepository.findAliveWorkspaceIdsForUser(a);
            if (mine == null || mine.isEmpty()) return false;
            List<UUID> theirs = membershipRepository.findAliveWorkspaceIdsForUser(b);
            if (theirs == null || theirs.isEmpty()) return false;
            return !Collections.disjoint(mine, theirs);
        }

        /**
         * Shared entry for live state and management calls. Checks run in order: live item exists,
         * bundle undeleted, bundle unexpired, then host or visibility, terminal status, staleness,
         * and a room name. Management passes requireHost true; reading passes false.
         */
        private LiveContext loadLiveContext(UUID currentUserId, UUID storyItemId, boolean requireHost) {
                if (storyItemId == null) {
                        throw storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Story item not found");
                }
                Date now = new Date();
                StoryItem item = storyItemRepository.findById(storyItemId)
                        .filter(candidate -> KIND_LIVE.equals(normalizePersistedKind(candidate.getKind())))
                        .orElseThrow(() -> storyError(HttpStatus.NOT_FOUND, "STORY_ITEM_NOT_FOUND", "Live story item not found"));
                StoryBundle story = storyBundleRepository.findById(item.getStoryId())
                        .filter(bundle -> !bundle.isDeleted())
                        .orElseThrow(() -> notFound("Story not found"));
                if (!story.getExpiresAt().after(now)) {
                        throw storyError(HttpStatus.GONE, "STORY_EXPIRED", "Story expired");
                }
                // With requireHost, only the author gets past this point, so viewers receive 403
                // for every management call.
                if (requireHost && !story.getAuthorId().equals(currentUserId)) {
                        throw storyError(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", "Only the live host can manage this stream");
                }
                if (!requireHost && !story.getAuthorId().equals(currentUserId) && !canView(currentUserId, story)) {
                        throw forbidden("Story is not visible for this user");
                }

                Map<String, Object> live = livePayload(item);
                String status = liveStatus(live);
                if (isTerminalLiveStatus(status)) {
                        throw storyError(HttpStatus.CONFLICT, "LIVE_ENDED", "Live story already ended");
                }
                // A stale live is marked expired and announced, then the call fails with 409
                // LIVE_NOT_ACTIVE.
                if (isLiveStale(live, now)) {
                        expireLiveItem(item, live, now, "heartbeat_timeout");
                        throw storyError(HttpStatus.CONFLICT, "LIVE_NOT_ACTIVE", "Live story is not active");
                }
                String roomName = trimToNull(asString(live.get("livekitRoomName")));
                // roomId is null when channelId is missing or not a UUID; only the room name is
                // required. A null roomId is carried into overlays and moderation rows as it is.
                UUID roomId = parseUuid(asString(live.get("channelId")));
                if (roomName == null) {
                        throw storyError(HttpStatus.CONFLICT, "LIVE_NOT_ACTIVE", "Live story has no LiveKit room");
                }
                return new LiveContext(story, item, live, roomId, roomName);
        }

        /**
         * Assembles the state one user sees: overlays visible to them and not expired, the live
         * map with fresh audience counts, host moderation flags, their own moderation state and
         * the overlay revision.
         */
        private StoryLiveStateResponse liveStateResponse(LiveContext ctx, UUID viewerId) {
                List<StoryLiveOverlayResponse> overlays = storyLiveOverlayRepository
                        .findActiveByItemIdOrdered(ctx.item().getId()).stream()
                        .filter(overlay -> overlayVisibleFor(overlay, viewerId, ctx.story().getAuthorId()))
                        .filter(overlay -> overlay.getExpiresAt() == null || overlay.getExpiresAt().after(new Date()))
                        .map(this::toLiveOverlayResponse)
                        .toList();
                // The live map is copied so the audience figures below do not alter the map held
                // in the context.
                Map<String, Object> live = new LinkedHashMap<>(ctx.live());
                // Audience counters come from the LiveKit room roster when available,
                // overriding the values stored in the story JSON.
                LiveKitService.LiveAudienceSnapshot audience = liveKitService.getLiveAudienceSnapshot(
                        ctx.livekitRoomName(),
                        ctx.story().getAuthorId().toString()
                );
                // A null snapshot leaves the counters stored in the JSON, which are the creation
                // values unless something else updates them.
                if (audience != null) {
                        live.put("participantCount", audience.participantCount());
                        live.put("viewerCount", audience.viewerCount());
                        live.put("speakerCount", audience.speakerCount());
                }
                return StoryLiveStateResponse.builder()
                        .storyId(ctx.story().getId())
                        .itemId(ctx.item().getId())
                        .roomId(ctx.roomId())
                        .livekitRoomName(ctx.livekitRoomName())
                        .live(live)
                        .overlays(overlays)
                        .moderation(moderationState(ctx))
                        .viewer(viewerState(ctx, viewerId))
                        .overlayRevision(overlayRevision(ctx.item()))
                        .serverTime(Instant.now())
                        .build();
        }

        /**
         * The stored payload JSON is parsed back into a map. Unreadable JSON gives a null payload
         * rather than an error.
         */
        private StoryLiveOverlayResponse toLiveOverlayResponse(StoryLiveOverlay overlay) {
                return StoryLiveOverlayResponse.builder()
                        .id(overlay.getId())
                        .clientOverlayId(overlay.getClientOverlayId())
                        .kind(overlay.getKind())
                        .payload(readMapOrNull(overlay.getPayloadJson()))
                        .x(overlay.getX())
                        .y(overlay.getY())
                        .scale(overlay.getScale())
                        .rotation(overlay.getRotation())
                        .zIndex(overlay.getZIndex())
                        .durationMs(overlay.getDurationMs())
                        .target(overlay.getTarget())
                        .targetUserId(overlay.getTargetUserId())
                        .createdAt(overlay.getCreatedAt().toInstant())
                        .updatedAt(overlay.getUpdatedAt().toInstant())
                        .expiresAt(overlay.getExpiresAt() == null ? null : overlay.getExpiresAt().toInstant())
                        .build();
        }

        private Map<String, Object> liveOverlayWireMap(StoryLiveOverlayResponse overlay) {
                // A LinkedHashMap is used because Map.of rejects nulls and several values here can
                // be null. Ids and timestamps are sent as strings in Instant.toString form.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", overlay.getId().toString());
                out.put("clientOverlayId", overlay.getClientOverlayId());
                out.put("kind", overlay.getKind());
                out.put("payload", overlay.getPayload());
                out.put("x", overlay.getX());
                out.put("y", overlay.getY());
                out.put("scale", overlay.getScale());
                out.put("rotation", overlay.getRotation());
                out.put("zIndex", overlay.getZIndex());
                out.put("durationMs", overlay.getDurationMs());
                out.put("target", overlay.getTarget());
                out.put("targetUserId", overlay.getTargetUserId() == null ? null : overlay.getTargetUserId().toString());
                out.put("createdAt", overlay.getCreatedAt() == null ? null : overlay.getCreatedAt().toString());
                out.put("updatedAt", overlay.getUpdatedAt() == null ? null : overlay.getUpdatedAt().toString());
                out.put("expiresAt", overlay.getExpiresAt() == null ? null : overlay.getExpiresAt().toString());
                return out;
        }

        /**
         * A blank stored target counts as all. A null viewer sees only all overlays. For the
         * viewer target, the user must equal targetUserId.
         */
        private boolean overlayVisibleFor(StoryLiveOverlay overlay, UUID viewerId, UUID hostUserId) {
                String target = normalizeLiveOverlayTarget(overlay.getTarget());
                if ("all".equals(target)) return true;
                if ("host".equals(target)) return hostUserId.equals(viewerId);
                return viewerId != null && viewerId.equals(overlay.getTargetUserId());
        }

        private Map<String, Object> moderationState(LiveContext ctx) {
                StoryLiveModeration moderation = moderationFor(ctx);
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("chatEnabled", moderation.isChatEnabled());
                state.put("reactionsEnabled", moderation.isReactionsEnabled());
                // The timestamp is read straight from the moderation row.
                state.put("updatedAt", moderation.getUpdatedAt().toInstant().toString());
                return state;
        }

        /**
         * host and canManage are both true only for the story author. A null viewer gets a state
         * with no user and no moderation row.
         */
        private Map<String, Object> viewerState(LiveContext ctx, UUID viewerId) {
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("userId", viewerId == null ? null : viewerId.toString());
                boolean host = viewerId != null && viewerId.equals(ctx.story().getAuthorId());
                state.put("host", host);
                state.put("canManage", host);
                StoryLiveViewerModeration row = viewerId == null
                        ? null
                        : storyLiveViewerModerationRepository.findByItemIdAndUserId(ctx.item().getId(), viewerId).orElse(null);
                Date now = new Date();
                // A mute whose time has passed reads as not muted, with a null mutedUntil. A ban
                // counts as long as bannedAt is set.
                boolean muted = row != null && row.getMutedUntil() != null && row.getMutedUntil().after(now);
                boolean banned = row != null && row.getBannedAt() != null;
                state.put("muted", muted);
                state.put("mutedUntil", muted ? row.getMutedUntil().toInstant().toString() : null);
                state.put("banned", banned);
                state.put("bannedAt", banned ? row.getBannedAt().toInstant().toString() : null);
                state.put("kickedAt", row == null || row.getKickedAt() == null ? null : row.getKickedAt().toInstant().toString());
                state.put("reason", row == null ? null : row.getReason());
                return state;
        }

        /**
         * When no row exists, an unsaved default is returned. Only the chat and reactions switches
         * save it.
         */
        private StoryLiveModeration moderationFor(LiveContext ctx) {
                return storyLiveModerationRepository.findByItemId(ctx.item().getId())
                        .orElseGet(() -> StoryLiveModeration.builder()
                                .storyId(ctx.story().getId())
                                .itemId(ctx.item().getId())
                                .roomId(ctx.roomId())
                                .hostUserId(ctx.story().getAuthorId())
                                .build());
        }

        /**
         * A null viewer id gives a 400. Otherwise the existing row is returned, or a new unsaved
         * one that the moderation call then saves.
         */
        private StoryLiveViewerModeration viewerModerationFor(LiveContext ctx, UUID viewerId) {
                if (viewerId == null) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_MODERATION_INVALID", "viewerId is required");
                }
                return storyLiveViewerModerationRepository.findByItemIdAndUserId(ctx.item().getId(), viewerId)
                        .orElseGet(() -> StoryLiveViewerModeration.builder()
                                .storyId(ctx.story().getId())
                                .itemId(ctx.item().getId())
                                .roomId(ctx.roomId())
                                .userId(viewerId)
                                .build());
        }

        /**
         * The revision is the number of overlays on the item not yet deleted; it is not an
         * ever-increasing counter.
         */
        private long overlayRevision(StoryItem item) {
                return storyLiveOverlayRepository.countByItemIdAndDeletedAtIsNull(item.getId());
        }

        /**
         * Every room message carries type, ids, room name, server time and revision. The event
         * data is merged last, so a key it shares with the envelope (such as revision on delete)
         * replaces the envelope's value. Any failure is logged and does not affect the caller.
         */
        private void broadcastLiveEvent(LiveContext ctx, String type, Map<String, Object> data) {
                try {
                        Map<String, Object> payload = new LinkedHashMap<>();
                        payload.put("type", type);
                        payload.put("storyId", ctx.story().getId().toString());
                        payload.put("itemId", ctx.item().getId().toString());
                        payload.put("roomId", ctx.roomId() == null ? null : ctx.roomId().toString());
                        payload.put("livekitRoomName", ctx.livekitRoomName());
                        payload.put("serverTime", Instant.now().toString());
                        payload.put("revision", overlayRevision(ctx.item()));
                        // A null data map sends just the envelope.
                        if (data != null) payload.putAll(data);
                        // The message goes to the whole LiveKit room as UTF-8 JSON bytes from the
                        // shared mapper.
                        liveKitService.sendData(ctx.livekitRoomName(), STORY_JSON.writeValueAsBytes(payload), null);
                } catch (Exception e) {
                        log.warn("story live event fanout failed: type={}, itemId={}", type, ctx.item().getId(), e);
                }
        }

        /**
         * The LiveKit participant identity is taken to be the user id string. Failures are logged
         * so that the ban or kick row stays saved.
         */
        private void removeLiveParticipantBestEffort(LiveContext ctx, UUID viewerId) {
                try {
                        liveKitService.removeParticipant(ctx.livekitRoomName(), viewerId.toString());
                } catch (Exception e) {
                        log.warn("story live participant removal failed: itemId={}, viewerId={}",
                                ctx.item().getId(), viewerId, e);
                }
        }

        /**
         * A null moderator never matches, so the check passes.
         */
        private void ensureModeratorDoesNotTargetSelf(UUID moderatorId, UUID viewerId) {
                if (moderatorId != null && moderatorId.equals(viewerId)) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_MODERATION_INVALID", "Cannot moderate yourself");
                }
        }

        // Единая модель видимости автора — для ленты историй и «Сейчас в эфире»:
        // контакты accepted (в обе стороны) ∪ члены живых воркспейсов, минус
        // я-заблокировал/меня-заблокировали, минус сам-я.
        private Set<UUID> visibleAuthorIds(UUID currentUserId) {
            // A LinkedHashSet removes duplicates while keeping the order contacts and then
            // workspace members were added.
            Set<UUID> ids = new LinkedHashSet<>();
            ids.addAll(contactRepository.findAcceptedLinkedUserIds(currentUserId));
            ids.addAll(contactRepository.findAcceptedOwnerIdsLinkedToMe(currentUserId));
            // Every undeleted member of each of the caller's alive workspaces is included, the
            // caller among them until the final removal.
            for (UUID ws : membershipRepository.findAliveWorkspaceIdsForUser(currentUserId)) {
                for (UserWorkspaceMembership m : membershipRepository.findByWorkspaceIdAndDeletedFalse(ws)) {
                    if (m.getUserId() != null) ids.add(m.getUserId());
                }
            }
            // The block queries are skipped when there is nobody to filter.
            if (!ids.isEmpty()) {
                ids.removeAll(contactRepository.findLinkedUserIdsIBlocked(currentUserId, ids));
                ids.removeAll(contactRepository.findOwnerIdsWhoBlockedMe(currentUserId, ids));
            }
            ids.remove(currentUserId);
            return ids;
        }

        /**
         * Loads the bundle's items in sortOrder and delegates.
         */
        private StoryBundleResponse toBundleResponse(StoryBundle story, UUID viewerId) {
                return toBundleResponse(story, viewerId, storyItemRepository.findByStoryIdOrderBySortOrderAsc(story.getId()));
        }

        /**
         * Merges several bundles of one author into a single response. Bundles are sorted newest
         * first, and the newest supplies id, clientStoryId, author, privacy and screenshot policy.
         * Items follow bundle order, each bundle's items in sortOrder.
         */
        private StoryBundleResponse toMergedOwnBundleResponse(List<StoryBundle> stories, UUID viewerId) {
                if (stories == null || stories.isEmpty()) {
                        return null;
                }
                // For example, bundle B2 (newer, two items) and B1 (one item) give items B2#0,
                // B2#1, B1#0, and the response id is B2's.
                List<StoryBundle> sortedStories = stories.stream()
                    .sorted(Comparator.comparing(StoryBundle::getCreatedAt).reversed())
                    .toList();
                StoryBundle primaryStory = sortedStories.get(0);
                List<StoryItem> items = sortedStories.stream()
                    .flatMap(story -> storyItemRepository.findByStoryIdOrderBySortOrderAsc(story.getId()).stream())
                    .toList();
                Map<UUID, StoryBundle> storiesById = sortedStories.stream()
                    .collect(Collectors.toMap(StoryBundle::getId, Function.identity()));
                User author = userRepository.findById(primaryStory.getAuthorId())
                    .filter(user -> !user.isDeletedOrAccessDisabled())
                    .orElse(null);
                Set<UUID> viewedIds = viewedItemIds(viewerId, items);
                Date now = new Date();
                // Each item carries the view and reaction counts of its own bundle, while the
                // top-level counts below sum over all merged bundles.
                Map<UUID, Long> viewCountsByStoryId = storyIdsToCountMap(sortedStories, storyViewRepository::countDistinctViewersByStoryId);
                Map<UUID, Long> reactionCountsByStoryId = storyIdsToCountMap(sortedStories, storyReactionRepository::countByStoryId);
                List<StoryItemResponse> itemResponses = items.stream()
                    .filter(item -> item.getExpiresAt().after(now))
                    .filter(item -> includeItemInActiveFeed(item, now))
                    .filter(item -> canViewerReadStoryMedia(item, viewerId))
                    .map(item -> toItemResponse(
                        storiesById.getOrDefault(item.getStoryId(), primaryStory),
                        item,
                        viewedIds.contains(item.getId()),
                        viewCountsByStoryId.getOrDefault(item.getStoryId(), 0L),
                        reactionCountsByStoryId.getOrDefault(item.getStoryId(), 0L)
                    ))
                    .toList();
                List<UUID> storyIds = sortedStories.stream().map(StoryBundle::getId).toList();
                return StoryBundleResponse.builder()
                    .id(primaryStory.getId())
                    .clientStoryId(primaryStory.getClientStoryId())
                    .author(toAuthorResponse(primaryStory.getAuthorId(), author))
                    .privacy(primaryStory.getPrivacy())
                    .screenshotPolicy(primaryStory.getScreenshotPolicy())
                    .items(itemResponses)
                    .viewCount(storyViewRepository.countDistinctViewersByStoryIdIn(storyIds))
                    .reactionCount(storyReactionRepository.countByStoryIdIn(storyIds))
                    .build();
        }

        /**
         * Returns null when no item passes the filters, so getFeed can drop the bundle.
         */
        private StoryBundleResponse toVisibleBundleResponse(StoryBundle story, UUID viewerId) {
                StoryBundleResponse response = toBundleResponse(story, viewerId);
                return response.getItems().isEmpty() ? null : response;
        }

        /**
         * Items are sorted by sortOrder again because callers may pass an unsorted in-memory list.
         * They are then filtered by expiry, live status and media readability. The same bundle
         * counts are copied onto every item.
         */
        private StoryBundleResponse toBundleResponse(StoryBundle story, UUID viewerId, List<StoryItem> items) {
                User author = userRepository.findById(story.getAuthorId())
                    .filter(user -> !user.isDeletedOrAccessDisabled())
                    .orElse(null);
                Set<UUID> viewedIds = viewedItemIds(viewerId, items);
                long viewCount = storyViewRepository.countDistinctViewersByStoryId(story.getId());
                long reactionCount = storyReactionRepository.countByStoryId(story.getId());
                Date now = new Date();
                List<StoryItemResponse> itemResponses = items.stream()
                    .sorted(Comparator.comparingInt(StoryItem::getSortOrder))
                    .filter(item -> item.getExpiresAt().after(now))
                    .filter(item -> includeItemInActiveFeed(item, now))
                    .filter(item -> canViewerReadStoryMedia(item, viewerId))
                    .map(item -> toItemResponse(story, item, viewedIds.contains(item.getId()), viewCount, reactionCount))
                    .toList();
                // muted is null for the author's own bundle and false for everyone else.
                return StoryBundleResponse.builder()
                    .id(story.getId())
                    .clientStoryId(story.getClientStoryId())
                    .author(toAuthorResponse(story.getAuthorId(), author))
                    .privacy(story.getPrivacy())
                    .screenshotPolicy(story.getScreenshotPolicy())
                    .items(itemResponses)
                    .viewCount(viewCount)
                    .reactionCount(reactionCount)
                    .muted(story.getAuthorId().equals(viewerId) ? null : Boolean.FALSE)
                    .build();
        }

        private StoryAuthorResponse toAuthorResponse(UUID authorId, User author) {
                return StoryAuthorResponse.builder()
                    .id(authorId)
                    .name(author == null ? null : author.getName())
                    .avatarUrl(UserAvatarUrl.of(author))
                    .build();
        }

        /**
         * Builds one item for the client. Live items get no media, preview or thumbnail URL, only
         * the live map. Other items always get the content URL, a preview from the lowest-ordered
         * preview, and a fallback thumbnail.
         */
        private StoryItemResponse toItemResponse(StoryBundle story, StoryItem item, boolean viewed, long viewCount, long reactionCount) {
                Attachment attachment = item.getAttachmentId() == null
                    ? null
                    : attachmentRepository.findById(item.getAttachmentId()).orElse(null);
                String kind = normalizePersistedKind(item.getKind());
                boolean live = KIND_LIVE.equals(kind);
                String mediaUrl = live ? null : "/v1/attachments/" + item.getAttachmentId() + "/content";
                String contentType = attachment == null ? null : trimToNull(attachment.getContentType());
                boolean video = KIND_VIDEO.equals(kind);
                String previewUrl = live ? null : primaryPreviewUrl(item.getAttachmentId());
                // Thumbnail choice: preview if present, else none for video, else the attachment's
                // thumbnail endpoint. For example, an image without previews gets
                // "/v1/attachments/<id>/thumbnail", and a video with preview P gets
                // "/v1/previews/P" as thumbnail and poster.
                String thumbnailUrl = live
                    ? null
                    : (previewUrl != null
                    ? previewUrl
                    : video
                    ? null
                    : "/v1/attachments/" + item.getAttachmentId() + "/thumbnail");
                String contentState = live ? null : storyContentState(attachment);
                // For live items the payload already holds its defaults. The bundle's
                // clientStoryId is added only when the JSON lacks one.
                Map<String, Object> livePayload = live ? livePayload(item) : null;
                String clientStoryId = story == null ? null : trimToNull(story.getClientStoryId());
                if (livePayload != null && clientStoryId != null) {
                        livePayload = new LinkedHashMap<>(livePayload);
                        livePayload.putIfAbsent("clientStoryId", clientStoryId);
                }
                return StoryItemResponse.builder()
                    .id(item.getId())
                    .storyId(item.getStoryId())
                    .clientStoryId(live ? clientStoryId : null)
                    .kind(kind)
                    .media(StoryMediaResponse.builder()
                        .kind(kind)
                        .url(mediaUrl)
                        .thumbnailUrl(thumbnailUrl)
                        .contentState(contentState)
                        .live(livePayload)
                        .build())
                    .attachmentId(item.getAttachmentId())
                    .mediaUrl(mediaUrl)
                    .thumbnailUrl(thumbnailUrl)
                    .previewUrl(previewUrl)
                    .posterUrl(video ? previewUrl : null)
                    .contentType(contentType)
                    .previewStatus(!video || previewUrl != null ? "ready" : "client_generated")
                    .contentState(contentState)
                    .downloadPolicy(video ? "manual_full_media" : "inline")
                    .caption(item.getCaption())
                    .durationMs(item.getDurationMs())
                    .layout(item.getLayout())
                    .mediaAreas(readList(item.getMediaAreasJson()))
                    .stickers(readList(item.getStickersJson()))
                    .drawing(readMapOrNull(item.getDrawingJson()))
                    .adjustments(readMapOrNull(item.getAdjustmentsJson()))
                    .trim(readMapOrNull(item.getTrimJson()))
                    .live(livePayload)
                    .createdAt(item.getCreatedAt().toInstant())
                    .expiresAt(item.getExpiresAt().toInstant())
                    .viewed(viewed)
                    .viewCount(viewCount)
                    .reactionCount(reactionCount)
                    .build();
        }

        /**
         * Runs one count query per bundle, keyed by bundle id.
         */
        private Map<UUID, Long> storyIdsToCountMap(List<StoryBundle> stories, Function<UUID, Long> countLoader) {
                Map<UUID, Long> counts = new LinkedHashMap<>();
                for (StoryBundle story : stories) {
                    counts.put(story.getId(), countLoader.apply(story.getId()));
                }
                return counts;
        }

        /**
         * Non-live items always pass. Live items pass only while active or starting and not stale.
         * A stale one is expired here, which saves it and announces the end.
         */
        private boolean includeItemInActiveFeed(StoryItem item, Date now) {
                if (item == null || !KIND_LIVE.equals(normalizePersistedKind(item.getKind()))) {
                        return true;
                }
                Map<String, Object> live = livePayload(item);
                String status = liveStatus(live);
                if (isTerminalLiveStatus(status)) {
                        return false;
                }
                if (isLiveStale(live, now)) {
                        expireLiveItem(item, live, now, "heartbeat_timeout");
                        return false;
                }
                // An unrecognised status such as "paused" fails this check and hides the item.
                return LIVE_STATUS_ACTIVE.equals(status) || LIVE_STATUS_STARTING.equals(status);
        }

        /**
         * Missing or unreadable JSON is treated as a fresh active live that started at the item's
         * createdAt. Defaults fill only keys that are absent or null, so stored values always win.
         */
        private Map<String, Object> livePayload(StoryItem item) {
                Map<String, Object> live = readMapOrNull(item == null ? null : item.getLiveJson());
                if (live == null) {
                        live = new LinkedHashMap<>();
                }
                if (item != null) {
                        live.putIfAbsent("status", LIVE_STATUS_ACTIVE);
                        live.putIfAbsent("startedAt", item.getCreatedAt().toInstant().toString());
                        live.putIfAbsent("endedAt", null);
                        live.putIfAbsent("lastHeartbeatAt", item.getCreatedAt().toInstant().toString());
                        live.putIfAbsent("viewerCount", 0);
                        live.putIfAbsent("participantCount", 1);
                        live.putIfAbsent("speakerCount", 1);
                }
                return live;
        }

        /**
         * Loads every unexpired live item, newest first, and filters in memory by the room name in
         * its JSON. A blank name returns an empty list without querying.
         */
        private List<StoryItem> findLiveItemsByRoomName(String livekitRoomName, Date now) {
                String roomName = trimToNull(livekitRoomName);
                if (roomName == null) {
                        return List.of();
                }
                return storyItemRepository.findByKindAndExpiresAtAfterOrderByCreatedAtDesc(KIND_LIVE, now).stream()
                        .filter(item -> roomName.equals(asString(livePayload(item).get("livekitRoomName"))))
                        .toList();
        }

        private void expireLiveItem(StoryItem item, Map<String, Object> live, Date now, String reason) {
                // Already terminal lives return without a save or an announcement, so repeated
                // stale detection does not send the end event twice.
                if (item == null || isTerminalLiveStatus(liveStatus(live))) {
                        return;
                }
                live.put("status", LIVE_STATUS_EXPIRED);
                live.put("endedAt", now.toInstant().toString());
                live.put("lastHeartbeatAt", now.toInstant().toString());
                live.put("endReason", reason);
                item.setLiveJson(writeJson(live, "live"));
                storyItemRepository.save(item);
                // Авто-протухание тоже рассылает "эфир завершён".
                announceLive(STORY_LIVE_ENDED,
                        storyBundleRepository.findById(item.getStoryId()).orElse(null), item, live);
        }

        /**
         * Only active and starting can be stale. For example, with lastHeartbeatAt at 10:00:00,
         * 10:02:00 gives exactly 120000 ms and is not stale, while 10:02:01 gives 121000 ms and
         * is. When neither timestamp parses, the live counts as stale.
         */
        private boolean isLiveStale(Map<String, Object> live, Date now) {
                String status = liveStatus(live);
                if (!LIVE_STATUS_ACTIVE.equals(status) && !LIVE_STATUS_STARTING.equals(status)) {
                        return false;
                }
                Date heartbeat = parseIsoDate(asString(live.get("lastHeartbeatAt")));
                if (heartbeat == null) {
                        heartbeat = parseIsoDate(asString(live.get("startedAt")));
                }
                return heartbeat == null || now.getTime() - heartbeat.getTime() > LIVE_HEARTBEAT_GRACE_MS;
        }

        /**
         * Terminal statuses are never moved back by heartbeat or by any read path.
         */
        private boolean isTerminalLiveStatus(String status) {
                return LIVE_STATUS_ENDED.equals(status)
                        || LIVE_STATUS_FAILED.equals(status)
                        || LIVE_STATUS_EXPIRED.equals(status);
        }

        /**
         * A missing or blank status reads as active. Other values are trimmed and lower-cased, so
         * " Ended " becomes "ended".
         */
        private String liveStatus(Map<String, Object> live) {
                String status = asString(live == null ? null : live.get("status"));
                return trimToNull(status) == null ? LIVE_STATUS_ACTIVE : status.trim().toLowerCase();
        }

        /**
         * Accepts the Instant.toString form this class writes. Anything else gives null instead of
         * an exception.
         */
        private Date parseIsoDate(String value) {
                String text = trimToNull(value);
                if (text == null) return null;
                try {
                        return Date.from(Instant.parse(text));
                } catch (Exception ignored) {
                        return null;
                }
        }

        /**
         * Any non-null value becomes its String.valueOf text, so a number stored under a key comes
         * back as digits.
         */
        private String asString(Object value) {
                return value == null ? null : String.valueOf(value);
        }

        /**
         * Blank or malformed text gives null rather than an exception.
         */
        private UUID parseUuid(String value) {
                String text = trimToNull(value);
                if (text == null) return null;
                try {
                        return UUID.fromString(text);
                } catch (IllegalArgumentException ignored) {
                        return null;
                }
        }

        /**
         * Trims the reason and turns blank into null. Text longer than 500 characters keeps only
         * its first 500.
         */
        private String trimLiveReason(String value) {
                String text = trimToNull(value);
                if (text == null) return null;
                return text.length() > 500 ? text.substring(0, 500) : text;
        }

        /**
         * Picks the preview with the lowest orderNumber, treating a null order as 0 and skipping
         * previews without an id. It returns the preview endpoint path, or null if there is no
         * usable preview.
         */
        private String primaryPreviewUrl(UUID attachmentId) {
                if (attachmentId == null) {
                    return null;
                }
                List<Preview> previews = previewRepository.findByAttachmentIdOrderByOrderNumber(attachmentId);
                return Optional.ofNullable(previews).orElse(List.of()).stream()
                    .filter(Objects::nonNull)
                    .filter(preview -> preview.getId() != null)
                    .min(Comparator.comparing(preview -> Optional.ofNullable(preview.getOrderNumber()).orElse(0)))
                    .map(Preview::getId)
                    .map(id -> "/v1/previews/" + id)
                    .orElse(null);
        }

        /**
         * Live items are always readable since they have no attachment. Other items need a viewer,
         * an undeleted attachment, and the viewer being its owner or the attachment being public
         * or allowed by attachmentService.
         */
        private boolean canViewerReadStoryMedia(StoryItem item, UUID viewerId) {
            if (item != null && KIND_LIVE.equals(normalizePersistedKind(item.getKind()))) {
                return true;
            }
            if (item == null || item.getAttachmentId() == null || viewerId == null) {
                return false;
            }
            Optional<Attachment> attachment = attachmentRepository.findById(item.getAttachmentId());
            if (attachment.isEmpty() || attachment.get().isDeleted()) {
                return false;
            }
            Attachment media = attachment.get();
            return viewerId.equals(media.getOwnerId())
                || attachmentService.isPubliclyViewable(media)
                || attachmentService.canViewAttachment(media, viewerId);
        }

        /**
         * No items means no query.
         */
        private Set<UUID> viewedItemIds(UUID viewerId, List<StoryItem> items) {
                if (items.isEmpty()) return Set.of();
                List<UUID> itemIds = items.stream().map(StoryItem::getId).toList();
                return new HashSet<>(storyViewRepository.findViewedItemIds(viewerId, itemIds));
        }

        /**
         * Every failure uses the same 400 code, whether the id is missing, the attachment is
         * unknown, deleted or owned by someone else.
         */
        private Attachment loadOwnedAttachment(UUID ownerId, UUID attachmentId) {
                if (attachmentId == null) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_ATTACHMENT_REQUIRED", "attachmentId is required");
                }
                Attachment attachment = attachmentRepository.findById(attachmentId)
                    .orElseThrow(() -> storyError(HttpStatus.BAD_REQUEST, "STORY_ATTACHMENT_REQUIRED", "Attachment not found"));
                if (attachment.isDeleted() || !ownerId.equals(attachment.getOwnerId())) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_ATTACHMENT_REQUIRED", "Attachment is not available for story publishing");
                }
                return attachment;
        }

        /**
         * Values are normalized before checking, so "Public " passes as public while any other
         * non-blank privacy or policy is rejected.
         */
        private void validateCreateRequest(CreateStoryRequest request) {
                if (request == null) {
                    throw invalid("Payload is required");
                }
                String privacy = normalizePrivacy(request.getPrivacy());
                if (!PRIVACY_CONTACTS.equals(privacy) && !PRIVACY_PUBLIC.equals(privacy)) {
                    throw invalid("Only contacts and public privacy are supported");
                }
                String screenshotPolicy = normalizeScreenshotPolicy(request.getScreenshotPolicy());
                if (!SCREENSHOT_ALLOW.equals(screenshotPolicy) && !SCREENSHOT_BLOCK.equals(screenshotPolicy)) {
                    throw invalid("Only allow and block screenshotPolicy are supported");
                }
                // Only 6, 12, 24 or 48 hours are accepted, so 36 is rejected here even though live
                // creation allows it.
                if (request.getExpiresInHours() == null || !ALLOWED_EXPIRES_IN_HOURS.contains(request.getExpiresInHours())) {
                    throw invalid("expiresInHours must be one of 6, 12, 24, 48");
                }
                if (request.getItems() == null || request.getItems().isEmpty()) {
                    throw invalid("At least one story item is required");
                }
                for (CreateStoryItemRequest item : request.getItems()) {
                    validateCreateItem(item);
                }
        }

        /**
         * Live creation checks privacy and screenshot policy like createStory, but takes any whole
         * number of hours from 1 to 48 and has no items to validate.
         */
        private void validateCreateLiveRequest(CreateLiveStoryRequest request) {
                if (request == null) {
                        throw invalid("Payload is required");
                }
                String privacy = normalizePrivacy(request.getPrivacy());
                if (!PRIVACY_CONTACTS.equals(privacy) && !PRIVACY_PUBLIC.equals(privacy)) {
                        throw invalid("Only contacts and public privacy are supported");
                }
                String screenshotPolicy = normalizeScreenshotPolicy(request.getScreenshotPolicy());
                if (!SCREENSHOT_ALLOW.equals(screenshotPolicy) && !SCREENSHOT_BLOCK.equals(screenshotPolicy)) {
                        throw invalid("Only allow and block screenshotPolicy are supported");
                }
                // For example, 0 or 49 is rejected, and 1 through 48 all pass.
                if (request.getExpiresInHours() == null || request.getExpiresInHours() <= 0 || request.getExpiresInHours() > MAX_EXPIRES_IN_HOURS) {
                        throw invalid("expiresInHours must be between 1 and 48");
                }
        }

        /**
         * Checks an overlay request fully before anything is saved. Kind and target must be known,
         * the payload must be present and its JSON at most 32000 characters, x and y must lie in
         * 0..1, and optional scale, rotation, zIndex and duration must be in range.
         */
        private void validateLiveOverlayRequest(StoryLiveOverlayRequest request) {
                if (request == null) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "Payload is required");
                }
                String kind = normalizeLiveOverlayKind(request.getKind());
                if (!LIVE_OVERLAY_KINDS.contains(kind)) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "Unsupported live overlay kind");
                }
                if (request.getPayload() == null) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "payload is required");
                }
                // The payload is serialized here to measure it and serialized again when
                // upsertLiveOverlay stores it.
                String payloadJson = writeJson(request.getPayload(), "liveOverlay.payload");
                if (payloadJson.length() > MAX_LIVE_OVERLAY_PAYLOAD_JSON_LENGTH) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "payload is too large");
                }
                if (request.getX() == null || request.getY() == null) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "x and y are required");
                }
                // The single-key maps let the map-based checks be reused. The optional fields are
                // wrapped only after their null checks, because Map.of rejects nulls.
                requireNormalized(Map.of("x", request.getX()), "x", "liveOverlay");
                requireNormalized(Map.of("y", request.getY()), "y", "liveOverlay");
                if (request.getScale() != null) optionalRange(Map.of("scale", request.getScale()), "scale", 0.1, 5.0, "liveOverlay");
                if (request.getRotation() != null) optionalRange(Map.of("rotation", request.getRotation()), "rotation", -360.0, 360.0, "liveOverlay");
                if (request.getZIndex() != null && (request.getZIndex() < 0 || request.getZIndex() > 9999)) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "zIndex must be between 0 and 9999");
                }
                if (request.getDurationMs() != null && (request.getDurationMs() <= 0 || request.getDurationMs() > MAX_LIVE_OVERLAY_DURATION_MS)) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "durationMs must be between 1 and 600000");
                }
                String target = normalizeLiveOverlayTarget(request.getTarget());
                if (!LIVE_OVERLAY_TARGETS.contains(target)) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "Unsupported live overlay target");
                }
                if ("viewer".equals(target) && request.getTargetUserId() == null) {
                        throw storyError(HttpStatus.BAD_REQUEST, "LIVE_OVERLAY_INVALID", "targetUserId is required for viewer target");
                }
        }

        /**
         * The request kind goes through normalizePersistedKind, so a blank kind counts as image
         * and a live kind is rejected. The layout must be one of the four known values after
         * normalization.
         */
        private void validateCreateItem(CreateStoryItemRequest item) {
                if (item == null) {
                    throw invalid("Story item is required");
                }
                // A kind containing "video" anywhere, such as "Video/MP4", normalizes to video and
                // passes.
                String kind = normalizePersistedKind(item.getKind());
                if (!KIND_IMAGE.equals(kind) && !KIND_VIDEO.equals(kind)) {
                    throw invalid("Only image and video story items are supported");
                }
                String layout = normalizeLayout(item.getLayout());
                if (!LAYOUT_FIT.equals(layout)
                    && !LAYOUT_FILL.equals(layout)
                    && !LAYOUT_GRID.equals(layout)
                    && !LAYOUT_COLLAGE.equals(layout)) {
                    throw invalid("Only fit, fill, grid and collage layouts are supported");
                }
                if (item.getDurationMs() != null && (item.getDurationMs() <= 0 || item.getDurationMs() > MAX_STORY_DURATION_MS)) {
                    throw invalid("durationMs must be between 1 and 60000");
                }
                validateMediaAreas(item.getMediaAreas());
                validateStickers(item.getStickers());
                validateDrawing(item.getDrawing());
                validateAdjustments(item.getAdjustments());
                validateTrim(item.getTrim());
        }

        /**
         * At most 20 areas. Each needs x, y, width and height within 0..1, optional text of at
         * most 1000 characters, optional rotation within -180..180, and a style that is an object
         * if present. A null entry gives a 400.
         */
        private void validateMediaAreas(List<Map<String, Object>> mediaAreas) {
                if (mediaAreas == null) return;
                if (mediaAreas.size() > MAX_MEDIA_AREAS) {
                    throw invalid("mediaAreas must contain at most " + MAX_MEDIA_AREAS + " items");
                }
                for (int i = 0; i < mediaAreas.size(); i++) {
                    Map<String, Object> area = requireMap(mediaAreas.get(i), "mediaAreas[" + i + "]");
                    optionalTextLength(area, "text", MAX_STORY_TEXT_LENGTH, "mediaAreas[" + i + "]");
                    requireNormalized(area, "x", "mediaAreas[" + i + "]");
                    requireNormalized(area, "y", "mediaAreas[" + i + "]");
                    requireNormalized(area, "width", "mediaAreas[" + i + "]");
                    requireNormalized(area, "height", "mediaAreas[" + i + "]");
                    optionalRotation(area, "rotation", "mediaAreas[" + i + "]");
                    Object style = area.get("style");
                    if (style != null && !(style instanceof Map<?, ?>)) {
                        throw invalid("mediaAreas[" + i + "].style must be an object");
                    }
                }
        }

        /**
         * At most 50 stickers. Each needs x and y in 0..1, text and value of at most 64
         * characters, scale from 0.45 to 2.8 and rotation within -180..180 when present.
         */
        private void validateStickers(List<Map<String, Object>> stickers) {
                if (stickers == null) return;
                if (stickers.size() > MAX_STICKERS) {
                    throw invalid("stickers must contain at most " + MAX_STICKERS + " items");
                }
                for (int i = 0; i < stickers.size(); i++) {
                    Map<String, Object> sticker = requireMap(stickers.get(i), "stickers[" + i + "]");
                    optionalTextLength(sticker, "text", MAX_STICKER_TEXT_LENGTH, "stickers[" + i + "]");
                    optionalTextLength(sticker, "value", MAX_STICKER_TEXT_LENGTH, "stickers[" + i + "]");
                    requireNormalized(sticker, "x", "stickers[" + i + "]");
                    requireNormalized(sticker, "y", "stickers[" + i + "]");
                    // Bounds are inclusive, so scale 0.45 and 2.8 both pass.
                    optionalRange(sticker, "scale", 0.45, 2.8, "stickers[" + i + "]");
                    optionalRotation(sticker, "rotation", "stickers[" + i + "]");
                }
        }

        /**
         * Only strokes are checked, and keys other than strokes pass unchecked. Up to 100 strokes
         * are allowed, each with an optional positive width and at most 2000 points whose x and y
         * lie in 0..1.
         */
        private void validateDrawing(Map<String, Object> drawing) {
                if (drawing == null) return;
                Object strokesValue = drawing.get("strokes");
                if (strokesValue == null) return;
                if (!(strokesValue instanceof List<?> strokes)) {
                    throw invalid("drawing.strokes must be an array");
                }
                if (strokes.size() > MAX_DRAWING_STROKES) {
                    throw invalid("drawing.strokes must contain at most " + MAX_DRAWING_STROKES + " items");
                }
                for (int i = 0; i < strokes.size(); i++) {
                    if (!(strokes.get(i) instanceof Map<?, ?> rawStroke)) {
                        throw invalid("drawing.strokes[" + i + "] must be an object");
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> stroke = (Map<String, Object>) rawStroke;
                    optionalPositive(stroke, "width", "drawing.strokes[" + i + "]");
                    Object pointsValue = stroke.get("points");
                    // A stroke without points is allowed and skips the point checks.
                    if (pointsValue == null) continue;
                    if (!(pointsValue instanceof List<?> points)) {
                        throw invalid("drawing.strokes[" + i + "].points must be an array");
                    }
                    if (points.size() > MAX_DRAWING_POINTS_PER_STROKE) {
                        throw invalid("drawing.strokes[" + i + "].points must contain at most " + MAX_DRAWING_POINTS_PER_STROKE + " items");
                    }
                    for (int j = 0; j < points.size(); j++) {
                        if (!(points.get(j) instanceof Map<?, ?> rawPoint)) {
                            throw invalid("drawing.strokes[" + i + "].points[" + j + "] must be an object");
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, Object> point = (Map<String, Object>) rawPoint;
                        requireNormalized(point, "x", "drawing.strokes[" + i + "].points[" + j + "]");
                        requireNormalized(point, "y", "drawing.strokes[" + i + "].points[" + j + "]");
                    }
                }
        }

        /**
         * Each of the twelve named fields, if present, must be a finite number from 0 to 1. Keys
         * outside this list pass unchecked.
         */
        private void validateAdjustments(Map<String, Object> adjustments) {
                if (adjustments == null) return;
                List<String> numericFields = List.of(
                    "enhance", "brightness", "contrast", "saturation", "warmth", "fade",
                    "highlights", "shadows", "vignette", "sharpness", "blur", "curve"
                );
                for (String field : numericFields) {
                    optionalRange(adjustments, field, 0.0, 1.0, "adjustments");
                }
        }

        /**
         * startMs, endMs and coverTimeMs must be non-negative whole numbers. endMs may not exceed
         * 60000, and startMs must be below endMs when both are given, so 2000 and 2000 is
         * rejected.
         */
        private void validateTrim(Map<String, Object> trim) {
                if (trim == null) return;
                Long startMs = optionalNonNegativeLong(trim, "startMs", "trim");
                Long endMs = optionalNonNegativeLong(trim, "endMs", "trim");
                optionalNonNegativeLong(trim, "coverTimeMs", "trim");
                if (endMs != null && endMs > MAX_STORY_DURATION_MS) {
                    throw invalid("trim.endMs must be less than or equal to " + MAX_STORY_DURATION_MS);
                }
                if (startMs != null && endMs != null && startMs >= endMs) {
                    throw invalid("trim.startMs must be less than trim.endMs");
                }
        }

        /**
         * A present value must be a string no longer than maxLength, otherwise a 400 names the
         * path.
         */
        private void optionalTextLength(Map<String, Object> value, String field, int maxLength, String path) {
                Object raw = value.get(field);
                if (raw == null) return;
                if (!(raw instanceof String text)) {
                    throw invalid(path + "." + field + " must be a string");
                }
                if (text.length() > maxLength) {
                    throw invalid(path + "." + field + " must be at most " + maxLength + " characters");
                }
        }

        private void optionalRotation(Map<String, Object> value, String field, String path) {
                optionalRange(value, field, -180.0, 180.0, path);
        }

        /**
         * Bounds are inclusive. An absent field passes, and a present one must be a finite number.
         */
        private void optionalRange(Map<String, Object> value, String field, double min, double max, String path) {
                Object raw = value.get(field);
                if (raw == null) return;
                double number = requireNumber(raw, path + "." + field);
                if (number < min || number > max) {
                    throw invalid(path + "." + field + " must be between " + min + " and " + max);
                }
        }

        private Map<String, Object> requireMap(Map<String, Object> value, String path) {
                if (value == null) {
                    throw invalid(path + " must be an object");
                }
                return value;
        }

        /**
         * The field is required and must be a finite number from 0 to 1 inclusive.
         */
        private void requireNormalized(Map<String, Object> value, String field, String path) {
                Object raw = value.get(field);
                if (raw == null) {
                    throw invalid(path + "." + field + " is required");
                }
                double number = requireNumber(raw, path + "." + field);
                if (number < 0 || number > 1) {
                    throw invalid(path + "." + field + " must be between 0 and 1");
                }
        }

        private void optionalFinite(Map<String, Object> value, String field, String path) {
                Object raw = value.get(field);
                if (raw == null) return;
                requireNumber(raw, path + "." + field);
        }

        /**
         * Zero is rejected, and an absent field passes.
         */
        private void optionalPositive(Map<String, Object> value, String field, String path) {
                Object raw = value.get(field);
                if (raw == null) return;
                double number = requireNumber(raw, path + "." + field);
                if (number <= 0) {
                    throw invalid(path + "." + field + " must be greater than 0");
                }
        }

        /**
         * A whole-valued double such as 2.0 is accepted and returned as 2, while 2.5 gives a 400.
         */
        private Long optionalNonNegativeLong(Map<String, Object> value, String field, String path) {
                Object raw = value.get(field);
                if (raw == null) return null;
                double number = requireNumber(raw, path + "." + field);
                if (number < 0) {
                    throw invalid(path + "." + field + " must be greater than or equal to 0");
                }
                if (Math.floor(number) != number) {
                    throw invalid(path + "." + field + " must be an integer");
                }
                return (long) number;
        }

        /**
         * Only Number instances count, so the string "5" is rejected. NaN and infinities are
         * rejected after conversion to double.
         */
        private double requireNumber(Object raw, String path) {
                if (!(raw instanceof Number number)) {
                    throw invalid(path + " must be a number");
                }
                double value = number.doubleValue();
                if (!Double.isFinite(value)) {
                    throw invalid(path + " must be a finite number");
                }
                return value;
        }

        /**
         * A requested video wins. Otherwise a content type starting with "video/" makes the item
         * video, and everything else, including a missing attachment, is image.
         */
        private String normalizeStoryKind(CreateStoryItemRequest item, Attachment attachment) {
                String requested = normalizePersistedKind(item == null ? null : item.getKind());
                if (KIND_VIDEO.equals(requested)) return KIND_VIDEO;
                String contentType = attachment == null ? "" : trimToEmpty(attachment.getContentType()).toLowerCase();
                if (contentType.startsWith("video/")) return KIND_VIDEO;
                return KIND_IMAGE;
        }

        // Server-derived content state: "missing" without an attachment, "ready" once
        // the storage type and a non-blank file name are set, otherwise "processing".
        static String storyContentState(Attachment attachment) {
                if (attachment == null) {
                        return "missing";
                }
                boolean committed = attachment.getStorageType() != null
                        && attachment.getFileName() != null && !attachment.getFileName().isBlank();
                return committed ? "ready" : "processing";
        }

        /**
         * Substring matching is tried in order video, live, image, so "live video" becomes video.
         * A blank value becomes image. Any other text is returned lower-cased, for validation to
         * reject.
         */
        private String normalizePersistedKind(String value) {
                String normalized = trimToEmpty(value).toLowerCase();
                if (normalized.contains(KIND_VIDEO)) return KIND_VIDEO;
                if (normalized.contains(KIND_LIVE)) return KIND_LIVE;
                if (normalized.isBlank() || normalized.contains(KIND_IMAGE)) return KIND_IMAGE;
                return normalized;
        }

        /**
         * Blank and "allow" give allow, and "block" gives block. Any other value is returned
         * lower-cased so validation can reject it.
         */
        private String normalizeScreenshotPolicy(String value) {
                String normalized = trimToEmpty(value).toLowerCase();
                if (SCREENSHOT_BLOCK.equals(normalized)) return SCREENSHOT_BLOCK;
                if (SCREENSHOT_ALLOW.equals(normalized) || normalized.isBlank()) return SCREENSHOT_ALLOW;
                return normalized;
        }

        /**
         * A blank value defaults to contacts. Anything else is returned lower-cased for
         * validation.
         */
        private String normalizePrivacy(String value) {
                String normalized = trimToEmpty(value).toLowerCase();
                return normalized.isBlank() ? PRIVACY_CONTACTS : normalized;
        }

        private String normalizeLiveOverlayKind(String value) {
                return trimToEmpty(value).toLowerCase();
        }

        /**
         * A blank target means all, matching overlayVisibleFor's handling of stored values.
         */
        private String normalizeLiveOverlayTarget(String value) {
                String normalized = trimToEmpty(value).toLowerCase();
                return normalized.isBlank() ? "all" : normalized;
        }

        private String normalizeLayout(String value) {
                String normalized = trimToEmpty(value).toLowerCase();
                return normalized.isBlank() ? LAYOUT_FIT : normalized;
        }

        /**
         * A positive request is capped at 60000 ms, so 70000 becomes 60000. A missing or
         * non-positive value gives 15000 for video and 5000 otherwise.
         */
        private int resolveDurationMs(String kind, Integer requestedDurationMs) {
                if (requestedDurationMs != null && requestedDurationMs > 0) {
                        return Math.min(requestedDurationMs, MAX_STORY_DURATION_MS);
                }
                return KIND_VIDEO.equals(kind) ? DEFAULT_VIDEO_DURATION_MS : DEFAULT_DURATION_MS;
        }

        /**
         * A missing itemId gives a 400 that carries the STORY_ITEM_NOT_FOUND code. The reaction
         * must be 1 to 64 characters after trimming.
         */
        private void validateReactionRequest(StoryReactionRequest request) {
                if (request == null || request.getItemId() == null) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_ITEM_NOT_FOUND", "itemId is required");
                }
                String reaction = trimToNull(request.getReaction());
                if (reaction == null || reaction.length() > 64) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_REACTION_INVALID", "reaction must be between 1 and 64 characters");
                }
        }

        /**
         * clientReplyId is required because reply uses it as the idempotency key. The message must
         * be 1 to 4000 characters after trimming.
         */
        private void validateReplyRequest(StoryReplyRequest request) {
                if (request == null || request.getItemId() == null) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_ITEM_NOT_FOUND", "itemId is required");
                }
                if (trimToNull(request.getClientReplyId()) == null) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_IDEMPOTENCY_CONFLICT", "clientReplyId is required");
                }
                String message = trimToNull(request.getMessage());
                if (message == null) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_REPLY_EMPTY", "message is required");
                }
                if (message.length() > MAX_REPLY_LENGTH) {
                    throw storyError(HttpStatus.BAD_REQUEST, "STORY_REPLY_TOO_LONG", "message must be at most " + MAX_REPLY_LENGTH + " characters");
                }
        }

        /**
         * Factories for the four error shapes. Each returns the exception for the caller to throw,
         * so it can be used inside orElseThrow.
         */
        private StoryException invalid(String message) {
                return new StoryException(HttpStatus.BAD_REQUEST, "STORY_METADATA_INVALID", message);
        }

        private StoryException forbidden(String message) {
                return new StoryException(HttpStatus.FORBIDDEN, "STORY_ACCESS_DENIED", message);
        }

        private StoryException notFound(String message) {
                return new StoryException(HttpStatus.NOT_FOUND, "STORY_NOT_FOUND", message);
        }

        private StoryException storyError(HttpStatus status, String code, String message) {
                return new StoryException(status, code, message);
        }

        /**
         * A null value stores a null column. A serialization failure becomes a 400 naming the
         * field.
         */
        private String writeJson(Object value, String fieldName) {
                if (value == null) return null;
                try {
                    return STORY_JSON.writeValueAsString(value);
                } catch (JsonProcessingException e) {
                    throw invalid(fieldName + " must be valid JSON metadata");
                }
        }

        /**
         * A blank, unreadable or null list reads as an empty list, so an item response never fails
         * on bad stored JSON.
         */
        private List<Map<String, Object>> readList(String value) {
                if (trimToNull(value) == null) return List.of();
                try {
                    List<Map<String, Object>> list = STORY_JSON.readValue(value, LIST_OF_MAPS_TYPE);
                    return list == null ? List.of() : list;
                } catch (JsonProcessingException e) {
                    return List.of();
                }
        }

        /**
         * Returns a mutable LinkedHashMap copy so livePayload and others can add keys. Blank or
         * unreadable JSON gives null.
         */
        private Map<String, Object> readMapOrNull(String value) {
                if (trimToNull(value) == null) return null;
                try {
                    Map<String, Object> map = STORY_JSON.readValue(value, MAP_TYPE);
                    return map == null ? null : new LinkedHashMap<>(map);
                } catch (JsonProcessingException e) {
                    return null;
                }
        }

        private String trimToEmpty(String value) {
                return value == null ? "" : value.trim();
        }

        /**
         * A null or all-whitespace value gives null. Otherwise the trimmed text is returned.
         */
        private String trimToNull(String value) {
                String trimmed = trimToEmpty(value);
                return trimmed.isEmpty() ? null : trimmed;
        }

    /**
     * A live item as checked by loadLiveContext: its bundle, item, live map with defaults, room id
     * (null when channelId is not a UUID) and non-null room name.
     */
    private record LiveContext(StoryBundle story, StoryItem item, Map<String, Object> live, UUID roomId,
            String livekitRoomName) {}

    /**
     * Collects one user's views for getViewers: the distinct item ids in the order the views
     * arrive, and the latest view time.
     */
    private static final class StoryViewerAccumulator {
        private final UUID viewerId;

        private final LinkedHashSet<UUID> itemIds = new LinkedHashSet<>();

        private Date viewedAt;

        private StoryViewerAccumulator(UUID viewerId) {
                this.viewerId = viewerId;
        }

        /**
         * A view without an item id still updates the time. A null createdAt compares as the
         * epoch, so it never replaces a real time.
         */
        private void addView(StoryView view) {
                if (view.getItemId() != null) {
                    itemIds.add(view.getItemId());
                }
                if (viewedAt == null || compareDates(view.getCreatedAt(), viewedAt) > 0) {
                    viewedAt = view.getCreatedAt();
                }
        }
    }
}
