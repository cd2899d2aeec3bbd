/*
 * Serves admin-only cluster endpoints, active under the server profile, that report node health,
 * Flyway migration status and rollout state, and that can promote or abort a rollout. Every
 * handler first checks the request's claims and answers 401 unless the token type is ADMIN. The
 * overview combines the node list, migration status and rollout state built by the private
 * helpers. The node list is derived from the cluster_lease table. Promote and abort change the
 * rollout fields both in the in-memory ExternalConfig and in the persisted external properties
 * file. They then audit-log the rollout state captured before and after the change.
 */
package com.eldanix.config;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.cluster.InstanceIdProvider;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.info.GitProperties;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data/auth/admin/api/cluster")
@RequiredArgsConstructor
@Profile("server")
public class AdminClusterController {
  private final InstanceIdProvider instanceIdProvider;
  private final DbLeaseService dbLeaseService;
  private final JdbcTemplate jdbcTemplate;
  private final ExternalConfig externalConfig;
  private final AdminExternalPropertiesService adminExternalPropertiesService;
  private final AdminOpsAuditService adminOpsAuditService;
  /**
   * Spring injects an empty Optional when no such bean exists; the fallbacks are "unknown" for
   * version and commit, and available=false for migrations.
   */
  private final Optional<Flyway> flyway;
  private final Optional<BuildProperties> buildProperties;
  private final Optional<GitProperties> gitProperties;

  @GetMapping("/overview")
  public ResponseEntity<?> overview(HttpServletRequest request) {
    if (!isAdmin(request)) return unauthorizedResponse();
    return ResponseEntity.ok(buildOverview());
  }

  @GetMapping("/nodes")
  public ResponseEntity<?> nodes(HttpServletRequest request) {
    if (!isAdmin(request)) return unauthorizedResponse();
    // The node list is wrapped under "content" instead of being returned as a bare JSON array.
    return ResponseEntity.ok(Map.of("content", buildNodes()));
  }

  @GetMapping("/migrations")
  public ResponseEntity<?> migrations(HttpServletRequest request) {
    if (!isAdmin(request)) return unauthorizedResponse();
    return ResponseEntity.ok(buildMigrationStatus());
  }

  @GetMapping("/rollout")
  public ResponseEntity<?> rollout(HttpServletRequest request) {
    if (!isAdmin(request)) return unauthorizedResponse();
    return ResponseEntity.ok(buildRolloutState());
  }

  @PostMapping("/refresh-health")
  public ResponseEntity<?> refreshHealth(HttpServletRequest request) {
    if (!isAdmin(request)) return unauthorizedResponse();
    // One snapshot is built and used both as the audit payload and as the response, so the two
    // always match.
    Map<String, Object> snapshot = buildOverview();
    adminOpsAuditService.log(
      adminSubject(request),
      "cluster.refresh-health",
      "cluster",
      null,
      "SUCCESS",
      "manual refresh",
      null,
      snapshot,
      null,
      requestId(request),
      null
    );
    return ResponseEntity.ok(snapshot);
  }

  @PostMapping("/promote-rollout")
  public ResponseEntity<?> promoteRollout(HttpServletRequest request, @RequestBody(required = false) RolloutAction payload) {
    if (!isAdmin(request)) return unauthorizedResponse();

    String reason = payload == null ? null : payload.reason();
    String targetVersion = payload == null ? null : payload.targetVersion();
    // A missing body or a blank nextPhase defaults to "rollout"; nextPhase is stored untrimmed,
    // unlike targetVersion.
    String nextPhase = (payload == null || !hasText(payload.nextPhase())) ? "rollout" : payload.nextPhase();
    // Captured before any mutation so the audit entry can show the state change.
    Map<String, Object> before = buildRolloutState();

    // Memory is updated before the file; if a file update throws, the exception propagates with
    // the in-memory fields already changed and no audit entry written.
    externalConfig.setClusterRolloutPhase(nextPhase);
    // A blank or absent targetVersion keeps the previous target; "  2.1 " is stored as "2.1".
    if (hasText(targetVersion)) {
      externalConfig.setClusterRolloutTargetVersion(targetVersion.trim());
      adminExternalPropertiesService.update("cluster.rollout.target-version", targetVersion.trim());
    }
    // ISO-8601 text from Instant; the file receives the same string by reading it back from
    // ExternalConfig.
    externalConfig.setClusterRolloutUpdatedAt(Instant.now().toString());
    adminExternalPropertiesService.update("cluster.rollout.phase", nextPhase);
    adminExternalPropertiesService.update("cluster.rollout.updated-at", externalConfig.getClusterRolloutUpdatedAt());

    Map<String, Object> after = buildRolloutState();
    adminOpsAuditService.log(
      adminSubject(request),
      "cluster.promote-rollout",
      "rollout",
      null,
      "SUCCESS",
      reason,
      before,
      after,
      payload,
      requestId(request),
      null
    );
    return ResponseEntity.ok(after);
  }

