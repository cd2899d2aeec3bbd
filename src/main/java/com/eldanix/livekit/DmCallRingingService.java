package com.eldanix.livekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.log.LoggingService;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.ContactStatus;
import com.eldanix.model.DmCallRingingSession;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.privacy.PrivacyDoor;
import com.eldanix.privacy.UserPrivacyService;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.DmCallRingingSessionRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;
import com.eldanix.util.UserAvatarUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server-side "is this call ringing?" state for DM rooms, persisted through
 * {@link DmCallRingingSessionRepository}. The stored row is the source of truth;
 * {@code expires_at} is always computed on the server.
 *
 * <ul>
 *   <li>A DM ring is broadcast on the {@link LiveKitEventBus} to both the caller
 *       and the callee, and a mobile push is sent to the callee.</li>
 *   <li>If the callee does not accept within {@link #RING_TTL_MS}, the ring
 *       expires: both sides receive {@code dm_call_missed}, a missed-call push and a
 *       MISSED_CALL notification are emitted.</li>
 *   <li>Accept / decline / cancel explicitly close the ring: both sides receive
 *       a lifecycle event so they can tear their UI down.</li>
 *   <li>Decline, cancel and miss append a CALL_EVENT chat row, giving each peer a
 *       shared call history.</li>
 * </ul>
 *
 * <p>Closing uses a conditional update, so each ring's terminal side effects fire once.
 */
@Service
@Profile("!desktop")
public class DmCallRingingService {

    /** How long an unanswered ring stays live before it times out as MISSED. */
    public static final long RING_TTL_MS = 75_000L;

    /** Expiry sweep cadence in milliseconds. */
    public static final long JANITOR_INTERVAL_MS = 5_000L;
    private final LiveKitService liveKitService;

    /**
     * Optional privacy gate. When present, reachability is decided by it; when absent
     * the shared-workspace / accepted-contact checks are used.
     */
    @Autowired(required = false)
    UserPrivacyService privacyService;

    private final LiveKitEventBus eventBus;
    private final DmCallRingingSessionRepository ringingRepository;
    private final UserRepository userRepository;
    private final MobilePushService mobilePushService;
    private final LoggingService loggingService;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final ContactRepository contactRepository;

    /**
     * This mapper uses the default configuration and only serialises the CALL_EVENT payload.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * When this service is absent, missed-call notifications are skipped entirely.
     */
    @Autowired(required = false)
    private NotificationService notificationService;

    /**
     * This is optional. Without it, the notification is still stored and only the SSE nudge is
     * skipped.
     */
    @Autowired(required = false)
    private NotificationSseService notificationSseService;

    @Value("${livekit.dm-ringing.enabled:true}")
    private boolean enabled;

    public DmCallRingingService(LiveKitService liveKitService,
                                LiveKitEventBus eventBus,
                                DmCallRingingSessionRepository ringingRepository,
                                UserRepository userRepository,
                                MobilePushService mobilePushService,
                                LoggingService loggingService,
                                UserWorkspaceMembershipRepository membershipRepository,
                                ContactRepository contactRepository) {
        this.liveKitService = liveKitService;
        this.eventBus = eventBus;
        this.ringingRepository = ringingRepository;
        this.userRepository = userRepository;
        this.mobilePushService = mobilePushService;
        this.loggingService = loggingService;
        this.membershipRepository = membershipRepository;
        this.contactRepository = contactRepository;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@code true} when both users share at least one live workspace (or are the
     * same user). Used as a fallback in {@link #canReach(UUID, UUID, PrivacyDoor)}
     * when no {@link UserPrivacyService} is wired.
     */
    public boolean sharesWorkspace(UUID a, UUID b) {
        if (a == null || b == null) return false;
        // The same user counts as sharing a workspace without any query. The second lookup is
        // skipped when the first user has no live workspace.
        if (a.equals(b)) return true;
        List<UUID> wa = membershipRepository.findAliveWorkspaceIdsForUser(a);
        if (wa == null || wa.isEmpty()) return false;
        List<UUID> wb = membershipRepository.findAliveWorkspaceIdsForUser(b);
        if (wb == null || wb.isEmpty()) return false;
        return !Collections.disjoint(wa, wb);
    }

    /**
     * Call engagement gate: whether {@code caller} may ring {@code callee}. A thin
     * wrapper over {@link #canReach} on {@link PrivacyDoor#CALL}.
     */
    public boolean canCall(UUID caller, UUID callee) {
        return canReach(caller, callee, PrivacyDoor.CALL);
    }

    /** Reachability on the {@link PrivacyDoor#DM} door. */
    public boolean canReach(UUID actor, UUID target) {
        return canReach(actor, target, PrivacyDoor.DM);
    }

    /**
     * Unified engagement gate over a {@link PrivacyDoor}: returns true if the actor may
     * reach the target on the given door. A block in either direction always denies.
     * When a {@link UserPrivacyService} is wired it decides; otherwise a shared workspace
     * or an accepted contact (for calls: the target's contact entry for the actor) allows.
     */
    public boolean canReach(UUID actor, UUID target, PrivacyDoor door) {
        if (actor == null || target == null) return false;
        // A user may always reach themselves, and this is decided before any block check.
        if (actor.equals(target)) return true;
        // Blocks are checked before the privacy service, so a block in either direction overrides
        // whatever the service would decide.
        if (hasBlocked(target, actor) || hasBlocked(actor, target)) return false;
        if (privacyService != null) {
            return privacyService.canReach(actor, target, door);
        }
        if (sharesWorkspace(actor, target)) return true;
        // For calls, only the target's own ACCEPTED contact entry for the actor counts. The
        // actor's entry for the target does not.
        return door == PrivacyDoor.CALL
            ? contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                target, actor, ContactStatus.ACCEPTED)
            : contactRepository.existsAcceptedContactBetween(actor, target);
    }

    /** {@code true} iff {@code owner} has blocked {@code other} (live BLOCKED contact
     * row). One-directional; query both directions for symmetric enforcement. */
    public boolean hasBlocked(UUID owner, UUID other) {
        if (owner == null || other == null) return false;
        return contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
            owner, other, ContactStatus.BLOCKED);
    }

    /**
     * The DM rings this user is currently a party to, as caller or callee.
     *
     * <p>Each ring is enriched to the same shape as the live {@code dm_call_ringing}
     * event ({@link #publishRingingEvent}): caller name + avatar, the room's
     * {@code livekitRoomName}, the video flag and {@code expiresAt}, plus
     * {@code startedAt}, {@code role} and {@code direction}. Rows whose room is missing
     * or not a DM are skipped.
     */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public List<Map<String, Object>> activeForUser(UUID userId) {
        // A disabled service or a null user yields an immutable empty list.
        if (!enabled || userId == null) return List.of();
        // The cutoff is taken once, so every row is judged against the same instant.
        Date now = new Date();
        List<Map<String, Object>> out = new ArrayList<>();
        for (DmCallRingingSession row : ringingRepository.findActiveForUser(userId, now)) {
            RingingSession s = toSession(row);
            LiveKitRoom room = liveKitService.findRoomById(s.roomId).orElse(null);
            if (room == null || room.getType() != LiveKitRoomType.DM) continue;
            Map<String, Object> entry = baseRingingPayload(room, s);
            CallerInfo caller = callerInfo(s.callerId);
            if (caller != null) {
                entry.put("callerName", caller.name);
                entry.put("callerAvatar", caller.avatar);
            }
            // The care caller's localised name replaces the user-derived callerName, while the
            // avatar is kept.
            String systemCallerName = careCallerName(s);
            if (systemCallerName != null) {
                entry.put("callerName", systemCallerName);
            }
            entry.put("startedAt", s.startedAt);
            // Any user other than the callee is labelled as the caller.
            boolean isCallee = userId.equals(s.calleeId);
            entry.put("role", isCallee ? "callee" : "caller");
            entry.put("direction", isCallee ? "incoming" : "outgoing");
            out.add(entry);
        }
        return out;
    }

    /**
     * Start ringing in a DM room and push a ring to the callee. An active ring for the
     * same callee is refreshed rather than duplicated. Returns the active session.
     */
    @Transactional
    public RingingSession start(LiveKitRoom room, UUID callerId, UUID calleeId) {
        return start(room, callerId, calleeId, false, false);
    }

    /**
     * Start ringing, recording whether the call is a video call. Exposed as
     * {@code video} in the ring payload.
     */
    @Transactional
    public RingingSession start(LiveKitRoom room, UUID callerId, UUID calleeId, boolean video) {
        return start(room, callerId, calleeId, false, video);
    }

    /** Starts a ring for a system-origin care check-in. */
    @Transactional
    public RingingSession startCareCall(LiveKitRoom room, UUID callerId, UUID calleeId) {
        return start(room, callerId, calleeId, true, false);
    }

    private RingingSession start(
        LiveKitRoom room,
        UUID callerId,
        UUID calleeId,
        boolean careCall,
        boolean video
    ) {
        // When disabled, start throws IllegalStateException, whereas activeForUser returns an
        // empty list instead.
        if (!enabled) {
            throw new IllegalStateException("DM ringing is disabled");
        }
        if (room == null || room.getType() != LiveKitRoomType.DM) {
            throw new IllegalArgumentException("Ringing is only supported for DM rooms");
        }
        // Self-calls are rejected here, even though canReach lets a user reach themselves.
        if (callerId == null || calleeId == null || callerId.equals(calleeId)) {
            throw new IllegalArgumentException("caller and callee must be distinct");
        }

        // Server-side clock: expires_at is always computed here, never from a client.
        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);

        // Lock the room's active ring while deciding whether to reuse it.
        List<DmCallRingingSession> activeRows = ringingRepository
            .findActiveByRoomIdForUpdate(room.getId(), nowDate);
        DmCallRingingSession row = activeRows.isEmpty() ? null : activeRows.get(0);
        // A ring for a different callee is closed as REPLACED. The result of closeIfOpen is not
        // checked here, and the replaced ring gets no lifecycle event, call history row or push.
        if (row != null && !Objects.equals(row.getCalleeId(), calleeId)) {
            // Re-ring a different callee: close the stale session as REPLACED.
            ringingRepository.closeIfOpen(row.getId(), nowDate, "REPLACED");
            row = null;
        }

        // RING_TTL_MS is 75,000, so a ring started at now = 1,000,000 ms expires at 1,075,000 ms.
        // The miss is only raised when a sweep finds the row, so it can fire after that instant.
        Date expiresDate = new Date(now + RING_TTL_MS);
        if (row == null) {
            row = new DmCallRingingSession();
            row.setId(UUID.randomUUID());
            row.setRoomId(room.getId());
            row.setCallerId(callerId);
            row.setCalleeId(calleeId);
        }
        // A reused row keeps its id, room and first caller. Only timing, the video flag and the
        // open state are reset, so the callee sees the same ringingId again and the full TTL
        // starts over.
        row.setStartedAt(nowDate);
        row.setExpiresAt(expiresDate);
        row.setClosedAt(null);
        row.setCloseReason(null);
        row.setVideo(video);
        // Flushing makes a write failure throw here, before any event or push has been sent.
        DmCallRingingSession saved = ringingRepository.saveAndFlush(row);
        RingingSession session = toSession(saved);

        // A missing caller or a failed lookup gives null, and the ring still goes out without a
        // name or avatar.
        CallerInfo callerInfo = callerInfo(callerId);
        publishRingingEvent("dm_call_ringing", room, session, callerInfo);
        // Care calls use a separate push, and all other rings use the incoming-call push.
        if (careCall) {
            mobilePushService.pushCareCall(
                room,
                callerId,
                calleeId,
                callerInfo != null ? callerInfo.name : null,
                callerInfo != null ? callerInfo.avatar : null,
                session.id,
                new Date(session.expiresAt)
            );
        } else {
            mobilePushService.pushIncomingCall(
                room,
                callerId,
                calleeId,
                callerInfo != null ? callerInfo.name : null,
                callerInfo != null ? callerInfo.avatar : null,
                session.id,
                new Date(session.expiresAt)
            );
        }
        return session;
    }

    /**
     * Callee accepted the call. Closes the ring and notifies both peers so the
     * caller's dialing UI dismisses.
     */
    @Transactional
    public void accept(LiveKitRoom room, UUID calleeId) {
        accept(room, calleeId, null);
    }

    @Transactional
    public void accept(LiveKitRoom room, UUID calleeId, String answeringDeviceId) {
        RingingSession session = activeSessionForRoom(room);
        if (session == null) {
            // Already resolved (expired, declined or cancelled): nothing to record.
            return;
        }
        // Only the ringing callee may accept. A mismatched user is ignored and the ring stays
        // open.
        if (!Objects.equals(session.calleeId, calleeId)) return;
        if (!closeSession(session, CallEventStatus.ACCEPTED.name())) {
            // Another terminal event won the race; do not push a second outcome.
            return;
        }
        // Accept writes no CALL_EVENT row and sends no missed-call notification.
        publishLifecycleEvent("dm_call_accepted", room, session);
        // Stop the ring on the other devices; the answering device is passed along.
        mobilePushService.pushCallCancelled(
            room,
            session.callerId,
            session.calleeId,
            session.id,
            answeringDeviceId
        );
    }

    /**
     * Callee declined. Closes the ring and notifies both peers.
     */
    @Transactional
    public void decline(LiveKitRoom room, UUID calleeId) {
        decline(room, calleeId, null);
    }

    @Transactional
    public void decline(LiveKitRoom room, UUID calleeId, String decliningDeviceId) {
        RingingSession session = activeSessionForRoom(room);
        if (session == null) return;
        if (!Objects.equals(session.calleeId, calleeId)) return;
        if (!closeSession(session, CallEventStatus.DECLINED.name())) return;
        publishLifecycleEvent("dm_call_declined", room, session);
        // Decline sends no missed-call notification, unlike cancel.
        persistCallEvent(room, session, CallEventStatus.DECLINED);
        // A decline on one of the callee's devices must stop the ring on their other devices too.
        silenceRing(room, session, session.calleeId, decliningDeviceId);
    }

    /**
     * Caller cancelled before the callee responded. Closes the ring and notifies
     * both peers (callee dismisses the ring, caller returns to idle).
     */
    @Transactional
    public void cancel(LiveKitRoom room, UUID callerId) {
        cancel(room, callerId, null);
    }

    @Transactional
    public void cancel(LiveKitRoom room, UUID callerId, String cancellingDeviceId) {
        // Only an open ring is found, and closeSession succeeds for a single caller,
        // so a repeated or racing cancel records nothing further.
        RingingSession session = activeSessionForRoom(room);
        if (session == null) return;
        // Only the original caller may cancel. Any other user is ignored.
        if (!Objects.equals(session.callerId, callerId)) return;
        if (!closeSession(session, CallEventStatus.CANCELLED.name())) return;
        publishLifecycleEvent("dm_call_cancelled", room, session);
        persistCallEvent(room, session, CallEventStatus.CANCELLED);
        // Stop the ring on the callee's devices and the caller's other devices.
        silenceRing(room, session, session.callerId, cancellingDeviceId);
        // A cancelled ring is a missed call for the callee.
        notifyMissedCall(room, session);
    }

    /**
     * Sends call-cancelled pushes in both directions for a terminal cancel/decline;
     * the acting device id is passed along with the push towards the actor's side.
     */
    private void silenceRing(LiveKitRoom room, RingingSession session, UUID actorId, String actorDeviceId) {
        // The counterparty is the caller when the callee acted, and the callee otherwise.
        UUID counterparty = Objects.equals(actorId, session.calleeId) ? session.callerId : session.calleeId;
        mobilePushService.pushCallCancelled(room, actorId, counterparty, session.id);
        mobilePushService.pushCallCancelled(room, counterparty, actorId, session.id, actorDeviceId);
    }

    /**
     * Sweep rings whose {@code expires_at} has passed. Closing is a conditional update,
     * so a row closed concurrently elsewhere, or already closed by accept/decline/cancel,
     * fires its side effects only once. Returns the number of rings this call closed.
     */
    @Transactional
    public int sweepExpired() {
        // The cutoff is taken once for the whole sweep, so every row is judged against the same
        // instant.
        Date now = new Date();
        int swept = 0;
        for (DmCallRingingSession row : ringingRepository.findExpired(now)) {
            RingingSession session = toSession(row);
            // Rows already closed by accept, decline, cancel or a concurrent sweep are skipped
            // here with no side effects.
            if (!closeSession(session, CallEventStatus.MISSED.name())) continue;
            LiveKitRoom room = liveKitService.findRoomById(session.roomId).orElse(null);
            if (SystemCallers.isCareCaller(session.callerId)) {
                // Care calls only stop ringing: no MISSED call event and no
                // missed-call notification for a system caller.
                if (room != null) {
                    publishLifecycleEvent("dm_call_missed", room, session);
                    mobilePushService.pushCallCancelled(
                        room,
                        session.callerId,
                        session.calleeId,
                        session.id
                    );
                }
            } else if (room != null) {
                publishLifecycleEvent("dm_call_missed", room, session);
                persistCallEvent(room, session, CallEventStatus.MISSED);
                mobilePushService.pushMissedCall(
                    room,
                    session.callerId,
                    session.calleeId,
                    session.id
                );
                notifyMissedCall(room, session);
            }
            // A ring whose room no longer exists is still closed and counted, but no events or
            // pushes are sent for it.
            swept++;
        }
        return swept;
    }

    /**
     * Stores a MISSED_CALL notification for the callee and nudges the notification SSE.
     * Best-effort: failures are logged and never break the call teardown. Skipped when
     * no notification service is wired.
     */
    private void notifyMissedCall(LiveKitRoom room, RingingSession session) {
        if (notificationService == null) return;
        try {
            // The display name falls back to email when the name is blank. An unknown caller
            // yields "", in which case no actor parameter is added and params is sent as null.
            String callerName = userRepository.findById(session.callerId)
                .map(u -> u.getName() != null && !u.getName().isBlank() ? u.getName() : u.getEmail())
                .orElse("");
            String link = "/connect/" + room.getId();
            Map<String, String> params = new LinkedHashMap<>();
            if (callerName != null && !callerName.isBlank()) params.put("actor", callerName);
            notificationService.addNotification(new NotificationCreateRequest(
                session.calleeId,
                session.callerId,
                room.getWorkspaceId(),
                NotificationType.MISSED_CALL,
                "MISSED_CALL",
                "MISSED_CALL_DESC",
                link,
                room.getId(),
                callerName,
                false,
                params.isEmpty() ? null : params
            ));
            if (notificationSseService != null) {
                notificationSseService.sendNotificationCreated(session.calleeId, "MISSED_CALL", room.getId());
            }
        } catch (Exception e) {
            // Never let a notification failure abort the call teardown.
            loggingService.logInfo("MISSED_CALL notification failed: " + e.getMessage());
        }
    }

    private RingingSession activeSessionForRoom(LiveKitRoom room) {
        if (room == null) return null;
        List<DmCallRingingSession> rows = ringingRepository.findActiveByRoomIdForUpdate(room.getId(), new Date());
        return rows.isEmpty() ? null : toSession(rows.get(0));
    }

    /**
     * Closes a ring iff it is still open (conditional UPDATE). Returns {@code true} only for the
     * one caller that actually transitioned the row, so the close-cause side effects (call event,
     * notification, push) fire once even when accept / decline / cancel / sweeper race.
     */
    private boolean closeSession(RingingSession session, String reason) {
        // Any result other than exactly one updated row counts as lost, including zero for a ring
        // that was already closed.
        return ringingRepository.closeIfOpen(session.id, new Date(), reason) == 1;
    }

    private RingingSession toSession(DmCallRingingSession row) {
        // Both start and expiry must be non-null on the row. They are converted to epoch
        // milliseconds.
        return new RingingSession(row.getId(), row.getRoomId(), row.getCallerId(),
            row.getCalleeId(), row.isVideo(), row.getStartedAt().getTime(), row.getExpiresAt().getTime());
    }

    /**
     * Broadcasts the ring with the caller's profile so the callee can show
     * "Incoming call from <name>" without an extra lookup.
     */
    private void publishRingingEvent(
        String type,
        LiveKitRoom room,
        RingingSession session,
        CallerInfo callerInfo
    ) {
        Map<String, Object> base = baseRingingPayload(room, session);
        if (callerInfo != null) {
            base.put("callerName", callerInfo.name);
            base.put("callerAvatar", callerInfo.avatar);
        }
        String systemCallerName = careCallerName(session);
        if (systemCallerName != null) {
            // The care caller's localised name overrides the name derived from the user record.
            base.put("callerName", systemCallerName);
        }
        // calleeName/calleeAvatar let the caller render the peer on their dialing screen.
        CallerInfo calleeInfo = callerInfo(session.calleeId);
        if (calleeInfo != null) {
            base.put("calleeName", calleeInfo.name);
            base.put("calleeAvatar", calleeInfo.avatar);
        }
        // Both sides get the ring: callee shows incoming UI, caller may
        // choose to render "ringing" feedback.
        eventBus.publish(new LiveKitEventBus.Event(
            type, null, session.calleeId, room.getId(), base));
        eventBus.publish(new LiveKitEventBus.Event(
            type, null, session.callerId, room.getId(), base));
    }

    private void publishLifecycleEvent(String type, LiveKitRoom room, RingingSession session) {
        // The caller and the callee receive the same map instance.
        Map<String, Object> payload = baseRingingPayload(room, session);
        eventBus.publish(new LiveKitEventBus.Event(
            type, null, session.callerId, room.getId(), payload));
        eventBus.publish(new LiveKitEventBus.Event(
            type, null, session.calleeId, room.getId(), payload));
    }

    /**
     * The common payload of a DM ringing event, shared by the live
     * {@code dm_call_ringing} event ({@link #publishRingingEvent}), the lifecycle
     * events and {@link #activeForUser}. Care calls additionally carry
     * {@code kind="care_call"}, the caller system and the card id. Caller
     * name/avatar are added by the callers of this method.
     */
    private Map<String, Object> baseRingingPayload(LiveKitRoom room, RingingSession session) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("ringingId", session.id.toString());
        payload.put("roomId", room.getId().toString());
        payload.put("livekitRoomName", room.getLivekitRoomName());
        payload.put("callerId", session.callerId.toString());
        payload.put("calleeId", session.calleeId.toString());
        payload.put("video", session.video);
        // This is in epoch milliseconds, taken from the stored row.
        payload.put("expiresAt", session.expiresAt);
        if (SystemCallers.isCareCaller(session.callerId)) {
            payload.put("kind", "care_call");
            payload.put("callerSystem", SystemCallers.careSystem(session.callerId));
            payload.put("cardId", SystemCallers.careCardId(session.callerId));
        }
        return payload;
    }

    /** The care caller's display name in the callee's language, or null for a regular caller. */
    private String careCallerName(RingingSession session) {
        if (!SystemCallers.isCareCaller(session.callerId)) return null;
        // An unknown callee yields a null language, which is passed to careName unchanged.
        String lang = userRepository.findById(session.calleeId)
            .map(User::getLang)
            .orElse(null);
        return SystemCallers.careName(session.callerId, lang);
    }

    private CallerInfo callerInfo(UUID callerId) {
        // A null name becomes "User". Any lookup error becomes null, so ringing never fails
        // because of profile data.
        try {
            return userRepository.findById(callerId).map(u ->
                new CallerInfo(
                    u.getName() != null ? u.getName() : "User",
                    UserAvatarUrl.of(u)))
                .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Append a CALL_EVENT chat row for a terminal call outcome and push the
     * message to both peers. The message JSON carries the event fields so a
     * client that missed the live fanout can still rebuild call history from
     * the room log.
     */
    private void persistCallEvent(
        LiveKitRoom room,
        RingingSession session,
        CallEventStatus status
    ) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("status", status.name());
            payload.put("callerId", session.callerId.toString());
            payload.put("calleeId", session.calleeId.toString());
            payload.put("video", session.video);
            payload.put("sessionId", session.id.toString());
            // This is the time the row is written, not the time the ring started or closed.
            payload.put("timestamp", System.currentTimeMillis());
            String message = objectMapper.writeValueAsString(payload);

            String senderName = userRepository.findById(session.callerId)
                .map(u -> u.getName() != null ? u.getName() : "User")
                .orElse("User");
            // The chat row is always attributed to the caller, even when the callee declined.
            LiveKitChatMessage saved = liveKitService.saveMessage(
                room.getId(),
                session.callerId,
                senderName,
                message,
                "CALL_EVENT",
                null,
                null,
                null
            );

            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", saved.getId().toString());
            dto.put("roomId", room.getId().toString());
            dto.put("senderId", session.callerId.toString());
            dto.put("senderName", senderName);
            dto.put("callerId", session.callerId.toString());
            dto.put("video", session.video);
            dto.put("sessionId", session.id.toString());
            dto.put("message", message);
            dto.put("messageType", "CALL_EVENT");
            dto.put("createdAt", saved.getCreatedAt());
            dto.put("mentions", List.of());
            dto.put("reactions", List.of());
            dto.put("attachments", List.of());
            eventBus.publish(new LiveKitEventBus.Event(
                "chat_message", null, session.callerId, room.getId(), dto));
            eventBus.publish(new LiveKitEventBus.Event(
                "chat_message", null, session.calleeId, room.getId(), dto));
        } catch (JsonProcessingException e) {
            // Any failure is only logged. The ring stays closed and the caller's teardown
            // continues.
            loggingService.logException(e);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * These names are stored as the close reason and as the CALL_EVENT status, so renaming one
     * changes persisted values.
     */
    public enum CallEventStatus {
        ACCEPTED,
        DECLINED,
        CANCELLED,
        MISSED,
        ENDED
    }

    /**
     * Snapshot of one ring as stored in the repository.
     */
    public static final class RingingSession {
        public final UUID id;
        public final UUID roomId;
        public final UUID callerId;
        public final UUID calleeId;
        /** {@code true} when the caller placed a video call (vs audio). */
        public final boolean video;
        /**
         * These fields hold epoch milliseconds.
         */
        public volatile long startedAt;
        public volatile long expiresAt;

        public RingingSession(UUID id, UUID roomId, UUID callerId, UUID calleeId,
                              boolean video, long startedAt, long expiresAt) {
            this.id = id;
            this.roomId = roomId;
            this.callerId = callerId;
            this.calleeId = calleeId;
            this.video = video;
            this.startedAt = startedAt;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * When built by callerInfo, name is never null because of the "User" fallback. The avatar
     * comes from UserAvatarUrl.
     */
    private record CallerInfo(String name, String avatar) {}
}
