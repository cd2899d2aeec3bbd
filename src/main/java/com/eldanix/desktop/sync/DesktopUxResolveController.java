/*
 * Serves POST /desktop/ux/resolve under the desktop profile. The JSON body goes to
 * DesktopUxResolveService, and its result is returned with status 200.
 */
package com.eldanix.desktop.sync;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("desktop")
@RequestMapping("/desktop/ux")
@RequiredArgsConstructor
public class DesktopUxResolveController {

  private final DesktopUxResolveService resolveService;

  @PostMapping("/resolve")
  public ResponseEntity<DesktopUxResolveDTO> resolve(@RequestBody DesktopUxResolveRequestDTO req) {
    DesktopUxResolveDTO dto = resolveService.resolve(req);

    // The response is marked private with a two-second max-age, so any reuse is limited to the
    // requesting client's own cache and to a very short window.
    return ResponseEntity.ok()
        .cacheControl(CacheControl.maxAge(2, TimeUnit.SECONDS).cachePrivate())
        .body(dto);
  }
}
