/*
 * Relays prompt requests from notebook WebSocket clients to every connected GPU worker session and
 * routes each worker's answer back to the one notebook session that asked. Connections are
 * admitted in afterConnectionEstablished only when the proxy is enabled and, if a shared secret is
 * configured, the client presents it; admitted sessions are indexed by ID in allSessions. A
 * session becomes a GPU worker only after it sends an iam_gpu message. handleNotebookRequest
 * records requestId to notebook session ID before broadcasting, handleGpuResponse removes that
 * mapping on the first answer, and afterConnectionClosed purges all three structures for the
 * closing session.
 */
package com.eldanix.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class GpuProxyHandler extends TextWebSocketHandler {
  private static final Logger log = LoggerFactory.getLogger(GpuProxyHandler.class);
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Defaults to false, so without the property every connection is closed as soon as it opens.
   */
  @Value("${layers.ws.gpu-proxy.enabled:false}")
  private boolean gpuProxyEnabled;

  /**
   * Defaults to empty, which the blank check below treats as no secret required.
   */
  @Value("${layers.ws.gpu-proxy.shared-secret:}")
  private String gpuProxySharedSecret;

  // Set of all "GPU" WebSocket sessions
  private final Set<WebSocketSession> gpuSessions = Collections.synchronizedSet(new HashSet<>());
  /**
   * Holds only sessions that passed the admission checks; findSession resolves notebook session
   * IDs through it, so a rejected session is never the target of a routed answer.
   */
  private final ConcurrentMap<String, WebSocketSession> allSessions = new java.util.concurrent.ConcurrentHashMap<>();

  // requestId -> notebook (caller) session ID
  private final ConcurrentMap<String, String> requestIdToNotebookSessionId = new ConcurrentHashMap<>();

  @Override
  public void afterConnectionEstablished(WebSocketSession session) {
    // A disabled proxy closes the connection with POLICY_VIOLATION and registers nothing.
    if (!gpuProxyEnabled) {
      try {
        session.close(CloseStatus.POLICY_VIOLATION.withReason("GPU proxy disabled"));
      } catch (Exception ignored) {
        // Ignore close failures for disabled proxy
      }
      return;
    }
    // The secret may come from the X-GPU-Secret handshake header or, when that is absent or blank,
    // from a secret query parameter; the header wins when both are present.
    if (gpuProxySharedSecret != null && !gpuProxySharedSecret.isBlank()) {
      String provided = null;
      if (session.getHandshakeHeaders() != null) {
        provided = session.getHandshakeHeaders().getFirst("X-GPU-Secret");
      }
      if ((provided == null || provided.isBlank()) && session.getUri() != null) {
        String query = session.getUri().getQuery();
        if (query != null) {
          // Pairs are split on the first '=' only, so secret=a=b yields a=b; the first secret pair
          // is used and its value is URL-decoded, e.g. s%3D1 becomes s=1.
          for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && "secret".equals(kv[0])) {
              provided = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
              break;
            }
          }
        }
      }
      // Exact string comparison; a missing or mismatched secret closes the session before it is
      // added to allSessions.
      if (provided == null || !gpuProxySharedSecret.equals(provided)) {
        try {
          session.close(CloseStatus.POLICY_VIOLATION.withReason("Invalid GPU proxy secret"));
        } catch (Exception ignored) {
          // Ignore close failures after rejecting a secret
        }
        return;
      }
    }
    allSessions.put(session.getId(), session);
  }

  @Override
  public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
    // Runs for every closed session, worker or not; dropping its pending requests keeps later
    // answers from being routed to a dead session ID.
    allSessions.remove(session.getId());
    gpuSessions.remove(session);
    removeAllRequestsForSession(session.getId());
  }

  @Override
  public void handleTransportError(WebSocketSession session, Throwable exception) {
    log.warn("[GpuProxyHandler] Transport error: {}: {}", session.getId(), exception.getMessage());
    try {
      session.close(CloseStatus.SERVER_ERROR);
    } catch (Exception e) {
      // Transport error cleanup should not mask the original transport failure.
      log.debug("[GpuProxyHandler] Failed to close session after transport error: {}", session.getId(), e);
    }
  }

  /**
   * These accessors read configuration and live sizes without extra locking; pendingRequestCount
   * counts requests not yet answered whose notebook is still connected.
   */
  public boolean gpuProxyEnabled() {
    return gpuProxyEnabled;
  }

  public boolean sharedSecretConfigured() {
    return gpuProxySharedSecret != null && !gpuProxySharedSecret.isBlank();
  }

  public int activeGpuSessionCount() {
    return gpuSessions.size();
  }

  public int activeSessionCount() {
    return allSessions.size();
  }

  public int pendingRequestCount() {
    return requestIdToNotebookSessionId.size();
  }

  @Override
  protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
    String payload = message.getPayload();
    // The payload must be a JSON object; other JSON, or a non-string type value, makes this method
    // throw before dispatch.
    Map<String, Object> data = objectMapper.readValue(payload, Map.class);

    String type = (String) data.get("type");

    // Dispatch is by exact type string; a missing or unrecognized type is only logged.
    if ("ping".equals(type)) {
      // Instantly respond
      Map<String, Object> pong = Map.of("type", "pong");
      // Sends are synchronized on the session because other threads, such as a broadcast for
      // another notebook's request, can write to the same session.
      synchronized (session) {
        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(pong)));
      }
      return;
    }

    if ("gpu_ping".equals(type)) {
      // keep GPU's connection alive
      Map<String, Object> pongData = Map.of("type", "gpu_pong");
      String json = objectMapper.writeValueAsString(pongData);
      synchronized (session) {
        session.sendMessage(new TextMessage(json));
      }
      return;
    }

    // Any admitted session can declare itself a worker; the set ignores repeats, so a second
    // iam_gpu changes nothing.
    if ("iam_gpu".equals(type)) {
      gpuSessions.add(session);
      log.info("Session {} is GPU", session.getId());
      return;
    }

    if ("notebook_request".equals(type)) {
      handleNotebookRequest(session, data);
      return;
    }

    if ("gpu_response".equals(type)) {
      // Answers are accepted only from sessions that declared iam_gpu.
      if (!gpuSessions.contains(session)) {
        log.info("[GpuProxyHandler] gpu_response from non-GPU session {}", session.getId());
        return;
      }
      handleGpuResponse(session, data);
      return;
    }

    log.info("[GpuProxyHandler] Unknown type: {}", type);
  }

  private void handleNotebookRequest(WebSocketSession notebookSession, Map<String, Object> data) throws Exception {
    // Both fields are cast to String, so a non-string value throws ClassCastException out of
    // handleTextMessage.
    String requestId = (String) data.get("requestId");
    String prompt = (String) data.get("prompt");

    // Missing fields get an error reply and nothing is recorded or broadcast.
    if (requestId == null || prompt == null) {
      sendError(notebookSession, "Missing requestId or prompt");
      return;
    }

    // Record which notebook session is waiting for this requestId
    requestIdToNotebookSessionId.put(requestId, notebookSession.getId());

    // The mapping above is stored before broadcasting so a fast answer can find it; a reused
    // requestId overwrites the earlier waiting session, which then gets no answer.
    Map<String, Object> gpuReq = new HashMap<>();
    gpuReq.put("type", "gpu_request");
    gpuReq.put("requestId", requestId);
    gpuReq.put("prompt", prompt);

    String json = objectMapper.writeValueAsString(gpuReq);
    TextMessage msg = new TextMessage(json);

    // Iterating a synchronized set requires holding its lock; every open worker receives the same
    // request, and one failed send is logged without stopping the others. With no workers the
    // request stays pending until the notebook disconnects.
    synchronized (gpuSessions) {
      for (WebSocketSession gpuSession : gpuSessions) {
        if (gpuSession.isOpen()) {
          try {
            synchronized (gpuSession) {
              gpuSession.sendMessage(msg);
            }
          } catch (Exception e) {
            log.warn("[GpuProxyHandler] Failed to send request to GPU session {}: {}", gpuSession.getId(), e.getMessage());
          }
        }
      }
    }
  }

  private void handleGpuResponse(WebSocketSession gpuSession, Map<String, Object> data) throws Exception {
    String requestId = (String) data.get("requestId");
    String answer = (String) data.get("answer");

    if (requestId == null) {
      log.info("[GpuProxyHandler] Missing requestId in gpu_response");
      return;
    }

    // remove makes the first answer win: later answers for the same requestId from other workers
    // find no mapping and are dropped here.
    String notebookSessionId = requestIdToNotebookSessionId.remove(requestId);
    if (notebookSessionId == null) {
      log.info("[GpuProxyHandler] No notebook session waiting for {}", requestId);
      return;
    }

    // The notebook may have closed between request and answer; the answer is then discarded, its
    // mapping already gone.
    WebSocketSession notebookSession = findSession(notebookSessionId);
    if (notebookSession == null || !notebookSession.isOpen()) {
      log.info("[GpuProxyHandler] Notebook session closed: {}", notebookSessionId);
      return;
    }

    Map<String, Object> response = new HashMap<>();
    response.put("type", "notebook_response");
    response.put("requestId", requestId);
    // A missing answer is kept as null and serialized as JSON null.
    response.put("answer", answer);

    String json = objectMapper.writeValueAsString(response);
    synchronized (notebookSession) {
      notebookSession.sendMessage(new TextMessage(json));
    }
  }

  private void sendError(WebSocketSession session, String reason) throws Exception {
    Map<String, Object> err = Map.of("type", "error", "reason", reason);
    synchronized (session) {
      session.sendMessage(new TextMessage(objectMapper.writeValueAsString(err)));
    }
  }

  private void removeAllRequestsForSession(String sessionId) {
    // ConcurrentHashMap iterators tolerate removal during traversal; the scan is linear in the
    // number of pending requests.
    for (Map.Entry<String, String> entry : requestIdToNotebookSessionId.entrySet()) {
      if (entry.getValue().equals(sessionId)) {
        requestIdToNotebookSessionId.remove(entry.getKey());
      }
    }
  }

  private WebSocketSession findSession(String sessionId) {
    return allSessions.get(sessionId);
  }
}
