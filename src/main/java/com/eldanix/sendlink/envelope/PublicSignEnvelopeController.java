/*
 * Serves the guest side of envelope signing, addressed by the code from the email, plus a
 * read-only WOPI host for the source DOCX and public lookups of signed results by hash. The viewer
 * endpoint builds an editor URL whose WOPISrc points back at this controller's own WOPI routes,
 * and each of those routes first checks the viewer token through docxByViewerToken before
 * answering. The guest and verify endpoints hand their work to SignEnvelopeService inside
 * SignEnvelopeController.run. The signer-session header links state, verifySession and sign. The
 * controller is registered only under the "server" profile, and only while
 * layers.send-link.enabled is not set to something other than true.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Публичное гостевое API подписи в поле документа по коду из письма, включая WOPI-просмотр
 * исходника и публичную проверку подписи по хэшу.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@Tag(name = "Sign envelopes (guest)",
    description = "Подпись в поле документа по коду из письма")
public class PublicSignEnvelopeController {

  /**
   * Path template shared by the guest endpoints; {code} is the envelope code from the email and is
   * passed unchanged to every service call.
   */
  static final String BASE = "/v1/public/sign-envelopes/{code}";

  /**
   * Header carrying the signer's session id; state, verifySession and sign read it, and a missing
   * header reaches the service as null.
   */
  static final String SIGNER_SESSION = "X-Layers-Signer-Session";

  private final SignEnvelopeService service;

  /**
   * Stored without trailing slashes, so appending a path that starts with "/" gives exactly one
   * separator.
   */
  private final String publicBaseUrl;

  /**
   * Empty when no editor URL is configured; viewer then answers with an empty editorAction and
   * never asks the service for a viewer.
   */
  private final String a4Url;

  /**
   * Each property falls back in turn: public-base-url, then layers.public-url, then
   * localhost:3000; a4-url, then layers.fastdoc.url, then empty.
   */
  public PublicSignEnvelopeController(
      SignEnvelopeService service,
      @Value("${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}") String publicBaseUrl,
      @Value("${layers.external-room.a4-url:${layers.fastdoc.url:}}") String a4Url) {
    this.service = service;
    this.publicBaseUrl = trim(publicBaseUrl);
    this.a4Url = trim(a4Url);
  }

  /** Просмотр исходника для анонимного подписанта через WOPI. */
  @GetMapping(BASE + "/viewer")
  public Object viewer(
      @PathVariable String code,
      @RequestParam(value = "lang", required = false) String lang) {
    // An empty editorAction covers both "no editor configured" and "no viewer available from the
    // service", so the client handles both cases the same way.
    return SignEnvelopeController.run(() -> {
      if (a4Url.isBlank()) return SignEnvelopeController.ok(Map.of("editorAction", ""));
      var v = service.guestDocxViewer(code).orElse(null);
      if (v == null) return SignEnvelopeController.ok(Map.of("editorAction", ""));
      // With base B, the WOPI source becomes B/v1/public/sign-envelopes/wopi/files/<linkId>, which
      // is a route of this controller, and it is URL-encoded as a single query value.
      String wopi = publicBaseUrl + WOPI.replace("{linkId}", v.linkId().toString());
      String open = a4Url + "/wopi/edit?WOPISrc=" + enc(wopi) + "&view=embed";
      // Accepts a 2–3 letter tag with an optional 2–8 character subtag: "pt-BR" passes, while
      // "en_US" or null is dropped without an error, so the editor uses its own language.
      if (lang != null && lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?"))
        open += "&ui-lang=" + enc(lang);
      var out = new java.util.LinkedHashMap<String, Object>();
      out.put("editorAction", open);
      out.put("accessToken", v.token());
      // The expiry is now plus VIEWER_TTL at response time, in epoch milliseconds, not the moment
      // the token was issued.
      out.put("accessTokenTtl",
          java.time.Instant.now().plus(com.eldanix.sendlink.SendLinkService.VIEWER_TTL).toEpochMilli());
      return SignEnvelopeController.ok(out);
    });
  }

  /**
   * linkId binds as a UUID, so an id that is not a UUID fails conversion before any of the WOPI
   * methods runs.
   */
  static final String WOPI = "/v1/public/sign-envelopes/wopi/files/{linkId}";

  @GetMapping(WOPI)
  public ResponseEntity<Object> checkFileInfo(
      @PathVariable UUID linkId,
      @RequestParam(value = "access_token", required = false) String token) {
    // The token check comes before the content is loaded; a bad token and missing bytes both give
    // 404, so a caller cannot tell them apart.
    var v = service.docxByViewerToken(linkId, token).orElse(null);
    if (v == null) return ResponseEntity.notFound().build();
    byte[] bytes = service.docxContent(linkId).orElse(null);
    if (bytes == null) return ResponseEntity.notFound().build();
    var out = new java.util.LinkedHashMap<String, Object>();
    // Slashes and backslashes become "_" so the name carries no path parts; with no stored name,
    // "document.docx" is used.
    out.put("BaseFileName", v.fileName() == null ? "document.docx" : v.fileName().replace('/', '_').replace('\\', '_'));
    out.put("Size", bytes.length);
    // The version is the hex form of the content hash, so identical bytes always report the same
    // version.
    out.put("Version", Integer.toHexString(java.util.Arrays.hashCode(bytes)));
    out.put("OwnerId", "layers-sign-envelope");
    out.put("UserId", "sign-" + linkId);
    // These flags describe an anonymous, read-only viewer, while print and export stay allowed.
    out.put("IsAnonymousUser", true);
    out.put("UserCanWrite", false);
    out.put("ReadOnly", true);
    out.put("UserCanNotWriteRelative", true);
    out.put("SupportsLocks", false);
    out.put("SupportsUpdate", false);
    out.put("SupportsRename", false);
    out.put("DisablePrint", false);
    out.put("DisableExport", false);
    return ResponseEntity.ok().cacheControl(org.springframework.http.CacheControl.noStore()).body(out);
  }

  @GetMapping(WOPI + "/contents")
  public ResponseEntity<Object> getFile(
      @PathVariable UUID linkId,
      @RequestParam(value = "access_token", required = false) String token) {
    // Applies the same token gate as checkFileInfo before any bytes are streamed.
    if (service.docxByViewerToken(linkId, token).isEmpty()) return ResponseEntity.notFound().build();
    byte[] bytes = service.docxContent(linkId).orElse(null);
    if (bytes == null) return ResponseEntity.notFound().build();
    return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
        .cacheControl(org.springframework.http.CacheControl.noStore()).body((Object) bytes);
  }

  @PostMapping(WOPI)
  public ResponseEntity<Object> fileOperation(
      @PathVariable UUID linkId,
      @RequestParam(value = "access_token", required = false) String token,
      @RequestHeader(value = "X-WOPI-Override", required = false) String override) {
    if (service.docxByViewerToken(linkId, token).isEmpty()) return ResponseEntity.notFound().build();
    // A null override becomes "" and goes to 409. The lock-family operations answer an empty 200,
    // so the editor can go on as if locking worked. Every other operation, for example
    // PUT_RELATIVE, gets 409.
    return switch (override == null ? "" : override.trim().toUpperCase(Locale.ROOT)) {
      case "LOCK", "UNLOCK", "REFRESH_LOCK", "GET_LOCK" -> ResponseEntity.ok().build();
      default -> ResponseEntity.status(409).build();
    };
  }

  @PostMapping(WOPI + "/contents")
  public ResponseEntity<Object> putFile(
      @PathVariable UUID linkId,
      @RequestParam(value = "access_token", required = false) String token) {
    if (service.docxByViewerToken(linkId, token).isEmpty()) return ResponseEntity.notFound().build();
    // Even with a valid token, saving is always refused with 409, because the document is exposed
    // read-only.
    return ResponseEntity.status(409).build();
  }

  private static String trim(String v) {
    // Null becomes ""; " base/// " becomes "base": it trims whitespace first, then strips every
    // trailing slash.
    return v == null ? "" : v.trim().replaceAll("/+$", "");
  }

  private static String enc(String v) {
    // Uses form encoding, so a space becomes "+" and "/" and ":" are percent-escaped.
    return java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Состояние подписанта. */
  @GetMapping(BASE)
  public Object state(
      @PathVariable String code,
      @RequestParam(value = "lang", required = false) String lang,
      @RequestHeader(value = SIGNER_SESSION, required = false) String sessionId) {
    // lang and sessionId may be null; they are passed through for the service to interpret.
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.ok(service.guestState(code, lang, sessionId)));
  }

  @GetMapping(BASE + "/pages/{page}.png")
  public Object page(@PathVariable String code, @PathVariable int page) {
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.png(service.guestPage(code, page)));
  }

  @GetMapping(BASE + "/preview.png")
  public Object preview(@PathVariable String code) {
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.png(service.guestPreview(code)));
  }

  /** Запрос кода на почту подписанта. */
  @PostMapping(BASE + "/code")
  @Operation(summary = "Код подписи на почту подписанта")
  public Object code(
      @PathVariable String code,
      @RequestBody(required = false) Map<String, Object> body,
      HttpServletRequest request) {
    // The client IP is resolved from the request and passed to the service together with the
    // optional body lang.
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.ok(service.requestCode(code, text(body, "lang"),
            ClientIpResolver.resolve(request))));
  }

  /** Подтверждение новой сессии кодом из письма. */
  @PostMapping(BASE + "/session/verify")
  @Operation(summary = "Подтвердить новую сессию кодом из письма подписанта")
  public Object verifySession(
      @PathVariable String code,
      @RequestBody(required = false) Map<String, Object> body,
      @RequestHeader(value = SIGNER_SESSION, required = false) String sessionId,
      HttpServletRequest request) {
    // The body field "code" is the verification code from the email, separate from the envelope
    // code in the path.
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.ok(service.verifySession(
            code, text(body, "code"), sessionId, text(body, "lang"),
            ClientIpResolver.resolve(request))));
  }

  /** Ответ подписанта до подписи: согласен / вопрос / не согласен. */
  @PostMapping(BASE + "/reply")
  @Operation(summary = "Ответ подписанта до подписи: agree | question | disagree")
  public Object reply(
      @PathVariable String code,
      @RequestBody(required = false) Map<String, Object> body,
      HttpServletRequest request) {
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.ok(service.reply(
            code, text(body, "answer"), text(body, "question"),
            ClientIpResolver.resolve(request))));
  }

  /** Подпись: подпись встаёт в свои поля документа. */
  @PostMapping(BASE + "/sign")
  @Operation(summary = "Подписать: подпись встаёт в свои поля документа")
  public Object sign(
      @PathVariable String code,
      @RequestBody(required = false) Map<String, Object> body,
      @RequestHeader(value = "User-Agent", required = false) String ua,
      @RequestHeader(value = SIGNER_SESSION, required = false) String sessionId,
      HttpServletRequest request) {
    return SignEnvelopeController.run(() -> {
      java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
      // Only a map under "values" is read. Keys are stringified and null values kept, so
      // {"a":1,"b":null} gives a→"1", b→null; any other type leaves the map empty.
      if (body != null && body.get("values") instanceof java.util.Map<?, ?> m) {
        m.forEach((k, v) -> values.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
      }
      // The signature may be a data URL or bare Base64; undecodable input reaches the service as
      // null. agree is true only for a JSON boolean true, so the string "true" counts as false.
      return SignEnvelopeController.ok(service.sign(
          code, text(body, "code"), image(text(body, "signature")),
          text(body, "signatureKind"), text(body, "typedName"), values,
          body != null && Boolean.TRUE.equals(body.get("agree")),
          text(body, "lang"), ClientIpResolver.resolve(request), ua, sessionId));
    });
  }

  /** Подписанный PDF. */
  @GetMapping(BASE + "/signed.pdf")
  public Object pdf(@PathVariable String code) {
    // Content and file name come from two separate service calls on the same code.
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.pdf(service.guestFinalPdf(code),
            service.guestFinalName(code)));
  }

  /** Итоговый PDF по токену. */
  @GetMapping("/v1/public/sign-final/{token}")
  public Object finalPdf(@PathVariable String token) {
    return SignEnvelopeController.run(() -> {
      // An empty result becomes Rejected 404 with ERR_ENVELOPE_NOT_FOUND; otherwise the PDF is
      // sent inline with a UTF-8 file name and no-store.
      var pdf = service.finalPdfByToken(token);
      if (pdf.isEmpty()) {
        throw new SignEnvelopeService.Rejected(404, "ERR_ENVELOPE_NOT_FOUND");
      }
      return ResponseEntity.ok()
          .cacheControl(org.springframework.http.CacheControl.noStore())
          .contentType(MediaType.APPLICATION_PDF)
          .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline()
              .filename(service.finalNameByToken(token), StandardCharsets.UTF_8)
              .build().toString())
          .body((Object) pdf.get());
    });
  }

  /** Публичная проверка подписи по хэшу — без авторизации. */
  @GetMapping("/v1/public/sign-verify/{hash}")
  public Object verify(@PathVariable String hash) {
    // Lookup by hash alone, with no code or session, so anyone who holds the hash can call it.
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.ok(service.verify(hash)));
  }

  /** PNG страницы подписанного документа по хэшу. */
  @GetMapping("/v1/public/sign-verify/{hash}/pages/{page}.png")
  public Object verifyPage(@PathVariable String hash, @PathVariable int page) {
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.png(service.publicPage(hash, page)));
  }

  /** Подписанный PDF по хэшу. */
  @GetMapping("/v1/public/sign-verify/{hash}/document.pdf")
  public Object verifyPdf(@PathVariable String hash) {
    return SignEnvelopeController.run(
        () -> SignEnvelopeController.pdf(service.publicPdf(hash),
            service.publicPdfName(hash)));
  }

  /** Word-версия по хэшу; если её нет, ответ даёт 404. */
  @GetMapping("/v1/public/sign-verify/{hash}/document.docx")
  public Object verifyWord(@PathVariable String hash) {
    return SignEnvelopeController.run(() -> {
      // A missing Word file becomes 404 ERR_ENVELOPE_WORD_UNAVAILABLE; unlike the final PDF, it is
      // sent as an attachment.
      byte[] bytes = service.publicWord(hash).orElseThrow(() ->
          new SignEnvelopeService.Rejected(404, "ERR_ENVELOPE_WORD_UNAVAILABLE"));
      return ResponseEntity.ok()
          .cacheControl(org.springframework.http.CacheControl.noStore())
          .contentType(MediaType.parseMediaType(
              "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
          .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
              .filename(service.publicWordName(hash), StandardCharsets.UTF_8).build().toString())
          .body((Object) bytes);
    });
  }

  /**
   * A null body or a missing key gives null, and non-string values are stringified, so 5 becomes
   * "5" and true becomes "true".
   */
  private static String text(Map<String, Object> body, String key) {
    if (body == null) return null;
    Object v = body.get(key);
    return v == null ? null : String.valueOf(v);
  }

  /**
   * Null in gives null out. "data:image/png;base64,QUJD" is cut after the first comma to "QUJD"
   * and decoded. A string without the data: prefix is decoded whole, and invalid Base64 returns
   * null instead of throwing.
   */
  static byte[] image(String raw) {
    if (raw == null) return null;
    String v = raw.trim();
    int comma = v.indexOf(',');
    if (v.startsWith("data:") && comma > 0) v = v.substring(comma + 1);
    try {
      return java.util.Base64.getDecoder().decode(v);
    } catch (IllegalArgumentException notBase64) {
      return null;
    }
  }
}
