package com.eldanix.service;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.repository.LiveKitCallSessionRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Profile("!desktop")
public class LiveKitService {

    private final LiveKitRoomRepository roomRepository;
    private final LiveKitCallSessionRepository callSessionRepository;
    private final LoggingService loggingService;
    private final com.eldanix.repository.ChannelJoinRequestRepository joinRequestRepository;
    private final com.eldanix.metrics.ConnectMetrics connectMetrics;
    private final com.eldanix.livekit.LiveKitEventBus eventBus;
    private final com.eldanix.repository.UserRepository userRepository;
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * Create or reuse the join request for one session in this room and return it. A request that
     * is already PENDING or ACCEPTED is returned unchanged, with the old name, user and expiry. It
     * throws GROUP_INACTIVE before touching any row when the lobby is not live.
     */
    private com.eldanix.model.ChannelJoinRequest createJoinRequestInRoom(com.eldanix.model.LiveKitRoom room, java.util.UUID sessionId, String displayName, java.util.UUID requesterUserId) {
        if (!isLobbyLive(room)) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        // normalize name
        String trimmed = displayName == null ? "" : displayName.trim();
        // A null, empty or all-whitespace name becomes "Guest", so the stored name is never blank.
        if (trimmed.isEmpty()) trimmed = "Guest";
        if (trimmed.length() > 64) trimmed = trimmed.substring(0, 64);
        // one row per (room, sessionId): a live request is the answer, not a conflict
        com.eldanix.model.ChannelJoinRequest existing = joinRequestRepository
                .findByRequesterSessionIdAndRoomId(sessionId, room.getId()).orElse(null);
        // The live row is returned without refreshing its expiry or display name. A second call
        // with a new name still gets back the first name.
        if (existing != null && (existing.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING
                || existing.getStatus() == com.eldanix.model.JoinRequestStatus.ACCEPTED)) {
            return existing;
        }
        java.util.Date now = new java.util.Date();
        com.eldanix.model.ChannelJoinRequest req;
        // Reusing the same row keeps its id and the single (session, room) row. Every decision
        // field is reset so nothing from the earlier outcome carries into the new evaluation.
        if (existing != null) {
            // re-arm a settled request for a fresh evaluation
            req = existing;
            req.setRequesterUserId(requesterUserId);
            req.setDisplayName(trimmed);
            req.setStatus(com.eldanix.model.JoinRequestStatus.PENDING);
            req.setIssuedToken(null);
            req.setCallSessionId(null);
            req.setDecidedBy(null);
            req.setDecidedAt(null);
            req.setCreatedAt(now);
            // The new admit window is 300_000 ms, which is five minutes from now.
            req.setExpiresAt(new java.util.Date(now.getTime() + 300_000L));
        } else {
            req = com.eldanix.model.ChannelJoinRequest.builder()
                    .id(java.util.UUID.randomUUID())
                    .roomId(room.getId())
                    .requesterSessionId(sessionId)
                    .requesterUserId(requesterUserId)
                    .displayName(trimmed)
                    .status(com.eldanix.model.JoinRequestStatus.PENDING)
                    .createdAt(now)
                    .expiresAt(new java.util.Date(now.getTime() + 300_000L))
                    .build();
        }
        // A signed-in requester skips the lobby when allowed: INVITE rooms ask
        // canSkipInviteLobby, other rooms ask canAccessRoom.
        boolean authorizedMember = requesterUserId != null && (
                room.getType() == com.eldanix.model.LiveKitRoomType.INVITE
                        ? canSkipInviteLobby(requesterUserId, room)
                        : canAccessRoom(requesterUserId, room));
        // When no approval is required, or the requester is an authorized member, the request is
        // ACCEPTED before its first save. That path fires no join_requested event and counts only
        // as auto-accepted.
        if (!room.isRequireApproval() || authorizedMember) {
            // short-circuit: issue token now, mark ACCEPTED
            String token = mintGuestToken(room, req);
            req.setStatus(com.eldanix.model.JoinRequestStatus.ACCEPTED);
            req.setIssuedToken(token);
            // The token is bound to the call that is live right now. The status read expires it
            // once the room's active session differs.
            req.setCallSessionId(room.getActiveCallSessionId());
            req.setDecidedAt(now);
        }
        // The unique (session, room) row can be inserted by a parallel call between the lookup
        // above and this save.
        try {
            req = joinRequestRepository.save(req);
        } catch (org.springframework.dao.DataIntegrityViolationException duplicate) {
            // a concurrent request for the same session won the race — return the live request
            com.eldanix.model.ChannelJoinRequest concurrent = joinRequestRepository
                    .findByRequesterSessionIdAndRoomId(sessionId, room.getId()).orElse(null);
            // Only a live winner is handed back. If the winning row is already settled, the
            // original violation propagates.
            if (concurrent != null && (concurrent.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING
                    || concurrent.getStatus() == com.eldanix.model.JoinRequestStatus.ACCEPTED)) {
                return concurrent;
            }
            throw duplicate;
        }
        // The metric and the lobby event come only after a successful save, so a lost race emits
        // neither.
        if (req.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING) {
            connectMetrics.joinRequestRequestedCounter.increment();
            publishLobbyEvent("join_requested", room, req);
        } else {
            connectMetrics.joinRequestAutoAcceptedCounter.increment();
        }
        return req;
    }

