/*
 * Registers a fixed set of Micrometer counters and one timer for connect-area events when Spring
 * builds this component, and exposes them so callers increment or record on them directly. Most
 * meters are public final fields bound once in the constructor. The two legacy families are
 * counters that share one meter name, differ by a tag, and sit in unmodifiable maps. They are
 * reached through lookup methods that send unknown labels to a catch-all counter.
 */
package com.eldanix.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Spring keeps one instance per context, so each meter is registered against the registry once and
 * shared by every caller.
 */
@Component
public class ConnectMetrics {

    /**
     * Public link counters; callers call increment() on the field itself, so each field name is
     * part of this class's contract with other code.
     */
    public final Counter publicLinkCreatedCounter;
    public final Counter publicLinkRotatedCounter;
    public final Counter publicLinkSettingsUpdatedCounter;

    /**
     * Each join request outcome is its own meter rather than one meter with an outcome tag, so
     * these appear as six separate series.
     */
    public final Counter joinRequestRequestedCounter;
    public final Counter joinRequestAcceptedCounter;
    public final Counter joinRequestRejectedCounter;
    public final Counter joinRequestExpiredCounter;
    public final Counter joinRequestRateLimitedCounter;
    public final Counter joinRequestAutoAcceptedCounter;

    /**
     * Chat counters, one meter per action; because the fields are final, adding an action needs
     * both a new field and its registration in the constructor.
     */
    public final Counter chatMessageSentCounter;
    public final Counter chatMessageEditedCounter;
    public final Counter chatMessageDeletedCounter;
    public final Counter chatMessageWithAttachmentsCounter;
    public final Counter chatMessageWithMentionsCounter;
    public final Counter chatMentionSentCounter;
    public final Counter chatReactionAddedCounter;
    public final Counter chatReactionRemovedCounter;
    public final Counter chatMessagePinnedCounter;
    public final Counter chatMessageUnpinnedCounter;
    public final Counter chatRoomArchivedCounter;
    public final Counter chatRoomUnarchivedCounter;
    public final Counter chatFolderCreatedCounter;
    public final Counter chatFolderDeletedCounter;
    public final Counter chatFolderRoomAddedCounter;
    public final Counter chatFolderRoomRemovedCounter;

    public final Counter dmCreatedCounter;
    public final Counter selfChatCreatedCounter;
    public final Counter selfChatOpenedCounter;

    public final Counter publishPermissionChangedCounter;

    /**
     * Registered only here, and code elsewhere records durations into it; unlike the counters its
     * name has no .total suffix, since a Micrometer timer reports count, total time and maximum on
     * its own.
     */
    public final Timer joinRequestWaitTimer;

    /**
     * Endpoint label to tagged counter, fixed at construction, so an unknown label cannot create a
     * new series at runtime.
     */
    private final Map<String, Counter> legacyChannelCounters;
    private final Map<String, Counter> legacyMirrorCounters;

