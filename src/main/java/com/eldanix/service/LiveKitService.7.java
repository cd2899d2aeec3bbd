package com.eldanix.service;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.livekit.LiveKitSseFanoutService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import livekit.LivekitEgress;
import livekit.LivekitModels;
import livekit.LivekitWebhook;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * This bean is excluded under the "desktop" profile. The optional scheduler and the flag are
 * injected outside the generated constructor.
 */
@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class LiveKitService {

    /**
     * Two extra sweeps run, 5 s and 15 s after the start.
     */
    private static final long[] PARTICIPANT_AUDIO_SWEEP_FOLLOWUP_DELAYS_MS = {5_000L, 15_000L};
    private final LiveKitRoomRepository roomRepository;
    private final LiveKitParticipantEventRepository participantEventRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final LoggingService loggingService;
    private final LiveKitSseFanoutService liveKitSseFanoutService;
    // 사용자별 이벤트 전달 (DM 당사자, GROUP 멤버).
    private final LiveKitEventBus eventBus;
    // Optional: participant audio 의 1회성 followup sweep 예약에 사용. 없으면 followup 만 비활성.
    @Autowired(required = false)
    private TaskScheduler taskScheduler;
    @Value("${livekit.recording.participant-audio.enabled:false}")
    private boolean participantAudioRecordingEnabled;

    // Participant audio 의 1회성 followup sweep. 5s/15s 후 같은 sweep 을 두 번 더 돌린다.
    private void scheduleParticipantAudioSweepFollowups(LiveKitRoom room, LiveKitRecording recording, String reason) {
        // When the flag is off or no scheduler is present, no followups are scheduled. The caller
        // still runs its immediate sweep.
        if (!participantAudioRecordingEnabled || taskScheduler == null || room == null || recording == null) return;
        if (room.getId() == null || recording.getId() == null) return;
        // Only the ids are captured, so each delayed run reloads the current room and recording on
        // the scheduler thread rather than using these possibly stale objects.
        final UUID roomId = room.getId();
        final UUID recordingId = recording.getId();
        // Each followup gets its own reason. For example, reason "start" yields
        // "start_followup_5000ms" and "start_followup_15000ms".
        for (long delayMs : PARTICIPANT_AUDIO_SWEEP_FOLLOWUP_DELAYS_MS) {
            taskScheduler.schedule(
                () -> startParticipantAudioRecordingsForPublishedTracksById(roomId, recordingId, reason + "_followup_" + delayMs + "ms"),
                Instant.now().plusMillis(delayMs)
            );
        }
    }

    // Public entrypoint: backfill sweep + 1회성 followup 예약을 묶음 실행한다.
    public void catchUpParticipantAudioAfterStart(LiveKitRoom room, LiveKitRecording recording, String reason) {
        if (room == null || recording == null) return;
        startParticipantAudioRecordingsForPublishedTracks(room, recording, reason);
        scheduleParticipantAudioSweepFollowups(room, recording, reason);
    }

    // followup runnable 진입점 — scheduler thread 가 실행. 그 시점의 room/recording 을 다시 로드한다.
    private void startParticipantAudioRecordingsForPublishedTracksById(UUID roomId, UUID recordingId, String reason) {
        try {
            LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
            LiveKitRecording recording = recordingRepository.findById(recordingId).orElse(null);
            if (room == null || recording == null) return;
            startParticipantAudioRecordingsForPublishedTracks(room, recording, reason);
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] participant audio sweep followup failed reason=" + reason
                    + " roomId=" + roomId + " recordingId=" + recordingId + " error=" + e.getMessage());
        }
    }

    private void handleRoomStarted(LivekitWebhook.WebhookEvent event) {
        if (!event.hasRoom()) {
            return;
        }
        String roomName = event.getRoom().getName();
        Optional<LiveKitRoom> roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            loggingService.logInfo("[webhook] room_started room=" + roomName + " -> unresolved");
            return;
        }

        LiveKitRoom room = roomOpt.get();
        // Clearing endedAt lets a previously finished room be reported as live again.
        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        loggingService.logInfo("[webhook] room_started room=" + roomName + " -> resolved roomId=" + room.getId()
                + ", workspaceId=" + room.getWorkspaceId());
        // room_started 에는 initiator 가 없으므로 createdBy 를 fallback 으로, identity 는 null 로 넘긴다.
        maybeAutoStartRecording(room, "room_started", room.getCreatedBy(), null);
        publishRoomLifecycle(room, "room_started", false);
    }

    private void handleRoomFinished(LivekitWebhook.WebhookEvent event) {
        if (!event.hasRoom()) {
            return;
        }
        String roomName = event.getRoom().getName();
        Optional<LiveKitRoom> roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            loggingService.logInfo("[webhook] room_finished room=" + roomName + " -> unresolved");
            return;
        }

        LiveKitRoom room = roomOpt.get();
        room.setActive(false);
        room.setEndedAt(new Date());
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        // 미완료 per-call 세션을 닫는다.
        forceCloseCallSession(room, "ROOM_FINISHED");

        // DM 당사자에게는 dm_call_ended 를 별도로 보낸다.
        if (room.getType() == LiveKitRoomType.DM) {
            publishDmCallEnded(room, new Date(), null);
        }
        // A room with a null type is treated as GROUP.
        LiveKitRoomType roomType = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        // INVITE 만 room_finished, 나머지 타입은 channel_vacated.
        String eventType = switch (roomType) {
            // Without a default branch, adding a LiveKitRoomType constant makes this switch fail
            // to compile until the new type is mapped.
            case DM, GROUP, NETWORK_DM, NETWORK_CHANNEL, SELF -> "channel_vacated";
            case INVITE -> "room_finished";
        };
        loggingService.logInfo("[webhook] room_finished room=" + roomName + " -> resolved roomId=" + room.getId()
                + ", workspaceId=" + room.getWorkspaceId() + ", type=" + roomType + ", event=" + eventType);
        publishRoomLifecycle(room, eventType, false);
        // channel_vacated 뒤에도 room_finished 를 추가로 발행한다.
        if (!"room_finished".equals(eventType)) {
            publishRoomLifecycle(room, "room_finished", false);
        }
    }

    private void handleParticipantEvent(LivekitWebhook.WebhookEvent event, String type) {
        if (!event.hasParticipant() || !event.hasRoom()) {
            return;
        }

        String roomName = event.getRoom().getName();
        Optional<LiveKitRoom> roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            // Any type other than "JOINED" is reported as a leave.
            String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
            loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " -> unresolved");
            return;
        }

        LivekitModels.ParticipantInfo participant = event.getParticipant();
        String identity = participant.getIdentity();
        // System participants are filtered out before any recording, session or auto-start step.
        if (isSystemParticipantIdentity(identity)) {
            // 시스템 참여자는 기록/fan-out 하지 않고 로그만 남긴다.
            String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
            loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " ignored system participant="
                    + identity);
            return;
        }
        LiveKitRoom room = roomOpt.get();
        // 기록과 fan-out 에 같은 timestamp 를 사용한다.
        Date now = new Date();
        recordParticipantEvent(room, identity, participant.getName(), participant.getMetadata(), type, now);

        UUID joinerUserId = parseUuidOrNull(identity);
        if ("JOINED".equals(type)) {
            // A non-UUID identity passes a null user id.
            openOrReuseCallSession(room, joinerUserId);
            maybeAutoStartRecording(room, "participant_joined", joinerUserId, identity);
        } else {
            // The room was checked at the top, so the count always comes from the webhook's room
            // snapshot.
            int remaining = event.hasRoom() && event.getRoom() != null ? event.getRoom().getNumParticipants() : 0;
            onCallParticipantLeft(room, remaining);
        }

        String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
        loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " -> resolved roomId=" + room.getId()
                + ", workspaceId=" + room.getWorkspaceId());
        publishParticipantFanout(room, identity, participant.getName(), participant.getMetadata(), type, now, false);

        // DM 에서는 한 쪽이 나가면 통화를 종료한다.
        if ("LEFT".equals(type)) {
            // This runs after participant_left has been published, so clients see the leave before
            // dm_call_ended. For non-DM rooms it returns false immediately.
            maybeEndDmCall(room, identity);
        }
    }

    // 비활성 DM 방을 조건부 UPDATE 로 재활성화하고 양쪽 당사자에게 room_started 를 보낸다.
    @Transactional
    public void activateDmRoomForToken(LiveKitRoom room) {
        // Only non-deleted, currently inactive DM rooms are reactivated.
        if (room == null || room.getType() != LiveKitRoomType.DM || room.isDeleted()) return;
        if (room.isActive()) return;
        Date now = new Date();
        // This conditional UPDATE returns 0 when another path already activated the room.
        // Returning then keeps the room_started events from being sent twice.
        int updated = roomRepository.markActiveIfInactive(room.getId(), now);
        if (updated == 0) return; // 다른 경로가 이미 활성화했다.
        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(now);
        // The same data map is shared by both events.
        Map<String, Object> data = new HashMap<>();
        data.put("roomId", room.getId().toString());
        if (room.getDmUserA() != null) {
            eventBus.publish(new LiveKitEventBus.Event("room_started", null, room.getDmUserA(), room.getId(), data));
        }
        if (room.getDmUserB() != null) {
            eventBus.publish(new LiveKitEventBus.Event("room_started", null, room.getDmUserB(), room.getId(), data));
        }
        loggingService.logInfo("[livekit] dm_room_reactivated room=" + room.getLivekitRoomName() + " roomId=" + room.getId());
    }

    /**
     * 차단 시 두 사용자 사이의 활성 DM 통화를 종료한다.
     * <p>DM 방은 정렬된 (a, b) 쌍으로 조회하며, 종료는 차단자 명의로 {@link #forceEndDmCall}에 맡긴다.
     */
    @Transactional
    public void endActiveDmCallOnBlock(UUID blocker, UUID blocked) {
        if (blocker == null || blocked == null || blocker.equals(blocked)) return;

        // The pair is ordered by UUID.compareTo, which compares the two halves as signed longs and
        // can disagree with string order. The lookup only matches rooms stored with the same
        // ordering. For example, if blocked sorts first, a is blocked and b is blocker.
        final UUID a = blocker.compareTo(blocked) <= 0 ? blocker : blocked;
        final UUID b = a.equals(blocker) ? blocked : blocker;

        // Only the oldest non-deleted room for the pair is considered, and only if it is active.
        roomRepository.findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(a, b)
            .filter(LiveKitRoom::isActive)
            .ifPresent(room -> {
                try {
                    forceEndDmCall(room.getId(), blocker);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            });
    }

    /**
     * DM 방의 활성 통화를 즉시 종료한다. 요청자는 DM 참여자여야 한다.
     *
     * @throws IllegalArgumentException 요청자가 DM 참여자가 아닐 경우
     */
    @Transactional
    public void forceEndDmCall(UUID roomId, UUID requesterId) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.DM || room.isDeleted()) return;
        // A null requester throws, while a missing, non-DM or deleted room returns silently.
        if (requesterId == null || (!requesterId.equals(room.getDmUserA()) && !requesterId.equals(room.getDmUserB()))) {
            throw new IllegalArgumentException("requester is not a DM participant");
        }
        // This returns false when the room was already inactive or another path won the
        // conditional update. In that case no teardown happens here.
        boolean toreDown = maybeEndDmCall(room, requesterId.toString());
        // 이미 비활성이라 teardown 이 없었어도 dm_call_ended 는 보낸다.
        if (!toreDown) {
            publishDmCallEnded(room, new Date(), requesterId.toString());
        }
    }

    /**
     * DM 이 아닌 방의 통화를 모더레이션 권한으로 강제 종료한다.
     *
     * <p>DB 플래그 갱신, per-call 세션 종료, LiveKit 참여자 제거와 deleteRoom, 라이프사이클 이벤트 발행을 묶어 실행한다.
     *
     * @throws IllegalArgumentException 요청자가 모더레이션 권한이 없을 경우
     */
    @Transactional
    public void forceEndRoomCall(UUID roomId, UUID requesterId, String reason) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        // DM rooms are ended through forceEndDmCall instead.
        if (room == null || room.isDeleted() || room.getType() == LiveKitRoomType.DM) return;
        if (!canModerateRoom(requesterId, room)) {
            throw new IllegalArgumentException("requester cannot end this room");
        }

        Date endedAt = new Date();
        // 다른 종료 경로와의 경쟁을 피하기 위해 conditional UPDATE.
        if (room.isActive()) {
            int updated = roomRepository.markInactiveIfActive(room.getId(), endedAt);
            if (updated > 0) {
                room.setActive(false);
                room.setEndedAt(endedAt);
            }
        } else if (room.getEndedAt() == null) {
            room.setEndedAt(endedAt);
        }

        // 1) 진행 중인 per-call 세션 종료.
        String effectiveReason = reason == null || reason.isBlank() ? "HOST_ENDED" : reason.trim();
        forceCloseCallSession(room, effectiveReason);

        // 2) 종료 시각이 없는 INVITE 는 지금 만료시킨다.
        if (room.getType() == LiveKitRoomType.INVITE && room.getInviteEndsAt() == null) {
            room.setInviteExpiresAt(endedAt);
        }

        // The room is marked inactive and saved whatever the conditional update returned.
        room.setActive(false);
        room.setUpdatedAt(endedAt);
        roomRepository.save(room);

        String roomName = room.getLivekitRoomName();
        // With a blank room name, the server-side cleanup is skipped, but the lifecycle events
        // below are still published.
        if (roomName != null && !roomName.isBlank()) {
            // 3a. 시스템 참여자를 제외한 live 참여자를 제거한다.
            try {
                for (LivekitModels.ParticipantInfo p : listLiveParticipants(roomName)) {
                    String identity = p.getIdentity();
                    if (identity == null || identity.isBlank()) continue;
                    if (isSystemParticipantIdentity(identity)) continue;
                    try {
                        Response<?> rmResp = getRoomClient().removeParticipant(roomName, identity).execute();
                        loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                            + " identity=" + identity + " http=" + rmResp.code());
                    } catch (IOException e) {
                        loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                            + " identity=" + identity + " IOException=" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                loggingService.logException(e);
            }
            // 3b. LiveKit 서버의 방을 best-effort 로 삭제한다.
            try {
                Response<?> resp = getRoomClient().deleteRoom(roomName).execute();
                loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                    + " http=" + resp.code()
                    + (resp.isSuccessful() ? " ok" : " body=" + (resp.errorBody() != null ? resp.errorBody().string() : "<null>")));
            } catch (IOException e) {
                loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                    + " IOException=" + e.getMessage());
                loggingService.logException(e);
            }
        }

        // 4. 방 타입별 라이프사이클 이벤트 발행.
        LiveKitRoomType roomType = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        // The DM case cannot be reached here because DM rooms return early. It is still needed to
        // keep the switch exhaustive.
        String eventType = switch (roomType) {
            case DM             -> "dm_call_ended";
            case GROUP, NETWORK_DM, NETWORK_CHANNEL, SELF -> "channel_vacated";
            case INVITE         -> "room_finished";
        };
        if (roomType != LiveKitRoomType.DM) {
            publishRoomLifecycle(room, eventType, false);
            if (!"room_finished".equals(eventType)) {
                publishRoomLifecycle(room, "room_finished", false);
            }
        }
    }

    /**
     * 활성 DM 방의 통화를 종료한다: 방을 비활성으로 표시하고, 남은 참여자를 제거하고, LiveKit 방을 삭제한 뒤
     * dm_call_ended 를 보낸다.
     *
     * @return 이 호출이 방을 비활성으로 전환했으면 true
     */
    private boolean maybeEndDmCall(LiveKitRoom room, String leftIdentity) {
        if (room.getType() != LiveKitRoomType.DM) return false;
        if (!room.isActive()) {
            loggingService.logInfo("[lk-dm] maybeEndDmCall SHORT-CIRCUIT !active room=" + room.getLivekitRoomName()
                + " roomId=" + room.getId() + " endedAt=" + room.getEndedAt()
                + " leftIdentity=" + leftIdentity);
            return false;
        }
        Date endedAt = new Date();
        // 0 행이면 다른 경로가 이미 종료했으므로 teardown 을 반복하지 않는다.
        int updated = roomRepository.markInactiveIfActive(room.getId(), endedAt);
        if (updated == 0) return false;
        // These setters only update the in-memory copy to match the row changed above. This method
        // does not save the room.
        room.setActive(false);
        room.setEndedAt(endedAt);
        room.setUpdatedAt(endedAt);

        // 1. 시스템 참여자를 제외한 남은 참여자를 제거한다. 목록 조회가 실패해도 삭제 단계는 진행한다.
        String roomName = room.getLivekitRoomName();
        try {
            List<LivekitModels.ParticipantInfo> live = listLiveParticipants(roomName);
            for (LivekitModels.ParticipantInfo p : live) {
                String identity = p.getIdentity();
                if (identity == null || identity.isBlank()) continue;
                if (isSystemParticipantIdentity(identity)) continue;
                try {
                    Response<?> rmResp = getRoomClient().removeParticipant(roomName, identity).execute();
                    loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                        + " identity=" + identity + " http=" + rmResp.code());
                } catch (IOException e) {
                    loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                        + " identity=" + identity + " IOException=" + e.getMessage());
                }
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }

        // 2. 서버 측 LiveKit 방 삭제.
        try {
            Response<?> resp = getRoomClient().deleteRoom(roomName).execute();
            loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                + " http=" + resp.code()
                + (resp.isSuccessful() ? " ok" : " body=" + (resp.errorBody() != null ? resp.errorBody().string() : "<null>")));
        } catch (IOException e) {
            loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                + " IOException=" + e.getMessage());
            loggingService.logException(e);
        }

        // 3. 양쪽 당사자에게 dm_call_ended 발행.
        publishDmCallEnded(room, endedAt, leftIdentity);
        return true;
    }

    private void publishDmCallEnded(LiveKitRoom room, Date endedAt, String leftIdentity) {
        // LinkedHashMap keeps the payload keys in insertion order. leftBy is null when the room
        // finished on its own.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", room.getId().toString());
        // endedAt must not be null.
        payload.put("endedAt", endedAt.toInstant().toString());
        payload.put("leftBy", leftIdentity);
        payload.put("livekitRoomName", room.getLivekitRoomName());
        if (room.getDmUserA() != null) {
            eventBus.publish(new LiveKitEventBus.Event("dm_call_ended", null, room.getDmUserA(), room.getId(), payload));
        }
        if (room.getDmUserB() != null) {
            eventBus.publish(new LiveKitEventBus.Event("dm_call_ended", null, room.getDmUserB(), room.getId(), payload));
        }
        loggingService.logInfo("[livekit] dm_call_ended room=" + room.getLivekitRoomName() + " leftBy=" + leftIdentity);
    }


    private LiveKitParticipantEvent recordParticipantEvent(LiveKitRoom room, String identity, String displayName, String metadata, String type, Date occurredAt) {
        // Non-UUID identities store a null userId, but the raw identity is still kept.
        UUID userId = parseUuidOrNull(identity);
        LiveKitParticipantEvent pe = LiveKitParticipantEvent.builder()
            .id(UUID.randomUUID())
            .roomId(room.getId())
            .userId(userId)
            .identity(identity)
            .displayName(displayName)
            .eventType(type)
            .metadata(metadata)
            .createdAt(occurredAt)
            .build();
        return participantEventRepository.save(pe);
    }

    private void publishParticipantFanout(LiveKitRoom room, String identity, String displayName, String metadata, String type, Date occurredAt, boolean reconciled) {
        Map<String, Object> data = new HashMap<>();
        data.put("roomId", room.getId().toString());
        data.put("identity", identity);
        // Name, metadata and joinedAt are sent only for joins. A leave carries just the room id
        // and identity.
        if ("JOINED".equals(type)) {
            data.put("name", displayName);
            data.put("metadata", metadata);
            data.put("joinedAt", occurredAt.toInstant().toString());
        }
        if (reconciled) {
            data.put("reconciled", true);
        }

        String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
        // The workspace-wide SSE event goes out for every room type. GROUP members additionally
        // get per-user events with a null workspace.
        liveKitSseFanoutService.publish(new LiveKitEventBus.Event(
                fanoutType,
                room.getWorkspaceId(),
                room.getId(),
                data
        ));

        // GROUP 방이면 멤버별 EventBus 로도 전달한다.
        if (room.getType() == LiveKitRoomType.GROUP) {
            for (UUID memberId : listGroupMemberUserIds(room.getId())) {
                if (memberId == null) continue;
                eventBus.publish(new LiveKitEventBus.Event(fanoutType, null, memberId, room.getId(), data));
            }
        }

        // 1:1 DM: 참여자 JOINED 시 상대방에게 dm_incoming 신호 발송.
        UUID userId = parseUuidOrNull(identity);
        // dm_incoming needs both DM users set and a UUID identity. If the joiner is dmUserA the
        // signal goes to dmUserB; any other joiner sends it to dmUserA.
        if ("JOINED".equals(type) && room.getType() == LiveKitRoomType.DM && userId != null && room.getDmUserA() != null && room.getDmUserB() != null) {
            UUID otherUser = userId.equals(room.getDmUserA()) ? room.getDmUserB() : room.getDmUserA();
            Map<String, Object> dmPayload = new HashMap<>();
            dmPayload.put("roomId", room.getId().toString());
            dmPayload.put("fromUserId", identity);
            dmPayload.put("livekitRoomName", room.getLivekitRoomName());
            loggingService.logInfo("[livekit] dm_incoming room=" + room.getLivekitRoomName()
                + " -> counterParty=" + otherUser + ", fromUserId=" + identity);
            liveKitSseFanoutService.publish(new LiveKitEventBus.Event("dm_incoming", otherUser, room.getId(), dmPayload));
        }
    }

    private UUID parseUuidOrNull(String value) {
        // Blank or malformed values map to null instead of throwing.
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void handleEgressEvent(LivekitWebhook.WebhookEvent event, String statusOverride) {
        if (!event.hasEgressInfo()) {
            return;
        }
        LivekitEgress.EgressInfo egressInfo = event.getEgressInfo();
        // Per-participant recording egresses are handled first. Room-level handling runs only when
        // that call returns false.
        if (handleParticipantRecordingEgress(egressInfo, statusOverride)) {
            return;
        }
        applyRoomEgressInfo(egressInfo, statusOverride);
    }

    private void applyRoomEgressInfo(LivekitEgress.EgressInfo egressInfo, String statusOverride) {
        String egressId = egressInfo.getEgressId();
        // When several recordings share an egress id, the earliest created one is updated.
        Optional<LiveKitRecording> existing =
                recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId);

        LiveKitRecording recording;
        Optional<LiveKitRoom> roomOpt = Optional.empty();
        if (existing.isPresent()) {
            recording = existing.get();
            roomOpt = roomRepository.findById(recording.getRoomId());
        } else {
            String roomName = egressInfo.getRoomName();
            roomOpt = roomRepository.findByLivekitRoomName(roomName);
            // An egress for an unknown room is dropped without creating a recording.
            if (roomOpt.isEmpty()) {
                loggingService.logInfo("[livekit-egress] drop event for unknown room egressId=" + egressId +
                        " roomName=" + roomName);
                return;
            }
            // STARTING is immediately replaced by the resolved status below.
            recording = LiveKitRecording.builder()
                    .id(UUID.randomUUID())
                    .roomId(roomOpt.get().getId())
                    .egressId(egressId)
                    .status("STARTING")
                    .createdAt(new Date())
                    .build();
        }

        recording.setStatus(resolveEgressRecordingStatus(egressInfo, statusOverride));
        if (isTerminalCompleteEgressStatus(recording.getStatus())) {
            // Each terminal webhook sets endedAt again, so a repeated completion moves it forward.
            recording.setEndedAt(new Date());
            LivekitEgress.FileInfo fileInfo = primaryEgressFile(egressInfo);
            if (fileInfo != null) {
                recording.setFileUrl(egressFileUrl(fileInfo));
                // A negative size is clamped to 0.
                recording.setFileSizeBytes(Math.max(0L, fileInfo.getSize()));
                // A zero or negative duration leaves durationSec unset. Otherwise it is truncated
                // to whole seconds, so 90_500_000_000 ns becomes 90.
                if (fileInfo.getDuration() > 0) {
                    // LiveKit FileInfo.duration is expressed in nanoseconds.
                    recording.setDurationSec(fileInfo.getDuration() / 1_000_000_000L);
                }
            }
        } else if (isTerminalFailedEgressStatus(recording.getStatus())) {
            recording.setEndedAt(new Date());
        }

        LiveKitRecording saved = saveAndConsolidateRecording(recording);
        // The decision uses the record returned by consolidation, not the local one.
        if (isTerminalCompleteEgressStatus(saved.getStatus())) {
            // The room may be null here if the recording's room no longer exists. The file may
            // also be null.
            materializeCompletedRecording(saved, roomOpt.orElse(null), primaryEgressFile(egressInfo));
        } else if (isTerminalFailedEgressStatus(saved.getStatus())) {
            loggingService.logInfo("[livekit-egress] recording finished without artifact egressId=" + saved.getEgressId() +
                    " roomId=" + saved.getRoomId() + " status=" + saved.getStatus());
        }
    }
}
