/*
 * Serves the token-based export window without a login: status describes the window, and
 * export.zip streams an archive of the account. Each request passes its token to requireExportable
 * before doing anything else. An IllegalArgumentException from either endpoint becomes a 410
 * response.
 */
package com.eldanix.accountretention;

import com.eldanix.model.User;

import java.time.Instant;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/v1/public/account-retention")
@Profile("server")
public class AccountRetentionPublicController {

  private final AccountRetentionService retention;
  private final AccountRetentionExportService exports;

  public AccountRetentionPublicController(AccountRetentionService retention,
      AccountRetentionExportService exports) {
    this.retention = retention;
    this.exports = exports;
  }

  @GetMapping("/status")
  public Map<String, Object> status(@RequestParam String token) {
    User user = retention.requireExportable(token);
    // Once the token is accepted the answer is fixed apart from exportUntil, which is converted
    // from Date to Instant.
    return Map.of("exportAvailable", true, "exportUntil", user.getExportUntil().toInstant(),
        "normalLoginAvailable", false);
  }

  @GetMapping(value = "/export.zip", produces = "application/zip")
  public ResponseEntity<StreamingResponseBody> export(@RequestParam String token) {
    User user = retention.requireExportable(token);
    // The lambda runs when Spring writes the response, after this method has returned, using the
    // user resolved above.
    StreamingResponseBody body = out -> exports.write(user, out);
    // no-store keeps caches from holding a copy of the archive, and X-Export-Expires-At carries
    // the window end as an ISO-8601 instant.
    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/zip"))
        .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
            .filename("layers-account-export.zip").build().toString())
        .header(HttpHeaders.CACHE_CONTROL, "no-store")
        .header("X-Export-Expires-At",
            Instant.ofEpochMilli(user.getExportUntil().getTime()).toString())
        .body(body);
  }

  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<Map<String, Object>> unavailable(IllegalArgumentException e) {
    // Every IllegalArgumentException gets the same body, whatever its message.
    return ResponseEntity.status(410).cacheControl(CacheControl.noStore())
        .body(Map.of("exportAvailable", false, "error", "EXPORT_WINDOW_UNAVAILABLE"));
  }
}