    /**
     * Read a guest call link's join-request status. The request must belong to the room
     * this slug resolves to and to the given session; see {@link #readJoinRequestStatusInRoom}.
     */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest readJoinRequestStatus(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return readJoinRequestStatusInRoom(resolveGuestCallLink(slug), requestId, sessionId);
    }

    /** Invite twin of {@link #readJoinRequestStatus} — see {@link #readJoinRequestStatusInRoom}. */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest readInviteJoinRequestStatus(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return readJoinRequestStatusInRoom(resolveInvite(slug), requestId, sessionId);
    }

    /**
     * The guest left before a decision — settle the pending join request as CANCELLED.
     * Slug-scoped like the other guest call-link calls; an already-settled request is
     * returned unchanged.
     */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest cancelJoinRequest(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return cancelJoinRequestInRoom(resolveGuestCallLink(slug), requestId, sessionId);
    }

    /** Invite twin of {@link #cancelJoinRequest}. */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest cancelInviteJoinRequest(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return cancelJoinRequestInRoom(resolveInvite(slug), requestId, sessionId);
    }

    private com.eldanix.model.ChannelJoinRequest cancelJoinRequestInRoom(com.eldanix.model.LiveKitRoom room,
                                                                        java.util.UUID requestId,
                                                                        java.util.UUID sessionId) {
        com.eldanix.model.ChannelJoinRequest request = joinRequestRepository.findById(requestId)
                .orElseThrow(() -> new RuntimeException("REQUEST_NOT_FOUND"));
        // Same room and session pairing as the read path
        if (!java.util.Objects.equals(request.getRoomId(), room.getId()) ||
            !java.util.Objects.equals(request.getRequesterSessionId(), sessionId)) {
            throw new RuntimeException("REQUEST_NOT_FOUND");
        }
        // Only PENDING moves to CANCELLED. ACCEPTED, REJECTED, EXPIRED and CANCELLED rows come
        // back untouched, with no event.
        if (request.getStatus() != com.eldanix.model.JoinRequestStatus.PENDING) {
            return request; // already settled — idempotent
        }
        java.util.Date now = new java.util.Date();
        request.setStatus(com.eldanix.model.JoinRequestStatus.CANCELLED);
        request.setDecidedAt(now);
        request = joinRequestRepository.save(request);
        // a terminal outcome like any other: record the wait and notify the lobby
        recordWait(request, now);
        publishLobbyEvent("join_request_cancelled", room, request);
        return request;
    }

