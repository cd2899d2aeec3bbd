/*
 * Exposes read-only audit endpoints under /v1/audit: view aggregates for one item, the
 * access-event list for one item with display names, and a hash-chain check over a workspace's
 * sequence range. Each endpoint first asks AuditAuthorizationService.canReadAudit about the caller
 * and target, and answers 403 on refusal before any lookup. The two item endpoints parse the item
 * type case-insensitively into ParentType and answer 400 for unknown values. UserRepository and
 * ItemViewSummaryService are optional beans, so the responses fall back to null names or a zero
 * summary when they are absent.
 */
package com.eldanix.controller;

import com.eldanix.audit.AccessEvent;
import com.eldanix.audit.AccessEventRepo;
import com.eldanix.audit.AuditAuthorizationService;
import com.eldanix.audit.AuditChainVerificationResult;
import com.eldanix.audit.AuditDbCircuitBreaker;
import com.eldanix.audit.AuditHashingService;
import com.eldanix.audit.ItemViewSummaryService;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/audit")
public class AuditController {

    private final AccessEventRepo accessEventRepo;
    private final AuditAuthorizationService auditAuth;
    private final AuditHashingService hashingService;
    private final AuditDbCircuitBreaker dbCircuitBreaker;

    /**
     * Optional bean: when it is absent, getAuditForItem leaves every userName null.
     */
    @Autowired(required = false)
    private UserRepository userRepository;

    /**
     * Optional bean: when it is absent, getViewsForItem returns only the two zero counts.
     */
    @Autowired(required = false)
    private ItemViewSummaryService viewSummaryService;

    public AuditController(
            AccessEventRepo accessEventRepo,
            AuditAuthorizationService auditAuth,
            AuditHashingService hashingService,
            AuditDbCircuitBreaker dbCircuitBreaker
    ) {
        this.accessEventRepo = accessEventRepo;
        this.auditAuth = auditAuth;
        this.hashingService = hashingService;
        this.dbCircuitBreaker = dbCircuitBreaker;
    }

