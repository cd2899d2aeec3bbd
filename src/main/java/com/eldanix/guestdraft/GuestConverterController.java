/*
 * Serves public file-to-PDF conversion. An octet-stream upload is rate limited, counted against a
 * per-session byte quota, checked by the policy and test-rendered, then stored as a guest draft
 * whose id and access token go back to the caller. Status, clean download and watermarked PDF all
 * go through withDraft, which throttles per draft, opens the draft with its token and confirms it
 * came from this controller before running the action. Each download renders the stored source
 * again, and the optional download gate decides who gets a clean or a watermarked file. When the
 * flag or the client is off, every endpoint answers 404.
 */
package com.eldanix.guestdraft;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.guesttemplates.NodeBrand;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.plan.DownloadGate;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.Profile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Публичная конвертация в PDF. Исходник проверяется политикой пары и хранится в гостевом
 * черновике; чтение идёт по токену черновика с ограничением частоты.
 */
@Profile("!desktop")
@RestController @RequestMapping("/v1/public/converters")
public class GuestConverterController {

  /**
   * Reads carry the draft access token in this header; create returns the token in the response
   * body instead.
   */
  static final String TOKEN_HEADER = "X-Guest-Draft-Token";
  /**
   * An upload without a well-formed session token in this header is refused with 400 before any
   * counting.
   */
  static final String SESSION_HEADER = "X-Guest-Draft-Session";
  /**
   * Quota of 1024 × 1024 × 1024 = 1,073,741,824 bytes (1 GiB), summed over a session's accepted
   * uploads.
   */
  static final long SESSION_BYTES = 1024L * 1024L * 1024L;

  private final GuestDraftService drafts;
  private final GuestConverterPolicy policy;
  private final GuestConverterClient converter;
  private final boolean enabled;
  private final String publicBaseUrl;
  private final String a4Url;
  /**
   * Keyed by client IP, while the counter below is keyed by session owner; an upload must pass
   * both.
   */
  private final WindowCounter creates =
      new WindowCounter(30, 50_000, Duration.ofHours(1));
  private final WindowCounter sessionCreates =
      new WindowCounter(20, 50_000, Duration.ofHours(1));
  /**
   * Keyed by draft id in withDraft and shared by status, download and marked PDF, so every read of
   * one draft counts, including failed opens.
   */
  private final WindowCounter reads =
      new WindowCounter(120, 200_000, Duration.ofHours(1));
  /**
   * Adding to the stored AtomicLong is not a cache write, so an entry expires 24 hours after the
   * session's first upload and its count restarts at zero. Past 50,000 keys, evicted entries lose
   * their counts.
   */
  private final Cache<String, AtomicLong> sessionBytes = Caffeine.newBuilder()
      .maximumSize(50_000).expireAfterWrite(Duration.ofHours(24)).build();
  /**
   * Optional; when no gate bean exists, both download endpoints serve the PDF without asking
   * anyone.
   */
  private DownloadGate gate;
  /**
   * Optional; when it is absent, the watermark stamp gets a null line.
   */
  @Autowired(required = false) NodeBrand nodeBrand;

  /**
   * The enabled flag falls back to server.saas and then false. The public base URL and the editor
   * URL each fall back through two older properties.
   */
  @Autowired public GuestConverterController(
      GuestDraftService drafts,
      GuestConverterPolicy policy,
      GuestConverterClient converter,
      @Value("${layers.guest-converter.enabled:${server.saas:false}}") boolean enabled,
      @Value("${layers.guest-templates.public-base-url:"
          + "${layers.external-room.public-base-url:"
          + "${layers.public-url:http://localhost:3000}}}") String publicBaseUrl,
      @Value("${layers.guest-templates.a4-url:"
          + "${layers.external-room.a4-url:"
          + "${layers.sign.a4-render-url:}}}") String a4Url) {
    this.drafts = drafts;
    this.policy = policy;
    this.converter = converter;
    this.enabled = enabled;
    // Trailing slashes are stripped so the "/..." paths appended later never produce "//".
    this.publicBaseUrl = trimSlash(publicBaseUrl);
    this.a4Url = trimSlash(a4Url);
  }

  @Autowired(required = false) void setDownloadGate(DownloadGate gate) { this.gate = gate; }

