/*
 * Serves the two sync endpoints under /v2/sync for an authenticated caller. Both endpoints first
 * check the optional userId parameter: if it differs from the caller's own id they return 403, and
 * otherwise they use only the caller's id. The init call resolves the user's active workspace and
 * returns its name plus a short preview of its direct children, flagged so the client goes on to a
 * full sync. The full call walks every workspace the service reports as accessible, builds each
 * one's meta tree and flattens all trees into one list of item, permission and group DTOs.
 */
package com.eldanix.server;

import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.dto.WorkspaceItemMetaDTO;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.model.WorkspaceItemMetaH;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.WorkspaceItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2/sync")
@PreAuthorize("isAuthenticated()")
public class ServerSyncController {

    private final EntityManager entityManager;
    private final WorkspaceItemService workspaceItemService;
    private final DtoMapper dtoMapper;

    @Autowired
    public ServerSyncController(EntityManager entityManager, WorkspaceItemService workspaceItemService, DtoMapper dtoMapper) {
        this.entityManager = entityManager;
        this.workspaceItemService = workspaceItemService;
        this.dtoMapper = dtoMapper;
    }

    @GetMapping("/init")
    public ResponseEntity<InitResponseDTO> initSync(@CurrentUser UserPrincipal currentUser,
                                                    @RequestParam(required = false) UUID userId) {
        // The id always comes from the authenticated principal; the parameter serves only as a
        // check, so omitting it behaves the same as passing the caller's own id.
        UUID effectiveUserId = currentUser.getId();
        if (userId != null && !userId.equals(effectiveUserId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // A missing user surfaces as an IllegalArgumentException rather than a status code
        // returned from this method.
        User user = entityManager.findUserById(effectiveUserId)
                .orElseThrow(() -> new IllegalArgumentException("User not found"));

        // The active workspace id is stored as text and parsed here; UUID.fromString throws
        // IllegalArgumentException on a malformed value.
        UUID workspaceId = UUID.fromString(user.getActiveWorkspaceId());
        // The lookup asks for type WORKSPACE and casts the result, so the found item must be a
        // Workspace instance.
        Workspace workspace = (Workspace) entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE)
                .orElseThrow(() -> new IllegalArgumentException("Active workspace not found"));

        List<WorkspaceItem> firstLevelItems = workspaceItemService.getChildren(workspaceId);
        // Only the first five children, in the service's order, are kept; twelve children yield
        // five entries.
        firstLevelItems = firstLevelItems.stream().limit(5).toList(); // Limit to 5 items

        List<ItemDTO> firstLevelItemDTOs = firstLevelItems.stream()
                .map(item -> new ItemDTO(item.getId(), item.getName(), item.getClass().getSimpleName(), item.getParentId()))
                .toList();

        InitResponseDTO response = new InitResponseDTO();
        response.setWorkspaceId(workspace.getId());
        response.setWorkspaceName(workspace.getName());
        response.setFirstLevelItems(firstLevelItemDTOs);
        // Always true, so the init reply is never treated as a complete sync.
        response.setRequiresFullSync(true);
        return ResponseEntity.ok(response);
    }

    /**
     * Provides a full sync of all accessible workspaces and their tree structure, including items, permissions, and groups.
     *
     * @param userId Optional user ID; must match the current user
     * @return A list of WorkspaceItemMetaDTO objects representing the full workspace tree
     */
    @GetMapping("/full")
    public ResponseEntity<List<WorkspaceItemMetaDTO>> getFullSync(@CurrentUser UserPrincipal currentUser,
                                                                  @RequestParam(required = false) UUID userId) {
        UUID effectiveUserId = currentUser.getId();
        if (userId != null && !userId.equals(effectiveUserId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The service takes the user id as a string, so the UUID is converted here and again for
        // each tree below.
        List<Workspace> accessibleWorkspaces = workspaceItemService.getAccessibleWorkspaces(effectiveUserId.toString());
        List<WorkspaceItemMetaDTO> allMetaTreeDTOs = new ArrayList<>();

        // Trees are appended in the order the workspaces come back, with no merging or
        // de-duplication across workspaces.
        for (Workspace workspace : accessibleWorkspaces) {
            List<WorkspaceItemMetaH> metaTree = workspaceItemService.buildMetaTree(workspace.getId(), effectiveUserId.toString());
            List<WorkspaceItemMetaDTO> metaTreeDTOs = metaTree.stream()
                    .map(this::convertToWorkspaceItemMetaDTOH)
                    .toList();
            allMetaTreeDTOs.addAll(metaTreeDTOs);
        }

        return ResponseEntity.ok(allMetaTreeDTOs);
    }

    /**
     * Copies the item's fields one by one into a new WorkspaceItemDTO and maps permissions and
     * groups through the shared DtoMapper; the item, permission list and group list must all be
     * non-null, or this throws.
     */
    private WorkspaceItemMetaDTO convertToWorkspaceItemMetaDTOH(WorkspaceItemMetaH meta) {
        WorkspaceItemMetaDTO dto = new WorkspaceItemMetaDTO();
        
        WorkspaceItemDTO itemDTO = new WorkspaceItemDTO();
        itemDTO.setId(meta.getItem().getId());
        itemDTO.setName(meta.getItem().getName());
        itemDTO.setParentId(meta.getItem().getParentId());
        itemDTO.setType(meta.getItem().getType());
        itemDTO.setAdditionalData(meta.getItem().getAdditionalData());
        itemDTO.setCreatedAt(meta.getItem().getCreatedAt());
        itemDTO.setUpdatedAt(meta.getItem().getUpdatedAt());
        itemDTO.setDeleted(meta.getItem().isDeleted());
        dto.setItem(itemDTO);
        
        dto.setPermissions(meta.getPermissions().stream()
                .map(dtoMapper::convertToPermissionDTO)
                .toList());
        
        dto.setGroups(meta.getGroups().stream()
                .map(dtoMapper::convertToGroupDTO)
                .toList());
        
        return dto;
    }
}
