package com.eldanix.service;

import com.eldanix.collab.YjsStateInvalidator;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Change;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.UnoCollection;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.CoverPictureResponse;
import com.eldanix.payload.request.CreatePageRequest;
import com.eldanix.payload.request.UpdatePageRequest;
import com.eldanix.payload.response.PageResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PageRepository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Page reads, writes, response building and the PIN/TOTP gates. PIN and TOTP gates climb the
 * parent chain, so a PIN on a published ancestor also guards its descendants.
 */
@Service
@AllArgsConstructor
public class PageService {

    private final EntityManager entityManager;
    private final LoggingService loggingService;
    private final ContentStorageService contentStorageService;
    private final PageContentCache pageContentCache;
    private final PageRepository pageRepository;
    private final UnoService unoService;
    private final VideoChapterEmbedFlagService videoChapterEmbedFlagService;
    private final PinService pinService;
    private final TotpService totpService;
    private final DeviceIdResolver deviceIdResolver;
    private final YjsStateInvalidator yjsStateInvalidator;

    private UUID resolveDeviceIdUuid(String deviceId) {
        return deviceIdResolver.resolve(deviceId);
    }

    private String resolveDeviceIdString(String deviceId) {
        return resolveDeviceIdUuid(deviceId).toString();
    }

    // ---------------------------------------------------------------------
    // Data access
    // ---------------------------------------------------------------------

    public List<Page> findPagesByParent(UUID parentId, ParentType parentType) {
        return entityManager.findPagesByParent(parentId, parentType);
    }

    public void saveOrUpdatePage(Page page, UUID userId, UUID deviceId) throws IOException {
        // Field-level copy onto the stored page (or a fresh one if none exists yet).
        Optional<Page> existing = pageRepository.findById(page.getId());
        Page oldPage = new Page();
        if (existing.isPresent()) {
            oldPage = existing.get();
        }

        // Every listed field is overwritten from the incoming page, nulls included, along with
        // createdAt and version. Fields not listed, such as drafts, iscrypted, deletedAt and the
        // collection link, keep their stored values.
        oldPage.setId(page.getId());
        oldPage.setTitle(page.getTitle());
        // Name mirrors title here too, so a title change always renames the page.
        oldPage.setName(page.getTitle());
        oldPage.setIcon(page.getIcon());
        oldPage.setContentText(videoChapterEmbedFlagService.enableStoredChapters(page.getContentText()));
        oldPage.setPlainText(page.getPlainText());
        oldPage.setCoverPictureUrl(page.getCoverPictureUrl());
        oldPage.setFullWidth(page.isFullWidth());
        oldPage.setSmallText(page.isSmallText());
        oldPage.setLock(page.isLock());
        oldPage.setCanDuplicate(page.isCanDuplicate());
        oldPage.setCanCopySelection(page.isCanCopySelection());
        oldPage.setShowSidebar(page.isShowSidebar());
        oldPage.setShowHeader(page.isShowHeader());
        oldPage.setPublic(page.isPublic());
        oldPage.setHasChildren(page.isHasChildren());
        oldPage.setShortUrl(page.getShortUrl());
        oldPage.setPath(page.getPath());
        oldPage.setVerticalPosition(page.getVerticalPosition());
        oldPage.setReference(page.getReference());
        oldPage.setFont(page.getFont());
        oldPage.setStorageType(page.getStorageType());
        oldPage.setFilePath(page.getFilePath());
        oldPage.setFavorite(page.getFavorite());
        oldPage.setParentId(page.getParentId());
        oldPage.setUpdatedAt(page.getUpdatedAt());
        oldPage.setCreatedAt(page.getCreatedAt());
        oldPage.setDeleted(page.isDeleted());
        oldPage.setVersion(page.getVersion());
        oldPage.setOrder(page.getOrder());
        oldPage.setParentType(page.getParentType());

        pageRepository.save(oldPage);
    }

    /**
     * Utility to find a page by shortUrl using the repository.
     */
    public Optional<Page> findByShortUrl(String idOrShortUrl) {
        return pageRepository.findByShortUrl(idOrShortUrl);
    }

