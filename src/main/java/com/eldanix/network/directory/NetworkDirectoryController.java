package com.eldanix.network.directory;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.presence.AvailabilityStatus;
import com.eldanix.network.presence.NodePresenceService;
import com.eldanix.network.presence.VerificationStatus;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The read and manage face of the Network's directory.
 *
 * <p>The read endpoints take no caller. The endpoints that list or change the
 * neighbours this node asks are owner-only through {@link NetworkAdminGuard}.
 *
 * <p>The read models carry the stored verification and availability keys of
 * each card.
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/v1/network/directory")
public class NetworkDirectoryController {

  private final NetworkDirectoryService directory;
  private final NetworkDirectorySync sync;
  private final NodePresenceService presence;
  private final NetworkAdminGuard admin;

  /**
   * How old the newest successful sync may be, in hours, before the catalogue
   * is called stale.
   */
  @Value("${network.directory.knowledgeStaleHours:6}")
  private long knowledgeStaleHours;

  /**
   * Card cap the published-cards feed returns, bounding what one poll relays to
   * a neighbour.
   */
  @Value("${network.directory.publishLimit:500}")
  private int publishLimit;

  public record SearchRequest(String query) {}
  public record HostRequest(String baseUrl, String label) {}

  /** The browse list, with this node's own card pinned in front of it. */
  @Operation(summary = "Organisations visible in this network")
  @GetMapping("/listed")
  public ResponseEntity<?> listed() {
    // LinkedHashMap keeps the response keys in insertion order.
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("self", selfPayload());
    response.put("organizations", directory.payloads(directory.listed()));
    response.put("sources", sourcePayloads());
    response.put("knowledge", knowledge());
    response.put("generatedAt", java.time.Instant.now().toString());
    return ResponseEntity.ok(response);
  }

  @Operation(summary = "Organisations that appeared recently")
  @GetMapping("/recent")
  public ResponseEntity<?> recent() {
    return ResponseEntity
        .ok(Map.of("organizations", directory.payloads(directory.recent()), "knowledge", knowledge()));
  }

  @Operation(summary = "Organisations we have not heard from lately")
  @GetMapping("/stale")
  public ResponseEntity<?> stale() {
    return ResponseEntity.ok(Map.of("organizations", directory.payloads(directory.stale()), "knowledge", knowledge()));
  }

  @Operation(summary = "Organisations no longer listed by their source")
  @GetMapping("/withdrawn")
  public ResponseEntity<?> withdrawn() {
    return ResponseEntity
        .ok(Map.of("organizations", directory.payloads(directory.withdrawn()), "knowledge", knowledge()));
  }

  /**
   * Search the catalogue. A missing body searches with no query and echoes an
   * empty one back.
   */
  @Operation(summary = "Search the catalogue")
  @PostMapping("/search")
  public ResponseEntity<?> search(@RequestBody(required = false) SearchRequest request) {
    // Map.of rejects null values, so a missing body or query is echoed as an empty string. The
    // search itself still receives null.
    String query = request == null ? null : request.query();
    return ResponseEntity.ok(Map.of("query", query == null ? "" : query,
        "organizations", directory.payloads(directory.search(query)),
        "knowledge", knowledge()));
  }

