/*
 * Runs each step of channel publishing in its own short transaction. The steps are reserving a
 * slot under a channel lock, swapping that reservation for the real post, and moving drafts
 * between states with conditional updates whose row count shows whether the step succeeded.
 * Callers reserve first and then either commit with the returned id or release it. A draft is
 * claimed before it is published, and unclaim sends it back to PENDING.
 */
package com.eldanix.channels;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Короткие транзакции: захват слота публикации, claim черновика. */
@Profile("!desktop")
@Service
public class ChannelPostStore {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final ChannelRoomRepository channels;
    private final ChannelPostRepository posts;
    private final ChannelDraftRepository drafts;

    public ChannelPostStore(ChannelRoomRepository channels, ChannelPostRepository posts,
                            ChannelDraftRepository drafts) {
        this.channels = channels;
        this.posts = posts;
        this.drafts = drafts;
    }

    /** Блокирует канал и резервирует слот, если суточный лимит не исчерпан. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<UUID> reserve(UUID roomId, int limit) {
        // The lock is taken before counting so that two callers cannot both count limit minus one
        // and both insert. Example: with a limit of 5 and five posts or holds in the last 24
        // hours, 5 >= 5 and no slot is given; a limit of zero or less turns the check off.
        channels.lockById(roomId);
        Date dayAgo = new Date(System.currentTimeMillis() - DAY_MS);
        if (limit > 0 && posts.countByRoomIdAndPublishedAtAfter(roomId, dayAgo) >= limit) {
            return Optional.empty();
        }
        // The hold is a reserved-mode row dated now, so it counts toward the limit until commit or
        // release deletes it.
        ChannelPost hold = new ChannelPost();
        hold.setMessageId(UUID.randomUUID());
        hold.setRoomId(roomId);
        hold.setPublishMode(ChannelPost.MODE_RESERVED);
        hold.setPublishedAt(new Date());
        posts.save(hold);
        return Optional.of(hold.getMessageId());
    }

    /** Резерв снимается в той же транзакции, в которой сохраняется пост. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ChannelPost commit(UUID reservationId, ChannelPost post) {
        // Deleting the hold and saving the post in one new transaction means the slot is never
        // counted twice or lost between the two steps.
        if (reservationId != null) posts.deleteById(reservationId);
        return posts.save(post);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void release(UUID reservationId) {
        if (reservationId != null) posts.deleteById(reservationId);
    }

    /** Атомарно захватывает черновик; true, если захват удался. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean claim(UUID draftId) {
        // Returns true only when the update changed exactly one row; any other count yields false.
        return drafts.claim(draftId, new Date()) == 1;
    }

    /** Раз в минуту снимает захваты черновиков старше десяти минут. */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    @Transactional
    public void releaseStaleClaims() {
        // 600_000 ms is ten minutes, so claims made before now minus ten minutes are released.
        drafts.releaseStale(new Date(System.currentTimeMillis() - 600_000));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean editPending(UUID draftId, String text, String pageJson, String seoJson) {
        return drafts.editPending(draftId, text, pageJson, seoJson) == 1;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean rejectPending(UUID draftId, UUID by) {
        return drafts.rejectPending(draftId, by, new Date()) == 1;
    }

    /** Возвращает черновик из PUBLISHING в PENDING. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void unclaim(UUID draftId) {
        drafts.transition(draftId, "PUBLISHING", "PENDING");
    }
}
