package com.eldanix.service;

import com.eldanix.channels.ChannelRoomRepository;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.repository.LiveKitChatMessageRepository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Tells a room's chat that a meeting's summary exists.
 *
 * <p>The announcement is a chat message that <em>references the summary
 * page</em> ({@link LiveKitChatMessage#getPageId()}); when
 * {@link ChatPageShareService} is available the page is also shared with the
 * room.</p>
 *
 * <p><b>The announcer must never affect the summary.</b> Any failure here is
 * logged and swallowed.</p>
 */
@Slf4j
@Service
public class MeetingChatAnnouncer {

    /** Message type of the announcement. */
    private static final String MESSAGE_TYPE = "MEETING_SUMMARY";

    /** Longest quoted line in an announcement, ellipsis included. */
    private static final int MAX_QUOTED = 160;

    private final LiveKitChatMessageRepository chatMessageRepository;
    private final LiveKitEventBus liveKitEventBus;

    @Autowired(required = false)
    private MobilePushService mobilePushService;

    @Autowired(required = false)
    private ChatPageShareService chatPageShareService;

    @Value("${meeting.summary.chat.enabled:true}")
    private boolean enabled;

    public MeetingChatAnnouncer(LiveKitChatMessageRepository chatMessageRepository,
                                LiveKitEventBus liveKitEventBus) {
        this.chatMessageRepository = chatMessageRepository;
        this.liveKitEventBus = liveKitEventBus;
    }

    /**
     * What the finished summary looks like from the chat's point of view.
     */
    public record Announcement(
            UUID pageId,
            UUID videoId,
            UUID recordingId,
            String title,
            String about,
            String decision,
            String openQuestion) {
    }

    /**
     * Posts the announcement into the room. Best-effort and idempotent: a
     * regenerated summary does not produce a second message.
     */
    public void announce(LiveKitRoom room, UUID senderId, Announcement announcement) {
        // The property meeting.summary.chat.enabled, default true, switches announcing off
        // entirely. Without a page there is nothing to reference.
        if (!enabled || room == null || announcement == null || announcement.pageId() == null) {
            return;
        }
        try {
            // Broadcast channels get no announcement.
            if (channelRoomRepository != null
                    && channelRoomRepository.findById(room.getId())
                    .map(c -> c.isBroadcast()).orElse(false)) {
                return;
            }
            // One announcement per page: a regenerated summary finds its own
            // message and posts nothing.
            String rid = "meeting-summary:" + announcement.pageId();
            // Duplicates are detected per room by the client message id "meeting-summary:<page
            // id>". The same page announced in a different room posts there as well.
            if (chatMessageRepository.findFirstByRoomIdAndClientMessageId(room.getId(), rid).isPresent()) {
                return;
            }
            LiveKitChatMessage msg = new LiveKitChatMessage();
            // The row id is fresh each time; deduplication rests on the client message id, not on
            // this.
            msg.setId(UUID.randomUUID());
            msg.setRoomId(room.getId());
            msg.setSenderId(senderId);
            msg.setSenderName(null);
            msg.setMessageType(MESSAGE_TYPE);
            msg.setClientMessageId(rid);
            msg.setMessage(text(announcement));
            msg.setPageId(announcement.pageId());
            msg.setCreatedAt(new Date());
            // Later steps read from the saved entity, so the event carries what the repository
            // returned.
            LiveKitChatMessage saved = chatMessageRepository.save(msg);

            // Makes the page reachable from the room.
            if (chatPageShareService != null) {
                // Sharing happens after the save. If it throws, the message stays, but no event or
                // push goes out.
                chatPageShareService.shareWithRoom(room, announcement.pageId(), senderId, null);
            }

            // The event goes out before the push, so a failing push does not undo the event.
            publish(room, saved, announcement);
            // A push is sent only when a sender is known.
            if (mobilePushService != null && senderId != null) {
                mobilePushService.pushChatMessage(room, saved, senderId, room.getName(), List.of());
            }
        } catch (Exception e) {
            // Identifiers, not text.
            log.warn("Meeting summary was not announced in chat; the page is unaffected. "
                            + "roomId={} errorType={}",
                    room.getId(), e.getClass().getSimpleName());
        }
    }

    /**
     * Headed "Итоги встречи" when the summary has a decision or an open
     * question, otherwise "Встреча"; followed by the title and the quoted
     * lines that are present.
     */
    private static String text(Announcement a) {
        // This is true when either a decision or an open question is non-blank, and it picks the
        // heading.
        boolean reconciled = (a.decision() != null && !a.decision().isBlank())
                || (a.openQuestion() != null && !a.openQuestion().isBlank());
        StringBuilder sb = new StringBuilder(reconciled
                ? "\u0418\u0442\u043e\u0433\u0438 \u0432\u0441\u0442\u0440\u0435\u0447\u0438"
                : "\u0412\u0441\u0442\u0440\u0435\u0447\u0430");
        // Each part is appended only when non-blank, so an announcement with no title and no
        // quotes is just the heading.
        if (a.title() != null && !a.title().isBlank()) {
            sb.append(": ").append(a.title().trim());
        }
        if (a.about() != null && !a.about().isBlank()) {
            sb.append("\n\u041e \u0447\u0451\u043c: ").append(shorten(a.about()));
        }
        if (a.decision() != null && !a.decision().isBlank()) {
            sb.append("\n\u0420\u0435\u0448\u0435\u043d\u0438\u0435: ").append(shorten(a.decision()));
        }
        if (a.openQuestion() != null && !a.openQuestion().isBlank()) {
            sb.append("\n\u041e\u0442\u043a\u0440\u044b\u0442\u044b\u0439 \u0432\u043e\u043f\u0440\u043e\u0441: ")
                    .append(shorten(a.openQuestion()));
        }
        return sb.toString();
    }

    /**
     * Trims a quoted line to at most {@value #MAX_QUOTED} characters, ending
     * in an ellipsis when it had to be cut.
     */
    private static String shorten(String value) {
        // Example: a 200-character line becomes its first 159 characters plus the ellipsis, 160 in
        // all.
        String clean = value.trim();
        return clean.length() <= MAX_QUOTED
                ? clean
                : clean.substring(0, MAX_QUOTED - 1) + "\u2026";
    }

    /** Optional: used to skip broadcast channels. */
    @Autowired(required = false)
    ChannelRoomRepository channelRoomRepository;

    private void publish(LiveKitRoom room, LiveKitChatMessage saved, Announcement a) {
        // Insertion order fixes the key order of the event payload.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", saved.getId());
        data.put("roomId", room.getId());
        data.put("senderId", saved.getSenderId());
        data.put("messageType", MESSAGE_TYPE);
        data.put("message", saved.getMessage());
        data.put("createdAt", saved.getCreatedAt());
        // The page, video and recording the announcement refers to.
        data.put("pageId", a.pageId());
        data.put("videoId", a.videoId());
        data.put("recordingId", a.recordingId());
        if (chatPageShareService != null) {
            Map<String, Object> preview = chatPageShareService.previewPayload(a.pageId());
            // The preview is attached only when the share service returns a non-empty one.
            if (!preview.isEmpty()) {
                data.put("pagePreview", preview);
            }
        }
        if (room.getName() != null) {
            data.put("roomName", room.getName());
        }
        // A direct message goes to each of its two users by user id rather than to the workspace.
        // A DM with oneself publishes once.
        if (room.getType() == LiveKitRoomType.DM) {
            publishToUser(room.getDmUserA(), room, data);
            if (!Objects.equals(room.getDmUserA(), room.getDmUserB())) {
                publishToUser(room.getDmUserB(), room, data);
            }
        } else {
            // Any other room publishes once, scoped to its workspace and room.
            liveKitEventBus.publish(new LiveKitEventBus.Event(
                    "chat_message", room.getWorkspaceId(), null, room.getId(), data));
        }
    }

    private void publishToUser(UUID userId, LiveKitRoom room, Map<String, Object> data) {
        // A missing side of a DM is skipped.
        if (userId == null) {
            return;
        }
        liveKitEventBus.publish(new LiveKitEventBus.Event(
                "chat_message", null, userId, room.getId(), data));
    }
}
