package com.eldanix.network.users;

import com.eldanix.model.User;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.repository.UserRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inbound resolve: a peer node asks "is this person in your org?" by a {@code username} or {@code email} query.
 * The requester's node card is verified, then the freshness and signature of the request, then that the
 * requester is a mutually-confirmed node ({@link NetworkUserGate}); only then are local users searched.
 * Disabled entirely unless {@code network.users.enabled} is {@code true}.
 * <p>Privacy: {@link Match#remoteUserRef} is always {@code "user:" + id}, and matches carry no email.
 */
@Service
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkUserResolveService {

    private static final Logger log = LoggerFactory.getLogger(NetworkUserResolveService.class);

    /** Neutral denial for a stale, badly signed or not mutually-confirmed request. */
    private static final String NEUTRAL_FORBIDDEN =
            "поиск людей доступен только подтверждённым организациям";

    private final UserRepository users;
    private final NodeIdentityService identity;
    private final NetworkUserGate gate;
    private final NetworkUserResolveSigner signer;

    public NetworkUserResolveService(UserRepository users, NodeIdentityService identity,
                                     NetworkUserGate gate, NetworkUserResolveSigner signer,
                                     NetworkUserAvatarThumb avatarThumb) {
        this.users = users;
        this.identity = identity;
        this.gate = gate;
        this.signer = signer;
        this.avatarThumb = avatarThumb;
    }

    /**
     * The default of 300 gives a ±5 minute window around the server clock.
     */
    @Value("${network.users.resolve.clockSkewSeconds:300}")
    private long clockSkewSeconds = 300;

    /** Search bounds: shortest searchable query, result cap and fuzzy-match similarity threshold. */
    private static final int MIN_QUERY_CHARS = 2;
    private static final int MAX_MATCHES = 8;
    private static final double SIMILARITY_THRESHOLD = 0.4;

    private final NetworkUserAvatarThumb avatarThumb;

    /**
     * Resolve {@code query} for a peer node. Verifies the requester's own node card, the request's
     * {@code issuedAt} window and signature, and the mutual-confirmation gate, then fuzzy-searches local users
     * over the query's variants. Deleted or access-disabled users are skipped.
     *
     * @throws ContactException FORBIDDEN when the card, freshness, signature or gate check fails; INVALID when
     *         {@code query} is missing or blank.
     */
    @Transactional(readOnly = true)
    public Resolution resolve(Map<String, Object> requesterCard, String requesterCardSignature,
                              String query, String issuedAt, String requestSignature) {
        if (query == null || query.isBlank()) {
            throw ContactException.invalid("не указан username или email для поиска");
        }
        NodeCard card = NodeCard.fromMap(requesterCard);
        NodeIdentityService.CardVerification v = identity.verifyForeign(card, requesterCardSignature);
        if (!v.valid()) {
            throw ContactException.forbidden("карточка запрашивающего узла не прошла проверку: "
                    + v.reason());
        }
        // The signature covers the trimmed query.
        String needle = query.trim();
        Instant when = parseIssuedAt(issuedAt);
        Instant now = Instant.now();
        Duration skew = Duration.ofSeconds(clockSkewSeconds);
        // The window includes its edges. With the default 300 s and now 12:00:00, issuedAt from
        // 11:55:00 to 12:05:00 passes; a missing or unparseable issuedAt is treated as out of
        // window.
        if (when == null || when.isAfter(now.plus(skew)) || when.isBefore(now.minus(skew))) {
            // Stale, badly signed and unconfirmed requests share one message, so the caller cannot
            // tell which check failed. Only the card failure names its reason.
            throw ContactException.forbidden(NEUTRAL_FORBIDDEN);
        }
        // nodeId and the public key come from the card verified above, which binds the signature
        // to that node.
        byte[] canonical = signer.canonicalBytes(card.nodeId(), needle, when);
        if (!signer.verify(canonical, requestSignature, card.publicKey())) {
            throw ContactException.forbidden(NEUTRAL_FORBIDDEN);
        }
        // Authorization only after authentication.
        if (!gate.isMutualConfirmed(card.nodeId())) {
            throw ContactException.forbidden(NEUTRAL_FORBIDDEN);
        }

        String orgName = identity.displayName();
        // The length check runs only after all checks, so even an empty answer requires a
        // verified, confirmed requester.
        if (needle.length() < MIN_QUERY_CHARS) {
            // Too short to search: answer with no matches.
            return new Resolution(orgName, List.of());
        }
        // Collect matches over all query variants, deduplicated by user id, up to MAX_MATCHES.
        LinkedHashMap<UUID, User> hits = new LinkedHashMap<>();
        for (String variant : PeopleSearchQuery.variants(needle)) {
            // Uses continue rather than break: once 8 hits are collected, the remaining variants
            // are skipped without querying.
            if (variant.length() < MIN_QUERY_CHARS || hits.size() >= MAX_MATCHES) continue;
            for (User u : users.fuzzySearchPeople(variant, SIMILARITY_THRESHOLD, MAX_MATCHES)) {
                if (u == null || u.isDeletedOrAccessDisabled() || u.getId() == null) continue;
                // putIfAbsent keeps the first-found order, so earlier variants rank first and a
                // user found by several variants appears once.
                hits.putIfAbsent(u.getId(), u);
                if (hits.size() >= MAX_MATCHES) break;
            }
        }
        List<Match> matches = new ArrayList<>();
        for (User u : hits.values()) {
            // The reference is built from the id only; the email is never copied into a match.
            matches.add(new Match("user:" + u.getId(), u.getUsername(), u.getName(),
                    avatarThumb.forUser(u)));
        }
        return new Resolution(orgName, matches);
    }

    /** Parses the ISO-8601 {@code issuedAt}; {@code null} when it is absent, blank or unparseable. */
    private static Instant parseIssuedAt(String issuedAt) {
        if (issuedAt == null || issuedAt.isBlank()) return null;
        try {
            return Instant.parse(issuedAt.trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The resolve answer: {@code orgName} (this node's {@link NodeIdentityService#displayName()}) plus 0..N
     * {@code matches}.
     */
    public record Resolution(String orgName, List<Match> matches) {
    }

    /**
     * One matched user: {@code remoteUserRef} is {@code "user:" + id}; {@code avatar} is whatever
     * {@link NetworkUserAvatarThumb} produced for the user. No email is returned.
     */
    public record Match(String remoteUserRef, String username, String displayName, String avatar) {
    }
}