  /**
   * One organisation's card, looked up by node id or handle. This node's own id
   * returns its own card; a card never seen here is a 404.
   */
  @Operation(summary = "One organisation's card as we hold it")
  @GetMapping("/card/{nodeIdOrHandle}")
  public ResponseEntity<?> card(@PathVariable String nodeIdOrHandle) {
    // The own node id is answered from live presence and never from a stored entry. Only the id is
    // matched here, so a handle always goes to the directory lookup.
    if (presence.card().nodeId().equals(nodeIdOrHandle)) {
      return ResponseEntity.ok(selfPayload());
    }
    return directory.find(nodeIdOrHandle)
        .map(entry -> ResponseEntity.ok(directory.toPayload(entry, java.time.Instant.now())))
        .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(Map.<String, Object>of("message", "Такой организации мы пока не видели")));
  }

  /**
   * The cards this node publishes to its neighbours: its own signed card when it
   * is publishable, then the verified entries it holds, up to the publish limit.
   */
  @Operation(summary = "The cards this node publishes to the network")
  @GetMapping("/published")
  public ResponseEntity<?> published() {
    List<Map<String, Object>> cards = new ArrayList<>();

    // The own card goes in first, so the cap can never crowd it out. When the node is not
    // publishable, the feed holds only relayed cards.
    if (presence.publishable()) {
      NodePresenceService.SignedPresenceCard signed = presence.signedCard();
      Map<String, Object> own = new LinkedHashMap<>();
      own.put("card", signed.card().toMap());
      own.put("signature", signed.signature());
      own.put("self", true);
      cards.add(own);
    }

    for (DirectoryEntry entry : directory.listed()) {
      // The cap is never below 1, and the own card counts toward it. With a limit of 500 and a
      // publishable own card, at most 499 held entries are relayed. A limit of 0 still allows one
      // card.
      if (cards.size() >= Math.max(1, publishLimit)) {
        break;
      }
      // Only verified cards are relayed.
      if (!VerificationStatus.SIGNATURE_VERIFIED.name().equals(entry.getVerification())
          && !VerificationStatus.SELF_VERIFIED.name().equals(entry.getVerification())) {
        continue;
      }
      Map<String, Object> card = directory.readCard(entry);
      // An entry with no readable card is skipped and does not use up a slot under the cap.
      if (card == null) {
        continue;
      }
      Map<String, Object> relayed = new LinkedHashMap<>();
      relayed.put("card", card);
      relayed.put("signature", entry.getSignature());
      relayed.put("self", false);
      cards.add(relayed);
    }

    Map<String, Object> publisher = new LinkedHashMap<>();
    publisher.put("nodeId", presence.card().nodeId());
    publisher.put("displayName", presence.card().displayName());

    Map<String, Object> response = new LinkedHashMap<>();
    response.put("publisher", publisher);
    response.put("cards", cards);
    response.put("observedAt", java.time.Instant.now().toString());
    return ResponseEntity.ok(response);
  }

  /**
   * The neighbours this node asks about the wider network. Owner-only, it is a
   * list of addresses.
   */
  @Operation(summary = "Neighbours we ask about the network (owner only)")
  @GetMapping("/hosts")
  public ResponseEntity<?> hosts(HttpServletRequest request) {
    // The owner check comes first, because the list exposes neighbour addresses.
    if (!admin.isAdmin(request)) {
      return forbidden();
    }
    return ResponseEntity.ok(Map.of("hosts", sourcePayloads()));
  }

  @Operation(summary = "Add a neighbour to ask (owner only)")
  @PostMapping("/hosts")
  public ResponseEntity<?> addHost(HttpServletRequest request, @RequestBody HostRequest body) {
    if (!admin.isAdmin(request)) {
      return forbidden();
    }
    // A missing body or a blank base URL is rejected before the sync layer sees it.
    if (body == null || body.baseUrl() == null || body.baseUrl().isBlank()) {
      return ResponseEntity.badRequest().body(Map.<String, Object>of("message", "Нужен адрес соседа"));
    }
    // The caller's subject is passed along with the change.
    DirectoryPeer peer = sync.addPeer(body.baseUrl(), body.label(), admin.subject(request));
    return ResponseEntity.ok(peerPayload(peer, java.time.Instant.now()));
  }

  @Operation(summary = "Stop asking a neighbour (owner only)")
  @DeleteMapping("/hosts/{id}")
  public ResponseEntity<?> removeHost(HttpServletRequest request, @PathVariable UUID id) {
    if (!admin.isAdmin(request)) {
      return forbidden();
    }
    // An id with no matching neighbour gives a 404.
    return sync.removePeer(id, admin.subject(request))
        .map(peer -> ResponseEntity.ok(peerPayload(peer, java.time.Instant.now())))
        .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(Map.<String, Object>of("message", "Не нашли такого соседа")));
  }

  @Operation(summary = "Ask the neighbours now (owner only)")
  @PostMapping("/refresh")
  public ResponseEntity<?> refresh(HttpServletRequest request) {
    if (!admin.isAdmin(request)) {
      return forbidden();
    }
    return ResponseEntity.ok(sync.refresh());
  }

  /**
   * The freshness the whole catalogue is labelled from, computed across every
   * enabled neighbour: how many there are, how many last synced OK, and the
   * newest successful sync among them.
   */
  private Map<String, Object> knowledge() {
    // Only enabled neighbours count toward freshness, while sourcePayloads lists every neighbour,
    // disabled ones included.
    List<DirectoryPeer> all = sync.peers().stream().filter(DirectoryPeer::isEnabled).toList();
    Date newest = null;
    int reachable = 0;
    for (DirectoryPeer peer : all) {
      // A neighbour counts as reachable only when its last status is "OK". Its last successful
      // sync time still counts toward the newest one even when the latest attempt failed.
      if ("OK".equals(peer.getSyncStatus())) {
        reachable++;
      }
      Date at = peer.getLastSuccessfulSyncAt();
      if (at != null && (newest == null || at.after(newest))) {
        newest = at;
      }
    }
    boolean everSynced = newest != null;
    // The catalogue is stale when it was never synced or when the newest success is older than the
    // window. With 6 hours, a sync 7 hours ago is stale. A setting of 0 or less acts as 1 hour.
    boolean stale =
        !everSynced
            || newest.toInstant()
                .isBefore(java.time.Instant.now().minus(java.time.Duration.ofHours(Math.max(1, knowledgeStaleHours))));

    // newest is null when nothing has synced, and LinkedHashMap accepts null values where Map.of
    // would not.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("sources", all.size());
    m.put("reachableSources", reachable);
    m.put("lastSuccessfulSyncAt", NetworkDirectoryService.iso(newest));
    m.put("everSynced", everSynced);
    m.put("stale", stale);
    return m;
  }

  private List<Map<String, Object>> sourcePayloads() {
    // One timestamp is shared by all rows, so their ages are measured against the same instant.
    java.time.Instant now = java.time.Instant.now();
    List<Map<String, Object>> out = new ArrayList<>();
    for (DirectoryPeer peer : sync.peers()) {
      out.add(peerPayload(peer, now));
    }
    return out;
  }

  private Map<String, Object> peerPayload(DirectoryPeer peer, java.time.Instant now) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", peer.getId() == null ? null : peer.getId().toString());
    m.put("baseUrl", peer.getBaseUrl());
    m.put("label", peer.getLabel());
    m.put("nodeId", peer.getNodeId());
    m.put("origin", peer.getOrigin());
    m.put("enabled", peer.isEnabled());
    m.put("status", peer.getSyncStatus());
    m.put("lastSyncAt", NetworkDirectoryService.iso(peer.getLastSyncAt()));
    m.put("lastSuccessfulSyncAt", NetworkDirectoryService.iso(peer.getLastSuccessfulSyncAt()));
    m.put("lastError", peer.getLastError());
    m.put("cards", peer.getLastCardCount());
    if (peer.getLastSuccessfulSyncAt() != null) {
      // A success time later than now is clamped to an age of 0. A sync 90 seconds ago gives 90.
      m.put("ageSeconds", Math.max(0, java.time.Duration
          .between(peer.getLastSuccessfulSyncAt().toInstant(), now).getSeconds()));
    } else {
      // The key is kept with a null value, so every neighbour row has the same fields.
      m.put("ageSeconds", null);
    }
    return m;
  }

  /**
   * This node's own card in browse shape, marked online and self-verified.
   */
  private Map<String, Object> selfPayload() {
    NodePresenceService.SignedPresenceCard signed = presence.signedCard();
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("nodeId", signed.card().nodeId());
    m.put("displayName", signed.card().displayName());
    m.put("handle", signed.card().handle());
    m.put("actorKind", signed.card().actorKind());
    m.put("description", signed.card().description());
    // Only the first endpoint is shown. An empty list gives null.
    m.put("endpoint", signed.card().endpoints().isEmpty() ? null : signed.card().endpoints().get(0));
    m.put("visibility", signed.card().visibility());
    m.put("lifecycleStatus", signed.card().lifecycleStatus());
    // The own card is always reported online and self-verified, whatever is stored for it.
    m.put("availability", AvailabilityStatus.ONLINE.name());
    m.put("verification", VerificationStatus.SELF_VERIFIED.name());
    m.put("self", true);
    // Whether this node publishes its own card to the network.
    m.put("published", presence.publishable());
    m.put("readiness", presence.readiness().toMap());
    m.put("card", signed.card().toMap());
    m.put("signature", signed.signature());
    return m;
  }

  private ResponseEntity<?> forbidden() {
    return ResponseEntity.status(HttpStatus.FORBIDDEN)
        .body(Map.<String, Object>of("message", "Это решает владелец установки"));
  }

  /**
   * Sets the thresholds directly, for use without Spring's property binding.
   */
  void configure(long knowledgeStaleHours, int publishLimit) {
    this.knowledgeStaleHours = knowledgeStaleHours;
    this.publishLimit = publishLimit;
  }
}