  /** Принимает ровно один исходник пары из потокового запроса. */
  @PostMapping(value = "/{pair}", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  public ResponseEntity<Object> create(
      @PathVariable String pair, @RequestParam("name") String fileName,
      @RequestParam(value = "deleteAfter2h", defaultValue = "true")
      boolean deleteAfterTwoHours,
      @RequestHeader(value = "X-File-Mime", required = false) String declaredMime,
      @RequestHeader(value = SESSION_HEADER, required = false) String session,
      @RequestBody byte[] body, HttpServletRequest request) {
    // Answering 404 when disabled makes the endpoint look absent rather than turned off.
    if (!available()) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
    if (!GuestDraftService.wellFormedToken(session))
      return error(HttpStatus.BAD_REQUEST, "ERR_CONVERTER_SESSION");
    var ip = ClientIpResolver.resolve(request);
    // Session limits and the byte quota use this derived key, not the raw token.
    String owner = GuestDraftService.guestKey(session);
    // Because the two checks are joined with ||, a request refused by the IP counter never
    // consults the session counter.
    if (!creates.allow(ip) || !sessionCreates.allow(owner))
      return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_CONVERTER_LIMIT");
    var bytes = sessionBytes.get(owner, ignored -> new AtomicLong());
    // With 1,000,000,000 bytes already counted, a 100,000,000-byte body gives 1,100,000,000, which
    // is over 1,073,741,824, so it is rolled back and refused with 413.
    long next = bytes.addAndGet(body == null ? 0 : body.length);
    if (next > SESSION_BYTES) {
      // Отклонённая загрузка не засчитывается в объём сессии.
      bytes.addAndGet(-(body == null ? 0 : body.length));
      return error(HttpStatus.PAYLOAD_TOO_LARGE, "ERR_CONVERTER_SESSION_LIMIT");
    }
    try {
      // Returns the extension the policy settles on, which then names the file and tags the draft.
      String ext = policy.verify(pair, fileName, declaredMime, body);
      String name = GuestConverterPolicy.safeName(fileName, ext);
      // The PDF is thrown away here. The render only has to succeed, and if it is rejected, no
      // draft is stored.
      converter.toPdf(name, body);
      // The slug "convert-" plus the pair is what pairOf later reads back to accept the draft on
      // reads.
      var created = drafts.createUploaded("convert-" + pair, name, ext, body,
          deleteAfterTwoHours);
      return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore())
          .body(created(created, pair));
    } catch (GuestConverterPolicy.Rejected e) {
      // Each rejection path returns the body's bytes to the session total, so only stored uploads
      // use up the quota.
      bytes.addAndGet(-body.length);
      return error(HttpStatus.valueOf(e.status), e.code);
    } catch (GuestConverterClient.Rejected e) {
      bytes.addAndGet(-body.length);
      return error(HttpStatus.valueOf(e.status), e.code);
    } catch (GuestDraftService.Rejected e) {
      bytes.addAndGet(-body.length);
      return error(HttpStatus.valueOf(e.status), e.code);
    }
  }

  /** Возвращает карточку черновика конвертера. */
  @GetMapping("/{id}")
  public ResponseEntity<Object> status(
      @PathVariable String id,
      @RequestHeader(value = TOKEN_HEADER, required = false) String token) {
    if (!available()) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
    return withDraft(id, token, draft -> ResponseEntity.ok()
        .cacheControl(CacheControl.noStore()).body(status(draft)));
  }

  /** Чистое скачивание PDF, если шлюз скачиваний его разрешает. */
  @GetMapping("/{id}/download")
  public ResponseEntity<Object> download(
      @PathVariable String id,
      @RequestHeader(value = TOKEN_HEADER, required = false) String token,
      HttpServletRequest request) {
    if (!available()) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
    return withDraft(id, token, draft -> {
      // The refusal carries this draft's watermarked /pdf path next to its pair.
      UUID user = DownloadGate.currentUserId();
      if (gate != null && !gate.allowsClean(user)) {
        var refusal = new DownloadGate.Refusal(
            "converter", "pdf", null, pairOf(draft),
            "/v1/public/converters/" + draft.id() + "/pdf", null);
        return gate.refuse(user, refusal,
            SendLinkAnalytics.automated(request.getHeader("User-Agent")));
      }
      return pdf(draft, false);
    });
  }

  /** Бесплатный PDF с отметкой Layers. */
  @GetMapping("/{id}/pdf")
  public ResponseEntity<Object> marked(
      @PathVariable String id,
      @RequestHeader(value = TOKEN_HEADER, required = false) String token,
      HttpServletRequest request) {
    if (!available()) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");
    return withDraft(id, token, draft -> {
      // Unlike the clean download, a refusal here asks for login instead of going through
      // gate.refuse.
      if (gate != null && !gate.allowsFree(DownloadGate.currentUserId())) {
        var refusal = new DownloadGate.Refusal(
            "converter", "pdf", null, pairOf(draft), null);
        return gate.loginRequired(refusal,
            SendLinkAnalytics.automated(request.getHeader("User-Agent")));
      }
      return pdf(draft, true);
    });
  }