  @PostMapping("/abort-rollout")
  public ResponseEntity<?> abortRollout(HttpServletRequest request, @RequestBody(required = false) RolloutAction payload) {
    if (!isAdmin(request)) return unauthorizedResponse();

    // The "abort" reason applies only when there is no body; a body without a reason logs null.
    String reason = payload == null ? "abort" : payload.reason();
    Map<String, Object> before = buildRolloutState();
    externalConfig.setClusterRolloutPhase("aborted");
    externalConfig.setClusterRolloutUpdatedAt(Instant.now().toString());
    adminExternalPropertiesService.update("cluster.rollout.phase", "aborted");
    adminExternalPropertiesService.update("cluster.rollout.updated-at", externalConfig.getClusterRolloutUpdatedAt());

    Map<String, Object> after = buildRolloutState();
    adminOpsAuditService.log(
      adminSubject(request),
      "cluster.abort-rollout",
      "rollout",
      null,
      "SUCCESS",
      reason,
      before,
      after,
      payload,
      requestId(request),
      null
    );
    return ResponseEntity.ok(after);
  }

  private Map<String, Object> buildOverview() {
    List<Map<String, Object>> nodes = buildNodes();
    Map<String, Object> migrations = buildMigrationStatus();
    Map<String, Object> rollout = buildRolloutState();

    // Only an explicit Boolean TRUE counts as healthy.
    int healthy = 0;
    for (Map<String, Object> n : nodes) {
      if (Boolean.TRUE.equals(n.get("healthy"))) healthy++;
    }

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("instanceId", instanceIdProvider.getInstanceId());
    result.put("version", currentVersion());
    result.put("commit", currentCommit());
    result.put("nodesTotal", nodes.size());
    result.put("nodesHealthy", healthy);
    // Degraded is every node not counted healthy, e.g. 3 nodes with 2 healthy gives 1.
    result.put("nodesDegraded", Math.max(0, nodes.size() - healthy));
    result.put("migrations", migrations);
    result.put("rollout", rollout);
    result.put("lease", dbLeaseService.snapshot());
    result.put("generatedAt", Instant.now().toString());
    return result;
  }

  private List<Map<String, Object>> buildNodes() {
    // Taken once so every lease row is judged against the same instant.
    long now = System.currentTimeMillis();
    String localNodeId = instanceIdProvider.getInstanceId();
    List<Map<String, Object>> nodes = new ArrayList<>();
    // The local node is always listed first and always reported UP, even with no leases.
    Map<String, Object> local = new LinkedHashMap<>();
    local.put("nodeId", localNodeId);
    local.put("role", "api");
    local.put("version", currentVersion());
    local.put("commit", currentCommit());
    local.put("leaseCount", 0L);
    local.put("lastHeartbeatAt", Timestamp.from(Instant.now()));
    local.put("healthy", true);
    local.put("status", "UP");
    nodes.add(local);

    // One row per lease holder: the latest lock expiry serves as its heartbeat, and the row count
    // as its lease count.
    try {
      List<Map<String, Object>> observed = jdbcTemplate.query(
        "SELECT locked_by, MAX(locked_until_ms) AS max_until, COUNT(*) AS lease_count FROM cluster_lease GROUP BY locked_by",
        (rs, i) -> {
          String nodeId = rs.getString("locked_by");
          // SQL NULL reads as 0, which yields a null lastHeartbeatAt.
          long maxUntil = rs.getLong("max_until");
          // A holder is healthy while any of its leases is unexpired; with now=1000,
          // max_until=1500 gives UP and 900 gives STALE.
          boolean healthy = maxUntil > now;
          Map<String, Object> row = new LinkedHashMap<>();
          row.put("nodeId", nodeId);
          row.put("role", "api");
          // Build info is only known for this node, so other holders report "unknown".
          row.put("version", nodeId != null && nodeId.equals(localNodeId) ? currentVersion() : "unknown");
          row.put("commit", nodeId != null && nodeId.equals(localNodeId) ? currentCommit() : "unknown");
          row.put("leaseCount", rs.getLong("lease_count"));
          row.put("lastHeartbeatAt", maxUntil > 0L ? new Timestamp(maxUntil) : null);
          row.put("healthy", healthy);
          row.put("status", healthy ? "UP" : "STALE");
          return row;
        }
      );
      // The local holder's row is merged into the first entry, replacing only leaseCount and
      // lastHeartbeatAt while that entry stays UP; other holders, including a null holder, are
      // appended.
      for (Map<String, Object> item : observed) {
        if (!localNodeId.equals(item.get("nodeId"))) {
          nodes.add(item);
        } else {
          local.put("leaseCount", item.get("leaseCount"));
          local.put("lastHeartbeatAt", item.get("lastHeartbeatAt"));
        }
      }
    } catch (Exception ignore) {
      // Lease data unavailable: only the local node is reported.
    }

    return nodes;
  }

