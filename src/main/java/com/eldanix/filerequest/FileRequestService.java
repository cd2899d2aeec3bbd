/*
 * Manages guest upload links on folders. Signed-in users with edit rights create, list and revoke
 * links, and anonymous guests reach a link by its code to view it and send one file per call.
 * Every public entry first resolves the code through active, which refuses malformed, unknown,
 * revoked or expired links and links whose folder is gone. A public upload is meant to pass admit
 * first, which applies in-memory rate windows, a size pre-check and per-IP and global concurrency
 * slots, and returns a release callback. upload then validates the file, reserves capacity in the
 * repository, stores an attachment for the owner, and hands the reservation back if storing
 * throws.
 */
package com.eldanix.filerequest;

import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.exception.FileSizeLimitExceededException;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentFileName;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.WorkspaceQuotaService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Publicly accessible, no-login drop collectors. Users with EDIT on the target folder
 * create links; the public /r/{code} page lets anyone deposit files. The code is an
 * HMAC of the request id with a server secret; only its SHA-256 is persisted.
 * Files are stored as attachments in the target folder via the incremental-upload path.
 */
@Service
public class FileRequestService {

    /** A typed refusal carrying an HTTP status, an error code and optional details. */
    public static class Refusal extends RuntimeException {
        private final int status;
        private final String code;
        private final Map<String, Object> details;

        /**
         * Details default to an empty immutable map; callers put the violated limit or the
         * permitted extension list here so clients can show it.
         */
        public Refusal(int status, String code) { this(status, code, Map.of()); }

        public Refusal(int status, String code, Map<String, Object> details) {
            super(code); this.status = status; this.code = code; this.details = details;
        }

        public int status() { return status; }
        public String code() { return code; }
        public Map<String, Object> details() { return details; }
    }

    /**
     * Only folderId is required: a null maxFileMb or maxFiles falls back to the configured
     * default, a null or blank expiresAt means no expiry, and a null or empty extension list means
     * no allowlist.
     */
    public record CreateRequest(String folderId, String title, String expiresAt,
                                Integer maxFileMb, Integer maxFiles, List<String> allowedExtensions) {}

    // Never-accept blocklist (executables/installers/scripts/autorun).
    static final Set<String> NEVER = Set.of(
            "exe", "msi", "msp", "bat", "cmd", "com", "scr", "pif", "cpl", "vbs", "vbe",
            "js", "jse", "mjs", "wsf", "wsh", "hta", "ps1", "psm1", "psd1", "sh", "bash",
            "zsh", "csh", "command", "jar", "apk", "aab", "ipa", "app", "dmg", "pkg",
            "deb", "rpm", "dll", "sys", "drv", "ocx", "lnk", "url", "reg", "inf", "gadget",
            "msc", "application", "appx", "msix", "xbap");

