/*
 * Counts views of broadcast-channel posts and returns current totals. `record` resolves the
 * channel by handle and answers 404 if it fails any access check. It then parses the batch of post
 * IDs. Owners and admins get counters without adding to them. Everyone else is keyed as a user or
 * hashed guest session, rate-limited, and filtered to non-reserved posts of this channel, and only
 * newly inserted (post, viewer) markers raise counters and emit view events. The three rate
 * limiters are in-memory fields of this singleton, so their state is shared by all requests.
 */
package com.eldanix.channels;

import com.eldanix.config.RateLimiter;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Post view counter. A POST batch inserts one channel_post_view marker per (post, viewer)
 * and atomically increments channel_post_view_count for markers actually inserted, so each
 * identity contributes at most once per post.
 *
 * <p>Post IDs that do not belong to the requested broadcast channel are ignored, and batches
 * with invalid IDs are refused. Authenticated subscribers are keyed by user. Public guests are
 * keyed by a hash of their browser-held session id. Viewer identities and guest IPs are
 * independently rate-limited.
 */
@Profile("!desktop")
@Service
public class ChannelPostViews {

    /**
     * `ids` refuses any batch larger than this; the 400 message text repeats the same bound.
     */
    static final int MAX_BATCH = 50;

    /**
     * Guest session ids must be 16 to 160 URL-safe characters; anything else gets a 400 before
     * hashing.
     */
    private static final Pattern SESSION = Pattern.compile("^[A-Za-z0-9._~-]{16,160}$");

    /** Per-identity ingress rate limits. */
    static final int BATCHES_PER_VIEWER_HOUR = 240;
    static final int GUEST_BATCHES_PER_IP_HOUR = 240;
    /** Client automation filtering is spoofable; this cap is the enforced guest control. */
    static final int GUEST_VIEWS_PER_IP_POST_HOUR = 30;

    /**
     * Keyed respectively by `viewerKey`, client IP, and "clientIp|postId"; the last caps repeat
     * guest views of one post from one address.
     */
    private final RateLimiter batchesByViewer = new RateLimiter(BATCHES_PER_VIEWER_HOUR, 3600);
    private final RateLimiter guestBatchesByIp = new RateLimiter(GUEST_BATCHES_PER_IP_HOUR, 3600);
    private final RateLimiter guestViewsByIpPost =
            new RateLimiter(GUEST_VIEWS_PER_IP_POST_HOUR, 3600);

    private final JdbcTemplate jdbc;
    private final ChannelRoomRepository channels;
    private final ChannelPostRepository posts;
    private final ChannelEvents events;
    private final LiveKitService liveKit;

    public ChannelPostViews(
            JdbcTemplate jdbc,
            ChannelRoomRepository channels,
            ChannelPostRepository posts,
            ChannelEvents events,
            LiveKitService liveKit) {
        this.jdbc = jdbc;
        this.channels = channels;
        this.posts = posts;
        this.events = events;
        this.liveKit = liveKit;
    }

    @Transactional
    public ResponseEntity<Object> record(
            String handle,
            Object rawIds,
            UUID userId,
            String sessionId,
            boolean publicPreview,
            HttpServletRequest request) {
        // `normalize` trims and lowercases, so handle lookup ignores case and a null handle
        // becomes an empty lookup.
        ChannelRoom channel = channels.findByHandle(normalize(handle)).orElse(null);
        // Every failed check returns the same 404 body, so the caller cannot tell which condition
        // refused the request.
        if (channel == null
                || !channel.isBroadcast()
                || (publicPreview && !channel.isPublicPreview())
                || liveKit.findRoomById(channel.getRoomId()).filter(room -> !room.isDeleted()).isEmpty()
                || (userId != null
                        && !channel.isPublicPreview()
                        && !liveKit.isGroupMember(userId, channel.getRoomId()))) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", "Channel not found"));
        }

