/*
 * Wraps a list of ContactDto items. Lombok supplies the builder, both constructors, accessors,
 * equals and hashCode.
 */
package com.eldanix.payload.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BatchContactsResponse {
    private List<ContactDto> items;
}