    /**
     * Aggregated views for a single item.
     * Returns total view count, distinct viewers, last viewed, and a per-user
     * breakdown.
     */
    @GetMapping("/items/{itemType}/{itemId}/views")
    public ResponseEntity<?> getViewsForItem(
            @CurrentUser UserPrincipal caller,
            @PathVariable String itemType,
            @PathVariable UUID itemId) {
        ParentType pt;
        try {
            // Locale.ROOT keeps the upper-casing independent of the server locale, so "workspace"
            // maps to WORKSPACE; valueOf throws for unknown names, and the catch turns that into a
            // 400 that echoes the raw value.
            pt = ParentType.valueOf(itemType.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Unknown itemType: " + itemType);
        }
        // Authorization runs before the service check, so a refused caller gets 403 even when no
        // summary service exists.
        if (!auditAuth.canReadAudit(caller.getId(), pt, itemId)) {
            return ResponseEntity.status(403).build();
        }
        if (viewSummaryService == null) {
            // This reduced body has no lastViewed or viewers keys, so clients must treat them as
            // optional.
            return ResponseEntity.ok(Map.of("totalViews", 0, "distinctViewers", 0));
        }
        ItemViewSummaryService.Summary summary = viewSummaryService.summarize(pt, itemId);
        // LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("totalViews", summary.totalViews());
        out.put("distinctViewers", summary.distinctViewers());
        out.put("lastViewed", summary.lastViewed());
        List<Map<String, Object>> viewers = new ArrayList<>();
        for (ItemViewSummaryService.Viewer v : summary.viewers()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("userId", v.userId());
            row.put("userName", v.userName());
            row.put("viewCount", v.viewCount());
            row.put("firstViewed", v.firstViewed());
            row.put("lastViewed", v.lastViewed());
            viewers.add(row);
        }
        out.put("viewers", viewers);
        return ResponseEntity.ok(out);
    }

    @GetMapping("/items/{itemType}/{itemId}")
    public ResponseEntity<?> getAuditForItem(
            @CurrentUser UserPrincipal caller,
            @PathVariable String itemType,
            @PathVariable UUID itemId,
            @RequestParam(name = "limit", defaultValue = "200") int limit
    ) {
        ParentType pt;
        try {
            pt = ParentType.valueOf(itemType.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Unknown itemType: " + itemType);
        }

        if (!auditAuth.canReadAudit(caller.getId(), pt, itemId)) {
            return ResponseEntity.status(403).build();
        }

        // Clamps the page size to 1..2000: 0 or -5 becomes 1, 5000 becomes 2000, and 50 stays 50.
        // Only the first page is read, newest events first.
        int safeLimit = Math.min(Math.max(limit, 1), 2000);
        List<AccessEvent> events = accessEventRepo.findByItemIdAndItemTypeOrderByEventTimeDesc(
                itemId, pt, PageRequest.of(0, safeLimit));

        Map<UUID, String> names = new HashMap<>();
        if (userRepository != null) {
            // Distinct non-null user ids are resolved in one batch call rather than one lookup per
            // event.
            Set<UUID> ids = events.stream()
                    .map(AccessEvent::getUserId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (!ids.isEmpty()) {
                for (User user : userRepository.findAllById(ids)) {
                    // A null or blank name (for example "  ") falls back to the user's email.
                    String display = (user.getName() != null && !user.getName().isBlank())
                            ? user.getName() : user.getEmail();
                    names.put(user.getId(), display);
                }
            }
        }

        List<Map<String, Object>> out = new ArrayList<>(events.size());
        for (AccessEvent ev : events) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", ev.getId());
            row.put("eventTime", ev.getEventTime());
            row.put("userId", ev.getUserId());
            // Events without a user, or whose user was not found, get a null userName because
            // names has no entry for them.
            row.put("userName", names.get(ev.getUserId()));
            row.put("action", ev.getAction());
            row.put("outcome", ev.getOutcome());
            row.put("via", ev.getVia());
            row.put("httpStatus", ev.getHttpStatus());
            row.put("chainSeq", ev.getChainSeq());
            out.add(row);
        }
        return ResponseEntity.ok(out);
    }

    /**
     * Validates the audit hash chain of a workspace within a sequence range.
     */
    @GetMapping("/workspaces/{workspaceId}/verify")
    public ResponseEntity<?> verifyWorkspaceChain(
            @CurrentUser UserPrincipal caller,
            @PathVariable UUID workspaceId,
            @RequestParam(name = "fromSeq", defaultValue = "1") long fromSeq,
            @RequestParam(name = "toSeq", required = false) Long toSeq
    ) {
        if (!auditAuth.canReadAudit(caller.getId(), ParentType.WORKSPACE, workspaceId)) {
            return ResponseEntity.status(403).build();
        }
        // fromSeq values below 1, such as 0 or -3, are raised to 1.
        long start = Math.max(fromSeq, 1L);
        // A reversed range, for example fromSeq 10 and toSeq 5, is answered with 200 and ok=false,
        // INVALID_RANGE, checked 0 and brokenAtSeq 10, without calling verifyWorkspace.
        if (toSeq != null && toSeq < start) {
            return ResponseEntity.ok(AuditChainVerificationResult.builder()
                    .ok(false)
                    .scope(hashingService.scopeForWorkspace(workspaceId))
                    .fromSeq(start)
                    .toSeq(toSeq)
                    .checked(0L)
                    .brokenAtSeq(start)
                    .error("INVALID_RANGE")
                    .build());
        }
        // With no toSeq, Long.MAX_VALUE stands as an open upper bound.
        long end = (toSeq == null) ? Long.MAX_VALUE : toSeq;
        AuditChainVerificationResult result = hashingService.verifyWorkspace(workspaceId, start, end);
        // If the DB breaker is open, answer 503 + Retry-After rather than a
        // "chain broken" result.
        if (result != null && !result.isOk() && "CIRCUIT_OPEN".equalsIgnoreCase(result.getError())) {
            // A non-positive value means no Retry-After header is sent; the 503 is still returned.
            long retryAfter = dbCircuitBreaker.retryAfterSeconds();
            ResponseEntity.BodyBuilder builder = ResponseEntity.status(503);
            if (retryAfter > 0) {
                builder.header("Retry-After", String.valueOf(retryAfter));
            }
            return builder.body(new ApiErrorResponse(false,
                    "Audit verification temporarily unavailable", "CIRCUIT_OPEN"));
        }
        // Every other result, including a broken chain, goes back as 200 with the verification
        // body.
        return ResponseEntity.ok(result);
    }
}
