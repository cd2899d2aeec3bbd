/*
 * Serves the flow object-count endpoints: listing the countable object kinds, listing a
 * workspace's flows that reference a kind, and counting objects on one flow's nodes over a time
 * window. Listing kinds and counting both delegate to the count service. The two endpoints that
 * take a workspace or flow run a VIEW permission check before they return data. Each refusal or
 * bad input returns a JSON body with a code and a message instead of throwing.
 */
package com.eldanix.flow.objects;

import com.eldanix.model.AccessRight;
import com.eldanix.model.Flow;
import com.eldanix.repository.FlowRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.FlowService;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Подсчёт объектов на узлах схемы: сервер сообщает, какие виды объектов он
 * умеет посчитать и сколько их за заданное окно времени.
 */
@RestController
@RequestMapping("/v1/flow")
@PreAuthorize("isAuthenticated()")
@Profile("server")
public class FlowObjectCountController {

    /**
     * Used only to load a flow together with its nodes payload before counting.
     */
    private final FlowService flows;
    private final FlowRepository flowRepository;
    private final FlowObjectCountService counts;
    private final AccessManager accessManager;

    public FlowObjectCountController(FlowService flows, FlowRepository flowRepository,
                                     FlowObjectCountService counts, AccessManager accessManager) {
        this.flows = flows;
        this.flowRepository = flowRepository;
        this.counts = counts;
        this.accessManager = accessManager;
    }

    /** Виды объектов, которые сервер умеет считать, и состояния каждого вида. */
    @GetMapping("/object-kinds")
    public ResponseEntity<?> kinds() {
        // The kinds come back upper-cased, in the order the counters were registered, because the
        // service keys its LinkedHashMap that way.
        return ResponseEntity.ok(counts.availableKinds());
    }

    /**
     * Схемы {@code workspaceId}, ссылающиеся на вид объектов {@code kind}.
     * Возвращает краткий список {@code id + name}.
     */
    @GetMapping("/object-kinds/{kind}/flows")
    public ResponseEntity<?> flowsUsing(@CurrentUser UserPrincipal user,
                                        @RequestParam UUID workspaceId,
                                        @PathVariable String kind) {
        // The check runs on the workspace id before the repository query, so a denied caller never
        // triggers a lookup.
        if (!accessManager.hasPermission(user.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                    "code", "FORBIDDEN", "message", "Нет доступа к пространству"));
        }
        // The kind is upper-cased with Locale.ROOT so it matches the service's keys whatever the
        // request casing. String.valueOf turns a null name into "null" because Map.of rejects null
        // values.
        return ResponseEntity.ok(
                flowRepository.findReferencingObjectKind(workspaceId, kind.toUpperCase(Locale.ROOT))
                        .stream()
                        .map(f -> Map.of("id", f.getId(), "name", String.valueOf(f.getName())))
                        .toList());
    }

    /**
     * Посчитать объекты по узлам схемы {@code flowId} за окно {@code from}..{@code to}.
     * {@code from}/{@code to} — ISO‑8601 моменты времени ({@code Instant.parse}).
     */
    @GetMapping("/{flowId}/object-counts")
    public ResponseEntity<?> countsFor(@CurrentUser UserPrincipal user,
                                       @PathVariable UUID flowId,
                                       @RequestParam String from,
                                       @RequestParam String to) {
        Instant fromTs;
        Instant toTs;
        // Both bounds are parsed inside one try, so a bad value in either gives BAD_WINDOW. Their
        // order is not checked here: if to is not after from, the service returns an empty list.
        try {
            fromTs = Instant.parse(from);
            toTs = Instant.parse(to);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(Map.of(
                    "code", "BAD_WINDOW",
                    "message", "Неверный промежуток времени"));
        }
        Flow flow;
        // Any exception from the lookup becomes 404, not only a missing flow.
        try {
            flow = flows.findFlowWithPayloadOrThrow(flowId);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of(
                    "code", "NOT_FOUND", "message", "Схема не найдена"));
        }
        // Unlike flowsUsing, this check uses the flow's own id rather than a workspace id.
        if (!accessManager.hasPermission(user.getId().toString(), flow.getId(), AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                    "code", "FORBIDDEN", "message", "Нет доступа к схеме"));
        }
        // The root id is preferred and the parent id is the fallback. If both are null, null is
        // passed on.
        UUID workspaceId = flow.getRootId() != null ? flow.getRootId() : flow.getParentId();
        // Nodes with unknown kinds or failing counters are skipped by the service, so the result
        // can hold fewer entries than the flow has bound nodes.
        return ResponseEntity.ok(counts.countFor(workspaceId, flow.getNodes(), fromTs, toTs));
    }
}
