/*
 * appendAndSave takes the scope's state row through findForUpdate, or a new one from newState. It
 * assigns the next seq and the previous hash, hashes the event, and saves the event and the
 * advanced state in one transaction. verifyWorkspace wraps verify with the DB circuit breaker and
 * metrics. verify pages through the window and checks seq continuity, linking, algorithm, details
 * hash and HMAC, then compares the stored head. Writing and checking share canonical and hash, so
 * any change to the field list or its format makes stored events fail verification.
 */
package com.eldanix.audit;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tamper-evident hash chain of {@link AccessEvent} rows, one chain per scope ({@code ws:<id>}, or
 * {@code global} for events without a workspace).
 * <p>
 * Each chained event gets the next {@code chainSeq} of its scope, {@code prevHash} = the previous
 * event's hash (64 zeros for seq 1), {@code detailsHash} = SHA-256(details) and
 * {@code eventHash} = HMAC-SHA256(secret, canonical form of the event). The canonical form is the
 * length-prefixed list of {@link #canonical} fields; {@link #verifyWorkspace} recomputes it the same
 * way. The chain is kept only while it is effective: {@code audit.tamper-evident.enabled} and a
 * non-blank {@code audit.tamper-evident.secret}; otherwise events are saved unchained.
 */
@Slf4j
@Service
public class AuditHashingService {

    public static final String HASH_ALG = "HMAC-SHA256";
    /**
     * prevHash expected of the event with seq 1.
     */
    static final String ZERO_HASH = "0".repeat(64);
    private static final String GLOBAL_SCOPE = "global";

    private final AuditConfig config;
    private final AccessEventRepo events;
    private final AuditChainStateRepo states;
    private final AuditDbCircuitBreaker dbCircuitBreaker;
    private final AuditMetrics metrics;

    public AuditHashingService(AuditConfig config, AccessEventRepo events, AuditChainStateRepo states,
                               AuditDbCircuitBreaker dbCircuitBreaker, AuditMetrics metrics) {
        this.config = config;
        this.events = events;
        this.states = states;
        this.dbCircuitBreaker = dbCircuitBreaker;
        this.metrics = metrics;
        // Warns only once, at construction; isEnabled re-reads both settings on each call.
        if (config.isTamperEvidentEnabled() && config.getTamperEvidentSecret().isBlank()) {
            log.warn("audit.tamper-evident.enabled is set but audit.tamper-evident.secret is empty: audit events are not chained");
        }
    }

    /** Whether appended events are chained (enabled and a secret configured). */
    public boolean isEnabled() {
        return config.isTamperEvidentEnabled() && !config.getTamperEvidentSecret().isBlank();
    }

    public String scopeForWorkspace(UUID workspaceId) {
        // The scope string is itself a canonical field, so an event's hash depends on which chain
        // it belongs to.
        return workspaceId == null ? GLOBAL_SCOPE : "ws:" + workspaceId;
    }

    /** Chains the event into its scope (when enabled) and saves it. */
    @Transactional
    public AccessEvent appendAndSave(AccessEvent ev, String scope) {
        // Id, time and outcome are canonical fields, so their defaults are set before hashing;
        // they are also set for unchained saves.
        if (ev.getId() == null) ev.setId(UUID.randomUUID());
        if (ev.getEventTime() == null) ev.setEventTime(Instant.now());
        if (ev.getOutcome() == null || ev.getOutcome().isBlank()) ev.setOutcome("ALLOW");
        if (!isEnabled()) {
            return events.save(ev);
        }
        AuditChainState state = states.findForUpdate(scope).orElseGet(() -> newState(scope, ev.getWorkspaceId()));
        // For example, a state with lastSeq 41 gives this event seq 42 and the stored hash of
        // event 41 as prevHash.
        long seq = state.getLastSeq() + 1;
        ev.setChainSeq(seq);
        ev.setPrevHash(state.getLastHash());
        ev.setHashAlg(HASH_ALG);
        // The details hash must be set before hash(), which reads it as a canonical field.
        ev.setDetailsHash(ev.getDetails() == null ? null : sha256(ev.getDetails()));
        // Computed after chainSeq, prevHash and detailsHash are set; hashAlg is not part of the
        // canonical form.
        ev.setEventHash(hash(scope, ev));
        AccessEvent saved = events.save(ev);
        // The state is advanced only after the event is saved, inside the same transaction.
        state.setLastSeq(seq);
        state.setLastHash(ev.getEventHash());
        states.save(state);
        return saved;
    }

    /** First event of a scope: starts after the newest chained event already stored, if any. */
    private AuditChainState newState(String scope, UUID workspaceId) {
        // The newest event of the same workspace (or of no workspace) counts only if it has both a
        // seq and a hash; otherwise the chain starts at 0 with ZERO_HASH.
        AccessEvent last = (workspaceId == null
                ? events.findFirstByWorkspaceIdIsNullOrderByChainSeqDesc()
                : events.findFirstByWorkspaceIdOrderByChainSeqDesc(workspaceId))
                .filter(e -> e.getChainSeq() != null && e.getEventHash() != null)
                .orElse(null);
        // Written at once, so the row exists in the database before the event that uses it is
        // saved.
        return states.saveAndFlush(AuditChainState.builder()
                .scope(scope)
                .lastSeq(last == null ? 0L : last.getChainSeq())
                .lastHash(last == null ? ZERO_HASH : last.getEventHash())
                .updatedAt(Instant.now())
                .build());
    }

    public long getLastSeqForWorkspace(UUID workspaceId) {
        // 0 when the scope has no state row; getLastHashForWorkspace then gives null.
        return states.findById(scopeForWorkspace(workspaceId)).map(AuditChainState::getLastSeq).orElse(0L);
    }

    public String getLastHashForWorkspace(UUID workspaceId) {
        return states.findById(scopeForWorkspace(workspaceId)).map(AuditChainState::getLastHash).orElse(null);
    }

    /**
     * Verifies the chain window [fromSeq, toSeq] (toSeq is capped at the chain head). The first
     * event of the window is the anchor: its prevHash is trusted unless it is seq 1, which must
     * link to 64 zeros. Every event's details hash and event hash are recomputed, and each next
     * event must carry the next seq and the previous event's hash.
     */
    @Transactional(readOnly = true)
    public AuditChainVerificationResult verifyWorkspace(UUID workspaceId, long fromSeq, long toSeq) {
        String scope = scopeForWorkspace(workspaceId);
        // Windows starting below 1 begin at 1, e.g. fromSeq 0 becomes 1.
        long from = Math.max(1L, fromSeq);
        if (!dbCircuitBreaker.tryAcquire()) {
            // When the breaker refuses, the database is not touched and toSeq is reported
            // uncapped.
            return AuditChainVerificationResult.builder()
                    .ok(false).scope(scope).fromSeq(from).toSeq(toSeq).error("CIRCUIT_OPEN").build();
        }
        long started = System.nanoTime();
        try {
            AuditChainVerificationResult result = verify(scope, workspaceId, from, toSeq);
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            // A broken chain still counts as a DB success; only the failure counter marks it.
            dbCircuitBreaker.onSuccess(elapsedMs);
            metrics.verifyTimer.record(elapsedMs, TimeUnit.MILLISECONDS);
            if (!result.isOk()) metrics.verifyFailuresCounter.increment();
            return result;
        } catch (RuntimeException e) {
            metrics.verifyErrorsCounter.increment();
            // Only database exceptions count against the breaker; every exception is rethrown.
            if (AuditDbCircuitBreaker.isDbException(e)) {
                dbCircuitBreaker.onFailure(e, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
            }
            throw e;
        }
    }

    private AuditChainVerificationResult verify(String scope, UUID workspaceId, long from, long toSeq) {
        long head = getLastSeqForWorkspace(workspaceId);
        // The window is capped at the head, e.g. head 100 and toSeq 500 give to = 100.
        long to = Math.min(toSeq, head);
        AuditChainVerificationResult.AuditChainVerificationResultBuilder r = AuditChainVerificationResult.builder()
                .scope(scope).fromSeq(from).toSeq(to);
        // An empty window, e.g. from 101 with head 100, passes with nothing checked.
        if (to < from) {
            return r.ok(true).checked(0L).build();
        }
        int pageSize = Math.max(1, config.getVerifyPageSize());
        String secret = config.getTamperEvidentSecret();
        AccessEvent prev = null;
        long checked = 0;
        long next = from;
        while (next <= to) {
            // Each page holds up to pageSize events from next to to, ascending; next then moves
            // past the last event seen.
            List<AccessEvent> page = workspaceId == null
                    ? events.findByWorkspaceIdIsNullAndChainSeqBetweenOrderByChainSeqAsc(next, to, PageRequest.of(0, pageSize))
                    : events.findByWorkspaceIdAndChainSeqBetweenOrderByChainSeqAsc(workspaceId, next, to, PageRequest.of(0, pageSize));
            // Missing events at the end of the window are reported after the loop.
            if (page.isEmpty()) break;
            for (AccessEvent ev : page) {
                long seq = ev.getChainSeq();
                if (seq != (prev == null ? from : prev.getChainSeq() + 1)) {
                    // brokenAtSeq is the expected seq. If prev is 7 and the row is 7, that gives
                    // DUPLICATE_SEQ at 8; a row of 9 gives MISSING_SEQ at 8.
                    return r.ok(false).checked(checked).brokenAtSeq(prev == null ? from : prev.getChainSeq() + 1)
                            .error(seq == (prev == null ? from - 1 : prev.getChainSeq()) ? "DUPLICATE_SEQ" : "MISSING_SEQ").build();
                }
                // The first event of the window is trusted for its own prevHash unless it is seq
                // 1, which must link to ZERO_HASH.
                String expectedPrev = prev != null ? prev.getEventHash() : (seq == 1 ? ZERO_HASH : ev.getPrevHash());
                if (!Objects.equals(expectedPrev, ev.getPrevHash())) {
                    return r.ok(false).checked(checked).brokenAtSeq(seq).error("PREV_HASH_MISMATCH")
                            .expectedPrevHash(expectedPrev).actualPrevHash(ev.getPrevHash()).build();
                }
                if (!HASH_ALG.equals(ev.getHashAlg())) {
                    return r.ok(false).checked(checked).brokenAtSeq(seq).error("UNSUPPORTED_HASH_ALG").build();
                }
                // Checked per event, so a blank secret fails at the first event whose seq and link
                // pass.
                if (secret.isBlank()) {
                    return r.ok(false).checked(checked).brokenAtSeq(seq).error("SECRET_NOT_CONFIGURED").build();
                }
                String detailsHash = ev.getDetails() == null ? null : sha256(ev.getDetails());
                if (!Objects.equals(detailsHash, ev.getDetailsHash())) {
                    return r.ok(false).checked(checked).brokenAtSeq(seq).error("DETAILS_HASH_MISMATCH").build();
                }
                // Recomputed with the current secret, so a changed secret makes every event
                // mismatch.
                String expected = hash(scope, ev);
                if (!expected.equals(ev.getEventHash())) {
                    return r.ok(false).checked(checked).brokenAtSeq(seq).error("HASH_MISMATCH")
                            .expectedHash(expected).actualHash(ev.getEventHash()).build();
                }
                checked++;
                prev = ev;
            }
            // prev is set here, since a non-empty page either returns or assigns prev for each
            // event.
            next = prev.getChainSeq() + 1;
        }
        // The last verified seq, or from-1 if none; e.g. from 5, rows ending at 8 and to 10 give
        // MISSING_SEQ at 9.
        long reached = prev == null ? from - 1 : prev.getChainSeq();
        if (reached < to) {
            return r.ok(false).checked(checked).brokenAtSeq(reached + 1).error("MISSING_SEQ").build();
        }
        // Only a window that reaches the head compares the last event's hash with the state's
        // lastHash; prev is non-null here since to >= from.
        if (to == head) {
            String headHash = getLastHashForWorkspace(workspaceId);
            if (!Objects.equals(headHash, prev.getEventHash())) {
                return r.ok(false).checked(checked).brokenAtSeq(to).error("HEAD_MISMATCH")
                        .expectedHash(headHash).actualHash(prev.getEventHash()).build();
            }
        }
        return r.ok(true).checked(checked).build();
    }

    private String hash(String scope, AccessEvent ev) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The secret's UTF-8 bytes are the HMAC key; a new Mac is built on every call.
            mac.init(new SecretKeySpec(config.getTamperEvidentSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(canonical(scope, ev).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Canonical form: each field as {@code <length>:<value>;}, null as {@code -;}; time in epoch ms. */
    static String canonical(String scope, AccessEvent ev) {
        // The order of this array defines the canonical form, with the "v1" marker first.
        Object[] fields = {
                "v1", scope, ev.getChainSeq(), ev.getPrevHash(), ev.getId(), ev.getItemId(), ev.getWorkspaceId(),
                ev.getItemType() == null ? null : ev.getItemType().name(), ev.getUserId(), ev.getDeviceId(),
                ev.getTenantId(), ev.getEventTime() == null ? null : ev.getEventTime().toEpochMilli(),
                ev.getAction(), ev.getOutcome(), ev.getHttpStatus(), ev.getVia(), ev.getClientIp(),
                ev.getChangeSeq(), ev.getDetailsHash()
        };
        StringBuilder sb = new StringBuilder(512);
        for (Object f : fields) {
            if (f == null) {
                // Null is written as "-;", which differs from an empty string written as "0:;".
                sb.append("-;");
            } else {
                String s = f.toString();
                // Length-prefixed so field boundaries stay unambiguous: "ALLOW" becomes
                // "5:ALLOW;". The length counts Java chars.
                sb.append(s.length()).append(':').append(s).append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes, 64 characters long.
     */
    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
