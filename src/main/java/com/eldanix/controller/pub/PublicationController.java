/*
 * REST endpoints for authenticated users that publish or unpublish a single item, a single
 * attachment, or a whole item hierarchy. Each handler makes or reuses a device id, parses
 * parentType, and branches into an attachment path or a workspace-item path. It checks the PUBLISH
 * right, then changes the public state, and for publish it ensures one PUBLIC VIEW permission
 * through PublicViewPermissions.ensure, which carries the PIN/OTP chain. Users with view access
 * are then notified. Optional collaborators (confidentiality check, context hooks, SendLinkLoop,
 * link expiry) are null-checked before each use, so a missing one only skips its step. Each
 * handler catches every exception and returns ERR500; the hierarchy handlers first map
 * NoSuchElementException to 404.
 */
package com.eldanix.controller.pub;

import com.eldanix.confidentiality.ConfidentialityService;
import com.eldanix.linkexpiry.PublicLinkExpiryService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.objectcontext.ObjectContextHooks;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.DrivePublications;
import com.eldanix.sendlink.SendLinkLoop;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ItemSeoService;
import com.eldanix.service.WorkspaceItemService;
import com.eldanix.socket.NotificationSocketService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер для публикации и снятия публикации с элементов.
 * Позволяет управлять видимостью элементов в публичном доступе.
 */
@RestController
@RequestMapping("/v1/publication")
@RequiredArgsConstructor
@PreAuthorize("isAuthenticated()")
public class PublicationController {

    /** Проверка уровня конфиденциальности перед выдачей публичной ссылки. Опциональный. */
    @Autowired(required = false)
    private ConfidentialityService confidentialityService;

    /** Хуки контекста объекта при расшаривании. Опциональный. */
    @Autowired(required = false)
    private ObjectContextHooks objectContextHooks;

    /** Фиксация публикации форм и дисков. Опциональный. */
    @Autowired(required = false)
    private SendLinkLoop sendLinkLoop;

    /** Срок жизни публичной ссылки. Опциональный. */
    @Autowired(required = false)
    private PublicLinkExpiryService publicLinkExpiry;

    /**
     * Package-private setter, so code in the same package can swap the optional SendLinkLoop
     * without the container. A null here turns off all publication recording in loopPublished and
     * drivePublished.
     */
    void setSendLinkLoop(SendLinkLoop sendLinkLoop) {
        this.sendLinkLoop = sendLinkLoop;
    }

    /**
     * Package-private setter for the optional expiry service. A null value makes forgetExpiry a
     * no-op, and ensure then skips forgetIfClosed.
     */
    void setPublicLinkExpiry(PublicLinkExpiryService publicLinkExpiry) {
        this.publicLinkExpiry = publicLinkExpiry;
    }

    /** Сброс срока ссылки после снятия публикации; no-op, если сервис НЕ сконфигурирован. Ошибки игнорируются. */
    private void forgetExpiry(UUID itemId) {
        // With no expiry service configured there is nothing to reset, so unpublish goes ahead
        // without it.
        if (publicLinkExpiry == null) return;
        // Runtime errors are swallowed. forgetExpiry runs after permissions are deleted and users
        // are notified, so an exception here would otherwise reach the outer catch and report
        // ERR500 for an unpublish that has already been applied.
        try {
            publicLinkExpiry.clear(itemId);
        } catch (RuntimeException ignored) {
        }
    }

    /** Фиксация публикации формы (FORM) или папки (FOLDER) в SendLinkLoop. */
    private void loopPublished(WorkspaceItem item, UserPrincipal user) {
        // The Form and Folder checks are independent. A Form is recorded with formPublished and a
        // Folder with drivePublished, both keyed by the item id. Any other item type, or a null
        // user, records nothing.
        if (sendLinkLoop != null && item instanceof Form && user != null) {
            sendLinkLoop.formPublished(user.getId(), item.getId());
        }
        // Folders go through the same drivePublished call that Drive attachments use in
        // drivePublished(Attachment, ...).
        if (sendLinkLoop != null && item instanceof Folder && user != null) {
            sendLinkLoop.drivePublished(user.getId(), item.getId());
        }
    }

