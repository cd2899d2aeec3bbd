/*
 * Holds the values for creating a contact; Lombok adds accessors, equals, hashCode, toString, a
 * builder, and empty and all-fields constructors.
 */
package com.eldanix.payload.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateContactRequest {
    private String linkedUserId;
    private String displayName;
    private String phone;
    private String organization;
    private String department;
    private String position;
    private String comment;
}
