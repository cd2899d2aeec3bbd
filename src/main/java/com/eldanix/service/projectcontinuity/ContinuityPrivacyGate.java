/*
 * Splits video ids into those whose room permits external processing and those blocked by room
 * confidentiality, using a parallel list of room ids matched by position. Without a
 * confidentiality service, or for a video with no room, the video passes. The same rule is offered
 * for a single room through allows.
 */
package com.eldanix.service.projectcontinuity;

import com.eldanix.confidentiality.ConfidentialityService;
import com.eldanix.model.ParentType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// Отсеивает видео, чьи комнаты не допускают внешней обработки.
@Slf4j
@Service
@RequiredArgsConstructor
public class ContinuityPrivacyGate {

    /**
     * Optional bean; when it is absent, filter and allows admit every room.
     */
    @Autowired(required = false)
    private ConfidentialityService confidentialityService;

    public record Decision(List<UUID> allowed, List<Blocked> blocked) {

        public boolean anythingBlocked() {
            return blocked != null && !blocked.isEmpty();
        }
    }

    public record Blocked(UUID videoId, UUID roomId, String reason) {
    }

    /**
     * Rooms are matched by index: with videoIds [a, b, c] and rooms [r1], b and c get no room and
     * are allowed outright. Null video ids are dropped from both lists, and a null videoIds gives
     * an empty decision.
     */
    public Decision filter(List<UUID> videoIds, List<UUID> rooms) {
        List<UUID> allowed = new ArrayList<>();
        List<Blocked> blocked = new ArrayList<>();
        if (videoIds == null) {
            return new Decision(allowed, blocked);
        }
        for (int i = 0; i < videoIds.size(); i++) {
            UUID videoId = videoIds.get(i);
            UUID roomId = (rooms != null && i < rooms.size()) ? rooms.get(i) : null;
            if (videoId == null) {
                continue;
            }
            if (roomId == null || confidentialityService == null) {
                // Без привязки к комнате решать нечего.
                allowed.add(videoId);
                continue;
            }
            if (confidentialityService.allowsExternalProcessing(ParentType.ROOM, roomId)) {
                allowed.add(videoId);
            } else {
                blocked.add(new Blocked(videoId, roomId, "уровень конфиденциальности разговора"));
                log.info("Разговор исключён из внешнего запроса. videoId={} roomId={}", videoId, roomId);
            }
        }
        return new Decision(allowed, blocked);
    }

    /** Разрешена ли внешняя обработка для комнаты. */
    public boolean allows(UUID roomId) {
        // Same rule as one step of filter, applied to a single room.
        return roomId == null || confidentialityService == null
                || confidentialityService.allowsExternalProcessing(ParentType.ROOM, roomId);
    }
}
