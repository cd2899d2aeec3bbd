/*
 * Reply to a created report: the new report's id, its status text and its creation time.
 */
package com.eldanix.payload.response;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateReportResponse {
    private UUID id;
    private String status;
    private Date createdAt;
}
