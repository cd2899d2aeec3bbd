package com.eldanix.server;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A first-level workspace item in the init-sync answer.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemDTO {
    private UUID id;
    private String name;
    private String type;
    private UUID parentId;
}
