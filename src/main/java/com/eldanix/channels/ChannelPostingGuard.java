package com.eldanix.channels;

import com.eldanix.guesttemplates.TemplateSlides;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.LiveKitService;
import com.eldanix.talks.TalksGroupSettings;
import com.eldanix.talks.TalksGroupSettingsRepository;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Enforces broadcast-channel posting rules.
 *
 * In a channel room (a GROUP backed by a broadcast channel_room row) only the owner/admin
 * may publish root posts. The daily post limit is enforced through reservations in the post
 * store.
 *
 * The publish context (draft, mode, approver, SEO, page) is carried in a ThreadLocal that
 * withContext sets for the duration of one call and restores afterwards.
 */
@Profile("!desktop")
@Component
public class ChannelPostingGuard {

    /**
     * These codes travel in the ApiErrorResponse code field, so renaming one changes the API
     * response.
     */
    public static final String ERR_READ_ONLY = "ERR_CHANNEL_READ_ONLY";
    public static final String ERR_NO_ACTION = "ERR_CHANNEL_POST_NO_ACTION";
    public static final String ERR_DAILY_LIMIT = "ERR_CHANNEL_DAILY_LIMIT";

    /**
     * 86,400,000 ms: a rolling 24-hour window, not a calendar day.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /** Who is publishing the next message: a human path or an agent draft + its approver.
     *  pageId: the page being published, null for ordinary posts.
     *  seo: the SEO settings this post is published under. */
    record PublishContext(UUID draftId, String mode, UUID approvedBy, ChannelSeo seo, UUID pageId) {
        /**
         * Ordinary posts use the default SEO settings and have no page.
         */
        PublishContext(UUID draftId, String mode, UUID approvedBy) {
            this(draftId, mode, approvedBy, ChannelSeo.DEFAULT, null);
        }

        PublishContext(UUID draftId, String mode, UUID approvedBy, ChannelSeo seo) {
            this(draftId, mode, approvedBy, seo, null);
        }
    }

    /**
     * Page-authority check: a null page is always allowed; otherwise the page write is
     * permitted only inside a publish context for that same page.
     */
    public boolean pageAllowed(UUID pageId) {
        // Reads the ThreadLocal, so it only sees a context set by withContext on the calling
        // thread.
        if (pageId == null) return true;
        PublishContext ctx = CONTEXT.get();
        return ctx != null && pageId.equals(ctx.pageId());
    }

    /**
     * Held per thread. Work handed to another thread does not see the publish context.
     */
    private static final ThreadLocal<PublishContext> CONTEXT = new ThreadLocal<>();

    private final ChannelRoomRepository channels;
    private final ChannelPostRepository posts;
    private final ChannelPostStore store;
    private final TalksGroupSettingsRepository settings;
    private final LiveKitService liveKit;
    private final ChannelEvents events;
    /**
     * Defaults to 3. overDailyLimit treats zero or less as no limit.
     */
    private final int dailyLimit;
    private TemplateSlides slides;
    private ChannelActionPresentation actionPresentation;

    public ChannelPostingGuard(
            ChannelRoomRepository channels,
            ChannelPostRepository posts,
            ChannelPostStore store,
            TalksGroupSettingsRepository settings,
            LiveKitService liveKit,
            ChannelEvents events,
            @Value("${layers.channels.daily-post-limit:3}") int dailyLimit) {
        this.channels = channels;
        this.posts = posts;
        this.store = store;
        this.settings = settings;
        this.liveKit = liveKit;
        this.events = events;
        this.dailyLimit = dailyLimit;
    }

    /**
     * Optional bean. It may stay null and is passed to ChannelDocSlides.enrich as is.
     */
    @Autowired(required = false)
    void setSlides(TemplateSlides slides) {
        this.slides = slides;
    }

    /** null disables action presentation only. */
    @Autowired(required = false)
    void setActionPresentation(ChannelActionPresentation actionPresentation) { this.actionPresentation = actionPresentation; }

