/*
 * Serves and fetches signed profile projections between federated nodes. serveProjection verifies
 * the requester's node card, a time-bounded request signature and a mutual-confirmed channel, then
 * resolves a local user and answers with a deleted, suspended, unchanged or full projection body.
 * fetch reads a cached RemoteProfileProjection row and returns it while it is within the TTL.
 * Otherwise post sends a signed request to the endpoint resolved for the host, and the answer is
 * stored; on failure the cached row is returned after markStale. materialize rebuilds a ProfileDto
 * from the stored payload, and absolutize and remoteMedia resolve relative URLs against the remote
 * node's endpoint.
 */
package com.eldanix.profile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.User;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.users.NetworkUserGate;
import com.eldanix.network.users.NetworkUserResolveSigner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Federated external Profile resolve and the publisher side.
 *
 * <p><b>Serving side</b> ({@link #serveProjection}) builds a <em>confirmed-federated</em>
 * projection of a local profile for a verified, mutual-confirmed node. A private profile
 * is published with RESTRICTED visibility.
 *
 * <p><b>Fetching side</b> ({@link #fetch}) keeps fresh and stale projections in local
 * storage and degrades to the last known projection on error.
 */
@Service
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class ProfileFederationService {

    private static final Logger log = LoggerFactory.getLogger(ProfileFederationService.class);

    /** The same message is returned for every rejected projection request. */
    private static final String NEUTRAL_FORBIDDEN =
            "карточки профилей доступны только подтверждённым организациям";

    private final ProfileService profileService;
    private final ProfileRelationResolver relations;
    /**
     * Cache rows are keyed by remote node id together with the user ref stripped of its host (see
     * refWithoutHost).
     */
    private final RemoteProfileProjectionRepository projections;

    private final NodeIdentityService identity;

    private final NetworkUserGate gate;
    private final NetworkUserResolveSigner signer;
    private final NodeEndpointResolver endpoints;

    private final ProfileProperties properties;
    private final ProfileMetrics metrics;
    private final ObjectMapper json;
    /**
     * Built once in the constructor and shared by every outgoing call in post.
     */
    private final HttpClient http;

    /**
     * Half-width of the window around now in which a request's issuedAt is accepted. The
     * initializer gives the same 300 as the property default until injection replaces it.
     */
    @Value("${network.users.resolve.clockSkewSeconds:300}")
    private long clockSkewSeconds = 300;

    public ProfileFederationService(ProfileService profileService,
                                    ProfileRelationResolver relations,
                                    RemoteProfileProjectionRepository projections,
                                    NodeIdentityService identity,
                                    NetworkUserGate gate,
                                    NetworkUserResolveSigner signer,
                                    NodeEndpointResolver endpoints,
                                    ProfileProperties properties,
                                    ProfileMetrics metrics,
                                    ObjectMapper json) {
        this.profileService = profileService;
        this.relations = relations;
        this.projections = projections;
        this.identity = identity;
        this.gate = gate;
        this.signer = signer;
        this.endpoints = endpoints;
        this.properties = properties;
        this.metrics = metrics;
        this.json = json;
        // Redirects are never followed, so a 3xx answer reaches post as a non-2xx status and is
        // handled like any other refusal. The 5-second connect timeout is separate from the
        // 10-second per-request timeout set in post.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    // ===== Publisher side ===================================================

    /**
     * Serves a signed projection for a local profile. The ordering of the checks is
     * caller identity, fresh signature, mutual-confirmed channel, and then the local profile.
     * Every rejected check receives the same generic response.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> serveProjection(Map<String, Object> requesterCard,
                                                String requesterCardSignature,
                                                String ref,
                                                String issuedAt,
                                                String requestSignature,
                                                Long knownVersion) {
        // The card is parsed from the raw map first, because both its signature check and the
        // later request-signature check need its node id and public key.
        NodeCard card = NodeCard.fromMap(requesterCard);
        NodeIdentityService.CardVerification verification =
                identity.verifyForeign(card, requesterCardSignature);
        if (!verification.valid()) {
            throw new ProfileException(ProfileErrorCode.FORBIDDEN, NEUTRAL_FORBIDDEN);
        }

        // parseInstant returns null for a missing or unparseable value, and the null check below
        // then rejects it with the same neutral error.
        Instant when = parseInstant(issuedAt);
        Instant now = Instant.now();
        // Both bounds are inclusive. With skew 300 and now at 12:00:00, 11:55:00 and 12:05:00
        // pass, while 11:54:59 and 12:05:01 are rejected.
        if (when == null || when.isAfter(now.plus(Duration.ofSeconds(clockSkewSeconds)))
                || when.isBefore(now.minus(Duration.ofSeconds(clockSkewSeconds)))) {
            throw new ProfileException(ProfileErrorCode.FORBIDDEN, NEUTRAL_FORBIDDEN);
        }

        // The canonical bytes bind the requester node id, the ref and the timestamp. A signature
        // made for another ref or time fails, and verification uses the key from the card already
        // checked above.
        byte[] canonical = signer.canonicalBytes(card.nodeId(), ref, when);
        if (!signer.verify(canonical, requestSignature, card.publicKey())) {
            throw new ProfileException(ProfileErrorCode.FORBIDDEN, NEUTRAL_FORBIDDEN);
        }

        // profile federation is a confirmed feature: only over a mutual-confirmed channel.
        if (!gate.isMutualConfirmed(card.nodeId())) {
            throw new ProfileException(ProfileErrorCode.FORBIDDEN, NEUTRAL_FORBIDDEN);
        }

        // The ref is parsed only after every requester check has passed, so no rejected request
        // reaches profile lookup.
        User target = profileService.resolveLocal(ProfileRef.parse(ref));
        // Deletion is checked before suspension, so an account that is both deleted and suspended
        // is reported as deleted. Both short answers still carry profileVersion.
        if (target.isDeletedOrAccessDisabled()) {
            Map<String, Object> deleted = new LinkedHashMap<>();
            deleted.put("ref", ProfileRef.local(target.getId()).asString());
            deleted.put("deleted", true);
            deleted.put("profileVersion", ProfileService.version(target));
            return deleted;
        }
        // A suspended account is reported without profile data.
        if (target.getSuspendedAt() != null) {
            Map<String, Object> suspended = new LinkedHashMap<>();
            suspended.put("ref", ProfileRef.local(target.getId()).asString());
            suspended.put("suspended", true);
            suspended.put("profileVersion", ProfileService.version(target));
            return suspended;
        }
        long version = ProfileService.version(target);
        // When the requester already holds this version, only ref, version and the unchanged flag
        // are returned, and fetch keeps its cached payload.
        if (knownVersion != null && knownVersion == version) {
            Map<String, Object> unchanged = new LinkedHashMap<>();
            unchanged.put("ref", ProfileRef.local(target.getId()).asString());
            unchanged.put("profileVersion", version);
            unchanged.put("unchanged", true);
            return unchanged;
        }

        // Confirmed-federated projection. A private profile is published as RESTRICTED.
        ProfileVisibility published = target.isProfilePrivate()
                ? ProfileVisibility.RESTRICTED
                : ProfileVisibility.FEDERATED;
        ProfileDto dto = profileService.build(target, published, false);
        Map<String, Object> body = dto.asMap();
        // Node identity, a projection format version and the serving time are added on top of the
        // DTO map. fetch stores this whole map as the cached payload.
        body.put("sourceNodeId", identity.nodeId());
        body.put("orgName", identity.displayName());
        body.put("projectionVersion", 1);
        body.put("issuedAt", now.toString());
        // The served metric counts only full projections, not deleted, suspended or unchanged
        // answers.
        metrics.federationProjectionServed();
        return body;
    }

    // ===== Fetching side ===================================================

    /**
     * Fetches an external Profile by its reference. A fresh projection is returned from local
     * storage. An expired one triggers a refresh and degrades to the last known cached version
     * when the origin node is unavailable. Without a cache, an unresolvable node is an explicit
     * unknown-host error; for a known node, the result is unavailable.
     */
    @Transactional(noRollbackFor = ProfileException.class)
    public ProfileDto fetch(ProfileRef ref) {
        // The switch is checked before the cache, so even a fresh cached projection is not
        // returned while federation is disabled.
        if (!properties.getFederation().isEnabled()) {
            throw new ProfileException(ProfileErrorCode.FEDERATION_DISABLED, "федерация профилей выключена");
        }
        String host = ref.host();
        Optional<RemoteProfileProjection> cached = projections.findFirstByRemoteNodeIdAndRemoteUserRef(
                host, refWithoutHost(ref));

        // Despite the name, this is the oldest fetchedAt still treated as fresh. With TTL 600 and
        // now at 10:09, a row fetched at 10:00 is newer than 09:59 and is served. At 10:11 the
        // cutoff is 10:01, so the same row is refreshed.
        Instant freshUntil = Instant.now()
                .minus(properties.getFederation().getProjectionTtlSeconds(), ChronoUnit.SECONDS);
        if (cached.isPresent() && cached.get().getFetchedAt().isAfter(freshUntil)) {
            return materialize(cached.get());
        }

        String endpoint = endpoints.resolve(host);
        if (endpoint == null || endpoint.isBlank()) {
            // An unresolvable host with a cached row degrades to that row marked stale instead of
            // failing.
            if (cached.isPresent()) {
                return materialize(markStale(cached.get()));
            }
            throw new ProfileException(ProfileErrorCode.FEDERATION_UNKNOWN_HOST, "узел неизвестен")
                    .with("host", host);
        }
        try {
            // The cached version is sent as knownVersion so the remote node can answer with a
            // short unchanged body.
            Map<String, Object> answer = post(endpoint, refWithoutHost(ref),
                    cached.map(RemoteProfileProjection::getProfileVersion).orElse(null));
            // post returns null for any non-2xx status.
            if (answer == null) {
                if (cached.isPresent()) {
                    return materialize(markStale(cached.get()));
                }
                throw new ProfileException(ProfileErrorCode.FEDERATION_UNAVAILABLE, "узел не ответил");
            }
            // An unchanged answer only renews fetchedAt and clears staleSince. The stored payload
            // is kept as it is.
            if (Boolean.TRUE.equals(answer.get("unchanged")) && cached.isPresent()) {
                RemoteProfileProjection row = cached.get();
                row.setFetchedAt(Instant.now());
                row.setStaleSince(null);
                projections.save(row);
                return materialize(row);
            }
            // Deleted and suspended answers drop the cached row before throwing. noRollbackFor on
            // the method keeps that delete committed despite the exception.
            if (Boolean.TRUE.equals(answer.get("deleted"))) {
                cached.ifPresent(projections::delete);
                throw new ProfileException(ProfileErrorCode.PROFILE_DELETED, "аккаунт удалён на своём узле");
            }
            if (Boolean.TRUE.equals(answer.get("suspended"))) {
                cached.ifPresent(projections::delete);
                throw new ProfileException(ProfileErrorCode.PROFILE_SUSPENDED, "аккаунт приостановлен на своём узле");
            }

            // Reusing the cached row makes this an update of the same record rather than a second
            // row for the same key.
            RemoteProfileProjection row = cached.orElseGet(RemoteProfileProjection::new);
            row.setRemoteNodeId(host);
            row.setRemoteUserRef(refWithoutHost(ref));
            row.setUsernameCanonical(asString(answer.get("usernameCanonical")));
            // A missing or non-numeric profileVersion is stored as 0 through asLong.
            row.setProfileVersion(asLong(answer.get("profileVersion")));
            row.setPayloadJson(json.writeValueAsString(answer));
            row.setFetchedAt(Instant.now());
            row.setStaleSince(null);
            projections.save(row);
            return materialize(row);
        } catch (ProfileException e) {
            throw e;
        } catch (Exception e) {
            log.debug("[profile] узел {} не отдал карточку: {}", host, e.toString());
            if (cached.isPresent()) {
                return materialize(markStale(cached.get()));
            }
            metrics.federationFetchFailed();
            throw new ProfileException(ProfileErrorCode.FEDERATION_UNAVAILABLE,
                    "домашний узел недоступен", e);
        }
    }

    /**
     * The stale cache is the degraded mode: a failed refresh keeps the projection but marks it as
     * stale from the first failure, without touching fetchedAt.
     */
    private RemoteProfileProjection markStale(RemoteProfileProjection row) {
        // staleSince records only the first failure, and the row is saved only when that field
        // changes. Later failures leave the original timestamp.
        if (row.getStaleSince() == null) {
            row.setStaleSince(Instant.now());
            projections.save(row);
        }
        // The failure metric is counted on every stale fallback, including repeats for a row that
        // is already stale.
        metrics.federationFetchFailed();
        return row;
    }

    /**
     * Rebuilds a DTO from the stored payload. Identity, canonical username and version come from
     * the row columns, and display fields come from the payload map.
     */
    private ProfileDto materialize(RemoteProfileProjection row) {
        Map<String, Object> body;
        try {
            // A payload that cannot be parsed is reported as an internal error rather than
            // triggering a refetch.
            body = json.readValue(row.getPayloadJson(), Map.class);
        } catch (Exception e) {
            throw new ProfileException(ProfileErrorCode.INTERNAL, "кэш проекции повреждён", e);
        }
        boolean stale = row.getStaleSince() != null;
        // The ref is rebuilt as remoteUserRef@remoteNodeId. Visibility is always set to FEDERATED
        // here, whatever the serving node published.
        return new ProfileDto(
                asString(body.get("id")),
                row.getRemoteUserRef() + "@" + row.getRemoteNodeId(),
                row.getRemoteNodeId(),
                asString(body.get("firstName")),
                asString(body.get("lastName")),
                asString(body.get("displayName")),
                asString(body.get("username")),
                row.getUsernameCanonical(),
                asString(body.get("mood")),
                absolutize(row.getRemoteNodeId(), asString(body.get("avatarUrl"))),
                asString(body.get("primaryMediaId")),
                remoteMedia(row.getRemoteNodeId(), body),
                row.getProfileVersion(),
                asString(body.get("updatedAt")),
                ProfileVisibility.FEDERATED,
                relations.capabilities(ProfileVisibility.FEDERATED),
                true,
                row.getRemoteNodeId(),
                stale,
                stale ? row.getStaleSince().toString() : null,
                null);
    }

    /** Delivered relative media URLs are resolved against the sender's public endpoint. */
    private List<ProfileMediaDto> remoteMedia(String host, Map<String, Object> body) {
        // Absent or non-list profileMedia yields an empty list, and list entries that are not maps
        // are skipped.
        List<ProfileMediaDto> out = new ArrayList<>();
        Object raw = body.get("profileMedia");
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    Map<String, String> urls = new LinkedHashMap<>();
                    Object rawUrls = m.get("urls");
                    // Each URL variant is stringified and passed through absolutize, so relative
                    // media paths point at the remote node.
                    if (rawUrls instanceof Map<?, ?> u) {
                        for (Map.Entry<?, ?> e : u.entrySet()) {
                            urls.put(String.valueOf(e.getKey()),
                                    absolutize(host, String.valueOf(e.getValue())));
                        }
                    }
                    // A missing position or version becomes 0 through asLong. Optional numeric
                    // fields become null unless the payload holds a Number.
                    out.add(new ProfileMediaDto(
                            asString(m.get("id")),
                            asString(m.get("type")),
                            (int) asLong(m.get("position")),
                            asString(m.get("status")),
                            asLong(m.get("version")),
                            Boolean.TRUE.equals(m.get("primary")),
                            m.get("width") instanceof Number n ? n.intValue() : null,
                            m.get("height") instanceof Number n ? n.intValue() : null,
                            m.get("aspectRatio") instanceof Number n ? n.doubleValue() : null,
                            m.get("durationMs") instanceof Number n ? n.longValue() : null,
                            asString(m.get("mimeType")),
                            m.get("sizeBytes") instanceof Number n ? n.longValue() : null,
                            urls,
                            asString(m.get("failureCode")),
                            asString(m.get("createdAt")),
                            asString(m.get("updatedAt"))));
                }
            }
        }
        return out;
    }

    /**
     * A relative path in the payload is resolved against the sender's public endpoint. An
     * absolute URL is returned as is; without a known endpoint the relative path is returned as is.
     */
    private String absolutize(String host, String url) {
        // The prefix test covers both http and https URLs, which are returned untouched along with
        // null and blank values.
        if (url == null || url.isBlank() || url.startsWith("http")) {
            return url;
        }
        // The endpoint is resolved again for each URL, so one media item with several variants
        // calls the resolver several times.
        String endpoint = endpoints.resolve(host);
        if (endpoint == null || endpoint.isBlank()) {
            return url;
        }
        // A trailing slash on the endpoint and a missing leading slash on the path are both
        // normalised. For example, "E/" with "m/a" gives "E/m/a".
        String base = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    private Map<String, Object> post(String endpoint, String ref, Long knownVersion) throws Exception {
        // The same instant feeds both the signed bytes and the sent string, so the receiver's
        // parse of issuedAt rebuilds the bytes that were signed.
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // The signed node card lets the receiving node run the same card verification that
        // serveProjection performs.
        NodeIdentityService.SignedNodeCard signed = identity.signedCard();
        byte[] canonical = signer.canonicalBytes(identity.nodeId(), ref, issuedAt);
        String requestSignature = identity.signCanonical(canonical);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("requesterNodeCard", signed.card().toMap());
        body.put("requesterCardSignature", signed.signature());
        body.put("ref", ref);
        body.put("issuedAt", issuedAt.toString());
        body.put("requestSignature", requestSignature);
        // knownVersion is sent only when a cached row exists, which lets the server reply with an
        // unchanged body.
        if (knownVersion != null) {
            body.put("knownVersion", knownVersion);
        }

        String base = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/v1/network/users/profile"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                .build();
        // send blocks until the answer arrives or the timeout fires. Its exceptions propagate to
        // the generic catch in fetch.
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status becomes null, which fetch turns into the stale cache when one exists,
        // otherwise into an unavailable error.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return null;
        }
        // Only a 2xx body is parsed. Malformed JSON throws here and is handled by fetch like a
        // transport failure.
        return json.readValue(response.body(), Map.class);
    }

    private static String refWithoutHost(ProfileRef ref) {
        // Rebuilds the ref with a null fourth component. This host-less form is both the cache key
        // and the ref sent to the remote node.
        return new ProfileRef(ref.kind(), ref.userId(), ref.username(), null).asString();
    }

    private static Instant parseInstant(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed, and any parse failure yields null so that callers
            // reject the request.
            return Instant.parse(raw.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String asString(Object raw) {
        return raw == null ? null : String.valueOf(raw);
    }

    /**
     * Accepts a Number or a numeric string. For example, "12" gives 12, while null or "abc" gives
     * 0, so callers cannot tell a zero from a missing value.
     */
    private static long asLong(Object raw) {
        if (raw instanceof Number n) {
            return n.longValue();
        }
        try {
            return raw == null ? 0 : Long.parseLong(String.valueOf(raw));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
