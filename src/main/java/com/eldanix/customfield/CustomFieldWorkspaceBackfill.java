package com.eldanix.customfield;

import com.eldanix.log.LoggingService;
import com.eldanix.model.CustomField;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.repository.CustomFieldRepository;
import com.eldanix.repository.RoleRepository;
import com.eldanix.service.AccessManager;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Brings fields that have no workspace yet into the location model: sets their workspace from
 * their parent, fills in a missing owner and materializes the project they used to be bound to
 * as a location row. {@code parent_type/parent_id} is left untouched.
 *
 * <p>Runs on every start and only takes the fields that have no workspace yet.</p>
 */
@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class CustomFieldWorkspaceBackfill {

    CustomFieldRepository fieldRepository;
    RoleRepository roleRepository;
    AccessManager accessManager;
    CustomFieldLocationService locationService;
    LoggingService loggingService;

    /**
     * Runs once the application is ready, on every start. Fields whose parent resolves to no
     * workspace are retried each time.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void backfill() {
        int moved = 0;
        // A failure stops the remaining fields but never fails startup. Fields saved before it
        // stay saved, and the stop is logged at info level.
        try {
            for (CustomField field : fieldRepository.findByWorkspaceIdIsNull()) {
                if (migrate(field)) {
                    moved++;
                }
            }
            loggingService.logInfo("[CUSTOM_FIELDS] workspace backfill: " + moved + " fields");
        } catch (RuntimeException failed) {
            loggingService.logInfo("[CUSTOM_FIELDS] workspace backfill stopped: " + failed.getMessage());
        }
    }

    private boolean migrate(CustomField field) {
        // A field without a parent id is skipped without a lookup.
        UUID workspaceId = field.getParentId() == null ? null
            : accessManager.resolveWorkspaceId(field.getParentId());
        if (workspaceId == null) {
            return false; // no parent, or one that resolves to no workspace
        }
        field.setWorkspaceId(workspaceId);
        // An existing owner is never overwritten. It stays null when no matching role is found.
        if (field.getCreatedBy() == null) {
            field.setCreatedBy(ownerOf(field.getId()));
        }
        CustomField saved = fieldRepository.save(field);
        // Deleted fields get a workspace but no location row.
        if (!saved.isDeleted()) {
            // Uses the instance returned by save.
            try {
                locationService.materializeLegacyHome(saved);
            } catch (RuntimeException failed) {
                // Clears the workspace again so the field is taken on the next start.
                saved.setWorkspaceId(null);
                fieldRepository.save(saved);
                throw failed;
            }
        }
        return true;
    }

    /** The user of the first live {@code mO} role on the field, if any. */
    private UUID ownerOf(UUID fieldId) {
        List<Role> roles = roleRepository.findByWorkspaceItemId(fieldId);
        // Takes the first live mO role in repository order. Null roles and roles without a user
        // are skipped.
        return roles.stream()
            .filter(r -> r != null && !r.isDeleted() && r.getRoleType() == RoleType.mO)
            .map(Role::getUserId)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }
}
