/*
 * Exposes the client-list operations over HTTP and leaves every check and all storage to
 * ClientListService. Each handler passes request data straight to the service; create also passes
 * the signed-in user's id, or null for an anonymous caller, and the resolved client IP. A
 * PublicShareService.Rejected from the service becomes a JSON body holding only its code, sent
 * with the exception's status. Both unsubscribe routes call the same service method and answer
 * with a small bilingual HTML page instead of JSON.
 */
package com.eldanix.publicshare;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API списка клиентов: создание списка, проверка его состояния и отписка из письма.
 * Открыто только в профиле server при включённом layers.public-share.enabled.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.public-share.enabled", havingValue = "true")
@RequestMapping("/v1/public/share")
@Tag(name = "Public share", description = "Ссылка «Отправить» со страницы, файла или расчёта")
public class ClientListController {

    /**
     * The only collaborator; the controller keeps no state of its own between requests.
     */
    private final ClientListService service;

    public ClientListController(ClientListService service) {
        this.service = service;
    }

    /** 201. Body: { clients, slug?, lang?, from?, sender?, sid? }. */
    @PostMapping(value = "/client-list", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Разослать расчёт списку клиентов (почта — только подтверждённому вошедшему)")
    public ResponseEntity<Object> create(@RequestBody(required = false) Map<String, Object> body,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                         HttpServletRequest request) {
        // Success is 201 with no-store, so the list key carried in the body, which status later
        // requires, is not kept by caches.
        try {
            return ResponseEntity.status(HttpStatus.CREATED)
                    .cacheControl(CacheControl.noStore())
                    .body(service.create(body, user == null ? null : user.getId(),
                            ClientIpResolver.resolve(request)));
        } catch (PublicShareService.Rejected e) {
            // Rejections, such as the 429 for too many lists from one IP, keep their own status
            // instead of turning into a server error.
            return error(e);
        }
    }

    /** Состояние по списку: открыл / ответ / не открыл. Ключ — из ответа create. */
    @GetMapping("/client-list/{id}")
    @Operation(summary = "Таблица бухгалтера: открыл / ответ / не открыл")
    public ResponseEntity<Object> status(@PathVariable String id,
                                         @RequestParam(value = "key", required = false) String key) {
        // A missing key, a malformed id and an expired list all arrive here as the same 404
        // rejection.
        try {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                    .body(service.status(id, key));
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    /** Отписка из письма клиента: GET — кликабельная ссылка, POST — List-Unsubscribe-Post. */
    @GetMapping(value = "/client-unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribe(@RequestParam(value = "h", required = false) String h) {
        // An absent or malformed h gives the 400 page; a well-formed hash gives 200 even if it was
        // already opted out.
        return page(service.unsubscribe(h));
    }

    /**
     * Mail clients that do one-click unsubscribe POST to the address given in the List-Unsubscribe
     * header, so this route must keep the same path and parameter as the GET.
     */
    @PostMapping("/client-unsubscribe")
    public ResponseEntity<String> unsubscribePost(@RequestParam(value = "h", required = false) String h) {
        return page(service.unsubscribe(h));
    }

    /**
     * The text is fixed and holds no request data, so nothing here needs escaping; noindex keeps
     * these per-address pages out of search indexes.
     */
    private static ResponseEntity<String> page(boolean ok) {
        String text = ok
                ? "You will not get these emails from Layers again. / Больше не будем присылать такие письма."
                : "This link is not valid. / Ссылка неверна.";
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.BAD_REQUEST)
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex")
                .contentType(MediaType.TEXT_HTML)
                .body("<!doctype html><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>Layers</title>"
                        + "<p style=\"font:16px system-ui;max-width:560px;margin:15vh auto;padding:0 16px\">"
                        + text + "</p>");
    }

    /**
     * Only 429 rejections get Retry-After, set to one hour; the daily account cap also uses 429,
     * so it gets the same header although its window is a day.
     */
    private static ResponseEntity<Object> error(PublicShareService.Rejected e) {
        var b = ResponseEntity.status(e.status).cacheControl(CacheControl.noStore());
        if (e.status == 429) b.header("Retry-After", "3600");
        return b.body(Map.of("error", e.code));
    }
}