    // Archive/container types, blocked unless an allowlist explicitly admits them.
    static final Set<String> ARCHIVES = Set.of(
            "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "tbz2", "xz", "txz", "zst",
            "lz", "lzma", "lz4", "cab", "arj", "iso", "img", "vhd", "vhdx");

    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]{1,64}@[^\\s@]{1,253}\\.[^\\s@]{2,}$");
    /**
     * Checked after lower-casing and stripping leading dots, so a multi-part entry such as
     * "tar.gz" is rejected because of its inner dot.
     */
    private static final Pattern EXT = Pattern.compile("^[a-z0-9]{1,10}$");
    /**
     * Both the truncation in code() and the format check in active() rely on this length; 24
     * base64url characters carry 144 bits of the HMAC.
     */
    private static final int CODE_LENGTH = 24;

    private final FileRequestRepository requests;
    private final FileRequestUploadRepository uploads;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    /**
     * Each dependency held as an ObjectProvider is resolved at call time. The attachment service
     * uses getObject and fails when it is absent, while notifications, users and quotas use
     * getIfAvailable and their callers fall back quietly.
     */
    private final ObjectProvider<AttachmentService> attachmentServiceProvider;
    private final ObjectProvider<NotificationService> notifications;
    // Lazy; used only to name the request owner in the public view.
    private final ObjectProvider<UserRepository> users;
    private final ObjectProvider<WorkspaceQuotaService> quotas;
    private final Clock clock;

    /**
     * Key for the link-code HMAC. Changing it changes the code derived from every existing id, so
     * stored hashes stop matching and links already handed out answer not found.
     */
    private final byte[] secret;
    private final int defaultMaxFileMb;
    private final int capMaxFileMb;
    private final int defaultMaxFiles;
    private final int capMaxFiles;
    /**
     * Passed to requests.reserve on each upload as its byte cap.
     */
    private final long maxTotalBytes;
    /**
     * Compared with the count of the folder's requests that have no revocation date, so expired
     * but unrevoked links still use up slots.
     */
    private final int maxActivePerFolder;
    /**
     * Hits allowed per code and client IP inside a 10-minute window.
     */
    private final int perIpPerRequest;
    /**
     * Hits allowed per client IP across all codes inside a one-hour window.
     */
    private final int perIpPerHour;
    /**
     * Uploads in progress on this instance; permits are taken in admit and given back by the
     * Runnable it returns.
     */
    private final Semaphore uploadSlots;

    // Best-effort, per-node abuse throttling.
    private final Map<String, Deque<Long>> rate = new ConcurrentHashMap<>();
    /**
     * Request id mapped to the time of the last owner notification, in epoch millis.
     */
    private final Map<UUID, Long> lastNotified = new ConcurrentHashMap<>();
    /**
     * Used as a concurrent set. An IP hash is present while an admitted upload from that address
     * is in progress; the Boolean value is never read.
     */
    private final Map<String, Boolean> activeByIp = new ConcurrentHashMap<>();

    // Allowance for multipart framing on top of the file size when admitting by Content-Length.
    static final long MULTIPART_OVERHEAD_BYTES = 1_048_576L;

    /**
     * Spring entry point. It binds each limit with its default (100 MB per file, 200 MB cap, 100
     * files, 1000 cap, 2,147,483,648 bytes total) and delegates with the system UTC clock. The
     * hash secret falls back to the app.jwtSecret property.
     */
    @Autowired
    public FileRequestService(FileRequestRepository requests, FileRequestUploadRepository uploads,
                              EntityManager entityManager, AccessManager accessManager,
                              ObjectProvider<AttachmentService> attachmentServiceProvider,
                              ObjectProvider<NotificationService> notifications,
                              ObjectProvider<UserRepository> users,
                              ObjectProvider<WorkspaceQuotaService> quotas,
                              @Value("${layers.file-request.hash-secret:${app.jwtSecret}}") String secret,
                              @Value("${layers.file-request.default-max-file-mb:100}") int defaultMaxFileMb,
                              @Value("${layers.file-request.cap-max-file-mb:200}") int capMaxFileMb,
                              @Value("${layers.file-request.default-max-files:100}") int defaultMaxFiles,
                              @Value("${layers.file-request.cap-max-files:1000}") int capMaxFiles,
                              @Value("${layers.file-request.max-total-bytes:2147483648}") long maxTotalBytes,
                              @Value("${layers.file-request.max-active-per-folder:20}") int maxActivePerFolder,
                              @Value("${layers.file-request.per-ip-per-request:30}") int perIpPerRequest,
                              @Value("${layers.file-request.per-ip-per-hour:200}") int perIpPerHour,
                              @Value("${layers.file-request.max-concurrent-uploads:4}") int maxConcurrentUploads) {
        this(requests, uploads, entityManager, accessManager, attachmentServiceProvider, notifications,
                users, quotas, Clock.systemUTC(), secret, defaultMaxFileMb, capMaxFileMb, defaultMaxFiles, capMaxFiles,
                maxTotalBytes, maxActivePerFolder, perIpPerRequest, perIpPerHour, maxConcurrentUploads);
    }

    /** Package-visible for tests (controllable clock). */
    FileRequestService(FileRequestRepository requests, FileRequestUploadRepository uploads,
                       EntityManager entityManager, AccessManager accessManager,
                       ObjectProvider<AttachmentService> attachmentServiceProvider,
                       ObjectProvider<NotificationService> notifications,
                       ObjectProvider<UserRepository> users,
                       ObjectProvider<WorkspaceQuotaService> quotas,
                       Clock clock, String secret, int defaultMaxFileMb, int capMaxFileMb, int defaultMaxFiles, int capMaxFiles,
                       long maxTotalBytes, int maxActivePerFolder, int perIpPerRequest, int perIpPerHour,
                       int maxConcurrentUploads) {
        this.requests = requests;
        this.uploads = uploads;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.attachmentServiceProvider = attachmentServiceProvider;
        this.notifications = notifications;
        this.users = users;
        this.quotas = quotas;
        this.clock = clock;
        this.secret = (secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8);
        // Every limit is raised to at least 1, and each default is lowered to its cap. For
        // example, default-max-file-mb=300 with a cap of 200 gives a default of 200, and a cap of
        // 0 becomes 1.
        this.capMaxFileMb = Math.max(1, capMaxFileMb);
        this.defaultMaxFileMb = Math.min(Math.max(1, defaultMaxFileMb), this.capMaxFileMb);
        this.capMaxFiles = Math.max(1, capMaxFiles);
        this.defaultMaxFiles = Math.min(Math.max(1, defaultMaxFiles), this.capMaxFiles);
        this.maxTotalBytes = Math.max(1L, maxTotalBytes);
        this.maxActivePerFolder = Math.max(1, maxActivePerFolder);
        this.perIpPerRequest = Math.max(1, perIpPerRequest);
        this.perIpPerHour = Math.max(1, perIpPerHour);
        // At least one permit, so a setting of zero or below still lets one upload through at a
        // time.
        this.uploadSlots = new Semaphore(Math.max(1, maxConcurrentUploads));
    }

    // ---- Owner / manager operations (auth required; controller passes the caller) ----

    public Map<String, Object> create(UUID userId, CreateRequest body) {
        // A missing body or folderId fails with 400 before any lookup.
        if (body == null || body.folderId() == null) throw new Refusal(400, "ERR_BAD_REQUEST");
        UUID folderId = parseId(body.folderId());
        // A missing folder and a folder the caller cannot edit both give the same 404.
        Folder folder = writableFolder(userId, folderId);
        if (requests.countByFolderIdAndRevokedAtIsNull(folder.getId()) >= maxActivePerFolder) {
            throw new Refusal(409, "ERR_TOO_MANY_REQUESTS", Map.of("limit", maxActivePerFolder));
        }
        FileRequest request = new FileRequest();
        // The id is random, and the public code is derived from it by HMAC, so no code needs
        // storing.
        request.setId(UUID.randomUUID());
        // Only the hash of the code is stored; the code itself is recomputed from the id.
        request.setCodeHash(sha256(code(request.getId())));
        request.setFolderId(folder.getId());
        request.setOwnerUserId(userId);
        // Title is sanitised and capped at 160 characters; a blank title becomes null.
        request.setTitle(cleanText(body.title(), 160));
        int fileMb = body.maxFileMb() == null ? defaultMaxFileMb : body.maxFileMb();
        // The range is checked after the default is applied: 250 against a cap of 200 fails with
        // limit 200, and 0 fails too.
        if (fileMb < 1 || fileMb > capMaxFileMb) throw new Refusal(400, "ERR_MAX_FILE_SIZE_RANGE", Map.of("limit", capMaxFileMb));
        // The long cast keeps the byte product from overflowing int for large configured caps; 100
        // MB becomes 104,857,600 bytes.
        request.setMaxFileBytes((long) fileMb * 1024L * 1024L);
        int files = body.maxFiles() == null ? defaultMaxFiles : body.maxFiles();
        if (files < 1 || files > capMaxFiles) throw new Refusal(400, "ERR_MAX_FILES_RANGE", Map.of("limit", capMaxFiles));
        request.setMaxFiles(files);
        // Stored as a canonical CSV such as "pdf,docx", or null when there is no allowlist.
        request.setAllowedExt(normalizeExtensions(body.allowedExtensions()));
        request.setExpiresAt(parseExpiry(body.expiresAt()));
        request.setCreatedAt(new Date(clock.millis()));
        requests.save(request);
        // The returned view carries the freshly derived code and its /r/ path.
        return ownerView(request);
    }

    /**
     * Returns only non-revoked links, newest first, and re-derives each code for display.
     */
    public List<Map<String, Object>> list(UUID userId, UUID folderId) {
        Folder folder = writableFolder(userId, folderId);
        List<Map<String, Object>> out = new ArrayList<>();
        for (FileRequest r : requests.findByFolderIdAndRevokedAtIsNullOrderByCreatedAtDesc(folder.getId())) {
            out.add(ownerView(r));
        }
        return out;
    }

    public void revoke(UUID userId, UUID requestId) {
        FileRequest request = requests.findById(requestId)
                .orElseThrow(() -> new Refusal(404, "ERR_ITEM_NOT_FOUND"));
        // The creator may revoke even after losing EDIT on the folder; anyone else needs EDIT.
        boolean owner = userId.equals(request.getOwnerUserId());
        if (!owner && !canEdit(userId, request.getFolderId())) {
            // An unauthorised caller gets the same 404 as an unknown id.
            throw new Refusal(404, "ERR_ITEM_NOT_FOUND");
        }
        // Revoking twice is a no-op that keeps the first revocation time.
        if (request.getRevokedAt() == null) {
            request.setRevokedAt(new Date(clock.millis()));
            requests.save(request);
        }
    }

    /**
     * Who uploaded this attachment through a file request. Callers who can't view the
     * attachment get a generic not-found.
     */
    public Optional<Map<String, Object>> uploaderOf(UUID userId, UUID attachmentId) {
        // getObject throws when no AttachmentService bean exists.
        AttachmentService attachments = attachmentServiceProvider.getObject();
        Optional<Attachment> att = attachments.findAttachmentById(attachmentId);
        // A missing attachment and one the caller may not view give the same 404, checked before
        // any upload metadata is read.
        if (att.isEmpty() || !attachments.canViewAttachment(att.get(), userId)) {
            throw new Refusal(404, "ERR_ITEM_NOT_FOUND");
        }
        // Empty when the attachment did not come through a file request; only the first matching
        // upload row is used.
        return uploads.findFirstByAttachmentId(attachmentId).map(u -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("guestName", u.getGuestName());
            out.put("guestEmail", u.getGuestEmail());
            out.put("uploadedAt", u.getCreatedAt() == null ? null : u.getCreatedAt().toInstant().toString());
            // The request title is looked up separately and is null once the request row is gone.
            out.put("requestTitle", requests.findById(u.getRequestId()).map(FileRequest::getTitle).orElse(null));
            return out;
        });
    }

    // ---- Public (no-auth) operations, by code ----

    public Map<String, Object> publicView(String code) {
        // Throws 404 or 410 for links that are unusable, so guests never see details of a revoked
        // or expired link.
        FileRequest request = active(code);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", request.getTitle());
        // Name the requesting user so the guest knows who they're sending to.
        out.put("ownerName", ownerName(request.getOwnerUserId()));
        // Per-file limit already lowered to the owner's per-file plan limit.
        out.put("maxFileBytes", effectiveMaxFileBytes(request));
        // Clamped so the guest never sees a negative count.
        out.put("remainingFiles", Math.max(0, request.getMaxFiles() - request.getUploadCount()));
        out.put("allowedExtensions", extensions(request.getAllowedExt()));
        out.put("expiresAt", request.getExpiresAt() == null ? null : request.getExpiresAt().toInstant().toString());
        return out;
    }

    /**
     * Pre-body admission for the public upload: per-IP/code rate, size over-claim, one active
     * upload per IP and the concurrent-upload cap. On pass, returns a {@link Runnable} the caller
     * must invoke when its body handling ends so the slot is freed; running it more than once is harmless.
     */
    public Runnable admit(String code, String clientIp, long contentLength) {
        // Null when no client IP is known, and then assertRate applies no limits.
        String ipHash = ipHash(clientIp);
        // The rate check runs before the code is looked up, so attempts with malformed or unknown
        // codes also use up the caller's budget.
        assertRate("r:" + sha256(code == null ? "" : code), ipHash);
        FileRequest request = active(code);
        long limit = effectiveMaxFileBytes(request);
        // A negative length, such as -1 for an unknown body length, is refused with 411 before any
        // slot is taken.
        if (contentLength < 0) throw new Refusal(411, "ERR_LENGTH_REQUIRED");
        // Allows for multipart framing: with a 104,857,600-byte limit, bodies up to 105,906,176
        // bytes pass here. The exact file size is checked again in upload.
        if (contentLength > limit + MULTIPART_OVERHEAD_BYTES) {
            throw new Refusal(413, "ERR_FILE_TOO_LARGE", Map.of("limit", limit));
        }
        // Callers without a usable IP all share one key, so only one such upload runs at a time.
        String ipKey = ipHash == null ? "" : ipHash;
        // putIfAbsent is atomic, so a second concurrent upload from the same IP is refused even
        // under a race.
        if (activeByIp.putIfAbsent(ipKey, Boolean.TRUE) != null) {
            throw new Refusal(429, "ERR_UPLOADS_BUSY");
        }
        if (!uploadSlots.tryAcquire()) {
            // The IP marker is undone when no global slot is free, so this IP is not left blocked
            // after a refusal.
            activeByIp.remove(ipKey);
            throw new Refusal(429, "ERR_UPLOADS_BUSY");
        }
        // The flag makes release idempotent; a second run would otherwise return an extra permit
        // and raise the concurrency cap.
        AtomicBoolean released = new AtomicBoolean();
        return () -> {
            if (released.compareAndSet(false, true)) {
                uploadSlots.release();
                activeByIp.remove(ipKey);
            }
        };
    }

    public Map<String, Object> upload(String code, MultipartFile file, String guestName,
                                      String guestEmail, String clientIp) {
        // Resolved again because the link may have been revoked, expired or closed since admit.
        FileRequest request = active(code);
        // A quick check against the count loaded with the request; the repository reservation
        // below is the one that holds under parallel uploads.
        if (request.getUploadCount() >= request.getMaxFiles()) {
            throw new Refusal(409, "ERR_REQUEST_FULL");
        }
        String name = cleanText(guestName, 120);
        if (name == null) throw new Refusal(400, "ERR_NAME_REQUIRED");
        // Email is optional, but a non-blank value must be valid or the upload fails with 400.
        String email = cleanEmail(guestEmail);
        if (file == null || file.isEmpty()) throw new Refusal(400, "ERR_EMPTY_FILE");
        long size = file.getSize();
        // Clamp to the owner's per-file plan limit.
        long limit = effectiveMaxFileBytes(request);
        // The real multipart size is checked against the effective limit, which is stricter than
        // the Content-Length allowance in admit.
        if (size > limit) throw new Refusal(413, "ERR_FILE_TOO_LARGE", Map.of("limit", limit));
        // Blocklist + allowlist + archive handling, on the normalized name, before any storage.
        String original = AttachmentFileName.normalizeDisplayName(file.getOriginalFilename());
        assertTypeAllowed(original, request.getAllowedExt());
        // Only this hash is kept with the upload record, never the raw address.
        String ipHash = ipHash(clientIp);

        // Reserve the upload atomically before storing so parallel guests can't exceed the caps.
        if (requests.reserve(request.getId(), size, maxTotalBytes, new Date(clock.millis())) == 0) {
            throw new Refusal(409, "ERR_REQUEST_FULL");
        }
        Attachment saved;
        try {
            saved = store(request, file);
        } catch (RuntimeException failure) {
            requests.release(request.getId(), size);   // give the reservation back on failure
            throw failure;
        }
        // Records the stored attachment's own size, the cleaned guest name and email, and the IP
        // hash.
        uploads.save(new FileRequestUpload(UUID.randomUUID(), request.getId(), saved.getId(),
                name, email, ipHash, saved.getFileSize(), new Date(clock.millis())));
        // Runs only after the file and its record are saved; notifyOwner swallows its own
        // failures.
        notifyOwner(request, name, original);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("fileName", original);
        // Subtracts one for this upload because the request object was read before the reservation
        // raised the stored count.
        out.put("remainingFiles", Math.max(0, request.getMaxFiles() - request.getUploadCount() - 1));
        return out;
    }

    /**
     * Stores the dropped file as an attachment in the target folder on behalf of the request owner,
     * under a free display name from {@code availableUploadName}, then gives the owner a role and a
     * private EDIT permission on the new attachment. Maps storage failures to refusals.
     */
    private Attachment store(FileRequest request, MultipartFile file) {
        AttachmentService attachments = attachmentServiceProvider.getObject();
        UUID owner = request.getOwnerUserId();
        // One random device id is shared by the save, role and permission calls for this upload.
        UUID device = UUID.randomUUID();
        try {
            // The chosen name may differ from the guest's original name when the folder already
            // holds that name.
            String displayName = attachments.availableUploadName(
                    request.getFolderId(), ParentType.FOLDER.name(), file.getOriginalFilename());
            // The type check runs again on the final name, so a rename cannot introduce a blocked
            // or unlisted extension.
            assertTypeAllowed(displayName, request.getAllowedExt());   // rename must not smuggle a blocked ext
            // Saved under the owner's id, so ownership and storage use belong to the owner and not
            // to the guest.
            Attachment saved = attachments.saveAttachmentIncremental(file, request.getFolderId(),
                    ParentType.FOLDER.name(), owner, device);
            saved = attachments.applyUploadDisplayName(saved, displayName);
            accessManager.createRole(saved.getId(), owner, null, RoleType.mO, device);
            accessManager.createPermission(saved.getId(), owner, null, AccessRight.EDIT,
                    AccessType.PRIVATE, List.of(AccessMethod.NONE), device);
            return saved;
        } catch (AttachmentService.ParentInTrashException | IllegalAccessException closed) {
            throw new Refusal(410, "ERR_REQUEST_CLOSED");
        } catch (AttachmentService.FileNameTooLongException tooLong) {
            throw new Refusal(400, "ERR_NAME_TOO_LONG");
        } catch (FileSizeLimitExceededException tooLarge) {
            throw new Refusal(413, "ERR_FILE_TOO_LARGE");   // server-cap backstop
        } catch (StorageLimitExceededException full) {
            // 507 tells the guest that the owner's storage, not the file, is the problem.
            throw new Refusal(507, "ERR_OWNER_STORAGE_FULL");
        } catch (IllegalArgumentException bad) {
            throw new Refusal(400, "ERR_BAD_REQUEST");
        } catch (IOException io) {
            // Wrapped as an unchecked exception so the caller's catch still releases the
            // reservation.
            throw new IllegalStateException("upload failed", io);
        }
    }

    // ---- helpers ----

    private FileRequest active(String code) {
        // Exactly 24 characters from the base64url alphabet that code() emits; anything else gets
        // 404 without a database lookup.
        if (code == null || !code.matches("[A-Za-z0-9_-]{" + CODE_LENGTH + "}")) {
            throw new Refusal(404, "ERR_REQUEST_NOT_FOUND");
        }
        // Looked up by the SHA-256 hex of the code, the only form that is stored.
        FileRequest request = requests.findByCodeHash(sha256(code))
                .orElseThrow(() -> new Refusal(404, "ERR_REQUEST_NOT_FOUND"));
        // A revoked link answers like an unknown one.
        if (request.getRevokedAt() != null) throw new Refusal(404, "ERR_REQUEST_NOT_FOUND");
        // Inclusive: at exactly expiresAt the link counts as expired and gives 410.
        if (request.getExpiresAt() != null && request.getExpiresAt().getTime() <= clock.millis()) {
            throw new Refusal(410, "ERR_REQUEST_EXPIRED");
        }
        // A missing or trashed target folder closes the link.
        Optional<WorkspaceItem> folder = entityManager.findWorkspaceItemById(request.getFolderId(), ParentType.FOLDER);
        if (folder.isEmpty() || folder.get().isDeleted()) throw new Refusal(410, "ERR_REQUEST_CLOSED");
        return request;
    }

    /**
     * Missing items, non-folders, deleted folders and folders without EDIT all give 404; only
     * system folders get a distinct 400.
     */
    private Folder writableFolder(UUID userId, UUID folderId) {
        Optional<WorkspaceItem> item = entityManager.findWorkspaceItemById(folderId, ParentType.FOLDER);
        if (item.isEmpty() || !(item.get() instanceof Folder folder) || folder.isDeleted()) {
            throw new Refusal(404, "ERR_ITEM_NOT_FOUND");
        }
        if (SystemDiskFolders.isSystemFolder(folder)) throw new Refusal(400, "ERR_SYSTEM_FOLDER");
        if (!canEdit(userId, folder.getId())) throw new Refusal(404, "ERR_ITEM_NOT_FOUND");
        return folder;
    }

    /**
     * A null caller never has edit rights.
     */
    private boolean canEdit(UUID userId, UUID folderId) {
        return userId != null
                && accessManager.hasPermission(userId.toString(), folderId, AccessRight.EDIT);
    }

    /**
     * The code is re-derived from the id on each call. The expired flag uses the same inclusive
     * rule as active.
     */
    private Map<String, Object> ownerView(FileRequest r) {
        String code = code(r.getId());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.getId().toString());
        out.put("folderId", r.getFolderId().toString());
        out.put("title", r.getTitle());
        out.put("code", code);
        out.put("path", "/r/" + code);
        out.put("maxFileBytes", r.getMaxFileBytes());
        out.put("maxFiles", r.getMaxFiles());
        out.put("allowedExtensions", extensions(r.getAllowedExt()));
        out.put("expiresAt", r.getExpiresAt() == null ? null : r.getExpiresAt().toInstant().toString());
        out.put("createdAt", r.getCreatedAt() == null ? null : r.getCreatedAt().toInstant().toString());
        out.put("uploadCount", r.getUploadCount());
        out.put("expired", r.getExpiresAt() != null && r.getExpiresAt().getTime() <= clock.millis());
        return out;
    }

    /**
     * Blocked extensions are always refused first. With an allowlist, only listed extensions pass,
     * so "notes" without an extension is refused, and an archive passes only if it is listed.
     * Without an allowlist, archives are refused and everything else passes. For example,
     * "setup.EXE" is always refused, and "a.7z" is refused unless "7z" is listed.
     */
    private void assertTypeAllowed(String fileName, String allowedCsv) {
        String ext = extension(fileName);
        if (ext != null && NEVER.contains(ext)) throw new Refusal(415, "ERR_FILE_TYPE_NOT_ALLOWED");
        List<String> allowed = extensions(allowedCsv);
        if (!allowed.isEmpty()) {
            if (ext != null && allowed.contains(ext)) return;
            throw new Refusal(415, "ERR_FILE_TYPE_NOT_ALLOWED", Map.of("allowed", allowed));
        }
        if (ext != null && ARCHIVES.contains(ext)) throw new Refusal(415, "ERR_FILE_TYPE_NOT_ALLOWED");
    }

    private void assertRate(String requestKey, String ipHash) {
        if (ipHash == null) return;   // no client IP available — skip best-effort limiting
        long now = clock.millis();
        // The hourly window is consulted only when the per-request window admits, so a refusal by
        // the hourly window still leaves a recorded per-request hit.
        if (hit(requestKey + ":" + ipHash, now, Duration.ofMinutes(10), perIpPerRequest)
                && hit("ip:" + ipHash, now, Duration.ofHours(1), perIpPerHour)) {
            // Pruning starts above 50,000 keys and drops keys whose deque is empty or whose newest
            // hit is over an hour old.
            if (rate.size() > 50_000) {
                rate.keySet().forEach(k -> rate.computeIfPresent(k, (key, d) ->
                        d.isEmpty() || d.peekLast() < now - 3_600_000L ? null : d));
            }
            return;
        }
        throw new Refusal(429, "ERR_TOO_MANY_UPLOADS");
    }

    /**
     * A sliding window kept inside compute, so trimming, counting and appending happen atomically
     * per key. Refused attempts are not recorded, and the one-element array carries the result out
     * of the lambda. With a limit of 30 over 10 minutes, a 31st hit is refused until the oldest
     * hit is over 600,000 ms old.
     */
    private boolean hit(String key, long now, Duration window, int limit) {
        boolean[] admitted = new boolean[1];
        rate.compute(key, (k, existing) -> {
            Deque<Long> times = existing == null ? new ArrayDeque<>() : existing;
            while (!times.isEmpty() && times.peekFirst() < now - window.toMillis()) times.pollFirst();
            if (times.size() < limit) {
                times.addLast(now);
                admitted[0] = true;
            }
            return times;
        });
        return admitted[0];
    }

    /**
     * Skipped when no notification service exists. Uploads within 10 minutes of the last notified
     * one for the same request produce no notification.
     */
    private void notifyOwner(FileRequest request, String guestName, String fileName) {
        NotificationService n = notifications.getIfAvailable();
        if (n == null) return;
        // One notification per request per 10 minutes (best-effort, per node).
        long now = clock.millis();
        Long last = lastNotified.get(request.getId());
        if (last != null && now - last < Duration.ofMinutes(10).toMillis()) return;
        lastNotified.put(request.getId(), now);
        // Above 10,000 entries, entries older than the throttle window are dropped.
        if (lastNotified.size() > 10_000) {
            lastNotified.values().removeIf(at -> at < now - Duration.ofMinutes(10).toMillis());
        }
        Map<String, String> params = new LinkedHashMap<>();
        // guestName is non-null here because upload refuses a missing name; it is cut to 60
        // characters for the message.
        params.put("guest", guestName.length() > 60 ? guestName.substring(0, 60) : guestName);
        params.put("file", fileName == null ? "" : cleanText(fileName, 120));
        params.put("request", request.getTitle() == null ? "" : request.getTitle());
        try {
            // The link points at the target folder and carries the folder id and the request
            // title.
            n.addNotification(new NotificationCreateRequest(request.getOwnerUserId(), null, null,
                    NotificationType.FILE_REQUEST_UPLOAD, NotificationType.FILE_REQUEST_UPLOAD.name(),
                    NotificationType.FILE_REQUEST_UPLOAD.name() + "_DESC",
                    "/cloud/" + request.getFolderId(), request.getFolderId(),
                    request.getTitle(), false, params));
        } catch (RuntimeException e) {
            // best-effort: a notification failure never fails the upload that already succeeded
        }
    }

    /** SHA-256 of the client IP — the abuse-throttle key, never the raw address at rest. */
    private static String ipHash(String clientIp) {
        // The address is trimmed and prefixed with "ip:" before hashing; a null or blank address
        // gives null.
        return (clientIp == null || clientIp.isBlank()) ? null : sha256("ip:" + clientIp.trim());
    }

    // ---- Lower the per-file cap to the owner's per-file plan limit, when it can be resolved. ----

    long effectiveMaxFileBytes(FileRequest request) {
        // Follows folder, top workspace, workspace and plan file limit, and keeps the smaller
        // value. For example, a 200 MB request on a 50 MB plan gives 50 MB. Any missing step, a
        // missing quota service or a runtime failure returns the stored limit unchanged.
        long limit = request.getMaxFileBytes();
        WorkspaceQuotaService quota = quotas == null ? null : quotas.getIfAvailable();
        if (quota == null) return limit;
        try {
            Optional<WorkspaceItem> folder = entityManager.findWorkspaceItemById(request.getFolderId(), ParentType.FOLDER);
            if (folder.isEmpty()) return limit;
            UUID workspaceId = entityManager.findTopWorkspaceIdForItem(folder.get());
            if (workspaceId == null) return limit;
            return entityManager.findWorkspaceById(workspaceId)
                    .map(ws -> Math.min(limit, quota.resolveFileLimitBytes(ws)))
                    .orElse(limit);
        } catch (RuntimeException unavailable) {
            return limit;   // best-effort — never fail over the limit lookup
        }
    }

    /** The request owner's trimmed display name, or null when unavailable, blank or not loadable. */
    private String ownerName(UUID ownerId) {
        // Returns null, without failing, when the user repository bean is absent.
        UserRepository repo = users.getIfAvailable();
        if (repo == null || ownerId == null) return null;
        try {
            return repo.findById(ownerId)
                    .map(u -> u.getName() == null || u.getName().isBlank() ? null : u.getName().trim())
                    .orElse(null);
        } catch (RuntimeException ignored) {
            return null;   // best-effort guidance — never fail the public view over the name
        }
    }

    /**
     * HMAC-SHA256 of "file-request:" plus the id gives 32 bytes, which encode to 43 unpadded
     * base64url characters; the first 24 are kept. The same id and secret always give the same
     * code, which lets ownerView show it again. A new Mac is built on each call.
     */
    String code(UUID id) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[] { 0 } : secret, "HmacSHA256"));
            byte[] raw = mac.doFinal(("file-request:" + id).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(raw).substring(0, CODE_LENGTH);
        } catch (Exception e) {
            throw new IllegalStateException("HMAC unavailable", e);
        }
    }

    /**
     * Lowercase hex of the UTF-8 bytes, 64 characters long. It hashes codes, rate keys and IP
     * addresses.
     */
    static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * The text must parse with Instant.parse. The time must be at least 5 minutes ahead and at
     * most 366 days ahead, otherwise the call fails with 400 and a specific code.
     */
    private Date parseExpiry(String raw) {
        if (raw == null || raw.isBlank()) return null;   // never expiring
        Date at;
        try {
            at = Date.from(Instant.parse(raw.trim()));
        } catch (RuntimeException bad) {
            throw new Refusal(400, "ERR_BAD_REQUEST");
        }
        long now = clock.millis();
        if (at.getTime() < now + Duration.ofMinutes(5).toMillis()) throw new Refusal(400, "ERR_EXPIRY_IN_PAST");
        if (at.getTime() > now + Duration.ofDays(366).toMillis()) throw new Refusal(400, "ERR_EXPIRY_TOO_FAR");
        return at;
    }

    /**
     * Surrounding whitespace is ignored; a malformed id gives 400.
     */
    private static UUID parseId(String raw) {
        try {
            return UUID.fromString(raw.trim());
        } catch (RuntimeException bad) {
            throw new Refusal(400, "ERR_BAD_REQUEST");
        }
    }

    /** Last extension of the basename, lower-cased; null when none / not a real extension. */
    static String extension(String fileName) {
        if (fileName == null) return null;
        String name = fileName.trim();
        // Drops directory parts for both separator styles.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        // Trailing dots and whitespace are removed, so "tool.exe." and "tool.exe " both yield
        // "exe".
        name = name.replaceAll("[.\\s]+$", "");
        int dot = name.lastIndexOf('.');
        // A leading dot as in ".profile", no dot at all, or a trailing dot gives null; "a.tar.gz"
        // yields "gz".
        if (dot <= 0 || dot == name.length() - 1) return null;
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Normalizes an allowlist to a canonical "ext,ext" CSV, or null when there is no allowlist. */
    static String normalizeExtensions(List<String> raw) {
        // For example, [".PDF", "pdf", " ..Docx ", null, ""] becomes "pdf,docx": the input is
        // trimmed, lower-cased and stripped of leading dots, duplicates are kept once in
        // first-seen order, and nulls and empty entries are skipped. Blocked extensions are
        // refused outright, archive extensions are accepted, and a 31st distinct entry fails.
        if (raw == null || raw.isEmpty()) return null;
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : raw) {
            if (value == null) continue;
            String ext = value.trim().toLowerCase(Locale.ROOT);
            while (ext.startsWith(".")) ext = ext.substring(1);
            if (ext.isEmpty()) continue;
            if (!EXT.matcher(ext).matches()) throw new Refusal(400, "ERR_BAD_EXTENSION");
            if (NEVER.contains(ext)) throw new Refusal(400, "ERR_EXTENSION_NEVER_ALLOWED");
            out.add(ext);
            if (out.size() > 30) throw new Refusal(400, "ERR_BAD_EXTENSION");
        }
        return out.isEmpty() ? null : String.join(",", out);
    }

    /**
     * Returns an unmodifiable list, empty when there is no allowlist.
     */
    static List<String> extensions(String csv) {
        if (csv == null || csv.isBlank()) return List.of();
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** Free display text: replace control/format codepoints with spaces, collapse whitespace, trim, cap length. */
    static String cleanText(String raw, int max) {
        if (raw == null) return null;
        StringBuilder sb = new StringBuilder(raw.length());
        // Zero-width and bidirectional marks are FORMAT codepoints, so they become spaces like
        // tabs and newlines.
        raw.codePoints().forEach(cp -> {
            if (Character.isISOControl(cp) || Character.getType(cp) == Character.FORMAT) sb.append(' ');
            else sb.appendCodePoint(cp);
        });
        String out = sb.toString().replaceAll("\\s+", " ").trim();
        if (out.isEmpty()) return null;
        // Cut by UTF-16 length and trimmed again; text that is blank after cleaning gives null.
        return out.length() > max ? out.substring(0, max).trim() : out;
    }

    static String cleanEmail(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Lower-cased before matching and storing; longer than 320 characters or failing the
        // pattern gives 400.
        String email = raw.trim().toLowerCase(Locale.ROOT);
        if (email.length() > 320 || !EMAIL.matcher(email).matches()) throw new Refusal(400, "ERR_EMAIL_INVALID");
        return email;
    }
}
