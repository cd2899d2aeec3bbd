/*
 * Exposes two guest endpoints keyed by a supplier's link code: GET returns form data from
 * TenderService.guestForm, POST hands a draft or final answer to guestSave. Both calls go through
 * TenderController.run and TenderController.ok, sharing that controller's result and error
 * handling. The bean exists only in the server profile and unless layers.send-link.enabled is set
 * to something other than true.
 */
package com.eldanix.sendlink.tender;

import com.eldanix.sendlink.SendLinkService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Гостевые маршруты для ссылки поставщика: форма ответа и её сохранение.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/v1/public/send-links")
@Tag(name = "Tender (supplier)", description = "Ответ поставщика на запрос предложений")
public class PublicTenderController {

  private final TenderService service;

  public PublicTenderController(TenderService service) {
    this.service = service;
  }

  @GetMapping("/{code}/tender-response")
  @Operation(summary = "Форма поставщика: запрос и черновик ответа")
  public ResponseEntity<Object> form(@PathVariable String code) {
    // The code from the path is passed unchanged; resolving it and any rejection happen inside the
    // service.
    return TenderController.run(() -> TenderController.ok(service.guestForm(code)));
  }

  @PostMapping("/{code}/tender-response")
  @Operation(summary = "Сохранить черновик (submit=false) или отправить ответ (submit=true)")
  public ResponseEntity<Object> save(
      @PathVariable String code,
      @RequestBody(required = false) Map<String, Object> body,
      @RequestHeader(value = "User-Agent", required = false) String ua) {
    return TenderController.run(
        () -> {
          // The body is optional for Spring, so an empty request arrives here and is rejected with
          // 400 and ERR_TENDER_BODY.
          if (body == null) throw new SendLinkService.Rejected(400, "ERR_TENDER_BODY");
          Object data = body.get("data");
          // A missing or non-object "data" becomes an empty map, and only a JSON boolean true
          // submits; a string "true" or an absent flag saves a draft. The User-Agent header,
          // possibly null, is forwarded unchanged.
          return TenderController.ok(
              service.guestSave(
                  code,
                  data instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(),
                  Boolean.TRUE.equals(body.get("submit")),
                  ua));
        });
  }
}
