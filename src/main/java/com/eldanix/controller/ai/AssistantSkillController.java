/*
 * Serves create, list, update and delete for the caller's personal assistant skills. Each handler
 * gets the user id through requireUser, which rejects a missing principal with 401. It then asks
 * AssistantAccessGate to confirm the user is registered, so no AssistantSkillService method runs
 * for an unregistered caller. Creation answers 201 and deletion 204; the other calls return the
 * service's views directly.
 */
package com.eldanix.controller.ai;

import com.eldanix.ai.assistant.AssistantAccessGate;
import com.eldanix.ai.assistant.AssistantSkillService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/assistant/skills")
@RequiredArgsConstructor
public class AssistantSkillController {

    private final AssistantSkillService service;
    /**
     * Used only inside requireUser, as the registration check before any skill operation.
     */
    private final AssistantAccessGate accessGate;

    /** The caller's own skills. */
    @GetMapping
    @Operation(summary = "Личные навыки помощника текущего пользователя")
    public List<AssistantSkillService.SkillView> list(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        return service.list(requireUser(currentUser));
    }

    /** Create a skill. */
    @PostMapping
    @Operation(summary = "Новый навык помощника")
    public ResponseEntity<AssistantSkillService.SkillView> create(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody CreateRequest request
    ) {
        // alwaysOn is a boxed Boolean, so the body may leave it out and null reaches the service.
        AssistantSkillService.SkillView created = service.create(
                requireUser(currentUser), request.name(), request.description(),
                request.instructions(), request.alwaysOn()
        );
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    /** Edit instructions, toggle, rename or move a skill. */
    @PatchMapping("/{id}")
    @Operation(summary = "Изменить, включить или переставить навык помощника")
    public AssistantSkillService.SkillView update(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestBody UpdateRequest request
    ) {
        // Every field of UpdateRequest is nullable, so one PATCH can carry any subset of name,
        // description, instructions, alwaysOn and position; what null means is decided by the
        // service.
        return service.update(
                requireUser(currentUser), id, request.name(), request.description(),
                request.instructions(), request.alwaysOn(), request.position()
        );
    }

    /** Delete one skill. */
    @DeleteMapping("/{id}")
    @Operation(summary = "Удалить навык помощника")
    public ResponseEntity<Void> delete(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser, @PathVariable UUID id
    ) {
        service.delete(requireUser(currentUser), id);
        // Answers 204 with no body after the service returns.
        return ResponseEntity.noContent().build();
    }

    /**
     * An instance method rather than static because it needs accessGate. The null check comes
     * first, so getId is never called on a null principal.
     */
    private UUID requireUser(UserPrincipal currentUser) {
        if (currentUser == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        UUID userId = currentUser.getId();
        // A caller who is not a registered user is turned away here, before any skill work.
        accessGate.requireRegistered(userId);
        return userId;
    }

    /**
     * Body of the create call; any field may be null if omitted.
     */
    public record CreateRequest(String name, String description, String instructions, Boolean alwaysOn) {}

    /**
     * position is a boxed Integer so that leaving it out can be told apart from sending 0.
     */
    public record UpdateRequest(
            String name, String description, String instructions, Boolean alwaysOn, Integer position
    ) {}
}
