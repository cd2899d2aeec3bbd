/*
 * Exposes the personal mailbox over HTTP under /v1/mailbox, active only in the "server" profile
 * and only for authenticated callers. Each handler takes the caller from the principal and picks
 * an owner scope: a read or reply scope for an account or message, an attachment's read scope, or
 * the caller's own id. It passes that scope with the path, query and body values to one service,
 * then wraps the result in a ResponseEntity, usually marked no-store. When the optional access
 * service is absent, every scope is the caller's own id. When the optional shared-mailbox service
 * is absent, the account list shows only the caller's own accounts and shared sends leave no
 * trail. Binary responses get their Content-Disposition from disposition, which pairs an ASCII
 * filename with a percent-encoded UTF-8 one.
 */
package com.eldanix.controller;

import com.ibm.icu.text.Transliterator;
import com.eldanix.mailbox.MailboxMessageViews;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.service.MailboxAccountRemovalService;
import com.eldanix.mailbox.service.MailboxAccountService;
import com.eldanix.mailbox.service.MailboxAddressSuggestionService;
import com.eldanix.mailbox.service.MailboxAllAttachmentsService;
import com.eldanix.mailbox.service.MailboxAttachmentService;
import com.eldanix.mailbox.service.MailboxBulkService;
import com.eldanix.mailbox.service.MailboxComposeAttachmentService;
import com.eldanix.mailbox.service.MailboxDiskAttachmentService;
import com.eldanix.mailbox.service.MailboxDraftService;
import com.eldanix.mailbox.service.MailboxFolderService;
import com.eldanix.mailbox.service.MailboxItipService;
import com.eldanix.mailbox.service.MailboxLabelService;
import com.eldanix.mailbox.service.MailboxMoveService;
import com.eldanix.mailbox.service.MailboxOutboxService;
import com.eldanix.mailbox.service.MailboxPurgeService;
import com.eldanix.mailbox.service.MailboxScheduledService;
import com.eldanix.mailbox.service.MailboxSeenService;
import com.eldanix.mailbox.service.MailboxSendService;
import com.eldanix.mailbox.service.MailboxSnoozeService;
import com.eldanix.mailbox.service.MailboxStorageService;
import com.eldanix.mailbox.service.MailboxSyncService;
import com.eldanix.mailbox.service.MailboxUnifiedInboxService;
import com.eldanix.mailbox.service.MailboxUnsubscribeService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Thin REST layer over the mailbox services. All logic lives in the services;
 * this controller only binds HTTP to them and scopes operations to the
 * authenticated principal, handing the acting user id down.
 */
@Profile({"server"})
@RestController("personalMailboxController")
@PreAuthorize("isAuthenticated()")
@RequestMapping("/v1/mailbox")
public class MailboxController {

    // Constructor-injected collaborators. Each final field is assigned once in the constructor and
    // then only read by the handlers.
    private final MailboxAccountService accounts;
    private final MailboxAttachmentService attachmentService;
    private final MailboxComposeAttachmentService composeAttachments;
    private final MailboxDraftService drafts;
    private final MailboxAccountRemovalService removal;
    private final MailboxSyncService sync;
    private final MailboxItipService itip;
    private final MailboxSendService send;
    private final MailboxSeenService seen;
    private final MailboxFolderService folders;
    private final MailboxScheduledService scheduledLetters;
    // Field-injected, so it is not final and is set only after the constructor has run. Only the
    // three outbox handlers use it.
    @org.springframework.beans.factory.annotation.Autowired
    private MailboxOutboxService outboxLetters;
    private final MailboxMoveService move;
    private final MailboxLabelService labels;
    private final MailboxBulkService bulkService;
    private final MailboxUnifiedInboxService unifiedInbox;
    private final MailboxStorageService storage;
    private final MailboxPurgeService purge;
    private final MailboxDiskAttachmentService diskAttachments;
    private final MailboxAddressSuggestionService addressSuggestions;
    // The all-attachments gallery.
    @org.springframework.beans.factory.annotation.Autowired
    private MailboxAllAttachmentsService allAttachments;

    // Optional: without it every operation acts in the caller's own scope.
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mailbox.access.MailboxAccessService access;

    // Optional: shared-mailbox listing and the shared send trail are skipped
    // when it is absent.
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mailbox.shared.SharedMailboxService sharedMailboxes;

    // Attachment previews and thumbnails.
    @org.springframework.beans.factory.annotation.Autowired
    private com.eldanix.mailbox.service.MailboxAttachmentPreviewService attachmentPreview;

    // Opens an attachment in an editor session.
    @org.springframework.beans.factory.annotation.Autowired
    private com.eldanix.mailbox.service.MailboxAttachmentOpenService attachmentOpen;

