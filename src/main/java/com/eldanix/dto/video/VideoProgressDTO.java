package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO de progreso de reproducción de un video del usuario actual.
 *
 * Campos:
 *  - positionSec: posición en segundos (ej. 123.45).
 *  - durationSec: duración total en segundos (opcional).
 *  - updatedAt: momento en que se guardó este progreso (opcional).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoProgressDTO {

    /** Posición actual de reproducción en segundos (ej. 123.45). */
    private Double positionSec;

    /** Duración total en segundos (si se conoce). */
    private Double durationSec;

    /** Momento en el que se guardó este progreso (opcional). */
    private Long updatedAt;
}
