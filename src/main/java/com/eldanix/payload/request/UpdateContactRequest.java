/*
 * Mutable contact-edit request, built through Lombok's builder or its no-arg and all-args
 * constructors, with value-based equals and hashCode; it declares no constraints, so each field
 * may be null.
 */
package com.eldanix.payload.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
@EqualsAndHashCode
public class UpdateContactRequest {
    private String displayName;
    private String phone;
    private String organization;
    private String department;
    private String position;
    private String comment;
}
