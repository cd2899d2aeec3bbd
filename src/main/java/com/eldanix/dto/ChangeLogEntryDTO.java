package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * DTO para transferir información de cambios en un esquema de versionado.
 * Contiene detalles de una entrada de cambio, como el tipo de entidad,
 * el identificador de la entidad, la operación realizada, y otros metadatos.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeLogEntryDTO {
    private String entityType;   // El tipo de entidad afectada por el cambio
    private UUID entityId;       // El identificador de la entidad afectada
    private UUID userId;         // Usuario que realizó el cambio
    private UUID deviceId;       // Dispositivo desde donde se originó el cambio
    private String operation;    // Tipo de operación realizada
    /**
     * Primitive, so it is always written to JSON, as 0 when unset, despite NON_NULL.
     */
    private long timestamp;      // Marca de tiempo del cambio
    private String data;         // Datos relacionados con el cambio
    /**
     * Null version or seq are left out of the JSON entirely rather than sent as null.
     */
    private Long version;        // Campo para manejo de versiones
    private Long seq;            // número de secuencia
    private String clientOpId;   // id de operación del cliente

    /**
     * Empty constructor for filling fields through setters.
     */
    public ChangeLogEntryDTO() {}

    /**
     * Jackson builds instances through this constructor, matching JSON keys by these names. By
     * default a missing timestamp arrives as 0 and missing objects as null.
     */
    @JsonCreator
    public ChangeLogEntryDTO(@JsonProperty("entityType") String entityType,
                             @JsonProperty("entityId") UUID entityId,
                             @JsonProperty("userId") UUID userId,
                             @JsonProperty("deviceId") UUID deviceId,
                             @JsonProperty("operation") String operation,
                             @JsonProperty("timestamp") long timestamp,
                             @JsonProperty("data") String data,
                             @JsonProperty("version") Long version,
                             @JsonProperty("seq") Long seq,
                             @JsonProperty("clientOpId") String clientOpId) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.operation = operation;
        this.timestamp = timestamp;
        this.data = data;
        this.version = version;
        this.seq = seq;
        this.clientOpId = clientOpId;
    }

    /**
     * Leaves out data, so printed entries never show the payload text.
     */
    @Override
    public String toString() {
        return "ChangeLogEntryDTO{" +
                "entityType='" + entityType + '\'' +
                ", entityId=" + entityId +
                ", operation='" + operation + '\'' +
                ", timestamp=" + timestamp +
                ", version=" + version +
                ", userId=" + userId +
                ", deviceId=" + deviceId +
                ", seq=" + seq +
                ", clientOpId='" + clientOpId + '\'' +
                '}';
    }
}