    private com.eldanix.model.ChannelJoinRequest readJoinRequestStatusInRoom(com.eldanix.model.LiveKitRoom room,
                                                                            java.util.UUID requestId,
                                                                            java.util.UUID sessionId) {
        com.eldanix.model.ChannelJoinRequest req = joinRequestRepository.findById(requestId)
                .orElseThrow(() -> new RuntimeException("REQUEST_NOT_FOUND"));
        // The request must belong to this room and to the asking session; otherwise a
        // link to one room could read another room's request and its token.
        if (!java.util.Objects.equals(req.getRoomId(), room.getId()) ||
            !java.util.Objects.equals(req.getRequesterSessionId(), sessionId)) {
            // A missing id and a mismatched room or session raise the same error. The caller
            // cannot tell whether the id exists.
            throw new RuntimeException("REQUEST_NOT_FOUND");
        }
        if (req.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING) {
            // This runs before the ACCEPTED check. A request that is still PENDING is never turned
            // EXPIRED here, even if its window has passed; the sweep settles it.
            req = extendWhileGuestWaits(req, new java.util.Date());
        }
        // An accepted token counts only for the call it was issued for. If the call ended (null
        // active session) or a new call started, the request becomes EXPIRED and loses its token.
        if (req.getStatus() == com.eldanix.model.JoinRequestStatus.ACCEPTED &&
            !java.util.Objects.equals(req.getCallSessionId(), room.getActiveCallSessionId())) {
            req.setStatus(com.eldanix.model.JoinRequestStatus.EXPIRED);
            req.setIssuedToken(null);
            req = joinRequestRepository.save(req);
        }
        return req;
    }

    /**
     * A waiting guest's status read keeps a live PENDING request alive: once less than
     * four minutes remain, its expiry moves to five minutes from now, capped at one hour
     * after creation.
     */
    com.eldanix.model.ChannelJoinRequest extendWhileGuestWaits(com.eldanix.model.ChannelJoinRequest req,
                                                              java.util.Date now) {
        java.util.Date expires = req.getExpiresAt();
        // A request with no expiry, or one that has already lapsed, is left as it is. Renewal
        // never revives an expired window.
        if (expires == null || !expires.after(now)) {
            return req;
        }
        // Renewal starts only when 4 minutes (240_000 ms) or less remain. Frequent polling
        // therefore does not rewrite the row on every read.
        if (expires.getTime() - now.getTime() > 240_000L) {
            return req;
        }
        // Without createdAt, the cap equals the renewal target, so the one-hour ceiling does not
        // apply.
        long cap = req.getCreatedAt() == null
                ? now.getTime() + 300_000L
                : req.getCreatedAt().getTime() + 3_600_000L;
        // Example: created at 0, expires at 5:00, read at 1:30. 3:30 remain, so next = min(6:30,
        // 60:00) = 6:30. Near the end: expiry 59:00, read at 58:00, next = min(63:00, 60:00) =
        // 60:00.
        long next = Math.min(now.getTime() + 300_000L, cap);
        // Once the expiry sits at the cap (createdAt + 1 h), next equals it, so the request lapses
        // at that ceiling no matter how often the guest polls.
        if (next <= expires.getTime()) return req; // hit the hard ceiling — no further renewal
        req.setExpiresAt(new java.util.Date(next));
        return joinRequestRepository.save(req);
    }

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public java.util.List<com.eldanix.model.ChannelJoinRequest> listPendingJoinRequests(java.util.UUID roomId) {
        requireLobbyRoom(roomId);
        return joinRequestRepository.findByRoomIdAndStatusOrderByCreatedAtAsc(
                roomId, com.eldanix.model.JoinRequestStatus.PENDING);
    }

    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest acceptJoinRequest(java.util.UUID roomId, java.util.UUID requestId, java.util.UUID adminUserId) {
        com.eldanix.model.LiveKitRoom room = requireLobbyRoom(roomId);
        // The admin path checks only the room, not the requester session. A settled request raises
        // REQUEST_ALREADY_DECIDED.
        com.eldanix.model.ChannelJoinRequest req = loadPendingRequest(roomId, requestId);
        // never issue a token for a room whose lobby is not live
        if (!isLobbyLive(room)) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        String token = mintGuestToken(room, req);
        java.util.Date now = new java.util.Date();
        req.setStatus(com.eldanix.model.JoinRequestStatus.ACCEPTED);
        req.setIssuedToken(token);
        req.setCallSessionId(room.getActiveCallSessionId());
        req.setDecidedAt(now);
        req.setDecidedBy(adminUserId);
        req = joinRequestRepository.save(req);
        connectMetrics.joinRequestAcceptedCounter.increment();
        recordWait(req, now);
        publishLobbyEvent("join_request_accepted", room, req);
        return req;
    }

    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest rejectJoinRequest(java.util.UUID roomId, java.util.UUID requestId, java.util.UUID adminUserId) {
        com.eldanix.model.LiveKitRoom room = requireLobbyRoom(roomId);
        com.eldanix.model.ChannelJoinRequest req = loadPendingRequest(roomId, requestId);
        java.util.Date now = new java.util.Date();
        req.setStatus(com.eldanix.model.JoinRequestStatus.REJECTED);
        req.setDecidedAt(now);
        req.setDecidedBy(adminUserId);
        req = joinRequestRepository.save(req);
        connectMetrics.joinRequestRejectedCounter.increment();
        recordWait(req, now);
        publishLobbyEvent("join_request_rejected", room, req);
        return req;
    }

