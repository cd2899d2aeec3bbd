package com.eldanix.transcriptsearch;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Поиск по тексту транскриптов всех встреч пользователя. Возвращает короткие фрагменты текста
 * с таймкодами, сгруппированные по встречам.
 */
@RestController
@RequiredArgsConstructor
public class TranscriptSearchController {

  private final TranscriptSearchService service;

  /**
   * {@code GET /v1/recordings/transcript-search?q=&limit=} — фрагменты транскриптов, в которых
   * встречается {@code q}, сгруппированные по встречам. Область поиска ограничена записями,
   * видимыми {@code @CurrentUser}. Некорректный запрос дает 400.
   */
  @GetMapping("/v1/recordings/transcript-search")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Search the text of all my meeting transcripts")
  public ResponseEntity<Object> search(
      @RequestParam("q") String q,
      @RequestParam(required = false, defaultValue = "20") int limit,
      @Parameter(hidden = true) @CurrentUser UserPrincipal me) {
    try {
      // Only IllegalArgumentException becomes a 400 with ERR_SEARCH_QUERY_INVALID. The service
      // throws it when the trimmed query is outside 2..200 characters. Any other failure passes
      // through unchanged. limit is not checked here, because the service clamps it to 1..50.
      return ResponseEntity.ok(service.search(me.getId(), q, limit));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, e.getMessage(), "ERR_SEARCH_QUERY_INVALID"));
    }
  }
}
