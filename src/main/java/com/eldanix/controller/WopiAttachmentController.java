/*
 * Implements the WOPI file endpoints an online editor calls: file info, content download, lock
 * operations and saving new content. Every handler first calls readable, which checks the
 * access_token JWT, the account, the attachment and the user's view rights. readable also records
 * the user's edit rights for each handler to enforce. Lock state lives in
 * AttachmentEditingService, and a save must pass its lock check before content is replaced. Any
 * denial throws WopiDenied, which the local exception handler turns into an empty response.
 */
package com.eldanix.controller;

import com.eldanix.model.Attachment;
import com.eldanix.objectcontext.ObjectContextHooks;
import com.eldanix.security.CustomUserDetailsService;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.AttachmentEditingService;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * WOPI host for editing attachments. Access is granted by the access_token JWT together
 * with the user's view and edit rights on the attachment.
 */
@RestController
@RequestMapping("/v1/wopi/files")
public class WopiAttachmentController {
    /**
     * Optional bean that stays null when no hooks are configured, which is why putFile checks it
     * before use.
     */
    @Autowired(required = false)
    ObjectContextHooks objectContextHooks;

    /**
     * 512 MiB, or 536,870,912 bytes, which still fits in an int and is compared against the
     * request body length.
     */
    private static final int MAX_SAVE_BYTES = 512 * 1024 * 1024;

    private final AttachmentService attachments;
    private final JwtTokenProvider tokens;
    private final CustomUserDetailsService accounts;
    private final AttachmentEditingService editing;

    public WopiAttachmentController(AttachmentService attachments, JwtTokenProvider tokens,
                                    CustomUserDetailsService accounts, AttachmentEditingService editing) {
        this.attachments = attachments;
        this.tokens = tokens;
        this.accounts = accounts;
        this.editing = editing;
    }

    @GetMapping("/{fileId}")
    public ResponseEntity<Object> checkFileInfo(@PathVariable UUID fileId,
                                                @RequestParam("access_token") String accessToken) throws Exception {
        Access file = readable(fileId, accessToken);
        byte[] bytes = content(file.attachment());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("BaseFileName", safeName(file.attachment()));
        // Size is the length of the loaded content, so the whole file is read into memory even for
        // an info request.
        out.put("Size", bytes.length);
        out.put("Version", Long.toString(file.attachment().getVersion()));
        out.put("LastModifiedTime", modified(file.attachment()));
        // The user id also serves as the friendly name.
        out.put("UserId", file.userId().toString());
        out.put("UserFriendlyName", file.userId().toString());
        // UserCanWrite, ReadOnly and SupportsUpdate all follow the edit right computed in
        // readable.
        out.put("UserCanWrite", file.writable());
        out.put("ReadOnly", !file.writable());
        out.put("SupportsLocks", true);
        out.put("SupportsUpdate", file.writable());
        out.put("SupportsRename", false);
        out.put("DisablePrint", false);
        out.put("DisableExport", false);
        return ResponseEntity.ok(out);
    }

    @GetMapping("/{fileId}/contents")
    public ResponseEntity<Object> getFile(@PathVariable UUID fileId,
                                          @RequestParam("access_token") String accessToken) throws Exception {
        Access file = readable(fileId, accessToken);
        byte[] bytes = content(file.attachment());
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(bytes.length)
                .body(bytes);
    }