    /** Outcome of one permission check. error != null means the request is refused. */
    public record Verdict(
            ResponseEntity<Object> error, ChannelRoom channel, String actionJson, UUID reservationId) {
        Verdict(ResponseEntity<Object> error, ChannelRoom channel, String actionJson) {
            this(error, channel, actionJson, null);
        }

        public boolean refused() {
            return error != null;
        }

        /** A channel post - the caller must denormalise the action onto the entity. */
        public boolean isChannelPost() {
            // Replies pass with a null channel and refusals carry no action, so only an accepted
            // root post counts as a channel post.
            return channel != null && actionJson != null;
        }
    }

    /** A non-channel room (DM, normal group) passes untouched. */
    private static final Verdict PASS = new Verdict(null, null, null);

    /** Present only for a channel-mode group - the single source of "is this a channel room?". */
    public Optional<ChannelRoom> broadcastChannel(LiveKitRoom room) {
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.getId() == null) {
            return Optional.empty();
        }
        return channels.findById(room.getId()).filter(ChannelRoom::isBroadcast);
    }

    /** Permission + action gate. A non-channel room passes. replyToId != null is a reply
     *  (allowed for authors, or for everyone when threads are on); null is a root post, which
     *  only an author may send and which MUST carry a supported action object
     *  (doc | deadline | service | cmd | demo) and fit within the daily post limit. */
    public Verdict checkMessage(
            LiveKitRoom room, UUID senderId, UUID replyToId, Object rawAction) {
        ChannelRoom channel = broadcastChannel(room).orElse(null);
        if (channel == null) return PASS;
        boolean author = isAuthor(senderId, room.getId());
        // Replies skip action parsing and the daily limit, and take no reservation.
        if (replyToId != null) {
            return (author || threadsOn(room.getId()))
                    ? PASS
                    : new Verdict(readOnly(), channel, null);
        }
        // Refused before the action is parsed or a reservation taken, so non-authors never touch
        // the quota.
        if (!author) {
            return new Verdict(readOnly(), channel, null);
        }
        Optional<Map<String, Object>> action = ChannelAction.parse(rawAction);
        if (action.isEmpty()) {
            return new Verdict(
                    error(HttpStatus.UNPROCESSABLE_ENTITY,
                            "A channel post needs exactly one action: doc, deadline, service, cmd or demo",
                            ERR_NO_ACTION),
                    channel,
                    null);
        }
        // The slot is reserved only after the action has parsed, so a rejected post uses no daily
        // slot. The hold id travels in the Verdict for recordPost to commit or release.
        Optional<UUID> hold = store.reserve(channel.getRoomId(), dailyLimit);
        if (hold.isEmpty()) return new Verdict(dailyLimit(), channel, null);
        // Publish-time enrichment: resolve the document slides and presentation into the action.
        Map<String, Object> normalized = ChannelDocSlides.enrich(action.get(), slides);
        if (actionPresentation != null) normalized = actionPresentation.enrich(normalized);
        return new Verdict(null, channel, ChannelAction.toJson(normalized), hold.get());
    }

    /** Only the author writes in a channel; threads are gated separately by checkMessage. */
    public ResponseEntity<Object> checkSubscriberWrite(LiveKitRoom room, UUID senderId) {
        ChannelRoom channel = broadcastChannel(room).orElse(null);
        if (channel != null && !isAuthor(senderId, room.getId())) {
            return readOnly();
        }
        return null;
    }

    public void recordPost(ChannelRoom channel, LiveKitChatMessage msg, UUID publisherId) {
        recordPost(channel, msg, publisherId, null);
    }

    public void recordPost(
            ChannelRoom channel, LiveKitChatMessage msg, UUID publisherId, UUID reservationId) {
        // Every early return releases the reservation, so a post that is not recorded frees its
        // daily slot.
        if (channel == null || msg == null || msg.getId() == null) {
            release(reservationId);
            return; // not a channel post - nothing to record
        }
        // Idempotency guard: an already recorded message must not produce a duplicate row.
        if (posts.existsById(msg.getId())) {
            release(reservationId);
            return;
        }
        // Without a context, the post counts as human and is approved by its publisher.
        PublishContext ctx = CONTEXT.get();
        ChannelPost post = new ChannelPost();
        post.setMessageId(msg.getId());
        post.setRoomId(channel.getRoomId());
        post.setDraftId(ctx != null ? ctx.draftId() : null);
        post.setPageId(msg.getPageId());
        post.setPublishMode(ctx != null ? ctx.mode() : "human");
        post.setApprovedBy(ctx != null ? ctx.approvedBy() : publisherId);
        post.setPublishedAt(new Date());
        // A context without SEO settings falls back to the default.
        ChannelSeo seo = ctx != null && ctx.seo() != null ? ctx.seo() : ChannelSeo.DEFAULT;
        post.setSeoMode(seo.mode());
        post.setSeoCanonicalUrl(seo.canonicalUrl());
        post.setSeoValidUntil(seo.validUntil());
        // The event receives the committed entity, not the local one.
        post = store.commit(reservationId, post);
        events.postPublished(channel, post);
    }

    /** Void a reservation after a terminal publish or explicit discard. */
    public void release(UUID reservationId) {
        if (reservationId != null) store.release(reservationId);
    }

    /** The channel row behind a GROUP room, in any mode. */
    public Optional<ChannelRoom> channelOf(LiveKitRoom room) {
        // Unlike broadcastChannel, this does not filter by broadcast mode.
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.getId() == null) {
            return Optional.empty();
        }
        return channels.findById(room.getId());
    }

    public boolean threadsEnabled(UUID roomId) {
        return threadsOn(roomId);
    }

    /**
     * Publication mode per message id, for the message serializer. Absence means a normal
     * chat message.
     */
    public Map<UUID, String> publishModes(Collection<UUID> messageIds) {
        Map<UUID, String> out = new HashMap<>();
        if (messageIds == null || messageIds.isEmpty()) return out;
        // Rows still in "reserved" mode are left out, so a held slot renders as a normal chat
        // message.
        for (ChannelPost p : posts.findAllById(messageIds)) {
            // A reservation must not render as authored content.
            if (!"reserved".equals(p.getPublishMode()))
                out.put(p.getMessageId(), p.getPublishMode());
        }
        return out;
    }

    /** The subset of these rooms that are broadcast channels - one query, not per room. */
    public Set<UUID> broadcastRoomIds(Collection<UUID> roomIds) {
        if (roomIds == null || roomIds.isEmpty()) return Set.of();
        Set<UUID> out = new HashSet<>();
        for (ChannelRoom c : channels.findByRoomIdIn(roomIds)) {
            if (c.isBroadcast()) out.add(c.getRoomId());
        }
        return out;
    }

    /**
     * Counts posts published in the last 24 hours. With a limit of 3, three such posts make this
     * true.
     */
    boolean overDailyLimit(UUID roomId) {
        if (dailyLimit <= 0) return false;
        return posts.countByRoomIdAndPublishedAtAfter(roomId, new Date(System.currentTimeMillis() - DAY_MS))
                >= dailyLimit;
    }

    /**
     * Only an owner or admin is an author. A user with no role in the room is not.
     */
    public boolean isAuthor(UUID userId, UUID roomId) {
        return liveKit.groupMemberRole(userId, roomId)
                .map(r -> r == GroupMemberRole.OWNER || r == GroupMemberRole.ADMIN)
                .orElse(false);
    }

    private boolean threadsOn(UUID roomId) {
        // A room without a settings row has threads off.
        return settings.findById(roomId).map(TalksGroupSettings::isThreadsOn).orElse(false);
    }

    /**
     * The prior context is restored afterwards, so nested calls each see their own and the outer
     * one comes back intact. With no prior value the slot is removed, so a pooled thread keeps no
     * stale context.
     */
    static <T> T withContext(PublishContext ctx, Supplier<T> call) {
        PublishContext prior = CONTEXT.get();
        CONTEXT.set(ctx);
        try {
            return call.get();
        } finally {
            if (prior == null) CONTEXT.remove(); else CONTEXT.set(prior);
        }
    }

    static ResponseEntity<Object> readOnly() {
        return error(HttpStatus.FORBIDDEN, "Only the channel author posts here", ERR_READ_ONLY);
    }

    static ResponseEntity<Object> dailyLimit() {
        return error(HttpStatus.TOO_MANY_REQUESTS, "Channel daily post limit reached", ERR_DAILY_LIMIT);
    }

    /**
     * Every refusal shares this body shape: success false, a message and a code.
     */
    static ResponseEntity<Object> error(HttpStatus status, String message, String code) {
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, code));
    }
}
