package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The owner line of a public item: a person's name and/or an organisation. Either may be null,
 * never both.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicPublisherResponse {
    private String name;
    private String organization;
}