    // Spring passes nineteen services here. Assignment goes by name, so the parameter order does
    // not have to match the field order. The field-injected services (outbox, gallery, access,
    // shared mailboxes, preview, open, raw, unsubscribe, read receipt, snooze) are still unset
    // while this body runs.
    public MailboxController(MailboxAccountService accounts,
                             MailboxAccountRemovalService removal,
                             MailboxSyncService sync,
                             MailboxItipService itip,
                             MailboxSendService send,
                             MailboxSeenService seen,
                             MailboxFolderService folders,
                             MailboxAttachmentService attachmentService,
                             MailboxComposeAttachmentService composeAttachments,
                             MailboxDraftService drafts,
                             MailboxScheduledService scheduledLetters,
                             MailboxMoveService move,
                             MailboxLabelService labels,
                             MailboxBulkService bulkService,
                             MailboxUnifiedInboxService unifiedInbox,
                             MailboxStorageService storage,
                             MailboxPurgeService purge,
                             MailboxDiskAttachmentService diskAttachments,
                             MailboxAddressSuggestionService addressSuggestions) {
        this.accounts = accounts;
        this.attachmentService = attachmentService;
        this.composeAttachments = composeAttachments;
        this.drafts = drafts;
        this.removal = removal;
        this.sync = sync;
        this.itip = itip;
        this.send = send;
        this.seen = seen;
        this.folders = folders;
        this.scheduledLetters = scheduledLetters;
        this.move = move;
        this.labels = labels;
        this.bulkService = bulkService;
        this.diskAttachments = diskAttachments;
        this.unifiedInbox = unifiedInbox;
        this.storage = storage;
        this.purge = purge;
        this.addressSuggestions = addressSuggestions;
    }

    /**
     * Every mailbox the user can open: their own accounts followed by the
     * shared mailboxes available to them, each tagged with the caller's access
     * level. A share whose account the caller owns as well is listed once, as
     * their own.
     */
    private List<MailboxResponses.Account> visibleAccounts(UserPrincipal user) {
        // The stream's toList() is unmodifiable, so the own accounts are copied into an ArrayList
        // that the shared entries below can be appended to. Own accounts are built with the
        // one-argument from, so they carry no shared access level.
        List<MailboxResponses.Account> visible = new java.util.ArrayList<>(accounts.list(user.getId()).stream()
                .map(MailboxResponses.Account::from)
                .toList());
        // Without the shared-mailbox service the caller sees exactly their own accounts, in the
        // order accounts.list returns them.
        if (sharedMailboxes == null) {
            return visible;
        }
        // Ids of the caller's own accounts, used to drop duplicate shares. If the caller owns
        // account A and also has shares on A and B, the share on A is skipped and only B is
        // appended.
        java.util.Set<UUID> own = visible.stream()
                .map(MailboxResponses.Account::accountId)
                .collect(java.util.stream.Collectors.toSet());
        // Shared entries are appended after all own accounts, in the order availableTo yields
        // them.
        for (com.eldanix.mailbox.shared.SharedMailbox mailbox
                : sharedMailboxes.availableTo(user.getId())) {
            if (own.contains(mailbox.getAccountId())) {
                continue;
            }
            // An empty Optional from accessOf becomes null, so the share is skipped instead of
            // being listed without a level.
            com.eldanix.mailbox.shared.SharedMailboxAccess level =
                    sharedMailboxes.accessOf(mailbox.getId(), user.getId()).orElse(null);
            if (level == null) {
                continue;   // no access for this user
            }
            // If the backing account is not found, the share is left out silently. Otherwise the
            // entry carries the enum constant's name as its access-level string.
            accounts.find(mailbox.getAccountId())
                    .ifPresent(account -> visible
                            .add(MailboxResponses.Account.from(account, level.name())));
        }
        return visible;
    }

    /**
     * Record a send made from a shared mailbox: the acting user, the first
     * recipient, the subject and the task id of the accepted send.
     */
    private void sharedTrail(UserPrincipal user, UUID accountId,
                             MailboxRequests.Send request,
                             MailboxMessageViews.SendAccepted accepted) {
        // With no shared-mailbox service the trail is a no-op, even though sendMessage has already
        // decided to record it.
        if (sharedMailboxes == null) {
            return;
        }
        // A trail is written only when the account backs a shared mailbox. Every request part is
        // null-checked. For to=[a@x, b@x] only a@x is recorded. A null request yields a null
        // recipient and subject, and a missing taskId is recorded as null rather than as a string.
        sharedMailboxes.byAccount(accountId).ifPresent(mailbox ->
                sharedMailboxes.recordSent(mailbox.getId(), user.getId(),
                        request != null && request.to() != null && !request.to().isEmpty()
                                ? request.to().get(0) : null,
                        request == null ? null : request.subject(),
                        accepted == null || accepted.taskId() == null
                                ? null : accepted.taskId().toString()));
    }

    /**
     * The mailbox owner a read for this account acts in. Delegates to the
     * {@link com.eldanix.mailbox.access.MailboxAccessService} when it is wired;
     * without it, access is exactly the caller's own.
     */
    private UUID readScope(UserPrincipal user, UUID accountId) {
        // The returned UUID is passed to services as the owner scope, in place of the caller's id.
        // With no access service wired this always equals user.getId(), so only the caller's own
        // data is addressed.
        return access == null ? user.getId() : access.readScope(user.getId(), accountId);
    }

    /** The scope a send or change for this account acts in. */
    private UUID replyScope(UserPrincipal user, UUID accountId) {
        // Same fallback as readScope, but it asks the access service for the scope that allows
        // sends and changes. Handlers that modify a mailbox use this one rather than readScope.
        return access == null ? user.getId() : access.replyScope(user.getId(), accountId);
    }

    /** Read scope reached via a message id. */
    private UUID readScopeOfMessage(UserPrincipal user, UUID messageId) {
        // Resolves the scope from the message id alone, for routes that carry no account id in the
        // path.
        return access == null ? user.getId() : access.readScopeOfMessage(user.getId(), messageId);
    }

