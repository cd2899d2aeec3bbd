/*
 * Sends mobile pushes that ChannelPushPolicy held back during quiet hours. Spring runs deliverDue
 * with a fixed delay, 60000 ms by default. Each run asks the policy for due rows, oldest first. It
 * claims each row by deleting it, reloads the room and the message, and sends only if both still
 * exist and are not deleted. Because the claim comes before the send, a row that fails to send is
 * logged and not retried.
 */
package com.eldanix.channels;

import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.service.LiveKitService;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Утренняя доставка отложенных push по каналу: периодически забирает записи,
 * отложенные {@link ChannelPushPolicy} на тихие часы, и отправляет их.
 */
@Profile("!desktop")
@Component
public class ChannelPushMorning {

    private static final Logger log = LoggerFactory.getLogger(ChannelPushMorning.class);
    /**
     * This caps the rows handled in one run; any further due rows wait for the next scheduled run.
     */
    static final int BATCH = 500;

    private final ChannelPushPolicy policy;
    private final MobilePushService push;
    private final LiveKitService liveKit;
    private final LiveKitChatMessageRepository messages;

    public ChannelPushMorning(ChannelPushPolicy policy, MobilePushService push,
                              LiveKitService liveKit,
                              LiveKitChatMessageRepository messages) {
        this.policy = policy;
        this.push = push;
        this.liveKit = liveKit;
        this.messages = messages;
    }

    /**
     * Забирает дозревшие записи. Ошибка одной отправки не прерывает пакет, а
     * запись к этому моменту уже удалена в {@link ChannelPushPolicy#claim}.
     */
    @Scheduled(fixedDelayString = "${layers.channels.push-morning-ms:60000}")
    public void deliverDue() {
        for (ChannelPushPolicy.Deferred d : policy.due(Instant.now(), BATCH)) {
            if (!policy.claim(d)) continue; // схватил другой обход
            try {
                LiveKitRoom room = liveKit.findRoomById(d.roomId()).orElse(null);
                LiveKitChatMessage message = messages.findById(d.messageId()).orElse(null);
                // The row was already deleted by the claim, so a push whose room or message is
                // gone is dropped for good.
                if (room == null || room.isDeleted() || message == null || message.isDeleted()) continue;
                push.pushChannelPostMorning(room, message, d.userId());
            } catch (Exception e) {
                log.warn("Утренний push канала не ушёл: {} {}", d.roomId(), e.toString());
            }
        }
    }
}
