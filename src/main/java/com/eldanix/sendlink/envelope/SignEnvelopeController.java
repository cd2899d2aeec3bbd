/*
 * Serves the owner side of sign envelopes under /v1/sign-envelopes: creating and saving drafts,
 * listing, reading progress, sending, qualified self-signing, cancelling, page images and the
 * final PDF. Every handler wraps its work in run(), which maps SendEntitlements.LimitReached to
 * 402 and SignEnvelopeService.Rejected to its own status with an error code body, all marked
 * no-store. Request bodies are loose maps converted leniently: unparsable UUIDs become null,
 * non-map list items become null entries, and missing numbers become NaN or -1. Validation is left
 * to the service, which receives the caller's id, or an Owner record carrying the User-Agent.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.plan.SendEntitlements;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The authenticated "sign-like-DocuSign" flow. Errors are returned as
 * {@code {"error":"CODE"}}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/v1/sign-envelopes")
@Tag(name = "Sign envelopes", description = "Подпись «как DocuSign»: поля на документе, подписанты")
public class SignEnvelopeController {

  /**
   * The only collaborator; every endpoint delegates to it.
   */
  private final SignEnvelopeService service;

  public SignEnvelopeController(SignEnvelopeService service) {
    this.service = service;
  }

  // ---- owner -----------------------------------------------------------------

  @PostMapping
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Черновик конверта подписи: снимок документа и поля по подсказке")
  public ResponseEntity<Object> create(@RequestBody(required = false) Map<String, Object> body,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                       @RequestHeader(value = "User-Agent", required = false) String userAgent) {
    // A missing body is rejected with 400 before the service is reached.
    return run(() -> {
      if (body == null) throw new SignEnvelopeService.Rejected(400, "ERR_ENVELOPE_BODY");
      // Owner carries the User-Agent header, which may be null.
      var draft = service.create(owner(user, userAgent),
          uuid(body.get("attachmentId")),
          signers(body.get("signers")),
          text(body.get("orderMode")),
          text(body.get("message")),
          text(body.get("lang")));
      // Optional client block, applied when it carries an email.
      Map<String, Object> result = draft;
      // The client block applies only when it is a map with a non-null email; the draft must exist
      // first because setClient needs its id, read back from the returned map.
      var clientBlock = body.get("client");
      if (clientBlock instanceof Map<?, ?> raw && raw.get("email") != null) {
        // When applied, setClient's result replaces the draft as the response body.
        result = service.setClient(id(user), uuid(draft.get("id")),
            text(raw.get("name")), text(raw.get("email")));
      }
      // Creation answers 201 Created rather than 200.
      return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore()).body(result);
    });
  }

  @GetMapping
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> list(@RequestParam("attachmentId") String attachmentId,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    // An invalid attachmentId parses to null and is passed on for the service to reject.
    return run(() -> ok(service.ownerList(id(user), uuid(attachmentId))));
  }

  @GetMapping("/{id}")
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> get(@PathVariable String id,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    return run(() -> ok(service.ownerEnvelope(id(user), uuid(id))));
  }

  @GetMapping("/{id}/progress")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Прогресс подписантов (только владелец конверта)")
  public ResponseEntity<Object> progress(@PathVariable String id,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    return run(() -> ok(service.ownerProgress(id(user), uuid(id))));
  }

  @PutMapping("/{id}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Поля и порядок подписания (только черновик)")
  public ResponseEntity<Object> save(@PathVariable String id,
                                     @RequestBody(required = false) Map<String, Object> body,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    return run(() -> {
      // The same null-body check as create; field entries, order mode, message and language are
      // all optional in parsing.
      if (body == null) throw new SignEnvelopeService.Rejected(400, "ERR_ENVELOPE_BODY");
      return ok(service.saveDraft(id(user), uuid(id),
          fields(body.get("fields")),
          text(body.get("orderMode")),
          text(body.get("message")),
          text(body.get("lang"))));
    });
  }

  @PostMapping("/{id}/send")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Отправить на подпись: документ замораживается, подписантам — письма")
  public ResponseEntity<Object> send(@PathVariable String id,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                     @RequestHeader(value = "User-Agent", required = false) String userAgent) {
    // Sending takes the full Owner, including the User-Agent.
    return run(() -> ok(service.send(owner(user, userAgent), uuid(id))));
  }

  /**
   * The sender signs as a signer with a qualified signature of the file; the stamp
   * goes into the sender's field.
   */
  @PostMapping("/{id}/sign-qualified")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Отправитель-подписант: квалифицированная подпись файла — штамп в его поле")
  public ResponseEntity<Object> signQualified(@PathVariable String id,
                                              @RequestBody(required = false) Map<String, Object> body,
                                              @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                              @RequestHeader(value = "User-Agent", required = false) String userAgent) {
    return run(() -> {
      // Values keep the request's key order; keys are stringified and null values stay null, so a
      // missing or non-map "values" gives an empty map.
      var values = new LinkedHashMap<String, String>();
      if (body != null && body.get("values") instanceof Map<?, ?> raw) {
        raw.forEach((k, v) -> values.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
      }
      return ok(service.signQualified(owner(user, userAgent), uuid(id), values));
    });
  }

  @PostMapping("/{id}/cancel")
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> cancel(@PathVariable String id,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    return run(() -> {
      // Cancel returns a fixed body because the service call yields nothing.
      service.cancel(id(user), uuid(id));
      return ok(Map.of("canceled", true));
    });
  }

  @GetMapping("/{id}/pages/{page}.png")
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> page(@PathVariable String id, @PathVariable int page,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    // The page number is bound from the path as an int, so a non-numeric segment fails in Spring
    // binding before run() is entered.
    return run(() -> png(service.ownerPage(id(user), uuid(id), page)));
  }

  @GetMapping("/{id}/signed.pdf")
  @PreAuthorize("isAuthenticated()")
  public ResponseEntity<Object> pdf(@PathVariable String id,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal user) {
    // Both arguments are evaluated first, so the file name is fetched even when the PDF is absent
    // and pdf() then answers 404.
    return run(() -> pdf(service.ownerFinalPdf(id(user), uuid(id)),
        service.ownerFinalName(id(user), uuid(id))));
  }

  // ---- mechanics -------------------------------------------------------------

  static ResponseEntity<Object> run(Supplier<ResponseEntity<Object>> call) {
    // Only the two exception types below are translated; any other exception propagates out of the
    // controller.
    try {
      return call.get();
    } catch (SendEntitlements.LimitReached e) {
      // The limit exception supplies its own response body.
      return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
          .cacheControl(CacheControl.noStore()).body(e.body());
    } catch (SignEnvelopeService.Rejected e) {
      ResponseEntity.BodyBuilder builder = ResponseEntity.status(e.status)
          .cacheControl(CacheControl.noStore());
      // A 429 also tells the client to retry after 60 seconds.
      if (e.status == 429) builder = builder.header("Retry-After", "60");
      return builder.body(Map.of("error", e.code));
    }
  }

  static ResponseEntity<Object> ok(Object body) {
    return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
  }

  static ResponseEntity<Object> png(byte[] bytes) {
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .contentType(MediaType.IMAGE_PNG).body(bytes);
  }

  static ResponseEntity<Object> pdf(Optional<byte[]> bytes, String name) {
    // An empty Optional means no signed file yet, reported as 404 ERR_ENVELOPE_NOT_SIGNED through
    // the surrounding run().
    if (bytes.isEmpty()) throw new SignEnvelopeService.Rejected(404, "ERR_ENVELOPE_NOT_SIGNED");
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .contentType(MediaType.APPLICATION_PDF)
        // UTF-8 encoded attachment filename.
        .header("Content-Disposition",
            ContentDisposition.attachment().filename(name, StandardCharsets.UTF_8).build().toString())
        .body(bytes.get());
  }

  /**
   * Non-string values are stringified, so a JSON number 5 becomes "5"; only null stays null.
   */
  static String text(Object value) {
    return value == null ? null : String.valueOf(value);
  }

  /**
   * Whitespace is trimmed before parsing, and null or malformed input both yield null instead of
   * an exception, e.g. " 123 " gives null.
   */
  static UUID uuid(Object raw) {
    try {
      return raw == null ? null : UUID.fromString(String.valueOf(raw).trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * A null principal gives a null id for the service to handle.
   */
  private static UUID id(UserPrincipal user) {
    return user == null ? null : user.getId();
  }

  /**
   * A null principal gives a null Owner; otherwise its id, name and email are taken together with
   * the User-Agent.
   */
  private static SignEnvelopeService.Owner owner(UserPrincipal user, String userAgent) {
    return user == null ? null
        : new SignEnvelopeService.Owner(user.getId(), user.getName(), user.getEmail(), userAgent);
  }

  /**
   * Anything other than a list gives no signers, and each non-map item becomes a null entry so
   * positions match the input, e.g. [{…}, "x"] gives [SignerInput, null].
   */
  private static List<SignEnvelopeService.SignerInput> signers(Object raw) {
    if (!(raw instanceof List<?> list)) return List.of();
    var out = new ArrayList<SignEnvelopeService.SignerInput>();
    for (Object o : list) {
      if (o instanceof Map<?, ?> m) {
        out.add(new SignEnvelopeService.SignerInput(text(m.get("name")), text(m.get("email"))));
      } else out.add(null);
    }
    return out;
  }

  /**
   * Signer is an int index or null, page defaults to -1, and coordinates default to NaN; a
   * fractional page such as 2.7 truncates to 2 through intValue.
   */
  private static List<SignEnvelopeService.FieldInput> fields(Object raw) {
    if (!(raw instanceof List<?> list)) return List.of();
    var out = new ArrayList<SignEnvelopeService.FieldInput>();
    for (Object o : list) {
      if (o instanceof Map<?, ?> m) {
        out.add(new SignEnvelopeService.FieldInput(
            m.get("signer") instanceof Number n ? n.intValue() : null,
            text(m.get("kind")),
            m.get("page") instanceof Number pageNumber ? pageNumber.intValue() : -1,
            num(m.get("x")), num(m.get("y")), num(m.get("w")), num(m.get("h")),
            text(m.get("source"))));
      } else out.add(null);
    }
    return out;
  }

  /**
   * Non-numeric or missing values become NaN rather than zero, so absent coordinates can be told
   * apart from a zero position.
   */
  private static double num(Object value) {
    return value instanceof Number n ? n.doubleValue() : Double.NaN;
  }
}