    /** Write scope reached via a message id. */
    private UUID replyScopeOfMessage(UserPrincipal user, UUID messageId) {
        // Message-id variant of replyScope, used by the single-message write routes (seen, flag,
        // labels, move, read receipt, unsubscribe).
        return access == null ? user.getId() : access.replyScopeOfMessage(user.getId(), messageId);
    }

    // -- accounts ------------------------------------------------------------

    @PostMapping("/accounts/test")
    public MailboxResponses.ConnectionTest test(@CurrentUser UserPrincipal user,
                                                @RequestBody MailboxRequests.Connection request) {
        // Tests the connection settings under the caller's id with no scope lookup. No
        // Cache-Control header is set on this response.
        return accounts.test(user.getId(), request);
    }

    // Answers 201 with the new account, built like the caller's own accounts, so without an access
    // level.
    @PostMapping("/accounts")
    public ResponseEntity<MailboxResponses.Account> create(@CurrentUser UserPrincipal user,
                                                           @RequestBody MailboxRequests.Connection request) {
        MailboxAccount account = accounts.create(user.getId(), request);
        return ResponseEntity.status(HttpStatus.CREATED).body(MailboxResponses.Account.from(account));
    }

    // Builds the combined own-plus-shared list on every call, since the response may not be
    // cached.
    @GetMapping("/accounts")
    public ResponseEntity<List<MailboxResponses.Account>> accounts(@CurrentUser UserPrincipal user) {
        // no-store: the mailbox list is per-user — never let a proxy or the
        // browser cache serve one mailbox set under another credential's session.
        // Shared mailboxes are appended after the own ones.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(visibleAccounts(user));
    }

    // Storage usage is always computed for the caller's own id, not through a scope.
    @GetMapping("/storage")
    public ResponseEntity<List<MailboxStorageService.Usage>> storage(@CurrentUser UserPrincipal user) {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(storage.usageOfUser(user.getId()));
    }

    // Updates run under the caller's id with no scope resolution, so only the caller's own
    // accounts are addressed here.
    @PatchMapping("/accounts/{accountId}")
    public ResponseEntity<MailboxResponses.Account> update(@CurrentUser UserPrincipal user,
                                                           @PathVariable UUID accountId,
                                                           @RequestBody MailboxRequests.Update request) {
        MailboxAccount account = accounts.update(user.getId(), accountId, request);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(MailboxResponses.Account.from(account));
    }

    /**
     * Remove an account; {@code messages} tells the removal service what to do
     * with the messages synchronized from it.
     */
    @DeleteMapping("/accounts/{accountId}")
    public ResponseEntity<MailboxResponses.Removal> remove(@CurrentUser UserPrincipal user,
                                                           @PathVariable UUID accountId,
                                                           @RequestParam(name = "messages", required = false) String messages) {
        // messages is null when the query parameter is omitted; the removal service decides what
        // that means. The result is returned with 200 rather than 204.
        MailboxResponses.Removal result = removal.remove(user.getId(), accountId, messages);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(result);
    }

    // -- sync ----------------------------------------------------------------

    /** Sync this account on demand. */
    @PostMapping("/accounts/{accountId}/sync")
    public MailboxResponses.SyncResult sync(@CurrentUser UserPrincipal user,
                                            @PathVariable UUID accountId,
                                            @RequestBody MailboxRequests.Sync request) {
        // The sync runs in the read scope, so a caller whose access service maps them to another
        // owner syncs that owner's account.
        return sync.sync(readScope(user, accountId), accountId, request);
    }

    /** List this mailbox's folders; {@code refresh} asks for a reconcile with the server. */
    @GetMapping("/accounts/{accountId}/folders")
    public ResponseEntity<List<MailboxResponses.Folder>> folders(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestParam(name = "refresh", defaultValue = "false") boolean refresh) {
        // refresh defaults to false, so a plain listing does not ask the service to reconcile with
        // the server.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(folders.list(readScope(user, accountId), accountId, refresh));
    }

    /** Folder-hierarchy delimiter of this mailbox. */
    @GetMapping("/accounts/{accountId}/folders/delimiter")
    public ResponseEntity<Map<String, Object>> folderDelimiter(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // A HashMap is used instead of Map.of because Map.of throws on a null value, and the
        // delimiter the service returns is put in unchecked.
        Map<String, Object> body = new java.util.HashMap<>();
        body.put("delimiter", folders.delimiter(readScope(user, accountId), accountId));
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    /** Create a folder under {@code parent}. */
    @PostMapping("/accounts/{accountId}/folders")
    public ResponseEntity<MailboxResponses.Folder> createFolder(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.CreateFolder request) {
        // Folder creation uses the caller's id, not replyScope. A null body passes a null parent
        // and name to the service. Answers 201 with no Cache-Control header.
        return ResponseEntity.status(HttpStatus.CREATED).body(
                folders.create(user.getId(), accountId,
                        request == null ? null : request.parent(),
                        request == null ? null : request.name()));
    }

    /** Rename a folder. */
    @PatchMapping("/accounts/{accountId}/folders")
    public ResponseEntity<MailboxResponses.Folder> renameFolder(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.RenameFolder request) {
        // Renames in the caller's own scope. A null body sends null for both the old and new
        // names, leaving validation to the folder service.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(
                folders.rename(user.getId(), accountId,
                        request == null ? null : request.name(),
                        request == null ? null : request.newName()));
    }