  private Map<String, Object> buildMigrationStatus() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("available", flyway.isPresent());
    out.put("generatedAt", Instant.now().toString());
    // The keys match the Flyway case so clients can read the same shape either way.
    if (flyway.isEmpty()) {
      out.put("currentVersion", null);
      out.put("pendingCount", 0);
      out.put("failedCount", 0);
      out.put("pending", List.of());
      out.put("failed", List.of());
      return out;
    }

    // safeArray turns a null result into an empty array so the loops below need no null checks.
    MigrationInfo[] pending = safeArray(flyway.get().info().pending());
    MigrationInfo[] all = safeArray(flyway.get().info().all());
    MigrationInfo current = flyway.get().info().current();

    List<Map<String, Object>> pendingList = new ArrayList<>();
    for (MigrationInfo info : pending) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("version", info.getVersion() == null ? null : info.getVersion().toString());
      item.put("description", info.getDescription());
      pendingList.add(item);
    }

    List<Map<String, Object>> failedList = new ArrayList<>();
    // Failed migrations are found across all known migrations, not only pending ones.
    for (MigrationInfo info : all) {
      if (info.getState() != null && info.getState().isFailed()) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("version", info.getVersion() == null ? null : info.getVersion().toString());
        item.put("description", info.getDescription());
        item.put("state", String.valueOf(info.getState()));
        failedList.add(item);
      }
    }

    // Null when no migration has been applied or the current one has no version.
    out.put("currentVersion", current != null && current.getVersion() != null ? current.getVersion().toString() : null);
    out.put("pendingCount", pendingList.size());
    out.put("failedCount", failedList.size());
    out.put("pending", pendingList);
    out.put("failed", failedList);
    return out;
  }

  /**
   * Reads the live ExternalConfig values, so after promote or abort this reflects the new state at
   * once.
   */
  private Map<String, Object> buildRolloutState() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("mode", externalConfig.getClusterRolloutMode());
    out.put("phase", externalConfig.getClusterRolloutPhase());
    out.put("targetVersion", externalConfig.getClusterRolloutTargetVersion());
    out.put("updatedAt", externalConfig.getClusterRolloutUpdatedAt());
    out.put("instanceId", instanceIdProvider.getInstanceId());
    return out;
  }

  private String currentVersion() {
    if (buildProperties.isPresent()) return buildProperties.get().getVersion();
    return "unknown";
  }

  /**
   * Prefers the short commit id, then the full id, then "unknown".
   */
  private String currentCommit() {
    if (gitProperties.isPresent()) {
      String commit = gitProperties.get().getShortCommitId();
      if (hasText(commit)) return commit;
      String full = gitProperties.get().getCommitId();
      return hasText(full) ? full : "unknown";
    }
    return "unknown";
  }

  private static MigrationInfo[] safeArray(MigrationInfo[] value) {
    return value == null ? new MigrationInfo[0] : value;
  }

  /**
   * The check is case-insensitive, so "admin" also passes. A missing claims attribute or typ claim
   * denies access.
   */
  private boolean isAdmin(HttpServletRequest request) {
    Claims claims = (Claims) request.getAttribute("claims");
    return claims != null && "ADMIN".equalsIgnoreCase(claims.get("typ", String.class));
  }

  private String adminSubject(HttpServletRequest request) {
    Claims claims = (Claims) request.getAttribute("claims");
    // The "admin" fallback only matters when no claims are present; the subject itself may still
    // be null.
    return claims == null ? "admin" : claims.getSubject();
  }

  private String requestId(HttpServletRequest request) {
    // A blank header becomes null; otherwise the value is trimmed.
    String value = request.getHeader("X-Request-Id");
    return hasText(value) ? value.trim() : null;
  }

  private ResponseEntity<String> unauthorizedResponse() {
    return ResponseEntity.status(401).body("Unauthorized access");
  }

  private static boolean hasText(String value) {
    return value != null && !value.trim().isEmpty();
  }

  /**
   * Every field may be null; the handlers apply their own defaults.
   */
  public record RolloutAction(String reason, String nextPhase, String targetVersion) {}
}
