/*
 * Serves GET /v1/license to an authenticated user under the server profile. It gathers optional
 * device headers into a hardware map and asks UserLicenseService for the user's current license,
 * allowing a trial to be issued. The result is then mapped into a UserLicenseResponse.
 */
package com.eldanix.license;

import com.eldanix.model.UserLicenseEntity;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Profile("server")
@RestController
@RequestMapping("/v1")
public class UserLicenseController {

 private final UserLicenseService userLicenseService;

 public UserLicenseController(UserLicenseService userLicenseService) {
     this.userLicenseService = userLicenseService;
 }

 @GetMapping("/license")
 @PreAuthorize("isAuthenticated()")
 public ResponseEntity<UserLicenseResponse> getLicense(
         @CurrentUser UserPrincipal currentUser,
         @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
         @RequestHeader(value = "X-Hostname", required = false) String hostname) {

     // Insertion order keeps deviceId before hostname; missing or blank headers are left out, so
     // the map may be empty but is never null.
     Map<String, Object> hw = new LinkedHashMap<>();
     if (deviceId != null && !deviceId.isBlank()) {
         hw.put("deviceId", deviceId.trim());
     }
     if (hostname != null && !hostname.isBlank()) {
         hw.put("hostname", hostname.trim());
     }

     // Passing true lets the service issue a trial when the user has no active license.
     UserLicenseEntity lic = userLicenseService.getOrIssueRealForUser(currentUser.getId(), hw, true);

     // No license still answers HTTP 200, with ok false and every other field null, so clients
     // must check ok rather than the status.
     if (lic == null) {
         return ResponseEntity.ok(new UserLicenseResponse(
                 false,
                 null,
                 null,
                 null,
                 null,
                 null
         ));
     }

     // Kind is sent as the enum constant name, for example PAID.
     return ResponseEntity.ok(new UserLicenseResponse(
             true,
             lic.getKind().name(),
             lic.getExpiresAt(),
             lic.getLicenseJws(),
             lic.getJti(),
             lic.getKid()
     ));
 }
}
