/*
 * Exposes three HTTP endpoints, present only when office-box sync is enabled, through which a peer
 * reads this node's cursor, pages through recorded operations and pushes its own. Each handler
 * first checks the shared-secret header and then delegates to OfficeBoxSyncService, which does all
 * clamping, validation and storage.
 */
package com.eldanix.officebox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/office-box/sync")
@ConditionalOnProperty(prefix = "layers.office-box.sync", name = "enabled", havingValue = "true")
public class OfficeBoxSyncController {

    /**
     * Header every request must carry; its value is compared with the configured shared secret.
     */
    public static final String KEY_HEADER = "X-Office-Box-Key";

    private final OfficeBoxSyncProperties properties;
    private final OfficeBoxSyncService service;

    public OfficeBoxSyncController(OfficeBoxSyncProperties properties,
                                   OfficeBoxSyncService service) {
        this.properties = properties;
        this.service = service;
    }

    @GetMapping("/cursor")
    public OfficeBoxSyncService.Cursor cursor(
            @RequestHeader(value = KEY_HEADER, required = false) String providedKey) {
        requireKey(providedKey);
        return service.cursor();
    }

    /**
     * The defaults read from the start with up to 200 rows; the service clamps limit to between 1
     * and the configured maximum batch size.
     */
    @GetMapping("/changes")
    public List<OfficeBoxSyncOperation> changes(
            @RequestHeader(value = KEY_HEADER, required = false) String providedKey,
            @RequestParam(defaultValue = "0") long afterSeq,
            @RequestParam(defaultValue = "200") int limit) {
        requireKey(providedKey);
        return service.changes(afterSeq, limit);
    }

    @PostMapping("/push")
    public OfficeBoxSyncService.PushResult push(
            @RequestHeader(value = KEY_HEADER, required = false) String providedKey,
            @RequestBody List<OfficeBoxSyncOperation> operations) {
        requireKey(providedKey);
        return service.push(operations);
    }

    /**
     * Rejects with 401 unless the header's UTF-8 bytes equal the secret's; a missing header is
     * compared as an empty array, and MessageDigest.isEqual does not stop at the first differing
     * byte.
     */
    private void requireKey(String actual) {
        byte[] expected = properties.getSharedSecret().getBytes(StandardCharsets.UTF_8);
        byte[] provided = actual == null ? new byte[0] : actual.getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, provided)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "invalid office-box key");
        }
    }
}
