package com.eldanix.service.meetinganalysis.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPayer;
import com.eldanix.aigate.AiSpend;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.heavyanalysis.MeetingHeavyAnalysisState;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.heavyanalysis.MeetingHeavyAnalysisStateRepository;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Where a meeting-analysis stage tells {@link com.eldanix.aigate.AiSpend} what
 * it is spending, and for whom.
 *
 * <p>The payer is a workspace, resolved from the meeting's LiveKit recording,
 * its room, or else the video owner's active workspace; the requester is who
 * started the heavy analysis; and the estimate is made from the meeting length.
 *
 * <p>Not present under the {@code desktop} profile.
 */
@Component
@Profile("!desktop")
public class MeetingAiSpend {

    private static final Logger log = LoggerFactory.getLogger(MeetingAiSpend.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payer;
    private final LiveKitRecordingRepository recordings;
    private final LiveKitRoomRepository rooms;
    private final VideoAssetRepository videos;
    private final MeetingHeavyAnalysisStateRepository states;

    public MeetingAiSpend(AiSpend spend,
                          AiEstimate estimate,
                          AiPayer payer,
                          LiveKitRecordingRepository recordings,
                          LiveKitRoomRepository rooms,
                          VideoAssetRepository videos,
                          MeetingHeavyAnalysisStateRepository states) {
        this.spend = spend;
        this.estimate = estimate;
        this.payer = payer;
        this.recordings = recordings;
        this.rooms = rooms;
        this.videos = videos;
        this.states = states;
    }

    /**
     * The workspace that pays for a meeting, or {@code null} when it cannot be
     * resolved.
     */
    public UUID workspaceOf(UUID videoId) {
        return workspaceOf(videoId, recordingOf(videoId));
    }

    /**
     * Who pays for this meeting, and what the call looks like before it leaves.
     */
    public AiSpend.Context contextOf(UUID videoId, String model) {
        LiveKitRecording recording = recordingOf(videoId);
        return new AiSpend.Context(
                workspaceOf(videoId, recording),
                requestedBy(videoId),
                "MEETING_ANALYSIS",
                model,
                estimate.meetingAnalysis(model, minutesOf(recording)));
    }

    /**
     * Reserve a slot for one model call.
     *
     * @throws AiSpend.Refused when the call cannot be paid for
     */
    public AiSpend.Reservation reserve(UUID videoId, String model) {
        return spend.reserve(contextOf(videoId, model));
    }

    /**
     * Run one call through {@link AiSpend}, charging the model and usage
     * reported in its body. The raw answer is returned untouched.
     */
    public String chat(UUID videoId, String model, Supplier<String> call) {
        try {
            return spend.charge(contextOf(videoId, model), () -> {
                String body = call.get();
                JsonNode root = read(body);
                return new AiSpend.Outcome<>(
                        body,
                        AiSpend.answeredModelOf(root),
                        root == null ? AiSpend.Usage.tokens(0, 0) : AiSpend.usageOf(root.path("usage")));
            });
        } catch (RuntimeException refusedOrFailed) {
            throw refusedOrFailed;
        } catch (Exception checked) {
            throw new IllegalStateException(checked);
        }
    }

    /**
     * The same call, reached through the optional {@link MeetingAiSpend}: without
     * one the call simply runs.
     */
    public static String chat(MeetingAiSpend spend, UUID videoId, String model, Supplier<String> call) {
        return spend == null ? call.get() : spend.chat(videoId, model, call);
    }

    private static JsonNode read(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readTree(body);
        } catch (Exception unreadable) {
            // An unreadable body is charged with no usage.
            return null;
        }
    }

    private LiveKitRecording recordingOf(UUID videoId) {
        if (videoId == null || recordings == null) {
            return null;
        }
        try {
            return recordings.findFirstByVideoIdOrderByCreatedAtDesc(videoId).orElse(null);
        } catch (RuntimeException unreadable) {
            log.warn("Не смог прочитать запись встречи для учёта. videoId={} причина={}",
                    videoId, unreadable.toString());
            return null;
        }
    }

    private UUID workspaceOf(UUID videoId, LiveKitRecording recording) {
        if (recording != null) {
            if (recording.getWorkspaceId() != null) {
                return recording.getWorkspaceId();
            }
            UUID fromRoom = workspaceOfRoom(recording.getRoomId());
            if (fromRoom != null) {
                return fromRoom;
            }
        }
        // A video without a LiveKit recording or room workspace still has an
        // owner, and the owner may hold an active workspace.
        return workspaceOfVideoOwner(videoId);
    }

    private UUID workspaceOfRoom(UUID roomId) {
        if (roomId == null || rooms == null) {
            return null;
        }
        try {
            return rooms.findById(roomId).map(LiveKitRoom::getWorkspaceId).orElse(null);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private UUID workspaceOfVideoOwner(UUID videoId) {
        if (videoId == null || videos == null || payer == null) {
            return null;
        }
        try {
            UUID ownerId = videos.findById(videoId).map(VideoAsset::getOwnerId).orElse(null);
            return payer.activeWorkspaceOf(ownerId).orElse(null);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private UUID requestedBy(UUID videoId) {
        if (videoId == null || states == null) {
            return null;
        }
        try {
            return states.findById(videoId).map(MeetingHeavyAnalysisState::getStartedBy).orElse(null);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static int minutesOf(LiveKitRecording recording) {
        Long seconds = recording == null ? null : recording.getDurationSec();
        if (seconds == null || seconds <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.ceilDiv(seconds, 60L));
    }
}