  private ResponseEntity<Object> pdf(GuestDraftService.Draft draft, boolean watermark) {
    // Nothing is cached, so each request re-runs the converter on the stored source; a
    // GuestConverterClient.Rejected from it reaches withDraft's handler.
    byte[] rendered = converter.toPdf(draft.fileName(), draft.content());
    if (watermark) {
      // Без отметки отдавать бесплатный PDF нельзя: при неудаче штампа — ошибка конвертера.
      rendered = MadeWithLayersPdf.stamp(rendered,
              nodeBrand == null ? null : nodeBrand.madeWithPdfLine())
          .orElseThrow(() -> new GuestConverterClient.Rejected(422, "ERR_CONVERTER_FAILED"));
    }
    // Drops one final extension of 1–5 letters or digits, so "report.docx" gives "report.pdf" and
    // "a.tar.gz" gives "a.tar.pdf".
    String base = draft.fileName().replaceFirst("\\.[A-Za-z0-9]{1,5}$", "");
    return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF)
        .header("Content-Disposition", ContentDisposition.attachment()
            .filename(base + ".pdf", StandardCharsets.UTF_8).build().toString())
        .cacheControl(CacheControl.noStore()).body(rendered);
  }

  private Map<String, Object> created(GuestDraftService.Created created, String pair) {
    var body = new LinkedHashMap<String, Object>();
    body.put("draftId", created.id());
    body.put("accessToken", created.token());
    body.put("pair", pair);
    body.put("fileName", created.fileName());
    body.put("kind", created.ext());
    body.put("expiresAt", created.expiresAt().toString());
    // The token goes after '#', and browsers do not send that part of a URL to the server. It is
    // URL-encoded so any reserved characters survive.
    body.put("openUrl", publicBaseUrl + "/convert/open/" + created.id()
        + "#access_token=" + java.net.URLEncoder.encode(created.token(),
            StandardCharsets.UTF_8));
    // Adds editorAction only for editable kinds; otherwise the map is empty and nothing is added.
    body.putAll(editor(created.id(), created.ext()));
    return body;
  }

  private Map<String, Object> status(GuestDraftService.Draft draft) {
    var body = new LinkedHashMap<String, Object>();
    body.put("draftId", draft.id());
    body.put("pair", pairOf(draft));
    body.put("fileName", draft.fileName());
    body.put("kind", draft.ext());
    body.put("expiresAt", draft.expiresAt().toString());
    body.putAll(editor(draft.id(), draft.ext()));
    return body;
  }

  /** Для docx и odt при настроенном редакторе добавляет ссылку на правку через WOPI. */
  private Map<String, Object> editor(String id, String ext) {
    // A blank editor URL, or any extension other than docx or odt, yields no edit link.
    if (a4Url.isBlank() || !("docx".equals(ext) || "odt".equals(ext)))
      return Map.of();
    // The WOPI source is this server's guest-draft file path for the id, URL-encoded as one
    // WOPISrc query value.
    String wopiSource = publicBaseUrl + "/v1/public/guest-drafts/wopi/files/" + id;
    String action = a4Url + "/wopi/edit?WOPISrc="
        + java.net.URLEncoder.encode(wopiSource, StandardCharsets.UTF_8);
    return Map.of("editorAction", action);
  }

  /**
   * Slug "convert-X" yields X only when X is in PAIRS. A null slug, any other prefix, or an
   * unknown pair is a 404, so drafts made elsewhere look absent here.
   */
  private String pairOf(GuestDraftService.Draft draft) {
    String prefix = "convert-";
    if (draft.slug() == null || !draft.slug().startsWith(prefix))
      throw new GuestDraftService.Rejected(404, "ERR_CONVERTER_NOT_FOUND");
    String pair = draft.slug().substring(prefix.length());
    if (!GuestConverterPolicy.PAIRS.contains(pair))
      throw new GuestDraftService.Rejected(404, "ERR_CONVERTER_NOT_FOUND");
    return pair;
  }

  /**
   * Both the config flag and the client must report enabled.
   */
  private boolean available() { return enabled && converter.enabled(); }

  private ResponseEntity<Object> withDraft(
      String id, String token, DraftAction action) {
    // The limit is checked before the token, so a wrong token still uses up the draft's read
    // allowance.
    if (!reads.allow(GuestDraftService.draftKey(id)))
      return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_CONVERTER_LIMIT");
    try {
      var draft = drafts.open(id, token);
      // Called only for its check; the pair itself is ignored.
      pairOf(draft);
      return action.run(draft);
    } catch (GuestDraftService.Rejected e) {
      return error(HttpStatus.valueOf(e.status), e.code);
    } catch (GuestConverterClient.Rejected e) {
      return error(HttpStatus.valueOf(e.status), e.code);
    }
  }

  /**
   * Null becomes empty; otherwise outer whitespace and any run of trailing slashes are removed, so
   * " base// " becomes "base".
   */
  private static String trimSlash(String value) {
    return value == null ? "" : value.strip().replaceAll("/+$", "");
  }

  /**
   * The same code goes under both "error" and "code", and error replies are never cached.
   */
  private static ResponseEntity<Object> error(HttpStatus status, String code) {
    return ResponseEntity.status(status).cacheControl(CacheControl.noStore())
        .body(Map.of("error", code, "code", code));
  }

  /**
   * Lets each read endpoint pass its own response logic to withDraft, which provides the shared
   * throttling, opening and error mapping.
   */
  @FunctionalInterface
  private interface DraftAction {
    ResponseEntity<Object> run(GuestDraftService.Draft draft);
  }
}