    /**
     * Accept every PENDING request in a room's lobby at once, with the same side effects
     * as a single accept (metric, wait record, lobby event). Refuses up front when the
     * lobby is not live.
     */
    @org.springframework.transaction.annotation.Transactional
    public java.util.List<com.eldanix.model.ChannelJoinRequest> acceptAllJoinRequests(java.util.UUID roomId, java.util.UUID adminUserId) {
        com.eldanix.model.LiveKitRoom room = requireLobbyRoom(roomId);
        // The liveness check comes before the list is read, so no token is minted for an inactive
        // lobby. An empty lobby returns an empty list.
        if (!isLobbyLive(room)) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        java.util.List<com.eldanix.model.ChannelJoinRequest> pending = joinRequestRepository
                .findByRoomIdAndStatusOrderByCreatedAtAsc(roomId, com.eldanix.model.JoinRequestStatus.PENDING);
        java.util.Date now = new java.util.Date();
        java.util.List<com.eldanix.model.ChannelJoinRequest> accepted = new java.util.ArrayList<>(pending.size());
        for (com.eldanix.model.ChannelJoinRequest req : pending) {
            // Every request in the batch shares one decidedAt and the same active call session.
            String token = mintGuestToken(room, req);
            req.setStatus(com.eldanix.model.JoinRequestStatus.ACCEPTED);
            req.setIssuedToken(token);
            req.setCallSessionId(room.getActiveCallSessionId());
            req.setDecidedAt(now);
            req.setDecidedBy(adminUserId);
            com.eldanix.model.ChannelJoinRequest saved = joinRequestRepository.save(req);
            accepted.add(saved);
            connectMetrics.joinRequestAcceptedCounter.increment();
            recordWait(saved, now);
            publishLobbyEvent("join_request_accepted", room, saved);
        }
        return accepted;
    }

    /** Sweep PENDING requests whose admit window lapsed → EXPIRED. */
    @org.springframework.transaction.annotation.Transactional
    public int sweepExpiredJoinRequests() {
        java.util.Date now = new java.util.Date();
        // Read the cohort first to learn which rooms' lobbies must be told.
        java.util.List<com.eldanix.model.ChannelJoinRequest> expiring =
                joinRequestRepository.findExpiringPending(now);
        if (expiring.isEmpty()) return 0;
        // Settle in ONE statement.
        int updated = joinRequestRepository.markExpired(now);
        for (com.eldanix.model.ChannelJoinRequest req : expiring) {
            // Only the in-memory copies are updated, so the published events carry the EXPIRED
            // state. markExpired has already written the rows.
            req.setStatus(com.eldanix.model.JoinRequestStatus.EXPIRED);
            req.setDecidedAt(now);
            connectMetrics.joinRequestExpiredCounter.increment();
            // If the room no longer exists, no event is sent, but the request is still counted as
            // expired.
            com.eldanix.model.LiveKitRoom room = roomRepository.findById(req.getRoomId()).orElse(null);
            if (room != null) {
                publishLobbyEvent("join_request_expired", room, req);
            }
        }
        return updated;
    }

