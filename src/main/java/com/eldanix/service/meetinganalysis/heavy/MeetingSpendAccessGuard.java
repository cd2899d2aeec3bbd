/*
 * Decides whether a user may spend the paying workspace's funds on analysing a meeting. It asks
 * MeetingAiSpend for the workspace of the video, then asks AccessManager for VIEW permission on
 * that workspace.
 */
package com.eldanix.service.meetinganalysis.heavy;

import com.eldanix.model.AccessRight;
import com.eldanix.service.AccessManager;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Решает, может ли человек тратить на разбор встречи средства
 * пространства-плательщика.
 */
@Component
@Profile("!desktop")
public class MeetingSpendAccessGuard {

    private static final Logger log = LoggerFactory.getLogger(MeetingSpendAccessGuard.class);

    private final MeetingAiSpend payer;
    private final AccessManager accessManager;

    public MeetingSpendAccessGuard(MeetingAiSpend payer, AccessManager accessManager) {
        this.payer = payer;
        this.accessManager = accessManager;
    }

    /**
     * Без человека — отказ. Встреча без пространства — допускаем. Иначе нужен
     * доступ на просмотр пространства-плательщика.
     */
    public boolean maySpendOn(UUID videoId, UUID userId) {
        // A null user is refused before any lookup.
        if (userId == null) {
            return false;
        }
        UUID workspaceId = payer.workspaceOf(videoId);
        // A video with no paying workspace is allowed without a permission check.
        if (workspaceId == null) {
            return true;
        }
        // VIEW permission on the workspace is enough, and the user id is passed in string form.
        boolean member = accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW);
        // A refusal is logged with the video and the workspace, but not the user.
        if (!member) {
            log.info("Разбор встречи не начат: человек не состоит в пространстве-плательщике. videoId={} workspaceId={}",
                    videoId, workspaceId);
        }
        return member;
    }
}
