package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Null fields, such as the optional storage byte counts, are left out of the JSON, so clients must
 * treat a missing key as unknown.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoInitResponseDTO {

    private UUID videoId;
    private UUID sourceAttachmentId;

    /** URL a la que el cliente sube el video */
    private String uploadUrl;
    /** URL para consultar el estado */
    private String statusUrl;

    private VideoCapabilitiesDTO capabilities;
    private VideoStatusDTO status;

    // Uso de almacenamiento en bytes (opcionales)
    private Long storageUsedBytes;
    private Long storageLimitBytes;
    private Long storageAvailableBytes;
}
