/*
 * Holds the voice and audio options for generation. Any field absent from the JSON keeps its
 * initializer default, so an empty object means English, a nova host, an onyx expert, speed 1.0
 * and background music on at 0.15.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class VoiceConfig {
    private Language language = Language.ENGLISH;

    @JsonAlias({"host_voice", "hostVoice"})
    private String hostVoice = "nova";

    @JsonAlias({"expert_voice", "expertVoice"})
    private String expertVoice = "onyx";

    /**
     * Both bounds are inclusive, so 0.5 and 2.0 pass but 2.01 fails when validation cascades here.
     */
    @DecimalMin("0.5") @DecimalMax("2.0")
    private double speed = 1.0;

    @JsonAlias({"add_background_music", "addBackgroundMusic"})
    private boolean addBackgroundMusic = true;

    @JsonAlias({"music_volume", "musicVolume"})
    private double musicVolume = 0.15;
}