    /**
     * Builds a new Page entity from a CreatePageRequest.
     */
    public Page buildNewPageFromRequest(CreatePageRequest req) {
        Page newPage = new Page();
        newPage.setTitle(req.getTitle());
        newPage.setName(req.getTitle());
        newPage.setIcon(req.getIcon());

        // Without a cover picture in the request, both the cover URL and verticalPosition stay
        // unset.
        if (req.getCoverPicture() != null) {
            newPage.setCoverPictureUrl(req.getCoverPicture().getUrl());
            newPage.setVerticalPosition(req.getCoverPicture().getVerticalPosition());
        }

        newPage.setContentText(videoChapterEmbedFlagService.enableStoredChapters(req.getContent()));
        newPage.setPlainText(req.getPlainText());
        newPage.setFavorite(req.getFavorite());

        if (req.getPageSettings() != null) {
            // The "default" font applies only when pageSettings is sent without a font. With no
            // pageSettings at all, the entity's own default stays, and buildPageResponse reports
            // null as "default" anyway.
            newPage.setFont(req.getPageSettings().getFont() != null ? req.getPageSettings().getFont() : "default");
            newPage.setSmallText(req.getPageSettings().isSmallText());
            newPage.setFullWidth(req.getPageSettings().isFullWidth());
            newPage.setLock(req.getPageSettings().isLock());
        }

        if (req.getPublicAccess() != null) {
            newPage.setCanDuplicate(req.getPublicAccess().isCanDuplicate());
            newPage.setCanCopySelection(req.getPublicAccess().isCanCopySelection());
            newPage.setShowSidebar(req.getPublicAccess().isShowSidebar());
            newPage.setShowHeader(req.getPublicAccess().isShowHeader());
        }

        newPage.setPath(req.getPath());
        newPage.setIscrypted(req.isIscrypted());
        // Falls back to 0 when the request carries no order.
        newPage.setOrder(req.getOrder() != null ? req.getOrder() : 0);
        // Deleted pages are marked with a real date. New pages get the epoch, so formatDate emits
        // "1970-01-01T00:00:00.000Z" instead of omitting deletedAt.
        newPage.setDeletedAt(new Date(0));
        newPage.setDeleted(false);

        return newPage;
    }

