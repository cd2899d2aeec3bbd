/*
 * Runs a one-call end-to-end check of mention handling. It resolves the current user from /v1/me
 * and creates a folder, a form and a flow in a workspace, each mentioning that user. It then adds
 * a mentioning comment on the folder and fetches both the server attention snapshot and the
 * desktop-local now view. All steps run in that order with one RestTemplate and bearer token, and
 * each outcome, error or skip is written into an ordered debug map. A failure before any entity is
 * created ends the run early with a DTO holding only serverUrl, time and debug. Later steps are
 * best-effort and leave their ids or snapshots null.
 */
package com.eldanix.desktop.sync.testutils;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.sync.DesktopUxNowDTO;
import com.eldanix.desktop.sync.DesktopUxNowService;
import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotClient;
import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotDTO;
import com.eldanix.desktop.sync.attention.DesktopUxHttpSupport;
import com.eldanix.model.Comment;
import com.eldanix.model.ParentType;
import com.eldanix.payload.request.CreateCommentRequest;
import com.eldanix.payload.request.CreateFlowRequest;
import com.eldanix.payload.request.CreateFolderRequest;
import com.eldanix.payload.request.CreateFormRequest;
import com.eldanix.payload.request.MentionRef;
import com.eldanix.payload.response.FlowResponse;
import com.eldanix.payload.response.FolderResponse;
import com.eldanix.payload.response.FormResponse;
import com.eldanix.payload.response.MinimalWorkspaceResponse;
import com.eldanix.payload.response.UserResponse;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * The snapshot client and the now service are both obtained through ObjectProvider. The run still
 * completes when either bean is absent and records that state in debug.
 */
@Service
@Profile("desktop")
@Slf4j
@RequiredArgsConstructor
public class DesktopUxE2eMentionsService {

  /**
   * Limit passed to both the server snapshot fetch and the desktop-local now call.
   */
  private static final int DEFAULT_LIMIT = 10;

  private final AuthDataService authDataService;
  private final ObjectProvider<DesktopServerAttentionSnapshotClient> attentionClientProvider;
  private final ObjectProvider<DesktopUxNowService> nowServiceProvider;

