/*
 * Public REST endpoints for the payroll pack: offer details, checkout, pack status, raw file
 * upload, file download and resending the link email. Each handler hands its inputs to
 * PayrollPackService and turns a thrown Refused into a response that carries the exception's
 * status and body. Every success response and every Refused response is marked no-store. A
 * checkout returns a token, and the status, upload and download endpoints all take that token in
 * the path.
 */
package com.eldanix.payrollpack;

import com.eldanix.analytics.FirstTouch;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * pack-13. Публичные эндпоинты /v1/public/payroll-packs: оплата,
 * загрузка файлов, скачивание комплекта. Ответы отказов — JSON 4xx,
 * которые фронт разбирает по {@code error}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(
    name = {"layers.pack13.enabled", "layers.send-plan.enabled"},
    havingValue = "true")
@RequestMapping("/v1/public/payroll-packs")
public class PayrollPackController {

    // The single collaborator; all business rules and refusals live in it.
    private final PayrollPackService service;

    public PayrollPackController(PayrollPackService service) {
        this.service = service;
    }

    /** Публичные параметры оффера. */
    @GetMapping(value = "/offer")
    public ResponseEntity<Object> offer() {
        // Marked no-store so that clients always receive the service's current offer.
        return ResponseEntity.ok()
            .cacheControl(CacheControl.noStore())
            .body(service.offer());
    }

    // The request body is optional: a missing body or missing keys reach the service as nulls.
    @PostMapping(value = "/checkout")
    public ResponseEntity<Object> checkout(
        @RequestBody(required = false) Map<String, Object> body,
        HttpServletRequest request) {
        // First-touch атрибуция: значения из тела имеют приоритет.
        FirstTouch.Touch touch = FirstTouch.resolve(null, null, request);
        try {
            // Trimmed body values win over request-derived ones. For example, a body gclid of "
            // " becomes null through str, so touch.gclid() is used instead. sid falls back to the
            // sid query parameter.
            PayrollPackService.Checkout c = service.checkout(
                str(body, "token"),
                str(body, "email"),
                firstNonNull(str(body, "gclid"), touch.gclid()),
                firstNonNull(str(body, "firstTouch"), touch.from()),
                firstNonNull(str(body, "sid"), request.getParameter("sid")));
            // LinkedHashMap keeps the keys in insertion order: token, packUrl, checkoutUrl.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("token", c.token());
            out.put("packUrl", c.packUrl());
            out.put("checkoutUrl", c.checkoutUrl());
            return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(out);
        } catch (PayrollPackService.Refused r) {
            return refused(r);
        }
    }

    @GetMapping(value = "/{token}")
    public ResponseEntity<Object> status(@PathVariable String token) {
        try {
            return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(service.status(token));
        } catch (PayrollPackService.Refused r) {
            return refused(r);
        }
    }

    /** Загрузка файла комплекта сырыми байтами (не multipart и не форма).
     *  Потолок 20 МиБ — по заявленной длине и при чтении потока. */
    @PutMapping(value = "/{token}/files/{kind}")
    public ResponseEntity<Object> upload(
        @PathVariable String token,
        @PathVariable String kind,
        @RequestParam(value = "name", required = false) String name,
        HttpServletRequest request) {
        try {
            String type = request.getContentType();
            // Only form and multipart content types are rejected; a missing content type passes
            // through as a raw body.
            if (type != null && (type.startsWith("application/x-www-form-urlencoded")
                || type.startsWith("multipart/"))) {
                // Принимается только сырое тело.
                throw new PayrollPackService.Refused(415, Map.of("error", "send_raw_zip"));
            }
            // getContentLengthLong returns -1 when the length is unknown, for example with chunked
            // bodies, so only the stream read below limits those uploads.
            long declared = request.getContentLengthLong();
            // 20971520 bytes is 20 MiB, that is 20 × 1024 × 1024.
            if (declared > 20971520L) {
                throw new PayrollPackService.Refused(413, Map.of("error", "too_large"));
            }
            // На байт больше лимита — чтобы превышение было видно.
            byte[] bytes = request.getInputStream()
                .readNBytes(20971521);
            service.upload(token, kind, name, bytes);
            // The response is the pack status read after the upload, so the client sees the file
            // it just sent.
            return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(service.status(token));
        } catch (PayrollPackService.Refused r) {
            return refused(r);
        } catch (IOException e) {
            // A read failure skips refused(), so this 400 response carries no Cache-Control
            // header.
            return ResponseEntity.badRequest().body(Map.of("error", "read_failed"));
        }
    }

    /** Скачать файл: {@code kind} = pack (zip), иначе xlsx. */
    @GetMapping(value = "/{token}/files/{kind}")
    public ResponseEntity<Object> download(
        @PathVariable String token, @PathVariable String kind) {
        try {
            // Only the kind "pack" is sent as a zip; any other kind is labelled xlsx, whatever its
            // bytes contain.
            PayrollPackService.File f = service.download(token, kind);
            // Файл может содержать данные работников: без кэша и индексации.
            return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .contentType("pack".equals(kind)
                    ? MediaType.parseMediaType("application/zip")
                    : MediaType.parseMediaType(
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                .header("Content-Disposition", ContentDisposition.attachment()
                    .filename(f.name(), StandardCharsets.UTF_8).build().toString())
                .header("X-Robots-Tag", "noindex")
                .body(f.bytes());
        } catch (PayrollPackService.Refused r) {
            return refused(r);
        }
    }

    /** Повторная отправка письма со ссылкой на комплект. */
    @PostMapping(value = "/resend")
    public ResponseEntity<Void> resend(@RequestBody(required = false) Map<String, Object> body) {
        // A missing or blank email reaches the service as null. Refused is not caught here, so 204
        // is returned only when resend returns normally.
        service.resend(str(body, "email"));
        return ResponseEntity.noContent().build();
    }

    private static ResponseEntity<Object> refused(PayrollPackService.Refused r) {
        // The status and body come straight from the exception, for example 413 with error
        // too_large.
        return ResponseEntity.status(r.status)
            .cacheControl(CacheControl.noStore())
            .body(r.body);
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    // Yields null for a null body, a missing key or a blank value. Values that are not strings go
    // through toString, so the number 42 becomes "42".
    private static String str(Map<String, Object> body, String key) {
        Object v = body == null ? null : body.get(key);
        if (v == null) return null;
        String s = v.toString().trim();
        return s.isEmpty() ? null : s;
    }
}
