/*
 * Serves one admin-only GET that returns the send-link loop summary by weeks. The guard is
 * consulted before any summary work is done. A non-admin gets an empty 403, and the optional weeks
 * parameter is passed to loop.summary() as received, possibly null.
 */
package com.eldanix.sendlink;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Админский просмотр петли отправок по неделям. Доступ только администратору. */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping(SendLinkAdminController.PATH)
@Tag(name = "Send link", description = "Отправка документа с отслеживанием открытия")
public class SendLinkAdminController {

    /**
     * Admin routes sit under a separate prefix from the guest controller's public path.
     */
    public static final String PATH = "/v1/admin/send-link";

    private final SendLinkLoop loop;
    private final NetworkAdminGuard admin;

    public SendLinkAdminController(SendLinkLoop loop, NetworkAdminGuard admin) {
        this.loop = loop;
        this.admin = admin;
    }

    @GetMapping("/loop")
    @Operation(summary = "Петля по неделям: получатели → открыли → регистрации → свои отправки")
    public ResponseEntity<Object> loop(
            @RequestParam(value = "weeks", required = false) Integer weeks, HttpServletRequest request) {
        // isAdmin() reads the whole request, and a refusal returns no body and no cache headers.
        if (!admin.isAdmin(request)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(loop.summary(weeks));
    }
}
