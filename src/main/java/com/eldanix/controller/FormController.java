/*
 * Exposes REST endpoints under /v1/forms to create, duplicate, read, update and delete forms, and
 * to read or replace their editorConfig and uiConfig strings. Handlers delegate the real work to
 * FormService or DuplicateService and map failures to HTTP statuses: NoSuchElementException gives
 * 404, IllegalAccessException gives 403, and anything else gives 500 with an ApiErrorResponse
 * body. createForm and updateForm call tryUpsertMentionsForItem after the main write, which
 * records an attention fact and sends a notification for each mentioned user. Direct permission
 * checks go through can(), which chooses the fast or regular AccessManager check from
 * configuration flags and the item's detected type.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.audit.AuditService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Form;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFormRequest;
import com.eldanix.payload.request.MentionRef;
import com.eldanix.payload.request.UpdateFormRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FormResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.DuplicateService;
import com.eldanix.service.FormService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.NotificationSseService;
import com.eldanix.service.PageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring builds one instance of this controller. Most collaborators arrive through the
 * constructor, while the two notification services are field-injected.
 */
@RestController
@RequestMapping("/v1/forms")
@Tag(name = "Forms", description = "Endpoints for form management")
public class FormController {

    /**
     * Used only by tryUpsertMentionsForItem, which also passes notificationSseService into
     * notifyMention.
     */
    @Autowired
    private NotificationService notificationService; // где хранятся вспомогательные методы для уведомлений

    @Autowired
    private NotificationSseService notificationSseService;

    /**
     * Final collaborators, each assigned exactly once in the constructor.
     */
    private final FormService formService;
    private final PageService pageService;
    private final LoggingService loggingService;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final DuplicateService duplicateService;
    private final AuditService auditService;
    private final DtoMapper dtoMapper;
    private final AttentionFactUpsertService attentionFactUpsertService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Each flag defaults to false when its property is absent. While a flag is false, can() uses
     * the regular permission check for items of that type.
     */
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;

    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;

    @Value("${features.fast-permissions.forms:false}")
    private boolean fastFormsEnabled;

    public FormController(
            FormService formService,
            PageService pageService,
            LoggingService loggingService,
            AccessManager accessManager,
            EntityManager entityManager,
            DuplicateService duplicateService,
            AuditService auditService,
            DtoMapper dtoMapper,
            AttentionFactUpsertService attentionFactUpsertService,
            DeviceIdResolver deviceIdResolver
    ) {
        this.formService = formService;
        this.pageService = pageService;
        this.loggingService = loggingService;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.duplicateService = duplicateService;
        this.auditService = auditService;
        this.dtoMapper = dtoMapper;
        this.attentionFactUpsertService = attentionFactUpsertService;
        this.deviceIdResolver = deviceIdResolver;
    }

    /**
     * The handlers call toString() on the result and pass it to services as the device identifier.
     * A null result would throw NullPointerException, which the generic catch of each handler
     * turns into a 500.
     */
    private UUID resolveDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    // ── ЕДИНЫЙ хелпер быстрой проверки прав ───────────────────────────────
    private boolean can(String userId, UUID itemId, AccessRight right) {
        // The item's type is detected first so the matching feature flag can be applied. For
        // example, with only fastFormsEnabled set, an item detected as FORM uses hasPermissionFast
        // and one detected as PROJECT uses hasPermission. Any other detected type, including null,
        // always takes the regular path.
        ParentType pt = entityManager.detectParentType(itemId);
        boolean useFast =
                (fastProjectsEnabled && pt == ParentType.PROJECT) ||
                        (fastSprintsEnabled  && pt == ParentType.SPRINT)    ||
                        (fastFormsEnabled    && pt == ParentType.FORM);
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }

