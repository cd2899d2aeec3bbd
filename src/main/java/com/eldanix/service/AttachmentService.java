/*
 * Manages file attachments end to end. It writes and reads their bytes through
 * ContentStorageService in local or S3 storage, keeps the attachment rows with their version and
 * tombstone fields, and decides who may view, edit or manage each file. Write paths run their
 * checks (rights, Disk Guard, workspace quota) before any bytes are written. They then save the
 * row with a version bump, and only afterwards write the change log, queue indexing and scanning,
 * and record the Disk Guard mutation where these apply. Access combines ownership, file grants,
 * item permissions and roles, and shares inherited up the parent chain, after a token workspace
 * scope check.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.diskguard.DiskGuardService;
import com.eldanix.dto.AttachmentDTO;
import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.linkexpiry.PublicLinkExpiryService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessData;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.Comment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Folder;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.ProcessingAttachmentTask;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.StoryBundle;
import com.eldanix.model.StoryItem;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.AttachmentItemResponse;
import com.eldanix.repository.AttachmentProcessingTaskRepository;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.StoryBundleRepository;
import com.eldanix.repository.StoryItemRepository;
import com.eldanix.scan.AttachmentScanBlockedException;
import com.eldanix.scan.AttachmentScanService;
import com.eldanix.security.UserPrincipal;
import com.eldanix.security.WorkspaceTokenScope;
import com.eldanix.util.UserAvatarUrl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Service for managing attachments (file uploads) stored locally or in S3.
 * Attachments carry a BIGINT version and can be tombstoned (soft-deleted).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AttachmentService {
    /**
     * Optional. When no bean exists, indexAttachmentQuietly returns at once, so uploads, renames
     * and moves still succeed without search indexing.
     */
    @Autowired(required = false)
    private IndexingService indexingService;

    /**
     * Resolved lazily with getIfAvailable inside canViewAttachmentContent, and only for
     * attachments whose parent type is CHATMESSAGE. A missing provider or service skips that
     * grant, and the regular VIEW rules decide instead.
     */
    @Autowired(required = false)
    private ObjectProvider<LiveKitService> liveKitServiceProvider;

    private final AttachmentRepository attachmentRepository;
    private final PageRepository pageRepository;
    /**
     * Source of every permission, role, group and workspace-membership lookup used by the access
     * checks below. It also creates permissions when a file is copied onto a page.
     */
    private final AccessManager accessManager;
    /**
     * All byte input and output goes through this service. Callers pass the basename of the stored
     * file for LOCAL rows and the full key for S3 rows, so each call site strips LOCAL names
     * first.
     */
    private final ContentStorageService contentStorageService;
    /**
     * Invoked only after a successful live LOCAL read. It is never invoked for trash reads or when
     * the read fell back to a legacy S3 key.
     */
    private final AttachmentLazyMigrationService attachmentLazyMigrationService;
    private final ChangeLogService changeLogService;
    private final DtoMapper dtoMapper;
    private final PinService pinService;
    private final TotpService totpService;
    /**
     * Loads workspace items by id and parent type, workspaces, users and roles. It also performs
     * the conditional storage reservation that reserveStorageOrFail relies on.
     */
    private final EntityManager entityManager;
    /**
     * Scheduled after each direct change to a workspace's storage counter, so the counter can be
     * recalculated from actual usage.
     */
    private final WorkspaceRecalcManager workspaceRecalcManager;
    private final CommentRepository commentRepository;

    private final ProcessingTaskRepository processingTaskRepository;
    private final AttachmentProcessingTaskRepository attachmentProcessingTaskRepository;
    /**
     * Called after every incremental upload so that video uploads get a linked media asset.
     * Chunk-initialised and copied rows do not pass through it here.
     */
    private final UploadedVideoAssetRegistrar uploadedVideoAssetRegistrar;
    private final ExternalConfig externalConfig;
    /**
     * Supplies two checks used on every charged write: the plan's per-file size limit, and the
     * workspace storage limit in bytes.
     */
    private final WorkspaceQuotaService workspaceQuotaService;
    /**
     * Used by the meeting cover, poster and recording visibility checks to find the summary page
     * whose VIEW right decides access to the file.
     */
    private final LiveKitRecordingRepository liveKitRecordingRepository;
    /**
     * Together with the story bundle and contact repositories, decides whether a story's media
     * file is visible to a user.
     */
    private final StoryItemRepository storyItemRepository;
    private final StoryBundleRepository storyBundleRepository;
    private final ContactRepository contactRepository;
    /**
     * Receives added and removed events, but only when the attachment's parent type is
     * PROJECTTASK, as tested by isProjectTaskParent.
     */
    private final TaskActivityEventService taskActivityEventService;

    /**
     * Optional. When present it archives the current content before a replace, deletes all
     * versions on a hard delete, serves previous bytes to Disk Guard, and reports whether a stored
     * file is still used by a retained version.
     */
    @Autowired(required = false)
    private AttachmentVersionService attachmentVersionService;

    /**
     * Optional. Without it announceDeleted publishes nothing, and deletes still complete.
     */
    @Autowired(required = false)
    private ApplicationEventPublisher eventPublisher;

    /**
     * Optional. Without it uploads and replacements are not marked pending, no scan is scheduled,
     * and assertScanReadable lets every read through.
     */
    @Autowired(required = false)
    private AttachmentScanService attachmentScanService;

    // Optional, not on the constructor; can also be set via setPublicLinkExpiry.
    @Autowired(required = false)
    private PublicLinkExpiryService publicLinkExpiry;

    /**
     * Optional. Without it assertDiskGuardWritable never blocks, and recordDiskGuardMutation
     * records nothing.
     */
    @Autowired(required = false)
    private DiskGuardService diskGuardService;

    /**
     * Customer-facing scanner name shown on every attachment instead of the
     * engine id. Blank falls back to the engine id stored on the attachment.
     */
    @Value("${layers.scan.display-name:}")
    private String scanDisplayName;

    /**
     * Fixed device id stamped on change-log entries through deviceIdForChangeLog and
     * undeleteAttachment, whatever device the caller names.
     */
    private static final UUID SYNC_API_DEVICE_ID = UUID.fromString( "00000000-0000-0000-0000-0000000000AA" );
    private static final UUID ANONYMOUS_USER_ID = new UUID( 0L, 0L );

    /**
     * Publishes an {@link AttachmentsDeletedEvent} for the attachment.
     */
    private void announceDeleted(UUID attachmentId) {
        // A null id or a missing publisher sends no event. When an event is sent, it always
        // carries a single-element list.
        if ( eventPublisher != null && attachmentId != null ) {
            eventPublisher.publishEvent( new AttachmentsDeletedEvent( List.of( attachmentId ) ) );
        }
    }

    /**
     * Package-private replacement for the injected expiry service. Setting null turns off every
     * link-expiry check in linkExpired and publicLinkExpired.
     */
    void setPublicLinkExpiry(PublicLinkExpiryService publicLinkExpiry) {
        this.publicLinkExpiry = publicLinkExpiry;
    }

    /**
     * False whenever no expiry service is configured, so in that setup shared links never count as
     * expired.
     */
    private boolean linkExpired(UUID itemId) {
        return publicLinkExpiry != null && publicLinkExpiry.isExpired(itemId);
    }

    /**
     * Whether a shared link to this attachment has expired, either on the
     * attachment itself or on any item of its parent chain.
     */
    public boolean publicLinkExpired(Attachment attachment) {
        // Without an expiry service, an attachment or its id, nothing can be expired, so the
        // answer is false.
        if ( publicLinkExpiry == null || attachment == null || attachment.getId() == null ) {
            return false;
        }
        if ( linkExpired( attachment.getId() ) ) {
            return true;
        }

        // The walk starts at the resolved parent, because the attachment's own expiry was already
        // checked just above.
        WorkspaceItem current = resolveRealParentForAttachment( attachment ).orElse( null );
        Set<UUID> visited = new HashSet<>();
        // The visited set ends the walk if a parent chain loops back on itself, and an item
        // without an id also stops it. Example: file → folder A → folder B → workspace W checks A,
        // B and W, and returns true at the first expired one.
        while ( current != null && current.getId() != null && visited.add( current.getId() ) ) {
            if ( linkExpired( current.getId() ) ) {
                return true;
            }
            UUID parentId = current.getParentId();
            ParentType parentType = current.getParentType();
            // A missing parent id, a missing type, or NONE marks the top of the chain.
            if ( parentId == null || parentType == null || parentType == ParentType.NONE ) {
                break;
            }
            // A parent that cannot be loaded becomes null, which ends the loop on the next
            // condition check.
            current = entityManager.findWorkspaceItemById( parentId, parentType ).orElse( null );
        }
        return false;
    }

    // Change-log entries written here are always attributed to the sync API device.
    private UUID deviceIdForChangeLog(UUID originalDeviceId) {
        return SYNC_API_DEVICE_ID;
    }

    private boolean isProjectTaskParent(String parentType) {
        // Surrounding spaces and letter case are ignored, so " projectTask" also matches. A null
        // type never matches.
        return parentType != null && "PROJECTTASK".equalsIgnoreCase( parentType.trim() );
    }

    /**
     * Resolve real parent WorkspaceItem for attachment:
     * 1) attachment.parentId + attachment.parentType
     */
    public Optional<WorkspaceItem> resolveRealParentForAttachment(Attachment attachment) {
        if ( attachment == null ) {
            return Optional.empty();
        }

        UUID parentId = attachment.getParentId();
        String parentTypeStr = attachment.getParentType();

        // A row without both a parent id and a non-blank parent type has no parent.
        if ( parentId == null || parentTypeStr == null || parentTypeStr.isBlank() ) {
            return Optional.empty();
        }

        ParentType parentType;
        try {
            // The stored type string is trimmed and upper-cased with the root locale before the
            // enum lookup, so "folder " resolves to FOLDER.
            parentType = ParentType.valueOf( parentTypeStr.trim().toUpperCase( Locale.ROOT ) );
        }
        catch (IllegalArgumentException ex) {
            // unknown ParentType in DB: no parent
            return Optional.empty();
        }

        try {
            // COMMENT parents are followed through their comment chain to the item the comment
            // hangs on, and that item can be null. Other types throw NoSuchElementException when
            // the item is missing, and the catch below turns that into empty.
            WorkspaceItem realParent = findRealParentItem( parentId, parentType );
            return Optional.ofNullable( realParent );
        }
        catch (NoSuchElementException ex) {
            return Optional.empty();
        }
    }

    /**
     * Whether an anonymous viewer without PIN or OTP may open the attachment.
     */
    public boolean isPubliclyViewable(Attachment attachment) {
        // Passes null PIN and OTP values, so any PIN or OTP required by the attachment or its
        // public chain makes this false.
        return isPublicAccessSatisfied( resolvePublicAccess( attachment ), null, null );
    }

    /** Builds one anonymous-public-view decision for direct file and parent-chain protection. */
    public AttachmentPublicAccess resolvePublicAccess(Attachment attachment) {
        // Deleted or id-less attachments are never public, whatever their parents allow.
        if ( attachment == null || attachment.getId() == null || attachment.isDeleted() ) {
            return AttachmentPublicAccess.closed();
        }

        boolean publiclyViewable = false;
        Set<AccessMethod> required = new HashSet<>();
        UUID pinTargetId = null;
        UUID otpTargetId = null;
        UUID publicRootId = null;

        // An expired link on the attachment ignores its own public permissions. The parent walk
        // below still runs, and can still open the file through a public ancestor.
        List<Permission> ownPermissions = linkExpired( attachment.getId() )
                ? List.of()
                : activePublicViewPermissions( attachment.getId() );
        // Own public VIEW permissions make the attachment itself the public root, which takes
        // precedence over any ancestor.
        if ( !ownPermissions.isEmpty() ) {
            publiclyViewable = true;
            publicRootId = attachment.getId();

            // Every method other than NONE that these permissions demand becomes required. OTP is
            // then verified against the attachment's own id.
            Set<AccessMethod> methods = requiredMethods( ownPermissions );
            required.addAll( methods );
            if ( methods.contains( AccessMethod.PIN ) ) {
                required.add( AccessMethod.PIN );
            }
            if ( methods.contains( AccessMethod.OTP ) ) {
                otpTargetId = attachment.getId();
            }

            // A stored PIN on a publicly shared attachment requires that PIN even when no
            // permission lists PIN as a method. hasStoredPin reads a lookup failure as a stored
            // PIN.
            if ( hasStoredPin( attachment.getId() ) ) {
                required.add( AccessMethod.PIN );
                if ( pinTargetId == null ) {
                    pinTargetId = attachment.getId();
                }
            }
        }

        // The walk merges public flags, required methods, and PIN or OTP targets from every
        // reachable ancestor into the single decision returned below.
        Optional<WorkspaceItem> parentOpt = resolveRealParentForAttachment( attachment );
        WorkspaceItem current = parentOpt.orElse( null );

        // Items with an expired link are skipped; the walk continues at their parent.
        Set<UUID> visited = new HashSet<>();
        // The visited set stops the walk if the chain loops, and an ancestor without an id also
        // ends it.
        while ( current != null && current.getId() != null && visited.add( current.getId() ) ) {
            // An expired ancestor contributes nothing: no public status, no methods, no targets.
            // The walk moves on to its parent, or stops at the top of the chain.
            if ( linkExpired( current.getId() ) ) {
                UUID expiredParentId = current.getParentId();
                ParentType expiredParentType = current.getParentType();
                if ( expiredParentId != null && expiredParentType != null
                        && expiredParentType != ParentType.NONE ) {
                    current = entityManager.findWorkspaceItemById( expiredParentId, expiredParentType )
                            .orElse( null );
                    continue;
                }
                break;
            }

            // Lookup failures give an empty list, which counts as no public permission on this
            // ancestor.
            List<Permission> permissions = activePublicViewPermissions( current.getId() );
            // An item opens the file when it is marked public or when it carries an active public
            // VIEW permission.
            if ( current.isPublic() || !permissions.isEmpty() ) {
                publiclyViewable = true;
                // The nearest public item wins as root. That is the attachment itself when it is
                // shared, otherwise the closest public ancestor.
                if ( publicRootId == null ) {
                    publicRootId = current.getId();
                }
            }

            // Methods demanded by any ancestor's public permissions accumulate, so a PIN or OTP
            // requested higher up the chain is still required below it.
            Set<AccessMethod> methods = requiredMethods( permissions );
            required.addAll( methods );
            if ( pinTargetId == null && methods.contains( AccessMethod.PIN ) ) {
                required.add( AccessMethod.PIN );
            }
            // Only a public item's stored PIN is required. The first such item found, which is the
            // one nearest to the file, becomes the PIN target.
            if ( (current.isPublic() || !permissions.isEmpty()) && hasStoredPin( current.getId() ) ) {
                required.add( AccessMethod.PIN );
                if ( pinTargetId == null ) {
                    pinTargetId = current.getId();
                }
            }
            // The nearest item whose permissions list OTP becomes the OTP target. A farther OTP
            // requirement reuses that target.
            if ( otpTargetId == null && methods.contains( AccessMethod.OTP ) ) {
                otpTargetId = current.getId();
            }

            UUID parentId = current.getParentId();
            ParentType parentType = current.getParentType();
            if ( parentId == null || parentType == null || parentType == ParentType.NONE ) {
                break;
            }

            current = entityManager.findWorkspaceItemById( parentId, parentType )
                    .orElse( null );
        }

        // Example: a file with no own permissions, inside folder F, where F is public and has a
        // stored PIN. The result is publiclyViewable true, publicRootId F, required {PIN} and
        // pinTargetId F. The required set is copied into an immutable set.
        return new AttachmentPublicAccess(
                publiclyViewable,
                Set.copyOf( required ),
                pinTargetId,
                otpTargetId,
                publicRootId
        );
    }

    /**
     * The title of the public object that actually opens a shared file. The
     * public page must name the location being shared, never just the file.
     */
    public String publicRootTitle(UUID publicRootId) {
        // A null root has no title.
        if ( publicRootId == null ) {
            return null;
        }

        // The root may be the attachment itself, so its display file name is tried first.
        Optional<Attachment> own = attachmentRepository.findById( publicRootId );
        if ( own.isPresent() ) {
            return own.get().getOriginalFileName();
        }

        // Other roots are looked up as FOLDER, then PAGE, then WORKSPACE. The first type that
        // finds the id supplies its name; if none finds it, the result is null.
        for ( ParentType type : List.of( ParentType.FOLDER, ParentType.PAGE, ParentType.WORKSPACE ) ) {
            Optional<WorkspaceItem> item = entityManager.findWorkspaceItemById( publicRootId, type );
            if ( item.isPresent() ) {
                return item.get().getName();
            }
        }
        return null;
    }

    /** Enforces PIN and OTP from one decision. PIN is checked first, never falling back to OTP. */
    public boolean isPublicAccessSatisfied(AttachmentPublicAccess access, String pinParam, String otpParam) {
        // A missing or non-public decision fails before any code is checked.
        if ( access == null || !access.publiclyViewable() ) {
            return false;
        }
        // A required PIN with no PIN target cannot be satisfied, so access is denied rather than
        // the check being skipped.
        if ( access.requiredMethods().contains( AccessMethod.PIN )
                && (access.pinTargetId() == null || !pinService.checkPin( access.pinTargetId(), pinParam )) ) {
            return false;
        }
        // OTP is checked only after the PIN has passed. When both are required, both must pass.
        if ( access.requiredMethods().contains( AccessMethod.OTP )
                && (access.otpTargetId() == null || !totpService.checkTotp( access.otpTargetId(), otpParam )) ) {
            return false;
        }
        return true;
    }

    public long pinThrottleRetryAfterSeconds(AttachmentPublicAccess access, String providedPin) {
        // Without a PIN target nothing is throttled, so a wait of zero seconds is reported.
        if ( access == null || access.pinTargetId() == null ) {
            return 0L;
        }
        return pinService.throttleRetryAfterSeconds( access.pinTargetId(), providedPin );
    }

    private List<Permission> activePublicViewPermissions(UUID itemId) {
        try {
            // Keeps only undeleted PUBLIC permissions with the VIEW right. Public EDIT or other
            // public rights do not make an item publicly viewable here.
            return accessManager.getPermissionsForItem( itemId ).stream()
                    .filter( p -> !p.isDeleted() )
                    .filter( p -> p.getAccessType() == AccessType.PUBLIC )
                    .filter( p -> p.getAccessRight() == AccessRight.VIEW )
                    .toList();
        }
        catch (Exception ignored) {
            // Any lookup failure yields no public permissions, so the item is treated as not
            // publicly shared.
            return List.of();
        }
    }

    private boolean liveBytesExist(String fileName, FileStorageType storageType) {
        // A missing name or storage type means no live bytes, and storage errors are also read as
        // absent.
        if ( fileName == null || fileName.isBlank() || storageType == null ) {
            return false;
        }
        try {
            return contentStorageService.fileExists( fileName, storageType );
        }
        catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Whether another attachment record or a retained version still points at
     * the same stored bytes. Deleting them would break that other record.
     */
    private boolean isStoredFileSharedWithOthers(Attachment attachment, String identifier,
                                                 FileStorageType storageType) {
        // Without an id or an identifier there is nothing to compare, so the bytes count as
        // unshared.
        if ( attachment == null || attachment.getId() == null || identifier == null || identifier.isBlank() ) {
            return false;
        }
        try {
            // Counts attachment rows other than this one that name the same identifier and storage
            // type. It then asks the version service, when present, whether any retained version
            // stores the same bytes.
            return attachmentRepository.countOtherReferencesToStoredFile(
                    attachment.getId(), identifier, storageType
            ) > 0
                    || (attachmentVersionService != null
                    && attachmentVersionService.referencesStoredFile( storageType, identifier ));
        }
        catch (RuntimeException ex) {
            // When the reference check fails, the only safe result is to keep the bytes.
            log.warn( "Cannot tell whether {} is shared — keeping the bytes", identifier, ex );
            return true;
        }
    }

    private boolean hasStoredPin(UUID itemId) {
        // A null item has no PIN.
        if ( itemId == null ) {
            return false;
        }
        try {
            return pinService.getPin( itemId ).isPresent();
        }
        catch (Exception ignored) {
            // A storage fault cannot prove that no access code exists, and an
            // unverifiable anonymous target must never become public.
            return true;
        }
    }

    private Set<AccessMethod> requiredMethods(List<Permission> permissions) {
        // Example: chains [NONE] and [PIN, OTP] give {PIN, OTP}. NONE and null entries never
        // appear in the result, and a permission with a null chain adds nothing.
        Set<AccessMethod> methods = new HashSet<>();
        for ( Permission permission : permissions ) {
            if ( permission.getMethodChain() == null ) {
                continue;
            }
            permission.getMethodChain().stream()
                    .filter( Objects::nonNull )
                    .filter( method -> method != AccessMethod.NONE )
                    .forEach( methods::add );
        }
        return methods;
    }

    /** Public entry point for the attachment VIEW check. */
    public boolean canViewAttachment(Attachment attachment, UUID currentUserId) {
        // Delegates to canViewAttachmentInternal, which applies the token scope, ownership, story
        // media and every share path in a fixed order.
        return canViewAttachmentInternal( attachment, currentUserId );
    }

    /**
     * Scoped-token results never expose rows or metadata outside the originating
     * workspace. Without a token workspace nothing is restricted here.
     */
    private boolean outsideTokenWorkspace(Attachment attachment) {
        // The scope comes from the current request's workspace token. Without one, no restriction
        // applies.
        UUID tokenWorkspace = WorkspaceTokenScope.current();
        if ( tokenWorkspace == null ) {
            return false;
        }
        // Under a token scope, a null attachment is always treated as outside.
        if ( attachment == null ) {
            return true;
        }
        // A file whose parent cannot be resolved gets a null workspace, which never equals the
        // token workspace, so it counts as outside.
        UUID fileWorkspace = resolveRealParentForAttachment( attachment )
                .map( entityManager::findTopWorkspaceIdForItem )
                .orElse( null );
        return !tokenWorkspace.equals( fileWorkspace );
    }

    /**
     * Byte delivery: a chat-message attachment is readable by whoever may access
     * that chat message; everything else falls back to the regular VIEW check.
     */
    public boolean canViewAttachmentContent(Attachment attachment, UUID currentUserId) {
        // The token scope is checked first, so the chat-message grant below cannot widen a scoped
        // token.
        if ( outsideTokenWorkspace( attachment ) ) {
            return false;
        }
        // Only attachments whose parent type is CHATMESSAGE take this path, and only when the chat
        // service can be obtained.
        if ( attachment != null
                && ParentType.CHATMESSAGE.name().equalsIgnoreCase( attachment.getParentType() )
                && attachment.getParentId() != null
                && liveKitServiceProvider != null ) {
            LiveKitService liveKitService = liveKitServiceProvider.getIfAvailable();
            if ( liveKitService != null
                    && liveKitService.canAccessChatMessageAttachment(
                            currentUserId, attachment.getParentId()
            ) ) {
                return true;
            }
        }
        // A denied chat check falls through to the regular VIEW rules instead of refusing
        // outright.
        return canViewAttachment( attachment, currentUserId );
    }

    public boolean canEditAttachment(Attachment attachment, UUID currentUserId) {
        // Edit is allowed for every resolved role except mG. A null role, meaning no access, is
        // refused.
        RoleType roleType = getEffectiveRoleTypeForAttachment( attachment, currentUserId );
        return roleType == RoleType.mO || roleType == RoleType.mA || roleType == RoleType.mSO || roleType == RoleType.mP;
    }

    public boolean canEditAttachment(UUID attachmentId, UUID currentUserId) {
        // Null arguments and unknown ids both yield false.
        if ( attachmentId == null || currentUserId == null ) {
            return false;
        }
        return attachmentRepository.findById( attachmentId )
                .map( attachment -> canEditAttachment( attachment, currentUserId ) )
                .orElse( false );
    }

    /**
     * Whether a user may roll a file back: the owner, or anyone with edit rights.
     */
    public boolean canRestoreAttachment(UUID attachmentId, UUID currentUserId) {
        if ( attachmentId == null || currentUserId == null ) {
            return false;
        }
        Optional<Attachment> found = attachmentRepository.findById( attachmentId );
        if ( found.isEmpty() ) {
            // No such file: the guard does not reveal that.
            return true;
        }
        Attachment attachment = found.get();
        // Ownership is checked directly, before and independently of the role resolution below.
        if ( currentUserId.equals( attachment.getOwnerId() ) ) {
            return true;
        }
        try {
            return canEditAttachment( attachment, currentUserId );
        }
        catch (RuntimeException ex) {
            // Role resolution errors are logged and refuse the restore.
            log.warn( "Cannot resolve rights to restore attachment {}", attachmentId, ex );
            return false;
        }
    }

    public boolean canManageAttachment(Attachment attachment, UUID currentUserId) {
        // Managing, which both delete methods require, is limited to mO, mA and mSO. mP may edit
        // but not manage.
        RoleType roleType = getEffectiveRoleTypeForAttachment( attachment, currentUserId );
        return roleType == RoleType.mO || roleType == RoleType.mA || roleType == RoleType.mSO;
    }

    public boolean canManageAttachment(UUID attachmentId, UUID currentUserId) {
        // Null arguments and unknown ids yield false.
        if ( attachmentId == null || currentUserId == null ) {
            return false;
        }
        return attachmentRepository.findById( attachmentId )
                .map( attachment -> canManageAttachment( attachment, currentUserId ) )
                .orElse( false );
    }

    public RoleType getEffectiveRoleTypeForAttachment(Attachment attachment, UUID currentUserId) {
        // Null means no access, and every caller here reads a null role as denied.
        if ( attachment == null || attachment.getId() == null || currentUserId == null ) {
            return null;
        }

        // A token scoped to another workspace hides the file even from its owner.
        if ( outsideTokenWorkspace( attachment ) ) {
            return null;
        }

        if ( currentUserId.equals( attachment.getOwnerId() ) ) {
            // The owner always gets mO, which has the highest priority, so no other source is
            // consulted.
            return RoleType.mO;
        }

        // Each source returns its best role or null, and pickHigherRole keeps the higher one by
        // rolePriority. Example: a VIEW file grant gives mG, an EDIT item permission gives mP, and
        // the result is mP.
        RoleType best = null;
        best = pickHigherRole( best, getBestAttachmentPermissionRole( attachment, currentUserId ) );
        // Item permissions on the file row that name neither user nor group are not counted here,
        // as the false argument shows.
        best = pickHigherRole( best, getBestDirectSharedPermissionRole( attachment.getId(), currentUserId, false ) );
        best = pickHigherRole( best, getBestDirectSharedRoleType( attachment.getId(), currentUserId ) );
        // A share on an ancestor counts only while the user can view that ancestor, and only up to
        // the first item that blocks inheritance.
        best = pickHigherRole( best, getBestExplicitParentShareRole( attachment, currentUserId ) );
        return best;
    }

    /**
     * Access summaries for the files of one folder listing. Permissions, roles and
     * groups are loaded once for all files and for the parent inheritance chain.
     */
    public Map<UUID, AttachmentAccessSummary> getAccessSummariesForFolderContents(
            List<Attachment> attachments,
            WorkspaceItem parent,
            UUID currentUserId,
            boolean parentVisible
    ) {
        // Null or empty input, or no user, gives an empty map, so callers find no entry for any
        // file.
        if ( attachments == null || attachments.isEmpty() || currentUserId == null ) {
            return Map.of();
        }
        // Null files and ids are dropped and duplicates removed, so each id is loaded once.
        List<UUID> attachmentIds = attachments.stream()
                .filter( Objects::nonNull )
                .map( Attachment::getId )
                .filter( Objects::nonNull )
                .distinct()
                .toList();
        if ( attachmentIds.isEmpty() ) {
            return Map.of();
        }

        // Three batched loads cover every file at once: file grants, item permissions and roles,
        // each keyed by attachment id.
        Map<UUID, List<AttachmentPermission>> attachmentPermissionsById =
                accessManager.getAttachmentPermissionsByAttachmentIds( attachmentIds );
        Map<UUID, List<Permission>> permissionsByItem = accessManager.getPermissionsForItems( attachmentIds );
        Map<UUID, List<Role>> rolesByItem = accessManager.getRolesForItems( attachmentIds );

        // The chain runs from the parent upward. It includes the first item that blocks
        // inheritance and stops there, and it never includes the Workspace.
        List<WorkspaceItem> parentChain = resolveInheritanceChain( parent );
        List<UUID> parentIds = parentChain.stream()
                .map( WorkspaceItem::getId )
                .filter( Objects::nonNull )
                .distinct()
                .toList();
        // Permissions and roles for the whole parent chain are loaded in one batch each.
        Map<UUID, List<Permission>> parentPermissionsByItem = accessManager.getPermissionsForItems( parentIds );
        Map<UUID, List<Role>> parentRolesByItem = accessManager.getRolesForItems( parentIds );

        // Every group id found in the loaded grants and roles is handed to
        // accessManager.prefetchGroups, before the loop runs its group-membership checks.
        prefetchGroups(
                attachmentPermissionsById.values(),
                permissionsByItem.values(),
                rolesByItem.values(),
                parentPermissionsByItem.values(),
                parentRolesByItem.values()
        );

        // Grants naming neither user nor group apply to these files only when the caller marks the
        // parent visible and the user is a member of the parent's workspace.
        boolean allowWorkspaceScopedAttachmentPermissions = parentVisible
                && hasWorkspaceMembershipForItem( parent, currentUserId );
        // The inherited share role is the same for every file in the listing, so it is computed
        // once and merged into each summary.
        RoleType parentShareRole = getBestExplicitParentShareRole(
                parentChain, parentPermissionsByItem, parentRolesByItem, currentUserId
        );

        Map<UUID, AttachmentAccessSummary> result = new LinkedHashMap<>();
        // Output follows input order. A repeated attachment is evaluated again and overwrites its
        // earlier entry with the same result.
        for ( Attachment attachment : attachments ) {
            if ( attachment == null || attachment.getId() == null ) {
                continue;
            }
            RoleType best = null;
            // Owners start at mO, and pickHigherRole never replaces it, since mO has the top
            // priority.
            if ( currentUserId.equals( attachment.getOwnerId() ) ) {
                best = RoleType.mO;
            }
            best = pickHigherRole(
                    best,
                    getBestAttachmentPermissionRole(
                            attachmentPermissionsById.getOrDefault( attachment.getId(), List.of() ),
                            currentUserId,
                            allowWorkspaceScopedAttachmentPermissions
                    )
            );
            // Item permissions on the file row never count when they name neither user nor group,
            // as the false argument shows.
            best = pickHigherRole(
                    best,
                    getBestPermissionRole(
                            permissionsByItem.getOrDefault( attachment.getId(), List.of() ),
                            currentUserId,
                            false
                    )
            );
            best = pickHigherRole(
                    best,
                    getBestRoleType( rolesByItem.getOrDefault( attachment.getId(), List.of() ), currentUserId )
            );
            best = pickHigherRole( best, parentShareRole );
            // canView is true whenever any source produced a role. Otherwise the entry holds false
            // and a null role.
            result.put( attachment.getId(), new AttachmentAccessSummary( best != null, best ) );
        }
        return result;
    }

    @Transactional
    public List<UUID> relinkOrphansToChatMessage(List<UUID> attachmentIds, UUID messageId, UUID requesterUserId) {
        // Empty input or a null message id links nothing and returns an empty list.
        if ( attachmentIds == null || attachmentIds.isEmpty() || messageId == null ) {
            return List.of();
        }
        List<UUID> linked = new ArrayList<>();
        for ( UUID attId : attachmentIds ) {
            if ( attId == null ) {
                continue;
            }
            // Unknown ids are skipped without error.
            Optional<Attachment> optAtt = attachmentRepository.findById( attId );
            if ( optAtt.isEmpty() ) {
                continue;
            }
            Attachment att = optAtt.get();
            // Files that fail adoptableForChat are skipped silently. The returned list names
            // exactly the attachments that were relinked, in input order.
            if ( !adoptableForChat( att, requesterUserId ) ) {
                continue;
            }
            // The file now hangs on the message. Since adoptableForChat accepts CHATMESSAGE
            // parents, the same owner can later relink it to another message.
            att.setParentId( messageId );
            att.setParentType( com.eldanix.model.ParentType.CHATMESSAGE.name() );
            attachmentRepository.save( att );
            linked.add( attId );
        }
        return linked;
    }

    /**
     * Whether an orphan in a chat panel may be claimed by a message: it must be
     * the pasting user's alive, draft-typed file (USER/NONE/(previously
     * relinked) CHATMESSAGE) — claiming another's file, or binding one already
     * owned by a workspace folder/task, is never allowed.
     */
    private static boolean adoptableForChat(Attachment att, UUID requesterUserId) {
        if ( att.isDeleted() ) {
            return false;
        }
        if ( att.getOwnerId() == null || !att.getOwnerId().equals( requesterUserId ) ) {
            return false;
        }
        String currentParent = att.getParentType();
        // A file with no parent type counts as an unattached draft.
        if ( currentParent == null ) {
            return true;
        }
        // The comparison ignores case and surrounding spaces. Any other parent type, such as
        // FOLDER or PAGE, refuses adoption.
        String pt = currentParent.trim().toUpperCase( Locale.ROOT );
        return "USER".equals( pt ) || "NONE".equals( pt ) || "CHATMESSAGE".equals( pt );
    }

    /** The orphan attachments of a paste that this user may claim for chat, preserving input order. */
    @Transactional(readOnly = true)
    public List<UUID> chatAdoptableSubset(List<UUID> attachmentIds, UUID requesterUserId) {
        // Read-only counterpart of relinkOrphansToChatMessage: same filter, and nothing is saved.
        if ( attachmentIds == null || attachmentIds.isEmpty() ) {
            return List.of();
        }
        List<UUID> ok = new ArrayList<>();
        for ( UUID attId : attachmentIds ) {
            if ( attId == null ) {
                continue;
            }
            // Missing ids are dropped, and the result keeps input order.
            Attachment att = attachmentRepository.findById( attId ).orElse( null );
            if ( att != null && adoptableForChat( att, requesterUserId ) ) {
                ok.add( attId );
            }
        }
        return ok;
    }

    /**
     * Sum of the positive stored file sizes of the given attachments.
     */
    public long sumContentBytes(List<UUID> attachmentIds) {
        // No ids sum to zero.
        if ( attachmentIds == null || attachmentIds.isEmpty() ) {
            return 0L;
        }
        long sum = 0L;
        for ( UUID id : attachmentIds ) {
            if ( id == null ) {
                continue;
            }
            Optional<Attachment> opt = attachmentRepository.findById( id );
            if ( opt.isEmpty() ) {
                continue;
            }
            Attachment att = opt.get();
            // Zero and negative sizes add nothing. Example: sizes 100, -1 and 50 sum to 150. Ids
            // that are not found are skipped.
            long size = att.getFileSize();
            if ( size > 0 ) {
                sum += size;
            }
        }
        return sum;
    }

    private void assertCanEditAttachment(Attachment attachment, UUID currentUserId) {
        // Missing data is denied with the same SecurityException message as missing rights.
        if ( attachment == null || attachment.getId() == null || currentUserId == null ) {
            throw new SecurityException( "Access denied" );
        }
        if ( !canEditAttachment( attachment, currentUserId ) ) {
            throw new SecurityException( "Access denied" );
        }
    }

    private boolean isPublicParentChain(WorkspaceItem item) {
        // Returns true as soon as the item or any ancestor is marked public. It returns false at
        // the top of the chain, or when a parent cannot be loaded.
        WorkspaceItem cursor = item;
        while ( cursor != null ) {
            if ( cursor.isPublic() ) {
                return true;
            }

            UUID parentId = cursor.getParentId();
            ParentType parentType = cursor.getParentType();
            if ( parentId == null || parentType == null || parentType == ParentType.NONE ) {
                return false;
            }
            cursor = entityManager.findWorkspaceItemById( parentId, parentType ).orElse( null );
        }
        return false;
    }

    /**
     * Soft-deletes an attachment: moves its bytes to trash unless another record
     * still uses them, sets deleted=true, bumps version, logs change.
     */
    @Transactional
    public void deleteAttachment(UUID attachmentId, UUID userId, UUID deviceId) throws IOException {
        // An unknown id throws IllegalArgumentException here, unlike the NoSuchElementException
        // used by the other write methods.
        Attachment att = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new IllegalArgumentException( "Attachment not found: " + attachmentId ) );

        // The edit check runs before the deleted check, so a repeated delete by a user without
        // edit rights still throws.
        assertCanEditAttachment( att, userId );

        // Idempotent delete.
        if ( att.isDeleted() ) {
            return;
        }

        // Deleting needs manage rights on top of edit rights.
        if ( !canManageAttachment( att, userId ) ) {
            throw new SecurityException( "No permission to delete attachment: " + attachmentId );
        }

        // Disk Guard may block writes for this user and device. The check comes before any storage
        // or row change.
        assertDiskGuardWritable( userId, deviceId );

        // A file that a live page's content still quotes is not tombstoned.
        if ( isReferencedByLivePage( attachmentId ) ) {
            log.info( "Skipping delete of attachment {} — still referenced by a live page's content", attachmentId );
            return;
        }

        FileStorageType storageType = att.getStorageType();
        String fileName = att.getFileName();
        String trashIdentifier = null;
        // Without a storage type or a file name there are no bytes to move, but the row is still
        // tombstoned below.
        if ( storageType != null && fileName != null && !fileName.isBlank() ) {
            // LOCAL rows are addressed by basename, so a stored name "dir/abc.pdf" becomes
            // "abc.pdf". S3 keys are passed whole.
            String identifier = (storageType == FileStorageType.LOCAL)
                    ? Paths.get( fileName ).getFileName().toString()
                    : fileName;
            if ( isStoredFileSharedWithOthers( att, identifier, storageType ) ) {
                // Another record still uses these bytes: leave them in place.
                log.info(
                        "Keeping bytes of attachment {} in place — another record still points at {}",
                        attachmentId, identifier
                );
            }
            else {
                // The storage service moves the bytes to trash and returns the trash identifier,
                // which restoreAttachment later uses to bring them back.
                trashIdentifier = contentStorageService.deleteFileBytes( identifier, storageType );
            }
        }

        att.setDeleted( true );
        att.setDeletedAt( new Date() );
        att.setUpdatedAt( new Date() );
        // A null version counts as 0, so the first delete yields 1, and version 4 becomes 5.
        att.setVersion( (att.getVersion() == null ? 0L : att.getVersion()) + 1L );

        // Remember where trash bytes went for restore
        if ( trashIdentifier != null && !trashIdentifier.isBlank() ) {
            att.setTrashFileName( trashIdentifier );
        }

        Attachment updated = attachmentRepository.save( att );
        // The deletion event is published after the save, using the saved row's id.
        announceDeleted( updated.getId() );

        if ( changeLogService != null ) {
            changeLogService.logChange(
                    updated,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "DELETE",
                    updated.getVersion()
            );
        }
        // Task activity is logged only for PROJECTTASK parents, attributed to the fixed sync
        // device.
        if ( isProjectTaskParent( updated.getParentType() ) ) {
            taskActivityEventService.logAttachmentRemoved(
                    updated.getParentId(),
                    updated.getId(),
                    userId,
                    deviceIdForChangeLog( deviceId )
            );
        }

        // The display name is passed as both the previous and the current name, since a delete
        // does not rename.
        recordDiskGuardMutation(
                updated,
                userId,
                deviceId,
                "DELETE",
                null,
                updated.getOriginalFileName(),
                updated.getOriginalFileName(),
                null
        );
    }

    /**
     * Hard-delete variant: removes DB row + underlying bytes from storage
     * (from trash when the attachment is already soft-deleted).
     */
    @Transactional
    public void permanentlyDeleteAttachment(UUID attachmentId,
                                            UUID userId,
                                            UUID deviceId) throws IOException {
        // Unlike deleteAttachment, a missing id throws NoSuchElementException.
        Attachment attachment = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        // A hard delete requires both edit and manage rights, plus a writable Disk Guard state,
        // before anything is removed.
        assertCanEditAttachment( attachment, userId );
        if ( !canManageAttachment( attachment, userId ) ) {
            throw new SecurityException( "No permission to delete attachment: " + attachmentId );
        }
        assertDiskGuardWritable( userId, deviceId );

        // parent resolve (mozhet byt null dlya task-attachments)
        Optional<WorkspaceItem> realParent = resolveRealParentForAttachment( attachment );

        // Bytes to give back to the quota: the file size clamped at zero, plus what the version
        // service reports freeing. Example: a 1000-byte file with versions totalling 3000 frees
        // 4000.
        long freedBytes = Math.max( 0L, attachment.getFileSize() );
        if ( attachmentVersionService != null ) {
            freedBytes += attachmentVersionService.deleteAllForAttachment( attachmentId );
        }

        // 1) Delete file bytes from storage
        // If the attachment is soft-deleted, content is in Trash — use permanent-from-trash delete.
        FileStorageType storageType = attachment.getStorageType();
        // A tombstoned row's bytes live under its trash name, falling back to the live name when
        // none was recorded. A live row uses its file name.
        String storageIdentifier = attachment.isDeleted()
                ? Optional.ofNullable( attachment.getTrashFileName() ).filter( s -> !s.isBlank() )
                        .orElse( attachment.getFileName() )
                : attachment.getFileName();

        if ( storageType != null && storageIdentifier != null && !storageIdentifier.isBlank() ) {
            // LOCAL identifiers are reduced to the basename, as in every other storage call in
            // this class.
            String identifier = (storageType == FileStorageType.LOCAL)
                    ? Paths.get( storageIdentifier ).getFileName().toString()
                    : storageIdentifier;

            // Shared bytes stay on disk, but the row is still deleted below.
            if ( isStoredFileSharedWithOthers( attachment, identifier, storageType ) ) {
                log.info(
                        "Keeping bytes of attachment {} on disk — another record still points at {}",
                        attachmentId, identifier
                );
            }
            else if ( attachment.isDeleted() ) {
                // Trash bytes and live bytes need different delete calls, chosen by the row's
                // deleted flag.
                contentStorageService.permanentlyDeleteTrashFileBytes( identifier, storageType );
            }
            else {
                contentStorageService.permanentlyDeleteFileBytes( identifier, storageType );
            }
        }

        // 2) Change log before the row is deleted
        if ( changeLogService != null ) {
            // The entry carries the version the delete would have had, and the row itself is not
            // changed. Example: version 7 is logged as 8, and null is logged as 1.
            Long nextVersion = ( attachment.getVersion() == null ? 0L : attachment.getVersion() ) + 1L;
            changeLogService.logChange(
                    attachment,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "DELETE",
                    nextVersion
            );
        }

        // 3) Hard delete DB row
        attachmentRepository.delete( attachment );
        // The event is sent after the row delete call, using the id from the parameter, since the
        // entity is gone.
        announceDeleted( attachmentId );
        // Effectively final copy, so the lambdas below can use it.
        long finalFreedBytes = freedBytes;

        // If the parent resolved -> quota
        if ( finalFreedBytes > 0 ) {
            // Quota is credited only when the parent resolved. Files without a resolvable parent
            // leave the counter untouched.
            realParent.ifPresent( parent -> {
                UUID workspaceId = entityManager.findTopWorkspaceIdForItem( parent );
                entityManager.findWorkspaceById( workspaceId ).ifPresent( ws -> {
                    // The counter is clamped at zero. Example: used 10000 minus 4000 freed gives
                    // 6000; used 3000 minus 4000 gives 0.
                    ws.setStorageUsedBytes( Math.max( 0L, ws.getStorageUsedBytes() - finalFreedBytes ) );
                    entityManager.saveWorkspace( ws );
                    // schedule наш recalc чтобы сразу привести к фактическому состоянию
                    workspaceRecalcManager.scheduleRecalc( ws.getId() );
                } );
            } );
        }
    }

    /**
     * Lists all attachments for a parent, excluding deleted rows.
     */
    public List<Attachment> listByParent(UUID parentId, String parentType) {
        // Blank types default to WORKSPACE. Project-task types read through
        // findByParentIdAndParentTypeAndDeletedFalseNoCache instead of the regular query.
        String pt = normalizeParentType( parentType );
        if ( shouldBypassParentCache( pt ) ) {
            return attachmentRepository.findByParentIdAndParentTypeAndDeletedFalseNoCache(
                    parentId, pt
            );
        }
        return attachmentRepository.findByParentIdAndParentTypeAndDeletedFalse( parentId, pt );
    }

    /**
     * Lists parent attachments that are individually or parent-inherited viewable by the current user.
     */
    public List<Attachment> listByParentVisibleToUser(UUID parentId, String parentType, UUID currentUserId) {
        // Uses the same check as canViewAttachment, and keeps the repository order.
        return listByParent( parentId, parentType ).stream()
                .filter( attachment -> canViewAttachmentInternal( attachment, currentUserId ) )
                .toList();
    }

    /**
     * Finds all (non-deleted) attachments for a given parent id + parent type.
     */
    public List<Attachment> findByParent(UUID parentId, String parentType) {
        // Same lookup and cache choice as listByParent.
        String pt = normalizeParentType( parentType );
        if ( shouldBypassParentCache( pt ) ) {
            return attachmentRepository.findByParentIdAndParentTypeAndDeletedFalseNoCache(
                    parentId, pt
            );
        }
        return attachmentRepository.findByParentIdAndParentTypeAndDeletedFalse( parentId, pt );
    }

    public Map<UUID, List<Attachment>> findByParents(Collection<UUID> parentIds, String parentType) {
        // Null or empty input returns an immutable empty map.
        if ( parentIds == null || parentIds.isEmpty() ) return Collections.emptyMap();

        String pt = normalizeParentType( parentType );

        // One query covers all parents. Parents without live attachments get no key in the map.
        return attachmentRepository
                .findByParentTypeAndParentIdInAndDeletedFalse( pt, parentIds )
                .stream()
                .collect( Collectors.groupingBy( Attachment::getParentId ) );
    }

    public List<AttachmentDTO> getAttachmentsByParent(String parentType, UUID parentId) {
        // Each live attachment becomes a DTO in repository order. No access check is applied here.
        List<Attachment> attachments = findByParent( parentId, parentType );
        return attachments.stream()
                .map( dtoMapper::convertToAttachmentDTO )
                .toList();
    }

    private String normalizeParentType(String parentType) {
        // Example: " folder" becomes "FOLDER", and null or blank becomes WORKSPACE.
        if ( parentType != null && !parentType.isBlank() ) {
            return parentType.trim().toUpperCase( Locale.ROOT );
        }
        return "WORKSPACE";
    }

    private static boolean shouldBypassParentCache(String normalizedParentType) {
        if ( normalizedParentType == null ) {
            return false;
        }
        // Underscores and hyphens are removed before comparing, so "project_task" and
        // "Project-Task" both match PROJECTTASK. TASK and "5" also bypass the cache.
        String canonical = normalizedParentType
                .replace( "_", "" )
                .replace( "-", "" )
                .trim()
                .toUpperCase( Locale.ROOT );
        return "PROJECTTASK".equals( canonical ) || "TASK".equals( canonical ) || "5".equals( canonical );
    }

    /**
     * Save or update an attachment coming from a sync client (delta API).
     * - Incoming AttachmentSyncDTO.version => applied directly (no increment)
     * - entity.deleted => applied from DTO
     */
    @Transactional
    public Attachment saveOrUpdateAttachment(AttachmentSyncDTO syncDto, UUID userId) {
        // Without a DTO or an id nothing is stored, and null is returned.
        if ( syncDto == null || syncDto.getId() == null ) {
            return null;
        }

        Attachment entity = attachmentRepository.findById( syncDto.getId() ).orElse( null );
        boolean isNew = (entity == null);
        // Checked on the row as stored, before any DTO value is applied: if a local file is
        // present on this server, it is kept.
        boolean preserveLocalBytes = hasLocalAttachmentFile( entity );
        // Previous name, stored name, size and deleted flag are captured now, so
        // syncMutationOperation can compare them with the saved row.
        String previousName = isNew ? null : entity.getOriginalFileName();
        String previousStoredName = isNew ? null : entity.getFileName();
        long previousSize = isNew ? 0L : entity.getFileSize();
        boolean wasDeleted = !isNew && entity.isDeleted();

        if ( isNew ) {
            // A new row takes the client's id, so both sides keep the same identity.
            entity = new Attachment();
            entity.setId( syncDto.getId() );
            // createdAt falls back to the client's updatedAt, then to the epoch Date(0) when the
            // client sent neither.
            entity.setCreatedAt(
                    (syncDto.getCreatedAt() != null)
                            ? syncDto.getCreatedAt()
                            : (syncDto.getUpdatedAt() != null ? syncDto.getUpdatedAt() : new Date( 0 ))
            );
        }
        else {
            // An existing createdAt is never overwritten; only a missing one is filled, using the
            // same fallback.
            if ( entity.getCreatedAt() == null ) {
                entity.setCreatedAt(
                        (syncDto.getCreatedAt() != null)
                                ? syncDto.getCreatedAt()
                                : (syncDto.getUpdatedAt() != null ? syncDto.getUpdatedAt() : new Date( 0 ))
                );
            }
        }

        // Name, content type and size are copied from the DTO as sent, including nulls or zero.
        entity.setOriginalFileName( syncDto.getOriginalFileName() );
        entity.setContentType( syncDto.getContentType() );
        entity.setFileSize( syncDto.getFileSize() );

        // Existing local bytes on this server keep the attachment LOCAL.
        if ( preserveLocalBytes ) {
            entity.setStorageType( FileStorageType.LOCAL );
        }
        else if ( syncDto.getStorageType() != null ) {
            entity.setStorageType( syncDto.getStorageType() );
        }
        else if ( isNew ) {
            entity.setStorageType( null );
        }

        FileStorageType effectiveType = entity.getStorageType();
        if ( effectiveType == FileStorageType.LOCAL ) {
            // LOCAL rows always point at this server's configured storage location. An existing
            // row keeps its path when no location is configured.
            setLocalAttachmentStoragePath( entity, isNew );
        }
        else if ( effectiveType == FileStorageType.S3 ) {
            // S3 bucket priority: the DTO's storage path, then the row's current path, then the
            // configured bucket name.
            String bucket = syncDto.getStoragePath() != null && !syncDto.getStoragePath().isBlank()
                    ? syncDto.getStoragePath()
                    : entity.getStoragePath();
            if ( bucket == null || bucket.isBlank() ) {
                bucket = externalConfig.getS3BucketName();
            }
            entity.setStoragePath( bucket );
        }
        else if ( isNew ) {
            // New rows of unknown storage type get no path.
            entity.setStoragePath( null );
        }

        if ( syncDto.getFileName() != null && !syncDto.getFileName().isBlank() ) {
            // For LOCAL rows the stored file name may be kept instead of the incoming one;
            // resolveLocalAttachmentFileName decides.
            entity.setFileName( resolveLocalAttachmentFileName( entity, syncDto.getFileName(), preserveLocalBytes ) );
        }
        else if ( isNew ) {
            entity.setFileName( null );
        }

        // A missing parent type becomes WORKSPACE, even on an existing row.
        entity.setParentType(
                (syncDto.getParentType() != null && !syncDto.getParentType().isBlank())
                        ? syncDto.getParentType()
                        : "WORKSPACE"
        );

        if ( syncDto.getParentId() != null && !syncDto.getParentId().isBlank() ) {
            // A parent id string that is not a UUID throws IllegalArgumentException. A missing or
            // blank one keeps the current parent id.
            entity.setParentId( UUID.fromString( syncDto.getParentId() ) );
        }

        // The owner defaults to the syncing user when the DTO names none.
        entity.setOwnerId( syncDto.getOwnerId() != null ? syncDto.getOwnerId() : userId );

        // A sync delete never tombstones a file that a live page still quotes.
        boolean effectiveDeleted = syncDto.isDeleted();
        // Only a change from live to deleted is checked. A row that is already deleted takes the
        // DTO flag as is.
        if ( effectiveDeleted && !entity.isDeleted() && isReferencedByLivePage( entity.getId() ) ) {
            log.info(
                    "Ignoring changelog delete of attachment {} — still referenced by a live page's content",
                    entity.getId()
            );
            effectiveDeleted = false;
        }
        entity.setDeleted( effectiveDeleted );
        // The client's version is applied directly with no increment, and a missing version resets
        // to 0.
        entity.setVersion( (syncDto.getVersion() != null) ? syncDto.getVersion() : 0L );

        if ( syncDto.getUpdatedAt() != null ) {
            entity.setUpdatedAt( syncDto.getUpdatedAt() );
        }
        else if ( entity.getUpdatedAt() == null ) {
            // With no client timestamp, a row lacking updatedAt copies createdAt, or the current
            // time when that is missing too.
            entity.setUpdatedAt( entity.getCreatedAt() != null ? entity.getCreatedAt() : new Date() );
        }

        // Live rows, and deletes without a client timestamp, store the epoch Date(0) as deletedAt.
        entity.setDeletedAt(
                (effectiveDeleted && syncDto.getDeletedAt() != null)
                        ? syncDto.getDeletedAt()
                        : new Date( 0 )
        );

        Attachment saved = attachmentRepository.save( entity );
        // New rows are not recorded with Disk Guard. For existing rows only a detected mutation is
        // recorded, with a null source id.
        if ( !isNew ) {
            String operation = syncMutationOperation(
                    wasDeleted,
                    effectiveDeleted,
                    previousName,
                    saved.getOriginalFileName(),
                    previousStoredName,
                    saved.getFileName(),
                    previousSize,
                    saved.getFileSize()
            );
            if ( operation != null ) {
                recordDiskGuardMutation(
                        saved,
                        userId,
                        null,
                        operation,
                        null,
                        previousName,
                        saved.getOriginalFileName(),
                        null
                );
            }
        }
        return saved;
    }

    /**
     * Classifies a sync change. It returns DELETE for a live-to-deleted change, null for a row
     * that stays deleted or is restored, RENAME when the display name changed, UPDATE when the
     * stored name or size changed, and null otherwise. Example: same name with stored name a→b
     * gives UPDATE; name x→y gives RENAME even with new bytes.
     */
    static String syncMutationOperation(
            boolean wasDeleted,
            boolean deleted,
            String previousName,
            String currentName,
            String previousStoredName,
            String currentStoredName,
            long previousSize,
            long currentSize
    ) {
        if ( deleted ) {
            return wasDeleted ? null : "DELETE";
        }
        if ( wasDeleted ) {
            // A restore is not recorded as a mutation.
            return null;
        }
        if ( !Objects.equals( previousName, currentName ) ) {
            return "RENAME";
        }
        if ( Objects.equals( previousStoredName, currentStoredName )
                && previousSize == currentSize ) {
            return null;
        }
        return "UPDATE";
    }

    public String getExtension(String originalName) {
        String extension = "";
        if ( originalName != null ) {
            // Uses the last dot and keeps it: "a.tar.gz" gives ".gz", while "README" and null give
            // "".
            int dotIndex = originalName.lastIndexOf( '.' );
            if ( dotIndex != -1 ) {
                extension = originalName.substring( dotIndex );
            }
        }
        return extension;
    }

    public void saveFileFile(byte[] fileBytes, String originalName) throws IOException {
        // The path returned by the storage service is discarded, and no attachment row is created.
        contentStorageService.saveFileBytes( fileBytes, getExtension( originalName ) );
    }

    public Optional<Attachment> findAttachmentById(UUID attachmentId) {
        // Plain lookup: deleted rows are returned too, and no access check is applied.
        return attachmentRepository.findById( attachmentId );
    }

    public Optional<Attachment> findById(UUID attachmentId) {
        // Same lookup as findAttachmentById.
        return attachmentRepository.findById( attachmentId );
    }

    /**
     * Duplicates an attachment (actual file bytes + DB row) into a new parent.
     */
    @Transactional(noRollbackFor = StorageLimitExceededException.class)
    public Attachment duplicateAttachmentInto(
            Attachment source,
            UUID targetParentId,
            String targetParentType,
            UUID userId,
            UUID deviceId
    ) throws IOException {
        // Quota reservation, byte copy and row creation all happen in
        // duplicateAttachmentFileAndMeta. A StorageLimitExceededException does not roll the
        // surrounding transaction back.
        Attachment copy = duplicateAttachmentFileAndMeta( source, targetParentId, targetParentType, userId, deviceId );

        // A copy into a parent that already has the name gets the familiar "(Copy)" suffix.
        String uniqueName = uniqueCopyFileName( source.getOriginalFileName(), targetParentId, targetParentType, copy );
        if ( uniqueName != null && !uniqueName.equals( copy.getOriginalFileName() ) ) {
            copy.setOriginalFileName( uniqueName );
            // A second save persists only the renamed display name.
            copy = attachmentRepository.save( copy );
        }
        return copy;
    }

    /**
     * Trimmed display names already taken under the parent, optionally
     * excluding one attachment.
     */
    private Set<String> usedDisplayNames(UUID parentId, String parentType, Attachment exclude) {
        // Lists the live attachments of the parent and collects their trimmed display names. Later
        // lookups in this set are case sensitive.
        return listByParent( parentId, parentType ).stream()
                .filter( attachment -> attachment != null
                        && (exclude == null || !attachment.getId().equals( exclude.getId() )) )
                .map( Attachment::getOriginalFileName )
                .filter( Objects::nonNull )
                .map( String::trim )
                .collect( java.util.stream.Collectors.toSet() );
    }

    /**
     * "Name.ext" when free, otherwise "Name (Copy).ext", "Name (Copy 2)…".
     */
    private String uniqueCopyFileName(String sourceName, UUID parentId, String parentType, Attachment exclude) {
        // With no name or no parent there is nothing to compare, so the name is returned
        // unchanged.
        if ( sourceName == null || sourceName.isBlank() || parentId == null ) {
            return sourceName;
        }
        Set<String> used = usedDisplayNames( parentId, parentType, exclude );
        // The trimmed source name is tested, but a free name is returned untrimmed.
        if ( !used.contains( sourceName.trim() ) ) {
            return sourceName;
        }
        // A dot at position 0 does not split the name, so ".env" keeps its whole name as the base
        // with no extension.
        int dot = sourceName.lastIndexOf( '.' );
        String base = dot > 0 ? sourceName.substring( 0, dot ) : sourceName;
        String ext = dot > 0 ? sourceName.substring( dot ) : "";

        // Example: if "Report.pdf" is taken, the result is "Report (Copy).pdf"; if that is taken
        // too, "Report (Copy 2).pdf", and so on.
        String candidate = base + " (Copy)" + ext;
        int i = 2;
        // The counter stops after the candidate "(Copy 999)", which is then returned.
        while ( used.contains( candidate ) && i < 1000 ) {
            candidate = base + " (Copy " + i + ")" + ext;
            i++;
        }
        return candidate;
    }

    /**
     * Resolves a parent to the container type it names, but only if that
     * container exists. A blank type is detected from the id; an unparsable
     * declared type resolves to nothing.
     */
    public Optional<ParentType> resolveContainerType(UUID parentId, String declaredType) {
        // No parent id means no container.
        if ( parentId == null ) {
            return Optional.empty();
        }
        ParentType type = null;
        if ( declaredType != null && !declaredType.isBlank() ) {
            try {
                // A declared type must match a ParentType name, ignoring case. Otherwise nothing
                // is returned, even if the id exists under another type.
                type = ParentType.valueOf( declaredType.trim().toUpperCase( Locale.ROOT ) );
            }
            catch (IllegalArgumentException ex) {
                return Optional.empty();
            }
        }
        else {
            // With a blank declared type, the type is detected from the id itself.
            type = entityManager.detectParentType( parentId );
        }
        // NONE and undetectable types never count as containers.
        if ( type == null || type == ParentType.NONE ) {
            return Optional.empty();
        }
        // The type is returned only when an item of that type with this id can be loaded.
        return entityManager.findWorkspaceItemById( parentId, type ).isPresent()
                ? Optional.of( type )
                : Optional.empty();
    }

    /**
     * The root id of the workspace item behind a parent id, with the parent
     * type detected from the id.
     */
    public Optional<UUID> findWorkspaceRootId(UUID parentId) {
        if ( parentId == null ) {
            return Optional.empty();
        }
        // The type is detected from the id; NONE or an unknown type gives empty.
        ParentType parentType = entityManager.detectParentType( parentId );
        if ( parentType == null || parentType == ParentType.NONE ) {
            return Optional.empty();
        }
        // Empty when the item cannot be loaded. A null root id on a loaded item also gives empty,
        // through Optional.map.
        return entityManager.findWorkspaceItemById( parentId, parentType )
                .map( WorkspaceItem::getRootId );
    }

    /**
     * Restores an entity loaded by the current persistence context. Keeping the
     * mutation here preserves the locked load and a single managed version.
     */
    @Transactional
    public Attachment undeleteAttachment(Attachment attachment) {
        if ( attachment == null ) {
            // A null entity is a caller error.
            throw new IllegalArgumentException( "attachment is null" );
        }
        // Clears the tombstone without moving any bytes, and drops the trash name.
        attachment.setDeleted( false );
        // The epoch Date(0) is the not-deleted value used throughout this class.
        attachment.setDeletedAt( new Date( 0 ) );
        attachment.setTrashFileName( null );
        attachment.setUpdatedAt( new Date() );
        // Version example: 3 becomes 4, and null becomes 1.
        attachment.setVersion( (attachment.getVersion() == null ? 0L : attachment.getVersion()) + 1L );

        Attachment saved = attachmentRepository.save( attachment );
        if ( changeLogService != null ) {
            // The restore is attributed to the row's owner and the fixed sync device, not to any
            // calling user.
            changeLogService.logChange( saved, saved.getOwnerId(), SYNC_API_DEVICE_ID, "RESTORE", saved.getVersion() );
        }
        return saved;
    }

    /**
     * The bytes behind {@code existing} are replaced in place: same row, same
     * identity — every link to the file follows the new revision, and media
     * references in pages resolve from the same id.
     */
    @Transactional
    public Attachment replaceAttachmentContent(
            Attachment existing,
            MultipartFile file,
            UUID userId,
            UUID deviceId
    ) throws IOException {
        // Trashed files cannot be replaced. The check comes before Disk Guard and the quota
        // charge.
        if ( existing.isDeleted() ) {
            throw new IllegalStateException( "Attachment is in trash: " + existing.getId() );
        }
        assertDiskGuardWritable( userId, deviceId );

        // Charge the workspace the full new size before any bytes are written.
        chargeRetainedReplacementBytes( existing, file.getSize() );

        AttachmentVersion archived = null;
        if ( attachmentVersionService != null ) {
            // The current content is archived before new bytes are written, so the version holds
            // the old revision. The same archive is handed to Disk Guard at the end.
            archived = attachmentVersionService.archiveCurrent( existing, userId );
        }

        // The extension comes from the uploaded file's name. The stored display name is left
        // unchanged.
        String extension = getExtension( file.getOriginalFilename() );
        // The whole upload is read into memory, because it is both written to storage and handed
        // to the scanner.
        byte[] bytes = file.getBytes();

        // The row keeps its storage type. A row without one uses the configured default store,
        // upper-cased to match the enum.
        FileStorageType storageType = existing.getStorageType() != null
                ? existing.getStorageType()
                : FileStorageType.valueOf( contentStorageService.saveFileStorageType().toUpperCase( Locale.ROOT ) );

        String storedPath = contentStorageService.saveFileBytes( bytes, extension, storageType );
        Path full = Paths.get( storedPath ).normalize();
        // LOCAL rows keep the basename and its directory as the storage path; S3 rows keep the
        // full key and the bucket. Example: "/data/f/x.bin" gives file name "x.bin" and path
        // "/data/f".
        String fileName = (storageType == FileStorageType.S3) ? storedPath : full.getFileName().toString();
        String storagePath = (storageType == FileStorageType.S3)
                ? contentStorageService.getS3Bucket()
                : ((full.getParent() == null) ? "" : full.getParent().toString());

        existing.setFileName( fileName );
        existing.setStoragePath( storagePath );
        existing.setStorageType( storageType );
        // The size is the one declared by the multipart upload.
        existing.setFileSize( file.getSize() );
        existing.setUpdatedAt( new Date() );
        // Version example: null becomes 1, and 5 becomes 6.
        existing.setVersion( (existing.getVersion() != null ? existing.getVersion() : 0L) + 1L );

        if ( attachmentScanService != null ) {
            // The old verdict describes different bytes; stale CLEAN must not unlock new content.
            attachmentScanService.markPending( existing );
        }
        Attachment saved = attachmentRepository.save( existing );
        // Indexing failures are logged and ignored inside indexAttachmentQuietly.
        indexAttachmentQuietly( saved );

        if ( changeLogService != null ) {
            // A failing change-log write must not undo a successful replacement.
            try {
                changeLogService.logChange(
                        saved, userId, deviceIdForChangeLog( deviceId ), "UPDATE", saved.getVersion()
                );
            }
            catch (Exception ex) {
                // Intentional: content replacement remains successful if history logging fails.
            }
        }

        // The scanner gets the id, the new version and the in-memory bytes, so it does not read
        // them back from storage.
        if ( attachmentScanService != null ) {
            // Scan once the transaction has committed.
            attachmentScanService.scheduleAfterCommit(
                    saved.getId(), null, userId,
                    saved.getVersion() == null ? 0L : saved.getVersion(), bytes, saved.getOriginalFileName()
            );
        }

        // Record the byte change together with the archived previous version.
        recordDiskGuardMutation(
                saved,
                userId,
                deviceId,
                "UPDATE",
                archived,
                saved.getOriginalFileName(),
                saved.getOriginalFileName(),
                bytes
        );
        return saved;
    }

    /**
     * Charges the parent workspace the replacement's full new size, checking the
     * plan's file limit and the storage limit first. User and chat-scoped
     * parents are not charged.
     */
    private void chargeRetainedReplacementBytes(Attachment attachment, long newSize) {
        // Rows without a parent are not charged.
        if ( attachment.getParentType() == null || attachment.getParentId() == null ) {
            return;
        }
        // The stored parent type must be a ParentType name; an unknown value throws
        // IllegalArgumentException.
        ParentType pt = ParentType.valueOf( attachment.getParentType().toUpperCase( Locale.ROOT ) );
        if ( pt.equals( ParentType.USER ) || isChatScopedParent( pt ) ) {
            // Same exemption as assertWorkspaceHasRoomFor.
            return;
        }

        // A comment parent can resolve to null, and then nothing is charged. Other missing parents
        // throw NoSuchElementException.
        WorkspaceItem parent = findRealParentItem( attachment.getParentId(), pt );
        if ( parent == null ) {
            return;
        }
        // The charged workspace is the parent's root when that root is a workspace, otherwise the
        // top workspace found for the item.
        UUID workspaceId = resolveWorkspaceIdForQuota( parent );
        Workspace ws = entityManager.findWorkspaceById( workspaceId )
                .orElseThrow( () -> new NoSuchElementException( "Workspace not found: " + workspaceId ) );

        // The plan's per-file limit is checked against the full new size.
        workspaceQuotaService.assertFileWithinPlanLimit( ws, newSize );

        long used = ws.getStorageUsedBytes();
        long limitBytes = workspaceQuotaService.resolveStorageLimitBytes( ws );
        // The full new size is charged rather than the difference from the old size. Example: used
        // 900, limit 1000 and new size 200 throws; new size 100 brings used to exactly 1000.
        long delta = newSize;
        if ( delta > 0 && (used + delta) > limitBytes ) {
            throw new StorageLimitExceededException(
                    "Storage limit exceeded (used=" + used + ", delta=" + delta + ", limit=" + limitBytes + ")"
            );
        }
        // The counter is written back, and a recalculation is scheduled for the workspace.
        ws.setStorageUsedBytes( Math.max( 0L, used + delta ) );
        entityManager.saveWorkspace( ws );
        workspaceRecalcManager.scheduleRecalc( ws.getId() );
    }

    /**
     * VIEW check, then minimal metadata plus the user's effective role.
     */
    public AttachmentItemResponse getAttachmentItemById(UUID attachmentId, UserPrincipal currentUser)
            throws NoSuchElementException, IllegalAccessException {

        // A missing principal or id is refused with IllegalAccessException before the attachment
        // is looked up.
        if ( currentUser == null || currentUser.getId() == null ) {
            throw new IllegalAccessException( "No authenticated user" );
        }

        Attachment attachment = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        // VIEW uses the same rules as canViewAttachment.
        if ( !canViewAttachmentInternal( attachment, currentUser.getId() ) ) {
            throw new IllegalAccessException( "No VIEW permission on attachment" );
        }

        AttachmentItemResponse response = mapToAttachmentItemResponse( attachment, currentUser.getId() );
        // The role is resolved separately, and may be null even though VIEW passed, for example
        // when access comes only through story media or a meeting summary page.
        RoleType role = getEffectiveRoleTypeForAttachment( attachment, currentUser.getId() );
        response.setRoleType( role != null ? role.name() : null );
        return response;
    }

    /**
     * Maps the minimal item fields: author, name, size, parent, sharing summary and scan state.
     * currentUserId is used to resolve the access method chain for the current user/role context.
     */
    public AttachmentItemResponse mapToAttachmentItemResponse(Attachment attachment, UUID currentUserId) {
        // Methoden-Kette пользователя на этом item (VIEW) — суммируем (inkl. NONE)
        List<Permission> viewPerms = accessManager.findAllPermissionsForUserExtended(
                currentUserId, attachment.getId(), AccessRight.VIEW
        );
        // Builds the union of the method chains of every VIEW permission that applies to the user
        // on this file.
        Set<AccessMethod> union = new HashSet<>();
        for ( Permission p : viewPerms ) {
            if ( p.getMethodChain() != null ) {
                union.addAll( p.getMethodChain() );
            }
        }
        // upravlyaem poryadkom: esli est' NONE i drugie metody, uberem NONE
        if ( union.contains( AccessMethod.NONE ) && union.size() > 1 ) {
            union.remove( AccessMethod.NONE );
        }
        // Names are sorted alphabetically for a stable order. Example: {OTP, PIN, NONE} becomes
        // [OTP, PIN].
        List<String> methodChain = union.stream()
                .map( Enum::name )
                .sorted()
                .toList();

        // ACL-данные по item (кому/чему)
        AccessData acl = accessManager.getAccessDataForItem( attachment.getId(), currentUserId );

        // Viewers from the item's ACL, minus the owner, decide the shared flag, and group shares
        // count too.
        Set<UUID> users = new HashSet<>( acl.getViewUsers() != null ? acl.getViewUsers() : Collections.emptySet() );
        UUID owner = attachment.getOwnerId();
        if ( owner != null ) {
            users.remove( owner );
        }

        // isPublic reflects a PUBLIC permission among the user's applicable VIEW permissions. The
        // public-link chain walk is not used here.
        boolean hasPublicView = viewPerms.stream()
                .anyMatch( perm -> perm.getAccessType() == AccessType.PUBLIC );
        boolean isShared = !users.isEmpty()
                || (acl.getViewGroups() != null && !acl.getViewGroups().isEmpty());
        List<String> sharedUsers = users.stream().map( UUID::toString ).sorted().toList();
        List<String> sharedGroups = acl.getViewGroups() != null
                ? acl.getViewGroups().stream().map( UUID::toString ).sorted().toList()
                : Collections.emptyList();

        // The display name falls back to the stored file name, then to the id, so the response
        // never carries a blank name.
        String resolvedName = attachment.getOriginalFileName();

        if ( resolvedName == null || resolvedName.isBlank() ) {
            resolvedName = attachment.getFileName();
        }
        if ( resolvedName == null || resolvedName.isBlank() ) {
            resolvedName = attachment.getId().toString();
        }

        return AttachmentItemResponse.builder()
                .id( attachment.getId().toString() )

                // author
                .author( resolveAuthor( owner ) )

                // Minimal
                .name( resolvedName )
                .icon( "" )
                .color( "" )
                .pinned( false )
                .archived( false )
                .shared( isShared )
                .description( "" )
                .sortOrder( 0 )
                .lastOpened( null )

                // size/type для фронта
                .size( attachment.getFileSize() )
                .contentType( attachment.getContentType() )

                // Download-Endpoint braucht diese
                .fileSize( attachment.getFileSize() )
                .fileName( attachment.getFileName() )

                // Hierarchie-Position
                .parentId( attachment.getParentId() != null ? attachment.getParentId().toString() : null )
                .parentType( ParentType.ATTACHMENT.name() )

                // Audit
                .createdAt( attachment.getCreatedAt() )
                .updatedAt( attachment.getUpdatedAt() )

                .systemType( null )

                // Flags
                .methodChain( methodChain )
                .sharedWithUser( sharedUsers )
                .sharedWithGroup( sharedGroups )
                .order( 0 )
                .statusChain( null )
                .isPublic( hasPublicView )
                .publicAccess( null )
                // A record that was never queued for scanning reports DISABLED.
                .scan( new AttachmentItemResponse.ScanInfo(
                        attachment.getScanState() == null ? "DISABLED" : attachment.getScanState().name(),
                        // A configured display name replaces the engine id.
                        (scanDisplayName != null && !scanDisplayName.isBlank())
                                ? scanDisplayName : attachment.getScanEngine(),
                        attachment.getScanThreat(),
                        attachment.getScannedAt()
                ) )
                .build();
    }

    /**
     * A resolved author, which is null for an unknown owner, together with the time in
     * milliseconds after which it must be looked up again.
     */
    private record RememberedAuthor(AttachmentItemResponse.AuthorInfo author, long until) {}

    /**
     * Resolved authors are cached for a short window so a listing does not query
     * the same owner once per file; the cache is cleared when it grows too large.
     */
    private static final long AUTHOR_CACHE_MS = 30_000;
    /**
     * Once this many owners are cached, the whole map is cleared before the next insert.
     */
    private static final int AUTHOR_CACHE_LIMIT = 2_000;
    /**
     * Shared across requests. Entries are not removed on expiry; they are replaced on the next
     * lookup.
     */
    private final ConcurrentHashMap<UUID, RememberedAuthor> authorCache = new ConcurrentHashMap<>();

    private AttachmentItemResponse.AuthorInfo resolveAuthor(UUID ownerId) {
        // No owner means no author.
        if ( ownerId == null ) {
            return null;
        }
        long now = System.currentTimeMillis();
        RememberedAuthor remembered = authorCache.get( ownerId );
        // Served from the cache while the entry has not expired. An unknown owner is cached as
        // null too, so it is not looked up again within the window.
        if ( remembered != null && remembered.until() > now ) {
            return remembered.author();
        }

        AttachmentItemResponse.AuthorInfo author = null;
        try {
            // Looks up the single owner by id. A missing user leaves the author null.
            Map<UUID, User> usersById = entityManager.findUsersByIds( Set.of( ownerId ) );
            User owner = usersById == null ? null : usersById.get( ownerId );
            if ( owner != null ) {
                author = new AttachmentItemResponse.AuthorInfo(
                        owner.getId().toString(),
                        owner.getName(),
                        UserAvatarUrl.of( owner )
                );
            }
        }
        catch (RuntimeException ownerUnavailable) {
            // Owner lookup failed: no author, and nothing is cached.
            return null;
        }

        // Simple size bound: at the limit every entry is dropped, not only expired ones.
        if ( authorCache.size() >= AUTHOR_CACHE_LIMIT ) {
            authorCache.clear();
        }
        // Example: an entry resolved at t milliseconds is reused until t + 30000.
        authorCache.put( ownerId, new RememberedAuthor( author, now + AUTHOR_CACHE_MS ) );
        return author;
    }

    private boolean canViewAttachmentInternal(Attachment attachment, UUID currentUserId) {
        // A missing attachment, id or user always denies.
        if ( attachment == null || attachment.getId() == null || currentUserId == null ) {
            return false;
        }
        // A token scope, when present, is enforced before even the owner check.
        if ( outsideTokenWorkspace( attachment ) ) {
            return false;
        }
        // Owners see their files once the token scope allows it.
        if ( currentUserId.equals( attachment.getOwnerId() ) ) {
            return true;
        }
        // Live story media is checked before any share path.
        if ( canViewActiveStoryAttachment( attachment, currentUserId ) ) {
            return true;
        }
        // A direct share on the file itself does not depend on any ancestor folder.
        if ( hasDirectAttachmentPermission( attachment, currentUserId )
                || hasDirectAttachmentWorkspaceItemPermission( attachment, currentUserId )
                || hasDirectSharedRole( attachment.getId(), currentUserId ) ) {
            return true;
        }
        // Whoever can see the task can see its files.
        if ( hasProjectTaskParentAccess( attachment, currentUserId ) ) {
            return true;
        }
        // Any viewable non-system Folder ancestor, up to the first inheritance block, grants VIEW.
        if ( hasViewableFolderParentAccess( attachment, currentUserId ) ) {
            return true;
        }
        // Meeting covers, recordings and posters follow the VIEW right on their summary page.
        if ( canViewMeetingCover( attachment, currentUserId ) ) {
            return true;
        }
        if ( canViewMeetingRecording( attachment, currentUserId ) ) {
            return true;
        }
        if ( canViewMeetingPoster( attachment, currentUserId ) ) {
            return true;
        }
        // Last resort: a direct share on some ancestor the user can view.
        return hasExplicitParentShareAccess( attachment, currentUserId );
    }

    /**
     * A meeting recording attachment is visible to whoever may view the summary
     * page linked to the recording.
     */
    private boolean canViewMeetingRecording(Attachment attachment, UUID currentUserId) {
        // For a recording file, the summary page of the recording whose source attachment is this
        // file decides. No recording, or no page, denies.
        return liveKitRecordingRepository.findBySourceAttachmentId( attachment.getId() )
                .map( LiveKitRecording::getSummaryPageId )
                .filter( Objects::nonNull )
                .map( pageId -> accessManager.hasPermission( currentUserId.toString(), pageId, AccessRight.VIEW ) )
                .orElse( false );
    }

    /** The cover follows the summary page of the newest recording of its video. */
    private boolean canViewMeetingCover(Attachment attachment, UUID currentUserId) {
        // A cover's file name carries the video id, which meetingCoverVideoId parses.
        UUID videoId = meetingCoverVideoId( attachment );
        if ( videoId == null ) {
            return false;
        }
        // Only the newest recording of that video is consulted.
        return liveKitRecordingRepository.findFirstByVideoIdOrderByCreatedAtDesc( videoId )
                .map( LiveKitRecording::getSummaryPageId )
                .filter( Objects::nonNull )
                .map( pageId -> accessManager.hasPermission( currentUserId.toString(), pageId, AccessRight.VIEW ) )
                .orElse( false );
    }

    /**
     * The poster follows the summary page of the recording whose source
     * attachment id is encoded in its file name.
     */
    private boolean canViewMeetingPoster(Attachment attachment, UUID currentUserId) {
        UUID sourceAttachmentId = meetingPosterSourceAttachmentId( attachment );
        if ( sourceAttachmentId == null ) {
            return false;
        }
        // Looked up by the source attachment id parsed from the poster's name.
        return liveKitRecordingRepository.findBySourceAttachmentId( sourceAttachmentId )
                .map( LiveKitRecording::getSummaryPageId )
                .filter( Objects::nonNull )
                .map( pageId -> accessManager.hasPermission( currentUserId.toString(), pageId, AccessRight.VIEW ) )
                .orElse( false );
    }

    private static UUID meetingPosterSourceAttachmentId(Attachment attachment) {
        String name = attachment.getOriginalFileName();
        // Accepts only names of the form "meeting-poster-<id>.jpg"; a middle part that is not a
        // UUID gives null.
        if ( name == null || !name.startsWith( "meeting-poster-" ) || !name.endsWith( ".jpg" ) ) {
            return null;
        }
        try {
            return UUID.fromString(
                    name.substring( "meeting-poster-".length(), name.length() - ".jpg".length() )
            );
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Recovers the video id from the system-generated cover filename. */
    private static UUID meetingCoverVideoId(Attachment attachment) {
        String name = attachment.getOriginalFileName();
        // Accepts only names of the form "meeting-cover-<id>.png"; a middle part that is not a
        // UUID gives null.
        if ( name == null || !name.startsWith( "meeting-cover-" ) || !name.endsWith( ".png" ) ) {
            return null;
        }
        try {
            return UUID.fromString(
                    name.substring( "meeting-cover-".length(), name.length() - ".png".length() )
            );
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Story media is attached directly to a {@link StoryItem}, not to a workspace parent.
     * Its validity window and story-audience rules are therefore evaluated on the item
     * and its story.
     */
    private boolean canViewActiveStoryAttachment(Attachment attachment, UUID currentUserId) {
        if ( attachment == null || attachment.getId() == null || currentUserId == null ) {
            return false;
        }
        // One timestamp is used for both expiry checks, so the item and its story are judged at
        // the same instant.
        Date now = new Date();
        // Any story item that holds this file and expires after now grants view, provided its
        // story is undeleted, unexpired and visible to the user.
        return storyItemRepository.findByAttachmentIdAndExpiresAtAfter( attachment.getId(), now ).stream()
                .anyMatch( item -> storyBundleRepository
                        .findByIdAndDeletedFalseAndExpiresAtAfter( item.getStoryId(), now )
                        .filter( story -> canViewStoryBundle( story, currentUserId ) )
                        .isPresent() );
    }

    private boolean canViewStoryBundle(StoryBundle story, UUID currentUserId) {
        if ( story == null || story.getAuthorId() == null || currentUserId == null ) {
            return false;
        }
        // Authors always see their stories, and privacy "public", compared ignoring case, opens
        // them to everyone.
        if ( currentUserId.equals( story.getAuthorId() ) || "public".equalsIgnoreCase( story.getPrivacy() ) ) {
            return true;
        }
        // "contacts" requires an accepted contact between viewer and author. Any other privacy
        // value denies.
        return "contacts".equalsIgnoreCase( story.getPrivacy() )
                && contactRepository.existsAcceptedContactBetween( currentUserId, story.getAuthorId() );
    }

    @SafeVarargs
    private void prefetchGroups(Collection<? extends Collection<?>>... groupedAccessDataCollections) {
        // Collects group ids from nested collections of file grants, item permissions and roles.
        // Elements of other types, and null group ids, are ignored.
        Set<UUID> groupIds = new HashSet<>();
        for ( Collection<? extends Collection<?>> groupedAccessData : groupedAccessDataCollections ) {
            for ( Collection<?> accessDataList : groupedAccessData ) {
                for ( Object accessData : accessDataList ) {
                    if ( accessData instanceof AttachmentPermission permission && permission.getGroupId() != null ) {
                        groupIds.add( permission.getGroupId() );
                    }
                    else if ( accessData instanceof Permission sharedPermission && sharedPermission.getGroupId() != null ) {
                        groupIds.add( sharedPermission.getGroupId() );
                    }
                    else if ( accessData instanceof Role role && role.getGroupId() != null ) {
                        groupIds.add( role.getGroupId() );
                    }
                }
            }
        }
        // A single prefetch call covers all group ids, even when the set is empty.
        accessManager.prefetchGroups( groupIds );
    }

    private List<WorkspaceItem> resolveParentChain(WorkspaceItem parent) {
        List<WorkspaceItem> chain = new ArrayList<>();
        WorkspaceItem cursor = parent;
        // Walks upward from the item, which is included. It stops before a Workspace, at a parent
        // of type WORKSPACE or NONE, or at a parent that cannot be loaded.
        while ( cursor != null && cursor.getId() != null && !(cursor instanceof Workspace) ) {
            chain.add( cursor );
            cursor = resolveParentWorkspaceItem( cursor ).orElse( null );
        }
        return chain;
    }

    private List<WorkspaceItem> resolveInheritanceChain(WorkspaceItem parent) {
        List<WorkspaceItem> chain = new ArrayList<>();
        WorkspaceItem cursor = parent;
        while ( cursor != null && cursor.getId() != null && !(cursor instanceof Workspace) ) {
            chain.add( cursor );
            // The blocking item is still part of the chain; only its ancestors are left out.
            if ( accessManager.blocksInheritedAccess( cursor ) ) {
                break;
            }
            cursor = resolveParentWorkspaceItem( cursor ).orElse( null );
        }
        return chain;
    }

    private RoleType getBestExplicitParentShareRole(
            List<WorkspaceItem> parentChain,
            Map<UUID, List<Permission>> permissionsByItem,
            Map<UUID, List<Role>> rolesByItem,
            UUID currentUserId
    ) {
        RoleType best = null;
        for ( WorkspaceItem parent : parentChain ) {
            // System Disk folders never contribute shares.
            if ( parent == null || parent.getId() == null || isDiskSystemFolder( parent ) ) {
                continue;
            }
            // An ancestor's grants count only if the user can view that ancestor without public or
            // PIN access. Here, grants naming neither user nor group do apply, as the true
            // argument shows.
            if ( accessManager.hasPermissionNoPublicNoPin( currentUserId, parent.getId() ) ) {
                best = pickHigherRole(
                        best,
                        getBestPermissionRole(
                                permissionsByItem.getOrDefault( parent.getId(), List.of() ),
                                currentUserId,
                                true
                        )
                );
                best = pickHigherRole(
                        best,
                        getBestRoleType( rolesByItem.getOrDefault( parent.getId(), List.of() ), currentUserId )
                );
            }
        }
        return best;
    }

    private RoleType getBestAttachmentPermissionRole(
            List<AttachmentPermission> permissions,
            UUID currentUserId,
            boolean allowWorkspaceScoped
    ) {
        RoleType best = null;
        for ( AttachmentPermission permission : permissions ) {
            // Only undeleted grants with VIEW, EDIT, DELETE or PUBLISH count.
            if ( permission == null || permission.isDeleted() || !isViewAccessRight( permission.getAccessRight() ) ) {
                continue;
            }
            // A grant applies to the user directly, through one of the user's groups, or, when
            // allowed, as a workspace-wide grant that names neither.
            boolean applies = (allowWorkspaceScoped && permission.getUserId() == null && permission.getGroupId() == null)
                    || currentUserId.equals( permission.getUserId() )
                    || isUserInGroup( currentUserId, permission.getGroupId() );
            if ( applies ) {
                // The access right maps to a role: VIEW gives mG, EDIT gives mP, and DELETE or
                // PUBLISH gives mA.
                best = pickHigherRole( best, roleTypeFromAccessRight( permission.getAccessRight() ) );
            }
        }
        return best;
    }

    private RoleType getBestPermissionRole(
            List<Permission> permissions,
            UUID currentUserId,
            boolean allowWorkspaceScoped
    ) {
        RoleType best = null;
        for ( Permission permission : permissions ) {
            // Public permissions never produce a role here; public viewing is decided by
            // resolvePublicAccess.
            if ( permission == null || permission.isDeleted() || permission.getAccessType() == AccessType.PUBLIC
                    || !isViewAccessRight( permission.getAccessRight() ) ) {
                continue;
            }
            // A grant naming neither user nor group is workspace-scoped, and its role is passed
            // through the user's workspace role cap.
            boolean workspaceScoped = permission.getUserId() == null && permission.getGroupId() == null;
            boolean applies = (allowWorkspaceScoped && workspaceScoped)
                    || currentUserId.equals( permission.getUserId() )
                    || isUserInGroup( currentUserId, permission.getGroupId() );
            if ( applies ) {
                best = pickHigherRole(
                        best,
                        roleFromPermission( permission, workspaceScoped, currentUserId, permission.getWorkspaceItemId() )
                );
            }
        }
        return best;
    }

    private RoleType getBestRoleType(List<Role> roles, UUID currentUserId) {
        RoleType best = null;
        for ( Role role : roles ) {
            if ( role == null || role.isDeleted() ) {
                continue;
            }
            // Roles apply to the user directly or through a group; deleted roles are skipped.
            boolean applies = currentUserId.equals( role.getUserId() )
                    || isUserInGroup( currentUserId, role.getGroupId() );
            if ( applies && roleTypeHasView( role.getRoleType() ) ) {
                best = pickHigherRole( best, role.getRoleType() );
            }
        }
        return best;
    }

    /** Whether a user can view a file, and with which effective role. */
    public record AttachmentAccessSummary(boolean canView, RoleType roleType) {}

    /** Direct shares stored on the workspace item backing the file row. */
    private boolean hasDirectAttachmentWorkspaceItemPermission(Attachment attachment, UUID currentUserId) {
        // Workspace-scoped permissions on the file row are not counted, as the false argument
        // shows.
        return hasDirectSharedPermission( attachment.getId(), currentUserId, false );
    }

    /** File-level grants stored in the attachment permission table. */
    private boolean hasDirectAttachmentPermission(Attachment attachment, UUID currentUserId) {
        // A null list counts as empty. Undeleted grants with VIEW, EDIT, DELETE or PUBLISH apply
        // to the user, to one of the user's groups, or, for grants naming neither, to members of
        // the parent's workspace.
        return Optional.ofNullable( accessManager.getAttachmentPermissions( attachment.getId() ) )
                .orElse( List.of() ).stream()
                .filter( permission -> permission != null && !permission.isDeleted() )
                .filter( permission -> permission.getAccessRight() == AccessRight.VIEW
                        || permission.getAccessRight() == AccessRight.EDIT
                        || permission.getAccessRight() == AccessRight.DELETE
                        || permission.getAccessRight() == AccessRight.PUBLISH )
                .anyMatch( permission -> currentUserId.equals( permission.getUserId() )
                        || isUserInGroup( currentUserId, permission.getGroupId() )
                        || isWorkspaceAttachmentPermissionVisible( attachment, currentUserId, permission ) );
    }

    /**
     * Single-file version of the batched overload. Workspace-wide grants apply only through
     * membership in the parent's workspace.
     */
    private RoleType getBestAttachmentPermissionRole(Attachment attachment, UUID currentUserId) {
        RoleType best = null;
        for ( AttachmentPermission permission : Optional.ofNullable(
                accessManager.getAttachmentPermissions( attachment.getId() )
        ).orElse( List.of() ) ) {
            if ( permission == null || permission.isDeleted() || !isViewAccessRight( permission.getAccessRight() ) ) {
                continue;
            }
            boolean applies = currentUserId.equals( permission.getUserId() )
                    || isUserInGroup( currentUserId, permission.getGroupId() )
                    || isWorkspaceAttachmentPermissionVisible( attachment, currentUserId, permission );
            if ( applies ) {
                best = pickHigherRole( best, roleTypeFromAccessRight( permission.getAccessRight() ) );
            }
        }
        return best;
    }

    private boolean isWorkspaceAttachmentPermissionVisible(
            Attachment attachment,
            UUID currentUserId,
            AttachmentPermission permission
    ) {
        // Only grants naming neither user nor group are workspace grants.
        if ( permission.getUserId() != null || permission.getGroupId() != null ) {
            return false;
        }
        // A file without a resolvable parent never matches a workspace grant.
        return resolveRealParentForAttachment( attachment )
                .map( parent -> hasWorkspaceMembershipForItem( parent, currentUserId ) )
                .orElse( false );
    }

    private boolean hasWorkspaceMembershipForItem(WorkspaceItem item, UUID currentUserId) {
        if ( item == null || item.getId() == null || currentUserId == null ) {
            return false;
        }
        // Membership is checked on the same workspace that quota accounting uses for the item.
        UUID workspaceId = resolveWorkspaceIdForQuota( item );
        if ( workspaceId == null ) {
            return false;
        }
        // Membership means a non-public, non-PIN permission on the workspace itself.
        return accessManager.hasPermissionNoPublicNoPin( currentUserId, workspaceId );
    }

    private boolean hasExplicitParentShareAccess(Attachment attachment, UUID currentUserId) {
        // Walks ancestors from the direct parent. It stops at a Workspace, or after the first item
        // that blocks inheritance; system Disk folders are passed over without ending the walk.
        Optional<WorkspaceItem> parent = resolveRealParentForAttachment( attachment );
        while ( parent.isPresent() ) {
            WorkspaceItem item = parent.get();
            if ( item == null || item.getId() == null || item instanceof Workspace ) {
                break;
            }

            if ( !isDiskSystemFolder( item ) && hasDirectSharedAccess( item, currentUserId ) ) {
                return true;
            }

            if ( accessManager.blocksInheritedAccess( item ) ) {
                break;
            }

            parent = resolveParentWorkspaceItem( item );
        }
        return false;
    }

    private boolean hasProjectTaskParentAccess(Attachment attachment, UUID currentUserId) {
        // Only the direct parent counts: a ProjectTask the user can see without public or PIN
        // access opens its files.
        return resolveRealParentForAttachment( attachment )
                .filter( ProjectTask.class::isInstance )
                .map( parent -> accessManager.hasPermissionNoPublicNoPin( currentUserId, parent.getId() ) )
                .orElse( false );
    }

    private boolean hasViewableFolderParentAccess(Attachment attachment, UUID currentUserId) {
        // Walks like hasExplicitParentShareAccess, but any viewable Folder is enough, without a
        // direct grant on it.
        Optional<WorkspaceItem> parent = resolveRealParentForAttachment( attachment );
        while ( parent.isPresent() ) {
            WorkspaceItem item = parent.get();
            if ( item == null || item.getId() == null || item instanceof Workspace ) {
                break;
            }
            if ( item instanceof Folder && !isDiskSystemFolder( item )
                    && accessManager.hasPermissionNoPublicNoPin( currentUserId, item.getId() ) ) {
                return true;
            }
            if ( accessManager.blocksInheritedAccess( item ) ) {
                break;
            }
            parent = resolveParentWorkspaceItem( item );
        }
        return false;
    }

    private Optional<WorkspaceItem> resolveParentWorkspaceItem(WorkspaceItem item) {
        // Returns nothing once the parent type is WORKSPACE or NONE, so this never yields a
        // Workspace.
        if ( item == null
                || item.getParentId() == null
                || item.getParentType() == null
                || item.getParentType() == ParentType.NONE
                || item.getParentType() == ParentType.WORKSPACE ) {
            return Optional.empty();
        }
        return entityManager.findWorkspaceItemById( item.getParentId(), item.getParentType() );
    }

    private boolean hasDirectSharedAccess(WorkspaceItem item, UUID currentUserId) {
        // Viewing the ancestor is required first, so a grant on an item the user cannot view
        // grants nothing.
        boolean canViewParent = accessManager.hasPermissionNoPublicNoPin( currentUserId, item.getId() );
        if ( !canViewParent ) {
            return false;
        }

        return hasDirectSharedPermission( item.getId(), currentUserId )
                || hasDirectSharedRole( item.getId(), currentUserId );
    }

    private boolean hasDirectSharedPermission(UUID itemId, UUID currentUserId) {
        // Workspace-wide grants on ancestors count.
        return hasDirectSharedPermission( itemId, currentUserId, true );
    }

    private boolean hasDirectSharedPermission(
            UUID itemId,
            UUID currentUserId,
            boolean allowWorkspaceScopedPermission
    ) {
        // True when an undeleted non-public grant with VIEW, EDIT, DELETE or PUBLISH names the
        // user or one of the user's groups, or, when allowed, names neither.
        return Optional.ofNullable( accessManager.getPermissionsForItem( itemId ) )
                .orElse( List.of() ).stream()
                .filter( permission -> permission != null && !permission.isDeleted() )
                .filter( permission -> permission.getAccessType() != AccessType.PUBLIC )
                .filter( permission -> permission.getAccessRight() == AccessRight.VIEW
                        || permission.getAccessRight() == AccessRight.EDIT
                        || permission.getAccessRight() == AccessRight.DELETE
                        || permission.getAccessRight() == AccessRight.PUBLISH )
                .anyMatch( permission -> (allowWorkspaceScopedPermission
                        && permission.getUserId() == null && permission.getGroupId() == null)
                        || currentUserId.equals( permission.getUserId() )
                        || isUserInGroup( currentUserId, permission.getGroupId() ) );
    }

    private RoleType getBestDirectSharedPermissionRole(
            UUID itemId,
            UUID currentUserId,
            boolean allowWorkspaceScopedPermission
    ) {
        RoleType best = null;
        // Same filters as hasDirectSharedPermission, but returns the highest role instead of yes
        // or no.
        for ( Permission permission : Optional.ofNullable( accessManager.getPermissionsForItem( itemId ) )
                .orElse( List.of() ) ) {
            if ( permission == null || permission.isDeleted() || permission.getAccessType() == AccessType.PUBLIC
                    || !isViewAccessRight( permission.getAccessRight() ) ) {
                continue;
            }
            boolean workspaceScoped = permission.getUserId() == null && permission.getGroupId() == null;
            boolean applies = (allowWorkspaceScopedPermission && workspaceScoped)
                    || currentUserId.equals( permission.getUserId() )
                    || isUserInGroup( currentUserId, permission.getGroupId() );
            if ( applies ) {
                best = pickHigherRole( best, roleFromPermission( permission, workspaceScoped, currentUserId, itemId ) );
            }
        }
        return best;
    }

    /** A user/group grant keeps its role; a workspace-scoped grant is clamped to the user's workspace role. */
    private RoleType roleFromPermission(
            Permission permission,
            boolean workspaceScoped,
            UUID currentUserId,
            UUID itemId
    ) {
        // Null for rights other than VIEW, EDIT, DELETE and PUBLISH.
        RoleType candidate = roleTypeFromAccessRight( permission.getAccessRight() );
        if ( !workspaceScoped ) {
            return candidate;
        }
        // The workspace-wide candidate is passed, together with the user's workspace role cap for
        // the item, to accessManager.clampToWorkspaceRole, and its result is used as is.
        return accessManager.clampToWorkspaceRole(
                candidate,
                accessManager.workspaceRoleCapFor( currentUserId, itemId )
        );
    }

    private boolean hasDirectSharedRole(UUID itemId, UUID currentUserId) {
        // Roles are loaded through entityManager. Undeleted roles that grant view and name the
        // user, or one of the user's groups, count.
        return Optional.ofNullable( entityManager.getRolesForItem( itemId ) )
                .orElse( List.of() ).stream()
                .filter( role -> role != null && !role.isDeleted() )
                .filter( role -> roleTypeHasView( role.getRoleType() ) )
                .anyMatch( role -> currentUserId.equals( role.getUserId() )
                        || isUserInGroup( currentUserId, role.getGroupId() ) );
    }

    private RoleType getBestDirectSharedRoleType(UUID itemId, UUID currentUserId) {
        RoleType best = null;
        // Returns the highest applying role on the item, or null when none applies.
        for ( Role role : Optional.ofNullable( entityManager.getRolesForItem( itemId ) )
                .orElse( List.of() ) ) {
            if ( role == null || role.isDeleted() ) {
                continue;
            }
            boolean applies = currentUserId.equals( role.getUserId() )
                    || isUserInGroup( currentUserId, role.getGroupId() );
            if ( applies && roleTypeHasView( role.getRoleType() ) ) {
                best = pickHigherRole( best, role.getRoleType() );
            }
        }
        return best;
    }

    private RoleType getBestExplicitParentShareRole(Attachment attachment, UUID currentUserId) {
        // Collects the highest role from ancestors the user can view. It stops at a Workspace or
        // after an inheritance block, and system Disk folders add nothing.
        Optional<WorkspaceItem> parent = resolveRealParentForAttachment( attachment );
        RoleType best = null;

        while ( parent.isPresent() ) {
            WorkspaceItem item = parent.get();
            if ( item == null || item.getId() == null || item instanceof Workspace ) {
                break;
            }

            if ( !isDiskSystemFolder( item )
                    && accessManager.hasPermissionNoPublicNoPin( currentUserId, item.getId() ) ) {
                best = pickHigherRole( best, getBestDirectSharedPermissionRole( item.getId(), currentUserId, true ) );
                best = pickHigherRole( best, getBestDirectSharedRoleType( item.getId(), currentUserId ) );
            }

            if ( accessManager.blocksInheritedAccess( item ) ) {
                break;
            }

            parent = resolveParentWorkspaceItem( item );
        }

        return best;
    }

    private boolean isDiskSystemFolder(WorkspaceItem item) {
        // A Folder counts as a system folder when its name is one of the system Disk names.
        return item instanceof Folder folder && SystemDiskFolders.isSystemName( folder.getName() );
    }

    private boolean isViewAccessRight(AccessRight accessRight) {
        // The four rights that all imply viewing.
        return accessRight == AccessRight.VIEW
                || accessRight == AccessRight.EDIT
                || accessRight == AccessRight.DELETE
                || accessRight == AccessRight.PUBLISH;
    }

    private RoleType roleTypeFromAccessRight(AccessRight accessRight) {
        if ( accessRight == AccessRight.VIEW ) {
            return RoleType.mG;
        }
        if ( accessRight == AccessRight.EDIT ) {
            return RoleType.mP;
        }
        if ( accessRight == AccessRight.DELETE || accessRight == AccessRight.PUBLISH ) {
            return RoleType.mA;
        }
        // Any other right yields no role.
        return null;
    }

    private RoleType pickHigherRole(RoleType current, RoleType candidate) {
        // A null candidate keeps the current role, and a null current role takes the candidate.
        if ( candidate == null ) {
            return current;
        }
        if ( current == null ) {
            return candidate;
        }
        // On a tie, the current role is kept.
        return rolePriority( candidate ) > rolePriority( current ) ? candidate : current;
    }

    private int rolePriority(RoleType roleType) {
        if ( roleType == null ) {
            return 0;
        }
        // Ranking: mO 5, mA 4, mSO 3, mP 2, mG 1, and null ranks 0.
        return switch ( roleType ) {
            case mO -> 5;
            case mA -> 4;
            case mSO -> 3;
            case mP -> 2;
            case mG -> 1;
        };
    }

    private boolean roleTypeHasView(RoleType roleType) {
        if ( roleType == null ) {
            return false;
        }
        // Every role type grants view; only null does not.
        return switch ( roleType ) {
            case mO, mA, mSO, mP, mG -> true;
        };
    }

    private boolean isUserInGroup(UUID userId, UUID groupId) {
        // A null user or group never matches.
        if ( userId == null || groupId == null ) {
            return false;
        }
        // Group members are stored as strings, so the user id is compared in its string form. An
        // unknown group does not match.
        return accessManager.findGroupById( groupId )
                .map( group -> group.getUserIds() != null
                        && group.getUserIds().contains( userId.toString() ) )
                .orElse( false );
    }

    /**
     * Checks the given PIN against the PIN stored for the attachment.
     */
    public boolean checkPinIfPresent(UUID attachmentId, String pinParam) {
        // Delegates directly to the PIN service, with the attachment id as the target. PINs on
        // ancestors are not consulted.
        return pinService.checkPin( attachmentId, pinParam );
    }

    public boolean checkOtpIfPresent(UUID attachmentId, String otpParam) {
        // Same as checkPinIfPresent, but for a time-based one-time code.
        return totpService.checkTotp( attachmentId, otpParam );
    }

    /**
     * Loads the real parent item (Folder/Page/Workspace/Comment).
     */
    private WorkspaceItem findRealParentItem(UUID parentId, ParentType parentType) {
        // Comment parents resolve through their comment chain and may yield null. Every other type
        // must exist.
        if ( parentType == ParentType.COMMENT ) {
            return findRealParentForComment( parentId );
        }
        return entityManager.findWorkspaceItemById( parentId, parentType )
                .orElseThrow( () -> new NoSuchElementException( "Parent not found: " + parentId ) );
    }

    /**
     * Resolves the workspace that owns a parent item, used for storage quota checks
     * and reservations during upload.
     */
    private UUID resolveWorkspaceIdForQuota(WorkspaceItem parentItem) {
        // The parent's root id is used only if a workspace with that id exists. Otherwise the top
        // workspace is looked up from the item.
        UUID rootId = parentItem.getRootId();
        if ( rootId != null && entityManager.findWorkspaceById( rootId ).isPresent() ) {
            return rootId;
        }
        return entityManager.findTopWorkspaceIdForItem( parentItem );
    }

    /**
     * For Comment parents, we have to “walk up” the chain to find the real parent (Page/Folder/Workspace).
     */
    private WorkspaceItem findRealParentForComment(UUID commentId) {
        // A missing comment throws NoSuchElementException, which resolveRealParentForAttachment
        // turns into empty.
        Comment comment = commentRepository.findById( commentId )
                .orElseThrow( () -> new NoSuchElementException( "Comment not found: " + commentId ) );

        if ( "COMMENT".equalsIgnoreCase( comment.getParentType() ) ) {
            // Comments on comments recurse upward until a parent that is not a comment is reached.
            return findRealParentForComment( comment.getParentId() );
        }

        ParentType pt;
        try {
            // An unknown parent type gives null rather than throwing.
            pt = ParentType.valueOf( comment.getParentType().toUpperCase( Locale.ROOT ) );
        }
        catch (IllegalArgumentException ex) {
            return null;
        }

        // USER parent has no workspace item: null
        if ( pt == ParentType.USER ) {
            return null;
        }

        // A missing target item also gives null.
        return entityManager.findWorkspaceItemById( comment.getParentId(), pt ).orElse( null );
    }

    /**
     * Stores an uploaded file on disk (local) or in S3, and persists its metadata as a NEW attachment row.
     *
     * @param file          uploaded multipart file (content + declared metadata)
     * @param parentId      owning parent identifier (e.g. page/folder section id)
     * @param parentType    owning parent type (e.g. Page, Folder)
     * @param userId        initiating user id, stored as owner
     * @param deviceId      device identifier for change-log / versioning
     * @return the persisted attachment metadata (id, version, storage pointers, size)
     * @throws IOException              if writing content to storage fails
     * @throws IllegalAccessException   if the initiating user lacks permission to upload into the target parent
     */
    public Attachment saveAttachmentIncremental(MultipartFile file,
                                                UUID parentId,
                                                String parentType,
                                                UUID userId,
                                                UUID deviceId) throws IOException, IllegalAccessException {

        // 0) resolve parent
        ParentType pt = ParentType.valueOf( parentType.toUpperCase( Locale.ROOT ) );
        // Only FOLDER parents inside Disk need EDIT here; other parents pass.
        assertCanCreateDiskAttachment( pt, parentId, userId );
        // Reject a parent in the trash before any byte is written.
        assertParentNotInTrash( pt, parentId );
        // All three checks run before any quota reservation or byte write.
        assertDiskGuardWritable( userId, deviceId );

        // 1) Workspace quota resolve (quota always applies to a workspace that owns the parent item)
        Workspace quotaWorkspace = null;

        // Parents that are not chat-scoped are resolved and charged to their workspace. A comment
        // parent that resolves to null is not charged.
        if ( !isChatScopedParent( pt ) ) {
            WorkspaceItem parentItem = findRealParentItem( parentId, pt );
            if ( parentItem != null ) {
                UUID topWsId = resolveWorkspaceIdForQuota( parentItem );
                // A resolved parent whose workspace cannot be loaded fails the upload.
                quotaWorkspace = entityManager.findWorkspaceById( topWsId )
                        .orElseThrow( () -> new NoSuchElementException( "Workspace not found: " + topWsId ) );
            }
        } else {
            // Chat-scoped parents (USER/NONE/CHATMESSAGE/ROOM) are not charged to a workspace.
            quotaWorkspace = null;
        }

        if ( quotaWorkspace != null ) {
            Workspace ws = quotaWorkspace;
            // The declared multipart size is reserved up front; the persisted size may differ
            // later.
            long newSize = file.getSize();
            workspaceQuotaService.assertFileWithinPlanLimit( ws, newSize );
            // Throws StorageLimitExceededException when the reservation cannot be made.
            reserveStorageOrFail( ws, newSize );
        }

        // 2) write to storage
        String origName = AttachmentFileName.normalizeDisplayName( file.getOriginalFilename() );
        // The display name is normalized first, and an empty result is an error.
        if ( origName == null || origName.isBlank() ) {
            throw new IllegalArgumentException( "File name is required" );
        }
        // Names longer than MAX_FILE_NAME_LENGTH characters are rejected with
        // FileNameTooLongException.
        assertNameFits( origName );
        String extension = getExtension( origName );
        long declaredSize = file.getSize();

        // The preferred store comes from configuration as a name, upper-cased to match
        // FileStorageType.
        FileStorageType preferredStorageType = FileStorageType.valueOf(
                contentStorageService.saveFileStorageType().toUpperCase( Locale.ROOT )
        );

        // A full local disk falls back to S3 when that is configured.
        FileStorageType storageType = preferredStorageType;
        String storedPath;
        // Bytes are streamed from the upload instead of being loaded whole for the write.
        try ( var content = file.getInputStream() ) {
            storedPath = contentStorageService.saveFileStream( content, declaredSize, extension, storageType );
        }
        catch (StorageLimitExceededException e) {
            // Only a LOCAL store that ran out of space may fall back, and only when AWS use and
            // the Disk Guard S3 fallback are both enabled. Otherwise the error propagates.
            if ( storageType != FileStorageType.LOCAL
                    || !externalConfig.isUseAws()
                    || !externalConfig.isFileStorageDiskGuardFallbackToS3() ) {
                throw e;
            }
            storageType = FileStorageType.S3;
            // The upload is reopened, because the first stream was consumed and closed.
            try ( var content = file.getInputStream() ) {
                storedPath = contentStorageService.saveFileStream( content, declaredSize, extension, storageType );
            }
        }
        Path full = Paths.get( storedPath ).normalize();
        // LOCAL keeps the basename and its directory; S3 keeps the key and the bucket.
        String fileName = (storageType == FileStorageType.S3) ? storedPath : full.getFileName().toString();
        String storagePath = (storageType == FileStorageType.S3)
                ? contentStorageService.getS3Bucket()
                : ((full.getParent() == null) ? "" : full.getParent().toString());

        // Persist the size reported by the store, falling back to the declared size.
        String sizeIdentifier = storageType == FileStorageType.LOCAL
                ? java.nio.file.Paths.get( storedPath ).getFileName().toString()
                : storedPath;
        // When the store cannot report a size, the declared size is kept.
        long persistedSize = contentStorageService.getFileSize( sizeIdentifier, storageType )
                .orElse( declaredSize );

        // 3) create attachment metadata (NEW attachment, version=0)
        Attachment att = new Attachment();
        att.setId( UUID.randomUUID() );
        // New rows start at version 0, matching the CREATE change-log entry below.
        att.setVersion( 0L );

        att.setOriginalFileName( origName );
        att.setContentType( file.getContentType() );
        att.setFileSize( persistedSize );

        att.setStorageType( storageType );
        att.setStoragePath( storagePath );
        att.setFileName( fileName );

        att.setParentId( parentId );
        // The caller's parent type string is stored as given, not normalized.
        att.setParentType( parentType );
        att.setOwnerId( userId );

        att.setCreatedAt( new Date() );
        att.setUpdatedAt( new Date() );
        att.setDeleted( false );
        // The epoch Date(0) marks a live row.
        att.setDeletedAt( new Date( 0 ) );
        if ( attachmentScanService != null ) {
            // Every upload starts pending until the scan has run.
            attachmentScanService.markPending( att );
        }

        Attachment saved = attachmentRepository.save( att );
        indexAttachmentQuietly( saved );

        // 5) change log
        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "CREATE",
                    0L
            );
        }
        // Project-task uploads also emit a task activity event.
        if ( isProjectTaskParent( saved.getParentType() ) ) {
            taskActivityEventService.logAttachmentAdded(
                    saved.getParentId(),
                    saved.getId(),
                    userId,
                    deviceIdForChangeLog( deviceId )
            );
        }

        // 6) enqueue processing tasks (based on content)
        for ( TaskTypeAtt type : resolveTasks( file.getContentType() ) ) {
            // Each task type writes two PENDING rows, one in each task repository, each with its
            // own random id.
            ProcessingTask task = new ProcessingTask();
            task.setId( UUID.randomUUID() );
            task.setAttachmentId( saved.getId() );
            task.setType( type );
            task.setStatus( TaskStatusAtt.PENDING );
            task.setCreatedAt( new Date() );
            task.setUpdatedAt( new Date() );
            processingTaskRepository.save( task );

            ProcessingAttachmentTask taskAttachment = new ProcessingAttachmentTask();
            taskAttachment.setId( UUID.randomUUID() );
            taskAttachment.setAttachmentId( saved.getId() );
            taskAttachment.setType( type );
            taskAttachment.setStatus( TaskStatusAtt.PENDING );
            taskAttachment.setCreatedAt( new Date() );
            taskAttachment.setUpdatedAt( new Date() );
            attachmentProcessingTaskRepository.save( taskAttachment );
        }

        // 6b) for uploaded videos register a linked media asset
        uploadedVideoAssetRegistrar.registerIfVideo( saved );

        // Scan once the attachment row has committed.
        if ( attachmentScanService != null && attachmentScanService.enabled() ) {
            // The full upload is read into memory again for the scanner. Scheduling happens only
            // when scanning is enabled.
            attachmentScanService.scheduleAfterCommit(
                    saved.getId(), null, userId,
                    saved.getVersion() == null ? 0L : saved.getVersion(),
                    file.getBytes(), origName
            );
        }

        return saved;
    }

    /**
     * Updates the content of an existing attachment (replaces bytes) and bumps its version.
     *
     * @param attachmentId target attachment id
     * @param newBytes     new file content (replaces existing bytes)
     * @param contentType  content type of the new bytes (MIME)
     * @param userId       initiating user id
     * @param deviceId     device identifier for change-log / versioning
     * @return the updated attachment metadata (version incremented)
     * @throws IOException if reading/writing content fails
     */
    @Transactional
    public Attachment replaceAttachmentContent(UUID attachmentId,
                                               byte[] newBytes,
                                               String contentType,
                                               UUID userId,
                                               UUID deviceId) throws IOException {
        // Null content is refused. Empty content is allowed, and charges nothing.
        if ( newBytes == null ) {
            throw new IllegalArgumentException( "newBytes must not be null" );
        }

        Attachment att = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        // Deleted rows cannot be replaced.
        if ( att.isDeleted() ) {
            throw new IllegalStateException( "Attachment is deleted: " + attachmentId );
        }
        assertDiskGuardWritable( userId, deviceId );

        // --- quota accounting ---
        long newSize = newBytes.length;

        // The stored parent type must be a valid ParentType name. Only USER parents skip quota
        // here.
        ParentType pt = ParentType.valueOf( att.getParentType().toUpperCase( Locale.ROOT ) );
        if ( !pt.equals( ParentType.USER ) ) {
            // A comment parent that resolves to null skips quota.
            WorkspaceItem parentItem = findRealParentItem( att.getParentId(), pt );
            if ( parentItem != null ) {
                UUID topWsId = resolveWorkspaceIdForQuota( parentItem );
                Workspace ws = entityManager.findWorkspaceById( topWsId )
                        .orElseThrow( () -> new NoSuchElementException( "Workspace not found: " + topWsId ) );

                long used = ws.getStorageUsedBytes();
                // The plan's per-file limit is checked before the storage limit.
                workspaceQuotaService.assertFileWithinPlanLimit( ws, newSize );
                long limitBytes = workspaceQuotaService.resolveStorageLimitBytes( ws );

                // Replacing content charges the full new file size.
                long delta = newSize;
                // Example: used 900 and limit 1000 with 200 new bytes throws; 100 new bytes brings
                // used to exactly 1000.
                if ( delta > 0 && (used + delta) > limitBytes ) {
                    throw new StorageLimitExceededException(
                            "Storage limit exceeded (used=" + used + ", delta=" + delta + ", limit=" + limitBytes + ")"
                    );
                }
                // Empty content charges nothing and schedules no recalculation.
                if ( delta != 0 ) {
                    ws.setStorageUsedBytes( Math.max( 0L, used + delta ) );
                    entityManager.saveWorkspace( ws );
                    workspaceRecalcManager.scheduleRecalc( ws.getId() );
                }
            }
        }

        // Archiving happens after the quota charge and before the write, so the archived version
        // holds the old content.
        AttachmentVersion archived = attachmentVersionService == null
                ? null
                : attachmentVersionService.archiveCurrent( att, userId );

        // The extension comes from the current display name, which does not change here.
        String extension = getExtension( att.getOriginalFileName() );

        FileStorageType storageType = att.getStorageType() != null
                ? att.getStorageType()
                : FileStorageType.valueOf( contentStorageService.saveFileStorageType().toUpperCase( Locale.ROOT ) );

        // Save new content first
        String storedPath;
        try {
            storedPath = contentStorageService.saveFileBytes( newBytes, extension, storageType );
        }
        catch (StorageLimitExceededException e) {
            // Same LOCAL-to-S3 fallback rule as the incremental upload.
            if ( storageType != FileStorageType.LOCAL
                    || !externalConfig.isUseAws()
                    || !externalConfig.isFileStorageDiskGuardFallbackToS3() ) {
                throw e;
            }
            storageType = FileStorageType.S3;
            storedPath = contentStorageService.saveFileBytes( newBytes, extension, storageType );
        }
        Path full = Paths.get( storedPath ).normalize();
        // LOCAL keeps the basename and its directory; S3 keeps the key and the bucket.
        String newFileName = (storageType == FileStorageType.S3) ? storedPath : full.getFileName().toString();
        String newStoragePath = (storageType == FileStorageType.S3)
                ? contentStorageService.getS3Bucket()
                : ((full.getParent() == null) ? "" : full.getParent().toString());

        att.setFileName( newFileName );
        att.setStoragePath( newStoragePath );
        att.setStorageType( storageType );

        // The size is the array length, not a size reported by the store.
        att.setFileSize( newSize );
        // A blank content type keeps the existing one.
        if ( contentType != null && !contentType.isBlank() ) {
            att.setContentType( contentType );
        }

        att.setUpdatedAt( new Date() );
        att.setVersion( (att.getVersion() == null ? 0L : att.getVersion()) + 1L );

        if ( attachmentScanService != null ) {
            attachmentScanService.markPending( att );
        }

        // saveAndFlush writes the update to the database immediately, within the transaction.
        Attachment saved = attachmentRepository.saveAndFlush( att );
        indexAttachmentQuietly( saved );

        // 4) change log
        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "UPDATE",
                    saved.getVersion()
            );
        }

        // scan only after DB commit, never inside the write transaction
        if ( attachmentScanService != null ) {
            attachmentScanService.scheduleAfterCommit(
                    saved.getId(), null, userId,
                    saved.getVersion() == null ? 0L : saved.getVersion(),
                    newBytes, saved.getOriginalFileName()
            );
        }

        // Disk Guard receives the new bytes and the archived version.
        recordDiskGuardMutation(
                saved,
                userId,
                deviceId,
                "UPDATE",
                archived,
                saved.getOriginalFileName(),
                saved.getOriginalFileName(),
                newBytes
        );

        return saved;
    }

    /**
     * Creates the row for a chunked upload before any bytes exist. Quota is reserved for the total
     * size, and the storage fields are left null; content readers throw IllegalStateException
     * while they stay null.
     */
    public Attachment initAttachmentForChunkUpload(UUID parentId,
                                                   String parentType,
                                                   String originalFileName,
                                                   String contentType,
                                                   long bytesTotal,
                                                   UUID userId,
                                                   UUID deviceId,
                                                   Long durationMs) throws IllegalAccessException {
        // A positive total size and a non-blank name are required.
        if ( bytesTotal <= 0L ) {
            throw new IllegalArgumentException( "bytesTotal must be > 0" );
        }
        if ( originalFileName == null || originalFileName.isBlank() ) {
            throw new IllegalArgumentException( "originalFileName is required" );
        }

        // Unknown parent types throw IllegalArgumentException from valueOf.
        ParentType pt = ParentType.valueOf( parentType.toUpperCase( Locale.ROOT ) );

        assertCanCreateDiskAttachment( pt, parentId, userId );
        // Kein Upload in einen Papierkorb-Parent.
        assertParentNotInTrash( pt, parentId );
        assertDiskGuardWritable( userId, deviceId );
        // Collision renaming applies only to FOLDER parents, as availableUploadName decides.
        String displayName = availableUploadName( parentId, pt.name(), originalFileName );

        // quota check (ochen nuzhen esli chunkami)
        if ( !isChatScopedParent( pt ) ) {
            WorkspaceItem parentItem = findRealParentItem( parentId, pt );
            if ( parentItem != null ) {
                UUID topWsId = resolveWorkspaceIdForQuota( parentItem );
                Workspace ws = entityManager.findWorkspaceById( topWsId )
                        .orElseThrow( () -> new NoSuchElementException( "Workspace not found: " + topWsId ) );

                workspaceQuotaService.assertFileWithinPlanLimit( ws, bytesTotal );
                // The full total is reserved now, before any chunk arrives.
                reserveStorageOrFail( ws, bytesTotal );
            }
        }

        // create metadata WITHOUT storage pointers while data stages on Disk
        Attachment att = new Attachment();
        att.setId( UUID.randomUUID() );
        att.setVersion( 0L );

        att.setOriginalFileName( displayName );
        // A missing content type defaults to application/octet-stream.
        att.setContentType( (contentType == null || contentType.isBlank())
                ? "application/octet-stream" : contentType );
        att.setFileSize( bytesTotal );

        // IMPORTANT: pokuda net — pust budet null do commit etogo attachmenta
        att.setStorageType( null );
        att.setStoragePath( null );
        att.setFileName( null );

        att.setParentId( parentId );
        // Unlike the incremental upload, the normalized enum name is stored.
        att.setParentType( pt.name() );
        att.setOwnerId( userId );

        att.setCreatedAt( new Date() );
        att.setUpdatedAt( new Date() );
        att.setDeleted( false );
        att.setDeletedAt( new Date( 0 ) );
        // Only positive durations are kept; null or non-positive values become null.
        att.setDurationMs( durationMs != null && durationMs > 0 ? durationMs : null );

        Attachment saved = attachmentRepository.save( att );
        // The row is indexed at once, even without content.
        indexAttachmentQuietly( saved );

        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "CREATE",
                    0L
            );
        }
        if ( isProjectTaskParent( saved.getParentType() ) ) {
            taskActivityEventService.logAttachmentAdded(
                    saved.getParentId(),
                    saved.getId(),
                    userId,
                    deviceIdForChangeLog( deviceId )
            );
        }

        return saved;
    }

    /**
     * Uploading into a folder inside Disk requires EDIT on that folder; other
     * parents are not checked here.
     */
    private void assertCanCreateDiskAttachment(ParentType parentType, UUID parentId, UUID userId)
            throws IllegalAccessException {
        // Only FOLDER parents with both ids present are checked.
        if ( parentType != ParentType.FOLDER || parentId == null || userId == null ) {
            return;
        }

        WorkspaceItem parentItem = findRealParentItem( parentId, parentType );
        // Folders outside the Disk root tree need no EDIT here.
        if ( !isDiskFolder( parentItem ) ) {
            return;
        }
        // Uploading into a Disk folder requires EDIT on that folder.
        if ( !accessManager.hasPermission( userId.toString(), parentItem.getId(), AccessRight.EDIT ) ) {
            throw new IllegalAccessException( "No EDIT permission on parent for uploading attachment" );
        }
    }

    /**
     * Rejects an upload whose (non chat-scoped) parent is soft-deleted: the file
     * would land where no listing shows it.
     */
    private void assertParentNotInTrash(ParentType parentType, UUID parentId) {
        // With no parent id there is nothing to check.
        if ( parentId == null ) {
            return;
        }
        if ( isChatScopedParent( parentType ) ) {
            return;
        }
        // A comment parent that resolves to null passes. A missing parent of any other type throws
        // NoSuchElementException.
        WorkspaceItem parentItem = findRealParentItem( parentId, parentType );
        if ( parentItem != null && parentItem.isDeleted() ) {
            throw new ParentInTrashException( "Parent is in the trash: " + parentId );
        }
    }

    /** USER / NONE / CHATMESSAGE / ROOM — chat-scoped parents without a workspace-item home. */
    private static boolean isChatScopedParent(ParentType parentType) {
        // These four types are never charged to a workspace quota and never checked for trash.
        return parentType == ParentType.USER
                || parentType == ParentType.NONE
                || parentType == ParentType.CHATMESSAGE
                || parentType == ParentType.ROOM;
    }

    private static void assertNameFits(String name) {
        // Null names pass, and length counts Java chars.
        if ( name != null && name.length() > MAX_FILE_NAME_LENGTH ) {
            throw new FileNameTooLongException( "File name is longer than " + MAX_FILE_NAME_LENGTH + " characters" );
        }
    }

    /**
     * Maximum display name length in characters.
     */
    public static final int MAX_FILE_NAME_LENGTH = 255;

    /**
     * Thrown when an upload targets a parent in the trash; a subtype of IllegalStateException.
     */
    public static class ParentInTrashException extends IllegalStateException {
        public ParentInTrashException(String message) {
            super( message );
        }
    }

    /**
     * A subtype of IllegalArgumentException, used for display names over the length limit.
     */
    public static class FileNameTooLongException extends IllegalArgumentException {
        public FileNameTooLongException(String message) {
            super( message );
        }
    }

    private boolean isDiskFolder(WorkspaceItem item) {
        // Only folders can be Disk folders.
        if ( !(item instanceof Folder) ) {
            return false;
        }
        // True when the folder, or any folder above it up to the workspace, is named ROOT_DISK.
        return resolveParentChain( item ).stream()
                .filter( Folder.class::isInstance )
                .map( Folder.class::cast )
                .anyMatch( folder -> SystemDiskFolders.ROOT_DISK.equals( folder.getName() ) );
    }

    private List<TaskTypeAtt> resolveTasks(String mime) {
        if ( mime == null || mime.isBlank() ) {
            return List.of();
        }
        // Matching ignores case and surrounding spaces.
        String ct = mime.toLowerCase( Locale.ROOT ).trim();

        // Example: "Video/MP4" gives the three video tasks, "image/png" gives an image preview,
        // and a Word OpenXML type gives a document preview. Anything else gives none.
        if ( ct.startsWith( "video/" ) ) {
            return List.of( TaskTypeAtt.VIDEO_PREVIEW, TaskTypeAtt.VIDEO_STORYBOARD, TaskTypeAtt.VOD_PROXY_MP4 );
        }
        if ( ct.startsWith( "image/" ) ) {
            return List.of( TaskTypeAtt.IMAGE_PREVIEW );
        }
        if ( ct.contains( "vnd.openxmlformats-officedocument.wordprocessingml" ) ) {
            return List.of( TaskTypeAtt.DOC_PREVIEW );
        }
        return List.of();
    }

    /**
     * Renaming only edits the display name; the stored bytes keep their name.
     * The original extension is appended when the new name lacks it.
     */
    public Attachment renameAttachment(UUID attachmentId, String newName, UUID userId, UUID deviceId) {
        // Keeps the extension by default.
        return renameAttachment( attachmentId, newName, userId, deviceId, true );
    }

    /**
     * With {@code keepExtension} off the name is taken as given: a Disk Guard rollback restores
     * the name from before an extension change.
     */
    public Attachment renameAttachment(UUID attachmentId, String newName, UUID userId, UUID deviceId,
                                       boolean keepExtension) {
        Attachment att = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        // Deleted rows cannot be renamed.
        if ( att.isDeleted() ) {
            throw new IllegalStateException( "Cannot rename deleted attachment " + attachmentId );
        }

        // Renaming needs edit rights only; there is no manage check.
        if ( !canEditAttachment( att, userId ) ) {
            throw new SecurityException( "No permission to rename attachment: " + attachmentId );
        }
        assertDiskGuardWritable( userId, deviceId );

        String previousName = att.getOriginalFileName();

        // Names are normalized first, and an empty result is an error.
        String sanitized = AttachmentFileName.normalizeDisplayName( newName );
        if ( sanitized == null || sanitized.isBlank() ) {
            throw new IllegalArgumentException( "File name is required" );
        }

        // The extension is taken from the current name. Example: "Report.PDF" renamed to "Final"
        // becomes "Final.PDF", while "final.pdf" is kept as given since the check ignores case. A
        // file with no extension accepts any new name as is.
        String ext = getExtension( att.getOriginalFileName() );
        if ( keepExtension && !sanitized.toLowerCase().endsWith( ext.toLowerCase() ) ) {
            sanitized += ext;
        }

        att.setOriginalFileName( sanitized );
        att.setUpdatedAt( new Date() );
        // Version example: 2 becomes 3.
        att.setVersion( (att.getVersion() == null ? 0L : att.getVersion()) + 1L );

        Attachment saved = attachmentRepository.save( att );
        indexAttachmentQuietly( saved );

        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "RENAME",
                    saved.getVersion()
            );
        }

        // Disk Guard receives the names before and after the rename, and no bytes.
        recordDiskGuardMutation(
                saved,
                userId,
                deviceId,
                "RENAME",
                null,
                previousName,
                saved.getOriginalFileName(),
                null
        );

        return saved;
    }

    /**
     * Moves an attachment to a new folder/workspace (metadata only, no byte relocation).
     * Only FOLDER and WORKSPACE targets within the same workspace are accepted.
     */
    @Transactional
    @CacheEvict(cacheNames = "attachmentsByParent", allEntries = true)
    public Attachment moveAttachment(UUID attachmentId, UUID newParentId, String newParentType, UUID userId, UUID deviceId) {
        // Missing ids throw NoSuchElementException.
        Attachment att = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        if ( att.isDeleted() ) {
            throw new IllegalStateException( "Cannot move deleted attachment " + attachmentId );
        }
        assertDiskGuardWritable( userId, deviceId );

        // Unknown types throw IllegalArgumentException; only FOLDER and WORKSPACE pass.
        ParentType parentType = ParentType.valueOf( newParentType.toUpperCase( Locale.ROOT ) );
        if ( parentType != ParentType.FOLDER && parentType != ParentType.WORKSPACE ) {
            throw new IllegalArgumentException( "Attachments can only be moved to FOLDER or WORKSPACE" );
        }

        WorkspaceItem newParent = entityManager.findWorkspaceItemById( newParentId, parentType )
                .orElseThrow( () -> new NoSuchElementException( "Parent not found: " + newParentId ) );
        // A file whose current parent cannot be resolved cannot be moved.
        WorkspaceItem oldParent = resolveRealParentForAttachment( att )
                .orElseThrow( () -> new NoSuchElementException( "Current parent not found: " + att.getParentId() ) );

        // Edit rights on the file and EDIT on the target are both required.
        assertCanEditAttachment( att, userId );

        if ( !accessManager.hasPermission( userId.toString(), newParent.getId(), AccessRight.EDIT ) ) {
            throw new SecurityException( "No EDIT permission on new parent" );
        }

        UUID oldWorkspaceId = resolveWorkspaceIdForQuota( oldParent );
        UUID newWorkspaceId = resolveWorkspaceIdForQuota( newParent );
        // Both workspaces are resolved as for quota, so a move never shifts storage between
        // workspaces.
        if ( !Objects.equals( oldWorkspaceId, newWorkspaceId ) ) {
            throw new IllegalStateException( "Cannot move attachment across workspaces" );
        }

        Date movedAt = new Date();
        // The conditional update touches the row only if it is still live. A result of 0 means it
        // was deleted between the load and the update.
        int moved = attachmentRepository.moveIfNotDeleted( attachmentId, newParentId, parentType.name(), movedAt );
        if ( moved == 0 ) {
            throw new IllegalStateException( "Cannot move attachment " + attachmentId + ": already deleted" );
        }

        // The row is reloaded so the returned entity reflects the update.
        Attachment saved = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        indexAttachmentQuietly( saved );

        // This method bumps no version, so the change log gets the version as reloaded.
        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "MOVE",
                    saved.getVersion()
            );
        }

        return saved;
    }

    // =========================================================================
    // Import / Copy attachment support
    // =========================================================================

    /**
     * Duplicates attachment file+meta into a new parent.
     *
     * Flow:
     * 1) reserve workspace storage for the copy (by new parent)
     * 2) copy the bytes into the preferred store (LOCAL, or S3 as fallback when configured)
     * 3) create a new attachment row that carries over the source's scan verdict
     */
    public Attachment duplicateAttachmentFileAndMeta(Attachment src,
                                                     UUID newParentId,
                                                     String newParentType,
                                                     UUID userId,
                                                     UUID deviceId
    ) throws IOException {

        // --- quota accounting (workspace charged by parent) ---
        chargeWorkspaceStorageForCopy( src, newParentId, newParentType );

        // 2) duplicate bytes on storage (LOCAL/S3)
        byte[] bytes = loadAttachmentContentIncludingDeleted( src.getId() )
                .orElseThrow( () -> new NoSuchElementException( "Attachment bytes not found: " + src.getId() ) );

        // The source's bytes were loaded including trash, so a deleted source can still be copied.
        // The extension comes from its display name.
        String ext = getExtension( src.getOriginalFileName() );

        FileStorageType preferredStorageType = FileStorageType.valueOf(
                contentStorageService.saveFileStorageType().toUpperCase( Locale.ROOT )
        );

        FileStorageType storageType = preferredStorageType;
        String storedPath;
        try {
            storedPath = contentStorageService.saveFileBytes( bytes, ext, storageType );
        }
        catch (StorageLimitExceededException e) {
            // A LOCAL store out of space falls back to S3 only when AWS use and the fallback flag
            // are both on.
            if ( storageType == FileStorageType.LOCAL
                    && externalConfig.isUseAws()
                    && externalConfig.isFileStorageDiskGuardFallbackToS3() ) {
                storageType = FileStorageType.S3;
                storedPath = contentStorageService.saveFileBytes( bytes, ext, storageType );
            }
            else {
                throw e;
            }
        }
        Path full = Paths.get( storedPath ).normalize();
        // LOCAL keeps the basename and its directory; S3 keeps the key and the bucket.
        String fileName = (storageType == FileStorageType.S3) ? storedPath : full.getFileName().toString();
        String storagePath = (storageType == FileStorageType.S3)
                ? contentStorageService.getS3Bucket()
                : ((full.getParent() == null) ? "" : full.getParent().toString());

        Attachment copy = new Attachment();
        copy.setId( UUID.randomUUID() );
        copy.setVersion( 0L );

        copy.setOriginalFileName( src.getOriginalFileName() );
        copy.setContentType( src.getContentType() );
        // The size is copied from the source row, matching the amount reserved for the copy.
        copy.setFileSize( src.getFileSize() );
        copy.setStorageType( storageType );
        copy.setStoragePath( storagePath );
        copy.setFileName( fileName );

        copy.setParentId( newParentId );
        copy.setParentType( newParentType );
        // The copying user owns the copy.
        copy.setOwnerId( userId );

        copy.setCreatedAt( new Date() );
        copy.setUpdatedAt( new Date() );
        copy.setDeleted( false );
        copy.setDeletedAt( new Date( 0 ) );

        // Content is identical — carry the same scan verdict over instead of re-scanning.
        copy.setScanState( src.getScanState() );
        copy.setScanEngine( src.getScanEngine() );
        copy.setScanThreat( src.getScanThreat() );
        copy.setScannedAt( src.getScannedAt() );
        copy.setScanStartedAt( src.getScanStartedAt() );

        // Copies are neither indexed nor scheduled for scanning here.
        Attachment saved = attachmentRepository.save( copy );

        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "CREATE",
                    0L
            );
        }

        return saved;
    }

    private void reserveStorageOrFail(Workspace workspace, long bytes) {
        // A null workspace or a non-positive size reserves nothing.
        if ( workspace == null || bytes <= 0 ) {
            return;
        }
        long limitBytes = workspaceQuotaService.resolveStorageLimitBytes( workspace );
        // The reservation against the limit is done by entityManager; false means the bytes did
        // not fit.
        boolean reserved = entityManager.reserveWorkspaceStorage( workspace.getId(), bytes, limitBytes );
        if ( !reserved ) {
            throw new StorageLimitExceededException(
                    "Storage limit exceeded (used=" + workspace.getStorageUsedBytes()
                            + ", new=" + bytes
                            + ", limit=" + limitBytes
                            + ")"
            );
        }
        // A recalculation follows every successful reservation.
        workspaceRecalcManager.scheduleRecalc( workspace.getId() );
    }

    /**
     * Quota check without reserving: throws when the parent's workspace has no
     * room for the given number of bytes.
     */
    public void assertWorkspaceHasRoomFor(UUID parentId, String parentTypeName, long bytes) {
        // There is nothing to check without a parent, a type or a positive size.
        if ( parentId == null || parentTypeName == null || bytes <= 0 ) {
            return;
        }
        ParentType pt;
        try {
            pt = ParentType.valueOf( parentTypeName.toUpperCase( Locale.ROOT ) );
        }
        catch (IllegalArgumentException ignored) {
            // Unknown types are not checked.
            return;
        }
        // Chat-scoped parents have no workspace budget.
        if ( isChatScopedParent( pt ) ) {
            return;
        }
        WorkspaceItem parentItem;
        try {
            parentItem = findRealParentItem( parentId, pt );
        }
        catch (RuntimeException parentMissing) {
            // A missing parent is not an error here.
            return;
        }
        if ( parentItem == null ) {
            return;
        }
        Workspace workspace = entityManager.findWorkspaceById(
                resolveWorkspaceIdForQuota( parentItem )
        ).orElse( null );
        if ( workspace == null ) {
            return;
        }
        long used = workspace.getStorageUsedBytes();
        long limitBytes = workspaceQuotaService.resolveStorageLimitBytes( workspace );
        // Example: with used 950 and limit 1000, 50 bytes pass and 51 bytes throw.
        if ( used + bytes > limitBytes ) {
            throw new StorageLimitExceededException(
                    "Storage limit exceeded (used=" + used + ", new=" + bytes + ", limit=" + limitBytes + ")"
            );
        }
    }

    /**
     * A duplicate creates a new {@link Attachment} row and therefore consumes new
     * workspace storage while the source still exists; the bytes are reserved
     * atomically in the target's workspace.
     */
    private void chargeWorkspaceStorageForCopy(Attachment src, UUID newParentId, String newParentType) {
        // Same early exits as assertWorkspaceHasRoomFor: missing input, an unknown or chat-scoped
        // type, and a missing parent or workspace all charge nothing.
        if ( src == null || newParentId == null || newParentType == null ) {
            return;
        }
        ParentType pt;
        try {
            pt = ParentType.valueOf( newParentType.toUpperCase( Locale.ROOT ) );
        }
        catch (IllegalArgumentException ignored) {
            return;
        }
        if ( isChatScopedParent( pt ) ) {
            // Chat-scoped parents have no workspace item to charge.
            return;
        }

        WorkspaceItem parentItem;
        try {
            parentItem = findRealParentItem( newParentId, pt );
        }
        catch (RuntimeException parentMissing) {
            return;
        }
        if ( parentItem == null ) {
            return;
        }

        UUID topWsId = resolveWorkspaceIdForQuota( parentItem );
        Workspace ws = entityManager.findWorkspaceById( topWsId ).orElse( null );
        if ( ws == null ) {
            return;
        }

        // Negative sizes are clamped to zero, and reserveStorageOrFail then reserves nothing for
        // them.
        long copySize = Math.max( 0L, src.getFileSize() );
        workspaceQuotaService.assertFileWithinPlanLimit( ws, copySize );
        reserveStorageOrFail( ws, copySize );
    }

    /**
     * Copies an attachment (bytes) onto a page (Quote/Reference).
     * If the source already lives on the target page, the source is returned.
     *
     * Security:
     * - requires VIEW on source
     * - requires EDIT on target page
     */
    @Transactional
    public Attachment copyAttachmentToPage(UUID sourceId, UUID targetPageId, UUID userId, UUID deviceId) throws IOException {
        // Both ids are required.
        if ( sourceId == null || targetPageId == null ) {
            throw new IllegalArgumentException( "sourceId and targetPageId are required" );
        }

        Attachment source = attachmentRepository.findById( sourceId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + sourceId ) );

        // VIEW on the source, including inherited shares
        if ( !canViewAttachment( source, userId ) ) {
            throw new SecurityException( "No access to source attachment: " + sourceId );
        }

        // EDIT check on target page
        if ( !accessManager.hasPermission( userId.toString(), targetPageId, AccessRight.EDIT ) ) {
            throw new SecurityException( "No EDIT permission on target page: " + targetPageId );
        }

        // Already on that exact page: nothing to copy.
        if ( ParentType.PAGE.name().equalsIgnoreCase( source.getParentType() )
                && targetPageId.equals( source.getParentId() ) ) {
            // Returned as is: no new row, no quota charge and no permission changes.
            return source;
        }

        // A publicly viewable source gets a publicly viewable copy.
        boolean sourceIsPublic = isPubliclyViewable(source);

        // The copy is charged to the target page's workspace and keeps the source's scan verdict.
        Attachment copy = duplicateAttachmentFileAndMeta(
                source, targetPageId, "PAGE", userId, deviceId
        );

        // Owner access plus the target page's VIEW/EDIT grants on the copy.
        assignPrivateOwnerAccess( copy.getId(), userId, deviceId );

        // The page's undeleted VIEW and EDIT permissions, public ones included, are recreated on
        // the copy.
        mirrorPermissionsToAttachment( mirrorablePagePermissions( targetPageId ), copy.getId(), deviceId );
        if ( sourceIsPublic ) {
            // A public source adds a PUBLIC VIEW permission with the method chain [NONE] on the
            // copy.
            accessManager.createPermission(
                    copy.getId(),
                    null,
                    null,
                    AccessRight.VIEW,
                    AccessType.PUBLIC,
                    new ArrayList<>( List.of( AccessMethod.NONE ) ),
                    deviceId
            );
        }

        return copy;
    }

    private List<Permission> mirrorablePagePermissions(UUID pageId) {
        // Deleted permissions, and rights other than VIEW and EDIT, are left out.
        return accessManager.getPermissionsForItem( pageId ).stream()
                .filter( p -> !p.isDeleted() )
                .filter( p -> p.getAccessRight() == AccessRight.VIEW
                        || p.getAccessRight() == AccessRight.EDIT )
                .toList();
    }

    private void mirrorPermissionsToAttachment(List<Permission> perms, UUID attachmentId, UUID deviceId) {
        // Each permission is recreated with the same user, group, right and type and a copy of its
        // method chain. A null chain becomes empty.
        for ( Permission p : perms ) {
            accessManager.createPermission(
                    attachmentId,
                    p.getUserId(),
                    p.getGroupId(),
                    p.getAccessRight(),
                    p.getAccessType(),
                    p.getMethodChain() != null ? new ArrayList<>( p.getMethodChain() ) : new ArrayList<AccessMethod>(),
                    deviceId
            );
        }
    }

    /**
     * Gives the copying user a PRIVATE EDIT permission on the new file.
     */
    private void assignPrivateOwnerAccess(UUID attachmentId, UUID userId, UUID deviceId) {
        // accessType=PRIVATE, methodChain=[NONE]
        accessManager.createPermission(
                attachmentId,
                userId,
                null,
                AccessRight.EDIT,
                AccessType.PRIVATE,
                new ArrayList<>( List.of( AccessMethod.NONE ) ),
                deviceId
        );
    }

    /**
     * True while at least one live page's content still quotes the attachment.
     * A failed check counts as not referenced.
     */
    private boolean isReferencedByLivePage(UUID attachmentId) {
        if ( attachmentId == null ) {
            return false;
        }
        try {
            // Matches pages by the id's string form.
            return pageRepository.countLivePagesReferencingAttachment( attachmentId.toString() ) > 0;
        }
        catch (Exception e) {
            log.warn( "Attachment reference check failed for {}: {}", attachmentId, e.toString() );
            return false;
        }
    }

    /**
     * Loads raw bytes from storage.
     *
     * @param attachmentId attachment id
     * @return file bytes (from local disk or S3)
     * @throws IOException if storage read fails
     */
    public Optional<byte[]> loadAttachmentContent(UUID attachmentId) throws IOException {
        // Live-only read: trashed rows give empty.
        return loadAttachmentContentIncludingDeleted( attachmentId, false );
    }

    /**
     * Byte loader for server-side processing: a scan block yields an empty result
     * instead of an exception. User/share paths must use {@link #loadAttachmentContent}.
     */
    public Optional<byte[]> loadAttachmentContentForInternalProcessing(UUID attachmentId) throws IOException {
        // Scan blocks become empty; other failures still propagate.
        try {
            return loadAttachmentContent( attachmentId );
        }
        catch (AttachmentScanBlockedException blocked) {
            log.info(
                    "Internal attachment processing deferred for {}: {}",
                    attachmentId,
                    blocked.code()
            );
            return Optional.empty();
        }
    }

    private void assertScanReadable(Attachment attachment) {
        // Without a scan service every read is allowed.
        if ( attachmentScanService != null ) {
            // The scan verdict is checked before any bytes are read.
            attachmentScanService.assertReadable( attachment );
        }
    }

    /**
     * Loads raw bytes from storage, including soft-deleted attachments.
     */
    public Optional<byte[]> loadAttachmentContentIncludingDeleted(UUID attachmentId) throws IOException {
        // Reads trash bytes too.
        return loadAttachmentContentIncludingDeleted( attachmentId, true );
    }

    /**
     * Loads attachment bytes from storage.
     *
     * @param attachmentId   attachment id
     * @param includeDeleted set true if reading trash-bytes is required (system-only workflows)
     */
    public Optional<byte[]> loadAttachmentContentIncludingDeleted(UUID attachmentId, boolean includeDeleted) throws IOException {
        Attachment attachment = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        // Normal reads return empty for trashed rows instead of throwing.
        if ( !includeDeleted && attachment.isDeleted() ) {
            // trash: no bytes from normal flows
            return Optional.empty();
        }

        // The scan check throws for blocked files before storage is touched.
        assertScanReadable( attachment );

        FileStorageType storageType = attachment.getStorageType();
        String stored = attachment.getFileName();

        // A row whose upload has not finished has no storage pointers yet, and throws
        // IllegalStateException.
        if ( storageType == null || stored == null || stored.isBlank() ) {
            // attachment prisutstvuet, no content eshche ne zagruzhen (staging/claim)
            throw new IllegalStateException( "Attachment content is not available yet" );
        }

        // LOCAL хранит только basename
        String identifier = (storageType == FileStorageType.LOCAL)
                ? Paths.get( stored ).getFileName().toString()
                : stored;

        // Trash-aware reads use a separate storage call.
        Optional<byte[]> result = includeDeleted
                ? contentStorageService.loadFileBytesIncludingDeleted( identifier, storageType )
                : contentStorageService.loadFileBytes( identifier, storageType );

        // A LOCAL live read that finds nothing retries through a legacy S3 key. Finding one also
        // rewrites the row to point at S3.
        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isEmpty() ) {
            Optional<String> legacyS3Key = repairLegacyLocalAttachmentFromS3( attachment );
            if ( legacyS3Key.isPresent() ) {
                return contentStorageService.loadFileBytes( legacyS3Key.get(), FileStorageType.S3 );
            }
        }

        // Migration runs only after bytes were found locally.
        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isPresent() ) {
            // Lazy migration after a successful live read (never for trash reads).
            attachmentLazyMigrationService.migrateIfNeeded( attachment );
        }

        return result;
    }

    /**
     * Opens raw attachment bytes as a stream without loading the whole file into memory.
     *
     * @param attachmentId   attachment id
     * @param includeDeleted allows reading trash blobs
     */
    public Optional<StreamedContent> openAttachmentContentStream(UUID attachmentId, boolean includeDeleted)
            throws IOException {
        // Same flow as the byte loader, but returns a stream instead.
        Attachment attachment = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        if ( !includeDeleted && attachment.isDeleted() ) {
            return Optional.empty();
        }

        assertScanReadable( attachment );

        FileStorageType storageType = attachment.getStorageType();
        String stored = attachment.getFileName();

        if ( storageType == null || stored == null || stored.isBlank() ) {
            throw new IllegalStateException( "Attachment content is not available yet" );
        }

        String identifier = (storageType == FileStorageType.LOCAL)
                ? Paths.get( stored ).getFileName().toString()
                : stored;

        Optional<StreamedContent> result = includeDeleted
                ? contentStorageService.openFileStreamIncludingDeleted( identifier, storageType )
                : contentStorageService.openFileStream( identifier, storageType );

        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isEmpty() ) {
            Optional<String> legacyS3Key = repairLegacyLocalAttachmentFromS3( attachment );
            if ( legacyS3Key.isPresent() ) {
                return contentStorageService.openFileStream( legacyS3Key.get(), FileStorageType.S3 );
            }
        }

        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isPresent() ) {
            // Lazy migration — см. loadAttachmentContentIncludingDeleted().
            attachmentLazyMigrationService.migrateIfNeeded( attachment );
        }

        return result;
    }

    /**
     * Opens raw attachment bytes as a stream by explicit attachment metadata.
     *
     * This overload exists for callers that already hold an authorized attachment.
     * It deliberately does not reload the attachment by id.
     */
    public Optional<StreamedContent> openAttachmentContentStream(Attachment attachment,
                                                                  boolean includeDeleted) throws IOException {
        // Uses the caller's entity as given: the deleted state, scan state and storage fields are
        // all read from it.
        if ( attachment == null ) {
            throw new IllegalArgumentException( "attachment is null" );
        }
        if ( !includeDeleted && attachment.isDeleted() ) {
            return Optional.empty();
        }

        assertScanReadable( attachment );

        FileStorageType storageType = attachment.getStorageType();
        String stored = attachment.getFileName();
        if ( storageType == null || stored == null || stored.isBlank() ) {
            throw new IllegalStateException( "Attachment content is not available yet" );
        }

        String identifier = storageType == FileStorageType.LOCAL
                ? java.nio.file.Paths.get( stored ).getFileName().toString()
                : stored;
        Optional<StreamedContent> result = includeDeleted
                ? contentStorageService.openFileStreamIncludingDeleted( identifier, storageType )
                : contentStorageService.openFileStream( identifier, storageType );

        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isEmpty() ) {
            Optional<String> legacyS3Key = repairLegacyLocalAttachmentFromS3( attachment );
            if ( legacyS3Key.isPresent() ) {
                return contentStorageService.openFileStream( legacyS3Key.get(), FileStorageType.S3 );
            }
        }

        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isPresent() ) {
            attachmentLazyMigrationService.migrateIfNeeded( attachment );
        }

        return result;
    }

    /**
     * Content length for an already authorized attachment without opening the stream.
     */
    public Optional<Long> getAttachmentContentSize(Attachment attachment, boolean includeDeleted) throws IOException {
        // Same rules as the stream overloads, but returns only the stored size, and triggers no
        // lazy migration.
        if ( attachment == null ) {
            throw new IllegalArgumentException( "attachment is null" );
        }
        if ( !includeDeleted && attachment.isDeleted() ) {
            return Optional.empty();
        }

        assertScanReadable( attachment );

        FileStorageType storageType = attachment.getStorageType();
        String stored = attachment.getFileName();
        if ( storageType == null || stored == null || stored.isBlank() ) {
            throw new IllegalStateException( "Attachment content is not available yet" );
        }

        String identifier = storageType == FileStorageType.LOCAL
                ? java.nio.file.Paths.get( stored ).getFileName().toString()
                : stored;
        Optional<Long> size = includeDeleted
                ? contentStorageService.getFileSizeIncludingDeleted( identifier, storageType )
                : contentStorageService.getFileSize( identifier, storageType );
        if ( !includeDeleted && storageType == FileStorageType.LOCAL && size.isEmpty() ) {
            Optional<String> legacyS3Key = repairLegacyLocalAttachmentFromS3( attachment );
            if ( legacyS3Key.isPresent() ) {
                return contentStorageService.getFileSize( legacyS3Key.get(), FileStorageType.S3 );
            }
        }
        return size;
    }

    /**
     * Same contract as the full-stream overload, but opens only the requested
     * byte range from storage (LOCAL or S3).
     */
    public Optional<StreamedContent> openAttachmentContentStreamRange(Attachment attachment,
                                                                      boolean includeDeleted,
                                                                      long start,
                                                                      long endInclusive) throws IOException {
        // Range bounds are passed to storage unchanged; endInclusive is the last byte returned.
        if ( attachment == null ) {
            throw new IllegalArgumentException( "attachment is null" );
        }
        if ( !includeDeleted && attachment.isDeleted() ) {
            return Optional.empty();
        }

        assertScanReadable( attachment );

        FileStorageType storageType = attachment.getStorageType();
        String stored = attachment.getFileName();
        if ( storageType == null || stored == null || stored.isBlank() ) {
            throw new IllegalStateException( "Attachment content is not available yet" );
        }

        String identifier = storageType == FileStorageType.LOCAL
                ? java.nio.file.Paths.get( stored ).getFileName().toString()
                : stored;
        Optional<StreamedContent> result = includeDeleted
                ? contentStorageService.openFileStreamRangeIncludingDeleted(
                identifier, storageType, start, endInclusive
        )
                : contentStorageService.openFileStreamRange(
                identifier, storageType, start, endInclusive
        );
        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isEmpty() ) {
            Optional<String> legacyS3Key = repairLegacyLocalAttachmentFromS3( attachment );
            if ( legacyS3Key.isPresent() ) {
                return contentStorageService.openFileStreamRange(
                        legacyS3Key.get(), FileStorageType.S3, start, endInclusive
                );
            }
        }
        if ( !includeDeleted && storageType == FileStorageType.LOCAL && result.isPresent() ) {
            attachmentLazyMigrationService.migrateIfNeeded( attachment );
        }
        return result;
    }

    // =============================
    // TRASH: restore (undelete)
    // =============================

    /**
     * Восстанавливает attachment из trash:
     * - перемещает байты из trash обратно, если их нет в live
     * - ставит deleted=false, version++
     * - пишет change_log RESTORE
     */
    @Transactional
    public Attachment restoreAttachment(UUID attachmentId, UUID userId, UUID deviceId) throws IOException {
        Attachment attachment = attachmentRepository.findById( attachmentId )
                .orElseThrow( () -> new NoSuchElementException( "Attachment not found: " + attachmentId ) );

        // Restoring a live row returns it unchanged, with no version bump.
        if ( !attachment.isDeleted() ) {
            return attachment;
        }

        FileStorageType storageType = attachment.getStorageType();
        String liveIdentifier = attachment.getFileName();
        String trashIdentifier = attachment.getTrashFileName();

        // Without a recorded trash name, the live name is tried in trash.
        if ( trashIdentifier == null || trashIdentifier.isBlank() ) {
            trashIdentifier = liveIdentifier;
        }

        // Bytes that are already live need no move.
        boolean bytesAlreadyLive = liveBytesExist( liveIdentifier, storageType );

        if ( !bytesAlreadyLive && storageType != null && trashIdentifier != null && !trashIdentifier.isBlank() ) {
            String identifier = (storageType == FileStorageType.LOCAL)
                    ? Paths.get( trashIdentifier ).getFileName().toString()
                    : trashIdentifier;
            // If another live file already occupies the trash name, the restore stops with
            // RestoreConflictException instead of writing over it.
            if ( !identifier.equals( liveIdentifier ) && liveBytesExist( identifier, storageType ) ) {
                throw new RestoreConflictException( attachmentId, identifier );
            }
            // Moves the bytes from trash back to live storage.
            contentStorageService.restoreFileBytes( identifier, storageType );
        }

        // When the live bytes are missing, the restored trash key becomes the file name.
        if ( !bytesAlreadyLive
                && attachment.getTrashFileName() != null
                && !attachment.getTrashFileName().isBlank()
                && !attachment.getTrashFileName().equals( liveIdentifier ) ) {
            attachment.setFileName( attachment.getTrashFileName() );
        }

        attachment.setDeleted( false );
        attachment.setDeletedAt( new Date( 0 ) );
        attachment.setTrashFileName( null );

        // Version example: 6 becomes 7.
        attachment.setVersion( (attachment.getVersion() == null ? 0L : attachment.getVersion()) + 1L );
        attachment.setUpdatedAt( new Date() );

        Attachment saved = attachmentRepository.save( attachment );

        // Unlike undeleteAttachment, the change is attributed to the calling user.
        if ( changeLogService != null ) {
            changeLogService.logChange(
                    saved,
                    userId,
                    deviceIdForChangeLog( deviceId ),
                    "RESTORE",
                    saved.getVersion()
            );
        }

        return saved;
    }

    /**
     * Mangle a colliding upload's name ("Name (2).ext", …) — only under a FOLDER
     * parent; other parents keep the normalized name.
     */
    public String availableUploadName(UUID parentId, String parentType, String originalFileName) {
        // Names are normalized first, and an empty result is an error.
        String normalized = AttachmentFileName.normalizeDisplayName( originalFileName );
        if ( normalized == null || normalized.isBlank() ) {
            throw new IllegalArgumentException( "File name is required" );
        }
        // Only FOLDER parents need unique names.
        if ( parentId == null || !namesMatterIn( parentType ) ) {
            return normalized;
        }
        Set<String> used = usedDisplayNames( parentId, parentType, null );
        // The collision check ignores case, unlike uniqueCopyFileName.
        if ( used.stream().noneMatch( existing -> existing.equalsIgnoreCase( normalized ) ) ) {
            return normalized;
        }
        int dot = normalized.lastIndexOf( '.' );
        String base = dot > 0 ? normalized.substring( 0, dot ) : normalized;
        String ext = dot > 0 ? normalized.substring( dot ) : "";
        // Example: with "a.txt" and "a (2).txt" taken, the result is "a (3).txt". After 999 tries
        // the normalized name is returned.
        for ( int i = 2; i < 1000; i++ ) {
            String candidate = base + " (" + i + ")" + ext;
            if ( used.stream().noneMatch( existing -> existing.equalsIgnoreCase( candidate ) ) ) {
                return candidate;
            }
        }
        return normalized;
    }

    /** Write a mangled name onto an already saved row. */
    public Attachment applyUploadDisplayName(Attachment saved, String displayName) {
        // Nothing is saved when the name is missing or unchanged.
        if ( saved == null || displayName == null || displayName.isBlank()
                || displayName.equals( saved.getOriginalFileName() ) ) {
            return saved;
        }
        saved.setOriginalFileName( displayName );
        return attachmentRepository.save( saved );
    }

    private static boolean namesMatterIn(String parentType) {
        if ( parentType == null ) {
            return false;
        }
        try {
            // Only FOLDER returns true, in any case and with spaces trimmed.
            return ParentType.valueOf( parentType.trim().toUpperCase( Locale.ROOT ) )
                    == ParentType.FOLDER;
        }
        catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * For LOCAL attachments, keeps the current stored file name when its file
     * still exists; otherwise the incoming file name is used.
     */
    private String resolveLocalAttachmentFileName(
            Attachment attachment,
            String incomingFileName,
            boolean preserveLocalBytes
    ) {
        // A new row has nothing to preserve.
        if ( attachment == null ) return incomingFileName;
        // Only LOCAL rows, or rows whose local bytes were found, keep their name.
        if ( !preserveLocalBytes && attachment.getStorageType() != FileStorageType.LOCAL ) {
            return incomingFileName;
        }

        String currentFileName = attachment.getFileName();
        if ( currentFileName == null || currentFileName.isBlank() ) {
            return incomingFileName;
        }
        // Example: stored "a1.bin" with its local file present and incoming "b2.bin" keeps
        // "a1.bin". Identical names return either.
        if ( Objects.equals( currentFileName, incomingFileName ) ) {
            return incomingFileName;
        }

        // preserveLocalBytes already proved the physical file exists.
        if ( !preserveLocalBytes && !localAttachmentFileExists( attachment.getStoragePath(), currentFileName ) ) {
            // A broken local metadata row is repaired from sync metadata.
            return incomingFileName;
        }
        return currentFileName;
    }

    private boolean hasLocalAttachmentFile(Attachment attachment) {
        if ( attachment == null ) return false;
        // Only LOCAL rows can have a local file.
        if ( attachment.getStorageType() != FileStorageType.LOCAL ) return false;

        String currentFileName = attachment.getFileName();
        if ( currentFileName == null || currentFileName.isBlank() ) return false;
        return localAttachmentFileExists( attachment.getStoragePath(), currentFileName );
    }

    /**
     * Sets the configured local storage location as storage path; without one,
     * the path is cleared only when requested.
     */
    private void setLocalAttachmentStoragePath(Attachment attachment, boolean clearWhenMissing) {
        // Example: a configured "data/files" becomes the absolute, normalized path of that
        // directory.
        String base = externalConfig != null ? externalConfig.getFileStorageLocation() : null;
        if ( base == null || base.isBlank() ) {
            if ( clearWhenMissing ) attachment.setStoragePath( null );
        }
        else {
            attachment.setStoragePath( Path.of( base ).toAbsolutePath().normalize().toString() );
        }
    }

    private boolean localAttachmentFileExists(String storagePath, String fileName) {
        if ( fileName == null || fileName.isBlank() ) return false;
        String base = storagePath;
        if ( base == null || base.isBlank() ) {
            // A blank row path falls back to the configured location.
            base = externalConfig != null ? externalConfig.getFileStorageLocation() : null;
        }
        if ( base == null || base.isBlank() ) return false;
        try {
            Path root = Path.of( base ).toAbsolutePath().normalize();
            // Only the last path segment of the stored name is used. The resolved file must stay
            // under the root and be a regular file.
            Path safeName = Path.of( fileName ).getFileName();
            if ( safeName == null ) return false;
            Path localFile = root.resolve( safeName ).normalize();
            return localFile.startsWith( root ) && Files.isRegularFile( localFile );
        }
        catch (Exception e) {
            // Invalid paths read as absent.
            return false;
        }
    }

    // =============================
    // Availability (byte-storage)
    // =============================

    /**
     * Checks whether attachment bytes are present in configured storage.
     */
    public boolean isContentAvailable(Attachment attachment) {
        // Deleted rows and rows without storage pointers are unavailable.
        if ( attachment == null ) return false;
        if ( attachment.isDeleted() ) return false;

        FileStorageType storageType = attachment.getStorageType();
        if ( storageType == null ) return false;

        String fileName = attachment.getFileName();
        if ( fileName == null || fileName.isBlank() ) return false;
        // Same lookup as the content loaders: LOCAL rows are looked up by basename.
        String identifier = (storageType == FileStorageType.LOCAL)
                ? Paths.get( fileName ).getFileName().toString()
                : fileName;
        boolean exists = contentStorageService.fileExists( identifier, storageType );

        if ( exists ) {
            return true;
        }

        if ( storageType == FileStorageType.LOCAL ) {
            // A missing LOCAL file may still be available under a legacy S3 key. Finding one also
            // rewrites the row to point at S3.
            return repairLegacyLocalAttachmentFromS3( attachment ).isPresent();
        }

        return false;
    }

    private Optional<String> repairLegacyLocalAttachmentFromS3(Attachment attachment) {
        // Only live LOCAL rows on a setup with AWS enabled are repaired.
        if ( attachment == null || attachment.isDeleted() ) {
            return Optional.empty();
        }
        if ( attachment.getStorageType() != FileStorageType.LOCAL ) {
            return Optional.empty();
        }
        if ( !externalConfig.isUseAws() ) {
            return Optional.empty();
        }

        // Insertion-ordered, so the file name's candidates are tried before the storage path's.
        Set<String> candidates = new LinkedHashSet<>();
        addLegacyS3KeyCandidates( candidates, attachment.getFileName() );
        addLegacyS3KeyCandidates( candidates, attachment.getStoragePath() );

        for ( String key : candidates ) {
            if ( !contentStorageService.fileExists( key, FileStorageType.S3 ) ) {
                continue;
            }

            // The first key that exists wins, and the row is rewritten to point at it.
            repairLegacyLocalAttachmentMetadata( attachment, key );
            return Optional.of( key );
        }

        if ( !candidates.isEmpty() ) {
            log.warn(
                    "Legacy LOCAL attachment bytes missing from LOCAL and S3. attachmentId={}, candidates={}",
                    attachment.getId(),
                    candidates
            );
        }

        return Optional.empty();
    }

    private void addLegacyS3KeyCandidates(Set<String> candidates, String value) {
        if ( value == null || value.isBlank() ) {
            return;
        }

        String trimmed = value.trim();

        try {
            Path rawPath = Paths.get( trimmed );
            // A relative path without ".." or a leading separator is tried as a key. Example:
            // "uploads/a.bin" adds "uploads/a.bin" and "a.bin", while "/var/x/a.bin" adds only
            // "a.bin".
            if ( !rawPath.isAbsolute()
                    && !trimmed.contains( ".." )
                    && !trimmed.startsWith( "/" )
                    && !trimmed.startsWith( "\\" ) ) {
                candidates.add( trimmed );
            }

            Path fileName = rawPath.getFileName();
            if ( fileName != null ) {
                String safeName = fileName.toString();
                // The basenames "." and ".." are never candidates.
                if ( !safeName.isBlank() && !".".equals( safeName ) && !"..".equals( safeName ) ) {
                    candidates.add( safeName );
                }
            }
        }
        catch (Exception e) {
            // Broken legacy path: do not pass it to storage.
        }
    }

    private void repairLegacyLocalAttachmentMetadata(Attachment attachment, String s3Key) {
        try {
            // Switches the row to S3, with the bucket as path and the found key as file name, and
            // bumps the version.
            attachment.setStorageType( FileStorageType.S3 );
            attachment.setStoragePath( contentStorageService.getS3Bucket() );
            attachment.setFileName( s3Key );
            attachment.setUpdatedAt( new Date() );
            attachment.setVersion(
                    (attachment.getVersion() == null ? 0L : attachment.getVersion()) + 1L
            );

            Attachment saved = attachmentRepository.save( attachment );

            // The repair is logged as UPDATE, attributed to the owner and the fixed sync device.
            changeLogService.logChange(
                    saved,
                    saved.getOwnerId(),
                    deviceIdForChangeLog( null ),
                    "UPDATE",
                    saved.getVersion()
            );

            log.info(
                    "Repaired legacy LOCAL attachment metadata from S3. attachmentId={}, key={}",
                    saved.getId(),
                    s3Key
            );
        }
        catch (Exception e) {
            // Failures are logged, and the caller still reads the bytes through the found key.
            log.warn(
                    "Failed to persist legacy LOCAL attachment S3 repair. attachmentId={}, key={}",
                    attachment.getId(),
                    s3Key,
                    e
            );
        }
    }

    private void indexAttachmentQuietly(Attachment saved) {
        // There is nothing to index without a service or a saved id.
        if ( indexingService == null || saved == null || saved.getId() == null ) {
            return;
        }
        try {
            indexingService.indexAttachment( saved.getId() );
        }
        catch (Exception e) {
            // Failures are logged, and the save that triggered indexing stands.
            log.warn( "Attachment index enqueue skipped for {}: {}", saved.getId(), e.toString() );
        }
    }

    private void assertDiskGuardWritable(UUID userId, UUID sourceId) {
        // The source id passed is the caller's device id.
        if ( diskGuardService != null ) {
            diskGuardService.assertWritable( userId, sourceId );
        }
    }

    private void recordDiskGuardMutation(Attachment attachment,
                                         UUID userId,
                                         UUID sourceId,
                                         String operation,
                                         com.eldanix.model.AttachmentVersion archived,
                                         String previousName,
                                         String currentName,
                                         byte[] currentBytes) {
        // Skipped when Disk Guard is absent or disabled, or when the row is null.
        if ( diskGuardService == null || attachment == null || !diskGuardService.isEnabled() ) {
            return;
        }
        try {
            byte[] previousBytes = null;
            // Previous bytes are loaded only when there is an archived version and Disk Guard
            // reports that it needs them for these sizes.
            if ( archived != null
                    && attachmentVersionService != null
                    && diskGuardService.needsPreviousBytes( currentBytes, archived.getFileSize() ) ) {
                try {
                    previousBytes = attachmentVersionService.content( archived );
                }
                catch (Exception e) {
                    // Missing previous bytes must not block the mutation record.
                    log.warn( "Disk Guard could not inspect previous attachment bytes {}", attachment.getId() );
                }
            }
            // The workspace is resolved as for quota; a file without a resolvable parent records a
            // null workspace.
            UUID workspaceId = resolveRealParentForAttachment( attachment )
                    .map( this::resolveWorkspaceIdForQuota )
                    .orElse( null );
            diskGuardService.recordMutation(
                    attachment.getId(),
                    workspaceId,
                    userId,
                    sourceId,
                    operation,
                    archived == null ? null : archived.getVersionNumber(),
                    previousName,
                    currentName,
                    previousBytes,
                    currentBytes,
                    Instant.now()
            );
        }
        catch (RuntimeException e) {
            // A failed record must not turn the successful file change into a failure.
            log.warn( "Disk Guard skipped mutation of {}: {}", attachment.getId(), e.toString() );
        }
    }

    /**
     * One decision for anonymous access: whether the file opens publicly, which methods are
     * required, which items hold the PIN and OTP to check, and which item is the public root.
     */
    public record AttachmentPublicAccess(
            boolean publiclyViewable,
            Set<AccessMethod> requiredMethods,
            UUID pinTargetId,
            UUID otpTargetId,
            UUID publicRootId
    ) {
        /**
         * The decision for files that can never open publicly.
         */
        private static AttachmentPublicAccess closed() {
            return new AttachmentPublicAccess( false, Set.of(), null, null, null );
        }
    }

    /**
     * Thrown by restoreAttachment when another live file already uses the trash name; the message
     * names the identifier and the attachment id.
     */
    public static class RestoreConflictException extends RuntimeException {
        public RestoreConflictException(UUID attachmentId, String identifier) {
            super( "Live file already exists for " + identifier
                    + " (attachment " + attachmentId + ")" );
        }
    }
}
