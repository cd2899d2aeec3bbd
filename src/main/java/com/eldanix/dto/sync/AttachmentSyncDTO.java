package com.eldanix.dto.sync;

import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.model.FileStorageType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sync wire shape for attachment metadata: file name, storage type and parent
 * reference, without the file content itself.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentSyncDTO {

    /**
     * Lombok's all-args constructor takes these fields in declaration order, so reordering or
     * inserting a field changes its parameter list.
     */
    private UUID id;

    private String originalFileName;

    private String contentType;

    private long fileSize;

    /**
     * Boxed, so this can be null, while the primitive fileSize and deleted default to 0 and false.
     */
    private Boolean contentAvailable;

    private FileStorageType storageType;

    private String storagePath;

    private String fileName;

    /** Type of the parent resource. */
    private String parentType;

    /** Id of the parent resource, as a string. */
    private String parentId;

    private UUID ownerId;

    private boolean deleted;

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    private List<PermissionDTO> permissions;

    private List<RoleDTO> roles;

    private Date deletedAt;
}
