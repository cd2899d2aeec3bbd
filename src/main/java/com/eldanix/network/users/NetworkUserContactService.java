package com.eldanix.network.users;

import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.NodeEndpointResolver;

import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade for the network user contact list. A contact can only be added after
 * resolving a person inside an organization with a mutual-confirmed relationship.
 */
@Service
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkUserContactService {

    private static final Logger log = LoggerFactory.getLogger(NetworkUserContactService.class);

    /** Trust states. */
    static final String TRUST_SAVED = "SAVED";
    static final String TRUST_BLOCKED = "BLOCKED";
    static final String TRUST_UNKNOWN = "UNKNOWN";

    /** Provenance sources. */
    static final String PROVENANCE_RESOLVE = "RESOLVE";
    static final String PROVENANCE_INBOUND = "INBOUND";

    private final NetworkUserContactRepository contacts;
    private final NetworkUserGate gate;
    private final NodeEndpointResolver endpoints;
    private final NodeIdentityService identity;
    private final NetworkUserResolveClient client;
    private final NetworkUserResolveSigner signer;
    private final NetworkDmService dm;

    public NetworkUserContactService(NetworkUserContactRepository contacts,
                                     NetworkUserGate gate,
                                     NodeEndpointResolver endpoints,
                                     NodeIdentityService identity,
                                     NetworkUserResolveClient client,
                                     NetworkUserResolveSigner signer,
                                     NetworkDmService dm) {
        this.contacts = contacts;
        this.gate = gate;
        this.endpoints = endpoints;
        this.identity = identity;
        this.client = client;
        this.signer = signer;
        this.dm = dm;
    }

    /**
     * Signs a resolve query: a fresh timestamp (millisecond precision) and this
     * node's signature over the canonical {@code (ourNodeId, query, issuedAt)} bytes.
     */
    private SignedRequest signRequest(String query) {
        // Truncating to milliseconds keeps sub-millisecond digits out of the instant that is
        // signed, and the same truncated value is the one sent with the request.
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        String requestSignature = identity.signCanonical(
                signer.canonicalBytes(identity.nodeId(), query, issuedAt));
        return new SignedRequest(issuedAt, requestSignature);
    }

    /** A freshly signed resolve request: the request timestamp and its signature. */
    private record SignedRequest(Instant issuedAt, String requestSignature) {
    }

    /**
     * Directed resolve: send this node's signed card plus the username/email
     * query to the target organization's resolve endpoint, and return resolved
     * person cards tagged with their source node. Never touches persistence —
     * a contact is written only when the caller explicitly adds it.
     *
     * @throws com.eldanix.network.contact.ContactException when the query or node
     *         is blank or the remote call fails (invalid), the target is not
     *         confirmed (forbidden), or no resolve endpoint is known for the
     *         target organization (not found)
     */
    @Transactional(readOnly = true)
    public Map<String, Object> resolveRemote(UUID ownerId, String query, String nodeId) {
        // Both inputs are validated before the gate is consulted, so a blank argument reports
        // invalid rather than forbidden.
        if (query == null || query.isBlank()) {
            throw ContactException.invalid("укажите username или email для поиска");
        }
        if (nodeId == null || nodeId.isBlank()) {
            throw ContactException.invalid("укажите узел (организацию), на котором искать человека");
        }
        // Only mutual-confirmed organizations may be searched.
        if (!gate.isMutualConfirmed(nodeId)) {
            throw ContactException.forbidden("искать людей можно только в подтверждённой организации");
        }
        String endpoint = endpoints.resolve(nodeId);
        if (endpoint == null || endpoint.isBlank()) {
            throw ContactException.notFound("у этой организации не сохранён адрес для запроса");
        }
        // Sign the request with this node's key.
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        // The trimmed query is what gets signed and sent. Signing one form and sending another
        // would break the pairing between the query and its signature.
        String trimmed = query.trim();
        SignedRequest req = signRequest(trimmed);
        NetworkUserResolveClient.Answer answer = client.resolve(
                endpoint, ourCard.card().toMap(), ourCard.signature(),
                trimmed, req.issuedAt(), req.requestSignature());
        // Only an unsuccessful answer is turned into invalid here. An exception thrown by the
        // client itself propagates as is.
        if (!answer.succeeded()) {
            throw ContactException.invalid("организация не ответила на запрос: " + answer.error());
        }
        Map<String, Object> body = answer.body();
        String orgName = str(body.get("orgName"));
        String sourceHost = sourceHost(endpoint);
        List<Map<String, Object>> matches = new ArrayList<>();
        // A missing or non-list "matches" value yields an empty result, and entries that are not
        // maps are skipped rather than failing the call.
        if (body.get("matches") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> raw) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> person = (Map<String, Object>) raw;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("nodeId", nodeId);          // the opaque routing key, not the URL
                    m.put("orgName", orgName);
                    m.put("sourceHost", sourceHost);  // host only (+ port) — never the scheme or path
                    m.put("remoteUserRef", str(person.get("remoteUserRef")));
                    m.put("username", str(person.get("username")));
                    m.put("displayName", str(person.get("displayName")));
                    m.put("avatar", str(person.get("avatar")));
                    matches.add(m);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nodeId", nodeId);
        out.put("orgName", orgName);
        out.put("sourceHost", sourceHost);
        out.put("matches", matches);
        return out;
    }

    /**
     * Global login lookup: send this node's signed card plus the login query to
     * every confirmed organization's resolve endpoint. Results are merged without
     * persisting contacts; the caller must explicitly add a selected person
     * through {@link #add}.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> resolveRemoteByLogin(UUID ownerId, String query) {
        if (query == null || query.isBlank()) {
            throw ContactException.invalid("укажите логин или email для поиска");
        }
        String trimmed = query.trim();
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        // The signature covers only our node id, the query and the timestamp, never the target
        // node, so this one signed request is reused unchanged for every confirmed organization in
        // the loop.
        SignedRequest req = signRequest(trimmed);
        List<Map<String, Object>> matches = new ArrayList<>();
        int searchedNodeCount = 0;
        int unavailableNodeCount = 0;
        // A node with no stored endpoint is counted as unavailable without any remote call.
        for (String nodeId : gate.confirmedNodeIds()) {
            String endpoint = endpoints.resolve(nodeId);
            if (endpoint == null || endpoint.isBlank()) {
                unavailableNodeCount++;
                continue;
            }
            try {
                NetworkUserResolveClient.Answer answer = client.resolve(
                        endpoint, ourCard.card().toMap(), ourCard.signature(),
                        trimmed, req.issuedAt(), req.requestSignature());
                if (!answer.succeeded()) {
                    unavailableNodeCount++;
                    continue;
                }
                // A node counts as searched when it answered successfully, even if it returned no
                // matches.
                searchedNodeCount++;
                Map<String, Object> body = answer.body();
                String orgName = str(body.get("orgName"));
                String sourceHost = sourceHost(endpoint);
                if (body.get("matches") instanceof List<?> list) {
                    for (Object o : list) {
                        if (o instanceof Map<?, ?> raw) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> person = (Map<String, Object>) raw;
                            Map<String, Object> m = new LinkedHashMap<>();
                            m.put("nodeId", nodeId);
                            m.put("orgName", orgName);
                            m.put("sourceHost", sourceHost);
                            m.put("remoteUserRef", str(person.get("remoteUserRef")));
                            m.put("username", str(person.get("username")));
                            m.put("displayName", str(person.get("displayName")));
                            m.put("avatar", str(person.get("avatar")));
                            matches.add(m);
                        }
                    }
                }
            } catch (RuntimeException unavailable) {
                unavailableNodeCount++;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("query", trimmed);
        out.put("matches", matches);
        // Complete is false as soon as any node was skipped or failed. With no confirmed nodes at
        // all it is true, with both counts at zero.
        out.put("complete", unavailableNodeCount == 0);
        out.put("searchedNodeCount", searchedNodeCount);
        out.put("unavailableNodeCount", unavailableNodeCount);
        return out;
    }

    private static String sourceHost(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) return null;
        try {
            // A malformed endpoint makes URI.create throw, which is caught below and turned into a
            // null host.
            URI uri = URI.create(endpoint.trim());
            String host = uri.getHost();
            // Opaque or relative URIs have no host, so there is nothing to show.
            if (host == null || host.isBlank()) return null;
            int port = uri.getPort();
            // getPort is -1 when the endpoint has no explicit port, so only the host is returned.
            // With port 8443 the result is "host:8443".
            return port > 0 ? host + ":" + port : host;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Live contacts of the user, newest activity first. */
    public List<Map<String, Object>> list(UUID ownerId) {
        // Soft-deleted contacts are excluded, and the order follows updatedAt, which add, remove,
        // block and unblock all refresh.
        return contacts.findByOwnerUserIdAndDeletedAtIsNullOrderByUpdatedAtDesc(ownerId)
                .stream().map(NetworkUserContactService::payload).toList();
    }

    /**
     * Saves a resolved person as a contact. Idempotent: adding the same
     * {@code (nodeId, remoteUserRef)} pair twice simply refreshes the cached
     * card — which is also how a previously soft-deleted contact comes back.
     *
     * <p>Accepted only from a mutual-confirmed organization.
     */
    @Transactional
    public NetworkUserContact add(UUID ownerId, AddCommand cmd) {
        if (cmd == null) {
            throw ContactException.invalid("пустой запрос");
        }
        if (cmd.nodeId() == null || cmd.nodeId().isBlank()) {
            throw ContactException.invalid("не указан узел (организация) человека");
        }
        if (cmd.remoteUserRef() == null || cmd.remoteUserRef().isBlank()) {
            throw ContactException.invalid("не указан идентификатор человека (remoteUserRef)");
        }
        if (!gate.isMutualConfirmed(cmd.nodeId())) {
            throw ContactException.forbidden("добавить человека можно только из подтверждённой организации");
        }
        Date now = new Date();
        // The lookup ignores deletedAt, so a soft-deleted row with the same owner, node and user
        // ref is reused and revived instead of a second row being created.
        Optional<NetworkUserContact> existing = contacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(
                ownerId, cmd.nodeId(), cmd.remoteUserRef());
        NetworkUserContact row = existing.orElseGet(() -> NetworkUserContact.builder()
                .id(UUID.randomUUID())
                .ownerUserId(ownerId)
                .remoteNodeId(cmd.nodeId())
                .remoteUserRef(cmd.remoteUserRef())
                .localTrust(TRUST_SAVED)
                .remoteTrust(TRUST_UNKNOWN)
                .provenance(PROVENANCE_RESOLVE)
                .createdAt(now)
                .build());
        // A soft-deleted contact coming back via re-add is a live contact again;
        // its trust goes back to the default unless the person was blocked.
        if (row.getDeletedAt() != null) {
            row.setDeletedAt(null);
            if (!TRUST_BLOCKED.equals(row.getLocalTrust())) {
                row.setLocalTrust(TRUST_SAVED);
            }
        } else if (row.getLocalTrust() == null) {
            row.setLocalTrust(TRUST_SAVED);
        }
        // Name, email and org fields are always overwritten, so a null in the command clears the
        // cached value. The avatar is the only field kept when the incoming value is blank.
        row.setRemoteUsername(cmd.username());
        row.setRemoteEmail(cmd.email());
        row.setRemoteDisplayName(cmd.displayName());
        row.setRemoteOrgName(cmd.orgName());
        // Preserve a previously cached avatar when the incoming one is blank —
        // but if there is none cached either, try to backfill it from a resolve
        // so already-saved contacts pick up their avatar without re-adding.
        String avatar = cmd.avatar();
        if ((avatar == null || avatar.isBlank())
                && (row.getRemoteAvatar() == null || row.getRemoteAvatar().isBlank())) {
            // The backfill goes through resolveRemote, which checks the gate and endpoint again.
            // Its failures are swallowed inside fetchRemoteAvatar, so add never fails because of
            // them.
            avatar = fetchRemoteAvatar(ownerId, cmd);
        }
        // A blank avatar never replaces a cached one.
        if (avatar != null && !avatar.isBlank()) {
            row.setRemoteAvatar(avatar);
        }
        if (row.getProvenance() == null) {
            row.setProvenance(PROVENANCE_RESOLVE);
        }
        if (row.getRemoteTrust() == null) {
            row.setRemoteTrust(TRUST_UNKNOWN);
        }
        if (row.getCreatedAt() == null) {
            row.setCreatedAt(now);
        }
        // updatedAt is bumped on every add, including re-adds, which moves the contact to the top
        // of list().
        row.setUpdatedAt(now);
        NetworkUserContact saved = contacts.save(row);
        // Unless the person is blocked, make sure the owner's network-dm
        // channel to them exists (find-or-create).
        if (!TRUST_BLOCKED.equals(saved.getLocalTrust())) {
            dm.findOrCreateNetworkDm(saved.getOwnerUserId(), saved.getRemoteUserRef(),
                    saved.getRemoteNodeId(), saved.getRemoteOrgName());
        }
        return saved;
    }

    /**
     * Best-effort lookup of the contact's avatar via a resolve against the
     * remote node. Returns null when the node can't be reached or the person
     * didn't come back — the contact still saves without an avatar. Only ever
     * called for contacts whose avatar is unknown.
     */
    private String fetchRemoteAvatar(UUID ownerId, AddCommand cmd) {
        // The query prefers email, then username, then display name, taking the first non-blank
        // one.
        String query = (cmd.email() != null && !cmd.email().isBlank()) ? cmd.email()
                : (cmd.username() != null && !cmd.username().isBlank()) ? cmd.username()
                : cmd.displayName();
        if (query == null || query.isBlank()) {
            return null;
        }
        try {
            Map<String, Object> res = resolveRemote(ownerId, query, cmd.nodeId());
            if (res.get("matches") instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m
                            && cmd.remoteUserRef().equals(String.valueOf(m.get("remoteUserRef")))) {
                        String a = str(m.get("avatar"));
                        return (a != null && !a.isBlank()) ? a : null;
                    }
                }
            }
        } catch (Exception remoteUnavailable) {
            // The remote node is down or the resolve failed — proceed without an avatar.
            log.debug("network: avatar backfill for {} failed: {}", cmd.remoteUserRef(), remoteUnavailable.toString());
        }
        return null;
    }

    /** Soft-deletes the contact — the row is kept, the person leaves the user's live list. */
    @Transactional
    public void remove(UUID ownerId, UUID id) {
        NetworkUserContact row = live(ownerId, id);
        Date now = new Date();
        // The row is kept so that a later add can revive it with its trust, including a block.
        row.setDeletedAt(now);
        row.setUpdatedAt(now);
        contacts.save(row);
    }

    /**
     * Blocks the contact locally: sets {@code localTrust=BLOCKED}. Blocking an
     * already-blocked contact only refreshes its update time. Re-adding the
     * contact does NOT un-block it (see {@link #add}); use {@link #unblock} to
     * clear the flag.
     */
    @Transactional
    public NetworkUserContact block(UUID ownerId, UUID id) {
        NetworkUserContact row = live(ownerId, id);
        row.setLocalTrust(TRUST_BLOCKED);
        row.setUpdatedAt(new Date());
        return contacts.save(row);
    }

    /**
     * Clears a local block: {@code localTrust} returns to {@link #TRUST_SAVED}.
     * A contact that isn't blocked is returned unchanged.
     */
    @Transactional
    public NetworkUserContact unblock(UUID ownerId, UUID id) {
        NetworkUserContact row = live(ownerId, id);
        // A contact that isn't blocked is not saved, and its updatedAt and list position stay as
        // they were.
        if (TRUST_BLOCKED.equals(row.getLocalTrust())) {
            row.setLocalTrust(TRUST_SAVED);
            row.setUpdatedAt(new Date());
            row = contacts.save(row);
        }
        return row;
    }

    /**
     * Returns the user's contact, failing when it doesn't exist for this owner
     * or has been deleted.
     */
    @Transactional(readOnly = true)
    public NetworkUserContact requireLive(UUID ownerId, UUID id) {
        return live(ownerId, id);
    }

    private NetworkUserContact live(UUID ownerId, UUID id) {
        NetworkUserContact row = contacts.findByIdAndOwnerUserId(id, ownerId)
                .orElseThrow(() -> ContactException.notFound("контакт не найден"));
        // Soft-deleted rows count as not found here, so remove, block and unblock all reject them.
        // Only add brings a deleted contact back.
        if (row.getDeletedAt() != null) {
            throw ContactException.notFound("контакт был удалён");
        }
        return row;
    }

    /**
     * @param nodeId        the mutual-confirmed organization the user resolves a contact on
     * @param remoteUserRef the resolved person's opaque user id
     * @param username      snapshot of the remote username (may be null)
     * @param email         snapshot of the remote email (may be null)
     * @param displayName   snapshot of the remote display name (may be null)
     * @param orgName       remote organization label (nullable)
     * @param avatar        snapshot of the person's avatar, or null to
     *                      backfill it via a resolve against the remote node
     */
    public record AddCommand(String nodeId, String remoteUserRef,
                             String username, String email, String displayName,
                             String orgName, String avatar) {
    }

    /**
     * Serializes a contact. {@code orgName} is the remote organization label and
     * {@code nodeId} is an opaque id, not a URL.
     */
    public static Map<String, Object> payload(NetworkUserContact c) {
        Map<String, Object> m = new LinkedHashMap<>();
        // A contact without an id serializes its id as null instead of failing.
        m.put("id", c.getId() == null ? null : c.getId().toString());
        m.put("nodeId", c.getRemoteNodeId());
        m.put("remoteUserRef", c.getRemoteUserRef());
        m.put("username", c.getRemoteUsername());
        m.put("email", c.getRemoteEmail());
        m.put("displayName", c.getRemoteDisplayName());
        m.put("orgName", c.getRemoteOrgName());
        m.put("avatar", c.getRemoteAvatar());
        m.put("localTrust", c.getLocalTrust());
        m.put("remoteTrust", c.getRemoteTrust());
        m.put("provenance", c.getProvenance());
        m.put("createdAt", iso(c.getCreatedAt()));
        m.put("updatedAt", iso(c.getUpdatedAt()));
        return m;
    }

    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();   // ISO-8601 instant
    }

    /**
     * Non-string values such as numbers are turned into their string form, and null stays null.
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
