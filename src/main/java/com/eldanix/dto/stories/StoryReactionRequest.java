/*
 * Mutable, Lombok-generated request body naming a story item and a reaction string.
 */
package com.eldanix.dto.stories;

import java.util.UUID;

import lombok.Data;

@Data
public class StoryReactionRequest {
    private UUID itemId;
    private String reaction;
}
