package com.eldanix.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Composite id of {@link StickerItemEntity}: the pack id and the sticker id within the pack.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class StickerItemKey implements Serializable {
    private String packId;
    private String id;
}
