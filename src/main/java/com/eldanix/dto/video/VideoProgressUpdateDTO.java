package com.eldanix.dto.video;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body para actualizar el progreso de reproducción.
 *
 * Solo enviamos lo necesario:
 *  - positionSec: segundos actuales .
 *  - durationSec: duración total (opcional).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoProgressUpdateDTO {

    /** Posición actual de reproducción en segundos (ej. 123.45). */
    private Double positionSec;

    /** Duración total en segundos (opcional, si el player la conoce). */
    private Double durationSec;
}
