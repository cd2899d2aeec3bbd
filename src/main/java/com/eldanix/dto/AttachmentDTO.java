package com.eldanix.dto;

import com.eldanix.model.FileStorageType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Unset fields take Java defaults whether built or created empty: fileSize 0 and deleted false,
 * while version and the dates stay null.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AttachmentDTO {
    private UUID id;
    private String originalFileName;
    private String contentType;
    private long fileSize;
    private FileStorageType storageType;
    private String storagePath;
    private String fileName;

    // Integración con el sistema de adjuntos
    private String parentType;   // tipo de la entidad padre
    private String parentId;     // id de la entidad padre
    private UUID ownerId;        // usuario propietario

    // Sincronización
    private boolean deleted;
    private Long version;
    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;
}