    /** Delete a folder. */
    @DeleteMapping("/accounts/{accountId}/folders")
    public ResponseEntity<Void> deleteFolder(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestParam(name = "name") String name) {
        // name is a required query parameter, so Spring rejects a request without it before this
        // line runs. Success answers 204 with no body.
        folders.delete(user.getId(), accountId, name);
        return ResponseEntity.noContent().build();
    }

    // -- reading -------------------------------------------------------------

    /**
     * List this mailbox's messages, one page at a time, optionally narrowed by
     * folder, role, label, flag, snooze and the refinement filter.
     */
    @GetMapping("/accounts/{accountId}/messages")
    public ResponseEntity<List<MailboxResponses.MessageHeader>> messages(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestParam(defaultValue = "50") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset,
            @RequestParam(name = "folder", required = false) String folder,
            @RequestParam(name = "role", required = false) String role,
            @RequestParam(name = "label", required = false) String label,
            @RequestParam(name = "flagged", defaultValue = "false") boolean flaggedOnly,
            @RequestParam(name = "snoozed", defaultValue = "false") boolean snoozedOnly,
            // refinement filter
            @RequestParam(name = "unread", required = false) Boolean unread,
            @RequestParam(name = "attachments", required = false) Boolean attachments,
            @RequestParam(name = "from", required = false) String from,
            @RequestParam(name = "since", required = false) String since,
            @RequestParam(name = "until", required = false) String until) {
        // The five refinement parameters are folded into one filter object, and any of them may be
        // null. limit defaults to 50 and offset to 0; both go to the service unchecked. flagged
        // and snoozed default to false.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(sync.list(readScope(user, accountId), accountId, limit, offset, folder, role, label,
                        flaggedOnly, snoozedOnly,
                        com.eldanix.mailbox.MailboxMessageFilter.of(unread, attachments, from, since, until)));
    }

    // -- drafts --------------------------------------------------------------

    /** Save a draft for this account. */
    @PostMapping("/accounts/{accountId}/drafts")
    public ResponseEntity<MailboxResponses.DraftSaved> saveDraft(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.SaveDraft request) {
        // Drafts are saved under the caller's id, so no access-service scope applies to them.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(drafts.save(user.getId(), accountId, request));
    }

    // -- compose attachments -------------------------------------------------

    /** Upload one compose attachment as multipart/form-data; {@code kind} defaults to an inline image. */
    @PostMapping(value = "/compose-attachments", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<MailboxResponses.ComposeAttachmentSaved> uploadComposeAttachment(
            @CurrentUser UserPrincipal user,
            @org.springframework.web.bind.annotation.RequestParam("file") MultipartFile file,
            @org.springframework.web.bind.annotation.RequestParam(name = "kind", required = false)
            com.eldanix.mailbox.model.MailboxComposeAttachmentKind kind) {
        // Spring binds kind to the enum by constant name. When it is omitted, the upload is stored
        // as INLINE_IMAGE.
        MailboxComposeAttachmentService.Uploaded saved = composeAttachments.upload(
                user.getId(),
                file,
                kind == null
                        ? com.eldanix.mailbox.model.MailboxComposeAttachmentKind.INLINE_IMAGE
                        : kind);
        // Answers 201 with only the new id and URL, not the stored bytes.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(new MailboxResponses.ComposeAttachmentSaved(saved.id(), saved.url()));
    }

    /** Serve compose-attachment bytes; draft attachments are served as downloads. */
    @GetMapping("/compose-attachments/{attachmentId}")
    public ResponseEntity<byte[]> composeAttachmentContent(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // The row is looked up under the caller's id, so compose attachments are never reached
        // through another owner's scope.
        com.eldanix.mailbox.model.MailboxComposeAttachment row = composeAttachments.content(user.getId(), attachmentId);
        ResponseEntity.BodyBuilder response = ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .header(HttpHeaders.CONTENT_TYPE, row.getContentType());
        // Only draft attachments get an attachment disposition. Other kinds, such as inline
        // images, are sent without Content-Disposition, so a browser may render them in place.
        if (row.effectiveKind()
                == com.eldanix.mailbox.model.MailboxComposeAttachmentKind.DRAFT_ATTACHMENT) {
            // A null stored name falls back to "attachment". This route builds the header with
            // Spring's ContentDisposition, not with the disposition helper below.
            String fileName = row.getFileName() == null ? "attachment" : row.getFileName();
            response.header(HttpHeaders.CONTENT_DISPOSITION,
                    ContentDisposition.attachment()
                            .filename(fileName, StandardCharsets.UTF_8)
                            .build()
                            .toString());
        }
        return response.body(row.getContent());
    }

    /** Delete a compose attachment. */
    @DeleteMapping("/compose-attachments/{attachmentId}")
    public ResponseEntity<Void> deleteComposeAttachment(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // Deletes under the caller's id and answers 204 with no body.
        composeAttachments.delete(user.getId(), attachmentId);
        return ResponseEntity.noContent().build();
    }

    // -- attachments ---------------------------------------------------------

    /** Download one attachment by its id, {@code attachment}-disposed and {@code no-store}. */
    @GetMapping("/attachments/{attachmentId}")
    public ResponseEntity<byte[]> attachment(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // Without an access service the caller's own scope is used.
        com.eldanix.mailbox.connector.MailboxAttachmentContent file = attachmentService.content(
                access == null ? user.getId()
                        : access.readScopeOfAttachment(user.getId(), attachmentId), attachmentId);
        // The filename goes through contentDisposition, so the header carries both an ASCII
        // fallback and the UTF-8 name.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .header(HttpHeaders.CONTENT_TYPE, file.contentType())
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(file.fileName()))
                .body(file.content());
    }

    /** The account's attachments, one page at a time. */
    @GetMapping("/accounts/{accountId}/attachments")
    public ResponseEntity<MailboxResponses.MailboxAttachmentPage> allAttachments(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int limit) {
        // Paging here is by page number (default 0) and page size (default 50), not by offset as
        // in the message list.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(allAttachments.list(readScope(user, accountId), accountId, page, limit));
    }

    /**
     * Serve an attachment's preview inline with {@code nosniff}, or 415 when
     * there is none.
     */
    @GetMapping("/attachments/{attachmentId}/preview")
    public ResponseEntity<?> attachmentPreview(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // Scope is resolved before the preview is looked up.
        UUID scope = access == null
                ? user.getId()
                : access.readScopeOfAttachment(user.getId(), attachmentId);
        // An empty Optional from the preview service becomes 415 via noPreview. parseMediaType
        // throws on a malformed content type instead of falling back. The preview is disposed
        // inline so the browser shows it rather than saving it.
        return attachmentPreview.preview(scope, attachmentId)
                .<ResponseEntity<?>>map(doc -> ResponseEntity.ok()
                        // Short private browser cache: repeat opens are fast, shared caches
                        // never hold the bytes.
                        .cacheControl(CacheControl.maxAge(java.time.Duration.ofMinutes(10)).cachePrivate())
                        .contentType(MediaType.parseMediaType(doc.contentType()))
                        .header(HttpHeaders.CONTENT_DISPOSITION,
                                disposition("inline", doc.fileName()))
                        .header("X-Content-Type-Options", "nosniff")
                        .body(doc.bytes()))
                .orElseGet(MailboxController::noPreview);
    }

    /** A PNG thumbnail of an attachment, or 415 when there is none. */
    @GetMapping("/attachments/{attachmentId}/thumbnail")
    public ResponseEntity<?> attachmentThumbnail(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // Scope is resolved the same way as for the preview.
        UUID scope = access == null
                ? user.getId()
                : access.readScopeOfAttachment(user.getId(), attachmentId);
        // The thumbnail is always sent as image/png and cached privately for an hour. A missing
        // thumbnail gives the same 415 body as a missing preview.
        return attachmentPreview.thumbnail(scope, attachmentId)
                .<ResponseEntity<?>>map(png -> ResponseEntity.ok()
                        // Private browser cache for an hour; shared caches never store the bytes.
                        .cacheControl(CacheControl.maxAge(java.time.Duration.ofHours(1)).cachePrivate())
                        .contentType(MediaType.IMAGE_PNG)
                        .header("X-Content-Type-Options", "nosniff")
                        .body(png))
                .orElseGet(MailboxController::noPreview);
    }

    // Shared by the preview and thumbnail routes. The 415 is marked no-store, so a later
    // successful preview is not masked by a cached refusal.
    private static ResponseEntity<?> noPreview() {
        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .cacheControl(CacheControl.noStore())
                .contentType(MediaType.APPLICATION_JSON)
                // The plain ApiErrorResponse with a stable ERR_ code.
                .body(new com.eldanix.payload.response.ApiErrorResponse(
                        false, "No preview for this file", "ERR_NO_PREVIEW"));
    }

    /**
     * Open an attachment in an editor session: 201 for a new session, 200 when
     * it was opened again, 507 when the storage limit is exceeded.
     */
    @PostMapping("/attachments/{attachmentId}/open")
    public ResponseEntity<?> openAttachment(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // The scope decides whose attachment is read. The caller's own id is still passed
        // separately below as the acting user.
        UUID scope = access == null
                ? user.getId()
                : access.readScopeOfAttachment(user.getId(), attachmentId);
        // Only StorageLimitExceededException is handled here. Any other failure from the open
        // service propagates out of the handler.
        try {
            com.eldanix.mailbox.service.MailboxAttachmentOpenService.Opened opened =
                    attachmentOpen.open(user.getId(), scope, attachmentId);
            // again=true answers 200 for an existing session; otherwise 201 for a new one. The
            // Opened value itself is the response body.
            return ResponseEntity
                    .status(opened.again() ? HttpStatus.OK : HttpStatus.CREATED)
                    .cacheControl(CacheControl.noStore())
                    .body(opened);
        } catch (com.eldanix.exception.StorageLimitExceededException quota) {
            // A full quota gets its own answer.
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new com.eldanix.payload.response.ApiErrorResponse(
                            false, quota.getMessage(),
                            com.eldanix.config.ErrorCodes.forStorageLimit(quota)));
        }
    }

    // Folds Cyrillic and other scripts to ASCII for the plain filename.
    private static final Transliterator TO_ASCII =
            Transliterator.getInstance("Russian-Latin/BGN; Any-Latin; Latin-ASCII");
    // Field-injected services for the raw-message, unsubscribe, read-receipt and snooze handlers;
    // each is used by one handler only.
    @org.springframework.beans.factory.annotation.Autowired
    private com.eldanix.mailbox.service.MailboxRawMessageService rawMessages;
    @org.springframework.beans.factory.annotation.Autowired
    private MailboxUnsubscribeService unsubscribes;
    @org.springframework.beans.factory.annotation.Autowired
    private com.eldanix.mailbox.service.MailboxReadReceiptService readReceipts;
    @org.springframework.beans.factory.annotation.Autowired
    private MailboxSnoozeService snoozes;

    /** See {@link #disposition} — download = the {@code attachment} shape. */
    static String contentDisposition(String fileName) {
        // Package-private and static, so it can be called without a controller instance. It fixes
        // the type to attachment, which makes the browser download the file.
        return disposition("attachment", fileName);
    }

    /**
     * A {@code Content-Disposition} of the given type with BOTH an ASCII-safe
     * {@code filename} (transliterated to Latin, anything else → {@code _}) AND an
     * RFC 5987 {@code filename*=UTF-8''} carrying the real UTF-8 name.
     */
    static String disposition(String type, String fileName) {
        // A null or blank name becomes "attachment". Otherwise the name is trimmed before both
        // encodings, so leading and trailing spaces appear in neither.
        String name = fileName == null || fileName.isBlank() ? "attachment" : fileName.trim();
        // After transliteration, any character outside printable ASCII becomes "_", and so do
        // double quotes and backslashes, so the value cannot break out of the quoted filename. For
        // example, a"b\c.txt becomes a_b_c.txt.
        String ascii = TO_ASCII.transliterate(name)
                .replaceAll("[^\\x20-\\x7E]", "_")
                .replaceAll("[\"\\\\]", "_");
        // Guards against an empty quoted filename when the transliterated name ends up blank.
        if (ascii.isBlank()) {
            ascii = "attachment";
        }
        // RFC 5987 ext-value: UTF-8, percent-encoded (URLEncoder's "+" becomes %20).
        String encoded = java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        // For "my file.pdf" with type attachment this yields: attachment; filename="my file.pdf";
        // filename*=UTF-8''my%20file.pdf.
        return type + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
    }

    // -- search --------------------------------------------------------------

    /**
     * Search this mailbox. {@code scope=server} searches on the mail server
     * (optionally within {@code folder}); otherwise the stored messages are
     * searched.
     */
    @GetMapping("/accounts/{accountId}/search")
    public ResponseEntity<List<MailboxResponses.MessageHeader>> search(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestParam(name = "query", required = false) String query,
            @RequestParam(name = "folder", required = false) String folder,
            @RequestParam(name = "scope", defaultValue = "stored") String scope,
            @RequestParam(defaultValue = "50") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset,
            // the same refinement filter as the list endpoint
            @RequestParam(name = "unread", required = false) Boolean unread,
            @RequestParam(name = "attachments", required = false) Boolean attachments,
            @RequestParam(name = "from", required = false) String from,
            @RequestParam(name = "since", required = false) String since,
            @RequestParam(name = "until", required = false) String until) {
        // scope is matched case-insensitively. Any value other than "server", including the
        // default "stored", searches the stored messages.
        boolean onServer = "server".equalsIgnoreCase(scope);
        com.eldanix.mailbox.MailboxMessageFilter filter =
                com.eldanix.mailbox.MailboxMessageFilter.of(unread, attachments, from, since, until);
        // folder reaches only the server search; the stored search ignores it. Both branches take
        // the same read scope, paging and refinement filter.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(onServer
                        ? sync.search(readScope(user, accountId), accountId, query, folder, limit, offset, filter)
                        : sync.searchStored(readScope(user, accountId), accountId, query, limit, offset, filter));
    }

    // -- disk attachments ----------------------------------------------------

    /** Preview of one disk attachment. */
    @GetMapping("/disk-attachments/{attachmentId}")
    public ResponseEntity<MailboxResponses.DiskAttachment> diskAttachmentPreview(
            @CurrentUser UserPrincipal user, @PathVariable UUID attachmentId) {
        // The disk-attachment preview is fetched under the caller's id, with no access-service
        // scope.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(diskAttachments.preview(user.getId(), attachmentId));
    }

    // -- recipient autocomplete ----------------------------------------------

    /** Autocomplete address suggestions for the workspace. */
    @GetMapping("/address-suggestions")
    public ResponseEntity<List<MailboxResponses.AddressSuggestion>> addressSuggestions(
            @CurrentUser UserPrincipal user,
            @RequestParam(name = "workspaceId") UUID workspaceId,
            @RequestParam(name = "query", required = false) String query,
            @RequestParam(name = "limit", required = false) Integer limit) {
        // limit is a nullable Integer passed through unchanged, so an omitted limit reaches the
        // service as null. query may also be null.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(addressSuggestions.suggest(user.getId(), workspaceId, query, limit));
    }

    // -- sending -------------------------------------------------------------

    /**
     * Queue an outgoing letter in the scope the caller can reply from. A send
     * made in another owner's scope is also recorded on the shared mailbox.
     */
    @PostMapping("/accounts/{accountId}/messages")
    public ResponseEntity<MailboxMessageViews.SendAccepted> sendMessage(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.Send request) {
        // The send runs in the reply scope, while the caller's own id is also passed so the
        // service knows who acted.
        UUID scope = replyScope(user, accountId);
        MailboxMessageViews.SendAccepted accepted =
                send.sendAs(scope, user.getId(), accountId, request);
        // The shared trail is written only when an access service is wired and the resolved scope
        // differs from the caller. A send in one's own scope leaves no trail.
        if (access != null && !scope.equals(user.getId())) {
            sharedTrail(user, accountId, request, accepted);
        }
        // Answers 202, since the letter is queued rather than delivered. The body carries the task
        // id that the trail also records.
        return ResponseEntity.accepted().body(accepted);
    }

    /** Pending scheduled sends for this account. */
    @GetMapping("/accounts/{accountId}/scheduled")
    public ResponseEntity<List<MailboxMessageViews.ScheduledLetter>> scheduled(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // Scheduled letters are listed for the caller's id, not through a reply scope.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(scheduledLetters.list(user.getId(), accountId));
    }

    /** Cancel a pending scheduled send. */
    @DeleteMapping("/accounts/{accountId}/scheduled/{taskId}")
    public ResponseEntity<Void> cancelScheduled(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId, @PathVariable Long taskId) {
        // taskId is a Long, unlike the UUID ids elsewhere. Success answers 204.
        scheduledLetters.cancel(user.getId(), accountId, taskId);
        return ResponseEntity.noContent().build();
    }

    /** The account's letters still in the outbox. */
    @GetMapping("/accounts/{accountId}/outbox")
    public ResponseEntity<List<MailboxMessageViews.OutboxLetter>> outbox(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // The outbox is listed under the caller's id.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(outboxLetters.list(user.getId(), accountId));
    }

    /** Remove a letter from the outbox. */
    @DeleteMapping("/accounts/{accountId}/outbox/{taskId}")
    public ResponseEntity<Void> removeFromOutbox(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId, @PathVariable Long taskId) {
        // Removes under the caller's id and answers 204.
        outboxLetters.remove(user.getId(), accountId, taskId);
        return ResponseEntity.noContent().build();
    }

    /** Take a letter from the outbox into the composer for editing. */
    @PostMapping("/accounts/{accountId}/outbox/{taskId}/edit")
    public ResponseEntity<MailboxMessageViews.OutboxLetterForEdit> editFromOutbox(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId, @PathVariable Long taskId) {
        // POST rather than GET because taking a letter out for editing is handled by a service
        // call, not a plain read. The 200 response sets no Cache-Control header.
        return ResponseEntity.ok(outboxLetters.forEdit(user.getId(), accountId, taskId));
    }

    /** Set or clear the read flag on one message. */
    @PutMapping("/messages/{messageId}/seen")
    public ResponseEntity<MailboxMessageViews.SeenResult> markSeen(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId,
            @RequestBody MailboxRequests.Seen request) {
        // A null body passes null for seen, and the seen service decides what that means.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(seen.mark(replyScopeOfMessage(user, messageId), messageId, request == null ? null : request.seen()));
    }

    /** Mark every message in a folder as read. */
    @PostMapping("/accounts/{accountId}/folders/seen")
    public ResponseEntity<MailboxMessageViews.FolderSeenResult> markFolderRead(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.FolderSeen request) {
        // Uses the account-level reply scope. A null body passes a null folder name.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(seen.markFolderRead(replyScope(user, accountId), accountId, request == null ? null : request.folderName()));
    }

    /** Set or clear the flag on one message. */
    @PutMapping("/messages/{messageId}/flagged")
    public ResponseEntity<MailboxMessageViews.FlagResult> markFlagged(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId,
            @RequestBody MailboxRequests.Flagged request) {
        // Same shape as markSeen, but it sets the flag. A null body passes null for flagged.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(seen.flag(replyScopeOfMessage(user, messageId), messageId, request == null ? null : request.flagged()));
    }

    /** The unified inbox: the newest messages across all of the user's mailboxes. */
    @GetMapping("/inbox")
    public ResponseEntity<List<MailboxUnifiedInboxService.UnifiedMessage>> unifiedInbox(
            @CurrentUser UserPrincipal user, @RequestParam(defaultValue = "50") int limit) {
        // The unified inbox is always built for the caller's id, with limit defaulting to 50.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(unifiedInbox.inbox(user.getId(), limit));
    }

    /** Apply one action to many selected messages. */
    @PostMapping("/accounts/{accountId}/messages/bulk")
    public ResponseEntity<MailboxBulkService.BulkResult> bulk(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.Bulk request) {
        // A null body becomes empty id and label lists plus null action, folder and role, so the
        // service never receives null lists.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(bulkService.apply(
                replyScope(user, accountId), accountId,
                request == null ? java.util.List.of() : request.messageIds(),
                request == null ? null : request.action(),
                request == null ? null : request.folder(),
                request == null ? null : request.folderRole(),
                request == null ? java.util.List.of() : request.labels()));
    }

    /** Empty the account's Trash folder. */
    @DeleteMapping("/accounts/{accountId}/trash/messages")
    public ResponseEntity<MailboxBulkService.BulkResult> emptyTrash(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // Purge runs under the caller's id, not through replyScope, and returns the same result
        // type as bulk actions.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(purge.emptyTrash(user.getId(), accountId));
    }

    /** Replace the labels of one message; returns the applied labels. */
    @PutMapping("/messages/{messageId}/labels")
    public ResponseEntity<java.util.Map<String, Object>> setLabels(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId,
            @RequestBody MailboxRequests.Labels request) {
        // A null body becomes an empty list. Map.of below throws on a null value, so the label
        // service must return a non-null list.
        java.util.List<String> applied = labels.replace(replyScopeOfMessage(user, messageId), messageId,
                request == null ? java.util.List.of() : request.labels());
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(java.util.Map.of("success", true, "labels", applied));
    }

    /** The labels already used on this mailbox, with their counts. */
    @GetMapping("/accounts/{accountId}/labels")
    public ResponseEntity<List<MailboxLabelService.LabelCount>>
            knownLabels(@CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
        // Reads label counts in the read scope, so any caller who can read the mailbox can see
        // them.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(labels.known(readScope(user, accountId), accountId));
    }

    /** Move one message to a folder given by name or role. */
    @PutMapping("/messages/{messageId}/folder")
    public ResponseEntity<MailboxMessageViews.MoveResult> moveMessage(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId,
            @RequestBody MailboxRequests.MoveTo request) {
        // The target folder may be given by name or by role; a null body passes null for both.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(move.move(replyScopeOfMessage(user, messageId), messageId,
                request == null ? null : request.folderName(),
                request == null ? null : request.folderRole()));
    }

    /** The messages in the same conversation as this one. */
    @GetMapping("/messages/{messageId}/thread")
    public ResponseEntity<List<MailboxResponses.MessageHeader>> thread(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId) {
        // The thread is resolved in the read scope of the given message.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(sync.thread(readScopeOfMessage(user, messageId), messageId));
    }

    /**
     * Download the raw message as {@code message/rfc822}, or as plain text
     * inline with {@code view=text}; served with {@code nosniff} and a sandbox CSP.
     */
    @GetMapping("/messages/{messageId}/raw")
    public ResponseEntity<byte[]> raw(@CurrentUser UserPrincipal user,
                                      @PathVariable UUID messageId,
                                      @RequestParam(name = "view", defaultValue = "download") String view) {
        // The raw message is read in the read scope of the message.
        com.eldanix.mailbox.service.MailboxRawMessageService.Raw raw =
                rawMessages.raw(readScopeOfMessage(user, messageId), messageId);
        // Any view other than "text" (case-insensitive), including the default "download", serves
        // the message as an rfc822 download.
        boolean asText = "text".equalsIgnoreCase(view);
        // nosniff stops the browser from guessing another type, and the sandbox CSP with
        // default-src 'none' keeps an inline text view from loading or running anything.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .header(HttpHeaders.CONTENT_TYPE,
                        asText ? "text/plain; charset=UTF-8" : "message/rfc822")
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        disposition(asText ? "inline" : "attachment", raw.fileName()))
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy", "sandbox; default-src 'none'")
                .body(raw.bytes());
    }

    /** The message body. */
    @GetMapping("/messages/{messageId}")
    public ResponseEntity<MailboxResponses.MessageBody> body(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId) {
        // The message body is read in the read scope of the message.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(sync.body(readScopeOfMessage(user, messageId), messageId));
    }

    /** Send a read receipt for this message. */
    @PostMapping("/messages/{messageId}/read-receipt")
    public ResponseEntity<com.eldanix.mailbox.service.MailboxReadReceiptService.Result> sendReadReceipt(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId) {
        // Answers 202 with the service result. It uses the reply scope, since sending a receipt
        // acts on the mailbox.
        return ResponseEntity.accepted().cacheControl(CacheControl.noStore())
                .body(readReceipts.send(replyScopeOfMessage(user, messageId), messageId));
    }

    /** Unsubscribe from the mailing list this message came from. */
    @PostMapping("/messages/{messageId}/unsubscribe")
    public ResponseEntity<MailboxUnsubscribeService.Result> unsubscribe(
            @CurrentUser UserPrincipal user, @PathVariable UUID messageId) {
        // Unsubscribing acts in the reply scope of the message, like the other write routes.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(unsubscribes.unsubscribe(replyScopeOfMessage(user, messageId), messageId));
    }

    /** Snooze the given messages until {@code until}. */
    @PutMapping("/accounts/{accountId}/snooze")
    public ResponseEntity<MailboxSnoozeService.Result> snooze(
            @CurrentUser UserPrincipal user, @PathVariable UUID accountId,
            @RequestBody MailboxRequests.Snooze request) {
        // A null body means no message ids and a null until time. The snooze service handles both.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(snoozes.snooze(replyScope(user, accountId), accountId,
                request == null ? java.util.List.of() : request.messageIds(),
                request == null ? null : request.until()));
    }

    // -- calendar invitations ------------------------------------------------

    /** Respond to a calendar invitation. */
    @PostMapping("/calendar-invitations/{invitationId}/response")
    public ResponseEntity<Void> respond(
            @CurrentUser UserPrincipal user, @PathVariable UUID invitationId,
            @RequestBody MailboxRequests.Respond request) {
        // The invitation response runs under the caller's id. A null body passes a null response.
        itip.respond(user.getId(), invitationId, request == null ? null : request.response());
        // Answers 202 with an empty body, so the caller gets no result of the response.
        return ResponseEntity.accepted().build();
    }
}