    /**
     * Record how long a request waited from creation to its decision. Negative spans
     * are skipped.
     */
    private void recordWait(com.eldanix.model.ChannelJoinRequest req, java.util.Date decidedAt) {
        if (decidedAt == null || req.getCreatedAt() == null) return;
        // Example: created at t and decided 90 s later gives 90_000 ms.
        long waitMs = decidedAt.getTime() - req.getCreatedAt().getTime();
        if (waitMs < 0) return;
        connectMetrics.joinRequestWaitTimer.record(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Delete settled join requests older than one hour. */
    @org.springframework.transaction.annotation.Transactional
    public int pruneSettledJoinRequests() {
        // 3_600_000 ms is one hour before now.
        java.util.Date cutoff = new java.util.Date(System.currentTimeMillis() - 3_600_000L);
        return joinRequestRepository.deleteSettledBefore(cutoff);
    }

    /**
     * Open a call session for a GROUP room, or reuse the one already live. Returns the
     * session id, or null for other room types.
     */
    @org.springframework.transaction.annotation.Transactional
    public java.util.UUID openOrReuseCallSession(com.eldanix.model.LiveKitRoom room, java.util.UUID joinerUserId) {
        if (room == null || room.getType() != com.eldanix.model.LiveKitRoomType.GROUP) {
            return null;
        }
        // Channel readers never open or touch a call: they only see a live session.
        if (isChannelReader(room.getId(), joinerUserId)) {
            java.util.UUID active = room.getActiveCallSessionId();
            return active != null && callSessionRepository.findById(active)
                    .filter(x -> x.getEndedAt() == null).isPresent() ? active : null;
        }
        java.util.UUID activeId = room.getActiveCallSessionId();
        if (activeId != null) {
            java.util.Optional<com.eldanix.model.LiveKitCallSession> existing = callSessionRepository.findById(activeId);
            if (existing.isPresent() && existing.get().getEndedAt() == null) {
                com.eldanix.model.LiveKitCallSession s = existing.get();
                // a returning user cancels the leave grace
                if (s.getLastLeftAt() != null && joinerUserId != null) {
                    s.setLastLeftAt(null);
                    callSessionRepository.save(s);
                }
                return s.getId();
            }
        }
        // no live session: open a fresh one
        java.util.Date now = new java.util.Date();
        LiveKitCallSession fresh = LiveKitCallSession.builder()
                .id(java.util.UUID.randomUUID())
                .roomId(room.getId())
                .startedAt(now)
                .startedByUserId(joinerUserId)
                .build();
        com.eldanix.model.LiveKitCallSession saved = callSessionRepository.save(fresh);
        // Keeps the built entity when save returns null, so the id below is always the generated
        // one.
        if (saved != null) {
            fresh = saved;
        }
        room.setActiveCallSessionId(fresh.getId());
        room.setActive(true);
        // Each call gets its own guest call link.
        if (room.isGuestAccessEnabled()) {
            // A fresh slug replaces any earlier one, so every call has its own guest link.
            room.setGuestCallSlug(generateUniquePublicSlug());
        }
        room.setUpdatedAt(now);
        roomRepository.save(room);
        // This runs after the room is saved. It never throws, so a failed chat event cannot stop
        // the call from opening.
        postGroupCallStartedEvent(room, fresh, joinerUserId);
        return fresh.getId();
    }

    /**
     * Save a CALL_STARTED call event in the room's chat and push it to every group member.
     * Failures are logged, never thrown.
     */
    private void postGroupCallStartedEvent(com.eldanix.model.LiveKitRoom room,
                                                  com.eldanix.model.LiveKitCallSession session,
                                                  java.util.UUID joinerUserId) {
        try {
            // Sender name: the joiner's name ("User" when missing), or "Layers" with no joiner.
            String senderName = joinerUserId != null
                ? userRepository.findById(joinerUserId)
                    .map(u -> u.getName() != null ? u.getName() : "User")
                    .orElse("User")
                : "Layers";
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("status", "CALL_STARTED");
            body.put("callerId", joinerUserId != null ? joinerUserId.toString() : null);
            body.put("video", "VIDEO".equalsIgnoreCase(room.getChannelType()));
            body.put("sessionId", session.getId().toString());
            String json = objectMapper.writeValueAsString(body);

            com.eldanix.model.LiveKitChatMessage savedMsg = saveMessage(
                room.getId(), joinerUserId, senderName, json, "CALL_EVENT", null, null, null
            );

            java.util.Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", savedMsg.getId().toString());
            dto.put("roomId", room.getId().toString());
            dto.put("callSessionId", null);
            dto.put("eventId", savedMsg.getId().toString());
            dto.put("callId", session.getId().toString());
            dto.put("sessionId", session.getId().toString());
            dto.put("callerId", joinerUserId != null ? joinerUserId.toString() : null);
            dto.put("video", "VIDEO".equalsIgnoreCase(room.getChannelType()));
            dto.put("senderId", joinerUserId != null ? joinerUserId.toString() : null);
            dto.put("senderName", senderName);
            dto.put("message", json);
            dto.put("messageType", "CALL_EVENT");
            dto.put("createdAt", savedMsg.getCreatedAt());
            dto.put("mentions", java.util.List.of());
            dto.put("reactions", java.util.List.of());
            dto.put("attachments", java.util.List.of());

            // One event goes to each member. Null ids are skipped.
            for (java.util.UUID memberId : listGroupMemberUserIds(room.getId())) {
                if (memberId == null) {
                    continue;
                }
                eventBus.publish(new com.eldanix.livekit.LiveKitEventBus.Event(
                    "chat_message", null, memberId, room.getId(), dto
                ));
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    public void postGroupMemberAddedEvent(com.eldanix.model.LiveKitRoom room, java.util.UUID addedUserId, java.util.UUID actorUserId) {
        try {
            if (room == null || addedUserId == null) {
                return;
            }
            // "User" when the user is missing or has no name
            String userName = userRepository.findById(addedUserId)
                .map(com.eldanix.model.User::getName)
                .filter(name -> !name.isBlank())
                .map(String::trim)
                .orElse("User");

            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("status", "MEMBER_ADDED");
            body.put("userId", addedUserId.toString());
            body.put("userName", userName);
            if (actorUserId != null) {
                body.put("actorId", actorUserId.toString());
            }
            String json = objectMapper.writeValueAsString(body);

            // The added user, not the actor, is stored as the sender.
            com.eldanix.model.LiveKitChatMessage saved = saveMessage(
                room.getId(), addedUserId, userName, json, "SYSTEM", null, null, null
            );

            java.util.Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", saved.getId().toString());
            dto.put("roomId", room.getId().toString());
            dto.put("senderId", addedUserId.toString());
            dto.put("senderName", userName);
            dto.put("message", json);
            dto.put("messageType", "SYSTEM");
            dto.put("createdAt", saved.getCreatedAt());
            dto.put("mentions", java.util.List.of());
            dto.put("reactions", java.util.List.of());
            dto.put("attachments", java.util.List.of());

            for (java.util.UUID memberId : listGroupMemberUserIds(room.getId())) {
                if (memberId == null) {
                    continue;
                }
                eventBus.publish(new com.eldanix.livekit.LiveKitEventBus.Event(
                    "chat_message", null, memberId, room.getId(), dto
                ));
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Record a participant leaving a GROUP room's call. While a signed-in participant
     * remains, any leave grace is cleared; otherwise the session's lastLeftAt is stamped
     * once, starting the grace that closeExpiredCallSessions acts on.
     */
    @org.springframework.transaction.annotation.Transactional
    public void onCallParticipantLeft(com.eldanix.model.LiveKitRoom room, int remainingParticipants) {
        if (room == null) return;
        if (room.getType() != com.eldanix.model.LiveKitRoomType.GROUP) return;
        java.util.UUID activeId = room.getActiveCallSessionId();
        if (activeId == null) return;

        // A remaining count above zero is not enough. At least one signed-in participant must be
        // present to cancel the grace.
        if (remainingParticipants > 0 && hasAuthedParticipant(room.getLivekitRoomName())) {
            // Guests alone never keep the call open.
            clearCallSessionGrace(activeId);
            return;
        }
        // Start the grace; a repeated leave must not move it forward.
        java.util.Date now = new java.util.Date();
        callSessionRepository.findById(activeId).ifPresent(s -> {
            // Already ended: leave the closed row untouched.
            if (s.getEndedAt() != null) return;
            // The first timestamp is kept, so the one-minute grace runs from the first leave that
            // emptied the call.
            if (s.getLastLeftAt() != null) return;
            s.setLastLeftAt(now);
            callSessionRepository.save(s);
        });
    }

    private void clearCallSessionGrace(java.util.UUID sessionId) {
        callSessionRepository.findById(sessionId).ifPresent(s -> {
            // Ended rows keep their lastLeftAt as history.
            if (s.getEndedAt() == null && s.getLastLeftAt() != null) {
                s.setLastLeftAt(null);
                callSessionRepository.save(s);
            }
        });
    }

    /**
     * Close every call session whose leave grace (one minute) has expired: stamp endedAt
     * with GRACE_EXPIRED, clear the room's active session and guest call link, expire
     * accepted join requests and announce the vacated channel.
     *
     * Returns the count of sessions found this sweep.
     */
    @org.springframework.transaction.annotation.Transactional
    public int closeExpiredCallSessions() {
        // 60_000 ms is the one-minute leave grace.
        java.util.Date cutoff = new java.util.Date(System.currentTimeMillis() - 60_000L);
        java.util.List<com.eldanix.model.LiveKitCallSession> expired = callSessionRepository.findGraceExpired(cutoff);
        if (expired.isEmpty()) return 0;
        java.util.Date now = new java.util.Date();
        for (com.eldanix.model.LiveKitCallSession s : expired) {
            // An already-ended session is skipped, but it is still included in the returned count.
            if (s.getEndedAt() != null) continue; // already ended
            s.setEndedAt(now);
            s.setEndedReason("GRACE_EXPIRED");
            callSessionRepository.save(s);
            // Clear active slot on the room (if still pointing at this session)
            roomRepository.findById(s.getRoomId()).ifPresent(r -> {
                // The room may already point at a newer session. In that case its active slot,
                // link and requests stay as they are.
                if (java.util.Objects.equals(r.getActiveCallSessionId(), s.getId())) {
                    // This is read before the slug is cleared below.
                    boolean hadGuestLink = r.getGuestCallSlug() != null;
                    r.setActiveCallSessionId(null);
                    r.setGuestCallSlug(null);
                    r.setLastCallEndedAt(now);
                    r.setUpdatedAt(now);
                    roomRepository.save(r);
                    joinRequestRepository.expireAcceptedForRoom(r.getId(), now);
                    publishRoomLifecycle(r, "channel_vacated", true);
                    // A room that had a guest call link is also deleted on the LiveKit server.
                    if (hadGuestLink && r.getLivekitRoomName() != null) {
                        // A failed server delete is only logged. The ended session and the cleared
                        // room stay saved.
                        try { getRoomClient().deleteRoom(r.getLivekitRoomName()).execute(); }
                        catch (Exception deleteEx) { loggingService.logException(deleteEx); }
                    }
                }
            });
        }
        return expired.size();
    }

    /**
     * End the room's active call session with the given reason (ROOM_FINISHED when null),
     * clear the room's active session and guest call link, and expire accepted join
     * requests. Does not touch the LiveKit room itself.
     */
    @org.springframework.transaction.annotation.Transactional
    public void forceCloseCallSession(com.eldanix.model.LiveKitRoom room, String reason) {
        if (room == null) return;
        java.util.UUID activeId = room.getActiveCallSessionId();
        // With no active session there are no call or requests to settle. Only a leftover slug is
        // cleared.
        if (activeId == null) {
            // Defensive: still purge a stale guest call link.
            if (room.getGuestCallSlug() != null) {
                room.setGuestCallSlug(null);
                room.setUpdatedAt(new java.util.Date());
                roomRepository.save(room);
            }
            return;
        }
        java.util.Date now = new java.util.Date();
        // If the session row is missing or already ended, the room is still cleared below.
        callSessionRepository.findById(activeId).ifPresent(s -> {
            if (s.getEndedAt() != null) return;
            s.setEndedAt(now);
            s.setEndedReason(reason != null ? reason : "ROOM_FINISHED");
            callSessionRepository.save(s);
        });
        room.setActiveCallSessionId(null);
        // The call is over - invalidate the guest call link.
        room.setGuestCallSlug(null);
        room.setLastCallEndedAt(now);
        room.setUpdatedAt(now);
        roomRepository.save(room);
        // Accepted tokens for the ended call are settled here, in the same transaction as the room
        // update.
        joinRequestRepository.expireAcceptedForRoom(room.getId(), now);
    }

    // --- Internals ---

    private com.eldanix.model.ChannelJoinRequest loadPendingRequest(java.util.UUID roomId, java.util.UUID requestId) {
        com.eldanix.model.ChannelJoinRequest req = joinRequestRepository.findById(requestId)
                .orElseThrow(() -> new RuntimeException("REQUEST_NOT_FOUND"));
        // The same error is raised for a missing id and for a request from another room.
        if (!java.util.Objects.equals(req.getRoomId(), roomId)) {
            throw new RuntimeException("REQUEST_NOT_FOUND");
        }
        if (req.getStatus() != com.eldanix.model.JoinRequestStatus.PENDING) {
            throw new RuntimeException("REQUEST_ALREADY_DECIDED");
        }
        return req;
    }

}
