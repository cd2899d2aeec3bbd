/*
 * REST endpoints under /v1 for the caller's own public username: an availability hint, the current
 * name with its rules and change count, setting it, clearing it, and resolving someone else's name
 * to a user. Each endpoint requires authentication and delegates its work to UsernameService. Any
 * UsernameException thrown by these handlers reaches handle. handle takes the HTTP status from the
 * exception's error code, builds the JSON body through error, and adds a Retry-After header when
 * the details carry retryAfterSeconds.
 */
package com.eldanix.username;

import com.eldanix.model.User;
import com.eldanix.payload.response.GlobalUserDto;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Публичные юзернеймы: постановка, освобождение, разрешение в человека и подсказка во время
 * ввода.
 */
@RestController
@RequestMapping("/v1")
@Tag(name = "Usernames", description = "Публичные юзернеймы")
public class UsernameController {

  private final UsernameService usernames;
  private final UsernameProperties properties;
  private final UserRepository users;

  /**
   * Constructor injection: all three collaborators are final and set once here.
   */
  public UsernameController(
      UsernameService usernames,
      UsernameProperties properties,
      UserRepository users) {
    this.usernames = usernames;
    this.properties = properties;
    this.users = users;
  }

  /** Подсказка во время ввода, без брони имени. Ответ не кэшируется. */
  @GetMapping("/me/username/availability")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Свободно ли имя — подсказка во время ввода, не бронь")
  public ResponseEntity<Object> availability(
      @CurrentUser UserPrincipal currentUser, @RequestParam("candidate") String candidate) {
    // no-store keeps browsers and proxies from reusing an earlier answer, since a name can be
    // taken between two keystrokes.
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .body(usernames.check(currentUser.getId(), candidate).asMap());
  }

  /** Своё имя плюс правила, по которым его проверяют, и число смен. */
  @GetMapping("/me/username")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Своё имя и правила, по которым его проверяют")
  public ResponseEntity<Object> mine(@CurrentUser UserPrincipal currentUser) {
    // A missing user row does not fail the request: username and usernameNormalized become null,
    // and discoverability falls back to DEFAULT.
    Optional<User> me = users.findById(currentUser.getId());

    Map<String, Object> body = new LinkedHashMap<>();
    body.put("username", me.map(User::getUsername).orElse(null));
    body.put("usernameNormalized", me.map(User::getUsernameNormalized).orElse(null));
    // name() sends the enum constant's name as a plain string.
    body.put("discoverability",
        me.map(User::getUsernameDiscoverability)
            .orElse(UsernameDiscoverability.DEFAULT)
            .name());
    // The rules come from the same properties object the server is configured with, so the client
    // hints with the same numbers.
    body.put("rules", properties.asContract());
    // changeCount is the size of the list returned by history for this user, not the count inside
    // the rate window.
    body.put("changeCount", usernames.history(currentUser.getId()).size());
    return ResponseEntity.ok(body);
  }

  @PutMapping("/me/username")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Занять имя")
  public ResponseEntity<Object> set(
      @CurrentUser UserPrincipal currentUser,
      @RequestBody Map<String, Object> body) {
    // The body may be null or may lack the key; both reach set as null, and the service validates
    // it. A non-string value is stringified, so 123 becomes "123".
    Object raw = body == null ? null : body.get("username");
    var user = usernames.set(currentUser.getId(), raw == null ? null : String.valueOf(raw));

    Map<String, Object> out = new LinkedHashMap<>();
    // The response echoes the stored name and its normalized form from the user that set returned.
    out.put("username", user.getUsername());
    out.put("usernameNormalized", user.getUsernameNormalized());
    return ResponseEntity.ok(out);
  }

  @DeleteMapping("/me/username")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Снять имя (уходит под удержание на сутки)")
  public ResponseEntity<Object> clear(@CurrentUser UserPrincipal currentUser) {
    usernames.clear(currentUser.getId());
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("username", null);
    // The body reports the configured hold period, 86400 seconds by default, read at response
    // time.
    out.put("heldSeconds", properties.getHoldSeconds());
    return ResponseEntity.ok(out);
  }

  /** Разрешение имени в человека; если не найдено — 404 с кодом {@code USERNAME_NOT_FOUND}. */
  @GetMapping("/users/by-username/{name}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Разрешить имя в человека (регистронезависимо)")
  public ResponseEntity<Object> byUsername(
      @CurrentUser UserPrincipal currentUser, @PathVariable("name") String name) {
    // A present user yields 200 with GlobalUserDto.of(u, true). An empty result yields 404 through
    // error with empty details, so the body has no details key.
    return usernames
        .resolve(currentUser.getId(), name)
        .<ResponseEntity<Object>>map(u -> ResponseEntity.ok(GlobalUserDto.of(u, true)))
        .orElseGet(
            () ->
                ResponseEntity.status(UsernameErrorCode.USERNAME_NOT_FOUND.status())
                    .body(
                        error(
                            UsernameErrorCode.USERNAME_NOT_FOUND,
                            "имя не найдено",
                            Map.of())));
  }

  @ExceptionHandler(UsernameException.class)
  public ResponseEntity<Object> handle(UsernameException e) {
    // The HTTP status comes entirely from the code's enum constant; for example,
    // USERNAME_RATE_LIMITED gives 429.
    ResponseEntity.BodyBuilder response = ResponseEntity.status(e.code().status());
    // Any value type is accepted and stringified: a detail of 3600 becomes the header
    // "Retry-After: 3600". The same value also stays in the body's details.
    Object retryAfter = e.details().get("retryAfterSeconds");
    if (retryAfter != null) {
      response.header(HttpHeaders.RETRY_AFTER, String.valueOf(retryAfter));
    }
    return response.body(error(e.code(), e.getMessage(), e.details()));
  }

  /**
   * Builds the shared error body, with keys in this order: success, code, message, then details.
   */
  private static Map<String, Object> error(
      UsernameErrorCode code, String message, Map<String, Object> details) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("success", false);
    body.put("code", code.name());
    body.put("message", message);
    // Details are omitted when null or empty, so clients must treat the key as optional.
    if (details != null && !details.isEmpty()) {
      body.put("details", details);
    }
    return body;
  }
}
