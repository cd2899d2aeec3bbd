/*
 * Groups search results into three parts: myContacts, globalUsers and an emailInvite payload.
 * Lombok generates the builder, the constructors and the accessors.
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
public class ContactSearchResponse {
    private List<ContactDto> myContacts;
    private List<GlobalUserDto> globalUsers;
    private EmailInvitePayload emailInvite;
}
