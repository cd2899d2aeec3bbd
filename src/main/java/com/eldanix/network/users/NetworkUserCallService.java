package com.eldanix.network.users;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * DM-Network calls — инициация, доставка, приём, принятие, отбой, отмена,
 * перечисление и дозвон лёгкого внешнего звонка человек↔человек.
 *
 * <p>Локальный звонящий пользователь приводится к внешнему {@code user:<uuid>}.</p>
 */
@Service
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkUserCallService {
    private static final Logger log = LoggerFactory.getLogger(NetworkUserCallService.class);

    private static final String NEUTRAL_FORBIDDEN = "звонки доступны только подтверждённым организациям";
    /**
     * Tolerance for a remote clock running ahead of ours on issuedAt.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    /**
     * Oldest acceptable control, measured from its issuedAt.
     */
    private static final Duration CONTROL_MAX_AGE = Duration.ofMinutes(10);
    /**
     * Upper bound, in characters, on the stored sender card JSON.
     */
    private static final int MAX_CARD_JSON = 8_192;
    /**
     * Statuses from which a call can still be answered, declined, cancelled or marked missed.
     */
    private static final List<String> OPEN_INBOUND = List.of(
            NetworkUserCall.Status.RINGING.name(),
            NetworkUserCall.Status.NEW.name(),
            NetworkUserCall.Status.DELIVERED.name());

    private final NetworkUserCallRepository calls;
    private final NetworkUserContactService contacts;
    private final NetworkUserContactRepository userContacts;
    private final NetworkUserGate gate;
    private final NetworkUserCallSigner signer;
    private final NetworkUserCallSender sender;
    private final NodeIdentityService identity;
    private final NodeEndpointResolver endpoints;
    private final UserRepository users;
    private final ObjectMapper json;
    private final MobilePushService push;
    private final LiveKitEventBus eventBus;
    private final Optional<LiveKitService> livekit;
    private final WorkspaceRepository workspaces;
    private final UserWorkspaceMembershipRepository memberships;

    /** Optional: persists a MISSED_CALL notice into the callee's notification inbox
     *  when an inbound network call times out. */
    @Autowired(required = false)
    private NotificationService notificationService;

    @Value("${network.users.call.ttlSeconds:90}")
    private long ttlSeconds = 90;

    @Value("${network.users.call.maxTtlSeconds:600}")
    private long maxTtlSeconds = 600;

    /**
     * An empty value means unset, and the workspace is chosen from memberships or the oldest live
     * workspace instead.
     */
    @Value("${network.users.call.workspaceId:}")
    private String callWorkspaceId = "";

    public NetworkUserCallService(NetworkUserCallRepository calls,
                                  NetworkUserContactService contacts,
                                  NetworkUserContactRepository userContacts,
                                  NetworkUserGate gate,
                                  NetworkUserCallSigner signer,
                                  NetworkUserCallSender sender,
                                  NodeIdentityService identity,
                                  NodeEndpointResolver endpoints,
                                  UserRepository users,
                                  ObjectMapper json,
                                  MobilePushService push,
                                  LiveKitEventBus eventBus,
                                  Optional<LiveKitService> livekit,
                                  WorkspaceRepository workspaces,
                                  UserWorkspaceMembershipRepository memberships) {
        this.calls = calls;
        this.contacts = contacts;
        this.userContacts = userContacts;
        this.gate = gate;
        this.signer = signer;
        this.sender = sender;
        this.identity = identity;
        this.endpoints = endpoints;
        this.users = users;
        this.json = json;
        this.push = push;
        this.eventBus = eventBus;
        this.livekit = livekit;
        this.workspaces = workspaces;
        this.memberships = memberships;
    }

    /** Инициировать звонок в подтверждённом внешнем DM-контакте. */
    @Transactional
    public Placed placeCall(UUID callerUserId, UUID contactId) {
        NetworkUserContact contact = contacts.requireLive(callerUserId, contactId);
        // A caller who has blocked this contact must unblock before calling. The remote side
        // applies its own block separately.
        if ("BLOCKED".equals(contact.getLocalTrust())) {
            throw ContactException.conflict("этот человек заблокирован — сначала снимите блокировку");
        }
        // Placement needs a mutually confirmed node. The receiver checks the same thing again on
        // arrival.
        if (!gate.isMutualConfirmed(contact.getRemoteNodeId())) {
            throw ContactException.forbidden("организация этого человека больше не подтверждена — звонить нельзя");
        }

        User me = users.findById(callerUserId)
                .filter(u -> !u.isDeletedOrAccessDisabled())
                .orElseThrow(() -> ContactException.notFound("пользователь не найден"));

        // Without LiveKit this node can still receive calls but cannot place them.
        LiveKitService lk = livekit.orElseThrow(() ->
                ContactException.invalid("на этом узле нельзя инициировать звонок"));
        CallWorkspace ws = callWorkspace(callerUserId);
        LiveKitRoom room;
        try {
            // The invite is created in the chosen workspace with the caller as creator, for a
            // single participant of type VIDEO.
            room = lk.createInvite(ws.workspaceId(), ws.createdBy(), 1, "VIDEO");
        } catch (RuntimeException e) {
            log.warn("network: could not open an invite room for a user call: {}", e.toString());
            throw ContactException.invalid("не удалось открыть комнату для звонка");
        }
        // If the node lists no endpoint, inviteBase() returns "" and the URL becomes relative:
        // "/i/<slug>".
        String callUrl = inviteBase() + "/i/" + room.getInviteSlug();

        UUID callId = UUID.randomUUID();
        // Truncated to milliseconds because the row keeps java.util.Date and the wire sends
        // iso(row.getIssuedAt()). The receiver rebuilds the canonical bytes from that string, so
        // any extra sub-millisecond digits signed here would make its signature check fail.
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // The TTL is never below 30 s. With the default 90, a call issued at 12:00:00.000 expires
        // at 12:01:30.000. A configured 10 still gives 30 s.
        Instant expiresAt = issuedAt.plus(Duration.ofSeconds(Math.max(30, ttlSeconds)));
        String orgName = identity.displayName();
        String callerRef = "user:" + callerUserId;
        String calleeRef = contact.getRemoteUserRef();
        String callerName = me.getName();

        byte[] canonical = signer.canonicalBytes(callId, identity.nodeId(), contact.getRemoteNodeId(),
                callerRef, calleeRef, orgName, callerName, callUrl, issuedAt, expiresAt);
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        Date now = new Date();
        NetworkUserCall row = NetworkUserCall.builder()
                .id(UUID.randomUUID())
                .callId(callId)
                .direction(NetworkUserCall.Direction.OUTBOUND.name())
                .ownerUserId(callerUserId)
                .senderNodeId(identity.nodeId())
                .recipientNodeId(contact.getRemoteNodeId())
                .remoteNodeId(contact.getRemoteNodeId())
                .callerUserRef(callerRef)
                .calleeUserRef(calleeRef)
                .callerDisplayName(callerName)
                .remoteOrgName(contact.getRemoteOrgName())
                .peerDisplayName(contact.getRemoteDisplayName())
                .callUrl(callUrl)
                .status(NetworkUserCall.Status.NEW.name())
                .senderCardJson(write(ourCard.card().toMap()))
                .senderCardSignature(ourCard.signature())
                .callSignature(identity.signCanonical(canonical))
                .deliveryStatus("NEW")
                .createdBy("user:" + callerUserId)
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The row is saved as NEW before delivery is attempted, so a failed or thrown delivery
        // still leaves a record. The second save below overwrites the outcome.
        row = calls.save(row);

        String endpoint = endpoints.resolve(contact.getRemoteNodeId());
        // An unresolvable node is recorded as FAILED without any network attempt.
        NetworkUserCallSender.Delivery result = endpoint == null
                ? NetworkUserCallSender.Delivery.failed("адрес узла неизвестен")
                : sender.deliverCall(endpoint, wireBody(row, orgName));
        Date after = new Date();
        if (result.ok()) {
            row.setStatus(NetworkUserCall.Status.DELIVERED.name());
            row.setDeliveryStatus("DELIVERED");
            row.setLastDeliveryError(null);
        } else {
            row.setStatus(NetworkUserCall.Status.FAILED.name());
            row.setDeliveryStatus("FAILED");
            // Delivery errors are stored trimmed and cut to 500 characters. A blank error is
            // stored as null.
            row.setLastDeliveryError(trim(result.error(), 500));
        }
        row.setUpdatedAt(after);
        row = calls.save(row);
        return new Placed(row, callUrl);
    }

    /** Принимает внешний звонок и при валидности показывает его локальному вызываемому. */
    @Transactional
    public Receipt receiveInboundCall(Map<String, Object> message, String callSignature,
                                      Map<String, Object> senderNodeCard, String senderCardSignature) {
        if (message == null) {
            throw ContactException.invalid("в теле нет блока call");
        }
        UUID callId = parseUuid(message.get("callId"), "callId");
        String senderNodeId = str(message.get("senderNodeId"));
        String recipientNodeId = str(message.get("recipientNodeId"));
        String callerUserRef = str(message.get("callerUserRef"));
        String calleeUserRef = str(message.get("calleeUserRef"));
        String orgName = str(message.get("orgName"));
        String callerDisplayName = str(message.get("callerDisplayName"));
        String callUrl = str(message.get("callUrl"));
        Instant issuedAt = parseInstant(message.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(message.get("expiresAt"), "expiresAt");

        NodeCard card = NodeCard.fromMap(senderNodeCard);
        NodeIdentityService.CardVerification verification = identity.verifyForeign(card, senderCardSignature);
        if (!verification.valid()) {
            throw ContactException.forbidden("карточка звонящего узла не прошла проверку: " + verification.reason());
        }
        // The sender must be the node named in the verified card. Only then is card.publicKey()
        // the right key to check the call signature against.
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            throw ContactException.invalid("senderNodeId не совпадает с карточкой");
        }
        byte[] canonical = signer.canonicalBytes(callId, senderNodeId, recipientNodeId, callerUserRef,
                calleeUserRef, orgName, callerDisplayName, callUrl, issuedAt, expiresAt);
        if (!signer.verify(canonical, callSignature, card.publicKey())) {
            throw ContactException.invalid("подпись звонка не подтвердилась");
        }
        // The recipient is checked after the signature, so a mis-addressed call is rejected only
        // once its contents are known to be authentic.
        if (recipientNodeId == null || !recipientNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("звонок адресован другому узлу");
        }
        if (!gate.isMutualConfirmed(senderNodeId)) {
            throw ContactException.forbidden(NEUTRAL_FORBIDDEN);
        }
        Instant now = Instant.now();
        // A call may be dated up to CLOCK_SKEW (5 min) ahead of our clock. Anything later is
        // rejected as coming from the future.
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW))) {
            throw ContactException.invalid("звонок датирован будущим");
        }
        if (expiresAt == null || expiresAt.isBefore(now)) {
            throw ContactException.invalid("срок действия звонка истёк");
        }
        if (!expiresAt.isAfter(issuedAt)) {
            throw ContactException.invalid("срок действия истекает не позже выпуска");
        }
        // TTL ceiling with a 30 s floor. With the default 600, expiresAt may be at most 10 minutes
        // after issuedAt. With maxTtlSeconds=10, the limit becomes 30 s.
        if (expiresAt.isAfter(issuedAt.plus(Duration.ofSeconds(Math.max(30, maxTtlSeconds))))) {
            throw ContactException.invalid("срок действия превышает допустимый предел");
        }
        if (callUrl == null || callUrl.length() > 512) {
            throw ContactException.invalid("ссылка на звонок отсутствует или длиннее допустимого");
        }
        if (orgName != null && orgName.length() > 255) {
            throw ContactException.invalid("метка организации длиннее допустимого");
        }
        if (callerDisplayName != null && callerDisplayName.length() > 255) {
            throw ContactException.invalid("имя звонящего длиннее допустимого");
        }
        if (callSignature != null && callSignature.length() > 1024) {
            throw ContactException.invalid("подпись звонка длиннее допустимого");
        }
        // Length is measured on the re-serialised card, which is the text actually stored.
        // Incoming card size therefore stays bounded at MAX_CARD_JSON characters.
        String senderCardJson = write(card.toMap());
        if (senderCardJson.length() > MAX_CARD_JSON) {
            throw ContactException.invalid("карточка звонящего слишком большая");
        }

        // A redelivered callId returns the stored status without ringing again. The first receipt
        // wins, so retries never produce a second ring or push.
        Optional<NetworkUserCall> known = calls.findByCallId(callId);
        if (known.isPresent()) {
            return new Receipt(callId, known.get().getStatus());
        }
        UUID calleeUserId = parseUserRef(calleeUserRef);
        Optional<User> callee = calleeUserId == null ? Optional.empty()
                : users.findById(calleeUserId).filter(u -> !u.isDeletedOrAccessDisabled());
        // An unknown or disabled callee stores no row and answers MISSED. That is the same receipt
        // as a block, so the sender cannot tell the two cases apart.
        if (callee.isEmpty()) {
            log.debug("network: inbound call {} dropped — callee {} is not a live user here", callId, calleeUserRef);
            return new Receipt(callId, NetworkUserCall.Status.MISSED.name());
        }
        // A block applies only to the exact (callee, sender node, callerRef) contact. A blank
        // callerRef never counts as blocked.
        if (recipientBlocked(calleeUserId, senderNodeId, callerUserRef)) {
            log.debug("network: inbound call {} dropped — callee {} has blocked caller {}/{}",
                    callId, calleeUserId, senderNodeId, callerUserRef);
            return new Receipt(callId, NetworkUserCall.Status.MISSED.name());
        }

        Date nowDate = new Date();
        NetworkUserCall row = NetworkUserCall.builder()
                .id(UUID.randomUUID())
                .callId(callId)
                .direction(NetworkUserCall.Direction.INBOUND.name())
                .ownerUserId(calleeUserId)
                .senderNodeId(senderNodeId)
                .recipientNodeId(recipientNodeId)
                .remoteNodeId(senderNodeId)
                .callerUserRef(callerUserRef)
                .calleeUserRef(calleeUserRef)
                .callerDisplayName(callerDisplayName)
                .remoteOrgName(orgName)
                .peerDisplayName(callerDisplayName)
                .callUrl(callUrl)
                .status(NetworkUserCall.Status.RINGING.name())
                .senderCardJson(senderCardJson)
                .senderCardSignature(senderCardSignature)
                .callSignature(callSignature)
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(nowDate)
                .updatedAt(nowDate)
                .build();
        row = calls.save(row);
        raiseRing(row);
        return new Receipt(callId, NetworkUserCall.Status.RINGING.name());
    }

    @Transactional
    public String accept(UUID calleeUserId, UUID callId) {
        // Accept is idempotent. An already ACCEPTED call returns its URL again without re-sending
        // the control, and every other closed status is a conflict.
        NetworkUserCall row = ownedInbound(calleeUserId, callId);
        if (!OPEN_INBOUND.contains(row.getStatus())) {
            if (NetworkUserCall.Status.ACCEPTED.name().equals(row.getStatus())) {
                return row.getCallUrl();
            }
            throw ContactException.conflict("этот звонок уже завершён");
        }
        Date now = new Date();
        row.setStatus(NetworkUserCall.Status.ACCEPTED.name());
        row.setAnsweredAt(now);
        row.setUpdatedAt(now);
        calls.save(row);
        publishLifecycle("dm_call_accepted", row);
        sendControl(row.getSenderNodeId(), row.getCallId(), "ACCEPTED");
        return row.getCallUrl();
    }

    @Transactional
    public void decline(UUID calleeUserId, UUID callId) {
        NetworkUserCall row = ownedInbound(calleeUserId, callId);
        // Declining an already closed call is a silent no-op and sends no control.
        if (!OPEN_INBOUND.contains(row.getStatus())) {
            return;
        }
        close(row, NetworkUserCall.Status.DECLINED);
        publishLifecycle("dm_call_declined", row);
        sendControl(row.getSenderNodeId(), row.getCallId(), "DECLINED");
    }

    @Transactional
    public void cancel(UUID callerUserId, UUID callId) {
        NetworkUserCall row = calls.findByCallId(callId)
                .filter(c -> NetworkUserCall.Direction.OUTBOUND.name().equals(c.getDirection()))
                .filter(c -> callerUserId.equals(c.getOwnerUserId()))
                .orElseThrow(() -> ContactException.notFound("звонок не найден"));
        // Only ACCEPTED and CANCELLED are left alone. Any other status, including FAILED, DECLINED
        // or MISSED, is overwritten with CANCELLED and a control is still sent.
        if (NetworkUserCall.Status.ACCEPTED.name().equals(row.getStatus())
                || NetworkUserCall.Status.CANCELLED.name().equals(row.getStatus())) {
            return;
        }
        close(row, NetworkUserCall.Status.CANCELLED);
        publishLifecycle("dm_call_cancelled", row);
        // The cancel goes to the node we called. Decline and accept replies go to
        // row.getSenderNodeId(), the calling node.
        sendControl(row.getRecipientNodeId(), row.getCallId(), "CANCELLED");
    }

    /** Inbound CANCELLED/DECLINED/ACCEPTED control from a remote node. */
    @Transactional
    public Receipt receiveInboundControl(Map<String, Object> control, String controlSignature,
                                         Map<String, Object> senderNodeCard, String senderCardSignature) {
        if (control == null) {
            throw ContactException.invalid("в теле нет блока control");
        }
        UUID callId = parseUuid(control.get("callId"), "callId");
        String senderNodeId = str(control.get("senderNodeId"));
        String recipientNodeId = str(control.get("recipientNodeId"));
        String action = str(control.get("action"));
        Instant issuedAt = parseInstant(control.get("issuedAt"), "issuedAt");

        NodeCard card = NodeCard.fromMap(senderNodeCard);
        NodeIdentityService.CardVerification verification = identity.verifyForeign(card, senderCardSignature);
        if (!verification.valid()) {
            throw ContactException.forbidden("карточка узла не прошла проверку: " + verification.reason());
        }
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            throw ContactException.invalid("senderNodeId не совпадает с карточкой");
        }
        byte[] canonical = signer.controlCanonicalBytes(callId, senderNodeId, recipientNodeId, action, issuedAt);
        if (!signer.verify(canonical, controlSignature, card.publicKey())) {
            throw ContactException.invalid("подпись control не подтвердилась");
        }
        if (recipientNodeId == null || !recipientNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("control адресован другому узлу");
        }
        if (!gate.isMutualConfirmed(senderNodeId)) {
            throw ContactException.forbidden(NEUTRAL_FORBIDDEN);
        }
        Instant now = Instant.now();
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW))) {
            throw ContactException.invalid("control датирован будущим");
        }
        // Together with the skew check, a control is accepted only if issued within the last 10
        // minutes and no more than 5 minutes ahead of our clock.
        if (issuedAt.isBefore(now.minus(CONTROL_MAX_AGE))) {
            throw ContactException.invalid("control слишком старый");
        }
        // The action is matched case-insensitively, while the signature covers the action string
        // exactly as sent.
        boolean cancelled = "CANCELLED".equalsIgnoreCase(action);
        boolean declined = "DECLINED".equalsIgnoreCase(action);
        boolean accepted = "ACCEPTED".equalsIgnoreCase(action);
        if (!cancelled && !declined && !accepted) {
            throw ContactException.invalid("неизвестное действие control");
        }

        Optional<NetworkUserCall> found = calls.findByCallId(callId);
        if (found.isEmpty()) {
            // Controls for an unknown callId are answered MISSED and create no row.
            return new Receipt(callId, NetworkUserCall.Status.MISSED.name());
        }
        NetworkUserCall row = found.get();
        // A control only binds to the matching side of the call. CANCELLED must hit an INBOUND row
        // that the same sender node created, because the caller cancels. DECLINED and ACCEPTED
        // must hit our OUTBOUND row addressed to that node, because the callee answers. A control
        // from any other node leaves the row untouched and just reports its status.
        boolean bound = cancelled
                ? NetworkUserCall.Direction.INBOUND.name().equals(row.getDirection())
                && senderNodeId.equals(row.getSenderNodeId())
                : NetworkUserCall.Direction.OUTBOUND.name().equals(row.getDirection())
                && senderNodeId.equals(row.getRecipientNodeId());
        if (!bound) {
            return new Receipt(callId, row.getStatus());
        }
        // OPEN_INBOUND also serves as the open set for OUTBOUND rows here, where NEW and DELIVERED
        // are the open states. A control arriving for a FAILED, closed or already ACCEPTED row
        // changes nothing, so repeated controls are idempotent.
        if (!OPEN_INBOUND.contains(row.getStatus())) {
            return new Receipt(callId, row.getStatus());
        }
        if (cancelled) {
            close(row, NetworkUserCall.Status.CANCELLED);
            publishLifecycle("dm_call_cancelled", row);
        } else if (declined) {
            close(row, NetworkUserCall.Status.DECLINED);
            publishLifecycle("dm_call_declined", row);
        } else {
            Date answered = new Date();
            row.setStatus(NetworkUserCall.Status.ACCEPTED.name());
            row.setAnsweredAt(answered);
            row.setUpdatedAt(answered);
            calls.save(row);
            publishLifecycle("dm_call_accepted", row);
        }
        return new Receipt(callId, row.getStatus());
    }

    /** Lists local call rows without exposing federation retry bookkeeping. */
    @Transactional(readOnly = true)
    public List<java.util.Map<String, Object>> list(UUID ownerUserId, String direction, String status) {
        // The direction filter is upper-cased before querying. The status filter is compared
        // case-insensitively in memory after the query.
        List<NetworkUserCall> rows = direction == null || direction.isBlank()
                ? calls.findByOwnerUserIdOrderByCreatedAtDesc(ownerUserId)
                : calls.findByOwnerUserIdAndDirectionOrderByCreatedAtDesc(
                ownerUserId, direction.trim().toUpperCase(Locale.ROOT));
        return rows.stream()
                .filter(c -> status == null || status.isBlank() || status.trim().equalsIgnoreCase(c.getStatus()))
                .map(NetworkUserCallService::payload)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<java.util.Map<String, Object>> ringing(UUID ownerUserId) {
        Date now = new Date();
        // Only RINGING calls are offered here, not NEW or DELIVERED. Expiry is filtered in memory,
        // so calls the sweep has not reached yet still disappear once expiresAt passes.
        return calls.findByOwnerUserIdAndDirectionAndStatusInOrderByCreatedAtDesc(ownerUserId,
                        NetworkUserCall.Direction.INBOUND.name(),
                        List.of(NetworkUserCall.Status.RINGING.name()))
                .stream()
                .filter(c -> c.getExpiresAt() == null || c.getExpiresAt().after(now))
                .map(NetworkUserCallService::payload)
                .toList();
    }

    /** Converts expired unanswered calls to MISSED and announces the timeout. */
    @Transactional
    public int sweepMissed() {
        Date now = new Date();
        int swept = 0;
        // Every open inbound status (RINGING, NEW, DELIVERED) past expiresAt becomes MISSED. Push
        // and inbox failures are swallowed, so one bad row does not stop the sweep.
        for (NetworkUserCall row : calls.findByDirectionAndStatusInAndExpiresAtBefore(
                NetworkUserCall.Direction.INBOUND.name(), OPEN_INBOUND, now)) {
            row.setStatus(NetworkUserCall.Status.MISSED.name());
            row.setClosedAt(now);
            row.setUpdatedAt(now);
            calls.save(row);
            publishLifecycle("dm_call_missed", row);
            try {
                push.pushMissedRemoteCall(row.getOwnerUserId(), row.getCallerDisplayName(),
                        row.getRemoteOrgName(), row.getCallId());
            } catch (RuntimeException e) {
                log.debug("network: missed-call push failed for {}: {}", row.getCallId(), e.toString());
            }
            notifyMissed(row);
            swept++;
        }
        // Outbound rows expire from NEW or DELIVERED only, with no push or inbox entry. FAILED
        // rows stay FAILED. The returned count covers both loops.
        for (NetworkUserCall row : calls.findByDirectionAndStatusInAndExpiresAtBefore(
                NetworkUserCall.Direction.OUTBOUND.name(),
                List.of(NetworkUserCall.Status.NEW.name(), NetworkUserCall.Status.DELIVERED.name()), now)) {
            row.setStatus(NetworkUserCall.Status.MISSED.name());
            row.setClosedAt(now);
            row.setUpdatedAt(now);
            calls.save(row);
            publishLifecycle("dm_call_missed", row);
            swept++;
        }
        return swept;
    }

    private void raiseRing(NetworkUserCall row) {
        Map<String, Object> payload = ringPayload(row);
        eventBus.publish(new LiveKitEventBus.Event(
                "dm_call_ringing", null, row.getOwnerUserId(), null, payload));
        try {
            push.pushIncomingRemoteCall(row.getOwnerUserId(), row.getCallerDisplayName(),
                    row.getRemoteOrgName(), row.getCallId(), row.getExpiresAt());
        } catch (RuntimeException e) {
            log.debug("network: incoming-call push failed for {}: {}", row.getCallId(), e.toString());
        }
    }

    private void publishLifecycle(String type, NetworkUserCall row) {
        Map<String, Object> payload = ringPayload(row);
        eventBus.publish(new LiveKitEventBus.Event(type, null, row.getOwnerUserId(), null, payload));
    }

    private Map<String, Object> ringPayload(NetworkUserCall row) {
        Map<String, Object> m = new LinkedHashMap<>();
        // All three ids carry the callId. expiresAt is sent as epoch milliseconds, for example
        // 12:01:30.000 UTC maps to that instant's getTime().
        m.put("roomId", row.getCallId() == null ? null : row.getCallId().toString());
        m.put("ringingId", row.getCallId() == null ? null : row.getCallId().toString());
        m.put("callId", row.getCallId() == null ? null : row.getCallId().toString());
        m.put("remote", true);
        m.put("orgName", row.getRemoteOrgName());
        m.put("callerName", row.getCallerDisplayName());
        m.put("callUrl", row.getCallUrl());
        // Direction is given from the local owner's point of view: "incoming" for INBOUND rows and
        // "outgoing" otherwise.
        m.put("direction", NetworkUserCall.Direction.INBOUND.name().equals(row.getDirection())
                ? "incoming" : "outgoing");
        m.put("expiresAt", row.getExpiresAt() == null ? null : row.getExpiresAt().getTime());
        return m;
    }

    /** Drop a MISSED_CALL entry into the callee's notification inbox. Best-effort: the
     *  timeout sweep must not fail on a notification error. */
    private void notifyMissed(NetworkUserCall row) {
        if (notificationService == null) {
            return;
        }
        try {
            // The actor falls back to the remote organisation name when the caller has no usable
            // display name, and to "" when neither exists. An empty actor is then left out of
            // params.
            String caller = row.getCallerDisplayName() != null && !row.getCallerDisplayName().isBlank()
                    ? row.getCallerDisplayName() : (row.getRemoteOrgName() == null ? "" : row.getRemoteOrgName());
            Map<String, String> params = new LinkedHashMap<>();
            if (caller != null && !caller.isBlank()) {
                params.put("actor", caller);
            }
            if (row.getRemoteOrgName() != null && !row.getRemoteOrgName().isBlank()) {
                params.put("org", row.getRemoteOrgName());
            }
            notificationService.addNotification(new NotificationCreateRequest(
                    row.getOwnerUserId(), null, null, NotificationType.MISSED_CALL,
                    "MISSED_CALL", "MISSED_CALL_DESC", null, row.getCallId(), caller, false,
                    params.isEmpty() ? null : params));
        } catch (Exception e) {
            log.debug("network: MISSED_CALL notification failed for {}: {}", row.getCallId(), e.toString());
        }
    }

    private NetworkUserCall ownedInbound(UUID calleeUserId, UUID callId) {
        return calls.findByCallId(callId)
                .filter(c -> NetworkUserCall.Direction.INBOUND.name().equals(c.getDirection()))
                .filter(c -> calleeUserId.equals(c.getOwnerUserId()))
                .orElseThrow(() -> ContactException.notFound("звонок не найден"));
    }

    private void close(NetworkUserCall row, NetworkUserCall.Status status) {
        Date now = new Date();
        row.setStatus(status.name());
        row.setClosedAt(now);
        row.setUpdatedAt(now);
        calls.save(row);
    }

    private boolean recipientBlocked(UUID calleeUserId, String senderNodeId, String callerRef) {
        if (callerRef == null || callerRef.isBlank()) {
            return false;
        }
        return userContacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(
                        calleeUserId, senderNodeId, callerRef)
                .map(c -> "BLOCKED".equals(c.getLocalTrust()))
                .orElse(false);
    }

    private CallWorkspace callWorkspace(UUID callerUserId) {
        // Prefer the caller's own workspace, then the configured one, then the oldest live workspace.
        List<UUID> mine = memberships.findAliveWorkspaceIdsForUser(callerUserId);
        if (mine != null && !mine.isEmpty()) {
            return new CallWorkspace(mine.get(0), callerUserId);
        }
        if (callWorkspaceId != null && !callWorkspaceId.isBlank()) {
            try {
                UUID id = UUID.fromString(callWorkspaceId.trim());
                return workspaces.findById(id)
                        .filter(w -> !w.isDeleted())
                        .map(w -> new CallWorkspace(w.getId(), callerUserId))
                        .orElseThrow(() -> ContactException.invalid("рабочее пространство для звонка не найдено"));
            } catch (IllegalArgumentException e) {
                throw ContactException.invalid("network.users.call.workspaceId не является идентификатором");
            }
        }
        return workspaces.findAllByDeletedFalse().stream()
                .min(Comparator.comparing(Workspace::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .map(w -> new CallWorkspace(w.getId(), callerUserId))
                .orElseThrow(() -> ContactException.invalid("звонок требует рабочее пространство для комнаты"));
    }

    private String inviteBase() {
        List<String> ours = identity.endpoints();
        if (ours == null || ours.isEmpty()) {
            return "";
        }
        String first = ours.get(0);
        if (first == null) {
            return "";
        }
        String trimmed = first.trim();
        // All trailing slashes are stripped, so "/i/" never doubles. For example, "x//" becomes
        // "x".
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Field names and values must match what receiveInboundCall reads and what
     * signer.canonicalBytes covered, or the remote signature check fails.
     */
    private Map<String, Object> wireBody(NetworkUserCall row, String orgName) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("callId", row.getCallId() == null ? null : row.getCallId().toString());
        call.put("senderNodeId", row.getSenderNodeId());
        call.put("recipientNodeId", row.getRecipientNodeId());
        call.put("callerUserRef", row.getCallerUserRef());
        call.put("calleeUserRef", row.getCalleeUserRef());
        // orgName is passed in rather than read from the row. The row's remoteOrgName holds the
        // contact's organisation, while the canonical bytes were signed with our own
        // identity.displayName().
        call.put("orgName", orgName);
        call.put("callerDisplayName", row.getCallerDisplayName());
        call.put("callUrl", row.getCallUrl());
        call.put("issuedAt", iso(row.getIssuedAt()));
        call.put("expiresAt", iso(row.getExpiresAt()));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("call", call);
        body.put("callSignature", row.getCallSignature());
        body.put("senderNodeCard", readJson(row.getSenderCardJson()));
        body.put("senderCardSignature", row.getSenderCardSignature());
        return body;
    }

    private void sendControl(String recipientNodeId, UUID callId, String action) {
        // Controls are best-effort. A missing target, an unresolvable address, a rejection or an
        // exception is only logged and never rolls back the local status change.
        if (recipientNodeId == null || recipientNodeId.isBlank() || callId == null) {
            return;
        }
        try {
            String endpoint = endpoints.resolve(recipientNodeId);
            if (endpoint == null) {
                log.debug("network: no address for {} — call control {} {} not sent", recipientNodeId, callId, action);
                return;
            }
            // Controls use the same millisecond precision as call timestamps, and
            // issuedAt.toString() is exactly the string covered by the signature.
            Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
            byte[] canonical = signer.controlCanonicalBytes(callId, identity.nodeId(), recipientNodeId, action, issuedAt);
            NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
            Map<String, Object> control = new LinkedHashMap<>();
            control.put("callId", callId.toString());
            control.put("senderNodeId", identity.nodeId());
            control.put("recipientNodeId", recipientNodeId);
            control.put("action", action);
            control.put("issuedAt", issuedAt.toString());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("control", control);
            body.put("controlSignature", identity.signCanonical(canonical));
            body.put("senderNodeCard", ourCard.card().toMap());
            body.put("senderCardSignature", ourCard.signature());
            NetworkUserCallSender.Delivery result = sender.deliverControl(endpoint, body);
            if (!result.ok()) {
                log.debug("network: call control {} {} to {} not taken: {}", callId, action, recipientNodeId, result.error());
            }
        } catch (RuntimeException e) {
            log.debug("network: call control {} {} failed: {}", callId, action, e.toString());
        }
    }

    /** Public DTO — exposes no signatures, card, or federation retry internals. */
    public static java.util.Map<String, Object> payload(NetworkUserCall c) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("callId", c.getCallId() == null ? null : c.getCallId().toString());
        m.put("direction", c.getDirection());
        m.put("status", c.getStatus());
        m.put("nodeId", c.getRemoteNodeId());
        m.put("callerUserRef", c.getCallerUserRef());
        m.put("calleeUserRef", c.getCalleeUserRef());
        m.put("callerName", c.getCallerDisplayName());
        // For inbound rows, peerDisplayName is already the caller's name. The fallback covers rows
        // without a peer name.
        m.put("peerName", c.getPeerDisplayName() != null ? c.getPeerDisplayName() : c.getCallerDisplayName());
        m.put("orgName", c.getRemoteOrgName());
        m.put("callUrl", c.getCallUrl());
        m.put("issuedAt", iso(c.getIssuedAt()));
        m.put("expiresAt", iso(c.getExpiresAt()));
        m.put("answeredAt", iso(c.getAnsweredAt()));
        m.put("closedAt", iso(c.getClosedAt()));
        m.put("createdAt", iso(c.getCreatedAt()));
        return m;
    }

    private String write(Map<String, Object> map) {
        try {
            return json.writeValueAsString(map);
        } catch (Exception e) {
            throw new IllegalStateException("could not serialise a wire object", e);
        }
    }

    private Map<String, Object> readJson(String raw) {
        // Returns null for a blank or unreadable stored card. The call body is then sent without a
        // card.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable stored wire json: {}", e.toString());
            return null;
        }
    }

    private static UUID parseUserRef(String principal) {
        // Only "user:<uuid>" refs map to local users. Any other ref, or a bad UUID, yields null
        // and is treated as no local callee.
        if (principal == null || !principal.startsWith("user:")) {
            return null;
        }
        try {
            return UUID.fromString(principal.substring("user:".length()).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static UUID parseUuid(Object raw, String field) {
        if (raw == null) {
            throw ContactException.invalid("в звонке нет " + field);
        }
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является UUID");
        }
    }

    private static Instant parseInstant(Object raw, String field) {
        // A missing timestamp yields null rather than an error. Callers reject null issuedAt and
        // expiresAt after verification. Malformed text fails here at once.
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является ISO-8601 датой");
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // A blank string becomes null. Longer text is cut to max, so with max=500 a 700-character
        // error keeps its first 500 characters.
        if (t.isEmpty()) {
            return null;
        }
        return t.length() <= max ? t : t.substring(0, max);
    }

    private record CallWorkspace(UUID workspaceId, UUID createdBy) {}

    public record Placed(NetworkUserCall call, String callUrl) {}

    /**
     * The status is one of the NetworkUserCall.Status names, returned to the sending node.
     */
    public record Receipt(UUID callId, String status) {}
}
