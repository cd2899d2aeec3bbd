/*
 * Lists the available voice names together with the default host and expert voices, serialized in
 * snake_case.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class VoicesResponse {
    private List<String> voices;
    private Defaults defaults;

    /**
     * Nested pair of default voice names; the no-argument constructor lets Jackson build it, and
     * the all-argument one fills both fields at once.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Defaults {
        private String host;
        private String expert;
    }
}