    /**
     * Creates the form through the service first, so mentions are recorded only against a form
     * that now exists. The form's returned name serves as the mention snippet.
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new form")
    public ResponseEntity<Object> createForm(
            @RequestBody @Valid CreateFormRequest createReq,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // The device id is resolved before any write, so its string form can be passed to the
            // service.
            UUID devId = resolveDeviceId(deviceId);
            FormResponse response = formService.createForm(createReq, currentUser.getId(), devId.toString());

            // response.getId() passes through safeUuid. If it cannot be parsed, the id is null and
            // tryUpsertMentionsForItem returns without doing anything. A mention failure never
            // fails the request, because each mention is caught inside that helper.
            tryUpsertMentionsForItem(
                    ParentType.FORM,
                    safeUuid(response.getId()),
                    createReq.getMentions(),
                    currentUser.getId(),
                    response.getName()
            );

            loggingService.logInfo("Form created with ID " + response.getId());
            return ResponseEntity.ok(response);
        } catch (NoSuchElementException ex) {
            // A NoSuchElementException from creation is reported as a missing parent, with the
            // exception message passed to the client.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_PARENT_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            // A denied create is logged at info level with the requested parent, not as an
            // exception, and is answered with 403.
            loggingService.logInfo("No access to create form in parent: parentId=" + createReq.getParentId()
                    + ", parentType=" + createReq.getParentType() + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            // Unexpected errors return a fixed message, so exception details stay in the log and
            // out of the response body.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error creating form", "ERR_FORM_CREATE"));
        }
    }

    /**
     * POST /v1/forms/{id}/duplicate
     * Дублирует форму. Можно указать parentId/parentType для копии.
     * Если ничего не указано — копия в том же родителе, что и исходная.
     */
    @PostMapping("/{id}/duplicate")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Duplicate form by ID")
    public ResponseEntity<Object> duplicateForm(
            @PathVariable UUID id,
            @RequestParam(value = "parentId", required = false) String parentIdStr,
            @RequestParam(value = "parentType", required = false) String parentTypeStr,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            // The source is looked up as a FORM and cast to Form. An absent item throws
            // NoSuchElementException and is answered with 404 by the catch below.
            UUID devId = resolveDeviceId(deviceId);
            // 1) Исходная форма
            Form original = (Form) entityManager.findWorkspaceItemById(id, ParentType.FORM)
                    .orElseThrow(() -> new NoSuchElementException("Form not found"));

            // 2) Проверяем доступ
            if (!can(currentUser.getId().toString(), original.getId(), AccessRight.VIEW)) {
                // VIEW on the source is checked before the parent parameters are parsed. A user
                // who cannot see the source therefore gets 403 even when those parameters are
                // malformed.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access to source form", "ERR403"));
            }

            // 3) Разбор целевого родителя
            ParentType targetParentType;
            // Three cases for the target parent: both parameters absent means the same parent,
            // exactly one present means 400, and both present means both are parsed and checked.
            UUID targetParentId;
            if (parentIdStr == null && parentTypeStr == null) {
                // тот же родитель
                targetParentId = original.getParentId();
                // The copy keeps the source's parent id and type. If the source has no parent id,
                // the EDIT check below is skipped.
                targetParentType = original.getParentType();
            } else {
                // Example: parentId=abc without parentType is rejected with 400 before any parsing
                // happens.
                if (parentIdStr == null || parentTypeStr == null) {
                    return ResponseEntity.badRequest()
                            .body(new ApiErrorResponse(false, "Both parentId & parentType required", "ERR43"));
                }
                try {
                    // Upper-casing lets clients send "form" or "Form". An unknown name throws
                    // IllegalArgumentException, which becomes 400. Upper-casing uses the default
                    // locale.
                    targetParentType = ParentType.valueOf(parentTypeStr.toUpperCase());
                } catch (IllegalArgumentException ex) {
                    return ResponseEntity.badRequest()
                            .body(new ApiErrorResponse(false, "Invalid parentType", "ERR43"));
                }
                // A blank parentId gives a null target, so the existence and EDIT checks below are
                // skipped. A non-blank but malformed UUID throws IllegalArgumentException outside
                // the inner try, so it reaches the generic catch and returns 500.
                targetParentId = parentIdStr.isBlank() ? null : UUID.fromString(parentIdStr);
                // The target parent must exist under the requested type. An id that belongs to an
                // item of another type is reported as not found.
                if (targetParentId != null && entityManager.findWorkspaceItemById(targetParentId, targetParentType).isEmpty()) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Parent not found", "ERR42"));
                }
            }