        // Empty means the input was not a collection, had 0 or over 50 entries, or contained any
        // unparsable ID.
        List<UUID> ids = ids(rawIds);
        if (ids.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "postIds must contain 1-50 IDs"));
        }

        // Author/admin dashboards receive the counters without adding to them.
        boolean channelManager = userId != null
                && liveKit.groupMemberRole(userId, channel.getRoomId())
                        .map(role -> role == GroupMemberRole.OWNER || role == GroupMemberRole.ADMIN)
                        .orElse(false);
        // Managers skip rate limiting and marker inserts entirely; they see counts only for their
        // channel's non-reserved posts.
        if (channelManager) {
            Set<UUID> own = new LinkedHashSet<>();
            for (ChannelPost post : posts.findAllById(ids)) {
                if (channel.getRoomId().equals(post.getRoomId())
                        && !"reserved".equals(post.getPublishMode()))
                    own.add(post.getMessageId());
            }
            return ResponseEntity.ok(Map.of("views", counts(own)));
        }

        String guestHash = null;
        String viewerKey;
        // The "u:" and "s:" prefixes keep user and guest keys from colliding in the marker table
        // and limiter.
        if (userId != null) {
            viewerKey = "u:" + userId;
        } else if (sessionId != null && SESSION.matcher(sessionId).matches()) {
            // Only the first 32 hex characters (128 bits) of the SHA-256 digest are kept, so the
            // raw session id is never stored.
            guestHash = sha256(sessionId).substring(0, 32);
            viewerKey = "s:" + guestHash;
        } else {
            return ResponseEntity.badRequest().body(Map.of("error", "A valid sessionId is required"));
        }
        // Only guests get an IP, so authenticated users never hit the IP-based limiters.
        String clientIp = userId == null && request != null ? ClientIpResolver.resolve(request) : null;
        // Because of short-circuiting, the IP limiter is consulted only when the viewer limiter
        // passes.
        if (batchesByViewer.isRateLimited(viewerKey)
                || (clientIp != null && guestBatchesByIp.isRateLimited(clientIp))) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(Map.of("error", "Too many view batches, try later"));
        }

        // Reserved posts must not receive audience counters.
        Set<UUID> allowed = new LinkedHashSet<>();
        // IDs from other rooms or reserved posts are silently dropped rather than refusing the
        // batch.
        for (ChannelPost post : posts.findAllById(ids)) {
            if (channel.getRoomId().equals(post.getRoomId())
                    && !"reserved".equals(post.getPublishMode()))
                allowed.add(post.getMessageId());
        }
        boolean automated = ChannelEvents.automatedRequest(request);

        // Automated batches cannot mint fresh (post, viewer) identities or increment
        // per-post counters; they only report the view event.
        if (automated) {
            for (UUID id : ids) {
                if (allowed.contains(id))
                    events.postViewed(channel, id, userId, guestHash);
            }
        } else {
            List<String> fresh = new ArrayList<>();
            for (UUID id : ids) {
                if (!allowed.contains(id)) continue;
                // A post over its per-IP cap is just left out of this insert; it still appears in
                // the returned counts.
                if (clientIp != null && guestViewsByIpPost.isRateLimited(clientIp + "|" + id)) {
                    continue;
                }
                fresh.add(id.toString());
            }
            // Only posts whose marker was new come back, so repeat views emit no event. The
            // returned text is trimmed before parsing as a UUID.
            for (String id : insertViews(fresh, viewerKey, userId, guestHash)) {
                events.postViewed(channel, UUID.fromString(id.trim()), userId, guestHash);
            }
        }

        // Counts cover every allowed post, including ones skipped by limits or already viewed by
        // this identity.
        return ResponseEntity.ok(Map.of("views", counts(allowed)));
    }

    /** Atomically records unique markers and increments only their count rows. */
    private List<String> insertViews(
            List<String> ids, String viewerKey, UUID userId, String guestHash) {
        // An empty list would otherwise run a statement that inserts nothing.
        if (ids.isEmpty()) return List.of();
        // All IDs travel as one comma-joined parameter; UUID text has no commas, so
        // `string_to_array` splits it exactly.
        List<String> inserted = jdbc.queryForList(
                INSERT_VIEWS_SQL,
                String.class,
                viewerKey,
                userId != null ? userId.toString() : null,
                guestHash,
                String.join(",", ids));
        return inserted == null ? List.of() : inserted;
    }

    /**
     * "fresh" inserts markers and drops repeats via the (post_id, viewer_key) conflict. "bumped"
     * upserts +1 only for those rows. Example: batch A,B where this viewer already saw A gives
     * fresh={B}, B's count rises by one, and the result is [B].
     */
    static final String INSERT_VIEWS_SQL =
            "WITH fresh AS ( "
                    + "INSERT INTO channel_post_view(post_id, viewer_key, user_id, session_id_hash, viewed_at) "
                    + "SELECT p, ?, ?, ?, CURRENT_TIMESTAMP "
                    + "FROM unnest(string_to_array(?, ',')) AS p "
                    + "ON CONFLICT (post_id, viewer_key) DO NOTHING "
                    + "RETURNING post_id), "
                    + "bumped AS ( "
                    + "INSERT INTO channel_post_view_count(post_id, views, updated_at) "
                    + "SELECT post_id, 1, CURRENT_TIMESTAMP FROM fresh "
                    + "ON CONFLICT (post_id) DO UPDATE SET "
                    + "views = channel_post_view_count.views + 1, "
                    + "updated_at = CURRENT_TIMESTAMP RETURNING post_id) "
                    + "SELECT post_id FROM bumped";

    /** Batch-loads view counters keyed by canonical UUID text in a single query. */
    public Map<String, Long> counts(Collection<UUID> postIds) {
        if (postIds == null || postIds.isEmpty()) return Map.of();
        // Duplicates are removed while keeping first-seen order, so each placeholder binds a
        // distinct ID.
        List<UUID> ids = new ArrayList<>(new LinkedHashSet<>(postIds));
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        Object[] args = ids.stream().map(UUID::toString).toArray();
        Map<String, Long> out = new LinkedHashMap<>();
        // Posts without a count row are absent from the map rather than mapped to 0.
        for (Map<String, Object> row : jdbc.queryForList(
                "SELECT post_id, views FROM channel_post_view_count WHERE post_id IN (" + marks + ")", args)) {
            // Keys are trimmed so callers can look them up with plain `UUID.toString()`.
            out.put(String.valueOf(row.get("post_id")).trim(), ((Number) row.get("views")).longValue());
        }
        return out;
    }

    /** Per-post view count (null when no post id is given, 0 when nothing was counted). */
    public Long count(UUID postId) {
        if (postId == null) return null;
        // A post never counted has no row, so the default turns that into 0.
        return counts(List.of(postId)).getOrDefault(postId.toString(), 0L);
    }

    private static List<UUID> ids(Object raw) {
        if (!(raw instanceof Collection<?> values) || values.isEmpty()
                || values.size() > MAX_BATCH) return List.of();
        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        for (Object value : values) {
            try {
                // A null element becomes "null" and fails parsing. Duplicates collapse in the set
                // in first-seen order.
                out.add(UUID.fromString(String.valueOf(value)));
            } catch (RuntimeException invalid) {
                // One bad entry empties the whole result, which `record` answers with a 400.
                return List.of();
            }
        }
        return List.copyOf(out);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String sha256(String value) {
        try {
            // Lowercase hex of the 32-byte digest gives 64 characters, of which `record` keeps 32.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception unavailable) {
            throw new IllegalStateException("SHA-256 unavailable", unavailable);
        }
    }
}
