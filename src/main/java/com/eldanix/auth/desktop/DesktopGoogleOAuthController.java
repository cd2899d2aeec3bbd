/*
 * Exposes the desktop Google sign-in as three HTTP endpoints under /auth/google/desktop,
 * registered only when the "server" Spring profile is active, and passes every call straight to
 * DesktopGoogleOAuthService. The desktop client first opens redirect, which sends the browser to
 * Google. Google then calls callback, which hands a one-time ticket to the client's loopback
 * address. Finally the client posts that ticket to exchange to get a JWT.
 */
package com.eldanix.auth.desktop;

import com.eldanix.auth.desktop.dto.DesktopGoogleOAuthDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/auth/google/desktop")
@Tag(name = "Desktop Google OAuth", description = "Google OAuth flow for Desktop (loopback callback)")
public class DesktopGoogleOAuthController {

  /**
   * Holds all flow state and logic; the controller keeps nothing of its own between requests.
   */
  private final DesktopGoogleOAuthService service;

  public DesktopGoogleOAuthController(DesktopGoogleOAuthService service) {
    this.service = service;
  }

  /**
   * code_challenge_method falls back to S256 when absent. The service answers 400 for any other
   * method, so only SHA-256 PKCE challenges reach the state store.
   */
  @GetMapping("/redirect")
  @Operation(summary = "Start Desktop Google OAuth (302 to Google)")
  public ResponseEntity<Void> redirect(
      @RequestParam("redirect_uri") String loopbackRedirectUri,
      @RequestParam("client_state") String clientState,
      @RequestParam("code_challenge") String codeChallenge,
      @RequestParam(value = "code_challenge_method", defaultValue = "S256") String codeChallengeMethod,
      HttpServletRequest request
  ) {
    return service.start(loopbackRedirectUri, clientState, codeChallenge, codeChallengeMethod, request);
  }

  /**
   * Every parameter is optional so that requests with a missing code or state still reach the
   * service. The service then sends its own 400 or forwards the error to the client's loopback
   * address.
   */
  @GetMapping("/callback")
  @Operation(summary = "Callback from Google (Desktop)")
  public void callback(
      @RequestParam(value = "code", required = false) String code,
      @RequestParam(value = "state", required = false) String state,
      @RequestParam(value = "error", required = false) String error,
      @RequestParam(value = "error_description", required = false) String errorDescription,
      HttpServletRequest request,
      HttpServletResponse response
  ) throws IOException {
    service.handleCallback(code, state, error, errorDescription, request, response);
  }

  /**
   * The wildcard type is there because the service returns either an ApiErrorResponse or an
   * ExchangeResponse body.
   */
  @PostMapping("/exchange")
  @Operation(summary = "Exchange ticket to JWT (Desktop)")
  public ResponseEntity<?> exchange(@RequestBody DesktopGoogleOAuthDtos.ExchangeRequest req) {
    return service.exchange(req);
  }
}