    @PostMapping("/{fileId}")
    public ResponseEntity<Object> lock(@PathVariable UUID fileId,
                                       @RequestParam("access_token") String accessToken,
                                       @RequestHeader(value = "X-WOPI-Override", defaultValue = "") String override,
                                       @RequestHeader(value = "X-WOPI-Lock", defaultValue = "") String lock) {
        Access file = readable(fileId, accessToken);
        // The override is trimmed and upper-cased, so " lock " is treated as LOCK. A missing
        // header becomes "" and, for users with edit rights, ends in 400.
        String operation = override.trim().toUpperCase(Locale.ROOT);
        // Users without edit rights may only ask for the current lock; every other operation
        // answers 403.
        if (!file.writable() && !"GET_LOCK".equals(operation)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // GET_LOCK always answers 200 and carries the lock token only when a lock exists.
        if ("GET_LOCK".equals(operation)) {
            AttachmentEditingService.Lock current = editing.currentLock(fileId);
            HttpHeaders headers = new HttpHeaders();
            if (current != null) headers.set("X-WOPI-Lock", current.token());
            return new ResponseEntity<>(Map.of(), headers, HttpStatus.OK);
        }
        if ("UNLOCK".equals(operation)) {
            // A failed unlock, for example with a token that does not match, answers 409 with the
            // current lock.
            if (editing.unlock(fileId, lock)) return ResponseEntity.ok(Map.of());
            return lockConflict(fileId);
        }
        if (!"LOCK".equals(operation) && !"REFRESH_LOCK".equals(operation)) {
            return ResponseEntity.badRequest().build();
        }
        // LOCK and REFRESH_LOCK share one call. A failure gives 409; on success the caller's token
        // is echoed back.
        AttachmentEditingService.LockResult result = editing.lock(fileId, file.userId(), lock);
        if (!result.acquired()) return lockConflict(fileId);
        HttpHeaders headers = new HttpHeaders();
        if (!lock.isBlank()) headers.set("X-WOPI-Lock", lock);
        return new ResponseEntity<>(Map.of(), headers, HttpStatus.OK);
    }

    @PostMapping("/{fileId}/contents")
    public ResponseEntity<Object> putFile(@PathVariable UUID fileId,
                                          @RequestParam("access_token") String accessToken,
                                          @RequestHeader(value = "X-WOPI-Lock", defaultValue = "") String lock,
                                          @RequestBody byte[] body) throws Exception {
        Access file = readable(fileId, accessToken);
        // Checks run in order: edit rights (403), then the lock (409), then body size (400). An
        // oversized save by someone who does not hold the lock therefore gets 409.
        if (!file.writable()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        if (!editing.saveAllowed(fileId, lock)) return lockConflict(fileId);
        if (body.length == 0 || body.length > MAX_SAVE_BYTES) return ResponseEntity.badRequest().build();
        Attachment attachment = file.attachment();
        // The content is replaced under the sanitized file name and keeps the attachment's
        // existing content type.
        attachments.replaceAttachmentContent(attachment,
                new InMemoryMultipartFile("file", safeName(attachment), attachment.getContentType(), body),
                file.userId(), null);
        // The editing service is told of the save only after the content is stored.
        editing.touch(fileId, file.userId());
        if (objectContextHooks != null) objectContextHooks.actedOnAttachment(file.userId(), attachment, "edit");
        // The reply carries the current server time, not the attachment's stored update time.
        return ResponseEntity.ok(Map.of("LastModifiedTime", Instant.now().toString()));
    }

    private ResponseEntity<Object> lockConflict(UUID fileId) {
        HttpHeaders headers = new HttpHeaders();
        // The conflict reply includes the holder's token when a lock exists, so the editor can
        // show it.
        AttachmentEditingService.Lock current = editing.currentLock(fileId);
        if (current != null) headers.set("X-WOPI-Lock", current.token());
        headers.set("X-WOPI-LockFailureReason", "The file is being edited elsewhere");
        return new ResponseEntity<>(Map.of(), headers, HttpStatus.CONFLICT);
    }

    private Access readable(UUID fileId, String accessToken) {
        // The checks are a valid token, an existing account for its user id, an undeleted
        // attachment, and view rights; any failure throws WopiDenied. A bad token and a missing or
        // deleted attachment therefore look the same to the caller.
        if (accessToken == null || !tokens.validateToken(accessToken)) throw new WopiDenied();
        UUID userId = tokens.getUserIdFromJWT(accessToken);
        try {
            accounts.loadUserById(userId);
        } catch (UsernameNotFoundException closed) {
            throw new WopiDenied();
        }
        Attachment attachment = attachments.findAttachmentById(fileId)
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(WopiDenied::new);
        if (!attachments.canViewAttachmentContent(attachment, userId)) throw new WopiDenied();
        // Lacking edit rights does not block access here; handlers that change state check
        // writable themselves.
        return new Access(attachment, userId, attachments.canEditAttachment(attachment, userId));
    }

    private byte[] content(Attachment attachment) throws Exception {
        // Missing stored content is treated as a denial, not as an empty file.
        return attachments.loadAttachmentContent(attachment.getId()).orElseThrow(WopiDenied::new);
    }

    private static String safeName(Attachment attachment) {
        String value = attachment.getOriginalFileName();
        // Slashes and backslashes become underscores so the name cannot imply a path; a null or
        // blank name falls back to "document".
        return value == null || value.isBlank() ? "document" : value.replace('/', '_').replace('\\', '_');
    }

    private static String modified(Attachment attachment) {
        Date value = attachment.getUpdatedAt();
        // A missing update time is reported as the epoch, "1970-01-01T00:00:00Z".
        return (value == null ? Instant.EPOCH : value.toInstant()).toString();
    }

    /**
     * Result of readable: the attachment, the token's user, and whether that user may edit.
     */
    private record Access(Attachment attachment, UUID userId, boolean writable) {}

    /**
     * Catches WopiDenied from any handler in this controller and answers with an empty body.
     */
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @org.springframework.web.bind.annotation.ExceptionHandler(WopiDenied.class)
    ResponseEntity<Object> denied() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    /**
     * Unchecked, so it can leave any handler, including lock, which declares no exceptions.
     */
    private static final class WopiDenied extends RuntimeException {}
}
