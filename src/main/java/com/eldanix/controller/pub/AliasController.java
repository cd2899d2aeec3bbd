/*
 * Manages public aliases (slugs) for workspaces and items under /v1/aliases, and every endpoint
 * requires an authenticated caller. Each endpoint first asks AccessManager whether the current
 * user holds EDIT, or VIEW for listing, on the target workspace or item. It then delegates to
 * PublicAliasService and converts the resulting PublicAlias entities into PublicAliasResponse
 * objects. Endpoints addressed by alias id first load the alias and derive the permission target
 * from its parent type through checkEditPermission. The combined workspace-and-item endpoint
 * creates two aliases and, if the second one fails, removes the first one directly through
 * PublicAliasRepository. Failures are returned as ApiErrorResponse bodies with endpoint-specific
 * codes, and unexpected exceptions are logged through LoggingService before a 500 is sent.
 */
package com.eldanix.controller.pub;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.PublicAlias;
import com.eldanix.payload.request.CreateAliasRequest;
import com.eldanix.payload.request.CreateWsAndItemAliasRequest;
import com.eldanix.payload.request.UpdateAliasRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.PublicAliasResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PublicAliasRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.PublicAliasService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST-контроллер для управления публичными alias-ами (slug-ами), с возможностью
 * переименовать (PUT).
 */
@RestController
@RequestMapping("/v1/aliases")
@PreAuthorize("isAuthenticated()")
@Tag(name = "Public Alias Management", description = "Manages public aliases (slugs) for Workspaces and Items")
@RequiredArgsConstructor
public class AliasController {

    /**
     * All alias creation, update, lookup, listing and logical deletion go through this service.
     */
    private final PublicAliasService publicAliasService;
    /**
     * Answers the EDIT and VIEW checks, keyed by the user id as a string plus the workspace or
     * item UUID.
     */
    private final AccessManager accessManager;
    /**
     * Receives every exception that ends in a 500 response; the 400 and 404 branches are not
     * logged.
     */
    private final LoggingService loggingService;
    /**
     * Used only to detect an item's parent type, whose numeric value is stored with the item
     * alias.
     */
    private final EntityManager entityManager;
    /**
     * Used only for the physical delete that rolls back a workspace alias in
     * createWorkspaceAndItemAlias.
     */
    private final PublicAliasRepository aliasRepository;