    /**
     * Sets parentId and parentType on the new page entity.
     */
    public void setParentForNewPage(CreatePageRequest req, Page newPage) {
        // Only a null or empty parentId falls back to the workspace. A whitespace-only parentId
        // takes this branch and fails in parseRequiredUuid with "parentId is required".
        if (req.getParentId() != null && !req.getParentId().isEmpty()) {
            UUID parentId = parseRequiredUuid(req.getParentId(), "parentId");
            ParentType parentType = ParentType.fromValue(req.getParentType());
            WorkspaceItem parent = entityManager.findWorkspaceItemById(parentId, parentType)
                .orElseThrow(() -> new IllegalArgumentException("Parent not found"));
            // The stored parent id is taken from the loaded item, so the parent must exist with
            // the given type.
            newPage.setParentId(parent.getId());
            newPage.setParentType(parentType);
        } else {
            UUID workspaceId = parseRequiredUuid(req.getWorkspaceId(), "workspaceId");
            WorkspaceItem workspace = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE)
                .orElseThrow(() -> new IllegalArgumentException("Workspace not found"));
            newPage.setParentId(workspace.getId());
            newPage.setParentType(ParentType.WORKSPACE);
        }
    }

    private UUID parseRequiredUuid(String value, String fieldName) {
        // Values are trimmed before parsing, so " <uuid> " is accepted. Blank input reports "is
        // required" rather than a format error.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(fieldName + " must be a valid UUID", ex);
        }
    }

    /**
     * Throws PageNotFoundException if the page doesn't exist.
     */
    public Page findPageOrThrow(UUID pageId) {
        // The cast relies on PAGE lookups returning Page instances. Any other WorkspaceItem type
        // would raise ClassCastException here.
        return entityManager.findWorkspaceItemById(pageId, ParentType.PAGE)
            .map(p -> (Page) p)
            .orElseThrow(() -> new PageNotFoundException("Page not found"));
    }

    /**
     * Loads external content from file if the page's storage type is not DATABASE.
     */
    public void loadExternalContentIfNeeded(Page page) {
        ContentStorageType storageType = page.getStorageType();
        // A null or DATABASE storage type returns before the draft step as well, so draft markers
        // are resolved only for external storage.
        if (storageType == null || storageType == ContentStorageType.DATABASE) {
            return;
        }

        // With no filePath, published content is left as stored, but external draft markers below
        // are still resolved.
        if (page.getFilePath() != null) {
            try {
                // Published content and plain text are looked up by page id, version and file
                // path. A version change reads a different entry.
                String content = pageContentCache.loadPublishedContent(page.getId(), page.getVersion(), page.getFilePath(), storageType);
                page.setContentText(content);
                String plain = pageContentCache.loadPublishedPlain(page.getId(), page.getVersion(), page.getFilePath(), storageType);
                page.setPlainText(plain);
            } catch (IOException e) {
                // Wrap IOException into an unchecked exception.
                throw new ExternalContentLoadException("Failed to load external content for page: " + page.getId(), e);
            }
        }

        // If a draft marker is present, resolve the draft from external storage so callers
        // see actual content; on failure the draft is cleared.
        if (PageContentMarkers.isExternalDraftMarker(page.getDraftContent())
                || PageContentMarkers.isExternalDraftMarker(page.getDraftPlain())) {
            try {
                String draftContent = pageContentCache.loadDraftContent(page.getId(), storageType);
                String draftPlain = pageContentCache.loadDraftPlain(page.getId(), storageType);
                page.setDraftContent(draftContent);
                page.setDraftPlain(draftPlain);
            } catch (IOException ignored) {
                // Drafts are cleared only on this in-memory entity. Nothing is written back to
                // storage here.
                page.setDraftContent(null);
                page.setDraftPlain(null);
            }
        }
    }

    /**
     * Applies updates from an UpdatePageRequest to a page entity.
     * Returns the list of detected changes for versioning.
     */
    public List<Change> applyPageUpdatesForUpdateRequest(Page page, UpdatePageRequest req) {
        List<Change> changes = new ArrayList<>();

        // title
        String oldTitle = page.getTitle();
        String newTitle = req.getTitle();
        // A null field in the request means "leave unchanged". This method can never clear a field
        // to null, and each Change is added only when the value really differs.
        if (newTitle != null && !Objects.equals(oldTitle, newTitle)) {
            // Name is kept equal to title. Only one "title" Change is recorded for both fields.
            page.setTitle(newTitle);
            page.setName(newTitle);
            changes.add(new Change("title", oldTitle, newTitle));
        }

        // icon
        String oldIcon = page.getIcon();
        String newIcon = req.getIcon();
        if (newIcon != null && !Objects.equals(oldIcon, newIcon)) {
            page.setIcon(newIcon);
            changes.add(new Change("icon", oldIcon, newIcon));
        }

        // coverPicture
        if (req.getCoverPicture() != null) {
            String oldUrl = page.getCoverPictureUrl();
            String newUrl = req.getCoverPicture().getUrl();
            if (newUrl != null && !Objects.equals(oldUrl, newUrl)) {
                page.setCoverPictureUrl(newUrl);
                changes.add(new Change("coverPictureUrl", oldUrl, newUrl));
            }
            Integer oldVert = page.getVerticalPosition();
            Integer newVert = req.getCoverPicture().getVerticalPosition();
            if (newVert != null && !Objects.equals(oldVert, newVert)) {
                page.setVerticalPosition(newVert);
                changes.add(new Change("verticalPosition", oldVert, newVert));
            }
        }

        // contentText: only applies when the client explicitly sends "content".
        String oldContent = page.getContentText();
        if (req.getContent() != null) {
            String newContent = videoChapterEmbedFlagService.enableStoredChapters(req.getContent());
            // The comparison uses the value after enableStoredChapters. A request that matches the
            // stored content once transformed records no change and leaves Yjs state alone.
            if (newContent != null && !Objects.equals(oldContent, newContent)) {
                page.setContentText(newContent);
                changes.add(new Change("contentText", oldContent, newContent));
                // Content rewritten outside Yjs: drop the now-stale persisted Yjs state.
                yjsStateInvalidator.invalidate(page.getId());
            }
        }

        // plainText (only if provided)
        if (req.getPlainText() != null) {
            String oldPlain = page.getPlainText();
            String newPlain = req.getPlainText();
            if (newPlain != null && !Objects.equals(oldPlain, newPlain)) {
                page.setPlainText(newPlain);
                changes.add(new Change("plainText", oldPlain, newPlain));
            }
        }

        // favorite
        List<String> oldFav = page.getFavorite();
        List<String> newFav = req.getFavorite();
        if (newFav != null && !Objects.equals(oldFav, newFav)) {
            page.setFavorite(newFav);
            changes.add(new Change("favorite", oldFav, newFav));
        }

        // pageSettings
        if (req.getPageSettings() != null) {
            String oldFont = page.getFont();
            String newFont = req.getPageSettings().getFont();
            if (newFont != null && !Objects.equals(oldFont, newFont)) {
                page.setFont(newFont);
                changes.add(new Change("font", oldFont, newFont));
            }

            Boolean oldSmall = page.isSmallText();
            Boolean newSmall = req.getPageSettings().getSmallText();
            if (newSmall != null && !Objects.equals(oldSmall, newSmall)) {
                page.setSmallText(newSmall);
                changes.add(new Change("smallText", oldSmall, newSmall));
            }

            Boolean oldFull = page.isFullWidth();
            Boolean newFull = req.getPageSettings().getFullWidth();
            if (newFull != null && !Objects.equals(oldFull, newFull)) {
                page.setFullWidth(newFull);
                changes.add(new Change("fullWidth", oldFull, newFull));
            }

            Boolean oldLock = page.isLock();
            Boolean newLock = req.getPageSettings().getLock();
            if (newLock != null && !Objects.equals(oldLock, newLock)) {
                page.setLock(newLock);
                changes.add(new Change("lock", oldLock, newLock));
            }
        }

        // publicAccess
        if (req.getPublicAccess() != null) {
            UpdatePageRequest.PublicAccessRequest pa = req.getPublicAccess();

            // The null check must come first. Comparing the primitive with the Boolean unboxes it,
            // and that throws on null.
            if (pa.getCanDuplicate() != null && page.isCanDuplicate() != pa.getCanDuplicate()) {
                boolean oldVal = page.isCanDuplicate();
                boolean newVal = pa.getCanDuplicate();
                page.setCanDuplicate(newVal);
                changes.add(new Change("canDuplicate", oldVal, newVal));
            }

            if (pa.getShowSidebar() != null && page.isShowSidebar() != pa.getShowSidebar()) {
                boolean oldVal = page.isShowSidebar();
                boolean newVal = pa.getShowSidebar();
                page.setShowSidebar(newVal);
                changes.add(new Change("showSidebar", oldVal, newVal));
            }

            if (pa.getShowHeader() != null && page.isShowHeader() != pa.getShowHeader()) {
                boolean oldVal = page.isShowHeader();
                boolean newVal = pa.getShowHeader();
                page.setShowHeader(newVal);
                changes.add(new Change("showHeader", oldVal, newVal));
            }

            if (pa.getCanCopySelection() != null && page.isCanCopySelection() != pa.getCanCopySelection()) {
                boolean oldVal = page.isCanCopySelection();
                boolean newVal = pa.getCanCopySelection();
                page.setCanCopySelection(newVal);
                changes.add(new Change("canCopySelection", oldVal, newVal));
            }
        }

        // path
        String oldPath = page.getPath();
        String newPath = req.getPath();
        if (newPath != null && !Objects.equals(oldPath, newPath)) {
            page.setPath(newPath);
            changes.add(new Change("path", oldPath, newPath));
        }

        // iscrypted
        Boolean oldCrypt = page.isIscrypted();
        Boolean newCrypt = req.getIscrypted();
        if (newCrypt != null && !Objects.equals(oldCrypt, newCrypt)) {
            page.setIscrypted(newCrypt);
            changes.add(new Change("iscrypted", oldCrypt, newCrypt));
        }

        // order
        Integer oldOrder = page.getOrder();
        Integer newOrder = req.getOrder();
        if (newOrder != null && !Objects.equals(oldOrder, newOrder)) {
            page.setOrder(newOrder);
            changes.add(new Change("order", oldOrder, newOrder));
        }

        // Nothing is persisted here. The caller saves the page, and changes are listed in this
        // fixed field order.
        return changes;
    }

    // Generic helper for null-safe update; returns whether the value was set.
    private <T> boolean updateFieldIfDifferent(Supplier<T> getter, Consumer<T> setter, T newValue) {
        if (newValue != null && !Objects.equals(getter.get(), newValue)) {
            setter.accept(newValue);
            return true;
        }
        return false;
    }

    /**
     * Builds a PageResponse DTO from a page entity.
     */
    public PageResponse buildPageResponse(Page page) {
        PageResponse resp = new PageResponse();
        resp.setId(page.getId());
        resp.setTitle(page.getTitle());
        resp.setIcon(page.getIcon());
        resp.setOrder(page.getOrder());
        resp.setVersion(page.getVersion());
        resp.setHasUnoCollection(page.isHasCollection());
        if (page.isHasCollection()) {
            resp.setUnoCollectionId(page.getLinkedCollectionId());
        }

        if (page.getCoverPictureUrl() != null) {
            CoverPictureResponse cp = new CoverPictureResponse();
            cp.setUrl(page.getCoverPictureUrl());
            cp.setVerticalPosition(page.getVerticalPosition());
            resp.setCoverPicture(cp);
        }

        resp.setContent(page.getContentText());
        resp.setPlainText(page.getPlainText());

        if (page.getFavorite() != null) {
            // The favorite list is copied so the response does not share the entity's list. Null
            // becomes an empty list.
            resp.setFavorite(new ArrayList<>(page.getFavorite()));
        } else {
            resp.setFavorite(Collections.emptyList());
        }
        // Only draftContent decides hasDraft. A draft with plain text but empty content reports
        // false.
        boolean hasDraft = page.getDraftContent() != null && !page.getDraftContent().isEmpty();
        resp.setHasDraft(hasDraft);
        resp.setDraftContent(page.getDraftContent());
        resp.setDraftPlain(page.getDraftPlain());

        PageResponse.PageSettingsResponse psr = new PageResponse.PageSettingsResponse();
        psr.setFont(page.getFont() != null ? page.getFont() : "default");
        psr.setSmallText(page.isSmallText());
        psr.setFullWidth(page.isFullWidth());
        psr.setLock(page.isLock());
        resp.setPageSettings(psr);

        PageResponse.PublicAccessResponse pa = new PageResponse.PublicAccessResponse();
        pa.setCanDuplicate(page.isCanDuplicate());
        pa.setShowSidebar(page.isShowSidebar());
        pa.setShowHeader(page.isShowHeader());
        pa.setCanCopySelection(page.isCanCopySelection());
        resp.setPublicAccess(pa);

        resp.setPath(page.getPath());
        // workspaceId is filled only for pages whose direct parent is a workspace. Nested pages
        // carry only parentId.
        if (page.getParentType() == ParentType.WORKSPACE && page.getParentId() != null) {
            resp.setWorkspaceId(page.getParentId().toString());
        }

        resp.setReference(page.getReference());
        resp.setCreatedAt(formatDate(page.getCreatedAt()));
        resp.setUpdatedAt(formatDate(page.getUpdatedAt()));

        if (page.getParentType() != null) {
            resp.setParentType(page.getParentType().getValue());
        }

        resp.setIsDeleted(page.isDeleted());
        if (page.getDeletedAt() != null) {
            resp.setDeletedAt(formatDate(page.getDeletedAt()));
        }

        resp.setIsPublic(page.isPublic());

        // These optional flags are set only when true or non-null. Otherwise they keep whatever
        // PageResponse defaults to.
        if (page.isHasChildren()) {
            resp.setIncludeChildren(true);
        }

        if (page.getParentId() != null) {
            resp.setParentId(page.getParentId());
        }

        if (page.isIscrypted()) {
            resp.setIscrypted(true);
        }

        if (page.getShortUrl() != null) {
            resp.setShortUrl(page.getShortUrl());
        }

        if (page.getPublicRootId() != null) {
            resp.setPublicRootId(page.getPublicRootId());
        }

        return resp;
    }

    /**
     * Builds a page response with title, content and drafts blanked, carrying the PIN error
     * in the status chain.
     */
    public PageResponse buildRestrictedPageResponse(Page page, String pinError) {
        PageResponse resp = buildPageResponse(page);
        // Blanked with "" rather than null. Icon, cover, path, shortUrl and settings still come
        // through from buildPageResponse.
        resp.setContent("");
        resp.setPlainText("");
        resp.setTitle("");
        resp.setDraftContent("");
        resp.setDraftPlain("");
        resp.setStatusChain(pinError);
        return resp;
    }

    /**
     * Checks the PIN for a page. A null {@code providedPin} is checked as an empty string.
     */
    public boolean checkPinIfPresent(UUID pageId, String providedPin) {
        // Mapping null to "" means pinService never receives a null PIN.
        String pinValue = providedPin != null ? providedPin : "";
        return pinService.checkPin(pageId, pinValue);
    }

    /**
     * Returns {@code true} when the item itself, or one of its published ancestors, holds a PIN.
     */
    public boolean requiresPublishedPin(WorkspaceItem item) {
        return findPublishedPinHolder(item).isPresent();
    }

    public long pinThrottleRetryAfterSeconds(WorkspaceItem item) {
        return pinThrottleRetryAfterSeconds(item, "x");
    }

    /**
     * Returns the PIN throttle retry-after in seconds, keyed on the id of the governing PIN
     * holder (or the item itself when no PIN applies).
     */
    public long pinThrottleRetryAfterSeconds(WorkspaceItem item, String providedPin) {
        // The throttle is keyed on the holder id. Wrong PINs tried on different pages under the
        // same PIN-holding ancestor share one retry-after window.
        UUID holderId = findPublishedPinHolder(item).orElse(item.getId());
        return pinService.throttleRetryAfterSeconds(holderId, providedPin);
    }

    /**
     * Verifies a caller-supplied PIN against the governing PIN, checking it on the holder's id
     * (or the item's own id when no PIN applies).
     */
    public boolean checkInheritedPin(WorkspaceItem item, String providedPin) {
        // With no holder, the check runs against the item's own id. The answer then depends on
        // what pinService.checkPin reports for an id without a PIN.
        UUID holderId = findPublishedPinHolder(item).orElse(item.getId());
        return checkPinIfPresent(holderId, providedPin);
    }

    /**
     * Returns the PIN that currently governs the given item, or empty when no PIN applies.
     */
    public Optional<String> publishedPinOf(WorkspaceItem item) {
        return findPublishedPinHolder(item).flatMap(pinService::getPin);
    }

    /**
     * PIN inheritance walker. Starts at {@code item} and ascends through parents, returning
     * the id of the first item that holds a PIN. The starting item counts regardless of its
     * published state; every ancestor must be published to count. A visited set stops the
     * walk on a parent cycle.
     */
    private Optional<UUID> findPublishedPinHolder(WorkspaceItem item) {
        Set<UUID> visited = new HashSet<>();
        WorkspaceItem current = item;
        // visited.add returns false on a repeated id, which ends the loop with an empty result. A
        // parent cycle therefore means no holder instead of an endless walk.
        while (current != null && current.getId() != null && visited.add(current.getId())) {
            // The starting item is checked leniently; ancestors must be public.
            boolean ownsPublication = (current == item) || current.isPublic();
            if (ownsPublication && pinService.hasPin(current.getId())) {
                return Optional.of(current.getId());
            }
            // A non-public ancestor is only skipped for the PIN check. The walk still climbs past
            // it, so a published grandparent's PIN can govern a child whose parent is unpublished.
            UUID parentId = current.getParentId();
            ParentType parentType = current.getParentType();
            if (parentId == null || parentType == null || parentType == ParentType.NONE) {
                break;
            }
            // A parent id that no longer resolves ends the walk with an empty result, as if no PIN
            // applied anywhere above.
            current = entityManager.findWorkspaceItemById(parentId, parentType).orElse(null);
        }
        return Optional.empty();
    }

    // ---------------------------------------------------------------------
    // TOTP / OTP gate — mirrors the inheritance-aware PIN gate above.
    // ---------------------------------------------------------------------

    /**
     * Returns {@code true} when the item itself, or one of its published ancestors, holds a TOTP.
     */
    public boolean requiresPublishedOtp(WorkspaceItem item) {
        return findPublishedOtpHolder(item).isPresent();
    }

    /**
     * Verifies a caller-supplied OTP code against the governing TOTP, checked on the holder's
     * id. Returns {@code false} when no TOTP applies.
     */
    public boolean checkInheritedOtp(WorkspaceItem item, String providedCode) {
        // Unlike checkInheritedPin, this does not fall back to the item's own id. With no TOTP
        // holder it returns false rather than asking totpService.
        return findPublishedOtpHolder(item)
            .map(holderId -> checkOtpIfPresent(holderId, providedCode))
            .orElse(false);
    }

    /**
     * TOTP inheritance walker, the mirror of {@link #findPublishedPinHolder}: returns the id
     * of the starting item or the first published ancestor that holds a TOTP. A visited set
     * stops the walk on a parent cycle.
     */
    private Optional<UUID> findPublishedOtpHolder(WorkspaceItem item) {
        Set<UUID> visited = new HashSet<>();
        WorkspaceItem current = item;
        // Same stop rules as the PIN walker: repeated id, missing parent, or ParentType.NONE. Keep
        // the two walkers in step when changing either one.
        while (current != null && current.getId() != null && visited.add(current.getId())) {
            // The starting item is checked leniently; ancestors must be public.
            boolean ownsPublication = (current == item) || current.isPublic();
            if (ownsPublication && totpService.hasTotp(current.getId())) {
                return Optional.of(current.getId());
            }
            UUID parentId = current.getParentId();
            ParentType parentType = current.getParentType();
            if (parentId == null || parentType == null || parentType == ParentType.NONE) {
                break;
            }
            current = entityManager.findWorkspaceItemById(parentId, parentType).orElse(null);
        }
        return Optional.empty();
    }

    /**
     * Checks an OTP code (TOTP) for a page. A null {@code providedCode} is checked as an
     * empty string.
     */
    public boolean checkOtpIfPresent(UUID pageId, String providedCode) {
        String code = providedCode != null ? providedCode : "";
        return totpService.checkTotp(pageId, code);
    }

    /**
     * Delegate helper to ensure we have a device ID.
     * Resolves it to a UUID and returns its string form.
     */
    public String ensureDeviceId(String deviceId) {
        return resolveDeviceIdString(deviceId);
    }

    /**
     * Formats a Date into ISO 8601 string.
     */
    public String formatDate(Date date) {
        if (date == null) return null;
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The 'Z' is a
        // literal, valid only because the zone is fixed to UTC; for example, new Date(0) gives
        // "1970-01-01T00:00:00.000Z".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    // ---------------------------------------------------------------------
    // Exception types
    // ---------------------------------------------------------------------

    public static class PageNotFoundException extends RuntimeException {
        public PageNotFoundException(String message) {
            super(message);
        }
    }

    public static class ExternalContentLoadException extends RuntimeException {
        public ExternalContentLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Updates the page in the database, attributed to its updater, else its creator,
     * else a random id.
     */
    @Transactional
    public void mergeDraftAndUpdate(Page page) throws IOException {
        // Attribution falls back from updater to creator, then to a fresh random UUID on every
        // call.
        UUID actor = page.getUpdatedBy();
        if (actor == null) {
            actor = page.getCreatedBy();
        }
        if (actor == null) {
            actor = java.util.UUID.randomUUID();
        }
        UUID devId = resolveDeviceIdUuid(null);
        entityManager.updateWorkspaceItem(page, actor, devId);
    }

    /**
     * Ensures that the given pageId has a Uno Collection.
     * If none is linked yet, creates a new one named "Uno for page " plus the page name.
     * Marks the page as having a collection and links the collection id.
     *
     * @param pageId   The ID of the page to enable Uno on
     * @param userId   The user making this change (owner)
     * @param deviceId The device ID (unused)
     */
    @Transactional
    public void enableUnoCollectionForPage(UUID pageId, UUID userId, String deviceId) {
        Page page = pageRepository.findById(pageId)
            .orElseThrow(() -> new NoSuchElementException("Page not found: " + pageId));

        // Returning early keeps this idempotent. A second call creates no extra collection.
        if (page.isHasCollection()) {
            // Already has a Uno Collection linked
            return;
        }

        // Create a new Uno Collection
        UnoCollection unoColl = unoService.createCollection(
            "Uno for page " + page.getName(),
            null,
            userId
        );

        // Link it to this page
        page.setHasCollection(true);
        page.setLinkedCollectionId(unoColl.getId());
        pageRepository.save(page);
    }

    /**
     * Links an existing collection to a page if none is already linked.
     * If the page already has a linked collection, throws an exception.
     */
    @Transactional
    public void linkUnoCollection(UUID pageId, UUID existingCollectionId, UUID userId) {
        Page page = pageRepository.findById(pageId)
            .orElseThrow(() -> new NoSuchElementException("Page not found: " + pageId));

        // Unlike enableUnoCollectionForPage, an existing link is an error here, not a no-op.
        if (page.isHasCollection()) {
            // Page already has a collection!
            throw new IllegalStateException("Page already has a UNO collection!");
        }

        // Check if the collection actually exists
        UnoCollection coll = unoService.getCollection(existingCollectionId);
        // A missing collection is detected by a null return from getCollection, before the page is
        // touched.
        if (coll == null) {
            throw new NoSuchElementException("UNO Collection not found: " + existingCollectionId);
        }

        page.setLinkedCollectionId(existingCollectionId);
        page.setHasCollection(true);
        pageRepository.save(page);

        loggingService.logInfo("User " + userId + " linked collection "
            + existingCollectionId + " to page " + pageId);
    }

    /**
     * Synchronously fetches a Page with payload (content text) by its ID.
     * Delegates to PageRepository.
     */
    @Transactional(readOnly = true)
    public Page findPageWithPayloadOrThrow(UUID id) {
        return pageRepository.findOneWithPayloadById(id)
            .orElseThrow(() -> new PageNotFoundException("Page not found"));
    }

    /**
     * Synchronously fetches a Page with payload by its shortUrl.
     * Delegates to PageRepository.
     */
    @Transactional(readOnly = true)
    public Page findPageWithPayloadByShortUrlOrThrow(String shortUrl) {
        return pageRepository.findOneWithPayloadByShortUrl(shortUrl)
            .orElseThrow(() -> new PageNotFoundException("Page not found by shortUrl"));
    }

    /**
     * Publishes the draft content of a page (if any) to the main contentText
     * and clears the draft fields.
     *
     * @param pageId   The ID of the page to publish
     * @param userId   The user performing the publish (used for updatedBy)
     * @param deviceId The device ID (for updateWorkspaceItem calls)
     * @return The page, updated if a draft was published
     * @throws IllegalArgumentException if the page is not found
     */
    @Transactional
    public Page publishPage(UUID pageId, UUID userId, String deviceId) throws IOException {
        // A missing page surfaces here as IllegalArgumentException, not PageNotFoundException as
        // in the find methods.
        Page page = pageRepository.findOneWithPayloadById(pageId)
            .orElseThrow(() -> new IllegalArgumentException("Page not found: " + pageId));

        // When the draft row only holds an external marker, the draft body has to be
        // fetched from external storage before it is promoted.
        String draftContent = page.getDraftContent();
        String draftPlain = page.getDraftPlain();
        ContentStorageType storageTypeForDraft = page.getStorageType();
        boolean externalDraftMarker =
                storageTypeForDraft != null
                        && storageTypeForDraft != ContentStorageType.DATABASE
                        && (PageContentMarkers.isExternalDraftMarker(draftContent)
                                || PageContentMarkers.isExternalDraftMarker(draftPlain));

        // On a load failure the IOException propagates and the draft is left untouched in the
        // database and in external storage.
        if (externalDraftMarker) {
            String draftBasePath = contentStorageService.buildPageDraftBasePath(page.getId());
            draftContent = contentStorageService.loadContent(draftBasePath, storageTypeForDraft);
            draftPlain = contentStorageService.loadPlainText(draftBasePath, storageTypeForDraft);
        }

        // A whitespace-only draft counts as no draft. Unless it came from an external marker, it
        // is left in the database untouched.
        if (draftContent != null && !draftContent.trim().isEmpty()) {
            page.setContentText(videoChapterEmbedFlagService.enableStoredChapters(draftContent));
            // plainText takes the draft's plain text as is, even when that is null.
            page.setPlainText(draftPlain);
            page.setDraftContent(null);
            page.setDraftPlain(null);
            // Replacing contentText outside Yjs invalidates the doc's persisted Yjs state.
            yjsStateInvalidator.invalidate(page.getId());
            // The external draft is deleted only after this update returns. If the update throws,
            // the external copy survives for a later publish.
            entityManager.updateWorkspaceItem(page, userId, resolveDeviceIdUuid(deviceId));
            // Drop the external draft now that it has been promoted.
            if (externalDraftMarker) {
                try { contentStorageService.deletePageDraftContent(page.getId(), storageTypeForDraft); }
                catch (IOException ignored) { /* best-effort cleanup */ }
            }
        } else if (externalDraftMarker) {
            // Storage held an empty draft — clear everything.
            pageRepository.updateDraft(pageId, null, null);
            // Reached when the external draft loaded but was blank. Both the database row and the
            // stored copy are cleared so the marker does not linger.
            try { contentStorageService.deletePageDraftContent(page.getId(), storageTypeForDraft); }
            catch (IOException ignored) { /* best-effort cleanup */ }
            page.setDraftContent(null);
            page.setDraftPlain(null);
        }
        // else: no draft, nothing to publish — return page as-is
        return page;
    }

}
