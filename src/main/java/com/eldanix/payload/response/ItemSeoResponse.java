/*
 * Lombok-generated bean pairing one item id with two SeoDto values, named stored and effective.
 */
package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemSeoResponse {
    private String itemId;
    private SeoDto stored;
    private SeoDto effective;
}