    /**
     * --------------------------------------------------------------------------------
     * 1) Создание alias для workspace
     * Требуется, чтобы вызывающий имел permission EDIT на сам workspace.
     * --------------------------------------------------------------------------------
     */
    @PostMapping("/workspace/{workspaceId}")
    @Operation(summary = "Create an alias for a Workspace",
            description = "Assign a public alias (slug) for the specified workspaceId. Requires EDIT permission.")
    public ResponseEntity<?> createWorkspaceAlias(
            @PathVariable UUID workspaceId,
            @Valid @RequestBody CreateAliasRequest request,
            @CurrentUser UserPrincipal currentUser) {

        // The permission check runs inside the try, so a failure in AccessManager itself is logged
        // and reported as a 500 ERR_ALIAS_CREATE.
        try {
            // Проверяем, есть ли у пользователя право EDIT на workspace
            boolean canEdit = accessManager.hasPermission(
                    currentUser.getId().toString(),
                    workspaceId,
                    AccessRight.EDIT
            );
            // Returns 403 before the service is called, so nothing is written without EDIT on the
            // workspace.
            if (!canEdit) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to assign an alias to this workspace",
                                "ERR_NO_PERMISSION"
                        ));
            }

            // Пытаемся зарегистрировать alias через сервис
            PublicAlias alias = publicAliasService.registerWorkspaceAlias(workspaceId, request.getAliasValue());
            // The 200 body is the single alias converted by toResponse, with its ids as strings.
            return ResponseEntity.ok(toResponse(alias));

        } catch (IllegalStateException | IllegalArgumentException e) {
            // Both IllegalStateException and IllegalArgumentException from the service become 400
            // ERR_ALIAS_EXISTS with the exception's own message, whatever the actual cause.
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(
                            false,
                            e.getMessage(),
                            "ERR_ALIAS_EXISTS"
                    )
            );
        } catch (Exception e) {
            // Any other exception is logged and hidden behind a generic 500 message.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(
                            false,
                            "Error creating workspace alias",
                            "ERR_ALIAS_CREATE"
                    )
            );
        }
    }


    /**
     * PUT variant of the workspace endpoint: it runs the same EDIT check but calls
     * updateWorkspaceAlias, and reuses the create endpoint's error codes, including
     * ERR_ALIAS_CREATE and "Error creating workspace alias" on a 500.
     */
    @PutMapping("/workspace/{workspaceId}")
    @Operation(summary = "Update an alias for a Workspace",
            description = "Assign a public alias (slug) for the specified workspaceId. Requires EDIT permission.")
    public ResponseEntity<?> putWorkspaceAlias(
            @PathVariable UUID workspaceId,
            @Valid @RequestBody CreateAliasRequest request,
            @CurrentUser UserPrincipal currentUser) {

        // Permission lookup and service call share one try, so any exception from either is mapped
        // by the catches below.
        try {
            // Проверяем, есть ли у пользователя право EDIT на workspace
            boolean canEdit = accessManager.hasPermission(
                    currentUser.getId().toString(),
                    workspaceId,
                    AccessRight.EDIT
            );
            // Without EDIT on the workspace the request ends here with 403 and no update is
            // attempted.
            if (!canEdit) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to assign an alias to this workspace",
                                "ERR_NO_PERMISSION"
                        ));
            }

            // Пытаемся обновить alias через сервис
            PublicAlias alias = publicAliasService.updateWorkspaceAlias(workspaceId, request.getAliasValue());
            // Returns whatever alias entity updateWorkspaceAlias hands back, converted by
            // toResponse.
            return ResponseEntity.ok(toResponse(alias));

        } catch (IllegalStateException | IllegalArgumentException e) {
            // Same mapping as the create endpoint: IllegalStateException or
            // IllegalArgumentException gives 400 with code ERR_ALIAS_EXISTS.
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(
                            false,
                            e.getMessage(),
                            "ERR_ALIAS_EXISTS"
                    )
            );
        } catch (Exception e) {
            // Unexpected failures are logged and answered with the same 500 body the create
            // endpoint uses.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(
                            false,
                            "Error creating workspace alias",
                            "ERR_ALIAS_CREATE"
                    )
            );
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * 2) Создание alias для item
     * Требуется, чтобы вызывающий имел permission EDIT на сам item.
     * --------------------------------------------------------------------------------
     */
    @PostMapping("/item/{itemId}")
    @Operation(summary = "Create an alias for an Item",
            description = "Assign a public alias (slug) for the specified itemId. Requires EDIT permission on that item.")
    public ResponseEntity<?> createItemAlias(
            @PathVariable UUID itemId,
            @Valid @RequestBody CreateAliasRequest request,
            @CurrentUser UserPrincipal currentUser) {

        // Unlike the workspace endpoints, only IllegalStateException is mapped to 400 here; an
        // IllegalArgumentException falls through to the generic 500 ERR_ALIAS_CREATE branch.
        try {
            // Проверяем, имеет ли пользователь EDIT на сам item
            boolean canEdit = accessManager.hasPermission(
                    currentUser.getId().toString(),
                    itemId,
                    AccessRight.EDIT
            );
            // After this check passes, the item's parent type is detected through EntityManager
            // and its numeric value is passed to registerItemAlias with the alias value.
            if (!canEdit) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to assign an alias to this item",
                                "ERR_NO_PERMISSION"
                        ));
            }

            // Определяем тип владельца
            ParentType parentType = entityManager.detectParentType(itemId);

            // Регистрируем alias
            PublicAlias alias = publicAliasService.registerItemAlias(
                    itemId,
                    request.getAliasValue(),
                    parentType.getValue()
            );
            // Only reached when both the parent-type lookup and the registration succeed.
            return ResponseEntity.ok(toResponse(alias));

        } catch (IllegalStateException e) {
            // Например, если такой alias уже существует
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(
                            false,
                            e.getMessage(),
                            "ERR_ALIAS_EXISTS"
                    )
            );
        } catch (Exception e) {
            // Errors from detectParentType also land here and are reported as a 500.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(
                            false,
                            "Error creating item alias",
                            "ERR_ALIAS_CREATE"
                    )
            );
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * 3) Изменение существующего alias
     * Требуется EDIT на workspace/item, к которому он принадлежит.
     * --------------------------------------------------------------------------------
     */
    @PutMapping("/{aliasId}")
    @Operation(summary = "Update alias", description = "Changes the aliasValue for the alias record. Requires EDIT permission on the related workspace/item.")
    public ResponseEntity<?> updateAlias(
            @PathVariable UUID aliasId,
            @Valid @RequestBody UpdateAliasRequest request,
            @CurrentUser UserPrincipal currentUser
    ) {
        // The alias is looked up before any permission check, so an unknown id gets 404 even from
        // a user who would have no rights to it.
        try {
            // Ищем alias
            Optional<PublicAlias> existingOpt = publicAliasService.findAliasById(aliasId);
            if (existingOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(
                                false,
                                "Alias not found",
                                "ERR_ALIAS_NOT_FOUND"
                        ));
            }

            // The loaded entity provides the parent type and the workspace or item id used to
            // decide which EDIT right applies.
            PublicAlias existing = existingOpt.get();
            // Проверяем, есть ли у пользователя право EDIT
            boolean canEdit = checkEditPermission(currentUser, existing);
            // checkEditPermission returns false both when the right is missing and when the alias
            // lacks the id it needs, so both cases give 403.
            if (!canEdit) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to update this alias",
                                "ERR_NO_PERMISSION"
                        ));
            }

            // Обновляем alias
            PublicAlias updated = publicAliasService.updateAliasValue(
                    aliasId,
                    request.getNewAliasValue()
            );
            // The response reflects the entity returned by updateAliasValue, not the one loaded
            // above.
            return ResponseEntity.ok(toResponse(updated));

        } catch (NoSuchElementException e) {
            // Alias not found
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(
                            false,
                            e.getMessage(),
                            "ERR_NOT_FOUND"
                    ));
        } catch (IllegalStateException e) {
            // Alias conflict
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(
                            false,
                            e.getMessage(),
                            "ERR_ALIAS_CONFLICT"
                    )
            );
        } catch (Exception e) {
            // Exceptions other than NoSuchElementException (404 ERR_NOT_FOUND) and
            // IllegalStateException (400 ERR_ALIAS_CONFLICT) end here as a 500.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(
                            false,
                            "Error updating alias",
                            "ERR_ALIAS_UPDATE"
                    )
            );
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * 4) Логическое удаление alias
     * Требуется EDIT на workspace/item.
     * --------------------------------------------------------------------------------
     */
    @DeleteMapping("/{aliasId}")
    @Operation(summary = "Delete alias (logical)", description = "Marks the alias record as logically deleted. Requires EDIT permission.")
    public ResponseEntity<?> deleteAlias(
            @PathVariable UUID aliasId,
            @CurrentUser UserPrincipal currentUser
    ) {
        // Same order as updateAlias: 404 for an unknown id first, then the EDIT check, then the
        // service call.
        try {
            Optional<PublicAlias> existingOpt = publicAliasService.findAliasById(aliasId);
            if (existingOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(
                                false,
                                "Alias not found",
                                "ERR_ALIAS_NOT_FOUND"
                        ));
            }

            // The alias is only read here to find the workspace or item whose EDIT right governs
            // deletion.
            PublicAlias existing = existingOpt.get();

            // Проверяем, есть ли у пользователя право EDIT
            boolean canEdit = checkEditPermission(currentUser, existing);
            // A user without EDIT on the alias's parent gets 403 and the alias is left untouched.
            if (!canEdit) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to delete this alias",
                                "ERR_NO_PERMISSION"
                        ));
            }

            // Помечаем как удалённый
            publicAliasService.deleteAlias(aliasId);
            // Successful deletion returns 204 with no body.
            return ResponseEntity.noContent().build();

        } catch (Exception e) {
            // This endpoint has a single catch, so any service exception, including not-found or
            // state errors, becomes a 500 ERR_ALIAS_DELETE.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(
                            false,
                            "Error deleting alias",
                            "ERR_ALIAS_DELETE"
                    )
            );
        }
    }

    /**
     * Проверка, обладает ли currentUser permission EDIT для данного alias (либо workspace, либо item).
     */
    private boolean checkEditPermission(UserPrincipal currentUser, PublicAlias alias) {
        // Chooses the permission target from the alias's parent type: WORKSPACE checks EDIT on
        // workspaceId; any other value, including a null parent type, checks EDIT on itemId.
        String userIdStr = currentUser.getId().toString();

        // Если это alias для workspace
        if (alias.getParentTypeValue() != null
                && alias.getParentTypeValue() == ParentType.WORKSPACE.getValue()) {
            // Достаём workspaceId
            if (alias.getWorkspaceId() != null) {
                // Workspace alias: the answer is EDIT on the stored workspace id.
                return accessManager.hasPermission(
                        userIdStr,
                        alias.getWorkspaceId(),
                        AccessRight.EDIT
                );
            }
        } else {
            // Иначе — item
            if (alias.getItemId() != null) {
                // Non-workspace alias: the answer is EDIT on the stored item id, even when a
                // workspace id is also set.
                return accessManager.hasPermission(
                        userIdStr,
                        alias.getItemId(),
                        AccessRight.EDIT
                );
            }
        }
        // Reached when the chosen id is null, e.g. a WORKSPACE alias with no workspaceId, which
        // denies the edit.
        return false;
    }

    /**
     * Утилита для преобразования сущности PublicAlias в объект ответа PublicAliasResponse.
     */
    private PublicAliasResponse toResponse(PublicAlias alias) {
        // The alias id is always converted to a string; parent type, workspace id and item id
        // become null in the response when they are absent on the entity.
        return new PublicAliasResponse(
                alias.getId().toString(),
                alias.getAliasValue(),
                alias.getParentTypeValue() != null ? alias.getParentTypeValue().toString() : null,
                alias.getWorkspaceId() != null ? alias.getWorkspaceId().toString() : null,
                alias.getItemId() != null ? alias.getItemId().toString() : null,
                alias.isDeleted(),
                alias.getCreatedAt(),
                alias.getUpdatedAt()
        );
    }




    /**
     * GET /v1/aliases/{workspaceId}
     * <p>
     * Возвращает список всех не удалённых PublicAlias,
     * связанных с указанным workspaceId.  Доступ только для пользователей,
     * у которых есть VIEW-разрешение на сам workspace.
     */
    @GetMapping("/{workspaceId}")
    @Operation(
            summary = "Get aliases by Workspace ID",
            description = "Возвращает все не удалённые алиасы, связанные с указанным workspaceId. " +
                    "Требует VIEW-разрешение на сам workspace."
    )
    public ResponseEntity<?> getAlias(
            @PathVariable UUID workspaceId,
            @CurrentUser UserPrincipal currentUser
    ) {
        // The alias list is fetched before the permission check, and an empty result returns 200
        // with [] without checking VIEW.
        try {
            // 1) Получаем список алиасов (только не удалённые)
            List<PublicAlias> aliases = publicAliasService.findNonDeletedAliasesByWorkspace(workspaceId);
            // For an empty list the response is 200 with [] and no AccessManager call is made.
            if (aliases.isEmpty()) {
                // Если пустой — отдаём пустой список с 200
                return ResponseEntity.status(HttpStatus.OK).body(new ArrayList<>());
            }

            // 2) Проверяем права: у пользователя должен быть хотя бы VIEW на сам workspace
            boolean canView = accessManager.hasPermission(
                    currentUser.getId().toString(),
                    workspaceId,
                    AccessRight.VIEW
            );
            // Only non-empty results require VIEW on the workspace; without it the caller gets 403
            // instead of the list.
            if (!canView) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to view aliases for this workspace",
                                "ERR_NO_PERMISSION"
                        ));
            }

            // 3) Преобразуем сущности в DTO со строковыми ID
            List<PublicAliasResponse> dtoList = new ArrayList<>();
            // Each alias is converted with toResponse, keeping the order the service returned.
            for (PublicAlias alias : aliases) {
                dtoList.add(toResponse(alias));
            }

            // The body is a JSON array of PublicAliasResponse objects.
            return ResponseEntity.ok(dtoList);

        } catch (Exception e) {
            // Failures in the lookup, the permission check or the conversion all become a 500
            // ERR_ALIAS_FETCH.
            loggingService.logException(e);
            return ResponseEntity.internalServerError().body(
                    new ApiErrorResponse(
                            false,
                            "Error fetching aliases",
                            "ERR_ALIAS_FETCH"
                    )
            );
        }
    }

    /**
     * Проверяет, есть ли у currentUser permission VIEW на этот alias (workspace или item).
     */
    private boolean checkViewPermission(UserPrincipal currentUser, PublicAlias alias) {
        // Mirrors checkEditPermission with VIEW: WORKSPACE aliases are checked on workspaceId, all
        // other or null parent types on itemId.
        String userIdStr = currentUser.getId().toString();

        if (alias.getParentTypeValue() != null
                && alias.getParentTypeValue() == ParentType.WORKSPACE.getValue()) {
            // Alias относится к workspace: берём workspaceId
            if (alias.getWorkspaceId() != null) {
                // Workspace-typed alias: VIEW on the stored workspace id decides.
                return accessManager.hasPermission(
                        userIdStr,
                        alias.getWorkspaceId(),
                        AccessRight.VIEW
                );
            }
        } else {
            // Alias относится к item: берём itemId
            if (alias.getItemId() != null) {
                // Any non-workspace alias: VIEW on the stored item id decides.
                return accessManager.hasPermission(
                        userIdStr,
                        alias.getItemId(),
                        AccessRight.VIEW
                );
            }
        }

        // Если отсутствует нужный UUID — запрещаем доступ
        return false;
    }


    /**
     * POST /v1/aliases/ws-and-item
     * --------------------------------------------------------------------------------
     * Создание двух алиасов одним запросом:
     *  - один для workspace
     *  - один для item
     * Требуется permission EDIT на обоих.
     */
    @PostMapping("/ws-and-item")
    @Operation(
            summary = "Create two aliases (workspace & item) in a single request",
            description = "Assign public aliases for both a workspace and an item in one request. " +
                    "Requires EDIT permission on both."
    )
    public ResponseEntity<?> createWorkspaceAndItemAlias(
            @Valid @RequestBody CreateWsAndItemAliasRequest request,
            @CurrentUser UserPrincipal currentUser) {

        // Both EDIT checks run before any write, so a caller missing either right creates nothing.
        try {
            // 1) Проверяем EDIT на workspace
            boolean canEditWS = accessManager.hasPermission(
                    currentUser.getId().toString(),
                    request.getWorkspaceId(),
                    AccessRight.EDIT
            );
            // Missing EDIT on the workspace gives 403 with ERR_NO_PERMISSION_WS, which lets the
            // client tell which side was refused.
            if (!canEditWS) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to assign an alias to this workspace",
                                "ERR_NO_PERMISSION_WS"
                        ));
            }

            // 2) Проверяем EDIT на item
            boolean canEditItem = accessManager.hasPermission(
                    currentUser.getId().toString(),
                    request.getItemId(),
                    AccessRight.EDIT
            );
            // Missing EDIT on the item gives 403 with ERR_NO_PERMISSION_ITEM; at this point no
            // alias has been written yet.
            if (!canEditItem) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(
                                false,
                                "No permission to assign an alias to this item",
                                "ERR_NO_PERMISSION_ITEM"
                        ));
            }

            // 3) Создаём alias для workspace
            PublicAlias wsAlias = publicAliasService.registerWorkspaceAlias(
                    request.getWorkspaceId(),
                    request.getWorkspaceAliasValue()
            );

            // The workspace alias already exists at this point; this inner try undoes it if the
            // parent-type lookup or the item registration throws.
            PublicAlias itemAlias;
            // If registerWorkspaceAlias above threw instead, nothing was created and the outer
            // catches handle it directly.
            try {
                // 4) Определяем тип владельца item
                ParentType parentType = entityManager.detectParentType(request.getItemId());

                // 5) Создаём alias для item
                itemAlias = publicAliasService.registerItemAlias(
                        request.getItemId(),
                        request.getItemAliasValue(),
                        parentType.getValue()
                );
            } catch (Exception e) {
                // The item alias could not be created, so the workspace alias row is removed
                // again; a soft delete would keep its value taken.
                aliasRepository.deleteById(wsAlias.getId());
                // The original exception is rethrown after the rollback, so the outer catches
                // still choose between 400 ERR_ALIAS_EXISTS and 500.
                throw e;
            }

            // 6) Возвращаем оба созданных алиаса
            Map<String, Object> result = new HashMap<>();
            // On success both entities are converted separately under fixed keys, so the client
            // gets one JSON object with two alias entries.
            result.put("workspaceAlias", toResponse(wsAlias));
            // The item alias is only set when the inner try completed, so both entries are present
            // whenever this map is built.
            result.put("itemAlias",      toResponse(itemAlias));

            // Returns 200 with both aliases; any failure path has already returned or rethrown
            // before this line.
            return ResponseEntity.ok(result);

        } catch (IllegalStateException e) {
            // Only IllegalStateException is treated as a conflict here; an
            // IllegalArgumentException from either registration goes to the 500 branch.
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(
                            false,
                            e.getMessage(),
                            "ERR_ALIAS_EXISTS"
                    ));
        } catch (Exception e) {
            // Unexpected errors, including a rethrown item-alias failure that is not an
            // IllegalStateException, are logged and returned as 500 ERR_ALIAS_CREATE_BULK.
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(
                            false,
                            "Error creating workspace & item aliases",
                            "ERR_ALIAS_CREATE_BULK"
                    ));
        }
    }

}