    /** Публикация файла из Drive фиксируется в SendLinkLoop; прочие вложения пропускаются. */
    private void drivePublished(Attachment attachment, UserPrincipal user) {
        // Only attachments that DrivePublications.isDriveFile accepts are recorded. A null user or
        // an unconfigured loop skips the call.
        if (sendLinkLoop != null && user != null && DrivePublications.isDriveFile(attachment)) {
            sendLinkLoop.drivePublished(user.getId(), attachment.getId());
        }
    }

    /**
     * The final fields are required constructor arguments generated by RequiredArgsConstructor.
     * The Autowired(required = false) fields above are not final, so they stay outside that
     * constructor and may remain null.
     */
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final WorkspaceItemService workspaceItemService;
    private final NotificationSocketService notificationSocketService;
    private final AttachmentService attachmentService;
    /** Пересборка публичного SEO-слоя при публикации. */
    private final ItemSeoService itemSeoService;

    /**
     * Опубликовать элемент или вложение.
     *
     * @param entityId    ID элемента, который публикуем
     * @param parentType  тип элемента (ParentType)
     * @param pin         нужен ли PIN
     * @param otp         нужен ли 2FA/OTP
     * @param currentUser текущий пользователь
     * @param deviceId    ID устройства (если не задан — генерируется)
     * @return ответ об успешной публикации
     */
    @PostMapping("/publish")
    public ResponseEntity<Object> publishItem(
            @RequestParam UUID entityId,
            @RequestParam String parentType,
            @RequestParam(required = false, defaultValue = "false") boolean pin,
            @RequestParam(required = false, defaultValue = "false") boolean otp,
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        // Everything below runs inside one try. Any unexpected exception becomes an ERR500
        // response that includes the exception message, not a propagated error.
        try {
            // The device id is needed only for updateWorkspaceItem, where it is parsed with
            // UUID.fromString. A client value that is not a UUID therefore throws
            // IllegalArgumentException there, which the outer catch returns as ERR500.
            final String devId = ensureDeviceId(deviceId);
            final ParentType pt;
            try {
                // Trimming and upper-casing with Locale.ROOT lets input such as " folder " match
                // the constant FOLDER without locale-dependent case rules. Unknown names make
                // valueOf throw, which becomes a 400.
                pt = ParentType.valueOf(parentType.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Invalid parentType: " + parentType, "ERR_PARENT_TYPE"));
            }

            // 1) Вложение: право проверяется по самому вложению или его реальному родителю
            if (pt == ParentType.ATTACHMENT) {
                // Attachments are resolved through AttachmentService, not EntityManager, because
                // they have their own lookup and a separate permission path.
                Optional<Attachment> attOpt = attachmentService.findAttachmentById(entityId);
                if (attOpt.isEmpty()) {
                    return ResponseEntity.status(404).body(
                            new ApiErrorResponse(false, "Attachment not found", "ERR_ITEM_NOT_FOUND"));
                }
                // Attachment is the only type here that skips the confidentiality check, the
                // isPublic flag, the SEO refresh and notifications. It only ensures the public
                // permission, records a Drive publication and fires the context hook.
                Attachment att = attOpt.get();

                // Проверяем право на публикацию для вложения — напрямую или через реального родителя.
                boolean canPublish = hasPublishPermissionForAttachment(currentUser, att);
                // The check passes with PUBLISH on the attachment itself or on its resolved real
                // parent; see hasPublishPermissionForAttachment.
                if (!canPublish) {
                    return ResponseEntity.status(403).body(
                            new ApiErrorResponse(false, "No permission to publish", "ERR_NO_PUBLISH"));
                }

                // Создаём/обновляем PUBLIC VIEW + method-chain.
                createOrUpdatePublicViewPermission(att.getId(), pin, otp, currentUser);

                // Фиксируем публикацию файла из Drive.
                drivePublished(att, currentUser);
                // Хук контекста: вложение расшарено публичной ссылкой.
                if (objectContextHooks != null) {
                    // The "public_link" marker tells the hook that the share happened through a
                    // public link. The call is skipped when no hooks bean is present.
                    objectContextHooks.sharedAttachment(currentUser.getId(), att, "public_link");
                }

                // The success body reuses ApiErrorResponse with the success flag set to true and
                // the code SUCCESS_PUBLISH.
                return ResponseEntity.ok(
                        new ApiErrorResponse(true, "Attachment published (public) successfully", "SUCCESS_PUBLISH")
                );
            }

            // Ассистентские чаты не публикуются.
            if (pt == ParentType.ASSISTANTCHAT) {
                // The ATTACHMENT branch has already returned, so this check applies only to item
                // types. It refuses before any lookup or permission check runs.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Assistant chats are not published",
                                "ERR_PUBLISH_NOT_SUPPORTED"));
            }

            // 2) Обычный WorkspaceItem
            Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(entityId, pt);
            // A missing item gives a 404 before any permission check.
            if (opt.isEmpty()) {
                return ResponseEntity.status(404).body(
                        new ApiErrorResponse(false, "Item not found", "ERR_ITEM_NOT_FOUND"));
            }
            // The item type returned depends on pt. Later instanceof checks in loopPublished use
            // this concrete type.
            WorkspaceItem item = opt.get();

            // Проверяем право на публикацию
            boolean canPublish = accessManager.hasPermission(currentUser.getId().toString(), item.getId(), AccessRight.PUBLISH);
            // The PUBLISH right is checked on the item id with the user id as a string. Any false
            // result stops the request with 403.
            if (!canPublish) {
                return ResponseEntity.status(403).body(
                        new ApiErrorResponse(false, "No permission to publish", "ERR_NO_PUBLISH"));
            }

            // Уровень конфиденциальности может запрещать публичную ссылку → явный 409.
            if (confidentialityService != null && !confidentialityService.allowsPublicLink(pt, item.getId())) {
                // The confidentiality gate exists only when the service is configured. Without it,
                // every item that passes the PUBLISH check can get a public link.
                return ResponseEntity.status(409).body(new ApiErrorResponse(false,
                        "Уровень конфиденциальности не допускает публичную ссылку",
                        "ERR_CONFIDENTIALITY_FORBIDS_PUBLIC"));
            }

            // Ставим собственный publicRootId на самого себя
            // и помечаем item.isPublic = true
            if (!item.isPublic()) {
                // Flags are written only when the item is not yet public. Republishing an already
                // public item leaves its existing publicRootId alone and only refreshes the
                // permission chain below.
                item.setPublic(true);
                // Setting publicRootId to the item's own id marks it as the root of its own public
                // tree.
                item.setPublicRootId(item.getId());
                // A single update persists both fields, attributed to the current user and the
                // parsed device id.
                entityManager.updateWorkspaceItem(item, currentUser.getId(), UUID.fromString(devId));
            }

            // Создаём/обновляем PUBLIC VIEW + method-chain.
            createOrUpdatePublicViewPermission(item.getId(), pin, otp, currentUser);

            // Хук контекста: элемент расшарен публичной ссылкой.
            if (objectContextHooks != null) {
                // The hook receives the parsed type along with the item id, so it can tell item
                // kinds apart.
                objectContextHooks.sharedItem(currentUser.getId(), item.getId(), pt, "public_link");
            }

            // Фиксация публикации формы/папки.
            loopPublished(item, currentUser);

            // Пересобираем SEO-слой опубликованного элемента.
            itemSeoService.refreshSeoAfterPublish(item.getId(), true);

            // Шлём нотификацию, что объект стал isPublic=true
            Set<UUID> allViewUsers = accessManager.getAllUsersWithViewAccess(item.getId());
            // The wasPublic/nowPublic values are fixed at false/true whatever the item's earlier
            // state. The recipient set is read after the PUBLIC VIEW permission is ensured, then
            // copied into a list for notifyUsers.
            notificationSocketService.notifyUsers(
                    new ArrayList<>(allViewUsers),
                    pt.name(),
                    item.getId(),
                    "PUBLISH",
                    "isPublic", // fieldName
                    false,      // wasPublic
                    true,       // nowPublic
                    item.getRootId(),
                    currentUser.getId()
            );

            // The item path returns the same success code as the attachment path, with a different
            // message.
            return ResponseEntity.ok(
                    new ApiErrorResponse(true, "Item published (public) successfully", "SUCCESS_PUBLISH")
            );

        } catch (Exception e) {
            // The exception is logged before the 500 is built, so the full error is kept while the
            // client gets only its message.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(false, "Error publishing item: " + e.getMessage(), "ERR500")
            );
        }
    }

    /**
     * Снять публикацию с элемента.
     */
    @PostMapping("/unpublish")
    public ResponseEntity<Object> unpublishItem(
            @RequestParam UUID entityId,
            @RequestParam String parentType,
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        // Unpublish uses the same device-id and parentType parsing as publishItem, and the same
        // catch-all error handling.
        try {
            final String devId = ensureDeviceId(deviceId);
            final ParentType pt;
            try {
                pt = ParentType.valueOf(parentType.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                // An unknown parentType gives a 400 here too, before any lookup.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Invalid parentType: " + parentType, "ERR_PARENT_TYPE"));
            }

            // This endpoint has no separate attachment branch. Every type goes through the
            // EntityManager lookup.
            Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(entityId, pt);
            if (opt.isEmpty()) {
                return ResponseEntity.status(404).body(
                        new ApiErrorResponse(false, "Not found", "ERR_NOT_FOUND"));
            }
            WorkspaceItem item = opt.get();

            // Unpublishing requires the same PUBLISH right that publishing does.
            boolean canPublish = accessManager.hasPermission(
                    currentUser.getId().toString(), item.getId(), AccessRight.PUBLISH);
            if (!canPublish) {
                return ResponseEntity.status(403).body(
                        new ApiErrorResponse(false, "No permission", "ERR_NO_PUBLISH"));
            }

            // Снимаем публикацию через сервис иерархии.
            workspaceItemService.unpublishHierarchy(item, currentUser.getId(), UUID.fromString(devId));

            // Снимаем публичный флаг с самого объекта.
            if (item.isPublic()) {
                // Runs after unpublishHierarchy, so the item's own flag and publicRootId are
                // cleared even if the hierarchy call left them set. Items already non-public skip
                // the write.
                item.setPublic(false);
                item.setPublicRootId(null);
                entityManager.updateWorkspaceItem(item, currentUser.getId(), UUID.fromString(devId));
            }

            // Отзываем PUBLIC VIEW permission этого объекта.
            List<Permission> perms = accessManager.getPermissionsForItem(item.getId()).stream()
                    .filter(p -> !p.isDeleted())
                    .filter(p -> p.getAccessType() == AccessType.PUBLIC)
                    .filter(p -> p.getAccessRight() == AccessRight.VIEW)
                    .toList();
            // Every live PUBLIC VIEW permission is deleted, not only the first. Any duplicates are
            // removed, whereas PublicViewPermissions.ensure updates just the first match it finds.
            for (Permission p : perms) {
                accessManager.deletePermission(p.getId(), currentUser.getId(), UUID.randomUUID());
            }

            // Нотификация пользователям с доступом на просмотр.
            Set<UUID> allViewUsers = accessManager.getAllUsersWithViewAccess(item.getId());
            // The recipient set is computed after the public permission is deleted. The flags are
            // fixed true/false, mirroring the publish notification.
            notificationSocketService.notifyUsers(
                    new ArrayList<>(allViewUsers),
                    pt.name(),
                    item.getId(),
                    "UNPUBLISH",
                    "isPublic",
                    true,  // wasPublic
                    false, // nowPublic
                    item.getRootId(),
                    currentUser.getId()
            );

            // Сбрасываем срок публичной ссылки.
            forgetExpiry(item.getId());

            // Expiry has been reset just before this point, and any failure there was swallowed,
            // so the response reflects only the steps above.
            return ResponseEntity.ok(
                    new ApiErrorResponse(true, "Item unpublished", "SUCCESS_UNPUBLISH"));
        } catch (Exception e) {
            // Logged the same way as in publishItem, with the message of the failure in the body.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(false, "Error unpublishing: " + e.getMessage(), "ERR500"));
        }
    }

    /**
     * Рекурсивно опубликовать иерархию: корень + все дочерние (PAGE, FOLDER, WORKSPACE и т.д.).
     *
     * @param itemId        ID корневого элемента
     * @param parentTypeStr Тип корневого элемента (обязательно!)
     * @param entityId      Если attachment, специально передаём attachmentId (опционально)
     * @param pin           Нужен ли PIN
     * @param otp           Нужен ли OTP/2FA
     * @param currentUser   Текущий пользователь
     */
    @PostMapping("/publish/hierarchy/{itemId}")
    @Operation(summary = "Recursively publish an item hierarchy (PAGE, FOLDER, WORKSPACE...)")
    public ResponseEntity<Object> publishHierarchy(
            @PathVariable UUID itemId,
            @RequestParam("parentType") String parentTypeStr,
            @RequestParam(value = "entityId", required = false) UUID entityId,
            @RequestParam(value = "pin", required = false, defaultValue = "false") boolean pin,
            @RequestParam(value = "otp", required = false, defaultValue = "false") boolean otp,
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        // Whole body guarded; NoSuchElementException and other exceptions are handled separately
        // at the end.
        try {
            // Same device id handling as publishItem. It is used only when the hierarchy service
            // is called.
            final String devId = ensureDeviceId(deviceId);

            final ParentType pt;
            try {
                // Same parsing as in publishItem: trim, upper-case with Locale.ROOT, then valueOf.
                pt = ParentType.valueOf(parentTypeStr.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                // An invalid type is rejected before the assistant-chat and attachment checks.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Invalid parentType: " + parentTypeStr, "ERR_PARENT_TYPE"));
            }

            // Ассистентские чаты не публикуются.
            if (pt == ParentType.ASSISTANTCHAT) {
                // Assistant chats are refused before any lookup, as in publishItem.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Assistant chats are not published",
                                "ERR_PUBLISH_NOT_SUPPORTED"));
            }

            // 1) Вложение: право проверяется по самому вложению или его реальному родителю.
            if (pt == ParentType.ATTACHMENT) {
                // Если entityId не указан, попробуем делать itemId= attachmentId
                UUID attachmentId = (entityId != null) ? entityId : itemId;

                // The first lookup uses entityId when it is given, otherwise itemId.
                Optional<Attachment> attOpt = attachmentService.findAttachmentById(attachmentId);
                if (attOpt.isEmpty()) {
                    // Попробуем fallback: вдруг itemId — это реально attachmentId
                    if (!attachmentId.equals(itemId)) {
                        // The fallback runs only when entityId was given and differs from itemId.
                        // For example, entityId=A missing and itemId=B an attachment makes B the
                        // attachment to publish. With no entityId both ids are equal, so no second
                        // lookup happens.
                        attOpt = attachmentService.findAttachmentById(itemId);
                        // Only a successful fallback reassigns attachmentId. If both lookups fail,
                        // the 404 message still shows the first id tried.
                        if (attOpt.isPresent()) {
                            // значит передали itemId=attachmentId
                            attachmentId = itemId;
                        }
                    }
                }
                // After the optional fallback, an empty result means neither id names an
                // attachment.
                if (attOpt.isEmpty()) {
                    return ResponseEntity.status(404).body(
                            new ApiErrorResponse(false,
                                    "Attachment not found for id=" + attachmentId,
                                    "ERR_ITEM_NOT_FOUND"));
                }

                // From here on, attachment.getId() is used rather than attachmentId.
                Attachment attachment = attOpt.get();

                // Проверяем право на PUBLISH — напрямую или через реального родителя.
                boolean canPublish = hasPublishPermissionForAttachment(currentUser, attachment);
                // Same rule as publishItem, but with the error code ERR_NO_PERMISSION instead of
                // ERR_NO_PUBLISH.
                if (!canPublish) {
                    return ResponseEntity.status(403).body(
                            new ApiErrorResponse(false, "No permission to publish this attachment", "ERR_NO_PERMISSION"));
                }

                // Создаём/обновляем PUBLIC VIEW + method-chain для самого attachment
                createOrUpdatePublicViewPermission(attachment.getId(), pin, otp, currentUser);

                // Фиксируем публикацию файла из Drive.
                drivePublished(attachment, currentUser);

                // Нотификация пользователям с доступом на просмотр
                UUID rootId = resolveAttachmentRootId(attachment);
                // Unlike publishItem's attachment path, this path notifies. The root id comes from
                // the attachment's real parent and may be null when no parent resolves.
                Set<UUID> allViewUsers = accessManager.getAllUsersWithViewAccess(attachment.getId());
                notificationSocketService.notifyUsers(
                        new ArrayList<>(allViewUsers),
                        ParentType.ATTACHMENT.name(),
                        attachment.getId(),
                        "PUBLISH",
                        "isPublic",
                        false,
                        true,
                        rootId,
                        currentUser.getId()
                );

                // The success code is SUCCESS_PUBLISH_HIERARCHY even though only one attachment
                // was published.
                return ResponseEntity.ok().body(
                        new ApiErrorResponse(true,
                                "Attachment published successfully",
                                "SUCCESS_PUBLISH_HIERARCHY"));
            }

            // 2) Если это не attachment - обычная логика
            //    Проверяем, что элемент реально есть
            Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(itemId, pt);
            // On the item path entityId is ignored and only itemId with pt is looked up.
            if (opt.isEmpty()) {
                return ResponseEntity.status(404).body(
                        new ApiErrorResponse(false,
                                "Item not found for id=" + itemId + " type=" + pt,
                                "ERR_ITEM_NOT_FOUND"));
            }
            // The root is the starting point for recursive publication by WorkspaceItemService.
            WorkspaceItem root = opt.get();

            // Проверяем право на publish
            boolean canPublish = accessManager.hasPermission(currentUser.getId().toString(), root.getId(), AccessRight.PUBLISH);
            // PUBLISH is checked only on the root. Rights on descendants are not checked here.
            if (!canPublish) {
                return ResponseEntity.status(403).body(
                        new ApiErrorResponse(false, "No permission to publish this hierarchy", "ERR_NO_PERMISSION"));
            }

            // Уровень конфиденциальности может запрещать публичную ссылку → явный 409.
            if (confidentialityService != null && !confidentialityService.allowsPublicLink(pt, root.getId())) {
                // The confidentiality gate is checked on the root only, and only when the service
                // is present.
                return ResponseEntity.status(409).body(new ApiErrorResponse(false,
                        "Уровень конфиденциальности не допускает публичную ссылку",
                        "ERR_CONFIDENTIALITY_FORBIDS_PUBLIC"));
            }

            // Рекурсивная публикация
            workspaceItemService.publishHierarchy(root, currentUser.getId(), UUID.fromString(devId), pin, otp);

            // Создаём/обновляем PUBLIC VIEW + method-chain для самого "root"
            createOrUpdatePublicViewPermission(root.getId(), pin, otp, currentUser);

            // Фиксация публикации формы/папки.
            loopPublished(root, currentUser);

            // Пересобираем SEO-слой опубликованного элемента.
            itemSeoService.refreshSeoAfterPublish(root.getId(), true);

            // Пуш всем пользователям, у которых есть доступ
            Set<UUID> allViewUsers = accessManager.getAllUsersWithViewAccess(itemId);
            // The recipients and the notification target use the path itemId. The recipients are
            // read after the root's PUBLIC VIEW permission has been ensured.
            notificationSocketService.notifyUsers(
                    new ArrayList<>(allViewUsers),
                    pt.name().toUpperCase(Locale.ROOT),
                    itemId,
                    "PUBLISH",
                    "isPublic",
                    false,
                    true,
                    root.getRootId(),
                    currentUser.getId()
            );

            // Reached only after recursion, permission, loop recording, SEO refresh and
            // notification have all finished without throwing.
            return ResponseEntity.ok().body(
                    new ApiErrorResponse(true, "Hierarchy published successfully", "SUCCESS_PUBLISH_HIERARCHY"));

        } catch (NoSuchElementException e) {
            // This catch must come before the general Exception catch, since Java rejects a
            // subclass catch placed after its superclass. Exceptions thrown by called services
            // become a 404 with no logging.
            return ResponseEntity.status(404).body(
                    new ApiErrorResponse(false, "Not found: " + e.getMessage(), "ERR_NOT_FOUND"));
        } catch (Exception e) {
            // All other failures are logged and returned as ERR500.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(false, "Error publishing hierarchy: " + e.getMessage(), "ERR500"));
        }
    }

    /**
     * Рекурсивно снять публикацию с иерархии.
     */
    @PostMapping("/unpublish/hierarchy/{itemId}")
    @Operation(summary = "Recursively unpublish an item hierarchy (PAGE, FOLDER, WORKSPACE...)")
    public ResponseEntity<Object> unpublishHierarchy(
            @PathVariable UUID itemId,
            @RequestParam("parentType") String parentTypeStr,
            @RequestParam(value = "entityId", required = false) UUID entityId,
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        // The same error handling layout as publishHierarchy.
        try {
            // A generated device id is used when the client supplies none.
            final String devId = ensureDeviceId(deviceId);

            final ParentType pt;
            try {
                pt = ParentType.valueOf(parentTypeStr.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                // An invalid type gives a 400 before the attachment branch is chosen. This
                // endpoint has no assistant-chat refusal.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "Invalid parentType: " + parentTypeStr, "ERR_PARENT_TYPE"));
            }

            // 1) Вложение: право проверяется по самому вложению или его реальному родителю.
            if (pt == ParentType.ATTACHMENT) {
                // Same id choice as publishHierarchy: entityId if present, otherwise itemId.
                UUID attachmentId = (entityId != null) ? entityId : itemId;

                Optional<Attachment> attOpt = attachmentService.findAttachmentById(attachmentId);
                if (attOpt.isEmpty()) {
                    // fallback, когда передали itemId=attachmentId
                    if (!attachmentId.equals(itemId)) {
                        // Second try with itemId, only when entityId pointed at no attachment.
                        attOpt = attachmentService.findAttachmentById(itemId);
                        if (attOpt.isPresent()) {
                            attachmentId = itemId;
                        }
                    }
                }
                // Returns 404 naming the first id tried when neither lookup finds anything.
                if (attOpt.isEmpty()) {
                    return ResponseEntity.status(404).body(
                            new ApiErrorResponse(false,
                                    "Attachment not found for id=" + attachmentId,
                                    "ERR_ITEM_NOT_FOUND"));
                }
                // The resolved attachment is the target of all deletions below.
                Attachment attachment = attOpt.get();

                // Проверим право на publish — напрямую или через реального родителя.
                boolean canPublish = hasPublishPermissionForAttachment(currentUser, attachment);
                // Unpublishing an attachment needs PUBLISH on it or on its real parent, just as
                // publishing does.
                if (!canPublish) {
                    return ResponseEntity.status(403).body(
                            new ApiErrorResponse(false, "No permission to unpublish this attachment", "ERR_NO_PERMISSION"));
                }

                // снимаем PUBLIC VIEW permission
                List<Permission> perms = accessManager.getPermissionsForItem(attachment.getId()).stream()
                        .filter(p -> !p.isDeleted())
                        .filter(p -> p.getAccessType() == AccessType.PUBLIC)
                        .filter(p -> p.getAccessRight() == AccessRight.VIEW)
                        .toList();

                // Deletes each live PUBLIC VIEW permission of the attachment. Each deletion gets
                // its own random UUID as the last argument.
                for (Permission p : perms) {
                    accessManager.deletePermission(
                            p.getId(),
                            currentUser.getId(),
                            UUID.randomUUID()
                    );
                }

                // Нотификация
                UUID rootId = resolveAttachmentRootId(attachment);
                // Recipients are read after the deletions, so users who could see the attachment
                // only through the public permission are not included.
                Set<UUID> allViewUsers = accessManager.getAllUsersWithViewAccess(attachment.getId());
                notificationSocketService.notifyUsers(
                        new ArrayList<>(allViewUsers),
                        ParentType.ATTACHMENT.name(),
                        attachment.getId(),
                        "UNPUBLISH",
                        "isPublic",
                        true,
                        false,
                        rootId,
                        currentUser.getId()
                );

                // Сбрасываем срок публичной ссылки.
                forgetExpiry(attachment.getId());

                // Success is reported even when no public permission existed to delete.
                return ResponseEntity.ok().body(
                        new ApiErrorResponse(true,
                                "Attachment unpublished successfully",
                                "SUCCESS_UNPUBLISH_HIERARCHY"));
            }

            // 2) Если это НЕ attachment — обычная логика
            Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(itemId, pt);
            // The item path ignores entityId and uses the path itemId with pt.
            if (opt.isEmpty()) {
                return ResponseEntity.status(404).body(
                        new ApiErrorResponse(false,
                                "Item not found for id=" + itemId + ", type=" + pt,
                                "ERR_ITEM_NOT_FOUND"));
            }
            // The root whose subtree is unpublished.
            WorkspaceItem root = opt.get();

            // Проверяем право на publish
            boolean canPublish = accessManager.hasPermission(currentUser.getId().toString(), root.getId(), AccessRight.PUBLISH);
            // PUBLISH is checked on the root only.
            if (!canPublish) {
                return ResponseEntity.status(403).body(
                        new ApiErrorResponse(false, "No permission to unpublish this hierarchy", "ERR_NO_PERMISSION"));
            }

            // Снимаем публикацию рекурсивно
            workspaceItemService.unpublishHierarchy(root, currentUser.getId(), UUID.fromString(devId));

            // Снимаем PUBLIC VIEW permission
            List<Permission> perms = accessManager.getPermissionsForItem(root.getId());
            // Same selection as the stream filters elsewhere: skip deleted permissions and delete
            // only live PUBLIC VIEW ones on the root.
            for (Permission p : perms) {
                if (!p.isDeleted()) {
                    if (p.getAccessType() == AccessType.PUBLIC && p.getAccessRight() == AccessRight.VIEW) {
                        accessManager.deletePermission(p.getId(), currentUser.getId(), UUID.randomUUID());
                    }
                }
            }

            // As in publishHierarchy, the recipients and the notification target use itemId from
            // the path.
            Set<UUID> allViewUsers = accessManager.getAllUsersWithViewAccess(itemId);
            notificationSocketService.notifyUsers(
                    new ArrayList<>(allViewUsers),
                    pt.name().toUpperCase(Locale.ROOT),
                    itemId,
                    "UNPUBLISH",
                    "isPublic",
                    true,
                    false,
                    root.getRootId(),
                    currentUser.getId()
            );

            // Сбрасываем срок публичной ссылки.
            forgetExpiry(root.getId());

            // Expiry for the root was reset just above, with errors ignored, before this success
            // is returned.
            return ResponseEntity.ok().body(
                    new ApiErrorResponse(true, "Hierarchy unpublished successfully", "SUCCESS_UNPUBLISH_HIERARCHY"));

        } catch (NoSuchElementException e) {
            // Maps NoSuchElementException from the called services to 404 without logging.
            return ResponseEntity.status(404).body(
                    new ApiErrorResponse(false, "Not found: " + e.getMessage(), "ERR_NOT_FOUND"));
        } catch (Exception e) {
            // Any other failure is logged and returned as ERR500 with its message.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(false, "Error unpublishing hierarchy: " + e.getMessage(), "ERR500"));
        }
    }

    /**
     * Находит или создаёт permission c accessType=PUBLIC, accessRight=VIEW у itemId
     * и ставит ему newChain с методами согласно флагам pin/otp.
     * <p>
     * Если pin=false && otp=false, цепочка состоит из NONE.
     */
    private void createOrUpdatePublicViewPermission(UUID itemId, boolean pin, boolean otp, UserPrincipal currentUser) {
                // Delegates to the shared helper and passes the optional expiry service, so ensure
                // can call forgetIfClosed before writing. The helper updates the first live PUBLIC
                // VIEW permission or creates one. With pin=true and otp=false the chain is [PIN];
                // with both false it is [NONE].
                PublicViewPermissions.ensure(accessManager, publicLinkExpiry, itemId, pin, otp, currentUser.getId());
    }

    /**
     * A null or blank value, such as "   ", gets a fresh random UUID string.
     */
    private String ensureDeviceId(String deviceId) {
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return UUID.randomUUID().toString();
        }
        // A non-blank value is returned untrimmed. For example, " abc " comes back with its
        // spaces, and UUID.fromString later rejects it.
        return deviceId;
    }

    /**
     * Право на публикацию вложения: PUBLISH на самом вложении
     * или на его реальном родителе.
     */
    private boolean hasPublishPermissionForAttachment(UserPrincipal user, Attachment att) {
        // A missing user or user id means no right, so the caller answers 403 instead of hitting a
        // NullPointerException.
        if (user == null || user.getId() == null) return false;
        // An attachment without an id cannot be checked and is refused.
        if (att == null || att.getId() == null) return false;
        // A direct PUBLISH right on the attachment is enough, and the parent lookup is skipped.
        if (accessManager.hasPermission(user.getId().toString(), att.getId(), AccessRight.PUBLISH)) return true;
        // Иначе проверяем право на реального родителя вложения.
        return attachmentService.resolveRealParentForAttachment(att)
                .map(parent -> accessManager.hasPermission(user.getId().toString(), parent.getId(), AccessRight.PUBLISH))
                .orElse(false);
    }

    /** Корень иерархии для нотификации: rootId реального родителя вложения (или его id), иначе null. */
    private UUID resolveAttachmentRootId(Attachment att) {
        // Uses the real parent's rootId, or the parent's own id when rootId is null. Returns null
        // when no parent resolves, and that null is passed on to notifyUsers.
        return attachmentService.resolveRealParentForAttachment(att)
                .map(p -> p.getRootId() != null ? p.getRootId() : p.getId())
                .orElse(null);
    }
}
