/*
 * Exposes eight desktop-local endpoints that create or update pages, projects, tasks and comments
 * on a server chosen per request by the serverUrl query parameter. Each handler only maps its
 * route to a server method and path. It then hands the deserialized request body to
 * DesktopUxDomainOpsService.forward, which adds the stored bearer token and performs the call. No
 * validation or transformation happens in this class, so the accepted request shapes are whatever
 * the server accepts.
 */
package com.eldanix.desktop.sync.testutils;

import com.eldanix.payload.request.CreateCommentRequest;
import com.eldanix.payload.request.CreatePageRequest;
import com.eldanix.payload.request.CreateProjectRequest;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.payload.request.UpdateCommentRequest;
import com.eldanix.payload.request.UpdatePageRequest;
import com.eldanix.payload.request.UpdateProjectRequest;
import com.eldanix.payload.request.UpdateProjectTaskRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop-local shim endpoints for domain operations.
 *
 * <p>A narrow passthrough layer that forwards requests to the SERVER domain API
 * using the stored auth token for {@code serverUrl}.
 *
 * <p>Profile {@code desktop} only.
 */
@RestController
@Profile("desktop")
@RequestMapping("/desktop/ux/test-utils/domain")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequiredArgsConstructor
public class DesktopUxDomainOpsController {

  // Shared forwarding service; every endpoint in this controller delegates to its forward method.
  private final DesktopUxDomainOpsService service;

  /**
   * Create a page on SERVER.
   */
  @PostMapping("/pages")
  public ResponseEntity<String> createPage(
      @RequestParam("serverUrl") String serverUrl,
      @RequestBody CreatePageRequest req
  ) {
    // The request object is forwarded as the JSON body, and whatever forward returns is passed
    // back to the caller.
    return service.forward(serverUrl, "POST", "/v1/pages", req);
  }

  /**
   * Update a page on SERVER.
   */
  @PatchMapping("/pages/{id}")
  public ResponseEntity<String> updatePage(
      @RequestParam("serverUrl") String serverUrl,
      @PathVariable("id") String id,
      @RequestBody UpdatePageRequest req
  ) {
    // The path id is appended to the server path unchanged, with no UUID check, so any string the
    // client sends reaches the server.
    return service.forward(serverUrl, "PATCH", "/v1/pages/" + id, req);
  }

  /**
   * Create a project on SERVER.
   */
  @PostMapping("/projects")
  public ResponseEntity<String> createProject(
      @RequestParam("serverUrl") String serverUrl,
      @RequestBody CreateProjectRequest req
  ) {
    // Project routes map to the singular /v1/project path on the server, unlike the plural desktop
    // routes.
    return service.forward(serverUrl, "POST", "/v1/project", req);
  }

  /**
   * Update a project on SERVER.
   */
  @PatchMapping("/projects/{id}")
  public ResponseEntity<String> updateProject(
      @RequestParam("serverUrl") String serverUrl,
      @PathVariable("id") String id,
      @RequestBody UpdateProjectRequest req
  ) {
    return service.forward(serverUrl, "PATCH", "/v1/project/" + id, req);
  }

  /**
   * Create a task on SERVER.
   */
  @PostMapping("/tasks")
  public ResponseEntity<String> createTask(
      @RequestParam("serverUrl") String serverUrl,
      @RequestBody CreateTaskSimpleRequest req
  ) {
    // On the server, tasks sit under the project path: /tasks here maps to /v1/project/task.
    return service.forward(serverUrl, "POST", "/v1/project/task", req);
  }

  /**
   * Update a task on SERVER.
   */
  @PatchMapping("/tasks/{id}")
  public ResponseEntity<String> updateTask(
      @RequestParam("serverUrl") String serverUrl,
      @PathVariable("id") String id,
      @RequestBody UpdateProjectTaskRequest req
  ) {
    return service.forward(serverUrl, "PATCH", "/v1/project/task/" + id, req);
  }

  /**
   * Create a comment on SERVER.
   */
  @PostMapping("/comments")
  public ResponseEntity<String> createComment(
      @RequestParam("serverUrl") String serverUrl,
      @RequestBody CreateCommentRequest req
  ) {
    return service.forward(serverUrl, "POST", "/v1/comments", req);
  }

  /**
   * Update a comment on SERVER.
   */
  @PutMapping("/comments/{id}")
  public ResponseEntity<String> updateComment(
      @RequestParam("serverUrl") String serverUrl,
      @PathVariable("id") String id,
      @RequestBody UpdateCommentRequest req
  ) {
    // Comment updates use PUT, both here and on the server, while the other three updates use
    // PATCH.
    return service.forward(serverUrl, "PUT", "/v1/comments/" + id, req);
  }

}