            // 4) Проверка EDIT на целевой родитель
            if (targetParentId != null && !can(currentUser.getId().toString(), targetParentId, AccessRight.EDIT)) {
                // Creating the copy requires EDIT on the target parent, checked through the same
                // fast-or-regular helper.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No EDIT on target parent", "ERR403"));
            }

            // 5) Дублируем
            WorkspaceItem copy = duplicateService.duplicateRecursive(
                    original, targetParentId, targetParentType, false,
                    currentUser.getId(), devId.toString()
            );

            // The copy is made by duplicateRecursive with the fourth argument set to false. The
            // reply is 201 with only the new item's id as a string.
            return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("id", copy.getId().toString()));
        } catch (NoSuchElementException ex) {
            // Reached when the source lookup or the duplication throws NoSuchElementException. The
            // body always says the form was not found.
            loggingService.logInfo("Form not found: " + id);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Form not found", "ERR_FORM_NOT_FOUND"));
        } catch (Exception ex) {
            loggingService.logException(ex);
            // The exception is caught here and not rethrown, so the @Transactional proxy would
            // otherwise commit whatever the duplication had already written. Marking the
            // transaction rollback-only discards those partial writes.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error duplicating form", "ERR_FORM_DUPLICATE"));
        }
    }

    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getFormById(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            HttpServletRequest request
    ) {
        // Order of steps: load the form, gather VIEW permissions, derive the required verification
        // methods, check PIN and then OTP, and only then build the full response and audit the
        // view.
        try {
            // 1) Находим форму
            Form form = formService.getFormOrThrow(id, currentUser.getId());

            // 2) Собираем права на просмотр и объединённую цепочку методов доступа
            List<Permission> permissions = accessManager.findAllPermissionsForUserExtended(
                    currentUser.getId(),
                    form.getId(),
                    AccessRight.VIEW
            );

            // Every method from every non-null chain is merged into one set. This set goes back to
            // the client as the method chain, both in restricted and in full responses.
            Set<AccessMethod> unionMethods = permissions.stream()
                    .filter(permission -> permission.getMethodChain() != null)
                    .flatMap(permission -> permission.getMethodChain().stream())
                    .collect(Collectors.toSet());

            // NONE is dropped only when other methods are present. Example: {NONE, PIN} becomes
            // {PIN}, while {NONE} alone stays unchanged.
            if (unionMethods.contains(AccessMethod.NONE) && unionMethods.size() > 1) {
                unionMethods.remove(AccessMethod.NONE);
            }

            // Берём наименее требовательную цепочку среди всех прав
            Set<AccessMethod> requiredMethods = null;
            // Picks the least demanding permission. Any permission whose chain is null, empty or
            // only NONE waives every requirement and ends the loop. Otherwise the chain with the
            // fewest methods, ignoring NONE, wins. Example: chains [PIN, OTP] and [OTP] give
            // {OTP}. For equal sizes, such as [PIN] and [OTP], the first one seen is kept.
            for (Permission permission : permissions) {
                List<AccessMethod> chain = permission.getMethodChain();
                if (chain == null || chain.isEmpty() || (chain.size() == 1 && chain.contains(AccessMethod.NONE))) {
                    requiredMethods = Collections.emptySet();
                    break;
                }
                Set<AccessMethod> m = new HashSet<>(chain);
                m.remove(AccessMethod.NONE);
                // The comparison uses strict less-than, so a later chain replaces the current one
                // only when it is strictly smaller.
                if (requiredMethods == null || m.size() < requiredMethods.size()) {
                    requiredMethods = m;
                }
            }
            // An empty permission list leaves requiredMethods null. It becomes an empty set here,
            // so no PIN or OTP check runs.
            if (requiredMethods == null) {
                requiredMethods = Collections.emptySet();
            }

            // A failed PIN check still answers 200, but with a restricted response carrying "PIN
            // Error" and the merged method chain, not the full form.
            if (requiredMethods.contains(AccessMethod.PIN)) {
                boolean pinOk = pageService.checkInheritedPin(form, pinParam);
                if (!pinOk) {
                    FormResponse restrictedResponse = formService.buildRestrictedFormResponse(form, "PIN Error");
                    restrictedResponse.setMethodChain(toStrings(unionMethods));
                    return ResponseEntity.ok(restrictedResponse);
                }
            }

            // OTP is checked only after any required PIN has passed, so a request failing both
            // reports the PIN error.
            if (requiredMethods.contains(AccessMethod.OTP)) {
                boolean otpOk = pageService.checkInheritedOtp(form, otpParam);
                if (!otpOk) {
                    FormResponse restrictedResponse = formService.buildRestrictedFormResponse(form, "OTP Error");
                    restrictedResponse.setMethodChain(toStrings(unionMethods));
                    return ResponseEntity.ok(restrictedResponse);
                }
            }

            // The full response is built only after every required check has passed.
            FormResponse formResponse = formService.mapToFormResponse(form, currentUser.getId());
            formResponse.setMethodChain(toStrings(unionMethods));

            // Only full, successful reads are audited as views. Restricted responses and errors
            // are not.
            auditService.logView(currentUser.getId(), id, ParentType.FORM, null, request);

            return ResponseEntity.ok(formResponse);
        } catch (NoSuchElementException ex) {
            // A missing form is logged as an exception and answered with 404 and the exception's
            // message.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            // Access denial is logged at info level and answered with 403.
            loggingService.logInfo("No access to form: " + id + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception ex) {
            // Any other failure gives 500 with a fixed message.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving form", "ERR_FORM_GET"));
        }
    }

    /**
     * Returns the enum constant names in the set's iteration order, which is not fixed for the
     * hash-based sets passed here.
     */
    private List<String> toStrings(Set<AccessMethod> methods) {
        return methods.stream().map(Enum::name).toList();
    }

    /**
     * Applies the patch through the service first and then records mentions. The snippet is the
     * name from the request. If that name is null, clip substitutes its fixed placeholder text.
     */
    @PatchMapping("/{formId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update form fields")
    public ResponseEntity<Object> updateForm(
            @PathVariable UUID formId,
            @RequestBody @Valid UpdateFormRequest updateReq,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            formService.updateForm(formId, updateReq, currentUser.getId(), devId.toString());

            tryUpsertMentionsForItem(
                    ParentType.FORM,
                    formId,
                    updateReq.getMentions(),
                    currentUser.getId(),
                    updateReq.getName()
            );

            // A successful update returns 204 with no body.
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Form not found on update: " + formId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to update form: " + formId + " for user " + currentUser.getId());
            // This endpoint uses the code ERR_FORM_FORBIDDEN for denial, unlike the ERR403 used by
            // the create and config endpoints.
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating form", "ERR_FORM_UPDATE"));
        }
    }

    @DeleteMapping("/{formId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete a form by ID")
    public ResponseEntity<Object> deleteForm(
            @PathVariable UUID formId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // The service receives the acting user and device id along with the form id.
            formService.deleteForm(formId, currentUser.getId(), devId.toString());
            loggingService.logInfo("Form deleted successfully: " + formId);
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Form not found on delete: " + formId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to delete form: " + formId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_FORBIDDEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error deleting form", "ERR_FORM_DELETE"));
        }
    }

    /**
     * Returns only the editorConfig value, wrapped as {"editorConfig": ...}.
     */
    @GetMapping("/{formId}/editorConfig")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get the editorConfig (JSON) of a form by ID")
    public ResponseEntity<?> getEditorConfig(
            @PathVariable UUID formId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            Form form = formService.getFormOrThrow(formId, currentUser.getId());
            // Collections.singletonMap accepts a null value, so a form without editorConfig
            // returns {"editorConfig": null} and not an error, as Map.of would throw.
            return ResponseEntity.ok(Collections.singletonMap("editorConfig", form.getEditorConfig()));
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving editorConfig", "ERR_FORM_EDITORCFG"));
        }
    }

    /**
     * The request body is taken as a raw string and stored exactly as sent, with no JSON parsing
     * or validation here.
     */
    @PatchMapping("/{formId}/editorConfig")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update the editorConfig (JSON) of a form by ID")
    public ResponseEntity<?> updateEditorConfig(
            @PathVariable UUID formId,
            @RequestBody String newEditorConfig,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            // Loads the form with the single-argument lookup, then changes it in memory before
            // handing it to the service.
            Form form = formService.getFormOrThrow(formId);
            // The setter must run before updateFormEditorUiConfig, because the service receives
            // the whole modified form. The same service method also handles uiConfig updates.
            form.setEditorConfig(newEditorConfig);
            formService.updateFormEditorUiConfig(form, currentUser.getId(), devId.toString());
            // Success returns 200 with {"success": true}, not the updated form.
            return ResponseEntity.ok(Map.of("success", true));
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Form not found: " + formId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to form: " + formId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating editorConfig", "ERR_FORM_EDITORCFG"));
        }
    }

    /**
     * The read-only transaction keeps the form load, the access check and the DTO mapping inside
     * one session.
     */
    @GetMapping("/raw/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true) // безопасная сессия в рамках метода
    @Operation(summary = "Get raw form by ID")
    public ResponseEntity<Object> getRawFormById(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            Form form = formService.getFormOrThrow(id, currentUser.getId());

            // Доп. страховка: проверим доступ прямо на форму (FAST/обычный — по флагам)
            if (!can(currentUser.getId().toString(), form.getId(), AccessRight.VIEW)) {
                // VIEW on the form itself is checked with can(), so the fast or regular path
                // follows the same flags as duplication.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "No access", "ERR403"));
            }

            // The form is converted to the generic WorkspaceItemDTO shape, not to a FormResponse.
            WorkspaceItemDTO dto = dtoMapper.convertToWorkspaceItemDTO(form);
            return ResponseEntity.ok(dto);
        } catch (NoSuchElementException ex) {
            // A missing form is answered with 404 without being logged, and the body uses a fixed
            // message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Form not found", "ERR_FORM_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving form raw", "ERR_FORM_GET_RAW"));
        }
    }

    /**
     * Returns only the uiConfig value. Like editorConfig, a null value is returned as null.
     */
    @GetMapping("/{formId}/uiConfig")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get the uiConfig (JSON) of a form by ID")
    public ResponseEntity<?> getUiConfig(
            @PathVariable UUID formId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            Form form = formService.getFormOrThrow(formId, currentUser.getId());
            // singletonMap is used so a null uiConfig is returned as null and does not raise an
            // error.
            return ResponseEntity.ok(Collections.singletonMap("uiConfig", form.getUiConfig()));
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error retrieving uiConfig", "ERR_FORM_UICFG"));
        }
    }

    /**
     * Mirrors updateEditorConfig: the raw body string replaces uiConfig and is saved through the
     * same service method.
     */
    @PatchMapping("/{formId}/uiConfig")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update the uiConfig (JSON) of a form by ID")
    public ResponseEntity<?> updateUiConfig(
            @PathVariable UUID formId,
            @RequestBody String newUiConfig,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            Form form = formService.getFormOrThrow(formId);
            // The form is changed in memory first, because the service call receives the whole
            // modified form.
            form.setUiConfig(newUiConfig);
            formService.updateFormEditorUiConfig(form, currentUser.getId(), devId.toString());
            // Success returns 200 with {"success": true}.
            return ResponseEntity.ok(Map.of("success", true));
        } catch (NoSuchElementException ex) {
            loggingService.logInfo("Form not found: " + formId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to form: " + formId + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error updating uiConfig", "ERR_FORM_UICFG"));
        }
    }

    /**
     * Differs from createForm by calling createFormUi and by skipping both mention processing and
     * the success log.
     */
    @PostMapping("/ui")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Create a new form (UI v2: append to end)")
    public ResponseEntity<Object> createFormUi(
            @RequestBody @Valid CreateFormRequest createReq,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId
    ) {
        try {
            UUID devId = resolveDeviceId(deviceId);
            FormResponse formResponse = formService.createFormUi(createReq, currentUser.getId(), devId.toString());
            // The service's FormResponse is returned unchanged with 200.
            return ResponseEntity.ok(formResponse);
        } catch (NoSuchElementException ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_FORM_PARENT_NOT_FOUND"));
        } catch (IllegalAccessException ex) {
            loggingService.logInfo("No access to create form in parent: parentId=" + createReq.getParentId()
                    + ", parentType=" + createReq.getParentType() + " for user " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error creating form", "ERR_FORM_CREATE"));
        }
    }

    /**
     * Best-effort mention handling that never throws to its caller.
     */
    private void tryUpsertMentionsForItem(
            ParentType objectType,
            UUID objectId,
            List<MentionRef> mentions,
            UUID actorUserId,
            String snippet
    ) {
        // Null ids, an empty mention list or a missing actor make the method return silently,
        // without logging.
        if (objectType == null || objectId == null) return;
        if (mentions == null || mentions.isEmpty()) return;
        if (actorUserId == null) return;

        // The snippet is clipped once to at most 140 characters and shared by every mention.
        String snip = clip(snippet, 140);

        // Mentions are processed in list order. Duplicate entries for the same user are not
        // merged, so each one is upserted and notified again.
        for (MentionRef m : mentions) {
            // Entries without a user id are skipped, because both the attention fact and the
            // notification are keyed by that user.
            if (m == null || m.getUserId() == null) continue;

            try {
                // The anchor type and anchor id are normalized leniently. An unparseable anchor id
                // becomes null and does not abort this mention.
                String anchorType = normalizeAnchorType(m.getAnchorType());
                UUID anchorId = safeUuid(m.getAnchorId());

                // The attention fact is written before the notification. If notifyMention then
                // fails, the fact stays recorded.
                attentionFactUpsertService.upsertMention(
                        m.getUserId(),
                        objectType,
                        objectId,
                        anchorType,
                        anchorId,
                        actorUserId,
                        snip
                );
                // Sends a notification of type MENTION_IN_PAGE with a relative link built from the
                // form id, and passes the SSE service along for delivery.
                notificationService.notifyMention(
                        m.getUserId(),
                        actorUserId,
                        NotificationType.MENTION_IN_PAGE,
                        objectId,
                        snip,
                        "/forms/" + objectId,
                        notificationSseService
                );
            } catch (Exception e) {
                // A failure is logged and the loop moves on, so one bad mention does not stop the
                // others or fail the request.
                loggingService.logException(e);
            }
        }
    }

    /**
     * Maps known spellings to a canonical anchor key and returns any other value as its trimmed
     * original text.
     */
    private static String normalizeAnchorType(Object raw) {
        if (raw == null) return null;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;

        // Underscores and hyphens are removed and the result is lower-cased, so "block_id",
        // "Block-Id" and "BLOCK" all match "blockid" or "block" and map to "blockId".
        String key = s.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        return switch (key) {
            case "block", "blockid" -> "blockId";
            case "field", "fieldid" -> "fieldId";
            case "comment", "commentid" -> "commentId";
            // Unrecognised values, such as " section ", come back trimmed but otherwise unchanged
            // ("section").
            default -> s;
        };
    }

    /**
     * Accepts a UUID, a string or any object whose string form is a UUID. It returns null instead
     * of throwing.
     */
    private static UUID safeUuid(Object raw) {
        if (raw == null) return null;
        if (raw instanceof UUID u) return u;
        String s = String.valueOf(raw).trim();
        if (s.isBlank()) return null;
        try {
            // Example: " 123 " is trimmed to "123", fails to parse, and the catch below returns
            // null.
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Trims the text and limits it to maxLen characters, marking any cut with a trailing ellipsis.
     */
    private static String clip(String raw, int maxLen) {
        // A null or blank input returns a fixed placeholder label, so notifications never carry an
        // empty snippet.
        if (raw == null) return "Упоминание";
        String s = raw.trim();
        if (s.isEmpty()) return "Упоминание";
        if (s.length() <= maxLen) return s;
        // Example: 200 characters with maxLen 140 gives the first 137 characters plus "...", 140
        // in total. Math.max keeps the substring end from going below zero when maxLen is under 3.
        return s.substring(0, Math.max(0, maxLen - 3)) + "...";
    }
}