    /**
     * Micrometer's register returns the existing meter when the same name and tags are already
     * present, so a second instance built on the same registry would share these meters rather
     * than duplicate them.
     */
    public ConnectMetrics(MeterRegistry registry) {
        this.publicLinkCreatedCounter =
                Counter.builder("connect.public_link.created.total").register(registry);
        this.publicLinkRotatedCounter =
                Counter.builder("connect.public_link.rotated.total").register(registry);
        this.publicLinkSettingsUpdatedCounter =
                Counter.builder("connect.public_link.settings_updated.total").register(registry);

        this.joinRequestRequestedCounter =
                Counter.builder("connect.join_request.requested.total").register(registry);
        this.joinRequestAcceptedCounter =
                Counter.builder("connect.join_request.accepted.total").register(registry);
        this.joinRequestRejectedCounter =
                Counter.builder("connect.join_request.rejected.total").register(registry);
        this.joinRequestExpiredCounter =
                Counter.builder("connect.join_request.expired.total").register(registry);
        this.joinRequestRateLimitedCounter =
                Counter.builder("connect.join_request.rate_limited.total").register(registry);
        this.joinRequestAutoAcceptedCounter =
                Counter.builder("connect.join_request.auto_accepted.total").register(registry);

        this.chatMessageSentCounter = Counter.builder("connect.chat.message_sent.total").register(registry);
        this.chatMessageEditedCounter = Counter.builder("connect.chat.message_edited.total").register(registry);
        this.chatMessageDeletedCounter = Counter.builder("connect.chat.message_deleted.total").register(registry);
        this.chatMessageWithAttachmentsCounter =
                Counter.builder("connect.chat.message_with_attachments.total").register(registry);
        this.chatMessageWithMentionsCounter =
                Counter.builder("connect.chat.message_with_mentions.total").register(registry);
        this.chatMentionSentCounter = Counter.builder("connect.chat.mention_sent.total").register(registry);
        this.chatReactionAddedCounter = Counter.builder("connect.chat.reaction_added.total").register(registry);
        this.chatReactionRemovedCounter = Counter.builder("connect.chat.reaction_removed.total").register(registry);
        this.chatMessagePinnedCounter = Counter.builder("connect.chat.message_pinned.total").register(registry);
        this.chatMessageUnpinnedCounter = Counter.builder("connect.chat.message_unpinned.total").register(registry);
        this.chatRoomArchivedCounter = Counter.builder("connect.chat.room_archived.total").register(registry);
        this.chatRoomUnarchivedCounter = Counter.builder("connect.chat.room_unarchived.total").register(registry);
        this.chatFolderCreatedCounter = Counter.builder("connect.chat.folder_created.total").register(registry);
        this.chatFolderDeletedCounter = Counter.builder("connect.chat.folder_deleted.total").register(registry);
        this.chatFolderRoomAddedCounter = Counter.builder("connect.chat.folder_room_added.total").register(registry);
        this.chatFolderRoomRemovedCounter = Counter.builder("connect.chat.folder_room_removed.total").register(registry);

        this.dmCreatedCounter = Counter.builder("connect.dm.created.total").register(registry);
        this.selfChatCreatedCounter = Counter.builder("connect.self_chat.created.total").register(registry);
        this.selfChatOpenedCounter = Counter.builder("connect.self_chat.opened.total").register(registry);

        this.publishPermissionChangedCounter =
                Counter.builder("connect.moderation.publish_permission_changed.total").register(registry);

        this.joinRequestWaitTimer = Timer.builder("connect.join_request.wait")
                .description("Wall-clock latency from POST /join-requests to admin decision")
                .register(registry);

        // One meter name with five endpoint tag values gives five series; this list is the
        // complete set legacyChannelEndpoint can resolve without falling back.
        Map<String, Counter> legacy = new LinkedHashMap<>();
        for (String endpoint : List.of("list", "visible", "members", "join_requests", "other")) {
            legacy.put(endpoint, Counter.builder("connect.legacy_channels.calls.total")
                    .tag("endpoint", endpoint)
                    .register(registry));
        }
        // Map.copyOf returns an unmodifiable map and does not keep the LinkedHashMap's insertion
        // order, which no lookup here relies on.
        this.legacyChannelCounters = Map.copyOf(legacy);

        Map<String, Counter> mirror = new LinkedHashMap<>();
        // "failed" is both a real operation label and the fallback target in legacyMirror.
        for (String op : List.of("grant", "revoke", "revoke_incomplete", "no_folder", "failed")) {
            mirror.put(op, Counter.builder("connect.legacy_channels.mirror.total")
                    .tag("op", op)
                    .register(registry));
        }
        this.legacyMirrorCounters = Map.copyOf(mirror);
    }

    /**
     * Any label outside the five registered ones, for example "search", is counted under "other",
     * which keeps the tag's values bounded.
     */
    public Counter legacyChannelEndpoint(String endpoint) {
        return legacyChannelCounters.getOrDefault(endpoint, legacyChannelCounters.get("other"));
    }

    /**
     * Same fallback rule with a different target: an unrecognised op such as "retry" is counted
     * under "failed", so that series holds both real failures and unknown labels.
     */
    public Counter legacyMirror(String op) {
        return legacyMirrorCounters.getOrDefault(op, legacyMirrorCounters.get("failed"));
    }
}