  public DesktopUxE2eMentionsDTO run(String serverUrl, String workspaceIdRaw) {
    Instant at = Instant.now();
    Map<String, Object> debug = new LinkedHashMap<>();
    // debug is a LinkedHashMap, so its keys appear in the order the steps ran, which makes the
    // returned map read as a trace.
    debug.put("at", at.toString());

    String base = normalizeServerUrl(serverUrl);
    debug.put("server.base", base);

    final String token;
    try {
      // The token is looked up with serverUrl exactly as passed, not the normalized base, while
      // all request URLs below are built from base.
      AuthData auth = authDataService.getAuthData(serverUrl)
          .orElseThrow(() -> new IllegalStateException("No auth token for serverUrl=" + serverUrl));
      token = auth.getToken();
    } catch (Exception e) {
      debug.put("auth.state", "ERROR");
      debug.put("auth.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
      // Without a token no other step can run, so only serverUrl, time and debug are returned.
      return new DesktopUxE2eMentionsDTO(serverUrl, at, null, null, null, null, debug);
    }

    RestTemplate rest = DesktopUxHttpSupport.restTemplate(5000);

    // ---- 1) Who am I?
    UserResponse me;
    try {
      me = get(rest, token, base + "/v1/me", UserResponse.class);
      debug.put("me.id", me == null ? null : me.getId());
    } catch (Exception e) {
      debug.put("me.state", "ERROR");
      debug.put("me.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
      return new DesktopUxE2eMentionsDTO(serverUrl, at, null, null, null, null, debug);
    }

    // A null response or an id that is not a UUID ends the run here, because every mention needs
    // the user's id.
    UUID mentionedUserId = safeUuid(me == null ? null : me.getId());
    if (mentionedUserId == null) {
      debug.put("mentionedUserId.state", "ERROR");
      debug.put("mentionedUserId.error", "Cannot parse /v1/me.id");
      return new DesktopUxE2eMentionsDTO(serverUrl, at, null, null, null, null, debug);
    }

    UUID workspaceId = pickWorkspaceId(me, workspaceIdRaw);
    debug.put("workspaceId", workspaceId == null ? null : workspaceId.toString());
    if (workspaceId == null) {
      debug.put("workspace.state", "ERROR");
      debug.put("workspace.error", "No workspace available (pass workspaceId explicitly)");
      return new DesktopUxE2eMentionsDTO(serverUrl, at, null, null, null, null, debug);
    }

    // ---- 2) Create a few mention-bearing entities (best-effort).
    UUID folderId = null;
    UUID formId = null;
    UUID flowId = null;
    UUID commentId = null;

    // Folder
    try {
      // Each entity's mention uses a fresh random anchor id with anchor type fieldId.
      MentionRef folderMention = mention(mentionedUserId, "fieldId", UUID.randomUUID());

      CreateFolderRequest folderReq = new CreateFolderRequest();
      folderReq.setName("E2E Folder @" + shortId(mentionedUserId));
      folderReq.setParentType(ParentType.WORKSPACE.getValue());
      folderReq.setParentId(workspaceId.toString());
      folderReq.setMentions(List.of(folderMention));

      // Each create step has its own try block, so a failed folder still lets the form and the
      // flow be attempted.
      FolderResponse folder = post(rest, token, base + "/v1/folders", folderReq, FolderResponse.class);
      folderId = safeUuid(folder == null ? null : folder.getFolderId());
      debug.put("created.folderId", folderId == null ? null : folderId.toString());
    } catch (Exception e) {
      debug.put("create.folder.state", "ERROR");
      debug.put("create.folder.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
    }

    // Form
    try {
      MentionRef formMention = mention(mentionedUserId, "fieldId", UUID.randomUUID());

      CreateFormRequest formReq = new CreateFormRequest();
      formReq.setName("E2E Form @" + shortId(mentionedUserId));
      formReq.setParentType(ParentType.WORKSPACE.getValue());
      formReq.setParentId(workspaceId.toString());
      formReq.setMentions(List.of(formMention));

      FormResponse form = post(rest, token, base + "/v1/forms", formReq, FormResponse.class);
      formId = safeUuid(form == null ? null : form.getId());
      debug.put("created.formId", formId == null ? null : formId.toString());
    } catch (Exception e) {
      debug.put("create.form.state", "ERROR");
      debug.put("create.form.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
    }

    // Flow
    try {
      MentionRef flowMention = mention(mentionedUserId, "fieldId", UUID.randomUUID());

      CreateFlowRequest flowReq = new CreateFlowRequest();
      flowReq.setName("E2E Flow @" + shortId(mentionedUserId));
      flowReq.setParentType(ParentType.WORKSPACE.getValue());
      flowReq.setParentId(workspaceId.toString());
      flowReq.setDescription("E2E flow created from desktop-local test utils");
      flowReq.setMentions(List.of(flowMention));

      FlowResponse flow = post(rest, token, base + "/v1/flow", flowReq, FlowResponse.class);
      // Unlike the folder and form ids, the flow and comment ids are used as returned, with no
      // string parsing.
      flowId = flow == null ? null : flow.getId();
      debug.put("created.flowId", flowId == null ? null : flowId.toString());
    } catch (Exception e) {
      debug.put("create.flow.state", "ERROR");
      debug.put("create.flow.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
    }

    // Comment on created folder
    try {
      // The comment needs the created folder as its parent. Without folderId the step is skipped
      // and the skip is noted in debug.
      if (folderId != null) {
        MentionRef commentMention = mention(mentionedUserId, "commentId", UUID.randomUUID());

        CreateCommentRequest commentReq = new CreateCommentRequest();
        commentReq.setText("E2E Comment with mention for @" + shortId(mentionedUserId));
        // The folder parent type is sent as the enum name here, whereas the entity requests above
        // use getValue().
        commentReq.setParentType(ParentType.FOLDER.name());
        commentReq.setParentId(folderId.toString());
        commentReq.setMentions(List.of(commentMention));

        Comment comment = post(rest, token, base + "/v1/comments", commentReq, Comment.class);
        commentId = comment == null ? null : comment.getId();
        debug.put("created.commentId", commentId == null ? null : commentId.toString());
      } else {
        debug.put("create.comment.skipped", "folderId is null");
      }
    } catch (Exception e) {
      debug.put("create.comment.state", "ERROR");
      debug.put("create.comment.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
    }

    // ---- 3) Fetch SERVER snapshot (raw).
    DesktopServerAttentionSnapshotDTO remote = null;
    try {
      DesktopServerAttentionSnapshotClient client = attentionClientProvider.getIfAvailable();
      if (client != null) {
        // The snapshot is fetched for the chosen workspace using the raw serverUrl, with null as
        // the third argument.
        remote = client.fetch(serverUrl, workspaceId, null, DEFAULT_LIMIT);
        debug.put("remoteAttention.state", "OK");
        // Counts default to 0 when the snapshot or its list is null, so a successful fetch always
        // records both counts.
        debug.put("remoteAttention.inboxActionCount", remote == null || remote.inboxAction() == null ? 0 : remote.inboxAction().size());
        debug.put("remoteAttention.inboxInfoCount", remote == null || remote.inboxInfo() == null ? 0 : remote.inboxInfo().size());
      } else {
        debug.put("remoteAttention.state", "NO_CLIENT_BEAN");
      }
    } catch (Exception e) {
      debug.put("remoteAttention.state", "ERROR");
      debug.put("remoteAttention.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
    }

    // ---- 4) Fetch desktop-local "now".
    DesktopUxNowDTO now = null;
    try {
      DesktopUxNowService nowService = nowServiceProvider.getIfAvailable();
      if (nowService != null) {
        // The now call gets the same limit and Boolean.TRUE. Its result goes into the DTO without
        // changes.
        now = nowService.now(serverUrl, DEFAULT_LIMIT, Boolean.TRUE);
        debug.put("desktopNow.state", "OK");
      } else {
        debug.put("desktopNow.state", "NO_NOW_SERVICE");
      }
    } catch (Exception e) {
      debug.put("desktopNow.state", "ERROR");
      debug.put("desktopNow.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
    }

    // Created holds null for each entity whose step failed or was skipped.
    DesktopUxE2eMentionsDTO.Created created =
        new DesktopUxE2eMentionsDTO.Created(folderId, formId, flowId, commentId);

    return new DesktopUxE2eMentionsDTO(serverUrl, at, workspaceId, created, remote, now, debug);
  }

  private static String normalizeServerUrl(String serverUrl) {
    if (serverUrl == null) return "";
    String s = serverUrl.trim();
    while (s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  /**
   * Gives the first 8 characters used in entity names: 123e4567-e89b-... yields 123e4567, and null
   * yields ????.
   */
  private static String shortId(UUID id) {
    if (id == null) return "????";
    String s = id.toString();
    return s.length() <= 8 ? s : s.substring(0, 8);
  }

  /**
   * Picks the workspace in priority order. First comes a workspaceId parameter that parses, then
   * the user's active workspace, then the first listed workspace whose id parses. Returns null if
   * none of these yields a UUID.
   */
  private static UUID pickWorkspaceId(UserResponse me, String workspaceIdRaw) {
    UUID fromParam = safeUuid(workspaceIdRaw);
    if (fromParam != null) return fromParam;

    if (me != null) {
      UUID active = safeUuid(me.getActiveWorkspaceId());
      if (active != null) return active;

      List<MinimalWorkspaceResponse> wss = me.getWorkspaces();
      if (wss != null) {
        for (MinimalWorkspaceResponse ws : wss) {
          if (ws == null) continue;
          UUID id = safeUuid(ws.getWorkspaceId());
          if (id != null) return id;
        }
      }
    }

    return null;
  }

  private static MentionRef mention(UUID userId, String anchorType, UUID anchorId) {
    MentionRef m = new MentionRef();
    // Round-trips the id through its string form, which gives an equal UUID. userId must be
    // non-null, or this throws.
    m.setUserId(UUID.fromString(userId.toString()));
    m.setAnchorType(anchorType);
    m.setAnchorId(anchorId);
    return m;
  }

  /**
   * Returns null for null, blank or malformed text. Unlike the seed controller's parser it does
   * not trim, so padded input yields null.
   */
  private static UUID safeUuid(String raw) {
    if (raw == null || raw.isBlank()) return null;
    try {
      return UUID.fromString(raw);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static String safeMsg(String s) {
    if (s == null) return "";
    String t = s.trim();
    // Caps messages at 300 characters: a 450-character message becomes its first 297 characters
    // plus three dots.
    return t.length() > 300 ? t.substring(0, 297) + "..." : t;
  }

  // ---- HTTP helpers ----

  private static HttpHeaders authHeaders(String token) {
    // These headers carry the bearer token and a JSON content type and are used for both GET and
    // POST.
    HttpHeaders h = new HttpHeaders();
    h.setBearerAuth(token);
    h.setContentType(MediaType.APPLICATION_JSON);
    return h;
  }

  private static <T> T get(RestTemplate rest, String token, String url, Class<T> type) {
    HttpEntity<Void> entity = new HttpEntity<>(authHeaders(token));
    // Returns the response body, which may be null. Exceptions thrown by the exchange reach the
    // matching catch block in run.
    return rest.exchange(url, HttpMethod.GET, entity, type).getBody();
  }

  private static <T> T post(RestTemplate rest, String token, String url, Object body, Class<T> type) {
    HttpEntity<Object> entity = new HttpEntity<>(body, authHeaders(token));
    return rest.exchange(url, HttpMethod.POST, entity, type).getBody();
  }
}
